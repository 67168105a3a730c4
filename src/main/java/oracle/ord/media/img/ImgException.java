package oracle.ord.media.img;

import java.sql.SQLException;

/**
 * @see java.lang.Throwable
 */

public class ImgException extends java.lang.Exception
{

    // CONSTANTS

    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int UNSPECIFIED_ERROR   = 0;       

    // INSTANCE VARIABLES


    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #UNSPECIFIED_ERROR
     */
    private int imgErrorCode = UNSPECIFIED_ERROR;         

    /**
     * See {@link #getDBErrorMessage}.
     *
     * @see #getDBErrorMessage
     */
    private String dbErrorMsg = null;



    // CONTROL

    /**
     * Constructor.
     */
    public ImgException ()                      {   super();                                       }

    /**
     * Constructor.
     */
    public ImgException (String msg)
    {
        // The message is used unchanged and the error code stays UNSPECIFIED_ERROR (0).
        super(msg);
    }

    /**
     * Constructor.
     */
    public ImgException (String msg, int errCode)
    {
        // The code is appended without padding: 502 gives "IMG-00502: msg" and 3 gives "IMG-003:
        // msg". msg is used as given and is not looked up in the table.
        super("IMG-00" + errCode + ": " + msg);
        imgErrorCode  = errCode;
    }

    /**
     * Constructor.
     */
    public ImgException(int errCode, String message)
    {
        // The message is used exactly as given, with no "IMG-00" prefix and no table lookup; the
        // code is available only through getErrorCode.
        super(message);
        imgErrorCode = errCode;
    }


    /**
     * Constructor.
     */
    public ImgException(int errCode)
    {
        // The message comes from the table, e.g. 204 gives "IMG-00204: input metadata too long for
        // the input image format".
        super(formatErrorNumberString(errCode));
        imgErrorCode = errCode;
    }


    /**
     * Constructor.
     */
        public ImgException(int errCode, SQLException sqlEx)
    {
            // sqlEx must not be null. Its message follows the formatted text after a newline and
            // is also kept on its own. For example, 611 gives "IMG-00611: unable to access BLOB
            // for reading", a newline, then the JDBC text.
            super(formatErrorNumberString(errCode) + "\n" + sqlEx.getMessage());
        imgErrorCode = errCode;
        // This is the only constructor that sets dbErrorMsg.
        dbErrorMsg   = sqlEx.getMessage();
    }


    /**
     * Constructor.
     */
    public ImgException(int errCode, Throwable throwable)
    {
        // The overload is chosen by static type, so a SQLException passed as a Throwable lands
        // here. It is kept as the cause, but dbErrorMsg stays null.
        super(formatErrorNumberString(errCode), throwable);
        imgErrorCode = errCode;
    }

    // PUBLIC

    // OTHER METHODS

    /** 
     * Returns the interMedia error code.
     */
    public int getErrorCode()
    {
        // Returns UNSPECIFIED_ERROR (0) for the constructors that take no code.
        return imgErrorCode;
    }


    /** 
     * Returns true if the underlying cause of this interMedia exception is a database JDBC exception.
     */
    public boolean hasDBErrorMessage()
    {
        // True only after the (int, SQLException) constructor, and only if that exception's
        // message was not null.
        return (dbErrorMsg != null);
    }


    /** 
     * Returns the interMedia error message from the database, if there is one.
     */
    public String getDBErrorMessage()
    {
        // Null whenever hasDBErrorMessage returns false.
        return dbErrorMsg;
    }


    /**
     * Linear lookup in two parallel arrays: position i of errorCodeIndices pairs with position i
     * of englishErrorStrings, and the first match wins. For example, 502 sits at position 19 and
     * gives "IMG-00502: invalid scale value".
     */
    static String formatErrorNumberString(int errCode)
    {
        for (int i = 0; i < errorCodeIndices.length; i++)  {
            if (errorCodeIndices[i] == errCode ) {
                return new String("IMG-00" + errCode + ": " + englishErrorStrings[i]);
            } // if
        } // for
        // Used for codes without a table row, including UNSPECIFIED_ERROR: 0 gives "interMedia
        // image error IMG-000" and 999 gives "interMedia image error IMG-00999".
        return new String("interMedia image error IMG-00" + errCode);
    }

