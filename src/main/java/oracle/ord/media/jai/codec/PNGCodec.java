package oracle.ord.media.jai.codec;

/**
 * PNG: the 8-byte signature; the JDK's ImageIO reader decodes it.
 */
public final class PNGCodec extends ImageIOCodec
{
  public PNGCodec()
  {
    super("png", "png", true);
  }

  public int getNumHeaderBytes()
  {
    return 8;
  }

  public boolean isFormatRecognized(byte[] header)
  {
    return startsWith(header, new byte[] {(byte)0x89, 'P', 'N', 'G', 0x0d, 0x0a, 0x1a, 0x0a});
  }
}
