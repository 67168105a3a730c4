/*
 * Holds the group-number half of a tag as an Integer taken from exactly two bytes, and prints it
 * as "0x" followed by four hex digits. readILE does the actual read. The explicit little-endian
 * order reuses it unchanged, and both big-endian orders reverse its two bytes afterwards. Before
 * any read the value is null, so toString gives null and toXmlString gives an empty string.
 */
package oracle.ord.media.dicom.dt;

import java.io.IOException;

import oracle.ord.media.dicom.io.DicomDataStream;

/**
 * Internal representation for 
 * Group number in an element tag.
 */

public 
class DicomDtGnum extends DicomDtSimple
{ 
  public DicomDtGnum ()
  {
    
  }

  public DicomDtGnum(Object value) 
  {
    super(value);
  }

  public
  String getDtName()
   {
    return (new String("Group Number"));
   }

  public 
  int getDtID()
  {
   return DicomDtDef.DICOM_DT_GNUM;
  }

  public String getVR()
  {
    return (new String(""));
  }

  public String getDtTag()
  {
    return (new String("GROUP_NUMBER"));
  }

  // read from datastream, little endian
  // For Group Number, Length must be 2 
  public  
  void  readILE(DicomDataStream ds, long length)
      throws DicomDtException
    {
    int i;
    // A length other than 2 is rejected before value_ is touched, so the earlier value survives
    // the exception.
    if (length != 2)
      throw new DicomDtException("incorrect length for Gnum datatype");
    
    value_ = null;
    try {
      i = ds.readUnsignedShortLE();
      value_ = new Integer(i);
      return;
    } catch (IOException e)  {

      throw new DicomDtException("read Gnum datatype failed "+
                                          "with IOException", e);
    }
  }


  /**
   * Both little-endian orders read through readILE; the big-endian ones swap its two bytes.
   */
  public 
  void readELE(DicomDataStream ds, long length)
    throws DicomDtException
  {
    readILE(ds, length);
  }

  public 
  void readEBE(DicomDataStream ds, long length)
    throws DicomDtException
  {
    readILE(ds, length);
    // The reversal plus the unsigned shift swaps the two bytes of the 16-bit value, so 0x0800 read
    // little-endian becomes 0x0008.
    value_ = new Integer(Integer.reverseBytes(((Integer) value_).intValue()) >>> 16);
  }


  public 
  void readIBE(DicomDataStream ds, long length)
    throws DicomDtException
  {
    readEBE(ds, length);
  }

  public int getLength()
  {
     return 2;
  }

  public String toString() 
  {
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

    // Values from readILE never exceed four hex digits, so one of the four branches always
    // applies; for example, 8 gives "0x0008" and 0x7fe0 gives "0x7fe0".
    String hex =  Integer.toHexString((Integer) value_);
    int i = hex.length();
    if (i == 1)
      hex = new String("0x000"+hex);
    if (i == 2)
      hex = new String("0x00"+hex);
    if (i == 3)
      hex = new String("0x0"+hex);
    if (i == 4)
      hex = new String("0x"+hex);

    return hex;
  }
}
