package oracle.ord.media.dicom.io;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import oracle.ord.media.dicom.attr.DicomAttrValue;
import oracle.ord.media.dicom.dt.DicomDt;
import oracle.ord.media.dicom.dt.DicomDtException;
import oracle.ord.media.dicom.dt.DicomDtFactory;
import oracle.ord.media.io.SeekableInputStream;

/** 
 * This class contains wrappers for methods from 
 * the InputStreamSeekable class required to read 
 * the Dicom files. 
 * 
 */

public class DicomDataStream extends InputStreamSeekable {

  /**
   * Receives parse warnings and errors; an unsupported character set name is printed here before
   * its exception is thrown.
   */
  PrintWriter pw_ ;
  String   charset_ ;

  int[] r_lud_ ;
  int[] g_lud_ ;
  int[] b_lud_ ;


  /**
   * All 32 bits set, the DICOM undefined-length marker; readUnsignedIntLE returns this for the
   * bytes FF FF FF FF.
   */
  static final long VARIABLE_LENGTH_INDICATOR  = 0xffffffffL ;


  public DicomDataStream(SeekableInputStream seekable_input_stream_) {
    super(seekable_input_stream_) ;    

    // Need to store warnings and errors during parsing.
    ByteArrayOutputStream baos_ = new ByteArrayOutputStream(5000) ;
    // Only this writer holds the buffer, so messages written before setMessageStream swaps writers
    // cannot be reached.
    pw_ = new PrintWriter(baos_) ;


    // Default character set.
    charset_ = new String("ISO8859_1") ;

    // LUTs
    r_lud_ = null ;
    g_lud_ = null ;
    b_lud_ = null ;

    anatomical_region_set_   =  false ;
    anatomical_region_csq_set_ =  false ;



  }


  /**
   * Unrecognised names fall back to ISO8859_1. A null name fails in toUpperCase with a
   * NullPointerException, which this catch does not handle.
   */
  public void setCharacterSetEncoding(String cs_) {
    try {
      charset_ = mapToJavaLangCanonical(cs_) ;
    } catch (DicomIOException dme_) {
      charset_ = new String("ISO8859_1") ;
    }
  }

  /**
   * Returns the name last set, ISO8859_1 by default; the argument plays no part.
   */
  public String getCharacterSetEncoding(String cs_) {
    return (charset_) ;
  }

  public void setRedLUD(int[] lud_) {
    r_lud_ = lud_ ;
  }

  public void setGreenLUD(int[] lud_) {
    g_lud_ = lud_ ;
  }

  public void setBlueLUD(int[] lud_) {
    b_lud_ = lud_ ;
  }

  public int[] getRedLUD() {
    return (r_lud_) ;
  }

  public int[] getGreenLUD() {
    return (g_lud_) ;
  }

  public int[] getBlueLUD() {
    return (b_lud_) ;
  }

  /**
   * Closes the current writer first, dropping anything buffered in the default one; after this the
   * caller's writer receives all messages.
   */
  public void setMessageStream(PrintWriter pw_) {
    this.pw_.close() ;
    
    this.pw_ = pw_ ;
  } 


  public PrintWriter getMessageStream() {
    return pw_ ;
  }


  /**
   * The factory picks the element type from the datatype ID, then the element reads valueLen_ bytes
   * from this stream itself.
   */
  public DicomDt readDicomDtILE(int dtID_,
			     long valueLen_) throws DicomDtException {

    // Create the DICOM data element.
    DicomDt dataelem = DicomDtFactory.create(dtID_) ;

    // Read data element from stream.
    dataelem.readILE(this, valueLen_) ;

    return(dataelem) ;

  }  


public DicomDt readDicomDtELE(int dtID_,
			     long valueLen_) throws DicomDtException {

    // Create the DICOM data element.
    DicomDt dataelem = DicomDtFactory.create(dtID_) ;

    // Read data element from stream.
    dataelem.readELE(this, valueLen_) ;

    return(dataelem) ;

  }  




 
  public DicomDt readDicomDtEBE(int dtID_,
			     long valueLen_) throws DicomDtException {

    // Create the DICOM data element.
    DicomDt dataelem = DicomDtFactory.create(dtID_) ;

    // Read data element from stream.
    dataelem.readEBE(this, valueLen_) ;

    return(dataelem) ;

  }  




