package oracle.ord.media.metadata;

import java.io.StringReader;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import oracle.jdbc.OracleDriver;
import oracle.ord.media.img.DebugPrinter;
import oracle.ord.media.img.ImgException;
import oracle.ord.media.jai.io.BfileInputStream;
import oracle.ord.media.jai.io.BlobInputStream;
import oracle.ord.media.jai.io.ExtBlobOutputStream;
import oracle.sql.BFILE;
import oracle.sql.OPAQUE;
import oracle.xdb.XMLType;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;

/**
 *  MetaAdapter is a class that adapts the ORDImage metadata methods (in MetaCore) to be
 *  used from within an ORACLE database. 
 **/
public class MetaAdapter
{
   
   //++
   // Method declarations
   //--

   //////////////////////////////////////////////////////////////////////////////
   // Method:        getMetadata()
   //
   // Description:   This method reads in an image from an ORACLE database, 
   //                reads the requested metadata headers from the image, 
   //                and returns the retrieved metadata headers in XML format.
   //
   // Parameters:    (Blob)     inImage            (in):source image supplied
   //                                              as a Blob from an ORACLE 
   //                                              database.
   //                (String)   oraMetadataFormat  (in):name of the metadata
   //                                              format to read
   //                (OPAQUE[]) outXmlImgMetadata  (out):ORDImage metadata in
   //                                              XML format
   //                (OPAQUE[]) outXmlEXIFMetadata (out):metadata for EXIF in 
   //                                              XML format
   //                (OPAQUE[]) outXmlXMPMetadata  (out):metadata for XMP in
   //                                              XML format
   //                (String[]) errorMessage       (out):if applicable, a single
   //                                              error message is returned
   //                                              describing a single error 
   //                                              that prevented the operation 
   //                                              from succeeding. 
   //
   // Returns:       0 on success, otherwise an error code.
   //
   // Requires:      
   //            MetaCore.getMetadata(SeekableStream, String)
   //            oracle.xdb.XMLType
   //            BlobInputStream
   // 
   // Throws:        
   //        None
   //       
   //////////////////////////////////////////////////////////////////////////////
   public static int getMetadata(Blob inImage,
                                 String oraMetadataFormat,
                                 OPAQUE[] outXmlImgMetadata,
                                 OPAQUE[] outXmlEXIFMetadata,
                                 OPAQUE[] outXmlXMPMetadata,
                                 String[] errorMessage)
   {
      // The catch blocks test this for null to tell whether the failure came before or after the
      // stream was opened, so it must stay null until the constructor returns.
      BlobInputStream inputStream = null;        // input blob input stream
      List metadataList = null;
      String tmpErrMessage = "";                 // holder for error message
      // Later steps can overwrite this with an error code, but nothing sets it back to 0.
      int retVal = 0;			                 // default: success

      // The three out slots are cleared before anything else can throw, so on any failure each
      // holds null rather than a value left by an earlier call. A null or empty out array throws
      // here, before the stream exists, and is reported as 703 by the generic branch below.
      try
      {      
            // initialize all of these values so that caller doesn't need to.
            outXmlImgMetadata[0]  = null;
            outXmlEXIFMetadata[0] = null;
            outXmlXMPMetadata[0]  = null;
            // defaultConnection() is the server-side connection of the calling session; each
            // XMLType created below is bound to it.
            OracleDriver ora = new OracleDriver();
            Connection conn = ora.defaultConnection();

            // construct a BlobInputStream object around the input image
            inputStream = new BlobInputStream(inImage);

            // hand off to MetaCore to scrape the metadata
            metadataList = MetaCore.getMetadata(inputStream, oraMetadataFormat);

            // A null list means MetaCore found no handler for the first decoder; the method then
            // returns 0 with all three out slots null.
            if(null != metadataList)
            {
               // List positions are fixed, so a shorter list leaves the later slots null; a size
               // of 2 can fill only the ORDIMAGE and EXIF slots.
               int mdSize = metadataList.size();

               // the first element in the List is ORDIMAGE, if present
               if ( mdSize > 0 )
               {
                  XMLDocument doc = (XMLDocument)metadataList.get(0);
                  XMLType xml = XMLType.createXML(conn, doc);
                  // A document that fails validation against its own schema is only logged. Its
                  // slot stays null and the return value stays 0, the same as when that metadata
                  // is absent.
                  xml.schemaValidate();

                  if  ( xml.isSchemaValid(xml.getSchemaURL(), xml.getRootElement()) )
                  {
                     outXmlImgMetadata[0] = xml;
                  }
                  else
                  {
                     DebugPrinter.staticPrint(1, "XML validation failed for this document");
                     DebugPrinter.staticPrint(1, doc);
                  }
               }

               // the second element is EXIF metadata if present
               if ( mdSize > 1 )
               {
                  XMLDocument doc = (XMLDocument)metadataList.get(1);
                  XMLType xml = XMLType.createXML(conn, doc);
                  xml.schemaValidate();

                  if  ( xml.isSchemaValid(xml.getSchemaURL(), xml.getRootElement()) )
                  {
                     outXmlEXIFMetadata[0] = xml;
                  }
                  else
                  {
                     DebugPrinter.staticPrint(1, "XML validation failed for this document");
                     DebugPrinter.staticPrint(1, doc);
                  }
               }

               // the third element is XMP metadata if present
               if ( mdSize > 2 )
               {
                  XMLDocument doc = (XMLDocument)metadataList.get(2);
                  XMLType xml = XMLType.createXML(conn, doc);
                  xml.schemaValidate();

                  if  ( xml.isSchemaValid(xml.getSchemaURL(), xml.getRootElement()) )
                  {
                     outXmlXMPMetadata[0] = xml;
                  }
                  else
                  {
                     DebugPrinter.staticPrint(1, "XML validation failed for this document");
                     DebugPrinter.staticPrint(1, doc);
                  }
               }
            }

      }// end of try block
      catch (ImgException ie)
      {
        // MetaCore turns every failure into an ImgException, so this branch handles nearly all
        // errors from the read. Its text is passed on only when it carries a database message.
        retVal = ie.getErrorCode();

        if ( ie.hasDBErrorMessage() )
        {
           tmpErrMessage = ie.getDBErrorMessage();
        }
      }
      catch(SQLException sqle)
      {
         // The SQL and generic branches choose the code by how far the method got: no stream yet
         // means the open failed.
         if ( null == inputStream )
         {
           // probably failed to open BlobInputStream
           retVal = 703;
         }
         else
         {
           retVal = 2;
         }

         // Only SQL errors pass their text on; the generic and Error branches leave the message
         // empty.
         tmpErrMessage = sqle.getMessage();
      }
      catch(Exception unhandled)
      {
         if ( null == inputStream )
         {
           // probably failed to open BlobInputStream
           retVal = 703;
         }
         else
         {
           retVal = 2;
         }

         // no error message provided
      }
      catch(Error unhandled)
      {
         // Errors are mapped to 2 and carry no message.
         retVal = 2;
      }


      // append any database error messages recorded by the input stream
      try
     {
         // This runs on success too, so errorMessage can be filled while the method returns 0.
         // Messages are joined with a newline, so a catch message and a stream message come back
         // as two lines.
         if (null != inputStream && inputStream.hasDBErrorMessage())
         {
            if ( tmpErrMessage.length() > 0 ) 
            {
               tmpErrMessage += "\n";
            }

            tmpErrMessage += inputStream.getDBErrorMessage();
         }
     }
     catch(Exception unhandled)
     {
         // A failure while collecting messages replaces any earlier error code, including 0.
         retVal = 599;
     }
     catch(Throwable unhandled)
     {
         retVal = 2;
     }


      // finally, stuff the tmp error message into errorMessage
      try
      {
        // errorMessage is written only when there is text. Otherwise the caller's value is left as
        // it was, unlike the metadata out slots, which are always cleared.
        if ( tmpErrMessage.length( ) > 0 )
        {
           errorMessage[0] = tmpErrMessage;
        }
      }
      catch(Throwable unhandled)
      {
           retVal = 2;
      }

      // Failures are reported through this code and the out parameters rather than thrown.
      return retVal;
   }


