package oracle.ord.media.dicom.dt;

/**
 * DicomDtSH is a special STR datatype, with maximum length of 16 bytes. 
 * It can be a multi-valued type, with entries separated by the 
 *                                          backslash character.
 */
public class DicomDtSH extends DicomDtSTR 
{
  /**
   * Allocates a new instance of DicomDtSH
   */
  public DicomDtSH() 
  {
    // Sets the cap that toXmlString applies: a longer value is cut to its first 16 characters, not
    // rejected.
    default_len_ = 16;
  }

  /**
   * Allocates a new instance of DicomDtSH with an object
   */
  public DicomDtSH(Object obj)
  {
    super(obj);
  }

  /**
   * @return DICOM data type name - "Short String"
   */
  public String getDtName()
  {
    // The type name, ID, VR and tag below are all this type needs to change; reading, splitting
    // and truncation come from DicomDtSTR.
    return new String("Short String");
  }
  
  /**
   * @return DICOM type ID - 13
   */
  public int getDtID()
  {
    return DicomDtDef.DICOM_DT_SH;
  }

  /**
   * @return DICOM type Value Representation (VR) - "SH"
   */
  public String getVR()
  {
    return new String("SH");
  }
  
  /**
   * @return DICOM data type tag used by interface XMLified DICOM meta-objects - "SH"
   */
  public String getDtTag()
  {
    return new String("SH");
  }
 
}
