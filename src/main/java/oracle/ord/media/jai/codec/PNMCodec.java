package oracle.ord.media.jai.codec;

/**
 * Any of the netpbm formats: "P1" to "P6". The codecs of the single kinds (pbm, pgm, ppm) test
 * one byte more, so they come first among the codecs that recognise a file. TwelveMonkeys'
 * ImageIO reader decodes them all.
 */
public final class PNMCodec extends ImageIOCodec
{
  public PNMCodec()
  {
    super("pnm", "pnm", true);
  }

  public int getNumHeaderBytes()
  {
    return 2;
  }

  public boolean isFormatRecognized(byte[] header)
  {
    return header[0] == (byte)'P' && header[1] >= (byte)'1' && header[1] <= (byte)'6';
  }

  /**
   * Whether the header starts with "P", one of the two digits, and white space.
   */
  static boolean isNetpbm(byte[] header, char plain, char raw)
  {
    return header[0] == (byte)'P' && (header[1] == (byte)plain || header[1] == (byte)raw) &&
           Character.isWhitespace((char)header[2]);
  }
}
