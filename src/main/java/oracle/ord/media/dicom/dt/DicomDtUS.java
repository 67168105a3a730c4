package oracle.ord.media.dicom.dt;

import java.io.IOException;

import oracle.ord.media.dicom.io.DicomDataStream;

/**
 * DicomDtUS is a DicomDtSimple type implementing unsigned short (US) 16 bits
 * data type. The internal object is java.lang.Integer.
 */

public class DicomDtUS extends DicomDtSimple
{
  /**
   * Allocates a new instance of DicomDtUS
   */
  public DicomDtUS() 
  {
  }
  
  /**
   * Allocates a new instance of DicomDtUS with the internal object
   */
  public DicomDtUS(Object obj)
  {
    super(obj);
  }
  
  /**
   * @return DICOM data type name - "Unsigned Short"
   */
  public String getDtName()
  {
    return new String("Unsigned Short");
  }
  
  /**
   * @return DICOM type ID - 19
   */
  public int getDtID()
  {
    return DicomDtDef.DICOM_DT_US;
  }
 
 /**
   * @return DICOM type Value Representation (VR) - "US"
   */
  public String getVR()
  {
    return new String("US");
  }

  /**
   * @return DICOM data type tag used by interface XMLified DICOM meta-objects - "US"
   */
  public String getDtTag()
  {
    return new String("US");
  }
  
  /**
   * reads in datatype US, 2 bytes are read from the Dicom input stream 
   * according to Implicit VR and set the value_.
   * @exception DicomDtException is thrown if len is too small or reading fails.
   */
  
  public void readILE( DicomDataStream strm, long len) throws DicomDtException
  {
    // At least 2 bytes are required. Only one 16-bit value is read, whatever len is.
    if (len < 2)
      throw new DicomDtException("incorrect length");
    // Cleared first so that a failed read leaves no earlier value behind.
    value_ = null;
    try
    {
      // The unsigned range 0 to 65535 does not fit a short, so the value is held as an int.
      int i = strm.readUnsignedShortLE();
      value_ = new Integer(i);
    }
    catch( IOException ex)
    {
      throw new DicomDtException("read US datatype failed with IOException", ex);
    }
  }
  
  /**
   * return  2 which is the byte size of an unsigned short
   */
  
  public int getLength()
  {
    // Fixed width in bytes, matching the single 16-bit value readILE consumes.
    return 2;
  }
  
}
