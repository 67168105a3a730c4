/*
 * Turns the EXIF metadata of a TIFF-structured image into an XML document. getMetadata starts from
 * the first TIFF directory (IFD0) and follows its EXIF pointer tag to the EXIF directory. It then
 * follows the GPS pointer in IFD0 and the interoperability pointer in the EXIF directory when
 * those tags are present. Each directory is walked by a get*Metadata method. The walker points the
 * shared m_mapCurrent at that directory's tag table, resets m_mapSeen, and hands every field to a
 * make*Element converter. A converter either returns one element carrying a decimal "tag"
 * attribute or throws ExifException; the walker logs the exception and skips only that field.
 */
package oracle.ord.media.metadata.img;

import com.sun.media.jai.codec.SeekableStream;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import oracle.ord.media.img.DebugPrinter;
import oracle.ord.media.jai.codec.TIFFDirectory;
import oracle.ord.media.jai.codec.TIFFField;
import oracle.ord.media.jai.io.SeekableOutputStream;
import oracle.ord.media.metadata.MetaHandler;
import oracle.ord.media.metadata.Utils;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;

/**
 * MetaEXIF reads the EXIF metadata (TIFF, EXIF, GPS and interoperability IFDs) of an image
 * into an XML document.
 */

public class MetaEXIF implements MetaHandler
{
  /**
   * The native image format ID of the source image.
   */

  private int m_imgFormat = 0;
  /**
   * Stream that every sub-directory offset is read against; getMetadata sets it before it builds
   * any directory.
   */
  private SeekableStream m_instr = null;
  /**
   * Directories of the current call. The converters read the GPS and EXIF ones for their byte
   * order when they decode UNICODE text.
   */
  private TIFFDirectory m_ifdTiff = null;
  private TIFFDirectory m_ifdExif = null;
  private TIFFDirectory m_ifdGps = null;
  private TIFFDirectory m_ifdInterop = null;

  private static DebugPrinter debugPrinter = new DebugPrinter(3);

  /**
   * Pointer tags whose first value is the offset of a sub-directory. EXIF_TAG and GPS_TAG are
   * looked up in IFD0, and INTEROPERABILITY_TAG in the EXIF directory.
   */
  private static int EXIF_TAG = 0x8769;
  private static int GPS_TAG  = 0x8825;
  private static int INTEROPERABILITY_TAG = 0xa005;

  /**
   * Numeric ExifVersion, 0 until an ExifVersion field has been converted; the Flash decoding reads
   * it to decide which sub-elements to emit.
   */
  private int m_exifVersion = 0;

  //Exif versions as parsed from the ExifVersion tag (e.g. "0220" -> 220)
  private static int EXIF_V21 = 210;
  /**
   * Compared with m_exifVersion as plain integers, so for example 221 and 230 both pass the check
   * against EXIF_V22.
   */
  private static int EXIF_V22 = 220;
  private static int EXIF_V221 = 221;

  /**
   * Tag-to-name table of the directory being walked; a converter rejects any tag that is not a key
   * here, even if its switch has a case for it.
   */
  private HashMap m_mapCurrent = null;
  /**
   * Tags already handled in the current directory. A tag is recorded before it is converted, so if
   * its first copy fails, a later copy of the same tag is still rejected as a duplicate.
   */
  private HashMap m_mapSeen = null;
  /**
   * Static tag tables shared by all instances; they are filled once in the static block and only
   * read afterwards.
   */
  private static HashMap m_mapTiff = new HashMap();
  private static HashMap m_mapExif = new HashMap();
  private static HashMap m_mapGps = new HashMap();
  private static HashMap m_mapInterop = new HashMap();

  /**
   * 86400 seconds, the upper bound accepted for GPSTimeStamp.
   */
  private static final int SECONDS_PER_DAY = 24*60*60;
  /**
   * Used with setLenient(false) to validate DateTime strings before they are rewritten.
   */
  private static final String EXIF_DATE_FORMAT = "yyyy:MM:dd HH:mm:ss";
  private static final String EXIF_GPS_DATE_FORMAT = "yyyy:MM:dd";
  /**
   * Used only for formatting; the date part is cut off at index 11, leaving "HH:mm:ss.SSS".
   */
  private static final String EXIF_GPS_TIME_FORMAT = "yyyy:MM:dd HH:mm:ss.SSS";

  /**
   * Passed to Utils.cleanAndTrim by every converter that cleans text.
   */
  private static final char EXIF_REPLACEMENT_CHAR = ' ';

