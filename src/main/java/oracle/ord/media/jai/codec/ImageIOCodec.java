package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecodeParam;
import com.sun.media.jai.codec.ImageDecoder;
import com.sun.media.jai.codec.ImageDecoderImpl;
import com.sun.media.jai.codec.ImageEncodeParam;
import com.sun.media.jai.codec.ImageEncoder;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.MemoryCacheImageInputStream;

import oracle.ord.media.img.RuntimeImgException;

/**
 * Base of the codecs: the codec's format name, the ImageIO format whose reader decodes it (null
 * where the subclass decodes by itself) and whether the codec writes its format. A codec that
 * can't write says so through canEncodeImage and gives no encoder.
 */
abstract class ImageIOCodec extends ImageCodec
{
  private String m_formatName;
  private String m_imageIOName;
  private boolean m_canWrite;

  ImageIOCodec(String formatName, String imageIOName, boolean canWrite)
  {
    m_formatName = formatName;
    m_imageIOName = imageIOName;
    m_canWrite = canWrite;
  }

  public String getFormatName()
  {
    return m_formatName;
  }

  public Class getEncodeParamClass()
  {
    return Object.class;
  }

  public Class getDecodeParamClass()
  {
    return Object.class;
  }

  public boolean canEncodeImage(RenderedImage im, ImageEncodeParam param)
  {
    return m_canWrite;
  }

  protected ImageEncoder createImageEncoder(OutputStream dst, ImageEncodeParam param)
  {
    return null;
  }

  protected ImageDecoder createImageDecoder(SeekableStream src, ImageDecodeParam param)
  {
    return new ImageIODecoder(src, param, m_imageIOName);
  }

  /**
   * Whether the header starts with the given bytes.
   */
  static boolean startsWith(byte[] header, byte[] signature)
  {
    for (int i = 0; i < signature.length; i++)
    {
      if (header[i] != signature[i])
        return false;
    }
    return true;
  }

  /**
   * Decodes through an ImageIO reader of the format, from the stream's position. A format that
   * no reader reads is unsupported (705).
   */
  static class ImageIODecoder extends ImageDecoderImpl
  {
    private String m_imageIOName;

    ImageIODecoder(SeekableStream input, ImageDecodeParam param, String imageIOName)
    {
      super(input, param);
      m_imageIOName = imageIOName;
    }

    public RenderedImage decodeAsRenderedImage(int page) throws IOException
    {
      // jai-imageio-core, which comes with the JPEG 2000 plugin, registers readers of its own
      // for some of these formats; the JDK's and TwelveMonkeys' come first
      Iterator readers = ImageIO.getImageReadersByFormatName(m_imageIOName);
      ImageReader reader = null;
      while (readers.hasNext() &&
             (reader == null || reader.getClass().getName().startsWith("com.github.jaiimageio.")))
        reader = (ImageReader)readers.next();
      if (reader == null)
        throw new RuntimeImgException("no ImageIO reader for " + m_imageIOName, 705);
      try
      {
        reader.setInput(new MemoryCacheImageInputStream(input));
        return reader.read(page);
      }
      finally
      {
        reader.dispose();
      }
    }
  }
}
