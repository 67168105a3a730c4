package oracle.ord.media.dicom.dt;

import oracle.ord.media.dicom.io.DicomDataStream;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * DicomDtSimple is a class with private data and methods for readings, writing,
 * accessing fields of simple DICOM datatypes. 
 * A simple datatype has a fixed size of bytes save into the data. 
 * However, if the datatype is a multi-valued type, the object is 
 * reconstructed as an array of simple data types, using all the necessary 
 * methods declared in this class.
 */
public class DicomDtSimple implements DicomDt
{
  /**
   * Java Object class holding the internal value. 
   */
  protected Object value_ ;
  
  /**
   * Denotes whether the datatype holds a single value. 
   */
  protected boolean is_scalar_;
  
  /**
   * Allocates a new instance of DicomDtSimple
   */
  public DicomDtSimple()
  {
    // A new object is empty and scalar until a read stores a value.
    value_ = null;
    is_scalar_ = true ;
  }
  
  /**
   * Allocates a new instance of DicomDtSimple
   */
  public DicomDtSimple(Object obj)
  {
    // Stores obj as given; readers and toXmlString cast it to the type they expect.
    value_ = obj;
    is_scalar_ = true ;
  }
  
  /**
   * Gets DICOM data type name for certain data types.
   * @return null
   */
  public String getDtName()
  {
    return null;
  }
  
  /**
   * Gets the unique type identifier for certain datatypes.  This ID can be
   * used to identify the Dicom datatype objects constructed, as well as
   * getting information about the encoding.
   * @return 0
   */
  public int getDtID()
  {
    return DicomDtDef.DICOM_DT_UNKNOWN;
  }
 
  /**
   * Gets DICOM data type tag, used by interface XMLified DICOM meta-objects.
   * @return null
   */
  public String getDtTag()
  {
    return null;
  }
 
  /**
   * Gets Value Representation (VR) of the DICOM data type.
   * @return null
   */
  public String getVR()
  {
    return null;
  }
 
  /**
   * Reads from Dicom Input Stream the valued in Big Endian and according to
   * Implicit VR. 
   * @exception DicomDtException is not supported for simple datatype.
   */
  public void readIBE( DicomDataStream strm, long len) throws DicomDtException
  {
    // value_ is cleared before throwing so that a rejected read leaves no earlier value behind.
    value_ = null;
    throw new DicomDtException("Not support reading IBE for this data type");

  }
 
  /**
   * Reads from Dicom Input Stream the valued in Big Endian and according to
   * Explicit VR. 
   * @exception DicomDtException is not supported for simple datatype.
   */
  public void readEBE( DicomDataStream strm, long len) throws DicomDtException
  {
    // value_ is cleared before throwing so that a rejected read leaves no earlier value behind.
    value_ = null;
    throw new DicomDtException("Not support reading EBE for this data type");
  }
  
  /**
   * Reads from Dicom Input Stream the valued in Little Endian and according to
   * Implicit VR. 
   * @exception DicomDtException is not supported for simple datatype.
   */
  public void readILE( DicomDataStream strm, long len) throws DicomDtException
  {
    // Subclasses override this method. Without an override every little-endian read ends here with
    // an exception.
    value_ = null;
    throw new DicomDtException("Not support reading ILE for this data type");
  }
  
  /**
   * Reads from Dicom Input Stream the valued in Little Endian and according to
   * Explicit VR. 
   * @exception DicomDtException is not supported for simple datatype.
   */
  public void readELE( DicomDataStream strm, long len) throws DicomDtException
  {
    // Explicit little-endian values are decoded the same way as implicit ones, so overriding
    // readILE also covers this path.
    readILE(strm, len);
  }
  
  /**
   * @return 0
   */      
  public int getLength()
  {
    // Subclasses return their fixed byte width, such as 2 or 4, or -1 when the width varies.
    return 0;
  }
  
  /**
   * @return Object saved into the DicomDtSimple internal object.
   */
  public Object getValue() 
  {
    return value_ ;
  }
  
  /**
   * @return Object saved into the DicomDtSimple internal object if ind is 0,
   * null otherwise.
   */
  public Object getValue(int ind) 
  {
    // The base type holds one value, so only index 0 returns it.
    if ( ind==0 )
      return getValue();
    else
      return null;
  }
  
  /**
   * Write the data to an XML document. Called when writing the meta data
   * to a XML document. The string representation of the entry at index
   * is appended as a text node to the parent node.
   */
  public void addToXmlDoc( Document doc, Node parent, int index) 
    throws DicomDtException
  {
    // Goes through toXmlString(index), so subclass indexing and truncation apply. If that throws,
    // nothing is appended to parent.
    parent.appendChild( doc.createTextNode( toXmlString( index)) );
  }
  
  /**
   * @return null if there is no value, or value_.toString().
   */
  public String toString()
  {
    if (value_ ==null)
      return null;
    return value_.toString();
  }
 
  /**
   * Gets the reader friendly string of the simple data type, usually called 
   * when printing out the values or summary of the datatype.  
   * @return "" if value_ == null
   * @throws DicomDtException is thrown if there is a problem. 
   */
  public String toXmlString() throws DicomDtException
  {
    if (value_ ==null)
      return new String("");
    return value_.toString();
  }
 
  /**
   * Gets the reader friendly string of the simple data type, usually called 
   * when printing out the values or summary of the datatype.  
   * @return "" if value_ == null
   * @throws DicomDtException is thrown if ind is not 0. 
   */
  public String toXmlString(int ind) throws DicomDtException
  {
    // Index 0 always works. Other indices throw here, and multi-valued subclasses must override
    // this method.
    if ( ind==0 )
      return toXmlString();
    else if (is_scalar_)
      throw new DicomDtException("Index out of bound for scalar datatype");
    else
      throw new DicomDtException("Multivalued datatype has not overwritten toXmlString(int) method");
  }
  
  /**
   * @return false if value_ is null, otherwise value_.equals(obj)
   */
  public boolean equals(Object obj)
  {
    // An empty value never equals anything, not even another empty object.
    if (value_ == null)
      return false;
    // obj is compared directly with the stored value, such as a String or Short; a DicomDtSimple
    // passed here is not unwrapped.
    return value_.equals(obj);
  }
  
  /**
   * @return number of entries in the datatype. It is 0 if there is no value. 
   */
  
  public int getNumEntry()
  {
    // Counts at most one entry. Split string types override this to report num_entry_.
    if (value_ == null ) 
      return 0;
    return 1;
  }
    
}
