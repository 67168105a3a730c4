package oracle.ord.media.img;

import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecoder;
import com.sun.media.jai.codec.ImageEncodeParam;
import com.sun.media.jai.codec.ImageEncoder;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import oracle.ord.media.jai.codec.IPTCMetadata;
import oracle.ord.media.jai.codec.ImageMetadataHelper;
import oracle.ord.media.jai.codec.JPEGHeadCodec;
import oracle.ord.media.jai.codec.JPEGHeadEncodeParam;

/**
 * Image conversion at stream level: the source is decoded by the codec that recognises it and
 * written by the codec of the destination format. Only ImgException leaves this class.
 */
public class CvtCore
{
   private static DebugPrinter debugPrinter = new DebugPrinter(3);

   // same registration as MetaCore
   private static boolean clientSideInvoker = false;

   /**
    * Converts the image in inputStr into the format outFormat (a four-letter file format name)
    * and writes it to outputStr.
    */
   public static void Convert(SeekableStream inputStr,
                              OutputStream   outputStr,
                              String         inFormat,
                              String         outFormat) throws ImgException
   {
      try
      {
         encode(decode(inputStr, inFormat), outFormat, outputStr);
      }
      catch (Throwable t)
      {
         throw toImgException(t);
      }
   }

   /**
    * Converts the image for a small screen: it is scaled down to fit in width x height, keeping
    * its aspect ratio, and written in outFormat, or in preferredType where outFormat is null or
    * empty. getinfo has no effect.
    */
   public static void convertForWireless(SeekableStream inputStr,
                                         int            width,
                                         int            height,
                                         boolean        getinfo,
                                         String         outFormat,
                                         String         preferredType,
                                         OutputStream   outputStr) throws ImgException
   {
      try
      {
         if (width < 1 || height < 1)
            throw new ImgException(ImgException.ILLEGAL_DIMENSION);
         RenderedImage image = decode(inputStr, null);
         double scale = Math.min(1.0, Math.min((double) width / image.getWidth(),
                                               (double) height / image.getHeight()));
         if (scale < 1.0)
            image = scale(image, scale);
         if (outFormat == null || outFormat.length() == 0)
            outFormat = preferredType;
         encode(image, outFormat, outputStr);
      }
      catch (Throwable t)
      {
         throw toImgException(t);
      }
   }

   /**
    * Decodes page 0 of the source with the best codec that recognises it; inFormat, where it names
    * one of those codecs, picks it.
    */
   private static RenderedImage decode(SeekableStream inputStr, String inFormat)
      throws ImgException
   {
      if (Codecs.isLoaded() == false)
      {
         Codecs.registerCodecs(clientSideInvoker);
      }

      String[] decoderNames;
      try
      {
         decoderNames = ImgUtils.getDecoderNames(inputStr);
      }
      catch (IOException ioe)
      {
         throw new ImgException(ImgException.INPUT_READ_FAILURE, ioe);
      }
      if (decoderNames.length == 0)
      {
         throw new ImgException(ImgUtils.seekableStreamLength(inputStr) == 0
                                   ? ImgException.CVT_SRC_EMPTY
                                   : ImgException.UNSUPPORTED_SRC_FORMAT);
      }
      String decoderName = decoderNames[0];
      if (inFormat != null &&
          Arrays.asList(decoderNames).contains(Codecs.fileFormatToCodecName(inFormat)))
      {
         decoderName = Codecs.fileFormatToCodecName(inFormat);
      }
      debugPrinter.print("decoding with " + decoderName);

      ImageDecoder decoder = ImageCodec.createImageDecoder(decoderName, inputStr, null);
      try
      {
         RenderedImage image = decoder.decodeAsRenderedImage(0);
         // the pixels are read here, so that a damaged source fails as a read error
         image.getData();
         return image;
      }
      catch (IOException ioe)
      {
         throw new ImgException(ImgException.INPUT_READ_FAILURE2, ioe);
      }
      catch (RuntimeImgException rie)
      {
         throw rie;
      }
      catch (RuntimeException re)
      {
         throw new ImgException(ImgException.UNSUPPORTED_SRC_FORMAT2, re);
      }
   }

