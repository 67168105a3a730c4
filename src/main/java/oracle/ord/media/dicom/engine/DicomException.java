/*
 * Checked exception carrying an integer error code and an optional wrapped exception. DicomEngine
 * reads the code to report failures, and the message and stack-trace methods defer to the wrapped
 * exception when one is present.
 */
package oracle.ord.media.dicom.engine;

import java.io.PrintWriter;

public class DicomException extends Exception
{
	protected Exception m_eInternal;
	protected int err_code_;
	
	/**
	 * Result codes: 0 means success, 599 an internal failure, and 1000 to 1007 specific DICOM
	 * conditions; constructors that take no code use 599.
	 */
	public static int DICOM_EXCEPTION_NONE                   = 0;
	public static int DICOM_EXCEPTION_INTERNAL               = 599; //The error code of exceptions caught in doc gen.
	public static int DICOM_EXCEPTION_UNSURPPORTED_OPT       = 1000;
	public static int DICOM_EXCEPTION_NOT_DICOM              = 1001;
	public static int DICOM_EXCEPTION_WRONG_META_HEADER      = 1002;
	public static int DICOM_EXCEPTION_UNKNOWN_SOP       	 = 1003;
	public static int DICOM_EXCEPTION_NOT_AN_IMAGE       	 = 1004;
	public static int DICOM_EXCEPTION_NOT_SUPPORT_TRANSFER_SYN	 = 1005;
	public static int DICOM_EXCEPTION_PARSE_ERR       	 = 1006;
    public static int DICOM_EXCEPTION_NULL_SOURCE          = 1007;
	
	public DicomException(Exception e, int err_code)
	{		
		super();
		m_eInternal = e;
		err_code_ = err_code;
	}
	
	public DicomException(Exception e)
	{		
		super();
		m_eInternal = e;
		err_code_ = DICOM_EXCEPTION_INTERNAL;
	}

	public DicomException(String message, int err_code)
	{
		super(message);
		m_eInternal = null;
		err_code_ = err_code; 
	}

	public DicomException(String message)
	{
		super(message);
		m_eInternal = null;
		err_code_ = DICOM_EXCEPTION_INTERNAL; 
	}
	
	public DicomException(String message, Exception e, int err_code)
	{
		super(message);
		m_eInternal = e;
		err_code_ = err_code;
	}
	
	public DicomException(String message, Exception e)
	{
		super(message);
		m_eInternal = e;
		err_code_ = DICOM_EXCEPTION_INTERNAL;
	}
	
	
	public Exception getException()
	{
		return m_eInternal;
	}
	
	/**
	 * Codes of 2000 or more are reported as 599, so any code returned here is below 2000.
	 */
	public int getErrorCode()
	{
		if(err_code_ < 2000)
			return err_code_;
		else
			return DICOM_EXCEPTION_INTERNAL;
	}
	
	public String getEmbExceptionName()
	{
		return m_eInternal.getClass().getName();
	}
	
	/**
	 * Builds "{class name} message" and, when an exception is wrapped, appends a newline, a tab
	 * and either its getMessage (for a nested DicomException, which repeats this format) or its
	 * toString. For example, "Bad header" wrapping an IOException gives the class name in braces,
	 * then "Bad header", then the IOException's text on an indented second line.
	 */
	public String getMessage()
	{
		String strException = new StringBuffer().append("{").append(getShortExceptionName()).append("} ").append(toString()).toString();
        if(m_eInternal != null)
        	if(m_eInternal instanceof DicomException)
        		strException = new StringBuffer().append(strException).append("\n\t").append(m_eInternal.getMessage()).toString();
        	else
        		strException = new StringBuffer().append(strException).append("\n\t").append(m_eInternal).toString();
        return strException;
	}
	
	/**
	 * Returns only the raw message. getMessage calls this, and Throwable's own toString would call
	 * getMessage back, recursing without end.
	 */
	public String toString()
	{
		return super.getMessage();
	}

	/**
	 * When an exception is wrapped, only its trace is printed, not this exception's own; the
	 * PrintWriter overload below follows the same rule.
	 */
	public void printStackTrace()
	{
		if(m_eInternal != null)
				m_eInternal.printStackTrace();
		else
			super.printStackTrace();
	}

	public void printStackTrace(PrintWriter pw)
	{
		if(m_eInternal != null)
			m_eInternal.printStackTrace(pw);
		else
			super.printStackTrace(pw);
	}

	private String getShortExceptionName()
	{
		return getClass().getName();
	}
	
}
