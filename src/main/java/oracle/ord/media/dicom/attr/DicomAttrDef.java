/*
 * Turns the string table of attribute definitions into the lookups the parser needs. The static
 * initializer parses each row once into a DicomAttr and keys it by its tag, with the group in the
 * high 16 bits and the element in the low 16. getAttr serves the reader one tag at a time from
 * that map. getModuleAttrs rescans the raw table on every call, so it returns rows in table order,
 * and DicomModDef builds its module lists from those rows. Every tag string must be four hex
 * digits, a comma and more hex digits, and every VM must be a decimal number or end in "-n"; both
 * are parsed during class initialization.
 */
package oracle.ord.media.dicom.attr;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The data dictionary: the attributes of the modules in DicomModDef, plus the few outside them
 * that the reader uses, with their VR (PS 3.6) and their type in the module (PS 3.3). Type 1
 * attributes must have a value. The VRs CSQ, LUD and LUT are this parser's own datatypes for
 * code sequences and palette color lookup table descriptors and data.
 */
public class DicomAttrDef
{
  // tag, VM, VR, XML element, module, type
  static final String[][] def_ = {
    {"0002,0000", "1",   "UL",  "FILE_META_INFORMATION_GROUP_LENGTH",    "FILE_META_INFORMATION", "1"},
    {"0002,0002", "1",   "UI",  "MEDIA_STORAGE_SOP_CLASS_UID",           "FILE_META_INFORMATION", "1"},
    {"0002,0003", "1",   "UI",  "MEDIA_STORAGE_SOP_INSTANCE_UID",        "FILE_META_INFORMATION", "1"},
    {"0002,0010", "1",   "UI",  "TRANSFER_SYNTAX_UID",                   "FILE_META_INFORMATION", "1"},
    {"0002,0012", "1",   "UI",  "IMPLEMENTATION_CLASS_UID",              "FILE_META_INFORMATION", "1"},
    {"0002,0013", "1",   "SH",  "IMPLEMENTATION_VERSION_NAME",           "FILE_META_INFORMATION", "3"},
    {"0002,0016", "1",   "AE",  "SOURCE_APPLICATION_ENTITY_TITLE",       "FILE_META_INFORMATION", "3"},
    {"0002,0100", "1",   "UI",  "PRIVATE_INFORMATION_CREATOR_UID",       "FILE_META_INFORMATION", "3"},

    {"0010,0010", "1",   "PN",  "PATIENT_NAME",                          "PATIENT", "2"},
    {"0010,0020", "1",   "LO",  "PATIENT_ID",                            "PATIENT", "2"},
    {"0010,0030", "1",   "DA",  "PATIENT_BIRTH_DATE",                    "PATIENT", "2"},
    {"0010,0040", "1",   "CS",  "PATIENT_SEX",                           "PATIENT", "2"},
    {"0010,0032", "1",   "TM",  "PATIENT_BIRTH_TIME",                    "PATIENT", "3"},
    {"0010,1000", "1-n", "LO",  "OTHER_PATIENT_IDS",                     "PATIENT", "3"},
    {"0010,1001", "1-n", "PN",  "OTHER_PATIENT_NAMES",                   "PATIENT", "3"},
    {"0010,2160", "1",   "SH",  "ETHNIC_GROUP",                          "PATIENT", "3"},

    {"0020,000D", "1",   "UI",  "STUDY_INSTANCE_UID",                    "GENERAL_STUDY", "1"},
    {"0008,0020", "1",   "DA",  "STUDY_DATE",                            "GENERAL_STUDY", "2"},
    {"0008,0030", "1",   "TM",  "STUDY_TIME",                            "GENERAL_STUDY", "2"},
    {"0008,0090", "1",   "PN",  "REFERRING_PHYSICIAN_NAME",              "GENERAL_STUDY", "2"},
    {"0020,0010", "1",   "SH",  "STUDY_ID",                              "GENERAL_STUDY", "2"},
    {"0008,0050", "1",   "SH",  "ACCESSION_NUMBER",                      "GENERAL_STUDY", "2"},
    {"0008,1030", "1",   "LO",  "STUDY_DESCRIPTION",                     "GENERAL_STUDY", "3"},
    {"0008,1048", "1-n", "PN",  "PHYSICIANS_OF_RECORD",                  "GENERAL_STUDY", "3"},
    {"0008,1060", "1-n", "PN",  "NAME_OF_PHYSICIANS_READING_STUDY",      "GENERAL_STUDY", "3"},
    {"0008,1032", "1",   "CSQ", "PROCEDURE_CODE_SEQUENCE",               "GENERAL_STUDY", "3"},

    // Modality is type 1 in the module, but type 3 for secondary capture images, whose SC
    // equipment module takes it over.
    {"0008,0060", "1",   "CS",  "MODALITY",                              "GENERAL_SERIES", "3"},
    {"0020,000E", "1",   "UI",  "SERIES_INSTANCE_UID",                   "GENERAL_SERIES", "1"},
    {"0020,0011", "1",   "IS",  "SERIES_NUMBER",                         "GENERAL_SERIES", "2"},
    {"0020,0060", "1",   "CS",  "LATERALITY",                            "GENERAL_SERIES", "2C"},
    {"0008,0021", "1",   "DA",  "SERIES_DATE",                           "GENERAL_SERIES", "3"},
    {"0008,0031", "1",   "TM",  "SERIES_TIME",                           "GENERAL_SERIES", "3"},
    {"0008,1050", "1-n", "PN",  "PERFORMING_PHYSICIAN_NAME",             "GENERAL_SERIES", "3"},
    {"0018,1030", "1",   "LO",  "PROTOCOL_NAME",                         "GENERAL_SERIES", "3"},
    {"0008,103E", "1",   "LO",  "SERIES_DESCRIPTION",                    "GENERAL_SERIES", "3"},
    {"0008,1070", "1-n", "PN",  "OPERATORS_NAME",                        "GENERAL_SERIES", "3"},
    {"0018,0015", "1",   "CS",  "BODY_PART_EXAMINED",                    "GENERAL_SERIES", "3"},
    {"0018,5100", "1",   "CS",  "PATIENT_POSITION",                      "GENERAL_SERIES", "2C"},
    {"0028,0108", "1",   "US",  "SMALLEST_PIXEL_VALUE_IN_SERIES",        "GENERAL_SERIES", "3"},
    {"0028,0109", "1",   "US",  "LARGEST_PIXEL_VALUE_IN_SERIES",         "GENERAL_SERIES", "3"},
    {"0040,0253", "1",   "SH",  "PERFORMED_PROCEDURE_STEP_ID",           "GENERAL_SERIES", "3"},
    {"0040,0244", "1",   "DA",  "PERFORMED_PROCEDURE_STEP_START_DATE",   "GENERAL_SERIES", "3"},
    {"0040,0245", "1",   "TM",  "PERFORMED_PROCEDURE_STEP_START_TIME",   "GENERAL_SERIES", "3"},
    {"0040,0254", "1",   "LO",  "PERFORMED_PROCEDURE_STEP_DESCRIPTION",  "GENERAL_SERIES", "3"},
    {"0040,0260", "1",   "CSQ", "PERFORMED_PROTOCOL_CODE_SEQUENCE",      "GENERAL_SERIES", "3"},

    {"0008,0070", "1",   "LO",  "MANUFACTURER",                          "GENERAL_EQUIPMENT", "2"},
    {"0008,0080", "1",   "LO",  "INSTITUTION_NAME",                      "GENERAL_EQUIPMENT", "3"},
    {"0008,1010", "1",   "SH",  "STATION_NAME",                          "GENERAL_EQUIPMENT", "3"},
    {"0008,1040", "1",   "LO",  "INSTITUTIONAL_DEPARTMENT_NAME",         "GENERAL_EQUIPMENT", "3"},
    {"0008,1090", "1",   "LO",  "MANUFACTURER_MODEL_NAME",               "GENERAL_EQUIPMENT", "3"},
    {"0018,1000", "1",   "LO",  "DEVICE_SERIAL_NUMBER",                  "GENERAL_EQUIPMENT", "3"},
    {"0018,1020", "1-n", "LO",  "SOFTWARE_VERSIONS",                     "GENERAL_EQUIPMENT", "3"},
    {"0018,1050", "1",   "DS",  "SPATIAL_RESOLUTION",                    "GENERAL_EQUIPMENT", "3"},
    {"0028,0120", "1",   "US",  "PIXEL_PADDING_VALUE",                   "GENERAL_EQUIPMENT", "3"},

    {"0020,0013", "1",   "IS",  "INSTANCE_NUMBER",                       "GENERAL_IMAGE", "2"},
    {"0020,0020", "2",   "CS",  "PATIENT_ORIENTATION",                   "GENERAL_IMAGE", "2C"},
    {"0008,0023", "1",   "DA",  "CONTENT_DATE",                          "GENERAL_IMAGE", "2C"},
    {"0008,0033", "1",   "TM",  "CONTENT_TIME",                          "GENERAL_IMAGE", "2C"},
    {"0008,0008", "2-n", "CS",  "IMAGE_TYPE",                            "GENERAL_IMAGE", "3"},
    {"0020,0012", "1",   "IS",  "ACQUISITION_NUMBER",                    "GENERAL_IMAGE", "3"},
    {"0008,0022", "1",   "DA",  "ACQUISITION_DATE",                      "GENERAL_IMAGE", "3"},
    {"0008,0032", "1",   "TM",  "ACQUISITION_TIME",                      "GENERAL_IMAGE", "3"},
    {"0008,002A", "1",   "DT",  "ACQUISITION_DATETIME",                  "GENERAL_IMAGE", "3"},
    {"0020,1002", "1",   "IS",  "IMAGES_IN_ACQUISITION",                 "GENERAL_IMAGE", "3"},
    {"0028,0300", "1",   "CS",  "QUALITY_CONTROL_IMAGE",                 "GENERAL_IMAGE", "3"},
    {"0028,0301", "1",   "CS",  "BURNED_IN_ANNOTATION",                  "GENERAL_IMAGE", "3"},
    {"0028,2110", "1",   "CS",  "LOSSY_IMAGE_COMPRESSION",               "GENERAL_IMAGE", "3"},
    {"0028,2112", "1-n", "DS",  "LOSSY_IMAGE_COMPRESSION_RATIO",         "GENERAL_IMAGE", "3"},
    {"2050,0020", "1",   "CS",  "PRESENTATION_LUT_SHAPE",                "GENERAL_IMAGE", "3"},

    {"0028,0030", "2",   "DS",  "PIXEL_SPACING",                         "IMAGE_PLANE", "1"},
    {"0020,0037", "6",   "DS",  "IMAGE_ORIENTATION_PATIENT",             "IMAGE_PLANE", "1"},
    {"0020,0032", "3",   "DS",  "IMAGE_POSITION_PATIENT",                "IMAGE_PLANE", "1"},
    {"0018,0050", "1",   "DS",  "SLICE_THICKNESS",                       "IMAGE_PLANE", "2"},
    {"0020,1041", "1",   "DS",  "SLICE_LOCATION",                        "IMAGE_PLANE", "3"},

    {"0028,0002", "1",   "US",  "SAMPLES_PER_PIXEL",                     "IMAGE_PIXEL", "1"},
    {"0028,0004", "1",   "CS",  "PHOTOMETRIC_INTERPRETATION",            "IMAGE_PIXEL", "1"},
    {"0028,0010", "1",   "US",  "ROWS",                                  "IMAGE_PIXEL", "1"},
    {"0028,0011", "1",   "US",  "COLUMNS",                               "IMAGE_PIXEL", "1"},
    {"0028,0100", "1",   "US",  "BITS_ALLOCATED",                        "IMAGE_PIXEL", "1"},
    {"0028,0101", "1",   "US",  "BITS_STORED",                           "IMAGE_PIXEL", "1"},
    {"0028,0102", "1",   "US",  "HIGH_BIT",                              "IMAGE_PIXEL", "1"},
    {"0028,0103", "1",   "US",  "PIXEL_REPRESENTATION",                  "IMAGE_PIXEL", "1"},
    {"0028,0006", "1",   "US",  "PLANAR_CONFIGURATION",                  "IMAGE_PIXEL", "1C"},
    {"0028,0034", "2",   "IS",  "PIXEL_ASPECT_RATIO",                    "IMAGE_PIXEL", "1C"},
    {"0028,0106", "1",   "US",  "SMALLEST_IMAGE_PIXEL_VALUE",            "IMAGE_PIXEL", "3"},
    {"0028,0107", "1",   "US",  "LARGEST_IMAGE_PIXEL_VALUE",             "IMAGE_PIXEL", "3"},
    {"0028,1101", "3",   "LUD", "RED_PALETTE_COLOR_LOOKUP_TABLE_DESCRIPTOR",   "IMAGE_PIXEL", "1C"},
    {"0028,1102", "3",   "LUD", "GREEN_PALETTE_COLOR_LOOKUP_TABLE_DESCRIPTOR", "IMAGE_PIXEL", "1C"},
    {"0028,1103", "3",   "LUD", "BLUE_PALETTE_COLOR_LOOKUP_TABLE_DESCRIPTOR",  "IMAGE_PIXEL", "1C"},
    {"0028,1201", "1",   "LUT", "RED_PALETTE_COLOR_LOOKUP_TABLE_DATA",         "IMAGE_PIXEL", "1C"},
    {"0028,1202", "1",   "LUT", "GREEN_PALETTE_COLOR_LOOKUP_TABLE_DATA",       "IMAGE_PIXEL", "1C"},
    {"0028,1203", "1",   "LUT", "BLUE_PALETTE_COLOR_LOOKUP_TABLE_DATA",        "IMAGE_PIXEL", "1C"},

    {"0008,0016", "1",   "UI",  "SOP_CLASS_UID",                         "SOP_COMMON", "1"},
    {"0008,0018", "1",   "UI",  "SOP_INSTANCE_UID",                      "SOP_COMMON", "1"},
    {"0008,0005", "1-n", "CS",  "SPECIFIC_CHARACTER_SET",                "SOP_COMMON", "1C"},
    {"0008,0012", "1",   "DA",  "INSTANCE_CREATION_DATE",                "SOP_COMMON", "3"},
    {"0008,0013", "1",   "TM",  "INSTANCE_CREATION_TIME",                "SOP_COMMON", "3"},
    {"0008,0014", "1",   "UI",  "INSTANCE_CREATOR_UID",                  "SOP_COMMON", "3"},
    {"0008,0201", "1",   "SH",  "TIMEZONE_OFFSET_FROM_UTC",              "SOP_COMMON", "3"},

    // VOI LUT and modality LUT values, read for decoding only
    {"0028,1050", "1-n", "DS",  "WINDOW_CENTER",                         null, "3"},
    {"0028,1051", "1-n", "DS",  "WINDOW_WIDTH",                          null, "3"},
    {"0028,1052", "1",   "DS",  "RESCALE_INTERCEPT",                     null, "3"},
    {"0028,1053", "1",   "DS",  "RESCALE_SLOPE",                         null, "3"},
  };

