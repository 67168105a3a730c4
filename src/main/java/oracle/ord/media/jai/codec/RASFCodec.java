/*
 * Recognises Sun raster files by their magic number and decodes them itself rather than through an
 * ImageIO reader. createImageDecoder hands the stream to RASImageDecoder. Its
 * decodeAsRenderedImage reads the header, the colour map and the rows in that order from the
 * stream's current position. It then wraps the row bytes, unchanged, in a BufferedImage whose
 * sample and colour model follow the depth, type and map.
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageDecodeParam;
import com.sun.media.jai.codec.ImageDecoder;
import com.sun.media.jai.codec.ImageDecoderImpl;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.io.IOException;

import oracle.ord.media.img.RuntimeImgException;

/**
 * Sun raster: the magic number 0x59a66a95.
 */
public final class RASFCodec extends ImageIOCodec
{
  public RASFCodec()
  {
    super("ras", null, false);
  }

  public int getNumHeaderBytes()
  {
    return 4;
  }

  public boolean isFormatRecognized(byte[] header)
  {
    return startsWith(header, new byte[] {0x59, (byte)0xa6, 0x6a, (byte)0x95});
  }

  protected ImageDecoder createImageDecoder(SeekableStream src, ImageDecodeParam param)
  {
    return new RASImageDecoder(src, param);
  }

  /**
   * Reads the 32-byte big-endian header (magic, width, height, depth, length, type, map type,
   * map length), the colour map and the rows, each padded to 16 bits. Depths 1, 8, 24 and 32
   * (a pad byte first); types old (0), standard (1), run-length (2) and RGB (3): the others keep
   * 24 and 32-bit pixels in BGR order. A map of type 1 holds all the reds, then the greens, then
   * the blues; without one, 1-bit pixels are 0 white and 1 black and 8-bit pixels are gray.
   */
  static class RASImageDecoder extends ImageDecoderImpl
  {
    RASImageDecoder(SeekableStream input, ImageDecodeParam param)
    {
      super(input, param);
    }

    public RenderedImage decodeAsRenderedImage(int page) throws IOException
    {
      // Only page 0 exists; any other page throws.
      if (page != 0)
        throw new RuntimeImgException(560);
      // The magic number, already matched by isFormatRecognized, is skipped.
      input.readInt();
      int width = input.readInt();
      int height = input.readInt();
      int depth = input.readInt();
      // The header's length field is skipped; the data size is worked out from width, height and
      // depth instead.
      input.readInt();
      int type = input.readInt();
      int mapType = input.readInt();
      int mapLength = input.readInt();
      // Bytes per row: width times depth bits, rounded up to a multiple of 16 bits, computed in
      // long so large widths do not overflow; width 10 at depth 1 gives (10 + 15) / 16 * 2 = 2
      // bytes, width 3 at depth 24 gives (72 + 15) / 16 * 2 = 10.
      int stride = (int)(((long)width * depth + 15) / 16 * 2);
      // The last test keeps stride * height within an int, the size of the single array that holds
      // every row.
      if (width <= 0 || height <= 0 || (depth != 1 && depth != 8 && depth != 24 && depth != 32) ||
          type < 0 || type > 3 || mapType < 0 || mapType > 2 || mapLength < 0 ||
          (long)stride * height > Integer.MAX_VALUE)
        throw new RuntimeImgException("unsupported Sun raster: depth " + depth + ", type " +
                                      type + ", map type " + mapType, 705);
      // The whole map is read even when its type is 2 or it goes unused, so that the stream then
      // stands at the first row.
      byte[] map = new byte[mapLength];
      input.readFully(map);

      byte[] data = new byte[stride * height];
      if (type == 2)
        decodeRunLength(data);
      else
        input.readFully(data);

      SampleModel sm;
      ColorModel cm;
      if (depth == 1)
      {
        sm = new MultiPixelPackedSampleModel(DataBuffer.TYPE_BYTE, width, height, 1, stride, 0);
        // At least 3 map bytes are needed for one red, green and blue entry.
        cm = mapType == 1 && mapLength >= 3 ? createIndexColorModel(1, map) :
          new IndexColorModel(1, 2, new byte[] {(byte)0xff, 0}, new byte[] {(byte)0xff, 0},
                              new byte[] {(byte)0xff, 0});
      }
      else if (depth == 8)
      {
        sm = new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, width, height, 1, stride,
                                             new int[] {0});
        cm = mapType == 1 && mapLength >= 3 ? createIndexColorModel(8, map) :
          new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), false, false,
                                  Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
      }
      else
      {
        int ps = depth / 8;
        // ps is 3 or 4 bytes a pixel; counting offsets back from the pixel's end skips the leading
        // pad byte of 32-bit pixels: depth 32 with type 3 puts red, green and blue at bytes 1, 2,
        // 3, other types at 3, 2, 1.
        int[] offsets = type == 3 ? new int[] {ps - 3, ps - 2, ps - 1} :
                                    new int[] {ps - 1, ps - 2, ps - 3};
        sm = new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, width, height, ps, stride,
                                             offsets);
        cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), false, false,
                                     Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
      }
      return new BufferedImage(cm, Raster.createWritableRaster(
        sm, new DataBufferByte(data, data.length), null), false, null);
    }

    private static IndexColorModel createIndexColorModel(int bits, byte[] map)
    {
      // A map of L bytes has L / 3 entries per colour, capped at 2^bits; a 768-byte map at 8 bits
      // gives 256 entries, greens starting at byte 256 and blues at byte 512.
      int n = Math.min(map.length / 3, 1 << bits);
      byte[] r = new byte[n];
      byte[] g = new byte[n];
      byte[] b = new byte[n];
      System.arraycopy(map, 0, r, 0, n);
      System.arraycopy(map, map.length / 3, g, 0, n);
      System.arraycopy(map, 2 * (map.length / 3), b, 0, n);
      return new IndexColorModel(bits, n, r, g, b);
    }

    /**
     * 0x80 0 is one 0x80 byte, 0x80 n v is n + 1 bytes v, any other byte stands for itself.
     */
    private void decodeRunLength(byte[] data) throws IOException
    {
      int i = 0;
      while (i < data.length)
      {
        int b = input.readUnsignedByte();
        if (b != 0x80)
        {
          data[i++] = (byte)b;
          continue;
        }
        int count = input.readUnsignedByte();
        if (count == 0)
        {
          data[i++] = (byte)0x80;
          continue;
        }
        byte value = input.readByte();
        // A run that would pass the end of data is cut off there, and the outer loop stops once
        // all stride * height bytes are filled.
        for (int k = 0; k <= count && i < data.length; k++)
          data[i++] = value;
      }
    }
  }
}
