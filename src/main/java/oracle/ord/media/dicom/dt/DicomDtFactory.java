/*
 * Builds an empty datatype object from an ID in DicomDtDef, one concrete class per ID, so a caller
 * can pair it with DicomDtDef.lookupDT to go from a VR name to a reader. An unrecognised ID,
 * including DICOM_DT_UNKNOWN, throws instead of returning null.
 */
package oracle.ord.media.dicom.dt;

/**
 * Factory to create a new Dicom Datatype Object
 * based on datatype ID
 *
 */
public  class  DicomDtFactory {

  /**
   * Each call creates a new object; nothing is cached or shared between callers.
   */
  public static DicomDt create(int i)
    throws DicomDtException
  {
    DicomDt dt = null;
    switch (i)  {
      case DicomDtDef.DICOM_DT_AE:
        dt = new DicomDtAE();
        break;
      case DicomDtDef.DICOM_DT_CS:
        dt = new DicomDtCS();
        break;
      case DicomDtDef.DICOM_DT_CSQ:
        dt = new DicomDtCSQ();
        break;
      case DicomDtDef.DICOM_DT_DA:
        dt = new DicomDtDA();
        break;
      case DicomDtDef.DICOM_DT_DS:
        dt = new DicomDtDS();
        break;
      case DicomDtDef.DICOM_DT_DT:
        dt = new DicomDtDT();
        break;
      case DicomDtDef.DICOM_DT_ENUM:
        dt = new DicomDtEnum();
        break;
      case DicomDtDef.DICOM_DT_GNUM:
        dt = new DicomDtGnum();
        break;
      case DicomDtDef.DICOM_DT_IS:
        dt = new DicomDtIS();
        break;
      case DicomDtDef.DICOM_DT_LO:
        dt = new DicomDtLO();
        break;
      case DicomDtDef.DICOM_DT_PN:
        dt = new DicomDtPN();
        break;
      case DicomDtDef.DICOM_DT_LUD:
        dt = new DicomDtLUD();
        break;
      case DicomDtDef.DICOM_DT_LUT:
        dt = new DicomDtLUT();
        break;
      case DicomDtDef.DICOM_DT_SH:
        dt = new DicomDtSH();
        break;
      case DicomDtDef.DICOM_DT_SS:
        dt = new DicomDtSS();
        break;
      case DicomDtDef.DICOM_DT_STR:
        dt = new DicomDtSTR();
        break;
      case DicomDtDef.DICOM_DT_SST:
        dt = new DicomDtSST();
        break;
      case DicomDtDef.DICOM_DT_TM:
        dt = new DicomDtTM();
        break;
      case DicomDtDef.DICOM_DT_UI:
        dt = new DicomDtUI();
        break;
      case DicomDtDef.DICOM_DT_US:
        dt = new DicomDtUS();
        break;
      case DicomDtDef.DICOM_DT_UL:
        dt = new DicomDtUL();
        break;
      // ID 0 and any number outside 1 to 21 land here, and the message carries the number that was
      // given.
      default:
        throw new DicomDtException("unknown Dt type <"+i+">");
    }
    return dt;
  }
}