  // group << 16 | element to DicomAttr
  static final HashMap attrs_ = new HashMap();

  /**
   * Runs once, when the class is first used. A malformed tag or VM in any row throws
   * NumberFormatException here, which fails the initialization of the whole class, so every later
   * use of DicomAttrDef fails too. A tag listed twice is not rejected: the later row replaces the
   * earlier one in the map, but getModuleAttrs would still list both.
   */
  static
  {
    // Rows whose module column is null, such as the window and rescale values, are added to the
    // map like any other row. They can be looked up by tag but belong to no module.
    for (int i = 0; i < def_.length; i++)
    {
      // Parses the group from the first four characters of the tag, for example "0028,0010" gives
      // 0x0028.
      int grp_num = getGrpNum(def_[i]);
      // Parses the element from the characters after the comma, so "0028,0010" gives 0x0010.
      int elem_num = getElemNum(def_[i]);
      // The key for ROWS is 0x0028 << 16 | 0x0010 = 0x00280010. Group and element each fit in 16
      // bits, so keys never collide; a group of 0x8000 or above makes the key negative, but it
      // stays unique. The DicomAttr gets the VR, the XML element name and the module, which may be
      // null, straight from the row.
      attrs_.put(new Integer(grp_num << 16 | elem_num),
                 new DicomAttr(grp_num, elem_num, getVM(def_[i]), def_[i][2], def_[i][3], def_[i][4]));
    }
  }

