package oracle.ord.media.metadata.img;

import com.sun.media.jai.codec.ByteArraySeekableStream;
import com.sun.media.jai.codec.SeekableStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import oracle.ord.media.img.DebugPrinter;
import oracle.ord.media.img.RuntimeImgException;
import oracle.ord.media.io.RWUtils;
import oracle.ord.media.jai.codec.TIFFDirectory;
import oracle.ord.media.jai.codec.TIFFFastPageSelector;
import oracle.ord.media.jai.codec.TIFFField;
import oracle.ord.media.jai.codec.TIFFSimpleTag;
import oracle.ord.media.jai.io.SeekableOutputStream;
import oracle.ord.media.metadata.MetaHandler;
import oracle.ord.media.metadata.MetaHandlerFactory;
import oracle.ord.media.metadata.Utils;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Document;

/**
 * TIFF metadata logic
 *
 */
public class TIFFHandler extends ImgHandler {
    // IPTC (2), EXIF (4) and XMP (8)
    private static final int MY_META = 14;
    private static DebugPrinter debugPrinter = new DebugPrinter(3);

    private static final int TIFF_XMP_TAG = 700;
    private static final int TIFF_IPTC_TAG = 33723;

    /**
     * long word(4 bytes) for IFD offset
     */
    private static final int IFD_OFFSET_SIZE = 4;

    /**
     * There is 4 bytes for the offset of the first IFD(Image File Directory)
     * after the endianess magic header bytes(2bytes) and version magic bytes(2 bytes).
     * It contains
     *   IFD0 Offset: 4 Bytes
     */
    private static final long FIRST_IFD_OFFSET_LOCATION = 4;
    private static final int MAX_DE_ENTRY = 65535;

    private static final int TAG_VALUEOFFSET_SIZE = 4;
    private static final int ENDIANESS_MAGIC_HEADER_BYTES = 4;

    private static final int TAG_NORMAL = 0;
    private static final int TAG_OFFSET = 1;
    private static final int TAG_COUNT  = 2;

    private int m_bufferSize = 8192;
    private long m_lengthXMP = 0;
    private long m_offsetXMPCountField = 0;
    private ArrayList m_instrOffsetList = null;
    private ArrayList m_instrCountList = null;
    private ArrayList m_outstrOffsetList = null;

    public TIFFHandler() {
    }

    public String getFormatName() {
        return "TIFF";
    }

    public int getFormatType() {
        return Utils.TIFF_FORMAT;
    }

    /**
     * Sets the buffer size to use when writing metadata.
     * The default buffer size is 8192.
     *
     * @param bufferSize The buffer size to use.
     */
     public void setBufferSize(int bufferSize) {
         m_bufferSize = bufferSize;
     }

