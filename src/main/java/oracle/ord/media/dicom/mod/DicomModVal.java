/*
 * Holds the attribute values collected for one DICOM module and checks them against the module's
 * definition when writing XML. Callers fill it with add, then call addToXmlDoc or toXmlString.
 * Both walk the definition's attributes in order and look each one up with findAttr. They throw
 * DicomModException when a mandatory attribute is missing or an attribute holds too many values.
 */
package oracle.ord.media.dicom.mod;

import oracle.ord.media.dicom.attr.DicomAttrValue;
import oracle.ord.media.dicom.engine.DicomException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DicomModVal
{
  DicomMod       mod_;
  /**
   * Growable array in which only the first num_entry_ slots are filled; add keeps at least one
   * slot free.
   */
  DicomAttrValue attr_[];
  int            num_entry_;

  public DicomModVal(DicomMod mod)
  {
    mod_ = mod;
    attr_ = new DicomAttrValue[10];
    num_entry_ = 0;
  }

  /**
   * Stores first, then doubles the array once that store fills it: the tenth add grows 10 slots to
   * 20, so the next add always has room. Duplicate tags are kept, and findAttr returns the
   * earliest.
   */
  public void add(DicomAttrValue avp)
  {
    attr_[num_entry_++] = avp;

    int cap = attr_.length;
    if (num_entry_ == cap) // attr_ array is full
    {
      DicomAttrValue tmp[] = new DicomAttrValue[cap * 2];
      for (int i = 0; i < cap; i++)
      {
        tmp[i] = attr_[i];
      }
      attr_ = tmp;
    }
  }

  /**
   * The module element is attached to rnode only after every attribute passes, so a failure leaves
   * rnode unchanged.
   */
  public void addToXmlDoc(Document doc, Node rnode)
    throws DicomException
  {
    // create module node
    Element mnode = doc.createElement(mod_.getModuleName());

    // add module attributes to the module node
    for (int i = 0; i < mod_.length(); i++)
    {
      int group   = mod_.getAttrGrpNum(i);
      int element = mod_.getAttrElemNum(i);
      int vmax    = mod_.getAttrVm(i);
      boolean mandatory = mod_.getAttrMandatory(i);

      // Stored values whose tags are not in the module definition are never written, and output
      // follows definition order rather than insertion order.
      DicomAttrValue avp = findAttr(group, element);
      if (avp != null)
      {
        int length = avp.getNumEntry();
        // A vmax of zero or below means no limit; with vmax 2, an attribute holding 3 entries
        // fails.
        if (vmax > 0 && length > vmax)
        {
          String errMsg =
            "XML validation failure, attribute exceed default length <" +
            group + "," + element + ">";
          throw new DicomModException(errMsg, DicomException.DICOM_EXCEPTION_NOT_DICOM);
        }
        avp.addToXmlDoc(doc, mnode);
      } else
      {
        if (mandatory)
        {
          String errMsg =
            "XML validation failure, mandatory attribute not present <" +
            group +
            "," +
            element +
            ">";
          throw new DicomModException(errMsg, DicomException.DICOM_EXCEPTION_NOT_DICOM);
        }
      }
    }

    //add the current module to the root
    rnode.appendChild(mnode);
  }

  public String toXmlString()
    throws DicomException
  {
    // create module node
    String mod_name = mod_.getModuleName();
    // Applies the same checks as addToXmlDoc but builds text, with the module tag indented two
    // spaces and each attribute's own string placed in between.
    String xml_str = new String("  <" + mod_name + ">\n");

    // add module attributes to the module node
    for (int i = 0; i < mod_.length(); i++)
    {
      int group   = mod_.getAttrGrpNum(i);
      int element = mod_.getAttrElemNum(i);
      int vmax    = mod_.getAttrVm(i);
      boolean mandatory = mod_.getAttrMandatory(i);

      DicomAttrValue avp = findAttr(group, element);
      if (avp != null)
      {
        int length = avp.getNumEntry();
        if (vmax > 0 && length > vmax)
        {
          String errMsg =
            "XML validation failure, attribute exceed default length <" +
            group + "," + element + ">";
          throw new DicomModException(errMsg, DicomException.DICOM_EXCEPTION_NOT_DICOM);
        }

        xml_str = xml_str + avp.toXmlString();
      } else
      {
        if (mandatory)
        {
          String errMsg =
            "XML validation failure, mandatory attribute not present <" +
            group +
            "," +
            element +
            ">";
          throw new DicomModException(errMsg, DicomException.DICOM_EXCEPTION_NOT_DICOM);
        }
      }
    }

    xml_str = xml_str + "  </" + mod_name + ">\n";
    return xml_str;
  }

  /**
   * Linear scan over the filled slots that returns null when no stored value has the tag.
   */
  public DicomAttrValue findAttr(int grp, int elem)
  {
    for (int i = 0; i < num_entry_; i++)
    {
      if (attr_[i].hasTag(grp, elem))
      {
        return attr_[i];
      }
    }

    return null;
  }

}
