/*
 * Keeps a growable in-memory byte image that can be written at any position, and copies it into a
 * ByteArrayOutputStream on each flush. Writes and truncate() keep m_length as the high-water end
 * and m_lowestWritePositionPostFlush as the lowest position changed since the last flush. flush()
 * compares that lowest position with m_lastFlushedEndPosition: it either appends only the new tail
 * or resets the target and copies the whole image.
 */
package oracle.ord.media.jai.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ByteArraySeekableOutputStream extends SeekableOutputStream {
  /**
   * The buffer starts at 32 KiB and grows by doubling, or to the exact size needed if that is
   * larger.
   */
  private static final int INITIAL_BUFFER_SIZE = 32 * 1024;
  private boolean m_isClosed = false;
  private byte m_data[];
  private ByteArrayOutputStream m_baos = null;

  private int m_length = 0;

  private int m_filepointer = 0;
  /**
   * Index of the last byte already copied to m_baos; -1 means no flush has happened yet.
   */
  private int m_lastFlushedEndPosition = -1; // not flushed

  /**
   * After a flush this is set to m_length, so writes that only append stay above the last flushed
   * end.
   */
  private int m_lowestWritePositionPostFlush = 0; // lowest position written to data buffer since last flush.

  /**
   * The given stream is emptied first, because every flush treats its contents as a copy of this
   * stream's bytes.
   */
  public ByteArraySeekableOutputStream(ByteArrayOutputStream baos) throws IOException {
    super();
    if (baos == null) {
      throw new IOException("Cannoot construct ByteArraySeekableOutputStream from null ByteArrayOutputStream");
    }
    baos.reset();
    m_baos = baos;
    m_data = new byte[INITIAL_BUFFER_SIZE];
  }

  public long length() throws IOException {
    if (m_isClosed) {
      throw new IOException("The stream has been closed.");
    }
    return m_length;
  }

  public long getFilePointer() throws IOException {
    if (m_isClosed) {
      throw new IOException("The stream has been closed.");
    }
    return m_filepointer;
  }

  public void seek(long pos) throws IOException {
    if (m_isClosed) {
      throw new IOException("The stream has been closed.");
    }
    if (pos < 0) {
      throw new IOException("Attempted to seek before start of the stream.");
    }
    else if (pos >= 1L << 31) {
      throw new IOException("The pos is larger than 1073741824");
    } else {
      // Seeking past m_length is allowed; a later write there leaves a gap of zero bytes, since
      // newly grown arrays are zero-filled.
      m_filepointer = (int)pos;
    }
  }

  public void truncate(long len) throws IOException  {
    if (m_isClosed) {
      throw new IOException("The stream has been closed.");
    }
    if (len < 0) {
      throw new IOException("Attempt to truncate the stream to negative length.");
    }
    else if (len <= m_length) {
      // The cut bytes are zeroed, so a later write past the new length leaves zeros in the gap.
      java.util.Arrays.fill(m_data, (int)len, m_length, (byte)0);
      m_length = (int)len;

      // Clamping keeps the pointer inside the shortened stream.
      if (m_filepointer > m_length) {
        m_filepointer = m_length;
      }

      // Truncating below the flushed end lowers this mark, so the next flush rewrites everything
      // and drops the cut bytes from m_baos.
      if (m_filepointer < m_lowestWritePositionPostFlush) {
        m_lowestWritePositionPostFlush = m_filepointer;
      }
    } else {
      throw new IOException("The truncate len is greater than the stream length.");
    }
  }

  public void write(int b) throws IOException {
    if (m_isClosed) {
      throw new IOException("The stream has been closed.");
    }
    // Only the first m_length bytes are copied into the new array; anything beyond that is still
    // zero in the old array.
    if (m_filepointer+1 >= m_data.length) {
      byte newData[] = new byte[Math.max(m_data.length << 1, m_filepointer+1)];
      System.arraycopy(m_data, 0, newData, 0, m_length);
      m_data = newData;
    }
    if (m_filepointer < m_lowestWritePositionPostFlush) {
      m_lowestWritePositionPostFlush = m_filepointer;
    }
    m_data[m_filepointer] = (byte)b;
    m_filepointer += 1;
    if (m_filepointer > m_length) {
      m_length = m_filepointer;
    }
  }

  public void write(byte[] b) throws IOException {
    if (m_isClosed) {
      throw new IOException("The stream has been closed.");
    }
    this.write(b, 0, b.length);
  }

  public void write(byte[] b, int off, int len) throws IOException {
    if (m_isClosed) {
      throw new IOException("The stream has been closed.");
    }
    if (b == null) {
      throw new NullPointerException();
    } else if (off < 0 || off > b.length || len < 0 ||
               (off + len) > b.length) {
      throw new IndexOutOfBoundsException();
    }
    if (len == 0) {
      return;
    }
    // For example, writing 40000 bytes at position 0 into the 32768-byte buffer allocates
    // max(65536, 40000) = 65536 bytes.
    int newPointerPos = m_filepointer+len;
    if (newPointerPos > m_data.length) {
      byte newData[] = new byte[Math.max(m_data.length << 1, newPointerPos)];
      System.arraycopy(m_data, 0, newData, 0, m_length);
      m_data = newData;
    }
    if (m_filepointer < m_lowestWritePositionPostFlush) {
      m_lowestWritePositionPostFlush = m_filepointer;
    }
    System.arraycopy(b, off, m_data, m_filepointer, len);
    m_filepointer = newPointerPos;
    if (m_filepointer > m_length) {
      m_length = m_filepointer;
    }
  }

  public void flush() throws IOException {
    if (m_isClosed) {
      throw new IOException("The stream has been closed.");
    }
    // For example, if the last flush ended at index 9, then appending bytes at 10..14 copies only
    // those five bytes. If instead the caller seeks to 3 and writes, the lowest write position
    // becomes 3, which is not above 9, so the whole image is rewritten.
    if (m_lastFlushedEndPosition == -1 || m_lowestWritePositionPostFlush > m_lastFlushedEndPosition) {
      // flush from last flushed posn to new length
      m_baos.write(m_data, m_lastFlushedEndPosition+1, m_length-(m_lastFlushedEndPosition+1));
      m_lastFlushedEndPosition = m_length-1;
      m_lowestWritePositionPostFlush = m_length;
    } else {
      // data before the last flushed position was rewritten, so write whole stream to baos
      m_baos.reset();
      m_baos.write(m_data, 0, m_length);
    }
    // Both branches end with the flushed end at m_length-1 and the mark at m_length.
    m_lastFlushedEndPosition = m_length-1;
    m_lowestWritePositionPostFlush = m_length;
  }

  /**
   * m_baos is flushed into but never closed here, so the caller can still read its bytes.
   */
  public void close() throws IOException {
    if (m_isClosed) {
      return;
    }
    flush();

    m_isClosed = true;
  }

  protected void finalize() throws Throwable {
      close();
  }
}
