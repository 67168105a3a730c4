package oracle.ord.media.metadata;

import oracle.ord.media.img.RuntimeImgException;
import oracle.ord.media.metadata.img.MetaEXIF;
import oracle.ord.media.metadata.img.MetaIPTC;
import oracle.ord.media.metadata.img.MetaXMP;

import org.w3c.dom.Document;

/**
 * Hands out a new MetaHandler for one metadata type. Handlers keep the state of the call they
 * serve, so each call gets its own.
 */
public class MetaHandlerFactory
{
  /**
   * A handler that reads metadata of metaType (IPTC, EXIF or XMP) found in an image of
   * imageFormat (Utils.*_FORMAT).
   */
  public static MetaHandler createMetaHandler(int metaType, int imageFormat)
  {
    switch (metaType)
    {
      case MetaHandler.IPTC_METADATA:
        return new MetaIPTC(imageFormat);
      case MetaHandler.EXIF_METADATA:
        return new MetaEXIF(imageFormat);
      case MetaHandler.XMP_METADATA:
        return new MetaXMP(imageFormat);
      default:
        throw new RuntimeImgException("No metadata handler for type " + metaType, 211);
    }
  }

  /**
   * A handler that writes the metadata document of metaType into an image. Only XMP can be
   * written: any other known type gives 201, an unknown one 211.
   */
  public static MetaHandler createMetaHandler(int metaType, Document metaData)
  {
    if (MetaHandler.XMP_METADATA == metaType)
      return new MetaXMP(metaData);
    if (Utils.supportsMetadataType(metaType, MetaHandler.ALL_METADATA))
      throw new RuntimeImgException("Metadata of type " + metaType + " can't be written", 201);
    throw new RuntimeImgException("Unknown metadata type " + metaType, 211);
  }
}
