/*
 * Stand-in for the JDK's former com.sun.image.codec.jpeg.JPEGHuffmanTable, which the JDK
 * dropped: a Huffman table, handing on to javax.imageio.plugins.jpeg.JPEGHuffmanTable. The
 * lengths array has 17 entries: entry k counts the codes of k bits, entry 0 is unused. Only as
 * many symbols as the lengths count are kept.
 */
package com.sun.image.codec.jpeg;

import java.util.Arrays;

public class JPEGHuffmanTable {

    private javax.imageio.plugins.jpeg.JPEGHuffmanTable m_table;

    public JPEGHuffmanTable(short[] lengths, short[] symbols) {
        int count = 0;
        for (int k = 1; k < 17; k++) {
            count += lengths[k];
        }
        m_table = new javax.imageio.plugins.jpeg.JPEGHuffmanTable(
            Arrays.copyOfRange(lengths, 1, 17), Arrays.copyOf(symbols, count));
    }

    public short[] getLengths() {
        short[] lengths = new short[17];
        System.arraycopy(m_table.getLengths(), 0, lengths, 1, 16);
        return lengths;
    }

    public short[] getSymbols() {
        return m_table.getValues();
    }
}
