package oracle.ord.media.dicom.dt;

import java.io.IOException;

import oracle.ord.media.dicom.io.DicomDataStream;

/**
 * DicomDtSS is a DicomDtSimple type implementing signed short (SS) 16 bits
 * data type. The internal object is java.lang.Short.
 */

public class DicomDtSS extends DicomDtSimple
{
  /**
   * Allocates a new instance of DicomDtSS
   */
  public DicomDtSS() 
  {
  }
  
  /**
   * Allocates a new instance of DicomDtSS
   */
  public DicomDtSS(Object obj)
  {
    super(obj);
  }
  
  /**
   * @return DICOM data type name - "Signed Short"
   */
  public String getDtName()
  {
    return new String("Signed Short");
  }
  
  /**
   * @return DICOM type ID - 14
   */
  public int getDtID()
  {
    return DicomDtDef.DICOM_DT_SS;
  }

  /**
   * @return DICOM type Value Representation (VR) - "SS"
   */
  public String getVR()
  {
    return new String("SS");
  }
  
  /**
   * @return DICOM data type tag used by interface XMLified DICOM meta-objects - "SS"
   */
  public String getDtTag()
  {
    return new String("SS");
  }
  
  /**
   * Creates a Short and set DicomDtSS.value_. This overwrites 
   * super class(DicomDtSimple) method 
   *
   * @param  strm a Dicom Data Input Stream
   * @param  len integer length
   */
  public void readILE( DicomDataStream strm, long len) throws DicomDtException
  {
    // At least 2 bytes are required. Only one 16-bit value is read, whatever len is.
    if (len < 2)
      throw new DicomDtException("incorrect length for SS type");
    // Cleared first so that a failed read leaves no earlier value behind.
    value_ = null;
    try
    {
      // Little-endian signed value, range -32768 to 32767.
      short i = strm.readShortLE();
      value_ = new Short(i);
    }
      
    catch( IOException ex)
    {
      throw new DicomDtException("read SS type failed with IOException", ex);
    }
  }
  
  /**
   * Return the length of the DICOM datatype
   * @return 2
   */
  public int getLength()
  {
    // Fixed width in bytes. String and time types return -1 instead.
    return 2;
  }
  
}
