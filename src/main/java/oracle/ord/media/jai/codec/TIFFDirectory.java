/*
 * Parses the TIFF header at offset 0 to learn the byte order, then reads one directory, picked by
 * index or by offset, into TIFFField objects. For each 12-byte entry the value comes from the
 * entry's own 4 bytes or from the offset stored there. decode then turns it into the array kind
 * TIFFField expects. Both constructors save the stream position and seek back to it at the end.
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.SeekableStream;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import oracle.ord.media.io.RWUtils;

/**
 * One image file directory (IFD) of a TIFF structure that starts at offset 0 of the stream (a TIFF
 * file, or the TIFF structure of an Exif block), read with all its field values. Entries of an
 * unknown TIFF type are left out. The stream is left where it was.
 */
public class TIFFDirectory
{
  private boolean m_bigEndian;
  /**
   * Fields in directory order; m_fieldIndex maps each tag to its field, so a tag listed twice
   * appears twice here but getField finds only its last entry.
   */
  private List m_fields = new ArrayList();
  private HashMap m_fieldIndex = new HashMap();

  /**
   * Reads the directory with the given index: 0 is the one the header points to, each further
   * index follows the next-IFD offsets.
   */
  public TIFFDirectory(SeekableStream stream, int directory) throws IOException
  {
    long pos = stream.getFilePointer();
    readHeader(stream);
    // readHeader leaves the stream at byte 4, where the offset of the first directory lies.
    long offset = RWUtils.readUnsignedInt(stream, m_bigEndian);
    // Each pass skips one directory (its 2-byte entry count, then 12 bytes per entry) and reads
    // the offset of the next; an offset of 0 ends the chain, so an index past the last directory
    // throws.
    for (int i = 0; i < directory; i++)
    {
      if (0 == offset)
        throw new IOException("TIFF directory " + directory + " does not exist");
      stream.seek(offset);
      stream.skipBytes(12 * RWUtils.readUnsignedShort(stream, m_bigEndian));
      offset = RWUtils.readUnsignedInt(stream, m_bigEndian);
    }
    if (0 == offset)
      throw new IOException("TIFF directory " + directory + " does not exist");
    readDirectory(stream, offset);
    stream.seek(pos);
  }

  /**
   * Reads the directory at the given offset from the start of the TIFF structure.
   */
  public TIFFDirectory(SeekableStream stream, long offset) throws IOException
  {
    long pos = stream.getFilePointer();
    readHeader(stream);
    readDirectory(stream, offset);
    stream.seek(pos);
  }

  public boolean isBigEndian()
  {
    return m_bigEndian;
  }

  public TIFFField getField(int tag)
  {
    return (TIFFField) m_fieldIndex.get(Integer.valueOf(tag));
  }

  public boolean isTagPresent(int tag)
  {
    return m_fieldIndex.containsKey(Integer.valueOf(tag));
  }

  /**
   * The fields in the order the directory lists them.
   */
  public TIFFField[] getFields()
  {
    return (TIFFField[]) m_fields.toArray(new TIFFField[m_fields.size()]);
  }

  private void readHeader(SeekableStream stream) throws IOException
  {
    // Offsets in a TIFF count from the header, so the header is expected at stream offset 0.
    stream.seek(0);
    byte[] header = new byte[4];
    stream.readFully(header);
    if ('I' == header[0] && 'I' == header[1] && 42 == header[2] && 0 == header[3])
      m_bigEndian = false;
    else if ('M' == header[0] && 'M' == header[1] && 0 == header[2] && 42 == header[3])
      m_bigEndian = true;
    else
      throw new IOException("Bad TIFF header");
  }

