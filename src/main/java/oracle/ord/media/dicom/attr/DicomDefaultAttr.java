package oracle.ord.media.dicom.attr;

import java.io.IOException;
import java.io.PrintWriter;

import oracle.ord.media.dicom.engine.DicomException;
import oracle.ord.media.dicom.io.DicomDataStream;

/**
* The default dicom attribute class.
* i.e. the attributes that is not supported or has no specific definition,
* which are represented by the base DICOM attribute, which has minimum support either 
* in structure and in parsing. 
*/
public class DicomDefaultAttr extends DicomAttr
{  
  public DicomDefaultAttr(
                          int grp_num, 
                          int elem_num, 
                          int vm, 
                          String vr,
                          String tag, 
                          String module_tag)
  {
     super(grp_num, elem_num, vm, vr, tag, module_tag);
  }

  /** 
   * skip an attribute in explicit little endian
   */
  public DicomAttrValue readAttrELE(DicomDataStream dicom_stream)
  throws DicomException, IOException
  {     
      PrintWriter msgStream = dicom_stream.getMessageStream();
      
      msgStream.print(" unsupported attr, ");
      // read external length VR, 2 bytes
      String attr_vr = dicom_stream.readString(2);
      
      msgStream.println(" VR <"+attr_vr+">");
      long attr_length = 0;
      // Only the VR read from the file decides the length form here.
      if (attr_vr.equals("OB") || attr_vr.equals("OF") || attr_vr.equals("OW") || attr_vr.equals("SQ") ||
          attr_vr.equals("UT") || attr_vr.equals("UN"))
      {
        // skip the two reserved bytes, then read a four-byte length
            dicom_stream.skip(2);
            attr_length = dicom_stream.readUnsignedIntLE();
            
            msgStream.println("found vr of type <"+attr_vr+">");
      }
      else
      {
            attr_length = dicom_stream.readUnsignedShortLE();
      }

      // if the attribute lenth is 0xffffffff, skip to the sequence delimiter
      if (attr_length == VARIABLE_LENGTH_INDICATOR)
      {
          // An undefined length is skipped up to the sequence delimiter. If none is found the
          // attribute cannot be skipped, and an exception is thrown.
          if (dicom_stream.skipSeqDelim())
          {
              return null;
          }
          else
              throw new DicomAttrException("Cannot find sequence deliminator for variable length attribute, ELE");
      }

      // Odd lengths are rounded up, e.g. 13 bytes are skipped as 14.
      if (attr_length % 2 == 1)
      {
        msgStream.println(
            "###WARNING#### odd number for attribute length, default attribute handler ELE "+
            attr_length);
        attr_length ++; // plus one byte for the padding, which is not there
      }

      dicom_stream.skip(attr_length);
      
      // This handler only skips; it always returns null.
      return null;
  }

  /**
   * skip an attribute in implicit little endian
   */
  public DicomAttrValue readAttrILE(DicomDataStream dicom_stream)
  throws DicomException, IOException
  {
      PrintWriter msgStream = dicom_stream.getMessageStream();
      msgStream.println(" unsupported attr, ");
      
        // Implicit VR carries no VR, so the length is always a four-byte field.
        long attr_length = dicom_stream.readUnsignedIntLE();

        // if the attribute lenth is 0xffffffff, skip to the sequence delimiter
        if (attr_length == VARIABLE_LENGTH_INDICATOR)
        {
            if (dicom_stream.skipSeqDelim())
            {
                return null;
            }
            else
                throw new DicomAttrException("Cannot find sequence deliminator for variable length attribute, ILE");
        }

      if (attr_length % 2 == 1)
      {
        msgStream.println(
            "    ###WARNING#### odd number for attribute length in DicomDefaultAttr.java:readAttrILE(): "+
            attr_length);
        attr_length ++; // plus one byte for the padding, which is not there
      }
      
      dicom_stream.skip(attr_length);
      
      return null;
  }

}