    /**
     * Retrieve meta data of any type.
     *
     * @param inputStream The <code>SeekableStream</code> for metadata retrieval.
     *
     * @param metaType The type of metadata to retrieve.
     *
     * @return A <code>List</code> of <code>oracle.xml.parser.v2.XMLDocument</code> objects,
     *         one for each type of metadata specified in metaType.
     *
     * @exception IOException
     */
    public List getMetadata(SeekableStream inputStream,
                            int    metaType) throws IOException {
        XMLDocument     xmlDoc          = null;
        TIFFField       tif             = null;
        byte[]          byteArray       = null;
        List            metaList        = new ArrayList();
        TIFFDirectory   ifds            = null;

        // Does metaType contain any data this format supports?
        if (!Utils.supportsMetadataType(MY_META, metaType)) {
            return metaList;
        }

        // First check to see if there are any IFDs (Image File Directories) in
        // the InputStream. If there aren't, just return an empty <code>List</code>.
        ifds = new TIFFDirectory(inputStream,0);
        if (null == ifds) {
            return metaList;
        }

        // If metadata of type IPTC_METADATA is requested, look for it.
        // Currently we just assume one IPTC IFD. More than one is wrong
        // (TIFF lets us have multiple, but we have no way to label them)
        if ((metaType & Utils.IPTC_METADATA) != 0) {
            tif = ifds.getField(TIFF_IPTC_TAG);
            if (null != tif && tif.getType() == TIFFField.TIFF_LONG) {
                // The TIFF 6.0 Specification says IPTC is an IPTC IFD
                // of TIFF types TIFF_LONG, but that the more common way
                // it is written is plain bytes (regardless of the TIFF
                // level data type).

                // So first, convert the long array to bytes like this.
                byteArray = new byte[4 * tif.getAsLongs().length];

                if (ifds.isBigEndian()) {
                    for (int i=0;i<tif.getAsLongs().length;i++) {
                        byteArray[(i*4)+3] = (byte)((tif.getAsLongs()[i] & 0x000000FFL));
                        byteArray[(i*4)+2] = (byte)((tif.getAsLongs()[i] & 0x0000FF00L)>>> 8);
                        byteArray[(i*4)+1] = (byte)((tif.getAsLongs()[i] & 0x00FF0000L)>>>16);
                        byteArray[(i*4)] = (byte)((tif.getAsLongs()[i] & 0xFF000000L)>>>24);
                    }
                }
                else {
                    for (int i=0;i<tif.getAsLongs().length;i++) {
                        byteArray[i*4] = (byte)((tif.getAsLongs()[i] & 0x000000FFL));
                        byteArray[(i*4)+1] = (byte)((tif.getAsLongs()[i] & 0x0000FF00L)>>>8);
                        byteArray[(i*4)+2] = (byte)((tif.getAsLongs()[i] & 0x00FF0000L)>>>16);
                        byteArray[(i*4)+3] = (byte)((tif.getAsLongs()[i] & 0xFF000000L)>>>24);
                    }
                }

                // Now call generic IPTC read() with handle to *this* IPTC IFD.
                debugPrinter.print("TIFF: looking for IPTC");
                MetaHandler iptcHand = MetaHandlerFactory.createMetaHandler(Utils.IPTC_METADATA, Utils.TIFF_FORMAT);
                xmlDoc = iptcHand.getMetadata(new ByteArraySeekableStream(byteArray));
                if (null != xmlDoc) {
                    metaList.add(xmlDoc);
                }
            }
        }

        // If metadata of type EXIF_METADATA is requested, look for it.
        // Currently we just assume one EXIF IFD. More than one is wrong
        // (TIFF lets us have multiple, but we have no way to label them)
        if ((metaType & Utils.EXIF_METADATA) != 0) {
            debugPrinter.print("TIFF: looking for EXIF");
            MetaEXIF exifHand = (MetaEXIF)MetaHandlerFactory.createMetaHandler(Utils.EXIF_METADATA, Utils.TIFF_FORMAT);
            xmlDoc = exifHand.getMetadata(inputStream,ifds);
            if (null != xmlDoc) {
                metaList.add(xmlDoc);
            }
        }

        // If metadata of type XMP_METADATA is requested, look for it.
        if ((metaType & Utils.XMP_METADATA) != 0) {
            tif = ifds.getField(TIFF_XMP_TAG);
            if (null != tif && tif.getType() == TIFFField.TIFF_BYTE) {
                // Put packet in MetaXMP.
                debugPrinter.print("TIFF: looking for XMP");
                MetaHandler xmpHand = MetaHandlerFactory.createMetaHandler(Utils.XMP_METADATA, Utils.TIFF_FORMAT);
                xmlDoc = xmpHand.getMetadata(new ByteArraySeekableStream(tif.getAsBytes()));
                if (null != xmlDoc) {
                    metaList.add(xmlDoc);
                }
            }
        }

        return metaList;
    }

    public void putMetadata(SeekableStream inStream, SeekableOutputStream outStream,
            Document xmlDoc, int metaType, String encoding)
            throws IOException {
        boolean   byteOrder;

        MetaHandler metaHandler = MetaHandlerFactory.createMetaHandler(metaType, xmlDoc);
        long originalPtr = inStream.getFilePointer();

        // Copy the TIFF endianess and byte order to the output file.
        // Also obtain the byte order.
        byteOrder = copyIFH(inStream, outStream);

        ArrayList offsetlist = new ArrayList();
        ArrayList countlist = new ArrayList();

        m_instrOffsetList = new ArrayList();
        m_instrCountList = new ArrayList();
        m_outstrOffsetList = new ArrayList();

        // Traverse the input image IFDs to copy and to rearrange DE entries
        copyRearrangeIFDEntries(inStream, outStream, offsetlist, countlist, byteOrder);

        copyStripTileData(inStream, outStream);

        // sort the offset list in ascending order, the 4th column is the field of value offset
        sortAscend(offsetlist, 3);

        // populate the offset and count list and fill out the offset/count
        // values in the output image
        populateData(inStream, outStream, offsetlist, countlist,
                     metaHandler, encoding, byteOrder);

        sortAscend(countlist, 3);
        updateDEOffsets(outStream, countlist, byteOrder);

        // write the xpacket length to the count field of the TIFF
        // XMP DE
        outStream.seek(m_offsetXMPCountField);
        RWUtils.writeUnsignedInt(outStream, m_lengthXMP, byteOrder);

        inStream.seek(originalPtr);
    }

