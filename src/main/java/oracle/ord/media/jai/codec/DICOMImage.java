/*
 * Decodes the pixel data of a DICOM image into a single-tile PlanarImage. A metadata reader
 * supplies rows, columns, bit depths, photometric interpretation and codec. setup turns these into
 * a sample model, a color model and a "compression" property. getTile then decodes the whole frame
 * once and caches it. Pixel bytes come from the shared seekable stream as raw little-endian
 * samples, RLE segments, JPEG or JPEG 2000 data, and gray values are then sign-adjusted or
 * rescaled.
 */
package oracle.ord.media.jai.codec;

import com.sun.image.codec.jpeg.ImageFormatException;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.Point;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.IndexColorModel;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.Method;

import javax.imageio.ImageReader;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.media.jai.PlanarImage;
import javax.media.jai.RasterFactory;

import oracle.ord.media.dicom.engine.DicomImageMetadataReader;
import oracle.ord.media.img.DebugPrinter;
import oracle.ord.media.img.RuntimeImgException;
import oracle.ord.media.io.SeekableInputStream;
import oracle.ord.media.jai.io.OracleSegmentedSeekableStream;
import oracle.ord.media.jai.io.SeekableInputStreamAdapter;

/**
 * The tile width and height are set equal to the image size, so the image always has exactly one
 * tile, at index (0,0).
 */
public class DICOMImage extends PlanarImage
{
  /**
   * Metadata source read both by setup and again at decode time; it stays unset when setup gets a
   * null reader.
   */
  private DicomImageMetadataReader m_dimr;

  /**
   * Holds the encoded pixel data. Every decoder seeks within it and puts the file pointer back
   * afterwards. It stays null when the image is built from a reader alone, and decoding then stops
   * at the null-stream check in doDecode.
   */
  private SeekableStream m_instr = null;

  /**
   * Upper end of the range that windowed 16-bit gray values are scaled into and clamped at.
   */
  private static final int MAX_USHORT_VAL = 65535;

  /**
   * Wraps the stream so the DICOM engine can read its metadata, then lays out the image from that
   * reader.
   */
  public DICOMImage(SeekableStream instr)
  {
    if (instr == null)
      throw new IllegalArgumentException("null seekable stream");

    // the metadata reader is created through the dicom engine by reflection
    DicomImageMetadataReader tmpr = null;
    // The engine factory is looked up and invoked reflectively as a static method taking one
    // SeekableInputStream argument.
    try {
      Class seekableInputStreamClass =
        Class.forName("oracle.ord.media.io.SeekableInputStream");

      Class c = Class.forName("oracle.ord.media.dicom.engine.DicomEngine");
      
      Method createImageMetadataReader = 
        c.getDeclaredMethod("createImageMetadataReader", 
                            new Class[] {seekableInputStreamClass}
                            );

      tmpr = (DicomImageMetadataReader)createImageMetadataReader.invoke
        (null, new SeekableInputStream[] {
          SeekableInputStreamAdapter.getSeekableInputStream(instr)
            });
    }
    catch (Exception e) {
      DebugPrinter.staticDebugPrint(e);
      // Any lookup, access or invocation failure, including an exception thrown inside the
      // factory, is logged and reported as this single error code.
      throw new RuntimeImgException("Error calling DicomEngine.getIMR", 
                                    599);
    }

    // The stream must be stored so that doDecode can seek to the pixel data later.
    this.m_instr = instr;
    setup(tmpr);
  }

  /**
   * Lays out the image from an existing reader. No stream is attached, so getTile fails with code
   * 599 instead of decoding.
   */
  public DICOMImage(DicomImageMetadataReader icm)
  {
    setup(icm);
  }

