/*
 * Carries the JPEG 2000 encoding rate, where leaving it at Double.MAX_VALUE means lossless.
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageEncodeParam;

public class JP2EncodeParam implements ImageEncodeParam
{
    double m_encodingRate = Double.MAX_VALUE;

    public JP2EncodeParam()
    {
    }

    public void setEncodingRate(double rate)
    {
        m_encodingRate = rate;
    }

    public double getEncodingRate()
    {
        return m_encodingRate;
    }
    /**
     * Any other rate, even 0, makes this false.
     */
    public boolean isLossless()
    {
        return m_encodingRate == Double.MAX_VALUE;
    }
}
