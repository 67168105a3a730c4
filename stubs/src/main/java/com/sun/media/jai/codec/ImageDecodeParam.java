/*
 * Stand-in for JAI's com.sun.media.jai.codec.ImageDecodeParam, which no registry serves: a marker for a
 * codec's parameters.
 */
package com.sun.media.jai.codec;

public interface ImageDecodeParam extends Cloneable, java.io.Serializable {
}
