package oracle.ord.media.metadata.img;

import com.sun.media.jai.codec.ByteArraySeekableStream;
import com.sun.media.jai.codec.SeekableStream;

import java.io.IOException;
import java.util.Iterator;

import oracle.ord.media.img.DebugPrinter;
import oracle.ord.media.img.RuntimeImgException;
import oracle.ord.media.io.RWUtils;
import oracle.ord.media.jai.codec.IPTCMetadata;
import oracle.ord.media.jai.codec.JPEGHeader;
import oracle.ord.media.jai.codec.JPEGMarkerData;
import oracle.ord.media.jai.io.SeekableOutputStream;
import oracle.ord.media.metadata.MetaHandler;
import oracle.ord.media.metadata.MetaHandlerFactory;
import oracle.ord.media.metadata.Utils;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Document;

/**
 * This class is used to extract and put the metadata from JPEG files. 
 */
public class JPEGHandler extends ImgHandler 
{
    /** the debugPrinter used for diagnostic output **/
    private static DebugPrinter debugPrinter = new DebugPrinter(3);

    /** the buffer size used when copying stream data **/
    private int m_bufferSize = 8192;

    /** the metadata type flags handled by this handler **/
    private static final int MY_META = 14;

    /** the identifier that starts an Exif APP1 segment **/
    private static final byte[] EXIF_COOKIE = {69, 120, 105, 102, 0, 0};

    /** the identifier that starts an XMP APP1 segment **/
    private static final byte[] XMP_COOKIE = {104, 116, 116, 112, 58, 47, 47, 110, 115, 46, 97, 100, 111, 98, 101, 46,
                                       99, 111, 109, 47, 120, 97, 112, 47, 49, 46, 48, 47, 0};

    /** the string for the format
     * @return the string for the format name
     */
    public String getFormatName()
    {
        return "JPEG";
    }

    /** the output format type
     * @return the format type
     */
    public int getFormatType()
    {
        return Utils.JPEG_FORMAT;
    }

    /** sets the buffer size used when copying stream data
     * @param value The buffer size
     */
    public void setBufferSize (int value)
    {
        // The value is passed as the chunk size to every RWUtils.copyBytes call.
        m_bufferSize = value;
    }