    /**
     * This table holds 96 codes, matched one for one by the strings below. The codes are not
     * sorted (599 comes before 502), because only the position pairing matters. Every constant
     * under ERROR CODES except UNSPECIFIED_ERROR has a row here. A new constant without a row
     * falls back to the generic message.
     */
    private static final int errorCodeIndices[] = {
                               1,  2,  3,201,202,203,
                             204,205,206,207,208,209,
                             210,211,212,213,530,531,
                             599,502,505,506,510,512,
                             513,514,515,516,517,518,
                             519,520,521,522,523,524,
                             525,526,540,541,542,543,
                             544,545,546,547,548,549,
                             550,551,552,553,554,555,
                             556,557,558,560,561,577,
                             578,579,580,581,582,583,
                             584,585,586,587,602,611,
                             612,613,614,701,702,703,
                             704,705,706,707,710,711,
                             712,713,714,715,716,717,
                             718,719,720,730,731,732,
    };

    /**
     * Entry i is the text for errorCodeIndices[i]. Inserting or removing one string shifts every
     * later code onto the wrong text. The loop is bounded by the code table, so if this array were
     * shorter, looking up a code near the end would throw ArrayIndexOutOfBoundsException. Some
     * texts repeat for different codes (703 and 704 are both "unable to read image data"), so the
     * text alone does not identify the code.
     */
    private static final String[] englishErrorStrings = {
                               "unable to initialize Oracle81 interMedia environment",
                               "unrecoverable error",
                               "exhausted memory while processing image",
                               "unsupported metadata type",
                               "unsupported character encoding",
                               "xmlData is invalid",
                               "input metadata too long for the input image format",
                               "cannot add a TIFF directory entry for the input metadata",
                               "unsupported image format for putMetadata",
                               "input parameter is not valid",
                               "metadata format parse error",
                               "internal error metadata parser",
                               "unable to set/get metadata from an empty image",
                               "metadataType value is invalid",
                               "encoding value is invalid",
                               "xmlData does not contain an <RDF> element",
                               "internal error while parsing command",
                               "empty or null image processing command",
                               "internal error",
                               "invalid scale value",
                               "missing value in CUT rectangle",
                               "extra value in CUT rectangle",
                               "(syntax error)",
                               "multiple incompatible scaling parameters found",
                               "missing value in scaling operation",
                               "extra value in scaling operation",
                               "incorrect number of input channels",
                               "default channel out of range",
                               "height or width not present in parameter string",
                               "invalid value for height or width",
                               "illegal combination of parameters",
                               "invalid value for numberOfBands",
                               "invalid value for dataOffset",
                               "invalid format for parameter value",
                               "invalid process verb",
                               "mismatched quotes",
                               "locale error",
                               "error parsing foreign image description",
                               "contentFormat and interleave conflict",
                               "invalid contentFormat specified",
                               "contentFormat includes invalid extra information",
                               "invalid compressionFormat specified",
                               "invalid compressionQuality specified",
                               "invalid cut values specified",
                               "invalid page number specified",
                               "invalid channelOrder specified",
                               "invalid interleave specified",
                               "invalid pixelOrder specfied",
                               "invalid scanlineOrder specified",
                               "invalid quantize method specified",
                               "invalid inputChannels specified",
                               "invalid rotate value",
                               "extra value in rotate operation",
                               "invalid value for gamma correction",
                               "incorrect number of gamma values",
                               "invalid value for contrast enhancement",
                               "incorrect number of contrast values",
                               "input format does not support page selection",
                               "input format does not support channel selection",
                               "invalid quantize argument",
                               "missing quantize argument",
                               "extra quantize argument",
                               "specified format does not support output",
                               "output format does not support the specified contentFormat",
                               "output format does not support the specified interleave",
                               "output format does not support the specified compressionFormat",
                               "output format does not support the specified compressionQuality",
                               "output format does not support the specified channelOrder",
                               "output format does not support the specified pixelOrder",
                               "output format does not support the specified scanlineOrder",
                               "unable to access image data",
                               "unable to access BLOB for reading",
                               "export destination file not found",
                               "export destination access denied",
                               "I/O error during export",
                               "unable to set the properties of an empty image",
                               "unable to initialize image processing environment",
                               "unable to read image data",
                               "unable to read image data",
                               "unsupported or corrupted input format",
                               "unsupported or corrupted input format",
                               "unable to access image data",
                               "unable to write to destination image",
                               "unable to set properties of destination image",
                               "unable to write to destination image",
                               "unsupported destination image format",
                               "internal error - image processing failed",
                               "unable to open image stored in a BFILE",
                               "source image format does not support process options",
                               "destination image format does not support process options",
                               "same Temporary LOB cannot be used as both source and destination",
                               "image processing internal error",
                               "image processing internal error",
                               "unable to process empty image",
                               "specified page could be found in input image",
                               "specified inputChannels could not be found in input image",
    };

