/*
 * Stand-in for the database's oracle.xdb.dom.XDBDocument, which can't be had here: a document
 * parsed from XML text, as an XMLDocument.
 */
package oracle.xdb.dom;

import java.io.IOException;
import java.io.StringReader;

import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;

import org.xml.sax.SAXException;

public class XDBDocument extends XMLDocument {

    public XDBDocument(String xml) throws SAXException, IOException {
        DOMParser parser = new DOMParser();
        parser.parse(new StringReader(xml));
        appendChild(importNode(parser.getDocument().getDocumentElement(), true));
    }
}
