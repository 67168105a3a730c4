/*
 * Parses a DS value read in implicit VR little endian form into Double numbers, keeping a single
 * number in the inherited value_ field and backslash-separated numbers in values_ with a count.
 * readILE reads and trims the text, checks the 16-character limit per value, then lets splitString
 * set is_scalar_ and fill the storage. Each accessor branches on is_scalar_ to choose value_ or
 * values_, and for a vector value_ also holds the first number.
 */
package oracle.ord.media.dicom.dt;

import java.io.IOException;

import oracle.ord.media.dicom.engine.DicomException;
import oracle.ord.media.dicom.io.DicomDataStream;

/**
 * DS data structure
 */
public class DicomDtDS extends DicomDtSimple {

  /**
   * Growable vector storage: only the first num_entry_ slots are meaningful, and a later read
   * reuses the array without clearing it.
   */
  private Double values_[];
  private int num_entry_;
  private int default_len_;

  public DicomDtDS() {
    default_len_ = 0;
    num_entry_ = 0;
    values_ = new Double[5];
  }

  public DicomDtDS(Object value) {
    super(value);
    values_ = new Double[5];
  }

  public String getDtName() {
    return new String("Decimal String");
  }  
  public int getDtID() {
    return DicomDtDef.DICOM_DT_DS;
  }  
  public String getVR() {
    return new String("DS");
  } 
  public String getDtTag() {
    return new String("DS");
  } 
  /**
   * Accepts at most 16 bytes for each value. A value without a backslash becomes a scalar Double.
   * With backslashes it becomes a vector: "1.5\2\3" gives 1.5, 2.0 and 3.0 with num_entry_ 3.
   */
  public void readILE(DicomDataStream stream, long len)
    throws DicomDtException {

    // Resetting before parsing means a failed read leaves no value from an earlier call, and a
    // vector refill starts at slot 0.
    value_ = null;
    num_entry_ = 0;
    try { 
      String temp_str = stream.readString((int)len);
      temp_str = temp_str.trim();
      // The 16-byte cap applies to each backslash-separated value.
      if(temp_str.matches(".*[^\\\\]{17}.*")) {
        // Trimming removes only outer spaces, so "1.0\12345678901234567" fails here: its second
        // value has 17 characters.
        throw new DicomDtException("Decimal String length greater than 16 bytes");
      }
      splitString(temp_str);
    }
    catch (IOException e)  {
      throw new DicomDtException("parsing DS datatype failed" + " with IOException", e);
    }
    catch (NumberFormatException e) {
      // Raised by splitString, for example when an all-space value trims to "", which no Double
      // accepts.
      throw new DicomDtException("Parsing error, incorrect double string for DS datatype", e,
        DicomException.DICOM_EXCEPTION_PARSE_ERR);
    }

    return;
  }
  public int getLength() {
    return -1;
  }
  public Object getValue() {
    if(is_scalar_) {
      return value_;
    }
    // For a vector this is the first number, the same object as value_.
    return values_[0];
  }
  /**
   * Out-of-range indexes return null rather than throwing.
   */
  public Object getValue(int i) {
    if(is_scalar_) {
      if(i==0) 
        return value_;
    }
    else 
      if(i>=0 && i<num_entry_)
        return values_[i];
    return null;
  }
  /**
   * A scalar gives 0 or 1 depending on whether value_ is null; a vector gives the parsed count.
   */
  public int getNumEntry() {
    if(is_scalar_) {
      if (value_ == null) {
        return 0;
      }
      else {
        return 1;
      }
    }
    return num_entry_;
  }
  public String toString() {

    if(is_scalar_) {
      if(value_ == null) {
        return null;
      }
      else
        return value_.toString();
      }
      else {
        if(num_entry_ < 1) {
          return null;
        }
        String ret_str = new String("");
        // Vector text is index-prefixed, e.g. "0: <1.5>1: <2.0>".
        for(int i=0; i<num_entry_; i++)
          ret_str += i + ": <" + values_[i] + ">";
        return ret_str;
      }
  }
  /**
  * Returns the string form of the value at index; a scalar only allows index 0.
  */
  public String toXmlString(int index) throws DicomDtException {
    
    if(is_scalar_) {
      if(index == 0) {
        return toXmlString();
      }
      throw new DicomDtException("index out of bound for scalar datatype DS");
    }
    if( (index >= num_entry_) || (index < 0) )
      throw new DicomDtException("Index out of bound for "
        + " vector datatype DS ");   
    if(values_[index] == null)
      return new String("");
    return values_[index].toString();
   }
  
  /**
   * Each pass peels off the text before the next backslash. A backslash at position 0 ends the
   * loop early, so the remainder still holds a backslash and its parse throws
   * NumberFormatException.
   */
  private void splitString(String str) {
        int delim_pos, alloc_len;

        delim_pos = str.indexOf("\\");
        if(delim_pos < 0) {
          value_ = new Double(str.trim());
          is_scalar_ = true;
          return;
        }
        while(delim_pos > 0) {
            String temp = str.substring(0, delim_pos);
            
            values_[num_entry_++] = new Double(temp.trim());
            str = str.substring(delim_pos+1);
            
            delim_pos = str.indexOf("\\");
            alloc_len = values_.length;
            // Doubling when full keeps values_[num_entry_] writable: the fifth value in a 5-slot
            // array grows it to 10.
            if(num_entry_ == alloc_len) {
              alloc_len *= 2;
              Double temp_buf[] = new Double[alloc_len];
              for(int i=0; i<(alloc_len/2); i++)
                temp_buf[i] = values_[i];
              values_ = temp_buf;
            }
          } 
        // The text after the last backslash is the final value and may trigger the same growth.
        values_[num_entry_++] = new Double(str.trim());
        alloc_len = values_.length;
        if(num_entry_ == alloc_len) {
          alloc_len *= 2;
          Double temp_buf[] = new Double[alloc_len];
          for(int i=0; i<(alloc_len/2); i++) {
            temp_buf[i] = values_[i];
          }
        values_ = temp_buf;
        }   
        is_scalar_ = false;
        value_ = values_[0];
  }
}