    // ERROR CODES

    // BASE ERROR

    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int ENV_INIT_FAILURE       =  1;

    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int UNHANDLED_EXCEPTION    =  2;

    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int OUT_OF_MEMORY          =  3;




    // Metadata

    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int MD_UNSUPPORTED_METADATA_TYPE      =  201;

    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int MD_UNSUPPORTED_CHAR_ENCODING      =  202;

    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */public static final int MD_INVALID_XML_INPUT            =  203;

    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int MD_TOO_LONG                       =  204;

    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */

    public static final int MD_TIFF_DE_TOO_MANY               =  205;
    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */

    public static final int MD_UNSUPPORTED_IMG_PUTMETADATA    =  206;

    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */

    public static final int MD_INVALID_PARAMETER              =  207;

    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int MD_FORMAT_ERROR                   =  208;

    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */

    public static final int MD_PARSE_ERROR                    =  209;
    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int MD_SRC_EMPTY                      =  210;

    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int MD_METADATATYPE_BAD_ARG           =  211;

    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int MD_ENCODING_BAD_ARG               =  212;

    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int MD_NO_RDF_ELEMENT                 =  213;

    // PROCESSING COMMAND PARSE ERROR

    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int PARSE_INTERNAL_FAILURE = 530;

    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int EMPTY_COMMAND          = 531;

    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int INTERNAL_FAILURE       = 599;

