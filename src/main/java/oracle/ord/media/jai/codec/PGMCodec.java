package oracle.ord.media.jai.codec;

import java.awt.image.BufferedImage;

/**
 * The netpbm graymap: "P2" (plain) or "P5" (raw) and white space; TwelveMonkeys' ImageIO reader
 * decodes it.
 */
public final class PGMCodec extends ImageIOCodec
{
  public PGMCodec()
  {
    super("pgm", "pnm", true, BufferedImage.TYPE_BYTE_GRAY);
  }

  public int getNumHeaderBytes()
  {
    return 3;
  }

  public boolean isFormatRecognized(byte[] header)
  {
    return PNMCodec.isNetpbm(header, '2', '5');
  }
}
