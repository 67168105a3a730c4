package oracle.ord.media.metadata.img;

import com.sun.media.jai.codec.ByteArraySeekableStream;
import com.sun.media.jai.codec.SeekableStream;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import oracle.ord.media.img.DebugPrinter;
import oracle.ord.media.img.RuntimeImgException;
import oracle.ord.media.jai.codec.GIFFileHeader;
import oracle.ord.media.jai.codec.GIFImage;
import oracle.ord.media.jai.io.SeekableOutputStream;
import oracle.ord.media.metadata.MetaHandler;
import oracle.ord.media.metadata.MetaHandlerFactory;
import oracle.ord.media.metadata.Utils;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Document;

/**
 * Reads/writes GIF file format metadata (87a and 89a)
 */
public class GIFHandler extends ImgHandler {
  /**
   * the meta type is XMP
   */
  private static final int   MY_META = Utils.XMP_METADATA;

  /**
   * the stream to read/write from/to
   */
  private SeekableStream m_instr = null;

  /**
   * raw XMP metadata buffer
  */
  private byte[] m_xmpBuffer = null;

  /**
   * debug printer
   */
  private static DebugPrinter debugPrinter = new DebugPrinter(3);

  /**
   * buffer size for copyBytes
   */
  private int m_bufferSize = 8 * 1024;

   /**
   * constructor
   */
  public GIFHandler() {
  }

  /**
   * @return the name of the format supported by this imgHandler
   */
  public String getFormatName()
  {
    return "GIF";
  }

  /**
   * @return the type of the format supported by this imgHandler
   */
  public int getFormatType()
  {
    return Utils.GIF_FORMAT;
  }

  /**
   * sets the default value of the buffer to be used in copyBytes
   */
  public void setBufferSize(int bufferSize)
  {
    this.m_bufferSize = bufferSize;
  }

  /**
   * Reads any embedded metadata from input stream
   * @param stream the stream to read from
   * @param metaType one of the metadata types listed in MetaHandler
   *
   * @return List of DOM Document objects containing metadata
   */

