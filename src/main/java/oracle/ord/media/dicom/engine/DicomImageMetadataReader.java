/*
 * Defines a read-only view of a parsed DICOM image: pixel layout, value mapping and windowing,
 * minimum and maximum values, palette tables and compression, with codes given by the constants
 * below. DicomEngine.createImageMetadataReader returns a DicomMetadataReader through this type.
 */
package oracle.ord.media.dicom.engine;

public interface DicomImageMetadataReader
{
	/**
	 * Both sentinels are negative, so they cannot collide with any code below. Each group of codes
	 * sits in its own positive range: photometric 1 to 12, planar configuration 1000s, pixel
	 * representation 2000s, compression 3000s.
	 */
	public static final int ATTRIBUTE_NOT_PRESENT = -1;
    public static final int ATTRIBUTE_INVALID = -2;
    public static final int PHOTOMETRIC_INTERPRETATION_MONOCHROME1 = 1;
    public static final int PHOTOMETRIC_INTERPRETATION_MONOCHROME2 = 2;
    public static final int PHOTOMETRIC_INTERPRETATION_PALETTECOLOR = 3;
    public static final int PHOTOMETRIC_INTERPRETATION_RGB = 4;
    public static final int PHOTOMETRIC_INTERPRETATION_HSV = 5;
    public static final int PHOTOMETRIC_INTERPRETATION_ARGB = 6;
    public static final int PHOTOMETRIC_INTERPRETATION_CMYK = 7;
    public static final int PHOTOMETRIC_INTERPRETATION_YBR_FULL = 8;
    public static final int PHOTOMETRIC_INTERPRETATION_YBR_FULL_422 = 9;
    public static final int PHOTOMETRIC_INTERPRETATION_YBR_PARTIAL_422 = 10;
    public static final int PHOTOMETRIC_INTERPRETATION_YBR_ICT = 11;
    public static final int PHOTOMETRIC_INTERPRETATION_YBR_RCT = 12;
    public static final int PLANAR_CONFIGURATION_INTERLEAVED = 1000;
    public static final int PLANAR_CONFIGURATION_PLANEATONCE = 1001;
    public static final int PIXEL_REPRESENTATION_UNSIGNED = 2000;
    public static final int PIXEL_REPRESENTATION_2SCOMP = 2001;
    public static final int PIXEL_COMPRESSION_NONE = 3000;
    public static final int PIXEL_COMPRESSION_JPEG_BASELINE = 3001;
    public static final int PIXEL_COMPRESSION_JPEG_EXTENDED = 3002;
    public static final int PIXEL_COMPRESSION_JPEG_LOSSLESS_NON_HIER = 3003;
    public static final int PIXEL_COMPRESSION_JPEG_LOSSLESS_DEFAULT = 3004;
    public static final int PIXEL_COMPRESSION_JPEG_LS_LOSSLESS = 3005;
    public static final int PIXEL_COMPRESSION_JPEG_LS_LOSSY = 3006;
    public static final int PIXEL_COMPRESSION_JPEG2000_LOSSLESS = 3007;//jpeg2000 lossless 
    public static final int PIXEL_COMPRESSION_JPEG2000_LOSSY = 3008;//jpeg2000 lossy 
    /**
     * Non-JPEG codecs open their own sub-ranges at 3100 and 3200, and 3999 stands for any other
     * compression.
     */
    public static final int PIXEL_COMPRESSION_MPEG2_MM = 3100;
    public static final int PIXEL_COMPRESSION_RLE = 3200;
    public static final int PIXEL_COMPRESSION_OTHER = 3999;
	
	/**
	 * Interface methods are implicitly public and abstract, so these modifiers change nothing.
	 */
	public abstract int getSamplesPerPixel();
	public abstract int getPhotometricInterpretation();
	public abstract int getRows();
	public abstract int getColumns();
	public abstract int getBitsAllocated();
	public abstract int getBitsStored();
	public abstract int getHighBit();
	public abstract int getPixelRepresentation();
	public abstract long getPixelData();
    /**
     * Each of the three boolean methods here comes before related numeric getters: the mapping
     * slope and intercept, the window center and width, and the minimum and maximum pixel values.
     */
    public abstract boolean mapStoredValues();
    public abstract double getStoredValueMappingSlope();
    public abstract double getStoredValueMappingIntercept();
    public abstract boolean bracketPixelValues();
    public abstract double getWindowCenter();
    public abstract double getWindowWidth();
    public abstract boolean hasMinMaxValue();
    public abstract int getPixelMinValue();
    public abstract int getPixelMaxValue();
	public abstract int getPlanarConfiguration();
	
	/**
	 * Palette lookup tables come as a descriptor array and a data array for each colour channel,
	 * declared in red, blue, green order.
	 */
	public abstract int[] getRedPaletteColorLookupTableDescriptor();
	public abstract int[] getRedPaletteColorLookupTableData();
	public abstract int[] getBluePaletteColorLookupTableDescriptor();
	public abstract int[] getBluePaletteColorLookupTableData();
	public abstract int[] getGreenPaletteColorLookupTableDescriptor();
	public abstract int[] getGreenPaletteColorLookupTableData();

    /**
     * Compressed image data is returned as an array of long values, with the codec reported
     * separately as an int.
     */
    public abstract long[] getCompressedImage();
    public abstract int getCompressionCodec();
}
