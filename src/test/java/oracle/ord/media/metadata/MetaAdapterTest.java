/*
 * Calls MetaAdapter.getMetadata and putMetadata with images wrapped in BLOB or BFILE objects, and
 * with one-element arrays as out parameters. Reads go through read, which fills m_slots, and slot
 * turns each filled slot back into XML text. The assertions expect the documents that were found
 * to sit in the leading slots, in IPTC, EXIF, XMP order, with absent kinds skipped. Writes go
 * through put, which hands putMetadata a fresh BLOB in m_out, and output reads that BLOB back, so
 * one write's result can be fed to read or to another put. Return codes are compared as plain
 * numbers, with 0 for success.
 */
package oracle.ord.media.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;

import host.Database;
import oracle.sql.BFILE;
import oracle.sql.BLOB;
import oracle.sql.OPAQUE;
import oracle.xdb.XMLType;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * MetaAdapter.getMetadata on small images that exiftool wrote IPTC, EXIF and XMP into
 * (src/test/resources/metadata), and MetaAdapter.putMetadata writing XMP into images.
 */
public class MetaAdapterTest
{
  /**
   * Three out parameters, one per document; getMetadata stores into element 0 of each. JUnit 4
   * makes a new instance for every test, so the slots start null in each test but carry over
   * between reads within one test.
   */
  private OPAQUE[][] m_slots = {new OPAQUE[1], new OPAQUE[1], new OPAQUE[1]};
  /**
   * Out parameter for getMetadata's and putMetadata's message text; no test asserts on it.
   */
  private String[] m_message = new String[1];

  /**
   * Runs once, before any test in the class, so the schemas that XMLType validates the documents
   * against are in place for every test.
   */
  @BeforeClass
  public static void registerSchemas() throws Exception
  {
    Database.registerSchemas();
  }

  /**
   * Loads a file from the metadata folder on the test classpath. A missing resource gives a null
   * stream and so a NullPointerException at transferTo.
   */
  private static byte[] resource(String name) throws Exception
  {
    InputStream in = MetaAdapterTest.class.getResourceAsStream("/metadata/" + name);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    in.transferTo(out);
    return out.toByteArray();
  }

  /**
   * Returns getMetadata's code; the documents land in m_slots and the message in m_message.
   */
  private int read(byte[] image, String type)
  {
    return MetaAdapter.getMetadata(new BLOB(image), type, m_slots[0], m_slots[1], m_slots[2],
                                   m_message);
  }

  /**
   * Gives null when getMetadata left the slot empty, and otherwise the document serialised through
   * XMLType.
   */
  private String slot(int i) throws SQLException
  {
    return m_slots[i][0] == null ? null : XMLType.createXML(m_slots[i][0]).getStringVal();
  }

  /**
   * The failure message names the missing part and the whole text, so a failing test shows what
   * was produced.
   */
  private static void assertContains(String text, String... parts)
  {
    for (String part : parts)
      assertTrue(part + " not in " + text, text.contains(part));
  }

  @Test
  public void jpegGivesIptcExifAndXmp() throws Exception
  {
    assertEquals(0, read(resource("meta.jpg"), "ALL"));
    assertContains(slot(0), "<iptcMetadata xmlns=\"http://xmlns.oracle.com/ord/meta/iptc\"",
                   "<objectName>Sunset</objectName>", "<keyword>beach</keyword>",
                   "<keyword>sea</keyword>", "<author>Jane Doe</author>", "<city>Lisbon</city>");
    // big-endian Exif block
    assertContains(slot(1), "<Make tag=\"271\">TestCam</Make>",
                   "<ExposureTime tag=\"33434\">0.004</ExposureTime>");
    assertContains(slot(2), "<xmpMetadata xmlns=\"http://xmlns.oracle.com/ord/meta/xmp\"",
                   "<rdf:RDF", "XMP title</rdf:li>");
  }

  @Test
  public void tiffBfileGivesIptcExifAndXmp() throws Exception
  {
    // BFILE takes a file path, so the TIFF is copied to a temporary file; deleteOnExit removes it
    // when the JVM ends.
    File file = File.createTempFile("meta", ".tif");
    file.deleteOnExit();
    Files.write(file.toPath(), resource("meta.tif"));
    int code = MetaAdapter.getMetadata(new BFILE(file.getPath()), "ALL",
                                       m_slots[0], m_slots[1], m_slots[2], m_message);
    assertEquals(0, code);
    // IPTC from tag 33723 (LONG values), little-endian directories
    assertContains(slot(0), "<objectName>Sunset</objectName>", "<author>Jane Doe</author>");
    assertContains(slot(1), "<Make tag=\"271\">TestCam</Make>",
                   "<ExposureTime tag=\"33434\">0.004</ExposureTime>");
    assertContains(slot(2), "XMP title</rdf:li>");
  }

