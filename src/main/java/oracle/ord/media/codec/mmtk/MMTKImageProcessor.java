/*
 * Runs image property extraction and image processing in the database by handing the large object
 * behind a stream to stored PL/SQL routines in ORDSYS.ORDImgExtCodec_Pkg. Both static methods
 * unwrap the input stream to its Blob or BFILE, open the default JDBC connection, bind that object
 * to a callable statement and execute it. Any nonzero return code from the routine becomes an
 * IOException. getProperties copies six out parameters into a Properties object. process binds
 * command text and an output Blob, then stores the returned Blob locator back into the
 * ExtBlobOutputStream. The only state the two methods share is the static debug printer.
 */
package oracle.ord.media.codec.mmtk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Properties;

import oracle.jdbc.OracleCallableStatement;
import oracle.ord.media.img.DebugPrinter;
import oracle.ord.media.img.ImgException;
import oracle.ord.media.img.RuntimeImgException;
import oracle.ord.media.jai.io.BfileInputStream;
import oracle.ord.media.jai.io.BlobInputStream;
import oracle.ord.media.jai.io.ExtBlobOutputStream;
import oracle.sql.BFILE;

/**
 * Image processor for the MMTK plug-in.  Calls the PL/SQL MMTK routines
 * with the blob or bfile behind the adapted streams.
*/
public class MMTKImageProcessor
{
  /**
   * Shared by both methods; each step, each resulting Properties object and each caught
   * SQLException is printed through it.
   */
  private static DebugPrinter   debugPrinter  = new DebugPrinter(3);
      
  public static Properties getProperties(InputStream inputStream)
    throws IOException
  {    
    Blob input = null;
    BFILE inputBfile = null;
    // 1 means blob and 0 means bfile; the binding branch later tests only for 1, so every non-blob
    // path binds a BFILE.
    int streamType = 1;   // blob
    CallableStatement cs = null;
    Properties props = null;
    int height = 0;
    int width = 0;
    int contentLength = 0;
  
    String fileFormat = null;
    String contentFormat = null;
    String compressionFormat = null;

    //*** Get stream type for input stream
    if (inputStream instanceof BlobInputStream)
    {
      input = ((BlobInputStream) inputStream).getBlob();
      streamType = 1;
      debugPrinter.print("It is BlobInputStream...");
    }
    else if (inputStream instanceof BfileInputStream)
    {
      inputBfile = ((BfileInputStream) inputStream).getBFILE();
      streamType = 0;
      debugPrinter.print("It is BfileInputStream...");
    }
    else
    {
      debugPrinter.print("Illegal stream class: " + inputStream.getClass().getName());
      // Streams of any other class are rejected before a connection is opened, so no database work
      // happens for unsupported input.
      throw new IOException("Can not read from stream other than blob and bfile");
    }

    //***** PL/SQL *****
    try
    {
      // The default-connection URL refers to the database session the code is already running in,
      // so no credentials are passed.
      Connection conn = DriverManager.
        getConnection("jdbc:default:connection:");

      // prepare call to get_properties
      String sql = 
        "{?=call ORDSYS.ORDImgExtCodec_Pkg.mmtk_getProperties(?, ?, ?, ?, ?, ?, ?)}";

      // Parameter 1 is the function result and parameter 2 is the input object. Parameters 3
      // through 8 are out parameters read back after execute, so they must be registered before
      // execute.
      cs = conn.prepareCall(sql);
      cs.registerOutParameter(1, Types.INTEGER);        // RETURN
      cs.registerOutParameter(3, Types.INTEGER);	// Height
      cs.registerOutParameter(4, Types.INTEGER);	// Width
      cs.registerOutParameter(5, Types.INTEGER);	// ContentLength
      cs.registerOutParameter(6, Types.VARCHAR);	// FileFormat
      cs.registerOutParameter(7, Types.VARCHAR);	// ContentFormat
      cs.registerOutParameter(8, Types.VARCHAR);	// CompressionFormat

      // input
      if (streamType == 1)
      {
        // setBlob is standard JDBC. A BFILE needs the Oracle-specific setBfile, which is why the
        // other branch casts the statement.
        cs.setBlob(2, input);
      }
      else
      {
        ((OracleCallableStatement) cs).setBfile(2, inputBfile);
      }

      debugPrinter.print("PL/SQL statement set ok");

      // execute
      cs.execute();

      int result = cs.getInt(1);
      debugPrinter.print("The result of getproperties is " + result);
      // A nonzero code stops the method before any out parameter is read, so no Properties object
      // is built.
      if (result != 0)
      {
        throw new IOException("error in decoding");
      }

      // set height
      height = cs.getInt(3);
      
      // set width
      width = cs.getInt(4);

      // set contentLength
      contentLength = cs.getInt(5);

      // set content format
      contentFormat = cs.getString(7);

      // set file format 
      fileFormat = cs.getString(6);

      // set compression format
      compressionFormat = cs.getString(8);

      //*** save properties *** 
      props = new Properties();

      // Numbers are stored as decimal strings; for example, a height of 480 becomes "480".
      props.setProperty("height", (new Integer(height)).toString());
      props.setProperty("width", (new Integer(width)).toString());
      props.setProperty("contentLength", (new Integer(contentLength)).toString());
      props.setProperty("fileFormat", fileFormat);
      props.setProperty("contentFormat", contentFormat);
      props.setProperty("compressionFormat", compressionFormat);

      debugPrinter.print(props);

      cs.close();
    }
    catch (SQLException e)
    {
      debugPrinter.print(e);
      // SQLExceptions are rethrown as the unchecked RuntimeImgException with INPUT_READ_FAILURE.
      // The IOException for a nonzero result is not caught here and passes through to the caller
      // unchanged.
      throw new RuntimeImgException(ImgException.INPUT_READ_FAILURE, e);
    }
    finally
    {
      // closes the statement on the error paths too; a second close does nothing
      if (cs != null)
        try { cs.close(); } catch (SQLException e) { debugPrinter.print(e); }
    }
    // end of PL/SQL block

    return props;
  }
  
