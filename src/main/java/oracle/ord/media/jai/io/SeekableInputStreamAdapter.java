/*
 * Presents a JAI SeekableStream through the SeekableInputStream interface by forwarding each read,
 * skip, seek, position query and close to the wrapped stream. Callers go through the static
 * factory. A stream that already implements SeekableInputStream comes back cast, so no second
 * layer is put around it.
 */
package oracle.ord.media.jai.io;

import com.sun.media.jai.codec.SeekableStream;

import java.io.IOException;

import oracle.ord.media.io.SeekableInputStream;

/**
 * Gives a SeekableStream as a SeekableInputStream; streams that are both come back as they are.
 */
public class SeekableInputStreamAdapter implements SeekableInputStream
{
  private SeekableStream m_stream;

  /**
   * Private, so that getSeekableInputStream alone decides whether a wrapper is needed.
   */
  private SeekableInputStreamAdapter(SeekableStream stream)
  {
    m_stream = stream;
  }

  public static SeekableInputStream getSeekableInputStream(SeekableStream stream)
  {
    if (stream instanceof SeekableInputStream)
      return (SeekableInputStream) stream;
    return new SeekableInputStreamAdapter(stream);
  }

  public int read() throws IOException
  {
    return m_stream.read();
  }

  public int read(byte b[]) throws IOException
  {
    return m_stream.read(b);
  }

  public int read(byte b[], int off, int len) throws IOException
  {
    return m_stream.read(b, off, len);
  }

  public long skip(long n) throws IOException
  {
    return m_stream.skip(n);
  }

  public void seek(long pos) throws IOException
  {
    m_stream.seek(pos);
  }

  public long getFilePointer() throws IOException
  {
    return m_stream.getFilePointer();
  }

  public void close() throws IOException
  {
    m_stream.close();
  }
}
