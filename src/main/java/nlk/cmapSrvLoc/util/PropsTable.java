/*
 * Keeps an in-memory list of PropsTableRecord entries that can be loaded from and written back to
 * a text file, one record per line. loadFile parses each line that is not blank and not a '#'
 * comment into a record and adds it through addRecord, which drops nulls and records equal to one
 * already held. getRecords filters the list either by whether a section is present or by a
 * section's plain string value, and returns an enumeration over a new Vector. saveFile keeps the
 * leading comment block of an existing file and then rewrites every record after it.
 */
package nlk.cmapSrvLoc.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Enumeration;
import java.util.Vector;

public class PropsTable 
{
  private String _filename;
  /**
   * The _records field initializer runs before this body, so loadFile can fill the list even
   * though the field is declared at the bottom of the class.
   */
  public PropsTable(String filename)
  {
    super();
    loadFile(filename);
  }
  
  public PropsTable()
  {
    super();
  }
  
  public Enumeration getRecords(String sectionName, String value)
  {
    return getRecords(sectionName, value, false);
  }
  
  /**
   * Only sections stored as a plain string can match, because sectionMatches returns false for
   * list and attribute sections, so records are never selected by those kinds here.
   */
  public Enumeration getRecords(String sectionName, 
                                String value, 
                                boolean ignoreCase)
  {
    Vector vAux = new Vector();
    Enumeration records = _records.elements();
    while (records.hasMoreElements())
    {
      PropsTableRecord ptr = (PropsTableRecord) records.nextElement();
      if (ptr.sectionMatches(sectionName, value, ignoreCase))
      {
        vAux.add(ptr);
      }
    }
    return vAux.elements();
  }
  
  public Enumeration getRecords(String sectionName)
  {
    Vector vAux = new Vector();
    Enumeration records = _records.elements();
    while (records.hasMoreElements())
    {
      PropsTableRecord ptr = (PropsTableRecord) records.nextElement();
      if (ptr.containsSection(sectionName))
      {
        vAux.add(ptr);
      }
    }
    return vAux.elements();
  }

  /**
   * Duplicates are judged by PropsTableRecord.equals, which compares section contents, so two
   * separate records with the same sections are stored only once.
   */
  public void addRecord(PropsTableRecord ptr)
  {
    if (ptr==null)
    {
      return;
    }
    
    if (!_records.contains(ptr))
    {
      _records.add(ptr);
    }
  }
  
  /**
   * Vector.remove drops only the first element equal to ptr.
   */
  public void removeRecord(PropsTableRecord ptr)
  {
    if ((ptr!=null) && (_records!=null))
    {
      _records.remove(ptr);
    }
  }

  public void loadFile(String filename)
  {
    if (filename==null)
    {
      return;
    }
    
    _filename = filename;
    File file = new File(filename);
    // A missing file leaves the table empty but keeps the filename recorded.
    if (!file.exists())
    {
      return;
    }
    
    try {
      FileReader fr = new FileReader(filename);
      BufferedReader br = new BufferedReader(fr);
      String line;
      while ((line=br.readLine())!=null)
      {
        if (!line.equals(""))
        {
          processLine(line);
        }
      }
      br.close();
      fr.close();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }
  
  public void saveFile(String filename)
  {
    if (filename==null)
    {
      return;
    }
    
    File file = new File(filename);
    if (file.isDirectory())
    {
      return;
    }
    
    StringBuffer header = new StringBuffer();
    
    if (file.exists())
    {
     try {
       FileReader fr = new FileReader(file);
       BufferedReader br = new BufferedReader(fr);
       String line;
       String lineSep = System.getProperty("line.separator");
       
       // Only the unbroken run of comment and blank lines at the top is kept as the header.
       // Reading stops at the first record line, so comments placed further down are not carried
       // over.
       while (((line=br.readLine())!=null) && (this.isComment(line)))
       {
         header.append(line);
         header.append(lineSep);
       }
       br.close();
     }
     catch (Exception ex)
     {
       ex.printStackTrace();
     }
    }
    
    // The header has to be read above before this point, because opening the FileWriter truncates
    // the file.
    try {
      FileWriter fw = new FileWriter(file);
      BufferedWriter bw = new BufferedWriter(fw);
      
      bw.write(header.toString());
      header = null;
      
      Enumeration recs = _records.elements();
      while (recs.hasMoreElements())
      {
        PropsTableRecord ptr = (PropsTableRecord) recs.nextElement();
        bw.write(ptr.toString());
        bw.newLine();
      }
      bw.close();
      System.out.println("PropsTable :: done writing the file.");
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }
  
  private void processLine(String line)
  {
    if (line==null)
    {
      return;
    }
    if (isComment(line))
    {
      return;
    }
    PropsTableRecord ptr = new PropsTableRecord(line);
    addRecord(ptr);
  }
  
  /**
   * Blank lines and lines beginning with '#' are treated as comments
   */
  private boolean isComment(String line)
  {
    line = line.trim();
    return line.startsWith("#") || line.equals("");
  }
  
  private Vector _records = new Vector(7, 5);
}