  /**
   * Gives the dictionary's attribute, or a DicomDefaultAttr, which skips the value, for a tag
   * that is not in it.
   */
  public static DicomAttr getAttr(int grp_num, int elem_num)
  {
    // A fresh Integer works as the lookup key because Integer compares and hashes by value. The
    // key is built the same way as in the static initializer, so both must stay in step.
    DicomAttr attr = (DicomAttr) attrs_.get(new Integer(grp_num << 16 | elem_num));
    if (attr == null)
      attr = new DicomDefaultAttr(grp_num, elem_num, -1, null, null, null);
    // A tag in the dictionary returns the one DicomAttr stored in the map, so every caller shares
    // that object. A tag not in it gets a new DicomDefaultAttr on each call, with VM -1 and null
    // VR, name and module.
    return attr;
  }

  /**
   * The attributes of a module in dictionary order, each as group, element, VM (-1 for no upper
   * bound) and 1 when it must have a value (type 1), else 0.
   */
  public static int[][] getModuleAttrs(String module_tag)
  {
    // Collects int[4] rows: group, element, VM and the type-1 flag.
    ArrayList rows = new ArrayList();
    // Walks the whole table in order, so a module's attributes come out in the order they are
    // written above, not in tag order.
    for (int i = 0; i < def_.length; i++)
    {
      // module_tag must not be null, or equals throws. Rows with a null module column never match
      // any name. An unknown name matches nothing and gives an empty array.
      if (module_tag.equals(def_[i][4]))
        rows.add(new int[] {getGrpNum(def_[i]), getElemNum(def_[i]), getVM(def_[i]),
                            def_[i][5].equals("1") ? 1 : 0});
    }
    // Sizing the target array gives the caller an int[][] with exactly one entry per matching row.
    // For "IMAGE_PLANE" that is 5 rows, starting with {0x0028, 0x0030, 2, 1} for pixel spacing.
    return (int[][]) rows.toArray(new int[rows.size()][]);
  }

  /**
   * The tag string is expected as "GGGG,EEEE", with the group in the first four characters.
   */
  private static int getGrpNum(String[] def)
  {
    // Radix 16 accepts upper-case hex, so "0020" gives 32 and "2050" gives 0x2050.
    return Integer.parseInt(def[0].substring(0, 4), 16);
  }

  /**
   * The element is everything after the comma at index 4, so the comma itself must sit there.
   */
  private static int getElemNum(String[] def)
  {
    // For "0020,000D" this gives 0x000D, which is 13.
    return Integer.parseInt(def[0].substring(5), 16);
  }

  // "1-n" and "2-n" have no upper bound
  private static int getVM(String[] def)
  {
    // Both "1-n" and "2-n" return -1, so the lower bound of 2 for IMAGE_TYPE is not kept in the
    // result.
    if (def[1].endsWith("-n"))
      return -1;
    // A fixed count such as "6" for image orientation gives 6, and "3" for the palette descriptors
    // gives 3. A range with an upper bound, such as "1-3", would throw here, so the table must use
    // only fixed counts or ones ending in "-n".
    return Integer.parseInt(def[1]);
  }
}
