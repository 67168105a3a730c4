/*
 * Reads a DICOM stream by skipping the 128-byte preamble, checking the "DICM" magic and parsing
 * the group 0002 meta header as explicit VR little endian, then parsing the body in whichever VR
 * the transfer syntax attribute selected. Every decoded attribute goes through handleAttribute,
 * which files it into one of nine module value slots for XML output and copies geometry, pixel
 * encoding, window, rescale and palette values into fields that the getters return. parseDicomObj
 * or dumpStream has to run first, because the getters, convertToXml and getCompressedImage only
 * read the state the parse leaves behind. For compressed pixel data, extractImg seeks back to the
 * recorded pixel data offset and walks the fragment items to return offset/length pairs.
 */
package oracle.ord.media.dicom.engine;

import java.io.EOFException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.LinkedList;

import oracle.ord.media.dicom.attr.DicomAttr;
import oracle.ord.media.dicom.attr.DicomAttrDef;
import oracle.ord.media.dicom.attr.DicomAttrValue;
import oracle.ord.media.dicom.dt.DicomDt;
import oracle.ord.media.dicom.dt.DicomDtDef;
import oracle.ord.media.dicom.dt.DicomDtUI;
import oracle.ord.media.dicom.io.DicomDataStream;
import oracle.ord.media.dicom.io.DicomIOException;
import oracle.ord.media.dicom.mod.DicomMod;
import oracle.ord.media.dicom.mod.DicomModDef;
import oracle.ord.media.dicom.mod.DicomModFactory;
import oracle.ord.media.dicom.mod.DicomModVal;
import oracle.ord.media.io.SeekableInputStream;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * parses a DICOM stream and extracts the image metadata from it.<br>
 * Or it dumps the DICOM stream as a list of attribute tags followed by<br>
 * the XML form of the metadata
 */
public class DicomMetadataReader implements DicomImageMetadataReader {
	/**
	 * Source of every read. It also holds the message log that each reader fetches, plus the
	 * character set, palette descriptors and anatomical region values that the parse passes into
	 * it or takes from it.
	 */
	DicomDataStream is_;

	/**
	 * These image fields hold ATTRIBUTE_NOT_PRESENT until handleAttribute meets their group 0x0028
	 * element, so a getter called before parsing, or on a file without that element, returns that
	 * marker.
	 */
	int samples_per_pixel_;

	int photometric_interpretation_;

	int row_;

	int column_;

	int bits_allocated_;

	int bits_stored_;

	int high_bit_;

	int pixel_representation_;

	/**
	 * Absolute offset of the first byte of the pixel data value, just past its length field; -1
	 * until the (0x7FE0,0x0010) tag is read. extractImg seeks to this value minus 4 to reread the
	 * length.
	 */
	long pixel_data_;

	/**
	 * Stays true unless the transfer syntax reports compression; getCompressedImage returns null
	 * while it is true.
	 */
	boolean uncompressed_byte_stream_;

	int compression_codec_;

	int planar_configuration_;

	/**
	 * Works as a counter, not a boolean: window center adds 2 and window width adds 1, so it
	 * reaches 3 when each was read once; bracketPixelValues tests for 3 or more. has_modality_lut_
	 * (intercept 2, slope 1) and min_max_val_ (min 2, max 1) work the same way.
	 */
	int has_voi_lut_;

	double window_center_;

	double window_width_;

	int has_modality_lut_;

	double rescale_intercept_;

	double rescale_slope_;

	int min_max_val_;

	/**
	 * The starting values 100000 and -100000 mean nothing; read min_val_ and max_val_ only when
	 * hasMinMaxValue is true.
	 */
	int min_val_;

	int max_val_;

	/**
	 * Palette descriptor and data arrays stay null when the matching 0x0028 element is absent or
	 * has no value.
	 */
	int[] red_color_LUD_;

	int[] blue_color_LUD_;

	int[] green_color_LUD_;

	int[] red_color_LUT_;

	int[] blue_color_LUT_;

	int[] green_color_LUT_;

	/**
	 * Indexed by the module id from DicomModDef.lookupModule. A slot is created on the first
	 * attribute of its module, so a null slot means no attribute of that module was seen, and
	 * convertToXml rejects that for mandatory modules.
	 */
	DicomModVal[] mod_vals_;

	/**
	 * Set only from the transfer syntax in the meta header. If both are still false after the
	 * header, no body is read; if both become true, handleAttribute throws.
	 */
	boolean implicit_vr_;

	boolean explicit_vr_;

	/**
	 * An all-ones 32-bit length as returned by readUnsignedIntLE; offset table entries and
	 * fragment lengths equal to it are rejected.
	 */
	static final long VARIABLE_LENGTH_INDICATOR = 0xFFFFFFFFL;

