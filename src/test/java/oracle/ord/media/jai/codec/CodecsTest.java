/*
 * Builds one small sample image per format in a @BeforeClass step, then checks each format against
 * the codecs that Codecs.registerCodecs adds to the JAI ImageCodec registry. The tests check that
 * each file format code names a registered codec, that ImgUtils.getDecoderNames recognises each
 * sample by exactly its listed codecs and leaves the stream at 0, and that each decoder returns
 * the expected pixels. The samples come from ImageIO writers, the JP2 encoder, hand-built headers
 * and a test resource. The three static maps are filled together under the same keys, and
 * LinkedHashMap keeps their order. Further tests cover JPEG metadata, Sun raster run length, raw
 * pixel layouts, DICOM samples and error codes.
 */
package oracle.ord.media.jai.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.media.jai.codec.ByteArraySeekableStream;
import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.BufferedImage;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import oracle.ord.media.img.Codecs;
import oracle.ord.media.img.ImgUtils;
import oracle.ord.media.img.RuntimeImgException;
import oracle.ord.media.jai.io.ByteArraySeekableOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The test image of each format is 5x3, white but for pixel (1,0): green 0x0ac81e, mid gray in
 * JPEG, black in the gray and bilevel ones.
 */
public class CodecsTest
{
  /**
   * Its three bytes (0x0a, 0xc8, 0x1e) all differ, so a decoder that swaps red and blue fails the
   * pixel check.
   */
  private static final int MARK = 0x0ac81e;
  private static final int WHITE = 0xffffff;

  /** the samples by codec name, with the names that must recognise each, best first */
  private static Map samples = new LinkedHashMap();
  /**
   * The decoder names that getDecoderNames must return for each sample, in order.
   */
  private static Map recognisedBy = new LinkedHashMap();
  /**
   * The expected RGB of pixel (1,0) for each sample, with the alpha byte left out.
   */
  private static Map markPixel = new LinkedHashMap();

