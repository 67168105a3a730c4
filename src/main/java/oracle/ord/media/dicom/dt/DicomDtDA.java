package oracle.ord.media.dicom.dt;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import oracle.ord.media.dicom.engine.DicomException;
import oracle.ord.media.dicom.io.DicomDataStream;

/**
 * DA data structure
 */
public class DicomDtDA extends DicomDtSimple {

  public DicomDtDA() {
  }

  public DicomDtDA(Object value) {
    super(value);
    // value should be a Date object
  }

  public String getDtName() {
    return new String("DAte");
  }  
  public int getDtID() {
    return DicomDtDef.DICOM_DT_DA;
  }  
  public String getVR() {
    return new String("DA");
  } 
  public String getDtTag() {
    return new String("DA");
  } 
  /**
   * Accepts at most 10 bytes. After trimming, an 8-byte value is parsed as yyyyMMdd and any other
   * length as yyyy.MM.dd. value_ stays null if parsing fails or the value is empty.
   */
  public void readILE(DicomDataStream stream, long len) 
    throws DicomDtException { 
    
    value_ = null;
    if(len > 10) {
       throw new DicomDtException("DATE string length greater than 10 bytes");
    }
    else {
        try {
          // The int cast cannot overflow, since len is at most 10 here.
          String temp_str = stream.readString((int)len).trim();
          // a value of spaces only is empty
          if(temp_str.length() == 0) return;
          try {         
            // parse temp_str (saved as yyyymmdd or yyyy.mm.dd) as a Date object
            if(temp_str.length() == 8)
               value_ = new SimpleDateFormat("yyyyMMdd").parse(temp_str);
            else
               value_ = new SimpleDateFormat("yyyy.MM.dd").parse(temp_str);
          } catch (ParseException e) {
            throw new DicomDtException("Parsing date string failed" + " + <" 
              + temp_str + ">", e, DicomException.DICOM_EXCEPTION_PARSE_ERR);
          } 
        }
        catch (IOException e) {
          throw new DicomDtException("Read DA datatype failed with IOException", e);
        }
    }
    return;
  }
  public int getLength() {
    return  -1;
  }
  /**
   * Returns an empty string when unset, otherwise the date as yyyy-MM-dd.
   */
  public String toXmlString() throws DicomDtException {
    if(value_ == null)
      return new String("");
    Date tempdate = (Date)value_;
    SimpleDateFormat formatdate = new SimpleDateFormat("yyyy-MM-dd");
    return formatdate.format(tempdate);
  }
   /**
    * Returns null when unset, unlike toXmlString.
    */
   public String toString() {
    if(value_ == null) return null;
    try {
      return toXmlString();
    }   
    catch (DicomDtException e) {
      return new String("");
    } 
  }
}