	/**
	 * Only wraps the stream and sets defaults; nothing is read until parseDicomObj or dumpStream.
	 */
	public DicomMetadataReader(SeekableInputStream stream) {
		is_ = new DicomDataStream(stream);
		//init class
		samples_per_pixel_ = ATTRIBUTE_NOT_PRESENT;
		photometric_interpretation_ = ATTRIBUTE_NOT_PRESENT;
		row_ = ATTRIBUTE_NOT_PRESENT;
		column_ = ATTRIBUTE_NOT_PRESENT;
		bits_allocated_ = ATTRIBUTE_NOT_PRESENT;
		bits_stored_ = ATTRIBUTE_NOT_PRESENT;
		high_bit_ = ATTRIBUTE_NOT_PRESENT;
		pixel_representation_ = ATTRIBUTE_NOT_PRESENT;
		pixel_data_ = -1;
		uncompressed_byte_stream_ = true;
		compression_codec_ = PIXEL_COMPRESSION_NONE;
		planar_configuration_ = ATTRIBUTE_NOT_PRESENT;
		red_color_LUD_ = null;
		blue_color_LUD_ = null;
		green_color_LUD_ = null;
		red_color_LUT_ = null;
		blue_color_LUT_ = null;
		green_color_LUT_ = null;
		has_voi_lut_ = 0;
		window_center_ = 0;
		window_width_ = 0;
		rescale_intercept_ = 0;
		rescale_slope_ = 0;
		has_modality_lut_ = 0;
		min_max_val_ = 0;
		min_val_ = 100000;
		max_val_ = -100000;
		implicit_vr_ = false;
		explicit_vr_ = false;
		// The nine slots match the fixed loop bound in convertToXml.
		mod_vals_ = new DicomModVal[9];
		for (int i = 0; i < 9; ++i) {
			mod_vals_[i] = null;
		}
	}

	/**
	 * The header read decides which body reader runs. A transfer syntax that sets neither VR flag
	 * ends the parse after the header, leaving the image fields at their defaults.
	 */
	public void parseDicomObj() throws DicomException {
		/* will throw exception if the meta header can not be parsed successfully */
		readHeaderELE();
		if (implicit_vr_) {
			readBodyILE();
		}
		if (explicit_vr_) {
			readBodyELE();
		}
	}

	/**
	 * Rewinds to offset 0 and points the stream's log at writer, so the per-tag lines and the
	 * final XML both go to the same writer. Errors are printed and close the writer; a successful
	 * dump leaves it open for the caller.
	 */
	public void dumpStream(PrintWriter writer) {
		try {
			is_.seek(0);
			writer.println("------------- Begin content dump ---------");
			// Must run before readHeaderELE, because every reader gets its log from is_ when it
			// starts.
			is_.setMessageStream(writer);
			//try parse
			readHeaderELE();
			if (implicit_vr_) {
				readBodyILE();
			}
			if (explicit_vr_) {
				readBodyELE();
			}
			//change to xml
			XMLDocument xml_doc = convertToXml();
			xml_doc.print(writer);
			writer.println("------------- end of dumping --------");
		} catch (DicomException e) {
			writer.println(e.getMessage());
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
			writer.println(e.getMessage());
			writer.println("------------- Unexpected exception occurred --------");
			writer.close();
		}

	}

	public int getSamplesPerPixel() {
		return samples_per_pixel_;
	}

	public int getPhotometricInterpretation() {
		return photometric_interpretation_;
	}

	public int getRows() {
		return row_;
	}

	public int getColumns() {
		return column_;
	}

	public int getBitsAllocated() {
		return bits_allocated_;
	}

	public int getBitsStored() {
		return bits_stored_;
	}

	public int getHighBit() {
		return high_bit_;
	}

	public int getPixelRepresentation() {
		return pixel_representation_;
	}

	public long getPixelData() {
		return pixel_data_;
	}

	public boolean isUncompressedByteStream() {
		return uncompressed_byte_stream_;
	}

	public int getPlanarConfiguration() {
		return planar_configuration_;
	}

	/**
	 * True once both rescale intercept and slope were read (counter at 3 or more).
	 */
	public boolean mapStoredValues() {
		if (has_modality_lut_ >= 3) {
			return true;
		}
		return false;
	}

	public double getStoredValueMappingSlope() {
		return rescale_slope_;
	}

	public double getStoredValueMappingIntercept() {
		return rescale_intercept_;
	}

	/**
	 * True once both window center and width were read.
	 */
	public boolean bracketPixelValues() {
		if (has_voi_lut_ >= 3) {
			return true;
		}
		return false;
	}

	public double getWindowCenter() {
		return window_center_;
	}

	public double getWindowWidth() {
		return window_width_;
	}

	/**
	 * True once both smallest and largest pixel value were read as Integer or Short.
	 */
	public boolean hasMinMaxValue() {
		if (min_max_val_ >= 3) {
			return true;
		}
		return false;
	}

	public int getPixelMinValue() {
		return min_val_;
	}

	public int getPixelMaxValue() {
		return max_val_;
	}

	public int[] getRedPaletteColorLookupTableDescriptor() {
		return red_color_LUD_;
	}

	public int[] getRedPaletteColorLookupTableData() {
		return red_color_LUT_;
	}

	public int[] getBluePaletteColorLookupTableDescriptor() {
		return blue_color_LUD_;
	}

	public int[] getBluePaletteColorLookupTableData() {
		return blue_color_LUT_;
	}

	public int[] getGreenPaletteColorLookupTableDescriptor() {
		return green_color_LUD_;
	}

	public int[] getGreenPaletteColorLookupTableData() {
		return green_color_LUT_;
	}

	public int getCompressionCodec() {
		return compression_codec_;
	}

