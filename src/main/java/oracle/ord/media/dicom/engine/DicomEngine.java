/*
 * Extracts DICOM metadata as XML for callers. The BLOB and BFILE entry points stream the source
 * into DicomMetadataReader and fill an empty DICOM_IMAGE document with it. They return that
 * document as an XMLType and report failure by an int code plus a stack-trace string, both written
 * to element 0 of caller-supplied arrays. The SeekableStream entry point instead returns a DOM
 * Document and throws DicomException. All three accept only the "imageGeneral" option.
 */
package oracle.ord.media.dicom.engine;

import com.sun.media.jai.codec.SeekableStream;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import oracle.ord.media.img.DebugPrinter;
import oracle.ord.media.io.SeekableInputStream;
import oracle.ord.media.jai.io.BfileInputStream;
import oracle.ord.media.jai.io.BlobInputStream;
import oracle.ord.media.jai.io.SeekableInputStreamAdapter;
import oracle.sql.BFILE;
import oracle.sql.BLOB;
import oracle.sql.OPAQUE;
import oracle.xdb.XMLType;
import oracle.xdb.dom.XDBDocument;

import org.w3c.dom.Document;

public class DicomEngine
{
    //private
    private static final String EMPTY_DICOM_XML = 
        "<?xml version = '1.0' encoding = 'UTF-8'?>" +
        "<DICOM_IMAGE xmlns=\"http://xmlns.oracle.com/ord/meta/dicomImage\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">" +
        "</DICOM_IMAGE>";

    /**
     * Any Throwable, Errors included, is logged and turned into a null return, so callers check
     * for null instead of catching.
     */
    public static final DicomImageMetadataReader  createImageMetadataReader(SeekableInputStream in)
    {
        DicomMetadataReader dicom = null;
        try
        {
            dicom = new DicomMetadataReader(in);
            dicom.parseDicomObj();
        }
        catch(Throwable e)
        {
            DebugPrinter.staticDebugPrint("Error parsing dicom!");
            DebugPrinter.staticDebugPrint(e);
            dicom = null;
        }
        return dicom;
    }

    /**
     * result[0] receives the XMLType, or null on failure, and a_strErrStack[0] is written only on
     * failure: an empty string for an unsupported option, a stack trace otherwise. Returns 0 on
     * success, 1000 for an unsupported option, or the code chosen by getErrorCode.
     */
    public static final int getDicomMetadata(String opt, BLOB src, OPAQUE result[], String a_strErrStack[])
    {
        if(!isOptionSupported(opt))
        {
            a_strErrStack[0] = new String("");
            result[0] = null;
            return DicomException.DICOM_EXCEPTION_UNSURPPORTED_OPT;
        }

        BlobInputStream bis = null;
        try
        {
            // XMLType.createXML needs this connection; obtaining it inside the try sends a
            // SQLException down the same error path as a parse failure.
            Connection conn = connect();

            bis = new BlobInputStream(src);
            DicomMetadataReader reader = new DicomMetadataReader(bis);
            reader.parseDicomObj();

            XDBDocument doc = new XDBDocument(getEmptyDicomXml());
            reader.convertToXml(doc);
            result[0] = XMLType.createXML(conn, doc);

            bis.close();

            return DicomException.DICOM_EXCEPTION_NONE;
        }
        catch(Throwable e)
        {
            result[0] = null;

            // The exception may have been thrown before the close above, so closing is tried again
            // here; a failure while closing is ignored so the original error's code and trace are
            // reported.
            try
            {
                if (bis != null) bis.close();
            }
            catch(Throwable ign) 
            {
            }

            return runErrorHandle(e, a_strErrStack);
        }
	}