  private void setup(DicomImageMetadataReader imr)
  {
    // Starts from an empty layout: size -1 and no models. Any early return below therefore leaves
    // the image without sample and color models.
    tileWidth = width = tileHeight = height = -1;
    sampleModel = null;
    colorModel = null;

    if (imr == null)
      return;

    // Kept only for a non-null reader; doDecode and the post-processing helpers read every
    // attribute through it.
    this.m_dimr = imr;

    int num_tileRow = -1, num_tileCol = -1;
    ColorModel colorModel = null;
    SampleModel sampleModel = null;
    int bitsPerSample = -1;



    // Rows give the height and columns give the width, since one tile spans the whole image.
    num_tileRow      = imr.getRows();
    num_tileCol      = imr.getColumns();
    bitsPerSample    = imr.getBitsStored();
    int pixelInterp  = imr.getPhotometricInterpretation();
    int samplesPPixel= imr.getSamplesPerPixel();

    // The size is committed as soon as rows and columns are usable, before the remaining
    // attributes are checked.
    if (num_tileRow == -1 || num_tileRow == -2 ||
        num_tileCol == -1 || num_tileCol == -2)
    {
    }
    else
    {
      width = tileWidth  = num_tileCol;
      height = tileHeight = num_tileRow;
    }

    // A value of -1 or -2 from any of the five attributes ends setup after logging; the models
    // stay null.
    if (num_tileRow == -1 || num_tileRow == -2 ||
        num_tileCol == -1 || num_tileCol == -2 ||
        bitsPerSample == -1 || bitsPerSample == -2 ||
        pixelInterp == -1 || pixelInterp == -2 ||
        samplesPPixel == -1 || samplesPPixel == -2)
    {
      DebugPrinter.staticDebugPrint
        ("dcm: needed attribute invalid or not present -- ERROR");
      return;
    }

    // Zero or negative counts are rejected in the same way. For example, 0 rows gives no models
    // even though the sentinel check passed.
    if (bitsPerSample < 1 ||
        samplesPPixel < 1
        || num_tileRow < 1
        || num_tileCol < 1)
    {
      DebugPrinter.staticDebugPrint
        ("dcm: argument validation check failed -- ERROR");
      return;
    }

    // >8 == ushort 
    // <=8 == ubyte
    int dataType = (bitsPerSample <= 8 ?  DataBuffer.TYPE_BYTE :
                                          DataBuffer.TYPE_USHORT);

    // Picks the layout by photometric interpretation. The buffer type comes from bits stored: 8 or
    // fewer bits use bytes, so 12 bits gives TYPE_USHORT and 8 gives TYPE_BYTE.
    switch (pixelInterp)
    {
    // monochrome
    case 2:
    case 1: 
      /* fall thru */
    {
      if (samplesPPixel != 1)
      {
        DebugPrinter.staticDebugPrint
          ("dcm: samp/pixel not 1 in monochrome -- ERROR");
        return;
      }
      else if (bitsPerSample > 16)
      {
        DebugPrinter.staticDebugPrint
          ("dcm: bits/samp > 16 not supported in mono -- ERROR");
        return;
      }
      else if (bitsPerSample == 1)
      {
        // One-bit monochrome packs eight pixels per byte, so a 10-column row takes 2 bytes.
        sampleModel = new MultiPixelPackedSampleModel
          (DataBuffer.TYPE_BYTE, num_tileCol, 
           num_tileRow, bitsPerSample);
        // Two-entry map where pixel value 0 shows white and value 1 shows black.
        colorModel = new IndexColorModel(1, 2,
                                         new byte[]{(byte)0xff,(byte)0x0},
                                         new byte[]{(byte)0xff,(byte)0x0},
                                         new byte[]{(byte)0xff,(byte)0x0});
      }
      else
      {
        // Gray samples get a whole byte or a whole short per pixel. For example, 12 bits stored
        // gives a 16-bit component.
        int bitPerBand = (bitsPerSample > 8 ? 16 : 8);
        sampleModel =  new PixelInterleavedSampleModel
          (dataType, num_tileCol, num_tileRow, 1, num_tileCol,
           new int[]{0});
        colorModel = new ComponentColorModel
          (ColorSpace.getInstance(ColorSpace.CS_GRAY),
           new int[]{bitPerBand},
           false, true, Transparency.TRANSLUCENT,
           dataType);
      }
      break;
    }
    // palette color
    case 3:
    {
      if (samplesPPixel != 1)
      {
        DebugPrinter.staticDebugPrint
          ("dcm: invalid samplesPerPixel in lut dicom -- ERROR");
        return;
      }
      else
      {
        sampleModel =  
          new PixelInterleavedSampleModel
          (dataType, num_tileCol, num_tileRow, 3, num_tileCol*3,
           new int[]{0,1,2});


        /* the dicom palette is not available here, so a fixed
           placeholder IndexColorModel is used */
        colorModel = new IndexColorModel(bitsPerSample, 1, // 1 band
                                         new byte[]{0},
                                         new byte[]{10},
                                         new byte[]{20});

      }
      break;
    }
    // rgb and ybr variants
    case 4:
    case 5:
    case 8:
    case 10:
    case 11:
    case 12:
    {
      if (samplesPPixel != 3)
      {
        DebugPrinter.staticDebugPrint
          ("dcm: invalid samplesPerPixel in rgb -- ERROR");
        return;
      }
      else
      {
        // samples are interleaved, unless uncompressed data stores them plane by plane
        int plane = num_tileCol*num_tileRow;
        // Planar storage uses one band offset per color plane. For a 4x2 image the plane is 8, so
        // red is at 0..7, green at 8..15 and blue at 16..23. Compressed data is always laid out as
        // interleaved.
        sampleModel =  
          (imr.getPlanarConfiguration() == 1001 && isUncompressed(imr.getCompressionCodec())) ?
          new ComponentSampleModel
          (dataType, num_tileCol, num_tileRow, 1, num_tileCol, new int[]{0,plane,2*plane}) :
          new PixelInterleavedSampleModel
          (dataType, num_tileCol, num_tileRow, 3, num_tileCol*3,
           new int[]{0,1,2});
        int[] bitnums = new int[3];
        for (int i=0; i<bitnums.length; i++)
          bitnums[i] = bitsPerSample;

        // Each of the three components is sized by bits stored. For example, 8 bits gives {8,8,8}
        // over sRGB.
        colorModel =  new ComponentColorModel
          (ColorSpace.getInstance(ColorSpace.CS_sRGB),
           bitnums, false, true, Transparency.TRANSLUCENT,
           dataType);
      }
      break;
    }
    // four sample variants
    case 6:
    case 7:
    {
      if (samplesPPixel != 4)
      { 
        DebugPrinter.staticDebugPrint
          ("dcm: invalid samplesPerPixel in rgba -- ERROR");
        return;
      }
      else
      {
        sampleModel =  
          new PixelInterleavedSampleModel
          (dataType, num_tileCol, num_tileRow, 4, num_tileCol*4,
           new int[]{0,1,2,3});
        int[] bitnums = new int[4];
        for (int i=0; i<bitnums.length; i++)
          bitnums[i] = bitsPerSample;

        // Four components with the last one treated as alpha; the alpha is not premultiplied.
        colorModel =  new ComponentColorModel
          (ColorSpace.getInstance(ColorSpace.CS_LINEAR_RGB),
           bitnums, true, true, Transparency.TRANSLUCENT,
           dataType);
      }

      break;
    }

    default:
    {
      // Interpretations outside the listed cases give no models.
      DebugPrinter.staticDebugPrint
        ("dcm: unknown pixel interp -- ERROR");
      return;
    }
    }
    // The locals shadow the fields, and the fields are set only here, so every earlier return
    // leaves sampleModel and colorModel null.
    this.sampleModel = sampleModel;
    this.colorModel  = colorModel;
    width = tileWidth;
    height = tileHeight;
    // Sets a label for the codec. For example, 3000 gives "NONE", 3200 gives "RLE", 3007 gives
    // "JPEG2000", and any unlisted code gives "UNKNOWN".
    int codec = m_dimr.getCompressionCodec();
    setProperty("compression",
                (isUncompressed(codec) ? "NONE" :
                 isRLECompressed(codec) ? "RLE" :
                 isJPEGCompressed(codec) ? "JPEG" :
                 codec == 3100 ? "MPEG2_MM" :
                 isJPEG2000Compressed(codec) ? "JPEG2000" :
                 codec == 3999 ? "OTHER" :
                 "UNKNOWN"));
  }