	/**
	 * Builds a fresh document holding only the DICOM_IMAGE root and its namespace attributes. The
	 * root must be appended before delegating, because the overload finds it by tag name.
	 */
	public XMLDocument convertToXml() throws DicomException {
		XMLDocument xml_doc = new XMLDocument();
		//document name space
		Element root = xml_doc.createElement("DICOM_IMAGE");
		root.setAttribute("xmlns", "http://xmlns.oracle.com/ord/meta/dicomImage");
		root.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
		xml_doc.appendChild(root);
		convertToXml(xml_doc);
		//make sure the document is UTF-8
		xml_doc.setEncoding("UTF-8");
		return xml_doc;
	}

	/**
	 * Needs exactly one DICOM_IMAGE element in xml_doc, or it throws. It appends the fixed header
	 * and then each filled module in id order 0 to 8, throwing NOT_DICOM at the first mandatory
	 * module whose slot is null. Modules before that one have already been appended when it
	 * throws.
	 */
	public Document convertToXml(Document xml_doc) throws DicomException {
		NodeList nodes = xml_doc.getElementsByTagName("DICOM_IMAGE");
		if (nodes.getLength() != 1) {
			throw new DicomException("Incorrect Dicom document");
		}
		Node root_node = nodes.item(0);
		addHeader(xml_doc, root_node);
		for (int i = 0; i < 9; ++i) {
			DicomMod mod = DicomModDef.getModule(i);
			if (mod.isMandatory() && mod_vals_[i] == null) {
				StringBuffer buf = new StringBuffer();
				buf.append("XML Schema validation error,missing mandatory ");
				buf.append("module ").append(mod.getModuleName()).append(".");
				throw new DicomException(buf.toString(),
						DicomException.DICOM_EXCEPTION_NOT_DICOM);
			}
			if (mod_vals_[i] != null) {
				mod_vals_[i].addToXmlDoc(xml_doc, root_node);
			}
		}
		return xml_doc;
	}

	/**
	 * Every value written here is a fixed literal; nothing comes from the parsed stream.
	 */
	private void addHeader(Document doc, Node n) {
		Element header = doc.createElement("ORD_DICOM_HEADER");
		Element dicom_ver = doc.createElement("VERSION");
		dicom_ver.appendChild(doc.createTextNode("1.0"));
		header.appendChild(dicom_ver);
		Element dicom_std = doc.createElement("DICOM_STANDARD_VERSION");
		dicom_std.appendChild(doc.createTextNode("3"));
		header.appendChild(dicom_std);
		Element dicom_rel = doc.createElement("DICOM_STANDARD_RELEASE");
		dicom_rel.appendChild(doc.createTextNode("2003"));
		header.appendChild(dicom_rel);
		n.appendChild(header);
	}

	/**
	 * Meta header loop. meta_header_end stays -1 until the group length element (0x0002,0x0000) is
	 * read, so until then the stop test is skipped and 100000 is never used. Example: after 128
	 * preamble bytes, 4 magic bytes and the 12-byte explicit-VR group length element, the pointer
	 * is at 144; a group length of 190 makes the loop stop at the first attribute boundary at or
	 * past 334.
	 */
	private void readHeaderELE() throws DicomException {
		PrintWriter log = is_.getMessageStream();
		long meta_header_size = 100000;
		long meta_header_end = -1;
		try {
			// A stream shorter than the preamble fails here as NOT_DICOM before any tag is read.
			if (is_.skip(128) < 128) {
				log.println("File too short, not a DICOM file");
				throw new DicomException("Not a valid DICOM file",
						DicomException.DICOM_EXCEPTION_NOT_DICOM);
			}
			String magic = is_.readString(4);
			if (!magic.equals("DICM")) {
				log.println("Invalid Magic number <" + magic + ">");
				throw new DicomException("Not a valid DICOM file",
						DicomException.DICOM_EXCEPTION_NOT_DICOM);
			}
			//attributes are presented as Group Number-Element Number(2 bytes)
			//=AA|BB|CC|DD
			int group_num_type = DicomDtDef.lookupDT("GROUP_NUM");
			int elem_num_type = DicomDtDef.lookupDT("ELEM_NUM");
			for (;;) {
				DicomDt group_num_dt = is_.readDicomDtELE(group_num_type, 2);
				DicomDt elem_num_dt = is_.readDicomDtELE(elem_num_type, 2);

				log.print("Attr: tag <" + group_num_dt.toXmlString() + ","
						+ elem_num_dt.toXmlString() + ">, ");
				int group_num = ((Integer) group_num_dt.getValue()).intValue();
				int elem_num = ((Integer) elem_num_dt.getValue()).intValue();
				// Any group number of 0x0004 or more, met before the length-based stop, aborts
				// with WRONG_META_HEADER.
				if (group_num >= 0x0004) {
					//Wrong meta header start
					log
							.println("Parsing error, incorrect "
									+ "group number in header");
					throw new DicomException(
							"File meta header parse failed",
							DicomException.DICOM_EXCEPTION_WRONG_META_HEADER);
				}
				DicomAttr attr = DicomAttrDef.getAttr(group_num, elem_num);
				DicomAttrValue attr_value = attr.readAttrELE(is_);
				// An attribute without a value is not handled, but it still counts toward the
				// header length.
				if (attr_value == null) {
					//try to see if we finished reading header
					if (meta_header_end > 0) {
						if (is_.getFilePointer() - meta_header_end >= meta_header_size) {
							break;
						}
					}
				} else {
					handleAttribute(group_num, elem_num, attr_value);
					if (group_num == 0x0002 && elem_num == 0x0000) {
						//tag length attribute
						meta_header_size = ((Long) attr_value.getValue()
								.getValue()).intValue();
						meta_header_end = is_.getFilePointer();
					}
					//try to see if we finished reading header
					if (meta_header_end > 0) {
						if (is_.getFilePointer() - meta_header_end >= meta_header_size) {
							break;
						}
					}
				}
			}
		} catch (DicomException e) {
			// Rethrown unchanged, so only plain I/O failures are wrapped as WRONG_META_HEADER.
			throw e;
		} catch (IOException e) {
			log.println("Parsing error in header");
			throw new DicomException("File meta header parse failed", e,
					DicomException.DICOM_EXCEPTION_WRONG_META_HEADER);
		}
		log.println("----------------- end file metaheader --------");
	}

