/*
 * Tests TIFFFastPageSelector.selectPage, which copies one page of a multipage TIFF to an output
 * stream, where ImageIO can read it as a TIFF of its own. Each page is a solid colour written by
 * the ImageIO TIFF writer, so a single pixel shows which page was copied. Two tests patch bytes of
 * the IFDs in place to build an entry of unknown type and old-JPEG compression.
 */
package oracle.ord.media.jai.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.media.jai.codec.ByteArraySeekableStream;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import oracle.ord.media.img.RuntimeImgException;

import org.junit.Test;

public class TIFFFastPageSelectorTest
{
  private static final Color[] PAGES = {Color.RED, Color.GREEN, Color.BLUE};

  /** A three-page 8x6 TIFF, one colour a page; compression null writes it uncompressed. */
  private static byte[] threePages(String compression) throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ImageWriter writer = (ImageWriter) ImageIO.getImageWritersByFormatName("tiff").next();
    ImageOutputStream out = ImageIO.createImageOutputStream(bytes);
    writer.setOutput(out);
    ImageWriteParam param = writer.getDefaultWriteParam();
    if (compression != null)
    {
      param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
      param.setCompressionType(compression);
    }
    // Writing a sequence stores the three images as three IFDs chained in one file.
    writer.prepareWriteSequence(null);
    for (int i = 0; i < PAGES.length; i++)
    {
      BufferedImage page = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
      Graphics g = page.getGraphics();
      g.setColor(PAGES[i]);
      g.fillRect(0, 0, 8, 6);
      writer.writeToSequence(new IIOImage(page, null, null), param);
    }
    writer.endWriteSequence();
    out.close();
    return bytes.toByteArray();
  }

  private static BufferedImage select(byte[] tiff, int page) throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    TIFFFastPageSelector.selectPage(new ByteArraySeekableStream(tiff), out, page);
    return ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
  }

  @Test
  public void selectPageWritesTheChosenPageAlone() throws Exception
  {
    byte[] tiff = threePages(null);
    for (int i = 0; i < PAGES.length; i++)
    {
      BufferedImage page = select(tiff, i);
      assertEquals(8, page.getWidth());
      assertEquals(PAGES[i].getRGB(), page.getRGB(3, 2));
    }
  }

  /** An entry of a type that TIFFSimpleTag doesn't know (13, IFD) is left out of the page. */
  @Test
  public void entriesOfAnUnknownTypeAreLeftOut() throws Exception
  {
    // page 1's last big-endian entry, ResolutionUnit (296, SHORT), given type 13
    byte[] tiff = threePages(null);
    ByteBuffer b = ByteBuffer.wrap(tiff);
    // getInt(4) is the first IFD's offset. After its 2-byte count and 12-byte entries comes the
    // offset of the next IFD, page 1.
    int ifd = b.getInt(b.getInt(4) + 2 + 12 * b.getShort(b.getInt(4)));
    // Points at the last 12-byte entry of page 1's IFD.
    int last = ifd + 2 + 12 * (b.getShort(ifd) - 1);
    assertEquals(296, b.getShort(last));
    // Bytes 2 and 3 of an entry hold its type.
    b.putShort(last + 2, (short) 13);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    TIFFFastPageSelector.selectPage(new ByteArraySeekableStream(tiff), out, 1);
    // The selected page's IFD is read at offset 8, right after the header, and its count must be
    // one less because of the dropped entry.
    assertEquals(b.getShort(ifd) - 1, ByteBuffer.wrap(out.toByteArray()).getShort(8));
    BufferedImage page = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
    assertEquals(8, page.getWidth());
    // BitsPerSample (8, 8, 8), read from where the entry points
    assertEquals(24, page.getColorModel().getPixelSize());
    assertEquals(Color.GREEN.getRGB(), page.getRGB(3, 2));
  }

  @Test
  public void compressedStripsAreCopiedAndOldJPEGAndMissingPagesRefused() throws Exception
  {
    byte[] lzw = threePages("LZW");
    assertEquals(Color.GREEN.getRGB(), select(lzw, 1).getRGB(3, 2));
    try
    {
      // Pages are numbered from 0, so page 3 of three is missing and gives code 731.
      select(lzw, 3);
      fail();
    }
    catch (RuntimeImgException e)
    {
      assertEquals(731, e.getErrorCode());
    }

    // the big-endian Compression entry (tag 259, SHORT, count 1, value 1) set to 6, old JPEG
    byte[] tiff = threePages(null);
    byte[] entry = {1, 3, 0, 3, 0, 0, 0, 1, 0, 1};
    for (int i = 0; i + entry.length <= tiff.length; i++)
    {
      int j = 0;
      while (j < entry.length && tiff[i + j] == entry[j])
        j++;
      if (j == entry.length)
        tiff[i + 9] = 6;
    }
    try
    {
      select(tiff, 0);
      fail();
    }
    catch (RuntimeImgException e)
    {
      // Old-JPEG compression is refused with code 705.
      assertEquals(705, e.getErrorCode());
    }
  }
}
