/*
 * Defines the AE type as a DicomDtSST subclass whose constructor sets default_len_ to 16 and
 * split_string_ to false, with fixed name, VR and tag strings.
 */
package oracle.ord.media.dicom.dt;

/**
 * Application Entity DICOM data type
 */
public class DicomDtAE extends DicomDtSST {

  public DicomDtAE() {
    default_len_ = 16;
    split_string_ = false;
  }

  public String getDtName() {
    return new String("Application Entity");
  } 
  public int getDtID() {
    return DicomDtDef.DICOM_DT_AE;
  }
   public String getVR() {
    return new String("AE");
  } 
  public String getDtTag() {
    return new String("AE");
  }  
}
