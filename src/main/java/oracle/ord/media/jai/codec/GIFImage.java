package oracle.ord.media.jai.codec;

/**
 * Constants of the GIF file format.
 */
public class GIFImage
{
  /** the signature that starts every GIF file, before its 2-byte version ("7a" or "9a") **/
  public static final byte[] MAGIC_ID = {'G', 'I', 'F', '8'};
}
