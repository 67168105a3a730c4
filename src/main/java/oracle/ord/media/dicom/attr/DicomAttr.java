package oracle.ord.media.dicom.attr;

import java.io.IOException;
import java.io.PrintWriter;

import oracle.ord.media.dicom.dt.DicomDt;
import oracle.ord.media.dicom.dt.DicomDtDef;
import oracle.ord.media.dicom.engine.DicomException;
import oracle.ord.media.dicom.io.DicomDataStream;

/**
  *  encapsulation for a DICOM attribute definition.
  *  Each DICOM attribute has its definition specified in the 
  *  DICOM standard, PS 3.6.
  *
  *  The main function here is to parse an attribute.
  *  It would parse the raw binary stream into a DICOM datatype.
  *  if the attribute is a scalar, 
  *  return value is the needed field for the parent class.
 */
public class DicomAttr
{
  // group number
  int grp_num_;
  // element number, group number + element number specifies a data element.
  //  both are unsigned short int
  int elem_num_;
  // value multiplicity
  int vm_;
  // VR, two characters
  String vr_;
  // name of the attribute
  String tag_;
  // name of its parent element
  String parent_module_tag_;

  // length value marking an attribute of undefined length, ended by a sequence delimiter
  static final long VARIABLE_LENGTH_INDICATOR= 0xFFFFFFFFL;
  
  /** 
   * initializing the class.  
  */
  public DicomAttr(
      int grp_num, 
      int elem_num, 
      int vm, 
      String vr,
      String tag, 
      String module_tag)
  {
      grp_num_ = grp_num;
      elem_num_ = elem_num;
      vm_ = vm;
      vr_ = vr;
      tag_ = tag;
      parent_module_tag_ = module_tag;
  }
    
  public String getVR()
  {
      return vr_;
  }
  
  public int getVM()
  {
    // A VM of -1 means no fixed upper bound. It is reported as Short.MAX_VALUE (32767) so the
    // "count > getVM()" checks in DicomAttrValue do not reject such attributes.
    if (vm_ == -1)
    {
      return Short.MAX_VALUE;
    }
    else
      return vm_;
  }
  
  public String getElementTag()
  {
      return tag_;
  }

  public String getParentElementTag()
  {
    return parent_module_tag_;
  }

  public int getGrpNum()
  {
    return grp_num_;
  }

  public int getElemNum()
  {
    return elem_num_;
  }

  public boolean matchTag(int grp_num, int elem_num)
  {
    return (grp_num == grp_num_ && elem_num == elem_num_);
  }