  /**
   * Only tile (0,0) exists. Decode I/O errors are logged and rethrown unchecked with code 2.
   */
  public Raster getTile(int tileX, int tileY)
  {
    if (tileX != 0 || tileY != 0)
      throw new IllegalArgumentException
        ("Illegal tile requested from a DICOMImage.");

    Raster r = null;
    try {
      r = doDecode(tileX, tileY);
    }
    catch (IOException e) {
      DebugPrinter.staticDebugPrint(e);
      throw new RuntimeImgException
        ("Error decoding DICOM Image data.",
         2);
    }
    return r;
  }

  /**
   * Caches the decoded raster, so the stream is read once and later calls return the same raster.
   */
  Raster theTile00 = null;
  private Raster doDecode(int tile_x, int tile_y)
    throws IOException
  {
    if (theTile00 != null)
      return theTile00;

    DataBuffer db = null;
    Raster ras = null;

    // These checks are stricter than setup: only monochrome (2) and RGB (4) are decoded, with 8 to
    // 16 bits stored in 8 or 16 allocated bits. Every rejection uses code 705, except the
    // null-stream case.
    int bps_i = m_dimr.getBitsStored();
    int bpa_i = m_dimr.getBitsAllocated();
    int pi_i  = m_dimr.getPhotometricInterpretation();
    int spp_i = m_dimr.getSamplesPerPixel();
    int xfer_i= m_dimr.getCompressionCodec();

    // only monochrome (2) and rgb (4) pixel data can be decoded
    if (pi_i != 2 && pi_i != 4)
    {
      throw new RuntimeImgException
        ("Dicom: unsupp pixel interpretation: "+pi_i,
         705);
    }
    else if (pi_i == 2 && spp_i != 1)
    {
      throw new RuntimeImgException
        ("Dicom: unsupp grayscale pixels/sample ("+spp_i+
         ") -- only 1 supported",
         705);
    }
    else if (pi_i == 4 && spp_i != 3)
    {
      throw new RuntimeImgException
        ("Dicom: unsupp rgb pixels/sample ("+spp_i+
         ") -- only 3 supported",
         705);
    }
    else if (bpa_i < bps_i)
    {
      throw new RuntimeImgException
        ("Dicom: fewer bits allocated ("+bpa_i+
         ") than stored ("+bps_i+")",
         705);
    }
    else if (bps_i < 8 || bps_i > 16)
    {
      throw new RuntimeImgException
        ("Dicom: unsupported bit depth ["+bps_i+
         "](8 to 16 bit gray required)",
         705);
    }
    else if (bpa_i != 8 && bpa_i != 16)
    {
      throw new RuntimeImgException
        ("Dicom: unsupported bits allocated ["+bpa_i+
         "](8 to 16 bits-byte aligned)",
         705);
    }
    else if (!isJPEGCompressed(xfer_i) && !isJPEG2000Compressed(xfer_i) &&
             !isRLECompressed(xfer_i) && !isUncompressed(xfer_i))
    {
      throw new RuntimeImgException
        ("Dicom: unsupported compression codec -- "+xfer_i+
         " (jpeg, jpeg2000, rle, uncompressed are supported)",
         705);
    }
    else if (m_instr == null)
    {
      throw new RuntimeImgException
        ("Dicom: null input stream!", 
         599);
    }
    else
    {
      // The caller's stream position is saved, because decoding moves the pointer to the pixel
      // data and beyond.
      long fp = m_instr.getFilePointer();
      long point_pd = m_dimr.getPixelData();
      
      // Seeks to the pixel data offset. The uncompressed path reads from here; the compressed
      // paths read through fragment streams built from the reader's offsets.
      m_instr.seek(point_pd);

      if (isJPEGCompressed(xfer_i))
        db = getJPEGBytes();
      else if (isJPEG2000Compressed(xfer_i))
        db = getJPEG2000Bytes();
      else
        db = getBytes();

      // Restores the position saved above. An exception thrown by a decoder skips this restore.
      m_instr.seek(fp);

      // The buffer must match the sample model built by setup, which gives its size and type.
      ras = RasterFactory.createWritableRaster
        (sampleModel, db, new Point(0,0));
      theTile00 = ras;

      return ras;
    }
  }