  public List getMetadata(SeekableStream stream, int metaType) throws IOException
  {
    // walk the GIF blocks and look for the XMP application extension
    List ret = new ArrayList();

    int blockSize = 0;
    int isXMP = 0;
    GIFFileHeader gfh = new GIFFileHeader();
    int globalColorTableSize = 0;
    // The 11-byte application identifier and authentication code, preceded by its block size byte
    // 0x0B, exactly as writeAppExt writes them after 0x21 0xFF.
    int[] xmpMagicId = { 0x0B, 0x58, 0x4D, 0x50, 0x20, 0x44, 0x61, 0x74, 0x61,
        0x58, 0x4D, 0x50 };
    boolean get_xmp = false;
    boolean get_trailer = false;
 
    // keep stream reference for use in skipData
    m_instr = stream;

    // check if XMP supported
    if (!Utils.supportsMetadataType(MY_META, metaType))
      return ret;
 
    // Any read past the end throws EOFException, which is caught below. A truncated file therefore
    // returns whatever was collected so far, possibly an empty list.
    try {
      /******* Read the header:
      The Header block comes at the beginning of the file. It contains the
      GIF signature and the GIF version (GIF87a or GIF89a).
      ******/
       gfh.readMagicIDVersion(stream);

      // only GIF89a can hold an application extension
      if (GIFFileHeader.VERSION_89A != gfh.getVersion())
        return ret;


      /******* Read Logical Screen Descriptor
      (Screen Width, Screen Height, Fields, Background Index, Pixel Aspect Ratio)
      ******/
      // Screen Width and Screen Height not used - skip first 4 bytes

      stream.skipBytes(4);

      // The low three bits n give (2 << n) table entries of 3 bytes each. For example, n = 7 gives
      // 256 * 3 = 768 bytes and n = 0 gives 6 bytes.
      int flags = stream.readUnsignedByte(); // Fields
      // bit 1 : Global Color Table Flag (GCTF)
      if ((flags & 0x80) != 0)
        globalColorTableSize = (2 << (flags & 0x07)) * 3;

      // skip Background Index and Pixel Aspect Ratio
      stream.skipBytes(2);


      /******* Skip global color table
      This block exists when the GCTF bit is set.
      ******/
      stream.skipBytes(globalColorTableSize);

      int i;
      // walk through the remaining blocks in the gif image
      // until the XMP block or the trailer is found
      while (!get_xmp && !get_trailer) {
        // A byte that matches no known introducer falls to default and is consumed on its own.
        switch (stream.readUnsignedByte()) {
        
        /******* Image descriptor - skip
        ******/
        case 0x2c :
          // skip first 8 bytes,
          // 4 bytes the Image Left, Image Top
          // 4 bytes the Image Width, Image Height
          stream.skipBytes(8);

          // read next byte
          // bit 1 : Local Color Table Flag (LCTF)
          int localColorTableSize = 0;
          flags = stream.readUnsignedByte(); // Fields
          
          // check if local table sizes set
          if ((flags & 0x80) != 0)
            localColorTableSize = 3 * (2 << (flags & 0x07));

          // skip local color table
          stream.skipBytes(localColorTableSize);

          // skip 1 byte LZW minimum code size
          stream.skipBytes(1);

          // skip data until next chunk
          skipData();

          break;
        
        /******* Extension block, introduced by '!'
        Application extensions (label 0xFF) may hold the XMP block.
        ******/
        case 0x21 :
          // Reads the extension label. Any label other than 0xFF goes to the sub-block skip below.
          if (0xFF == stream.readUnsignedByte()) {
            // compare the application identifier with the XMP one
            long btm_pos = stream.getFilePointer();
            // btm_pos points at the 0x0B size byte. On a mismatch, seeking back lets skipData read
            // it as the size of an 11-byte sub-block and skip the whole extension.
            isXMP = 1;
            for (i = 0; i < xmpMagicId.length; i++)
              if (xmpMagicId[i] != stream.readUnsignedByte()) {
                isXMP = 0;
                break;
              }

            // if not an XMP block
            if (isXMP == 0) {
              // move to top of application data
              stream.seek(btm_pos);
              // move directly to next block
              skipData();
              continue;
            }

            // otherwise process XMP information
            long top_pos = stream.getFilePointer();

            // the XMP data is followed by the 258 byte magic trailer
            // (0x01, 0xFF down to 0x00, block terminator); exclude it from the count
            skipData();
            btm_pos = stream.getFilePointer();
            // Assumes skipData stopped right after the 258-byte trailer. For example, a pointer
            // advance of 1258 bytes leaves 1000 bytes of XMP data.
            long xmpLength = btm_pos - top_pos - 256 - 2;
            // A negative length means the block is shorter than its trailer. A length above
            // Integer.MAX_VALUE cannot size the byte array.
            if (xmpLength < 0 || xmpLength > Integer.MAX_VALUE)
              throw new RuntimeImgException("GIF XMP Extension block is shorter than its trailer",
                                            705);
            blockSize = (int)xmpLength;

            // move back to the top of the XMP Data block
            stream.seek(top_pos);

            byte[] buffer = new byte[blockSize];
            // fill xmp buffer
            stream.readFully(buffer);
            
            // Only the first XMP extension is read, because setting this ends the block walk.
            get_xmp = true;
              
            // create xmp handler and process xmp data
            MetaHandler handler = MetaHandlerFactory.createMetaHandler(MY_META, Utils.GIF_FORMAT);
            XMLDocument doc = handler.getMetadata(new ByteArraySeekableStream(buffer));

            if(null != doc)
              ret.add(doc);
            break;
          } // 0xFF extension tag handler

          // skip data until next block tag
          skipData();
          break;

        /******* The trailer ends a gif87a or gif89a
        It equals 0x3B or ';' in ASCII
        ******/
        case 0x3B :
          // Falls through to default on purpose, and the loop condition then stops the walk.
          get_trailer = true;
        default:
          // unknown block - skip for now
          break;
        } //switch
      } // while
    } // try
    catch (EOFException ex) {
      // end of stream, return what was found
    }
    
    return ret;
  }

  /**
   * helper method to skip underlying data block inside 87a and 89a images
   */
  private void skipData() throws IOException
  {
    // read first byte of data block
    int skipSize = this.m_instr.readUnsignedByte();

    // until no bytes to skip
    while(0 != skipSize) {
      // skip the number of bytes specified in byte just read in
      this.m_instr.skipBytes(skipSize);
      // read the next sub-block size until the zero terminator
      // is reached
      skipSize = this.m_instr.readUnsignedByte();
    }
  }

