package oracle.ord.media.metadata.img;

import com.sun.media.jai.codec.ByteArraySeekableStream;
import com.sun.media.jai.codec.SeekableStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import oracle.ord.media.img.DebugPrinter;
import oracle.ord.media.img.RuntimeImgException;
import oracle.ord.media.io.RWUtils;
import oracle.ord.media.jai.codec.JP2Box;
import oracle.ord.media.jai.codec.JP2Header;
import oracle.ord.media.jai.io.SeekableOutputStream;
import oracle.ord.media.metadata.MetaHandler;
import oracle.ord.media.metadata.MetaHandlerFactory;
import oracle.ord.media.metadata.Utils;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Document;

/**
 * reads/writes from/to JPEG2000 formatted file
 */
public class JP2Handler extends ImgHandler {
  /**
   * the meta type is XMP
   */
  private static final int   MY_META = Utils.XMP_METADATA;
  
  /**
   * debug printer
   */
  private static DebugPrinter debugPrinter = new DebugPrinter(3);
  
  /**
   * the expected size for the buffer to be used in the important loops
   * set in copyBytes
   * default value is 8K 
   */
  private int m_bufferSize = 8 * 1024;


  /**
   * constructor
   */
  public JP2Handler() {
   }

  /**
   * returns the name of the format this ImgHandler works on
   *
   * @return the name of the format supported by this imgHandler
   */
  public String getFormatName()
  {
    return "JP2";
  }

  /**
   * returns the type of the format this ImgHandler works on
   * @return the type of the format supported by this imgHandler
   */
  public int getFormatType()
  {
    return Utils.JP2_FORMAT;
  }

  /**
   * sets the value for the buffer to be used inside the important loops
   *
   * the default value is 8K 
   */
  public void setBufferSize(int bufferSize)
  {
    m_bufferSize = bufferSize;
  }
  
  /**
   * Reads any embedded metadata from input stream
   * @param input the stream to read from
   * @param metaType one of the metadata types listed in MetaHandler
   *
   * @return a list of org.w3c.dom.Document that represent the metadata
   */
  public List getMetadata(SeekableStream input, int metaType) throws IOException
  {
    List ret = new ArrayList();

    debugPrinter.print("JP2Handler begin getMetadata");

    // check if XMP supported
    if(!Utils.supportsMetadataType(MY_META, metaType))
      return ret;

    boolean supportedMeta = (MY_META & metaType) != 0;

    if(!supportedMeta)
      return ret;

    // Initialize start position
    long startPosition = input.getFilePointer();
    // Box parsing starts at offset 0, so the JP2 data must begin at the start of the stream. The
    // original position is restored only on normal return.
    input.seek(0);
    JP2Header header = new JP2Header(input);

    LinkedList xmpList = header.getBoxes("xmp");


    if( xmpList != null )
    {
      debugPrinter.print("Found XMP");
      // Only the first XMP box found is read.
      JP2Box xmp = (JP2Box)xmpList.get(0);
      // The box data starts with the XMP UUID, and the packet is the remainder.
      long toBeRead = xmp.getDataBoxLength() - JP2Header.XMPUUID.length;
      
      if(toBeRead < 0)
        throw new RuntimeImgException("The XMP box is shorter than its UUID",
                                      705);

      // A length outside int range changes when cast, so this comparison catches it. For example,
      // 3000000000 casts to a negative int.
      if((int)toBeRead != toBeRead)
        throw new RuntimeImgException("Cannot fit the XMP packet into a byte buffer",
                                      599);
      
      byte[] buffer = new byte[(int)toBeRead];

      input.seek(xmp.getDataBoxOffset() + JP2Header.XMPUUID.length);
      input.readFully(buffer);

      MetaHandler handler = MetaHandlerFactory.createMetaHandler(MY_META, Utils.JP2_FORMAT);
      XMLDocument doc = handler.getMetadata(new ByteArraySeekableStream(buffer));

      if(null != doc)
        ret.add(doc);
    }

    input.seek(startPosition);

    return ret;
  }


