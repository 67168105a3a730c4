package oracle.ord.media.dicom.dt;

import java.io.IOException;

import oracle.ord.media.dicom.io.DicomDataStream;

/**
 * DicomDtUL is a DicomDtSimple type implementing unsigned long (UL) 32 bits
 * data type. The internal object is java.lang.Long.
 */

public class DicomDtUL extends DicomDtSimple
{
  /**
   * Allocates a new instance of DicomDtUL
   */
  public DicomDtUL() {
  }
  
  /**
   * Allocates a new instance of DicomDtUL with the internal object
   */
  public DicomDtUL(Object obj)
  {
    super(obj);
  }
  
  /**
   * @return DICOM data type name - "Unsigned Long"
   */
  public String getDtName()
  {
    return new String("Unsigned Long");
  }
  
  /**
   * @return DICOM type ID - 20
   */
  public int getDtID()
  {
    return DicomDtDef.DICOM_DT_UL;
  }

  /**
   * @return DICOM type Value Representation (VR) - "UL"
   */
  public String getVR()
  {
    return new String("UL");
  }  
  
  /**
   * @return DICOM data type tag used by interface XMLified DICOM meta-objects - "UL"
   */
  public String getDtTag()
  {
    return new String("UL");
  }
  
  /**
   * Reads the value from Dicom stream. len has 
   * to be at least 4 (32 bits).
   * @exception DicomDtException is thrown if len is too small or reading fails.
   */
  public void readILE( DicomDataStream strm, long len) throws DicomDtException
  {
    // At least 4 bytes are required. Only one 32-bit value is read, whatever len is.
    if (len <4)
      throw new DicomDtException("incorrect length");
    // Cleared first so that a failed read leaves no earlier value behind.
    value_ = null;
    try
    {
      // The unsigned range 0 to 4294967295 does not fit an int, so the value is held as a long.
      long i = strm.readUnsignedIntLE();
      value_ = new Long(i);
    }
    catch( IOException ex)
    {
      throw new DicomDtException("read UL datatype failed with IOException", ex);
    }
  }
  
  /**
   * @return 4 - the byte size of a 32 bit unsigned long
   */
  public int getLength()
  {
    return 4;
  }

  

}