 public DicomDt readDicomDtIBE(int dtID_,
			     long valueLen_) throws DicomDtException {

    // Create the DICOM data element.
    DicomDt dataelem = DicomDtFactory.create(dtID_) ;

    // Read data element from stream.
    dataelem.readIBE(this, valueLen_) ;

    return(dataelem) ;

  }  





  /**
   * Signed result; end of stream raises EOFException instead of returning -1.
   */
  public byte readByte()
  throws IOException {
    int i = read() ;
    if (i >= 0) {
      return((byte) i) ;
    } else {
      throw new EOFException() ;
    }
  }

  
  public int readUnsignedByte()
  throws IOException {
    int i = read() ;
    if (i >= 0) {
      return(i) ;
    } else {
      throw new EOFException() ;
    }
  }

  
  /**
   * Java evaluates operands left to right, so the first byte read is the low byte: 34 12 gives
   * 0x1234.
   */
  public short readShortLE()
  throws IOException {
    return((short) (readUnsignedByte() |
            (readUnsignedByte() << 8))) ;
  }

  
  /**
   * The fourth byte shifted by 24 can set the sign bit, so values of 0x80000000 and above come
   * back negative.
   */
  public int readIntLE()
  throws IOException {
    return(readUnsignedByte() |
          (readUnsignedByte() << 8) |
          (readUnsignedByte() << 16) |
          (readUnsignedByte() << 24)) ;
  }

  
  public int readUnsignedShortLE()
  throws IOException {
    return(readUnsignedByte() |
          (readUnsignedByte() << 8)) ;
  }
  
  /**
   * Casting before the 24-bit shift keeps the result non-negative: FF FF FF FF gives 4294967295,
   * not -1.
   */
  public long readUnsignedIntLE()
  throws IOException {
    return(readUnsignedByte() |
          (readUnsignedByte() << 8) |
          (readUnsignedByte() << 16) |
       (((long) readUnsignedByte()) << 24)) ;
  }
  
  public long readLongLE()
  throws IOException {
    return(readUnsignedByte() |
          (readUnsignedByte() << 8) |
          (readUnsignedByte() << 16) |
       (((long) readUnsignedByte()) << 24) |
       (((long) readUnsignedByte()) << 32) |
       (((long) readUnsignedByte()) << 40) |
       (((long) readUnsignedByte()) << 48) |
       (((long) readUnsignedByte()) << 56)) ;
  }

