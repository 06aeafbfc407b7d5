package nlk.resio;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.zip.ZipInputStream;

import nlk.base.ObjectId;
import nlk.base.Resource;
import nlk.base.ResourceInfo;
import nlk.exception.resio.ResioXcp;

/**
 * Writes one part of a resource that a client is saving on a server: the part's content is sent
 * with the write token the server handed out when the save began (the save ends with
 * doneWritingResource / doneReplacingResource).
 */
public class ClientWriter
{
    public ClientWriter(WriteToken writeToken, ObjectId serverId, String partName, String mimeType, ResourceInfo resourceInfo)
    {
        // mimeType and resourceInfo may be null; the other three fail at once.
        if (writeToken == null)
            throw new NullPointerException("writeToken");
        if (serverId == null)
            throw new NullPointerException("serverId");
        if (partName == null)
            throw new NullPointerException("partName");
        _writeToken = writeToken;
        _serverId = serverId;
        _partName = partName;
        _mimeType = mimeType;
        _resourceInfo = resourceInfo;
    }

    /** Sends the resource object itself as the part (the server stores it serialized). */
    public void writeResource(Resource resource) throws ResioXcp
    {
        if (resource == null)
            throw new NullPointerException("resource");
        // A Resource that is not Serializable fails here with a ClassCastException.
        send((Serializable) resource);
    }

    /** Sends the content of a file as the part. */
    public void writeResource(String filename) throws ResioXcp
    {
        // The whole file is held in memory before it is sent. The stream is closed even when
        // sending fails.
        try (InputStream in = new FileInputStream(filename))
        {
            send(readAll(in));
        }
        catch (IOException xcp)
        {
            throw new ResioXcp(xcp);
        }
    }

    /** Sends what the URL points to as the part. */
    public void writeResource(URL url) throws ResioXcp
    {
        try (InputStream in = url.openStream())
        {
            send(readAll(in));
        }
        catch (IOException xcp)
        {
            throw new ResioXcp(xcp);
        }
    }

    /** Sends the current entry of the zip stream as the part (the stream is left open). */
    public void writeResource(ZipInputStream zis) throws ResioXcp
    {
        // zis is not closed: the read stops at the end of the current entry, so the caller can go
        // on to the next one.
        try
        {
            send(readAll(zis));
        }
        catch (IOException xcp)
        {
            throw new ResioXcp(xcp);
        }
    }

    public void writeResourceBytes(byte[] bytes, int offset, int len) throws ResioXcp
    {
        // Only the len bytes from offset are sent. An offset or len outside the array fails in
        // arraycopy.
        byte[] data = new byte[len];
        System.arraycopy(bytes, offset, data, 0, len);
        send(data);
    }

    public ResourceInfo getResourceInfo()
    {
        return _resourceInfo;
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Reads until read returns -1; a return of 0 simply loops again.
        byte[] buf = new byte[64 * 1024];
        int r;
        while ((r = in.read(buf)) >= 0)
            bos.write(buf, 0, r);
        return bos.toByteArray();
    }

    private void send(Serializable data) throws ResioXcp
    {
        try
        {
            ResourceServiceComm.writePart(_serverId, _writeToken, _partName, _mimeType, data);
        }
        catch (Throwable t)
        {
            // Every throwable, runtime errors included, reaches callers as a ResioXcp.
            throw ResioXcp.convertToResio(t);
        }
    }

    private final WriteToken _writeToken;
    private final ObjectId _serverId;
    private final String _partName;
    private final String _mimeType;
    private final ResourceInfo _resourceInfo;
}
