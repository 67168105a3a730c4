package oracle.ord.media.jai.io;

import java.io.IOException;
import java.sql.Blob;
import java.sql.SQLException;

/**
 * Subclass of BlobOutputStream to provide access to its internal
 * Blob so the caller may get/set it.
 */
public class ExtBlobOutputStream extends BlobOutputStream {

  public ExtBlobOutputStream(Blob lob)
    throws IOException, SQLException {
    super(lob);
  }

  public ExtBlobOutputStream(Blob lob, int bufSize)
    throws IOException, SQLException {
    super(lob, bufSize);
  }

  /**
   * Get a reference to the Blob this object is writing directly to.
   * Note: all data written into the stream prior to calling this method
   * is flushed to the Blob before a reference is returned.
   */
  public Blob getBlob() throws IOException {
    // The buffer is pushed out first, so the returned Blob already holds every byte written so
    // far.
    flushBuffer();
    return m_lob;
  }

  /**
   * Set the Blob this object will write directly to.
   * N.B. this implementation forgets any data previously buffered in the
   * OutputStream and continues writing at the end of the given Blob.
   */
  public void setBlob(Blob blob) throws IOException, SQLException {
      if(null == blob)
	  throw new IOException("Null blob passed specified for BlobOutputStream");
      m_lob = blob;
      m_bufferPos = 0;  // num bytes buffered
      // Writing resumes at the Blob's length as read here, not at any earlier position.
      m_highWater = m_lob.length();
      m_bufferStartPos = m_highWater;
      m_state = OPEN;
  }

}