  /**
   * read attribute tag+loc+value for the data stream and 
   * return return the attribute value pair, in string return based on
   * 1. whether attribute is a scalar or array
   * 2. whether the dt is scalar or array
   */
  public DicomAttrValue readAttrELE(DicomDataStream dicom_stream)
  throws DicomException, IOException
  {
      PrintWriter msgStream = dicom_stream.getMessageStream();
      
      // print attribute tag
      if (parent_module_tag_ != null)
          msgStream.print(parent_module_tag_);
      
      msgStream.print(".");
      if (tag_ != null)
      {
          msgStream.print(tag_ + ",");
      }
      else
          msgStream.print(" ####WARNING#### null tag, ");
      
      // read external length VR, 2 bytes
      String attr_vr = dicom_stream.readString(2);
      // The VR in the file is only compared with the defined one. A mismatch is logged, but
      // decoding still follows vr_.
      if (vr_ != null && vr_.length() == 2 && !attr_vr.equals(vr_))
      {
          msgStream.println(
              " ####WARNING##### mismatch VR, std <"+ vr_+"> in file <"+attr_vr+">");
      }
      
      msgStream.println(" VR:<"+attr_vr+">");

      // obtain the value field length and read in the value field
      // TODO: we may need to move length field to dt value class, or even higher.
      // DT may know better how long the it value length is, 
      long attr_length = 0;
      // In explicit VR little endian these VRs carry two reserved bytes and a four-byte length.
      // All others carry a two-byte length, which can never equal VARIABLE_LENGTH_INDICATOR.
      if (attr_vr.equals("OB") || attr_vr.equals("OF") || attr_vr.equals("OW") || attr_vr.equals("SQ") ||
          attr_vr.equals("UT") || attr_vr.equals("UN"))
      {
          // skip the two reserved bytes, then read a four-byte length
          dicom_stream.skip(2);
          attr_length = dicom_stream.readUnsignedIntLE();
      }
      else
      {
          attr_length = dicom_stream.readUnsignedShortLE();
      }
      // if the attr length field has special d value 0xffffffff,
      // there exists a sequence delimitation flag after the value field, called sequence delimiter.
      if (attr_length == 0)
      {
          // A zero-length value is returned as an empty scalar, even when the datatype is
          // unsupported; its getNumEntry() is 0.
          msgStream.println(" zero length attribute");
          // nothing to do for zero length attribute
          return new DicomAttrValue(this, true, attr_length);
      }
      
      // Odd lengths are rounded up to even, e.g. 7 becomes 8, so one extra byte is consumed. The
      // undefined-length marker is left as is.
      if (attr_length != VARIABLE_LENGTH_INDICATOR &&
              attr_length %2 == 1)
      {
        msgStream.print(
            "     ###WARNING####: odd number for attribute length. attribute handler ELE "+
            attr_length);
        attr_length ++; // plus one byte for the padding, which is not there
      }

      // look up datatype using VR
      int datatype = DicomDtDef.lookupDT(vr_);
      // Datatype 0 means lookupDT knows no datatype for vr_. The value is skipped to keep the
      // stream on the next tag and null is returned, so callers must accept null.
      if (datatype == DicomDtDef.DICOM_DT_UNKNOWN)
      {
        msgStream.println("    ####WARNING###: unsupported dt.");
        
        // if the attr_length has special value 0xffffffff, need to look for the sequence delimiter
        // otherwise, skip the required bytes
        if (attr_length != VARIABLE_LENGTH_INDICATOR)
        {
            dicom_stream.skip(attr_length);
        }
        else
            dicom_stream.skipSeqDelim();
        
        return null;
      }
      
      return readAttrDtELE(dicom_stream, datatype, attr_length);
  }

  /**
   * Implicit VR: the stream holds no VR, so the length is always four bytes and the datatype comes
   * only from the defined vr_.
   */
  public DicomAttrValue readAttrILE(DicomDataStream dicom_stream)
  throws DicomException, IOException
  {
      PrintWriter msgStream = dicom_stream.getMessageStream();

      // print attribute tag
      if (parent_module_tag_ != null)
          msgStream.print(parent_module_tag_+".");
      else
          msgStream.print("####.");
      
      if (tag_ != null)
      {
          msgStream.print(tag_ + ",");
      }
      else
          msgStream.print("####WARNING#### null tag, ");
      
      msgStream.println(" VR:<"+vr_+">");
      msgStream.flush();
      
      // obtain the value field length and read in the value field
      long attr_length = dicom_stream.readUnsignedIntLE();

      // if the attr length field has special d value 0xffffffff,
      // there exists a sequence delimitation flag after the value field, called sequence delimiter.
      if (attr_length == 0)
      {
          msgStream.println("zero length attribute");
          msgStream.flush();
          // nothing to do for zero length attribute
          return new DicomAttrValue(this, true, attr_length);
      }

      if (attr_length != VARIABLE_LENGTH_INDICATOR &&
              attr_length % 2 == 1)
      {
        msgStream.print(
            "     ###WARNING####: odd number for attribute length. attribute handler ILE "+
            attr_length);
        attr_length ++; // plus one byte for the padding, which is not there
      }
      
      // look up datatype using VR
      int datatype = DicomDtDef.lookupDT(vr_);
      // Same skip-and-return-null rule as the explicit reader.
      if (datatype == DicomDtDef.DICOM_DT_UNKNOWN)
      {
        msgStream.println("    ####WARNING###: unsupported dt.");
        
        // if the attr_length has special value 0xffffffff, need to look for the sequence delimiter
        // otherwise, skip the required bytes
        if (attr_length != VARIABLE_LENGTH_INDICATOR)
        {
            dicom_stream.skip(attr_length);
        }
        else
            dicom_stream.skipSeqDelim();
        return null;
      }
      
      return readAttrDtILE(dicom_stream, datatype, attr_length);
  }


