/*
 * Reads the marker segments at the start of a JPEG stream into a JPEGDecodeParam, and writes such
 * parameters back out either as a table-only JPEG stream or as a compact binary record of its own
 * layout. readHeader scans from SOI up to SOS or EOI. Along the way it collects quantization and
 * Huffman tables, frame size and sampling, the restart interval, the first APP0 payload and the
 * APP14 transform byte. It also records the position of each APP1 and APP13 segment in a
 * per-marker map that hasMarkerData and getMarkerData expose. The two writers set the shared
 * m_outs field on entry, and close() closes and clears it when they finish, so each write call
 * needs its own output stream. The marker map is never cleared, so it accumulates entries across
 * successive readHeader calls on one instance.
 */
package oracle.ord.media.jai.codec;

import com.sun.image.codec.jpeg.ImageFormatException;
import com.sun.image.codec.jpeg.JPEGDecodeParam;
import com.sun.image.codec.jpeg.JPEGHuffmanTable;
import com.sun.image.codec.jpeg.JPEGQTable;
import com.sun.media.jai.codec.SeekableStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedList;

import oracle.ord.media.img.DebugPrinter;
import oracle.ord.media.io.RWUtils;

import sun.awt.image.codec.JPEGParam;

public class JPEGHeader {
    /**
     * Entries in one quantization table; every table is read and written with exactly this many
     * values.
     */
    public static final byte JPEG_QTABLESIZE = 64;
    
    /**
     * Marker codes are the byte that follows a 0xff prefix; M_SOF4 has the same value as M_DHT and
     * M_SOF12 the same as M_DAC, so readHeader's switch reaches those two codes only through the
     * table-marker cases.
     */
    public static final int M_SOF0  = 0xc0; // Start of Frame markers
    public static final int M_SOF1  = 0xc1;
    public static final int M_SOF2  = 0xc2;
    public static final int M_SOF3  = 0xc3;
    public static final int M_SOF4  = 0xc4;
    public static final int M_SOF5  = 0xc5;
    public static final int M_SOF6  = 0xc6;
    public static final int M_SOF7  = 0xc7;
    public static final int M_JPG   = 0xc8;
    public static final int M_SOF9  = 0xc9;
    public static final int M_SOF10 = 0xca;
    public static final int M_SOF11 = 0xcb;
    public static final int M_SOF12 = 0xcc;
    public static final int M_SOF13 = 0xcd;
    public static final int M_SOF14 = 0xce;
    public static final int M_SOF15 = 0xcf;
    public static final int M_DHT   = 0xc4; // Define Huffman Table
    public static final int M_DAC   = 0xcc; // Define Arithmetic Table
    public static final int M_RST0  = 0xd0;
    public static final int M_RST1  = 0xd1;
    public static final int M_RST2  = 0xd2;
    public static final int M_RST3  = 0xd3;
    public static final int M_RST4  = 0xd4;
    public static final int M_RST5  = 0xd5;
    public static final int M_RST6  = 0xd6;
    public static final int M_RST7  = 0xd7;
    public static final int M_SOI   = 0xd8;  //Start of Image
    public static final int M_EOI   = 0xd9;  //End of Image
    public static final int M_SOS   = 0xda;  //Start of Scan
    public static final int M_DQT   = 0xdb;
    public static final int M_DNL   = 0xdc;
    public static final int M_DRI   = 0xdd;
    public static final int M_DHP   = 0xde;
    public static final int M_EXP   = 0xdf;
    public static final int M_APP0  = 0xe0;

    public static final int M_APP1  = 0xe1;
    public static final int M_APP2  = 0xe2;
    public static final int M_APP3  = 0xe3;
    public static final int M_APP4  = 0xe4;
    public static final int M_APP5  = 0xe5;
    public static final int M_APP6  = 0xe6;
    public static final int M_APP7  = 0xe7;
    public static final int M_APP8  = 0xe8;
    public static final int M_APP9  = 0xe9;
    public static final int M_APP10 = 0xea;
    public static final int M_APP11 = 0xeb;
    public static final int M_APP12 = 0xec;
    public static final int M_APP13 = 0xed;
    public static final int M_APP14 = 0xee;
    public static final int M_APP15 = 0xef;
    /**
     * Standalone marker with no length field, skipped like the RST markers.
     */
    public static final int M_TEM   = 0x01;  // temporary
    public static final int M_COM   = 0xfe;  // comment
    /**
     * Number of APP14 payload bytes examined: a five-byte signature is compared and the last of
     * the twelve (index 11) is taken as the transform flag.
     */
    public static final int APP14LENGTH = 12;

