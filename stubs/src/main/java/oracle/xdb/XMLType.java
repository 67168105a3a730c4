/*
 * Stand-in for the database's oracle.xdb.XMLType, which can't be had here: an opaque value
 * holding an XML document.
 */
package oracle.xdb;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.sql.OPAQUE;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Document;

public class XMLType extends OPAQUE {

    private XMLDocument m_doc;

    private XMLType(XMLDocument doc) {
        m_doc = doc;
    }

    public static XMLType createXML(Connection conn, Document doc) throws SQLException {
        return createXML(conn, toText(doc));
    }

    public static XMLType createXML(Connection conn, String xml) throws SQLException {
        try {
            DOMParser parser = new DOMParser();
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
