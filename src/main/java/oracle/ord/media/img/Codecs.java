/*
 * Registers this package's image codecs with the JAI ImageCodec registry once, and maps between
 * codec names and four-letter file format names. registerCodecs is synchronized and sets isLoaded
 * after registering, so later calls return at once; isLoaded lets callers check that state.
 * codecNameToFileFormat and fileFormatToCodecName are independent, case-insensitive string
 * mappings that mostly invert each other, for example "pcx" to "PCXF" and back.
 */
package oracle.ord.media.img;

import com.sun.media.jai.codec.ImageCodec;

import java.util.Locale;

import oracle.ord.media.jai.codec.BMPCodec;
import oracle.ord.media.jai.codec.CALSCodec;
import oracle.ord.media.jai.codec.DICOMCodec;
import oracle.ord.media.jai.codec.GIFCodec;
import oracle.ord.media.jai.codec.JP2Codec;
import oracle.ord.media.jai.codec.JPEGHeadCodec;
import oracle.ord.media.jai.codec.PBMCodec;
import oracle.ord.media.jai.codec.PCXFCodec;
import oracle.ord.media.jai.codec.PGMCodec;
import oracle.ord.media.jai.codec.PICTCodec;
import oracle.ord.media.jai.codec.PNGCodec;
import oracle.ord.media.jai.codec.PNMCodec;
import oracle.ord.media.jai.codec.PPMCodec;
import oracle.ord.media.jai.codec.RASFCodec;
import oracle.ord.media.jai.codec.RPIXCodec;
import oracle.ord.media.jai.codec.TGAFCodec;
import oracle.ord.media.jai.codec.TIFFCodec;
import oracle.ord.media.jai.codec.WBMPCodec;

public class Codecs
{
  /**
   * Set only by registerCodecs, after all registrations, and never reset.
   */
  private static boolean isLoaded = false;

  public static boolean isLoaded()
  {
    return isLoaded;
  }

  /*
   * Register codecs
   */
  public static synchronized void registerCodecs(boolean isDeprecExcluded)
  {
    /*
         * If already loaded, then return
         */
    if (isLoaded)
      return;

    /*
     * Register the always available codecs
     */
    ImageCodec.registerCodec(new BMPCodec());
    ImageCodec.registerCodec(new DICOMCodec());
    ImageCodec.registerCodec(new GIFCodec());
    ImageCodec.registerCodec(new PBMCodec());
    ImageCodec.registerCodec(new PGMCodec());
    ImageCodec.registerCodec(new PNGCodec());
    ImageCodec.registerCodec(new PNMCodec());
    ImageCodec.registerCodec(new PPMCodec());
    ImageCodec.registerCodec(new RPIXCodec());
    ImageCodec.registerCodec(new TIFFCodec());
    ImageCodec.registerCodec(new WBMPCodec());
    ImageCodec.registerCodec(new JPEGHeadCodec());
    ImageCodec.registerCodec(new JP2Codec());

    // These five codecs are registered only when isDeprecExcluded is false.
    if (!isDeprecExcluded)
    {
      ImageCodec.registerCodec(new CALSCodec());
      ImageCodec.registerCodec(new PCXFCodec());
      ImageCodec.registerCodec(new PICTCodec());
      ImageCodec.registerCodec(new RASFCodec());
      ImageCodec.registerCodec(new TGAFCodec());
    }

    /*
     * Set isLoaded to true
     */
    isLoaded = true;
  }

  /**
   * Convert codec name into file format
   */
  public static String codecNameToFileFormat(String nm)
  {
    // Three names have fixed formats. Any other name shorter than four characters is padded with
    // F, so "bmp" gives "BMPF", "gif" gives "GIFF" and an empty name gives "FFFF". Names of four
    // or more characters are only upper-cased, so "tiff" gives "TIFF". A null name throws
    // NullPointerException.
    if (nm.compareToIgnoreCase("fpx")==0)
    {
      nm = "FPIX";
    }
    else if (nm.compareToIgnoreCase("jpeg")==0)
    {
      nm = "JFIF";
    }
    else if (nm.compareToIgnoreCase( "jp2" ) == 0)
    {
      nm = "JP2";
    }
    else if (nm.length() < 4)
    {
      int diff = 4-nm.length();
      for( int i=0; i < diff; i++ )
      {
        nm = nm + "F";
      }
    }
    return nm.toUpperCase(Locale.US);
  }

  /**
   * Convert file format into codec name
   */
  public static String fileFormatToCodecName( String format ) {
    // Accepts both padded and unpadded spellings, such as GIFF and GIF or TIFF and TIF, ignoring
    // case.
    String frmt = null;

    if( format.compareToIgnoreCase( "BMPF" ) == 0 ) {
      frmt = "bmp";
    }
    else if( format.compareToIgnoreCase( "FPIX" ) == 0 ) {
      frmt = "fpix";
    }
    else if( format.compareToIgnoreCase( "DICM" ) == 0 ) {
      frmt = "dicm";
    }
    else if( format.compareToIgnoreCase( "GIFF" ) == 0 ) {
      frmt = "gif";
    }
    else if( format.compareToIgnoreCase( "GIF" ) == 0 ) {
      frmt = "gif";
    }
    else if( format.compareToIgnoreCase( "JFIF" ) == 0 ) {
      frmt = "jpeg";
    }
    else if( format.compareToIgnoreCase( "JPEG" ) == 0 ) {
      frmt = "jpeg";
    }
    else if( format.compareToIgnoreCase( "JPG" ) == 0 ) {
      frmt = "jpeg";
    }
    else if( format.compareToIgnoreCase( "JP2" ) == 0 ) {
      frmt = "jp2";
    }
    else if( format.compareToIgnoreCase( "PBMF" ) == 0 ) {
      frmt = "pbm";
    }
    else if( format.compareToIgnoreCase( "PCXF" ) == 0 ) {
      frmt = "pcx";
    }
    else if( format.compareToIgnoreCase( "PGMF" ) == 0 ) {
      frmt = "pgm";
    }
    else if( format.compareToIgnoreCase( "PNGF" ) == 0 ) {
      frmt = "png";
    }
    else if( format.compareToIgnoreCase( "PNMF" ) == 0 ) {
      frmt = "pnm";
    }
    else if( format.compareToIgnoreCase( "PPMF" ) == 0 ) {
      frmt = "ppm";
    }
    else if( format.compareToIgnoreCase( "RASF" ) == 0 ) {
      frmt = "ras";
    }
    else if( format.compareToIgnoreCase( "TIFF" ) == 0 ) {
      frmt = "tiff";
    }
    else if( format.compareToIgnoreCase( "TIF" ) == 0 ) {
      frmt = "tiff";
    }
    else if( format.compareToIgnoreCase( "TGAF" ) == 0 ) {
      frmt = "tga";
    }
    else {
      // Unlisted formats fall through lower-cased, so "WBMP" gives "wbmp", matching what
      // codecNameToFileFormat makes of "wbmp".
      frmt = format.toLowerCase( Locale.US );
    }

    return frmt;
  }
}
