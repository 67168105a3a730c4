/*
 * Stand-in for JAI's com.sun.media.jai.codec.ImageEncodeParam, which no registry serves: a marker for a
 * codec's parameters.
 */
package com.sun.media.jai.codec;

public interface ImageEncodeParam extends Cloneable, java.io.Serializable {
}
