package oracle.ord.media.dicom.dt;

import oracle.ord.media.dicom.io.DicomDataStream;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * DicomDt is the interface for a basic DICOM data type.
 */
public interface DicomDt {

  // the following group of methods check information about this data type

  /**
   * Gets the name of this datatype
   */
  public String getDtName();

  /**
   * Gets the DICOM ID of this datatype. This ID is for internal implementation use only
   */
  public int getDtID();

  /** 
   * Gets the DICOM VR definition for this datatype
   */
  public String getVR();

  /**
   * Gets the data type tag used in the XML format definition.
   * The definition of this tag is <code> 
   * &lt; xs:simpleType name=&quot;CTX&quot;&gt;&lt; xs:restriction base=&quot;xs:token&quot;&gt;
   *&lt; xs:enumeration value=&quot;AE&quot;/&gt;</code><br>
   * <code>&lt; xs:enumeration value=&quot;CS&quot;/&gt;</code><br>
   * <code>&lt; xs:enumeration value=&quot;DA&quot;/&gt;</code><br>
   * <code>&lt; xs:enumeration value=&quot;DS&quot;/&gt;</code><br>
   * <code>&lt; xs:enumeration value=&quot;DT&quot;/&gt;</code><br>
   * <code>&lt; xs:enumeration value=&quot;FD&quot;/&gt;</code><br>
   * <code>&lt; xs:enumeration value=&quot;FL&quot;/&gt;</code><br>
   * <code>&lt; xs:enumeration value=&quot;IS&quot;/&gt;</code><br>
   * <code>&lt; xs:enumeration value=&quot;LO&quot;/&gt;</code><br>
   * <code>&lt; xs:enumeration value=&quot;LT&quot;/&gt;</code><br>
   * <code>&lt; xs:enumeration value=&quot;PN&quot;/&gt;</code><br>
   * <code>&lt; xs:enumeration value=&quot;SH&quot;/&gt;</code><br>
   * <code>&lt; xs:enumeration value=&quot;SQ&quot;/&gt;</code><br>
   * <code>&lt; xs:enumeration value=&quot;SS&quot;/&gt;</code><br>
   * <code>&lt; xs:enumeration value=&quot;ST&quot;/&gt;</code><br>
   * <code>&lt; xs:enumeration value=&quot;TM&quot;/&gt;</code><br>
   * <code>&lt; xs:enumeration value=&quot;UI&quot;/&gt;</code><br>
   * <code>&lt; xs:enumeration value=&quot;US&quot;/&gt;</code><br>
   * <code>&lt; xs:enumeration value=&quot;OD&quot;/&gt;</code><br>
   * <code>&lt; xs:enumeration value=&quot;OF&quot;/&gt;</code><br>
   * <code>&lt; xs:enumeration value=&quot;OB&quot;/&gt;</code><br>
   * <code>&lt; xs:enumeration value=&quot;OW&quot;/&gt;</code><br>
   * <code>&lt; xs:enumeration value=&quot;OT&quot;/&gt;</code><br>
   * <code>&lt; xs:enumeration value=&quot;OD&quot;/&gt;</code><br>
   * <code>&lt; xs:enumeration value=&quot;UT&quot;/&gt;</code><br>
   * <code>&lt; xs:enumeration value=&quot;AT&quot;/&gt;</code><br> and<br>
   * <code>&lt; /xs:restriction&gt; &lt; /xs:simpleType&gt;</code><br>
   *
   * Note the following special tags are used in the translated format
   * <ul>
   * <li> SEQ_ITEM. This tag is the tag of a sequence item
   * <li> PER_FRAME. This tag denotes a per-frame attribute sequences
   * <li> SHARED_FUNCTIONAL. This tag denotes a shared attribute sequences
   * <li> MF_OFFSET. This tag is for multiframe offset table sequence
   * <li> MF_EBCDIC. This tag is the tag of a stand-alone MF_EBCDIC element (not a sequence).
   * </ul>
   * The special tag CODE_SQ is used by the code sequence datatype
   */
  public String getDtTag();

 // the following group of methods read RAW data bitstream into this datatype
  /**
   * Reads bitstream with explicit VR big endian byte ordering.
   */
  public void readEBE(DicomDataStream stream, long length) 
    throws DicomDtException;
  /**
   * Reads bitstream with implicit VR big endian byte ordering.
   */
  public void readIBE(DicomDataStream stream, long length) 
    throws DicomDtException;   
  /**
   * Reads bitstream with explicit VR little endian byte ordering
   */
  public void readELE(DicomDataStream stream, long length) 
    throws DicomDtException;
  /**
   * Reads bitstream with implicit VR little endian byte ordering
   */
  public void readILE(DicomDataStream stream, long length) 
    throws DicomDtException;
  
 /**
  * Gets value of this data type.
  */

  public Object getValue();
    
  /**
   * Gets value of this data type in cases of multi-valued data type.
   */
  public Object getValue(int i);

  /**
   * Returns string length.
   */
  public int getLength();

  // the following group of methods convert the data type value into a different format
  
  /**
   * Returns XML string of data type value.
   */

  public String toXmlString() 
    throws DicomDtException;

  /**
   * Returns XML string of data type value of a vector datatype in a multi-valued case.
   */  

  public String toXmlString(int i) 
    throws DicomDtException;

  /** 
   * Adds XML representation of this datatype object into the document doc.
   * @param Document doc: the XML document which this object or attribute will be added to.
   * @param Node current_node: the current node in the doc where the child should be added.
   * @param int index: this parameter is only valid if this datatype is a multi-valued 
   * inner datatype (for example, a value in a VM multiplicity DS datatype).
   */
  public void addToXmlDoc(Document doc, Node current_node, 
    int index) throws DicomDtException;

  /**
   * Gets number of entry for multi-valued datatype, returns 0 for empty list
   */
  public int getNumEntry();  
}
