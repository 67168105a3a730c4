/*
 * Person-name type that inherits all reading and output from DicomDtSTR and supplies only its
 * name, ID, VR and tag.
 */
package oracle.ord.media.dicom.dt;

/**
 * Internal representation for the Person Name datatype
 */

public 
class DicomDtPN extends DicomDtSTR
{

  public DicomDtPN ()
  {
    // The default of 64 applies only to objects built with no argument; the value constructor
    // leaves default_len_ alone.
    default_len_ = 64;
  }

  public DicomDtPN(Object value) 
  {
    super(value);
  }

  public 
  String getDtName()
   {
    return (new String("Person Name"));
   }

  public
  int getDtID()
  {
    return DicomDtDef.DICOM_DT_PN;
  }

  public
  String getVR()
   {
    return (new String("PN"));
   }

  public
  String getDtTag()
  {
    return (new String("PN"));
  }
 
}
