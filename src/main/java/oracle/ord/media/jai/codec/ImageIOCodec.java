package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecodeParam;
import com.sun.media.jai.codec.ImageDecoder;
import com.sun.media.jai.codec.ImageDecoderImpl;
import com.sun.media.jai.codec.ImageEncodeParam;
import com.sun.media.jai.codec.ImageEncoder;
import com.sun.media.jai.codec.ImageEncoderImpl;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import oracle.ord.media.img.RuntimeImgException;

/**
 * Base of the codecs: the codec's format name, the ImageIO format whose reader decodes it (null
 * where the subclass decodes by itself) and whether the codec writes its format, through the
 * ImageIO writer of the same format, after drawing the image into a BufferedImage of the codec's
 * image type where it has one, or into an 8-bit one where the writer can't take it. A codec that
 * can't write says so through canEncodeImage and gives no encoder.
 */
abstract class ImageIOCodec extends ImageCodec
{
  private String m_formatName;
  private String m_imageIOName;
  private boolean m_canWrite;
  private int m_imageType;

  ImageIOCodec(String formatName, String imageIOName, boolean canWrite)
  {
    this(formatName, imageIOName, canWrite, 0);
  }

  ImageIOCodec(String formatName, String imageIOName, boolean canWrite, int imageType)
  {
    m_formatName = formatName;
    m_imageIOName = imageIOName;
    m_canWrite = canWrite;
    m_imageType = imageType;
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

  /**
   * An image is drawn into the codec's image type where it has one, else into an 8-bit one where
   * the writer can't take it.
   */
  public boolean canEncodeImage(RenderedImage im, ImageEncodeParam param)
  {
    return m_canWrite;
  }

  protected ImageEncoder createImageEncoder(OutputStream dst, ImageEncodeParam param)
  {
    return m_canWrite ? new ImageIOEncoder(dst, param, m_imageIOName, m_imageType) : null;
  }

  protected ImageDecoder createImageDecoder(SeekableStream src, ImageDecodeParam param)
  {
    return new ImageIODecoder(src, param, m_imageIOName);
  }

  /**
   * The image drawn into a new BufferedImage of the given type.
   */
  static BufferedImage drawInto(RenderedImage im, int imageType)
  {
    BufferedImage plain = new BufferedImage(im.getWidth(), im.getHeight(), imageType);
    Graphics2D g = plain.createGraphics();
    g.drawRenderedImage(im, new AffineTransform());
    g.dispose();
    return plain;
  }

  /**
   * The image drawn into a new 8-bit gray or colour BufferedImage without alpha.
   */
  static BufferedImage drawIntoEightBits(RenderedImage im)
  {
    return drawInto(im, im.getColorModel().getNumColorComponents() == 1 ?
                        BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_3BYTE_BGR);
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
      ImageReader reader = (ImageReader)first(ImageIO.getImageReadersByFormatName(m_imageIOName),
                                              "com.github.jaiimageio.");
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

  /**
   * The first of the readers or writers whose class is not in the package given, else the first
   * one; null when there is none.
   */
  static Object first(Iterator iterator, String avoided)
  {
    Object first = null;
    while (iterator.hasNext() &&
           (first == null || first.getClass().getName().startsWith(avoided)))
      first = iterator.next();
    return first;
  }

  /**
   * The JDK's writer of the format; for the netpbm formats jai-imageio-core's, as TwelveMonkeys'
   * writes bitmaps inverted and no images with a palette.
   */
  static ImageWriter writer(String imageIOName)
  {
    return (ImageWriter)first(ImageIO.getImageWritersByFormatName(imageIOName),
      imageIOName.equals("pnm") ? "com.twelvemonkeys." : "com.github.jaiimageio.");
  }

  /**
   * Encodes through an ImageIO writer of the format; an image of another type or pixel size than
   * the codec's image type is drawn into one first, and without an image type an image that the
   * writer can't take (alpha, 16-bit samples) is drawn into an 8-bit gray or colour one.
   */
  static class ImageIOEncoder extends ImageEncoderImpl
  {
    private String m_imageIOName;
    private int m_imageType;

    ImageIOEncoder(OutputStream output, ImageEncodeParam param, String imageIOName, int imageType)
    {
      super(output, param);
      m_imageIOName = imageIOName;
      m_imageType = imageType;
    }

    public void encode(RenderedImage im) throws IOException
    {
      ImageWriter writer = writer(m_imageIOName);
      ColorModel cm = im.getColorModel();
      // TYPE_BYTE_BINARY also covers 2- and 4-bit palettes
      if (m_imageType != 0 &&
          !(im instanceof BufferedImage && ((BufferedImage)im).getType() == m_imageType &&
            cm.getPixelSize() ==
            new BufferedImage(1, 1, m_imageType).getColorModel().getPixelSize()))
        im = drawInto(im, m_imageType);
      else if (m_imageType == 0 && !writer.getOriginatingProvider().canEncodeImage(im))
        im = drawIntoEightBits(im);
      MemoryCacheImageOutputStream ios = new MemoryCacheImageOutputStream(output);
      try
      {
        writer.setOutput(ios);
        writer.write(im);
        ios.close();
      }
      finally
      {
        writer.dispose();
      }
      output.flush();
    }
  }
}
