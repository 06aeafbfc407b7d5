/*
 * Exports a Lucene index to text files. The constructor stores the index directory in a static
 * field, and both export methods read it from there. dumpRodrigo writes one tab-separated line per
 * live document that has a "modified" date: title, author, a viewing URL, the date, the folder
 * path, the concepts, and the propositions taken from the "out" values. dumpFramer writes one
 * frame-create form per live document to framer.out, with double quotes escaped. main expects the
 * index directory, host and output file, and runs dumpRodrigo.
 */
package nlk.indexer;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

import org.apache.lucene.document.DateTools;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;

public class DataGen {

    /**
     * Static and overwritten by every constructor call, so the most recently constructed instance
     * sets the directory for all, including the static dumpFramer.
     */
    private static String _indexDirectory;
    
    
    public DataGen(String directory) {
        _indexDirectory = directory;
    }

   public static void main(String[] args) {
    // Exactly three arguments are required; any other count prints the usage and does nothing.
    if (args.length != 3) {
      System.out.println("Usage: java DataGen c:\\indexdir indexhost.example:8085 outputfile.txt");
    } else {
      
      DataGen dg = new DataGen(args[0]);
      
      dg.dumpRodrigo(args[1], args[2]);
      
    }
    
  }
   
 public void dumpRodrigo(String hostSpec, String outputName) {
      IndexReader indexReader = null;
      BufferedWriter bw = null;
      
      try {
          bw = new BufferedWriter(new FileWriter(outputName));
          indexReader = IndexReader.open(_indexDirectory);
          //  In this particular case, we are trying to create a file which provides
          //  a mapping to show map names, titles, contributors, keywords and concept tags.
          
          for (int i = 0; i < indexReader.maxDoc(); i++) {
            if (!indexReader.isDeleted(i)) {
              Document d = indexReader.document(i);  
              //  Get information from document
              String title = d.get("title"); 
              String author = d.get("author");
              String sdate = d.get("modified");        
              // A proposition's own document has no date; its map's line lists it under "out".
              if (sdate == null)
                  continue;
              // "modified" must hold a DateTools string. A malformed value throws, and the
              // generic catch ends the whole dump.
              Date date = DateTools.stringToDate(sdate);
              
              String folderPath = d.get("folderPath");
              d.getValues("in");
              String[] out = d.getValues("out");
              String[] concepts = d.getValues("concepts");
              d.get("idPhrases");
              
              String rid = d.get("origrid");
              if (rid == null)            
                  rid = d.get("rid");
              // The rid comes from "origrid" when stored, else from "rid", matching how the
              // consistency check keys documents.
              String url = "http://" + hostSpec + "/servlet/SBReadResourceServlet?rid=" + rid 
                + "&partName=htmljpeg";
              
              // 1.  Title
              String sep = "\t";
              // String concatenation writes a missing title or author as the text "null", so each
              // line keeps its columns.
              bw.write(title + sep);
              // 2.  Author
              bw.write(author + sep);
              // 3.  URL
              bw.write(url + sep);
              // 4.  Date
              bw.write(date.toString() + sep);
              // 5.  Path
              bw.write(folderPath + sep);
              // 6.  Concepts (keywords)
              if (concepts != null)
              for (int j = 0; j < concepts.length; j++)
                  bw.write(concepts[j] + " ");
              // This tab is written even when there are no concepts, so the propositions always
              // sit in the seventh column.
              bw.write(sep);
              if (out != null)
              for (int j = 0; j < out.length; j++)
                  bw.write(makeProposition(out[j]) + ";");
              bw.write("\n");
            }
          }
          bw.close();
      } catch (IOException ioe) {
        System.out.println("Could not write bertrand file");
        ioe.printStackTrace();
      } catch (Exception e) {
          System.out.println("Had an exception dumping bertrand " + e);
          e.printStackTrace();
      } finally {
            try {
                indexReader.close();
            } catch (Exception e) {
                System.out.println("Had an exception bertrand index " + e);
            }
      }
  }
  
  /**
   * The text needs at least seven '|'-separated fields. For "a|b|c|d|e|f|g" each round skips one
   * field, takes the next and drops the text up to its closing '|', giving "b d f". With only six
   * fields the last substring has end before start and throws, and dumpRodrigo's generic catch
   * then ends the dump.
   */
  public String makeProposition(String inoutlink){
      String res = "";
      
      // Takes the 2nd, 4th and 6th '|'-separated fields, joined by spaces
      int firstLoc = inoutlink.indexOf("|");
      int secondLoc = inoutlink.substring(firstLoc + 1).indexOf("|");
      secondLoc += (firstLoc + 1);
      res += inoutlink.substring(firstLoc + 1, secondLoc) + " ";
      
      
      inoutlink = inoutlink.substring(secondLoc + 1);
      firstLoc = inoutlink.indexOf("|");
      secondLoc = inoutlink.substring(firstLoc + 1).indexOf("|");
      secondLoc += (firstLoc + 1);
      res += inoutlink.substring(firstLoc + 1, secondLoc) + " ";
      
      inoutlink = inoutlink.substring(secondLoc + 1);
      firstLoc = inoutlink.indexOf("|");
      secondLoc = inoutlink.substring(firstLoc + 1).indexOf("|");
      secondLoc += (firstLoc + 1);
      res += inoutlink.substring(firstLoc + 1, secondLoc);
      
      return res;
  }

   /**
    * The output file name is fixed to framer.out. Each document is also echoed to standard output
    * with its title, and String.valueOf writes a missing title as "null".
    */
   public static void dumpFramer() {
       IndexReader indexReader = null;
       BufferedWriter bw = null;
       
       try {
           bw = new BufferedWriter(new FileWriter("framer.out"));
           indexReader = IndexReader.open(_indexDirectory);
           for (int i = 0; i < indexReader.maxDoc(); i++) {
             if (!indexReader.isDeleted(i)) {
               Document d = indexReader.document(i);   
               System.out.println();
               // Objects are named "doc" plus the Lucene document number, so the names follow the
               // index's current numbering.
               bw.write("( frame-create cmap-pool 'obj-name \"doc" + i + "\"\n");
               String title = d.get("title");
               System.out.println("\n*********************************\nDocument " + i + " title " + title);
               bw.write("  'title \"" + String.valueOf(title).replace("\"","\\\"") + "\"\n");
               
               String[] in = d.getValues("in");
               String[] out = d.getValues("out");
               String concepts = d.get("idConcepts");
               String phrases = d.get("idPhrases");
               
               if (concepts != null)
                   bw.write("  'concepts (find-or-create \"" + concepts.replace("\"","\\\"") + "\")\n");
               
               if (phrases != null)
                   bw.write("  'phrases (find-or-create \"" + phrases.replace("\"","\\\"") + "\")\n");

               if (in != null)
               for (int j = 0; j < in.length; j++)
                   bw.write("  'in  (make-prop \"in\" \"" + in[j].replace("\"","\\\"") + "\") \n");
               if (out != null)
               for (int j = 0; j < out.length; j++)
                   bw.write("  'out (make-prop \"out\" \"" + out[j].replace("\"","\\\"") + "\") \n");
               
               bw.write(")\n");
               
             }
           }
           bw.close();
       } catch (IOException ioe) {
         System.out.println("Could not write framer file");
         ioe.printStackTrace();
       } catch (Exception e) {
           System.out.println("Had an exception dumping index " + e);
           e.printStackTrace();
       } finally {
             try {
                 indexReader.close();
             } catch (Exception e) {
                 System.out.println("Had an exception dumping index " + e);
             }
       }
   }
}