   /**
    * Writes the image with the codec of outFormat and flushes the stream.
    */
   private static void encode(RenderedImage image, String outFormat, OutputStream outputStr)
      throws ImgException
   {
      ImageCodec codec = outFormat == null ? null :
                         ImageCodec.getCodec(Codecs.fileFormatToCodecName(outFormat));
      if (codec == null)
      {
         throw new ImgException(ImgException.UNSUPPORTED_DEST_FORMAT);
      }
      ImageEncodeParam param = codec instanceof JPEGHeadCodec ? jpegEncodeParam(image) : null;
      ImageEncoder encoder = ImageCodec.createImageEncoder(codec.getFormatName(), outputStr, param);
      if (encoder == null)
      {
         throw new ImgException(ImgException.OUTPUT_NO_SUPPORT);
      }
      if (!codec.canEncodeImage(image, null))
      {
         throw new ImgException(ImgException.DEST_CONTENT_NO_SUPPORT);
      }
      try
      {
         encoder.encode(image);
         outputStr.flush();
      }
      catch (IOException ioe)
      {
         throw new ImgException(ImgException.DEST_ACCESS_FAILURE, ioe);
      }
   }

   /**
    * The density and IPTC data that a JPEG source's decoder put in the image's properties.
    */
   private static JPEGHeadEncodeParam jpegEncodeParam(RenderedImage image)
   {
      JPEGHeadEncodeParam param = new JPEGHeadEncodeParam();
      Object iptc = image.getProperty(ImageMetadataHelper.IPTC_KEY);
      if (iptc instanceof IPTCMetadata)
         param.setIPTC((IPTCMetadata) iptc);
      Object units = image.getProperty(ImageMetadataHelper.PIXEL_UNITS_KEY);
      if (units instanceof String)
      {
         param.setDensityUnit(
            units.equals(ImageMetadataHelper.PIXEL_UNITS_INCH) ? JPEGHeadEncodeParam.DENSITY_INCH :
            units.equals(ImageMetadataHelper.PIXEL_UNITS_CENTIMETER) ?
               JPEGHeadEncodeParam.DENSITY_CM : JPEGHeadEncodeParam.DENSITY_ABSTRACT);
         param.setDensity(((Integer) image.getProperty(ImageMetadataHelper.X_PPU_KEY)).intValue(),
                          ((Integer) image.getProperty(ImageMetadataHelper.Y_PPU_KEY)).intValue());
      }
      return param;
   }

   /**
    * Draws the image scaled, with bilinear interpolation, into an 8-bit gray, colour, or colour
    * and alpha image.
    */
   private static RenderedImage scale(RenderedImage image, double scale)
   {
      int w = Math.max(1, (int) Math.round(image.getWidth() * scale));
      int h = Math.max(1, (int) Math.round(image.getHeight() * scale));
      ColorModel cm = image.getColorModel();
      BufferedImage target = new BufferedImage(w, h,
         cm.hasAlpha() ? BufferedImage.TYPE_4BYTE_ABGR :
         cm.getNumColorComponents() == 1 ? BufferedImage.TYPE_BYTE_GRAY :
                                           BufferedImage.TYPE_3BYTE_BGR);
      Graphics2D g = target.createGraphics();
      g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                         RenderingHints.VALUE_INTERPOLATION_BILINEAR);
      g.drawRenderedImage(image, AffineTransform.getScaleInstance(
                                    (double) w / image.getWidth(), (double) h / image.getHeight()));
      g.dispose();
      return target;
   }

   private static ImgException toImgException(Throwable t)
   {
      DebugPrinter.staticPrint(1, t);
      if (t instanceof ImgException)
         return (ImgException) t;
      if (t instanceof RuntimeImgException)
         return ((RuntimeImgException) t).getImgException();
      if (t instanceof OutOfMemoryError)
         return new ImgException(ImgException.OUT_OF_MEMORY, t);
      return new ImgException(ImgException.UNHANDLED_EXCEPTION, t);
   }
}
