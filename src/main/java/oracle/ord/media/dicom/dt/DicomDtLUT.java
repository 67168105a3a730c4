/*
 * Reads a palette lookup table whose size and bit depth come from the red, green and blue
 * descriptors stored on the DicomDataStream, so those must be set before readILE runs. The three
 * descriptors must agree field for field. The first field gives how many entries to read, and the
 * third chooses between keeping the larger byte of each 2-byte slot and reading one 16-bit
 * little-endian value per entry. Problems are printed to the stream's message writer and raised as
 * DicomDtException, and big-endian reads are refused.
 */
package oracle.ord.media.dicom.dt;

import java.io.IOException;
import java.io.PrintWriter;

import oracle.ord.media.dicom.engine.DicomException;
import oracle.ord.media.dicom.io.DicomDataStream;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**  
 *  Internal representation for the DICOM
 *  Look up table datatype. The number of entries in the 
 *  table is determined by the descriptor that comes with
 *  it. This descriptor must be a LUD datatype, and specifies
 *  the number of palette color lookuptable entries, the first
 *  mapped value, and the bit depth of the table (bit depth = 8 or 16).
 * 
 *  This class assumes that there will be no lut data without a 
 *  palette color descriptor (LUD) in front of it.
 */

public 
class DicomDtLUT implements DicomDt {

  /**
   * One int per table slot, sized from the attribute length; null until a read gets past the size
   * checks.
   */
  int value_ [] ;
  
  public DicomDtLUT() 
  {
    value_ = null;
  }

  public String getDtName()
   {
    return (new String("color LookUp table"));
   }

  //
  // uses US DatType ID...
  //
  public int getDtID()
  {
    return DicomDtDef.DICOM_DT_US;
  }

  public String getVR() 
  {
    return (new String("LUT"));
  }

  public String getDtTag()
  {
    return  (new String("LUT"));
  }

  public 
  void readIBE(DicomDataStream ds, long length)
    throws DicomDtException
  {

    value_ =null;
    throw new DicomDtException("read IBE unsupported for LUT datatype");
  }

  public 
  void readEBE(DicomDataStream ds, long length)
    throws DicomDtException
  {
    value_ = null;
    throw new DicomDtException("read EBE unsupported for LUT datatype");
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
    // The message writer is fetched first because each error and warning below is printed and
    // flushed to it before the exception or the truncation.
    PrintWriter ps = ds.getMessageStream();
    if (length < 2){
        throw new DicomDtException("Incorrect length specified for "+
                    "LUT datatype");
    }

    value_ = null;

    // Each entry takes 2 bytes, so a 512-byte attribute gives 256 slots; with an odd length, the
    // last byte is left out of the count.
    int num_entry = (int)length/2;
    if (num_entry >65536) {
        throw new DicomDtException("Lookup table too large, greater"+
                   " than 65536");
    }
   
    value_ = new int[num_entry];

    int [] red_lud = ds.getRedLUD();
    int [] green_lud = ds.getGreenLUD();
    int [] blue_lud = ds.getBlueLUD();

    // The descriptors are read from the stream, not from this object, so this check is the only
    // guard against a table that arrives before its descriptors.
    if (red_lud == null || blue_lud == null || green_lud == null) 
    {
       ps.println(" ####ERROR###: palette descriptor has"+
            " not been set");
       ps.flush();
       throw new DicomDtException("Runtime err, palette descriptor has"+
            " not been set",DicomException.DICOM_EXCEPTION_PARSE_ERR);
    }
    
    // All three colors must share the same count, first mapped value and bit depth; any difference
    // is a parse error.
    if (red_lud[0] == green_lud[0] && blue_lud[0] == green_lud[0] &&
          red_lud[1] == green_lud[1] && blue_lud[1] == green_lud[1] &&
          red_lud[2] == green_lud[2] && blue_lud[2] == green_lud[2]) 
    {
          //do nothing...
    }  else  {
        ps.println(" ####ERROR####: mismatching color palette "+
                        "descriptor");
        ps.flush();
        throw new DicomDtException("Runtime err, mismatching color palette " +
                                    "descriptor",
                                     DicomException.DICOM_EXCEPTION_PARSE_ERR);
    }

    // For example, a 512-byte attribute with a descriptor count of 200 warns and reads 200
    // entries, leaving slots 200 to 255 at 0, while a count of 300 throws.
    int num_pal_entry = red_lud[0];
    if ( num_pal_entry > num_entry) 
    {
        throw new DicomDtException("Runtime err, more palette"+
                                      " entries in the descriptor than in the table", 
                                      DicomException.DICOM_EXCEPTION_PARSE_ERR);
    }
    else if ( num_pal_entry < num_entry)
    {
        ps.println(" #####WARNING####: more palette entries in the"+
                   " table than in the descriptor");
        ps.flush();
        num_entry= num_pal_entry;
    }

    // The third descriptor field selects the depth, and only 8 and 16 are accepted.
    int bd = red_lud[2];

     if (bd !=8 && bd != 16) {
        ps.println(" ####ERROR####: incorrect palette bit depth");
        ps.flush();
        throw new DicomDtException("File parsing error: incorrect palette bit depth", 
                                      DicomException.DICOM_EXCEPTION_PARSE_ERR);
    }
    try {
        if (bd == 8)  {
            for (int idx = 0; idx < num_entry; idx++) 
            {
                // At depth 8, each entry still occupies 2 bytes and the larger of the two is kept,
                // so bytes 0x00 and 0x7F give 127.
                value_[idx] = ds.readUnsignedByte();
                int x = ds.readUnsignedByte();
                if (x> value_[idx]) value_[idx] = x;
            }
        }
        else {

            for (int idx = 0; idx < num_entry; idx++) 
                value_[idx] = ds.readUnsignedShortLE();
        }

        ps.flush();
    } catch (IOException e)  {
      throw new DicomDtException("read LUT datatype failed "+
                                          "with IOException", e);
    }
  }

  public int getLength() 
  {
     return -1;
  }

  public Object getValue() 
  {
      return value_;
  }

  public Object getValue(int entry_no) 
  {
   if (entry_no >=0 && entry_no < value_.length)
      return new Integer(value_[entry_no]);
   else 
      return null;
  }

  public String toString() 
  {
    if (value_ == null) return null;

    // Every value is followed by a comma, so a table holding 1 and 2 prints as "1,2,".
    String s = "";
    for (int idx  = 0; idx < value_.length; idx++) {
       s = s+value_[idx]+",";
    }
    return s;
  }

 public String toXmlString()
    throws DicomDtException 
  {
    if (value_ == null) return new String("");

    // Only the first table value is written for the whole table; toXmlString(int) reaches the
    // others.
    return (""+value_[0]);
  }

  public String toXmlString(int i)
    throws DicomDtException 
  {
    if (value_ == null) return new String("");
    if (i<value_.length && i>=0)
      return (""+value_[i]);
    else 
      throw new DicomDtException("Incorrect entry number for LUT datatype");
        
  }

  /**
   * Reports one entry for a loaded table, whatever its size.
   */
  public int getNumEntry()
  {
    if (value_ != null) return 1;
    else return 0;
  }
  /**
   * Appends the text of slot i as a child of f; an index outside the table throws from
   * toXmlString(i) before anything is appended.
   */
  public void addToXmlDoc(Document parentDoc,Node f, int i)
       throws DicomDtException {
       
      f.appendChild(parentDoc.createTextNode(toXmlString(i)));

   }
}
