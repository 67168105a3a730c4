/*
 * Stand-in for the database's XML parser type oracle.xml.parser.v2.XMLDocument, which can't be
 * had here: a DOM Document (Apache Xerces' DocumentImpl) that prints itself as text.
 */
package oracle.xml.parser.v2;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xerces.dom.DocumentImpl;

/**
 * A Xerces DOM document that prints as indented XML through a JDK Transformer, declaring
 * setEncoding's encoding (UTF-8 default); transform failures become IllegalStateException.
 */
public class XMLDocument extends DocumentImpl {

    private String encoding = "UTF-8";

    public XMLDocument() {
        super();
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getEncoding() {
        return encoding;
    }

    public void print(PrintWriter out) {
        write(new StreamResult(out));
        out.flush();
    }

    public void print(OutputStream out) {
        write(new StreamResult(out));
    }

    public String toString() {
        Writer w = new StringWriter();
        write(new StreamResult(w));
        return w.toString();
    }

    private void write(StreamResult result) {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.ENCODING, encoding);
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.transform(new DOMSource(this), result);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
