package oracle.ord.media.metadata.img;

import com.sun.media.jai.codec.SeekableStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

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
 * XMP handler: reads an XMP packet into an XML document holding the packet's rdf:RDF.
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
        return 8;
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
     * Writing an XMP packet belongs to the put job, which is not written yet.
     */
    public void putMetadata( SeekableOutputStream outstr, String encoding,
                             long maxLength ) throws IOException
    {
        throw new RuntimeImgException("No putMetadata() for XMP yet", 599);
    }

    public long getOutputLength()
    {
        return m_outputLength;
    }
}
