/*
 * Prints the contents of a Lucene index and, optionally, a folder listing. The constructor does
 * the index dump: for each live document it prints the folder path, title and document number.
 * Unless the verbosity is "short", it also prints the document's string form with each '<' after
 * the first character moved onto a new line. dumpTOC then walks a folder tree recursively,
 * numbering paths in _count.
 */
package nlk.indexer;

import java.io.File;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;

public class DumpIndex {

    public DumpIndex(String _indexFileName, String verbosity) {
        IndexReader indexReader = null;
        
        try {
            indexReader = IndexReader.open(_indexFileName);
            for (int i = 0; i < indexReader.maxDoc(); i++) {
              if (!indexReader.isDeleted(i)) {
                Document d = indexReader.document(i);   
                System.out.println();
                String cons = d.get("title");
                d.get("mimeType");
                String path = d.get("folderPath");
                System.out.println(path + "/" + cons + " " + i);
                // Any verbosity other than "short" gives the full form; a null verbosity throws,
                // and the generic catch reports it.
                if (!verbosity.equals("short")) {
                    String nt = d.toString();
                    StringBuffer sb = new StringBuffer(nt);
                    int indx = 0;
                    int numFound = 0;
                    // Put each field of the document on its own line
                    indx = nt.indexOf("<");
                    // Each insert shifts later characters in sb by one, so the offset adds
                    // numFound. For "ab<c<d" the first '<' is at 2, giving "ab\n<c<d", and the
                    // next is found at 4 and inserted at 5, giving "ab\n<c\n<d". A '<' at position
                    // 0 is never split.
                    while (indx > 0){
                        sb.insert(indx + numFound, "\n");
                        numFound++;
                        indx = nt.indexOf("<",indx + numFound+1);
                    }
                    System.out.println(sb);
                }
              }
            }
        } catch (Exception e) {
                System.out.println("Had an exception dumping index " + e);
        } finally {
              try {
                  indexReader.close();
              } catch (Exception e) {
                  System.out.println("Had an exception dumping index " + e);
              }
        }            
    }
    
    int _count = 0;
    /**
     * Every visited path except files named project.idx is printed with its running number and
     * counted, the starting folder included. Directories are recursed into, and a null listFiles
     * result is skipped.
     */
    public void dumpTOC(File f)
    {
        if (!f.getName().equals("project.idx")){
            System.out.println(f.getAbsolutePath() + " " + _count);
            _count++;
        }
        
        if (f.isDirectory())
        {
            File[] kids = f.listFiles();
            if (kids != null){
                for (int i = 0; i < kids.length; i++)
                    dumpTOC(kids[i]);
            }
        }
    }
    
    /**
     * args[0] is the index path and args[1] the verbosity; an optional args[2] names a folder
     * whose files are listed after the index.
     */
    public static void main(String args[]) {
          DumpIndex di = new DumpIndex(args[0], args[1]);
          if (args.length > 2) {
              di.dumpTOC(new File(args[2]));
              // The total includes the starting folder itself, as dumpTOC counts it before
              // recursing.
              System.out.println("Total number of files in directory is " + di._count);
          }
          
    }
}
