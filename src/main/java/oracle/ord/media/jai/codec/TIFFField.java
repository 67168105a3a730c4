package oracle.ord.media.jai.codec;

/**
 * One field of a TIFF directory: its tag, TIFF type, count and values. The values are held in an
 * array whose kind follows the type: byte[] for BYTE, SBYTE and UNDEFINED, String[] for ASCII,
 * char[] for SHORT, short[] for SSHORT, long[] for LONG, int[] for SLONG, long[][] for RATIONAL,
 * int[][] for SRATIONAL, float[] for FLOAT and double[] for DOUBLE. A getter that does not fit the
 * type throws ClassCastException.
 */
public class TIFFField
{
  public static final int TIFF_BYTE      = 1;
  public static final int TIFF_ASCII     = 2;
  public static final int TIFF_SHORT     = 3;
  public static final int TIFF_LONG      = 4;
  public static final int TIFF_RATIONAL  = 5;
  public static final int TIFF_SBYTE     = 6;
  public static final int TIFF_UNDEFINED = 7;
  public static final int TIFF_SSHORT    = 8;
  public static final int TIFF_SLONG     = 9;
  public static final int TIFF_SRATIONAL = 10;
  public static final int TIFF_FLOAT     = 11;
  public static final int TIFF_DOUBLE    = 12;

  private int m_tag;
  private int m_type;
  private int m_count;
  private Object m_data;

  public TIFFField(int tag, int type, int count, Object data)
  {
    m_tag = tag;
    m_type = type;
    m_count = count;
    m_data = data;
  }

  public int getTag()
  {
    return m_tag;
  }

  public int getType()
  {
    return m_type;
  }

  public int getCount()
  {
    return m_count;
  }

  public byte[] getAsBytes()
  {
    return (byte[]) m_data;
  }

  public char[] getAsChars()
  {
    return (char[]) m_data;
  }

  public long[] getAsLongs()
  {
    return (long[]) m_data;
  }

  public String getAsString(int index)
  {
    return ((String[]) m_data)[index];
  }

  public String[] getAsStrings()
  {
    return (String[]) m_data;
  }

  public long[] getAsRational(int index)
  {
    return ((long[][]) m_data)[index];
  }

  public long[][] getAsRationals()
  {
    return (long[][]) m_data;
  }

  public int[] getAsSRational(int index)
  {
    return ((int[][]) m_data)[index];
  }

  /**
   * The value at index as an int, for the byte, short and signed long types (BYTE and UNDEFINED
   * unsigned).
   */
  public int getAsInt(int index)
  {
    switch (m_type)
    {
      case TIFF_BYTE:
      case TIFF_UNDEFINED:
        return ((byte[]) m_data)[index] & 0xff;
      case TIFF_SBYTE:
        return ((byte[]) m_data)[index];
      case TIFF_SHORT:
        return ((char[]) m_data)[index];
      case TIFF_SSHORT:
        return ((short[]) m_data)[index];
      case TIFF_SLONG:
        return ((int[]) m_data)[index];
      default:
        throw new ClassCastException("TIFF type " + m_type + " is not an int");
    }
  }

  /**
   * The value at index as a long, for the integer types that getAsInt takes and LONG.
   */
  public long getAsLong(int index)
  {
    if (TIFF_LONG == m_type)
      return ((long[]) m_data)[index];
    return getAsInt(index);
  }
}
