package oracle.ord.media.jai.codec;

/**
 * TIFF: "II" and 42 little-endian or "MM" and 42 big-endian; the JDK's ImageIO reader decodes it.
 */
public final class TIFFCodec extends ImageIOCodec
{
  public TIFFCodec()
  {
    super("tiff", "tiff", true);
  }

  public int getNumHeaderBytes()
  {
    return 4;
  }

  public boolean isFormatRecognized(byte[] header)
  {
    return startsWith(header, new byte[] {'I', 'I', 42, 0}) ||
           startsWith(header, new byte[] {'M', 'M', 0, 42});
  }
}
