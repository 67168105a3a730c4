package oracle.ord.media.dicom.dt;

import oracle.ord.media.dicom.engine.DicomException;

/**
 * Thrown by the datatypes when a value cannot be read or written. The wrapped exception, such as
 * the EOFException at the end of the stream, comes back from getException.
 */
public class DicomDtException extends DicomException
{
  public DicomDtException(String message)
  {
    super(message);
  }

  public DicomDtException(String message, int err_code)
  {
    super(message, err_code);
  }

  public DicomDtException(String message, Exception e)
  {
    super(message, e);
  }

  public DicomDtException(String message, Exception e, int err_code)
  {
    super(message, e, err_code);
  }

  public DicomDtException(Exception e, int err_code)
  {
    super(e, err_code);
  }
}
