package oracle.ord.media.jai.io;

import com.sun.media.jai.codec.SeekableStream;

import java.io.IOException;
import java.sql.SQLException;

import oracle.ord.media.io.SeekableInputStream;
import oracle.sql.BFILE;

/**
 * Buffered, seekable reader over a BFILE. Positions are kept 1-based, as LOB offsets are, while
 * getFilePointer and seek use 0-based offsets. The next byte is at bufferStartPos+bufferPos.
 */
public class BfileInputStream extends SeekableStream
    implements SeekableInputStream
{
  private static final int DEFAULT_BUFFER_SIZE= 32512;
  private static final int INVALID=0;
  private static final int OPEN=1;
  private static final int CLOSED=2;

  BFILE file;
  long fileLength;
  int state=INVALID;
  boolean filePreviouslyOpen=false;

  byte[] buffer;
  int    bufferSize;
  long   bufferStartPos=1; //1 = start of file
  int    bufferPos=0;      //0 = start of buffer
  int    bufferCount=0;

  String dbErrorMsg = null;

  public BfileInputStream(BFILE bfile)
    throws IOException, SQLException
  {
    this(bfile, DEFAULT_BUFFER_SIZE);
  }

  public BfileInputStream(BFILE bfile, int chunkSize) 
    throws IOException, SQLException
  {
    if (chunkSize < 1) {
      throw new IOException("Non-positive chunkSize specified for BfileInputStream");
    }
    if (null==bfile) {
      throw new IOException("Null BFILE passed specified for BfileInputStream");
    }
    if (!bfile.fileExists()) {
      throw new IOException("File does not exist for BfileInputStream");
    }

    file = bfile;
    fileLength = file.length();

    // Remember whether the file was already open so that close() only closes a file this stream
    // opened itself.
    if (file.isFileOpen()) 
    {
      filePreviouslyOpen=true;
    } 
    else 
    {
      filePreviouslyOpen=false;
      file.openFile();
    }

    // A markPos of -1 means "no mark" to reset(). mark() never stores -1 because stored positions
    // start at 1.
    super.markPos = -1;

    // The buffer is capped at the file length. The cast cannot overflow here because the length is
    // below an int chunkSize. An empty file gives a zero-length buffer, but remaining() returns 0
    // before any fetch.
    if (chunkSize > fileLength) 
    {
      bufferSize = (int)fileLength;
    }
    else 
    {
      bufferSize = chunkSize;
    }
    buffer = new byte[bufferSize];

    state = OPEN;
  }

  /**
   * Returns the BFILE for the stream.
   * @returns the BFILE for the stream.
   */
  public BFILE getBFILE()
  {
    return file;
  }

  // Implementation of interface methods

  /**
   * Returns the current offset in this file.
   *
   * @return     the offset from the beginning of the file, in bytes,
   *             at which the next read occurs.
   * @exception  IOException  if an I/O error occurs.
   */
  public long getFilePointer()
    throws IOException
  {
    if (OPEN != state) {
      return -1;
    }

    // This converts back to 0-based. For example, bufferStartPos 1 and bufferPos 0 give offset 0.
    return bufferStartPos+bufferPos-1;
  }

  /**
   * Reads a byte of data from this file. The byte is returned as an integer in the 
   * range 0 to 255 (<code>0x00-0x0ff</code>). This method blocks if no input is yet available.
   *
   * @return     the next byte of data, or <code>-1</code> if the end of the
   *             file has been reached.
   * @exception  IOException  if an I/O error occurs.
   */
  public int read()
    throws IOException
  {
    if (OPEN != state) {
      throw new IOException("Attempted to read() closed BFILE stream");
    }

    // This check comes first so reads at or past the end return -1 without a database round trip.
    if (remaining() == 0) { //handle reading from last byte in BFILE
      return -1;
    }

    if (false == hasData()) {
      return -1;
    }

    // The mask returns the byte as 0..255 instead of a negative int.
    return 0xff & buffer[bufferPos++];
  }

  /**
   * Reads up to <code>b.length</code> bytes of data from this
   * file into an array of bytes. This method blocks until some input 
   * is available.
   *
   * @param      b   the buffer into which the data is read.
   * @return     the total number of bytes read into the buffer, or
   *             <code>-1</code> if there is no more data because the end of
   *             the file has been reached.
   * @exception  IOException  if an I/O error occurs.
   */
  public int read(byte b[])
    throws IOException
  {
    return read(b, 0, b.length);
  }

  /**
   * Reads up to <code>len</code> bytes of data from this file into
   * an array of bytes. This method blocks until some input is available.
   *
   * @param      b     the buffer into which the data is read.
   * @param      off   the start offset of the data.
   * @param      len   the maximum number of bytes read.
   * @return     the total number of bytes read into the buffer, or 
   *             <code>-1</code> if there is no more data because the end of
   *             the file has been reached.
   * @exception  IOException  if an I/O error occurs.
   */
  public int read(byte b[], int off, int len)
    throws IOException
  {
    int numread = 0;
    int maxLen=0;

    if (null==b) {
      throw new NullPointerException("Null array reference passed to BFILE stream read.");
    }

    if (OPEN != state) {
      throw new IOException("Attempted to read() closed BFILE stream");
    }

    if (off < 0) {
      throw new IndexOutOfBoundsException("Attempted BFILE stream read with negative buffer offset");
    }

    if (len < 0) {
      throw new IndexOutOfBoundsException("Attempted BFILE stream read with negative buffer length");
    }

    if (off+len > b.length) {
      throw new IndexOutOfBoundsException("Attempted BFILE stream read would overflow buffer");
    }

    if (0 == len) {
      return 0;
    }

    if (remaining() == 0) { //handle reading from last byte in BFILE
      return -1;
    }

    // remaining() is positive, so an empty fetch here means the file returned less than its length
    // promised.
    if (false == hasData()) {
      throw new IOException("Couldn't read at least one byte from BFILE");
    }

    maxLen = off+len;
    numread = off;

    // The loop drains the buffer and refills it until len bytes are copied or hasData() reports
    // EOF, so a short count is returned only at end of file.
    do { 
      int bytesToRead = (maxLen-numread);
      if (bytesToRead > (bufferCount-bufferPos)) {
        bytesToRead = (bufferCount-bufferPos);
      }

      System.arraycopy(buffer, bufferPos, b, numread, bytesToRead);
      numread += bytesToRead;
      bufferPos += bytesToRead;
    } while (numread<maxLen && true==hasData());

    return numread - off;
  }

  /**
   * Sets the file-pointer offset, measured from the beginning of this
   * file, at which the next read occurs.  The offset may be
   * set beyond the end of the file.
   *
   * @param      pos   the offset position, measured in bytes from the
   *                   beginning of the file, at which to set the file
   *                   pointer.
   * @exception  IOException  if <code>pos</code> is less than 
   *                     <code>0</code> or if an I/O error occurs.
   */
  public void seek(long pos)
    throws IOException
  {
    if (OPEN  != state) {
      throw new IOException("Attemped to seek() closed BFILE stream");
    }

    if (pos < 0) {
      throw new IOException("Attempted to seek before start of BFILE");
    }

    // pos is 0-based and the window is 1-based, hence the +1. If the target is already buffered,
    // only bufferPos moves. Otherwise bufferCount 0 makes the next hasData() fetch from the new
    // bufferStartPos.
    if (pos+1 >= bufferStartPos &&
        pos+1 < bufferStartPos+bufferCount) {
      // seek within existing buffer window and then return -- don't read yet
      bufferPos = (int)((pos+1)-bufferStartPos);
    }
    else {
      // seek outside existing buffer window, set buffer values to invalid
      bufferStartPos = pos+1;
      bufferPos = 0;
      bufferCount = 0;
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
    super.markPos = bufferStartPos+bufferPos;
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
    if (OPEN != state) {
      throw new IOException("Attemped to reset() closed BFILE stream");
    }

    // markPos is already 1-based, so unlike seek() it is compared without +1.
    if (-1 == super.markPos) {
      //mark has not been called
      throw new IOException("Attempted to reset an unmarked BFILE stream.");
    }
    else if (super.markPos >= bufferStartPos &&
             super.markPos < bufferStartPos+bufferCount) {
      // seek within existing buffer window and then return -- don't read yet
      bufferPos = (int)(super.markPos-bufferStartPos);
    }
    else {
      // seek outside existing buffer window, set buffer values to invalid
      bufferStartPos = super.markPos;
      bufferPos = 0;
      bufferCount = 0;
    }
  }

  /**
   * Skips n bytes. 
   */
  public long skip(long n)
    throws IOException
  {
    if (OPEN != state) {
      throw new IOException("Attemped to skip() closed BFILE stream");
    }

    // n below remaining() but at least the buffered bytes left moves the window past the skipped
    // bytes and forces a refetch. For example, start 1, pos 10, n 100 gives start 111. Only n
    // strictly below the buffered bytes keeps the buffer.
    if (n <= 0) {
      return 0;
    }
    else if (n > remaining()) {
      // Skipping past the end stops at fileLength+1, so remaining() becomes 0.
      long bytesSkipped = remaining();
      bufferStartPos = fileLength+1;
      bufferPos = 0;
      bufferCount = 0;
      return bytesSkipped;
    }
    else if (n < (bufferCount-bufferPos)) {
      bufferPos+=n; 
      return n;
    }
    else {
      bufferStartPos+=(bufferPos+n);
      bufferPos=0;
      bufferCount=0;
      return n;
    }
  }

  /**
   * Closes the pseudo-stream.  It also closes the underlying BFILE if
   * the stream was the one to open it.
   *
   * @exception  IOException  if an I/O error occurs.
   */
  public void close()
    throws IOException
  {
    // If closeFile fails, the state stays OPEN and the SQL message is kept for
    // getDBErrorMessage(). A second close leaves the file alone.
    if (!filePreviouslyOpen && OPEN == state) {
      try {
        file.closeFile();
      }
      catch (Exception e) {
        if (e instanceof SQLException) {
          setDBErrorMessage((SQLException)e);
        }
        throw new IOException(e.getMessage());
      }
    }
    state = CLOSED;
    super.close();
  }

  /**
   * Gets the remaining bytes in the stream based on the file length.
   */
  public long remaining()
  {
    if (OPEN != state) {
      return 0;
    }

    // Bytes left are fileLength minus the 0-based pointer. For example, length 100, start 1, pos 0
    // gives 100. The result is clamped at 0 because seek may go past the end.
    long avail = fileLength-bufferStartPos-bufferPos+1;
    return (avail > 0) ? avail : 0;
  }

  public String getDBErrorMessage()
  {
    return dbErrorMsg;
  }  
  public boolean hasDBErrorMessage()
  {
    return dbErrorMsg!=null;
  }
  protected void setDBErrorMessage(String msg)
  {
    dbErrorMsg=msg;
  }
  protected void setDBErrorMessage(SQLException e)
  {
    setDBErrorMessage(e.getMessage());
  }

  /**
   * Checks to see if the buffer still has data to read and read more from
   * file if necessary.
   * Returns true if there is more data to read or false at EOF; throws
   * IOException if reading from the file fails.
   */
  private boolean hasData() throws IOException
  {
    if (bufferPos<bufferCount) {
      return true;
    }
    else {
      // The window start advances by the bytes consumed. For example, start 1 with 32512 bytes
      // read gives 32513. After a seek, bufferPos is 0, so the start stays at the seek target.
      bufferStartPos += bufferPos;
      bufferPos=0;

      if (bufferStartPos > fileLength) return false;

      try {
        bufferCount = file.getBytes(bufferStartPos, bufferSize, buffer);
      }
      catch (Exception e) {
        if (e instanceof SQLException) {
          setDBErrorMessage((SQLException)e);
        }
        bufferCount=0;
        throw new IOException(e.getMessage());
      }

      // Fewer bytes than bufferSize are normal near the end. bufferCount limits later copies to
      // what was actually fetched.
      if (bufferCount<1) return false;
      return true;
    }
  }
}
