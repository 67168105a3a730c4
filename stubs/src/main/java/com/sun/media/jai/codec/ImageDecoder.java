/*
 * Stand-in for JAI's com.sun.media.jai.codec.ImageDecoder, which no registry serves.
 */
package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;
import java.io.IOException;

public interface ImageDecoder {

    int getNumPages() throws IOException;

    RenderedImage decodeAsRenderedImage() throws IOException;

    RenderedImage decodeAsRenderedImage(int page) throws IOException;
}
