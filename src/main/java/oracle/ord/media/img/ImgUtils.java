package oracle.ord.media.img;

import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.SeekableStream;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Stream helpers shared by the conversion and metadata cores.
 */
public class ImgUtils
{
  /**
   * Names of the registered codecs that recognise the stream, best match first: a codec that
   * checks a longer signature comes before one that checks a shorter one. The stream is left
   * where it was.
   */
  public static String[] getDecoderNames(SeekableStream stream) throws IOException
  {
    if (stream == null)
      throw new IllegalArgumentException("null input stream");
    long pos = stream.getFilePointer();
    String[] names = ImageCodec.getDecoderNames(stream);
    stream.seek(pos);
    Arrays.sort(names, new Comparator()
      {
        public int compare(Object a, Object b)
        {
          return ImageCodec.getCodec((String) b).getNumHeaderBytes() -
                 ImageCodec.getCodec((String) a).getNumHeaderBytes();
        }
      });
    return names;
  }

  /**
   * The number of bytes from the stream's position to its end; the stream is left where it was.
   */
  public static long seekableStreamLength(SeekableStream stream)
  {
    try
    {
      long pos = stream.getFilePointer();
      long length = 0;
      long n;
      while ((n = stream.skip(64 * 1024)) > 0)
        length += n;
      if (stream.read() >= 0)
      {
        // skip may stop short of the end on some streams; count the rest by reading
        length++;
        while (stream.read() >= 0)
          length++;
      }
      stream.seek(pos);
      return length;
    }
    catch (IOException e)
    {
      throw new RuntimeImgException(ImgException.INPUT_READ_FAILURE, e);
    }
  }
}
