/*
 * Adapts database LOB conversion calls to CvtCore. Each method wraps the input LOB and the output
 * Blob in streams, runs the conversion, and turns every outcome into an integer code, 0 for
 * success, instead of throwing. After the conversion, database error text held by the exception
 * and by either stream is gathered; the two imageConvert methods write it to cvtErrMsgs[0]. The
 * Blob and BFILE variants differ only in the input stream type, while the wireless variant passes
 * size and type hints to CvtCore.convertForWireless.
 */
package oracle.ord.media.img;

import java.sql.Blob;
import java.sql.SQLException;

import oracle.ord.media.jai.io.BfileInputStream;
import oracle.ord.media.jai.io.BlobInputStream;
import oracle.ord.media.jai.io.ExtBlobOutputStream;
import oracle.sql.BFILE;

public class CvtAdapter
{
  /**
   * Converts the image in inBlob into outBlobs[0]. Returns an error code
   * (0 on success) and stores collected database error messages in
   * cvtErrMsgs[0].
   **/
  public static int imageConvert(String in_format,
                   String out_format,
                   Blob inBlob,
                   Blob outBlobs [],
                   String cvtErrMsgs[])
  {
    // Stays 0 unless one of the catches below sets an error code.
    int return_code = 0;
    String return_msg = "";

    BlobInputStream  inp_stream = null;
    ExtBlobOutputStream out_stream = null;

    try
    {
      // The streams are built in this order so the catches below can tell from which one is still
      // null how far setup got.
      inp_stream = new BlobInputStream(inBlob);
      out_stream = new ExtBlobOutputStream(outBlobs[0]);
      CvtCore.Convert (inp_stream, out_stream, in_format, out_format);
      // The stream's Blob replaces outBlobs[0] only on success; on failure the caller's Blob stays
      // in place.
      outBlobs[0] = out_stream.getBlob ();
    }
    catch (ImgException e)
    {
      // This catch comes first so a conversion error keeps its own code rather than a generic one.
      return_code = e.getErrorCode();
      if (e.hasDBErrorMessage())
      {
        return_msg = e.getDBErrorMessage();
      }
    }
    catch (SQLException e)
    {
      // A null input stream means its constructor failed, giving INPUT_READ_FAILURE. A null output
      // stream means the output Blob could not be wrapped, giving DEST_ACCESS_FAILURE. With both
      // built, the failure came from the conversion itself.
      if     (null == inp_stream) return_code = ImgException.INPUT_READ_FAILURE;
      else if (null == out_stream) return_code = ImgException.DEST_ACCESS_FAILURE;
      else                         return_code = ImgException.UNHANDLED_EXCEPTION;

      return_msg = e.getMessage();
    }
    catch (Exception e)  // other than SQL...
    {
      // Other exceptions get the same code choice, but no message is kept.
      if     (null == inp_stream) return_code = ImgException.INPUT_READ_FAILURE;
      else if (null == out_stream) return_code = ImgException.DEST_ACCESS_FAILURE;
      else                         return_code = ImgException.UNHANDLED_EXCEPTION;
    }
    catch (Throwable t)
    {
      // Errors that are not Exceptions, such as OutOfMemoryError, map to UNHANDLED_EXCEPTION
      // however far setup got.
      return_code = ImgException.UNHANDLED_EXCEPTION;
    }

    // Stream messages are appended after any exception message, separated by newlines. If reading
    // them throws, the code is overwritten with INTERNAL_FAILURE even when the conversion had
    // already failed with another code.
    try    // collect database error messages of the streams
    {
      if ((null != inp_stream) && inp_stream.hasDBErrorMessage())
      {
        if (return_msg.length() > 0)
        {
          return_msg += "\n";
        }
        return_msg += inp_stream.getDBErrorMessage();
      }

      if ((null != out_stream) && out_stream.hasDBErrorMessage())
      {
        if (return_msg.length() > 0)
        {
          return_msg += "\n";
        }
        return_msg += out_stream.getDBErrorMessage();
      }
    }
    catch (Exception e)
    {
      return_code = ImgException.INTERNAL_FAILURE;
    }
    catch (Throwable t)
    {
      return_code = ImgException.UNHANDLED_EXCEPTION;
    }

    try    // For the case of whatever throwables
    {
      // cvtErrMsgs[0] is left untouched when no message was gathered. A null or empty cvtErrMsgs
      // array throws here and turns the result into UNHANDLED_EXCEPTION.
      if (return_msg.length() > 0)
      {
        cvtErrMsgs[0] = return_msg;
      }
    }
    catch (Throwable t)
    {
      return_code = ImgException.UNHANDLED_EXCEPTION;
    }

    return return_code;

  }


