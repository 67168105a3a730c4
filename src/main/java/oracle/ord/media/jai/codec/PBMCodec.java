package oracle.ord.media.jai.codec;

import java.awt.image.BufferedImage;

/**
 * The netpbm bitmap: "P1" (plain) or "P4" (raw) and white space; TwelveMonkeys' ImageIO reader
 * decodes it.
 */
public final class PBMCodec extends ImageIOCodec
{
  public PBMCodec()
  {
    super("pbm", "pnm", true, BufferedImage.TYPE_BYTE_BINARY);
  }

  public int getNumHeaderBytes()
  {
    return 3;
  }

  public boolean isFormatRecognized(byte[] header)
  {
    return PNMCodec.isNetpbm(header, '1', '4');
  }
}
