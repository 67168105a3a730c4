package oracle.ord.media.dicom.mod;

public class DicomModFactory {

  public static DicomModVal createModule(int mod_id)
    throws DicomModException
  {
    // -1 marks an invalid module, 9 is the highest known module id
    if (mod_id == -1 || mod_id > 9)
    {
      String errMsg = "invalid module id<" + mod_id + ">";
      throw new DicomModException(errMsg);
    }

    // Each call returns a new holder with no attribute values yet, tied to the definition for
    // mod_id.
    return new DicomModVal(DicomModDef.getModule(mod_id));
  }

}