  /**
   * Reads values of one datatype until the field length is used up. More than one value gives a
   * non-scalar DicomAttrValue; a single value gives a scalar.
   */
  private DicomAttrValue readAttrDtILE(
	      DicomDataStream dicom_stream,
	      int dt_number, 
	      long length)
	    throws DicomException, IOException
 {
      PrintWriter msgStream = dicom_stream.getMessageStream();
      
      // put the value into a DT class; 
      // from the DT class, get the value and put into a XML DOM;
      // from the length field, find out how many values expected.
      long tot_consumed = 0;
      DicomDt dt = dicom_stream.readDicomDtILE(dt_number, length);
      
      msgStream.print("      value <"+dt.toString());

      long consumed = dt.getLength();
      // A negative datatype length marks a string type whose single value fills the whole field.
      if (consumed < 0) // special case for string dicom datatype
        consumed = length;
      // A zero step would never advance the loop below, so it is treated as an error.
      if (consumed == 0)
      {
        msgStream.print(
            " ####ERROR####: Incorrect code path: found zero dt length in DicomAttr.java:readAttrDtILE(), datatype:"+
            dt_number);
        msgStream.flush();
        throw new DicomAttrException("Datatype length is 0 for supported datatype.");
      }
      // the first value has already been read
      tot_consumed = consumed;
      
      //TODO: cannot assume scalar for now, e.g: patname
      DicomAttrValue attr_value = null;
      String prefix = ",";
      boolean allocated = false;
      
      // consume the length assigned to the attribute
      while (tot_consumed + consumed <= length)
      {
        if (!allocated)
        {
          allocated = true;
          attr_value = new DicomAttrValue(this, false, length);
          attr_value.add(dt);
        }  
        dt = dicom_stream.readDicomDtILE(dt_number, length);
        msgStream.print(prefix + dt.toString());
        attr_value.add(dt);
        // Each further value is taken to use the same number of bytes as the first.
        tot_consumed += consumed;
      }

      msgStream.print(">");
      // a single value is stored as a scalar
      if (!allocated)
      {
        attr_value = new DicomAttrValue(this, true, length);
        attr_value.add(dt);
      }

      // Any bytes left unread are skipped so the next read starts at the following tag.
      if (tot_consumed != length)
      {
        msgStream.println(
            "    Mismatching attribute length <"+tag_+">");
        msgStream.flush();
        dicom_stream.skip(length-tot_consumed);
      }

      msgStream.println();
      
      return attr_value;
  }

  /** 
   * readAttr with explicity ordering byte stream.
   */
  private DicomAttrValue readAttrDtELE(
      DicomDataStream dicom_stream,
      int dt_number, 
      long length)
    throws DicomException, IOException
  {
      // Same rules as readAttrDtILE, but values are decoded with readDicomDtELE.
      PrintWriter msgStream = dicom_stream.getMessageStream();

      long tot_consumed = 0;
      DicomDt dt = dicom_stream.readDicomDtELE(dt_number, length);
      
      msgStream.print("      value <"+dt.toString());

      long consumed = dt.getLength();
      if (consumed < 0) // special case for string dicom datatype
        consumed = length;
      if (consumed == 0)
      {
        msgStream.print(
            "####ERROR#####: Incorrect code path: found zero dt length in DicomAttr.java:readAttrDtELE(), datatype:"+
            dt_number);
        msgStream.flush();
        throw new DicomAttrException("Datatype length is 0 for supported datatype.");
      }
      // the first value has already been read
      tot_consumed = consumed;
      
      //TODO: cannot assume scalar for now, e.g: patname
      DicomAttrValue attr_value = null;
      String prefix = ",";
      boolean allocated = false;
      
      // consume the length assigned to the attribute
      while (tot_consumed + consumed <= length)
      {
        if (!allocated)
        {
          allocated = true;
          attr_value = new DicomAttrValue(this, false, length);
          attr_value.add(dt);
        }  
        dt = dicom_stream.readDicomDtELE(dt_number, length);
        msgStream.print(prefix + dt.toString());
        attr_value.add(dt);
        tot_consumed += consumed;
      }

      msgStream.print(">");
      // a single value is stored as a scalar
      if (!allocated)
      {
        attr_value = new DicomAttrValue(this, true, length);
        attr_value.add(dt);
      }

      if (tot_consumed != length)
      {
        msgStream.println(
            "    Mismatching attr length <"+tag_+">");
        dicom_stream.skip(length-tot_consumed);
      }
      msgStream.println();
      
      return attr_value;
  }
}
