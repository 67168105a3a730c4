package oracle.ord.media.metadata;

import com.sun.media.jai.codec.SeekableStream;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import oracle.ord.media.img.Codecs;
import oracle.ord.media.img.DebugPrinter;
import oracle.ord.media.img.ImgException;
import oracle.ord.media.img.ImgUtils;
import oracle.ord.media.img.RuntimeImgException;
import oracle.ord.media.jai.io.SeekableOutputStream;
import oracle.ord.media.metadata.img.ImgHandler;

import org.w3c.dom.Document;

/**
 * Stream-level entry points for reading and writing image metadata. The public methods let only
 * ImgException reach the caller. The private workers choose a handler from the first decoder that
 * recognises the stream.
 */
public class MetaCore
{
   //////////////////////////////////////////////////////////////////////////////  
   //  Class (static) Variables
   //////////////////////////////////////////////////////////////////////////////  
   private static DebugPrinter debugPrinter = new DebugPrinter(3);
   
   //////////////////////////////////////////////////////////////////////////////  
   //  Method Declarations
   //////////////////////////////////////////////////////////////////////////////
   
   //////////////////////////////////////////////////////////////////////////////
   // Method:        getMetadata()
   //
   // Description:   This method reads in an image from any input stream and 
   //                reads the requested ORDImage metadata headers in that 
   //                image, and returns them to the caller as a List of XML
   //                data.
   //
   // Parameters:    
   //                SeekableStream inputStr - (in)  input image
   //                String mdFormat	      - (in)  name of the metadata
   //                                                format to read.
   //
   // Effects:       None
   //
   // Throws:        ImgException
   //        
   //////////////////////////////////////////////////////////////////////////////
   public static java.util.List getMetadata(SeekableStream inputStr, String mdFormat) throws ImgException
   {
    // wrap all the exceptions up into ImgExceptions
    try
    {
      // A null format string fails in Utils.getMetadataType and reaches the caller as ImgException
      // 2 through the generic branch.
      return getMetadataMethod(inputStr, mdFormat);
    }
    catch(ImgException ie)
    {
      DebugPrinter.staticPrint(1, ie);
      throw ie;
    }
    catch(RuntimeImgException rie)
    {
      DebugPrinter.staticPrint(1, rie);
      // RuntimeImgException carries an ImgException through code that cannot throw checked
      // exceptions. It is unwrapped so the caller sees the original error code.
      throw rie.getImgException();
    }
    catch(OutOfMemoryError oome)
    {
      DebugPrinter.staticPrint(1, oome);
      // Running out of memory gets its own code, 3, instead of the generic 2. This catch must stay
      // ahead of the Throwable catch.
      throw new ImgException(3, oome);
    }
    catch(Exception unhandled)
    {
      DebugPrinter.staticPrint(1, unhandled);
      throw new ImgException(2, unhandled);
    }
    
    // shouldn't happen
    catch(Throwable t)
    {
         DebugPrinter.staticPrint(1, t);
         throw new ImgException(2, t);
    }
     
   }
   
   
   //////////////////////////////////////////////////////////////////////////////
   // Method:        putMetadata()
   //
   // Description:   This method reads in an input image from an input stream,
   //                modifies the ORDImage metadata headers in that image 
   //                and exports the image to any output stream.
   //
   // Parameters:    SeekableStream inputStr  (in)  input image
   //                OutputStream   outputStr (out) output image
   //                Document       mdValue   (in)  metadata headers in XML
   //                String         mdFormat  (in)  name of the metadata format to write
   //                String         encRules  (in)  encoding rules passed to the handler
   //
   // Effects:       none
   //
   // Throws:        ImgException
   //              
   //////////////////////////////////////////////////////////////////////////////
   public static void putMetadata(SeekableStream  inputStr,
                                  OutputStream    outputStr,
                                  Document        mdValue,
                                  String          mdFormat,
                                  String          encRules) throws ImgException
   {
    // wrap all the exceptions up into ImgExceptions
    try
    {
      // Same wrapping as getMetadata: the caller receives only ImgException.
      putMetadataMethod(inputStr, outputStr, mdValue, mdFormat, encRules);
    }
    catch(ImgException ie)
    {
      DebugPrinter.staticPrint(1, ie);
      throw ie;
    }
    catch(RuntimeImgException rie)
    {
      DebugPrinter.staticPrint(1, rie);
      throw rie.getImgException();
    }
    catch(OutOfMemoryError oome)
    {
      DebugPrinter.staticPrint(1, oome);
      throw new ImgException(3, oome);
    }
    catch(Exception unhandled)
    {
      DebugPrinter.staticPrint(1, unhandled);
      throw new ImgException(2, unhandled);
    }
    
    // shouldn't happen
    catch(Throwable t)
    {
         DebugPrinter.staticPrint(1, t);
         throw new ImgException(2, t);
    }
   
   } 


   //////////////////////////////////////////////////////////////////////////////  
   //  PRIVATE METHOD DECLARATIONS AND DEFINITIONS
   //////////////////////////////////////////////////////////////////////////////

   //++
   // Class Variables
   //--
   private static boolean clientSideInvoker = false;
   

