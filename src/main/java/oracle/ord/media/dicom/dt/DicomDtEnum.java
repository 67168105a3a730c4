/*
 * Holds the element-number half of a tag as an Integer read from a 2-byte field, and prints it as
 * a four-digit hex string such as "0x0010". readILE is the only reader. The little-endian orders
 * call it directly, and the big-endian ones swap the two bytes afterwards. value_ stays null until
 * a read succeeds.
 */
package oracle.ord.media.dicom.dt;

import java.io.IOException;

import oracle.ord.media.dicom.io.DicomDataStream;

/**
 * Internal representation for 
 * Element number in a tag.
 */

public 
class DicomDtEnum extends DicomDtSimple {


  public DicomDtEnum ()
  {
  }

  public DicomDtEnum(Object value)
  {
    super(value);
  }

  public
  String getDtName()
   {
    return (new String("Element Number"));
   }

  public String getVR() 
  {
    return (new String(""));
  }

  public String getDtTag()
  {
    return  (new String("ELEMENT_NUMBER"));
  }

  public 
  int getDtID()
  {
    return DicomDtDef.DICOM_DT_ENUM;
  }

  public 
  void readILE(DicomDataStream ds, long length)
      throws DicomDtException
    {
    int i;

    // The length is checked before value_ is cleared, so a wrong length leaves any earlier value
    // in place.
    if (length != 2)
      throw new DicomDtException("Incorrect length for enum datatype");

    value_ = null;
    try {
      i = ds.readUnsignedShortLE();
      value_ = new Integer(i);
    } catch (IOException e)  {
      throw new DicomDtException("read enum datatype failed "+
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
    // The unsigned short sits in the low 16 bits; reversing all four bytes moves it, swapped, to
    // the top, and the shift brings it back down. For example, 0x1000 reverses to 0x00100000 and
    // shifts to 0x0010.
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
      return  2;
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

    // The padding covers hex lengths 1 to 4, which spans every value readILE can produce (0 to
    // 0xFFFF). For example, 0 becomes "0x0000" and 26 becomes "0x001a", in lowercase as
    // toHexString gives it.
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
