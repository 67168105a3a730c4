/*
 * Stand-in for a call prepared on the calling database session's connection (see
 * SessionConnection), which can't be had here, and for the database routines that the entry
 * points call through it: ORDSYS.ORDImgExtCodec_Pkg.mmtk_getProperties and mmtk_process, the
 * database's external image toolkit, done here with the JDK's ImageIO. They return status 0 on
 * success, 1 for an image that ImageIO can't read, 2 for a command they can't carry out.
 * Headerless images are not read, so mmtk_process leaves headerlessInfo unused.
 */
package oracle.jdbc;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import oracle.sql.BFILE;
import oracle.sql.BLOB;

import org.w3c.dom.NodeList;

class SessionCall extends SessionStatement {

    private static final Pattern CALL = Pattern.compile(
        "\\{\\s*\\?\\s*=\\s*call\\s+ORDSYS\\.ORDImgExtCodec_Pkg\\.(mmtk_getProperties|mmtk_process)"
        + "\\s*\\(.*\\)\\s*\\}", Pattern.CASE_INSENSITIVE);
    private static final Pattern FILE_FORMAT = Pattern.compile(
        "\\s*fileFormat\\s*=\\s*(\\w+)\\s*", Pattern.CASE_INSENSITIVE);

    /** The four-letter file formats and the ImageIO format names. */
    private static final String[][] FORMATS = {
        {"JFIF", "jpeg"}, {"PNGF", "png"}, {"GIFF", "gif"}, {"BMPF", "bmp"}, {"TIFF", "tiff"},
        {"WBMP", "wbmp"}
    };

    private String m_routine;
    private Map m_in = new HashMap();
    private Map m_out = new HashMap();

    private SessionCall(String routine) {
        super("ORA-17009: closed statement");
        m_routine = routine;
    }

    static OracleCallableStatement prepare(String sql) throws SQLException {
        Matcher m = CALL.matcher(sql.trim());
        // Only calls to the two routines are accepted, and any other call text fails here when it
        // is prepared; the real driver prepares any call text and the database reports an unknown
        // routine when the call runs.
        if (!m.matches()) {
            throw new SQLException("ORA-06550: PLS-00201: identifier must be declared (" + sql
                                   + ")");
        }
        return (OracleCallableStatement) Proxy.newProxyInstance(
            SessionCall.class.getClassLoader(), new Class[] {OracleCallableStatement.class},
            new SessionCall(m.group(1).toLowerCase(Locale.US)));
    }

    Object answer(String name, Object[] args) throws Throwable {
        if (!(args != null && args.length > 0 && args[0] instanceof Integer)) {
            if (name.equals("execute")) {
                execute();
                return Boolean.FALSE;
            }
            throw new SQLException("ORA-17023: unsupported feature (" + name + ")");
        }
        Integer index = (Integer) args[0];
        if (name.equals("registerOutParameter")) {
            // The SQL type passed with the index is ignored, so getters return the stored object
            // as it is: getString on the status index yields an Integer and fails with a
            // ClassCastException, where the real driver converts the value to a string.
            m_out.put(index, null);
            return null;
        }
        if ((name.equals("setString") || name.equals("setBlob") || name.equals("setBfile"))
            && args.length == 2) {
            m_in.put(index, args[1]);
            return null;
        }
        if (name.equals("getInt") || name.equals("getString") || name.equals("getBlob")) {
            if (!m_out.containsKey(index)) {
                throw new SQLException("ORA-17021: missing defines at index " + index);
            }
            Object value = m_out.get(index);
            if (name.equals("getInt")) {
                return Integer.valueOf(value == null ? 0 : ((Number) value).intValue());
            }
            return value;
        }
        // Setters other than setString, setBlob and setBfile, and getters other than getInt,
        // getString and getBlob, throw here, though the real driver's CallableStatement supports
        // JDBC's other binds and gets, such as setInt and getObject.
        throw new SQLException("ORA-17023: unsupported feature (" + name + ")");
    }

    private void execute() throws SQLException {
        int status;
        if (m_routine.equals("mmtk_getproperties")) {
            status = getProperties(image(2));
        } else {
            status = process((String) in(2), image(4));
        }
        setOut(1, Integer.valueOf(status));
    }

