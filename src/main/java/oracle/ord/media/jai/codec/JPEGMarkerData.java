package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.SeekableStream;

/**
 * Where a marker segment's data lies in a JPEG stream: the marker, the stream, the offset of the
 * data after the length field, and the data's length.
 */
public class JPEGMarkerData
{
  public int m_marker;
  public SeekableStream m_ins;
  public long m_markerOffset;
  public int m_markerLength;

  public JPEGMarkerData(int marker, SeekableStream ins, long markerOffset, int markerLength)
  {
    m_marker = marker;
    m_ins = ins;
    m_markerOffset = markerOffset;
    m_markerLength = markerLength;
  }
}