    /**
     * Same flow as the BLOB overload, reading the source through a BfileInputStream.
     */
    public static final int getDicomMetadata(String opt, BFILE src, OPAQUE result[], String a_strErrStack[])
    {
        if(!isOptionSupported(opt))
        {
            a_strErrStack[0] = new String("");
            result[0] = null;
            return DicomException.DICOM_EXCEPTION_UNSURPPORTED_OPT;
        }

        BfileInputStream bis = null;
        try
        {
            Connection conn = connect();

            bis = new BfileInputStream(src);
            DicomMetadataReader reader = new DicomMetadataReader(bis);
            reader.parseDicomObj();

            XDBDocument doc = new XDBDocument(getEmptyDicomXml());

            reader.convertToXml(doc);
            result[0] = XMLType.createXML(conn, doc);

            bis.close();

            return DicomException.DICOM_EXCEPTION_NONE;
        }
        catch(Throwable e)
        {
            result[0] = null;

            try
            {
                if (bis != null) bis.close();
            }
            catch(Throwable ign) 
            {
            }

            return runErrorHandle(e, a_strErrStack);
        }
	}

	/**
	 * The option and null checks sit outside the try so their codes, 1000 and 1007, reach the
	 * caller unchanged; anything thrown while parsing or converting, even a DicomException with
	 * its own code, is rethrown with code 599 and only its message kept.
	 */
	public static Document getDicomMetadataMethod(String option, SeekableStream in)
						throws DicomException
	{
		if(!isOptionSupported(option))
            throw new DicomException("Unsupported option", DicomException.DICOM_EXCEPTION_UNSURPPORTED_OPT);

        if (in == null)
            throw new DicomException("Null SeakableStream", DicomException.DICOM_EXCEPTION_NULL_SOURCE);

		try
		{
			DicomMetadataReader reader = new DicomMetadataReader(SeekableInputStreamAdapter.getSeekableInputStream(in));
	        reader.parseDicomObj();
            // This overload of convertToXml returns its own Document rather than filling the
            // template used by the BLOB and BFILE methods.
            return reader.convertToXml();
		}
		catch(Throwable e)
		{
            throw new DicomException(e.getMessage(), DicomException.DICOM_EXCEPTION_INTERNAL);
		}
    }

	//private
	private static boolean isOptionSupported(String opt)
    {	
        // The only option supported at this moment
		return (opt != null && opt.equals("imageGeneral"));
	}

    private static Connection connect()
                                throws SQLException
    {
        // kprb is the Oracle server-side internal driver URL, giving the connection of the
        // database session the code runs in.
        return DriverManager.getConnection("jdbc:oracle:kprb:");
    }

    private static int runErrorHandle(Throwable e, String a_strErrStack[])
    {
    	int err_code;
    	err_code = getErrorCode(e); 	
    	a_strErrStack[0] = getStackTrace(e);
    	return err_code;
    }
    
    /**
     * Only a DicomException that does not wrap a RuntimeException keeps its own code; everything
     * else maps to 599. For example, code 1006 wrapping an IOException gives 1006, the same code
     * wrapping a NullPointerException gives 599, and code 2500 gives 599 through the cap in
     * DicomException.getErrorCode.
     */
    private static int getErrorCode(Throwable e)
    {
    	if (e instanceof RuntimeException)
    	{
    		return DicomException.DICOM_EXCEPTION_INTERNAL;
    	}
    	else if (e instanceof DicomException)
    	{
    		DicomException de = (DicomException) e;
    		Exception ex = de.getException();
    		if(ex instanceof RuntimeException)
    		{
    			return DicomException.DICOM_EXCEPTION_INTERNAL;
    		}
    		else
    		{
    			return de.getErrorCode();
    		}
    	}
    	else
    	{
    		return DicomException.DICOM_EXCEPTION_INTERNAL;
    	}
    }
    
    private static String getStackTrace(Throwable e)
    {
    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
    	PrintWriter pw = new PrintWriter(bos);
    	e.printStackTrace(pw);
    	// PrintWriter buffers through its own internal writer, so without this flush the byte
    	// stream could still be empty when read.
    	pw.flush();
    	return bos.toString();
    }
    
    private static String getEmptyDicomXml()
    {
        return new String(EMPTY_DICOM_XML);
    }
}
