package oracle.ord.media.jai.io;

import com.sun.media.jai.codec.SeekableStream;

import java.io.IOException;
import java.sql.Blob;
import java.sql.SQLException;

import oracle.ord.media.io.SeekableInputStream;
import oracle.sql.BLOB;

/**
 * Buffered, seekable reader over a Blob. Positions are kept 1-based, as JDBC LOB offsets are,
 * while getFilePointer and seek use 0-based offsets. The next byte is at
 * m_bufferStartPos+m_bufferPos.
 */
public class BlobInputStream extends SeekableStream
    implements SeekableInputStream
{
  private static final int INVALID=0;
  private static final int OPEN=1;
  private static final int CLOSED=2;
  private static final int DEFAULT_BUFFER_SIZE=32*1024;

  Blob  m_lob;
  long  m_lobLength;
  int   m_state=INVALID;

  byte[] m_buffer;
  int    m_bufferSize;
  long   m_bufferStartPos=1; //1 = start of file
  int    m_bufferPos=0;      //0 = start of buffer
  int    m_bufferCount=0;

  String m_dbErrorMsg = null;

  /**
   * Create a BlobInputStream using the Blob granularity as the initial
   * buffer size.
   */
  public BlobInputStream(Blob blob)
    throws IOException, SQLException
  {
    // If the Blob is not a BLOB, or its chunk size cannot be read, the default buffer size is
    // used.
    int chunkSize = DEFAULT_BUFFER_SIZE;

    // Try to get granularity of Blob.
    try
    {
      if (blob instanceof BLOB)
      {
        chunkSize = ((BLOB) blob).getChunkSize();
      }
    }
    catch (SQLException e)
    {
      // Couldn't get granularity for some reason, revert to default
      // value for chunk size of Blob.
    }
    
    setupBlob(blob, chunkSize);
  }

  public BlobInputStream(BLOB lob)
    throws IOException, SQLException
  {
    this((Blob) lob);
  }

  public BlobInputStream(Blob blob, int chunkSize) 
    throws IOException, SQLException
  {
    setupBlob(blob, chunkSize);
  }

  private void setupBlob(Blob blob, int chunkSize) 
    throws SQLException, IOException 
  {
    if (chunkSize < 1) {
      throw new IOException("Non-positive chunkSize specified for BlobInputStream");
    }
    if (null==blob) {
      throw new IOException("Null Blob passed specified for BlobInputStream");
    }

    m_lob = blob;
    m_lobLength = m_lob.length();

    // A markPos of -1 means "no mark" to reset(). mark() never stores -1 because stored positions
    // start at 1.
    super.markPos = -1;

    // The fetch size is capped at the Blob length. A zero-length Blob gives size 0, but
    // remaining() returns 0 before any fetch. No buffer is allocated here because hasData() takes
    // the array getBytes returns.
    if (chunkSize > m_lobLength) 
    {
      m_bufferSize = (int)m_lobLength;
    }
      else 
      {
        m_bufferSize = chunkSize;
      }

    m_state = OPEN;

  }
  
  /**
   * Returns the Blob for the stream.
   * @return blob for the stream.
   */
  public BLOB getBLOB()
  {
    // This cast only succeeds when the stream was built from a BLOB.
    return (BLOB) m_lob;
  }

  /**
   * Returns the Blob for the stream.
   * @return blob for the stream.
   */
  public Blob getBlob()
  {
    return m_lob;
  }

  // Implementation of interface methods

  /**
   * Returns the current offset in this file.
   *
   * @return the offset from the beginning of the file, in bytes,
   *                at which the next read occurs.
   * @exception IOException if an I/O error occurs.
   */
  public long getFilePointer()
    throws IOException
  {
    if (OPEN != m_state) {
      return -1;
    }

    // This converts back to 0-based. For example, m_bufferStartPos 1 and m_bufferPos 0 give offset
    // 0.
    return m_bufferStartPos+m_bufferPos-1;
  }

  /**
   * Reads a byte of data from this Blob. The byte is returned as an integer in the 
   * range 0 to 255 (<code>0x00-0x0ff</code>). This method blocks if no input is yet available.
   *
   * @return     the next byte of data, or <code>-1</code> if the end of the
   *             file has been reached.
   * @exception  IOException  if an I/O error occurs.
   */
  public int read()
    throws IOException
  {
    if (OPEN != m_state) {
      throw new IOException("Attempted to read() closed Blob stream");
    }

    // This check comes first so reads at or past the end return -1 without a database round trip.
    if (remaining() == 0) { //handle reading from last byte in Blob
      return -1;
    }

    if (false == hasData()) {
      return -1;
    }

    // The mask returns the byte as 0..255 instead of a negative int.
    return 0xff & m_buffer[m_bufferPos++];
  }

  /**
   * Reads up to <code>b.length</code> bytes of data from this
   * Blob into an array of bytes. This method blocks until some input 
   * is available.
   *
   * @param      b   the buffer into which the data is read.
   * @return     the total number of bytes read into the buffer, or
   *             <code>-1</code> if there is no more data because the end of
   *             the Blob has been reached.
   * @exception  IOException  if an I/O error occurs.
   */
  public int read(byte b[])
    throws IOException
  {
    return read(b, 0, b.length);
  }

  /**
   * Reads up to <code>len</code> bytes of data from this Blob into
   * an array of bytes. This method blocks until some input is available.
   *
   * @param      b     the buffer into which the data is read.
   * @param      off   the start offset of the data.
   * @param      len   the maximum number of bytes read.
   * @return     the total number of bytes read into the buffer, or 
   *             <code>-1</code> if there is no more data because the end of
   *             the Blob has been reached.
   * @exception  IOException  if an I/O error occurs.
   */
  public int read(byte b[], int off, int len)
    throws IOException
  {
    int numread = 0;
    int maxLen=0;

    if (null==b) {
      throw new NullPointerException("Null array reference passed to Blob stream read.");
    }

    if (OPEN != m_state) {
      throw new IOException("Attempted to read() closed Blob stream");
    }

    if (off < 0) {
      throw new IndexOutOfBoundsException("Attempted Blob stream read with negative buffer offset");
    }

    if (len < 0) {
      throw new IndexOutOfBoundsException("Attempted Blob stream read with negative buffer length");
    }

    if (off+len > b.length) {
      throw new IndexOutOfBoundsException("Attempted Blob stream read would overflow buffer");
    }

    if (0 == len) {
      return 0;
    }

    if (remaining() == 0) { //handle reading from last byte in Blob
      return -1;
    }

    if (false == hasData()) {
      throw new IOException("Couldn't read at least one byte from Blob");
    }

    maxLen = off+len;
    numread = off;

    // The loop drains the buffer and refills it until len bytes are copied or hasData() reports
    // EOF, so a short count is returned only at end of the Blob.
    do { 
      int bytesToRead = (maxLen-numread);
      if (bytesToRead > (m_bufferCount-m_bufferPos)) {
        bytesToRead = (m_bufferCount-m_bufferPos);
      }

      System.arraycopy(m_buffer, m_bufferPos, b, numread, bytesToRead);
      numread += bytesToRead;
      m_bufferPos += bytesToRead;
    } while (numread<maxLen && true==hasData());

    return numread - off;
  }

  /**
   * Sets the Blob-pointer offset, measured from the beginning of this
   * Blob, at which the next read occurs.  The offset may be
   * set beyond the end of the Blob. 
   *
   * @param      pos   the offset position, measured in bytes from the
   *                   beginning of the Blob, at which to set the Blob
   *                   pointer.
   * @exception  IOException  if <code>pos</code> is less than 
   *                     <code>0</code> or if an I/O error occurs.
   */
  public void seek(long pos)
    throws IOException
  {
    if (OPEN  != m_state) {
      throw new IOException("Attemped to seek() closed Blob stream");
    }

    if (pos < 0) {
      throw new IOException("Attempted to seek before start of Blob");
    }

    // pos is 0-based and the window is 1-based, hence the +1. If the target is buffered, only the
    // offset moves. Otherwise a count of 0 makes the next hasData() fetch from the new start.
    if (pos+1 >= m_bufferStartPos &&
        pos+1 < m_bufferStartPos+m_bufferCount) {
      // seek within existing buffer window and then return -- don't read yet
      m_bufferPos = (int)((pos+1)-m_bufferStartPos);
    }
    else {
      // seek outside existing buffer window, set buffer values to invalid
      m_bufferStartPos = pos+1;
      m_bufferPos = 0;
      m_bufferCount = 0;
    }
  }

  /**
   * Returns true.  
   */
  public boolean canSeekBackwards()
  {
    return true;
  }

  /**
   * Sets a mark point for reset. 
   */
  public void mark(int readlimit)
  {
    super.markPos = m_bufferStartPos+m_bufferPos;
  }

  /**
   * Returns true.  
   */
  public boolean markSupported()
  {
    return true;
  }

  /**
   * Seeks to the marked position.
   */
  public void reset()
    throws IOException
  {
    if (OPEN != m_state) {
      throw new IOException("Attemped to reset() closed Blob stream");
    }

    // markPos is already 1-based, so unlike seek() it is compared without +1.
    if (-1 == super.markPos) {
      //mark has not been called
      throw new IOException("Attempted to reset an unmarked Blob stream.");
    }
    else if (super.markPos >= m_bufferStartPos &&
             super.markPos < m_bufferStartPos+m_bufferCount) {
      // seek within existing buffer window and then return -- don't read yet
      m_bufferPos = (int)(super.markPos-m_bufferStartPos);
    }
    else {
      // seek outside existing buffer window, set buffer values to invalid
      m_bufferStartPos = super.markPos;
      m_bufferPos = 0;
      m_bufferCount = 0;
    }
  }

  /**
   * Skips n bytes. 
   */
  public long skip(long n)
    throws IOException
  {
    if (OPEN != m_state) {
      throw new IOException("Attemped to skip() closed Blob stream");
    }

    // Only n strictly below the buffered bytes left keeps the buffer. Otherwise the window moves
    // past the skipped bytes and is refetched. For example, start 1, pos 10, n 100 gives start
    // 111.
    if (n <= 0) {
      return 0;
    }
    else if (n > remaining()) {
      // Skipping past the end stops at m_lobLength+1, so remaining() becomes 0.
      long bytesSkipped = remaining();
      m_bufferStartPos = m_lobLength+1;
      m_bufferPos = 0;
      m_bufferCount = 0;
      return bytesSkipped;
    }
    else if (n < (m_bufferCount-m_bufferPos)) {
      m_bufferPos+=n; 
      return n;
    }
    else {
      m_bufferStartPos+=(m_bufferPos+n);
      m_bufferPos=0;
      m_bufferCount=0;
      return n;
    }
  }

  /**
   * Closes the pseudo-stream. 
   *
   * @exception  IOException  if an I/O error occurs.
   */
  public void close()
    throws IOException
  {
    m_state = CLOSED;
    super.close();
  }

  /**
   * Gets the remaining bytes in the stream based on the Blob length.
   */
  public long remaining()
  {
    if (OPEN != m_state) {
      return 0;
    }

    // Bytes left are the length minus the 0-based pointer. For example, length 100, start 1, pos 0
    // gives 100. The result is clamped at 0 because seek may go past the end.
    long avail = m_lobLength-m_bufferStartPos-m_bufferPos+1;
    return (avail > 0) ? avail : 0;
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

  /**
   * Checks to see if the buffer still has data to read and read more from
   * Blob if necessary.
   * Returns true if there is more data to read or false at EOF; throws
   * IOException if reading from the Blob fails.
   */
  private boolean hasData() throws IOException
  {
    if (m_bufferPos<m_bufferCount) {
      return true;
    }
    else {
      // The window start advances by the bytes consumed. For example, start 1 with 32768 bytes
      // read gives 32769.
      m_bufferStartPos += m_bufferPos;
      m_bufferPos=0;

      if (m_bufferStartPos > m_lobLength) return false;

      try {
        // getBytes returns a new array that may be shorter than m_bufferSize near the end, so
        // m_bufferCount follows its length.
        m_buffer = m_lob.getBytes(m_bufferStartPos, m_bufferSize);
        m_bufferCount = m_buffer.length;
      }
      catch (Exception e) {
        if (e instanceof SQLException) {
          setDBErrorMessage((SQLException)e);
        }
        m_bufferCount=0;
        throw new IOException(e.getMessage());
      }

      if (m_bufferCount<1) return false;
      return true;
    }
  }
}
