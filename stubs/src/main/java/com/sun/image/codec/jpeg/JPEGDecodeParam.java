/*
 * Stand-in for the JDK's former com.sun.image.codec.jpeg.JPEGDecodeParam, which the JDK dropped:
 * what a JPEG header holds (size, colour id, tables, their mapping to the components,
 * subsampling, restart interval and the APPn and COM marker data).
 */
package com.sun.image.codec.jpeg;

public interface JPEGDecodeParam {

    int getWidth();

    int getHeight();

    int getEncodedColorID();

    int getNumComponents();

    boolean isImageInfoValid();

    boolean isTableInfoValid();

    int getRestartInterval();

    JPEGQTable getQTable(int tableNum);

    JPEGHuffmanTable getDCHuffmanTable(int tableNum);

    JPEGHuffmanTable getACHuffmanTable(int tableNum);

    int getQTableComponentMapping(int component);

    int getDCHuffmanComponentMapping(int component);

    int getACHuffmanComponentMapping(int component);

    int getHorizontalSubsampling(int component);

    int getVerticalSubsampling(int component);

    /** The data of each segment of the marker, or null if the header had none. */
    byte[][] getMarkerData(int marker);
}