  /**
   * Checks the output stream before the input stream, so a wrong output type fails before the
   * input is looked at.
   */
  public static void process(String command, String headerlessInfo,
                             InputStream inputStream, OutputStream outputStream)
    throws IOException
  {    
    Blob input = null;
    Blob output = null;
    BFILE inputBfile = null;
    int streamType = 1;   // blob

    debugPrinter.print("MMTK process: ");
    debugPrinter.print("Command: " + command);
    debugPrinter.print("HeaderlessInfo: " + headerlessInfo);

    if (outputStream instanceof ExtBlobOutputStream)
    {
      output = ((ExtBlobOutputStream)outputStream).getBlob();
    }
    else
    {
      // Only ExtBlobOutputStream can receive results, because the result is handed over as a Blob
      // locator set on that stream, not as bytes written to it.
      throw new IOException("Can not write to outPutstream other than " +
                            "BlobOutputstrema");
    }

    //*** Get stream type
    if (inputStream instanceof BlobInputStream)
    {
      input = ((BlobInputStream) inputStream).getBlob();
      streamType = 1;
      debugPrinter.print("It is BlobInputStream...");
    }
    else if (inputStream instanceof BfileInputStream)
    {
      inputBfile = ((BfileInputStream) inputStream).getBFILE();
      streamType = 0;
      debugPrinter.print("It is BfileInputStream...");
    }
    else
    {
      debugPrinter.print(inputStream.getClass().getName());
      throw new IOException("Can not read from stream other than blob and bfile");
    }

    //***** PL/SQL *****
    CallableStatement cs = null;
    try
    {
      Connection conn = DriverManager.
        getConnection("jdbc:default:connection:");
      
      // prepare call to encode
      String sql = 
        "{?=call ORDSYS.ORDImgExtCodec_Pkg.mmtk_process(?, ?, ?, ?)}";

      cs = conn.prepareCall(sql);
      cs.registerOutParameter(1, Types.INTEGER);        // RETURN

      // set command
      cs.setString(2, command);

      // set headerlessInfo
      cs.setString(3, headerlessInfo);
      
      // set input
      if (streamType == 1)
      {
        cs.setBlob(4, input);
        debugPrinter.print("length of inputLob is "+ input.length());
      }
      else
      {
        ((OracleCallableStatement) cs).setBfile(4, inputBfile);
      }

      // set output
      cs.registerOutParameter(5, Types.BLOB);
      // Parameter 5 is both bound with the caller's Blob and registered as an out parameter, so
      // the routine can hand back a locator that differs from the one passed in.
      cs.setBlob(5, output);

      debugPrinter.print("PL/SQL statement set ok");

      // execute
      cs.execute();

      int result = cs.getInt(1);
      debugPrinter.print("The result of encoding is " + result);
      if (result != 0)
      {
        throw new IOException("error in decoding");
      }

      // Later readers of the output stream get the locator read here, not the one bound before
      // execute.
      Blob encodedLocator = cs.getBlob(5);

      // WARNING WARNING WARNING: this sets a plain-old Blob object in to the
      // ExtBlobOutputStream object. So, that ExtBlobOutputStream 
      // can return a BlOB when needed. 
      ((ExtBlobOutputStream)outputStream).setBlob(encodedLocator);
      
      debugPrinter.print("The length of the encoded image is "+ 
                         encodedLocator.length());
      cs.close();
    }
    catch (SQLException e)
    {
      debugPrinter.print(e);
      // Processing failures use IMG_PROC_FAILURE; getProperties uses INPUT_READ_FAILURE.
      throw new RuntimeImgException(ImgException.IMG_PROC_FAILURE, e);
    }
    finally
    {
      if (cs != null)
        try { cs.close(); } catch (SQLException e) { debugPrinter.print(e); }
    }
    // end of PL/SQL block
  }
}