    /**
     * Copy the TIFF header and return the byte order indicator
     *
     * @return the byte order advised
     */
    private boolean copyIFH(SeekableStream is, SeekableOutputStream osc)
        throws IOException {
        // Move to the headstream position
        is.seek(0);
        osc.seek(0);

        byte[] endianmagic = new byte[ENDIANESS_MAGIC_HEADER_BYTES];
        is.readFully(endianmagic, 0, endianmagic.length);
        osc.write(endianmagic);

        return TIFFFastPageSelector.isBigEndian(endianmagic);
    }

    private void copyRearrangeIFDEntries(SeekableStream is,
                                         SeekableOutputStream osc,
                                         List offsetlist,
                                         List countlist,
                                         boolean byteOrder)
        throws IOException {

        // Move to the first IFD directory offset location
        is.seek(FIRST_IFD_OFFSET_LOCATION);
        osc.seek(FIRST_IFD_OFFSET_LOCATION);

        int ifdnum = 0;
        Set visitedIFDs = new HashSet();

        while (true) {
            long ifdstart = RWUtils.readUnsignedInt(is, byteOrder);
            debugPrinter.print("instrptr 0x" + Long.toString(is.getFilePointer(), 16) +
                                " IFD offset 0x" + Long.toString(ifdstart, 16));

            if (ifdstart == 0) {
                RWUtils.writeUnsignedInt(osc, 0, byteOrder);
                return;
            }

            if (!visitedIFDs.add(Long.valueOf(ifdstart))) {
                throw new RuntimeImgException("The IFD at offset " + ifdstart + " is referenced more than once",
                                              705);
            }

            RWUtils.writeUnsignedInt(osc, osc.getFilePointer() + 4,
                                     byteOrder);
            is.seek(ifdstart);

            // Read number of DEs in this IFD
            int numberOfDEs = RWUtils.readUnsignedShort(is, byteOrder);

            if (numberOfDEs >= MAX_DE_ENTRY) {
                throw new RuntimeImgException("The directory entry number " + numberOfDEs + " is too many ",
                                              205);
            }

            debugPrinter.print("IFD " + ifdnum + " has " + numberOfDEs + " DEs");

            int outputDEs = numberOfDEs;
            long osDEPtr = osc.getFilePointer();
            RWUtils.writeUnsignedShort(osc, 0, byteOrder);

            // Read IFD DEs (12 bytes each) into memory buffer for easier processing
            byte[] listOfEntries = new byte[(12 *
                numberOfDEs)];
            int offsettagindex = -1;
            int counttagindex = -1;
            int lastTag = -1;
            int xmpInserted = 0;
            is.readFully(listOfEntries);
            TIFFSimpleTag[] tags = TIFFSimpleTag.parseDirectory(listOfEntries, byteOrder);
            boolean haveOffsetTag = false; // true if StripOffsets or TileOffsets tag exists
            boolean haveCountTag = false; // true if StripByteCounts or TileByteCounts tag exists

            // Process each DE
            for (int i = 0; i < numberOfDEs; i++) {
                TIFFSimpleTag tsc = tags[i];
                long totalValueChunkSize = TIFFSimpleTag.sizeOfType[tsc.type] * tsc.count;

                debugPrinter.print(tsc.toString());

                if (tsc.isInvalid) {
                    outputDEs--;
                    continue;
                }

                // analyzed out if there is xmp tag 700, ignore it
                if (tsc.tag == TIFF_XMP_TAG) {
                    outputDEs--;
                    continue;
                }

                // if the 700 is not there and the first IFD directory is to append
                // a new xmp tag 700
                if (0 == ifdnum && tsc.tag > TIFF_XMP_TAG && 0 == xmpInserted) {
                    outputDEs++;
                    xmpInserted = 1;
                    writeXMPDEEntry(osc, countlist, numberOfDEs, byteOrder);
                }

                lastTag = tsc.tag;
                if (tsc.isDataOffsetTag()) {
                    if (haveOffsetTag) {
                        throw new RuntimeImgException("Multiple StripOffsets (0x111) or TileOffsets (0x144) tags found.",
                                                      705);
                    }
                    haveOffsetTag = true;
                    offsettagindex = i;

                    TIFFSimpleTag offsettag = tags[offsettagindex];

                    // Copy the DE tag and #of values as is, the type as LONG
                    // (the offsets are written back as LONG values),
                    // Update the next 4 bytes for StripOffsets
                    // Make a list entry, and update the list later when the chunk
                    // location is known.
                    osc.write(listOfEntries, offsettagindex * 12, 2);
                    RWUtils.writeUnsignedShort(osc, TIFFField.TIFF_LONG, byteOrder);
                    osc.write(listOfEntries, offsettagindex * 12 + 4, 4);

                    if (offsettag.isOffset) {
                        countlist.add(constructDEListEntry(ifdnum,
                                                           offsettagindex,
                                                           TAG_OFFSET,
                                                           osc.getFilePointer(),
                                                           -1));
                    } else {
                        // the input tag offset field has the value and the size is within 4 bytes
                        countlist.add(constructDEListEntry(ifdnum,
                                                           offsettagindex,
                                                           TAG_NORMAL,
                                                           osc.getFilePointer(),
                                                           -1));
                    }
                    /* Make sure to update offset pointer in output file. */
                    RWUtils.writeUnsignedInt(osc, 0, byteOrder);

                } else if (tsc.isStripByteCountTag()) {
                    if (haveCountTag) {
                        throw new RuntimeImgException("Multiple StripByteCounts (0x117) or TileByteCounts (0x145) tags found.",
                                                      705);
                    }
                    haveCountTag = true;
                    counttagindex = i;
                    if (!haveOffsetTag) {
                        throw new RuntimeImgException("Neither StripOffsets (0x111) nor TileOffsets (0x144) tag found.",
                                                      705);
                    }

                    // Remember where we are
                    long currentPosition = is.getFilePointer();

                    TIFFSimpleTag offsettag = tags[offsettagindex];
                    TIFFSimpleTag counttag = tags[counttagindex];

                    if (offsettag.isOffset) {
                        // ptr location of 4 byte offset values
                        long ptr = offsettag.valueOffset;
                        int[] offsetchunk;
                        byte[] offsetChunkByteArray = new byte[valueChunkSize(offsettag)];

                        is.seek(ptr);
                        is.readFully(offsetChunkByteArray);

                        offsetchunk = TIFFFastPageSelector.convertToIntArray(offsetChunkByteArray,
                            offsettag.type, byteOrder);
                        m_instrOffsetList.add(offsetchunk);

                        ptr = counttag.valueOffset;
                        int[] countchunk;
                        byte[] countChunkByteArray = new byte[valueChunkSize(counttag)];

                        if (counttag.isOffset) {
                            is.seek(ptr);
                            is.readFully(countChunkByteArray);
                        } else {
                            // the counts fit into the entry itself
                            System.arraycopy(listOfEntries, counttagindex * 12 + 8,
                                             countChunkByteArray, 0, countChunkByteArray.length);
                        }

                        countchunk = TIFFFastPageSelector.convertToIntArray(countChunkByteArray,
                            counttag.type, byteOrder);
                        m_instrCountList.add(countchunk);

                        offsetlist.add(constructDEListEntry(ifdnum,
                                                            offsettagindex,
                                                            TAG_OFFSET,
                                                            offsettag.valueOffset,
                                                            m_instrOffsetList.size() - 1));
                        offsetlist.add(constructDEListEntry(ifdnum,
                                                            counttagindex,
                                                            TAG_COUNT,
                                                            counttag.valueOffset,
                                                            m_instrCountList.size() - 1));
                        // the counts are written back as LONG values
                        osc.write(listOfEntries, counttagindex * 12, 2);
                        RWUtils.writeUnsignedShort(osc, TIFFField.TIFF_LONG, byteOrder);
                        osc.write(listOfEntries, counttagindex * 12 + 4, 4);
                        // update the offset
                        countlist.add(constructDEListEntry(ifdnum,
                                                            counttagindex,
                                                            TAG_COUNT,
                                                            osc.getFilePointer(),
                                                            -1));
                        RWUtils.writeUnsignedInt(osc, 0, byteOrder);
                    } else {
                        // if the input file has values in the count, the output should have
                        // also values in the count
                        offsetlist.add(constructDEListEntry(ifdnum,
                                                            offsettagindex,
                                                            TAG_NORMAL,
                                                            offsettag.valueOffset,
                                                            counttag.valueOffset));
                        osc.write(listOfEntries, counttagindex * 12, 12);
                    }

                    // Get back to where we were.
                    is.seek(currentPosition);
                } else if (tsc.isIFDOffsetTag()) {
                    /* We have an IFD offset. */
                    long currentPosition = is.getFilePointer(); // Remember where we are.
                    is.seek(tsc.valueOffset);

                    // Read the number of IFD entries.
                    int DECount = RWUtils.readUnsignedShort(is, byteOrder);
                    // entry count, the entries and the next IFD offset
                    long nextOffset = 2 + (12 * DECount) + IFD_OFFSET_SIZE;

                    // Copy the whole sub-IFD and map its input offset to the output offset.
                    offsetlist.add(constructDEListEntry(ifdnum,
                                                        i,
                                                        TAG_NORMAL,
                                                        tsc.valueOffset,
                                                        nextOffset));

                    osc.write(listOfEntries, i * 12, 8);
                    countlist.add(constructDEListEntry(ifdnum,
                                                       i,
                                                       TAG_NORMAL,
                                                       osc.getFilePointer(),
                                                       -1));
                    RWUtils.writeUnsignedInt(osc, 0, byteOrder);
                    is.seek(currentPosition); // Get back to where we were.
                } else if (!tsc.isOffset) {
                    // The value fits into the entry itself, so copy the whole entry.
                    osc.write(listOfEntries, i * 12, 12);
                } else {
                    // normal sized array that cannot be stuffed into
                    // 4 bytes. We remember where we are planning to place the
                    // data and then copy it later.
                    offsetlist.add(constructDEListEntry(ifdnum, i,
                                                        TAG_NORMAL,
                                                        tsc.valueOffset,
                                                        totalValueChunkSize));
                    osc.write(listOfEntries, i * 12,
                              8);
                    countlist.add(constructDEListEntry(ifdnum, i,
                                                      TAG_NORMAL,
                                                      osc.getFilePointer(),
                                                      -1));
                    RWUtils.writeUnsignedInt(osc, 0, byteOrder);
                }
            }

            // a StripByteCounts or TileByteCounts tag is required
            if (!haveCountTag) {
                throw new RuntimeImgException("Neither StripByteCounts (0x117) nor TileByteCounts (0x145) tag found.",
                                              705);
            }

            // last tag is less 700 and first IFD directory
            // the new 700 must be appended as the last
            if (0 == ifdnum && lastTag < TIFF_XMP_TAG && 0 == xmpInserted) {
                outputDEs++;
                xmpInserted = 1;
                writeXMPDEEntry(osc, countlist, numberOfDEs, byteOrder);
            }

            // Remember where we stopped writing down DEs.
            long osEndPtr = osc.getFilePointer();
            // Update the DE count in the output file.
            osc.seek(osDEPtr);
            RWUtils.writeUnsignedShort(osc, outputDEs, byteOrder);
            osc.seek(osEndPtr);

            ifdnum++;
        } // while
    }

