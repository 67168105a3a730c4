/*
 * Declares what a metadata handler provides: single-bit flags naming metadata kinds, image format
 * codes, the XML namespace URIs used in metadata documents, and methods that read metadata from a
 * seekable input stream as an XMLDocument or write a metadata string to a seekable output stream.
 */
package oracle.ord.media.metadata;

import com.sun.media.jai.codec.SeekableStream;

import java.io.IOException;

import oracle.ord.media.jai.io.SeekableOutputStream;
import oracle.xml.parser.v2.XMLDocument;

public interface MetaHandler
{

  //~ Fields
  // -----------------------------------------------------
  /**
   * Metadata type specifiers. These values may be OR-ed together to
   * indicate multiple metadata types.
   */
  public static final int NO_METADATA = 0;
  /**
   * Each kind has its own bit, so a mask of several kinds is tested with bitwise AND; ALL_METADATA
   * is 1|2|4|8 = 15.
   */
  public static final int ORDIMAGE_METADATA = 1 << 0;
  public static final int IPTC_METADATA = 1 << 1;
  public static final int EXIF_METADATA = 1 << 2;
  public static final int XMP_METADATA = 1 << 3;
  public static final int ALL_METADATA = ORDIMAGE_METADATA | IPTC_METADATA
                                         | EXIF_METADATA | XMP_METADATA;


  /**
   * Image format type specifiers.
   */
  public static final int UNKNOWN_FORMAT = 0;
  /**
   * These are plain sequential codes, not bits, so they must not be OR-ed together.
   */
  public static final int TIFF_FORMAT = 1;
  public static final int JPEG_FORMAT = 2;
  public static final int GIF_FORMAT  = 3;


  public static final String rdfNS = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
  
  public static final String xsiNS = "http://www.w3.org/2001/XMLSchema-instance";
  
  public static final String ordImageNS = "http://xmlns.oracle.com/ord/meta/ordimage";
 
  public static final String xmpNS = "http://xmlns.oracle.com/ord/meta/xmp"; 
  
  public static final String iptcNS = "http://xmlns.oracle.com/ord/meta/iptc"; 
  
  public static final String exifNS = "http://xmlns.oracle.com/ord/meta/exif"; 
  
  /**
   * Holds only the attribute text of an XML declaration, without the surrounding markup.
   */
  public static final String PI = "version=\"1.0\" encoding=\"UTF-8\""; 
  
//~ Methods
  // ---------------------------------------------------
    
  public abstract String getFormatName();
  
  public abstract int getFormatType();

  /**
   * Returns the output length of a metadata rendering.
   */
  public abstract long getOutputLength();

  public abstract XMLDocument getMetadata( SeekableStream inputStream ) 
                                           throws IOException;
  
  public abstract void putMetadata( SeekableOutputStream outputStream, 
                                    String metadata, long outputImageWriteLoc ) 
                                     throws IOException;

}