  /**
   * Scans forward for the tag bytes in little-endian order, stepping 2 bytes from the start
   * position. Only tags at an even distance are found. A match leaves the stream just after the 4
   * tag bytes; no match restores the start position.
   */
  public boolean skipTag(int tagGroup_, int tagElem_)
  throws IOException {
    long   filePtr = getFilePointer();
    byte[] tagBuf = new byte[2048];
    int    tagOffset = 0;
    long   fileOffset = filePtr;
    int    numRead = tagBuf.length;
    int    iTagOffset;

    byte group_lb = (byte)( 0x00FF & tagGroup_);
    byte group_mb = (byte)((0xFF00 & tagGroup_) >> 8) ;

    byte elem_lb = (byte)( 0x00FF & tagElem_);
    byte elem_mb = (byte)((0xFF00 & tagElem_) >> 8) ;

    int nbytes;

    while ((nbytes = read(tagBuf, tagOffset, numRead)) >= 0)
    {
      // Every read asks for at least 2045 bytes, so a return of 0 is not end of stream and would
      // otherwise loop without progress.
      if (nbytes == 0)
        throw new DicomIOException("Read() failed, no byte returned");

      numRead = nbytes + tagOffset;

      for (iTagOffset=0; (iTagOffset+3)<numRead; iTagOffset+=2)
      {
        // fileOffset tracks the stream offset of tagBuf[iTagOffset], so seeking to fileOffset+4
        // skips the matched tag.
        if ( tagBuf[iTagOffset] != group_lb ||
                tagBuf[iTagOffset+1] != group_mb ||
                tagBuf[iTagOffset+2] != elem_lb ||
                tagBuf[iTagOffset+3] != elem_mb)
          fileOffset += 2;
        else
        {
          // We found the deliminator
          seek(fileOffset+4);
          return true;
        }
      }

      // Either we reach the end of tagBuf, or no more bytes
      // to be read - give the non-match bytes
      // (maximum three bytes) to next iteration of loop
      for (tagOffset=0; iTagOffset<numRead; tagOffset++,iTagOffset++)
      {
        tagBuf[tagOffset] = tagBuf[iTagOffset];
      }
        // Remaining capacity after the carried bytes. With a full 2048-byte read, offsets 0 to
        // 2044 are checked and bytes 2046 and 2047 are carried.
        numRead = tagBuf.length-tagOffset;
    }
 
    // Reach end of stream with tag not discovered
    seek(filePtr);
    return false;

  }

  /**
   * A match needs the item delimitation tag plus a 4-byte length of zero. On a non-zero length the
   * search continues from wherever readTag stopped; failure restores the start position.
   */
  public boolean skipItemDelim()
  throws IOException{
    long filePtr = getFilePointer();

    while(skipTag(0xFFFE, 0xE00D))
    {
      // We found an item deliminator tag, next step, we 
      // make sure that the length is zero.
      if (readTag(0, 0))
      {
        return true;   // good, we got the situation we wanted to find
      }
    }

    // either EOF is reached, or no tag is found
    seek(filePtr);   // recover file pointer
    return false;
  }

  /**
   * Same rule as skipItemDelim, for the sequence delimitation tag.
   */
  public boolean skipSeqDelim()
  throws IOException
  {
    long filePtr = getFilePointer();

    while(skipTag(0xFFFE, 0xE0DD))
    {
      // We found the deliminator, let's make sure that its
      // length is zero
      if (readTag(0, 0))
      {
        return true;   // good, we got the situation we wanted to find
      }
    }

    // either EOF is reached, or no tag is found
    seek(filePtr);   // recover file pointer
    return false;
  }

  // this method is for skipping a VR with undefined length
  public boolean skipUndefinedLengthAttr()
  throws IOException
  {
    // Start of the 4 bytes last tested as an item tag; used to step back when they are not one.
    long filePtr;

    while (true)    // to skip all items
    {
      // Find the next tag
      filePtr = getFilePointer();

      // Find the next item tag
      if (readTag(0xFFFE,0xE000) == true)
      {
        long length =readUnsignedIntLE();

        if(length != VARIABLE_LENGTH_INDICATOR)
        {
          // There is a defined length, skip those bytes
          if(length%2==1)
            length+=1;
          skip(length);
        }
        else 
        {
          // undefined length - skip up to the item deliminator
          if (!skipItemDelim())
            return false;
        }
      }   // if
      else
      {
        break;   // out from loop
      }

    }   // while

    // the last one should be a sequence deliminator
    seek(filePtr);  // recover the filePtr

    // There is only sequence deliminator or no, defined
    if (readTag(0xFFFE,0xE0DD))
    {
      if (readTag(0, 0))
      {
        return true;      // Sequence deliminator with zero length found
      }
      else   // deliminator present, but non-zero length -- error
      {
        throw new DicomIOException("sequence deliminator has non-zero length"); 
      }
    }
    else if (skipSeqDelim() == true)
    {
      // Sequence deliminator with zero length found further on
      return true;
    }

    // no tag was found
    return false;

  }


    

