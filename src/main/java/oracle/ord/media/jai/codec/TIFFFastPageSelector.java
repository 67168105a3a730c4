package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.SeekableStream;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;

import oracle.ord.media.img.RuntimeImgException;
import oracle.ord.media.io.RWUtils;

/** Fast selection of pages from images (TIFF). */
public class TIFFFastPageSelector {

   private static final int ENDIANESS_MAGIC_HEADER_BYTES = 4;
   private static final long FIRST_IFD_OFFSET_LOCATION = 4L;
   private static final int IFD_ENTRY_COUNT_BYTES = 2;
   private static final int OFFSET_SIZE = 4;
   private static final int HEADER_SIZE = ENDIANESS_MAGIC_HEADER_BYTES +
     OFFSET_SIZE;

   /** Selects one page of a multi-page TIFF image and writes it as a
    * one-page TIFF image.
    * <p>
    * The algorithm loads only the tags contained in the selected TIFF
    * directory; values of offset tags are copied from <tt>srcStream</tt>
    * into <tt>dstStream</tt> with their offsets fixed for the output.
    * The strip/tile offsets are rewritten, and the image byte-strips of the
    * selected TIFF directory are copied directly from <tt>srcStream</tt>
    * into <tt>dstStream</tt>.
    * <p>
    * The position of <tt>srcStream</tt> is restored on return.
    *
    * @param srcStream     input multi-page TIFF image stream;
    * @param dstStream     output one-page TIFF image stream;
    * @param pageIndex     0-based index of the selected page to be written; 
    *
    * @exception IOException on read or write errors.
    */
    public static void selectPage(SeekableStream   srcStream,
                                  OutputStream     dstStream,
                                  int              pageIndex)
                     throws
                           IOException {
      if (pageIndex < 0) {
         throw new RuntimeImgException(731);
      }
      long prevStreamPos = srcStream.getFilePointer();
      srcStream.seek(0);
      // -- read the endianess; the buffer is later reused for the output header and IFD entry count:
      byte[] header = new byte[HEADER_SIZE + IFD_ENTRY_COUNT_BYTES];
      srcStream.readFully(header, 0, ENDIANESS_MAGIC_HEADER_BYTES);
      boolean bigEndian = isBigEndian(header);
      // -- loop to pageIndex-th IFD in source file:
      srcStream.seek(FIRST_IFD_OFFSET_LOCATION);
      long srcIfdOffset = RWUtils.readUnsignedInt(srcStream, bigEndian);
      for (int ifd = 0; ifd < pageIndex; ifd++) {
         srcStream.seek(srcIfdOffset);
         int entryCount = RWUtils.readUnsignedShort(srcStream, bigEndian);
         // skip IFD entries and read offset to next IFD:
         srcStream.skip(12 * entryCount);
         srcIfdOffset = RWUtils.readUnsignedInt(srcStream, bigEndian);
         if (srcIfdOffset == 0L) {
            throw new RuntimeImgException("Directory number too large.", 
                                          731
                                         );
         }
      }
      byte[] buffer;
      // copy IFD TAGS:
      srcStream.seek(srcIfdOffset);
      int tagCount = RWUtils.readUnsignedShort(srcStream, bigEndian);
      LinkedList<byte[]> ifdByteStrips = new LinkedList<byte[]>();
      TIFFSimpleTag  dataOffsetTag = null;
      int[]          dataByteCounts = null;
      int            dataOffset = 
                HEADER_SIZE + IFD_ENTRY_COUNT_BYTES +                                                                  // header and IFD entry count (output file).
                tagCount*12 +                                                                                          // IFD tag sizes
                OFFSET_SIZE;                                                                                           // size of offset to next IFD (=0).
      int align = dataOffset & (OFFSET_SIZE - 1);
      if (align != 0) {
         // realign as a result of the last tag written out.
         dataOffset += OFFSET_SIZE-align;
         ifdByteStrips.add(new byte[OFFSET_SIZE-align]);
      }
      byte[] tagEntryBuffer = new byte[tagCount*12];
      srcStream.readFully(tagEntryBuffer);
      TIFFSimpleTag[] tagEntries = TIFFSimpleTag.parseDirectory(tagEntryBuffer, bigEndian);
      for (int tag = 0; tag < tagCount; tag++) {
         TIFFSimpleTag e = tagEntries[tag];
         if (e.isInvalid) {
            continue;
         }
         if (e.isUnsupportedCompressionTag()) {
            throw new RuntimeImgException("unsupported compression type (fast page selection)",
                                          705
                                         );
         }
         if (e.isDataOffsetTag()) {
            if (dataOffsetTag != null) {
               throw new RuntimeImgException("Multiple StripOffsets (0x111) or TileOffsets (0x144) tags found.",
                                             705
                                            );
            }
            dataOffsetTag = e;
         } else if (e.isOffset) {
            // need to discard unused stored offsets/offset_values: must read it from srcStream, write it to dstStream (i.e., copy):
            int byteCountToRead = byteCountOf(e.type, e.count);
            buffer = allocWordAlignedBuffer(byteCountToRead);
            srcStream.seek(e.valueOffset);
            srcStream.readFully(buffer, 0, byteCountToRead);
            e.valueOffset = dataOffset; // next position to be written in the output stream.
            dataOffset += buffer.length; // next position to be written in the output stream.
            ifdByteStrips.add(buffer);
            if (e.isStripByteCountTag()) {
               if (dataByteCounts != null) {
                  throw new RuntimeImgException("Multiple StripByteCounts (0x117) or TileByteCounts (0x145) tags found.",
                                                705
                                               );
               }
               dataByteCounts = convertToIntArray(buffer, e.type, bigEndian);
            }
         } else if (e.isStripByteCountTag()) {
            // convert byte-stored value to int array:
            dataByteCounts = new int[1];
            dataByteCounts[0] = e.valueOffset;
         }
      }
      if (dataOffsetTag == null) {
         throw new RuntimeImgException("Neither StripOffsets (0x111) nor TileOffsets (0x144) tag found.",
                                       705
                                      );
      } else if (dataByteCounts == null) {
         throw new RuntimeImgException("Neither StripByteCounts (0x117) nor TileByteCounts (0x145) tag found.",
                                       705
                                      );
      }
      for (int i = 0; i < dataByteCounts.length; i++) {
         if (dataByteCounts[i] < 0) {
            throw new RuntimeImgException("Invalid StripByteCounts (0x117) or TileByteCounts (0x145) value.",
                                          705
                                         );
         }
      }
      int[]  dataOffsets;
      int    totalDataSize;
      if (dataOffsetTag.isOffset) {
         // need to fix offsets to be written in the output stream:
         // (a) allocate && read offset values.
         // (b) seek stream to next position in the output stream.
         // (c) fix offset values.
         // (d) write the offset values array.
         int byteCountOfOffsetStore = dataByteCounts.length;
         int sizeOfType = sizeOfTypeOf(dataOffsetTag.type);
         byte[] offsetBuffer = new byte[byteCountOf(dataOffsetTag.type, byteCountOfOffsetStore)]; // offsetBuffer is now an instance of a variable-dim array of some integer type.
         srcStream.seek(dataOffsetTag.valueOffset);
         srcStream.readFully(offsetBuffer);
         dataOffsets = convertToIntArray(offsetBuffer, dataOffsetTag.type, bigEndian);
         byte[] obuffer = allocWordAlignedBuffer(byteCountOfOffsetStore*sizeOfType);
         dataOffsetTag.valueOffset = dataOffset;
         dataOffset += obuffer.length;
         int pos = dataOffset; // next position to be written in the output stream.
         ifdByteStrips.add(obuffer);
         totalDataSize = -1;
         for (int i = 0; i < byteCountOfOffsetStore; i++) {
            if (totalDataSize < dataByteCounts[i]) {
               totalDataSize = dataByteCounts[i];
            }
            TIFFSimpleTag.writeDataType(pos,                      // value
                                        obuffer,                  // buffer
                                        i*sizeOfType,             // offset into buffer
                                        sizeOfType,               // length (in bytes) of numeric data type (=sizeOfType[type]).
                                        bigEndian                 // true => TIFF endianess
                                       );
            pos += dataByteCounts[i];
         }
      } else {
         // the single offset is stored in the tag itself:
         dataOffsets = new int[1];
         dataOffsets[0] = dataOffsetTag.valueOffset;
         totalDataSize = dataByteCounts[0];
         dataOffsetTag.valueOffset = dataOffset; // next position to be written in the output stream.
         dataOffset += dataByteCounts[0];
      }
      if (dataOffsets.length < dataByteCounts.length) {
         throw new RuntimeImgException("StripOffsets (0x111) or TileOffsets (0x144) count does not match byte counts.",
                                       705
                                      );
      }
      // compute the effective count:
      int effectiveCount = 0;
      for (int i = 0; i < tagCount; i++) {
         if (!tagEntries[i].isInvalid){
            effectiveCount++;
         }
      }
      TIFFSimpleTag.writeDataType(HEADER_SIZE,              // value                                                     // position of IFD
                                  header,                   // buffer
                                  ENDIANESS_MAGIC_HEADER_BYTES,       // offset into buffer
                                  OFFSET_SIZE,              // length (in bytes) of numeric data type (= sizeOfType[type]).
                                  bigEndian                 // true => TIFF endianess
                                 );
      TIFFSimpleTag.writeDataType(effectiveCount,           // value                                                     // no. of entries
                                  header,                   // buffer
                                  ENDIANESS_MAGIC_HEADER_BYTES + OFFSET_SIZE, // offset into buffer
                                  IFD_ENTRY_COUNT_BYTES,    // length (in bytes) of numeric data type (= sizeOfType[type]).
                                  bigEndian                 // true => TIFF endianess
                                 );
      dstStream.write(header);
      buffer = new byte[12];
      for (int i = 0; i < tagCount; i++) {
         if (!tagEntries[i].isInvalid){
            tagEntries[i].writeToBuffer(buffer, 0);
            dstStream.write(buffer);
         }
      }
      // write offset-to-next-entry 0 (no next entry), then zeros in the room of the entries left out:
      dstStream.write(new byte[OFFSET_SIZE + 12*(tagCount - effectiveCount)]);
      // write the linked list of allocated byte-strips:
      for (byte[] obuffer : ifdByteStrips) {
         dstStream.write(obuffer);
      }
      buffer = new byte[totalDataSize/* largest byte-strip/tile size */];
      for (int i = 0; i < dataByteCounts.length; i++) {
         srcStream.seek(dataOffsets[i]);
         srcStream.readFully(buffer, 0, dataByteCounts[i]); // read j-th byte-strip/tile.
         dstStream.write(buffer, 0, dataByteCounts[i]); // copy j-th byte-strip/tile into the output stream.
      }
      srcStream.seek(prevStreamPos);
   }

