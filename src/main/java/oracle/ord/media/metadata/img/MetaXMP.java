package oracle.ord.media.metadata.img;

import com.sun.media.jai.codec.SeekableStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.ord.media.img.DebugPrinter;
import oracle.ord.media.img.RuntimeImgException;
import oracle.ord.media.jai.io.SeekableOutputStream;
import oracle.ord.media.metadata.MetaHandler;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * XMP handler: reads an XMP packet into an XML document holding the packet's rdf:RDF, and writes
 * a document's rdf:RDF as an XMP packet.
 */
public class MetaXMP implements MetaHandler
{
    private static DebugPrinter debugPrinter = new DebugPrinter(3);

    private int      m_imgFormat = 0;
    private Document m_xmlData = null;
    private long     m_outputLength = 0;

    public MetaXMP( int imgFormat )
    {
        m_imgFormat = imgFormat;
    }

    public MetaXMP( Document xmlData )
    {
        m_xmlData = xmlData;
    }

    public String getFormatName()
    {
        return "XMP";
    }

    public int getFormatType()
    {
        return XMP_METADATA;
    }

    /**
     * Parses the XMP packet that fills the stream from its position to its end. Returns an
     * xmpMetadata document holding a copy of the packet's rdf:RDF element, or null when the packet
     * has none. A packet that is not well-formed XML gives 208.
     */
    public XMLDocument getMetadata( SeekableStream instr ) throws IOException
    {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = instr.read(buffer, 0, buffer.length)) != -1)
            packet.write(buffer, 0, read);

        Document packetDoc;
        try
        {
            DOMParser parser = new DOMParser();
            parser.parse(new ByteArrayInputStream(packet.toByteArray()));
            packetDoc = parser.getDocument();
        }
        catch (Exception e)
        {
            debugPrinter.print(e);
            throw new RuntimeImgException("XMP: packet is not well-formed XML\n" + e.toString(),
                208, e);
        }

        NodeList rdf = packetDoc.getElementsByTagNameNS(rdfNS, "RDF");
        if (0 == rdf.getLength())
        {
            debugPrinter.print("XMP: no rdf:RDF element in the packet");
            return null;
        }

        XMLDocument xmlDoc = new XMLDocument();
        Element topElement = xmlDoc.createElement("xmpMetadata");
        topElement.setAttribute("xmlns", xmpNS);
        topElement.setAttributeNS(xsiNS, "xsi:schemaLocation", xmpNS + " " + xmpNS);
        xmlDoc.appendChild(topElement);
        topElement.appendChild(xmlDoc.importNode(rdf.item(0), true));
        return xmlDoc;
    }

    /**
     * Writes an XMP packet holding the document's rdf:RDF element at the stream's position, in
     * the character set encoding. A document without rdf:RDF gives 213, an unknown character set
     * 212, and a packet longer than maxLength bytes (-1: no limit) 204; nothing is written then.
     */
    public void putMetadata( SeekableOutputStream outstr, String encoding,
                             long maxLength ) throws IOException
    {
        m_outputLength = 0;
        NodeList rdf = m_xmlData.getElementsByTagNameNS(rdfNS, "RDF");
        if (0 == rdf.getLength())
            throw new RuntimeImgException("XMP: no rdf:RDF element in the document", 213);

        StringWriter rdfText = new StringWriter();
        try
        {
            // the serializer declares the namespaces that the element's ancestors declared
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.transform(new DOMSource(rdf.item(0)), new StreamResult(rdfText));
        }
        catch (TransformerException e)
        {
            throw new RuntimeImgException("XMP: can't write the rdf:RDF element\n" + e.toString(),
                599, e);
        }

        String packet = "<?xpacket begin=\"\uFEFF\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>"
                        + "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\">" + rdfText
                        + "</x:xmpmeta><?xpacket end=\"w\"?>";
        byte[] bytes;
        try
        {
            bytes = packet.getBytes(encoding);
        }
        catch (UnsupportedEncodingException e)
        {
            throw new RuntimeImgException("XMP: unknown encoding " + encoding, 212, e);
        }

        if (maxLength >= 0 && bytes.length > maxLength)
            throw new RuntimeImgException("XMP: the packet of " + bytes.length +
                " bytes is over the limit of " + maxLength, 204);

        outstr.write(bytes);
        m_outputLength = bytes.length;
    }

    public long getOutputLength()
    {
        return m_outputLength;
    }
}
