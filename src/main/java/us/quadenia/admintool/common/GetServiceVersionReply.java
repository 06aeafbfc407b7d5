package us.quadenia.admintool.common;

import java.util.zip.Adler32;

/**
 * Reply to "getVersion": the Adler32 checksum of the jar holding a service's settings window,
 * or -1 when it could not be read. The admin tool names its cached copy of the jar after it.
 */
public class GetServiceVersionReply extends AdminServiceReply
{
    public GetServiceVersionReply(Adler32 versionCheckSum)
    {
        // Adler32 values fit in 32 bits and are never negative, so -1 cannot clash with a real
        // checksum.
        _adlerCheckSum = versionCheckSum.getValue();
    }

    /** The checksum already computed; -1 for none. */
    public GetServiceVersionReply(long versionCheckSum)
    {
        _adlerCheckSum = versionCheckSum;
    }

    /** Used on failure; the error goes in _exception. */
    public GetServiceVersionReply()
    {
        _adlerCheckSum = -1;
    }

    public long getVersionCheckSum()
    {
        // A value of -1 means no checksum; the error, if any, is in _exception.
        return _adlerCheckSum;
    }

    private long _adlerCheckSum;
}
