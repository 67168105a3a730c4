package oracle.ord.media.jai.codec;

/**
 * The netpbm pixmap: "P3" (plain) or "P6" (raw) and white space; TwelveMonkeys' ImageIO reader
 * decodes it.
 */
public final class PPMCodec extends ImageIOCodec
{
  public PPMCodec()
  {
    super("ppm", "pnm", false);
  }

  public int getNumHeaderBytes()
  {
    return 3;
  }

  public boolean isFormatRecognized(byte[] header)
  {
    return PNMCodec.isNetpbm(header, '3', '6');
  }
}
