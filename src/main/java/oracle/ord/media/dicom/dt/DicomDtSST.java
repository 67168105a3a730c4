package oracle.ord.media.dicom.dt;

import java.io.IOException;

import oracle.ord.media.dicom.io.DicomDataStream;

/**
 * DicomDtSST stands for Simple Dicom STring type. 
 * It is similar to DicomDtSTR in that it can be a multi-valued type, 
 * with entries separated by the backslash character.  
 * The string is fetched from input stream at once.
 */
public class DicomDtSST extends DicomDtSimple 
{
  /**
   * Holds the entries after a backslash split; only the first num_entry_ slots are in use. It
   * starts with 5 slots and doubles when full.
   */
  protected String[] values_ ;
  protected int num_entry_;
  /**
   * 0 means toXmlString never truncates; a positive value caps each returned string at that many
   * characters.
   */
  protected int default_len_ = 0;
  /**
   * When false, readILE keeps the whole trimmed string as one scalar value and never splits it.
   */
  protected boolean split_string_ = true;

  /**
   * Allocates a new instance of DicomDtSST
   */
  public DicomDtSST() 
  {
    num_entry_ = 0;
    values_ = new String[5] ;
  }
  
  /**
   * Allocates a new instance of DicomDtSST with the internal object
   */
  public DicomDtSST(Object obj) 
  {
    super(obj);
    num_entry_ = 0;
    values_ = new String[5] ;
  }

  /**
   * @return DICOM data type name - "Simple STring"
   */
  public String getDtName()
  {
    return new String("Simple STring");
  }
  
  /**
   * @return DICOM type ID - 16
   */
  public int getDtID()
  {
    return DicomDtDef.DICOM_DT_SST;
  }

  /**
   * @return DICOM type Value Representation (VR) - "SST"
   */
  public String getVR()
  {
    return new String("SST");
  }
  
   /**
   * @return DICOM data type tag used by interface XMLified DICOM meta-objects - "SST"
   */
  public String getDtTag()
  {
    return new String("SST");
  }
  

  /**
   * Reads the data from the dicom input stream, and 
   * store the value into the internal object DicomDtSST.value_. 
   */
  public void readILE(DicomDataStream strm, long len) throws DicomDtException
  {
    value_ = null;
    num_entry_ = 0;
    is_scalar_ = true;
    // Lengths above 65535 are rejected before the cast to int, so the cast cannot overflow.
    if (len > 0xffff)
      throw new DicomDtException("Attribute length too large");
    try
    {
      // trim() drops leading and trailing spaces and control characters, such as padding, before
      // splitting.
      String s = strm.readString((int) len).trim();
      if (split_string_)
        splitString( s );
      else
        value_ = s;
    }
    catch (IOException ex)
    {
      throw new DicomDtException("read SST datatype failed with IOException", ex);
    }
  }
  
  /**
   * @return -1 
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
   * is equivalent to toString() for DicomDtSST class. The string is 
   * truncated if the length is greater than the maximum VR length.
   * @exception DicomDtException
   */

  public String toXmlString() throws DicomDtException
  {
    if (value_==null)
      return new String("");
    String s = (String)value_;
    // Only value_ is cut here; for a vector this is the first entry. Example: with default_len_
    // 16, a 20-character value keeps its first 16 characters.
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
   * is equivalent to toString() for DicomDtSST class. The string is 
   * truncated if the length is greater than the maximum VR length
   * @param index 
   * @exception DicomDtException is thrown if index is out of bound. 
   */

  public String toXmlString(int index) throws DicomDtException
  {
    // A scalar has only index 0. Any other index throws instead of returning null.
    if (is_scalar_)
    {
      if (index ==0)
        return toXmlString();
      throw new DicomDtException("index out of bound for scalar datatype SST");
    }
    if (index >= num_entry_ || index < 0)
      throw new DicomDtException("Index out of bound for  vector datatype SST ");
    
    if (values_[index]==null)
      return new String("");
    String s = values_[index];
    // Each entry is truncated on its own, using the same rule as the no-argument form.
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
    // A value with no backslash stays scalar and fills value_ only.
    int pos = tmp.indexOf("\\");
    if (pos < 0)
    {
      value_ = str;
      return;
    }
    // Each pass moves the text before the next backslash into values_. For "A\B\C" the loop stores
    // A and B, and C is stored after it; "A\\C" gives A, an empty entry and C.
    while ( pos >= 0)
    {
      is_scalar_ = false;
      // Entries are trimmed here, unlike DicomDtSTR, which keeps inner spaces around separators.
      values_[num_entry_++]=tmp.substring(0, pos).trim();
      tmp = tmp.substring(pos+1);
      pos = tmp.indexOf("\\");
      int sz = values_.length;
      // Grows as soon as the last slot is filled, so the next write always has room; 5 slots
      // become 10, then 20.
      if (num_entry_ == sz )
      {
        String [] s = new String[ 2*sz];
        for( int i=0; i< sz; i++)
          s[i] = values_[i] ;
        values_ = s ;
      }
    }
 
    // The text after the last backslash is the final entry, trimmed like the others.
    values_[num_entry_++] = tmp.trim() ;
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
