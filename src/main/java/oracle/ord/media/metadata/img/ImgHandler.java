package oracle.ord.media.metadata.img;

import com.sun.media.jai.codec.SeekableStream;

import java.io.IOException;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import oracle.ord.media.img.RuntimeImgException;
import oracle.ord.media.jai.io.SeekableOutputStream;

import org.w3c.dom.Document;

/** <p>
* Abstract base class for an ImgHandler.  Subsclasses of this class
* are associated with particular raster file format like GIF, TIFF,
* JPEG, etc.  Processing what the format structure looks like, and
* manipulate/insert metadata packets therein.    
*
* ImgHandler static methods provide access to ImgHandler objects.
*
* @see oracle.ord.media.metadata.img.GIFHandler 
* @see oracle.ord.media.metadata.img.JPEGHandler 
* @see oracle.ord.media.metadata.img.TIFFHandler 
*/
abstract public class ImgHandler
{
  /** hash table listing imgHandlers, indexed by ImgHandler format name **/
  private static Hashtable s_handlers = new Hashtable();
  
  /**
   * One shared instance per format is created when this class loads. getHandler hands out that
   * same object, so its fields and setBufferSize settings are shared by all callers.
   */
  static
  {
    // initialize ImgHandler objects
    registerImgHandler(new GIFHandler());
    registerImgHandler(new JPEGHandler());
    registerImgHandler(new TIFFHandler());
    registerImgHandler(new JP2Handler());
  }
  
  protected ImgHandler()
  {}

  /**
   * Adds ImgHandler into the hash table of imgHandlers.
   *
   * @param imgHandler ImgHandler to be added to the list 
   */
  public static void registerImgHandler(ImgHandler imgHandler)
  {
    // Keys are lower-cased with Locale.US, so lookups ignore case and the default locale.
    // Registering another handler under the same name replaces the first.
    s_handlers.put(imgHandler.getFormatName().toLowerCase(Locale.US),
                   imgHandler);
  }

  /**
   * Obtain a previously registered ImgHandler object by format name.
   *
   * @param format format name
   * @return the matching ImgHandler or null if no such ImgHandler exists.
   *
   * @exception RuntimeImgException ("Null input image format") is thrown if the argument supplied is null 
   */
  public static ImgHandler getHandler(String format)
  {
    // A null format is rejected with 705; a null return is kept for unknown formats.
    if(null == format)
      throw new RuntimeImgException("Null input image format", 705);

    return (ImgHandler)s_handlers.get(format.toLowerCase(Locale.US));
  }
  
  /**
   * Obtain instantiated ImgHandler by format name.
   *
   * @param format format name
   * @return the matching ImgHandler or null
   *
   * @exception RuntimeImgException ("Null input image format") is thrown if the argument supplied is null 
  */
  public static ImgHandler createImgHandler(String format)
  {
    // Returns the registered instance itself rather than a new one, or null for an unknown format.
    return ImgHandler.getHandler(format);
  }

  /**
   * @return the name of the format supported by this imgHandler
   */
  public abstract String getFormatName();

  /**
   * @return the type of the format supported by this imgHandler
   */
  public abstract int getFormatType();

  /**
   * Reads metadata from the input stream.
   * 
   * @param input the stream to read from
   * @param metaType flag specifying which metaTypes to get metadata for
   *
   * @return a list of org.w3c.dom.Document metadata instances found
   */
  public abstract List getMetadata(SeekableStream input, int metaType) throws IOException;
  
  /**
   * @param input request metadata from this input stream 
   * @param output the stream to write the image with the metadata to
   * @param metaData xml object representation of metadata to be written
   * @param metaType data type of metadata
   * @param encoding encoding to use when converting metadata to bytes
   */
  public abstract void putMetadata(SeekableStream input, SeekableOutputStream output, Document metaData, int metaType, String encoding) throws IOException;

  /**
   * sets the default value of the buffer to be used in copyBytes 
   * @param bufferSize buffer size to be used by important loops
   */
  public abstract void setBufferSize(int bufferSize);

}
