package oracle.ord.media.jai.codec;

/**
 * TGA has no signature, so the 18-byte header's fields are tested: colour map type 0 or 1, an
 * image type (colour-mapped 1 and 9 with a colour map, true-colour 2 and 10, gray 3 and 11) with a
 * pixel depth that it allows, a colour map entry size of 15, 16, 24 or 32 bits where there is a
 * map, a width and height above 0, and the descriptor's two reserved bits clear. TwelveMonkeys'
 * ImageIO reader decodes it.
 */
public final class TGAFCodec extends ImageIOCodec
{
  public TGAFCodec()
  {
    super("tga", "tga", false);
  }

  public int getNumHeaderBytes()
  {
    return 18;
  }

  public boolean isFormatRecognized(byte[] header)
  {
    int mapType = header[1] & 0xff;
    int imageType = header[2] & 0xff;
    int mapEntryBits = header[7] & 0xff;
    int width = (header[12] & 0xff) | (header[13] & 0xff) << 8;
    int height = (header[14] & 0xff) | (header[15] & 0xff) << 8;
    int depth = header[16] & 0xff;
    if (mapType > 1 || width == 0 || height == 0 || (header[17] & 0xc0) != 0)
      return false;
    if (mapType == 1 && mapEntryBits != 15 && mapEntryBits != 16 && mapEntryBits != 24 &&
        mapEntryBits != 32)
      return false;
    switch (imageType)
    {
    case 1:
    case 9:
      return mapType == 1 && (depth == 8 || depth == 16);
    case 2:
    case 10:
      return depth == 15 || depth == 16 || depth == 24 || depth == 32;
    case 3:
    case 11:
      return depth == 8 || depth == 16;
    default:
      return false;
    }
  }
}