  /**
   * Writes metadata and input document to the supplied output stream.
   *
   * @param input the image to copy from
   * @param output the stream to write the image and the metadata to
   * @param metaData xml object representation of metadata to be written
   * @param metaType data type of metadata
   * @param encoding encoding to use when converting metadata to bytes
   */
  public void putMetadata(SeekableStream input, SeekableOutputStream output, Document metaData, int metaType, String encoding) throws IOException
  {
    debugPrinter.print("JP2Handler begin putMetadata");

    // Any non-null encoding is passed on to the meta handler.
    if(encoding == null)
      throw new RuntimeImgException("encoding value is null or invalid",
                                    212);

    MetaHandler handler = MetaHandlerFactory.createMetaHandler(metaType, metaData);

    long startPosition = input.getFilePointer();

    input.seek(0);
    JP2Header header = new JP2Header(input);

    LinkedList xmpList = header.getBoxes("xmp");
    if( xmpList != null )
    {
      debugPrinter.print("Found XMP");
      Object[] xmpArray = xmpList.toArray();
      if( xmpArray.length > 1)
      {
        // The copy below is one forward pass that skips boxes, so the boxes must be in file order.
        // Comparing the longs directly avoids casting their difference to int.
        Arrays.sort(xmpArray, new Comparator()
                              {
                                public final int compare(Object obj1, Object obj2)
                                {
                                  long o1 = ((JP2Box)obj1).getBoxOffset();
                                  long o2 = ((JP2Box)obj2).getBoxOffset();

                                  if( o1 > o2) return 1;
                                  if( o1 == o2) return 0;

                                  return -1;
                                }
                              });
        
      }

      // copy the beginning of the input
      input.seek(0);

      long lastCopied=0;
      long offset;
      long boxLength;

      for(int i=0; i<xmpArray.length; ++i)
      {
        offset = ((JP2Box)xmpArray[i]).getBoxOffset();
        boxLength = ((JP2Box)xmpArray[i]).getBoxLength();

        debugPrinter.print("The " + i + "th XMP block offset " + offset + " length " + boxLength);

        // After each seek the input sits at lastCopied, so this copies the gap before the next XMP
        // box. For example, boxes at 100 (length 50) and 400 (length 30) copy 0..100, then
        // 150..400, then from 430 to the end.
        RWUtils.copyBytes(input, output, offset - lastCopied, m_bufferSize);

        // skip the existing XMP box
        input.seek(offset + boxLength);
        lastCopied = offset + boxLength;
      }

      RWUtils.copyBytes(input, output,  m_bufferSize);
    }
    else
    {
      input.seek(0);
      debugPrinter.print("Copy the whole stream");
      // then just copy
      RWUtils.copyBytes(input, output,  m_bufferSize);
    }

    // The new XMP uuid box is always appended after all copied data, in place of the removed
    // boxes.
    writeUUIDBox(output, handler, encoding);

    input.seek(startPosition);
  }

  private void writeUUIDBox( SeekableOutputStream output, MetaHandler handler, String encoding) throws IOException
  {
    int formatType = handler.getFormatType();

    switch(formatType)
    {
    case MY_META  :

      long length;
      // Remembers where the box starts, so its length can be back-patched once the packet size is
      // known.
      long beginUUID = output.getFilePointer();

      // box length placeholder, updated below
      RWUtils.writeUnsignedInt(output, 0L);
      // box type "uuid"
      RWUtils.writeUnsignedInt(output, 0x75756964L);

      // UUID
      output.write(JP2Header.XMPUUID);
      // Caps the packet at 4294967295, the largest value a 32-bit box length can hold.
      handler.putMetadata(output, encoding, 4294967295L);
      length = handler.getOutputLength();

      if(length > 4294967295L)
        throw new RuntimeImgException("The returned xpacket length " + length + " is over the input maxsize " + 4294967295L, 599);

      // The reported length must equal the bytes actually written. Otherwise the patched box
      // length would not describe the box.
      if(length != (output.getFilePointer() - beginUUID
                    - 4L /* length */
                    - 4L /* box type */
                    - JP2Header.XMPUUID.length)) 
      {
        throw new RuntimeImgException("The returned xpacket length " + length
                                      + " not equals the length computed from the file pointer "
                                      + (output.getFilePointer()
                                         - beginUUID
                                         - 4L /* length */
                                         - 4L /* box type */
                                         - JP2Header.XMPUUID.length)
                                      , 599);
      }

      long endPosition = output.getFilePointer();
      output.seek(beginUUID);

      // update the box length now that we know it
      long uuidLength = length + 
        4L + 
        4L + 
        JP2Header.XMPUUID.length;

      // For example, a 1000-byte packet with a 16-byte UUID gives 1000 + 4 + 4 + 16 = 1024.
      RWUtils.writeUnsignedInt(output, uuidLength);
      // Returns to the end, so later writes append rather than overwrite the packet.
      output.seek(endPosition);

      break;

    default: 
      throw new RuntimeImgException("The meta handler is not xmp but " + formatType,
                                    201);
    }
  }
}
