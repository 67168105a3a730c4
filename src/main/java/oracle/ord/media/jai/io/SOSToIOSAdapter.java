package oracle.ord.media.jai.io;

import java.io.IOException;

import javax.imageio.stream.ImageOutputStreamImpl;

/**
 * Adapter class, which implements IOS over a SOS implementation.
 *
 * this.write delegates to underlying.write
 * this.seek delegates to underlying.seek
 */
public class SOSToIOSAdapter extends ImageOutputStreamImpl {
  private SeekableOutputStream m_sos = null;

  public SOSToIOSAdapter(SeekableOutputStream sos) {
    super();
    if (sos == null) {
      throw new IllegalArgumentException("null stream to adapt");
    }
    m_sos = sos;
  }

  /**
   * Writes a single byte to this output stream.
   *
   * @param b the data.
   *
   * @exception IOException if an I/O error occurs.
   */
  public void write(int b) throws IOException {
    m_sos.write(b);
  }

  /**
   * Writes len bytes from b starting at position off to 
   * this output stream.  
   *
   * @param b the data.
   *
   * @exception IOException  if an I/O error occurs.
   */
  public void write(byte[] b, int off, int len) throws IOException {
    m_sos.write(b, off, len);
  }

  /**
   * Sets the current stream position to the desired location.
   *
   * @param pos a <code>long</code> indicating the desired position.
   *
   * @exception IOException  if an I/O error occurs.
   */
  public void seek(long pos) throws IOException {
    m_sos.seek(pos);
  }

  /**
   * Returns the current byte position of the stream.
   *
   * @return a <code>long</code> indicating the current position.
   *
   * @exception IOException if an I/O error occurs.
   */
  public long getStreamPosition() throws IOException {
    // The position comes from the wrapped stream, because writes here never update the inherited
    // position field.
    return m_sos.getFilePointer();
  }

  public int read() throws IOException {
    // The refusal is an unchecked exception, so callers catching only IOException will not catch
    // it.
    throw new RuntimeException("SOSToIOSAdapter is only for write, not read");
  }

  public int read(byte[] b, int off, int len) throws IOException {
    throw new RuntimeException("SOSToIOSAdapter is only for write, not read");
  }
}
