/*
 * Stand-in for the JDK's former sun.awt.image.codec.JPEGParam, which the JDK dropped: the
 * JPEGDecodeParam that a header parser fills in. Both info flags start valid.
 */
package sun.awt.image.codec;

import com.sun.image.codec.jpeg.JPEGDecodeParam;
import com.sun.image.codec.jpeg.JPEGHuffmanTable;
import com.sun.image.codec.jpeg.JPEGQTable;

import java.util.HashMap;

public class JPEGParam implements JPEGDecodeParam {

    private int colorID;
    private int numComponents;
    private int width;
    private int height;
    private int restartInterval;
    private boolean imageInfoValid = true;
    private boolean tableInfoValid = true;
    private JPEGQTable[] qTables = new JPEGQTable[4];
    private JPEGHuffmanTable[] dcTables = new JPEGHuffmanTable[4];
    private JPEGHuffmanTable[] acTables = new JPEGHuffmanTable[4];
    private int[] qTableMapping;
    private int[] dcTableMapping;
    private int[] acTableMapping;
    private int[] horizontalSubsampling;
    private int[] verticalSubsampling;
    private HashMap markers = new HashMap();

    /**
     * Leaves every table null and each mapping and subsampling factor 0; the real constructor
     * fills in default quantization and Huffman tables and the subsampling for the color ID.
     */
    public JPEGParam(int colorID, int numComponents) {
        this.colorID = colorID;
        this.numComponents = numComponents;
        qTableMapping = new int[numComponents];
        dcTableMapping = new int[numComponents];
        acTableMapping = new int[numComponents];
        horizontalSubsampling = new int[numComponents];
        verticalSubsampling = new int[numComponents];
    }

    public int getWidth() { return width; }
    public void setWidth(int width) { this.width = width; }
    public int getHeight() { return height; }
    public void setHeight(int height) { this.height = height; }
    public int getEncodedColorID() { return colorID; }
    public int getNumComponents() { return numComponents; }
    public boolean isImageInfoValid() { return imageInfoValid; }
    public void setImageInfoValid(boolean flag) { imageInfoValid = flag; }
    public boolean isTableInfoValid() { return tableInfoValid; }
    public int getRestartInterval() { return restartInterval; }
    public void setRestartInterval(int interval) { restartInterval = interval; }

    /**
     * A table number outside 0 to 3 throws ArrayIndexOutOfBoundsException here, where the real
     * class throws IllegalArgumentException.
     */
    public JPEGQTable getQTable(int tableNum) { return qTables[tableNum]; }
    public void setQTable(int tableNum, JPEGQTable table) { qTables[tableNum] = table; }
    public JPEGHuffmanTable getDCHuffmanTable(int tableNum) { return dcTables[tableNum]; }
    public void setDCHuffmanTable(int tableNum, JPEGHuffmanTable table) { dcTables[tableNum] = table; }
    public JPEGHuffmanTable getACHuffmanTable(int tableNum) { return acTables[tableNum]; }
    public void setACHuffmanTable(int tableNum, JPEGHuffmanTable table) { acTables[tableNum] = table; }

    public int getQTableComponentMapping(int c) { return qTableMapping[c]; }
    public void setQTableComponentMapping(int c, int table) { qTableMapping[c] = table; }
    public int getDCHuffmanComponentMapping(int c) { return dcTableMapping[c]; }
    public void setDCHuffmanComponentMapping(int c, int table) { dcTableMapping[c] = table; }
    public int getACHuffmanComponentMapping(int c) { return acTableMapping[c]; }
    public void setACHuffmanComponentMapping(int c, int table) { acTableMapping[c] = table; }
    public int getHorizontalSubsampling(int c) { return horizontalSubsampling[c]; }
    public void setHorizontalSubsampling(int c, int factor) { horizontalSubsampling[c] = factor; }
    public int getVerticalSubsampling(int c) { return verticalSubsampling[c]; }
    public void setVerticalSubsampling(int c, int factor) { verticalSubsampling[c] = factor; }

    public byte[][] getMarkerData(int marker) {
        return (byte[][]) markers.get(new Integer(marker));
    }

    public void setMarkerData(int marker, byte[][] data) {
        markers.put(new Integer(marker), data);
    }
}
