/*
 * Stand-in for the database's XML parser oracle.xml.parser.v2.DOMParser, which can't be had
 * here: parses text into an XMLDocument with Apache Xerces.
 */
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DOMParser {

    public static final int NONVALIDATING = 0;

    private boolean preserveWhitespace = true;
    private XMLDocument document;

    public void setValidationMode(int mode) {
        // only well-formedness is checked; the documents name no DTD
    }

    public void setPreserveWhitespace(boolean preserve) {
        preserveWhitespace = preserve;
    }

    public void parse(Reader in) throws SAXException, IOException {
        parse(new InputSource(in));
    }

    /** Parses bytes; the encoding comes from the byte order mark or the XML declaration. */
    public void parse(InputStream in) throws SAXException, IOException {
        parse(new InputSource(in));
    }

    private void parse(InputSource in) throws SAXException, IOException {
        org.apache.xerces.parsers.DOMParser parser = new org.apache.xerces.parsers.DOMParser();
        parser.setFeature("http://xml.org/sax/features/namespaces", true);
        parser.setProperty("http://apache.org/xml/properties/dom/document-class-name",
                           XMLDocument.class.getName());
        // fatal errors are thrown, not also printed
        parser.setErrorHandler(new DefaultHandler());
        parser.parse(in);
        document = (XMLDocument) parser.getDocument();
        if (!preserveWhitespace) {
            dropWhitespace(document);
        }
    }

    private static void dropWhitespace(Node node) {
        Node child = node.getFirstChild();
        while (child != null) {
            Node next = child.getNextSibling();
            if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().isEmpty()) {
                node.removeChild(child);
            } else {
                dropWhitespace(child);
            }
            child = next;
        }
    }

    public XMLDocument getDocument() {
        return document;
    }
}
