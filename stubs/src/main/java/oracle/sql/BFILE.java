/*
 * Stand-in for the database's oracle.sql.BFILE, which can't be had here: a read-only file on
 * this machine, opened and closed as the database opens a BFILE. Offsets are 1-based.
 */
package oracle.sql;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.sql.SQLException;

public class BFILE {

    private File m_file;
    private RandomAccessFile m_open;

    public BFILE(String path) {
        m_file = new File(path);
    }

    /**
     * Gives the whole path passed to the constructor here, while the real BFILE gives the file
     * name alone and its directory alias through getDirAlias.
     */
    public String getName() {
        return m_file.getPath();
    }

    public boolean fileExists() throws SQLException {
        return m_file.isFile();
    }

    public synchronized void openFile() throws SQLException {
        if (m_open != null) {
            throw new SQLException("ORA-22290: operation would exceed the maximum number of "
                                   + "opened files or LOBs");
        }
        try {
            m_open = new RandomAccessFile(m_file, "r");
        } catch (IOException e) {
            throw new SQLException("ORA-22288: file or LOB operation FILEOPEN failed\n"
                                   + e.getMessage());
        }
    }

    public synchronized boolean isFileOpen() throws SQLException {
        return m_open != null;
    }

    public synchronized void closeFile() throws SQLException {
        if (m_open != null) {
            try {
                m_open.close();
            } catch (IOException e) {
                throw new SQLException(e.getMessage());
            } finally {
                m_open = null;
            }
        }
    }

    public long length() throws SQLException {
        if (!m_file.isFile()) {
            throw new SQLException("ORA-22285: non-existent directory or file for GETLENGTH "
                                   + "operation");
        }
        return m_file.length();
    }

    /**
     * Reads up to length bytes at the 1-based offset pos into buffer; -1 past the end.
     */
    public synchronized int getBytes(long pos, int length, byte[] buffer) throws SQLException {
        if (m_open == null) {
            throw new SQLException("ORA-22289: cannot perform operation on an unopened file "
                                   + "or LOB");
        }
        try {
            m_open.seek(pos - 1);
            int n = m_open.read(buffer, 0, length);
            return n < 0 ? -1 : n;
        } catch (IOException e) {
            throw new SQLException(e.getMessage());
        }
    }

    public byte[] getBytes(long pos, int length) throws SQLException {
        byte[] buffer = new byte[length];
        int n = getBytes(pos, length, buffer);
        return java.util.Arrays.copyOf(buffer, Math.max(n, 0));
    }

    public InputStream getBinaryStream() throws SQLException {
        try {
            return new java.io.FileInputStream(m_file);
        } catch (IOException e) {
            throw new SQLException(e.getMessage());
        }
    }
}
