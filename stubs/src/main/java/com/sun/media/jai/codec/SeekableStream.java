/*
 * Stand-in for JAI's com.sun.media.jai.codec.SeekableStream, which no registry serves: an
 * InputStream with a file pointer, seek, and big and little endian reads.
 */
package com.sun.media.jai.codec;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public abstract class SeekableStream extends InputStream implements DataInput {

    /** The position that mark() stored, or -1. */
    protected long markPos = -1L;

    public abstract int read() throws IOException;

    public abstract int read(byte[] b, int off, int len) throws IOException;

    public abstract long getFilePointer() throws IOException;

    public abstract void seek(long pos) throws IOException;

    public boolean canSeekBackwards() {
        return false;
    }

    public synchronized void mark(int readLimit) {
        try {
            markPos = getFilePointer();
        } catch (IOException e) {
            markPos = -1L;
        }
    }

    public synchronized void reset() throws IOException {
        if (markPos != -1) {
            seek(markPos);
        }
    }

    public boolean markSupported() {
        return canSeekBackwards();
    }

    public final void readFully(byte[] b) throws IOException {
        readFully(b, 0, b.length);
    }

    public final void readFully(byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            int n = read(b, off, len);
            if (n < 0) {
                throw new EOFException();
            }
            off += n;
            len -= n;
        }
    }

    public int skipBytes(int n) throws IOException {
        if (n <= 0) {
            return 0;
        }
        return (int) skip(n);
    }

    private int readByteOrEOF() throws IOException {
        int b = read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }

    public final boolean readBoolean() throws IOException {
        return readByteOrEOF() != 0;
    }

    public final byte readByte() throws IOException {
        return (byte) readByteOrEOF();
    }

    public final int readUnsignedByte() throws IOException {
        return readByteOrEOF();
    }

    public final short readShort() throws IOException {
        int b1 = readByteOrEOF();
        return (short) ((b1 << 8) | readByteOrEOF());
    }

    public final short readShortLE() throws IOException {
        int b1 = readByteOrEOF();
        return (short) (b1 | (readByteOrEOF() << 8));
    }

    public final int readUnsignedShort() throws IOException {
        return readShort() & 0xffff;
    }

    public final int readUnsignedShortLE() throws IOException {
        return readShortLE() & 0xffff;
    }

    public final char readChar() throws IOException {
        return (char) readUnsignedShort();
    }

    public final int readInt() throws IOException {
        int hi = readUnsignedShort();
        return (hi << 16) | readUnsignedShort();
    }

    public final int readIntLE() throws IOException {
        int lo = readUnsignedShortLE();
        return lo | (readUnsignedShortLE() << 16);
    }

    public final long readUnsignedInt() throws IOException {
        return readInt() & 0xffffffffL;
    }

    public final long readUnsignedIntLE() throws IOException {
        return readIntLE() & 0xffffffffL;
    }

    public final long readLong() throws IOException {
        long hi = readUnsignedInt();
        return (hi << 32) | readUnsignedInt();
    }

    public final float readFloat() throws IOException {
        return Float.intBitsToFloat(readInt());
    }

    public final double readDouble() throws IOException {
        return Double.longBitsToDouble(readLong());
    }

    /**
     * Drops every carriage return and ends a line only at a line feed or at end of stream, so
     * "a\rb\n" gives "ab". JAI's SeekableStream, like RandomAccessFile, also ends a line at a lone
     * carriage return.
     */
    public final String readLine() throws IOException {
        StringBuffer sb = new StringBuffer();
        int c = read();
        if (c < 0) {
            return null;
        }
        while (c >= 0 && c != '\n') {
            if (c != '\r') {
                sb.append((char) c);
            }
            c = read();
        }
        return sb.toString();
    }

    public final String readUTF() throws IOException {
        return DataInputStream.readUTF(this);
    }
}
