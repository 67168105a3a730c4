package oracle.ord.media.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.SQLException;

import javax.imageio.ImageIO;

import host.Database;
import oracle.sql.BFILE;
import oracle.sql.BLOB;
import oracle.sql.OPAQUE;
import oracle.xdb.XMLType;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * MetaAdapter.getMetadata on small images that exiftool wrote IPTC, EXIF and XMP into
 * (src/test/resources/metadata).
 */
public class MetaAdapterTest
{
  private OPAQUE[][] m_slots = {new OPAQUE[1], new OPAQUE[1], new OPAQUE[1]};
  private String[] m_message = new String[1];

  @BeforeClass
  public static void registerSchemas() throws Exception
  {
    Database.registerSchemas();
  }

  private static byte[] resource(String name) throws Exception
  {
    InputStream in = MetaAdapterTest.class.getResourceAsStream("/metadata/" + name);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    in.transferTo(out);
    return out.toByteArray();
  }

  private int read(byte[] image, String type)
  {
    return MetaAdapter.getMetadata(new BLOB(image), type, m_slots[0], m_slots[1], m_slots[2],
                                   m_message);
  }

  private String slot(int i) throws SQLException
  {
    return m_slots[i][0] == null ? null : XMLType.createXML(m_slots[i][0]).getStringVal();
  }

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
    assertNull(slot(1));

    assertEquals(0, read(resource("meta.jp2"), "XMP"));
    assertContains(slot(0), "<xmpMetadata", "XMP title</rdf:li>");
  }

  @Test
  public void onlyTheRequestedTypeIsRead() throws Exception
  {
    assertEquals(0, read(resource("meta.jpg"), "exif"));
    assertContains(slot(0), "<exifMetadata");
    assertNull(slot(1));

    // GIF holds XMP only
    assertEquals(0, read(resource("meta.gif"), "IPTC-IIM"));
    assertNull(slot(0));
  }

  @Test
  public void aDocumentItsSchemaRefusesIsLeftOut() throws Exception
  {
    XMLType.registerSchema(MetaHandler.xmpNS, MetaHandler.class.getResource("iptc.xsd"));
    try
    {
      assertEquals(0, read(resource("meta.gif"), "XMP"));
      assertNull(slot(0));
    }
    finally
    {
      Database.registerSchemas();
    }
  }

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
    byte[] xmp = "http://ns.adobe.com/xap/1.0/\0<x:xmpmeta".getBytes("US-ASCII");
    ByteArrayOutputStream broken = new ByteArrayOutputStream();
    broken.write(jpeg, 0, 2);
    broken.write(new byte[] {(byte) 0xff, (byte) 0xe1, 0, (byte) (xmp.length + 2)});
    broken.write(xmp);
    broken.write(jpeg, 2, jpeg.length - 2);
    assertEquals(208, read(broken.toByteArray(), "XMP"));
  }
}