  @BeforeClass
  public static void makeSamples() throws Exception
  {
    // This must run before any ImageCodec lookup by name, or getCodec and createImageDecoder find
    // none of these formats.
    Codecs.registerCodecs(false);
    BufferedImage rgb = new BufferedImage(5, 3, BufferedImage.TYPE_3BYTE_BGR);
    // In a binary image, setRGB turns white into bit 1 and 0 into black, so the bilevel mark is
    // black.
    BufferedImage bilevel = new BufferedImage(5, 3, BufferedImage.TYPE_BYTE_BINARY);
    for (int y = 0; y < 3; y++)
      for (int x = 0; x < 5; x++)
      {
        rgb.setRGB(x, y, WHITE);
        bilevel.setRGB(x, y, WHITE);
      }
    rgb.setRGB(1, 0, MARK);
    bilevel.setRGB(1, 0, 0);

    String[] imageIO = {"bmp", "gif", "png", "tiff", "pict", "pcx", "tga"};
    // write asserts that ImageIO.write returned true, so a format without an ImageIO writer fails
    // the whole setup.
    for (int i = 0; i < imageIO.length; i++)
      sample(imageIO[i], write(rgb, imageIO[i]), MARK, new String[] {imageIO[i]});
    // JPEG keeps the colour of a single pixel only roughly; its gray level stays
    rgb.setRGB(1, 0, 0x808080);
    sample("jpeg", write(rgb, "jpeg"), 0x808080, new String[] {"jpeg"});
    // The green mark is put back because the JP2 encoder below reads the same image.
    rgb.setRGB(1, 0, MARK);
    sample("wbmp", write(bilevel, "wbmp"), 0, new String[] {"wbmp"});

    ByteArrayOutputStream jp2 = new ByteArrayOutputStream();
    // The encoder writes through a seekable stream; flush must come before toByteArray so that no
    // buffered bytes are missing from the sample.
    ByteArraySeekableOutputStream jp2Out = new ByteArraySeekableOutputStream(jp2);
    ImageCodec.createImageEncoder("jp2", jp2Out, new JP2EncodeParam()).encode(rgb);
    jp2Out.flush();
    sample("jp2", jp2.toByteArray(), MARK, new String[] {"jp2"});

    // In P4, bits are packed with the most significant first and 1 means black. A 5-pixel row fits
    // in one byte, so 0x40 (0100 0000) blackens only pixel (1,0).
    sample("pbm", concat("P4\n5 3\n", new byte[] {0x40, 0, 0}), 0, new String[] {"pbm", "pnm"});
    byte[] gray = new byte[15];
    java.util.Arrays.fill(gray, (byte)0xff);
    // P5 stores one byte per pixel (5 x 3 = 15), so index 1 is pixel (1,0).
    gray[1] = 0;
    sample("pgm", concat("P5\n5 3\n255\n", gray), 0, new String[] {"pgm", "pnm"});
    byte[] pixels = new byte[45];
    java.util.Arrays.fill(pixels, (byte)0xff);
    // P6 stores R, G, B for each pixel, so bytes 3 to 5 hold pixel (1,0) and spell MARK.
    pixels[3] = 0x0a;
    pixels[4] = (byte)0xc8;
    pixels[5] = 0x1e;
    sample("ppm", concat("P6\n5 3\n255\n", pixels), MARK, new String[] {"ppm", "pnm"});
    // This is the PPM pixel data under an RPIX header: compression 1, pixel and scanline order 1,
    // interleave 1, three bands, with red, green and blue taken from bands 1, 2 and 3.
    sample("rpix", rpix(5, 3, 1, 1, 1, 1, 3, 1, 2, 3, pixels), MARK, new String[] {"rpix"});

    // 24-bit standard Sun raster: BGR, rows padded from 15 to 16 bytes
    ByteBuffer ras = ByteBuffer.allocate(32 + 48);
    // Eight 32-bit words make the 32-byte header: the Sun raster magic, width 5, height 3, depth
    // 24, data length 48, type 1, map type 0 and map length 0.
    ras.putInt(0x59a66a95).putInt(5).putInt(3).putInt(24).putInt(48).putInt(1).putInt(0).putInt(0);
    // Index 15 of every 16-byte row is the padding byte, so it is written as 0 and the rest as
    // white.
    for (int i = 0; i < 48; i++)
      ras.put((byte)(i % 16 == 15 ? 0 : 0xff));
    // Absolute puts leave the position alone. Pixel (1,0) starts 3 bytes into row 0 and is stored
    // as B, G, R: 1e c8 0a reads back as MARK.
    ras.put(32 + 3, (byte)0x1e).put(32 + 4, (byte)0xc8).put(32 + 5, (byte)0x0a);
    sample("ras", ras.array(), MARK, new String[] {"ras"});

    sample("cals", resource("small.cals"), 0, new String[] {"cals"});

    // A zero preamble of 128 bytes followed by "DICM" is enough to be recognised, but it holds no
    // image, so eachFormatDecodes skips this sample.
    byte[] dicom = new byte[140];
    System.arraycopy("DICM".getBytes(StandardCharsets.US_ASCII), 0, dicom, 128, 4);
    sample("dicm", dicom, 0, new String[] {"dicm"});
  }

  private static void sample(String name, byte[] data, int mark, String[] names)
  {
    samples.put(name, data);
    recognisedBy.put(name, names);
    markPixel.put(name, new Integer(mark));
  }

