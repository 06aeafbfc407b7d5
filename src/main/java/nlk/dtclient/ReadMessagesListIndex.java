/*
 * Maps discussion-thread IDs to the files ReadMessagesList uses, all kept in a "DTs" subdirectory
 * of the profile directory. The mapping lives in _dtFileIndex and is persisted in the "dt-index"
 * file as a header line followed by "dtId fileName" lines. The constructor loads that file; when
 * it is absent, it rebuilds the mapping by scanning the directory and writes it out.
 * getReadMessagesList then looks up or assigns a file for a thread and saves the index at once
 * whenever a new entry is made.
 */
package nlk.dtclient;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.StringTokenizer;

public class ReadMessagesListIndex
{
  private static final String DEFAULT_DIR = "DTs";
  private static final String INDEX_FILE_NAME = "dt-index";
  private static final String DT_INDEX_FILE_HEADER = "*[dt-index-file]*";
  private static final String NEW_LINE = "\n";

  protected File _cacheDirectory;
  protected File _indexFile;

  private Hashtable _dtFileIndex;



  public ReadMessagesListIndex(File profileDir)
  {
    _cacheDirectory = new File(profileDir, DEFAULT_DIR);
    _indexFile = new File(_cacheDirectory, INDEX_FILE_NAME);
    _dtFileIndex = new Hashtable();

    // If the path exists but is not a directory, no index is loaded or built, and every thread ID
    // is treated as new.
    if (!_cacheDirectory.exists())
    {
      _cacheDirectory.mkdirs();
    }
    if (_cacheDirectory.isDirectory())
    {
      if (_indexFile.exists() && _indexFile.isFile())
      {
        loadIndex();
      }
      else
      {
        generateIndex();
        saveIndex();
      }
    }
  }

  /**
   * The returned list reads its file if that file exists and starts empty otherwise. The file
   * itself is written only when the list's saveList is called.
   */
  public ReadMessagesList getReadMessagesList(String dtId)
  {
    File listFile = getReadMessagesListFile(dtId);
    ReadMessagesList list = null;
    
    if (listFile != null)
    {
      list = new ReadMessagesList(dtId, listFile);
    }
    
    return list;
  }
  
  //
  // private
  //

  private File getReadMessagesListFile(String dtId)
  {
    File dtFile = null;

    // have Index already containing dt file?
    IndexEntry entry = (IndexEntry)_dtFileIndex.get(dtId);

    if (entry != null)
    {
      dtFile = new File(_cacheDirectory, entry.getFileName());
    }
    else
    {
      // create new File
      String fileName = generateFileName();
      boolean fileNameOk = false;
      // A candidate name is rejected if an entry already uses it or if a file with that name is
      // already in the directory. Hashtable.containsValue tests each stored IndexEntry's equals
      // against the String, which compares file names ignoring case. Each rejected name is
      // replaced with a fresh random one until a name passes.
      while (!fileNameOk)
      {
        if (!_dtFileIndex.containsValue(fileName))
        {
          dtFile = new File(_cacheDirectory, fileName);
          if (!dtFile.exists())
          {
            fileNameOk = true;
          }
          else
          {
            fileName = generateFileName();
          }
        }
        else
        {
          fileName = generateFileName();
        }
      }

      IndexEntry newEntry = new IndexEntry(dtId, fileName);
      addEntryToIndex(newEntry);
      saveIndex();
    }

    return dtFile;
  }



  private String generateFileName()
  {
    final int miny = 97;
    final int maxy = 122;
    final int minx = 1;
    final int maxx = 8;

    Random rnd = new Random();

    // nextInt(maxx) gives 0 to 7, so names have 1 to 8 characters, each with a char code from 97
    // to 122, the letters 'a' to 'z'. For example, nchars 3 could give "qdx".
    int nchars = minx + rnd.nextInt(maxx);
    char[] name = new char[nchars];
    for (int i = 0; i < nchars; ++i)
    {
      name[i] = (char)(miny + rnd.nextInt(maxy - miny + 1));
    }

    return new String(name);
  }



