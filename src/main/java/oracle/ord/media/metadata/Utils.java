package oracle.ord.media.metadata;

import java.util.Locale;

/**
 * Conversions between metadata type names and bit values, plus byte and text helpers.
 */
public class Utils 
{
  //~ Constants

  /**
   * Metadata type specifiers.
   */
  public static final int NO_METADATA = 0;
  public static final int ORDIMAGE_METADATA = 1 << 0;
  public static final int IPTC_METADATA = 1 << 1;
  public static final int EXIF_METADATA = 1 << 2;
  public static final int XMP_METADATA = 1 << 3;
  public static final int ALL_METADATA = ORDIMAGE_METADATA | IPTC_METADATA
                                         | EXIF_METADATA | XMP_METADATA;

  public static final String S_ALL_METADATA = "ALL";
  public static final String S_NO_METADATA = "NONE";
  public static final String S_ORDIMAGE_METADATA = "ORDIMAGE";
  public static final String S_IPTC_METADATA = "IPTC-IIM";
  public static final String S_EXIF_METADATA = "EXIF";
  public static final String S_XMP_METADATA = "XMP";


  /**
   * Image format specifiers. Used by handlers to identify formats.
   */
  public static final int UNKNOWN_FORMAT = 0;
  public static final int TIFF_FORMAT = 1;
  public static final int JPEG_FORMAT = 2;
  public static final int GIF_FORMAT = 3;
  public static final int JP2_FORMAT = 4;

  public static final String S_UNKNOWN_FORMAT = "NONE";
  public static final String S_TIFF_FORMAT = "TIFF";
  public static final String S_JPEG_FORMAT = "JPEG";
  public static final String S_GIF_FORMAT = "GIF";
  public static final String S_JP2_FORMAT = "JP2";

 
  //~ Methods
  // ---------------------------------------------------


  /**
   * Converts a metadata type string to the corresponding metadata id. 
   * If the string does not represent a valid metadata type, NO_METADATA
   * is returned.
   *
   * @param mdType String containing the metadata type to get.
   * @return int value representing the desired metadata type.
   */
  public static int getMetadataType(String mdType)
  {
    int mdt = NO_METADATA;

    // Matching ignores case and uses Locale.US, so upper-casing does not depend on the default
    // locale; "exif" gives EXIF_METADATA. The match is exact, so surrounding spaces give
    // NO_METADATA, and a null string throws NullPointerException.
    String tmp = mdType.toUpperCase(Locale.US);

    if (0 == tmp.compareTo(S_ORDIMAGE_METADATA))
    {
      mdt = ORDIMAGE_METADATA;
    }
    else if (0 == tmp.compareTo(S_IPTC_METADATA))
    {
      mdt = IPTC_METADATA; 
    }
    else if (0 == tmp.compareTo(S_EXIF_METADATA))
    {
      mdt = EXIF_METADATA; 
    }
    else if (0 == tmp.compareTo(S_XMP_METADATA))
    {
      mdt = XMP_METADATA; 
    }
    else if (0 == tmp.compareTo(S_ALL_METADATA))
    {
      mdt = ALL_METADATA; 
    }

    return mdt;
  }

  

  /**
   * Gets the string representation of a metadata type.
   * If the int is not a valid metadata format id, S_NO_METADATA
   * is returned. 
   *
   * @param  mdt int describing the metadata type.
   * @return String describing the requested metadata type.
   */
  public static String getMetadataType(int mdt)
  {
    String tmp = S_NO_METADATA;

    // Only single flags and ALL_METADATA have names. A combination such as EXIF|XMP (12) returns
    // S_NO_METADATA.
    switch ( mdt )
    {
      case ORDIMAGE_METADATA:
         tmp = S_ORDIMAGE_METADATA;
         break;

      case IPTC_METADATA:
         tmp = S_IPTC_METADATA;
         break;

      case EXIF_METADATA:
         tmp = S_EXIF_METADATA;
         break;

      case XMP_METADATA:
        tmp = S_XMP_METADATA;
        break;

      case ALL_METADATA:
        tmp = S_ALL_METADATA;
        break;
    }

    return tmp;
  }



  /**
   * Checks to see if a specified metadata type is supported in
   * the given bit mask of supported metadata types.
   *
   * @param  type metadata type to check for support
   * @param  supportedTypes bitmask indicating supported metadata types
   * @return boolean whether the given metadata type is in the given bitmask
   */
  public static boolean supportsMetadataType(int type, int supportedTypes)
  {
    // True when any bit is shared, so a multi-bit type passes if one of its types is supported.
    // For example, type 12 with supportedTypes 4 gives true, and NO_METADATA always gives false.
    if (NO_METADATA == (type & supportedTypes))
    {
      return false;
    }
    else 
    {
      return true;
    }
  }


  public static void convertIntsTo4Bytes( int[] ints, 
                                          byte[] bytes, 
                                          boolean bigEndian )
  {
    // bytes must hold at least 4 * ints.length entries, or an ArrayIndexOutOfBoundsException is
    // thrown. For 0x01020304, big-endian writes 01 02 03 04 and little-endian writes 04 03 02 01.
    // The 0xff mask keeps the sign-extending shift correct for negative ints.
    for ( int i = 0; i < ints.length; i++ )
    {
      int theInt = ints[i];
      if ( bigEndian )
      {
        bytes[i*4] = (byte) ((theInt >> 24) & 0xff);
        bytes[i*4 + 1] = (byte) ((theInt >> 16) & 0xff);
        bytes[i*4 + 2] = (byte) ((theInt >> 8) & 0xff);
        bytes[i*4 + 3] = (byte) (theInt & 0xff);
      }
      else
      {
        bytes[i*4] = (byte) (theInt & 0xff);
        bytes[i*4 + 1] = (byte) ((theInt >> 8) & 0xff);
        bytes[i*4 + 2] = (byte) ((theInt >> 16) & 0xff);
        bytes[i*4 + 3] = (byte) ((theInt >> 24) & 0xff);
      }
    }
  }

  
  
  /* Replaces characters that are not allowed in XML with illegalChar:
  * control characters below 0x20 other than tab, LF and CR, surrogate
  * values 0xD800..0xDFFF, and values above 0xFFFD. The result is trimmed.
  * A null or empty input gives an empty string.
  */
  public static String cleanAndTrim(String s, char illegalChar)
  {
    String retString = new String();        
    if (null != s && 0 != s.length())
    {
      StringBuffer buf = new StringBuffer(s);
      int trimLength = buf.length();
      for (int c = 0; c < trimLength; c++)
      {
        char ch = buf.charAt(c);
        // 9, 10 and 13 are tab, LF and CR, the only control characters XML allows.
        if ( (ch < 32 && (ch != 9 && ch != 10 && ch != 13) ) )
        {
            buf.setCharAt(c, illegalChar);
        }
        else if ( (ch > 0xD7FF) && (ch < 0xE000) )
        {
          buf.setCharAt(c, illegalChar);
        }
        // 0xFFFE and 0xFFFF are not valid XML characters
        else if ( (ch > 0xFFFD )  )
        {
          buf.setCharAt(c, illegalChar);
        }
      }

      retString = buf.toString();
      // Replacement keeps the length; trim then drops every character up to 0x20 at both ends. A
      // space used as illegalChar is therefore removed at either end, as are leading or trailing
      // tabs and line breaks.
      retString = retString.trim();
    }

    return retString;
  }


}