    /**
     * Get IPTC, Exif and XMP metadata information from a jpeg stream.
     * The input stream is closed within this method.
     * @param input - the jpeg content stream
     * @param rMetaType  the flags of all the types of metadata to extract
     * @return the list of extracted metadata documents
     */
    public java.util.List getMetadata(SeekableStream input, int rMetaType) throws IOException
    {
        XMLDocument meta = null;
        java.util.List metaList = new java.util.LinkedList();

        //check that the requested types are supported
        if (!Utils.supportsMetadataType(MY_META, rMetaType)) 
        {
            return metaList;
        }

        // Flag 4 selects Exif, 2 selects IPTC and 8 selects XMP. MY_META is 14, the union of the
        // three.
        boolean getExif = (rMetaType&Utils.EXIF_METADATA)!=0;
        boolean getIPTC = (rMetaType&Utils.IPTC_METADATA)!=0;
        boolean getXMP = (rMetaType&Utils.XMP_METADATA)!=0;

        try 
        {
            JPEGHeader jpegHeader = new JPEGHeader();
            jpegHeader.readHeader(input);

            // APP13 holds the IPTC data
            if (getIPTC && jpegHeader.hasMarkerData(JPEGHeader.M_APP13))
            {
                byte[] iptcData = IPTCMetadata.createFromApp13Markers(
                        jpegHeader.getMarkerData(JPEGHeader.M_APP13)).getData();
                // A null data array means no IPTC block was assembled, and nothing is added.
                if (null != iptcData)
                {
                    ByteArraySeekableStream memInput = new ByteArraySeekableStream(iptcData);
                    MetaHandler handler = MetaHandlerFactory.createMetaHandler(Utils.IPTC_METADATA, Utils.JPEG_FORMAT);
                    meta = handler.getMetadata(memInput);
                    if (null != meta)
                        metaList.add(meta);                            
                }
            }

            // APP1 holds the Exif and XMP data
            if ((getExif || getXMP) && jpegHeader.hasMarkerData(JPEGHeader.M_APP1))
            {
                Iterator markerData = jpegHeader.getMarkerData(JPEGHeader.M_APP1).iterator();
                // Stops once both wanted types are found. Only the first Exif and the first XMP
                // segment are used, because each flag is cleared after a hit.
                while (markerData.hasNext() && (getExif || getXMP))
                {
                    JPEGMarkerData curJMD = (JPEGMarkerData) markerData.next();
                    // hasCookie is checked at this offset, so the identifier is expected to start
                    // there.
                    input.seek(curJMD.m_markerOffset);

                    //extract the existing Exif
                    if (getExif && curJMD.m_markerLength >= EXIF_COOKIE.length
                            && hasCookie(input, EXIF_COOKIE))
                    {
                        // hasCookie consumed the identifier on a match, so the read starts right
                        // after it. The segment length less the identifier length is the payload
                        // size.
                        byte[] oneMarkerData = new byte[curJMD.m_markerLength - EXIF_COOKIE.length];
                        input.readFully(oneMarkerData);
                        ByteArraySeekableStream memInput = new ByteArraySeekableStream(oneMarkerData);
                        MetaHandler handler = MetaHandlerFactory.createMetaHandler(Utils.EXIF_METADATA, Utils.JPEG_FORMAT);
                        meta = handler.getMetadata(memInput);
                        if (null != meta)
                            metaList.add(meta);                            
                        getExif = false;                                
                    }
                    //extract the existing XMP
                    else if (getXMP && curJMD.m_markerLength >= XMP_COOKIE.length
                            && hasCookie(input, XMP_COOKIE))
                    {
                        byte[] oneMarkerData = new byte[curJMD.m_markerLength - XMP_COOKIE.length];
                        input.readFully(oneMarkerData);
                        ByteArraySeekableStream memInput = new ByteArraySeekableStream(oneMarkerData);
                        MetaHandler handler = MetaHandlerFactory.createMetaHandler(Utils.XMP_METADATA, Utils.JPEG_FORMAT);
                        meta = handler.getMetadata(memInput);
                        if (null != meta)
                            metaList.add(meta);                            
                        getXMP = false;
                    }
                }
            }
        } 
        catch (IOException e) 
        {
            debugPrinter.print(e);
            // The IOException is rethrown unchecked with only its message. The finally block still
            // closes the input.
            throw new RuntimeException(e.getMessage());
        } 
        finally 
        {
            //close the input stream
            input.close();
        }
        debugPrinter.print("JPEG return metaList size is "+metaList.size());
        return metaList;
    }
    
    /**
     * test whether the input has the cookie
     * the next several bytes should be the string array, and those bytes are all consumed if match
     * @param input the seekable input stream
     * @param cookie the expected bytes
     * @return true if the input has, false, otherwise, in which case the file pointer is restored
     */
    private boolean hasCookie(SeekableStream input, byte [] cookie)
    {
        boolean result = true;
        long pointerBefore = 0;
        int curBytes = 0;

        try
        {
            // The start position is kept so a failed match can rewind to it.
            pointerBefore = input.getFilePointer();
            // Stops at the first byte that differs or at end of stream.
            for (int index = 0; index < cookie.length && result; index ++)
            {
                curBytes = input.read();
                if (-1 == curBytes || cookie[index] != curBytes) {
                    result = false;
                }
            }
        }
        catch (IOException e)
        {
            // An IO failure while reading counts as no match, so the pointer is rewound.
            result = false;
        }
        finally
        {
            try
            {
                //only roll back on false
                if (!result)
                    input.seek(pointerBefore);            
            }
            catch (Exception e)
            {
                // exception can't seek back 
            }
        }
        return result;
    }

