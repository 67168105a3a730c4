/*
 * Tests CvtAdapter's two conversion entry points on images built in memory with ImageIO.
 * imageConvert takes a source format (null also succeeds), an output format code such as JFIF,
 * PNGF or WBMP, a BLOB or BFILE input, and a one-element Blob array that receives the output. The
 * tests decode the result with ImageIO and check size, pixels, file signatures or JPEG metadata.
 * imageConvertForWireless also fits the image into a width-height box. Non-zero return codes are
 * checked for empty or unreadable input, unknown or unsupported formats, and boxes smaller than 1.
 */
package oracle.ord.media.img;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.Blob;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;

import oracle.sql.BFILE;
import oracle.sql.BLOB;

import org.junit.Test;

public class CvtAdapterTest
{
  private static byte[] encode(BufferedImage img, String format) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(img, format, out);
    return out.toByteArray();
  }

  /** A colour image: black on the left, white on the right and a red pixel. */
  private static BufferedImage image(int width, int height, int type)
  {
    BufferedImage img = new BufferedImage(width, height, type);
    // Columns from width / 2 onward are made white; for a 6-wide image that is columns 3 to 5. The
    // top-right pixel is then overwritten red.
    for (int x = width / 2; x < width; x++)
      for (int y = 0; y < height; y++)
        img.setRGB(x, y, 0xffffffff);
    img.setRGB(width - 1, 0, 0xffff0000);
    return img;
  }

  private static Blob[] outBlobs()
  {
    // A fresh empty BLOB to act as the out-parameter.
    return new Blob[] {new BLOB()};
  }

  private static byte[] bytes(Blob blob) throws Exception
  {
    return blob.getBytes(1, (int) blob.length());
  }

  /** The conversion's code, or its output when the code is 0. */
  private static Object convert(String outFormat, byte[] input) throws Exception
  {
    Blob[] out = outBlobs();
    int code = CvtAdapter.imageConvert(null, outFormat, new BLOB(input), out, new String[1]);
    // Returns the output bytes or the code boxed as Integer, so callers can compare it with
    // assertEquals against an int.
    return code == 0 ? bytes(out[0]) : new Integer(code);
  }

  private static BufferedImage decode(Object output) throws IOException
  {
    return ImageIO.read(new ByteArrayInputStream((byte[]) output));
  }

  @Test
  public void imageConvert() throws Exception
  {
    byte[] png = encode(image(6, 4, BufferedImage.TYPE_3BYTE_BGR), "png");
    Blob[] out = outBlobs();
    assertEquals(0, CvtAdapter.imageConvert("PNGF", "JFIF", new BLOB(png), out, new String[1]));
    BufferedImage jpeg = decode(bytes(out[0]));
    assertEquals(6, jpeg.getWidth());
    assertEquals(4, jpeg.getHeight());
    // (4, 3) lies in the white half and (1, 3) in the black half. & 0xff takes the blue channel,
    // with loose bounds because JPEG is lossy.
    assertTrue((jpeg.getRGB(4, 3) & 0xff) > 200);
    assertTrue((jpeg.getRGB(1, 3) & 0xff) < 50);

    // The same PNG is written to a temporary file so it can be read as a BFILE and converted to
    // TIFF.
    File file = File.createTempFile("cvt", ".png");
    file.deleteOnExit();
    Files.write(file.toPath(), png);
    out = outBlobs();
    assertEquals(0, CvtAdapter.imageConvert("PNGF", "TIFF", new BFILE(file.getPath()), out,
                                            new String[1]));
    assertEquals(6, decode(bytes(out[0])).getWidth());
  }

  /**
   * PBM, PGM and PPM write their own kind from a colour image, PNM the kind of the image; PBM and
   * WBMP keep black black.
   */
  @Test
  public void encodersWriteTheirKind() throws Exception
  {
    byte[] colour = encode(image(8, 2, BufferedImage.TYPE_3BYTE_BGR), "png");
    byte[] gray = encode(image(8, 2, BufferedImage.TYPE_BYTE_GRAY), "png");
    // P4, P5 and P6 are the binary PBM, PGM and PPM signatures at the start of the file.
    String[][] kinds = {{"PBMF", "P4"}, {"PGMF", "P5"}, {"PPMF", "P6"}};
    for (int i = 0; i < kinds.length; i++)
      assertEquals(kinds[i][1], new String((byte[]) convert(kinds[i][0], colour), 0, 2, "US-ASCII"));
    // PNM picks the kind from the source: a grey image gives P5, a colour one P6.
    assertEquals("P5", new String((byte[]) convert("PNMF", gray), 0, 2, "US-ASCII"));
    assertEquals("P6", new String((byte[]) convert("PNMF", colour), 0, 2, "US-ASCII"));

    String[] bitmaps = {"PBMF", "WBMP"};
    for (int i = 0; i < bitmaps.length; i++)
    {
      BufferedImage bitmap = decode(convert(bitmaps[i], colour));
      // (0, 1) lies in the black half and (7, 1) in the white half; row 1 avoids the red pixel at
      // (7, 0).
      assertEquals(bitmaps[i], 0x000000, bitmap.getRGB(0, 1) & 0xffffff);
      assertEquals(bitmaps[i], 0xffffff, bitmap.getRGB(7, 1) & 0xffffff);
    }
  }

  /** A JPEG written from a JPEG keeps the source's JFIF density and its IPTC data. */
  @Test
  public void jpegKeepsDensityAndIptc() throws Exception
  {
    // The JPEG resource sits beside this class and carries JFIF density and IPTC data.
    InputStream in = getClass().getResourceAsStream("iptc.jpg");
    Object jpeg = convert("JFIF", in.readAllBytes());
    ImageReader reader = (ImageReader) ImageIO.getImageReadersByFormatName("jpeg").next();
    reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream((byte[]) jpeg)));
    IIOMetadataNode root = (IIOMetadataNode)
      reader.getImageMetadata(0).getAsTree("javax_imageio_jpeg_image_1.0");
    IIOMetadataNode jfif = (IIOMetadataNode) root.getElementsByTagName("app0JFIF").item(0);
    // resUnits 1 means dots per inch; the density of 300 comes from the source.
    assertEquals("1", jfif.getAttribute("resUnits"));
    assertEquals("300", jfif.getAttribute("Xdensity"));
    IIOMetadataNode marker = (IIOMetadataNode) root.getElementsByTagName("unknown").item(0);
    // 237 is 0xED, the APP13 marker that carries IPTC data. The JPEG reader lists it as unknown,
    // with its bytes in the user object.
    assertEquals("237", marker.getAttribute("MarkerTag"));
    assertNotNull(marker.getUserObject());
  }

  @Test
  public void imageConvertErrorCodes() throws Exception
  {
    byte[] jpeg = encode(image(4, 4, BufferedImage.TYPE_3BYTE_BGR), "jpeg");
    // Empty input, non-image bytes, an unknown format code and RASF each give a different code.
    assertEquals(730, convert("JFIF", new byte[0]));
    assertEquals(705, convert("JFIF", "not an image at all".getBytes("US-ASCII")));
    assertEquals(713, convert("XXXX", jpeg));
    assertEquals(580, convert("RASF", jpeg));
  }

  /**
   * A 4-bit palette image is drawn into a bitmap for WBMP and PBM; BMP draws alpha and 16-bit
   * samples, which its writer can't take, into 8 bits.
   */
  @Test
  public void encodersDrawWhatTheirWriterCantTake() throws Exception
  {
    // Grey levels go 0, 17, ... 255, so palette index 0 is black and index 15 is white.
    byte[] levels = new byte[16];
    for (int i = 0; i < 16; i++)
      levels[i] = (byte) (i * 17);
    // A 4-bit palette image in which every pixel starts at index 0, black, except (7, 1), set to
    // 15, white.
    BufferedImage palette = new BufferedImage(8, 2, BufferedImage.TYPE_BYTE_BINARY,
                                              new IndexColorModel(4, 16, levels, levels, levels));
    palette.getRaster().setSample(7, 1, 0, 15);
    byte[] png = encode(palette, "png");
    String[] bitmaps = {"PBMF", "WBMP"};
    for (int i = 0; i < bitmaps.length; i++)
    {
      BufferedImage bitmap = decode(convert(bitmaps[i], png));
      // A pixel size of 1 shows that the output is a true one-bit bitmap.
      assertEquals(bitmaps[i], 1, bitmap.getColorModel().getPixelSize());
      assertEquals(bitmaps[i], 0x000000, bitmap.getRGB(0, 1) & 0xffffff);
      assertEquals(bitmaps[i], 0xffffff, bitmap.getRGB(7, 1) & 0xffffff);
    }

    BufferedImage bmp =
      decode(convert("BMPF", encode(image(4, 4, BufferedImage.TYPE_INT_ARGB), "png")));
    // (3, 0) is the red pixel; it must keep its colour when BMP drops the alpha.
    assertEquals(0xff0000, bmp.getRGB(3, 0) & 0xffffff);
    // A 16-bit grey source must convert without error and keep its width of 4.
    assertEquals(4, decode(convert("BMPF", encode(image(4, 4, BufferedImage.TYPE_USHORT_GRAY),
                                                  "png"))).getWidth());
  }

  private static Object wireless(int width, int height, String outFormat, byte[] input)
    throws Exception
  {
    Blob[] out = outBlobs();
    // Passes the box width and height, 0 and GIFF. With a null outFormat the output is GIF, as
    // imageConvertForWireless checks.
    int code = CvtAdapter.imageConvertForWireless(width, height, 0, outFormat, "GIFF",
                                                  new BLOB(input), out);
    return code == 0 ? bytes(out[0]) : new Integer(code);
  }

  @Test
  public void imageConvertForWireless() throws Exception
  {
    byte[] jpeg = encode(image(640, 480, BufferedImage.TYPE_3BYTE_BGR), "jpeg");
    byte[] gif = (byte[]) wireless(96, 64, null, jpeg);
    assertEquals("GIF", new String(gif, 0, 3, "US-ASCII"));
    BufferedImage small = decode(gif);
    // 640x480 into 96x64: the height limits, at scale 64 / 480, so the width is 640 * 64 / 480 =
    // 85.3, taken as 85.
    assertEquals(85, small.getWidth());
    assertEquals(64, small.getHeight());
    // (80, 60) lies in the white right half after scaling.
    assertEquals(0xffffff, small.getRGB(80, 60) & 0xffffff);
  }

  /** Fit in the box keeping the aspect ratio, never enlarge; a width or height under 1 is 518. */
  @Test
  public void wirelessSizeRule() throws Exception
  {
    BufferedImage small =
      decode(wireless(96, 64, "PNGF", encode(image(50, 40, BufferedImage.TYPE_3BYTE_BGR), "png")));
    // 50x40 already fits in 96x64, so it is not enlarged.
    assertEquals(50, small.getWidth());
    assertEquals(40, small.getHeight());
    BufferedImage tall =
      decode(wireless(96, 64, "", encode(image(40, 400, BufferedImage.TYPE_BYTE_GRAY), "png")));
    // 40x400 into 96x64: scale 64 / 400 = 0.16, so the width is 6.4, taken as 6.
    assertEquals(6, tall.getWidth());
    assertEquals(64, tall.getHeight());

    byte[] png = encode(image(50, 40, BufferedImage.TYPE_3BYTE_BGR), "png");
    // A width of 0 or a height of -1 is refused with 518 before any conversion.
    assertEquals(518, wireless(0, 64, "PNGF", png));
    assertEquals(518, wireless(96, -1, "PNGF", png));
  }
}
