package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ByteArraySeekableStream;
import com.sun.media.jai.codec.ImageDecodeParam;
import com.sun.media.jai.codec.ImageDecoder;
import com.sun.media.jai.codec.ImageDecoderImpl;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import oracle.ord.media.img.RuntimeImgException;

/**
 * CALS raster: a 2048-byte text header of 16 records of 128 bytes ("srcdocid: ...",
 * "rtype: 1", "rpelcnt: 001728,002200", ...), then the CCITT Group 4 data of a type 1 file.
 */
public final class CALSCodec extends ImageIOCodec
{
  private static final int HEADER_LENGTH = 2048;
  private static final int RECORD_LENGTH = 128;

  public CALSCodec()
  {
    super("cals", null, false);
  }

  public int getNumHeaderBytes()
  {
    return HEADER_LENGTH;
  }

  /**
   * The header holds both an "rtype:" and an "rpelcnt:" record.
   */
  public boolean isFormatRecognized(byte[] header)
  {
    return getRecord(header, "rtype:") != null && getRecord(header, "rpelcnt:") != null;
  }

  /**
   * The value of the record that starts with the keyword, trimmed; null if there is none.
   */
  static String getRecord(byte[] header, String keyword)
  {
    for (int off = 0; off < HEADER_LENGTH; off += RECORD_LENGTH)
    {
      String record = new String(header, off, RECORD_LENGTH, StandardCharsets.ISO_8859_1);
      if (record.startsWith(keyword))
        return record.substring(keyword.length()).trim();
    }
    return null;
  }

  protected ImageDecoder createImageDecoder(SeekableStream src, ImageDecodeParam param)
  {
    return new CALSImageDecoder(src, param);
  }

  /**
   * Only type 1 is decoded: the Group 4 data after the header becomes the one strip of a TIFF
   * made in memory (width, height, 1 bit, compression 4, white is zero), which the JDK's TIFF
   * reader decodes.
   */
  static class CALSImageDecoder extends ImageDecoderImpl
  {
    CALSImageDecoder(SeekableStream input, ImageDecodeParam param)
    {
      super(input, param);
    }

    public RenderedImage decodeAsRenderedImage(int page) throws IOException
    {
      if (page != 0)
        throw new RuntimeImgException(560);
      byte[] header = new byte[HEADER_LENGTH];
      input.readFully(header);
      String type = getRecord(header, "rtype:");
      String count = getRecord(header, "rpelcnt:");
      int width;
      int height;
      try
      {
        int comma = count.indexOf(',');
        width = Integer.parseInt(count.substring(0, comma).trim());
        height = Integer.parseInt(count.substring(comma + 1).trim());
      }
      catch (RuntimeException e)
      {
        throw new RuntimeImgException("bad CALS rpelcnt: " + count, 705);
      }
      if (!"1".equals(type) || width <= 0 || height <= 0)
        throw new RuntimeImgException("unsupported CALS raster: rtype " + type + ", rpelcnt " +
                                      count, 705);
      byte[] data = input.readAllBytes();

      // header, 8 directory entries, the offset of no next directory, then the strip
      int[][] entries = {{256, 4, width}, {257, 4, height}, {258, 3, 1}, {259, 3, 4},
                         {262, 3, 0}, {273, 4, 110}, {278, 4, height}, {279, 4, data.length}};
      ByteBuffer tiff = ByteBuffer.allocate(110 + data.length).order(ByteOrder.LITTLE_ENDIAN);
      tiff.put((byte)'I').put((byte)'I').putShort((short)42).putInt(8);
      tiff.putShort((short)entries.length);
      for (int i = 0; i < entries.length; i++)
        tiff.putShort((short)entries[i][0]).putShort((short)entries[i][1]).putInt(1)
            .putInt(entries[i][2]);
      tiff.putInt(0).put(data);
      return new ImageIODecoder(new ByteArraySeekableStream(tiff.array()), null, "tiff")
        .decodeAsRenderedImage(0);
    }
  }
}