  /**
   * Code-to-text tables for LightSource and SensingMethod. A code missing from a table leaves the
   * field without output, so the field ends as "Null Value" and is skipped.
   */
  private static HashMap mapLightSource = new HashMap();
  private static HashMap mapSensingMethods = new HashMap();
  /**
   * Fills the lookup and tag-name tables once, when the class loads.
   */
  static
  {
    mapSensingMethods.put(new Integer(1), "Not defined");
    mapSensingMethods.put(new Integer(2), "One-chip color area");
    mapSensingMethods.put(new Integer(3), "Two-chip color area");
    mapSensingMethods.put(new Integer(4), "Three-chip color area");
    mapSensingMethods.put(new Integer(5), "Color sequential area");
    mapSensingMethods.put(new Integer(7), "Trilinear");
    mapSensingMethods.put(new Integer(8), "Color sequential trilinear");

    mapLightSource.put(new Integer(0),   "unknown");
    mapLightSource.put(new Integer(1),   "Daylight");
    mapLightSource.put(new Integer(2),   "Fluorescent");
    mapLightSource.put(new Integer(3),   "Tungsten");
    mapLightSource.put(new Integer(4),   "Flash");
    mapLightSource.put(new Integer(9),   "Fine weather");
    mapLightSource.put(new Integer(10),  "Cloudy weather");
    mapLightSource.put(new Integer(11),  "Shade");
    mapLightSource.put(new Integer(12),  "Daylight fluorescent");
    mapLightSource.put(new Integer(13),  "Day white fluorescent");
    mapLightSource.put(new Integer(14),  "Cool white fluorescent");
    mapLightSource.put(new Integer(15),  "White fluorescent");
    mapLightSource.put(new Integer(17),  "Standard light A");
    mapLightSource.put(new Integer(18),  "Standard light B");
    mapLightSource.put(new Integer(19),  "Standard light C");
    mapLightSource.put(new Integer(20),  "D55");
    mapLightSource.put(new Integer(21),  "D65");
    mapLightSource.put(new Integer(22),  "D75");
    mapLightSource.put(new Integer(23),  "D50");
    mapLightSource.put(new Integer(24),  "ISO studio tungsten");
    mapLightSource.put(new Integer(255), "other light source");

    m_mapTiff.put(new Integer(0x0100), "ImageWidth");
    m_mapTiff.put(new Integer(0x0101), "ImageLength");
    m_mapTiff.put(new Integer(0x0102), "BitsPerSample");
    m_mapTiff.put(new Integer(0x0103), "Compression");
    m_mapTiff.put(new Integer(0x0106), "PhotometricInterpretation");
    m_mapTiff.put(new Integer(0x0112), "Orientation");
    m_mapTiff.put(new Integer(0x0115), "SamplesPerPixel");
    m_mapTiff.put(new Integer(0x011c), "PlanarConfiguration");
    m_mapTiff.put(new Integer(0x0212), "YCbCrSubSampling");
    m_mapTiff.put(new Integer(0x0213), "YCbCrPositioning");
    m_mapTiff.put(new Integer(0x011a), "XResolution");
    m_mapTiff.put(new Integer(0x011b), "YResolution");
    m_mapTiff.put(new Integer(0x0128), "ResolutionUnit");
    m_mapTiff.put(new Integer(0x0111), "StripOffsets");
    m_mapTiff.put(new Integer(0x0116), "RowsPerStrip");
    m_mapTiff.put(new Integer(0x0117), "StripByteCounts");
    m_mapTiff.put(new Integer(0x0201), "JPEGInterchangeFormat");
    m_mapTiff.put(new Integer(0x0202), "JPEGInterchangeFormatLength");
    m_mapTiff.put(new Integer(0x012d), "TransferFunction");
    m_mapTiff.put(new Integer(0x013e), "WhitePoint");
    m_mapTiff.put(new Integer(0x013f), "PrimaryChromaticities");
    m_mapTiff.put(new Integer(0x0211), "YCbCrCoefficients");
    m_mapTiff.put(new Integer(0x0214), "ReferenceBlackWhite");
    m_mapTiff.put(new Integer(0x0132), "DateTime");
    m_mapTiff.put(new Integer(0x010e), "ImageDescription");
    m_mapTiff.put(new Integer(0x010f), "Make");
    m_mapTiff.put(new Integer(0x0110), "Model");
    m_mapTiff.put(new Integer(0x0131), "Software");
    m_mapTiff.put(new Integer(0x013b), "Artist");
    m_mapTiff.put(new Integer(0x8298), "Copyright");
    // The pointer tags have names, but makeExifElement has no case for them, so in IFD0 they end
    // as "Not implemented" and do not appear in TiffIfd.
    m_mapTiff.put(new Integer(0x8769), "ExifIfd");
    m_mapTiff.put(new Integer(0x8825), "GpsIfd");
    m_mapTiff.put(new Integer(0xa005), "InteroperabilityIfd");

    m_mapExif.put(new Integer(0x9000), "ExifVersion");
    m_mapExif.put(new Integer(0xa000), "FlashpixVersion");
    m_mapExif.put(new Integer(0xa001), "ColorSpace");
    m_mapExif.put(new Integer(0x9101), "ComponentsConfiguration");
    m_mapExif.put(new Integer(0x9102), "CompressedBitsPerPixel");
    m_mapExif.put(new Integer(0xa002), "PixelXDimension");
    m_mapExif.put(new Integer(0xa003), "PixelYDimension");
    m_mapExif.put(new Integer(0x927c), "MakerNote");
    m_mapExif.put(new Integer(0x9286), "UserComment");
    m_mapExif.put(new Integer(0xa004), "RelatedSoundFile");
    m_mapExif.put(new Integer(0x9003), "DateTimeOriginal");
    m_mapExif.put(new Integer(0x9004), "DateTimeDigitized");
    m_mapExif.put(new Integer(0x9290), "SubSecTime");
    m_mapExif.put(new Integer(0x9291), "SubSecTimeOriginal");
    m_mapExif.put(new Integer(0x9292), "SubSecTimeDigitized");
    m_mapExif.put(new Integer(0x829a), "ExposureTime");
    m_mapExif.put(new Integer(0x829d), "FNumber");
    m_mapExif.put(new Integer(0x8822), "ExposureProgram");
    m_mapExif.put(new Integer(0x8824), "SpectralSensitivity");
    m_mapExif.put(new Integer(0x8827), "ISOSpeedRatings");
    m_mapExif.put(new Integer(0x8828), "OECF");
    m_mapExif.put(new Integer(0x9201), "ShutterSpeedValue");
    m_mapExif.put(new Integer(0x9202), "ApertureValue");
    m_mapExif.put(new Integer(0x9203), "BrightnessValue");
    m_mapExif.put(new Integer(0x9204), "ExposureBiasValue");
    m_mapExif.put(new Integer(0x9205), "MaxApertureValue");
    m_mapExif.put(new Integer(0x9206), "SubjectDistance");
    m_mapExif.put(new Integer(0x9207), "MeteringMode");
    m_mapExif.put(new Integer(0x9208), "LightSource");
    m_mapExif.put(new Integer(0x9209), "Flash");
    m_mapExif.put(new Integer(0x920a), "FocalLength");
    m_mapExif.put(new Integer(0xa20b), "FlashEnergy");
    m_mapExif.put(new Integer(0xa20c), "SpatialFrequencyResponse");
    m_mapExif.put(new Integer(0xa20e), "FocalPlaneXResolution");
    m_mapExif.put(new Integer(0xa20f), "FocalPlaneYResolution");
    m_mapExif.put(new Integer(0xa210), "FocalPlaneResolutionUnit");
    m_mapExif.put(new Integer(0xa214), "SubjectLocation");
    m_mapExif.put(new Integer(0xa215), "ExposureIndex");
    m_mapExif.put(new Integer(0xa217), "SensingMethod");
    m_mapExif.put(new Integer(0xa300), "FileSource");
    m_mapExif.put(new Integer(0xa301), "SceneType");
    m_mapExif.put(new Integer(0xa302), "CFAPattern");
    m_mapExif.put(new Integer(0x9214), "SubjectArea");
    m_mapExif.put(new Integer(0xa401), "CustomRendered");
    m_mapExif.put(new Integer(0xa402), "ExposureMode");
    m_mapExif.put(new Integer(0xa403), "WhiteBalance");
    m_mapExif.put(new Integer(0xa404), "DigitalZoomRatio");
    m_mapExif.put(new Integer(0xa405), "FocalLengthIn35mmFilm");
    m_mapExif.put(new Integer(0xa406), "SceneCaptureType");
    m_mapExif.put(new Integer(0xa407), "GainControl");
    m_mapExif.put(new Integer(0xa408), "Contrast");
    m_mapExif.put(new Integer(0xa409), "Saturation");
    m_mapExif.put(new Integer(0xa40a), "Sharpness");
    m_mapExif.put(new Integer(0xa40b), "DeviceSettingDescription");
    m_mapExif.put(new Integer(0xa40c), "SubjectDistanceRange");
    m_mapExif.put(new Integer(0xa420), "ImageUniqueID");
    m_mapExif.put(new Integer(0xa500), "Gamma");

    // GPS tags 0 to 30 each have a case in makeGpsElement.
    m_mapGps.put(new Integer( 0), "GPSVersionID");
    m_mapGps.put(new Integer( 1), "GPSLatitudeRef");
    m_mapGps.put(new Integer( 2), "GPSLatitude");
    m_mapGps.put(new Integer( 3), "GPSLongitudeRef");
    m_mapGps.put(new Integer( 4), "GPSLongitude");
    m_mapGps.put(new Integer( 5), "GPSAltitudeRef");
    m_mapGps.put(new Integer( 6), "GPSAltitude");
    m_mapGps.put(new Integer( 7), "GPSTimeStamp");
    m_mapGps.put(new Integer( 8), "GPSSatellites");
    m_mapGps.put(new Integer( 9), "GPSStatus");
    m_mapGps.put(new Integer(10), "GPSMeasureMode");
    m_mapGps.put(new Integer(11), "GPSDOP");
    m_mapGps.put(new Integer(12), "GPSSpeedRef");
    m_mapGps.put(new Integer(13), "GPSSpeed");
    m_mapGps.put(new Integer(14), "GPSTrackRef");
    m_mapGps.put(new Integer(15), "GPSTrack");
    m_mapGps.put(new Integer(16), "GPSImgDirectionRef");
    m_mapGps.put(new Integer(17), "GPSImgDirection");
    m_mapGps.put(new Integer(18), "GPSMapDatum");
    m_mapGps.put(new Integer(19), "GPSDestLatitudeRef");
    m_mapGps.put(new Integer(20), "GPSDestLatitude");
    m_mapGps.put(new Integer(21), "GPSDestLongitudeRef");
    m_mapGps.put(new Integer(22), "GPSDestLongitude");
    m_mapGps.put(new Integer(23), "GPSDestBearingRef");
    m_mapGps.put(new Integer(24), "GPSDestBearing");
    m_mapGps.put(new Integer(25), "GPSDestDistanceRef");
    m_mapGps.put(new Integer(26), "GPSDestDistance");
    m_mapGps.put(new Integer(27), "GPSProcessingMethod");
    m_mapGps.put(new Integer(28), "GPSAreaInformation");
    m_mapGps.put(new Integer(29), "GPSDateStamp");
    m_mapGps.put(new Integer(30), "GPSDifferential");

    // InteroperabilityIndex is the only interoperability tag that is named, and so the only one
    // that can be converted.
    m_mapInterop.put(new Integer(1), "InteroperabilityIndex");
  }

