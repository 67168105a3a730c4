/*
 * Gives each supported datatype a fixed integer ID and maps a VR or pseudo-VR name to that ID.
 * lookupDT compares the name against each known string in turn and returns DICOM_DT_UNKNOWN when
 * none matches. Every other ID it can return is one that DicomDtFactory.create accepts.
 */
package oracle.ord.media.dicom.dt;

/**
 * Dicom Data type definitions
 *
 */

public 
class DicomDtDef {

  /**
   * Zero marks a name that lookupDT does not recognise; DicomDtFactory.create rejects it.
   */
  public static final int DICOM_DT_UNKNOWN = 0;

  public static final int DICOM_DT_AE   = 1; 
  public static final int DICOM_DT_CS   = 2;
  public static final int DICOM_DT_CSQ  = 3;
  public static final int DICOM_DT_DA   = 4;
  /**
   * DS takes 21 rather than the next number in the list; the IDs 1 to 21 are each used exactly
   * once, so a new type needs an unused value.
   */
  public static  final int DICOM_DT_DS  = 21;
  public static final int DICOM_DT_DT   = 5;
  public static final int DICOM_DT_ENUM = 6;
  public static final int DICOM_DT_GNUM = 7;
  public static final int DICOM_DT_IS   = 8;
  public static final int DICOM_DT_LO   = 9;
  public static final int DICOM_DT_PN   = 10;
  public static final int DICOM_DT_LUD   = 11;
  public static final int DICOM_DT_LUT   = 12;
  public static final int DICOM_DT_SH   = 13;
  public static final int DICOM_DT_SS   = 14;
  public static final int DICOM_DT_STR  = 15;
  public static final int DICOM_DT_SST  = 16;
  public static final int DICOM_DT_TM   = 17;
  public static final int DICOM_DT_UI   = 18;
  public static final int DICOM_DT_US   = 19;
  public static final int DICOM_DT_UL    = 20;

  /**
   * Matching is exact and case-sensitive through String.equals, so "ds" gives DICOM_DT_UNKNOWN,
   * and a null name throws NullPointerException. The names ELEM_NUM and GROUP_NUM map to the
   * element-number and group-number types.
   */
  public static int lookupDT(String vr)
  {
   int v =  DICOM_DT_UNKNOWN;

    if (vr.equals("AE"))
      v =  DICOM_DT_AE;
    else if (vr.equals("CS"))
      v =  DICOM_DT_CS;
    else if (vr.equals("CSQ"))
      v =  DICOM_DT_CSQ;
    else if (vr.equals("DA"))
      v =  DICOM_DT_DA;
    else if (vr.equals("DS"))
      v =  DICOM_DT_DS;
    else if (vr.equals("DT"))
      v =  DICOM_DT_DT;
    else if (vr.equals("ELEM_NUM"))
      v =  DICOM_DT_ENUM;
    else if (vr.equals("GROUP_NUM"))
      v =  DICOM_DT_GNUM;
    else if (vr.equals("IS"))
      v =  DICOM_DT_IS;
    else if (vr.equals("LO"))
      v =  DICOM_DT_LO;
    else if (vr.equals("LUD"))
      v =  DICOM_DT_LUD;
    else if (vr.equals("LUT"))
      v =  DICOM_DT_LUT;
    else if (vr.equals("PN"))
      v =  DICOM_DT_PN;
    else if (vr.equals("SH"))
      v =  DICOM_DT_SH;
    else if (vr.equals("SS"))
      v =  DICOM_DT_SS;
    else if (vr.equals("SST"))
      v =  DICOM_DT_SST;
    else if (vr.equals("STR"))
      v =  DICOM_DT_STR;
    else if (vr.equals("TM"))
      v =  DICOM_DT_TM;
    else if (vr.equals("UI"))
      v =  DICOM_DT_UI;
    else if (vr.equals("US"))
      v =  DICOM_DT_US;
    else if (vr.equals("UL"))
      v =  DICOM_DT_UL;

    return v;
  }
}
