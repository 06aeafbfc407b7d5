/*
 * Keeps the set of message IDs already read in one discussion thread and persists it to a text
 * file: a header line, the thread ID, then one message ID per line. The constructor loads the file
 * if it exists. Lookups and additions work in memory only, and nothing reaches disk until saveList
 * rewrites the whole file.
 */
package nlk.dtclient;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.HashSet;
import java.util.Iterator;

public class ReadMessagesList
{
  public static final String DT_FILE_HEADER = "*[dt-file]*";

  protected String _dtId;
  protected File _listFile;
  private HashSet _listOfReadMsg;
  
  public ReadMessagesList(String dtId, File listFile)
  {
    _dtId = dtId;
    _listFile = listFile;
    _listOfReadMsg = new HashSet();
    loadListOfReadMessages();
  }


  
  
  public boolean containsMessageID(String messageID)
  {
    return _listOfReadMsg.contains(messageID);
  }



  public void addMessageID(String messageID)
  {
    _listOfReadMsg.add(messageID);
  }

  public void saveList()
  {
    try
    {
      if (_listFile != null && ! _listFile.isDirectory())
      {
        System.out.println("Writing file: " + _listFile.getAbsolutePath());
        
        BufferedWriter writer = new BufferedWriter(new FileWriter(_listFile));
        
        
        writer.write(DT_FILE_HEADER);
        writer.write('\n');
        writer.write(_dtId);
        writer.write('\n');
        
        // HashSet order is unspecified, so the ID lines may come out in a different order from one
        // save to the next.
        Iterator iterator = _listOfReadMsg.iterator();
        while(iterator.hasNext())
        {
          writer.write((iterator.next()).toString());
          writer.write('\n');
        }
        writer.close();
      }
    }
    catch(Exception xcp)
    {
      System.err.println("Exception Thrown when writting file of list of read messages.");
      xcp.printStackTrace();
    }
  }
  
  private void loadListOfReadMessages()
  {
    if (_listFile != null && _listFile.exists() && _listFile.isFile())
    {
      try
      {
        BufferedReader reader = new BufferedReader(new FileReader(_listFile));
        // The first two lines are skipped without being checked, so a file with another header
        // still has its remaining lines read as IDs. If a read error occurs, the IDs gathered
        // before it are kept.
        reader.readLine(); //header
        reader.readLine(); //dt Id

        String nextMsgId = reader.readLine();
        while(nextMsgId != null)
        {
          _listOfReadMsg.add(nextMsgId);
          nextMsgId = reader.readLine();
        }
        reader.close();
      }
      catch(Exception xcp)
      {
        System.err.println("Exception Thrown when reading file of list of read messages.");
        xcp.printStackTrace();
      }
    }
  }



}