  @Test
  public void gifAndJp2GiveXmp() throws Exception
  {
    assertEquals(0, read(resource("meta.gif"), "ALL"));
    assertContains(slot(0), "<xmpMetadata", "XMP title</rdf:li>");
    // GIF carries no Exif, so only slot 0 is filled, and with the XMP document rather than an IPTC
    // one.
    assertNull(slot(1));

    // Reuses slot 0, which the GIF read had filled; this passes only because the JP2 read stores
    // its own document there.
    assertEquals(0, read(resource("meta.jp2"), "XMP"));
    assertContains(slot(0), "<xmpMetadata", "XMP title</rdf:li>");
  }

  @Test
  public void exifFlashTextsSubSecondsAndABadInteropField() throws Exception
  {
    // exiftool wrote the same Exif 2.21 fields into both, little- and big-endian
    for (String name : new String[] {"exif-ii.jpg", "exif-mm.jpg"})
    {
      // The file name is the assertion message, so a failure shows which byte order broke.
      assertEquals(name, 0, read(resource(name), "EXIF"));
      // Flash 0x19
      assertContains(slot(0), "<Fired>Yes</Fired>", "<Return>No strobe return function</Return>",
                     "<Mode>Auto</Mode>", "<Function>Yes</Function>",
                     "<RedEyeReduction>No</RedEyeReduction>",
                     // UNICODE: 16-bit characters in the byte order of the header
                     "<UserComment tag=\"37510\">Grüße ☺</UserComment>",
                     "<SubSecTimeOriginal tag=\"37521\">05</SubSecTimeOriginal>",
                     "<GPSProcessingMethod tag=\"27\">GPS</GPSProcessingMethod>",
                     "<GPSAreaInformation tag=\"28\">Baixa ☺</GPSAreaInformation>",
                     "<InteroperabilityIndex tag=\"1\">R98</InteroperabilityIndex>");
    }

    // InteroperabilityIndex stored as UNDEFINED instead of ASCII: only that field is left out
    byte[] image = resource("exif-ii.jpg");
    // TIFF directory entries are 12 bytes: tag (2), type (2), count (4) and value (4). R98 and its
    // terminating zero fit in the value field, 8 bytes into the entry, so the match minus 6 is the
    // type field. In this little-endian file the type's low byte comes first, and writing 7 there
    // turns type 2 (ASCII) into 7 (UNDEFINED). ISO-8859-1 maps each byte to one char, so the
    // string index equals the byte index.
    image[new String(image, "ISO-8859-1").indexOf("R98") - 6] = 7;
    assertEquals(0, read(image, "EXIF"));
    assertContains(slot(0), "<Make tag=\"271\">TestCamera</Make>", "<Fired>Yes</Fired>");
    // The rest of the Exif document is still produced (code 0, Make and Flash present); only the
    // entry with the wrong type is gone.
    assertTrue(!slot(0).contains("InteroperabilityIndex"));
  }

  @Test
  public void eachBylineAndLocationCodeGetsItsOwnTitleAndName() throws Exception
  {
    // exiftool writes all bylines, then all titles (codes, then names); the third byline has none
    assertEquals(0, read(resource("bylines.jpg"), "IPTC-IIM"));
    // Whitespace is stripped before matching, so indentation between elements does not matter;
    // this is why the names read JaneDoe and JohnRoe. Each pair checks that a code or a byline is
    // followed directly by its own name or title.
    assertContains(slot(0).replaceAll("\\s", ""),
                   "<code>PRT</code><name>Portugal</name>", "<code>ESP</code><name>Spain</name>",
                   "<author>JaneDoe</author><authorTitle>Photographer</authorTitle>",
                   "<author>JohnRoe</author><authorTitle>Editor</authorTitle>",
                   "<author>MaxPoe</author></byline>");
  }

  @Test
  public void onlyTheRequestedTypeIsRead() throws Exception
  {
    // The type is given in lower case and still accepted.
    assertEquals(0, read(resource("meta.jpg"), "exif"));
    assertContains(slot(0), "<exifMetadata");
    // With a single type requested, only slot 0 is used.
    assertNull(slot(1));

    // GIF holds XMP only
    assertEquals(0, read(resource("meta.gif"), "IPTC-IIM"));
    // Slot 0 still held the Exif document from the read above, so this passes only if getMetadata
    // clears a slot when nothing of the requested kind is found.
    assertNull(slot(0));
  }

