/*
 * Stand-in for the JDK's former com.sun.image.codec.jpeg.JPEGQTable, which the JDK dropped: a
 * quantization table of 64 entries, handing on to javax.imageio.plugins.jpeg.JPEGQTable.
 */
package com.sun.image.codec.jpeg;

public class JPEGQTable {

    private javax.imageio.plugins.jpeg.JPEGQTable m_table;

    public JPEGQTable(int[] table) {
        m_table = new javax.imageio.plugins.jpeg.JPEGQTable(table);
    }

    public int[] getTable() {
        return m_table.getTable();
    }
}
