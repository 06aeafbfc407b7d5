package us.quadenia.admintool.common;

import java.io.File;
import java.io.Serializable;

/**
 * Name, size and modification time of a file on the server (a log file, for one), as sent to
 * the admin tool.
 */
public class FileInfo implements Serializable
{
    public FileInfo(File file)
    {
        // Size and time are read once and do not follow later changes. A missing file gives 0 for
        // both.
        this(file.getName(), file.length(), file.lastModified());
    }

    public FileInfo(String filename, long size, long lastModified)
    {
        _filename = filename;
        _size = size;
        _lastModified = lastModified;
    }

    public String toString()
    {
        // Lists and combo boxes show the name alone by default.
        return _filename;
    }

    /** The file's name, without its folder. */
    public String _filename;
    /** Length in bytes. */
    public long _size;
    /** Modification time in milliseconds since the epoch. */
    public long _lastModified;
}