	/**
	 * Reads explicit VR tags until the stream ends. End of stream is the normal way out, whether
	 * it arrives as EOFException, as a DicomIOException wrapping one, or as a DicomException
	 * wrapping one. Any other I/O failure becomes PARSE_ERR, and so does a group number below
	 * 0x0004, which belongs to the meta header.
	 */
	private void readBodyELE() throws DicomException {
		PrintWriter log = is_.getMessageStream();
		log.println("----------------- File body ---------");
		log.println("Explicit VR little edian body");
		try {
			//attributes are presented in Group Number-Element Number(2 bytes)=AAFE
			int group_num_type = DicomDtDef.lookupDT("GROUP_NUM");
			int elem_num_type = DicomDtDef.lookupDT("ELEM_NUM");
			for (;;) {
				DicomDt group_num_dt = is_.readDicomDtELE(group_num_type, 2);
				DicomDt elem_num_dt = is_.readDicomDtELE(elem_num_type, 2);

				log.print("Attr: tag <" + group_num_dt.toXmlString() + ","
						+ elem_num_dt.toXmlString() + ">, ");
				int group_num = ((Integer) group_num_dt.getValue()).intValue();
				if (group_num < 0x0004) {
					log.println("Parsing error, incorrect "
							+ "group number in body");
					log.flush();
					throw new DicomException("Dicom file body parse failed",
							DicomException.DICOM_EXCEPTION_PARSE_ERR);
				}
				int elem_num = ((Integer) elem_num_dt.getValue()).intValue();
				DicomAttr attr = DicomAttrDef.getAttr(group_num, elem_num);
				// The offset is taken before readAttrELE moves the pointer past the value. The +8
				// skips the 2-byte VR, 2 reserved bytes and 4-byte length that follow the tag for
				// this element.
				if (group_num == 0x7FE0 && elem_num == 0x0010) {
					//pointer position before reading the pixel data
					pixel_data_ = is_.getFilePointer() + 8;
				}
				DicomAttrValue attr_value = attr.readAttrELE(is_);
				// Elements without a value are skipped without going through handleAttribute.
				if (attr_value == null) {
					continue;
				} else {
					//process the attribute
					handleAttribute(group_num, elem_num, attr_value);
				}
			}
		} catch (EOFException e) {
			// EOFException is a subclass of IOException, so it has to be caught before the general
			// IOException handler for end of stream to count as success.
			log.println("----------------- end file body --------");
			return;
		} catch (DicomIOException e) {
			if (e.getException() instanceof EOFException) {
				log.println("----------------- end file body --------");
				return;
			}
			log.println("IOException when parsing body");
			throw new DicomException("Dicom file body parse failed", e,
					DicomException.DICOM_EXCEPTION_PARSE_ERR);
		} catch (IOException e) {
			e.printStackTrace();
			log.println(e.getMessage());
			log.println("Exception occurred when parsing body.");
			throw new DicomException("Dicom file body parse failed", e,
					DicomException.DICOM_EXCEPTION_PARSE_ERR);
		} catch (DicomException e) {
			if (e.getException() instanceof EOFException) {
				log.println("----------------- end file body --------");
				return;
			}
			throw e;
		}

	}