   /**
    * Same steps and error codes as the Blob variant, reading from a BFILE. Any other Throwable is
    * also mapped to 2.
    */
   public static int getMetadata(BFILE inImage,
                                 String oraMetadataFormat,
                                 OPAQUE[] outXmlImgMetadata,
                                 OPAQUE[] outXmlEXIFMetadata,
                                 OPAQUE[] outXmlXMPMetadata,
                                 String[] errorMessage)
   {
      BfileInputStream inputStream = null;        // input bfile input stream
      List metadataList = null;
      String tmpErrMessage = "";                 // holder for error message
      int retVal = 0;			                 // default: success

      try
      {      
            // initialize all of these values so that caller doesn't need to.
            outXmlImgMetadata[0]  = null;
            outXmlEXIFMetadata[0] = null;
            outXmlXMPMetadata[0]  = null;
            OracleDriver ora = new OracleDriver();
            Connection conn = ora.defaultConnection();

            // construct a BfileInputStream object around the input image
            inputStream = new BfileInputStream(inImage);

            // hand off to MetaCore to scrape the metadata
            metadataList = MetaCore.getMetadata(inputStream, oraMetadataFormat);

            if(null != metadataList)
            {
               int mdSize = metadataList.size();

               // the first element in the List is ORDIMAGE, if present
               if ( mdSize > 0 )
               {
                  XMLDocument doc = (XMLDocument)metadataList.get(0);
                  XMLType xml = XMLType.createXML(conn, doc);
                  xml.schemaValidate();

                  if  ( xml.isSchemaValid(xml.getSchemaURL(), xml.getRootElement()) )
                  {
                     outXmlImgMetadata[0] = xml;
                  }
                  else
                  {
                     DebugPrinter.staticPrint(1, "XML validation failed for this document");
                     DebugPrinter.staticPrint(1, doc);
                  }
               }

               // the second element is EXIF metadata if present
               if ( mdSize > 1 )
               {
                  XMLDocument doc = (XMLDocument)metadataList.get(1);
                  XMLType xml = XMLType.createXML(conn, doc);
                  xml.schemaValidate();

                  if  ( xml.isSchemaValid(xml.getSchemaURL(), xml.getRootElement()) )
                  {
                     outXmlEXIFMetadata[0] = xml;
                  }
                  else
                  {
                     DebugPrinter.staticPrint(1, "XML validation failed for this document");
                     DebugPrinter.staticPrint(1, doc);
                  }
               }

               // the third element is XMP metadata if present
               if ( mdSize > 2 )
               {
                  XMLDocument doc = (XMLDocument)metadataList.get(2);
                  XMLType xml = XMLType.createXML(conn, doc);
                  xml.schemaValidate();

                  if  ( xml.isSchemaValid(xml.getSchemaURL(), xml.getRootElement()) )
                  {
                     outXmlXMPMetadata[0] = xml;
                  }
                  else
                  {
                     DebugPrinter.staticPrint(1, "XML validation failed for this document");
                     DebugPrinter.staticPrint(1, doc);
                  }
               }
            }

      }// end of try block
      catch (ImgException ie)
      {
        retVal = ie.getErrorCode();

        if ( ie.hasDBErrorMessage() )
        {
           tmpErrMessage = ie.getDBErrorMessage();
        }
      }
      catch(SQLException sqle)
      {
         if ( null == inputStream )
         {
           // probably failed to open BfileInputStream
           retVal = 703;
         }
         else
         {
           retVal = 2;
         }

         tmpErrMessage = sqle.getMessage();
      }
      catch(Exception unhandled)
      {
         if ( null == inputStream )
         {
           // probably failed to open BfileInputStream
           retVal = 703;
         }
         else
         {
           retVal = 2;
         }

         // no error message provided
      }
      catch(Error unhandled)
      {
         retVal = 2;
      }
      catch(Throwable unhandled)
      {
         retVal = 2;
      }


      // append any database error messages recorded by the input stream
      try
     {
         if ( null != inputStream  && inputStream.hasDBErrorMessage() )
         {
            if ( tmpErrMessage.length() > 0 ) 
            {
               tmpErrMessage += "\n";
            }

            tmpErrMessage += inputStream.getDBErrorMessage();
         }
     }
     catch(Exception unhandled)
     {
         retVal = 599;
     }
     catch(Throwable unhandled)
     {
         retVal = 2;
     }


      // finally, stuff the tmp error message into errorMessage
      try
      {
        if ( tmpErrMessage.length( ) > 0 )
        {
           errorMessage[0] = tmpErrMessage;
        }
      }
      catch(Throwable unhandled)
      {
           retVal = 2;
      }

      return retVal;
   }



