/*
 * Tests MMTKImageProcessor's property reading and format conversion on database LOB streams. Each
 * test encodes a small 5x3 RGB image with ImageIO. It then wraps the image in a BLOB, or writes it
 * to a temporary file for a BFILE, and checks the properties reported or the converted output. The
 * failure test covers plain Java streams, content the processor can't handle, and a BFILE whose
 * file is deleted before it is read.
 */
package oracle.ord.media.codec.mmtk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Properties;

import javax.imageio.ImageIO;

import oracle.ord.media.img.RuntimeImgException;
import oracle.ord.media.jai.io.BfileInputStream;
import oracle.ord.media.jai.io.BlobInputStream;
import oracle.ord.media.jai.io.ExtBlobOutputStream;
import oracle.sql.BFILE;
import oracle.sql.BLOB;

import org.junit.Test;

public class MMTKImageProcessorTest
{
  /**
   * Encodes a 5 by 3 image with one orange pixel at (1, 1), so tests know the expected width,
   * height and colour layout.
   */
  private static byte[] image(String format) throws IOException
  {
    BufferedImage img = new BufferedImage(5, 3, BufferedImage.TYPE_INT_RGB);
    img.setRGB(1, 1, 0xff8000);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(img, format, out);
    return out.toByteArray();
  }

  private static File file(byte[] data) throws IOException
  {
    // The temporary file is removed when the JVM exits; BFILE tests refer to it by path.
    File f = File.createTempFile("mmtk", ".img");
    f.deleteOnExit();
    Files.write(f.toPath(), data);
    return f;
  }

  @Test
  public void propertiesOfBlob() throws Exception
  {
    byte[] png = image("png");
    Properties props = MMTKImageProcessor.getProperties(new BlobInputStream(new BLOB(png)));
    assertEquals("3", props.getProperty("height"));
    assertEquals("5", props.getProperty("width"));
    // contentLength is the size of the encoded PNG bytes, not of the decoded pixels.
    assertEquals(String.valueOf(png.length), props.getProperty("contentLength"));
    assertEquals("PNGF", props.getProperty("fileFormat"));
    assertEquals("24BITRGB", props.getProperty("contentFormat"));
    // PNG stores its pixel data deflate-compressed, so this value comes from the file's content.
    assertEquals("DEFLATE", props.getProperty("compressionFormat"));
  }

  @Test
  public void processBfileIntoNewBlob() throws Exception
  {
    // A JPEG source is read through a BFILE by path and converted to PNG into an empty BLOB.
    BFILE jpeg = new BFILE(file(image("jpeg")).getPath());
    ExtBlobOutputStream out = new ExtBlobOutputStream(new BLOB());
    MMTKImageProcessor.process("fileFormat=PNGF", null, new BfileInputStream(jpeg), out);
    // BLOB offsets start at 1, so getBytes(1, length) takes the whole output.
    byte[] result = out.getBlob().getBytes(1, (int) out.getBlob().length());
    assertEquals("PNGF", MMTKImageProcessor.getProperties(
      new BlobInputStream(new BLOB(result))).getProperty("fileFormat"));
    // The conversion must keep the source width of 5.
    assertEquals(5, ImageIO.read(new ByteArrayInputStream(result)).getWidth());
  }

  /**
   * Streams other than blob and bfile, a routine that fails (text, a command it can't carry out)
   * and a failing database call.
   */
  @Test
  public void failures() throws Exception
  {
    byte[] png = image("png");
    BLOB text = new BLOB("not an image".getBytes("US-ASCII"));
    ExtBlobOutputStream out = new ExtBlobOutputStream(new BLOB());
    // A plain ByteArrayInputStream is neither a blob nor a bfile stream, and must be refused with
    // an IOException.
    expectIOException(() -> MMTKImageProcessor.getProperties(new ByteArrayInputStream(png)));
    expectIOException(() -> MMTKImageProcessor.process("fileFormat=PNGF", null,
                                                       new ByteArrayInputStream(png), out));
    // The input is valid here, but the output is a plain ByteArrayOutputStream rather than an
    // ExtBlobOutputStream.
    expectIOException(() -> MMTKImageProcessor.process("fileFormat=PNGF", null,
                                                       new BlobInputStream(new BLOB(png)),
                                                       new ByteArrayOutputStream()));
    // Text bytes in a BLOB are not an image, both for reading properties and for processing.
    expectIOException(() -> MMTKImageProcessor.getProperties(new BlobInputStream(text)));
    expectIOException(() -> MMTKImageProcessor.process("fileFormat=PNGF", null,
                                                       new BlobInputStream(text), out));
    // A command naming the format NONE is one the processor can't carry out.
    expectIOException(() -> MMTKImageProcessor.process("fileFormat=NONE", null,
                                                       new BlobInputStream(new BLOB(png)), out));

    // The BFILE is built while the file exists and the file is deleted after, so the failure only
    // surfaces when getProperties reads it. This path gives RuntimeImgException code 703 instead
    // of an IOException.
    File gone = file(png);
    BfileInputStream in = new BfileInputStream(new BFILE(gone.getPath()));
    gone.delete();
    try
    {
      MMTKImageProcessor.getProperties(in);
      fail("no exception");
    }
    catch (RuntimeImgException e)
    {
      assertEquals(703, e.getErrorCode());
    }
  }

  /**
   * Lets lambdas throw checked exceptions, which Runnable's run can't.
   */
  private interface Call
  {
    void run() throws Exception;
  }

  /**
   * Passes only if the call throws IOException; any other exception propagates and fails the test.
   */
  private static void expectIOException(Call call) throws Exception
  {
    try
    {
      call.run();
      fail("no IOException");
    }
    catch (IOException e)
    {
    }
  }
}
