/*
 * Tests the DICOM engine end to end on small sample files from the /dicom test resources. It
 * checks the XML metadata document from getDicomMetadata for BLOB, BFILE and stream input, the
 * pixel layout that DicomImageMetadataReader reports, and decoding through the registered "dicm"
 * JAI codec. Error tests change UIDs in a valid file or cut it short, then check the
 * DicomException code returned with no result. Lower-level tests drive DicomAttr, DicomDataStream
 * and the data-type classes directly on hand-built byte arrays. The helpers share one path: bytes
 * loads a resource, and reader and stream wrap the bytes in a ByteArraySeekableStream adapted to
 * SeekableInputStream.
 */
package oracle.ord.media.dicom.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.media.jai.codec.ByteArraySeekableStream;
import com.sun.media.jai.codec.ImageCodec;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.imageio.ImageIO;

import oracle.ord.media.dicom.attr.DicomAttr;
import oracle.ord.media.dicom.attr.DicomAttrValue;
import oracle.ord.media.dicom.dt.DicomDtDS;
import oracle.ord.media.dicom.dt.DicomDtEnum;
import oracle.ord.media.dicom.dt.DicomDtGnum;
import oracle.ord.media.dicom.dt.DicomDtSTR;
import oracle.ord.media.dicom.io.DicomDataStream;
import oracle.ord.media.img.Codecs;
import oracle.ord.media.jai.io.SeekableInputStreamAdapter;
import oracle.sql.BFILE;
import oracle.sql.BLOB;
import oracle.sql.OPAQUE;
import oracle.xdb.XMLType;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Files made with img2dcm (dcmtk) from 8x6 BMP and JPEG images; palette.dcm with dump2dcm.
 */