    private void copyStripTileData(SeekableStream is,
                                   SeekableOutputStream os)
        throws IOException {
        int[]       instripOffsets = null;
        int[]       outstripOffsets = null;
        int[]       instripCounts = null;

        Iterator instrOffsetItr = m_instrOffsetList.iterator();
        Iterator instrCountItr = m_instrCountList.iterator();

        // copy each strip (sequence of bytes) from the input file to the
        // output file and distinguish from the strip offsets and strip counts
        // of every image
        while (instrOffsetItr.hasNext() && instrCountItr.hasNext()) {
            instripOffsets = (int[]) instrOffsetItr.next();
            instripCounts = (int[]) instrCountItr.next();

            if (null == instripOffsets ||
                null == instripCounts ||
                instripOffsets.length != instripCounts.length) {
                throw new RuntimeImgException("The strip/tile offset and count table lengths not equal",
                                              705);
            }

            outstripOffsets = new int[instripOffsets.length];

            for (int i = 0; i < instripOffsets.length; i++) {
                is.seek(instripOffsets[i]);
                padToWordBoundary(os);
                outstripOffsets[i] = (int) os.getFilePointer();

                RWUtils.copyBytes(is,
                                  os,
                                  instripCounts[i],
                                  m_bufferSize);
            }

            m_outstrOffsetList.add(outstripOffsets);
        }
    }

