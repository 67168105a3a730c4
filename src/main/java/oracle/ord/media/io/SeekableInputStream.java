package oracle.ord.media.io;

import java.io.IOException;

/**
 * A seekable byte source with 0-based positions, as BlobInputStream and BfileInputStream give.
 */
public interface SeekableInputStream
{
  public int read() throws IOException;

  public int read(byte b[]) throws IOException;

  public int read(byte b[], int off, int len) throws IOException;

  public long skip(long n) throws IOException;

  public void seek(long pos) throws IOException;

  public long getFilePointer() throws IOException;

  public void close() throws IOException;
}
