package oracle.ord.media.jai.codec;

import java.awt.image.BufferedImage;

/**
 * WBMP (type 0) has no signature: type 0, a fixed header byte of 0 (no extension headers), then
 * width and height as multi-byte integers, neither of them 0. Five bytes are the smallest file,
 * so only the integers' first bytes that fit are tested; an integer's first byte is never 0x80.
 * The JDK's ImageIO reader decodes it.
 */
public final class WBMPCodec extends ImageIOCodec
{
  public WBMPCodec()
  {
    super("wbmp", "wbmp", true, BufferedImage.TYPE_BYTE_BINARY);
  }

  public int getNumHeaderBytes()
  {
    return 5;
  }

  public boolean isFormatRecognized(byte[] header)
  {
    if (header[0] != 0 || header[1] != 0)
      return false;
    // the width takes at most 3 bytes here, up to 2^21 - 1
    int i = 2;
    while (i < 5 && (header[i] & 0x80) != 0)
      i++;
    if (i == 5 || header[2] == 0 || header[2] == (byte)0x80)
      return false;
    // the height starts after the width
    return i == 4 || (header[i + 1] != 0 && header[i + 1] != (byte)0x80);
  }
}