  /**
   * Decodes JPEG pixel data by reading the compressed fragments as one continuous stream.
   */
  private final DataBuffer getJPEGBytes() throws IOException
  {
    try {
      long fp = m_instr.getFilePointer();
      // The fragment offset/length pairs from the reader are joined into one virtual stream over
      // m_instr.
      JPEGHeadImage jchi = 
        new JPEGHeadImage
          (getSegmentedStream(m_dimr.getCompressedImage(), m_instr));
      DataBuffer b = jchi.getTile(0,0).getDataBuffer();
      // Puts the base stream back where it was, so doDecode's own restore sees the expected
      // position.
      m_instr.seek(fp);      
      return b;
    }
    catch (ImageFormatException e) {
      DebugPrinter.staticDebugPrint(e);
      // Format and runtime failures from the JPEG decoder are both reported with code 705, with
      // the decoder's message attached.
      throw new RuntimeImgException
        ("Dicom: unsupported jpeg format -- "+
         e.getMessage(), 705);
    }
    catch (RuntimeException e) {
      DebugPrinter.staticDebugPrint(e);
      throw new RuntimeImgException
        ("Dicom: error in  jpeg decoding: "+
         e.getMessage(), 705);
    }
  }

  /**
   * Decodes JPEG 2000 data with an Image I/O plugin over the fragment stream, then applies the
   * same gray post-processing as uncompressed data.
   */
  private final DataBuffer getJPEG2000Bytes() throws IOException
  {
    try {
        long fp = m_instr.getFilePointer();
        SeekableStream tmpinstr = getSegmentedStream(m_dimr.getCompressedImage(), m_instr);
        // Image I/O readers need an ImageInputStream, so the fragment stream is buffered in
        // memory.
        MemoryCacheImageInputStream stream = new MemoryCacheImageInputStream(tmpinstr);
        ImageReader jp2Reader = JP2Codec.getJPEG2000Decoder();
        // A missing plugin is reported with code 705 rather than as a null dereference.
        if (jp2Reader == null)
            throw new RuntimeImgException("Dicom: Can't find jpeg2000 plugin",
                      705);
      
        // Seek-forward-only and ignore-metadata are both true, and only image 0 is read.
        jp2Reader.setInput(stream, true, true);
        BufferedImage img = jp2Reader.read(0, null);
        DataBuffer b = img.getData().getDataBuffer();
        // postProcess accepts only byte and ushort buffers, so a signed short result is rewrapped
        // as an unsigned buffer of the same size.
        if (b.getDataType() == DataBuffer.TYPE_SHORT)
        {
            DataBufferShort dbs = (DataBufferShort)b;
            b = new DataBufferUShort(dbs.getBankData(), dbs.getSize());
        }
        postProcess(b);
        m_instr.seek(fp);      
        return b;
    }
    catch (IOException e) {
      // I/O errors from the plugin are rewrapped with code 705; runtime exceptions and errors are
      // logged and rethrown unchanged.
      DebugPrinter.staticDebugPrint(e);
      throw new RuntimeImgException("Dicom IO error in jpeg 2000 decode",
                      705);
    }
    catch (RuntimeException e) {
      DebugPrinter.staticDebugPrint(e);
      DebugPrinter.staticDebugPrint(e);
      throw e;
    }
    catch (Error e) {
            DebugPrinter.staticDebugPrint(e);
      throw e;    
    }
  }