    /**
     * Put metadata information into jpeg file. The image frame is not touched.
     * Existing XMP APP1 segments are dropped and the new XMP segment is
     * written before the SOS marker.
     *
     * @param input the input stream of jpeg image to put metadata in
     * @param output the output stream to write metadata in.
     * @param content the metadata content to put in the file
     * @param metaType the type of metadata to put in
     * @param charSet passed to the meta handler when writing
     * @exception IOException Thrown if any IO error
     */
    public void putMetadata(SeekableStream input, SeekableOutputStream output,
        Document content, int metaType, String charSet) throws IOException
    {
        MetaHandler handler = MetaHandlerFactory.createMetaHandler(metaType, content);
        int ch1 = 0, ch2 = 0;
        int app1Length = 0;
        int tmp = 0;
        // The pointer is restored at the end only on a normal return. A thrown exception leaves it
        // wherever reading stopped.
        long posBefore = input.getFilePointer();

        //check the first two digit for FFD8
        input.seek(0);
        ch1 = input.readUnsignedByte();
        ch2 = input.readUnsignedByte();
        
        if ((ch1 != 0xFF) || (ch2 != 0xD8))
        {
            throw new RuntimeImgException("Image is not in JPEG format",
                                          705);
        }        
        // SOI is validated above and copied first, so the output is assumed to start empty at its
        // beginning.
        output.write(0xFF);
        output.write(0xD8);

        //scan through jpeg file
        boolean scan = true;
        boolean sosSeen = false;
        ch1 = 0;
        ch2 = 0;
        //skip the xmp in the input stream
        while (scan && !sosSeen)
        {
            ch1 = input.readUnsignedByte();
            ch2 = input.readUnsignedByte();

            //assume ch2 can't be EOF
            if (ch1 != 0xFF) 
            {
                throw new RuntimeImgException("The next JPEG block at Ox" +
                        Long.toString(input.getFilePointer(), 16) + " does not start with 0xFF", 705);
            }
            switch (ch2)
            {
                case 0xD9:
                    scan = false;
                    // Hitting EOI ends the loop without an SOS, which raises the error below.
                    continue;
                case 0xDA:
                    sosSeen = true;
                    // The SOS marker bytes are consumed here but not copied. They are written
                    // below, after the new XMP segment.
                    break;
                case 0xe1:
                    {//Exif or XMP
                        app1Length = input.readUnsignedShort();
                        byte[] xmpId = "http://ns.adobe.com/xap/1.0/".getBytes("UTF-8");

                        //too short to hold the XMP identifier, copy it through
                        if (app1Length < xmpId.length + 1 + 2)
                        {
                            output.write(0xFF);
                            output.write(0xE1);
                            RWUtils.writeUnsignedShort(output, app1Length);
                            RWUtils.copyBytes(input, output, app1Length - 2, m_bufferSize);
                            break;
                        }

                        //compare the segment start with the XMP identifier
                        int matched = 0;
                        int curByte;
                        boolean isXMP;
                        while (true)
                        {
                            curByte = input.readUnsignedByte();
                            if (curByte != xmpId[matched])
                            {
                                isXMP = false;
                                break;
                            }
                            matched++;
                            if (matched == xmpId.length)
                            {
                                isXMP = true;
                                break;
                            }
                        }

                        if (isXMP)
                        {
                            //drop the existing XMP segment
                            long skipStart = input.getFilePointer();
                            // Skips the rest of the segment body. The two length bytes and the
                            // matched identifier bytes are already consumed.
                            input.skipBytes(app1Length - 2 - matched);
                            long skipped = input.getFilePointer() - skipStart;
                            if (skipped != app1Length - 2 - matched)
                            {
                                throw new RuntimeImgException("Should skip " +
                                    (app1Length - 2 - matched) + " actual skip " + skipped, 599);
                            }
                            break;
                        }

                        //not XMP, copy the segment including the bytes already read
                        output.write(0xFF);
                        output.write(0xE1);
                        RWUtils.writeUnsignedShort(output, app1Length);
                        // The bytes read so far equal the identifier prefix, so they are
                        // re-emitted from xmpId.
                        output.write(xmpId, 0, matched);
                        // This is the first byte that differed from the identifier. It was
                        // consumed, so it must be written back before the remainder.
                        output.write(curByte);
                        // The length field counts its own two bytes, and matched + 1 bytes of the
                        // body are already read. For example, with app1Length 100 and matched 5,
                        // 100 - 2 - 1 - 5 = 92 bytes remain to copy.
                        RWUtils.copyBytes(input, output, app1Length - 2 - 1 - matched, m_bufferSize);
                        break;
                    }
                default:
                    // This is a generic segment. Its length includes its own two bytes, so tmp - 2
                    // body bytes follow.
                    tmp = input.readUnsignedShort();
                    output.write(0xFF);
                    output.write(ch2);
                    RWUtils.writeUnsignedShort(output, tmp);
                    RWUtils.copyBytes(input, output, tmp - 2, m_bufferSize);
                    break;
            }
        }
        // Reached only when EOI came before any SOS marker.
        if (!scan && !sosSeen)
        {
            throw new RuntimeImgException("No SOS marker in the " +
                "JPEG stream", 705);
        }

        if (sosSeen) //output the meta here
        {
            writeXMPApp1(output, handler, charSet);
            //write the SOS
            output.write(0xFF);
            output.write(0xDA);
            //write the left data out to output
            RWUtils.copyBytes(input, output, m_bufferSize);
        }
        //put file pointer to the before position
        input.seek(posBefore);
    }

