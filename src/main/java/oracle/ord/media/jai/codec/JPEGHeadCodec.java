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

  public boolean isFormatRecognized(byte[] header) {
    if( header[0] != (byte) 0xff ||
        header[1] != (byte) 0xd8 ||
        header[2] != (byte) 0xff ) {
      return( false );
    }
    return( true );
  }

  static Class cachedJPEGHeadEncodeParamClass;
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException cnfe) {
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }
  public Class getEncodeParamClass() {
    return (cachedJPEGHeadEncodeParamClass == null) ? 
           (cachedJPEGHeadEncodeParamClass = classForName("oracle.ord.media.jai.codec.JPEGHeadEncodeParam")) :
           cachedJPEGHeadEncodeParamClass;
  }

  static Class cachedObjectClass;
  public Class getDecodeParamClass() {
    return (cachedObjectClass == null) ? 
           (cachedObjectClass = classForName("java.lang.Object")) :
           cachedObjectClass;
  }
   
  public boolean canEncodeImage(RenderedImage image,
                                ImageEncodeParam param) {
    return true;
  }

  protected ImageEncoder createImageEncoder(OutputStream dst,
                                            ImageEncodeParam param) {
    JPEGHeadEncodeParam jparam = null;
    if (param != null) 
      jparam = (JPEGHeadEncodeParam)param;
    return(new JPEGHeadImageEncoder(dst, jparam));
  }

  protected ImageDecoder createImageDecoder(SeekableStream src,
                                            ImageDecodeParam param) {
    return(new JPEGHeadImageDecoder(src, param));
  }
} // JPEGHeadCodec