  /**
   * The && chain stops at the first differing byte, so a mismatch consumes 1 to 4 bytes; end of
   * stream throws EOFException rather than returning false.
   */
  public boolean readTag(int tagGroup_, int tagElem_)
  throws IOException {
    if (((byte)(tagGroup_ & 0x000FF)) == readByte() &&
        ((byte)((tagGroup_ & 0x0FF00) >> 8)) == readByte() &&
        ((byte)(tagElem_ & 0x000FF)) == readByte() &&
        ((byte)((tagElem_ & 0x0FF00) >> 8)) == readByte()) {
      return(true) ;
    } else {
      return(false) ;
    }
  }

  /**
   * Always ISO8859_1 whatever charset_ holds; readStringCharset uses charset_.
   */
  public String readString(int len_)
  throws IOException {
    byte[] buf = readStringBytes(len_) ;
    return new String(buf, 0, buf.length, "ISO8859_1");
  }

  private byte[] readStringBytes(int len_)
  throws IOException {
    if (len_ < 0)
      throw new DicomIOException("Invalid string length " + len_) ;
    // The buffer is capped at 8192 so a large declared length is not allocated before the bytes
    // arrive; 20000 reads as 8192, 8192, 3616. Zero gives an empty array.
    byte[] chunk = new byte[Math.min(len_, 8192)] ;
    ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length) ;
    int total_read = 0;
    while (total_read < len_)
    {
      int nread = read(chunk, 0, Math.min(chunk.length, len_-total_read));
      if (nread < 0)
        throw new EOFException("EOF when reading string:"+
          "total number of bytes read " + total_read) ;
      out.write(chunk, 0, nread);
      total_read += nread;
    }
    return out.toByteArray();
  }
  


  public String readStringCharset(int len_)
  throws IOException {
    byte[] buf = readStringBytes(len_) ;
    return new String(buf, 0, buf.length,charset_); 
  }


  /* Converts to java.lang.String canonical forms */
  public String mapToJavaLangCanonical(String specificCharSet)  
  throws DicomIOException {
    int  i ;
    int  numericPart ;
    int  iPos = 0;

    // US locale keeps upper-casing independent of the default locale. Every mapping below except
    // the JIS check needs "ISO" in the name.
    String nicharset = specificCharSet.toUpperCase(Locale.US) ;
    int stringLength = nicharset.length();  

    if ((iPos=nicharset.indexOf("ISO")) >= 0) {

      // For the Latin, ISO-8859
      int iPos2 = nicharset.indexOf("8859");
      // "8859" must follow some text; its number starts at the first digit after it, so
      // "ISO-8859-1" gives ISO8859_1.
      if (iPos2 > 0) {

        for (i = iPos2+4; i < stringLength; i++) {

          if (Character.isDigit(nicharset.charAt(i))) {

            // The digits must run to the end of the string. Other trailing text makes parseInt
            // throw NumberFormatException, which is not a DicomIOException.
            numericPart = Integer.parseInt(nicharset.substring(i).trim()) ; 
            return new String("ISO8859_" + numericPart) ;
          }
        }
      } 

          // Otherwise ISO 2022 or ISO IR identifiers
          int irPos = nicharset.indexOf("IR");
          int d2022Pos = nicharset.indexOf("2022");

          // Each indexOf finds only the first occurrence; the checks run in this order and compare
          // positions against the IR.
          if ((irPos >= 0) && (d2022Pos >= 0)) {
              if (nicharset.indexOf("58") > irPos)
                return (new String("ISO2022CN_GB"));
              else {
                int posJA14Pos = nicharset.indexOf("14");
                int posJA42Pos = nicharset.indexOf("42");
                int posJA87Pos = nicharset.indexOf("87");

                // The Korean 149 (whose digits hold 14) or no Japanese identifier follows the IR part
                if (nicharset.indexOf("149") > irPos ||
                    ((posJA14Pos <= irPos) && (posJA42Pos <= irPos) && (posJA87Pos <= irPos)))  
                {
                  if (nicharset.indexOf("149") > irPos)
                    return (new String("ISO2022KR"));
                  else {
                    pw_.println("####ERROR##### " +
                    "Unsupported character set <" + specificCharSet + ">") ;
                    throw new DicomIOException("Unsupported character set" +
                                        " <" + specificCharSet + ">") ;
                  }
                }

                return (new String("ISO2022JP"));
              }
          }

          else {

              if (irPos >= 0) {
                for (i = irPos+2; i < stringLength; i++) {
	            if (Character.isDigit(nicharset.charAt(i))) {
		        // An unmatched number only leaves the switch, so the loop retries shorter digit
		        // suffixes: 2100 fails, then 100 gives ISO8859_1.
		        int itmp = Integer.parseInt(nicharset.substring(i).trim());

                        switch (itmp) {
                          case 6  : 
                            return (new String("ASCII")) ;

                          case 14  : 
                          case 42  : 
                          case 87  : 
                          case 159 : 
                            return (new String("EUC_JP")) ;
  

                          case 58  : 
                            return (new String("EUC_CN")) ;

                          case 100 : 
                            return (new String("ISO8859_1")) ;
  
                          case 101 : 
                            return (new String("ISO8859_2")) ;
  
                          case 109 : 
                            return (new String("ISO8859_3")) ;
  
                          case 110 : 
                            return (new String("ISO8859_4")) ;
  
                          case 144 : 
                            return (new String("ISO8859_5")) ;
  
                          case 127 : 
                            return (new String("ISO8859_6")) ;
  
                          case 126 : 
                            return (new String("ISO8859_7")) ;
  
                          case 138 : 
                            return (new String("ISO8859_8")) ;
  
                          case 148 : 
                            return (new String("ISO8859_9")) ;
  
                          case 179 : 
                            return (new String("ISO8859_13")) ;
  
                          case 226 : 
                            return (new String("ISO8859_16")) ;
  
                          case 149 : 
                            return (new String("EUC_KR")) ;
  
                          case 190  : 
                          case 191  : 
                          case 192  : 
                            return (new String("UTF8")) ;
  
                          default : break ; 
                       }
                     }  
                  } 
                }
              }      
        }
 
    // Reached by names without a recognised ISO form, as well as by ISO names that matched nothing
    // above.
    if (nicharset.indexOf("JIS") >= 0) 
       return (new String("EUC_JP")) ;
	
    pw_.println("####ERROR##### " +
    "Unsupported character set <" + specificCharSet + ">") ;

    throw new DicomIOException("Unsupported character set" +
                    " <" + specificCharSet + ">") ;
  }



  // Anatomic region; only returned once it has been set.
  boolean anatomical_region_set_ ; 
  DicomAttrValue anatomical_region_ ;

  /**
   * The getters return null until the matching setter has been called.
   */
  public void setAnatomicalRegion(DicomAttrValue ar_) {
    anatomical_region_ = ar_ ; 
    anatomical_region_set_ = true ;
  }
  

  // Anatomic region taken from a code sequence; only returned
  // once it has been set.
  boolean anatomical_region_csq_set_ ;  
  DicomAttrValue anatomical_region_csq_ ;


  public void setAnatomicalRegionCSQ(DicomAttrValue arc_) {
    anatomical_region_csq_ = arc_ ;
    anatomical_region_csq_set_ = true ;
  }

  public DicomAttrValue getAnatomicalRegionCSQ() {
    if (anatomical_region_csq_set_) return (anatomical_region_csq_) ;
    else return null ;
  }

  public DicomAttrValue getAnatomicalRegion() {
    if (anatomical_region_set_) return (anatomical_region_) ;
    else return null ;
  }
  

}
