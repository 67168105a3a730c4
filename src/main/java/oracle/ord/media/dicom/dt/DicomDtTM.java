package oracle.ord.media.dicom.dt;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import oracle.ord.media.dicom.engine.DicomException;
import oracle.ord.media.dicom.io.DicomDataStream;

/**
 * DicomDtTM is Dicom datatype TiMe (TM).  This class reads a time string 
 * and parses it to a Date object.  It works for the three formats:
 * <ul>
 * <li>HHMMSS.FFF-- hour, minute, seconds, and second fragments </li>
 * <li>HHMMSS	-- hour, minute, seconds</li>
 * <li>HHMM	-- hour and minutes</li>
 * </ul>
 * <p>Alternate formats include:
 * <ul>
 * <li>HH:MM:SS	-- hour, minute and seconds, colon seperated</li>
 * <li>HH:MM	-- hour and minutes, colon seperated</li>
 * <li>HH	--  hours</li>
 * </ul>
 *<p>Examples include:
 * <ul>
 * <li>090000.654	= 9:00:00.654AM</li>
 * <li>175306.000       = 5:53:06.000PM</li>
 * <li>010000 or 01:00  = 1:00:00AM</li>
 * <li>230000 or 23:00  = 11:00:00PM</li>
 * <li>000000 or 00:00  = midnight</li>
 * </ul>
 */

public class DicomDtTM extends DicomDtSimple {

  // The subseconds (fractions of a second).  
  double fsec_ = 0.0;

  /**
   * Allocates a new instance of DicomDtTM
   */
  public DicomDtTM() 
  {
  }
  
/**
 * Allocates a new instance of DicomDtTM with the internal object
*/
  public DicomDtTM(Object obj)
  {
    super(obj);
  }

  /**
   * @return DICOM data type name - "TiMe"
   */
  public String getDtName()
  {
    return new String("TiMe");
  }
  
 /**
   * @return DICOM type ID - 17
   */
  public int getDtID()
  {
    return DicomDtDef.DICOM_DT_TM;
  }
 
  /**
   * @return DICOM type Value Representation (VR) - "TM"
   */
  public String getVR()
  {
    return new String("TM");
  }
  
   /**
   * @return DICOM data type tag used by interface XMLified DICOM meta-objects - "TM"
   */
  public String getDtTag()
  {
    return new String("TM");
  }
 

   /**
   * Reads from Dicom Input Stream the values in Little Endian and according to
   * Implicit VR. The value is suppose to be in the format HHmmss.SSSSSS.
   * If the value is not in the correct format, an exception is thrown. 
   */
   public void readILE(DicomDataStream strm, long len) throws DicomDtException
   {
     value_ = null;
     fsec_ = 0.0;
     // A TM value longer than 16 bytes is rejected before any read.
     if (len >16)
       throw new DicomDtException("TiME string length greater than 16 bytes");
     try
     {
       String s = strm.readString((int) len).trim();
       // a value of spaces only is empty
       if (s.length() == 0) return;
       // The part before the dot is parsed as the time; the dot and what follows become fsec_.
       int i=s.indexOf('.');
       int slen = s.length();
       if (i<0) 
         i = slen;
       String s1 = s.substring(0,i);
       try
       {
	   // The pattern is chosen from the length of the whole trimmed string, fraction included: 2
	   // gives HH, 4 gives HHmm, any other length gives HHmmss.
	   String fmt = new String("HHmmss");
	   if (slen==2)
	       fmt = new String("HH");
	   if (slen==4)
	       fmt = new String("HHmm");
	   // The Date carries only the time of day, on 1970-01-01 in the JVM default time zone.
	   value_ = new SimpleDateFormat(fmt).parse(s1);
       }
       catch (ParseException ex1)
       {
         // The colon forms are tried only after the compact form fails: a length of 5 gives HH:mm,
         // any other length gives HH:mm:ss.
         try
	 {
           String fmt = new String("HH:mm:ss");
	       if (slen==5)
		   fmt = new String("HH:mm");
	       value_ = new SimpleDateFormat(fmt).parse(s1);
         }
         catch(ParseException ex2)
         {
           throw new DicomDtException("parsing date string failed + <"+s+">", ex2, DicomException.DICOM_EXCEPTION_PARSE_ERR);
         }
       }
       // For "090000.654", i is 6 and ".654" parses to 0.654. Without a dot, fsec_ stays 0.
       if (i< slen)
         fsec_ = Double.parseDouble(s.substring(i));
     }
     catch(IOException ex)
     {
       throw new DicomDtException("read datatype TM failed with IOException", ex);
     }
     catch(NumberFormatException ex)
     {
       // A malformed fraction is reported with the same parse error code as a malformed time.
       throw new DicomDtException("Passing error, incorrect subsecond string for TM datatype", ex, DicomException.DICOM_EXCEPTION_PARSE_ERR);
     }
   }
 
  /**
   * @return fractional second 
   */
  public double getFracSec()
  {
    // Holds the part after the dot as a fraction of a second, e.g. ".654" becomes 0.654.
    return fsec_;
  }
  
  /**
   * @return -1 as it is not fixed length datatype
   */ 
  public int getLength()
  {
    return -1;
  }


  /**
   * Gets the reader friendly string of the simple data type, usually called 
   * when printing out the values or summary of the datatype.  
   * @return "" if value_ == null
   * @throws DicomDtException is thrown if there is a problem. 
   */
  public String toXmlString() throws DicomDtException
  {
    if (value_ ==null)
      return new String("");
    Date dt = (Date) value_;
    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
    // The fraction is shown in whole milliseconds with three digits: 0.654 gives "09:00:00.654",
    // 0.05 gives "09:00:00.050". Anything under 1 ms adds no suffix.
    int msec = (int) (1000*fsec_);
    if (msec>0)
      return sdf.format(dt)+"."+String.valueOf(1000+msec).substring(1);
    else
      return sdf.format(dt);
  }

  /**
   * @return value_ converted to a string depending on the datatype class.
   */
  public String toString()
  {
    if (value_ ==null)
      return null;
    try
    {
      // Uses the same HH:mm:ss form as the XML output.
      return toXmlString();
    }
    catch(DicomDtException ex)
    {
      return new String("");
    }
  }
 
}