  /**
   * The buffer is sized by sampleModel. 9..16 bits stored must land in a ushort buffer and exactly
   * 8 bits in a byte buffer; 8 bits stored in 16 allocated are read as 16-bit samples, whose low
   * bytes fill it. Codec 3000 is copied raw and 3200 is RLE-decoded; every other codec is rejected
   * with code 2.
   */
  private final DataBuffer getBytes() throws IOException
  {
    DataBuffer b = null;
    int bps_i = m_dimr.getBitsStored();
    int bpa_i = m_dimr.getBitsAllocated();
    int xfer_i= m_dimr.getCompressionCodec();

    // The buffer comes from the sample model, so its type was fixed by setup's dataType choice.
    b = sampleModel.createDataBuffer();
    byte byteData[] = null;
    short shortData[] = null;

    // get the buffers out
    if (m_instr == null)
      throw new RuntimeImgException("Null input stream in DICOMImage", 
                                  2);
    else if (bps_i <= 16 && bps_i > 8)
    {
      if (b.getDataType() != DataBuffer.TYPE_USHORT)
        throw new RuntimeImgException
          ("dicom: 8-16 bit data requires ushort buffer", 
           2);
      shortData = ((DataBufferUShort)b).getData();
    }
    else if (bps_i == 8)
    {
      if (b.getDataType() != DataBuffer.TYPE_BYTE)
        throw new RuntimeImgException
          ("dicom: 8 data requires byte buffer", 
           2);
      byteData = ((DataBufferByte)b).getData();
      // With 16 allocated bits, each sample is first read into a temporary short array of the same
      // length; the low bytes are copied back after decoding.
      if (bpa_i == 16)
        shortData = new short[byteData.length];
    }
    else 
    {
      throw new RuntimeImgException
        ("dicom: unknown bits/sample: "+bps_i, 
         2);
    }

    // Only uncompressed and RLE data reach this method, because doDecode routes JPEG and JPEG 2000
    // elsewhere.
    switch (xfer_i)
    {
    // uncompressed
    case 3000:
    {
      if (shortData != null)
        copy16BitUncompressed(m_instr, shortData);
      else if (bps_i == 8)
        copy8BitUncompressed(m_instr, byteData);
      else
        throw new RuntimeException
          ("internal uncompressed error -- unknown bits/pixel: "+bps_i);
      break;
    }
    // rle
    case 3200:
    {
      if (shortData != null)
        decode16BitRLE(shortData);
      else if (bps_i == 8)
        decode8BitRLE(byteData);
      else
        throw new RuntimeException
          ("internal rle error -- unknown bits/pixel: "+bps_i);
      break;
    }
    default:
    {
      throw new RuntimeImgException
        ("dicom: unhandleable compression type: "+xfer_i, 
         2);
    }
    }
    // The byte and short arrays are both present only in the 8-in-16 case. Each sample keeps its
    // low byte; for example, 0x01C8 becomes 0xC8.
    if (byteData != null && shortData != null)
      for (int i=0; i<byteData.length; i++)
        byteData[i] = (byte)shortData[i];

    // Sign or window adjustment runs in place on the buffer that becomes the raster.
    postProcess(b);
    return b;
  }

  /**
   * Adjusts decoded samples in place according to photometric interpretation and bits stored.
   */
  private final void postProcess(DataBuffer b) throws IOException
  {
    int bps_i = m_dimr.getBitsStored();
    int pi_i  = m_dimr.getPhotometricInterpretation();

    byte byteData[] = null;
    short shortData[] = null;

    // Takes the backing array that matches the buffer type; any other type fails with code 2.
    switch (b.getDataType())
    {
    case DataBuffer.TYPE_BYTE:
    {
      byteData = ((DataBufferByte)b).getData();
      break;
    }
    case DataBuffer.TYPE_USHORT:
    {
      shortData = ((DataBufferUShort)b).getData();
      break;
    }
    default:
    {
      throw new RuntimeImgException("dicom: unknown databuffer type", 
                                    2);
    }
    }

    // Monochrome samples of 9 to 16 bits are masked or sign-extended and then windowed. Eight-bit
    // samples only get a sign shift.
    switch (pi_i)
    {
    // monochrome
    case 2:
    {
      if (bps_i <= 16 && bps_i > 8)
      {
        interpret16BitGray(m_dimr, shortData);
        mapAndBracket16BitGray(m_dimr, shortData);
      }
      else if (bps_i == 8)
        signShift8Bit(m_dimr, byteData);
      else
        throw new RuntimeImgException
          ("dicom: mono unknown bits/sample: "+bps_i, 
           2);
      break;
    }
    // rgb
    case 4:
    {
      // Sixteen-bit RGB samples are left as decoded, and 8-bit RGB bytes get the same sign shift
      // as gray.
      if (bps_i <= 16 && bps_i > 8)
      {
      }
      else if (bps_i == 8)
        signShift8Bit(m_dimr, byteData);
      break;
    }
    default:
    {
      throw new RuntimeImgException
        ("dicom: unhandled pixel interpretation: "+pi_i, 
         2);
    }
    }
  }