    /**
     * Set only by readHeader; close() rewinds it to the mark placed at the start of that read.
     */
    private SeekableStream m_ins = null;
    /**
     * Set by writeTables and writeHeader and closed then nulled by close(), so the caller's stream
     * is closed once writing ends.
     */
    private OutputStream m_outs = null;
    private DebugPrinter m_debugPrinter = new DebugPrinter(3);
    /**
     * Set when an SOF2 or SOF10 frame is parsed and never reset, so it stays true for later reads
     * on the same instance.
     */
    private boolean m_isProgressive = false;

    public boolean isProgressive(){
        return m_isProgressive;
    }

    
    /**
     * Maps an Integer marker code to a LinkedList of JPEGMarkerData in stream order; only APP1 and
     * APP13 segments are added.
     */
    private HashMap m_markerMap = new HashMap();
    
    /**
     * Number of APP0 payload bytes copied by readHeader; equals the 14-byte length of
     * createDefaultAPP0Marker's array, so the copy fills it exactly.
     */
    public static final int APP0LENGTH = 14;
    public JPEGHeader() {
        m_ins = null;
        m_outs = null;
    }
    /**
     * Rewinds the input to the position marked in readHeader so the caller sees the stream at the
     * start of the JPEG data, and releases the output so the instance can write again with a new
     * stream.
     */
    private void close() throws IOException {
        
        if (m_ins != null)
            if (m_ins.markSupported()){
                m_ins.reset();
            }
        
        if (m_outs != null) {
            m_outs.close();
            m_outs = null;
        }
    }
    
    /**
     * Appends the segment to the list for its marker, creating the list on first use; a later
     * segment for the same marker goes after earlier ones.
     */
    private void addMarkerToMap(JPEGMarkerData markerData) {
        

       Integer boxKey = new Integer(markerData.m_marker);
       Object obj = m_markerMap.get(boxKey);
       LinkedList list = null;

       if (obj == null)
               obj = new LinkedList();

       list = (LinkedList)obj;
       list.add(markerData);
       m_markerMap.put(boxKey,list);
    }

    public boolean hasMarkerData(int marker) {
       return m_markerMap.containsKey(new Integer(marker));
    }

    /**
     * Returns a shallow copy of the list, so callers can reorder or drop entries without touching
     * the map, while the JPEGMarkerData objects themselves stay shared; null when the marker was
     * never recorded.
     */
    public LinkedList getMarkerData(int marker) {
        
       Object obj = m_markerMap.get(new Integer(marker));

       if (obj != null)
        return (LinkedList)((LinkedList)obj).clone();
       else 
        return null;
    }

    /**
     * OutputStream.write keeps only the low 8 bits, so this emits exactly 0xff followed by the
     * marker byte.
     */
    private void writeMarker(int marker) throws IOException {
        m_outs.write(0xff);
        m_outs.write(marker);
    }

    /**
     * Writes one DQT segment and returns its precision (0 for 8-bit, 1 for 16-bit); the table must
     * hold at least 64 entries.
     */
    private int writeQTable(JPEGQTable qtbl, int index) throws IOException {
    
       if (qtbl == null)
            throw new RuntimeException("Quantization table empty for" +
                                        " component: " + index);

        int[] table = qtbl.getTable();
        if (table == null)
            throw new RuntimeException("Quantization table empty for" +
                                        " component: " + index);
        int precision = 0;
        int i;
        // A single entry above 255 switches the whole table to 16-bit output, since one precision
        // value covers all 64 entries.
        for (i = 0; i < JPEG_QTABLESIZE; i++)
            if (table[i] > 0xff)
                precision = 1;
        
        
        
        writeMarker(M_DQT);
        // Segment length counts itself: 2 + 1 + 64 = 67 for 8-bit entries, 2 + 1 + 128 = 131 for
        // 16-bit entries.
        RWUtils.writeUnsignedShort(m_outs,(precision > 0) ? 131 : 67);
        // Precision goes in the high nibble and the slot in the low nibble, e.g. a 16-bit table in
        // slot 1 gives 1 + (1 << 4) = 0x11.
        m_outs.write(index + (precision << 4));
        for (i = 0; i < JPEG_QTABLESIZE; i++) {

            if (precision > 0)
                m_outs.write(table[i] >> 8);
            
            m_outs.write(table[i] & 0xff);
        }
        return precision;
    }

