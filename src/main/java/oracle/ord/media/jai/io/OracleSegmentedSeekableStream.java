package oracle.ord.media.jai.io;

import com.sun.media.jai.codec.SeekableStream;

import java.io.IOException;

/**
 * A SeekableStream presenting a sequence of segments of an underlying
 * stream, given by their offsets and lengths, as one contiguous stream.
 */
public class OracleSegmentedSeekableStream extends SeekableStream {
  /** The actual stream to read from. */
  private SeekableStream str;

  /** The current position. */
  private long pointer;

  /**
   * The position last marked by the mark() method.
   * If a subsequent reset() occurs, the position in the stream
   * will be set to the value in this variable.
   */
  private long mark;

  /** Cumulative length of the stream. */
  private long length;

  /** Current segment index. */
  private int index;

  /** Current position within segment. */
  private int segoffset;

  /** Absolute offsets. */
  private long[] loc;

  /** Lengths of each segment. */
  private int[] len;

  /**
   * Example: offsets {100, 500} with lengths {10, 20} give a 30-byte stream. Logical position 12
   * maps to underlying position 502.
   */
  public OracleSegmentedSeekableStream(SeekableStream str,
				       long[] offset,
				       int[] length) throws IOException {
    super();

    if(offset == null) {
      throw new IllegalArgumentException("null offsets");
    }

    if(length == null) {
      throw new IllegalArgumentException("null lengths");
    }

    if(offset.length <= 0) {
      throw new IllegalArgumentException("no offsets");
    }

    if(length.length <= 0) {
      throw new IllegalArgumentException("no lengths");
    }

    if(offset.length != length.length) {
      throw new IllegalArgumentException("mismatched lengths");
    }

    if(str == null) {
      throw new IllegalArgumentException("null stream");
    }

    // Internalize, validate offset/length data
    int segs = offset.length;
    loc = new long[segs];
    len = new int[segs];
    this.length = 0;
    for(int i = 0; i < segs; i++) {
      if(offset[i] < 0) {
	throw new IllegalArgumentException("bad offset[" + i + "]:" + offset[i]);
      }
      // Every segment must be non-empty. updateSegIncr advances exactly one segment once the
      // current one is used up.
      if(length[i] <= 0) {
	throw new IllegalArgumentException("bad length[" + i + "]:" + length[i]);
      }
      loc[i] = offset[i];
      len[i] = length[i];
      
      // cumulative length
      this.length += length[i];
    }

    this.str = str;
    index = 0;
    segoffset = 0;

    pointer = 0L;
    mark = -1L;

    // position the underlying stream at the start of the first segment
    this.str.seek(loc[0]);

  }

  public void seek(long position) throws IOException {
    pointer = position;

    // Reset segment offset/index
    index = 0;
    segoffset = 0;
    
    // Seek
    long cumoff = 0;
    int segs = loc.length;
    // A position at or past the total length never matches, so index ends equal to the segment
    // count and the underlying stream is not moved. Reads then return -1 because pointer >=
    // length.
    for(index = 0; index < segs; index++) {
      if(position <= cumoff + len[index] - 1) {
	segoffset = (int)(position - cumoff);
	str.seek(loc[index] + segoffset);
	return;
      }
      cumoff += len[index];
    }
  }

  public long getFilePointer() {
    return pointer;
  }

  public int read(byte[] b, int offset, int len) throws IOException {
    if(b == null) {
      throw new IllegalArgumentException("null buffer");
    }

    if(offset < 0) {
      throw new IllegalArgumentException("off < 0");
    }

    if(len < 0) {
      throw new IllegalArgumentException("len < 0");
    }

    if(offset + len > b.length) {
      throw new IllegalArgumentException("len+off larger than b.length");
    }

    if(len == 0) {
      return 0;
    }

    // Reached end of stream
    if(pointer >= length) {
      return -1;
    }

    // Reduce length to read if beyond end of stream
    int avail = (int)(length - pointer);
    // For example, with length 30, pointer 25 and len 10, only 5 bytes are read and 5 is returned.
    len = avail < len ? avail : len;

    // Number of bytes remaining to be read
    int rem = len;

    // Next offset to read into.
    int off = offset;

    // Number of bytes read in a single read of the segment 
    // underlyingstream
    int cnt = 0;

    int availthisseg;  // available in segment
    int readhere;      // how much to read in segment

    while(rem > 0) {
      // Bytes available
      availthisseg = this.len[index] - segoffset;

      // Number of bytes to read
      readhere = (rem < availthisseg) ? rem : availthisseg;

      cnt = str.read(b, off, readhere);

      if(cnt == 0) {
	throw new IOException("Underlying stream read 0 bytes");
      }

      // The underlying stream ended inside the segment: the bytes read so far, or -1 if none.
      if(cnt < 0) {
	return (rem == len) ? -1 : len - rem;
      }

      // Update pointer, segment offset
      pointer += cnt;
      segoffset += cnt;

      rem -= cnt;
      off += cnt;

      // Check if need to increment to next segment
      updateSegIncr();
    }

    return len;
  }

  public int read() throws IOException {
    if(pointer >= this.length) {
      return -1;
    }
    // The underlying stream is kept at loc[index] + segoffset by seek() and updateSegIncr, so this
    // byte belongs to the current segment.
    int b = str.read();
    if(b < 0) {
      return -1;
    }
    pointer += 1;
    segoffset += 1;

    // Check if need to increment to next segment
    updateSegIncr();

    return b;
  }

  public boolean markSupported() {
    return true;
  }

  /**
   * readAheadLimit is ignored, because reset() seeks back to the position instead of replaying
   * buffered bytes.
   */
  public void mark(int readAheadLimit) {
    mark = pointer;
  }

  public void reset() throws IOException {
    if (mark == -1) {
      throw new IOException("mark() not previously called");
    }
    seek(mark);
  }

  /**
   * Because reads never cross a segment end, segoffset drops back to 0 here. At the end of the
   * last segment it returns without advancing, so index never runs past the arrays.
   */
  private final void updateSegIncr() throws IOException {
    // Check segment offset
    if (segoffset >= len[index]) {
      // EOF
      if (pointer >= length) {
	return;
      }

      // Increment segment
      segoffset -= len[index];
      str.seek(loc[++index]);
    }
  }
}
