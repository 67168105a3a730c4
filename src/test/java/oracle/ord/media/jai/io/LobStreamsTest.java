/*
 * Exercises this package's seekable LOB streams over oracle.sql BLOB and BFILE objects built from
 * byte arrays and a temporary file, and checks three seekable output streams and a segmented input
 * stream. readAround works through a 7-byte buffer, so most moves cross a buffer boundary. data()
 * makes each byte equal its offset, so every value read also tells where the stream was.
 */
package oracle.ord.media.jai.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.media.jai.codec.SeekableStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Blob;

import oracle.sql.BFILE;
import oracle.sql.BLOB;

import org.junit.Test;

public class LobStreamsTest
{
  private static byte[] data()
  {
    byte[] b = new byte[100];
    for (int i = 0; i < b.length; i++)
      b[i] = (byte) i;
    return b;
  }

  /** Reads, skips, seeks both ways and resets across a 7-byte buffer window. */
  private static void readAround(SeekableStream in) throws IOException
  {
    assertEquals(0, in.read());
    byte[] b = new byte[10];
    assertEquals(10, in.read(b));
    assertEquals(10, b[9]);
    // After 1 + 10 bytes the position is 11, so skipping 20 leads to 31.
    assertEquals(20, in.skip(20));
    assertEquals(31, in.getFilePointer());
    in.mark(0);
    assertEquals(31, in.read());
    in.seek(90);
    assertEquals(90, in.read());
    in.seek(3);
    assertEquals(3, in.read());
    in.reset();
    assertEquals(31, in.read());
    // Only bytes 32 to 99 are left, so a skip of 1000 returns 68 and the next read gives -1.
    assertEquals(68, in.skip(1000));
    assertEquals(-1, in.read());
  }

  @Test
  public void blobInputStreamReadsSeeksAndResets() throws Exception
  {
    readAround(new BlobInputStream(new BLOB(data()), 7));
  }

  @Test
  public void bfileInputStreamReadsSeeksAndResets() throws Exception
  {
    File f = File.createTempFile("bfile", ".bin");
    f.deleteOnExit();
    Files.write(f.toPath(), data());
    BFILE bfile = new BFILE(f.getPath());
    BfileInputStream in = new BfileInputStream(bfile, 7);
    readAround(in);
    in.close();
    // Closing the stream must also close the BFILE it opened.
    assertTrue(!bfile.isFileOpen());
  }

  @Test
  public void missingBfileIsRefused() throws Exception
  {
    try
    {
      // The constructor checks that the file exists, so a missing file fails here before any read.
      new BfileInputStream(new BFILE("/nonexistent/image.jpg"));
      fail();
    }
    catch (IOException e)
    {
      assertTrue(e.getMessage().contains("does not exist"));
    }
  }

  @Test
  public void extBlobOutputStreamOverwritesAfterSeekingBack() throws Exception
  {
    BLOB blob = new BLOB("old contents that get truncated".getBytes());
    ExtBlobOutputStream out = new ExtBlobOutputStream(blob, 4);
    out.write("abcdefghij".getBytes());
    // Seeking back and writing overwrites byte 2. The old BLOB text is longer than 11 bytes, yet
    // none of it survives past byte 11.
    out.seek(2);
    out.write('X');
    out.seek(out.length());
    out.write('k');
    Blob result = out.getBlob();
    assertArrayEquals("abXdefghijk".getBytes(), result.getBytes(1, (int) result.length()));
  }

  /** Each output stream keeps the bytes before the truncation, and no byte after it. */
  @Test
  public void outputStreamsKeepWhatTruncateLeaves() throws Exception
  {
    BLOB blob = new BLOB();
    BlobOutputStream out = new BlobOutputStream(blob, 64);
    out.write("abcdefghij".getBytes());
    // Bytes from 4 on are dropped, so the next write lands at offset 4.
    out.truncate(4);
    out.write('X');
    out.close();
    assertArrayEquals("abcdX".getBytes(), blob.getBytes(1, (int) blob.length()));

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    MemoryCacheSeekableOutputStream cache = new MemoryCacheSeekableOutputStream(baos);
    cache.write("abcdefghij".getBytes());
    cache.truncate(4);
    cache.write('X');
    cache.close();
    assertArrayEquals("abcdX".getBytes(), baos.toByteArray());

    ByteArraySeekableOutputStream bytes = new ByteArraySeekableOutputStream(baos);
    bytes.write("abcdefghij".getBytes());
    bytes.truncate(4);
    // Seeking past the end after the truncate leaves a gap of zero bytes at 4 and 5. baos still
    // holds the earlier "abcdX", and the assertion needs that to be replaced, not appended to.
    bytes.seek(6);
    bytes.write('X');
    bytes.close();
    assertArrayEquals("abcd\0\0X".getBytes(), baos.toByteArray());
  }

  /** A segment that runs past the end of the stream under it gives the bytes there, then -1. */
  @Test
  public void segmentedStreamStopsWhereItsStreamEnds() throws Exception
  {
    OracleSegmentedSeekableStream in = new OracleSegmentedSeekableStream
      (new BlobInputStream(new BLOB(data()), 7), new long[] {90, 0}, new int[] {20, 5});
    byte[] b = new byte[25];
    assertEquals(10, in.read(b));
    assertEquals(99, b[9]);
    assertEquals(-1, in.read());
    assertEquals(-1, in.read(b));
    // The file pointer counts positions within the segments, not in the BLOB, so it stays at 10.
    assertEquals(10, in.getFilePointer());
  }
}
