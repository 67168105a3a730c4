/*
 * Stand-in for JAI's com.sun.media.jai.codec.ImageCodec, which no registry serves: the registry
 * of codecs by format name, and the base class that each codec extends.
 */
package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class ImageCodec {

    /**
     * Starts empty, unlike JAI's ImageCodec, which registers its built-in codecs (BMP, GIF, JPEG,
     * PNG, PNM and TIFF among them) when the class loads.
     */
    private static final Map codecs = new LinkedHashMap();

    protected ImageCodec() {
    }

    public abstract String getFormatName();

    public abstract int getNumHeaderBytes();

    /**
     * Returns false, so a codec that does not override it is never listed by getDecoderNames;
     * JAI's default throws a RuntimeException instead.
     */
    public boolean isFormatRecognized(byte[] header) {
        return false;
    }

    public abstract Class getEncodeParamClass();

    public abstract Class getDecodeParamClass();

    public abstract boolean canEncodeImage(RenderedImage im, ImageEncodeParam param);

    protected abstract ImageEncoder createImageEncoder(OutputStream dst, ImageEncodeParam param);

    protected abstract ImageDecoder createImageDecoder(SeekableStream src, ImageDecodeParam param);

    public static synchronized void registerCodec(ImageCodec codec) {
        codecs.put(codec.getFormatName().toLowerCase(), codec);
    }

    public static synchronized void unregisterCodec(String name) {
        codecs.remove(name.toLowerCase());
    }

    public static synchronized ImageCodec getCodec(String name) {
        return name == null ? null : (ImageCodec) codecs.get(name.toLowerCase());
    }

    /**
     * The names of the registered codecs that recognise the stream's header, in the order they
     * were registered; the stream is left where it was.
     */
    public static String[] getDecoderNames(SeekableStream src) {
        List names = new ArrayList();
        long pos;
        try {
            pos = src.getFilePointer();
        } catch (IOException e) {
            return new String[0];
        }
        ImageCodec[] all;
        synchronized (ImageCodec.class) {
            all = (ImageCodec[]) codecs.values().toArray(new ImageCodec[0]);
        }
        for (int i = 0; i < all.length; i++) {
            byte[] header = new byte[all[i].getNumHeaderBytes()];
            try {
                src.seek(pos);
                src.readFully(header);
                if (all[i].isFormatRecognized(header)) {
                    names.add(all[i].getFormatName());
                }
            } catch (IOException e) {
                // too short for this codec's header
            }
        }
        try {
            src.seek(pos);
        } catch (IOException e) {
            // left where the last read stopped
        }
        return (String[]) names.toArray(new String[names.size()]);
    }

    public static ImageDecoder createImageDecoder(String name, SeekableStream src,
                                                  ImageDecodeParam param) {
        ImageCodec codec = getCodec(name);
        return codec == null ? null : codec.createImageDecoder(src, param);
    }

    public static ImageEncoder createImageEncoder(String name, OutputStream dst,
                                                  ImageEncodeParam param) {
        ImageCodec codec = getCodec(name);
        return codec == null ? null : codec.createImageEncoder(dst, param);
    }
}
