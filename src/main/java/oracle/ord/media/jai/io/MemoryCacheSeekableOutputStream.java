package oracle.ord.media.jai.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.stream.MemoryCacheImageOutputStream;

/**
 * Wraps a MemoryCacheImageOutputStream. The logical length is kept in m_length because truncate()
 * does not shrink the cache.
 */
public class MemoryCacheSeekableOutputStream extends SeekableOutputStream {
  private boolean m_isClosed = false;

  protected OutputStream m_os = null;
  protected MemoryCacheImageOutputStream m_mcios = null;
  
  private long m_length = 0;

  public MemoryCacheSeekableOutputStream(OutputStream os) throws IOException {
    super();
    if (os == null) {
      throw new IOException("Cannot construct MemoryCacheSeekableOutputStream from null OutputStream");
    }
    m_os = os;
    // The cache hands on all it holds when closed, so only its first m_length bytes are passed to
    // m_os: the tail that truncate() cut off never arrives.
    m_mcios = new MemoryCacheImageOutputStream(new FilterOutputStream(m_os) {
        private long m_handedOn = 0;
        public void write(byte[] b, int off, int len) throws IOException {
          out.write(b, off, (int)Math.max(0, Math.min(len, m_length - m_handedOn)));
          m_handedOn += len;
        }
      });
  }

  public long length() throws IOException {
    if (m_isClosed) {
      throw new IOException("The stream has been closed.");
    }
    return m_length;
  }

  // get the current stream position - as opposed to the flushed position
  public long getFilePointer() throws IOException {
    if (m_isClosed) {
      throw new IOException("The stream has been closed.");
    }
    return m_mcios.getStreamPosition();
  }

  /**
   * Bytes before this position have already been handed to the OutputStream. seek() refuses to go
   * back to them.
   */
  public long getFlushedPointer() throws IOException {
    if (m_isClosed) {
      throw new IOException("The stream has been closed.");
    }
    return m_mcios.getFlushedPosition();
  }

  public void seek(long pos) throws IOException {
    if (m_isClosed) {
      throw new IOException("The stream has been closed.");
    }
    // additional check for MemoryCacheImageOutputStream (does not support seeks to already flushed data!)
    if (pos < m_mcios.getFlushedPosition()) {
      throw new IOException("Cannot seek back to already flushed data: pos("+pos+") flushed pos("+m_mcios.getFlushedPosition()+")");
    } else {
      m_mcios.seek(pos);
    }
  }

  public void truncate(long len) throws IOException  {
    if (m_isClosed) {
      throw new IOException("The stream has been closed.");
    }
    if (len < 0) {
      throw new IOException("Attempt to truncate the stream to negative length.");
    }
    else if (len <= this.length()) {
      // The cache keeps the bytes after len. Only m_length changes, and the pointer always ends up
      // at len.
      m_mcios.seek(len);
      m_mcios.mark();
      m_mcios.reset();
      m_length = len;
    } else {
      throw new IOException("len is greater than the stream length");
    }
  }

  public void write(int b) throws IOException {
    if (m_isClosed) {
      throw new IOException("The stream has been closed.");
    }
    m_mcios.write(b);
    // The length only grows when the write ends past it, so overwriting in the middle leaves it
    // unchanged.
    if (this.getFilePointer() > m_length) {
      m_length = this.getFilePointer();
    }
  }

  public void write(byte[] b) throws IOException {
    if (m_isClosed) {
      throw new IOException("The stream has been closed.");
    }
    m_mcios.write(b, 0, b.length);
    if (this.getFilePointer() > m_length) {
      m_length = this.getFilePointer();
    }
  }

  public void write(byte[] b, int off, int len) throws IOException {
    if (m_isClosed) {
      throw new IOException("The stream has been closed.");
    }
    m_mcios.write(b, off, len);
    if (this.getFilePointer() > m_length) {
      m_length = this.getFilePointer();
    }
  }

  public void flush() throws IOException {
    if (m_isClosed) {
      throw new IOException("The stream has been closed.");
    }
    // move to the end of the stream first
    m_mcios.seek(m_length);
    // this flushes from flushPosition to seek-pos
    m_mcios.flush();
    // this flushes the output stream
    m_os.flush();
  }

  public void close() throws IOException {
    if (m_isClosed) {
      return;
    }

    // Closing the cache writes its pending data up to m_length to m_os but does not close m_os, so
    // it is flushed and closed explicitly below.
    m_mcios.close();

    // flush the output stream, irrespective
    m_os.flush();

    // close the output stream
    m_os.close();

    m_isClosed = true;
  }

  protected void finalize() throws Throwable {
      close();
  }
}
