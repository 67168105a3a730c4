/*
 * Stand-in for the JPEG 2000 writer under the class name that JP2Codec loads; the writer is
 * jai-imageio-jpeg2000's.
 */
package com.sun.media.imageioimpl.plugins.jpeg2000;

public class J2KImageWriter extends com.github.jaiimageio.jpeg2000.impl.J2KImageWriter {
    public J2KImageWriter(javax.imageio.spi.ImageWriterSpi originator) { super(originator); }
}
