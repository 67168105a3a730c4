/*
 * Reads and writes unsigned 16- and 32-bit integers in either byte order, big endian when no order
 * is given, and copies bytes between streams. Each read goes through readByte, so input that ends
 * early raises EOFException, and 32-bit values are built from and split into two 16-bit halves.
 */
package oracle.ord.media.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Unsigned big and little endian reads and writes, and stream to stream copies.
 */
public class RWUtils
{
  private static int readByte(InputStream in) throws IOException
  {
    int b = in.read();
    // Turning the -1 of end of input into EOFException keeps it out of the shifted results below.
    if (b < 0)
      throw new EOFException();
    return b;
  }

  public static int readUnsignedShort(InputStream in, boolean bigEndian) throws IOException
  {
    int b1 = readByte(in);
    int b2 = readByte(in);
    // Bytes 0x12 then 0x34 give 0x1234 big endian and 0x3412 little endian.
    return bigEndian ? (b1 << 8) | b2 : (b2 << 8) | b1;
  }

  public static int readUnsignedShort(InputStream in) throws IOException
  {
    return readUnsignedShort(in, true);
  }

  public static long readUnsignedInt(InputStream in, boolean bigEndian) throws IOException
  {
    long s1 = readUnsignedShort(in, bigEndian);
    long s2 = readUnsignedShort(in, bigEndian);
    // The result is a long, so 0xFFFFFFFF stays positive as 4294967295 rather than turning into
    // -1.
    return bigEndian ? (s1 << 16) | s2 : (s2 << 16) | s1;
  }

  public static long readUnsignedInt(InputStream in) throws IOException
  {
    return readUnsignedInt(in, true);
  }

  public static void writeUnsignedShort(OutputStream out, int value, boolean bigEndian)
    throws IOException
  {
    if (bigEndian)
    {
      out.write((value >> 8) & 0xff);
      out.write(value & 0xff);
    }
    else
    {
      out.write(value & 0xff);
      out.write((value >> 8) & 0xff);
    }
  }

  public static void writeUnsignedShort(OutputStream out, int value) throws IOException
  {
    writeUnsignedShort(out, value, true);
  }

  public static void writeUnsignedInt(OutputStream out, long value, boolean bigEndian)
    throws IOException
  {
    if (bigEndian)
    {
      // Only the low 32 bits of value are written, since each half is cut to its low two bytes.
      writeUnsignedShort(out, (int) (value >> 16), true);
      writeUnsignedShort(out, (int) value, true);
    }
    else
    {
      writeUnsignedShort(out, (int) value, false);
      writeUnsignedShort(out, (int) (value >> 16), false);
    }
  }

  public static void writeUnsignedInt(OutputStream out, long value) throws IOException
  {
    writeUnsignedInt(out, value, true);
  }

  /**
   * Copies count bytes, bufferSize at a time; EOFException if the input ends first.
   */
  public static void copyBytes(InputStream in, OutputStream out, long count, int bufferSize)
    throws IOException
  {
    // A buffer size of zero or less falls back to 8192 bytes.
    byte[] buffer = new byte[bufferSize > 0 ? bufferSize : 8192];
    while (count > 0)
    {
      // No read asks for more than the bytes still owed, so nothing past count is taken from the
      // input.
      int n = in.read(buffer, 0, (int) Math.min(buffer.length, count));
      if (n < 0)
        throw new EOFException();
      out.write(buffer, 0, n);
      count -= n;
    }
  }

  /**
   * Copies everything to the end of the input.
   */
  public static void copyBytes(InputStream in, OutputStream out, int bufferSize)
    throws IOException
  {
    byte[] buffer = new byte[bufferSize > 0 ? bufferSize : 8192];
    int n;
    while ((n = in.read(buffer)) > 0)
      out.write(buffer, 0, n);
  }
}