    /**
     * Writes one DHT segment; index is 0 to 3 for DC tables and 16 to 19 for AC tables, whose 0x10
     * bit is the class flag in the table byte.
     */
    private void writeHTable(JPEGHuffmanTable htbl, int index) 
    throws IOException {
        int k;
        // The marker goes out before the tables are checked, so an exception leaves a partial
        // segment in the stream.
        writeMarker(M_DHT);
        short[] table = htbl.getLengths();
        
        if (table == null)
            throw new RuntimeException("Null bits table in Huffman Table: " + 
                                                                        index);
        int length = 0;

        // Entries 1 to 16 hold the number of codes of each bit length, and entry 0 is skipped;
        // their sum is the number of symbols that follow.
        for(k=1;k<17;k++)
            length +=table[k];

        // Length field counts its own 2 bytes, the table byte and 16 count bytes; e.g. 12 symbols
        // give 12 + 2 + 1 + 16 = 31.
        RWUtils.writeUnsignedShort(m_outs,(length+ 2)+1+16);
        m_outs.write(index);
        for (k = 1; k < 17; k++) {
            m_outs.write(table[k]);
        }

        table = htbl.getSymbols();
        // Only the first length symbols are written, so a longer symbols array is accepted and
        // truncated.
        if (table == null || table.length < length)
            throw new RuntimeException("Error in symbols of Huffman Table: " 
                                                                        + index);
        
        for (k = 0; k < length; k++) {
            m_outs.write(table[k]);
        }
    }
    