   //////////////////////////////////////////////////////////////////////////////
   // Method:        putMetadata()
   //
   // Description:   This method reads in an image from an ORACLE database, 
   //                modifies the requested metadata headers in the image, 
   //                and exports the image back to an ORACLE database as a
   //                Blob.
   //
   // Parameters:    (Blob)     inImage            (in):  source image supplied
   //                                                    as a Blob from an 
   //                                                    ORACLE database.
   //                (Blob[])   outImage           (out): result image returned
   //                                                    as a Blob from an 
   //                                                    ORACLE database  
   //                (OPAQUE)   inMetadata         (in): metadata headers in
   //                                                    XML format.
   //                (String)   mdFormat           (in): name of the metadata 
   //                                                    format to write
   //                (String)   encruleStr         (in): encoding rules passed
   //                                                    on to the metadata
   //                                                    handler
   //                (String[]) errorMessage       (out):if applicable, a 
   //                                                    single error message
   //                                                    is returned
   //                                                    describing a single 
   //                                                    error that prevented
   //                                                    the operation from 
   //                                                    succeeding.
   //
   // Returns:       0 on success, otherwise an error code.
   //
   // Requires:      
   //            MetaCore
   //            DOMParser
   //            oracle.xdb.XMLType
   // 
   // Throws:        
   //        None
   //      
   //////////////////////////////////////////////////////////////////////////////