  // ----------------------------------------------------------------------------------
  public static int imageConvert(String in_format,
                   String out_format,
                   BFILE inBfile,
                   Blob outBlobs [],
                   String cvtErrMsgs[])
  {
    // Follows the same flow as the Blob variant, reading the source through a BfileInputStream.
    int return_code = 0;
    String return_msg = "";

    BfileInputStream  inp_stream = null;
    ExtBlobOutputStream out_stream = null;

    try
    {
      inp_stream = new BfileInputStream(inBfile);
      out_stream = new ExtBlobOutputStream(outBlobs[0]);
      CvtCore.Convert (inp_stream, out_stream, in_format, out_format);
      outBlobs[0] = out_stream.getBlob ();
    }
    catch (ImgException e)
    {
      return_code = e.getErrorCode();
      if (e.hasDBErrorMessage())
      {
        return_msg = e.getDBErrorMessage();
      }
    }
    catch (SQLException e)
    {
      if     (null == inp_stream) return_code = ImgException.INPUT_READ_FAILURE;
      else if (null == out_stream) return_code = ImgException.DEST_ACCESS_FAILURE;
      else                         return_code = ImgException.UNHANDLED_EXCEPTION;

      return_msg = e.getMessage();
    }
    catch (Exception e)  // Other than SQL...
    {
      if     (null == inp_stream) return_code = ImgException.INPUT_READ_FAILURE;
      else if (null == out_stream) return_code = ImgException.DEST_ACCESS_FAILURE;
      else                         return_code = ImgException.UNHANDLED_EXCEPTION;
    }
    catch (Throwable t)
    {
      return_code = ImgException.UNHANDLED_EXCEPTION;
    }

    try    // collect database error messages of the streams
    {
      if ((null != inp_stream) && inp_stream.hasDBErrorMessage())
      {
        if (return_msg.length() > 0)
        {
          return_msg += "\n";
        }
        return_msg += inp_stream.getDBErrorMessage();
      }

      if ((null != out_stream) && out_stream.hasDBErrorMessage())
      {
        if (return_msg.length() > 0)
        {
          return_msg += "\n";
        }
        return_msg += out_stream.getDBErrorMessage();
      }
    }
    catch (Exception e)
    {
      return_code = ImgException.INTERNAL_FAILURE;
    }
    catch (Throwable t)
    {
      return_code = ImgException.UNHANDLED_EXCEPTION;
    }


    try    // For the case of whatever throwables
    {
      if (return_msg.length() > 0)
      {
        cvtErrMsgs[0] = return_msg;
      }
    }
    catch (Throwable t)
    {
      return_code = ImgException.UNHANDLED_EXCEPTION;
    }

    return return_code;

  }

  // ----------------------------------------------------------------------------------

  public static int imageConvertForWireless(    int width,
    int height,
    int getinfo,
    String out_format,
    String preferred_type,
    Blob inBlob,
    Blob outBlobs [])
  {
    // Unlike imageConvert, this variant takes no message array, so only the returned code reports
    // a failure.
    int return_code = 0;
    String return_msg = "";

    BlobInputStream  inp_stream = null;
    ExtBlobOutputStream out_stream = null;

    try
    {
      inp_stream = new BlobInputStream(inBlob);
      out_stream = new ExtBlobOutputStream(outBlobs[0]);
      // A nonzero getinfo is passed to CvtCore as true and zero as false.
      CvtCore.convertForWireless (inp_stream, width, height,
                      (getinfo != 0), out_format, preferred_type,
                      out_stream);
      outBlobs[0] = out_stream.getBlob ();
    }
    catch (ImgException e)
    {
      return_code = e.getErrorCode();
      if (e.hasDBErrorMessage())
      {
        return_msg = e.getDBErrorMessage();
      }
    }
    catch (SQLException e)
    {
      if     (null == inp_stream) return_code = ImgException.INPUT_READ_FAILURE;
      else if (null == out_stream) return_code = ImgException.DEST_ACCESS_FAILURE;
      else                         return_code = ImgException.UNHANDLED_EXCEPTION;

      return_msg = e.getMessage();
    }
    catch (Exception e)  // Other than SQL...
    {
      if     (null == inp_stream) return_code = ImgException.INPUT_READ_FAILURE;
      else if (null == out_stream) return_code = ImgException.DEST_ACCESS_FAILURE;
      else                         return_code = ImgException.UNHANDLED_EXCEPTION;
    }
    catch (Throwable t)
    {
      return_code = ImgException.UNHANDLED_EXCEPTION;
    }

    try    // collect database error messages of the streams
    {
      if ((null != inp_stream) && inp_stream.hasDBErrorMessage())
      {
        if (return_msg.length() > 0)
        {
          return_msg += "\n";
        }
        return_msg += inp_stream.getDBErrorMessage();
      }

      if ((null != out_stream) && out_stream.hasDBErrorMessage())
      {
        if (return_msg.length() > 0)
        {
          return_msg += "\n";
        }
        return_msg += out_stream.getDBErrorMessage();
      }
    }
    catch (Exception e)
    {
      return_code = ImgException.INTERNAL_FAILURE;
    }
    catch (Throwable t)
    {
      return_code = ImgException.UNHANDLED_EXCEPTION;
    }

    return return_code;

  }


}