	/**
	 * Same loop as readBodyELE, but tags and values are read with the implicit VR readers. Its
	 * exit rules on end of stream and errors are the same.
	 */
	private void readBodyILE() throws DicomException {
		PrintWriter log = is_.getMessageStream();
		log.println("----------------- File body ---------");
		log.println("Implicit VR little edian body");
		try {
			//attributes are presented in Group Number-Element Number(2 bytes)=AAFE
			int group_num_type = DicomDtDef.lookupDT("GROUP_NUM");
			int elem_num_type = DicomDtDef.lookupDT("ELEM_NUM");
			for (;;) {
				DicomDt group_num_dt = is_.readDicomDtILE(group_num_type, 2);
				DicomDt elem_num_dt = is_.readDicomDtILE(elem_num_type, 2);

				log.print("Attr: tag <" + group_num_dt.toXmlString() + ","
						+ elem_num_dt.toXmlString() + ">, ");
				int group_num = ((Integer) group_num_dt.getValue()).intValue();
				if (group_num < 0x0004) {
					log.println("Parsing error, incorrect "
							+ "group number in body");
					log.flush();
					throw new DicomException("Dicom file body parse failed",
							DicomException.DICOM_EXCEPTION_PARSE_ERR);
				}
				int elem_num = ((Integer) elem_num_dt.getValue()).intValue();
				DicomAttr attr = DicomAttrDef.getAttr(group_num, elem_num);
				// In implicit VR only the 4-byte length follows the tag, hence +4 instead of +8.
				if (group_num == 0x7FE0 && elem_num == 0x0010) {
					//pointer position before reading the pixel data
					pixel_data_ = is_.getFilePointer() + 4;
				}
				DicomAttrValue attr_value = attr.readAttrILE(is_);
				if (attr_value == null) {
					continue;
				} else {
					//process the attribute
					handleAttribute(group_num, elem_num, attr_value);
				}
			}
		} catch (EOFException e) {
			log.println("----------------- end file body --------");
			return;
		} catch (DicomIOException e) {
			if (e.getException() instanceof EOFException) {
				log.println("----------------- end file body --------");
				return;
			}
			log.println("IOException when parsing body");
			throw new DicomException("Dicom file body parse failed", e,
					DicomException.DICOM_EXCEPTION_PARSE_ERR);
		} catch (IOException e) {
			e.printStackTrace();
			log.println(e.getMessage());
			log.println("Exception occurred when parsing body.");
			throw new DicomException("Dicom file body parse failed", e,
					DicomException.DICOM_EXCEPTION_PARSE_ERR);
		} catch (DicomException e) {
			if (e.getException() instanceof EOFException) {
				log.println("----------------- end file body --------");
				return;
			}
			throw e;
		}

	}

