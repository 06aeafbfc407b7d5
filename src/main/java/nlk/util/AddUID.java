/*
 * Command-line tool that runs in the current directory over the files JavaFilter accepts. It loads
 * the class in nlk.base that has each file's base name. When ObjectStreamClass finds that class
 * serializable, it prints its serialVersionUID and appends a declaration of it, plus a closing
 * brace, to that source file.
 */
package nlk.util;

import java.io.File;
import java.io.FileWriter;
import java.io.ObjectStreamClass;

public class AddUID
{
								

public static void
main (String[] args)
throws Exception
{
	File		thisDir = new File (".");
	File[]		files = thisDir.listFiles (new JavaFilter ());
	String[]	basenames = new String[files.length];
	String[]	filenames = new String[files.length];
	int			j;
	
	for (j = 0; j < files.length; j++)
	{
		boolean				isSerializable = false;
		String				name = files[j].getCanonicalPath ();
		
		filenames[j] = name;
		basenames[j] = name.substring (0, name.lastIndexOf (".java"));
		
		// The class name is the text after the last backslash, so C:\src\Concept.java becomes
		// nlk.base.Concept.
		String			classBase = basenames[j].substring (1 + basenames[j].lastIndexOf ("\\"));
		
		classBase = "nlk.base." + classBase;
		
		
		Class cl = null;
		// A class that fails to load, through an Error or an Exception, is reported and skipped,
		// and its file is left untouched.
		try
		{
			cl= Class.forName(classBase);
		}
		catch(Error xcp)
		{
			xcp.printStackTrace();
			System.out.println("Continuing");
			continue;
		}
		catch(Exception xcp)
		{
			xcp.printStackTrace();
			System.out.println("Continuing");
			continue;
		}
			
		
		// lookup returns null for classes that are not serializable, so only serializable classes
		// get a line written.
		ObjectStreamClass osc = ObjectStreamClass.lookup(cl);
		if(osc != null)
		{
			System.out.println(cl.getName() + " " + osc.getSerialVersionUID());
			System.out.println("Writing to " + filenames[j]);
			// The second argument opens the file in append mode, so the declaration goes after the
			// file's existing end.
			FileWriter fw = new FileWriter(filenames[j],true);
			fw.write("    private static final long serialVersionUID = "+
				osc.getSerialVersionUID()+
				"L;\n}\n");
			fw.flush();
			fw.close();
		}
		
	}
	
}	// end of main



}