  /* ************************************************************* */
  /*                  Pixel  post processing funcs                 */
  /* ************************************************************* */

  private static final void copy8BitUncompressed(SeekableStream instr, 
                                                 byte[] data)
    throws IOException
  {
    // Fills the whole array from the current position. It depends on doDecode having already
    // seeked to the pixel data.
    instr.readFully(data);
  }

  /**
   * For signed pixel data, each byte is offset by 128, so -1 (0xFF) becomes 127 and 0 becomes 128
   * (0x80). Unsigned data is left as is.
   */
  private static final void signShift8Bit(DicomImageMetadataReader dimr, 
                                           byte[] bdata)
  {
    // 2001 == signed pixel representation
    boolean needsSignAdjustment = (dimr.getPixelRepresentation() ==
                           2001);
    if (needsSignAdjustment)
    {
      for (int i=0; i<bdata.length; i++)
      {
        bdata[i] = (byte)(bdata[i] > 127 ?
                          (bdata[i] - 255 + 128) :
                          (bdata[i] + 128));
      }
    }     
  }

  /**
   * Reads one little-endian 16-bit sample per array element and throws EOFException if the data
   * ends early.
   */
  private static final void copy16BitUncompressed(SeekableStream instr, 
                                                  short[] sdata)
    throws IOException
  {
    int n_elements = sdata.length;
    for (int i=0; i<n_elements; i++)
    {
      // lo before hi!
      int ch0 = instr.read();
      int ch1 = instr.read();
      if (ch0 < 0 || ch1 < 0)
        throw new EOFException("EOF reached in copy16BitUncompressed");

      // The first byte is the low byte. For example, bytes 0x34 then 0x12 give 0x1234.
      sdata[i] = (short)((ch0 & 0xff) | (((ch1 & 0xff) << 8)));
    }
  }

  /**
   * When the high bit is bitsStored-1, only the low bitsStored bits are kept. Example: 12 bits
   * gives mask 0x0FFF, so 0xF123 becomes 0x0123; a signed sample takes the sign of its high bit
   * instead, so 0xFC18 stays -1000. The 16/15 case is left unchanged, and every other packing is
   * rejected with code 2.
   */
  private static final void interpret16BitGray(DicomImageMetadataReader dimr, 
                                               short[] sdata)
    throws IOException
  {
    int highbit = dimr.getHighBit();
    int bitsStored = dimr.getBitsStored();
    dimr.getBitsAllocated();

    int n_elements = sdata.length;
    if ((highbit == 15) && (bitsStored == 16))
    {
    }
    else if ((highbit == (bitsStored-1)))
    {
      int mask = (1 << bitsStored) -1;
      int shift = 16 - bitsStored;
      boolean isSigned = (dimr.getPixelRepresentation() == 2001);
      for (int i=0; i<n_elements; i++)
      {
        sdata[i] = (short)(isSigned ? (sdata[i] << shift) >> shift : sdata[i] & mask);
      }
    }
    else
    {
      throw new RuntimeImgException("dicom: unhandled grayscale packing.", 
                                  2);
    }     
  }