  /**
   * Checked exception that the converters use for every per-field failure. The four-argument
   * constructor builds "tag : name : message" with the tag in decimal, so SubjectDistance (0x9206)
   * dividing by zero gives "37382 : SubjectDistance : Divide by zero".
   */
  private static class ExifException extends Exception
  {
    private final MetaEXIF owner;

    public ExifException(MetaEXIF owner)
    {
      super();
      this.owner = owner;
    }

    public ExifException(MetaEXIF owner, String message)
    {
      super(message);
      this.owner = owner;
    }

    public ExifException(MetaEXIF owner, int tag, String name, String message)
    {
      super(new StringBuffer().append(tag).append(" : ")
                .append(name).append(" : ").append(message).toString());
      this.owner = owner;
    }
  }

  /**
   * Converts one interoperability field. Only InteroperabilityIndex with one of the three listed
   * values is accepted. A field of another type than ASCII surfaces as ExifException, so the
   * caller skips just this field.
   */
  private Element makeInteropElement(XMLDocument doc, TIFFField field)
    throws ExifException
  {
    Element elem = null;
    String output = null;

    // The same preamble appears in every converter: reject a null field, reject tags unknown to
    // m_mapCurrent, reject repeats, then mark the tag as seen.
    if (null == field) {throw new ExifException(this, "TIFFfield is null");}
    int tag = field.getTag();
    Integer tagVal = new Integer(tag);
    if (false == m_mapCurrent.containsKey(tagVal))
      throw new ExifException(this, tag, "", "no map entry");
    String name = (String )m_mapCurrent.get(tagVal);
    if (true == m_mapSeen.containsKey(tagVal))
      throw new ExifException(this, tag, name, "Duplicate tag");
    m_mapSeen.put(tagVal, tagVal);

    switch (tag)
    {
      case 0x0001: //String
        String interop = null;
        try {interop = field.getAsString(0);}
        catch (RuntimeException re) {throw new ExifException(this, tag, name, re.toString());}
        // Any value outside the three accepted strings is reported with the text it actually held.
        if ((0 == interop.compareTo("R98")) ||
            (0 == interop.compareTo("THM")) ||
            (0 == interop.compareTo("R03")))
        {
          output = interop;
          break;
        }
        else
        {
          throw new ExifException(this, tag, name, new StringBuffer().append("Unexpected value: ")
                                                       .append(interop).toString());
        }
      default:
        throw new ExifException(this, tag, name, "Not implemented");
    }

    // Sits after the switch so that every branch that falls through without a value ends in the
    // same exception.
    if (null == output){throw new ExifException(this, tag, name, "Null Value");}
    elem = doc.createElement(name);
    elem.setAttribute("tag", Integer.toString(tag));
    elem.appendChild(doc.createTextNode(output));
    return elem;
  }

