/*
 * Stands in for the database, which can't be had here, as the caller of the entry points: puts
 * an input file into a stand-in BLOB (or opens it as a BFILE when its name starts with
 * "bfile:"), calls one entry point as the database does, writes an image result to a file and
 * prints the return code, the messages and the XML documents.
 *
 *   host.Database command arguments...
 */
package host;

import com.sun.media.jai.codec.SeekableStream;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.TreeMap;

import oracle.ord.media.codec.mmtk.MMTKImageProcessor;
import oracle.ord.media.dicom.engine.DicomEngine;
import oracle.ord.media.img.CvtAdapter;
import oracle.ord.media.img.ImgDBUtils;
import oracle.ord.media.img.ImgException;
import oracle.ord.media.jai.codec.TIFFFastPageSelector;
import oracle.ord.media.jai.io.BfileInputStream;
import oracle.ord.media.jai.io.BlobInputStream;
import oracle.ord.media.jai.io.ExtBlobOutputStream;
import oracle.ord.media.metadata.MetaAdapter;
import oracle.ord.media.metadata.MetaHandler;
import oracle.sql.BFILE;
import oracle.sql.BLOB;
import oracle.sql.OPAQUE;
import oracle.xdb.XMLType;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class Database {

    public static void main(String[] args) {
        try {
            run(args);
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    static void run(String[] args) throws Exception {
        registerSchemas();
        String command = args.length > 0 ? args[0] : "";
        switch (command) {
        case "GetLocaleFromNLS":             // [NLS_LANGUAGE NLS_TERRITORY]
            if (args.length > 2) {
                System.setProperty("NLS_LANGUAGE", args[1]);
                System.setProperty("NLS_TERRITORY", args[2]);
            }
            System.out.println(ImgDBUtils.GetLocaleFromNLS());
            break;
        case "printUnexpectedlyNonNcompedClasses":   // jar...
            ImgDBUtils.printUnexpectedlyNonNcompedClasses(
                String.join(" ", Arrays.copyOfRange(args, 1, args.length)));
            break;
        case "mmtkGetProperties":            // input-file
            System.out.println(new TreeMap(MMTKImageProcessor.getProperties(stream(args[1]))));
            break;
        case "mmtkProcess":                  // command input-file output-file
            ExtBlobOutputStream out = new ExtBlobOutputStream(new BLOB());
            MMTKImageProcessor.process(args[1], null, stream(args[2]), out);
            write(out.getBlob(), args[3]);
            break;
        case "imageConvert": {             // in_format out_format input-file output-file
            Blob[] outBlobs = { new BLOB() };
            String[] messages = new String[1];
            int cvtCode = isBfile(args[3])
                ? CvtAdapter.imageConvert(args[1], args[2], bfile(args[3]), outBlobs, messages)
                : CvtAdapter.imageConvert(args[1], args[2], blob(args[3]), outBlobs, messages);
            printImg(cvtCode, messages);
            write(outBlobs[0], args[4]);
            break;
        }
        case "imageConvertForWireless": {  // width height getinfo out_format preferred_type in out
            Blob[] outBlobs = { new BLOB() };
            printImg(CvtAdapter.imageConvertForWireless(Integer.parseInt(args[1]),
                         Integer.parseInt(args[2]), Integer.parseInt(args[3]),
                         "null".equals(args[4]) ? null : args[4], args[5],
                         blob(args[6]), outBlobs), null);
            write(outBlobs[0], args[7]);
            break;
        }
        case "selectPage":                   // page input-file output-file
            OutputStream pageOut = Files.newOutputStream(Paths.get(args[3]));
            TIFFFastPageSelector.selectPage(stream(args[2]), pageOut, Integer.parseInt(args[1]));
            pageOut.close();
            break;
        case "getDicomMetadata":             // option input-file
            OPAQUE[] dicom = new OPAQUE[1];
            String[] errStack = new String[1];
            int code = isBfile(args[2])
                ? DicomEngine.getDicomMetadata(args[1], bfile(args[2]), dicom, errStack)
                : DicomEngine.getDicomMetadata(args[1], blob(args[2]), dicom, errStack);
            print(code, errStack);
            print(dicom[0]);
            break;
        case "getMetadata":                  // type input-file
            OPAQUE[][] slots = {new OPAQUE[1], new OPAQUE[1], new OPAQUE[1]};
            String[] messages = new String[1];
            int metaCode = isBfile(args[2])
                ? MetaAdapter.getMetadata(bfile(args[2]), args[1], slots[0], slots[1], slots[2], messages)
                : MetaAdapter.getMetadata(blob(args[2]), args[1], slots[0], slots[1], slots[2], messages);
            print(metaCode, messages);
            for (OPAQUE[] slot : slots) {
                print(slot[0]);
            }
            break;
        case "putMetadata":                  // type encoding input-file xml-file output-file
            Blob[] image = {new BLOB()};
            OPAQUE xml = XMLType.createXML(null, new String(Files.readAllBytes(Paths.get(args[4])),
                                                            StandardCharsets.UTF_8));
            String[] putMessages = new String[1];
            int putCode = isBfile(args[3])
                ? MetaAdapter.putMetadata(bfile(args[3]), image, xml, args[1], args[2], putMessages)
                : MetaAdapter.putMetadata(blob(args[3]), image, xml, args[1], args[2], putMessages);
            print(putCode, putMessages);
            if (putCode == 0) {
                write(image[0], args[5]);
            }
            break;
        default:
            System.out.println("commands: GetLocaleFromNLS [language territory],"
                               + " printUnexpectedlyNonNcompedClasses jar...,"
                               + " mmtkGetProperties input-file,"
                               + " mmtkProcess command input-file output-file,"
                               + " selectPage page input-file output-file,"
                               + " getDicomMetadata option input-file,"
                               + " getMetadata type input-file,"
                               + " putMetadata type encoding input-file xml-file output-file,"
                               + " imageConvert in_format out_format input-file output-file,"
                               + " imageConvertForWireless width height getinfo out_format"
                               + " preferred_type input-file output-file");
        }
    }

    /**
     * Registers the schemas of the metadata documents (IPTC, EXIF, XMP) under the URLs that the
     * documents name, as the database has them registered.
     */
    public static void registerSchemas() throws SAXException {
        XMLType.registerSchema(MetaHandler.iptcNS, MetaHandler.class.getResource("iptc.xsd"));
        XMLType.registerSchema(MetaHandler.exifNS, MetaHandler.class.getResource("exif.xsd"));
        XMLType.registerSchema(MetaHandler.xmpNS, MetaHandler.class.getResource("xmp.xsd"));
    }

    static boolean isBfile(String file) {
        return file.startsWith("bfile:");
    }

    static BFILE bfile(String file) {
        return new BFILE(file.substring("bfile:".length()));
    }

    static SeekableStream stream(String file) throws IOException, SQLException {
        return isBfile(file) ? new BfileInputStream(bfile(file)) : new BlobInputStream(blob(file));
    }

    static BLOB blob(String file) throws IOException {
        return new BLOB(Files.readAllBytes(Paths.get(file)));
    }

    static void write(Blob blob, String file) throws IOException, SQLException {
        Files.write(Paths.get(file), blob.getBytes(1, (int) blob.length()));
        System.out.println("wrote " + blob.length() + " bytes to " + file);
    }

    static void print(int code, String[] messages) {
        System.out.println("code: " + code);
        for (int i = 0; messages != null && i < messages.length; i++) {
            if (messages[i] != null && messages[i].length() > 0) {
                System.out.println("message: " + messages[i]);
            }
        }
    }

    /** The code, the messages and the error that the database raises for an ImgException code. */
    static void printImg(int code, String[] messages) {
        print(code, messages);
        if (code != 0) {
            System.out.println("error: " + new ImgException(code).getMessage());
        }
    }

    static void print(OPAQUE xml) throws SQLException {
        if (xml != null) {
            System.out.println(XMLType.createXML(xml).getStringVal());
        }
    }

    static void print(Document doc) throws SQLException {
        if (doc != null) {
            System.out.println(XMLType.createXML(null, doc).getStringVal());
        }
    }
}
