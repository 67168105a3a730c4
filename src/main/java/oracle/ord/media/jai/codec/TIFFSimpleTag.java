package oracle.ord.media.jai.codec;

/**
 * One 12-byte TIFF directory entry as it lies in the file: tag, type, count and the value/offset
 * field. For a value that does not fit in the entry (isOffset) valueOffset is the offset of the
 * value; for a single SHORT or LONG value it is that value; otherwise it holds the field's 4 bytes
 * read as a LONG. An entry of an unknown TIFF type is marked isInvalid and has type 0.
 */
public class TIFFSimpleTag
{
  /** size in bytes of one value of each TIFF type, indexed by the type (see TIFFField) **/
  public static final int[] sizeOfType = {0, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8};

  private static final int TAG_COMPRESSION = 259;
  private static final int TAG_STRIP_OFFSETS = 273;
  private static final int TAG_STRIP_BYTE_COUNTS = 279;
  private static final int TAG_TILE_OFFSETS = 324;
  private static final int TAG_TILE_BYTE_COUNTS = 325;
  private static final int TAG_EXIF_IFD = 34665;
  private static final int TAG_GPS_IFD = 34853;
  private static final int TAG_INTEROPERABILITY_IFD = 40965;
  /** old-style JPEG keeps its tables at offsets that a plain copy of the strips does not move **/
  private static final int COMPRESSION_OLD_JPEG = 6;

  public int tag;
  public int type;
  public int count;
  public int valueOffset;
  public boolean isOffset;
  public boolean isInvalid;
  private boolean m_bigEndian;

  /**
   * Parses the entries of a directory (12 bytes each) as read from the file.
   */
  public static TIFFSimpleTag[] parseDirectory(byte[] entries, boolean bigEndian)
  {
    TIFFSimpleTag[] tags = new TIFFSimpleTag[entries.length / 12];
    for (int i = 0; i < tags.length; i++)
    {
      TIFFSimpleTag t = new TIFFSimpleTag();
      int at = 12 * i;
      t.m_bigEndian = bigEndian;
      t.tag = parseDataType(entries, at, 2, bigEndian);
      t.type = parseDataType(entries, at + 2, 2, bigEndian);
      t.count = parseDataType(entries, at + 4, 4, bigEndian);
      if (t.type <= 0 || t.type >= sizeOfType.length)
      {
        t.isInvalid = true;
        t.type = 0;
      }
      long size = (long) sizeOfType[t.type] * (t.count & 0xffffffffL);
      t.isOffset = size > 4;
      if (!t.isOffset && 1 == t.count &&
          (TIFFField.TIFF_SHORT == t.type || TIFFField.TIFF_SSHORT == t.type))
        t.valueOffset = parseDataType(entries, at + 8, 2, bigEndian);
      else
        t.valueOffset = parseDataType(entries, at + 8, 4, bigEndian);
      tags[i] = t;
    }
    return tags;
  }

  /**
   * Writes the entry (12 bytes) into buffer at offset, in the byte order it was read in.
   */
  public void writeToBuffer(byte[] buffer, int offset)
  {
    writeDataType(tag, buffer, offset, 2, m_bigEndian);
    writeDataType(type, buffer, offset + 2, 2, m_bigEndian);
    writeDataType(count, buffer, offset + 4, 4, m_bigEndian);
    writeDataType(0, buffer, offset + 8, 4, m_bigEndian);
    if (!isOffset && 1 == count &&
        (TIFFField.TIFF_SHORT == type || TIFFField.TIFF_SSHORT == type))
      writeDataType(valueOffset, buffer, offset + 8, 2, m_bigEndian);
    else
      writeDataType(valueOffset, buffer, offset + 8, 4, m_bigEndian);
  }

  /**
   * Reads an unsigned integer of length bytes (1 to 4) from buffer at offset.
   */
  public static int parseDataType(byte[] buffer, int offset, int length, boolean bigEndian)
  {
    int value = 0;
    for (int i = 0; i < length; i++)
    {
      int b = buffer[offset + (bigEndian ? i : length - 1 - i)] & 0xff;
      value = (value << 8) | b;
    }
    return value;
  }

  /**
   * Writes value as an integer of length bytes (1 to 4) into buffer at offset.
   */
  public static void writeDataType(int value, byte[] buffer, int offset, int length,
                                   boolean bigEndian)
  {
    for (int i = 0; i < length; i++)
    {
      int shift = 8 * (bigEndian ? length - 1 - i : i);
      buffer[offset + i] = (byte) (value >>> shift);
    }
  }

  /** StripOffsets or TileOffsets **/
  public boolean isDataOffsetTag()
  {
    return TAG_STRIP_OFFSETS == tag || TAG_TILE_OFFSETS == tag;
  }

  /** StripByteCounts or TileByteCounts **/
  public boolean isStripByteCountTag()
  {
    return TAG_STRIP_BYTE_COUNTS == tag || TAG_TILE_BYTE_COUNTS == tag;
  }

  /** a pointer to an Exif, GPS or interoperability directory **/
  public boolean isIFDOffsetTag()
  {
    return TAG_EXIF_IFD == tag || TAG_GPS_IFD == tag || TAG_INTEROPERABILITY_IFD == tag;
  }

  /** a Compression tag whose image data can't be copied strip by strip **/
  public boolean isUnsupportedCompressionTag()
  {
    return TAG_COMPRESSION == tag && COMPRESSION_OLD_JPEG == valueOffset;
  }

  public String toString()
  {
    return "tag " + tag + " type " + type + " count " + count +
           (isOffset ? " offset " : " value ") + valueOffset + (isInvalid ? " invalid" : "");
  }
}
