/*
 * Stand-in for the database's oracle.xdb.XMLType, which can't be had here: an opaque value
 * holding an XML document. It also stands in for the database's XML schema registry: a schema
 * registered under a URL (registerSchema) makes each document whose xsi:schemaLocation names that
 * URL for its root's namespace schema-based, and validates it (JDK's javax.xml.validation).
 */
package oracle.xdb;

import java.io.StringReader;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import oracle.sql.OPAQUE;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class XMLType extends OPAQUE {

    private static final String XSI_NS = XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI;

    private static final Map<String, Schema> schemas = new HashMap<String, Schema>();

    private XMLDocument m_doc;
    private boolean m_validated;

    private XMLType(XMLDocument doc) {
        m_doc = doc;
    }

    public static XMLType createXML(Connection conn, Document doc) throws SQLException {
        return createXML(conn, toText(doc));
    }

    public static XMLType createXML(Connection conn, String xml) throws SQLException {
        try {
            DOMParser parser = new DOMParser();
            // whitespace between elements is not kept, so the text prints with its own indent
            parser.setPreserveWhitespace(false);
            parser.parse(new StringReader(xml));
            return new XMLType(parser.getDocument());
        } catch (Exception e) {
            throw new SQLException("ORA-31011: XML parsing failed\n" + e.getMessage());
        }
    }

    public static XMLType createXML(OPAQUE opaque) throws SQLException {
        if (!(opaque instanceof XMLType)) {
            throw new SQLException("ORA-00932: inconsistent datatypes: expected XMLTYPE");
        }
        return (XMLType) opaque;
    }

    /** Registers the XML schema at xsd under schemaURL, replacing any schema registered there. */
    public static void registerSchema(String schemaURL, URL xsd) throws SAXException {
        Schema schema = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(xsd);
        synchronized (schemas) {
            schemas.put(schemaURL, schema);
        }
    }

    /**
     * The URL of the registered schema that the root's xsi:schemaLocation names for the root's
     * namespace, or null if the document is not schema-based.
     */
    public String getSchemaURL() {
        Element root = m_doc.getDocumentElement();
        String[] pairs = root.getAttributeNS(XSI_NS, "schemaLocation").trim().split("\\s+");
        String namespace = root.getNamespaceURI() == null ? "" : root.getNamespaceURI();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            if (pairs[i].equals(namespace) && schemaFor(pairs[i + 1]) != null) {
                return pairs[i + 1];
            }
        }
        return null;
    }

    /** The local name of the root element. */
    public String getRootElement() {
        return m_doc.getDocumentElement().getLocalName();
    }

    /**
     * Validates the document against its registered schema and marks it valid if it conforms;
     * a document that does not conform stays marked invalid. A document that is not schema-based
     * can't be validated.
     */
    public void schemaValidate() throws SQLException {
        String url = getSchemaURL();
        if (url == null) {
            throw new SQLException("XMLType is not schema-based: no registered schema for "
                                   + "the document's root element " + getRootElement());
        }
        m_validated = conforms(schemaFor(url));
    }

    /**
     * Whether the document was validated with schemaValidate, has the root element rootElement
     * and conforms to the schema registered under schemaURL.
     */
    public boolean isSchemaValid(String schemaURL, String rootElement) {
        Schema schema = schemaFor(schemaURL);
        return m_validated && schema != null && getRootElement().equals(rootElement)
            && conforms(schema);
    }

    private boolean conforms(Schema schema) {
        try {
            schema.newValidator().validate(new DOMSource(m_doc));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static Schema schemaFor(String schemaURL) {
        synchronized (schemas) {
            return schemaURL == null ? null : schemas.get(schemaURL);
        }
    }

    public Document getDocument() {
        return m_doc;
    }

    public String getStringVal() throws SQLException {
        return m_doc.toString();
    }

    private static String toText(Document doc) {
        if (doc instanceof XMLDocument) {
            return doc.toString();
        }
        XMLDocument copy = new XMLDocument();
        copy.appendChild(copy.importNode(doc.getDocumentElement(), true));
        return copy.toString();
    }
}
