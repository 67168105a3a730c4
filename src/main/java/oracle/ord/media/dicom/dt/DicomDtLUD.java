/*
 * Holds a three-number lookup-table descriptor read as 16-bit little-endian values: the LUT reader
 * uses the first as an entry count and the third as a bit depth. Only little-endian reads are
 * supported, and the big-endian readers clear the value and throw. Accessors expose the numbers as
 * the raw array, as single Integers or as strings, and give empty or null results before a read.
 */
package oracle.ord.media.dicom.dt;

import java.io.IOException;

import oracle.ord.media.dicom.io.DicomDataStream;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**  
 *  Internal representation for the DICOM
 *  LUT Descriptor datatype (LUD)
 */

public 
class DicomDtLUD implements DicomDt {

  /**
   * Null until a read or the three-argument constructor sets it; once set, it always has exactly
   * three entries.
   */
  int value_ [] ;
  
  public DicomDtLUD(int i1, int i2, int i3) 
  {
    value_ = new int[3];
    value_[0]=i1;
    value_[1]=i2;
    value_[2]=i3;
  }

  public DicomDtLUD() 
  {
    value_=null;
    
  }

  public String getDtName()
   {
    return (new String("color LookUp table Descriptor"));
   }

  public int getDtID()
  {
    return DicomDtDef.DICOM_DT_LUD;
  }

  public String getVR() 
  {
    return (new String("LUD"));
  }

  public String getDtTag()
  {
    return  (new String("LUD"));
  }

  public 
  void readIBE(DicomDataStream ds, long length)
    throws DicomDtException
  {

    value_ =null;
    throw new DicomDtException("read IBE unsupported for LUD datatype");
  }

  public 
  void readEBE(DicomDataStream ds, long length)
    throws DicomDtException
  {
    value_ = null;
    throw new DicomDtException("read EBE unsupported for LUD datatype");
  }

  public 
  void readELE(DicomDataStream ds, long length)
      throws DicomDtException
    {
    readILE(ds, length);
  }


  public 
  void readILE(DicomDataStream ds, long length)
      throws DicomDtException
    {
    // At least 6 bytes are needed for the three 2-byte values, and the check runs before value_ is
    // cleared.
    if (length < 6) 
      throw new DicomDtException("Incorrect attribute length "+
                                         "for LUD datatype");

    value_ = null;
    try {

      value_ = new int[3];

      value_[0] = ds.readUnsignedShortLE();
      // The middle value is read as signed, so bytes 0xFF 0xFF give -1 here but 65535 in the other
      // two positions.
      value_[1] = ds.readShortLE();
      value_[2] = ds.readUnsignedShortLE();

    } catch (IOException e)  {
      throw new DicomDtException("read LUD datatype failed "+
                                          "with IOException", e);
    }
  }

  public int getLength() 
  {
     return 6; 
  }

  /**
   * Only the first three entries of values are compared, so a longer array can still match, while
   * a shorter one never does.
   */
  public boolean equals(int[] values) 
  {
    if (value_ == null)
      return false;

    if (values.length < 3)
      return false;

    return (value_[0] == values[0] && 
            value_[1] == values[1] && 
            value_[2] == values[2]);
  }
  
  public Object getValue() 
  {
      return value_;
  }

  public Object getValue(int entry_no) 
  {
   if (entry_no >=0 && entry_no <3)
      return new Integer(value_[entry_no]);
   else 
      return null;
  }

  public String toXmlString() 
    throws DicomDtException 
  {

    if (value_ == null) return new String("");
    // Only the first number is written for the whole value; toXmlString(int) gives the other two.
    return (""+ value_[0]);
   
  }

  public String toXmlString(int i)
    throws DicomDtException 
  {
    if (value_ == null) return new String("");

    if (i<=2 && i>=0)
        return (""+ value_[i]);
    else 
        throw new DicomDtException("Incorrect index for LUD datatype");
  }
  
  public void addToXmlDoc(Document parentDoc,Node f, int i)
      throws DicomDtException {
     
     f.appendChild(parentDoc.createTextNode(toXmlString(i))); 

  }

  public String toString() 
  {
    if (value_ == null) return null;

    // All three numbers are joined by commas, for example "256,0,16".
    return ""+value_[0]+","+value_[1]+","+value_[2];

  }

   public int getNumEntry()
   {
    if (value_ != null)  return 3;
    else return 0;
   }
}
