package oracle.ord.media.jai.codec;

import java.awt.image.BufferedImage;

/**
 * The netpbm pixmap: "P3" (plain) or "P6" (raw) and white space; TwelveMonkeys' ImageIO reader
 * decodes it.
 */
public final class PPMCodec extends ImageIOCodec
{
  public PPMCodec()
  {
    super("ppm", "pnm", true, BufferedImage.TYPE_3BYTE_BGR);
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
