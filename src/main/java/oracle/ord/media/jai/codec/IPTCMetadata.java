/*
 * Reads and writes IPTC metadata carried in Photoshop-style APP13 markers of JPEG files.
 * createFromApp13Markers wraps a list of marker records. Its getData asks the nested block parser
 * for the IPTC payload of each marker in turn. createApp13Marker goes the other way: it checks the
 * size limit, then has the parser build the complete marker body. The parser checks the Photoshop
 * cookie, then walks the '8BIM' image resource blocks with one reusable block object until it
 * finds resource id 0x404. Malformed blocks give a null result, while stream read failures still
 * propagate as IOException.
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.SeekableStream;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

import oracle.ord.media.img.DebugPrinter;

public abstract class IPTCMetadata
{

    /**
     * The private constructor means only classes nested here, such as IPTCMetadataAPP13, can
     * extend this type.
     */
    private IPTCMetadata() {}

    public abstract byte[] getData() throws IOException;

    /**
     * The list is kept as given, not copied, so later changes to it are seen by getData; its
     * elements must be JPEGMarkerData.
     */
    public static IPTCMetadata createFromApp13Markers(LinkedList iptc)
    {
        return new IPTCMetadataAPP13(iptc);
    }

    // returns null if data too long for jpeg
    public static byte[] createApp13Marker(byte[] iptcData)
    {
        // The overhead is 46 bytes (14-byte cookie, 12-byte block header, 20 bytes of padding), so
        // the largest payload accepted is 0xfffe - 46 = 65488 bytes; a 65489-byte payload returns
        // null.
        if(iptcData.length + PSImageResourceBlockParser.PS_APP13_TOTAL_OVERHEAD
                > PSImageResourceBlockParser.MAX_JPEG_MARKER_DATA_LENGTH)
        {
            DebugPrinter.staticDebugPrint("METADATA: " +
                    "can't encode iptc data with " +
                    "length " + iptcData.length +
                    " in jpeg file format");
            return null;
        }
        return PSImageResourceBlockParser.createPhotoshopAPP13Marker(iptcData);
    }

    private static class IPTCMetadataAPP13 extends IPTCMetadata
    {
        /**
         * Markers are searched in list order, and getData stops at the first one that yields IPTC
         * data.
         */
        LinkedList m_markerList;
        IPTCMetadataAPP13(LinkedList list)
        {
            m_markerList = list;
        }
        public byte[] getData() throws IOException
        {
            byte[] data = null;
            // An empty list, or one where no marker holds a Photoshop cookie followed by an IPTC
            // block, leaves data null; an element that is not a JPEGMarkerData makes the cast
            // throw ClassCastException.
            Iterator i = m_markerList.iterator();
            while(data == null && i.hasNext())
            {
                JPEGMarkerData markerData = (JPEGMarkerData)i.next();
                data = PSImageResourceBlockParser.getIPTCData(markerData);
            }
            return data;
        }
    }

    /**
     * Basic parser for the image resource blocks found in photoshop
     * data fields (such as APP13 marker data in a jpeg).
     */
    private static class PSImageResourceBlockParser
    {
        /**
         * Compared with the id that parseResourceBlock assembles from each block header.
         */
        private static final int IPTC_RESOURCE_ID = 0x404;

        /**
         * Upper bound on a marker body that createApp13Marker enforces before building one.
         */
        public static final int MAX_JPEG_MARKER_DATA_LENGTH = 0xfffe;

        /**
         * Every marker body starts with these 14 bytes, including the trailing zero, and both
         * reading and writing rely on this exact sequence.
         */
        private static final byte[] PS_APP13_COOKIE =
                { 'P', 'h', 'o', 't', 'o', 's', 'h', 'o', 'p', ' ', '3', '.', '0', 0};

        // image resource block header stuff
        private static final int PS_IMG_RES_BLOCK_HEADER_LENGTH = 12;

        // extra padding?
        private static final int PS_APP13_EXTRA_PADDING = 20;

        /**
         * Evaluates to 14 + 12 + 20 = 46; createPhotoshopAPP13Marker sizes its output as this plus
         * the even-padded data length, so the bytes after the data stay zero.
         */
        public static final int PS_APP13_TOTAL_OVERHEAD =
                PS_APP13_COOKIE.length +
                PS_IMG_RES_BLOCK_HEADER_LENGTH +
                PS_APP13_EXTRA_PADDING;

        /**
         * get the iptc data that you'd find in a photoshop APP13 marker
         */
        public static byte[] getIPTCData(JPEGMarkerData marker) throws IOException
        {
            // A record without a stream, or with a negative offset or length, yields null without
            // touching the stream.
            if(marker.m_ins == null || marker.m_markerLength < 0 || marker.m_markerOffset < 0)
            {
                return null;
            }
            SeekableStream ins = marker.m_ins;
            int len = marker.m_markerLength;
            // The caller's position is saved so it can be restored once the blocks have been
            // scanned.
            long nextOffset = ins.getFilePointer();
            byte[] iptcData;
            ins.seek(marker.m_markerOffset);
            // The marker must hold more than the cookie; a body of exactly 14 bytes leaves no room
            // for any block and returns null.
            if(len <= PS_APP13_COOKIE.length)
            {
                DebugPrinter.staticDebugPrint("PS_APP13: too few bytes 4 cookie");
                return null;
            }
            // compareStreamToArray consumes the cookie bytes, leaving the stream at the first
            // resource block.
            if(!compareStreamToArray(ins,PS_APP13_COOKIE))
            {
                DebugPrinter.staticDebugPrint("PS_APP13: bad cookie");
                return null;
            }
            // Only the bytes after the cookie are offered to the block scan, e.g. a 100-byte
            // marker body gives 86.
            iptcData = getIPTCData(ins, len - PS_APP13_COOKIE.length);
            ins.seek(nextOffset);
            return iptcData;
        }

        /**
         * return the iptc data that can be found in a sequence of image resource blocks ...
         * @param len the number of bytes to search for IPTC data
         * @return the bytes containing the IPTC data;
         *         may return null if no data to be found in the available number of bytes, or in
         *         the case of a failure to parse valid image resource block data ..
         * @throws IOException 
         */
        private static byte[] getIPTCData(SeekableStream ins, int len) throws IOException
        {
            byte[] iptcData = null;
            int lenRemaining = len;
            try
            {
                PSImageResourceBlock irb = new PSImageResourceBlock();
                // One block object is reused. Each pass parses a header, then either reads the
                // IPTC data or skips the data field, which moves the stream to the next header.
                // The loop ends when the byte budget is spent or IPTC data has been read.
                while(lenRemaining > 0 && iptcData == null)
                {
                    irb.parseResourceBlock(ins,lenRemaining);
                    if(irb.m_resourceId == IPTC_RESOURCE_ID)
                    {
                        iptcData = new byte[irb.m_dataLength];
                        ins.readFully(iptcData);
                        // Data fields are padded to even length, so an odd length of 5 leaves one
                        // pad byte to skip past.
                        int extra = irb.m_dataFieldLength - irb.m_dataLength;
                        if(extra > 0)
                        {
                            ins.skip(extra);
                        }
                    }
                    else
                    {
                        ins.skip(irb.m_dataFieldLength);
                    }
                    // Charges the whole block against the budget; with an empty name and 5 data
                    // bytes this is 12 + 6 = 18. The value can go negative, which also ends the
                    // loop.
                    lenRemaining -= irb.m_headerLength + irb.m_dataFieldLength;
                }
            }
            catch(PSIRBParsingException e)
            {
                // iptcData is still null here, because it is only set on the pass that exits the
                // loop, so a malformed or missing block header yields null.
                DebugPrinter.staticDebugPrint("IPTC parse exception : " + e.getMessage());
                // if cookie not found or bad block we'll just return null
            }
            return iptcData;
        }
        /**
         * Signals malformed resource block structure; getIPTCData, the only caller of
         * parseResourceBlock, catches it and returns null.
         */
        static class PSIRBParsingException extends Exception
        {
            public PSIRBParsingException(String s){ super(s); }
        }

        /**
         * Holds the fields of the most recently parsed block header; each parse first resets them
         * to -1, so after a failed parse the fields not yet reached read -1.
         */
        static class PSImageResourceBlock
        {
            byte[] m_typeCookie = null;
            int m_resourceId = -1;
            int m_headerLength = -1;
            int m_dataLength = -1;
            int m_dataFieldLength = -1;
            long m_dataOffset = -1;

            /**
             * Reads one header without using more than len bytes for it, and leaves the stream at
             * the start of the block's data. Running short of the len budget throws
             * PSIRBParsingException, while hitting end of stream throws IOException.
             */
            void parseResourceBlock(SeekableStream ins, int len)
                 throws IOException, PSIRBParsingException
            {
                int lenAvail = len;
                int lenD;
                int lhi, llo;
                m_resourceId = m_headerLength = m_dataLength = m_dataFieldLength = -1;
                m_dataOffset = -1;
                if (m_typeCookie == null)
                {
                    m_typeCookie = new byte[] { '8', 'B', 'I', 'M' };
                }
                if (m_typeCookie.length > lenAvail)
                {
                    throw new PSIRBParsingException("8BIM: not enough bytes for cookie");
                }
                if(!compareStreamToArray(ins, m_typeCookie))
                {
                    // Any other four bytes end the scan with a parse exception, which getIPTCData
                    // turns into null.
                    throw new PSIRBParsingException("8BIM: match (end of IRBs?)");
                }
                lenAvail -= m_typeCookie.length;
                if (lenAvail < 2)
                {
                    throw new PSIRBParsingException("8BIM: not enough bytes for id");
                }
                lhi = ins.read();
                llo = ins.read();
                if(lhi < 0 || llo < 0)
                {
                    throw new IOException("8BIM: end of stream when parsing id");
                }
                // The first byte read is taken as the low byte and the second as the high byte;
                // for the bytes 04 04 both orders give 0x404.
                m_resourceId = lhi | (llo << 8);
                lenAvail -= 2;
                if(lenAvail < 2)
                {
                    throw new PSIRBParsingException("8BIM: not enough bytes for pstring");
                }
                lhi = ins.read();
                lenAvail--;
                if(lhi < 0)
                {
                    throw new IOException("8BIM: eof when reading pstring length");
                }
                // The name is a Pascal string whose length byte plus characters are padded to an
                // even total, so lenD counts the bytes still to skip: length 0 gives 1 (the pad
                // byte), length 3 gives 3, length 4 gives 5.
                lenD = lhi;
                if((lhi & 0x01) == 0)
                {
                    lenD++;
                }
                if(lenD > lenAvail)
                {
                    throw new PSIRBParsingException("8BIM: not enough bytes to skip pstring");
                }
                ins.skip(lenD);
                lenAvail -= lenD;
                if (lenAvail < 4)
                {
                    throw new PSIRBParsingException("8BIM: not enough bytes for length");
                }
                // readInt takes the data length most significant byte first.
                m_dataLength = ins.readInt();
                lenAvail -= 4;
                if (m_dataLength < 0)
                {
                    throw new PSIRBParsingException("8BIM: bad length: " + m_dataLength);
                }
                if (m_dataLength > lenAvail)
                {
                    throw new PSIRBParsingException("8BIM: data too long: " + m_dataLength);
                }
                // The stored field is padded to even length, so 5 data bytes occupy 6.
                m_dataFieldLength = m_dataLength;
                if ((m_dataLength & 0x01) == 1)
                {
                    m_dataFieldLength++;
                }
                // Bytes this header used from the budget: 4 + 2 + 1 + lenD + 4, which is 12 for an
                // empty name.
                m_headerLength = len - lenAvail;
                m_dataOffset = ins.getFilePointer();
            }
        }

        /**
         * create a photoshop app 13 marker for use with jpeg
         *
         * @param data iptc data to store in the marker
         * @return the app13 marker
         */
        public static byte[] createPhotoshopAPP13Marker(byte[] data)
        {
// ps_app13_cookie, '8BIM', 0x04, 0x04, pstring length (0x 00 00)
            int iptcLen = data.length;
            // Odd payloads get one pad byte so the block data field has even length; 5 becomes 6.
            int iptcFieldLen = (iptcLen & 0x01) == 1 ? iptcLen + 1 : iptcLen;
            byte[] app13;

            // For 5 data bytes the array is 46 + 6 = 52: the cookie fills 0-13, the block header
            // 14-25 and the data 26-30, and the remaining 21 bytes stay zero.
            app13 = new byte[PS_APP13_TOTAL_OVERHEAD + iptcFieldLen];
            int off;
            // off ends at 14, the cookie length, and is the base for the block header written
            // next.
            for(off = 0; off  < PS_APP13_COOKIE.length; off++)
            {
                app13[off] = PS_APP13_COOKIE[off];
            }
// iptc photoshop resource block header starts here ...
            // the format of the ir block header is: '8BIM', 2 byte block token (04 04), then 2 bytes
            //      of empty padded pstring, a 4 byte big endian length, then the iptc data ...
            int off2 = 0;
            app13[off + off2++] = '8';
            app13[off + off2++] = 'B';
            app13[off + off2++] = 'I';
            app13[off + off2++] = 'M';
// resource id
            app13[off + off2++] = 0x4;
            app13[off + off2++] = 0x4;

// empty pstring
            app13[off + off2++] = 0;
            app13[off + off2++] = 0;

// the big endian data field length ...
            app13[off + off2++] = (byte)((iptcLen & 0xff000000) >> 24);
            // Together with the byte above, these write the unpadded length most significant byte
            // first, e.g. 5 as 00 00 00 05; the parser derives the pad byte from the even-length
            // rule itself.
            app13[off + off2++] = (byte)((iptcLen & 0xff0000) >> 16);
            app13[off + off2++] = (byte)((iptcLen & 0xff00) >> 8);
            app13[off + off2++] = (byte)((iptcLen & 0xff) >> 0);
// set the content ...
            System.arraycopy(data,0,app13, off + off2,iptcLen);
            return app13;
        }
        /**
         * Reads exactly ba.length bytes and reports whether they equal ba. The bytes are consumed
         * whether or not they match, and a short stream throws from readFully rather than
         * returning false.
         */
        private static final boolean compareStreamToArray(SeekableStream s, byte[] ba)
                 throws IOException
        {
            if(ba == null)
            {
                throw new IllegalArgumentException("null buf to compare");
            }
            byte[] buf2 = new byte[ba.length];
            s.readFully(buf2);
            for(int ii = 0; ii < ba.length;ii++)
            {
                if(ba[ii] != buf2[ii])
                {
                    return false;
                }
            }
            return true;
        }
    }
}
