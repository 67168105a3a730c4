/*
 * Stand-in for JAI's com.sun.media.jai.codec.ImageDecoderImpl, which no registry serves: keeps
 * the source stream and the parameters for the decoders.
 */
package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.InputStream;

public abstract class ImageDecoderImpl implements ImageDecoder {

    protected SeekableStream input;
    protected ImageDecodeParam param;

    public ImageDecoderImpl(SeekableStream input, ImageDecodeParam param) {
        this.input = input;
        this.param = param;
    }

    public ImageDecoderImpl(InputStream input, ImageDecodeParam param) {
        // Reads the whole stream into memory first; JAI's ImageDecoderImpl wraps it with
        // SeekableStream.wrapInputStream instead.
        this(input instanceof SeekableStream ? (SeekableStream) input
             : new ByteArraySeekableStream(readAll(input)), param);
    }

    private static byte[] readAll(InputStream in) {
        try {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public int getNumPages() throws IOException {
        return 1;
    }

    public RenderedImage decodeAsRenderedImage() throws IOException {
        return decodeAsRenderedImage(0);
    }

    public abstract RenderedImage decodeAsRenderedImage(int page) throws IOException;
}
