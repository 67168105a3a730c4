/*
 * Parses a DICOM date-time text value into a java.util.Date held in value_, with the fraction of a
 * second kept separately in fsec_. It renders the value back as an ISO-style "yyyy-MM-ddTHH:mm:ss"
 * string with optional milliseconds. readILE fills both fields and must run before getFracSec or
 * toXmlString return anything but the defaults. toString goes through toXmlString, and the
 * remaining methods report the DT name, ID, VR and tag.
 */
package oracle.ord.media.dicom.dt;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import oracle.ord.media.dicom.engine.DicomException;
import oracle.ord.media.dicom.io.DicomDataStream;

/**  
* Internal representation for 
* Date/Time datatype 
*/

public
class DicomDtDT extends DicomDtSimple
{
  /**
   * Fraction of a second split off the text value, 0.0 when there is none; it is kept apart
   * because the Date pattern stops at whole seconds.
   */
  double   fsec_;

  public DicomDtDT ()
  {  
      fsec_ = 0.0;
  }
  public DicomDtDT(Object value) 
  {
    super(value);

    fsec_ = 0.0;
  }

  public
  String getDtName()
   {
    return (new String("DateTime"));
   }

  public 
  int getDtID()
  {
    return DicomDtDef.DICOM_DT_DT;
  }

  public
  String getVR()
   {
    return (new String("DT"));
   }

  public 
  String getDtTag()
  {
    return (new String("DT"));
  }

  // read from datastream, little endian
  // byte string for Date/Time is a maxum 
  // of 26 bytes
  public  
  void  readILE(DicomDataStream ds, long length) 
    throws DicomDtException
  {
   
    // Both fields are cleared before anything is read, so an empty value or a failed parse leaves
    // nothing from an earlier read.
    value_ = null;
    fsec_ = 0.0;

    if (length > 26)
      throw new DicomDtException("DateTime "+
         "string length greater than 26 bytes");

    try {

      String str = ds.readString((int)length);
      str = str.trim();
      // a value of spaces only is empty
      if (str.length() == 0) return;

      // simply truncate anything after a '.' 

      int dot = str.indexOf('.');
      int totallen = str.length();
      String str1 = str;
      String str2 = null;
      if (dot>0) 
      {
          str1 = str.substring(0,dot);
      }
 
      // append the timezone that starts with a '+' or '-'

      int plus = str.indexOf('+');
      // A '+' is searched for first; only when there is none is the first '-' taken as the start
      // of the offset.
      if (plus<0)  plus =  str.indexOf('-');
      if (plus>0 && plus >dot) 
      {
          str1 = str1+str.substring(plus,totallen);
      }

      // Without an offset the 14-digit pattern is used, and plus is moved to the end so the
      // fraction substring below runs to the end of the text. With an offset, the Z pattern reads
      // it in a form such as "+0100".
      if (plus<0) 
      {
        value_ = new SimpleDateFormat("yyyyMMddHHmmss").parse(str1);
        plus = totallen;
      }  
      else
        value_ = new SimpleDateFormat("yyyyMMddHHmmssZ").parse(str1);

      if (dot > 0 ) str2= str.substring(dot,plus);

      // The fraction keeps its leading dot, so ".25" parses to 0.25; text such as ".2x" raises
      // NumberFormatException, which is reported as a parse error.
      if (str2 !=null) fsec_ = Double.parseDouble(str2);
      
    } catch (ParseException pe)   {
        throw new DicomDtException("Parsing date string failed "+
                                      "for DT datatype", pe, 
	                              DicomException.DICOM_EXCEPTION_PARSE_ERR);
    } catch (IOException ie)  {
        throw new DicomDtException("read DT datatype failed "+
                                          "with IOException", ie);
    } catch (NumberFormatException ne) {
        throw new DicomDtException("Parsing error, incorrect subsecond "+
                                      "format for DT datatype", ne,
                                     DicomException.DICOM_EXCEPTION_PARSE_ERR);
    }
  }

  public double getFracSec() 
  {
    return fsec_;
  }


  public int getLength() 
  {
      return -1;
  }

  public String toString() 
  {
      // A value that was never read gives null, while a formatting failure gives an empty string.
      if (value_ == null) return null;
    
      try  {
          return toXmlString();
      } catch (DicomDtException e) 
      {
          return new String("");
      }
  }

  public String toXmlString()
    throws DicomDtException 
  {

    if (value_ == null) return new String("");

    // readILE only ever stores a Date here, but the Object constructor accepts anything, and any
    // other type fails this cast with ClassCastException.
    Date d = (Date)value_; 
    SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd");
    SimpleDateFormat format2 = new SimpleDateFormat("HH:mm:ss");

    // Fraction converted to whole milliseconds (0.25 gives 250), written with three digits (0.05
    // gives ".050"). Anything under 1 ms gives 0, and then no fraction is written.
    int i = (int) (1000.0*fsec_);
    if (i>0) 
    {
      return (format1.format(d) +"T"
                +format2.format(d)
                +"."+String.valueOf(1000+i).substring(1));
    } else  {
      return (format1.format(d) +"T"
                +format2.format(d));
    }
  }

}
