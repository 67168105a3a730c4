package oracle.ord.media.jai.codec;

import com.sun.image.codec.jpeg.JPEGDecodeParam;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.MemoryCacheImageInputStream;

import oracle.ord.media.img.DebugPrinter;
import oracle.ord.media.img.RuntimeImgException;

/**
 * A JPEG image whose single tile is the whole image. The layout and the ImageMetadataHelper
 * properties (IPTC from APP13, density from the JFIF APP0, progressive or not) come from the
 * header when the image is built; the pixels are decoded on the first getTile call, with 8-bit
 * samples interleaved in component order, and then cached.
 */
public class JPEGHeadImage extends SimpleRenderedImage
{
  private SeekableStream m_stream;
  private long m_start;
  private Raster m_tile = null;

  /**
   * Gray (1 component) and colour (3 components) images only; anything else, and a header that
   * doesn't parse, is RuntimeImgException 705.
   */
  public JPEGHeadImage(SeekableStream ss) throws IOException
  {
    m_stream = ss;
    m_start = ss.getFilePointer();
    JPEGHeader header = new JPEGHeader();
    JPEGDecodeParam param;
    try
    {
      param = header.readHeader(ss);
    }
    catch (RuntimeException e)
    {
      DebugPrinter.staticDebugPrint(e);
      throw new RuntimeImgException("unsupported JPEG header: " + e.getMessage(), 705);
    }
    ss.seek(m_start);

    int nc = param.getNumComponents();
    if ((nc != 1 && nc != 3) || param.getWidth() <= 0 || param.getHeight() <= 0)
      throw new RuntimeImgException("unsupported JPEG image: " + nc + " components, " +
                                    param.getWidth() + "x" + param.getHeight(), 705);
    minX = 0;
    minY = 0;
    width = tileWidth = param.getWidth();
    height = tileHeight = param.getHeight();
    sampleModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, width, height, nc,
                                                  width * nc,
                                                  nc == 1 ? new int[] {0} : new int[] {0, 1, 2});
    colorModel = new ComponentColorModel(
      ColorSpace.getInstance(nc == 1 ? ColorSpace.CS_GRAY : ColorSpace.CS_sRGB), false, false,
      Transparency.OPAQUE, DataBuffer.TYPE_BYTE);

    setProperty(ImageMetadataHelper.INTERLACE_KEY,
                header.isProgressive() ? ImageMetadataHelper.INTERLACE_PROGRESSIVE :
                                         ImageMetadataHelper.INTERLACE_NONE);
    if (header.hasMarkerData(JPEGHeader.M_APP13))
      setProperty(ImageMetadataHelper.IPTC_KEY,
                  IPTCMetadata.createFromApp13Markers(header.getMarkerData(JPEGHeader.M_APP13)));
    // JFIF APP0: "JFIF", 0, version (2 bytes), units, x and y density (2 bytes each)
    byte[][] app0 = param.getMarkerData(JPEGHeader.M_APP0);
    if (app0 != null && ImageIOCodec.startsWith(app0[0], new byte[] {'J', 'F', 'I', 'F', 0}))
    {
      byte[] jfif = app0[0];
      setProperty(ImageMetadataHelper.PIXEL_UNITS_KEY,
                  jfif[7] == 1 ? ImageMetadataHelper.PIXEL_UNITS_INCH :
                  jfif[7] == 2 ? ImageMetadataHelper.PIXEL_UNITS_CENTIMETER :
                                 ImageMetadataHelper.PIXEL_UNITS_ABSTRACT);
      setProperty(ImageMetadataHelper.X_PPU_KEY,
                  new Integer((jfif[8] & 0xff) << 8 | (jfif[9] & 0xff)));
      setProperty(ImageMetadataHelper.Y_PPU_KEY,
                  new Integer((jfif[10] & 0xff) << 8 | (jfif[11] & 0xff)));
    }
  }

  /**
   * Synchronized so concurrent callers decode the image only once. The JDK's ImageIO JPEG reader
   * decodes from the position the image was created at; an IOException there becomes
   * RuntimeImgException 705.
   */
  public synchronized Raster getTile(int tx, int ty)
  {
    if (tx != 0 || ty != 0)
      throw new IllegalArgumentException("Illegal tile requested from a JPEGHeadImage.");
    if (m_tile == null)
    {
      try
      {
        m_stream.seek(m_start);
        ImageReader reader = (ImageReader)ImageIO.getImageReadersByFormatName("jpeg").next();
        reader.setInput(new MemoryCacheImageInputStream(m_stream), true, true);
        BufferedImage image = reader.read(0);
        reader.dispose();
        WritableRaster tile = Raster.createWritableRaster(sampleModel, null);
        tile.setRect(image.getRaster());
        m_tile = tile;
      }
      catch (IOException e)
      {
        DebugPrinter.staticDebugPrint(e);
        throw new RuntimeImgException("IO error in jpeg decode", 705);
      }
    }
    return m_tile;
  }
}
