package oracle.ord.media.dicom.io;

import java.io.IOException;
import java.io.InputStream;

import oracle.ord.media.io.SeekableInputStream;

/**
 * An input stream over a SeekableInputStream that can also seek. Positions are absolute, counted
 * from 0 at the start of the source.
 */
public class InputStreamSeekable extends InputStream {

  SeekableInputStream in_ ;

  public InputStreamSeekable(SeekableInputStream in) {
    in_ = in ;
  }

  public int read()
  throws IOException {
    return in_.read() ;
  }

  public int read(byte b[], int off, int len)
  throws IOException {
    return in_.read(b, off, len) ;
  }

  /**
   * Returns the number of bytes the source skipped, which is fewer than n at its end.
   */
  public long skip(long n)
  throws IOException {
    return in_.skip(n) ;
  }

  public void seek(long pos)
  throws IOException {
    in_.seek(pos) ;
  }

  public long getFilePointer()
  throws IOException {
    return in_.getFilePointer() ;
  }
}
