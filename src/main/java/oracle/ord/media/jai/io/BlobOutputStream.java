/*
 * Buffers bytes written to a JDBC Blob and sends them with Blob.setBytes when the buffer fills, on
 * a seek outside the written part of the buffer, and on truncate, flush and close. The stream
 * keeps zero-based positions, while Blob offsets are one-based, so each setBytes call adds one.
 * The file pointer is m_bufferStartPos plus m_bufferPos. m_bufferTop remembers how far the buffer
 * was filled before a backward seek inside it, and m_highWater is the length the stream reports.
 * The Blob is emptied on construction, and most calls made after close throw IOException.
 */
package oracle.ord.media.jai.io;

import java.io.IOException;
import java.sql.Blob;
import java.sql.SQLException;

import oracle.sql.BLOB;

public class BlobOutputStream extends SeekableOutputStream
{
  static final int INVALID=0;
  static final int OPEN=1;
  static final int CLOSED=2;

  private static final int DEFAULT_BUFFER_SIZE=32*1024;

  Blob  m_lob;
  int   m_state=INVALID;

  byte[] m_buffer;
  int    m_bufferSize;
  long   m_bufferStartPos=0; //0 = start of lob
  int    m_bufferPos=0;      //0 = start of buffer
  /**
   * Highest fill of the buffer, kept when a seek moves m_bufferPos back so that flushBuffer still
   * writes every buffered byte.
   */
  int    m_bufferTop=0;
  /**
   * Largest zero-based end position written so far; length() returns it without asking the Blob.
   */
  long   m_highWater=0;

  String m_dbErrorMsg = null;

  public BlobOutputStream(Blob blob)
    throws IOException, SQLException
  {
    // The chunk size comes from the Oracle BLOB, else the default is used; an SQLException from
    // getChunkSize reaches the caller.
    this(blob, blob instanceof BLOB ? ((BLOB) blob).getChunkSize() 
         : DEFAULT_BUFFER_SIZE);
  }

  public BlobOutputStream(BLOB lob)
    throws IOException, SQLException
  {
    // A null lob picks the default size here and is then rejected by the null check in the
    // delegated constructor.
    this(lob, (lob == null ? DEFAULT_BUFFER_SIZE : lob.getBufferSize()));
  }

  public BlobOutputStream(Blob blob, int chunkSize)
    throws IOException, SQLException
  {
    if (chunkSize < 1) {
      throw new IOException("Non-positive chunkSize specified for BlobOutputStream");
    }
    if (null==blob) {
      throw new IOException("Null blob passed specified for BlobOutputStream");
    }

    // Existing content is cut away so the written bytes form the whole Blob, which matches
    // m_highWater starting at zero.
    blob.truncate(0);
    m_lob = blob;
    m_bufferSize = chunkSize;
    m_buffer = new byte[m_bufferSize];

    m_state = OPEN;
  }

  /*
   * @returns The length of the Blob.  The stream must be open when calling
   * this method.
   */
  public long length()
           throws IOException
  {
    if (OPEN != m_state) {
      throw new IOException("Attempted to get length() of closed Blob stream");
    }

    return m_highWater;
  }

  public long getFilePointer()
           throws IOException
  {
    if (OPEN != m_state) {
      throw new IOException("Attempted to getFilePointer() of closed BlobOutputStream");
    }

    return m_bufferStartPos+m_bufferPos;
  }

  public void seek(long pos)
           throws IOException
  {
    if (OPEN  != m_state) {
      throw new IOException("Attempted to seek() closed Blob stream");
    }

    if (pos < 0) {
      throw new IOException("Attempted to seek before start of Blob stream");
    }

    // Only positions already written in this buffer count as inside it. Example: with start 100
    // and pos 10, seek(105) sets pos 5 and top 10, while a later seek(108) flushes the ten bytes
    // and restarts the buffer at 108.
    if (pos >= m_bufferStartPos &&
        pos < m_bufferStartPos+m_bufferPos) {
      //seek within existing buffer window
      if (m_bufferPos > m_bufferTop) {
        m_bufferTop = m_bufferPos;
      }
      m_bufferPos = (int)(pos-m_bufferStartPos);
    }
    else {
      //seek outside existing buffer window
      flushBuffer();
      m_bufferStartPos = pos;
      m_bufferPos = 0;
      m_bufferTop = 0;
    }
  }

  public void truncate(long size)
           throws IOException
  {
    if (OPEN  != m_state) {
      throw new IOException("Attempted to truncate() closed Blob stream");
    }

    if (size < 0) {
      throw new IOException("Attempted to truncate before start of Blob stream");
    }

    try {
      // The buffered bytes go out first, so the Blob is cut with them in place.
      flushBuffer();
      m_lob.truncate(size);
      // Writing resumes at the cut point with an empty buffer.
      m_bufferStartPos = size;
      m_bufferPos = 0;
      m_bufferTop = 0;
      m_highWater = size;
    }
    catch (SQLException e) {
      setDBErrorMessage(e);
      throw new IOException(e.getMessage());
    }
  }