    /**
     * Writes a table-only JPEG stream: SOI, one DQT per quantization slot used by some component,
     * a DHT for each non-null DC and AC table, then EOI. It closes outputStream when done.
     * Component mappings must lie in 0 to 3 or the qtblSaved lookup throws.
     */
    public void writeTables(JPEGDecodeParam param, OutputStream outputStream)
    throws IOException{
        if (outputStream == null)
            throw new RuntimeException("JPEG header output stream empty");
        
        m_outs = outputStream;
        // SOI
        writeMarker(M_SOI);

        JPEGQTable table = null;
        // Marks slots already written so a table shared by several components, for example two
        // chroma components mapped to slot 1, is emitted only once.
        boolean[] qtblSaved = new boolean[4];
        
        for (int i = 0; i < 4; i++) {
            qtblSaved[i] = false;
        }
        
        for (int i = 0; i < param.getNumComponents(); i++) {
            int index = param.getQTableComponentMapping(i);
            if (qtblSaved[index] == false) {
                qtblSaved[index] = true;
                table = param.getQTable(index);
                writeQTable(table, index);
            }
        }

        JPEGHuffmanTable t;
        for (int i = 0; i < 4; i++) {
            t = param.getDCHuffmanTable(i);
            if (t != null)
                writeHTable(t, i);
            
            t = param.getACHuffmanTable(i);
            if (t != null) {
                // Adding 16 sets the AC class bit in the table byte.
                writeHTable(t, i + 16);
            }
        }

        writeMarker(M_EOI);
        close();
    }
    /**
     * Writes a binary record that is not JPEG marker syntax: height and width as unsigned shorts,
     * the color ID byte, the component count, a flags byte and the restart interval, followed by
     * the four quantization slots, the four Huffman slots, three bytes per component and the APP
     * and COM marker data. A null param writes nothing and leaves the stream open; otherwise the
     * stream is closed at the end.
     */
    public void writeHeader(JPEGDecodeParam param,
                            OutputStream outputStream) throws IOException {
        if(param==null) return;

        if (outputStream == null)
            throw new RuntimeException("JPEG header output stream empty");

        m_outs = outputStream;
        
        RWUtils.writeUnsignedShort(m_outs,param.getHeight());
        RWUtils.writeUnsignedShort(m_outs,param.getWidth());
        
        m_outs.write(param.getEncodedColorID());
        
        m_outs.write(param.getNumComponents());

        int image_info_valid = 1;
        int table_info_valid = 1;
            
        if (!param.isImageInfoValid()) {
            image_info_valid = 0;
        }

        if (!param.isTableInfoValid()) {
            table_info_valid = 0;
        }


        // Image-info flag in the high nibble and table-info flag in the low; both valid gives
        // 0x11, only tables valid gives 0x01.
        m_outs.write((image_info_valid << 4)|table_info_valid);
        RWUtils.writeUnsignedShort(m_outs,param.getRestartInterval());
        m_debugPrinter.print("Basic info written");
        for (int i = 0; i < 4; i ++) {

            JPEGQTable tbl = param.getQTable(i);
            // A slot is written as a single 0 byte when empty, otherwise as the count 64 followed
            // by 64 unsigned shorts, whatever the table's precision.
            if (tbl == null) {
                m_outs.write(0);
            } else {
                int[] table = tbl.getTable();
                if (table == null)
                    m_outs.write(0);
                else {  // non-null
                    int k;                    
                    m_outs.write(JPEG_QTABLESIZE);
                    for(k=0;k<JPEG_QTABLESIZE;k++) {
                        RWUtils.writeUnsignedShort(m_outs,table[k]);
                    }
                }
            }
        }
        for (int i = 0; i < 4; i += 1) {
            
            JPEGHuffmanTable dcTbl = param.getDCHuffmanTable(i);
            JPEGHuffmanTable acTbl = param.getACHuffmanTable(i);
            
            // A slot is written only when both its DC and AC tables exist; if just one is present,
            // the slot is written as 0 and that table is dropped.
            if (dcTbl != null && acTbl != null) {
                m_outs.write(1);

                // write dc Tbl
                short[] table = dcTbl.getLengths();
                int k;
                // Each array is prefixed with its own length and written whole, including the
                // lengths entry at index 0 that writeHTable skips and every symbol slot beyond the
                // counted ones.
                RWUtils.writeUnsignedShort(m_outs,table.length);
                for(k=0;k<table.length;k++){
                    m_outs.write(table[k]);
                }

                table = dcTbl.getSymbols();

                RWUtils.writeUnsignedShort(m_outs,table.length);
                for(k=0;k<table.length;k++){
                    m_outs.write(table[k]);
                }

                // write ac Tbl
                table = acTbl.getLengths();

                RWUtils.writeUnsignedShort(m_outs,table.length);
                for(k=0;k<table.length;k++){
                    m_outs.write(table[k]);
                }

                table = acTbl.getSymbols();

                RWUtils.writeUnsignedShort(m_outs,table.length);
                for(k=0;k<table.length;k++){
                    m_outs.write(table[k]);
                }

            } else {
                m_outs.write(0);
            }
        }

        for (int i = 0; i < param.getNumComponents(); i ++) {
            m_outs.write(param.getQTableComponentMapping(i));

            int dcHuffmanComponentMapping = param.getDCHuffmanComponentMapping(i);
            int acHuffmanComponentMapping = param.getACHuffmanComponentMapping(i);
                
            // Both mappings share one byte, DC in the high nibble and AC in the low, e.g. DC 1 and
            // AC 1 give 0x11; each value must fit in four bits.
            m_outs.write((dcHuffmanComponentMapping << 4) 
                                        | acHuffmanComponentMapping);

            int horizontalSubsampling = param.getHorizontalSubsampling(i);
            int verticalSubsampling = param.getVerticalSubsampling(i);
            
            // Sampling factors packed the same way, e.g. 2x2 gives 0x22 and 1x1 gives 0x11.
            m_outs.write((horizontalSubsampling << 4) | verticalSubsampling);
        }

        byte[][] markerData = null;
        // Passes 0 to 15 cover APP0 to APP15 (M_APP0 + i) and pass 16 covers COM; each marker gets
        // a segment count, then each segment as a length plus its bytes, with a null segment
        // written as length 0.
        for(int i=0;i<17;i++){
            int curMarker=0;
            if(i<16)
                curMarker=M_APP0+i;
            else              
                curMarker=M_COM;
                     
            markerData = param.getMarkerData(curMarker);
            if(markerData==null) {
                RWUtils.writeUnsignedShort(m_outs,0);
            } else {
                RWUtils.writeUnsignedShort(m_outs,markerData.length);
                for(int j=0;j<markerData.length;j++){
                    if(markerData[j]==null) {
                      RWUtils.writeUnsignedShort(m_outs,0);
                    } else {
                      RWUtils.writeUnsignedShort(m_outs,markerData[j].length);
                      for(int k=0;k<markerData[j].length;k++){
                        m_outs.write(markerData[j][k]);
                      }
                    }
                }
            }
        }
        close();
    }
    
    
    /**
     * Parses marker segments from the current position until SOS or EOI and builds a JPEGParam
     * from them. The stream must be a SeekableStream, or the cast fails. A format error is
     * rethrown as a RuntimeException carrying the same message, and in that case close() is
     * skipped, so the stream is not rewound.
     */
    public JPEGDecodeParam readHeader(InputStream inputStream) 
    throws IOException
    {
        JPEGParam _param;

        int height = 0, width = 0, i, k, marker;
        int numberOfComponents = 0;
        JPEGHuffmanTable[] AC = new JPEGHuffmanTable[4];
        JPEGHuffmanTable[] DC = new JPEGHuffmanTable[4];
        JPEGQTable[] quantization_tables = new JPEGQTable[4];
        // Stays empty unless an APP0 segment is found, and is stored in the result only in that
        // case.
        byte[] app0MarkerBuf = new byte[0];
        
        int restartInterval = 0, precision;
        // One row per frame component: [0] id, [1] horizontal and [2] vertical sampling, [3]
        // quantization slot, then [4] DC and [5] AC Huffman slots taken from SOS.
        int[][] components = new int[0][0];
        
        int tableLength=0, index=0;
 
        m_ins = (SeekableStream)inputStream;
        
        // The 3000-byte read limit is the span close() relies on when it rewinds to this point.
        if (m_ins.markSupported())
            m_ins.mark(3000);
        m_debugPrinter.print("Start to read JPEG Header...");
        try {
        // SOI
        int c = m_ins.readUnsignedByte();
        int last = m_ins.readUnsignedByte();
        // The data must start exactly with 0xff 0xd8; no leading bytes are skipped.
        if (c != 0xff || last != M_SOI)
            throw new ImageFormatException("Image is not in JPEG format");
        

        int length = 0;

        // transform flag of the Adobe APP14 segment
        byte adobeTransform = 0;

        boolean haveSOF = false;
        boolean haveAPP0 = false;
        boolean haveAdobe = false;
        boolean haveDQT = false;
        boolean haveDHT = false;
        boolean haveDRI = false;
        boolean haveSOS = false;
        boolean haveEOI = false;
        
        // parse marker segments until SOS or EOI
        while (!haveSOS & !haveEOI) {
            // Bytes up to the next 0xff are discarded, then any run of 0xff fill bytes is
            // consumed, so the marker is the first byte that isn't 0xff; e.g. ff ff db yields
            // 0xdb.
            marker=0;
            
            while (marker != 0xff)
                marker = m_ins.readUnsignedByte();
            
            do 
                marker = m_ins.readUnsignedByte(); 
            while (marker == 0xff);

            // 0xff00 is a stuffed byte, not a marker
            if (marker == 0) 
                continue;
            else
                m_debugPrinter.print("Marker: " + marker);
            switch (marker) {
            case M_TEM:
            case M_RST0:
            case M_RST1:
            case M_RST2:
            case M_RST3:
            case M_RST4:
            case M_RST5:
            case M_RST6:
            case M_RST7:
                // standalone markers without a length field
                break;
            case M_SOI:
                throw new ImageFormatException("SOI duplicated");
            // EOI before SOS means a table-only stream; the loop stops and no frame or scan data
            // is required.
            case M_EOI:
                haveEOI = true;
                break;
            // Length includes its own two bytes, hence the skip of length - 2.
            case M_COM:
                length = m_ins.readUnsignedShort();
                m_ins.skip(length - 2);
                break;
            case M_DQT:
                // quantization tables
                length = m_ins.readUnsignedShort();
                
                // subtract 2 for the marker length
                length -= 2;
                // One 64-entry buffer is used for every table in this segment.
                int[] table = new int[JPEG_QTABLESIZE];

                while (length > 0) {
                    // Get precision and index
                    index = m_ins.readUnsignedByte();

                    // High nibble is the precision and low nibble the slot, e.g. 0x11 is a 16-bit
                    // table for slot 1, 0x00 an 8-bit table for slot 0.
                    precision  = index >> 4;
                    index &= 0x0F;

                    if (index >= 4) // Error in quantization table index
                        throw new ImageFormatException("Quantization table error");

                    // Read in the quantization table and length of it
                    for (k=0; k<JPEG_QTABLESIZE; k++) {
                        if (precision == 0){        
                            table[k] = m_ins.readUnsignedByte();
                        } else {
                            table[k] = m_ins.readUnsignedShort();
                        }
                        
                    }

                    // Make Quantization Table from the read table
                    quantization_tables[index] = new JPEGQTable(table);
                    
                    // Subtract the table size
                    length -= 1 + JPEG_QTABLESIZE;
                    // Each table costs its 1 selector byte plus 64 or 128 value bytes; e.g. a
                    // segment of length 132 holding two 8-bit tables ends at 130 - 65 - 65 = 0.
                    if (precision != 0)
                        length -= JPEG_QTABLESIZE;
                }
                haveDQT = true;
                break;
            case M_DAC:
                length = m_ins.readUnsignedShort();
                
                m_ins.skip(length-2);
                break;
            case M_DRI:

                // A DRI segment is always 4 bytes: the 2-byte length and a 2-byte interval.
                tableLength = m_ins.readUnsignedShort();
                
                if (tableLength != 4)
                    throw new ImageFormatException("Error in DRI marker length");

                restartInterval = m_ins.readUnsignedShort();
                haveDRI = true;
                break;
            case M_DHT:

                tableLength = m_ins.readUnsignedShort();
                tableLength -= 2; // length includes itself

                // bits[0] is unused and bits[1..16] count codes per length; huffval holds up to
                // 256 symbols, and both buffers are reused for each table in the segment.
                short[] bits = new short[17];
                short[] huffval = new short[256];
                
                while (tableLength > 0) {
                    int bigIndex = m_ins.readUnsignedByte();
                    bits[0] = 0;
                    int count=0;
                    for (i = 1; i < 17; i++) {
                        bits[i] = (short)m_ins.readUnsignedByte();
                        count += bits[i];
                    }
                
                    // 17 = the class/slot byte plus 16 count bytes; the symbol count must then fit
                    // both 256 and the bytes left, e.g. a length of 31 leaves 29 - 17 = 12 for 12
                    // symbols.
                    tableLength -=17;
                    if (count > 256 || count > tableLength) {
                            throw new ImageFormatException("Error in Huffman table");
                    }
                   
                    for (i = 0; i < count; i++) {
                        huffval[i] = (short)m_ins.readUnsignedByte();
                    }

                    tableLength -= count;

                    // The 0x10 bit marks an AC table, e.g. 0x11 is AC slot 1 and 0x01 is DC slot
                    // 1; any slot outside 0 to 3 is rejected.
                    if ((bigIndex & 0x10) != 0) {
                        bigIndex -= 0x10;
                        if (bigIndex < 0 || bigIndex >= 4) 
                            throw new ImageFormatException("Huffman table index error");
                        AC[bigIndex] = new JPEGHuffmanTable(bits, huffval);
                    } else {
                        if (bigIndex < 0 || bigIndex >= 4) 
                            throw new ImageFormatException("Huffman table index error");
                        DC[bigIndex] = new JPEGHuffmanTable(bits, huffval);
                    }
                }
                haveDHT = true;
                break;
            case M_SOF0:
            case M_SOF1:
            case M_SOF2:
            case M_SOF3:
            case M_SOF5:
            case M_SOF6:
            case M_SOF7:
            case M_SOF9:
            case M_SOF10:
            case M_SOF11:
            case M_SOF13:
            case M_SOF14:
            case M_SOF15:
                // only one SOF is allowed
                if (haveSOF)
                    throw new ImageFormatException("SOF duplicated");

                // SOF2 and SOF10 are the progressive DCT frame types in the JPEG standard, Huffman
                // and arithmetic coded respectively.
                if (marker == M_SOF2 || marker == M_SOF10) {
                    m_isProgressive = true;
                }
                
                length = m_ins.readUnsignedShort();
                
                m_ins.readUnsignedByte(); // sample precision
                height = m_ins.readUnsignedShort();
                width = m_ins.readUnsignedShort();
                numberOfComponents = m_ins.readUnsignedByte();

                // The 8 bytes are the length field (2), precision (1), height (2), width (2) and
                // component count (1); each component then takes 3 bytes, e.g. 3 components need a
                // length of 17.
                length -= 8; // 8 bytes with constants

                if (height  < 0||  // Empty image
                        width < 0 ||
                        numberOfComponents < 0)
                    throw new ImageFormatException("Empty image");
                if (length != (numberOfComponents * 3))
                    throw new ImageFormatException("Bad length in SOF header");
                components = new int[numberOfComponents][6];

                
                for (i = 0; i < numberOfComponents; i++) {
                    components[i] = new int[6];
                    components[i][0] = m_ins.readUnsignedByte();
                    int subsample = m_ins.readUnsignedByte();
                    // Horizontal factor is the high nibble and vertical the low, so 0x21 reads as
                    // 2 across by 1 down.
                    components[i][1] = ( subsample >> 4) & 0x0f;
                    components[i][2] = (subsample) & 0x0f;
                    components[i][3] = m_ins.readUnsignedByte();
                }
                // has SOF
                haveSOF = true;
                break;
            case M_APP0:
                length = m_ins.readUnsignedShort();
                length -= 2;
                
                // Only the first APP0 payload is kept; later APP0 segments are skipped whole.
                if (!haveAPP0) { // first segment
                    if (length < APP0LENGTH){    // !! the marker long is incorrect
                        throw new ImageFormatException("Error in length of app0 marker");
                    }
                    
                    // A fresh default array is allocated and every one of its 14 bytes is then
                    // overwritten from the stream.
                    app0MarkerBuf = createDefaultAPP0Marker();

                    for (k = 0; k < APP0LENGTH; k += 1){
                        app0MarkerBuf[k] = (byte)(m_ins.readUnsignedByte());
                    }
                   
                    length -= APP0LENGTH;
                    haveAPP0 = true;
                }
                
                if (length > 0) {
                    m_ins.skip(length);
                }
                break;
            case M_APP1:      
            case M_APP13:
                c = m_ins.readUnsignedShort();
                c-=2;
                
                if(c<0){
                    throw new ImageFormatException
                    ("illegal block length in APP marker " +
                        Integer.toString(marker));
                }
                // Records the marker, the stream, the offset just past the length field and the
                // payload size rather than copying bytes, so the payload stays in the stream; the
                // skip then moves on to the next marker.
                addMarkerToMap(new JPEGMarkerData(marker,
                    m_ins,
                    m_ins.getFilePointer(),
                    c));
                m_ins.skip(c);
                break;
            case M_APP14:
                length = m_ins.readUnsignedShort();
                length -= 2;

                byte[] app14 = new byte[APP14LENGTH];
                // A payload shorter than 12 bytes is skipped without checking the signature, so it
                // never sets haveAdobe.
                if (length >= APP14LENGTH) {
                    for (k = 0; k < APP14LENGTH; k++) {
                        app14[k] = (byte)(m_ins.readUnsignedByte());
                    }
                    length -= APP14LENGTH;

                    // "Adobe" signature
                    if (app14[0] == 'A' && app14[1] == 'd' && app14[2] == 'o'
                            && app14[3] == 'b' && app14[4] == 'e') {
                        haveAdobe = true;
                        adobeTransform = app14[APP14LENGTH - 1];
                    }
                }

                if (length > 0) {
                    m_ins.skip(length);
                }
                break;
            default:
                // other marker
            {
                // Any other marker is assumed to carry a length field and is skipped whole.
                length = m_ins.readUnsignedShort();
                                
                m_ins.skip(length - 2);
            }
            break;
            case M_SOS:
                // start of scan
                if (!haveSOF)
                    throw new ImageFormatException("no SOF marker found");
                
                
                // Only the scan component count and each component's table byte are read; the loop
                // ends at SOS, so the rest of the scan header is left unread.
                int scanCompCount = 0;
                
                m_ins.readUnsignedShort();

                scanCompCount = m_ins.readUnsignedByte();
                if (scanCompCount > numberOfComponents)
                    throw new ImageFormatException("Bad component count in SOS header");

                int huffTable;
                // Scan entries are stored in frame rows by position i, not by matching the
                // component selector to the frame ids.
                for (i = 0; i < scanCompCount; i+=1) {
                    m_ins.readUnsignedByte(); // component selector
                    huffTable = m_ins.readUnsignedByte();
                    components[i][4] = ((huffTable >> 4) & 0x0f);
                    components[i][5] = (huffTable & 0x0f);
                }

                haveSOS = true;
                break;
            }
        }

        // what colorLabel do we have?
        m_debugPrinter.print("Getting the colorID...");
        // The label is chosen from the component count, then APP0 presence, then the APP14
        // transform byte, then the component ids; counts other than 1, 3 and 4 leave it at 0.
        int colorLabel = 0;
        int colorVariant = 0;
        switch (numberOfComponents) {
        case 1:
            colorLabel = 1;
            break;
        case 3:
            // With three components, an APP0 segment takes precedence over the APP14 transform
            // byte and the component ids.
            if (haveAPP0) {
                colorLabel = 3;
            } else if (haveAdobe) {
                switch (adobeTransform) {
                case 0:
                    colorLabel = 2;
                    break;
                case 1:
                    colorLabel = 3;
                    break;
                default:
                    colorLabel = 3;
                    break;
                }
            } else {
                // no APP0 or Adobe marker, look at the component ids
                int id0 = components[0][0];
                int id1 = components[1][0];
                int id2 = components[2][0];

                if (id0 == 1 && id1 == 2 && id2 == 3) {
                    colorLabel = 3;
                } else if (id0 == 'R'   && id1 == 'G' && id2 == 'B') {
                    colorLabel = 2;
                } else if (id0 == 'Y' && id1 == 'C' && id2 == 'c') {
                    colorLabel = 5;
                } else {
                    colorLabel = 3;
                }
            }
            break;
            case 4:
                if (haveAdobe) {
                    switch (adobeTransform) {
                    case 0:
                        colorLabel = 4;
                        break;
                    case 2:
                        colorLabel = 11;
                        break;
                    default:
                        colorLabel = 11;
                        break;
                    }
                } else {    // not normal adobe file
                    // Same id test for four components, extended with a fourth id of 4 or 'A'; the
                    // chosen variant becomes the label.
                    int id0 = components[0][0];
                    int id1 = components[1][0];
                    int id2 = components[2][0];
                    int id3 = components[3][0];
                    if (id0 == 1 && id1 == 2 && id2 == 3 && id3 == 4) {
                        colorVariant = 7;
                    } else if (id0 == 'R'     && id1 == 'G'
                                && id2 == 'B'     && id3 == 'A'     ) {
                        colorVariant = 6;
                    } else if (id0 == 'Y' && id1 == 'C' &&
                                   id2 == 'c' && id3 == 'A') {
                        colorVariant = 10;
                    } else {
                        colorVariant = 4;
                    }
                    colorLabel = colorVariant;
                }//end adobe marker?
            break;
        default:
            break;
        }
        
        _param = new JPEGParam(colorLabel, numberOfComponents);
        
        if (haveAPP0) {
            _param.setMarkerData(M_APP0, new byte[][]{app0MarkerBuf});
        }

        for (i = 0; i < 4; i++) {
            // Once any DHT was seen, all four slots are set, so slots never defined are set to
            // null.
            if (haveDHT) {
                _param.setACHuffmanTable(i, AC[i]);
                _param.setDCHuffmanTable(i, DC[i]);
            }
            
            if (haveDQT) {
                _param.setQTable(i, quantization_tables[i]);
            }
        }
        // Image info is valid only when parsing reached SOS; a stream that ended at EOI carries
        // tables only.
        if(haveEOI)
            _param.setImageInfoValid(false);
        else _param.setImageInfoValid(true);

        if (haveSOF) {
            _param.setWidth(width);
            _param.setHeight(height);
               
            int maxHorizontal = 0;
            int maxVertical = 0;


            // The largest sampling factors are found only to reject frames whose maximum is 0,
            // while at least one component exists.
            for (i = 0; i < numberOfComponents; i++) {
                if (components[i][1] > maxHorizontal)
                    maxHorizontal = components[i][1];
            
                if (components[i][2] > maxVertical)
                    maxVertical = components[i][2];
            }

            if(numberOfComponents!=0&&(maxHorizontal==0||maxVertical==0)) {
                throw new ImageFormatException("JPEG Param, 0 sub_sample factors");
            }
            for (i = 0; i < numberOfComponents; i++) {
                _param.setQTableComponentMapping(i, components[i][3]);
                
                _param.setHorizontalSubsampling(i, components[i][1]);
                _param.setVerticalSubsampling(i, components[i][2]);

                // Huffman mappings come only from a parsed SOS, so a table-only stream leaves them
                // unset.
                if (haveSOS) {
                    _param.setDCHuffmanComponentMapping(i, components[i][4]);
                    _param.setACHuffmanComponentMapping(i, components[i][5]);
                }
            }
        }

        if (haveDRI) 
            _param.setRestartInterval(restartInterval);
        
        }
        catch (ImageFormatException e){
            m_debugPrinter.print(e);
            throw new RuntimeException(e.getMessage());
        }
        // Reached only on success; rewinds the input to its mark before returning the parameters.
        close();
        return _param;
    }
    /**
     * Returns a new array on each call, so callers may modify it; readHeader overwrites all of it
     * with the stream's APP0 bytes.
     */
    public static byte[] createDefaultAPP0Marker() {
        byte[] ret = {0x4a, 0x46, 0x49, 0x46, 0x00, 0x01, 0x01, 0x00, 0x00, 
        0x01, 0x00, 0x01, 0x00, 0x00};
        return ret;
    }
}
