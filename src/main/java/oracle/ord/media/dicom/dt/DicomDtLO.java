/*
 * Long-string type that reuses DicomDtSTR's reading and printing and adds only its own name, ID,
 * VR and tag.
 */
package oracle.ord.media.dicom.dt;

/**
 * Internal representation for 
 * Long string datatype (LO)
 */

public 
class DicomDtLO extends DicomDtSTR {

  public DicomDtLO ()
  {
    // Only the no-argument constructor sets 64; the value constructor does not assign
    // default_len_.
    default_len_ = 64; 
  }

  public DicomDtLO(Object value) 
  {
    super(value);
  }

  public 
  String getDtName()
   {
    return (new String("LOng string"));
   }

  public
  int getDtID()
  {
    return DicomDtDef.DICOM_DT_LO;
  }

  public
  String getVR()
   {
    return (new String("LO"));
   }

  public
  String getDtTag()
  {
    return (new String("LO"));
  }

}