   //////////////////////////////////////////////////////////////////////////////
   // Method:        getMetadataMethod()
   //
   // Description:   Worker function to implement the metadata read logic for 
   //                metadata retrieval methods.
   //   
   // Parameters:    (SeekableStream) inputStr - input image
   //                (String) oraMetadataFormat - name of the metadata
   //                                             format to read.
   //
   // Effects:       Registers the codecs if they are not loaded yet.
   //
   // Returns:       List of XMLDocuments containing the retrieved metadata,
   //                or null if there is no handler for the image format.
   //                
   // Throws:        ImgException
   //                              
   //////////////////////////////////////////////////////////////////////////////
   private static List getMetadataMethod(SeekableStream inputStr,
                                         String oraMetadataFormat) throws ImgException
   {
   
   // convert the metadata string to the integer format 
   int mdType = Utils.getMetadataType(oraMetadataFormat);
   // This stays null when no handler exists for the first decoder; callers treat null as no
   // metadata, not as an error.
   List retList = null; 
   
   // Ensure that the codecs have been registered 
   if (Codecs.isLoaded() == false) 
   {                                                              
      // Registration runs only when Codecs reports it is not loaded. clientSideInvoker is never
      // changed in this class, so false is always passed.
      Codecs.registerCodecs(clientSideInvoker);
   }

   // Look up the decoders that can read the InputStream 
   String []decoderNames;
   try
   {
      // Only the first returned name is used later, so the order of these names decides which
      // handler runs.
      decoderNames = ImgUtils.getDecoderNames(inputStr );
   }
   catch (IllegalArgumentException iae)
   {
      throw new ImgException(702, iae);
   }
   catch(IOException ioe)
   {
      // IOException notes: must be raised as an ImgException so the int
      //   errorCode can be properly set to facilitate error roll-up
      //   in the image appl. layer.
      throw new ImgException(703, ioe);
   }

   // Cases: 
   //   1. decoders found  ==> continue processing
   //   2. no decoders found ==> empty input ==> error 210
   //                            otherwise   ==> error 705 (unsupported format)

   //NO DECODER FOUND.
   if (null == decoderNames || (0 == decoderNames.length) )
   {
      //THROW ERROR
      if ( ImgUtils.seekableStreamLength(inputStr) == 0)
      {
         throw new ImgException( 210);
      }
      else 
      {  
         throw new ImgException(705 );
      }
   }
   else
   { 
         // Create the handler for the first decoder found
         try
         {
           // Unlike the write path, a missing handler here is not an error.
           ImgHandler reader = ImgHandler.createImgHandler(decoderNames[0]);
           if (reader != null)
              retList = reader.getMetadata(inputStr, mdType );
         }
         catch(RuntimeImgException rie)
         {
           throw rie.getImgException();
         }
         catch(Exception unhandled)
         {
           // Other failures from the handler are reported as 703.
           throw new ImgException(703, unhandled);
         }

   }  //else there is a decoder available
   
   // return the List of results if any      
   return retList;
   }


   
   //////////////////////////////////////////////////////////////////////////////
   // Method:        putMetadataMethod()
   //
   // Description:   Worker function to implement the metadata write logic for 
   //                metadata update methods.
   //                
   // Parameters:    SeekableStream inputStr  (in)  input image
   //                OutputStream   outputStr (out) output image
   //                Document       mdValue   (in)  metadata headers in XML
   //                String         mdFormat  (in)  name of the metadata format to write
   //                String         encRules  (in)  encoding rules passed to the handler
   //
   // Effects:       None
   //
   // Returns:       None
   //                
   // Throws:        ImgException
   //              
   //////////////////////////////////////////////////////////////////////////////
   private static void putMetadataMethod(SeekableStream inputStr,
                                         OutputStream  outputStr,
                                         Document      mdValue,
                                         String        mdFormat,
                                         String        encRules) throws ImgException
   {

   // convert the metadata string to the integer format 
   int mdType = Utils.getMetadataType(mdFormat);
   
   // Ensure that the codecs have been registered 
   if (Codecs.isLoaded() == false) 
   {    
      Codecs.registerCodecs(clientSideInvoker);
   }

   // Look up the decoders that can read the InputStream 
   String []decoderNames;

   try
   {
      decoderNames = ImgUtils.getDecoderNames(inputStr);
   }
   catch (IllegalArgumentException iae)
   {
      throw new ImgException(702, iae);
   }
   catch(IOException ioe)
   {
      // IOException notes: must be raised as an ImgException so the int
      //   errorCode can be properly set to facilitate error roll-up
      //   in the image appl. layer.
      throw new ImgException(703, ioe);
   }

   // Cases: 
   //   1. decoders found  ==> continue processing
   //   2. no decoders found ==> empty input ==> error 701
   //                            otherwise   ==> error 705 (unsupported format)

   //NO DECODER FOUND.
   if (null == decoderNames || (0 == decoderNames.length) )
   {
      //THROW ERROR
      if (ImgUtils.seekableStreamLength(inputStr) == 0)
      {
         throw new ImgException( 701);
      }
      else 
      {  
         throw new ImgException(705 );
      }
   }
   else
   { 
           // Create the handler for the first decoder found;
           // if there is none, the operation is not supported
           ImgHandler writer = ImgHandler.createImgHandler(decoderNames[0]);
           if (writer == null)
           {
               // Writing has no empty result to fall back on, so a missing handler is an error.
               throw new ImgException(206 );
           } 

           try
           {
             // outputStr must be a SeekableOutputStream. Any other stream fails this cast with a
             // ClassCastException, which putMetadata reports as ImgException 2.
             writer.putMetadata(inputStr, (SeekableOutputStream) outputStr,
                                   mdValue, mdType, encRules );

             // The stream is closed only after a successful write. An IOException from the write
             // or the close is reported as 602; on other failures the stream is left open.
             outputStr.close();
           }
           catch(IOException ioe)
           {
             // IOException notes: must be raised as an ImgException so the int
             //   errorCode can be properly set to facilitate error roll-up
             //   in the image appl. layer.
             throw new ImgException(602, ioe);
           }
   }  //else there is a decoder available

   }   
}