  /**
   * Converts one GPS field into an element named from m_mapGps. The switch validates each value
   * and renders it as text. Any failure, including runtime errors from the TIFFField getters,
   * reaches the caller as ExifException.
   */
  private Element makeGpsElement(XMLDocument doc, TIFFField field)
    throws ExifException
  {
    String ascii = null;
    Element elem = null;
    String output = null;
    float degrees = 0;
    long[] rational = null;
    long[][] rationals = null;

    if (null == field) {throw new ExifException(this, "TIFFfield is null");}
    int tag = field.getTag();
    Integer tagVal = new Integer(tag);
    if (false == m_mapCurrent.containsKey(tagVal))
      throw new ExifException(this, tag, "", "no map entry");
    String name = (String )m_mapCurrent.get(tagVal);
    if (true == m_mapSeen.containsKey(tagVal))
      throw new ExifException(this, tag, name, "Duplicate tag");
    // Marks the tag as seen before conversion, as in the other converters.
    m_mapSeen.put(tagVal, tagVal);

    try
    {
    // Everything thrown inside this block, such as ParseException or IndexOutOfBoundsException, is
    // wrapped into ExifException by the catch clauses below.
    switch (tag)
    {
      // GPSVersionID bytes are joined with no separator, so {2,2,0,0} becomes "2200".
      // Byte.toString is signed, so a byte above 127 prints as a negative number.
      case 0x0000: //bytes
        byte[] bytes = field.getAsBytes();
        for (int i=0; i<bytes.length; i++)
        {
          if (0 == i) {output = Byte.toString(bytes[i]);}
          else {output = new StringBuffer().append(output).append(Byte.toString(bytes[i])).toString();}
        }
        break;
      case 0x0001: //String
      // GPSDestLatitudeRef (0x13) is decoded with the same N/S table as GPSLatitudeRef.
      case 0x0013:
        String dir = field.getAsString(0);
        if (0 == dir.compareTo("N")) {output = "North latitude";break;}
        if (0 == dir.compareTo("S")) {output = "South latitude";break;}
        throw new ExifException(this, tag, name, new StringBuffer().append("Illegal value: ")
                                                     .append(dir).toString());
      case 0x0002: //Rationals(3)
      case 0x0014:
        // Degrees, minutes and seconds must be exactly three rationals. Any other count is
        // rejected here with this message.
        if (3 != field.getCount()){throw new ExifException(this, tag, name, "Divide by zero");}
        rationals = field.getAsRationals();
        // A zero denominator leaves output null, so the field ends as "Null Value" rather than as
        // a division.
        if ((0 == rationals[0][1]) || (0 == rationals[1][1]) || (0 == rationals[2][1]))
          break;
        // For example 35/1, 30/1, 36/1 gives 35 + 30/60 + 36/3600 = 35.51. The hemisphere is
        // carried by the Ref tag, so the value itself must lie in 0..90.
        degrees = (float )rationals[0][0]/(float )rationals[0][1]
                  + (float )rationals[1][0]/(60.0F*rationals[1][1])
                  + (float )rationals[2][0]/(3600.0F*rationals[2][1]);
        if ((degrees < 0) || (degrees > 90))
          throw new ExifException(this, tag, name, new StringBuffer().append("illegal value: ")
                                                       .append(degrees).toString());
        output = Float.toString(degrees);
        break;
      case 0x0003: //String
      case 0x0015:
        String dir2 = field.getAsString(0);
        if (0 == dir2.compareTo("E")) {output = "East longitude";break;}
        if (0 == dir2.compareTo("W")) {output = "West longitude";break;}
        throw new ExifException(this, tag, name, new StringBuffer().append("Illegal value: ")
                                                      .append(dir2).toString());
      case 0x0004: //Rationals(3)
      // GPSDestLongitude (0x16) shares this path; longitude is checked against 0..180 instead of
      // 90.
      case 0x0016:
        if (3 != field.getCount()) {throw new ExifException(this, tag, name, "Divide by zero");}
        rationals = field.getAsRationals();
        if ((0 == rationals[0][1]) || (0 == rationals[1][1]) || (0 == rationals[2][1]))
          break;
        degrees = (float )rationals[0][0]/(float )rationals[0][1]
                  + (float )rationals[1][0]/(60.0F*rationals[1][1])
                  + (float )rationals[2][0]/(3600.0F*rationals[2][1]);
        if ((degrees < 0) || (degrees > 180))
          throw new ExifException(this, tag, name, new StringBuffer().append("illegal value: ")
                                                       .append(degrees).toString());
        output = Float.toString(degrees);
        break;
      case 0x0005: //byte
        if (0 == field.getAsInt(0)) {output = "Sea level";break;}
        if (1 == field.getAsInt(0)) {output = "Sea level reference";break;}
        // Any altitude reference other than 0 or 1 leaves output null and the field is skipped.
        break;
      case 0x0006: //rational, unsigned, single
      // GPSDOP, GPSSpeed and GPSDestDistance are single unsigned rationals rendered as a float;
      // GPSAltitude shares the same path.
      case 0x000b:
      case 0x000d:
      case 0x001a:
        rational = field.getAsRational(0);
        if (0 == rational[1]) {throw new ExifException(this, tag, name, "Divide by zero");}
        output = Float.toString(rational[0]/(float )rational[1]);
        break;
      case 0x0007: //Rationals(3)
        if (3 != field.getCount()) {throw new ExifException(this, tag, name, "Divide by zero");}
        rationals = field.getAsRationals();
        if ((0 == rationals[0][1]) || (0 == rationals[1][1]) || (0 == rationals[2][1]))
          break;
        // Hours, minutes and seconds are summed into seconds since midnight: 12/1, 34/1, 56.5
        // seconds gives 43200 + 2040 + 56.5 = 45296.5.
        float time = ((3600*(float )rationals[0][0])/(float )rationals[0][1])
                     + ((60*(float )rationals[1][0])/(float )rationals[1][1])
                     + ((float )rationals[2][0]/(float )rationals[2][1]);
        // Exactly 86400 passes this check; the lenient Calendar then rolls hour 24 into the next
        // day, and the output becomes "00:00:00.000".
        if (SECONDS_PER_DAY < time)
          throw new ExifException(this, tag, name, new StringBuffer().append("illegal time: ")
                                                       .append(Float.toString(time)).toString());

        // Splits the milliseconds with integer division: 45296500 gives hours 12, minutes 34,
        // seconds 56 and ms 500.
        int ms = (int )(time * 1000);
        int hours = ms/(60*60*1000);
        ms -= (hours * 60*60*1000);
        int minutes = ms/(60*1000);
        ms -= (minutes * 60*1000);
        int seconds = ms/1000;
        ms -= (seconds * 1000);

        // Only the time fields of the current date are replaced. The date part is discarded by
        // substring(11), leaving "12:34:56.500".
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, minutes);
        calendar.set(Calendar.SECOND, seconds);
        calendar.set(Calendar.MILLISECOND, ms);
        Date gpsTime = calendar.getTime();
        output = new SimpleDateFormat(EXIF_GPS_TIME_FORMAT).format(gpsTime).substring(11);
        break;
      case 0x0008: //Strings
      // GPSSatellites and GPSMapDatum: the non-empty cleaned strings are joined with single
      // spaces. If every string is empty, output stays null.
      case 0x0012:
        String[] info = field.getAsStrings();
        for (int i=0; i<info.length; i++)
        {
          String trimmed = Utils.cleanAndTrim(info[i], EXIF_REPLACEMENT_CHAR);
          if (trimmed.length() > 0)
          {
            if (null == output)
            {
              output = trimmed;
            }
            else
            {
              output = new StringBuffer().append(output).append(" ").append(trimmed).toString();
            }
          }
        }
        break;
      case 0x0009:
        String status = field.getAsString(0);
        if (0 == status.compareTo("A")) {output = "Measurement in progress";break;}
        if (0 == status.compareTo("V")) {output = "Measurement interoperability";break;}
        throw new ExifException(this, tag, name, new StringBuffer().append("Illegal value: ")
                                                      .append(status).toString());
      case 0x000a:
        String mode = field.getAsString(0);
        if (0 == mode.compareTo("2")) {output = "2-dimensional measurement";break;}
        if (0 == mode.compareTo("3")) {output = "3-dimensional measurement";break;}
        throw new ExifException(this, tag, name, new StringBuffer().append("Illegal value: ")
                                                      .append(mode).toString());
      case 0x000c:
        String speedRef = field.getAsString(0);
        if (0 == speedRef.compareTo("K")) {output = "Kilometers per hour";break;}
        if (0 == speedRef.compareTo("M")) {output = "Miles per hour";break;}
        if (0 == speedRef.compareTo("N")) {output = "Knots";break;}
        throw new ExifException(this, tag, name, new StringBuffer().append("Illegal value: ")
                                                      .append(speedRef).toString());
      case 0x000e:
      // GPSTrackRef, GPSImgDirectionRef and GPSDestBearingRef share the T/M decoding.
      case 0x0010:
      case 0x0017:
        String ref = field.getAsString(0);
        if (0 == ref.compareTo("T")) {output = "True direction";break;}
        if (0 == ref.compareTo("M")) {output = "Magnetic direction";break;}
        throw new ExifException(this, tag, name, new StringBuffer().append("Illegal value: ")
                                                      .append(ref).toString());
      case 0x000f: //rational, unsigned, single
      // GPSTrack, GPSImgDirection and GPSDestBearing must fall in [0, 360), so 720/2 = 360 is
      // rejected.
      case 0x0011:
      case 0x0018:
        rational = field.getAsRational(0);
        if (0 == rational[1])
          throw new ExifException(this, tag, name, "Divide by zero");
        degrees = rational[0]/(float )rational[1];
        if ((0 > degrees) || (360 <= degrees))
          throw new ExifException(this, tag, name, new StringBuffer().append("Illegal value: ")
                                                        .append(Float.toString(degrees)).toString());
        output = Float.toString(degrees);
        break;
      case 0x0019:
        String dRef = field.getAsString(0);
        if (0 == dRef.compareTo("K")) {output = "Kilometers";break;}
        if (0 == dRef.compareTo("M")) {output = "Miles";break;}
        if (0 == dRef.compareTo("N")) {output = "Knots";break;}
        throw new ExifException(this, tag, name, new StringBuffer().append("Illegal value: ")
                                                      .append(dRef).toString());
      case 0x001b:
      case 0x001c:
        // GPSProcessingMethod and GPSAreaInformation are raw bytes that begin with the
        // character-code prefix.
        byte[] areaInfo = field.getAsBytes();
        // The 8-byte character code (as for UserComment), told apart by its first byte, selects the
        // character set and the rest is the text. An empty array fails on index 0. An unknown
        // selector or an unsupported charset name becomes ExifException. The JIS branch is not
        // cleaned and trimmed.
        switch (areaInfo[0])
        {
          case 0x41: ascii = Utils.cleanAndTrim(new String(areaInfo, 8, areaInfo.length-8,
                                                           "US-ASCII"), EXIF_REPLACEMENT_CHAR); break;
          case 0x4a: ascii = new String(areaInfo, 8, areaInfo.length-8,
                                        "JISAutoDetect"); break;
          case 0x55: ascii = Utils.cleanAndTrim(new String(areaInfo, 8, areaInfo.length-8,
                                        m_ifdGps.isBigEndian() ? "UTF-16BE" : "UTF-16LE"),
                                        EXIF_REPLACEMENT_CHAR); break;
          default:
            throw new ExifException(this, tag, name, new StringBuffer().append("Illegal encoding: ")
                                                         .append(areaInfo[0]).toString());
        }
        // Text that is empty after cleaning leaves output null, so the field is skipped.
        if (ascii.length() > 0) {output = ascii;}
        break;
      case 0x001d:
        // The non-lenient parse only validates; a failure throws ParseException, which is wrapped
        // below. The kept text has its colons turned into dashes, so yyyy:MM:dd becomes
        // yyyy-MM-dd.
        String dateStamp = field.getAsString(0);
        SimpleDateFormat dateFormat2 = new SimpleDateFormat(EXIF_GPS_DATE_FORMAT);
        dateFormat2.setLenient(false);
        dateFormat2.parse(dateStamp);
        output = dateStamp.replace(':', '-');
        break;
      case 0x001e:
        // GPSDifferential accepts only 0 and 1.
        int mode2 = field.getAsInt(0);
        if (0 == mode2) {output = "Measurement without differential correction"; break;}
        if (1 == mode2) {output = "Differential correction applied"; break;}
        throw new ExifException(this, tag, name, new StringBuffer().append("Illegal value: ")
                                                      .append(mode2).toString());
      default:
        throw new ExifException(this, tag, name, "not implemented");
    }

    if (null == output) {throw new ExifException(this, tag, name, "Null Value");}
    elem = doc.createElement(name);
    elem.setAttribute("tag", Integer.toString(tag));
    elem.appendChild(doc.createTextNode(output));
    }
    catch (ExifException ee)
    {
      // Rethrown as is, so that the generic Exception handler below does not wrap it a second
      // time.
      throw ee;
    }
    catch (ClassCastException cce)
    {
      throw new ExifException(this, tag, name, "class cast failure");
    }
    catch (Exception e)
    {
      throw new ExifException(this, tag, name, e.toString());
    }