  private void generateIndex()
  {
    if (_cacheDirectory.isDirectory())
    {
      File[] files = _cacheDirectory.listFiles();
      if (files != null)
      {
        BufferedReader reader;
        for (int i = 0; i < files.length; ++i)
        {
          try
          {
            reader = new BufferedReader(new FileReader(files[i]));
            // Only files whose first line is ReadMessagesList.DT_FILE_HEADER are indexed, which
            // leaves out the index file itself because its header differs. Unreadable files are
            // printed and skipped.
            if (ReadMessagesList.DT_FILE_HEADER.equals(reader.readLine()))
            {
              String dtId = reader.readLine();
              if (dtId != null)
              {
                addEntryToIndex(new IndexEntry(dtId, files[i].getName()));
              }
            }
            reader.close();
          }
          catch(Exception xcp)
          {
            xcp.printStackTrace();
          }
        }
      }
    }
  }



  private void saveIndex()
  {
    if (_indexFile != null && !_indexFile.isDirectory())
    {
      try
      {
        BufferedWriter writer = new BufferedWriter(new FileWriter(_indexFile));
        Enumeration elements = _dtFileIndex.elements();
        writer.write(DT_INDEX_FILE_HEADER);
        writer.write(NEW_LINE);

        while (elements.hasMoreElements())
        {
          // Each entry is written through toString, so an entry parsed from a line is written back
          // as that exact line.
          writer.write(elements.nextElement().toString());
          writer.write(NEW_LINE);
        }
        writer.close();
      }
      catch(Exception xcp)
      {
        xcp.printStackTrace();
      }
    }
  }



  private void loadIndex()
  {
    if (_indexFile != null && _indexFile.exists() && _indexFile.isFile())
    {
      try
      {
        BufferedReader reader = new BufferedReader(new FileReader(_indexFile));
        String headerLine = reader.readLine();
        // With a different header, nothing is loaded and the index is not rebuilt. A line with
        // fewer than two space-separated tokens makes IndexEntry throw IllegalArgumentException,
        // which is caught below: entries from earlier lines stay, but later lines are not read.
        if (DT_INDEX_FILE_HEADER.equals(headerLine))
        {
          String indexLine = reader.readLine();
          IndexEntry entry;
          while (indexLine != null)
          {
            entry = new IndexEntry(indexLine);
            addEntryToIndex(entry);
            indexLine = reader.readLine();
          }
        }
        reader.close();
      }
      catch(RuntimeException runXcp)
      {
        runXcp.printStackTrace();
      }
      catch(Exception xcp)
      {
        xcp.printStackTrace();
      }
    }
  }



  private synchronized void addEntryToIndex(IndexEntry entry)
  {
    // The first entry for a thread ID wins; later ones with the same ID, from the file or from the
    // directory scan, are ignored.
    if (entry != null && !_dtFileIndex.containsKey(entry.getDTId()))
    {
      _dtFileIndex.put(entry.getDTId(), entry);
    }
  }



  private class IndexEntry
  {
    private String _dtId;
    private String _serverId;
    private String _projectId;
    private String _fileName;
    private String _strRep;



    public IndexEntry(String dtId, String fileName)
    {
      _dtId = dtId;
      _fileName = fileName;
    }



    /**
     * The first two space-separated tokens become the thread ID and file name. Any further tokens
     * are ignored here but stay in the kept string form.
     */
    public IndexEntry(String strRep)
    {
      _strRep = strRep;
      StringTokenizer tok = new StringTokenizer(strRep, " ");
      if (tok.hasMoreTokens())
      {
        _dtId = tok.nextToken();
        if (tok.hasMoreTokens())
        {
          _fileName = tok.nextToken();
        }
        else
        {
          throw new IllegalArgumentException("strRep");
        }
      }
      else
      {
        throw new IllegalArgumentException("strRep");
      }
    }



    public String getDTId()
    {
      return _dtId;
    }



    public String getFileName()
    {
      return _fileName;
    }



    public int hashCode()
    {
      return _fileName.hashCode();
    }



    public boolean equals(Object o)
    {
      boolean equal = false;
      String strcmp = null;

      if (o instanceof IndexEntry)
      {
        strcmp = ((IndexEntry)o)._fileName;
      }
      else if (o instanceof String)
      {
        strcmp = (String)o;
      }

      if (strcmp != null)
      {
        equal = _fileName.equalsIgnoreCase(strcmp);
      }

      return equal;
    }



    public synchronized String toString()
    {
      if (_strRep == null)
      {
        StringBuffer buf = new StringBuffer();
        buf.append(_dtId);
        buf.append(' ');
        buf.append(_fileName);

        _strRep = buf.toString();
      }

      return _strRep;
    }
  }
}
