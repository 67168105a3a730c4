/*
 * Parses the header of one JPEG 2000 box from a seekable stream: a 4-byte unsigned length, then a
 * 4-byte type, after which the stream sits at the box contents. The recorded positions let callers
 * locate the whole box or just its contents, e.g. a box of length 20 read at offset 100 has
 * contents at 108 of length 12.
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.SeekableStream;

import java.io.IOException;

public class JP2Box
{
    long m_valLBox = -1;
    int m_valTBox = -1;
    long m_valXLBox = -1;
    long m_startDBox = -1;
    long m_lengthDBox = -1;
    int m_lenLXLT = -1;

// init a box ...
    private JP2Box(SeekableStream ins) throws IOException
    {
        m_valLBox = ins.readUnsignedInt();
        m_lenLXLT = 4;
        long dboxLength = m_valLBox - 4;
        // A length of 1 is refused outright; 0 and any other value below the 8-byte header fail
        // the next check.
        if(m_valLBox == 1)
        {
            throw new IllegalArgumentException("XLBox support not yet implemented ");
        }
        if(m_valLBox < 8)
        {
            throw new RuntimeException("Invalid box length: " + m_valLBox);
        }
        m_valTBox = ins.readInt();
        m_lenLXLT += 4;
        dboxLength -= 4;
        m_startDBox = ins.getFilePointer();
        m_lengthDBox = dboxLength;
    }

// parse a box
    public static JP2Box parseBox(SeekableStream ins) throws IOException
    {
        return new JP2Box(ins);
    }

    public String toString()
    {
        StringBuffer s = new StringBuffer(4);
        for(int ii = 0; ii < 4; ii++)
        {
            // Type bytes are taken most significant first, giving the four type characters in
            // stream order.
            int off = 8*(3 - ii);
            int mask = 0xff << off;

            s.append((char)((m_valTBox & mask) >> off));
        }
        return "JP2Box (LBox,TBox,XLBox, DBoxStart:DBoxLength) (" +
                m_valLBox + "," + "0x" +
                Integer.toHexString(m_valTBox) + "=\"" + s + "\"," +
                m_valXLBox + ", " + "0x" +
                Long.toHexString(m_startDBox) + ":" +
                m_lengthDBox + ")";
    }
    public long getDataBoxOffset()
    {
        return m_startDBox;
    }
    public long getDataBoxLength()
    {
        return m_lengthDBox;
    }
    public long getBoxOffset()
    {
        return m_startDBox - m_lenLXLT;
    }
    public long getBoxLength()
    {
        return m_valLBox;
    }
    public int getBoxType()
    {
        return m_valTBox;
    }
}
