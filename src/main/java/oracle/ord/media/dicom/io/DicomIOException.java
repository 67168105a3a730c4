/*
 * An IOException that can carry another exception inside it. getMessage builds a header from the
 * class name and the raw message, then appends the wrapped exception on a new tab-indented line.
 * The printStackTrace overloads print the wrapped exception's trace when there is one, or else
 * this exception's own.
 */
package oracle.ord.media.dicom.io;

import java.io.IOException;
import java.io.PrintWriter;

import oracle.ord.media.dicom.engine.DicomException;

public class DicomIOException extends IOException
{
  protected Exception m_eInternal;

  public DicomIOException(Exception e)
  {
     m_eInternal = e;
  }

  public DicomIOException(String sMsg)
  {
    super(sMsg);
    m_eInternal = null; //not embedded
  }

  public DicomIOException(String sMsg, Exception e)
  {
    super(sMsg);
    m_eInternal = e;
  }

  public Exception getException()
  {
    return m_eInternal;
  }

  public String getEmbExceptionName()
  {
    return m_eInternal.getClass().getName();
  }

  public String getMessage()
  {
     // With the message "bad tag" this gives "{oracle.ord.media.dicom.io.DicomIOException} bad
     // tag".
     String sMsg = "{"+getShortExceptionName()+"} "+toString();

     if(m_eInternal != null)
     {
       if(m_eInternal instanceof DicomException)
       {
         sMsg += "\n\t"+m_eInternal.getMessage();
       }

       else if(m_eInternal instanceof DicomIOException)
       {
         sMsg += "\n\t"+m_eInternal.getMessage();
       }
       else
       {
         sMsg += "\n\t"+m_eInternal;
       }
     }

     return sMsg;
  }

  public String toString()
  {
    // This reads Throwable's stored message directly. Calling getMessage here would recurse,
    // because getMessage calls toString.
    return(super.getMessage());
  }

  public void printStackTrace()
  {
    // When an exception is wrapped, only its trace is printed and the trace of this wrapper is
    // left out.
    if(m_eInternal != null)
    {
      m_eInternal.printStackTrace();
    }
    else
    {
      super.printStackTrace();
    }
  }

  public void printStackTrace(PrintWriter s)
  {
    if(m_eInternal != null)
    {
      m_eInternal.printStackTrace(s);
    }
    else
    {
      super.printStackTrace(s);
    }
  }


  private String getShortExceptionName()
  {
    // Fully qualified name of this class.
    return this.getClass().getName();
  }
}