    return elem;
  }

  /**
   * Converts one field of IFD0 or of the EXIF directory, since both use this method. Which tags
   * are allowed is decided by m_mapCurrent, so a TIFF tag found in the EXIF directory fails the
   * map check before the switch runs. The method also records ExifVersion, which the Flash case
   * reads.
   */
  private Element makeExifElement(XMLDocument doc, TIFFField field)
    throws ExifException
  {
    int[] sRational = null;
    long[] rational = null;
    byte[] bytes = null;
    Element elem = null;
    String output = null;

    if (null == field) {throw new ExifException(this, "TIFFfield is null");}

    int tag = field.getTag();
    Integer tagVal = new Integer(tag);
    if (false == m_mapCurrent.containsKey(tagVal))
      throw new ExifException(this, tag, "", "no map entry");
    String name = (String )m_mapCurrent.get(tagVal);
    if (true == m_mapSeen.containsKey(tagVal))
      throw new ExifException(this, tag, name, "Duplicate tag");
    m_mapSeen.put(tagVal, tagVal);

    try
    {
    switch (tag)
    {
      case 0x0100:
      case 0x0101:
      // Dimensions may be SHORT or LONG; getAsLong(0) reads both.
      case 0xa002: //short or long
      case 0xa003:
        output = Long.toString(field.getAsLong(0));
        break;
      case 0x0102: //short
        // Needs at least three values, for example 8,8,8 gives "8,8,8". A shorter field throws
        // inside getAsInt and is wrapped into ExifException.
        output = new StringBuffer().append(Integer.toString(field.getAsInt(0))).append(",")
                                   .append(Integer.toString(field.getAsInt(1))).append(",")
                                   .append(Integer.toString(field.getAsInt(2))).toString();
        break;
      case 0x0103: //short
        // Only codes 1 and 6 are named; any other compression code leaves the field out.
        if (1 == field.getAsInt(0)) {output = "uncompressed";break;}
        if (6 == field.getAsInt(0)) {output = "JPEG";break;}
        break;
      case 0x0106: //short
        if (2 == field.getAsInt(0)){output = "RGB";break;}
        if (6 == field.getAsInt(0)){output = "YCbCr";break;}
        break;
      case 0x0112: //short
        // Index 0 is only a placeholder, because the range check accepts codes 1..8 only.
        String[] orientation = {"badvalue", "top left", "top right", "bottom right", "bottom left", "left top",
                                "right top", "right bottom", "left bottom"};
        int  orientCode = field.getAsInt(0);
        if ((orientCode > 0) && (orientCode< 9))
          output = orientation[orientCode];
        break;
      case 0x0115: //short
        output = Integer.toString(field.getAsInt(0));
        break;
      case 0x011c: //short
        if (1 == field.getAsInt(0)) {output = "chunky";break;}
        if (2 == field.getAsInt(0)) {output = "planar";break;}
        break;
      case 0x0128: //short
      case 0xa210:
        if (2 == field.getAsInt(0)) {output = "inches";break;}
        // FocalPlaneResolutionUnit takes the values of ResolutionUnit.
        if (3 == field.getAsInt(0))
        {
          output = "centimeters";
        }
        break;
      case 0x0212: //short
        // The two SHORT values are read as chars: [2,1] gives "4:2:2" and [2,2] gives "4:2:0". Any
        // other pair leaves output null.
        char[] subSampling = field.getAsChars();
        if ((2 == subSampling.length)
            && (subSampling[0] == 0x02))
        {
          if (subSampling[1] == 0x01)
            output = "4:2:2";
          else if (subSampling[1] == 0x02)
            output = "4:2:0";
        }
        break;
      case 0x0213: //short
        if (1 == field.getAsInt(0)) {output = "centered";break;}
        if (2 == field.getAsInt(0)) {output = "co-sited";break;}
        break;
      case 0xa217: //short
         Integer key = new Integer(field.getAsInt(0));
         if (true == mapSensingMethods.containsKey(key))
           output = (String )mapSensingMethods.get(key);
        break;
      case 0xa404: //rational, unsigned, single
        rational = field.getAsRational(0);
        if (0 == rational[1])
          throw new ExifException(this, tag, name, "Divide by zero");
        // A zero numerator adds no element for DigitalZoomRatio.
        if (0 != rational[0]) {output = Float.toString(rational[0]/(float )rational[1]);}
        break;
      case 0xa406: //short
        String[] captureFacing = {"Standard", "Landscape", "Portrait", "Night scene"};
        int  facingNative = field.getAsInt(0);
        if ((facingNative >= 0) && (facingNative < captureFacing.length))
          output = captureFacing[facingNative];
        break;
      // Single unsigned rationals rendered as a float, for example ExposureTime 1/250 gives
      // "0.004".
      case 0x011a: //rational, unsigned, single
      case 0x011b:
      case 0x829a:
      case 0x829d:
      case 0x9202:
      case 0x9205:
      case 0x920a:
      case 0xa20b:
      case 0xa20e:
      case 0xa20f:
      case 0xa215:
      case 0xa500:
      case 0x9102:
        rational = field.getAsRational(0);
        if (0 == rational[1])
          throw new ExifException(this, tag, name, "Divide by zero");
        output = Float.toString(rational[0]/(float )rational[1]);
        break;
      case 0x8822: //short
        String[] exposureProgram = {"Not defined", "Manual", "Normal program", "Aperture priority",
                                    "Shutter priority", "Creative program", "Action program",
                                    "Portrait mode", "Landscape mode"};
        int program = field.getAsInt(0);
        if ((program >= 0) && (program < 9)) {output = exposureProgram[program];}
        break;
      case 0x9201: //long, signed, single
      // Signed rationals may be negative, for example an ExposureBiasValue of -2/3 gives
      // "-0.6666667".
      case 0x9203:
      case 0x9204:
        sRational  = field.getAsSRational(0);
        if (0 == sRational[1])
          throw new ExifException(this, tag, name, "Divide by zero");
        output = Float.toString(sRational[0]/(float )sRational[1]);
        break;
      case 0x9207: //short
        String[] exposureMeteringMode = {"unknown", "Average", "Center Weighted Average", "Spot",
                                           "Multispot", "Pattern", "Partial"};
        int meteringMode = field.getAsInt(0);

        // Codes 0..6 come from the table and 255 is "other"; every other code leaves output null.
        if ((meteringMode >= 0) && (meteringMode < 7))
          output = exposureMeteringMode[meteringMode];
        else if (255 == meteringMode) {output = "other"; break;}
        break;
      case 0x9208:
        Integer lightSourceVal = new Integer(field.getAsInt(0));
        // Keys are Integer objects, so the lookup matches by value against the keys filled in the
        // static block.
        if (true == mapLightSource.containsKey(lightSourceVal))
          output = (String )mapLightSource.get(lightSourceVal);
        break;
      case 0x9209: //short
      {
        String[] firing = {"No", "Yes"};
        String[] strobeReturn = {"No strobe return function", "INVALID", "Strobe return not detected",
                                   "Strobe return detected"};
        String[] strobeMode = {"unknown", "Compulsory firing", "Compulsory suppression", "Auto"};
        int value = field.getAsInt(0);
        elem = doc.createElement(name);
        elem.setAttribute("tag", Integer.toString(tag));
        Element flash = doc.createElement("Fired");
        // Fired is emitted for every version, including m_exifVersion 0 when no ExifVersion came
        // first.
        flash.appendChild(doc.createTextNode(firing[(value & 0x01)]));
        elem.appendChild(flash);

        // For example, value 0x19 with version 220 gives Fired "Yes" and Return index 0, "No
        // strobe return function".
        if (EXIF_V21 <= m_exifVersion)
        {
          Element flashReturn = doc.createElement("Return");
          int returnVal = (value & 0x06) >> 1;
          if (1 != returnVal) //skip the reserved value
          {
            flashReturn.appendChild(doc.createTextNode(strobeReturn[returnVal]));
            elem.appendChild(flashReturn);
          }
        }

        // Version 220 adds Mode, Function and RedEyeReduction, and later versions keep them.
        if (EXIF_V22 <= m_exifVersion)
        {
          Element flashMode = doc.createElement("Mode");
          // Continuing the example 0x19: Mode is (0x18)>>3 = 3, "Auto"; bit 5 is clear, so
          // Function is firing[0^1] = "Yes"; RedEyeReduction is "No".
          flashMode.appendChild(doc.createTextNode(strobeMode[(value & (0x03<<3))>>3]));
          elem.appendChild(flashMode);
          Element funct = doc.createElement("Function");
          funct.appendChild(doc.createTextNode(firing[((value & 0x20)>>5)^0x01]));
          elem.appendChild(funct);
          Element redeye = doc.createElement("RedEyeReduction");
          redeye.appendChild(doc.createTextNode(firing[(value & 0x40)>>6]));
          elem.appendChild(redeye);
        }

        break;
      }
      case 0x9286: //undefined:
        //8-byte prefix: "ASCII\0\0\0", "JIS\0\0\0\0\0" or "UNICODE\0" (16-bit characters in the
        //byte order of the TIFF header)
        byte[] ascii    = {0x41, 0x53, 0x43, 0x49, 0x49, 0x00, 0x00, 0x00};
        byte[] jis      = {0x4a, 0x49, 0x53, 0x00, 0x00, 0x00, 0x00, 0x00};
        byte[] unicode  = {0x55, 0x4e, 0x49, 0x43, 0x4f, 0x44, 0x45, 0x00};
        // A value shorter than 8 bytes fails in the copy loop; the index error is wrapped into
        // ExifException.
        byte[] str      = field.getAsBytes();
        byte[] keyPrefix = new byte[8]; //extract prefix, compare
        for (int i=0; i<8; i++) {keyPrefix[i] = str[i];}

        String comment;
        if (Arrays.equals(keyPrefix, ascii))
          comment = Utils.cleanAndTrim(new String(str, 8, str.length-8, "US-ASCII"), EXIF_REPLACEMENT_CHAR);
        else if (Arrays.equals(keyPrefix, jis))
          comment = new String(str, 8, str.length-8, "JISAutoDetect");
        else if (Arrays.equals(keyPrefix, unicode))
          comment = Utils.cleanAndTrim(new String(str, 8, str.length-8, m_ifdExif.isBigEndian()
                                                  ? "UTF-16BE" : "UTF-16LE"), EXIF_REPLACEMENT_CHAR);
        else
          break;
        if (comment.length() > 0) {output = comment;}
        break;
      case 0x0132: //ascii
      case 0x9003:
      case 0x9004:
        // The strict parse only validates the "yyyy:MM:dd HH:mm:ss" shape. The output replaces
        // colons only in the first 10 characters and joins the two parts with "T", giving
        // yyyy-MM-ddTHH:mm:ss.
        String time = field.getAsString(0);
        SimpleDateFormat dateFormat = new SimpleDateFormat(EXIF_DATE_FORMAT);
        dateFormat.setLenient(false);
        dateFormat.parse(time);
        output = time.substring(0, 10).replace(':', '-') + "T" + time.substring(11, time.length());
        break;
      case 0x9290: //ascii
      case 0x9291:
      case 0x9292:
        //string of bytes format "NNNN" or "NN", the digits after the seconds' decimal point, so
        //leading zeros are kept ("05" is 0.05 seconds)
        output = field.getAsString(0).trim();
        // parseInt only checks that the text is numeric; a non-digit throws NumberFormatException
        // and the field is dropped. The value itself stays text.
        Integer.parseInt(output);
        break;
      case 0xa001: //short
        // Values other than 1 and 65535 leave no element.
        int colorSpace = field.getAsInt(0);
        if (1 == colorSpace) {output = "sRGB";}
        if (65535 == colorSpace) {output = "Uncalibrated";}
        break;
      case 0xa300: //a byte: decimal 3 = "digital still camera"
        String[] fileSource = {"others", "scanner of transparent type", "scanner of reflex type", "DSC"};
        int source = field.getAsInt(0);
        if ((0 <= source) && (4 > source)) {output = fileSource[source];}
        break;
      case 0xa301: //byte
        if (1 == field.getAsInt(0)) {output = "Directly photographed";}
        break;
      case 0x9000: //undefined
      case 0xa000:
        bytes = field.getAsBytes();
        output = new String(bytes, "US-ASCII");
        // "0220" parses to 220, which is what the Flash case compares against. If the bytes are
        // not digits, the exception drops the ExifVersion element and leaves m_exifVersion
        // unchanged. FlashpixVersion is only rendered.
        if (0x9000 == tag) {m_exifVersion = Integer.parseInt(output);}
        break;
      case 0x9101: //undefined
        // Reads at most the first 4 bytes. Codes 1..6 map to Y, Cb, Cr, R, G, B and any other byte
        // is skipped, so {1,2,3,0} gives "YCbCr".
        bytes = field.getAsBytes();
        String ccString = "";
        String colorComponent[] = {" ", "Y", "Cb", "Cr", "R", "G", "B"};
        for (int i=0; (i<4) && (i<bytes.length); i++)
        {
          if ((0 < bytes[i]) && (7 > bytes[i]))
          {
            ccString = new StringBuffer().append(ccString)
                                         .append(colorComponent[bytes[i]]).toString();
          }
        }
        if (ccString.length() > 0) {output = ccString;}
        break;
      case 0x010e: //ascii
      case 0x010f:
      case 0x0110:
      case 0x0131:
      case 0x013b:
      case 0x8298:
      case 0x8824:
      case 0xa004:
        // Text tags: the cleaned, non-empty strings are joined with single spaces, and if every
        // string is empty the field is dropped.
        String[] info = field.getAsStrings();
        for (int i=0; i<info.length; i++)
        {
          String trimmed = Utils.cleanAndTrim(info[i], EXIF_REPLACEMENT_CHAR);
          if (trimmed.length() > 0)
          {
            if (null == output)
            {
              output = trimmed;
            }
            else
            {
              output = new StringBuffer().append(output).append(" ").append(trimmed).toString();
            }
          }
        }
        break;
      case 0x9206: //rational, unsigned single
        rational = field.getAsRational(0);
        // The special numerators 0 and 0xffffffff are checked before the denominator, so they are
        // accepted even with a zero denominator.
        if (0 == rational[0]) {output = "unknown";break;}
        if (0xffffffffL == rational[0]) {output = "infinity";break;}
        if (0 != rational[1]) {output = Float.toString(rational[0]/(float )rational[1]);}
        else {throw new ExifException(this, tag, name, "Divide by zero");}
        break;
      case 0xa402: //short
        String[] exposureMode = {"Auto exposure", "Manual exposure", "Auto bracket"};
        int exposureModeVal = field.getAsInt(0);
        if ((exposureModeVal >= 0) && (exposureModeVal < 3))
          output = exposureMode[exposureModeVal];
        break;
      case 0xa405: //short
        int focalLengthAs35mm = field.getAsInt(0);
        // A zero focal length adds no element.
        if (0 != focalLengthAs35mm){output = Integer.toString(focalLengthAs35mm);}
        break;
      case 0xa408: //short
      // Sharpness (0xa40a) uses the same three names as Contrast.
      case 0xa40a:
        String[] contrast = {"Normal", "Soft", "Hard"};
        int contrastVal = field.getAsInt(0);
        if ((contrastVal >= 0) && (contrastVal < contrast.length))
          output = contrast[contrastVal];
        break;
      case 0xa409: //short
        String[] saturation = {"Normal", "Low saturation", "High saturation"};
        int saturationVal  = field.getAsInt(0);
        if ((saturationVal >= 0) && (saturationVal < saturation.length))
          output = saturation[saturationVal];
        break;
      case 0xa401: //short
        String[] customRendered = {"Normal process", "Custom process"};
        int val = field.getAsInt(0);
        if ((0 == val) || (1 == val)) {output = customRendered[val];}
        break;
      case 0xa403: //short
        String[] whiteBalance = {"Auto", "Manual"};
        int wb = field.getAsInt(0);
        if ((0 == wb) || (1 == wb)) {output =  whiteBalance[wb];}
        break;
      case 0xa407: //short
        String[] gainControl = {"None", "Low gain up", "High gain up", "Low gain down", "High gain down"};
        int gain = field.getAsInt(0);
        if ((0 <= gain) && (gain < gainControl.length))
          output = gainControl[gain];
        break;
      case 0xa40c: //short
        String[] subjectDistance = {"unknown", "Macro", "Close view", "Distant view"};
        int sub = field.getAsInt(0);
        if ((0 <= sub) && (sub < subjectDistance.length))
          output = subjectDistance[sub];
        break;
      default:
        throw new ExifException(this, tag, name, "Not implemented");
    }

    //the flash element is built inside the switch
    if (0x9209 == tag)
    {
      if (null != elem) {;}
      else {throw new ExifException(this, tag, name, "Null Value");}
    }
    else
    {
      if (null == output){throw new ExifException(this, tag, name, "Null Value");}
      elem = doc.createElement(name);
      elem.setAttribute("tag", Integer.toString(tag));
      elem.appendChild(doc.createTextNode(output));
    }
    }
    catch (ExifException ee)
    {
      throw ee;
    }
    catch (ClassCastException cce)
    {
      // ClassCastException gets its own short message; any other exception keeps its toString
      // text.
      throw new ExifException(this, tag, name, "class cast failure");
    }
    catch (Exception e)
    {
      throw new ExifException(this, tag, name, e.toString());
    }

    return elem;
  }

  /**
   * Only stores the format ID; all parsing state is set later by getMetadata.
   */
  public MetaEXIF(int imgFormat)
  {
    m_imgFormat = imgFormat;
  }

  public String getFormatName()
  {
    return "EXIF";
  }

  public int getFormatType()
  {
    return EXIF_METADATA;
  }

  /**
   * Builds the first directory with TIFFDirectory(in, 0) and delegates to the two-argument form.
   */
  public XMLDocument getMetadata(SeekableStream in) throws IOException
  {
    return getMetadata(in, new TIFFDirectory(in, 0));
  }

  /**
   * Builds the document in a fixed order. The EXIF directory is required, and if it yields no
   * element the whole result is null, even when IFD0 has data. TiffIfd is then placed first, and
   * GpsIfd and InteroperabilityIfd are appended when they convert. Returns null when ifdTiff is
   * null or has no EXIF pointer.
   */
  public XMLDocument getMetadata(SeekableStream in, TIFFDirectory ifdTiff) throws IOException
  {
    XMLDocument doc = null;
    Element root = null;
    long offset = 0;
    Element child = null;
    m_instr = in;
    m_ifdTiff = ifdTiff;

    if (null == m_ifdTiff) {return null;}
    if (false == m_ifdTiff.isTagPresent(EXIF_TAG)) {return null;}

    doc = new XMLDocument();
    // The pointer field's first value is the byte offset of the EXIF directory within m_instr.
    offset = m_ifdTiff.getField(EXIF_TAG).getAsLong(0);
    m_ifdExif = new TIFFDirectory(m_instr, offset);
    child = getExifMetadata(doc);
    // Returns before the root element exists, so a document without EXIF content is never handed
    // back.
    if (null == child) {return null;}

    root = doc.createElement("exifMetadata");
    root.setAttribute("xmlns", exifNS);
    // The same exifNS value serves as both the namespace and the schema location in
    // xsi:schemaLocation.
    root.setAttributeNS(xsiNS,
                        "xsi:schemaLocation",
                        exifNS + " " + exifNS);
    doc.appendChild(root);
    root.appendChild(child);

    child = getTiffMetadata(doc);
    // insertBefore the current first child puts TiffIfd ahead of ExifIfd.
    if (null!= child){root.insertBefore(child, root.getFirstChild());}

    // An IOException while reading the GPS directory is logged and only the GPS part is left out.
    if (true == m_ifdTiff.isTagPresent(GPS_TAG))
    {
      try
      {
        child = null;
        debugPrinter.print("EXIF: processing GPS IFD");
        offset = m_ifdTiff.getField(GPS_TAG).getAsLong(0);
        m_ifdGps = new TIFFDirectory(m_instr, offset);
        child = getGpsMetadata(doc);
      }
      catch (IOException ioe)
      {
        debugPrinter.print("EXIF failed to create GPS IFD Directory");
        debugPrinter.print(ioe);
      }
      if (null != child) {root.appendChild(child);}
    }

    // The interoperability pointer sits in the EXIF directory, not in IFD0.
    if (true == m_ifdExif.isTagPresent(INTEROPERABILITY_TAG))
    {
      try
      {
        child = null;
        offset = m_ifdExif.getField(INTEROPERABILITY_TAG).getAsLong(0);
        debugPrinter.print(new StringBuffer().append("EXIF: processing INTEROP IFD(offset) ")
                               .append(offset).toString());
        m_ifdInterop = new TIFFDirectory(m_instr, offset);
        child = getInteropMetadata(doc);
      }
      catch (IOException ioe)
      {
        debugPrinter.print("EXIF failed to create INTEROP IFD Directory");
        debugPrinter.print(ioe);
      }
      if (null != child) {root.appendChild(child);}
    }

    return doc;
  }

  /**
   * All four walkers set m_mapCurrent and a fresh m_mapSeen before looping, because the converters
   * read both. Each returns null when no field converted.
   */
  private Element getTiffMetadata(XMLDocument doc)
  {
    TIFFField[] fieldArray = m_ifdTiff.getFields();
    Element element = doc.createElement("TiffIfd");

    m_mapCurrent = m_mapTiff;
    m_mapSeen = new HashMap(fieldArray.length);
    for (int i=0; i<fieldArray.length; i++)
    {
      try
      {
        // A failed field is logged and skipped, so a bad field never stops the rest of the
        // directory.
        element.appendChild(makeExifElement(doc, fieldArray[i]));
      }
      catch (ExifException ee)
      {
        debugPrinter.print(ee.toString());
      }
    }
    if (true == element.hasChildNodes()) {return element;}
    return null;
  }

  private Element getExifMetadata(XMLDocument doc)
  {
    TIFFField[] fieldArray = m_ifdExif.getFields();
    Element element = doc.createElement("ExifIfd");

    // Unlike TiffIfd, the sub-directory elements carry the decimal value of their pointer tag as
    // their "tag" attribute.
    element.setAttribute("tag", Integer.toString(EXIF_TAG));
    m_mapCurrent = m_mapExif;
    m_mapSeen = new HashMap(fieldArray.length);
    for (int i=0; i<fieldArray.length; i++)
    {
      try
      {
        element.appendChild(makeExifElement(doc, fieldArray[i]));
      }
      catch (ExifException ee)
      {
        debugPrinter.print(ee.toString());
      }
    }
    if (true == element.hasChildNodes()) {return element;}
    return null;
  }

  private Element getGpsMetadata(XMLDocument doc)
  {
    TIFFField[] fieldArray = m_ifdGps.getFields();
    Element element = doc.createElement("GpsIfd");
    Element child = null;
    boolean found = false;

    element.setAttribute("tag", Integer.toString(GPS_TAG));
    m_mapCurrent = m_mapGps;
    m_mapSeen = new HashMap(fieldArray.length);
    for (int i=0; i<fieldArray.length; i++)
    {
      try
      {
        // Conversion happens before the element is appended, so only fields that converted are
        // added.
        child = makeGpsElement(doc, fieldArray[i]);
        element.appendChild(child);
        // GpsIfd is kept only if GPSVersionID converted; without it, every other GPS element built
        // here is discarded.
        if ((false == found) &&
            (0 == child.getTagName().compareTo("GPSVersionID")))
        {
          found = true;
        }
      }
      catch (ExifException ee)
      {
        debugPrinter.print(ee.toString());
      }
    }


    if (found) {return element;}
    return null;
  }

  private Element getInteropMetadata(XMLDocument doc)
  {
    TIFFField[] fieldArray = m_ifdInterop.getFields();
    Element element = doc.createElement("InteroperabilityIfd");

    element.setAttribute("tag", Integer.toString(INTEROPERABILITY_TAG));

    // Only InteroperabilityIndex is in this table, so any other field fails the map check and is
    // logged.
    m_mapCurrent = m_mapInterop;
    m_mapSeen = new HashMap(fieldArray.length);
    for (int i=0; i<fieldArray.length; i++)
    {
      try
      {
        element.appendChild(makeInteropElement(doc, fieldArray[i]));
      }
      catch (ExifException ee)
      {
        debugPrinter.print(ee.toString());
      }
    }

    if (true == element.hasChildNodes()) {return element;}
    return null;
  }

  public void putMetadata(SeekableOutputStream out, String val, long headSrcLen) throws IOException
  {
  }

  public long getOutputLength()
  {
    return 0;
  }
}
