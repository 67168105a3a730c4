package oracle.ord.media.dicom.dt;

import oracle.ord.media.dicom.engine.DicomImageMetadataReader;

/**
 * UI DICOM data type, a unique identifier. Besides the value it knows the transfer syntaxes that
 * can be read and the storage SOP classes of the 2003 standard.
 */
public class DicomDtUI extends DicomDtSST {

  /**
   * Transfer syntaxes that can be read: uid, whether the data set is explicit VR, and the
   * compression code of DicomImageMetadataReader. Encapsulated pixel data always comes in an
   * explicit VR little endian data set.
   */
  static final Object[][] transfer_syntaxes_ = {
    {"1.2.840.10008.1.2",        Boolean.FALSE, new Integer(DicomImageMetadataReader.PIXEL_COMPRESSION_NONE)}, // implicit VR little endian
    {"1.2.840.10008.1.2.1",      Boolean.TRUE,  new Integer(DicomImageMetadataReader.PIXEL_COMPRESSION_NONE)}, // explicit VR little endian
    {"1.2.840.10008.1.2.4.50",   Boolean.TRUE,  new Integer(DicomImageMetadataReader.PIXEL_COMPRESSION_JPEG_BASELINE)}, // JPEG baseline (process 1)
    {"1.2.840.10008.1.2.4.51",   Boolean.TRUE,  new Integer(DicomImageMetadataReader.PIXEL_COMPRESSION_JPEG_EXTENDED)}, // JPEG extended (process 2 & 4)
    {"1.2.840.10008.1.2.4.57",   Boolean.TRUE,  new Integer(DicomImageMetadataReader.PIXEL_COMPRESSION_JPEG_LOSSLESS_NON_HIER)}, // JPEG lossless, non-hierarchical (process 14)
    {"1.2.840.10008.1.2.4.70",   Boolean.TRUE,  new Integer(DicomImageMetadataReader.PIXEL_COMPRESSION_JPEG_LOSSLESS_DEFAULT)}, // JPEG lossless, first-order prediction
    {"1.2.840.10008.1.2.4.80",   Boolean.TRUE,  new Integer(DicomImageMetadataReader.PIXEL_COMPRESSION_JPEG_LS_LOSSLESS)}, // JPEG-LS lossless
    {"1.2.840.10008.1.2.4.81",   Boolean.TRUE,  new Integer(DicomImageMetadataReader.PIXEL_COMPRESSION_JPEG_LS_LOSSY)}, // JPEG-LS lossy (near-lossless)
    {"1.2.840.10008.1.2.4.90",   Boolean.TRUE,  new Integer(DicomImageMetadataReader.PIXEL_COMPRESSION_JPEG2000_LOSSLESS)}, // JPEG 2000 (lossless only)
    {"1.2.840.10008.1.2.4.91",   Boolean.TRUE,  new Integer(DicomImageMetadataReader.PIXEL_COMPRESSION_JPEG2000_LOSSY)}, // JPEG 2000
    {"1.2.840.10008.1.2.5",      Boolean.TRUE,  new Integer(DicomImageMetadataReader.PIXEL_COMPRESSION_RLE)}, // RLE lossless
  };

  /**
   * Storage SOP classes that hold an image.
   */
  static final String[] image_sops_ = {
    "1.2.840.10008.5.1.4.1.1.1",         // computed radiography
    "1.2.840.10008.5.1.4.1.1.1.1",       // digital X-ray, for presentation
    "1.2.840.10008.5.1.4.1.1.1.1.1",     // digital X-ray, for processing
    "1.2.840.10008.5.1.4.1.1.1.2",       // digital mammography X-ray, for presentation
    "1.2.840.10008.5.1.4.1.1.1.2.1",     // digital mammography X-ray, for processing
    "1.2.840.10008.5.1.4.1.1.1.3",       // digital intra-oral X-ray, for presentation
    "1.2.840.10008.5.1.4.1.1.1.3.1",     // digital intra-oral X-ray, for processing
    "1.2.840.10008.5.1.4.1.1.2",         // CT
    "1.2.840.10008.5.1.4.1.1.3",         // ultrasound multi-frame (retired)
    "1.2.840.10008.5.1.4.1.1.3.1",       // ultrasound multi-frame
    "1.2.840.10008.5.1.4.1.1.4",         // MR
    "1.2.840.10008.5.1.4.1.1.4.1",       // enhanced MR
    "1.2.840.10008.5.1.4.1.1.5",         // nuclear medicine (retired)
    "1.2.840.10008.5.1.4.1.1.6",         // ultrasound (retired)
    "1.2.840.10008.5.1.4.1.1.6.1",       // ultrasound
    "1.2.840.10008.5.1.4.1.1.7",         // secondary capture
    "1.2.840.10008.5.1.4.1.1.7.1",       // multi-frame single bit secondary capture
    "1.2.840.10008.5.1.4.1.1.7.2",       // multi-frame grayscale byte secondary capture
    "1.2.840.10008.5.1.4.1.1.7.3",       // multi-frame grayscale word secondary capture
    "1.2.840.10008.5.1.4.1.1.7.4",       // multi-frame true color secondary capture
    "1.2.840.10008.5.1.4.1.1.12.1",      // X-ray angiographic
    "1.2.840.10008.5.1.4.1.1.12.2",      // X-ray radiofluoroscopic
    "1.2.840.10008.5.1.4.1.1.12.3",      // X-ray angiographic bi-plane (retired)
    "1.2.840.10008.5.1.4.1.1.20",        // nuclear medicine
    "1.2.840.10008.5.1.4.1.1.77.1",      // VL image (retired)
    "1.2.840.10008.5.1.4.1.1.77.2",      // VL multi-frame image (retired)
    "1.2.840.10008.5.1.4.1.1.77.1.1",    // VL endoscopic
    "1.2.840.10008.5.1.4.1.1.77.1.2",    // VL microscopic
    "1.2.840.10008.5.1.4.1.1.77.1.3",    // VL slide-coordinates microscopic
    "1.2.840.10008.5.1.4.1.1.77.1.4",    // VL photographic
    "1.2.840.10008.5.1.4.1.1.128",       // positron emission tomography
    "1.2.840.10008.5.1.4.1.1.481.1",     // RT image
  };

