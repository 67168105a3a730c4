package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageEncodeParam;

public class JPEGHeadEncodeParam implements ImageEncodeParam {

  // density_unit constants
  public final static int DENSITY_ABSTRACT = 0;
  public final static int DENSITY_INCH = 1;
  public final static int DENSITY_CM = 2;

  private int x_density = 1;
  private int y_density = 1;
  private int density_unit = DENSITY_ABSTRACT;

  private static int JPEG_MAX_BANDS = 3;

  private int[] hSamp;
  private int[] vSamp;
  private int[] qTabSlot;
  private int[][] qTab;
  private float quality;

  private int rstInterval;

  private boolean writeImageOnly;
  private boolean writeTablesOnly;
  private boolean writeJFIFHeader;
  private boolean qualitySet;

  private boolean[] qTabSet;

  private IPTCMetadata m_iptcMetadata;

  /**
   * Construct a param set for a JPEGHeadImageEncoder
   * with the default subsampling:<br><div><pre>
   * Band  Channel  H sampling  V sampling
   *   0      Y          1           1
   *   1      Cb         2           2
   *   2      Cr         2           2
   * </pre></div>
   */
  public JPEGHeadEncodeParam() {
    hSamp = new int[JPEG_MAX_BANDS];
    vSamp = new int[JPEG_MAX_BANDS];
    qTabSlot = new int[JPEG_MAX_BANDS];
    qTab = new int[JPEG_MAX_BANDS][];
    qTabSet = new boolean[JPEG_MAX_BANDS];

    hSamp[0] = 1;
    vSamp[0] = 1;
    qTabSlot[0] = 0;
    qTab[0] = null;
    qTabSet[0] = false;

    hSamp[1] = 2;
    vSamp[1] = 2;
    qTabSlot[1] = 1;
    qTab[1] = null;
    qTabSet[1] = false;

    hSamp[2] = 2;
    vSamp[2] = 2;
    qTabSlot[2] = 1;
    qTab[2] = null;
    qTabSet[2] = false;

    quality = 0.75F;
    qualitySet = true;

    rstInterval = 0;

    writeImageOnly = false;
    writeTablesOnly = false;
    writeJFIFHeader = true;

    // Start with abstract pixel density
    x_density = 1;
    y_density = 1;
    density_unit = DENSITY_ABSTRACT;

    m_iptcMetadata = null;
  }

  /**
   * Sets the horizontal sampling factor for the specified band.
   * The default is 1 for band 0 and 2 for the other bands.
   * @param band an integer indexing the affected color band.
   * @param factor the horizontal sampling factor.
   */
  public void setHorizontalSubsampling(int band, int factor) {
    hSamp[band] = factor;
  }

  /**
   * Gets the horizontal sampling factor for the specified band.
   * @param band an integer indexing the affected color band.
   */
  public int getHorizontalSubsampling(int band) {
    return hSamp[band];
  }

  /**
   * Sets the vertical sampling factor for the specified band.
   * @param band an integer indexing the affected color band.
   * @param factor the vertical sampling factor.
   */
  public void setVerticalSubsampling(int band, int factor) {
    vSamp[band] = factor;
  }

  /**
   * Gets the vertical sampling factor for the specified band.
   * @param band an integer indexing the affected color band.
   */
  public int getVerticalSubsampling(int band) {
    return vSamp[band];
  }

  /**
   * Specifies a quantization table for band 0.
   *
   * @param table an array of ints.
   */
  public void setLumaQTable(int[] table) {
    setQTable(0, 0, table);
    qTabSet[0] = true;
    qualitySet = false;
  }

  /**
   * Specifies a single quantization table for bands 1 and 2.
   *
   * @param table an array of ints.
   */
  public void setChromaQTable(int [] table) {
    setQTable(1, 1, table);
    setQTable(2, 1, table);
    qTabSet[1] = true;
    qTabSet[2] = true;
    qualitySet = false;
  }

  /**
   * Sets the quantization table used to compress the specified band
   * and the slot it is assigned to. The table is copied, and any
   * previously set quality is no longer considered set.
   *
   * @param band an integer indexing the band.
   * @param slot an integer specifying the relative quantization
   * table slot number.
   * @param table an array of ints.
   */
  public void setQTable(int band, int slot, int[] table) {
    qTab[band] = table.clone();
    qTabSlot[band] = slot;
    qTabSet[band] = true;
    qualitySet = false;
  }

