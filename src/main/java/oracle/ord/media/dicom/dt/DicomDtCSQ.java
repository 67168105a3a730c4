/*
 * Parses a coded sequence element into four parallel string arrays, each slot holding the code
 * value, scheme, meaning and version taken from one sequence item. Only the little-endian reads
 * work: readELE and readILE reset the arrays through init and hand off to readCSQ, which walks the
 * items of a defined- or undefined-length sequence and calls readItem for each. readItem scans the
 * elements inside one item, stores the four code tags into slot num_entry_, passes two anatomic
 * region attributes to the stream, skips the rest and re-enters readCSQ for nested
 * undefined-length sequences. The output methods then render the filled slots as text, an XML
 * string or DOM elements.
 */
package oracle.ord.media.dicom.dt;

import java.io.IOException;
import java.io.PrintWriter;

import oracle.ord.media.dicom.attr.DicomAttr;
import oracle.ord.media.dicom.attr.DicomAttrDef;
import oracle.ord.media.dicom.attr.DicomAttrValue;
import oracle.ord.media.dicom.engine.DicomException;
import oracle.ord.media.dicom.io.DicomDataStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A special multivalued code sequence DICOM data type used to hold and detect
 * contents of only 4 tags, code value, coding scheme designator, code meaning, 
 * coding scheme version from one or more items. However, it still can read all codes
 * in. All other tags in a sequence are skipped following its tag length byte count.
 */
public class DicomDtCSQ implements DicomDt {

  /**
   * Parallel per-entry arrays: slot n holds the code value, scheme, meaning and version gathered
   * from the nth item read, and a slot whose tag never appeared stays null.
   */
  String code_val_[];
  String code_scheme_[];
  String code_meaning_[];
  String code_version_[];

  /**
   * Undefined-length marker for sequences, items and nested elements; it is held as a long because
   * the lengths it is compared with come from unsigned 32-bit reads.
   */
  final static long VARIABLE_LENGTH_INDICATOR = 0xFFFFFFFFL;

  /**
   * Count of completed items, and also the slot that readItem fills for the item in progress, so
   * it must stay below the arrays' length.
   */
  int num_entry_;

  public DicomDtCSQ() {
    init();
  }

  public String getDtName() {
    return new String("CodeSeQuence");
  }
  public int getDtID() {
    return DicomDtDef.DICOM_DT_CSQ;
  }  
  public String getVR() {
    return new String("CSQ");
  }  
  public String getDtTag() {
    return new String("CODE_SQ");
  } 
 