  /**
   * Maps stored values through slope and intercept, then scales a window of the result onto
   * 0..65535 and clamps.
   */
  private static final void mapAndBracket16BitGray(DicomImageMetadataReader dimr,
                                                   short[] sdata)
  {
    boolean isSigned = (dimr.getPixelRepresentation() == 
                        2001);

    double mapSlope, mapIntercept;
    // Without a stored mapping, the identity (slope 1, intercept 0) is used.
    if (dimr.mapStoredValues())
    {
      mapSlope = dimr.getStoredValueMappingSlope();
      mapIntercept = dimr.getStoredValueMappingIntercept();
    }
    else
    {
      mapSlope = 1.0;
      mapIntercept = 0.0;
    }

    double windowWidth= -1;
    double windowCenter = -1;
    boolean autoBracketingPixels= false;

    // A window is taken from the reader only when bracketing is requested and its width is
    // positive. Otherwise the window is derived from the data.
    if (dimr.bracketPixelValues())
    {
      windowWidth = dimr.getWindowWidth();
      windowCenter= dimr.getWindowCenter();
      if (windowWidth > 0)
      {
        autoBracketingPixels = true;
      }
    }

    int n_elements = sdata.length;
    // The auto window spans the mapped minimum to maximum. For example, min 100 and max 1100 give
    // center 50+550 = 600 and width 1000.
    if (autoBracketingPixels == false)
    {
      int min = 65536;
      int max = -65536;
      for (int i=0; i<n_elements; i++)
      {
        int masked = (isSigned ? (int)sdata[i] : (int)(sdata[i] & 0xffff));
        int mappedVal = (int)(masked * mapSlope + mapIntercept);
        if (mappedVal < min)
          min = mappedVal;
        if (mappedVal > max)
          max = mappedVal;
      }
      windowCenter = ((max/2) + (min/2));
      windowWidth = max - min;
    }

    // A flat image, where min equals max, gives width 0 and fails here with code 2.
    if (windowWidth <= 0)
      throw new RuntimeImgException
        ("illegal bracket window width:"+windowWidth, 
         2);

    // Folds the mapping and window into one linear step. Continuing the example, s = 65.535 and t
    // = 65.535*(0-100) = -6553.5, so 100 maps to 0 and 1100 maps to 65535.
    double s = ((double)(MAX_USHORT_VAL-0)/windowWidth) * mapSlope;
    double t = ((double)(MAX_USHORT_VAL-0)/windowWidth) * 
               (mapIntercept - (windowCenter-(windowWidth/2.0)));

    for (int i=0; i<n_elements; i++)
    {
      int masked = (isSigned ? (int)sdata[i] : (int)(sdata[i] & 0xffff));
      int mappedVal = (int)((s*masked)+t);

      // Values outside the window clamp to 0 or 65535.
      if (mappedVal < 0)
        mappedVal = 0;
      else if (mappedVal >= MAX_USHORT_VAL)
        mappedVal = MAX_USHORT_VAL;

      sdata[i] = (short)mappedVal;
    }
  }


  /* ************************************************************* */
  /*                        RLE Decoding                           */
  /* ************************************************************* */

  /* rle 8bit */
  private final void decode8BitRLE(byte[] bdata)
    throws IOException
  {
    // Handles 1 to 3 byte segments, one per interleaved component.
    decodeRLE(bdata, null);
  }

  /* rle 16bit -- MSB segment is first */
  private final void decode16BitRLE(short[] sdata)
    throws IOException
  {
    // Requires exactly two segments: high bytes first, then low bytes.
    decodeRLE(null, sdata);
  }

  /**
   * The RLE header is 16 little-endian unsigned 32-bit words: the segment count, then 15 segment
   * offsets.
   */
  private static final int RLE_MAX_SEGMENTS = 15;
  // header entries: the segment count plus 15 segment offsets
  private static final int RLE_HEADER_SIZE = 
    (RLE_MAX_SEGMENTS+1);
  /**
   * The index of the segment count in the header; segment offsets start at the next index.
   */
  private static final int RLE_SEGMENT_COUNT_OFFSET = 0;
  private static final int RLE_SEGMENT_START_OFFSET = 
    RLE_SEGMENT_COUNT_OFFSET+1;