    /** mmtk_getProperties(image, height, width, contentLength, fileFormat, contentFormat,
     *  compressionFormat) */
    private int getProperties(byte[] image) throws SQLException {
        try {
            ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(image));
            Iterator readers = ImageIO.getImageReaders(iis);
            if (!readers.hasNext()) {
                return 1;
            }
            ImageReader reader = (ImageReader) readers.next();
            reader.setInput(iis);
            setOut(3, Integer.valueOf(reader.getHeight(0)));
            setOut(4, Integer.valueOf(reader.getWidth(0)));
            setOut(5, Integer.valueOf(image.length));
            setOut(6, fileFormat(reader.getOriginatingProvider().getFormatNames()));
            setOut(7, contentFormat(reader.getRawImageType(0) != null
                                    ? reader.getRawImageType(0).getColorModel()
                                    : reader.read(0).getColorModel()));
            setOut(8, compressionFormat(reader.getImageMetadata(0)));
            reader.dispose();
            return 0;
        } catch (IOException e) {
            return 1;
        }
    }

    /** mmtk_process(command, headerlessInfo, image, destination): destination is IN OUT */
    private int process(String command, byte[] image) throws SQLException {
        Matcher m = FILE_FORMAT.matcher(command == null ? "" : command);
        String format = m.matches() ? imageIOFormat(m.group(1)) : null;
        if (format == null) {
            return 2;
        }
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(image));
            if (img == null) {
                return 1;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (!ImageIO.write(img, format, out)) {
                return 2;
            }
            setOut(5, new BLOB(out.toByteArray()));
            return 0;
        } catch (IOException e) {
            return 1;
        }
    }

    private Object in(int index) throws SQLException {
        if (!m_in.containsKey(Integer.valueOf(index))) {
            throw new SQLException("ORA-17041: missing IN or OUT parameter at index " + index);
        }
        return m_in.get(Integer.valueOf(index));
    }

    private byte[] image(int index) throws SQLException {
        Object lob = in(index);
        InputStream in = lob instanceof BFILE ? ((BFILE) lob).getBinaryStream()
                                              : ((Blob) lob).getBinaryStream();
        try {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new SQLException("ORA-22288: file or LOB operation failed\n" + e.getMessage());
        }
    }

    private void setOut(int index, Object value) {
        if (m_out.containsKey(Integer.valueOf(index))) {
            m_out.put(Integer.valueOf(index), value);
        }
    }

    private static String fileFormat(String[] imageIOFormats) {
        for (int i = 0; i < FORMATS.length; i++) {
            for (int j = 0; j < imageIOFormats.length; j++) {
                if (FORMATS[i][1].equalsIgnoreCase(imageIOFormats[j])) {
                    return FORMATS[i][0];
                }
            }
        }
        return imageIOFormats[0].toUpperCase(Locale.US);
    }

    private static String imageIOFormat(String fileFormat) {
        for (int i = 0; i < FORMATS.length; i++) {
            if (FORMATS[i][0].equalsIgnoreCase(fileFormat)) {
                return FORMATS[i][1];
            }
        }
        return null;
    }

    /** For example MONOCHROME, 8BITGREYSCALE, 8BITLUTRGB, 24BITRGB, 32BITRGBA. */
    private static String contentFormat(ColorModel cm) {
        int bits = cm.getPixelSize();
        String alpha = cm.hasAlpha() ? "A" : "";
        if (cm instanceof IndexColorModel) {
            return bits + "BITLUTRGB" + alpha;
        }
        if (cm.getNumColorComponents() == 1) {
            return bits == 1 ? "MONOCHROME" : bits + "BITGREYSCALE" + alpha;
        }
        return bits + "BITRGB" + alpha;
    }

    /** The compression named in the image's standard metadata; NONE where it names none. */
    private static String compressionFormat(IIOMetadata metadata) {
        if (metadata != null && metadata.isStandardMetadataFormatSupported()) {
            IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree("javax_imageio_1.0");
            NodeList names = root.getElementsByTagName("CompressionTypeName");
            if (names.getLength() > 0) {
                return ((IIOMetadataNode) names.item(0)).getAttribute("value")
                    .toUpperCase(Locale.US);
            }
        }
        return "NONE";
    }
}
