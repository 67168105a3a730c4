package oracle.ord.media.jai.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream that can move its write position back and forth, with 0-based offsets.
 */
public abstract class SeekableOutputStream extends OutputStream
{
  public abstract long getFilePointer() throws IOException;

  public abstract void seek(long pos) throws IOException;

  public abstract long length() throws IOException;

  public abstract void truncate(long len) throws IOException;
}
