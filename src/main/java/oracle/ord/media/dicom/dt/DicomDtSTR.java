package oracle.ord.media.dicom.dt;

import java.io.IOException;

import oracle.ord.media.dicom.io.DicomDataStream;

/**
 * DicomDtSTR is DICOM string type. It can be a multi-valued type, with entries 
 * separated by the backslash character. 
 */
public class DicomDtSTR extends DicomDtSimple 
{
  protected String[] values_ ;
  protected int num_entry_;
  protected int default_len_;
  protected boolean split_string_;

  /**
   * Allocates a new instance of DicomDtSTR
   */
  public DicomDtSTR() 
  {
    // Only this constructor sets the split flag. Subclasses such as DicomDtSH set default_len_
    // after it runs.
    default_len_ = 0;
    split_string_ = true;
    num_entry_ = 0;
    values_ = new String[5] ;
  }
  
  /**
   * Allocates a new instance of DicomDtSTR with the internal object
   */
  public DicomDtSTR(Object obj)
  {
    super(obj);
    values_ = new String[5] ;
  }
  
  /**
   * @return DICOM data type name - "Dicom String"
   */
  public String getDtName()
  {
    return new String("Dicom String");
  }

  /**
   * @return DICOM type ID - 15
   */
  public int getDtID()
  {
    return DicomDtDef.DICOM_DT_STR;
  }
  
  /**
   * @return DICOM type Value Representation (VR) - "STR"
   */
  public String getVR()
  {
    return new String("STR");
  }

  /**
   * @return DICOM data type tag used by interface XMLified DICOM meta-objects - "STR"
   */
  public String getDtTag()
  {
    return new String("STR");
  }
  
   
  /**
   * Reads the data from the dicom input stream, and 
   * store the value into the internal object DicomDtSTR.value_. 
   */
  public void readILE( DicomDataStream strm, long len) throws DicomDtException
  {
    value_ = null;
    num_entry_ = 0;
    is_scalar_ = true;
    // Lengths above 65535 are rejected before the cast to int, so the cast cannot overflow.
    if (len > 0xffff)
      throw new DicomDtException("String length too large");
    try
    {
      // Unlike DicomDtSST, the bytes are decoded through the stream's character set. The value is
      // always split on backslashes.
      String s = strm.readStringCharset((int) len).trim();
      splitString( s );
    }
    catch( IOException ex)
    {
      throw new DicomDtException("read STR datatype failed with IOException", ex);
    }
  }
  
  /**
   * @return -1 always
   */
  public int getLength()
  {
    return -1;
  }
  
  /**
   * @return Object saved into the internal object as a string. 
   * if the type is parsed into an multiple entries, those entries are
   * drawn and returned as string for each entries.
   */
  public String toString() 
  {
    // A vector prints as indexed entries, e.g. "A\B" gives "0: <A>1: <B>".
    if (is_scalar_)
    {
      if (value_==null)
        return null;
      return value_.toString();
    }
    if (num_entry_ <1)
      return null;
    String s = new String("");
    for (int i= 0; i 
	< num_entry_ ; i++)
      {
	s = s+i+": <"+values_[i]+">";
      }
    return s;
  }
  
  /**
   * @return Object saved into the DicomDtSimple internal object. This method
   * is equivalent to toString() for DicomDtSTR class. The string is 
   * truncated if the length is greater than the maximum VR length
   * @exception DicomDtException
   */
  public String toXmlString() throws DicomDtException
  {
    if (value_==null)
      return new String("");
    String s = (String)value_;
    // Only value_ is cut here; for a vector this is the first entry. Example: DicomDtSH with 16
    // turns a 20-character value into its first 16.
    if (default_len_ >0 )
      {
	if (s.length() > default_len_)
	  {
	    s= s.substring(0, default_len_);
	  }
      }
    return s;
  }
  
  /**
   * @return Object saved into the DicomDtSimple internal object. This method
   * is equivalent to toString() for DicomDtSTR class. The string is 
   * truncated if the length is greater than the maximum VR length
   * @param index is the index of the string array. 
   * @exception DicomDtException is thrown if index is out of bound. 
   */
  public String toXmlString(int index) throws DicomDtException
  {
    // A scalar has only index 0. Any other index throws instead of returning null.
    if (is_scalar_)
    {
      if (index ==0)
        return toXmlString();
      throw new DicomDtException("index out of bound for scalar datatype STR");
    }
    if (index >= num_entry_ || index < 0)
      throw new DicomDtException("Index out of bound for  vector datatype STR ");
        
    if (values_[index]==null)
      return new String("");
    String s = values_[index];
    // Each entry is truncated on its own, using the same default_len_ rule.
    if (default_len_ > 0 && s.length() > default_len_)
      {
	s= s.substring(0, default_len_);
      } 	    
    return s;
  }
    
  /**
   * @return number of entries in the datatype. It is 0 if there is no value. 
   */
  public int getNumEntry()
  {
    if (is_scalar_)
    {
      if (value_==null)
        return 0;
      return 1;
    }
    return num_entry_;
  }
  
  /**
   * @return Object saved into the DicomDtSimple internal object. If there 
   * are multiple values, values_[ind] is returned.  
   */
  public Object getValue(int ind) 
  {
    // A scalar answers only index 0, a vector only 0 to num_entry_-1; everything else returns
    // null.
    if (is_scalar_)
    {
      if (ind == 0)
        return value_ ;
    }
    else if (ind >=0 && ind < num_entry_)
      return (values_[ind]);
    return null;
  }
  
  
  /**
   * private help function. Parses the string into multiple entries and save
   * the entries into the internal string array.
   */
  private void splitString( String str)
  {
    String tmp = str;
    int pos = tmp.indexOf("\\");
    // A value with no backslash stays scalar and fills value_ only.
    if (pos < 0)
      {
        value_ = str;
        return;
      }
    // For "A\B\C" the loop stores A and B, and C is stored after it; "A\\C" gives A, an empty
    // entry and C. Entries keep their inner spaces.
    while ( pos >= 0)
      {
        values_[num_entry_++]=tmp.substring(0, pos);
        tmp = tmp.substring(pos+1);
        pos = tmp.indexOf("\\");
        int sz = values_.length;
        // Grows right after the last slot is filled, so the next write always has room; 5 becomes
        // 10.
        if (num_entry_ == sz )
	  {
	    String [] s = new String[ 2*sz];
	    for( int i=0; i< sz; i++)
	      s[i] = values_[i] ;
	    values_ = s ;
	  }
      }

    values_[num_entry_++] = tmp ;
    int sz = values_.length;
    if (num_entry_ == sz )
    {
      String [] s = new String[ 2*sz];
      for( int i=0; i< sz; i++)
        s[i] = values_[i] ;
      values_ = s ;
    }
    is_scalar_ = false;
    // value_ mirrors the first entry, so getValue() and toXmlString() still return something for a
    // vector.
    value_ = values_[0] ;
  }  

}
