/*
 * Defines the CS type as a DicomDtSST subclass whose constructor only sets default_len_ to 16,
 * keeping the other inherited settings.
 */
package oracle.ord.media.dicom.dt;

/**
 * CS DICOM data type
 */
public class DicomDtCS extends DicomDtSST{

  public DicomDtCS() {
     default_len_ = 16;  
  }

  public String getDtName() {
    return new String("Coded String");
  } 
  public int getDtID() {
    return DicomDtDef.DICOM_DT_CS;
  }  
  public String getVR() {
    return new String("CS");
  } 
  public String getDtTag() {
    return new String("CS");
  }  
}
