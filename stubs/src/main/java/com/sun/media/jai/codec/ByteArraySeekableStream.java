/*
 * Stand-in for JAI's com.sun.media.jai.codec.ByteArraySeekableStream, which no registry serves:
 * a SeekableStream over a byte array.
 */
package com.sun.media.jai.codec;

import java.io.IOException;

public class ByteArraySeekableStream extends SeekableStream {

    private byte[] src;
    private int offset;
    private int length;
    private int pointer;

    public ByteArraySeekableStream(byte[] src, int offset, int length) {
        this.src = src;
        this.offset = offset;
        this.length = length;
    }

    public ByteArraySeekableStream(byte[] src) {
        this(src, 0, src.length);
    }

    public boolean canSeekBackwards() {
        return true;
    }

    public long getFilePointer() {
        return pointer;
    }

    public void seek(long pos) {
        pointer = (int) Math.min(pos, Integer.MAX_VALUE);
    }

    public int read() {
        return pointer < length ? src[offset + pointer++] & 0xff : -1;
    }

    public int read(byte[] b, int off, int len) {
        if (len == 0) {
            return 0;
        }
        int n = Math.min(len, length - pointer);
        if (n <= 0) {
            return -1;
        }
        System.arraycopy(src, offset + pointer, b, off, n);
        pointer += n;
        return n;
    }

    public long skip(long n) {
        long k = Math.max(0, Math.min(n, length - pointer));
        pointer += (int) k;
        return k;
    }

    public long length() {
        return length;
    }

    public void close() throws IOException {
    }
}
