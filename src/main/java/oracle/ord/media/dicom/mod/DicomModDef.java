package oracle.ord.media.dicom.mod;

import oracle.ord.media.dicom.attr.DicomAttrDef;

/**
 * The modules that the metadata document holds, by id: the file meta information and the modules
 * of the general image IODs (PS 3.3). Their attributes come from the dictionary, DicomAttrDef.
 * General equipment and image plane are not in every image IOD, so they are not mandatory.
 */
public class DicomModDef
{
  static final String names_[] = {
    "FILE_META_INFORMATION",
    "PATIENT",
    "GENERAL_STUDY",
    "GENERAL_SERIES",
    "GENERAL_EQUIPMENT",
    "GENERAL_IMAGE",
    "IMAGE_PLANE",
    "IMAGE_PIXEL",
    "SOP_COMMON"
  };

  static final boolean mandatory_[] = {
    true, true, true, true, false, true, false, true, true
  };

  static final DicomMod modules_[] = new DicomMod[names_.length];

  static
  {
    for (int i = 0; i < names_.length; i++)
      modules_[i] = new DicomMod(names_[i], mandatory_[i], DicomAttrDef.getModuleAttrs(names_[i]));
  }

  public static DicomMod getModule(int mod_id)
  {
    return modules_[mod_id];
  }

  /**
   * The id of the module with this name, or -1.
   */
  public static int lookupModule(String name)
  {
    for (int i = 0; i < names_.length; i++)
    {
      if (names_[i].equals(name))
        return i;
    }
    return -1;
  }
}