  private void readDirectory(SeekableStream stream, long offset) throws IOException
  {
    stream.seek(offset);
    int entryCount = RWUtils.readUnsignedShort(stream, m_bigEndian);
    // At most 65535 entries, so at most 786420 bytes are read here.
    byte[] entries = new byte[12 * entryCount];
    stream.readFully(entries);
    ByteOrder order = m_bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
    ByteBuffer entryBuffer = ByteBuffer.wrap(entries).order(order);

    for (int i = 0; i < entryCount; i++)
    {
      int tag = entryBuffer.getShort(12 * i) & 0xffff;
      int type = entryBuffer.getShort(12 * i + 2) & 0xffff;
      long count = entryBuffer.getInt(12 * i + 4) & 0xffffffffL;
      // Types outside 1 to 12 have no known size and are skipped, so getFields may hold fewer
      // fields than the entry count.
      if (type < TIFFField.TIFF_BYTE || type > TIFFField.TIFF_DOUBLE)
        continue;

      // Three SHORT values take 3 * 2 = 6 bytes, more than the entry's 4, so they are read from
      // the offset, while a single LONG fits in the entry. Capping length at Integer.MAX_VALUE
      // also keeps the (int) casts of count below valid, since every type size is at least 1.
      long length = count * TIFFSimpleTag.sizeOfType[type];
      if (length > Integer.MAX_VALUE)
        throw new IOException("TIFF field " + tag + " is too large");
      byte[] value = new byte[(int) length];
      if (length <= 4)
      {
        // A value of 4 bytes or fewer lies at the start of the entry's value field, bytes 8 to 11.
        System.arraycopy(entries, 12 * i + 8, value, 0, value.length);
      }
      else
      {
        // The offset is unsigned and counts from the start of the stream.
        stream.seek(entryBuffer.getInt(12 * i + 8) & 0xffffffffL);
        stream.readFully(value);
      }

      TIFFField field = new TIFFField(tag, type, (int) count,
                                      decode(type, (int) count, ByteBuffer.wrap(value).order(order)));
      m_fields.add(field);
      m_fieldIndex.put(Integer.valueOf(tag), field);
    }
  }

  private static Object decode(int type, int count, ByteBuffer value)
  {
    switch (type)
    {
      case TIFFField.TIFF_ASCII:
        // NUL-terminated strings one after the other; a last one without NUL counts too
        List strings = new ArrayList();
        int start = 0;
        byte[] bytes = value.array();
        // The loop runs one index past the end so a final string without NUL is kept: "ab\0cd"
        // gives "ab" and "cd", "ab\0" gives only "ab", and a NUL right after another gives an
        // empty string.
        for (int i = 0; i <= bytes.length; i++)
        {
          if (i == bytes.length ? i > start : 0 == bytes[i])
          {
            strings.add(new String(bytes, start, i - start, StandardCharsets.ISO_8859_1));
            start = i + 1;
          }
        }
        return strings.toArray(new String[strings.size()]);
      case TIFFField.TIFF_SHORT:
        // SHORT is unsigned 16-bit, so it is kept in char, which is unsigned too.
        char[] chars = new char[count];
        for (int i = 0; i < count; i++)
          chars[i] = value.getChar();
        return chars;
      case TIFFField.TIFF_SSHORT:
        short[] shorts = new short[count];
        for (int i = 0; i < count; i++)
          shorts[i] = value.getShort();
        return shorts;
      case TIFFField.TIFF_LONG:
        // LONG is unsigned 32-bit; the mask keeps it positive in a long.
        long[] longs = new long[count];
        for (int i = 0; i < count; i++)
          longs[i] = value.getInt() & 0xffffffffL;
        return longs;
      case TIFFField.TIFF_SLONG:
        int[] ints = new int[count];
        for (int i = 0; i < count; i++)
          ints[i] = value.getInt();
        return ints;
      case TIFFField.TIFF_RATIONAL:
        long[][] rationals = new long[count][2];
        for (int i = 0; i < count; i++)
        {
          rationals[i][0] = value.getInt() & 0xffffffffL;
          rationals[i][1] = value.getInt() & 0xffffffffL;
        }
        return rationals;
      case TIFFField.TIFF_SRATIONAL:
        int[][] sRationals = new int[count][2];
        for (int i = 0; i < count; i++)
        {
          sRationals[i][0] = value.getInt();
          sRationals[i][1] = value.getInt();
        }
        return sRationals;
      case TIFFField.TIFF_FLOAT:
        float[] floats = new float[count];
        for (int i = 0; i < count; i++)
          floats[i] = value.getFloat();
        return floats;
      case TIFFField.TIFF_DOUBLE:
        double[] doubles = new double[count];
        for (int i = 0; i < count; i++)
          doubles[i] = value.getDouble();
        return doubles;
      // The array returned is the one the ByteBuffer wraps, holding the raw bytes.
      default:
        // BYTE, SBYTE and UNDEFINED
        return value.array();
    }
  }
}