    private void sortAscend(List list, final int fieldIdx) {
        Collections.sort(list, new Comparator() {
                public final int compare(Object a, Object b) {
                    long x;
                    long y;
                    x = ((long[])a)[fieldIdx];
                    y = ((long[])b)[fieldIdx];
                    return ((x>y) ? 1 : ((x==y) ? 0 : -1));
                }
            });
    }

    private void populateData(SeekableStream is,
                               SeekableOutputStream os,
                               List offsetlist,
                               List countlist,
                               MetaHandler metaHandler,
                               String encoding,
                               boolean byteOrder)
        throws IOException {
        Iterator itr = offsetlist.iterator();
        long[] entry;
        long ifdnum;
        long deindex;
        long tagtype;
        long offsetin;
        long valueOffsetCount;// byte length, or index into the strip/tile lists
        int[] offsetarray;
        byte[] outputdata;
        Object[] countEntries = null;
        long[] countEntry;
        int spot = -1;

        countEntries = ((ArrayList) countlist).toArray();

        while(itr.hasNext()) {
            offsetarray = null;
            entry = (long[]) itr.next();
            ifdnum = entry[0];
            deindex = entry[1];
            tagtype = entry[2];
            offsetin = entry[3];
            valueOffsetCount = entry[4];

            for (int i = 0; i < countEntries.length; i++) {
                countEntry = ((long[]) countEntries[i]);
                if (ifdnum != countEntry[0] || deindex != countEntry[1]) {
                    continue;
                }

                if (tagtype != countEntry[2])  {
                    throw new RuntimeImgException("The tag type does not match (" +
                                                  tagtype + ", " + countEntry[2] + ")",
                                                  599);
                }

                padToWordBoundary(os);
                countEntry[4] = os.getFilePointer();

                if (tagtype == TAG_NORMAL) {
                    is.seek(offsetin);
                    RWUtils.copyBytes(is, os, valueOffsetCount, m_bufferSize);

                    countlist.set(i, countEntry);
                    break;
                }

                spot = (int) valueOffsetCount;

                if (tagtype == TAG_OFFSET) { // the tag value is the image offset
                    offsetarray = ((int[]) m_outstrOffsetList.get(spot));
                } else {
                    offsetarray = ((int[]) m_instrCountList.get(spot));
                }

                //write strip/tile offsets or counts to the current offset list buffer
                outputdata = new byte[TIFFSimpleTag.sizeOfType[TIFFField.TIFF_LONG] * offsetarray.length];
                Utils.convertIntsTo4Bytes(offsetarray, outputdata, byteOrder);

                os.write(outputdata);

                countlist.set(i, countEntry);
                break;
            }
        }

        // locate the entry of IFD 0 with the highest DE index (the XMP entry)
        long lastEntryOffset = 0;
        int lastEntryIdx = 0;
        for (int i = 0; i < countEntries.length; i++) {
            countEntry = ((long[]) countEntries[i]);
            ifdnum = countEntry[0]; // first element is the ifdnumber
            offsetin = countEntry[1]; // second element is the DE index.
            if (0 == ifdnum && offsetin > lastEntryOffset) {
                lastEntryOffset = offsetin;
                lastEntryIdx = i;
            }
        }
        countEntry = ((long[]) countEntries[lastEntryIdx]);

        padToWordBoundary(os);
        countEntry[4] = os.getFilePointer();
        writeXMPData(os, metaHandler, encoding);
        countlist.set(lastEntryIdx, countEntry);
    }