  public void readIBE(DicomDataStream stream, long length) 
    throws DicomDtException {
    // Clearing first leaves the object empty rather than holding codes from an earlier read when
    // the exception is thrown.
    init();
    throw new DicomDtException("Not support reading IBE for CSQ data type");
  }  
  /*
  * Reads in code sequence until the number of bytes read is equal to length
  * Need to check the tag for each item, item can be a sequence item, 
  * but contain one code only, and the only tags to be picked up are:
  * ... do this later, assume one entry per sequence item for now
  * (0008,0100) = CODE_VALUE
  * (0008,0102) = CODE_SCHEME
  * (0008,0103) = CODE_SCHEME_VERSION
  * (0008,0104) = CODE_MEANING
  */  
  public void readEBE(DicomDataStream stream, long length) 
    throws DicomDtException {
    init();
    throw new DicomDtException("Not support reading EBE for CSQ data type");
  }
  public void readELE(DicomDataStream stream, long length) 
    throws DicomDtException {
    // Each read starts from fresh arrays; the explicit flag only changes how readItem decodes each
    // element's VR and length and reads the anatomic region attributes.
    init();
    readCSQ(stream, length, true);
  }
  public void readILE(DicomDataStream stream, long length) 
    throws DicomDtException {
    init();
    readCSQ(stream, length, false);
  } 
  /**
   * Ends either at the sequence delimitation item of an undefined-length sequence or once exactly
   * length bytes have been consumed from the start position. readItem also calls this method for
   * nested undefined-length sequences, and since init is not called here, the nested items add
   * entries to the same arrays.
   */
  private void readCSQ(DicomDataStream stream, long length, boolean explicit_vr) 
   throws DicomDtException {
    
    boolean is_variable_length = false;
    if(length == VARIABLE_LENGTH_INDICATOR)
      is_variable_length = true;
      
    PrintWriter out_stream = stream.getMessageStream();
    long ptr = 0;
    try {
      long cur_ptr = 0;
      // Start position: consumption is measured from here, and the undefined-length path seeks
      // back to it when the item loop stops.
      ptr = stream.getFilePointer();
      if(is_variable_length) {
        do {
          cur_ptr = stream.getFilePointer();
          out_stream.println("search for tag (FFFE,E0DD)");
          out_stream.flush();
 
          // The delimitation tag must be followed by a zero length; any other value is a parse
          // error.
          if(stream.readTag(0xFFFE, 0xE0DD)) {
            if(stream.readTag(0, 0)) {
              out_stream.println("reach the end of a variable length attribute");
              out_stream.flush();
              return;
            }
            else {
              out_stream.println(" ####ERROR#####: sequence delimitation tag " + 
                 "followed by a non-zero length.");
              out_stream.flush();
              throw new DicomDtException("Sequence delimitation tag followed by a non-zero length",
                DicomException.DICOM_EXCEPTION_PARSE_ERR);
            }
          }            
          else {
            // Not a delimiter, so rewind to cur_ptr so that readItem finds the item tag from its
            // start.
            stream.seek(cur_ptr);
          }  
          if(!readItem(stream, explicit_vr)) {
            out_stream.println("#### WARNING #### failed to read an item in variable length code sequence, abort");
            out_stream.flush();
            break;
            }
            
        } while(true);
        
        // didn't find a seq delim, seek to the end of the seq
        stream.seek(ptr);
        // Fallback after the item loop stops: scan from the sequence start with skipSeqDelim,
        // ending the read if it reports success and raising a parse error otherwise.
        if(stream.skipSeqDelim()) {
          return;
        } else {
          throw new DicomDtException("Couldn't find sequence delimitator within a variable length code sequence",
              DicomException.DICOM_EXCEPTION_PARSE_ERR);
        }
      }
      boolean item_failed = false;
      // Example: length 40 holding two items of 20 bytes each (tag, length and a 12-byte body)
      // stops after the second item, because the pointer is then 40 bytes past ptr.
      while((stream.getFilePointer() - ptr) < length) {
        if(!readItem(stream, explicit_vr))
          item_failed = true;
      }
       
      // Consuming exactly length bytes is success; reading past it only writes a warning, unless
      // an item reported failure, in which case a parse error is thrown.
      if( (stream.getFilePointer() - ptr) == length)
        return;
      else {
        if(item_failed) {
          throw new DicomDtException("Parse error reading a code sequence",
            DicomException.DICOM_EXCEPTION_PARSE_ERR);
        }
        else {
          out_stream.println("#### WARNING #### incorrect attribute length, possible "
          + " parse error");
          out_stream.flush();
          return;
        }
      }
    } 
    catch(IOException e) {
       // IO failures from this level or from any nested item read surface here, with the cause
       // attached.
       throw new DicomDtException("Parsing code sequence datatype failed with IOException.",
         e);
     }
   }

