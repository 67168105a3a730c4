package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageDecodeParam;
import com.sun.media.jai.codec.ImageDecoder;
import com.sun.media.jai.codec.ImageDecoderImpl;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.io.IOException;

import oracle.ord.media.img.RuntimeImgException;

/**
 * Raw pixel format: the 4 bytes "RPIX", then a big-endian header.
 */
public final class RPIXCodec extends ImageIOCodec
{
  public RPIXCodec()
  {
    super("rpix", null, false);
  }

  public int getNumHeaderBytes()
  {
    return 4;
  }

  public boolean isFormatRecognized(byte[] header)
  {
    return startsWith(header, new byte[] {'R', 'P', 'I', 'X'});
  }

  protected ImageDecoder createImageDecoder(SeekableStream src, ImageDecodeParam param)
  {
    return new RPIXImageDecoder(src, param);
  }

  /**
   * The header after "RPIX": header length from the start of the file (4 bytes), major and
   * minor version, width and height (4 bytes each), then one byte each: compression type
   * (1 none), pixel order (1 left to right, 2 right to left), scanline order (1 top to bottom,
   * 2 bottom to top), interleave (1 by pixel, 2 by line, 3 by band), number of bands, and the
   * band numbers (from 1) of red, green and blue; reserved bytes fill it to the header length.
   * 8-bit samples follow. Green and blue 0 make a gray image of the red band.
   */
  static class RPIXImageDecoder extends ImageDecoderImpl
  {
    RPIXImageDecoder(SeekableStream input, ImageDecodeParam param)
    {
      super(input, param);
    }

    public RenderedImage decodeAsRenderedImage(int page) throws IOException
    {
      if (page != 0)
        throw new RuntimeImgException(560);
      long start = input.getFilePointer();
      input.readInt();
      long headerLength = input.readUnsignedInt();
      input.readUnsignedShort();
      long width = input.readUnsignedInt();
      long height = input.readUnsignedInt();
      int compression = input.readUnsignedByte();
      int pixelOrder = input.readUnsignedByte();
      int scanlineOrder = input.readUnsignedByte();
      int interleave = input.readUnsignedByte();
      int bands = input.readUnsignedByte();
      int[] channels = {input.readUnsignedByte(), input.readUnsignedByte(),
                        input.readUnsignedByte()};
      if (channels[1] == 0 && channels[2] == 0)
        channels = new int[] {channels[0]};
      boolean valid = compression == 1 && pixelOrder >= 1 && pixelOrder <= 2 &&
        scanlineOrder >= 1 && scanlineOrder <= 2 && interleave >= 1 && interleave <= 3 &&
        width > 0 && height > 0 && width <= Integer.MAX_VALUE && height <= Integer.MAX_VALUE &&
        width * height <= Integer.MAX_VALUE / Math.max(bands, 1);
      for (int b = 0; b < channels.length; b++)
        valid = valid && channels[b] >= 1 && channels[b] <= bands;
      if (!valid)
        throw new RuntimeImgException("unsupported RPIX image: compression " + compression +
                                      ", interleave " + interleave + ", " + bands + " bands",
                                      705);
      int w = (int)width;
      int h = (int)height;
      input.seek(start + headerLength);
      byte[] samples = new byte[w * h * bands];
      input.readFully(samples);

      int n = channels.length;
      WritableRaster raster = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, w, h, n, null);
      byte[] pixels = ((DataBufferByte)raster.getDataBuffer()).getData();
      for (int y = 0; y < h; y++)
      {
        int sy = scanlineOrder == 2 ? h - 1 - y : y;
        for (int x = 0; x < w; x++)
        {
          int sx = pixelOrder == 2 ? w - 1 - x : x;
          for (int b = 0; b < n; b++)
          {
            int c = channels[b] - 1;
            int i = interleave == 1 ? (sy * w + sx) * bands + c :
                    interleave == 2 ? (sy * bands + c) * w + sx : (c * h + sy) * w + sx;
            pixels[(y * w + x) * n + b] = samples[i];
          }
        }
      }
      ColorSpace cs = ColorSpace.getInstance(n == 1 ? ColorSpace.CS_GRAY : ColorSpace.CS_sRGB);
      return new BufferedImage(new ComponentColorModel(cs, false, false, Transparency.OPAQUE,
                                                       DataBuffer.TYPE_BYTE),
                               raster, false, null);
    }
  }
}