    // PROCESSING COMMAND PARSE ERROR

    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int INVALID_SCALE_VALUE    = 502;

    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int MISSING_CUT_VALUE      = 505;   
    
    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int EXTRA_CUT_VALUE        = 506;

    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int SYNTAX_ERROR           = 510;

    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int INVALID_SCALE_SPEC     = 512;

    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int MISSING_SCALE_VALUE    = 513;   

    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int EXTRA_SCALE_VALUE      = 514;

    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int IMPROPER_CHANNEL_VALUES = 515;

    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int CHANNEL_RANGE_ERROR    = 516;

    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int REQ_PARAMETER_MISSING  = 517;

    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int ILLEGAL_DIMENSION      = 518;

    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int ILLEGAL_PARAMETER_COMBO = 519;

    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int INVALID_NUM_BANDS      = 520;

    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int INVALID_DATA_OFFSET    = 521;

    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int TOKEN_FORMAT_ERROR     = 522;

    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int INVALID_VERB           = 523;

    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int MISMATCHED_QUOTES      = 524;

    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int LOCALE_CVT_ERROR       = 525;

    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int HDRLSS_PARSE_FAILURE   = 526;

    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int INTERLEAVE_CONFLICT    = 540;
    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int INVALID_CONTENT_SPEC   = 541;
    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int INVALID_CONTENT_SUFFIX = 542;
    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int INVALID_COMPRESSION_SPEC = 543;
    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int INVALID_COMPQUAL_SPEC  = 544;
    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int INVALID_CUT_VALUES     = 545;
    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int INVALID_PAGE           = 546;
    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int INVALID_CHANNEL_ORDER  = 547;
    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int INVALID_INTERLEAVE     = 548;
    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int INVALID_PIXEL_ORDER    = 549;
    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int INVALID_SCANLINE_ORDER = 550;
    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int INVALID_QUANTIZE_METHOD = 551;
    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int INVALID_INPUT_CHANNEL  = 552;
    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int INVALID_ROTATE_VALUE   = 553;
    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int EXTRA_ROTATE_VALUE     = 554;
    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int INVALID_GAMMA_VALUE    = 555;
    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int INCORRECT_NUM_GAMMA_VALUES  = 556;
    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int INVALID_CONTRAST_VALUE = 557;
    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int INCORRECT_NUM_CONTRAST_VALUES  = 558;
    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int SRC_PAGE_NO_SUPPORT    = 560;
    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int SRC_CHANNEL_NO_SUPPORT = 561;
    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int INVALID_QUANTIZE_ARG   = 577;
    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int MISSING_QUANTIZE_ARG   = 578;
    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int EXTRA_QUANTIZE_ARG   = 579;
    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int OUTPUT_NO_SUPPORT      = 580;
    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int DEST_CONTENT_NO_SUPPORT = 581;
    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int DEST_INTERLEAVE_NO_SUPPORT = 582;
    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int DEST_COMPRESSION_NO_SUPPORT = 583;
    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int DEST_COMPQUAL_NO_SUPPORT = 584;
    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int DEST_CHANNEL_ORDER_NO_SUPPORT = 585;
    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int DEST_PIXEL_ORDER_NO_SUPPORT = 586;
    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int DEST_SCANLINE_ORDER_NO_SUPPORT = 587;

    // PROCESSING FAILURE

    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int SRC_DEST_FAILURE       = 602;

    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int EXP_READ_FAILURE       = 611;

    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int EXP_FILE_NOT_FOUND     = 612;

    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int EXP_ACCESS_DENIED      = 613;

    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int EXP_IO_ERROR           = 614;

    // PROCESSING FAILURE

    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int SRC_EMPTY              = 701;

    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int JAI_INIT_FAILURE       = 702;

    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int INPUT_READ_FAILURE     = 703;

    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int INPUT_READ_FAILURE2    = 704;

    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int UNSUPPORTED_SRC_FORMAT = 705;

    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int UNSUPPORTED_SRC_FORMAT2 = 706;

    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int SRC_ACCESS_FAILURE     = 707;

    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int DEST_ACCESS_FAILURE    = 710;

    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int SET_PROPS_FAILURE      = 711;

    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int DEST_ACCESS_FAILURE2   = 712;

    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int UNSUPPORTED_DEST_FORMAT = 713;

    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int IMG_PROC_FAILURE       = 714;

    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int BFILE_OPEN_FAILURE     = 715;

    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int BAD_SRC_VERB           = 716;

    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int BAD_DEST_VERB          = 717;

    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int TMPLOB_COPY_SELF       = 718;

    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int UNEXPECTED_CODE_CONDITION  = 719;


    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int UNEXPECTED_DATA_CONDITION  = 720;

    // Conversion failure
    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int CVT_SRC_EMPTY			  = 730;

    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int PAGE_NOT_FOUND			  = 731;

    /**
     * See constant for {@link #getErrorCode}.
     *
     * @see #getErrorCode
     */
    public static final int CHANNEL_NOT_FOUND			  = 732;

} // class
