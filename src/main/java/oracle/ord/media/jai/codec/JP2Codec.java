/*
 * Plugs JPEG 2000 (jp2) support into the JAI codec framework and hands the pixel work to Image IO
 * plugin classes that are loaded by name through reflection. Decoding builds a JP2Image whose
 * constructor reads the file header to set size, sample model and color model, while pixels are
 * decoded only on the first getTile call. Encoding creates the writer and, for a JP2EncodeParam,
 * its write param, then writes through an adapter onto a SeekableOutputStream. A missing plugin
 * shows up as a null reader or as a RuntimeImgException.
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecodeParam;
import com.sun.media.jai.codec.ImageDecoder;
import com.sun.media.jai.codec.ImageDecoderImpl;
import com.sun.media.jai.codec.ImageEncodeParam;
import com.sun.media.jai.codec.ImageEncoder;
import com.sun.media.jai.codec.ImageEncoderImpl;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import javax.imageio.IIOImage;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.spi.ImageWriterSpi;
import javax.imageio.stream.MemoryCacheImageInputStream;

import oracle.ord.media.img.DebugPrinter;
import oracle.ord.media.img.RuntimeImgException;
import oracle.ord.media.jai.io.SOSToIOSAdapter;
import oracle.ord.media.jai.io.SeekableOutputStream;

public final class JP2Codec extends ImageCodec
{
    // the Image IO jpeg 2000 plugin classes are looked up by name
    public static String JPEG2000_READER = "com.sun.media.imageioimpl.plugins.jpeg2000.J2KImageReader";
    public static final String JPEG2000_WRITER = "com.sun.media.imageioimpl.plugins.jpeg2000.J2KImageWriter";
    public static final String JPEG2000_WRITEPARAM = "com.sun.media.imageio.plugins.jpeg2000.J2KImageWriteParam";

    public String getFormatName() {
        return "jp2";
    }

    /**
     * Twelve bytes is exactly what isFormatRecognized inspects.
     */
    public int getNumHeaderBytes() {
        return 12;
    }

    /**
     * Expects at least 12 bytes, as getNumHeaderBytes requests, and every byte must match for the
     * stream to be taken as jp2.
     */
    public boolean isFormatRecognized(byte[] header) {
        // jp2 format signature 0x0000 000C 6A 50 20 20 0D 0A 87 0A
        return (header[0] == 0
                && header[1] == 0
                && header[2] == 0
                && header[3] == (byte)0x0C
                && header[4] == (byte)0x6A
                && header[5] == (byte)0x50
                && header[6] == (byte)0x20
                && header[7] == (byte)0x20
                && header[8] == (byte)0x0D
                && header[9] == (byte)0x0A
                && header[10] == (byte)0x87
                && header[11] == (byte)0x0A);
    }

    public Class getEncodeParamClass() {
        return JP2EncodeParam.class;
    }

    /**
     * The decoder only passes its param on to its superclass and reads nothing from it.
     */
    public Class getDecodeParamClass() {
        return Object.class;
    }

    // any image is accepted for encoding
    public boolean canEncodeImage(RenderedImage im, ImageEncodeParam param)
    {
        return true;
    }

    /**
     * The param is forwarded as is; encode only uses it when it is a JP2EncodeParam.
     */
    protected ImageEncoder createImageEncoder(OutputStream dst, ImageEncodeParam param) {
        return new JP2ImageEncoder(dst, param);
    }

    protected ImageDecoder createImageDecoder(SeekableStream src, ImageDecodeParam param) {
        return new JP2ImageDecoder(src, param);
    }
    /**
     * Builds the reader through its ImageReaderSpi constructor with a null provider. Returns null
     * on any Exception, so callers must check.
     */
    public static ImageReader getJPEG2000Decoder()
    {
        ImageReader jpegReader = null;

        try
        {
            // A new reader is built on each call and nothing is cached here.
            jpegReader = (ImageReader)Class.forName(JPEG2000_READER).getConstructor(new Class[] { ImageReaderSpi.class }).newInstance(new Object[] { null });

        }
        catch(Exception e)
        {
            DebugPrinter.staticDebugPrint("error getting jpeg 2000 codec via dynamic lookup");
            DebugPrinter.staticDebugPrint(e);
        }
        return jpegReader;
    }
    /**
     * A single-tile image covering the whole picture, whose tile raster is decoded lazily and then
     * cached.
     */
    static class JP2Image extends SimpleRenderedImage {
        private SeekableStream m_stream = null;
        protected WritableRaster theTile = null;

        public JP2Image(SeekableStream ss) throws IOException
        {
            m_stream = ss;
            // The start position is saved so the stream can be rewound after the header parse,
            // because getTile later decodes from the stream's current position.
            long mark = ss.getFilePointer();
            JP2Header header = new JP2Header(m_stream);
            long headerWidth = header.getWidth();
            long headerHeight = header.getHeight();
            // Dimensions must fit in a positive int before they are narrowed.
            if(headerWidth <= 0 || headerWidth > Integer.MAX_VALUE ||
                    headerHeight <= 0 || headerHeight > Integer.MAX_VALUE)
            {
                throw new RuntimeImgException("Invalid JP2 image dimensions: " +
                        headerWidth + "x" + headerHeight, 705);
            }
            minX = 0;
            minY = 0;
            width = (int)headerWidth;
            tileWidth = width;
            height = (int)headerHeight;
            tileHeight = height;
            int nc = header.getNumComponents();
            int[] bandOffsets = defineBandOffsets(nc);
            // The scanline stride width*nc and the buffer size width*height*nc must fit in an int;
            // e.g. 50000 x 50000 x 3 = 7,500,000,000 exceeds 2,147,483,647 and is rejected.
            if((long)width * nc > Integer.MAX_VALUE ||
                    (long)width * height * nc > Integer.MAX_VALUE)
            {
                throw new RuntimeImgException("Invalid JP2 image dimensions: " +
                        width + "x" + height + "x" + nc, 705);
            }
            // more than 8 bits per component are kept in 16 bit samples
            int dt = header.getBitsPerComponentMinusOne() <= 7 ?
                    DataBuffer.TYPE_BYTE : DataBuffer.TYPE_USHORT;
            // Samples are interleaved with a scanline stride of width*nc, and defineBandOffsets
            // gives each band's position within a pixel.
            sampleModel = new PixelInterleavedSampleModel(dt,
                    width,height, nc, width*nc, bandOffsets);
            ColorSpace cs;
            switch(header.getMappingType())
            {
                // Mapping type 0 means direct color components: every band gets the same bit
                // depth, and the color space comes from the header's ICC profile or defaults to
                // gray or sRGB for 1 or 3 components.
                case 0:
                    int[] bitArray = new int[nc];
                    for(int ii = 0; ii < nc;ii++)
                    {
                        bitArray[ii] = header.getBitsPerComponentMinusOne() + 1;
                    }
                    ICC_Profile iccp;
                    iccp = header.getColorProfile();

                    if(iccp == null)
                    {
                        if(nc == 1)
                        {
                            cs = ColorSpace.getInstance(ColorSpace.CS_GRAY);
                        }
                        else if(nc == 3)
                        {
                            cs = ColorSpace.getInstance(ColorSpace.CS_sRGB);
                        }
                        else
                        {
                            throw new RuntimeImgException("JP2 codec doesn't know how to handle " +
                                    nc + " banded images", 705);
                        }
                    }
                    else
                    {
                        cs = new ICC_ColorSpace(iccp);
                    }
                    
                    // No alpha, not premultiplied, opaque, and using the same transfer type as the
                    // sample model.
                    colorModel = new ComponentColorModel(cs, bitArray, false, false,
                            Transparency.OPAQUE, dt);
                    break;
                // Mapping type 1 uses a palette. Every palette column must have the same bit
                // count, at most 8, and that count becomes the pixel size; e.g. columns of 8, 8, 8
                // give 8 bits, while 8 and 5 throw.
                case 1:
                    int[] pcbits = header.getNumPaletteBitsPerColumnMinusOne();
                    int bits = pcbits[0] + 1;
                    for(int ii = 0; ii < pcbits.length;ii++)
                    {
                        int x = pcbits[ii] + 1;
                        if(x != bits)
                        {
                            throw new RuntimeImgException("palettes must contain the same number " +
                                    "of bits", 705);
                        }
                        if(bits > 8)
                        {
                            throw new RuntimeImgException("palette entry sizes can't be " +
                                    "larger than 8", 705);
                        }
                    }
                    // Palette data starts at offset 0 and has no alpha, and -1 means no
                    // transparent index.
                    colorModel = new IndexColorModel(bits, header.getNumPaletteEntries(),
                            header.getPalette(), 0, false, -1);
                    break;
                default:
                    throw new RuntimeImgException("Unknow MTYP value: " +
                            header.getMappingType(), 705);
            }
            // Rewinds to the saved start so the stream is positioned as it was before the header
            // parse.
            ss.seek(mark);
        }

        /**
         * Synchronized so concurrent first calls decode only once, with later calls returning the
         * cached raster; only tile (0,0) exists.
         */
        public synchronized Raster getTile(int tx, int ty)
        {
            if(tx == 0 && ty == 0)
            {
                if (theTile == null)
                {
                    try
                    {
                        // The cache stream wraps m_stream at its current position, so the decode
                        // depends on the rewind done in the constructor.
                        MemoryCacheImageInputStream cstream =
                                new MemoryCacheImageInputStream(m_stream);
                        ImageReader jpegReader = getJPEG2000Decoder();
                        if(jpegReader == null)
                        {
                            throw new RuntimeImgException("Can't find jpeg2000 plugin",
                                    705);
                        }
                        // Seek-forward-only and ignore-metadata are both set, since only image 0's
                        // pixels are read.
                        jpegReader.setInput(cstream, true, true);
                        // Reads image 0 with default read parameters and keeps its raster as the
                        // only tile.
                        theTile = (WritableRaster)jpegReader.read(0, null).getData();
                    }
                    catch (IOException e)
                    {
                        // I/O failures become a RuntimeImgException because getTile cannot throw
                        // checked exceptions, while Errors below are logged and rethrown
                        // unchanged.
                        DebugPrinter.staticDebugPrint(e);
                        throw new RuntimeImgException("IO error  in jpeg 2000 decode",
                                705);
                    }
                    catch (Error e)
                    {
                        DebugPrinter.staticDebugPrint(e);
                        throw e;
                    }
                }
                return theTile;
            }
            else
            {
                throw new IllegalArgumentException("Illegal tile requested from a JP2 image.");
            }
        }

        private static final int[] defineBandOffsets(int nComps)
        {
            int[] bandOffsets = null;
            // Only 1 or 3 components are supported, and the constructor calls this before building
            // any model, so other counts fail here first.
            if(nComps == 1)
            {
                bandOffsets = new int[] {0};
            }
            else if(nComps == 3)
            {
                // reversed band order for three component images
                bandOffsets = new int[] {2,1,0};
            }
            else
            {
                throw new RuntimeImgException("Unsupported number of bands in JP2 image: " +
                        nComps,
                        705);
            }
            return bandOffsets;
        }
    }

    static class JP2ImageDecoder extends ImageDecoderImpl {

        public JP2ImageDecoder( InputStream input, ImageDecodeParam param) {
            super(input, param) ;
        }

        public JP2ImageDecoder( SeekableStream input, ImageDecodeParam param) {
            super(input, param) ;
        }

        public RenderedImage decodeAsRenderedImage(int page) throws IOException {

            // Only page 0 exists, and any other page throws.
            if (page != 0)
                throw new RuntimeImgException(560);

            // Each call parses the header again and returns a new image with its own tile cache.
            return new JP2Image(input);
        }
    }

    static class JP2ImageEncoder extends ImageEncoderImpl {

        public JP2ImageEncoder(OutputStream output, ImageEncodeParam param) {
            super(output, param) ;
        }

        /**
         * The steps run in a fixed order: plugin lookup, then the seekability check, then sample
         * conversion and the write, so a missing plugin is reported before a wrong stream type.
         */
        public void encode(RenderedImage image) throws IOException
        {
            ImageWriter writer = null;
            ImageWriteParam writeParam = null;
            try
            {
                writer = (ImageWriter)Class.forName(JPEG2000_WRITER).getConstructor(new Class[]
                { ImageWriterSpi.class }).
                newInstance(new Object[] { null });
                // Only a JP2EncodeParam is mapped onto the plugin's write param; otherwise
                // writeParam stays null and the writer uses its default settings.
                if(param != null && param instanceof JP2EncodeParam)
                {
                    JP2EncodeParam jp2param = (JP2EncodeParam)param;
                    Class cl = Class.forName(JPEG2000_WRITEPARAM);
                    Constructor constructor = cl.getConstructor(null);
                    Method setter = cl.getMethod("setLossless",new Class[] { boolean.class });
                    Method rateSetter = cl.getMethod("setEncodingRate",new Class[] { Double.TYPE });
                    writeParam = (ImageWriteParam)constructor.newInstance(null);
                    // isLossless is true only for the default rate Double.MAX_VALUE, and the rate
                    // is passed to the plugin either way.
                    setter.invoke(writeParam,new Object[] { new Boolean(jp2param.isLossless()) });
                    rateSetter.invoke(writeParam,new Object[] { new Double(jp2param.getEncodingRate()) });
                }
            }
            catch(Exception e)
            {
                // Any failure while loading or configuring the plugin classes, such as a missing
                // class or method, ends in the same RuntimeImgException.
                DebugPrinter.staticDebugPrint("can't find jpeg2000 codec via dynamic lookup");
                DebugPrinter.staticDebugPrint(e);
                throw new RuntimeImgException("Can't find jpeg2000 plugin " + JPEG2000_WRITER,
                    713);
            }
// adapt the seekable OutputStream to an ImageOutputStream
            if(!(output instanceof  SeekableOutputStream))
            {
                throw new RuntimeImgException("output stream not seekable", 2);
            }
            // the writer stores samples packed in ints as signed: they are drawn into bytes first
            if (image.getSampleModel().getDataType() == DataBuffer.TYPE_INT)
            {
                image = ImageIOCodec.drawInto(image, image.getColorModel().hasAlpha() ?
                    BufferedImage.TYPE_4BYTE_ABGR : BufferedImage.TYPE_3BYTE_BGR);
            }
            SOSToIOSAdapter ostream = new SOSToIOSAdapter((SeekableOutputStream)output);
            writer.setOutput(ostream);
            try
            {
                writer.write(null, new IIOImage(image,null,null), writeParam);
                // The flush happens only after a write that completes without throwing.
                ostream.flush();
            }
            catch(SecurityException e)
            {
                // Security failures are logged with a hint about the temporary directory and then
                // rethrown.
                DebugPrinter.staticDebugPrint("-- caught security exception make sure that " +
                        "your users have write permissions to the temporary directory " +
                        "(java.lang.System.getProperty(\"java.io.tmpdir\"))");
                DebugPrinter.staticDebugPrint(e);
                throw e;
            }
            catch(Error e)
            {
                DebugPrinter.staticDebugPrint("--caught error in JP2K encode");
                DebugPrinter.staticDebugPrint(e);
                throw e;
            }
        }
    }
}
