package oracle.ord.media.jai.codec;

/**
 * GIF: the signature "GIF87a" or "GIF89a"; the JDK's ImageIO reader decodes it.
 */
public final class GIFCodec extends ImageIOCodec
{
  public GIFCodec()
  {
    super("gif", "gif", true);
  }

  public int getNumHeaderBytes()
  {
    return 6;
  }

  public boolean isFormatRecognized(byte[] header)
  {
    return startsWith(header, new byte[] {'G', 'I', 'F', '8'}) &&
           (header[4] == (byte)'7' || header[4] == (byte)'9') && header[5] == (byte)'a';
  }
}
