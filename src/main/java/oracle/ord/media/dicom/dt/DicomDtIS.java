/*
 * Reads a DICOM integer-string value: text of one or more decimal integers separated by
 * backslashes. A single integer is kept as a scalar in value_. Several integers fill values_ and
 * num_entry_, with value_ set to the first, and is_scalar_ decides which of the two getNumEntry,
 * getValue, toString and toXmlString(int) consult. readILE resets the count, enforces the
 * per-value length cap and hands any non-empty text to splitString.
 */
package oracle.ord.media.dicom.dt;

import java.io.IOException;

import oracle.ord.media.dicom.engine.DicomException;
import oracle.ord.media.dicom.io.DicomDataStream;

/**  
* Internal representation for 
*  integer-string (IS) datatype 
*/

public
class DicomDtIS extends DicomDtSimple
{

  /**
   * Growable storage for multiple entries, starting at 5 slots and doubling when full; only the
   * first num_entry_ slots are meaningful, and a null slot marks an empty entry.
   */
  private Integer values_ [] ;
  private int num_entry_;
  private int default_len_;

  public DicomDtIS(){
    default_len_ = 0;
    num_entry_ = 0;
    values_ = new Integer[5];
  }

  public DicomDtIS(Object value) 
  {
    super(value);
    values_ = new Integer[5];
  }

  public 
  String getDtName()
   {
    return (new String("Intger String"));
   }

  public 
  int getDtID()
  {
    return DicomDtDef.DICOM_DT_IS;
  }

  public
  String getVR()
   {
    return (new String("IS"));
   }

  public 
  String getDtTag()
  {
    return (new String("IS"));
  }

  // read from datastream, little endian
  public  
  void  readILE(DicomDataStream ds, long length) 
    throws DicomDtException
  {

    value_ = null;
    // Resetting the count makes a second read replace the first read's entries rather than append
    // to them.
    num_entry_ = 0;

    try {

      String str = ds.readString((int)length);
      // Trimming removes padding spaces before the checks. Under the cap, "123\456" passes, while
      // any run of 13 characters without a backslash, spaces included, throws. That exception is
      // not one of the caught types, so it leaves the method as it is.
      str = str.trim();
    
      // The 12-byte cap applies to each backslash-separated value.
      if (str.matches(".*[^\\\\]{13}.*"))
        throw new DicomDtException("Integer String "+
                "length greater than 12 bytes");
      // A value of spaces only is empty. A non-numeric entry makes Integer.valueOf throw
      // NumberFormatException, which is reported below as a parse error; an empty entry is null.
      if (str.length() > 0)
        splitString(str);

    } catch (IOException ie)  {
      throw new DicomDtException("read IS datatype failed "+
                                          "with IOException", ie);
    } catch (NumberFormatException ne) {
        throw new DicomDtException("read IS datatype failed "+
                                          "with NumberFormatException", ne,
                                          DicomException.DICOM_EXCEPTION_PARSE_ERR);
    }
  }

  public int getLength() 
  {
      return -1;
  }

  /**
   * A scalar reports 1 only when it holds a value; a vector reports its count even when some
   * entries are null.
   */
  public int getNumEntry()
  {
    if (is_scalar_) 
    {
        if (value_ == null) return 0;
        else  return 1;
    } else {
        return num_entry_;
    }
  }

  /**
   * An out-of-range index gives null rather than an exception, and an empty entry also gives null,
   * so the two cases cannot be told apart here.
   */
  public Object getValue(int entry_no) 
  {
    if (is_scalar_) 
    {
        if (entry_no == 0) 
            return value_;
        else 
            return null;
    } else  {
        if (entry_no >= 0 
            && entry_no < num_entry_) 

          return values_[entry_no];
        else 
          return null;
    }
  }

  /**
   * Vector entries are joined with their indexes and no separator, so entries 7 and empty print as
   * "0: <7>1: <null>".
   */
  public String toString() 
  {
    if (is_scalar_) {
      if (value_ == null) return null;
      else return value_.toString();
    } else {

      if (num_entry_ < 1) return null;
      else  {
        String s  = new String("");
        for (int i = 0; i< num_entry_; i++) 
           s = s+i+": <" +values_[i] +">";

        return s;
      }
    }
  }

  /**
   * Unlike getValue, a bad index throws here, and an empty entry becomes an empty string.
   */
  public String toXmlString(int entry_no)
    throws DicomDtException 
  {
    if (is_scalar_) {
      if (entry_no == 0) return toXmlString();
      else 
          throw new DicomDtException(
              "index out of bound for scalar datatype IS");
    } else {
      if (entry_no >= num_entry_ || entry_no < 0) 
        throw new DicomDtException("Index out of bound for "+
                 " vector datatype IS " );
      else { 
        if (values_[entry_no] == null) 
            return new String("");
        else  return values_[entry_no].toString();
      }
    }
  }

  // values are separated by a backslash
  private void splitString(String s) 
  {
    String s1;
    int idx = s.indexOf("\\");
    // With no backslash the whole trimmed text must parse as one integer, so "42" gives a scalar
    // 42.
    if (idx < 0)  {

      value_ = Integer.valueOf(s);
      is_scalar_ = true;

    } else {
      // "1\\\\3" gives 1, an empty entry (null) and 3.
      while(idx >= 0)  {

        // Each entry is trimmed before parsing, so " 5 \6" yields 5 and 6.
        s1 = s.substring(0, idx).trim();
        values_[num_entry_++]=s1.length() == 0 ? null : Integer.valueOf(s1);
        s = s.substring(idx+1);
        idx = s.indexOf("\\");

        // allocate more space for array if needed
        int old_len = values_.length;
        // Growing right after each store keeps at least one free slot, so the next store never
        // overflows, including the final one after the loop. With "1\2\3\4\5", the fifth store
        // fills all 5 slots and the array doubles to 10.
        if (num_entry_ == old_len) {

          int new_len = 2 * old_len;
          Integer new_values[] = new Integer[new_len];

          for (int i = 0; i < old_len; i++)
            new_values[i] = values_[i]; 
          values_ = new_values;
        }
      }

      // the stuff after last delimiter.
      values_[num_entry_++] = s.trim().length() == 0 ? null : Integer.valueOf(s.trim());

      // allocate more space for array if needed
      int old_len = values_.length;
      if (num_entry_ == old_len) 
      {
        int new_len = 2 * old_len;
        Integer new_values[] = new Integer[new_len];

        for (int i = 0; i < old_len; i++)
          new_values[i] = values_[i]; 
        values_ = new_values;
      }

      is_scalar_ = false;

      // value_ mirrors the first entry so that code reading only the scalar value still sees it;
      // it is null when the first entry is empty.
      value_ = values_[0];
    }
  }
}