	/**
	 * Sorts one decoded attribute in three steps. First, the (0x0020,0x9111) tag is replaced by
	 * the two values the stream collected, re-dispatched under (0x0020,0x9112) and
	 * (0x0008,0x2218). Second, an attribute with a known parent module is filed into that module's
	 * slot. Third, only groups 0x0002, 0x0008 and 0x0028 update reader state.
	 */
	private void handleAttribute(int group_num, int elem_num,
			DicomAttrValue attr_value) throws DicomException {
		PrintWriter log = is_.getMessageStream();
		if (attr_value == null) {
			StringBuffer buf = new StringBuffer();
			buf.append("Got null value for Dicom attribute value <").append(
					group_num).append(",").append(elem_num).append(">");
			log.println(buf.toString());
			throw new DicomException("Dicom file body parse failed",
					DicomException.DICOM_EXCEPTION_PARSE_ERR);
		}
		if (group_num == 0x0020 && elem_num == 0x9111) {
			//handle the anatomical region values collected by the data stream
			DicomAttrValue v = is_.getAnatomicalRegion();
			if (v != null) {
				handleAttribute(0x0020, 0x9112, v);
			}
			v = is_.getAnatomicalRegionCSQ();
			if (v != null) {
				handleAttribute(0x0008, 0x2218, v);
			}
			return;
		}
		//check the validity if this attribute is in image module
		String module_name = attr_value.getParentModule();
		if (module_name != null) {
			// A negative id means the module name is unknown, so the attribute is not filed
			// anywhere but can still update the fields below.
			int mod_id = DicomModDef.lookupModule(module_name);
			if (mod_id >= 0) {
				if (mod_vals_[mod_id] == null) {
					mod_vals_[mod_id] = DicomModFactory.createModule(mod_id);
				}
				mod_vals_[mod_id].add(attr_value);
				DicomMod mod = DicomModDef.getModule(mod_id);
				// The attribute must be listed in the module that claims it; otherwise this is
				// treated as an assertion failure.
				int mod_attr_id = mod.getID(group_num, elem_num);
				if (mod_attr_id < 0) {
					log
							.println("assertion error, attribute "
									+ "has not been found in its parent module");
					throw new DicomException(
							"assertion error, parent module-attribute");
				}
				//check if we are missing mandatory attribute here
				if (mod.getAttrMandatory(mod_attr_id)
						&& attr_value.getValue() == null) {
					// The attribute was already added to its slot before this check, but the
					// exception stops the parse anyway.
					log
							.println("Not a conformant DICOM image, missing mandatory "
									+ "attribute value for tag: ("
									+ group_num
									+ ","
									+ elem_num
									+ ")");
					log.flush();
					throw new DicomException(
							"Not a conformant DICOM image, missing mandatory "
									+ "attribute value for tag: (" + group_num
									+ "," + elem_num + ")",
							DicomException.DICOM_EXCEPTION_NOT_DICOM);
				}
			}
		}

		if (group_num != 0x0002 && group_num != 0x0028 && group_num != 0x0008) {
			return;
		}
		if (group_num == 0x0002) {
			if (elem_num == 0x0002) {
				//media sop uid
				DicomDtUI uid = (DicomDtUI) attr_value.getValue();
				// The media SOP class must be recognised and must be an image class, or parsing
				// stops with UNKNOWN_SOP or NOT_AN_IMAGE.
				if (!uid.knownSop()) {
					//uknown SOP
					log
							.println("SOP uid is not one of the 2003 standard");
					throw new DicomException("Unknown SOP UID",
							DicomException.DICOM_EXCEPTION_UNKNOWN_SOP);
				}
				if (!uid.isImage()) {
					//doesn't support non-image objects
					log.println("SOP uid indicates it is not a DICOM image");
					throw new DicomException("Not a DICOM image",
							DicomException.DICOM_EXCEPTION_NOT_AN_IMAGE);
				}
			}
			// The transfer syntax sets the compression flag, the codec and the VR flags that
			// decide which body reader runs after the header. The flags are only ever set to true
			// here, so a syntax that reports both VRs is rejected below.
			if (elem_num == 0x0010) {
				//transfer syntax
				DicomDtUI uid = (DicomDtUI) attr_value.getValue();
				if (!uid.supportsTS()) {
					//uknown TS
					log.println("Transfer syntax is not supported");
					throw new DicomException("Unsupported transfer syntax",
							DicomException.DICOM_EXCEPTION_NOT_SUPPORT_TRANSFER_SYN);
				}
				if (uid.isCompressed()) {
					log.println("The image data is compressed");
					uncompressed_byte_stream_ = false;
				}
				compression_codec_ = uid.getCompressionCodec();
				if (uid.isELE()) {
					log.println("Little endian explicit VR data stream");
					explicit_vr_ = true;
				}
				if (uid.isILE()) {
					log.println("Little endian implicit VR data stream");
					implicit_vr_ = true;
				}
				if (explicit_vr_ && implicit_vr_) {
					throw new DicomException("Incorrect transfer syntax "
							+ uid,
							DicomException.DICOM_EXCEPTION_NOT_SUPPORT_TRANSFER_SYN);
				}
			}
		}
		if (group_num == 0x0008 && elem_num == 0x0005) {
			//character set encoding type
			DicomDt dt = attr_value.getValue();
			// Only a present value is passed to the stream; an empty element leaves the stream's
			// setting as it was.
			if (dt != null) {
				String character_set_encoding = (String) dt.getValue();
				is_.setCharacterSetEncoding(character_set_encoding);
			}
		}
		if (group_num == 0x0028) {
			// dt can be null. Cases without a null test (samples, photometric interpretation,
			// rows, columns, bits, pixel representation) cast dt directly and need the value to be
			// present.
			DicomDt dt = attr_value.getValue();
			//image module
			switch (elem_num) {
				case 0x0002 :
					//number of smaples per pixel 
					samples_per_pixel_ = ((Integer) (dt.getValue()))
							.intValue();
					// One sample per pixel defaults planar configuration to interleaved. Tags
					// arrive in ascending order, so a later (0x0028,0x0006) replaces this; with 3
					// samples and no 0x0006 the field stays ATTRIBUTE_NOT_PRESENT.
					if (samples_per_pixel_ == 1) {
						planar_configuration_ = PLANAR_CONFIGURATION_INTERLEAVED;
					}
					break;
				case 0x0004 :
					//photometric interpretation
					photometric_interpretation_ = mapPhotoInterp((String) (dt
							.getValue()));
					break;
				case 0x0006 :
					if (dt == null) {
						//0006 is type 3, therefore it can be null
						break;
					}
					// Value 0 maps to 1000 and 1 to 1001. Any other value gives -2, the same
					// "unrecognized" marker used for pixel representation and photometric
					// interpretation.
					int planar_config = ((Integer) dt.getValue()).intValue();
					if (planar_config == 0) {
						planar_configuration_ = PLANAR_CONFIGURATION_INTERLEAVED;
					} else if (planar_config == 1) {
						planar_configuration_ = PLANAR_CONFIGURATION_PLANEATONCE;
					} else {
						planar_configuration_ = ATTRIBUTE_INVALID;
					}
					break;
				case 0x0010 :
					//rows
					row_ = ((Integer) dt.getValue()).intValue();
					break;
				case 0x0011 :
					//columns
					column_ = ((Integer) dt.getValue()).intValue();
					break;
				case 0x0100 :
					//bits_allocated
					bits_allocated_ = ((Integer) dt.getValue()).intValue();
					break;
				case 0x0101 :
					bits_stored_ = ((Integer) dt.getValue()).intValue();
					break;
				case 0x0102 :
					high_bit_ = ((Integer) dt.getValue()).intValue();
					break;
				case 0x0103 :
					//pixel representation
					int pixel_representation = ((Integer) dt.getValue())
							.intValue();
					// 0 means unsigned and 1 means two's complement; any other value is marked
					// ATTRIBUTE_INVALID rather than rejected.
					if (pixel_representation == 0) {
						pixel_representation_ = PIXEL_REPRESENTATION_UNSIGNED;
					} else if (pixel_representation == 1) {
						pixel_representation_ = PIXEL_REPRESENTATION_2SCOMP;
					} else {
						pixel_representation_ = ATTRIBUTE_INVALID;
					}
					break;
				case 0x0108 :
					//smallest image pixel value
					if (dt == null) {
						break;
					}
					// Adds 2 first and takes it back if the value is neither Integer nor Short. A
					// Short is sign-extended: a smallest value of -1024 and a largest of 3071
					// leave the counter at 3 and min_val_ at -1024.
					min_max_val_ += 2;
					if (dt.getValue() instanceof Integer) {
						min_val_ = ((Integer) dt.getValue()).intValue();
					} else if (dt.getValue() instanceof Short) {
						min_val_ = ((Short) dt.getValue()).shortValue();
					} else {
						min_max_val_ -= 2;
					}
					break;
				case 0x0109 :
					//largest image pixel value
					if (dt == null) {
						break;
					}
					min_max_val_ += 1;
					if (dt.getValue() instanceof Integer) {
						max_val_ = ((Integer) dt.getValue()).intValue();
					} else if (dt.getValue() instanceof Short) {
						max_val_ = ((Short) dt.getValue()).shortValue();
					} else {
						min_max_val_ -= 1;
					}
					break;
				case 0x1050 :
					if (dt == null) {
						break;
					}
					// Center adds 2 and width adds 1, so a file with both ends at 3 and
					// bracketPixelValues returns true.
					has_voi_lut_ += 2;
					window_center_ = ((Double) dt.getValue()).doubleValue();
					break;
				case 0x1051 :
					if (dt == null) {
						break;
					}
					has_voi_lut_ += 1;
					window_width_ = ((Double) dt.getValue()).doubleValue();
					break;
				case 0x1052 :
					if (dt == null) {
						break;
					}
					// Intercept adds 2 and slope adds 1, so both present gives 3 and
					// mapStoredValues returns true.
					has_modality_lut_ += 2;
					rescale_intercept_ = ((Double) dt.getValue()).doubleValue();
					break;
				case 0x1053 :
					if (dt == null) {
						break;
					}
					has_modality_lut_ += 1;
					rescale_slope_ = ((Double) dt.getValue()).doubleValue();
					break;
				case 0x1101 :
					if (dt == null) {
						break;
					}
					// The descriptor is also handed to the data stream. In ascending tag order it
					// is read before the 0x12xx data element of the same colour.
					red_color_LUD_ = (int[]) dt.getValue();
					is_.setRedLUD(red_color_LUD_);
					break;
				case 0x1102 :
					if (dt == null) {
						break;
					}
					green_color_LUD_ = (int[]) dt.getValue();
					is_.setGreenLUD(green_color_LUD_);
					break;
				case 0x1103 :
					if (dt == null) {
						break;
					}
					blue_color_LUD_ = (int[]) dt.getValue();
					is_.setBlueLUD(blue_color_LUD_);
					break;
				case 0x1201 :
					if (dt == null) {
						break;
					}
					red_color_LUT_ = (int[]) dt.getValue();
					break;
				case 0x1202 :
					if (dt == null) {
						break;
					}
					green_color_LUT_ = (int[]) dt.getValue();
					break;
				case 0x1203 :
					if (dt == null) {
						break;
					}
					blue_color_LUT_ = (int[]) dt.getValue();
					break;
			}
		}
	}

