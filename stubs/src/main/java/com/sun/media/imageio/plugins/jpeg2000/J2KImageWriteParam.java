/*
 * Stand-in for the JPEG 2000 write parameters under the class name that JP2Codec loads; they
 * are jai-imageio-jpeg2000's.
 */
package com.sun.media.imageio.plugins.jpeg2000;

public class J2KImageWriteParam extends com.github.jaiimageio.jpeg2000.J2KImageWriteParam { }
