/*
 * Parses the box structure of a JP2 stream from a SeekableStream and keeps image-header facts:
 * size, component count and depth, colour method and profile, palette and mapping type. The
 * constructor reads top-level boxes one after another until EOFException. It requires the
 * signature box first and the file-type box second, and hands the header superbox to
 * parseHeaderBox, which walks its nested boxes and fills the fields. It records UUID boxes whose
 * payload starts with XMPUUID under BOXMAPKEY_XMP. After each box it skips whatever payload was
 * not consumed, so the next read starts at a box header.
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.SeekableStream;

import java.awt.color.ICC_Profile;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import oracle.ord.media.img.DebugPrinter;

public class JP2Header {
  //
  //  BOXES
  //
  static final int TBOX_SIGNATURE = 0x6a502020;
  static final int TBOX_FILE_TYPE = 0x66747970;
  static final int TBOX_JP2_HEADER = 0x6a703268;

  // JP2 HEADER SUPERBOX                0x6a703268 ('j','p','2','h')
  static final int TBOX_IMAGE_HEADER = 0x69686472;       // ihdr
  static final int TBOX_BITS_PER_COMPONENT = 0x62706363; // bpcc
  static final int TBOX_COLOR_SPECIFICATION = 0x636f6c72;// colr
  static final int TBOX_PALETTE = 0x70636c72;            // pclr
  static final int TBOX_COMPONENT_MAPPING = 0x636d6170;  // cmap
  static final int TBOX_CHANNEL_DEFINITION = 0x63646566; // cdef
  static final int TBOX_RESOLUTION = 0x72657320;         // res
  static final int TBOX_CAPTURE_RESOLUTION = 0x72657363; // resc
  static final int TBOX_DEFAULT_DISPLAY_RESOLUTION = 0x72657364; // resd
  
  static final int TBOX_CONTIGUOUS_CODESTREAM = 0x6a703263;
  static final int TBOX_INTELLECTUAL_PROPERTY = 0x6a703269;
  static final int TBOX_XML = 0x786d6c20;
  static final int TBOX_UUID = 0x75756964;
  static final int TBOX_UUID_INFO = 0x75696e66; // UUID Info super box
  static final int TBOX_UUID_LIST = 0x75637374; // UUID List box
  static final int TBOX_URL = 0x75726c20; // URL box

  // JP2 SIGNATURE VALUE: 0x0d0a870a (binary)
  static final int JP2_SIGNATURE = 0x0d0a870a;
  static final int JP2_BRAND = 0x6a703220;

  // Methods
  static final int METH_ENUMERATED = 1;
  static final int METH_RESTRICTED = 2;

  // ENUMERATED COLOR SPACES
  static final int ENUMCS_SRGB = 16;
  static final int ENUMCS_GRAY = 17;
  static final int ENUMCS_SYCC = 18;

  // Type of mapping between palette and channels
  static final int CMAP_MTYP_DIRECT = 0; // Direct
  static final int CMAP_MTYP_PALETTE = 1; // Via palette

  /**
   * Each field below starts at -1 or null in the constructor, meaning the matching box or value
   * was not read.
   */
  private long m_height;
  private long m_width;
  private int m_numComponents;
  private int m_bitsPerComponentMinusOne;
  private int m_compressionType;
  private int m_unknownColorSpace;
  private int m_intellectualPropertyRights;

  private int m_colorMethod;
  private int m_enumCS;
  private ICC_Profile m_colorProfile;

  private int m_mappingType; // Type of mapping between palette and channels

  private int m_numPaletteEntries;
  private int m_numPaletteColumns;
  private int[] m_numPaletteBitsPerColumnMinusOne;
  private byte[] m_palette;

  /**
   * Maps a key such as BOXMAPKEY_XMP to a LinkedList of JP2Box entries, filled by addToMap.
   */
  private HashMap m_boxMap;

  public static final String BOXMAPKEY_XMP = "xmp";


  public long getHeight() { return m_height; }
  public long getWidth() { return m_width; }
  public int getNumComponents() { return m_numComponents; }
  public ICC_Profile getColorProfile() { return m_colorProfile; }
  public byte[] getPalette() { return m_palette; }
  public int getMappingType() { return m_mappingType; }
  public int getNumPaletteEntries() { return m_numPaletteEntries; }
  public int[] getNumPaletteBitsPerColumnMinusOne() { return m_numPaletteBitsPerColumnMinusOne; }
  public int getBitsPerComponentMinusOne() { return m_bitsPerComponentMinusOne; }

  public JP2Header(SeekableStream stream) {
    m_height = -1;
    m_width = -1;
    m_numComponents = -1;
    m_bitsPerComponentMinusOne = -1;
    m_compressionType = -1;
    m_unknownColorSpace = -1;
    m_intellectualPropertyRights = -1;
    m_colorMethod = -1;
    m_enumCS = -1;
    m_colorProfile = null;
    // Direct mapping is the default when no cmap box appears.
    m_mappingType = CMAP_MTYP_DIRECT;
    m_numPaletteEntries = -1;
    m_numPaletteColumns = -1;
    m_numPaletteBitsPerColumnMinusOne = null;
    m_palette = null;
    m_boxMap = new HashMap();

    if (stream == null)
      throw new IllegalArgumentException("null stream");

    LinkedList boxList = new LinkedList();

    JP2Box jp2Box;
    int boxNumber = 0;
    boolean seenSignature = false;
    boolean seenFileType = false;
    boolean seenHeader = false;
    long skipLength;
    try {
      while(true) {
        try {
          // An EOFException from parseBox means no further box, which ends the loop normally
          // rather than counting as an error.
          jp2Box = JP2Box.parseBox(stream);
        } catch(EOFException e) {
          break;
        }
        // skipLength tracks payload bytes still unread; each case subtracts what it consumed, so
        // the skip after the switch lands on the next box header.
        skipLength = jp2Box.m_lengthDBox;
        switch (jp2Box.m_valTBox) {
        case TBOX_SIGNATURE: {
          // This must be the first box
          if (boxNumber != 0)
            throw new IllegalArgumentException("signature needs to be the first box");
          // The signature payload is exactly one 4-byte integer, so nothing is left to skip after
          // it.
          if (jp2Box.m_lengthDBox != 4)
            throw new IllegalArgumentException("invalid signature length");
          int sigValue = stream.readInt();
          skipLength -= 4;
          if (sigValue != JP2_SIGNATURE)
            throw new IllegalArgumentException("invalid signature");
          seenSignature = true;
          break;
        }
        case TBOX_FILE_TYPE: {
          // second box
          if (boxNumber != 1)
            throw new IllegalArgumentException("file type needs to be the second box!");
          // verifyFileTypeBox returns how many payload bytes it read, leaving any unread
          // compatibility entries to be skipped.
          skipLength -= verifyFileTypeBox(stream, jp2Box);
          seenFileType = true;
          break;
        }
        case TBOX_JP2_HEADER: {
          // parseHeaderBox consumes the whole superbox payload and returns its length, so
          // skipLength drops to zero.
          skipLength -= parseHeaderBox(stream, jp2Box);
          seenHeader = true;
          break;
        }
        case TBOX_UUID: {
          // Determine if this is an XMP box (inside a UUID type!)
          long xmpCheckLength = jp2Box.m_lengthDBox;
          boolean isXMP = false;
          // A payload no longer than the 16-byte UUID is not checked and is skipped whole;
          // otherwise the first 16 bytes are read and compared, e.g. a 100-byte payload leaves 84
          // bytes to skip.
          if (xmpCheckLength > XMPUUID.length) {
            byte[] bytes = new byte[XMPUUID.length];
            stream.readFully(bytes);
            isXMP = true;
            for (int ii = 0; ii < XMPUUID.length; ++ii) {
              if (bytes[ii] != XMPUUID[ii]) {
                isXMP = false;
                break;
              }
            }
            xmpCheckLength -= XMPUUID.length;
          }
          if (isXMP) {
            addToMap(BOXMAPKEY_XMP, jp2Box);
          }
          // Replaces the generic length with what is left after the optional UUID read.
          skipLength = xmpCheckLength;
        }
        
        default:break;
        }

        boxList.add(jp2Box);
        ++boxNumber;
        stream.skip(skipLength);
      }
    } catch(Exception e) {
      // Any exception while reading, including those thrown above for wrong box order or values,
      // is logged here and parsing stops; the required-box check below then decides whether
      // construction fails.
      DebugPrinter.staticDebugPrint("Error parsing box!");
      DebugPrinter.staticDebugPrint(e);
    }

    // All three boxes are required; a stream holding a signature and file-type box but no header
    // superbox fails here.
    if (!(seenSignature && seenFileType && seenHeader))
      throw new IllegalArgumentException("didn't see all of sig, filetype and header boxes!");

    if (DebugPrinter.staticWillDebugPrint()) {
      Iterator iter = boxList.iterator();
      while (iter.hasNext())
        DebugPrinter.staticDebugPrint("box: " + iter.next());
      
      DebugPrinter.staticDebugPrint("m_height:                     " + m_height);
      DebugPrinter.staticDebugPrint("m_width:                      " + m_width);
      DebugPrinter.staticDebugPrint("m_numComponents:              " + m_numComponents);
      DebugPrinter.staticDebugPrint("m_bitsPerComponentMinusOne:   " + m_bitsPerComponentMinusOne);
      DebugPrinter.staticDebugPrint("m_compressionType:            " + m_compressionType);
      DebugPrinter.staticDebugPrint("m_unknownColorSpace:          " + m_unknownColorSpace);
      DebugPrinter.staticDebugPrint("m_intellectualPropertyRights: " + m_intellectualPropertyRights);
      DebugPrinter.staticDebugPrint("m_colorMethod:                " + m_colorMethod);
      DebugPrinter.staticDebugPrint("m_enumCS:                     " + m_enumCS);
      DebugPrinter.staticDebugPrint("m_colorProfile:               " + m_colorProfile);
      DebugPrinter.staticDebugPrint("m_mappingType:                " + m_mappingType);
      DebugPrinter.staticDebugPrint("m_numPaletteEntries:          " + m_numPaletteEntries);
      DebugPrinter.staticDebugPrint("m_numPaletteColumns:          " + m_numPaletteColumns);
      DebugPrinter.staticDebugPrint("m_palette:                    " + m_palette);
    }
  }

  /**
   * Walks the child boxes of the header superbox, filling fields from ihdr, colr, pclr and cmap
   * and skipping any other child. It returns the superbox payload length as the count of bytes
   * consumed.
   */
  private final long parseHeaderBox(SeekableStream stream, JP2Box box) throws IOException {
    boolean seenColor = false;

    long jp2Headerlen = box.m_lengthDBox;

    while (jp2Headerlen > 0) {
      JP2Box jp2Box = JP2Box.parseBox(stream);
      
      switch (jp2Box.m_valTBox) {
      case TBOX_PALETTE:
        // Color palette
        long paletteLength = jp2Box.m_lengthDBox;
        
        // The pclr payload is a 2-byte entry count, a 1-byte column count, one depth byte per
        // column, then the entries.
        m_numPaletteEntries = stream.readUnsignedShort();
        m_numPaletteColumns = stream.readUnsignedByte();
        paletteLength -= 3;
        m_numPaletteBitsPerColumnMinusOne = new int[m_numPaletteColumns];
        for (int ii = 0; ii < m_numPaletteColumns; ++ii)
          m_numPaletteBitsPerColumnMinusOne[ii] = stream.readUnsignedByte();
        paletteLength -= m_numPaletteColumns;
        boolean fitSingleByte = true;
        for (int ii = 0; ii < m_numPaletteColumns; ++ii)
          fitSingleByte &= m_numPaletteBitsPerColumnMinusOne[ii] <= 7;
        // Each entry takes one byte per column when every column is at most 8 bits deep, else two.
        // For example, 256 entries with 3 columns of depth 7 give 768 bytes; if one column were
        // 11, the total would be 1536.
        int bytesExpected = m_numPaletteEntries * m_numPaletteColumns * (fitSingleByte ? 1 : 2);
        // The table is read only when the box holds enough bytes; otherwise m_palette stays null
        // and the rest is skipped.
        if (paletteLength >= bytesExpected) {
          m_palette = readBytes(stream, bytesExpected);
          paletteLength -= bytesExpected;
        }
        if (paletteLength > 0)
          DebugPrinter.staticDebugPrint("JP2Header palette -- pmapBytesLeft: " + paletteLength);
        stream.skip(paletteLength);
        break;
      case TBOX_COMPONENT_MAPPING:
        // Component mapping
        long mappingLength = jp2Box.m_lengthDBox;
        
        int channelMappingNumber = 0;
        // Each cmap entry is 4 bytes (2-byte component, 1-byte mapping type, 1-byte palette
        // column), and only the last entry's type is kept in m_mappingType.
        while (mappingLength > 0) {
          int cmp = stream.readUnsignedShort();
          int mtyp = stream.readUnsignedByte();
          if (channelMappingNumber > 0) {
            if (mtyp != m_mappingType)
              DebugPrinter.staticDebugPrint("JP2Header: mix-and-match cmap.MTYP");
          }
          m_mappingType = mtyp;
          int pcol = stream.readUnsignedByte(); // TODO: can pcol's mix 'n match?
          mappingLength -= 4;
          ++channelMappingNumber;
        }
        if (mappingLength > 0)
          DebugPrinter.staticDebugPrint("JP2Header: extra cmapBytesLeft:" + mappingLength);
        stream.skip(mappingLength);
        break;
      case TBOX_COLOR_SPECIFICATION:
        // Multiple of these may appear -- only the first one is used.
        long colrLength = jp2Box.m_lengthDBox;
        
        // Only the first colr box fills fields; later ones are skipped whole.
        if (!seenColor) {
          m_colorMethod = stream.readUnsignedByte();
          int precedence = stream.readUnsignedByte(); // PREC, unused
          int approximation = stream.readUnsignedByte(); // APPROX, unused
          colrLength -= 3;
          
          // Method 1 carries a 4-byte enumerated colour space, and method 2 treats all remaining
          // payload as an ICC profile. Any other method reads nothing more and the rest is
          // skipped.
          if (m_colorMethod == METH_ENUMERATED) {
            m_enumCS = stream.readInt();
            colrLength -= 4;
          } else if (m_colorMethod == METH_RESTRICTED) {
            byte[] profile = readBytes(stream, colrLength);
            m_colorProfile = ICC_Profile.getInstance(profile);
            colrLength = 0;
          }
          seenColor = true;
        }
        stream.skip(colrLength);
        
        break;
      case TBOX_IMAGE_HEADER:
        m_height = stream.readUnsignedInt();
        m_width = stream.readUnsignedInt();
        m_numComponents = stream.readUnsignedShort();
        m_bitsPerComponentMinusOne = stream.readUnsignedByte();
        m_compressionType = stream.readUnsignedByte();
        m_unknownColorSpace = stream.readUnsignedByte();
        m_intellectualPropertyRights = stream.readUnsignedByte();
        // The fields above total 14 bytes (4+4+2+1+1+1+1); anything beyond that is skipped.
        stream.skip(jp2Box.m_lengthDBox - 14);
        break;
      default:
        stream.skip(jp2Box.m_lengthDBox);
        break;
      }
      // Charges the child's header and payload against the superbox payload; the loop ends once
      // the children account for all of it.
      jp2Headerlen -= jp2Box.m_lenLXLT + jp2Box.m_lengthDBox;
    }
    
    return box.m_lengthDBox;
  }


  /**
   * Reads exactly length bytes in chunks of up to 8192, rejecting negative lengths or ones too
   * large for an array, and throws EOFException if the stream ends first.
   */
  private static byte[] readBytes(SeekableStream stream, long length) throws IOException {
    if (length < 0 || length > Integer.MAX_VALUE)
      throw new IOException("invalid box length: " + length);
    ByteArrayOutputStream out = new ByteArrayOutputStream((int)Math.min(length, 8192));
    byte[] buf = new byte[8192];
    long remaining = length;
    while (remaining > 0) {
      int n = stream.read(buf, 0, (int)Math.min(remaining, buf.length));
      if (n < 0)
        throw new EOFException();
      out.write(buf, 0, n);
      remaining -= n;
    }
    return out.toByteArray();
  }

  /**
   * Reads the brand and minor version (8 bytes) and accepts the box if the brand is JP2_BRAND.
   * Otherwise it scans 4-byte compatibility entries until one matches and returns the bytes read,
   * or throws RuntimeException if none matches. For example, a 20-byte payload with another brand
   * and a match in the second entry returns 16, leaving 4 to skip.
   */
  private final static long verifyFileTypeBox(SeekableStream stream, JP2Box box) throws IOException {
    long skipLength = 0;
    // BR
    int valBR = stream.readInt(); skipLength += 4;
    // MinV
    stream.readInt(); skipLength += 4;

    if (valBR == JP2_BRAND)
      return skipLength;

    long remainder;
    
    // look for JP2_BRAND in CL list
    boolean seenBRAND = false;
    
    // CL is a list of 4-byte entries. Full box length minus what we've read already:
    // lengthDBox = BR + MinV + CL
    remainder = box.m_lengthDBox - skipLength;

    // Need CL contents to be a multiple of 4-bytes
    while ((!seenBRAND) && (remainder >= 4)) {
      int valCL = stream.readInt(); // TODO: read would be more efficient in some cases
      skipLength += 4;
      remainder -= 4;
      if (valCL == JP2_BRAND) {
        seenBRAND = true;
        break;
      }
    }

    if (seenBRAND)
      return skipLength;

    throw new RuntimeException("Didn't find brand in BR or CL");

  }

  /**
   * Appends box to the list for key, creating the list on first use, so repeated keys accumulate
   * in stream order.
   */
  private void addToMap(String key, JP2Box box) {
    Object obj = m_boxMap.get(key);
    LinkedList list;
    if (obj == null)
      list = new LinkedList();
    else
      list = (LinkedList)obj;

    list.add(box);

    m_boxMap.put(key, list);
  }

  /**
   * Returns a shallow copy of the list for key, so callers cannot alter the stored list, or null
   * when nothing was recorded under that key.
   */
  public LinkedList getBoxes(String key) {
    Object obj = m_boxMap.get(key);
    LinkedList list;
    if (obj != null)
      list = (LinkedList)((LinkedList)obj).clone();
    else
      list = null;
    return list;
  }

  /**
   * A 16-byte identifier compared with the start of each UUID box payload to detect XMP metadata.
   */
  public static final byte[] XMPUUID = new byte[]
  {(byte)0xbe, 0x7a, (byte)0xcf, (byte)0xcb, (byte)0x97, (byte)0xa9, 0x42, (byte)0xe8,
   (byte)0x9c, 0x71, (byte)0x99, (byte)0x94, (byte)0x91, (byte)0xe3, (byte)0xaf, (byte)0xac};

}