   public static int putMetadata(Blob inImage,
                                 Blob[] outImage,
                                 OPAQUE inMetadata,
                                 String mdFormat,
                                 String encruleStr,
                                 String[] errorMessage)
   {
      // inImageStream, outImageStream and doc start as null and are assigned in this order. The
      // catch blocks use the first one still null to pick the error code.
      BlobInputStream inImageStream = null;
      int retVal = 0;
      String tmpErrMessage = "";
      ExtBlobOutputStream outImageStream = null;
      XMLDocument doc = null;

      // outImage[0] must already hold the destination Blob. It feeds the output stream and is
      // replaced by the stream's result only on success; on failure it keeps the Blob that was
      // passed in.
      try
      {
         //input
         inImageStream = new BlobInputStream(inImage);

         //output
         outImageStream = new ExtBlobOutputStream(outImage[0]);

         //metadata: parse the XML into a DOM document
        try
        {
           DOMParser parser = new DOMParser();
           parser.setValidationMode(1);
           // Whitespace-only text in the supplied XML is not kept in the parsed document.
           parser.setPreserveWhitespace(false);
           // The XMLType is turned into text and parsed again so MetaCore receives an XMLDocument.
           parser.parse(new StringReader(XMLType.createXML(inMetadata).getStringVal()));
           doc = (XMLDocument)parser.getDocument();
        }
        catch(Exception error)
        {
            // Any failure while converting or parsing becomes ImgException 203, which the outer
            // ImgException branch returns as the error code.
            DebugPrinter.staticPrint(1, error);

             // the metadata could not be parsed
            throw new ImgException(203, error);

        }

         // hand off to MetaCore
         MetaCore.putMetadata(inImageStream, outImageStream, doc, mdFormat, encruleStr);
         // MetaCore closes the output stream after a successful write, so the result Blob is read
         // only once all bytes are written.
         outImage[0] = outImageStream.getBlob();
      }
      catch(ImgException ie)
      {
         retVal = ie.getErrorCode();

         if ( ie.hasDBErrorMessage() )
         {
           tmpErrMessage = ie.getDBErrorMessage();
         }
      }
      catch(SQLException sqle)
      {
         // The checks follow the order of assignment above, so the first null marks the step that
         // failed: input stream, then output stream, then parsing.
         if ( null == inImageStream )
         {
           // probably failed to open inImageStream
           retVal = 703;
         }
         else if ( null == outImageStream )
         {
           // probably failed to open outImageStream
           retVal = 710;
         }
         else if ( null == doc )
         {
           // probably failed to parse the metadata
           retVal = 203;
         }
         else
         {
           retVal = 2;
         }

         tmpErrMessage = sqle.getMessage();
      }
      catch(Exception unhandled)
      {
         if ( null == inImageStream )
         {
           // probably failed to open inImageStream
           retVal = 703;
         }
         else if ( null == outImageStream )
         {
           // probably failed to open outImageStream
           retVal = 710;
         }
         else if ( null == doc )
         {
           // probably failed to parse the metadata
           retVal = 203;
         }
         else
         {
           retVal = 2;
         }
         // no error message provided
      }
      catch(Error unhandled)
      {
        retVal = 2;
      }


      // append any database error messages recorded by the streams
      try
     {
         // Both streams may have recorded database messages. Input messages come first, each on
         // its own line.
         if ( null != inImageStream && inImageStream.hasDBErrorMessage() )
         {
            if ( tmpErrMessage.length() > 0 ) 
            {
               tmpErrMessage += "\n";
            }

            tmpErrMessage += inImageStream.getDBErrorMessage();
         }

         if ( null != outImageStream && outImageStream.hasDBErrorMessage() )
         {
            if ( tmpErrMessage.length() > 0 ) 
            {
               tmpErrMessage += "\n";
            }

            tmpErrMessage += outImageStream.getDBErrorMessage();
         }
     }
     catch(Exception unhandled)
     {
         // A failure while collecting messages replaces any earlier error code, including 0.
         retVal = 599;
     }
     catch(Throwable unhandled)
     {
         retVal = 2;
     }

      // finally, stuff the tmp error message into errorMessage
      try
      {
        // errorMessage is left untouched when there is no text.
        if ( tmpErrMessage.length() > 0 )
        {
           errorMessage[0] = tmpErrMessage;
        }
     }
     catch(Throwable unhandled)
     {
         retVal = 2;
     }

     return retVal;
   }

