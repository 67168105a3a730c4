/*
 * Stand-in for the database's oracle.sql.BLOB, which can't be had here: a BLOB whose bytes are
 * held in memory. Offsets are 1-based, as JDBC LOB offsets are.
 */
package oracle.sql;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.Arrays;

public class BLOB implements Blob {

    private static final int CHUNK_SIZE = 8132;

    private byte[] m_data;
    private int m_length;

    public BLOB() {
        this(new byte[0]);
    }

    public BLOB(byte[] data) {
        m_data = data.clone();
        m_length = data.length;
    }

    /**
     * Always 8132 here, whatever the LOB; the real BLOB reports the chunk size the database keeps
     * for that LOB.
     */
    public int getChunkSize() throws SQLException {
        return CHUNK_SIZE;
    }

    public int getBufferSize() throws SQLException {
        return CHUNK_SIZE;
    }

    public long length() throws SQLException {
        return m_length;
    }

    public byte[] getBytes(long pos, int length) throws SQLException {
        checkPos(pos);
        int from = (int) (pos - 1);
        int n = Math.max(0, Math.min(length, m_length - from));
        return Arrays.copyOfRange(m_data, from, from + n);
    }

    public InputStream getBinaryStream() throws SQLException {
        return new ByteArrayInputStream(m_data, 0, m_length);
    }

    /**
     * A range running past the end is cut short here, where JDBC's Blob throws SQLException once
     * pos + length passes the end.
     */
    public InputStream getBinaryStream(long pos, long length) throws SQLException {
        checkPos(pos);
        return new ByteArrayInputStream(m_data, (int) (pos - 1),
                                        (int) Math.min(length, m_length - (pos - 1)));
    }

    public long position(byte[] pattern, long start) throws SQLException {
        for (int i = (int) start - 1; i >= 0 && i + pattern.length <= m_length; i++) {
            if (Arrays.equals(m_data, i, i + pattern.length, pattern, 0, pattern.length)) {
                return i + 1;
            }
        }
        return -1;
    }

    public long position(Blob pattern, long start) throws SQLException {
        return position(pattern.getBytes(1, (int) pattern.length()), start);
    }

    public int setBytes(long pos, byte[] bytes) throws SQLException {
        return setBytes(pos, bytes, 0, bytes.length);
    }

    public synchronized int setBytes(long pos, byte[] bytes, int offset, int len)
        throws SQLException {
        checkPos(pos);
        int end = (int) (pos - 1) + len;
        if (end > m_data.length) {
            m_data = Arrays.copyOf(m_data, Math.max(end, m_data.length * 2));
        }
        System.arraycopy(bytes, offset, m_data, (int) (pos - 1), len);
        m_length = Math.max(m_length, end);
        return len;
    }

    public OutputStream setBinaryStream(final long pos) throws SQLException {
        return new OutputStream() {
            long next = pos;

            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            public void write(byte[] b, int off, int len) throws IOException {
                try {
                    setBytes(next, b, off, len);
                    next += len;
                } catch (SQLException e) {
                    throw new IOException(e);
                }
            }
        };
    }

    public synchronized void truncate(long len) throws SQLException {
        if (len < 0 || len > m_length) {
            throw new SQLException("invalid length " + len + " to truncate a BLOB of "
                                   + m_length + " bytes");
        }
        m_length = (int) len;
    }

    /**
     * Does nothing, so the BLOB stays usable afterwards; a freed JDBC Blob releases its resources
     * and later calls throw SQLException.
     */
    public void free() throws SQLException {
    }

    private void checkPos(long pos) throws SQLException {
        if (pos < 1 || pos > m_length + 1L) {
            throw new SQLException("invalid LOB offset " + pos);
        }
    }
}