 /**
   * Writes metadata and input document to the supplied output stream.
   *
   * @param input input stream of the image
   * @param output output stream to write content into
   * @param metaData org.w3c.dom.Document form of metadata
   * @param metaType MetaHandler metadata flags
   * @param encoding encoding value, must be UTF-8
   */
  public void putMetadata(SeekableStream input, SeekableOutputStream output, Document metaData, int metaType, String encoding) throws IOException
  {

    debugPrinter.print("GIFHandler begin putMetadata");

    // Only UTF-8 is accepted. It is compared upper-cased with Locale.US, so the check does not
    // depend on the default locale.
    if(null == encoding)
      throw new RuntimeImgException("encoding value is null or invalid", 212);

    if(!"UTF-8".equals(encoding.toUpperCase(Locale.US)))
      throw new RuntimeImgException("encoding must be UTF-8 for GIF format images", 202);

    MetaHandler handler = MetaHandlerFactory.createMetaHandler(metaType, metaData);

    long startPosition = input.getFilePointer();
    GIFFileHeader gfh = new GIFFileHeader();
    
    gfh.readMagicIDVersion(input);
    
    int version = gfh.getVersion();
    long headerSize = gfh.getHeaderLength();
    
    // Version 1 is 87a and 2 is 89a. Any other value is rejected with 705.
    if (version == GIFFileHeader.VERSION_87A /* call 87a handler */) {
      debugPrinter.print("Handling gif87a");
      putMetadata87a(input, output, handler, encoding);
    }
    else if (version == GIFFileHeader.VERSION_89A /* call 89a handler */) {
      debugPrinter.print("Handling gif89a");
      putMetadata89a(input, output, handler, encoding, headerSize);
    }
    else 
      throw new RuntimeImgException("Neither GIF89a or GIF87a", 705);

    // Both branches move the input, and the caller's position is restored only on normal return.
    input.seek(startPosition);
  }

  private void putMetadata87a(SeekableStream input, SeekableOutputStream output, 
                              MetaHandler handler, String encoding) throws IOException
  {
    // The output header is always written as GIF89a, since only 89a holds the application
    // extension appended below.
    input.seek(GIFImage.MAGIC_ID.length + 2); // skip the version, it is written as 89a

    // Copy the header into the output
    output.write("GIF89a".getBytes("UTF-8"));

    // Copy the rest of the image,
    // then write out our Application Extension block

    byte[] buffer = new byte[m_bufferSize];
    byte last, second2last;

    last = second2last = 0;
    int read = 0;
    // Copy block by block, keep the last 2 bytes
    while( (read = input.read(buffer, 0, m_bufferSize)) != -1 )
    {
      // Tracks the last two bytes across reads. If a read returns a single byte, the previous last
      // byte becomes second2last.
      second2last = (read > 1) ? buffer[read -2] : last;
      last  = buffer[read -1];

      output.write(buffer, 0, read);

      read = 0;
    }
 
    // the trailer 3B is expected either as the last or as the second to last byte
    if( last == 0x3b /* ';' */)
    {
      // overwrite the trailer, the extension block is followed by a new one
      output.seek(output.getFilePointer()-1);
    }
    else if( second2last == 0x3b)
    {
      // Drops the trailer and the one byte after it. writeAppExt then writes its own trailer over
      // them, so the output must allow overwriting written bytes.
      output.seek(output.getFilePointer()-2);
    }
    else
    {
      throw new RuntimeImgException("No GIF terminator at the end of the file",
                                    705);
    }

    writeAppExt(output, handler, encoding);
  }