   /**
    * Same steps and error codes as the Blob variant, reading from a BFILE; the result is still
    * written to a Blob.
    */
   public static int putMetadata(BFILE inImage,
                                 Blob[] outImage,
                                 OPAQUE inMetadata,
                                 String mdFormat,
                                 String encruleStr,
                                 String[] errorMessage)
   {
      BfileInputStream inImageStream = null;
      int retVal = 0;
      String tmpErrMessage = "";
      ExtBlobOutputStream outImageStream = null;
      XMLDocument doc = null;

      try
      {
         //input
         inImageStream = new BfileInputStream(inImage);

         //output
         outImageStream = new ExtBlobOutputStream(outImage[0]);

         //metadata: parse the XML into a DOM document
        try
        {
           DOMParser parser = new DOMParser();
           parser.setValidationMode(1);
           parser.setPreserveWhitespace(false);
           parser.parse(new StringReader(XMLType.createXML(inMetadata).getStringVal()));
           doc = (XMLDocument)parser.getDocument();
        }
        catch(Exception error)
        {
            DebugPrinter.staticPrint(1, error);

             // the metadata could not be parsed
            throw new ImgException(203, error);

        }
  
         // hand off to MetaCore
         MetaCore.putMetadata(inImageStream, outImageStream, doc, mdFormat, encruleStr);
         outImage[0] = outImageStream.getBlob();
      }
      catch(ImgException ie)
      {
         retVal = ie.getErrorCode();

         if ( ie.hasDBErrorMessage() )
         {
           tmpErrMessage = ie.getDBErrorMessage();
         }
      }
      catch(SQLException sqle)
      {
         if ( null == inImageStream )
         {
           // probably failed to open inImageStream
           retVal = 703;
         }
         else if ( null == outImageStream )
         {
           // probably failed to open outImageStream
           retVal = 710;
         }
         else if ( null == doc )
         {
           // probably failed to parse the metadata
           retVal = 203;
         }
         else
         {
           retVal = 2;
         }

         tmpErrMessage = sqle.getMessage();
      }
      catch(Exception unhandled)
      {
         if ( null == inImageStream )
         {
           // probably failed to open inImageStream
           retVal = 703;
         }
         else if ( null == outImageStream )
         {
           // probably failed to open outImageStream
           retVal = 710;
         }
         else if ( null == doc )
         {
           // probably failed to parse the metadata
           retVal = 203;
         }
         else
         {
           retVal = 2;
         }
         // no error message provided
      }
      catch(Error unhandled)
      {
        retVal = 2;
      }


      // append any database error messages recorded by the streams
      try
     {
         if ( null != inImageStream && inImageStream.hasDBErrorMessage() )
         {
            if ( tmpErrMessage.length() > 0 ) 
            {
               tmpErrMessage += "\n";
            }

            tmpErrMessage += inImageStream.getDBErrorMessage();
         }

         if ( null != outImageStream && outImageStream.hasDBErrorMessage() )
         {
            if ( tmpErrMessage.length() > 0 ) 
            {
               tmpErrMessage += "\n";
            }

            tmpErrMessage += outImageStream.getDBErrorMessage();
         }
     }
     catch(Exception unhandled)
     {
         retVal = 599;
     }
     catch(Throwable unhandled)
     {
         retVal = 2;
     }

      // finally, stuff the tmp error message into errorMessage
      try
      {
        if ( tmpErrMessage.length() > 0 )
        {
           errorMessage[0] = tmpErrMessage;
        }
     }
     catch(Throwable unhandled)
     {
         retVal = 2;
     }

     return retVal;
   }

}
