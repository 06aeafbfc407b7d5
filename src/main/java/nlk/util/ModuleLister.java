/*
 * Collects dotted names of .class entries ending in "Mod" or "Wnd", but not "CoreWnd", from zip or
 * jar files and writes them one per line to an output file. listZipFile can run for several
 * archives, appending to the shared list, and write must follow to produce the file.
 */
package nlk.util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ModuleLister {

  String _outputFileName = "";

  Vector _moduleNames = new Vector();

  public ModuleLister( String outputFileName ){
    _outputFileName = outputFileName;
  }

  public void write(){
    try{
      // FileWriter replaces any existing file; an I/O error is printed.
      FileWriter fw = new FileWriter( _outputFileName );
      for (int i=0; i<_moduleNames.size(); i++){
        String s = (String)_moduleNames.elementAt(i);
        fw.write( s );
        fw.write( "\n" );
      }
      fw.close();
     }
     catch (IOException e){
      e.printStackTrace();
     }
  }

  public void listZipFile(String zipfile) {
    try {
      InputStream inputStream = new FileInputStream(zipfile);
      ZipInputStream zipInputStream = new ZipInputStream(inputStream);
      ZipEntry zipEntry;

      while ((zipEntry = zipInputStream.getNextEntry()) != null) {
        Class classObject = null;
        int j;
        String entry = zipEntry.getName();
        j = entry.lastIndexOf('.');
        if (j >= 0 && j <= entry.length()) {
          String tailStr = entry.substring(j,entry.length());
          String startStr = entry.substring(0,j);
          // "nlk/ui/MapWnd.class" qualifies; "nlk/ui/CoreWnd.class" and "nlk/ui/Helper.class" do
          // not.
          if (tailStr.equalsIgnoreCase(".class") && !startStr.endsWith("CoreWnd")){
             if (startStr.endsWith("Mod") || startStr.endsWith("Wnd")  ){

String className = "";          
int l = startStr.length();            

// turn the entry path into a dotted class name
int slashIndex = startStr.indexOf('/');
// Each pass turns the first remaining slash into a dot: "nlk/ui/MapWnd" becomes "nlk.ui/MapWnd",
// then "nlk.ui.MapWnd". No slash, or a leading one, leaves the name as is.
if (slashIndex > 0){

  while (slashIndex > 0){    

    className = startStr.substring(0,slashIndex) + "." + startStr.substring(slashIndex+1,l);
    
    slashIndex = className.indexOf('/');

    startStr = className;
  }
}

else{
  className = startStr;
}

              _moduleNames.add( className );
            
              zipInputStream.closeEntry();
             }
          }
        }
      }
    } catch (FileNotFoundException e) {
      // An error ends the scan of this archive only; names gathered so far stay in the list.
      System.out.println("*** ERROR listZipFile: Could not open file "+ zipfile);
    } catch (IOException e) {
      System.out.println("*** ERROR listZipFile: I/O exception error occurred when reading "+ zipfile);
    } catch (Exception e) {
      System.out.println("*** ERROR listZipFile: exception  occurred when reading "+ zipfile);
      e.printStackTrace();
    }
    System.err.println("********** Done with listZipFile");
  }

  public static void main( String[] args ){

    // The first argument is the output file; if it ends in .zip or .jar only the usage line is
    // printed. Arguments ending in .zip or .jar, in any case, are scanned in order.
    if (args[0].endsWith(".zip") || args[0].endsWith(".jar")){
      System.out.println( "Usage: java ModuleLister <outputfile> <jarOrZip1> <jarOrZip2> ... <jarOrZipn>" );
    }
    else {
      ModuleLister moduleLister = new ModuleLister( args[0] );      
      for (int i=0; i<args.length; i++){      
        String arg = args[i].toLowerCase();
        if (arg.endsWith(".zip") || arg.endsWith(".jar")){
          moduleLister.listZipFile( args[i] );
        }
      }
      moduleLister.write();
    }
  }
}