   /** Parses an array of {@code byte} values as a numeric array of the specified type (see numeric
    * data-type constants defined in {@link TIFFField}).
    *
    * @param buffer             input image
    * @param type               type of the numeric values in the input buffer array; it is one of that defined
    *                           numeric types defined in {@link TIFFField}.
    * @param bigEndian          endianess of the buffer data.
    * @return                   the converted input array as an integer array.
    */
   public static int[]  convertToIntArray(byte[]  buffer,
                                          int     type,
                                          boolean bigEndian) {
      int sizeOfType = TIFFSimpleTag.sizeOfType[type];
      int length = buffer.length/sizeOfType;
      int[] values = new int[length];
      for (int i = 0; i < length; i++) {
         values[i] = TIFFSimpleTag.parseDataType(buffer,                // buffer
                                                 i*sizeOfType,          // offset of the value in buffer
                                                 sizeOfType,            // length (in bytes) of numeric data type (= sizeOfType[type]).
                                                 bigEndian              // true => TIFF endianess
                                                );
      }
      return values;
   }

   /** Returns {@code true} iff the ENDIANESS_MAGIC_HEADER_BYTES bytes of the array specified through parameter
    * {@code header} contain a BigEndian byte-ordering specification. */
   public static boolean isBigEndian(byte[] header)
              throws
                     IOException {
      if (header[0] == (byte) 'I' && header[1] == (byte) 'I' &&
          header[2] == 42 && header[3] == 0) {
         return false;
      } else if (header[0] == (byte) 'M' && header[1] == (byte) 'M' &&
                 header[2] == 0 && header[3] == 42) {
         return true;
      } else {
         throw new RuntimeImgException("Bad (endian,magic number) pair.",
                                       705
                                      );
      }
   }

   private static int sizeOfTypeOf(int type) {
      if (type < 0 || type >= TIFFSimpleTag.sizeOfType.length ||
          TIFFSimpleTag.sizeOfType[type] <= 0) {
         throw new RuntimeImgException("Invalid TIFF field type.", 705);
      }
      return TIFFSimpleTag.sizeOfType[type];
   }

   private static int byteCountOf(int type, long count) {
      long size = (long) sizeOfTypeOf(type) * count;
      if (count < 0 || size > Integer.MAX_VALUE - OFFSET_SIZE) {
         throw new RuntimeImgException("Invalid TIFF field count.", 705);
      }
      return (int) size;
   }

   public static byte[] allocWordAlignedBuffer(int size) {
      return new byte[getAllocSize(size)];
   }

   public static int getAllocSize(int size) {
      int align = size & OFFSET_SIZE-1;
      return align == 0 ? size : size + OFFSET_SIZE-align;
   }

}
