/*
 * Stand-in for the JDK's former com.sun.image.codec.jpeg.ImageFormatException, which the JDK
 * dropped: unchecked, thrown for a stream that is not well-formed JPEG.
 */
package com.sun.image.codec.jpeg;

public class ImageFormatException extends RuntimeException {

    public ImageFormatException(String s) {
        super(s);
    }
}
