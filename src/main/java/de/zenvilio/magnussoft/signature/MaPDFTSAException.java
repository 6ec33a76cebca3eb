/*
 * An IOException subtype that records which stage of a time-stamp authority exchange failed, so it
 * can cross the IOException-only signing callback and still map to a specific result.
 */
package de.zenvilio.magnussoft.signature;

import java.io.IOException;

public class MaPDFTSAException extends IOException
{
    private final static long serialVersionUID = 979137522309900409L;

    /**
     * Package-private; doSigning maps each constant to its own result code.
     */
    enum Type
    {
        OpenConnectionFailed,
        SendRequestFailed,
        ReadResponseFailed,
        ValidateTimeStampResponseFailed,
        ResponseHasNoTimeStampToken;
    }

    private final Type type;

    public MaPDFTSAException(Type type)
    {
        super();
        this.type = type;
    }

    public MaPDFTSAException(Type type, String message)
    {
        super(message);
        this.type = type;
    }

    public MaPDFTSAException(Type type, String message, Throwable cause)
    {
        super(message, cause);
        this.type = type;
    }

    public Type getType()
    {
        return this.type;
    }
}
