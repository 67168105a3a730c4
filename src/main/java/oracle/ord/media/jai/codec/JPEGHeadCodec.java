/*
 * Provides a JAI ImageCodec named "jpeg" that recognizes a stream by its first three bytes and
 * builds JPEGHeadImageEncoder and JPEGHeadImageDecoder instances for it.
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecodeParam;
import com.sun.media.jai.codec.ImageDecoder;
import com.sun.media.jai.codec.ImageEncodeParam;
import com.sun.media.jai.codec.ImageEncoder;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.RenderedImage;
import java.io.OutputStream;

public final class JPEGHeadCodec extends ImageCodec {
  public JPEGHeadCodec() {
    super();
  }

  public String getFormatName() {
    return "jpeg";
  }

  public int getNumHeaderBytes() {
    return 3;
  }

  /**
   * Matches 0xFF 0xD8 0xFF, the JPEG start-of-image marker followed by the first byte of the next
   * marker; header must hold at least three bytes.
   */
  public boolean isFormatRecognized(byte[] header) {
    if( header[0] != (byte) 0xff ||
        header[1] != (byte) 0xd8 ||
        header[2] != (byte) 0xff ) {
      return( false );
    }
    return( true );
  }

  public Class getEncodeParamClass() {
    return JPEGHeadEncodeParam.class;
  }

  /**
   * Object.class lets any decode parameter type through.
   */
  public Class getDecodeParamClass() {
    return Object.class;
  }
   
  public boolean canEncodeImage(RenderedImage image,
                                ImageEncodeParam param) {
    return true;
  }

  protected ImageEncoder createImageEncoder(OutputStream dst,
                                            ImageEncodeParam param) {
    // The param is cast to JPEGHeadEncodeParam, so any other ImageEncodeParam type raises
    // ClassCastException.
    return(new JPEGHeadImageEncoder(dst, (JPEGHeadEncodeParam)param));
  }

  protected ImageDecoder createImageDecoder(SeekableStream src,
                                            ImageDecodeParam param) {
    return(new JPEGHeadImageDecoder(src, param));
  }
} // JPEGHeadCodec