  /**
   * Reads the RLE header from the fragment stream, then expands each segment into the output array
   * in turn.
   */
  private final void decodeRLE(byte[] bdata, short[] sdata)
    throws IOException
  {
    long fp = m_instr.getFilePointer();
    SeekableStream tmpinstr = getSegmentedStream(m_dimr.getCompressedImage(), 
      m_instr);

    // Reads all 16 header words, which moves the stream past the 64-byte header.
    long[] segOffsets = new long[RLE_SEGMENT_START_OFFSET+RLE_MAX_SEGMENTS];
    for (int i=0; i<segOffsets.length; i++)
      segOffsets[i] = tmpinstr.readUnsignedIntLE();
    
    long num_segments = segOffsets[RLE_SEGMENT_COUNT_OFFSET];
    int num_segs = (int)num_segments;
    // More than 3 segments or fewer than 1 are rejected, and 16-bit output must have exactly 2.
    if (num_segments > 3 || num_segments < 1)
      throw new RuntimeImgException
        ("dicom: invalid # RLE segments(max of 3):"+num_segments, 
         2);
    else if (sdata != null && num_segs !=2)
      throw new RuntimeImgException
        ("dicom: 2 segment RLE images -> sdata, not: "+num_segs, 
         2);
    
    // For byte output, each segment fills one component of every pixel. For example, 3 segments
    // over a 300-byte buffer give 100 samples each.
    int num_samples =   (sdata != null ? sdata.length : 
                         (bdata.length/num_segs));

    // go thru each segment -- 
    // segments are not i/leaved -- s0 data s1data s2data
    // not: s0 s1 s2, s0 s1 s2, s0 s1 s2


    for (int cur_seg=0; cur_seg<num_segs; cur_seg++)
    {
      // Each segment is read from its own offset in the fragment stream.
      tmpinstr.seek(segOffsets[RLE_SEGMENT_START_OFFSET+cur_seg]);
      // decode one segment

      byte val;
      int n;
      for (int cur_sample=0; cur_sample<num_samples;)
      {
        // A header of 0..127 copies the next n+1 bytes literally, and -1..-127 repeats the next
        // byte 1-n times.
        byte b = tmpinstr.readByte();
        // b is reused below as a flag: 1 == literal run, 0 == replicated run
        if (b >= 0 && b<=127)
        {
          // copy the next n+1 bytes literally
          val = 0;
          n = b+1;
          b = 1;
        }
        else if (b <= -1 && b >= -127)
        {
          // copy the next byte -b+1 times
          n = -1*b+1;
          val = tmpinstr.readByte();
          b = 0;
        }
        else
        {
          // A header of -128 reads nothing further and produces no samples.
          val = 0;
          n = 0;
          b = 1;
        }
        // a run never extends past the end of the sample buffer
        if (n > num_samples - cur_sample)
          n = num_samples - cur_sample;
        // For short output, segment 0 sets the high byte and segment 1 ORs in the low byte. For
        // example, 0x12 then 0x34 give 0x1234.
        if (sdata != null)
        {
          //2byte-hi
          if (b != 0)
          {
            if (cur_seg == 0)
            {
              for (int i=0; i<n; i++)
              {
                val = tmpinstr.readByte();
                sdata[cur_sample++] = 
                  (short)((val & 0xff) << 8);
              }
            }
            else
            {
              for (int i=0; i<n; i++)
              {
                val = tmpinstr.readByte();
                sdata[cur_sample++] |= (val & 0xff);
              }
            }
          }
          else
          {
            if (cur_seg == 0)
            {
              for (int i=0; i<n; i++)
              {
                sdata[cur_sample++] = (short)((val & 0xff) << 8);
              }
            }
            else
            {
              for (int i=0; i<n; i++)
              {
                sdata[cur_sample++] |= (val & 0xff);
              }
            }
          }
        }
        else
        {
          //1byte
          int tmpidx = (cur_sample*num_segs) + cur_seg;
          // Byte samples are interleaved by component. With 3 segments, sample 2 of segment 1 goes
          // to index 2*3+1 = 7, and each following sample moves 3 bytes on.
          if (b != 0)
          {
            for (int i=0; i<n; i++)
            {
              bdata[tmpidx] = tmpinstr.readByte();
              tmpidx += num_segs;
            }
          }
          else
          {
            for (int i=0; i<n; i++)
            {
              bdata[tmpidx] = val;
              tmpidx += num_segs;
            }
          }
          // Literal bytes were consumed in the loops above, so only the sample position still
          // needs to advance.
          cur_sample += n;
        }
      }
    }
    // Restores the base stream position saved on entry.
    m_instr.seek(fp);
  }

  /**
   * Codes 3001 to 3006 are all treated as JPEG.
   */
  private static final boolean isJPEGCompressed(int xfer)
  {
    return  (
      xfer == 3001 ||
      xfer == 3002 ||
      xfer == 3003 ||
      xfer == 3004 ||
      xfer == 3005 ||
      xfer == 3006
    );
  }

  /**
   * Codes 3007 and 3008 are treated as JPEG 2000.
   */
  private static final boolean isJPEG2000Compressed(int xfer)
  {
    return  (
      xfer == 3007 ||
      xfer == 3008
    );
  }

  private static final boolean isUncompressed(int xfer)
  {
    return xfer == 3000;
  }

  private static final boolean isRLECompressed(int xfer)
  {
    return xfer == 3200;
  }

  /**
   * Builds a stream that reads the fragments listed in data one after another, as if they were
   * contiguous in baseStream.
   */
  private static final SeekableStream 
    getSegmentedStream(long[] data, SeekableStream baseStream)
      throws IOException
  {
    if (data == null)
      throw new RuntimeImgException
        ("Dicom: compressed data array is null", 
         2);
    else if ((data.length & 0x1) == 1)
      throw new RuntimeImgException
        ("Dicom: non-even number of elements in "+
         "the offset/length array for compressed "+
         "data decode", 
         2);

    // The array holds offset/length pairs. For example, {100,50,400,20} gives offsets {100,400}
    // and lengths {50,20}.
    int base = data.length/2;
    long  srcOffsets[] = new long[base];
    int  lengths[] = new int[base];

    for (int offset = 0; offset < base; offset++) 
    {
      srcOffsets[offset] = data[offset*2];
      // lengths must fit in an int
      long len = data[offset*2+1];
      // Each length must fit in an int and be non-negative, or the decode fails with code 2.
      if (len > Integer.MAX_VALUE || len < 0)
        throw new RuntimeImgException
          ("Dicom: bad length "+len+" in compressed data", 
           2);

      lengths[offset] = (int)len;
    }
    return
      new OracleSegmentedSeekableStream(baseStream, 
                                        srcOffsets, 
                                        lengths);
  }
}
