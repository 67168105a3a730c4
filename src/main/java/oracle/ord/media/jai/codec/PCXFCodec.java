package oracle.ord.media.jai.codec;

/**
 * PCX: the manufacturer byte 0x0A, a version (0, 2, 3, 4 or 5), the encoding 1 (run length) and
 * 1, 2, 4 or 8 bits per pixel; TwelveMonkeys' ImageIO reader decodes it.
 */
public final class PCXFCodec extends ImageIOCodec
{
  public PCXFCodec()
  {
    super("pcx", "pcx", false);
  }

  public int getNumHeaderBytes()
  {
    return 4;
  }

  public boolean isFormatRecognized(byte[] header)
  {
    int version = header[1];
    int bits = header[3];
    return header[0] == 0x0a && (version == 0 || (version >= 2 && version <= 5)) &&
           header[2] == 1 && (bits == 1 || bits == 2 || bits == 4 || bits == 8);
  }
}
