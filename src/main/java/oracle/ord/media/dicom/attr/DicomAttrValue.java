/*
 * Holds the decoded values of one DICOM attribute and renders them as XML, either as DOM elements
 * or as a text string. Scalarity is fixed at construction: a scalar keeps one DicomDt in value_,
 * while other values pile up through add in a growing array. Both rendering paths check value
 * counts against the attribute's multiplicity from DicomAttr.getVM. They also reject a
 * multi-valued attribute whose elements each hold more than one entry. The instance keeps its
 * DicomAttr for tag, VM and parent-module lookups.
 */
package oracle.ord.media.dicom.attr;

import oracle.ord.media.dicom.dt.DicomDt;
import oracle.ord.media.dicom.dt.DicomDtException;
import oracle.ord.media.dicom.engine.DicomException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** 
 * The attribute value.
 * Depending on the attribute value type
 * For scalar value attribute, store the single value in value_.
 * For multi-value attribute, store the values in values_ array, with a one to n relationship (value_, 1<=i<= n)
 *
 * Further, it stores the length of the attribute value field.
*/
public class DicomAttrValue 
{
    DicomDt[] values_;
    /**
     * Counts the filled slots of values_; slots at or beyond this index are unused.
     */
    int num_entry_;

    // store the value for scalar
    DicomDt value_;
    
    /**
     * Decides which storage add uses and which branch every renderer and getNumEntry takes.
     */
    boolean is_scalar_;
    
    DicomAttr attr_;
    // the length of the value field, it might be 0xffffffff
    long length_;
    
    public DicomAttrValue(DicomAttr attr, boolean scalar, long length)
    {
      attr_ = attr;
      is_scalar_ = scalar;
      value_ = null;
      length_ = length;
      
      values_ = null;
      num_entry_ = 0;
   }

    public void add(DicomDt value)
    throws DicomAttrException
    {
      // Once value_ is non-null, a further add throws. A null value leaves the scalar open to be
      // set again.
      if (value_ != null && is_scalar_)
        throw new DicomAttrException("Attribute has scalar datatype and already has an value");
      
      // scalar optimizaiton
      if (is_scalar_)
      {
        value_ = value;
        return;
      }
      
      if (values_== null)
      {
        // Starts with room for 5 values, and the array doubles whenever it fills.
        values_ = new DicomDt[5];
      }
      
      values_[num_entry_ ++]= value;
      
      int size = values_.length;
      
      // grow the array once it is full
      if (num_entry_ == size)
      {
        // Growth happens right after the last slot is filled, so a free slot always waits for the
        // next add. For example, the fifth add fills index 4, num_entry_ reaches 5 and the array
        // grows to 10.
        DicomDt[] new_values = new DicomDt[ size* 2];
        
        for (int i = 0; i < size; i ++)
          new_values[i] = values_[i];

        values_ = new_values;
      }
    }

  // check match with the attribute
  public boolean hasTag(int grp_num, int elem_num)
  {
      if (attr_.getGrpNum() == grp_num && attr_.getElemNum() == elem_num)
        return true;
      else
          return false;
  }

  public String getParentModule()
  {
      return attr_.getParentElementTag();
  }
  
  public void addToXmlDoc(Document doc, Node data_node)
  throws DicomException
  {
    // A scalar with no value still produces one empty element, so absent attributes still appear
    // in the document.
    if (is_scalar_)
    {
      if (value_ == null)
      {
        addToXmlDoc(doc, data_node, null);
      }
      else
      {
        // getVM maps -1 to Short.MAX_VALUE, so an unlimited multiplicity never fails this check.
        if (value_.getNumEntry() > attr_.getVM())
          throw new DicomAttrException(
              "XML validation err: number of data values exceeds attribute VM");
        addToXmlDoc(doc, data_node, value_);
      }
      return;
    }

    int total_entry = 0;
    for (int index_attr = 0; index_attr < num_entry_; index_attr ++)
    {
      if (values_[index_attr] == null)
        throw new DicomAttrException(
            "XML validation err: Null datatype value in multi-valued attribute");

      int dt_entry = values_[index_attr].getNumEntry();
      // Each element of a multi-valued attribute may hold at most one entry. Elements with zero
      // entries produce no XML but still pass the check.
      if (dt_entry > 1)
      {
          throw new DicomAttrException(
              "XML validation err: Multi-valued datatype in multivalued attr.");
      }
      // skip non-available value
      else if (dt_entry == 1)  
      {
        addToXmlDoc(doc, data_node, values_[index_attr]);

      }
      total_entry += dt_entry;
    }

    // compare with vm specified
    if (total_entry > attr_.getVM())
    {
      throw new 
        DicomAttrException("XML validation err: too many data values in attribute");
    }
  }

