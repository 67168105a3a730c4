package oracle.ord.media.dicom.attr;

import oracle.ord.media.dicom.engine.DicomException;

/**
 * Thrown when an attribute cannot be read or does not fit its definition.
 */
public class DicomAttrException extends DicomException
{
  public DicomAttrException(String message)
  {
    super(message);
  }
}
