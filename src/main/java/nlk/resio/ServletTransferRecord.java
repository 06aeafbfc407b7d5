package nlk.resio;

import java.io.FileOutputStream;

/*
Records the file that a transfer is written to, its output stream,
and the number of bytes written so far.
*/

public class ServletTransferRecord
{
public ServletTransferRecord (String fileName, FileOutputStream fos)
{
  _fileName = fileName;
  _fos = fos;
}
public String getFileName ()
{ return _fileName; }
public void setFileName (String fileName)
{ _fileName = fileName; }
public FileOutputStream getFileOutputStream ()
{ return _fos; }
public long getNumBytesWritten ()
{ return _numBytesWritten; }
/**
 * The count starts at 0 and changes only by the amounts passed here, independently of what the
 * stream actually wrote.
 */
public void incNumBytesWritten (long amount)
{ _numBytesWritten += amount; }
private String _fileName;
private FileOutputStream _fos;
private long _numBytesWritten = 0;
}
