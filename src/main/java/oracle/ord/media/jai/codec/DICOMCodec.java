/*
 * Lets the codec registry pick DICOM sources by a fixed-offset signature check, then hands
 * decoding to a nested decoder that builds the image from the stream; only the first page can be
 * requested.
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageDecodeParam;
import com.sun.media.jai.codec.ImageDecoder;
import com.sun.media.jai.codec.ImageDecoderImpl;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.RenderedImage;
import java.io.IOException;

import oracle.ord.media.img.RuntimeImgException;

/**
 * DICOM: "DICM" after the 128-byte preamble. The image is a DICOMImage, which reads the file
 * through the DICOM engine.
 */
public final class DICOMCodec extends ImageIOCodec
{
  public DICOMCodec()
  {
    super("dicm", null, false);
  }

  public int getNumHeaderBytes()
  {
    // 132 covers the preamble plus the four marker bytes, so isFormatRecognized can index up to
    // byte 131.
    return 132;
  }

  public boolean isFormatRecognized(byte[] header)
  {
    return header[128] == 'D' && header[129] == 'I' && header[130] == 'C' && header[131] == 'M';
  }

  protected ImageDecoder createImageDecoder(SeekableStream src, ImageDecodeParam param)
  {
    return new DICOMImageDecoder(src, param);
  }

  static class DICOMImageDecoder extends ImageDecoderImpl
  {
    DICOMImageDecoder(SeekableStream input, ImageDecodeParam param)
    {
      super(input, param);
    }

    public RenderedImage decodeAsRenderedImage(int page) throws IOException
    {
      // Any other page fails with code 560 rather than returning null.
      if (page != 0)
        throw new RuntimeImgException(560);
      return new DICOMImage(input);
    }
  }
}
