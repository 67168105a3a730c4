package oracle.ord.media.jai.codec;

/**
 * PICT: after the 512-byte header, the picture size (2 bytes) and frame (8 bytes), the version
 * opcode: 0x1101 (version 1) or 0x0011 0x02FF (version 2). TwelveMonkeys' ImageIO reader decodes
 * it.
 */
public final class PICTCodec extends ImageIOCodec
{
  public PICTCodec()
  {
    super("pict", "pict", false);
  }

  public int getNumHeaderBytes()
  {
    return 526;
  }

  public boolean isFormatRecognized(byte[] header)
  {
    return (header[522] == 0x11 && header[523] == 0x01) ||
           (header[522] == 0 && header[523] == 0x11 && header[524] == 0x02 &&
            header[525] == (byte)0xff);
  }
}