  private void addToXmlDoc(Document doc, Node data_node, DicomDt dt_value)
  throws DicomDtException
  {
    String tag = attr_.getElementTag();
    if (dt_value == null)
    {
      Element attr_dom =
        doc.createElement(tag);

      // Only attributes with a VM below 2 get xsi:nil; a multi-valued attribute gets a plain empty
      // element.
      if (attr_.getVM() < 2)
        attr_dom.setAttribute("xsi:nil", "true");
      data_node.appendChild(attr_dom);
      return;
    }
    int num_entry = dt_value.getNumEntry();
    
    // Writes one sibling element per entry, all with the same tag; a DicomDt with 3 entries yields
    // three elements.
    for (int index_dt = 0; index_dt < num_entry; index_dt ++)
    {
      Element attr_dom =
        doc.createElement(tag);
      dt_value.addToXmlDoc(doc, attr_dom, index_dt);
      data_node.appendChild(attr_dom);
    }
  }
  
  
  /**
   * Applies the same checks as addToXmlDoc but builds text. A failure throws before anything is
   * returned, so no partial result escapes.
   */
  public String toXmlString()
  throws DicomException
  {
    if (is_scalar_)
    {
      if (value_ == null)
      {
        return toXmlString(null);
      }
      else
      {
        if (value_.getNumEntry() > attr_.getVM())
          throw new DicomAttrException(
              "XML validation err: number of data values exceeds attribute VM");
        return toXmlString(value_);
      }
    }

    String xml_str = new String("");
    int total_entry = 0;
    for (int index_attr = 0; index_attr < num_entry_; index_attr ++)
    {
      if (values_[index_attr] == null)
        throw new DicomAttrException(
            "XML validation err: Null datatype value in multi-valued attribute");

      int dt_entry = values_[index_attr].getNumEntry();
      if (dt_entry > 1)
      {
          throw new DicomAttrException(
              "XML validation err: Multi-valued datatype in multivalued attr.");
      }
      // skip non-available value
      else if (dt_entry == 1)  
      {
        xml_str = xml_str+toXmlString(values_[index_attr]);
      }
      total_entry += dt_entry;
    }

    // compare with vm specified
    if (total_entry > attr_.getVM())
    {
      throw new 
        DicomAttrException("XML validation err: too many data values in attribute");
    }
    return xml_str;
  }
  
  private String toXmlString(DicomDt dt_value)
  throws DicomDtException
  {
      String tag = attr_.getElementTag();
    
      String xml_value_open = new String("    <"+tag+">");
      String xml_value_open_null = new String("    <"+tag+" xsi:nil=\"true\">");
      String xml_value_close = new String("</"+tag+">\n");

      if (dt_value == null)
      {
        if (attr_.getVM() < 2)
          return xml_value_open_null+xml_value_close;
        else
          return xml_value_open+xml_value_close;
      }

      int num_entry = dt_value.getNumEntry();

      // Zero entries give an empty open/close pair without xsi:nil, unlike a null value.
      if (num_entry == 0)
      {
        return xml_value_open+xml_value_close;
      }

      if (num_entry == 1)
      {
        return xml_value_open + dt_value.toXmlString() + xml_value_close;
      }
      else
      {
        String str_ret = new String("");
        
        for (int index_dt = 0; index_dt < num_entry; index_dt ++)
        {
          // Uses the indexed toXmlString. Two entries give two separate tag pairs, each ending in
          // a newline.
          str_ret = str_ret + xml_value_open + dt_value.toXmlString(index_dt) + xml_value_close;
        }
      
        return str_ret;
      }
  }
  
  public String toString()
  {
    if (is_scalar_)
    {
      if (value_ == null)
        return new String("");
      else
        return "dt value <"+value_.toString()+">";
    }
    
    String str = new String("");
    
    for (int i = 0; i < num_entry_; i ++)
    {
      if (values_[i] == null)
        str = str+"dt value [" + i + "]: <>,";
      else
        str = str + "dt value [" + i + "]: <" + values_[i].toString() + ">,";
    }
    return str;
  }

  public DicomDt getValue()
  {
    return value_;
  }
  
  public DicomDt[] getValues()
  {
    // Returns the internal array itself, which can be longer than getNumEntry with null trailing
    // slots. For a scalar it is null.
    return values_;
  }
  
  public int getNumEntry()
  {
      // Counts stored DicomDt objects, not the entries inside each of them.
      if (is_scalar_)
      { 
        if (value_ == null)
          return 0;
        else
          return 1;
      }
      else
        return num_entry_;
  }
}
