package oracle.ord.media.dicom.mod;

/**
 * The definition of one module: its name, which is also its XML element, whether an image must
 * have it, and its attributes in order.
 */
public class DicomMod
{
  String  name_;
  boolean mandatory_;
  // rows of group, element, VM, 1 when the attribute must have a value
  int     attrs_[][];

  public DicomMod(String name, boolean mandatory, int attrs[][])
  {
    name_ = name;
    mandatory_ = mandatory;
    attrs_ = attrs;
  }

  public String getModuleName()
  {
    return name_;
  }

  public boolean isMandatory()
  {
    return mandatory_;
  }

  public int length()
  {
    return attrs_.length;
  }

  public int getAttrGrpNum(int i)
  {
    return attrs_[i][0];
  }

  public int getAttrElemNum(int i)
  {
    return attrs_[i][1];
  }

  /**
   * -1 for no upper bound.
   */
  public int getAttrVm(int i)
  {
    return attrs_[i][2];
  }

  public boolean getAttrMandatory(int i)
  {
    return attrs_[i][3] == 1;
  }

  /**
   * The attribute's index in this module, or -1.
   */
  public int getID(int grp, int elem)
  {
    for (int i = 0; i < attrs_.length; i++)
    {
      if (attrs_[i][0] == grp && attrs_[i][1] == elem)
        return i;
    }
    return -1;
  }
}