  private void putMetadata89a(SeekableStream input, SeekableOutputStream output, 
                              MetaHandler handler, String encoding, long headerSize) throws IOException
  {
    input.seek(0);

    byte[]  buffer = new byte[(int)headerSize];
    int read = 0;
    
    input.readFully(buffer, 0, (int)headerSize);
    output.write(buffer);
    
    // The same bytes writeAppExt emits. Matched bytes are held back from the output until the
    // whole header has been seen.
    byte[]  xmpAppExtHeader  = { 0x21, (byte)0xFF, 0x0B, 0x58, 0x4d, 0x50, 0x20, 0x44, 0x61, 0x74,  0x61, 0x58, 0x4d, 0x50 };
    // The bytes matched so far as read (at state 7 0x64 or 0x44)
    byte[]  matched = xmpAppExtHeader.clone();

    int state = 0;
    // After the loop, this is true only if a 0x3B was among the final three input bytes.
    boolean lastIs0x3B = false;
    int read1 = 0, read2 = 0;

    // Copy the image byte by byte, dropping existing XMP application extensions
    // DO NOT add the Trailer !!
    while( (read = input.read()) != -1 )
    {
      
      // the last byte was a possible trailer 
      if(lastIs0x3B)
      {

        // The two look-ahead bytes were already written. Those that begin an application
        // extension (0x21 0xFF, or 0x21 last) re-seed the match state and are taken back out of
        // the output.
        state = 0;

        if( read1 == xmpAppExtHeader[0] && read2 == 0xff)
        {
          state = 2;
        }
        else if( read2 == xmpAppExtHeader[0])
        {
          state = 1;
        }
        output.seek(output.getFilePointer() - state);
      }

      lastIs0x3B = false;

      // xmpAppExtHeader holds signed bytes, so (byte)0xFF compares as -1 against the 0..255 value
      // of read; hence the explicit 0xFF test at state 1. At state 7, 0x64 is accepted as well as
      // 0x44.
      if( (read == xmpAppExtHeader[state]) ||
          (state == 7 && read == 0x64) ||
          (state == 1 && read == 0xff))
      {
        // do not write to output
        matched[state++] = (byte)read;

        // On a full header match the old XMP extension is dropped. Its header was never written,
        // and skipRestXMPApp consumes the rest up to its trailer.
        if(state == xmpAppExtHeader.length)
        {
          // found, skip the rest sequence
          skipRestXMPApp(input);
          // and start trying to find it again
          state = 0;
        }

        continue;

      }
      else if(state > 0)
      {
        // this was just a coincidence, write out what we read until now
        output.write(matched, 0, state);
      }

      state = 0;

      // A 0x3B inside image data is copied unchanged. It counts as the trailer only when the
      // stream ends within the next two bytes.
      if(read == 0x3b)
      {
        // a possible trailer
        lastIs0x3B = true;

        // read 2 bytes
        read1 = input.read();
        // Breaking here drops the 0x3B, and at the second check also the byte after it, so the
        // appended extension supplies the only trailer.
        if(read1 == -1)
        {
          // a trail at the end of the file, so skip it
          break;
        }

        read2 = input.read();
        if(read2 == -1)
        {
          // a trail near the end of the file, so skip it and the byte after it
          break;
        }

        output.write(read);
        output.write(read1);
        output.write(read2);
        continue;
      }

      output.write(read);
    }

    // we expect trailer 3B near the end
    // if we find it, then we just append the ext block
    if(!lastIs0x3B)
    {
      // If the 0x3B was third from the end, it and the two bytes after it are already in the
      // output ahead of the appended block.
      throw new RuntimeImgException("No GIF terminator at the end of the file",
                                    705);
    }

    writeAppExt(output, handler, encoding);
  }

  /**
   * Appends the XMP application extension followed by a 0x3B trailer. Only an XMP handler is
   * accepted.
   */
  private void writeAppExt( SeekableOutputStream output, MetaHandler handler, String encoding) throws IOException
  {
    int formatType = handler.getFormatType();

    switch(formatType)
    {
    case MY_META  :
      // XMP Application Extension header:
      // introducer 0x21, label 0xFF, block size 0x0B,
      // identifier and authentication code "XMP DataXMP"
      output.write(new byte[]{0x21, (byte)0xFF, 0x0B, 0x58, 0x4d, 0x50, 0x20, 0x44, 0x61, 0x74,  0x61, 0x58, 0x4d, 0x50});

      // write the xpacket
      handler.putMetadata(output, encoding, -1L);

      // magic trailer: 0x01, bytes 0xFF down to 0x00, then the block terminator
      if(formatType == MY_META)
      {
        output.write(1);
        // Writes 255 down to 0, which is 256 bytes. With the leading 0x01 and the final 0, this is
        // the 258-byte trailer that getMetadata subtracts and skipRestXMPApp searches for.
        for(int i=255;i>=0; --i)
          output.write(i);

        output.write(0);
      }

      // write our trail sign
      output.write(0x3b);
      break;

    default: 
     // The type is checked before anything is written. A non-XMP handler therefore leaves the
     // output as copied so far, without a trailer.
     throw new RuntimeImgException("The meta handler is not xmp but " + formatType, 201);
    }
  }

  private void skipRestXMPApp(SeekableStream input) throws IOException
  {
    // Expected tail: block[0] = 1, block[1..256] = 255 down to 0, and block[257] = 0. For example,
    // i = 255 fills index 1 and i = 0 fills index 256.
    int[] block = new int[258];

    // The XMP application extension ends with the magic trailer:
    // 0x01, bytes 0xFF down to 0x00, block terminator 0x00
    block[0] = 1;
    block[block.length -1] = 0;

    for(int i=255; i>=0; --i)
      block[255 -i +1] = i;


    int state = 0;
    int read = 0;
    boolean found = false;
    // skip the input until the whole magic trailer has been read
    while( (read = input.read()) != -1 )
    {

      // Any mismatching byte resets matching to the start of the trailer.
      if(read == block[state])
      {
        ++state;

        if(state == block.length)
        {
          found = true;
          break;
        }

      }
      else
        state = 0;

    }


    // the stream ended before the end of the extension block
    if(!found)
    {
      // Reached when the stream ends before the full trailer; by then the input has been consumed
      // to its end.
      throw new RuntimeImgException("GIF file terminated in-between an XMP Extension block",
                                    705);
    }

  }
}