    /**
     * write the xmp app1 segment
     * @param output the output stream 
     * @param handler the xmp handler to get the length from
     * @param charSet the character set the xmp handler writes the packet in
     * @throws IOException thrown out from the write function
     */
    private void writeXMPApp1(SeekableOutputStream output, MetaHandler handler,
       String charSet) throws IOException 
    {
        int handlerFormat = handler.getFormatType();
        byte [] xmpId = null;
        // Format type 8 is the only one written here.
        if (Utils.XMP_METADATA == handlerFormat)//write the app1 in the segment
        {
            long currentLength = 0;
            
            xmpId = "http://ns.adobe.com/xap/1.0/".getBytes("UTF-8");
           
            //write the FF before each
            output.write(0xFF);
            output.write(0xE1);

            //put the length to 0 here, update later
            long lengthPos = output.getFilePointer();
            // This is a placeholder length. It is patched at lengthPos once the packet size is
            // known.
            output.write(0x00);
            output.write(0x00);            
           
            output.write(xmpId);            
            output.write(0x0);
            
            // The packet is capped at 65502 bytes so the whole segment length fits the 16-bit
            // length field.
            handler.putMetadata(output, charSet, 65502L);
            currentLength = handler.getOutputLength();
            if (currentLength > 65502L)//the segment length must fit in an unsigned short
            {
                throw new RuntimeImgException("The returned xpacket length "+
                    currentLength + " is over the input maxsize " +
                    65502, 599);
            }
            // The handler's reported length must match the bytes it actually wrote after the
            // identifier and NUL. Otherwise the patched length field would be wrong.
            if (currentLength != output.getFilePointer() - lengthPos - 2 - xmpId.length - 1)
            {
                throw new RuntimeImgException("The returned xpacket length "+
                      currentLength + " not equals the length computed from the file pointer " + 
                      (output.getFilePointer() - lengthPos - 2 - xmpId.length - 1),
                      599); 
            }
            long curPos = output.getFilePointer();
            //set 2 bytes back in the position for one block length
            output.seek(lengthPos);

            // The segment length is the packet, plus 2 length bytes, 28 identifier bytes and 1
            // NUL. For example, a 1000-byte packet gives 1031. The 65502 cap gives at most 65533,
            // which fits an unsigned short.
            RWUtils.writeUnsignedShort(output, (int) (currentLength + 2 + xmpId.length +
                   1));
            //reset the pointer back
            output.seek(curPos);
            return;
        }
        // Only a handler with format type 8 can be written as an XMP APP1 segment. Any other type
        // fails with code 201.
        throw new RuntimeImgException("The meta handler is not xmp but "+
             handlerFormat, 201);
    }
}
