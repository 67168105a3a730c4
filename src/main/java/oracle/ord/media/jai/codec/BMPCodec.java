package oracle.ord.media.jai.codec;

/**
 * BMP: the signature "BM"; the JDK's ImageIO reader decodes it.
 */
public final class BMPCodec extends ImageIOCodec
{
  public BMPCodec()
  {
    super("bmp", "bmp", true);
  }

  public int getNumHeaderBytes()
  {
    return 2;
  }

  public boolean isFormatRecognized(byte[] header)
  {
    return header[0] == (byte)'B' && header[1] == (byte)'M';
  }
}
