/*
 * Stand-in for JAI's com.sun.media.jai.codec.ImageEncoderImpl, which no registry serves: keeps
 * the destination stream and the parameters for the encoders.
 */
package com.sun.media.jai.codec;

import java.io.OutputStream;

public abstract class ImageEncoderImpl implements ImageEncoder {

    protected OutputStream output;
    protected ImageEncodeParam param;

    public ImageEncoderImpl(OutputStream output, ImageEncodeParam param) {
        this.output = output;
        this.param = param;
    }
}
