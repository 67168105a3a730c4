package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageEncoderImpl;

import java.awt.image.ColorModel;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Writes a JPEG through the JDK's ImageIO JPEG writer, with the quality, the JFIF density and the
 * IPTC data (as a Photoshop APP13 marker) of a JPEGHeadEncodeParam; without one, the param's
 * defaults. An image with alpha or with samples over 8 bits is drawn into an 8-bit one first.
 */
public class JPEGHeadImageEncoder extends ImageEncoderImpl
{
  private static final String NATIVE_FORMAT = "javax_imageio_jpeg_image_1.0";

  public JPEGHeadImageEncoder(OutputStream output, JPEGHeadEncodeParam param)
  {
    super(output, param);
  }

  public void encode(RenderedImage im) throws IOException
  {
    JPEGHeadEncodeParam jparam =
      param == null ? new JPEGHeadEncodeParam() : (JPEGHeadEncodeParam)param;
    // the JPEG writer takes 8-bit gray or colour without alpha; other images are drawn into one
    ColorModel cm = im.getColorModel();
    if (cm.hasAlpha() || cm.getComponentSize(0) > 8)
      im = ImageIOCodec.drawIntoEightBits(im);
    ImageWriter writer = (ImageWriter)ImageIO.getImageWritersByFormatName("jpeg").next();
    ImageWriteParam writeParam = writer.getDefaultWriteParam();
    if (jparam.isQualitySet())
    {
      writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
      writeParam.setCompressionQuality(jparam.getQuality());
    }

    IIOMetadata metadata = writer.getDefaultImageMetadata(
      ImageTypeSpecifier.createFromRenderedImage(im), writeParam);
    IIOMetadataNode root = (IIOMetadataNode)metadata.getAsTree(NATIVE_FORMAT);
    NodeList jfif = root.getElementsByTagName("app0JFIF");
    if (jfif.getLength() > 0)
    {
      IIOMetadataNode node = (IIOMetadataNode)jfif.item(0);
      node.setAttribute("resUnits", String.valueOf(jparam.getDensityUnit()));
      node.setAttribute("Xdensity", String.valueOf(jparam.getXDensity()));
      node.setAttribute("Ydensity", String.valueOf(jparam.getYDensity()));
    }
    byte[] iptc = jparam.getIPTC() == null ? null : jparam.getIPTC().getData();
    // null when the data is too long for a marker
    byte[] app13 = iptc == null ? null : IPTCMetadata.createApp13Marker(iptc);
    if (app13 != null)
    {
      IIOMetadataNode marker = new IIOMetadataNode("unknown");
      marker.setAttribute("MarkerTag", String.valueOf(JPEGHeader.M_APP13));
      marker.setUserObject(app13);
      Node sequence = root.getElementsByTagName("markerSequence").item(0);
      sequence.insertBefore(marker, sequence.getFirstChild());
    }
    metadata.setFromTree(NATIVE_FORMAT, root);

    MemoryCacheImageOutputStream ios = new MemoryCacheImageOutputStream(output);
    try
    {
      writer.setOutput(ios);
      writer.write(null, new IIOImage(im, null, metadata), writeParam);
      ios.close();
    }
    finally
    {
      writer.dispose();
    }
    output.flush();
  }
}