   public int getLength() {
    return -1;
   }
   /**
    * Returns placeholder text, not the codes; toString and the XML methods give the codes.
    */
   public Object getValue() {
    return new String(" ###WARNING### code sequence datatype");
   }
   public Object getValue(int i) {
    if(i==0) return getValue();
    else return null;
   }
   /**
    * Fields print in value, scheme, meaning, version order with nulls shown as "null", e.g. one
    * entry with no version gives "0:<V,S,M,null>"; with no entries the result is null, not "".
    */
   public String toString() {
       String code_seq_str = new String("");
    if(num_entry_ == 0){
      return null;
    }
    for(int i=0; i<num_entry_; i++) {
       code_seq_str += i + ":<" + code_val_[i] + "," +
         code_scheme_[i] + "," + code_meaning_[i] + "," + code_version_[i] + ">";
      }
      return code_seq_str;
  }
  /**
   * Returns "" with no entries; otherwise the text starts with a newline, holds one CODE_SEQUENCE
   * block per entry with a 1-based ITEM_NUMBER, and ends with four spaces. Value and scheme are
   * required and their absence throws; version and meaning are written only when present, version
   * first, unlike toString.
   */
  public String toXmlString() throws DicomDtException {
      String code_seq_str = new String("");
      if(num_entry_ == 0){
        return code_seq_str;
      }
      else
        code_seq_str = "\n";
        
      for(int i=0; i<num_entry_; i++) {
        code_seq_str += "      " + "<CODE_SEQUENCE>\n";
        code_seq_str += "        " + "<ITEM_NUMBER>" + (i+1)+ "</ITEM_NUMBER>\n";
        if(code_val_[i] != null)
          code_seq_str += "        " + "<CODE_VALUE>" + code_val_[i] + 
            "</CODE_VALUE>\n";
        else
          throw new DicomDtException("XML validation failure, no code value defined");
          
        if(code_scheme_[i] != null)
          code_seq_str += "        " + "<CODING_SCHEME>"  + code_scheme_[i] + 
            "</CODING_SCHEME>\n";
        else
          throw new DicomDtException("XML validation failure, no code scheme defined");
        
        if(code_version_[i] != null)
            code_seq_str += "        " + "<CODING_SCHEME_VERSION>" + code_version_[i] + 
            "</CODING_SCHEME_VERSION>\n";  
        
        if(code_meaning_[i] != null)
          code_seq_str += "        " + "<CODING_MEANING>" + code_meaning_[i] + 
            "</CODING_MEANING>\n";  

        code_seq_str += "      " + "</CODE_SEQUENCE>\n";
        }
      code_seq_str += "    ";
      
      return code_seq_str;
  }
  // this method doesn't really suit a multi-valued datatype,
  // so only index 0 is allowed
  public String toXmlString(int i) throws DicomDtException {     
    if(i==0) return toXmlString();
    else throw 
      new DicomDtException("Wrong code path, multivalued datatype" +
         " not allowed for CSQ");
  }
/**
 * Adds root code sequence start tag <CODE_SEQUENCE>, and child tags for each code, 
 * concatenated an item number begins at 1
 */
  public void addToXmlDoc(Document doc, Node current_node, 
    int index) throws DicomDtException {   
    
    // index is ignored. Each entry's element is attached to current_node once it is complete, so
    // an exception for a missing value or scheme leaves the elements of the earlier entries
    // already in the document.
    if(num_entry_ == 0){
      return;
    }
    for(int i=0; i<num_entry_; i++) {
        Element ele_item = 
          doc.createElement("CODE_SEQUENCE");
        Element ele_item_num = 
          doc.createElement("ITEM_NUMBER");
        ele_item_num.appendChild(doc.createTextNode(Integer.toString(i+1)));
        ele_item.appendChild(ele_item_num);
        if(code_val_[i] != null) {
          Element ele_code_val = 
            doc.createElement("CODE_VALUE");
          ele_code_val.appendChild(doc.createTextNode(code_val_[i]));
          ele_item.appendChild(ele_code_val);
        }
        else
          throw new DicomDtException("XML validation failure, no code value defined");
          
        if(code_scheme_[i] != null) {
          Element ele_code_scheme =
              doc.createElement("CODING_SCHEME");
          ele_code_scheme.appendChild(doc.createTextNode(code_scheme_[i]));
          ele_item.appendChild(ele_code_scheme);
        }
        else
          throw new DicomDtException("XML validation failure, no code scheme defined");
        
        if(code_version_[i] != null) {
          Element ele_code_version = 
            doc.createElement("CODING_SCHEME_VERSION");
          ele_code_version.appendChild(doc.createTextNode(code_version_[i]));
          ele_item.appendChild(ele_code_version); 
        } 
        
        if(code_meaning_[i] != null) {
          Element ele_code_meaning =
              doc.createElement("CODING_MEANING");
          ele_code_meaning.appendChild(doc.createTextNode(code_meaning_[i]));
          ele_item.appendChild(ele_code_meaning);
        }
        current_node.appendChild(ele_item);
      }
    }
/**
 * Reads one sequence item, picking up the code tags and skipping the others.
 * The code arrays are doubled in size when they become full.
 */
  private boolean readItem (DicomDataStream stream, boolean explicit_vr) 
    throws DicomDtException, IOException {
    // Every normal exit returns true: errors are thrown, and a failed nested sequence inside a
    // fixed-length item is skipped by its length.
    boolean is_variable_length = false;
    long item_ptr = 0;
    
    PrintWriter out_stream = stream.getMessageStream();
   
    // item tag (FFFE,E000)
    if(!stream.readTag(0xFFFE, 0xE000)) {
          out_stream.println(" ####ERROR#####: Could not find item tag");
          out_stream.flush();
          throw 
            new DicomDtException("Missing item tag in CSQ datatype");
      }
   
    // Type ids used to read the 2-byte group and element numbers of each element within the item.
    int group_num_type = DicomDtDef.lookupDT("GROUP_NUM");
    int elem_num_type =  DicomDtDef.lookupDT("ELEM_NUM");
      
    // Item length is measured from the end of the 4-byte length field. The end checks below and
    // the skip in the nested-sequence fallback use the same origin.
    item_ptr = stream.getFilePointer() + 4; 

    // The item length is read little-endian whichever read method was used, as are the element
    // tags and lengths below.
    long item_len = stream.readUnsignedIntLE();          
    if(item_len == VARIABLE_LENGTH_INDICATOR)
      is_variable_length = true;
    
    // Each pass consumes one element. A fixed-length item ends when exactly item_len bytes past
    // item_ptr have been used; an undefined-length item ends at the item delimitation item.
    while(true) {
      if( (! is_variable_length) &&
        (stream.getFilePointer() - item_ptr) == item_len ) {
        break;
      }
      else if( (! is_variable_length) && 
        ( (stream.getFilePointer() - item_ptr) > item_len ) ) {
          // Reading past the stated item length means an element overran it; the item is closed
          // with what has been read so far.
          out_stream.println(" ####WARNING#####: incorrect item length, has read" +
            " beyond the end of an item");
            out_stream.flush();
          break;
      }
      else {
        long cur_ptr = 0;
        if(is_variable_length) {
          cur_ptr = stream.getFilePointer();
          
          // item delimitation tag (FFFE,E00D)
          if(stream.readTag(0xFFFE, 0xE00D)) {
              if(stream.readTag(0, 0)) {
                break;
              }
              else {
                out_stream.println(" ####ERROR#####: item delimitation tag " + 
                   "followed by a non-zero item length.");
                out_stream.flush();
                throw new DicomDtException("Item delimitation tag followed by a non-zero item length",
                    DicomException.DICOM_EXCEPTION_PARSE_ERR);
              }
            }            
            else {
              stream.seek(cur_ptr);
            }  
          }
          
          // Group and element numbers are always read as little-endian 2-byte values, even in the
          // explicit VR path.
          DicomDt group_num_dt = stream.readDicomDtILE(group_num_type, 2);
          DicomDt elem_num_dt = stream.readDicomDtILE(elem_num_type, 2);
          
          int code_group = ((Integer)group_num_dt.getValue()).intValue();
          int code_element = ((Integer)elem_num_dt.getValue()).intValue();

          out_stream.println("SQ item attr tag (" + group_num_dt.toXmlString() + 
              "," + elem_num_dt.toXmlString() + ")");
          out_stream.flush();
          
          try {
          DicomAttr anattr = null;
          DicomAttrValue attrval = null;
          
          //Catch the anatomic region tag, this is attribute in item. 
          if((code_group == 0x0008) && (code_element == 0x2218) ){
            
            out_stream.println("Anatomical Region Code Seq");
            out_stream.flush();
            // The anatomic region attribute (0008,2218) is read through its attribute definition,
            // VR, length and value, and passed to the stream; the next element follows.
            anattr = DicomAttrDef.getAttr(code_group, code_element);
            if(explicit_vr)
                attrval = anattr.readAttrELE(stream);
            else
                attrval = anattr.readAttrILE(stream);
                
            stream.setAnatomicalRegion(attrval);
            continue;
          }
          //Catch the anatomic region tag, this is attribute in item in item
          if((code_group == 0x20) && (code_element == 0x9072) ){
            // (0020,9072) is read the same way but handed to setAnatomicalRegionCSQ; both anatomic
            // cases bypass code collection and the length handling below and move to the next
            // element.
            anattr = DicomAttrDef.getAttr(code_group, code_element);
            if(explicit_vr)
                attrval = anattr.readAttrELE(stream);
            else
                attrval = anattr.readAttrILE(stream);
            stream.setAnatomicalRegionCSQ(attrval);
            continue;
          } 
        } catch (DicomException edt) {
            // Attribute read failures surface as parse errors.
            throw new DicomDtException(edt, DicomException.DICOM_EXCEPTION_PARSE_ERR);
        }
          // read in this sequence item assuming it has only one code tag
          long val_len = 0;

          // Explicit VR: OB, OF, OW, SQ, UT and UN carry 2 reserved bytes and then a 4-byte
          // length, while other VRs have a 2-byte length. Implicit VR always uses a 4-byte length.
          if(explicit_vr) {
            String attr_vr = stream.readString(2);
            if((attr_vr.equals("OB")) || (attr_vr.equals("OF")) || 
                 (attr_vr.equals("OW")) || (attr_vr.equals("SQ")) ||
                 (attr_vr.equals("UT")) || (attr_vr.equals("UN")))  {
              stream.skip(2);
              val_len = stream.readUnsignedIntLE();
           }
           else
              val_len = stream.readUnsignedShortLE();
          } else {
            val_len = stream.readUnsignedIntLE();
          }
            
          // A defined odd length is padded by one, e.g. 7 becomes 8, so the read or skip below
          // also covers the pad byte.
          if(!(val_len == VARIABLE_LENGTH_INDICATOR) ) {
            if( (val_len % 2) == 1 ) {
                out_stream.print("     ###WARNING####: odd number for attribute length. " 
                  + "attribute handler ELE " + val_len);
                val_len += 1;
            }
          }            
          
          // Only (0008,0100), (0008,0102), (0008,0103) and (0008,0104) are stored; other elements
          // with a defined length are skipped, and elements of undefined length are parsed as
          // nested sequences.
          DicomDt temp_dt = null;

          // Codes go into slot num_entry_, so a second occurrence of a tag in the same item
          // overwrites the first. Value, scheme and version are read as SH and meaning as LO.
          if (((code_group == 0x0008)) &
            ((code_element == 0x0100) | (code_element == 0x0102) |
             (code_element == 0x0103) | (code_element == 0x0104))) {
          
            if(code_element == 0x0100) {
              if(explicit_vr)
                temp_dt = stream.readDicomDtELE(DicomDtDef.DICOM_DT_SH, 
                              val_len);
              else
                temp_dt = stream.readDicomDtILE(DicomDtDef.DICOM_DT_SH, 
                  val_len);
              code_val_[num_entry_] = (String)temp_dt.getValue();
              continue;
            }
          
            if(code_element == 0x0102) {
              if(explicit_vr) 
                temp_dt = stream.readDicomDtELE(DicomDtDef.DICOM_DT_SH, 
                  val_len);
              else 
                temp_dt = stream.readDicomDtILE(DicomDtDef.DICOM_DT_SH, 
                  val_len);
              code_scheme_[num_entry_] = (String)temp_dt.getValue();
              continue;
            }
            if(code_element == 0x0103) {
              if(explicit_vr)
                temp_dt = stream.readDicomDtELE(DicomDtDef.DICOM_DT_SH, 
                  val_len);    
              else
                temp_dt = stream.readDicomDtILE(DicomDtDef.DICOM_DT_SH, 
                  val_len);  
              code_version_[num_entry_] = (String)temp_dt.getValue();
              continue;
            }
            
            if(code_element == 0x0104) {
              if(explicit_vr)
                  temp_dt = stream.readDicomDtELE(DicomDtDef.DICOM_DT_LO, 
                     val_len);             
              else
                  temp_dt = stream.readDicomDtILE(DicomDtDef.DICOM_DT_LO, 
                     val_len);             
                code_meaning_[num_entry_] = (String)temp_dt.getValue();
              continue;
             }
            }  
            
            else if(val_len == VARIABLE_LENGTH_INDICATOR) {
              // A nested undefined-length sequence is parsed by readCSQ without init, so its items
              // are counted as entries of this object and advance num_entry_.
              try {  
                readCSQ(stream, val_len, explicit_vr);
              } 
              catch(Exception e) {
                // An undefined-length item has no length to skip by, so the failure propagates. A
                // fixed-length item is passed over using item_ptr and item_len, and the method
                // returns without counting an entry for it.
                if(is_variable_length) {
                  throw new DicomDtException( 
                    "Not able to read variable length attribute embedded within " +
                    "avariable length item", e);
                }
                stream.seek(item_ptr);
                stream.skip(item_len);
                return true;
              }
            }
            else
              stream.skip(val_len);
            
       } 
    }
    // The item is counted even if it carried no code tags, leaving null fields in its slot.
    num_entry_++;
    int alloc_len = code_val_.length;
    // Doubling once the count reaches capacity keeps slot num_entry_ in range for the next item:
    // with 5 slots, the fifth item makes num_entry_ 5, and the arrays grow to 10 with slots 0 to 4
    // copied.
    if(num_entry_ == alloc_len) {
      alloc_len *= 2;
      String temp_buf_val[] = new String[alloc_len];
      String temp_buf_scheme[] = new String[alloc_len];
      String temp_buf_version[] = new String[alloc_len];
      String temp_buf_meaning[] = new String[alloc_len];
      for(int i=0; i<(alloc_len/2); i++) {
        temp_buf_val[i] = code_val_[i];
        temp_buf_scheme[i] = code_scheme_[i];
        temp_buf_version[i] = code_version_[i];
        temp_buf_meaning[i] = code_meaning_[i];
      }
      code_val_ = temp_buf_val;
      code_scheme_ = temp_buf_scheme;
      code_version_ = temp_buf_version;
      code_meaning_ = temp_buf_meaning;
    }
    return true;
   }
   /**
    * Five slots per array and a zero count; called at the start of every public read, so a read
    * never appends to an earlier one.
    */
   private void init() {
    code_val_ = new String[5];
    code_scheme_ = new String[5];
    code_meaning_ = new String[5];
    code_version_ = new String[5];
    num_entry_ = 0;
  }
  /**
   * The whole sequence counts as one value, 1 with any entries and 0 otherwise, matching
   * getValue(i) and toXmlString(i), which accept only index 0.
   */
  public int getNumEntry() {
    return (num_entry_ > 0 ? 1 : 0);
  }
}
