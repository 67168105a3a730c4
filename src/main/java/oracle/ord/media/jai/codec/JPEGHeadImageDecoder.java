/*
 * Decodes only page 0 of a JPEG stream, returning a JPEGHeadImage that parses the header at the
 * stream's current position now and decodes the pixels on its first getTile call.
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageDecodeParam;
import com.sun.media.jai.codec.ImageDecoderImpl;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.RenderedImage;
import java.io.IOException;

import oracle.ord.media.img.RuntimeImgException;

/**
 * Decodes a JPEG stream as a JPEGHeadImage.
 */
public class JPEGHeadImageDecoder extends ImageDecoderImpl
{
  public JPEGHeadImageDecoder(SeekableStream input, ImageDecodeParam param)
  {
    super(input, param);
  }

  public RenderedImage decodeAsRenderedImage(int page) throws IOException
  {
    // Any page other than 0 is RuntimeImgException 560.
    if (page != 0)
      throw new RuntimeImgException(560);
    // A header that doesn't parse, or an image that is neither gray nor colour, is
    // RuntimeImgException 705 here.
    return new JPEGHeadImage(input);
  }
}