  /**
   * Returns true if a quantization table has been set for a particular band.
   *
   * @param band an integer indexing the band.
   */
  public boolean isQTableSet(int band) {
    return qTabSet[band];
  }

  /**
   * Gets the quantization table used to compress the specified band.
   *
   * @param band an integer indexing the band.
   */
  public int[] getQTable(int band) {
    if (qTabSet[band]) {
      return qTab[band];
    } else {
      throw new IllegalStateException("A quantization table has not been set for this component.");
    }
  }

  /**
   * Gets the quantization table slot used to compress the specified band.
   *
   * @param band an integer indexing the band.
   */
  public int getQTableSlot(int band) {
    if (qTabSet[band]) {
      return qTabSlot[band];
    } else {
      throw new IllegalStateException("A quantization table has not been set for this component.");
    }
  }

  /**
   * Sets the restart interval.
   *
   * @param interval an integer indicating the number of MCUs
   * between restart markers.
   */
  public void setRestartInterval(int interval) {
    rstInterval = interval;
  }

  /**
   * Gets the restart interval.
   */
  public int getRestartInterval() {
    return rstInterval;
  }

  /**
   * Sets the quality to be used in the encoding process.
   * The default value is 0.75.<p>
   * 
   * Setting the quality causes any previously set
   * quantization tables to be ignored.
   *
   * @see setLumaQTable
   * @see setChromaQTable
   * @see setQTable
   */
  public void setQuality(float quality) {
    this.quality = quality;
    for (int band = 0; band<JPEG_MAX_BANDS; band++) {
      qTabSet[band] = false;
    }
    this.qualitySet = true;
  }

  /**
   * Returns true if a quality level has been set.
   */
  public boolean isQualitySet() {
    return qualitySet;
  }

  /**
   * Gets the quality to be used in the encoding process.
   */
  public float getQuality() {
    return quality;
  }

  /**
   * Specify that only tables are to be written to the output,
   * not any actual image data.
   *
   * @param b true to have only tables written
   *
   * @see getWriteTablesOnly
   */
  public void setWriteTablesOnly(boolean b) {
    writeTablesOnly = b;
  }

  /**
   * Returns true if only tables are written to the output.
   *
   * @see setWriteTablesOnly
   */
  public boolean getWriteTablesOnly() {
    return writeTablesOnly;
  }

  /**
   * Specify that only the image is to be written to the output,
   * not any tables.
   *
   * @param b true to have only the image written
   *
   * @see getWriteImageOnly
   */
  public void setWriteImageOnly(boolean b) {
    writeImageOnly = b;
  }

  /**
   * Returns true if only the image is written to the output.
   *
   * @see setWriteImageOnly
   */
  public boolean getWriteImageOnly() {
    return writeImageOnly;
  }

  /**
   * Sets whether a JPEG JFIF header should be written.
   *
   * @param b true to write a JFIF header.
   */
  public void setWriteJFIFHeader(boolean b) {
    writeJFIFHeader = b;
  }

  /**
   * Returns true if a JFIF header is to be written.
   */
  public boolean getWriteJFIFHeader() {
    return writeJFIFHeader;
  }

  /**
   * Sets the units of density.  Valid values are
   * DENSITY_ABSTRACT, DENSITY_INCH, and DENSITY_CM.
   * 
   * @param unit the unit to use to express pixel density
   */
  public void setDensityUnit(int unit) {
    density_unit = unit;
  }

  /**
   * Returns the units of pixel density.
   *
   * @see setDensityUnit
   */
  public int getDensityUnit() {
    return density_unit;
  }

  /**
   * Set the resolution of the image.
   * 
   * @param x_density the x density
   * @param y_density the y density
   */
  public void setDensity(int x_density, int y_density) {
    this.x_density = x_density;
    this.y_density = y_density;
  }

  /**
   * Returns the x density
   */
  public int getXDensity() {
    return x_density;
  }

  /**
   * Returns the y density
   */
  public int getYDensity() {
    return y_density;
  }

  public void setIPTC(IPTCMetadata iptc) {
    m_iptcMetadata = iptc;
  }

  public IPTCMetadata getIPTC() {
    return m_iptcMetadata;
  }

}