public class DicomEngineTest
{
  /**
   * Reads the whole resource into memory; read gives -1 at the end, which ends the loop because
   * the condition is n > 0.
   */
  private static byte[] bytes(String name) throws Exception
  {
    InputStream in = DicomEngineTest.class.getResourceAsStream("/dicom/" + name);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] b = new byte[4096];
    for (int n; (n = in.read(b)) > 0; )
      out.write(b, 0, n);
    return out.toByteArray();
  }

  /**
   * Gives the text of the first element named element inside the first element named module. If
   * either is absent, item(0) is null and the call throws, so the test fails.
   */
  private static String text(Document doc, String module, String element)
  {
    Element m = (Element) doc.getElementsByTagName(module).item(0);
    return m.getElementsByTagName(element).item(0).getTextContent();
  }

  /**
   * Makes a metadata reader over in-memory bytes; parseErrorsGiveTheirCodes shows it returns null
   * for input that is not DICOM.
   */
  private static DicomImageMetadataReader reader(byte[] b)
  {
    return DicomEngine.createImageMetadataReader(
      SeekableInputStreamAdapter.getSeekableInputStream(new ByteArraySeekableStream(b)));
  }

  @Test
  public void getDicomMetadataReadsExplicitVrBlob() throws Exception
  {
    // One-element arrays serve as out-parameters: result receives an XMLType on success, and the
    // int return is the status, 0 meaning success.
    OPAQUE[] result = new OPAQUE[1];
    String[] err = new String[1];
    int code = DicomEngine.getDicomMetadata("imageGeneral", new BLOB(bytes("gray_explicit.dcm")), result, err);
    assertEquals(0, code);
    Document doc = ((XMLType) result[0]).getDocument();
    // Explicit VR little endian transfer syntax. DA values are written as yyyy-mm-dd, as the birth
    // and study dates show.
    assertEquals("1.2.840.10008.1.2.1", text(doc, "FILE_META_INFORMATION", "TRANSFER_SYNTAX_UID"));
    assertEquals("Doe^Jane", text(doc, "PATIENT", "PATIENT_NAME"));
    assertEquals("1970-02-15", text(doc, "PATIENT", "PATIENT_BIRTH_DATE"));
    assertEquals("2024-01-02", text(doc, "GENERAL_STUDY", "STUDY_DATE"));
    assertEquals("P1", text(doc, "PROCEDURE_CODE_SEQUENCE", "CODE_VALUE"));
    assertEquals("3", text(doc, "GENERAL_SERIES", "SERIES_NUMBER"));
    assertEquals("6", text(doc, "IMAGE_PIXEL", "ROWS"));
    assertEquals("MONOCHROME2", text(doc, "IMAGE_PIXEL", "PHOTOMETRIC_INTERPRETATION"));
    // a type 2 attribute without a value
    assertEquals("true", ((Element) doc.getElementsByTagName("REFERRING_PHYSICIAN_NAME").item(0))
                           .getAttribute("xsi:nil"));
  }

  @Test
  public void getDicomMetadataReadsImplicitVrBfile() throws Exception
  {
    // BFILE takes a file path, so the resource URL is turned into a File first.
    File f = new File(DicomEngineTest.class.getResource("/dicom/rgb_implicit.dcm").toURI());
    OPAQUE[] result = new OPAQUE[1];
    String[] err = new String[1];
    int code = DicomEngine.getDicomMetadata("imageGeneral", new BFILE(f.getPath()), result, err);
    assertEquals(0, code);
    Document doc = ((XMLType) result[0]).getDocument();
    // Implicit VR little endian transfer syntax, read from a BFILE instead of a BLOB.
    assertEquals("1.2.840.10008.1.2", text(doc, "FILE_META_INFORMATION", "TRANSFER_SYNTAX_UID"));
    assertEquals("P456", text(doc, "PATIENT", "PATIENT_ID"));
    assertEquals("RGB", text(doc, "IMAGE_PIXEL", "PHOTOMETRIC_INTERPRETATION"));
    assertEquals("8", text(doc, "IMAGE_PIXEL", "COLUMNS"));
  }

  @Test
  public void getDicomMetadataMethodGivesTheDocument() throws Exception
  {
    // The stream entry point returns the DOM document directly, without the OPAQUE out-parameter
    // and status code.
    Document doc = DicomEngine.getDicomMetadataMethod("imageGeneral",
                                                      new ByteArraySeekableStream(bytes("gray_jpeg.dcm")));
    assertEquals("1.2.840.10008.1.2.4.50", text(doc, "FILE_META_INFORMATION", "TRANSFER_SYNTAX_UID"));
    assertEquals("1.2.840.10008.5.1.4.1.1.7", text(doc, "SOP_COMMON", "SOP_CLASS_UID"));
  }

  @Test
  public void createImageMetadataReaderGivesPixelLayout() throws Exception
  {
    byte[] b = bytes("gray_jpeg.dcm");
    DicomImageMetadataReader r = reader(b);
    // The gray_jpeg file is 8 columns by 6 rows, one 8-bit unsigned sample per pixel, compressed
    // as JPEG baseline.
    assertEquals(6, r.getRows());
    assertEquals(8, r.getColumns());
    assertEquals(1, r.getSamplesPerPixel());
    assertEquals(DicomImageMetadataReader.PHOTOMETRIC_INTERPRETATION_MONOCHROME2, r.getPhotometricInterpretation());
    assertEquals(8, r.getBitsStored());
    assertEquals(DicomImageMetadataReader.PIXEL_REPRESENTATION_UNSIGNED, r.getPixelRepresentation());
    assertEquals(DicomImageMetadataReader.PIXEL_COMPRESSION_JPEG_BASELINE, r.getCompressionCodec());
    // one fragment after the empty offset table: the JPEG stream, padded to an even length
    long[] frags = r.getCompressedImage();
    // The list has two entries; frags[0] must point at the JPEG start-of-image marker, the bytes
    // FF D8.
    assertEquals(2, frags.length);
    assertEquals(0xFF, b[(int) frags[0]] & 0xFF);
    assertEquals(0xD8, b[(int) frags[0] + 1] & 0xFF);

    r = reader(bytes("rgb_implicit.dcm"));
    assertEquals(DicomImageMetadataReader.PIXEL_COMPRESSION_NONE, r.getCompressionCodec());
    // Uncompressed data has no fragment list, so getCompressedImage gives null.
    assertNull(r.getCompressedImage());
    // The pixel data offset is 916 - 144 = 772, where 144 = 8 columns x 6 rows x 3 samples. The
    // planar test likewise takes the samples as the file's last 144 bytes.
    assertEquals(916 - 8 * 6 * 3, r.getPixelData());
  }

  @Test
  public void readerGivesPaletteTables() throws Exception
  {
    DicomImageMetadataReader r = reader(bytes("palette.dcm"));
    assertEquals(DicomImageMetadataReader.PHOTOMETRIC_INTERPRETATION_PALETTECOLOR, r.getPhotometricInterpretation());
    // The descriptor gives 4 entries, first mapped value 0 and 16 bits each. Index 0 is blue, 1
    // red, 2 green, and 3 mid grey (32768 in all three tables).
    assertArrayEquals(new int[] {4, 0, 16}, r.getRedPaletteColorLookupTableDescriptor());
    assertArrayEquals(new int[] {0, 65535, 0, 32768}, r.getRedPaletteColorLookupTableData());
    assertArrayEquals(new int[] {0, 0, 65535, 32768}, r.getGreenPaletteColorLookupTableData());
    assertArrayEquals(new int[] {65535, 0, 0, 32768}, r.getBluePaletteColorLookupTableData());
  }

  @Test
  public void dicmCodecDecodesThroughTheReader() throws Exception
  {
    // Registers the codecs, including dicm, with JAI's ImageCodec before a decoder is looked up by
    // name.
    Codecs.registerCodecs(false);
    // uncompressed RGB, yellow at the top to green at the bottom
    Raster r = ImageCodec.createImageDecoder("dicm", new ByteArraySeekableStream(bytes("rgb_implicit.dcm")), null)
      .decodeAsRenderedImage().getData();
    // getPixel takes x then y; (0, 0) is the top-left pixel.
    assertArrayEquals(new int[] {255, 255, 0}, r.getPixel(0, 0, (int[]) null));
    // (7, 5) is the bottom-right pixel of the 8x6 image.
    assertArrayEquals(new int[] {0, 128, 0}, r.getPixel(7, 5, (int[]) null));
    // JPEG fragments, white at the top to black at the bottom
    r = ImageCodec.createImageDecoder("dicm", new ByteArraySeekableStream(bytes("gray_jpeg.dcm")), null)
      .decodeAsRenderedImage().getData();
    assertEquals(8, r.getWidth());
    // JPEG is lossy, so only bounds are checked: near white at the top-left, near black at the
    // bottom-right.
    assertTrue(r.getSample(0, 0, 0) > 240 && r.getSample(7, 5, 0) < 16);
  }

  /** Replaces the first occurrence of a string of the same length, in the file meta header. */
  private static byte[] patch(byte[] b, String from, String to)
  {
    // ISO-8859-1 maps each byte to one char, so string indices equal byte offsets.
    String s = new String(b, StandardCharsets.ISO_8859_1);
    int i = s.indexOf(from);
    byte[] p = b.clone();
    // Replacing with a string of equal length keeps every value length in the header unchanged.
    // The from string must occur, since an index of -1 would make arraycopy throw.
    System.arraycopy(to.getBytes(StandardCharsets.ISO_8859_1), 0, p, i, to.length());
    return p;
  }

  /**
   * Runs getDicomMetadata on a BLOB and returns its status. Every caller expects a failure, so no
   * result document may be set.
   */
  private static int code(String option, byte[] b) throws Exception
  {
    OPAQUE[] result = new OPAQUE[1];
    String[] err = new String[1];
    int code = DicomEngine.getDicomMetadata(option, new BLOB(b), result, err);
    assertNull(result[0]);
    return code;
  }

  @Test
  public void parseErrorsGiveTheirCodes() throws Exception
  {
    byte[] dcm = bytes("gray_explicit.dcm");
    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_BYTE_GRAY), "jpeg", jpeg);
    // An unknown option name gives its own code, separate from the parse errors below.
    assertEquals(DicomException.DICOM_EXCEPTION_UNSURPPORTED_OPT, code("foo", dcm));
    // Empty input and a JPEG are both classed as not DICOM.
    assertEquals(DicomException.DICOM_EXCEPTION_NOT_DICOM, code("imageGeneral", new byte[0]));
    assertEquals(DicomException.DICOM_EXCEPTION_NOT_DICOM, code("imageGeneral", jpeg.toByteArray()));
    // media storage SOP class: secondary capture to an unknown one, and to standalone curve
    assertEquals(DicomException.DICOM_EXCEPTION_UNKNOWN_SOP,
                 code("imageGeneral", patch(dcm, "1.2.840.10008.5.1.4.1.1.7", "1.2.840.10008.5.1.4.1.1.0")));
    // The SOP class ending in .9 is known but not an image, unlike the unknown one ending in .0
    // above.
    assertEquals(DicomException.DICOM_EXCEPTION_NOT_AN_IMAGE,
                 code("imageGeneral", patch(dcm, "1.2.840.10008.5.1.4.1.1.7", "1.2.840.10008.5.1.4.1.1.9")));
    // explicit VR big endian
    assertEquals(DicomException.DICOM_EXCEPTION_NOT_SUPPORT_TRANSFER_SYN,
                 code("imageGeneral", patch(dcm, "1.2.840.10008.1.2.1", "1.2.840.10008.1.2.2")));
    // cut inside the file meta header, and inside the series instance UID
    assertEquals(DicomException.DICOM_EXCEPTION_INTERNAL, code("imageGeneral", Arrays.copyOf(dcm, 300)));
    // Offset of the series instance UID's prefix. Cutting 10 bytes into it ends the data inside a
    // value, which gives NOT_DICOM, whereas the 300-byte cut inside the meta header gives
    // INTERNAL.
    int series = new String(dcm, StandardCharsets.ISO_8859_1).indexOf("1.2.276.0.7230010.3.1.3.");
    assertEquals(DicomException.DICOM_EXCEPTION_NOT_DICOM, code("imageGeneral", Arrays.copyOf(dcm, series + 10)));
    // For non-DICOM input the reader factory returns null rather than throwing.
    assertNull(reader(jpeg.toByteArray()));
  }

  /**
   * Wraps bytes as a DicomDataStream positioned at offset 0.
   */
  private static DicomDataStream stream(byte[] b)
  {
    return new DicomDataStream(SeekableInputStreamAdapter.getSeekableInputStream(new ByteArraySeekableStream(b)));
  }

  /** The values of a US attribute of the given VM, read implicit or explicit VR, one by one. */
  private static String values(int vm, boolean explicit, byte[] b) throws Exception
  {
    // Tag (0028,0106) with VR US, so each value is 2 bytes, and vm values are expected. The stream
    // starts just after the tag, at the VR or length field.
    DicomAttr a = new DicomAttr(0x0028, 0x0106, vm, "US", "SMALLEST_IMAGE_PIXEL_VALUE", null);
    DicomAttrValue v = explicit ? a.readAttrELE(stream(b)) : a.readAttrILE(stream(b));
    String r = "";
    // When getValues is null, each entry is read from getValue instead; every value is followed by
    // one space.
    for (int i = 0; i < v.getNumEntry(); i++)
      r += (v.getValues() == null ? v.getValue() : v.getValues()[i]).getValue() + " ";
    return r;
  }

  @Test
  public void attrReadsEveryFixedSizeValue() throws Exception
  {
    // Implicit VR: a 4-byte little-endian length, then the values. Explicit: the two VR letters,
    // then a 2-byte length. A length of 4 holds two US values and a length of 6 holds three, each
    // little-endian (1, 0 is 1).
    assertEquals("1 2 ", values(2, false, new byte[] {4, 0, 0, 0, 1, 0, 2, 0}));
    assertEquals("1 2 3 ", values(3, false, new byte[] {6, 0, 0, 0, 1, 0, 2, 0, 3, 0}));
    assertEquals("1 2 ", values(2, true, new byte[] {'U', 'S', 4, 0, 1, 0, 2, 0}));
    assertEquals("1 2 3 ", values(3, true, new byte[] {'U', 'S', 6, 0, 1, 0, 2, 0, 3, 0}));
  }

  @Test
  public void dicmCodecDecodesPlanarRgb() throws Exception
  {
    Codecs.registerCodecs(false);
    byte[] b = bytes("rgb_implicit.dcm");
    Raster inter = ImageCodec.createImageDecoder("dicm", new ByteArraySeekableStream(b), null)
      .decodeAsRenderedImage().getData();
    // planar configuration 1, and the samples plane by plane: all red, all green, all blue
    b[new String(b, StandardCharsets.ISO_8859_1).indexOf("(\0\6\0\2\0\0\0") + 8] = 1;
    // n is the 48 pixels; the interleaved RGB samples are the file's last 144 bytes, starting at
    // start.
    int n = 8 * 6, start = b.length - 3 * n;
    byte[] px = Arrays.copyOfRange(b, start, b.length);
    // Sample i belongs to pixel i / 3 and channel i % 3; plane order puts it at channel * 48 +
    // pixel. For example, i = 4 (green of pixel 1) moves to 49.
    for (int i = 0; i < 3 * n; i++)
      b[start + (i % 3) * n + i / 3] = px[i];
    DicomImageMetadataReader r = reader(b);
    // The reader must see the patched planar configuration value 1.
    assertEquals(DicomImageMetadataReader.PLANAR_CONFIGURATION_PLANEATONCE, r.getPlanarConfiguration());
    Raster planar = ImageCodec.createImageDecoder("dicm", new ByteArraySeekableStream(b), null)
      .decodeAsRenderedImage().getData();
    // Both sample orders must decode to the same pixels.
    assertArrayEquals(inter.getPixels(0, 0, 8, 6, (int[]) null), planar.getPixels(0, 0, 8, 6, (int[]) null));
  }

  @Test
  public void characterSetsMapToJavaCharsets() throws Exception
  {
    // An empty stream is enough, since only the character set mapping is used.
    DicomDataStream s = stream(new byte[0]);
    // ISO 2022 IR 149 must map to Java's ISO2022KR; IR 58 only has to map to some charset this JVM
    // supports.
    assertEquals("ISO2022KR", s.mapToJavaLangCanonical("ISO 2022 IR 149"));
    assertTrue(Charset.isSupported(s.mapToJavaLangCanonical("ISO 2022 IR 58")));
  }

  /**
   * Parses a resource through a BLOB and requires status 0 before returning the document.
   */
  private static Document doc(String name) throws Exception
  {
    OPAQUE[] result = new OPAQUE[1];
    String[] err = new String[1];
    assertEquals(0, DicomEngine.getDicomMetadata("imageGeneral", new BLOB(bytes(name)), result, err));
    return ((XMLType) result[0]).getDocument();
  }

  /**
   * Joins the texts of all elements with the name, each followed by "|", so an empty value shows
   * up as "||".
   */
  private static String texts(Document doc, String element)
  {
    NodeList l = doc.getElementsByTagName(element);
    String s = "";
    for (int i = 0; i < l.getLength(); i++)
      s += l.item(i).getTextContent() + "|";
    return s;
  }

  /**
   * values.dcm (dump2dcm): times with five hundredths of a second, values with an empty entry,
   * multi-valued IS and DS longer than one value's limit, and a TM and an IS of two spaces.
   */
  @Test
  public void getDicomMetadataWritesTheValuesRead() throws Exception
  {
    Document doc = doc("values.dcm");
    // Five hundredths of a second are written as three fractional digits, .050, in both the time
    // and the date-time.
    assertEquals("10:15:30.050", text(doc, "GENERAL_IMAGE", "ACQUISITION_TIME"));
    assertEquals("2024-01-02T10:15:30.050", text(doc, "GENERAL_IMAGE", "ACQUISITION_DATETIME"));
    // The empty third value is kept as an empty element rather than dropped.
    assertEquals("DERIVED|SECONDARY||OTHER|", texts(doc, "IMAGE_TYPE"));
    assertEquals("P7||P9|", texts(doc, "OTHER_PATIENT_IDS"));
    // Each IS value is kept although together they exceed one value's length limit.
    assertEquals("100000|100001|", texts(doc, "PIXEL_ASPECT_RATIO"));
    // DS values keep the digits they were written with.
    assertEquals("12.3456789|9.87654321|", texts(doc, "LOSSY_IMAGE_COMPRESSION_RATIO"));
  }

  /** code_sequence.dcm (dump2dcm): the procedure code item ends with an anatomic region sequence. */
  @Test
  public void getDicomMetadataReadsPastAnAnatomicRegionInACodeItem() throws Exception
  {
    Document doc = doc("code_sequence.dcm");
    // The procedure code item is read up to and past its nested anatomic region sequence.
    assertEquals("LOCAL", text(doc, "PROCEDURE_CODE_SEQUENCE", "CODING_SCHEME"));
    // Patient data after the sequence is still found, so parsing resumes at the right offset.
    assertEquals("Doe^Jane", text(doc, "PATIENT", "PATIENT_NAME"));
  }

  /** Data type paths that no file reaches: big-endian tags, a reused DS, a string made from a value. */
  @Test
  public void dataTypesReadBigEndianTagsAndAgain() throws Exception
  {
    // The bytes are 00 28 and 00 10, read as big-endian 2-byte numbers, then the text "A\B 1\2 3\4
    // ", read 4 bytes at a time.
    DicomDataStream s = stream("\0\u0028\0\u0010A\\B 1\\2 3\\4 ".getBytes(StandardCharsets.ISO_8859_1));
    DicomDtGnum g = new DicomDtGnum();
    g.readEBE(s, 2);
    assertEquals("0x0028", g.toXmlString());
    DicomDtEnum e = new DicomDtEnum();
    // The enum reads the next 2 bytes, 00 10, in big-endian order.
    e.readIBE(s, 2);
    assertEquals("0x0010", e.toXmlString());
    DicomDtSTR str = new DicomDtSTR("X");
    // Reads "A\B ", giving the entries A and B; index 1 is B with the padding space dropped.
    str.readILE(s, 4);
    assertEquals("B", str.toXmlString(1));
    DicomDtDS ds = new DicomDtDS();
    ds.readILE(s, 4);
    // The second read replaces the first one's values: "3\4 " leaves 2 entries, not 4, and entry 1
    // is 4.0.
    ds.readILE(s, 4);
    assertEquals(2, ds.getNumEntry());
    assertEquals("4.0", ds.toXmlString(1));
  }
}