  /**
   * Storage SOP classes that hold no image.
   */
  static final String[] other_sops_ = {
    "1.2.840.10008.5.1.4.1.1.4.2",       // MR spectroscopy
    "1.2.840.10008.5.1.4.1.1.8",         // standalone overlay
    "1.2.840.10008.5.1.4.1.1.9",         // standalone curve
    "1.2.840.10008.5.1.4.1.1.9.1.1",     // 12-lead ECG waveform
    "1.2.840.10008.5.1.4.1.1.9.1.2",     // general ECG waveform
    "1.2.840.10008.5.1.4.1.1.9.1.3",     // ambulatory ECG waveform
    "1.2.840.10008.5.1.4.1.1.9.2.1",     // hemodynamic waveform
    "1.2.840.10008.5.1.4.1.1.9.3.1",     // cardiac electrophysiology waveform
    "1.2.840.10008.5.1.4.1.1.9.4.1",     // basic voice audio waveform
    "1.2.840.10008.5.1.4.1.1.10",        // standalone modality LUT
    "1.2.840.10008.5.1.4.1.1.11",        // standalone VOI LUT
    "1.2.840.10008.5.1.4.1.1.11.1",      // grayscale softcopy presentation state
    "1.2.840.10008.5.1.4.1.1.66",        // raw data
    "1.2.840.10008.5.1.4.1.1.88.11",     // basic text SR
    "1.2.840.10008.5.1.4.1.1.88.22",     // enhanced SR
    "1.2.840.10008.5.1.4.1.1.88.33",     // comprehensive SR
    "1.2.840.10008.5.1.4.1.1.88.50",     // mammography CAD SR
    "1.2.840.10008.5.1.4.1.1.88.59",     // key object selection document
    "1.2.840.10008.5.1.4.1.1.129",       // standalone PET curve
    "1.2.840.10008.5.1.4.1.1.481.2",     // RT dose
    "1.2.840.10008.5.1.4.1.1.481.3",     // RT structure set
    "1.2.840.10008.5.1.4.1.1.481.4",     // RT beams treatment record
    "1.2.840.10008.5.1.4.1.1.481.5",     // RT plan
    "1.2.840.10008.5.1.4.1.1.481.6",     // RT brachy treatment record
    "1.2.840.10008.5.1.4.1.1.481.7",     // RT treatment summary record
  };

  /**
   * Default length is 64, the longest UID. The value is split at backslashes like any SST.
   */
  public DicomDtUI() {
    default_len_ = 64;
  }

  public String getDtName() {
    return new String("Unique Identifier");
  }
  public int getDtID() {
    return DicomDtDef.DICOM_DT_UI;
  }
  public String getVR() {
    return new String("UI");
  }
  public String getDtTag() {
    return new String("UI");
  }

  /**
   * True when the value is a storage SOP class of the 2003 standard.
   */
  public boolean knownSop() {
    return isImage() || indexOf(other_sops_) >= 0;
  }

  public boolean isImage() {
    return indexOf(image_sops_) >= 0;
  }

  /**
   * True when the value is a transfer syntax that can be read.
   */
  public boolean supportsTS() {
    return findTS() != null;
  }

  public boolean isCompressed() {
    return getCompressionCodec() != DicomImageMetadataReader.PIXEL_COMPRESSION_NONE;
  }

  /**
   * The compression code of the transfer syntax, -1 for one that cannot be read.
   */
  public int getCompressionCodec() {
    Object[] ts = findTS();
    if (ts == null)
      return -1;
    return ((Integer) ts[2]).intValue();
  }

  /**
   * Explicit VR little endian data set.
   */
  public boolean isELE() {
    Object[] ts = findTS();
    return ts != null && ((Boolean) ts[1]).booleanValue();
  }

  /**
   * Implicit VR little endian data set.
   */
  public boolean isILE() {
    Object[] ts = findTS();
    return ts != null && !((Boolean) ts[1]).booleanValue();
  }

  private Object[] findTS() {
    for (int i = 0; i < transfer_syntaxes_.length; i++) {
      if (transfer_syntaxes_[i][0].equals(value_))
        return transfer_syntaxes_[i];
    }
    return null;
  }

  private int indexOf(String[] uids) {
    for (int i = 0; i < uids.length; i++) {
      if (uids[i].equals(value_))
        return i;
    }
    return -1;
  }
}
