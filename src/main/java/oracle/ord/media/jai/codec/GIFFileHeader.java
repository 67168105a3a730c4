package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.SeekableStream;

import java.io.IOException;

/**
 * The header block of a GIF file: the signature and the version.
 */
public class GIFFileHeader
{
  public static final int VERSION_UNKNOWN = 0;
  public static final int VERSION_87A = 1;
  public static final int VERSION_89A = 2;

  private int m_version = VERSION_UNKNOWN;

  /**
   * Reads the 6-byte header block at the stream's position. The version is VERSION_UNKNOWN
   * unless the block is "GIF87a" or "GIF89a".
   */
  public void readMagicIDVersion(SeekableStream stream) throws IOException
  {
    byte[] header = new byte[GIFImage.MAGIC_ID.length + 2];
    stream.readFully(header);
    m_version = VERSION_UNKNOWN;
    for (int i = 0; i < GIFImage.MAGIC_ID.length; i++)
    {
      if (header[i] != GIFImage.MAGIC_ID[i])
        return;
    }
    if ('7' == header[4] && 'a' == header[5])
      m_version = VERSION_87A;
    else if ('9' == header[4] && 'a' == header[5])
      m_version = VERSION_89A;
  }

  public int getVersion()
  {
    return m_version;
  }

  /** the length of the header block: the signature and the version **/
  public long getHeaderLength()
  {
    return GIFImage.MAGIC_ID.length + 2;
  }
}
