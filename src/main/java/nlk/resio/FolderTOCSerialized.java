/*
 * Captures a folder's table of contents as serialized bytes: the constructor asks the PrivServer
 * for the folder's TOC vector and writes it through a KeyFilteredOutputStream given filterKeys.
 * The result is exposed as the inherited _inputStream. The shorter constructor passes a null
 * filename to the full one.
 */
package nlk.resio;

import edu.cyverix.server.SerializableObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Vector;

import nlk.base.KeyFilteredOutputStream;
import nlk.base.ObjectId;
import nlk.exception.resio.ResioXcp;

public class FolderTOCSerialized
    extends SerializableObject
    implements Serializable {

    public FolderTOCSerialized(ObjectId folderId, Vector filterKeys, int offset,
                               boolean removeFile)
        throws ResioXcp, IOException {

        this(folderId, filterKeys, offset, null, removeFile);
    }

    public FolderTOCSerialized(ObjectId folderId, Vector filterKeys, int offset,
                               String filename, boolean removeFile)
        throws ResioXcp, IOException {

        super(offset, filename, removeFile);

        String funcname = "FolderTOCSerialized::<init>: ";

        ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);

        // serialize the folder TOC with the given keys filtered out
        ObjectOutputStream oos = new KeyFilteredOutputStream(baos, filterKeys);

        Vector folderTOC = _privServer.getFolderTOC(folderId);

        oos.writeObject(folderTOC);
        oos.flush();

        _inputStream = new ByteArrayInputStream(baos.toByteArray());
    }

    /**
     * Field initializers run after the superclass constructor returns and before the rest of the
     * constructor body, so this is set by the time getFolderTOC is called.
     */
    private PrivServer _privServer = PrivServer.getPrivServer();
 }