	/**
	 * Matches the exact, case-sensitive string with no trimming; any other string maps to
	 * ATTRIBUTE_INVALID, and a null string throws NullPointerException at the first equals call.
	 */
	private int mapPhotoInterp(String pi) {
		if (pi.equals("MONOCHROME1")) {
			return PHOTOMETRIC_INTERPRETATION_MONOCHROME1;
		}
		if (pi.equals("MONOCHROME2")) {
			return PHOTOMETRIC_INTERPRETATION_MONOCHROME2;
		}
		if (pi.equals("PALETTE COLOR")) {
			return PHOTOMETRIC_INTERPRETATION_PALETTECOLOR;
		}
		if (pi.equals("RGB")) {
			return PHOTOMETRIC_INTERPRETATION_RGB;
		}
		if (pi.equals("HSV")) {
			return PHOTOMETRIC_INTERPRETATION_HSV;
		}
		if (pi.equals("ARGB")) {
			return PHOTOMETRIC_INTERPRETATION_ARGB;
		}
		if (pi.equals("CMYK")) {
			return PHOTOMETRIC_INTERPRETATION_CMYK;
		}
		if (pi.equals("YBR_FULL")) {
			return PHOTOMETRIC_INTERPRETATION_YBR_FULL;
		}
		if (pi.equals("YBR_FULL_422")) {
			return PHOTOMETRIC_INTERPRETATION_YBR_FULL_422;
		}
		if (pi.equals("YBR_PARTIAL_422")) {
			return PHOTOMETRIC_INTERPRETATION_YBR_PARTIAL_422;
		}
		if (pi.equals("YBR_ICT")) {
			return PHOTOMETRIC_INTERPRETATION_YBR_ICT;
		}
		if (pi.equals("YBR_RCT")) {
			return PHOTOMETRIC_INTERPRETATION_YBR_RCT;
		}
		return ATTRIBUTE_INVALID;
	}

	/**
	 * return the image data in an array of [offset_of_data, length_of_data,offset_of_data, ...]
	 */
	public long[] getCompressedImage() {
		// Returns null both for an uncompressed stream and when extraction fails, with the failure
		// written to the log. It depends on a prior parse having set pixel_data_ and the
		// compression flag.
		PrintWriter log = is_.getMessageStream();
		if (uncompressed_byte_stream_) {
			log.println("stream is not compressed");
			log.flush();
			return null;
		}
		try {
			return extractImg();
		} catch (DicomException e) {
			log.println("Exception occurs when extracting compressed images");
			e.printStackTrace(log);
			return null;
		}
	}

