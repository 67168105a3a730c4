package oracle.ord.media.metadata.img;

import com.sun.media.jai.codec.SeekableStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

import oracle.ord.media.img.DebugPrinter;
import oracle.ord.media.img.RuntimeImgException;
import oracle.ord.media.jai.io.SeekableOutputStream;
import oracle.ord.media.metadata.MetaHandler;
import oracle.ord.media.metadata.Utils;
import oracle.xdb.XMLType;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;

/**
 * IPTC-IIM handler
 */
public class MetaIPTC
    implements MetaHandler
{
    private SeekableStream  m_instr = null;
    
    private XMLType         m_xmlData = null;
    private int   m_imgFormat = 0;
    /**
     * Filled once by the static initializer and only read afterwards. It is shared by all
     * instances.
     */
    static private HashMap  m_mapIptc = null;
    /**
     * Keyed by Integer tag number, so buildXML visits tags in ascending numeric order. Each value
     * is a List of IPTCData in the order the records appeared in the stream.
     */
    private TreeMap         m_tags = new TreeMap();
    private static DebugPrinter debugPrinter = new DebugPrinter(3);
    static final String IPTC_CHARSET = "ISO-8859-1";

    // IPTC record tag names
    private static final byte RECORD_MARKER = 0x1c;
        
    private static final byte APPLICATION_RECORD = 2;
    
    // application record types supported
    private static final int RECORD_VERSION = 0;
    private static final int OBJECT_NAME = 5;
    private static final int EDIT_STATUS = 7;
    private static final int URGENCY = 10;
    private static final int CATEGORY = 15;
    private static final int SUPPLEMENTAL_CATEGORY = 20;
    private static final int FIXTURE_ID = 22;
    private static final int KEYWORD = 25;
    private static final int LOCATION_CODE = 26;
    private static final int LOCATION_NAME = 27;
    private static final int INSTRUCTIONS = 40;
    private static final int CREATION_DATE = 55;       // CCYYMMDD
    private static final int CREATION_TIME = 60;       // HHMMSS{+|-}HHMM
    private static final int DIGITAL_CREATION_DATE = 62;
    private static final int DIGITAL_CREATION_TIME = 63;
    private static final int BYLINE = 80;
    private static final int BYLINE_TITLE = 85;
    private static final int CITY = 90;
    private static final int SUB_LOCATION = 92;
    private static final int PROVINCE_STATE = 95;
    private static final int COUNTRY_CODE = 100;
    private static final int COUNTRY_LOCATION = 101;
    private static final int TRANSMISSION_REF = 103;
    private static final int HEADLINE = 105;
    private static final int CREDIT = 110;
    private static final int SOURCE = 115;
    private static final int COPYRIGHT = 116;
    private static final int CONTACT = 118;
    private static final int CAPTION = 120;
    private static final int WRITER = 122;
    private static final int LANGUAGE = 135;

    // data types
    private static final int    IPTC_STRING = 0;
    private static final int    IPTC_UNSIGNED_INT = 1;
    private static final int    IPTC_DATE = 2;
    private static final int    IPTC_TIME = 3;
    
    /**
     * Parsed non-leniently, so the text must be exactly four year, two month and two day digits
     * that form a real date.
     */
    private static final String IPTC_DATE_FORMAT = "yyyyMMdd";       // CCYYMMDD
    /**
     * Z accepts a sign followed by four digits, such as +0100, matching the last five of the 11
     * characters.
     */
    private static final String IPTC_TIME_FORMAT = "HHmmssZ";        // HHMMSS{+|-}HHMM

    /**
     * Passed to Utils.cleanAndTrim when building string values.
     */
    private static final char IPTC_REPLACEMENT_CHAR = ' ';
    
    // create private class IPTCField with tag (InfoStore item) name, tag code, data type and length
    private static class IPTCField
    {
        int     tag;
        int     type;
        boolean mandatory;
        boolean repeatable;
        int     size;
        String  name;
        
        public IPTCField(int tag, int type, boolean repeatable, int size, String name)
        {
            this.tag = tag;
            this.type = type;
            this.repeatable = repeatable;
            this.size = size;
            this.name = name;
            
            // Only the record version tag is flagged as mandatory.
            if (tag == RECORD_VERSION)
                mandatory = true;
            else
                mandatory = false;
        }
    }
    
    private static final int    HASH_CAPACITY = 35;

    // hash map of IPTCField objects
    static
    {
        // store IPTC InfoStore tag names
        m_mapIptc = new HashMap( HASH_CAPACITY );
        
        // application record types supported
        m_mapIptc.put( new Integer( RECORD_VERSION ),
                   new IPTCField(RECORD_VERSION, IPTC_UNSIGNED_INT, false, 2,
                   "recordVersion") );
        m_mapIptc.put( new Integer( OBJECT_NAME ),
                   new IPTCField(OBJECT_NAME, IPTC_STRING, false, 64,
                   "objectName") );
        m_mapIptc.put( new Integer( EDIT_STATUS ),
                   new IPTCField(EDIT_STATUS, IPTC_STRING, false, 64,
                   "editStatus") );
        m_mapIptc.put( new Integer( URGENCY ),
                   new IPTCField(URGENCY, IPTC_STRING, false, 1,
                   "urgency") );
        m_mapIptc.put( new Integer( CATEGORY ),
                   new IPTCField(CATEGORY, IPTC_STRING, false, 3,
                   "category") );
        m_mapIptc.put( new Integer( SUPPLEMENTAL_CATEGORY ),
                   new IPTCField(SUPPLEMENTAL_CATEGORY, IPTC_STRING, true, 32,
                   "supplementalCategory") );
        m_mapIptc.put( new Integer( FIXTURE_ID ),
                   new IPTCField(FIXTURE_ID, IPTC_STRING, false, 32,
                   "fixtureIdentifier") );
        m_mapIptc.put( new Integer( KEYWORD ),
                   new IPTCField(KEYWORD, IPTC_STRING, true, 64,
                   "keyword") );
        m_mapIptc.put( new Integer( LOCATION_CODE ),
                   new IPTCField(LOCATION_CODE, IPTC_STRING, true, 3,
                   "code") );
        m_mapIptc.put( new Integer( LOCATION_NAME ),
                   new IPTCField(LOCATION_NAME, IPTC_STRING, true, 64,
                   "name") );                 
        m_mapIptc.put( new Integer( INSTRUCTIONS ),
                   new IPTCField(INSTRUCTIONS, IPTC_STRING, false, 256,
                   "instructions") );
        m_mapIptc.put( new Integer( CREATION_DATE ),
                   new IPTCField(CREATION_DATE, IPTC_DATE, false, 8,
                   "dateCreated") );
        m_mapIptc.put( new Integer( CREATION_TIME ),
                   new IPTCField(CREATION_TIME, IPTC_TIME, false, 11,
                   "timeCreated") );
        m_mapIptc.put( new Integer( DIGITAL_CREATION_DATE ),
                   new IPTCField(DIGITAL_CREATION_DATE, IPTC_DATE, false, 8,
                   "digitalCreationDate") );
        m_mapIptc.put( new Integer( DIGITAL_CREATION_TIME ),
                   new IPTCField(DIGITAL_CREATION_TIME, IPTC_TIME, false, 11,
                   "digitalCreationTime") );
        m_mapIptc.put( new Integer( BYLINE ),
                   new IPTCField(BYLINE, IPTC_STRING, true, 32,
                   "author") );                 
        m_mapIptc.put( new Integer( BYLINE_TITLE ),
                   new IPTCField(BYLINE_TITLE, IPTC_STRING, true, 32,
                   "authorTitle") );
        m_mapIptc.put( new Integer( CITY ),
                   new IPTCField(CITY, IPTC_STRING, false, 32,
                   "city") );
        m_mapIptc.put( new Integer( SUB_LOCATION ),
                   new IPTCField(SUB_LOCATION, IPTC_STRING, false, 32,
                   "subLocation") );
        m_mapIptc.put( new Integer( PROVINCE_STATE ),
                   new IPTCField(PROVINCE_STATE, IPTC_STRING, false, 32,
                   "provinceState") );
        m_mapIptc.put( new Integer( COUNTRY_CODE ),
                   new IPTCField(COUNTRY_CODE, IPTC_STRING, false, 3,
                   "country") );                
        m_mapIptc.put( new Integer( COUNTRY_LOCATION ),
                   new IPTCField(COUNTRY_LOCATION, IPTC_STRING, false, 64,
                   "location") );
        m_mapIptc.put( new Integer( TRANSMISSION_REF ),
                   new IPTCField(TRANSMISSION_REF, IPTC_STRING, false, 32,
                   "transmissionReference") );
        m_mapIptc.put( new Integer( HEADLINE ),
                   new IPTCField(HEADLINE, IPTC_STRING, false, 256,
                   "headline") );
        m_mapIptc.put( new Integer( CREDIT ),
                   new IPTCField(CREDIT, IPTC_STRING, false, 32,
                   "credit") );
        m_mapIptc.put( new Integer( SOURCE ),
                   new IPTCField(SOURCE, IPTC_STRING, false, 32,
                   "source") );
        m_mapIptc.put( new Integer( COPYRIGHT ),
                   new IPTCField(COPYRIGHT, IPTC_STRING, false, 128,
                   "copyright") );
        m_mapIptc.put( new Integer( CONTACT ),
                   new IPTCField(CONTACT, IPTC_STRING, true, 128,
                   "contact") );
        m_mapIptc.put( new Integer( CAPTION ),
                   new IPTCField(CAPTION, IPTC_STRING, false, 2000,
                   "caption") );
        m_mapIptc.put( new Integer( WRITER ),
                   new IPTCField(WRITER, IPTC_STRING, true, 32,
                   "captionWriter") );
        m_mapIptc.put( new Integer( LANGUAGE ),
                   new IPTCField(LANGUAGE, IPTC_STRING, false, 128,
                   "languageId") );  
    }
    
    private class IPTCData
    {
        int     m_tag;
        int     m_sequence;
        String  m_value;
        
        /**
         * m_sequence is left at 0 here, and getMetadata sets it for each further record of the tag.
         */
        public IPTCData(int tag, String value)
        {
            m_tag = tag;
            m_value = value;
        }
    }
    
    public MetaIPTC( int imgFormat )
    {
        m_imgFormat = imgFormat;
    }

    public MetaIPTC( XMLType xmlData )
    {
        m_xmlData = xmlData;
    }
    
    /**
     * Reads the IPTC records from the stream and returns them as an
     * XML document, or null if no record version tag was found.
     */    
    public XMLDocument getMetadata( SeekableStream instr ) 
        throws IOException 
    {
        XMLDocument xmlDoc = null;
        IPTCData rec = null;
        List secondaryRecs = null;
        int key = 0;
        boolean recordFound = false;

        // Kept in a field because nextTag reads from it without taking a parameter.
        m_instr = instr;   // save for later use

        /* Skip tags we dont recognize.  If we do
         * recognize them, store value in m_tags collection.
         * Repeated tags (e.g. BYLINE) are saved in 
         * chronological order in List collection that will
         * later be used to group secondary tags to
         * their corresponding primary tag values.
         */

        try
        {
            // The loop ends only through the EOFException from nextTag, either at end of stream or
            // when a value is cut short. The IOException for an extended dataset is not an
            // EOFException, so it escapes getMetadata and no document is returned.
            while (true)
            {
                rec = nextTag();

                // A record's sequence number is its place among the records of its own tag (0 for
                // the first), so the n-th byline pairs with the n-th byline title and the n-th
                // location code with the n-th location name.
                key = rec.m_tag;
                Integer i = new Integer(key);
    
               // mark that we found the record version tag
               if (RECORD_VERSION == key)
                  recordFound = true;
    
                // if we havent seen this field before
                if (!m_tags.containsKey(i))
                {
                    List allRecs = new LinkedList();
                    allRecs.add(rec);
                    m_tags.put(i, allRecs); 
                }
                // if this is a repeatable field, keep the additional record
                else if (((IPTCField)m_mapIptc.get(i)).repeatable)
                {
                    secondaryRecs = (List)m_tags.get(i);
                    rec.m_sequence = secondaryRecs.size();
                    secondaryRecs.add(rec);            
                }
            }
        }
        catch( EOFException e )     // EOF exception thrown on end of stream
        {
            // if we found any IPTC NAA records build XMLDocument
            if (recordFound)
                 xmlDoc = buildXML();
        }
        
        // Null when the stream held no valid record version (tag 0), even if other tags were read.
        return xmlDoc;
    }
    
    /* Build the IPTC metadata XML doc from the
     * Treemap.  Iterate over the primary tags and associate
     * any corresponding secondary tags looked up by
     * their sequence #'s.
     */
    private XMLDocument buildXML()
    {
        Element topElement = null;
        Element currElement = null;
        Element tempElement = null;
        IPTCData rec = null;
        IPTCField field = null;
        Integer key = null;
        Iterator iter = null;
        Iterator recIter = null;
        IPTCData bylineTitle = null;
        IPTCData locationName = null;
        IPTCField secField = null;
        List secList = null;
        
        try
        {
            XMLDocument xmlDoc = new XMLDocument();
    
            // create and append top element to Document
            topElement = xmlDoc.createElement("iptcMetadata");
            topElement.setAttribute("xmlns", iptcNS);
            topElement.setAttributeNS( xsiNS,
                "xsi:schemaLocation", iptcNS + " " + iptcNS);
    
            xmlDoc.appendChild(topElement);
    
            // iterate over our m_tags collection, which are in tag order
            iter = m_tags.keySet().iterator(); 
            while (iter.hasNext())                      
            {
                key = (Integer)iter.next();
    
                switch(key.intValue())
                {
                    // tags corresponding to secondary tags--
                    // ignore since they will be processed in
                    // context of their primary tag below
                    case LOCATION_NAME:
                    case BYLINE_TITLE:
                        // This continue applies to the enclosing while loop, not the switch.
                        // Titles and location names are written only from inside their primary
                        // tag's case, so a title with no byline, or a name with no code, never
                        // appears in the output.
                        continue;   // from switch since we took care of it
    
                    case BYLINE:
                        // save the byline field for later and
                        // process the byline list of recs
                        field = (IPTCField)m_mapIptc.get(key);
                        // Bylines are emitted in stream order, each wrapped in its own byline
                        // element.
                        recIter = ((List)m_tags.get(key)).iterator();
                        
                        // get byline title field and tag list
                        // (note: there may be no titles entered)
                        secField = (IPTCField)m_mapIptc.get(new Integer(BYLINE_TITLE));
                        // Reset before the lookup. LOCATION_CODE (26) sorts before BYLINE (80), so
                        // without this reset the location-name list from that earlier case would
                        // be paired with bylines.
                        secList = null;
                        if (m_tags.containsKey(new Integer(BYLINE_TITLE)))
                            secList = (List)m_tags.get(new Integer(BYLINE_TITLE));
    
                        while (recIter.hasNext())
                        {
                            rec = (IPTCData)recIter.next();
            
                            // create the byline element
                            currElement = xmlDoc.createElement("byline");
            
                            // add byline as child value of byline element
                            tempElement = xmlDoc.createElement(field.name);
                            tempElement.appendChild(xmlDoc.createTextNode(rec.m_value));
                            currElement.appendChild(tempElement);
            
                            // now append byline element to the top element
                            topElement.appendChild(currElement); 
    
                            // process byline title ( lookup title for current byline tag)
                            bylineTitle = null;
                            if (null != secList)
                                bylineTitle = getSequenceFromList(rec.m_sequence, secList);
    
                            // if this byline has an associated title, add element
                            if (null != bylineTitle)
                            {
                                tempElement = xmlDoc.createElement(secField.name);
                                tempElement.appendChild(xmlDoc.createTextNode(bylineTitle.m_value));
                                currElement.appendChild(tempElement);
                            }
                        }
                        break;
    
                    // Only the first urgency record is considered. Others are ignored even if
                    // present.
                    case URGENCY:
                        field = (IPTCField)m_mapIptc.get(key);
                        recIter = ((List)m_tags.get(key)).iterator();
                        
                        // urgency is optional
                        if (recIter.hasNext())
                        {
                            rec = (IPTCData)recIter.next();
    
                            // only urgencies between '1' and '8' are written
                            char firstChar = rec.m_value.charAt(0);
                            if ( firstChar > '0' && firstChar < '9' )
                            {
                                currElement = xmlDoc.createElement(field.name);
                                currElement.appendChild(xmlDoc.createTextNode(rec.m_value));
                                topElement.appendChild(currElement);
                            }
                            // ignore invalid urgencies
                        }
                        break;
    
                    case LOCATION_CODE:
                        // save location code field for later and
                        // process the location code list of recs
                        field = (IPTCField)m_mapIptc.get(key);
                        // The location code list is walked in stream order, one contentLocation
                        // element per matched code.
                        recIter = ((List)m_tags.get(key)).iterator();
                        
                        // get name field and tag list
                        // (note: there may be no names entered)
                        secField = (IPTCField)m_mapIptc.get(new Integer(LOCATION_NAME));
                        secList = null;
                        if (m_tags.containsKey(new Integer(LOCATION_NAME))){
                            secList = (List)m_tags.get(new Integer(LOCATION_NAME));
                        }
    
                        // Codes are written only when at least one location name was read and a
                        // name is found for the code. With no names at all, no contentLocation
                        // element is produced.
                        while (recIter.hasNext() && null != secList)
                        {
                            rec = (IPTCData)recIter.next();
            
                            // lookup the location name for the current code
                            locationName = getSequenceFromList(rec.m_sequence, secList);
    
                            // if this code has an associated name, add element
                            if (null != locationName)
                            {
                                // create the contentLocation element
                                currElement = xmlDoc.createElement("contentLocation");
                
                                // add location code as child value of contentLocation element
                                tempElement = xmlDoc.createElement(field.name);
                                tempElement.appendChild(xmlDoc.createTextNode(rec.m_value));
                                currElement.appendChild(tempElement);
    
                                // add location name as child value
                                tempElement = xmlDoc.createElement(secField.name);
                                tempElement.appendChild(xmlDoc.createTextNode(locationName.m_value));
                                currElement.appendChild(tempElement);
            
                                // now append contentLocation element to the top element
                                topElement.appendChild(currElement); 
                            }
                        }
                        break;
    
                    // tags that are NOT secondary tags not to be associated
                    default:
                        // Every key in m_tags has an entry in m_mapIptc, because only recognized
                        // tags are stored.
                        field = (IPTCField)m_mapIptc.get(key);
                        recIter = ((List)m_tags.get(key)).iterator();
                        
                        // append all nodes at this tag type
                        while (recIter.hasNext())
                        { 
                            rec = (IPTCData)recIter.next();
        
                            // Repeatable tags such as keyword produce one sibling element per
                            // record, in stream order.
                            currElement = xmlDoc.createElement(field.name);
                            currElement.appendChild(xmlDoc.createTextNode(rec.m_value));
                            topElement.appendChild(currElement);
                        }
                        break;
                }
            }
            return xmlDoc;
        }
        catch (Exception e)
        {
            // Any failure while building the DOM surfaces as a RuntimeImgException with code 209,
            // carrying the cause.
            throw new RuntimeImgException("IPTC: Error creating XML doc\n" + e.toString(),
                209, e);
        }
    }
    
    // return the record with the passed sequence #, or null if none matches
    private IPTCData getSequenceFromList( int sequenceNum, List secTagList)
    {
        IPTCData rec = null;

        try
        {
            // A null list yields null. An empty list also yields null, since the loop never runs.
            if ( null != secTagList )
            {
               for (Iterator iter = secTagList.iterator(); iter.hasNext(); )
               {
                   rec = (IPTCData)iter.next();
                   
                   if (sequenceNum == rec.m_sequence)
                   {
                       return rec;
                   }
               }    
            }
        }
            
        catch (Exception e)
        {
            throw new RuntimeImgException("Error creating XML doc\n" + e.toString(),
                209, e);
        }
        return null;
    }

    /*
     * Get a string value for the given tag
     */
    private String getValue(IPTCField field, byte[] iptcData)
    {
        String s = null;
        int unsignedInt = 0;

        // Strings may be shorter than their declared size but never longer. Every other type must
        // match its size exactly: 2 bytes for record version, 8 for a date, 11 for a time.
        // Returning null makes nextTag skip the tag, whose bytes are already consumed.
        if ((IPTC_STRING == field.type && iptcData.length > field.size) ||
           (IPTC_STRING != field.type && iptcData.length != field.size))
        {
            s = null;
            return s;
        }

        try
        {
            switch (field.type)
            {
                case IPTC_STRING:
                    // ISO-8859-1 maps every byte to exactly one character, so decoding cannot fail
                    // on any byte content.
                    s = Utils.cleanAndTrim(new String(iptcData, IPTC_CHARSET), 
                        IPTC_REPLACEMENT_CHAR);
                    break;
                case IPTC_UNSIGNED_INT:
                    // combine the bytes, most significant first
                    for (int i = 0; i < iptcData.length; i++)
                        unsignedInt = (unsignedInt << 8) | (iptcData[i] & 0xff);
                    // The value is written as decimal text.
                    s = (Integer.toString(unsignedInt));
                    break;
                case IPTC_DATE:
                    s = new String(iptcData, IPTC_CHARSET);
                    SimpleDateFormat df = new SimpleDateFormat(IPTC_DATE_FORMAT);
                    // Non-lenient parsing rejects impossible fields such as month 13 instead of
                    // rolling them over. The parsed Date is discarded, because parsing only
                    // validates the text.
                    df.setLenient(false);
                    df.parse(s);
                    // The earlier size check guarantees 8 characters. For example, "20040315"
                    // becomes "2004-03-15".
                    s = s.substring(0,4) + "-" + s.substring(4,6) +
                      "-" + s.substring(6);
                    break;
                case IPTC_TIME:
                    s = new String(iptcData, IPTC_CHARSET);
                    SimpleDateFormat tf = new SimpleDateFormat(IPTC_TIME_FORMAT);
                    tf.setLenient(false);
                    tf.parse(s);
                    // The earlier size check guarantees 11 characters. For example, "143015+0100"
                    // becomes "14:30:15:+01:00", with the zone split into its hour and minute
                    // parts.
                    s = s.substring(0,2) + ":" + s.substring(2,4) +
                      ":" + s.substring(4,6) + ":" + s.substring(6,9) +
                      ":" + s.substring(9);
                    break;
                default:
                    throw new RuntimeImgException("bad IPTC type: " + field.type,
                        209);
            }
        }
        catch (UnsupportedEncodingException e)
        {
            throw new RuntimeImgException("IPTC: Character set unsupported by JVM\n" +
                e.toString(), 209, e);
        }
        catch (ParseException pe)
        {
            // A date or time that fails validation yields null, so the tag is dropped rather than
            // aborting the read.
            debugPrinter.print("Date parse exception tagName:value " +
                field.name + ":" + s);
            s = null;
        }
        catch (Exception e)
        {
            debugPrinter.print("Unable to make value for field " + field.name);
            s = null;
        }
        return s;
    }

    public String getFormatName()
    {
        return "IPTC-IIM";
    }

    public int getFormatType()
    {
        return IPTC_METADATA;
    }

    public void putMetadata( SeekableOutputStream outstr, String exportType,
                             long offset ) throws IOException
    {
        // Writing IPTC is not supported, and every call fails with code 206.
        throw new RuntimeImgException("No putMetadata() for IPTC", 
                    206);
    }

    public long getOutputLength() 
    {
        return 0;
    }


    /* From IPTC spec:
     *
     *  All IPTC tags begin with the tag marker (0x1c), followed by
     * the record number (1 byte), the dataset number (1 byte), and the data
     * field length (if any is present) coded in 2 bytes (sometimes 4
     * bytes in extended format), followed by the data field contents
     * itself when applicable.
     */
    private IPTCData nextTag( ) throws IOException
    {
        int dataLength = 0;
        int tag = 0;
        byte[] value = null;
        String s = null;
        IPTCField field = null;
        int i = 0;
        int tempInt = 0;
        
        /* Search for next potential IPTC record marker
         * This indicates the _possible_ start of an IPTC tag.
         */
        while (true)
        {
            // check for record marker
            // note: any byte can occur within a tag (it's binary)!
            tempInt = m_instr.readUnsignedByte();
            // Scan one byte at a time. Any byte other than the marker is discarded.
            if (RECORD_MARKER == tempInt)
            {
                // Only record 2 is read. Any other record number byte is consumed and scanning
                // resumes after it.
                tempInt = m_instr.readUnsignedByte();
                // only supporting APPLICATION_RECORD
                if (APPLICATION_RECORD == tempInt)
                {    
                    // we found an IPTC record marker
                    tag = m_instr.readUnsignedByte();

                    // Length of tag is 2 bytes unsigned short
                    dataLength = m_instr.readUnsignedShort();

                    /* look at high bit of length, nonzero means its an extended
                     * field, which is not supported.
                     */
                    i = (dataLength & 0x8000);
                    // The high bit flags an extended dataset. Reading stops here rather than
                    // guessing at its length.
                    if (0 != i)
                        throw new IOException("IPTC extended dataset found");

                    // check if this is a tag im interested in
                    field = (IPTCField)m_mapIptc.get(new Integer(tag));
                    if (null != field)
                    {
                        // found a recognized tag, read its value
                        value = new byte[dataLength];
                        
                        // If the stream ends partway through the value, this throws EOFException,
                        // which getMetadata treats as the end of the data.
                        m_instr.readFully(value);
                        s = getValue(field, value);

                        // Null (invalid size or unparsable value) and empty strings are both
                        // skipped. Scanning continues, so getMetadata only ever receives non-empty
                        // values.
                        if ( (null != s) && (s.length() > 0))
                        {
                            return new IPTCData(tag, s);
                        }                
                        // invalid or empty value, keep looking
                    }
                    else
                    {
                        // skip this tag and keep looking
                        debugPrinter.print("IPTC: unrecognized tag " + tag);
                        // Unrecognized tags are skipped by their declared length so their binary
                        // contents are not scanned for markers. If fewer bytes remain, the next
                        // read reaches end of stream.
                        m_instr.skipBytes(dataLength);   // skip tag value
                    }
               }
               else
                  continue;
            }
            else
            {
                continue;
            }
        }
    }
}