    private void writeXMPDEEntry(SeekableOutputStream osc,
                                 List countlist,
                                 int deindex, boolean byteOrder)
        throws IOException {
        // write the placeholder XMP tag 700 directory entry of type BYTE
        RWUtils.writeUnsignedShort(osc, TIFF_XMP_TAG, byteOrder);
        RWUtils.writeUnsignedShort(osc, TIFFField.TIFF_BYTE, byteOrder);

        // the length needs to be determined after the xpacket data are written
        m_offsetXMPCountField = osc.getFilePointer();
        RWUtils.writeUnsignedInt(osc, 0, byteOrder);
        countlist.add(constructDEListEntry(0, deindex, TAG_NORMAL,
                                           osc.getFilePointer(),
                                           -1));
        RWUtils.writeUnsignedInt(osc, 0, byteOrder);
    }

    //
    // write XMP packet, and remember its length
    //
    private void writeXMPData(SeekableOutputStream os,
                              MetaHandler metaHandler,
                              String encoding)
        throws IOException {
        long XMPSegmentSize = Math.round(Math.pow(2,32) - 1);
        long nativesize = 0;

        int type = metaHandler.getFormatType();
        if (type != Utils.XMP_METADATA) {
            throw new RuntimeImgException(
                "The meta handler is not xmp but " + type,
                201);
        }

        long startpos = os.getFilePointer();
        metaHandler.putMetadata(os, encoding, XMPSegmentSize);
        nativesize = metaHandler.getOutputLength();

        if (nativesize > XMPSegmentSize) {
            throw new RuntimeImgException("The returned xpacket length " +
                nativesize + " is over the input maxsize " + XMPSegmentSize,
                599);
        } else if (nativesize != (os.getFilePointer() - startpos)) {
            throw new RuntimeImgException("The returned xpacket length " +
                nativesize + " not equals the length computed from the file pointer " +
                                          (os.getFilePointer() - startpos),
                                          599);
        }

        m_lengthXMP = nativesize;
    }