  @Test
  public void aDocumentItsSchemaRefusesIsLeftOut() throws Exception
  {
    // Registers the IPTC schema under the XMP namespace, so the XMP document no longer validates.
    // The read still returns 0, but it leaves the slot empty.
    XMLType.registerSchema(MetaHandler.xmpNS, MetaHandler.class.getResource("iptc.xsd"));
    try
    {
      assertEquals(0, read(resource("meta.gif"), "XMP"));
      assertNull(slot(0));
    }
    finally
    {
      // The class setup does not run again, so re-registering here is what puts the XMP schema
      // back for the tests that follow.
      Database.registerSchemas();
    }
  }

  /**
   * Encodes a 4 by 4 black RGB image with ImageIO's own writer for the format, which gives an
   * input without any metadata.
   */
  private static byte[] write(String format) throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), format, out);
    return out.toByteArray();
  }

  @Test
  public void errorCodes() throws Exception
  {
    // a recognised format without a handler
    assertEquals(0, read(write("png"), "ALL"));
    assertNull(slot(0));

    assertEquals(210, read(new byte[0], "ALL"));
    assertEquals(705, read("just some text\n".getBytes("US-ASCII"), "ALL"));

    // an XMP segment that is not well-formed XML
    byte[] jpeg = write("jpeg");
    // The XMP namespace header with its zero byte is 29 bytes, followed by 10 characters of an
    // unclosed element: 39 bytes in all.
    byte[] xmp = "http://ns.adobe.com/xap/1.0/\0<x:xmpmeta".getBytes("US-ASCII");
    ByteArrayOutputStream broken = new ByteArrayOutputStream();
    // Copies only the SOI marker, the first two bytes, so the new segment comes right after it and
    // ahead of ImageIO's segments.
    broken.write(jpeg, 0, 2);
    // The APP1 marker, then the segment length, big-endian and counting its own two bytes: 39 + 2
    // = 41. The high byte is written as 0, which holds only while that sum stays below 256.
    broken.write(new byte[] {(byte) 0xff, (byte) 0xe1, 0, (byte) (xmp.length + 2)});
    broken.write(xmp);
    broken.write(jpeg, 2, jpeg.length - 2);
    assertEquals(208, read(broken.toByteArray(), "XMP"));
  }

  /**
   * The title text TITLE is replaced per test to tell successive writes apart.
   */
  private static final String XMP_DOC =
    "<xmpMetadata xmlns=\"http://xmlns.oracle.com/ord/meta/xmp\""
    + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
    + "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">"
    + "<rdf:Description rdf:about=\"\"><dc:title><rdf:Alt>"
    + "<rdf:li xml:lang=\"x-default\">TITLE</rdf:li></rdf:Alt></dc:title>"
    + "</rdf:Description></rdf:RDF></xmpMetadata>";

  /**
   * putMetadata's out parameter; put replaces its BLOB before every call.
   */
  private Blob[] m_out = new Blob[1];

  private int put(byte[] image, String xml, String type, String encoding) throws Exception
  {
    m_out[0] = new BLOB();
    return MetaAdapter.putMetadata(new BLOB(image), m_out, XMLType.createXML(null, xml), type,
                                   encoding, m_message);
  }

  /**
   * Blob positions start at 1, so this reads the whole result.
   */
  private byte[] output() throws Exception
  {
    return m_out[0].getBytes(1, (int) m_out[0].length());
  }

  /**
   * All samples of the decoded image, row by row; equal arrays show that a metadata write left the
   * image data unchanged.
   */
  private static int[] pixels(byte[] image) throws Exception
  {
    BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(image));
    return decoded.getData().getPixels(0, 0, decoded.getWidth(), decoded.getHeight(),
                                       (int[]) null);
  }

  /**
   * Latin-1 maps each byte to one char. The search resumes one char after each match, so
   * overlapping matches count: "aa" in "aaa" gives 2.
   */
  private static int count(byte[] data, String part) throws Exception
  {
    String text = new String(data, "ISO-8859-1");
    int n = 0;
    for (int at = text.indexOf(part); at >= 0; at = text.indexOf(part, at + 1))
      n++;
    return n;
  }

  @Test
  public void xmpIsWrittenIntoEachFormatAndReadBack() throws Exception
  {
    byte[] gif87a = write("gif");
    // Overwrites the 6-byte signature of ImageIO's GIF89a output. The test then expects the result
    // raised to GIF89a, the GIF version that has extension blocks.
    System.arraycopy("GIF87a".getBytes("US-ASCII"), 0, gif87a, 0, 6);
    // meta.tif's Exif directory does not survive the rewrite intact, so the TIFF is ImageIO's
    byte[][] images = {resource("meta.jpg"), write("tiff"), resource("meta.gif"), gif87a,
                       resource("meta.jp2")};
    for (byte[] image : images)
    {
      // the second write replaces the first's packet (and the first exiftool's)
      assertEquals(0, put(image, XMP_DOC.replace("TITLE", "First"), "XMP", "UTF-8"));
      // output() is evaluated as an argument before put replaces m_out[0], so this second write
      // reads the first write's result.
      assertEquals(0, put(output(), XMP_DOC.replace("TITLE", "Second"), "XMP", "UTF-8"));
      byte[] written = output();
      // One packet and one packet header after two writes means each write replaced the old packet
      // rather than adding another.
      assertEquals(1, count(written, "<x:xmpmeta"));
      assertEquals(1, count(written, "<?xpacket begin="));
      // A reference comparison, which picks out the array built above.
      if (image == gif87a)
        assertEquals("GIF89a", new String(written, 0, 6, "US-ASCII"));
      assertTrue(Arrays.equals(pixels(image), pixels(written)));

      assertEquals(0, read(written, "XMP"));
      assertContains(slot(0), "<rdf:li xml:lang=\"x-default\">Second</rdf:li>");
    }

    // a BFILE input, exiftool's packet replaced
    File file = File.createTempFile("meta", ".tif");
    file.deleteOnExit();
    Files.write(file.toPath(), resource("meta.tif"));
    m_out[0] = new BLOB();
    assertEquals(0, MetaAdapter.putMetadata(new BFILE(file.getPath()), m_out,
                                            XMLType.createXML(null, XMP_DOC), "XMP", "UTF-8",
                                            m_message));
    assertEquals(0, read(output(), "XMP"));
    // XMP_DOC is used unreplaced here, so the title read back is TITLE itself.
    assertContains(slot(0), ">TITLE</rdf:li>");
  }

  @Test
  public void tiffStripCountsOfTypeShortAreCopied() throws Exception
  {
    // written by pnmtotiff: LONG strip offsets, SHORT strip counts (3 strips: stored apart from
    // the entry; 2 strips: in the entry itself)
    for (String name : new String[] {"strips3.tif", "strips2.tif"})
    {
      byte[] image = resource(name);
      assertEquals(name, 0, put(image, XMP_DOC, "XMP", "UTF-8"));
      // The name is the assertion message, so a failure shows which strip layout broke.
      assertTrue(name, Arrays.equals(pixels(image), pixels(output())));
      // ImageIO does not need the counts of uncompressed strips, so they are compared as well
      assertTrue(name, Arrays.equals(stripByteCounts(image), stripByteCounts(output())));
    }
  }

  /**
   * Reads tag 279, the TIFF StripByteCounts field, through the first TIFF reader ImageIO offers.
   * getAsLong widens SHORT and LONG values alike, so the comparison does not depend on the stored
   * type.
   */
  private static long[] stripByteCounts(byte[] tiff) throws Exception
  {
    ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
    reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(tiff)));
    TIFFField counts = TIFFDirectory.createFromMetadata(reader.getImageMetadata(0))
                                    .getTIFFField(279);
    long[] values = new long[counts.getCount()];
    for (int i = 0; i < values.length; i++)
      values[i] = counts.getAsLong(i);
    return values;
  }

  @Test
  public void putErrorCodes() throws Exception
  {
    byte[] jpeg = resource("meta.jpg");
    // Each call below changes one input of an otherwise valid write, so each code belongs to that
    // one input: EXIF and NONE as the type, XML without RDF, XML that is not well formed, PNG, an
    // unknown charset, and UTF-16 for GIF.
    assertEquals(201, put(jpeg, XMP_DOC, "EXIF", "UTF-8"));
    assertEquals(211, put(jpeg, XMP_DOC, "NONE", "UTF-8"));
    assertEquals(213, put(jpeg, "<xmpMetadata><title>no RDF</title></xmpMetadata>", "XMP",
                          "UTF-8"));
    assertEquals(203, put(jpeg, "<xmpMetadata><rdf:RDF", "XMP", "UTF-8"));
    assertEquals(206, put(write("png"), XMP_DOC, "XMP", "UTF-8"));
    assertEquals(212, put(jpeg, XMP_DOC, "XMP", "NO-SUCH-CHARSET"));
    // GIF packets are UTF-8 only
    assertEquals(202, put(resource("meta.gif"), XMP_DOC, "XMP", "UTF-16"));

    // a JPEG APP1 segment holds at most 65502 bytes of packet; TIFF has no such limit
    char[] filler = new char[70000];
    Arrays.fill(filler, 'x');
    String big = XMP_DOC.replace("TITLE", new String(filler));
    assertEquals(204, put(jpeg, big, "XMP", "UTF-8"));
    assertEquals(0, put(resource("meta.tif"), big, "XMP", "UTF-8"));
  }
}