  public void write(int b)
           throws IOException
  {
    if (OPEN != m_state) {
      throw new IOException("Attempted to write() closed Blob stream");
    }

    // A full buffer is sent out before storing, so the index stays below m_bufferSize.
    if (m_bufferPos >= m_bufferSize) {
      flushBuffer();
    }

    m_buffer[m_bufferPos++] = (byte) b;

    if (m_bufferStartPos+m_bufferPos > m_highWater) {
      m_highWater = m_bufferStartPos+m_bufferPos;
    }
  }

  public void write(byte b[])
           throws IOException
  {
    write(b, 0, b.length);
  }

  public void write(byte b[],
                    int  off,
                    int  len)
           throws IOException
  {
    if (null==b) {
      throw new NullPointerException("Null array reference passed to Blob stream write");
    }

    if (OPEN != m_state) {
      throw new IOException("Attempted to write() closed Blob stream");
    }

    if (off < 0) {
      throw new IndexOutOfBoundsException("Attempted Blob stream write with negative buffer offset");
    }

    if (len < 0) {
      throw new IndexOutOfBoundsException("Attempted Blob stream write with negative buffer length");
    }

    if (off+len > b.length) {
      throw new IndexOutOfBoundsException("Attempted Blob stream write would overrun buffer");
    }

    if (0 == len) {
      return;
    }

    if (m_bufferPos >= m_bufferSize) {
      flushBuffer();
    }

    int maxLen = off+len;
    int numwrit = off;

    // Example with size 4, pos 3 and len 6: copies 1 byte and flushes, copies 4 and flushes, then
    // copies the last 1, leaving pos at 1.
    do { 
      int numToWrite = (maxLen-numwrit);
      if (numToWrite > (m_bufferSize-m_bufferPos)) {
        numToWrite = (m_bufferSize-m_bufferPos);
      }

      System.arraycopy(b, numwrit, m_buffer, m_bufferPos, numToWrite);
      numwrit += numToWrite;
      m_bufferPos += numToWrite;

      if (m_bufferPos >= m_bufferSize) {
        flushBuffer();
      }
    } while (numwrit<maxLen);

    if (m_bufferStartPos+m_bufferPos > m_highWater) {
      m_highWater = m_bufferStartPos+m_bufferPos;
    }
  }

  /**
   * Flushes the buffer out to the Blob.
   */
  public void flush()
           throws IOException
  {
    if (OPEN != m_state) {
      throw new IOException("Attempted to flush a closed Blob stream");
    }
    flushBuffer();
  }

  public void close()
           throws IOException
  {
    // A second close does nothing, and a failing flush leaves the state OPEN.
    if (OPEN==m_state) {
      flushBuffer();
      m_state=CLOSED;
    }
  }

  public String getDBErrorMessage()
  {
    return m_dbErrorMsg;
  }  
  public boolean hasDBErrorMessage()
  {
    return m_dbErrorMsg!=null;
  }
  protected void setDBErrorMessage(String msg)
  {
    m_dbErrorMsg=msg;
  }
  protected void setDBErrorMessage(SQLException e)
  {
    setDBErrorMessage(e.getMessage());
  }

  protected void finalize()
    throws Throwable
  {
    close();
  }

  /**
   * Writes the buffered bytes out to the Blob and empties the buffer.
   */
  protected void flushBuffer()
           throws IOException
  {
    if (m_bufferPos>m_bufferTop) {
      m_bufferTop = m_bufferPos;
    }
    if (m_bufferTop < 1) {
      return; 
    }
    try {
      // A full buffer goes out as the whole array, otherwise only its first m_bufferTop bytes.
      // Adding one turns the zero-based start into the Blob's one-based offset.
      if (m_bufferTop >= m_bufferSize) {
        // Blob.setBytes(long, byte[])
        m_lob.setBytes(m_bufferStartPos+1, m_buffer);
      }
      else {
        // Blob.setBytes(long, byte[], int, int)
        m_lob.setBytes(m_bufferStartPos+1, m_buffer, 0, m_bufferTop);
      }
      // Advancing by m_bufferPos rather than m_bufferTop keeps the file pointer where it was
      // before the flush.
      m_bufferStartPos += m_bufferPos;
      m_bufferPos=0;
      m_bufferTop=0;
    }
    catch (Exception e) {
      if (e instanceof SQLException) {
        setDBErrorMessage((SQLException)e);
      }
      throw new IOException(e.getMessage());
    }
  }
}