    private void updateDEOffsets(SeekableOutputStream os,
                                 List countlist,
                                 boolean byteOrder)
        throws IOException {
        Iterator itr = countlist.iterator();
        long[] entry;
        long offsetin;
        long offsetout;

        while (itr.hasNext()) {
            entry = (long[]) itr.next();
            offsetin = entry[3];
            offsetout = entry[4];

            os.seek(offsetin);
            RWUtils.writeUnsignedInt(os, offsetout, byteOrder);
        }
    }

    private long[] constructDEListEntry(int ifdnum, int deindex, int tagtype,
                                        long offsetin, long offsetout) {
        long[] result = new long[5];

        result[0] = ifdnum;
        result[1] = deindex;
        result[2] = tagtype;
        result[3] = offsetin;
        result[4] = offsetout;

        return result;
    }

    // for debugging only
    private void printDEList(List list)
    {
        Iterator itr = list.iterator();
        long[] entry;
        long ifdnum;
        long deindex;
        long offsetin;
        long offsetout;
        long type;

        debugPrinter.print("printDEList");

        while (itr.hasNext()) {
            entry = (long[]) itr.next();
            ifdnum = entry[0];
            deindex = entry[1];
            type = entry[2];
            offsetin = entry[3];
            offsetout = entry[4];

            debugPrinter.print("ifdIdx " + ifdnum +
                               " deIdx " + deindex +
                               " tagType " + type +
                               " long1 " + offsetin +
                               " long2 " + offsetout);
        }
    }

    private static int valueChunkSize(TIFFSimpleTag tag) {
        long size = (long) TIFFSimpleTag.sizeOfType[tag.type] * tag.count;
        if (size < 0 || size > Integer.MAX_VALUE) {
            throw new RuntimeImgException("The value size " + size + " of tag " + tag.tag + " is too large",
                                          705);
        }
        return (int) size;
    }

    private void padToWordBoundary(SeekableOutputStream os) throws IOException {
        long writelocation = os.getFilePointer();
        int pad = (int) (writelocation & 0x03);

        if (pad != 0) {
            pad = 4 - pad;
            byte[] zero = new byte[pad];
            os.write(zero);
        }
    }
}