	/**
	 * Seeks to the pixel data length field and expects an undefined length, then the basic offset
	 * table item. A table of 4 or more bytes has its first entry skipped; if nothing is left,
	 * every fragment up to the sequence delimiter is collected. Otherwise the next entry is the
	 * span of the first frame. Example: a 12-byte table leaves 8 bytes; entry two, say 5008, is
	 * read, the last 4 bytes are skipped, and copyImage(5008) returns only the first frame's
	 * fragments.
	 */
	private long[] extractImg() throws DicomException {
		PrintWriter log = is_.getMessageStream();
		try {
			//the offset is there
			is_.seek(pixel_data_ - 4);
			if (!is_.readTag(0xFFFF, 0xFFFF)) {
				log
						.println("Missing variable length indicator for compressed images");
				throw new DicomException(
						"Missing variable length indicator for compressed images",
						DicomException.DICOM_EXCEPTION_PARSE_ERR);
			}
			if (!is_.readTag(0xFFFE, 0xE000)) {
				log.println("Missing basic offset table for compressed images");
				throw new DicomException(
						"Missing basic offset table for compressed images",
						DicomException.DICOM_EXCEPTION_PARSE_ERR);
			}
			long offset_table_len = is_.readUnsignedIntLE();
			// A table length of 1 to 3 bytes is not skipped; it reaches remain_bytes below as a
			// negative number and fails.
			if (offset_table_len >= 4) {
				//skip the first entry of the offset table
				is_.skip(4);
				offset_table_len -= 4;
			}
			if (offset_table_len == 0) {
				//do linear search, this might be useful
				//if the first fragment is null
				return copyImage(-1);
			}
			long first_frag_len = is_.readUnsignedIntLE();
			if (first_frag_len == VARIABLE_LENGTH_INDICATOR) {
				//unexpected code, should not happen
				throw new DicomException(
						"####ERROR#####: variable length value in offset table,",
						DicomException.DICOM_EXCEPTION_PARSE_ERR);
			}
			// This subtracts the 4-byte entry just read. A remainder that is not a multiple of 4
			// is only logged, and parsing continues.
			long remain_bytes = offset_table_len - 4;
			if (remain_bytes < 0) {
				throw new DicomException(
						"Incorrect basic offset table length",
						DicomException.DICOM_EXCEPTION_PARSE_ERR);
			} else if (remain_bytes % 4 != 0) {
				//just print out a warning message
				log
						.println("###WARNING#### incorrect basic offset length <"
								+ remain_bytes + ">");
			}
			//skip to the first data section
			is_.skip(remain_bytes);
			return copyImage(first_frag_len);
		} catch (IOException e) {
			throw new DicomException(
					"Parsing code sequence datatype failed with IOException.",
					e);
		}
	}

	/**
	 * At each item boundary it stops when first_frag_len is positive and the bytes collected so
	 * far reach it. Otherwise a sequence delimiter tag followed by a zero length ends the walk;
	 * any other data must be an item tag. Each item adds its length plus the 8 header bytes.
	 * Example: fragments of 2000 and 3000 give 2008, then 5016 ≥ 5008, returning [p1, 2000, p2,
	 * 3000].
	 */
	private long[] copyImage(long first_frag_len) throws IOException,
			DicomException {
		PrintWriter log = is_.getMessageStream();
		long frag_len_so_far = 0;
		//offset and then length of each fragment
		LinkedList lst = new LinkedList();
		long current_pos;
		for (;;) {
			current_pos = is_.getFilePointer();
			if (first_frag_len > 0) {
				if (frag_len_so_far >= first_frag_len) {
					//if this is enough 
					return toLongArray(lst);
				}
			}
			//if we read the sequence delimiter
			if (is_.readTag(0xFFFE, 0xE0DD)) {
				if (is_.readTag(0, 0)) {
					//sequence delimiter found
					break;
				}
			}
			//resume position
			is_.seek(current_pos);
			// The delimiter test has consumed bytes, and the seek above returned to current_pos,
			// so the item tag is read from the same boundary.
			if (!is_.readTag(0xFFFE, 0xE000)) {
				String msg = " ####ERROR#####: copyImage(), cannot find item tag";
				log.println(msg);
				log.flush();
				throw new DicomException(msg,
						DicomException.DICOM_EXCEPTION_PARSE_ERR);
			}
			long len = is_.readUnsignedIntLE();
			if (len == VARIABLE_LENGTH_INDICATOR) {
				String msg = " ####ERROR#####: copyImage(), variable len fragment";
				log.println(msg);
				log.flush();
				throw new DicomException(msg,
						DicomException.DICOM_EXCEPTION_PARSE_ERR);
			}
			// The stored offset is taken after the length is read, so it points at the fragment's
			// first data byte, not at its item tag.
			lst.add(new Long(is_.getFilePointer()));
			lst.add(new Long(len));
			is_.skip(len);
			//we add 8 here, the first offset is offset + dicom_tag_len
			frag_len_so_far += (len + 8);
		}
		return toLongArray(lst);
	}

	/**
	 * Unboxes in list order, so the result keeps the alternating offset, length layout that
	 * copyImage built.
	 */
	private static long[] toLongArray(LinkedList lst) {
		long ret[] = new long[lst.size()];
		Iterator it = lst.iterator();
		int c = 0;
		while (it.hasNext()) {
			ret[c++] = ((Long) (it.next())).longValue();
		}
		return ret;
	}
}
