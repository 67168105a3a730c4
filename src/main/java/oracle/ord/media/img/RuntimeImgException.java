package oracle.ord.media.img;

import java.sql.SQLException;

/**
 * Unchecked carrier of an ImgException code through code that cannot throw checked exceptions;
 * the cores turn it back into an ImgException with getImgException.
 */
public class RuntimeImgException extends RuntimeException
{
  private ImgException m_imgException;

  public RuntimeImgException(String msg, int errCode)
  {
    this(new ImgException(msg, errCode));
  }

  public RuntimeImgException(String msg, int errCode, Throwable cause)
  {
    this((ImgException) new ImgException(msg, errCode).initCause(cause));
  }

  public RuntimeImgException(int errCode)
  {
    this(new ImgException(errCode));
  }

  public RuntimeImgException(int errCode, SQLException sqlEx)
  {
    this(new ImgException(errCode, sqlEx));
  }

  public RuntimeImgException(int errCode, Throwable throwable)
  {
    this(new ImgException(errCode, throwable));
  }

  private RuntimeImgException(ImgException ie)
  {
    super(ie.getMessage(), ie.getCause());
    m_imgException = ie;
  }

  public ImgException getImgException()
  {
    return m_imgException;
  }

  public int getErrorCode()
  {
    return m_imgException.getErrorCode();
  }
}
