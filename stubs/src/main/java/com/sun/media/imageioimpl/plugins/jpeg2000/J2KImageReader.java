/*
 * Stand-in for the JPEG 2000 reader under the class name that JP2Codec loads; the reader is
 * jai-imageio-jpeg2000's.
 */
package com.sun.media.imageioimpl.plugins.jpeg2000;

public class J2KImageReader extends com.github.jaiimageio.jpeg2000.impl.J2KImageReader {
    public J2KImageReader(javax.imageio.spi.ImageReaderSpi originator) { super(originator); }
}
