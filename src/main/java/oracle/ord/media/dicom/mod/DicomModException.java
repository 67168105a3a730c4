package oracle.ord.media.dicom.mod;

import oracle.ord.media.dicom.engine.DicomException;

/**
 * Thrown when a module id is unknown or a module's values do not fit its definition.
 */
public class DicomModException extends DicomException
{
  public DicomModException(String message)
  {
    super(message);
  }

  public DicomModException(String message, int err_code)
  {
    super(message, err_code);
  }
}