  private static byte[] write(BufferedImage image, String format) throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    assertTrue(format, ImageIO.write(image, format, out));
    return out.toByteArray();
  }

  /**
   * A name without a leading slash is looked up in this class's package, and "/dicom/..." from the
   * classpath root. readAllBytes needs Java 9 or later.
   */
  private static byte[] resource(String name) throws Exception
  {
    InputStream in = CodecsTest.class.getResourceAsStream(name);
    byte[] b = in.readAllBytes();
    in.close();
    return b;
  }

  private static byte[] concat(String header, byte[] data)
  {
    byte[] h = header.getBytes(StandardCharsets.US_ASCII);
    byte[] all = new byte[h.length + data.length];
    System.arraycopy(h, 0, all, 0, h.length);
    System.arraycopy(data, 0, all, h.length, data.length);
    return all;
  }

  /**
   * Builds the 30-byte RPIX header. "RPIX" takes bytes 0 to 3, the header length 30 bytes 4 to 7,
   * the fixed bytes 1 and 0 bytes 8 and 9, width and height bytes 10 to 17, and the eight layout
   * bytes 18 to 25. Bytes 26 to 29 stay zero, and position(30) starts the samples after them.
   */
  private static byte[] rpix(int width, int height, int compression, int pixelOrder,
                             int scanlineOrder, int interleave, int bands, int red, int green,
                             int blue, byte[] samples)
  {
    ByteBuffer b = ByteBuffer.allocate(30 + samples.length);
    b.put("RPIX".getBytes(StandardCharsets.US_ASCII)).putInt(30).put((byte)1).put((byte)0);
    b.putInt(width).putInt(height);
    b.put(new byte[] {(byte)compression, (byte)pixelOrder, (byte)scanlineOrder,
                      (byte)interleave, (byte)bands, (byte)red, (byte)green, (byte)blue});
    b.position(30);
    b.put(samples);
    return b.array();
  }

  private static RenderedImage decode(String codec, byte[] data) throws Exception
  {
    return ImageCodec.createImageDecoder(codec, new ByteArraySeekableStream(data), null)
      .decodeAsRenderedImage();
  }

  /**
   * Wraps the decoded raster in a BufferedImage with the decoder's own ColorModel, so getRGB turns
   * gray, indexed or bilevel samples into packed RGB.
   */
  private static int rgb(RenderedImage image, int x, int y)
  {
    BufferedImage b = new BufferedImage(image.getColorModel(), (WritableRaster)image.getData(),
                                        false, null);
    return b.getRGB(x, y) & 0xffffff;
  }

  /**
   * Passes only if decoding throws RuntimeImgException with exactly this code; decoding without an
   * exception reaches fail.
   */
  private static void assertCode(int code, String codec, byte[] data) throws Exception
  {
    try
    {
      decode(codec, data);
      fail(codec + ": no RuntimeImgException " + code);
    }
    catch (RuntimeImgException e)
    {
      assertEquals(code, e.getErrorCode());
    }
  }

  @Test
  public void theFileFormatsNameTheRegisteredCodecs()
  {
    // Each of these 18 codes must map to a registered codec whose format name is that same name,
    // and must map back to the same code.
    String[] formats = {"BMPF", "DICM", "GIFF", "PBMF", "PGMF", "PNGF", "PNMF", "PPMF", "RPIX",
                        "TIFF", "WBMP", "CALS", "PCXF", "PICT", "RASF", "TGAF", "JFIF", "JP2"};
    for (int i = 0; i < formats.length; i++)
    {
      String name = Codecs.fileFormatToCodecName(formats[i]);
      assertNotNull(formats[i], ImageCodec.getCodec(name));
      assertEquals(name, ImageCodec.getCodec(name).getFormatName());
      assertEquals(formats[i], Codecs.codecNameToFileFormat(name));
    }
  }

  @Test
  public void eachFormatIsRecognisedByItsOwnCodecsOnly() throws Exception
  {
    for (Iterator i = samples.keySet().iterator(); i.hasNext();)
    {
      String name = (String)i.next();
      SeekableStream in = new ByteArraySeekableStream((byte[])samples.get(name));
      // The PNM family samples must match their own codec first and then "pnm"; any other codec in
      // the list fails.
      assertArrayEquals(name, (String[])recognisedBy.get(name), ImgUtils.getDecoderNames(in));
      // Probing must rewind the stream, so that the decoder chosen next reads from byte 0.
      assertEquals(0, in.getFilePointer());
    }
    // text, and 600 zero bytes like a PICT's header without a picture
    assertEquals(0, ImgUtils.getDecoderNames(new ByteArraySeekableStream(
      "not an image, only some text".getBytes(StandardCharsets.US_ASCII))).length);
    assertEquals(0, ImgUtils.getDecoderNames(new ByteArraySeekableStream(new byte[600])).length);
    // WBMP: a width or height of 0; TGA: a colour-mapped type without a colour map
    assertEquals(0, ImgUtils.getDecoderNames(new ByteArraySeekableStream(
      new byte[] {0, 0, 5, 0, 0, 0, 0})).length);
    // This TGA header has image type 1 (colour-mapped) at byte 2, but the colour map type at byte
    // 1 is left 0. Width 5 is at byte 12, height 3 at byte 14 and 8 bits per pixel at byte 16.
    byte[] tga = new byte[30];
    tga[2] = 1;
    tga[12] = 5;
    tga[14] = 3;
    tga[16] = 8;
    assertEquals(0, ImgUtils.getDecoderNames(new ByteArraySeekableStream(tga)).length);
  }

  @Test
  public void eachFormatDecodes() throws Exception
  {
    for (Iterator i = samples.keySet().iterator(); i.hasNext();)
    {
      String name = (String)i.next();
      if (name.equals("dicm"))
        continue;
      RenderedImage image = decode(name, (byte[])samples.get(name));
      assertEquals(name, 5, image.getWidth());
      assertEquals(name, 3, image.getHeight());
      int mark = ((Integer)markPixel.get(name)).intValue();
      // Checks the mark pixel and a pixel that must be white.
      int[] got = {rgb(image, 1, 0), rgb(image, 3, 2)};
      int[] want = {mark, WHITE};
      // Each colour byte is compared on its own, exactly except for JPEG, which may be off by 16;
      // the JPEG gray 0x808080 passes with each byte from 0x70 to 0x90.
      for (int p = 0; p < 2; p++)
        for (int shift = 0; shift < 24; shift += 8)
          assertEquals(name + " " + Integer.toHexString(got[p]), want[p] >> shift & 0xff,
                       got[p] >> shift & 0xff, name.equals("jpeg") ? 16 : 0);
    }
  }

  @Test
  public void jpegHeaderGivesPropertiesAndEncoderWritesThem() throws Exception
  {
    BufferedImage red = new BufferedImage(16, 8, BufferedImage.TYPE_3BYTE_BGR);
    for (int y = 0; y < 8; y++)
      for (int x = 0; x < 16; x++)
        red.setRGB(x, y, 0xff0000);
    // Two IPTC IIM datasets of record 2: dataset 0 holding the bytes 0 and 4, and dataset 25
    // holding "alpha". Each starts with 0x1c, the record, the dataset and a two-byte big-endian
    // length.
    byte[] iptc = {0x1c, 2, 0, 0, 2, 0, 4, 0x1c, 2, 25, 0, 5, 'a', 'l', 'p', 'h', 'a'};
    // The datasets go into an APP13 marker, which is parsed back into IPTCMetadata, so the encoder
    // is given what a decoder would have read.
    byte[] app13 = IPTCMetadata.createApp13Marker(iptc);
    LinkedList markers = new LinkedList();
    markers.add(new JPEGMarkerData(JPEGHeader.M_APP13, new ByteArraySeekableStream(app13), 0,
                                   app13.length));
    JPEGHeadEncodeParam param = new JPEGHeadEncodeParam();
    param.setQuality(0.9f);
    param.setDensityUnit(JPEGHeadEncodeParam.DENSITY_INCH);
    // The density of 300 by 150 per inch comes back as X_PPU_KEY and Y_PPU_KEY once the JPEG is
    // decoded.
    param.setDensity(300, 150);
    param.setIPTC(IPTCMetadata.createFromApp13Markers(markers));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageCodec.createImageEncoder("jpeg", out, param).encode(red);

    RenderedImage image = decode("jpeg", out.toByteArray());
    assertArrayEquals(iptc,
      ((IPTCMetadata)image.getProperty(ImageMetadataHelper.IPTC_KEY)).getData());
    assertEquals(ImageMetadataHelper.PIXEL_UNITS_INCH,
                 image.getProperty(ImageMetadataHelper.PIXEL_UNITS_KEY));
    assertEquals(new Integer(300), image.getProperty(ImageMetadataHelper.X_PPU_KEY));
    assertEquals(new Integer(150), image.getProperty(ImageMetadataHelper.Y_PPU_KEY));
    assertEquals(ImageMetadataHelper.INTERLACE_NONE,
                 image.getProperty(ImageMetadataHelper.INTERLACE_KEY));
    // the tile's samples are in component order (DICOMImage takes its buffer as R, G, B)
    byte[] tile = ((DataBufferByte)image.getTile(0, 0).getDataBuffer()).getData();
    // A red source gives a first sample near 255 and two near 0; a BGR buffer would fail this
    // check.
    assertTrue((tile[0] & 0xff) > 240 && (tile[1] & 0xff) < 16 && (tile[2] & 0xff) < 16);
    // four components without an Adobe segment: their ids R, G, B, A name the colours
    byte[] rgba = {(byte)0xff, (byte)0xd8, (byte)0xff, (byte)0xc0, 0, 20, 8, 0, 1, 0, 1, 4, 'R',
                   0x11, 0, 'G', 0x11, 0, 'B', 0x11, 0, 'A', 0x11, 0, (byte)0xff, (byte)0xd9};
    assertEquals(6, new JPEGHeader().readHeader(new ByteArraySeekableStream(rgba))
                   .getEncodedColorID());

    ImageWriter writer = (ImageWriter)ImageIO.getImageWritersByFormatName("jpeg").next();
    ImageWriteParam progressive = writer.getDefaultWriteParam();
    // With the ImageIO JPEG writer, MODE_DEFAULT in progressive mode gives a progressive file. No
    // APP13 is written, so the IPTC property comes back undefined.
    progressive.setProgressiveMode(ImageWriteParam.MODE_DEFAULT);
    out.reset();
    MemoryCacheImageOutputStream ios = new MemoryCacheImageOutputStream(out);
    writer.setOutput(ios);
    writer.write(null, new IIOImage(red, null, null), progressive);
    ios.close();
    image = decode("jpeg", out.toByteArray());
    assertEquals(ImageMetadataHelper.INTERLACE_PROGRESSIVE,
                 image.getProperty(ImageMetadataHelper.INTERLACE_KEY));
    assertEquals(java.awt.Image.UndefinedProperty,
                 image.getProperty(ImageMetadataHelper.IPTC_KEY));

    // the JPEG writer takes neither alpha nor 16-bit samples
    BufferedImage[] drawn = {new BufferedImage(4, 2, BufferedImage.TYPE_INT_ARGB),
                             new BufferedImage(4, 2, BufferedImage.TYPE_USHORT_GRAY)};
    for (int i = 0; i < drawn.length; i++)
    {
      out.reset();
      // With a null parameter the encoder must still write both images; the width check shows the
      // result decodes.
      ImageCodec.createImageEncoder("jpeg", out, null).encode(drawn[i]);
      assertEquals(4, decode("jpeg", out.toByteArray()).getWidth());
    }
  }

  @Test
  public void sunRasterRunLengthColourMapAndBilevelRows() throws Exception
  {
    // 8-bit, type 2 (run length), a 256-entry map of (i, 255 - i, 0)
    ByteBuffer ras = ByteBuffer.allocate(32 + 768 + 9);
    // The header gives 4x2 pixels, depth 8, 9 data bytes, type 2, map type 1 and 768 map bytes.
    // The map is stored as three 256-byte planes (red i, green 255 - i, blue 0).
    ras.putInt(0x59a66a95).putInt(4).putInt(2).putInt(8).putInt(9).putInt(2).putInt(1).putInt(768);
    for (int i = 0; i < 768; i++)
      ras.put((byte)(i < 256 ? i : i < 512 ? 511 - i : 0));
    // 0x80, three 5s / 1, 2, 3, 0
    ras.put(new byte[] {(byte)0x80, 0, (byte)0x80, 2, 5, 1, 2, 3, 0});
    // Row 0 becomes the indices 0x80, 5, 5, 5. Index 0x80 maps to (128, 127, 0), which is
    // 0x807f00.
    RenderedImage image = decode("ras", ras.array());
    assertEquals(0x807f00, rgb(image, 0, 0));
    assertEquals(0x05fa00, rgb(image, 3, 0));
    assertEquals(0x03fc00, rgb(image, 2, 1));

    // 1-bit without a map: 1 is black; each 3-pixel row is padded to 2 bytes
    ByteBuffer mono = ByteBuffer.allocate(32 + 4);
    // This is 3x2 at depth 1 with 4 data bytes, type 1 and no colour map.
    mono.putInt(0x59a66a95).putInt(3).putInt(2).putInt(1).putInt(4).putInt(1).putInt(0).putInt(0);
    // 0x40 is 010, so only pixel 1 of row 0 is black; 0xa0 is 101, so pixels 0 and 2 of row 1 are
    // black.
    mono.put(new byte[] {0x40, 0, (byte)0xa0, 0});
    image = decode("ras", mono.array());
    assertEquals(WHITE, rgb(image, 0, 0));
    assertEquals(0, rgb(image, 1, 0));
    assertEquals(0, rgb(image, 0, 1));
    assertEquals(WHITE, rgb(image, 1, 1));
  }

  @Test
  public void rawPixelLayoutsAndUnsupportedHeaders() throws Exception
  {
    // interleaved by line, right to left, bottom to top, blue in band 1 and red in band 3:
    // each sample is its index + 1
    byte[] indices = new byte[12];
    for (int i = 0; i < indices.length; i++)
      indices[i] = (byte)(i + 1);
    // The file's first line is the bottom row, in band order 1, 2, 3, with the rightmost pixel
    // first. Top-left pixel (0,0) is then the second sample of the second line: band 1 is 8, band
    // 2 is 10 and band 3 is 12. With red from band 3 that gives 0x0c0a08.
    RenderedImage image = decode("rpix", rpix(2, 2, 1, 2, 2, 2, 3, 3, 2, 1, indices));
    assertEquals(0x0c0a08, rgb(image, 0, 0));
    // by band, green and blue 0: a gray image of band 2
    image = decode("rpix", rpix(2, 2, 1, 1, 1, 3, 2, 2, 0, 0, new byte[] {1, 2, 3, 4,
                                                                     9, 10, 11, 12}));
    assertEquals(1, image.getSampleModel().getNumBands());
    assertEquals(11, image.getData().getSample(0, 1, 0));

    // Compression 2 is refused with code 705.
    assertCode(705, "rpix", rpix(2, 2, 2, 1, 1, 1, 1, 1, 0, 0, new byte[4]));
    byte[] cals = (byte[])samples.get("cals");
    byte[] type2 = cals.clone();
    // Index 7 of "rtype: 1" is the digit, so the copy asks for a raster type of 2.
    type2[new String(cals, StandardCharsets.ISO_8859_1).indexOf("rtype: 1") + 7] = '2';
    assertCode(705, "cals", type2);
  }

  /** dump2dcm files: 4x2 gray, 2x1 ARGB; img2dcm's 8x6 RGB, (0, 128, 0) at the bottom right */
  @Test
  public void dicomSamplesKeepTheirValuesAndColours() throws Exception
  {
    // signed, 12 bits stored in 16: -1000, -500, 0, 500 / 1000, 2047, -2048, 100
    int[] ct = decode("dicm", resource("ct12.dcm")).getData().getPixels(0, 0, 4, 2, (int[])null);
    // The stored values sorted from lowest are -2048, -1000, -500, 0, 100, 500, 1000, 2047, found
    // at these indices. Only the order is checked, so any scaling that keeps the order passes.
    int[] ascending = {6, 0, 1, 2, 7, 3, 4, 5};
    for (int i = 1; i < ascending.length; i++)
      assertTrue(ct[ascending[i - 1]] < ct[ascending[i]]);
    // 8 bits stored in 16, uncompressed and RLE
    String[] eight = {"g8in16.dcm", "g8in16rle.dcm"};
    for (int i = 0; i < eight.length; i++)
      assertArrayEquals(eight[i], new int[] {0, 32, 64, 96, 128, 160, 192, 255},
        decode("dicm", resource(eight[i])).getData().getPixels(0, 0, 4, 2, (int[])null));
    // (7,5) is the bottom-right pixel of the 8x6 image.
    assertEquals(0x008000, rgb(decode("dicm", resource("/dicom/rgb_implicit.dcm")), 7, 5));
    // A pixel stride of 4 means all four samples of a pixel sit side by side in one buffer.
    assertEquals(4, ((ComponentSampleModel)decode("dicm", resource("argb.dcm")).getSampleModel())
                      .getPixelStride());
  }
}
