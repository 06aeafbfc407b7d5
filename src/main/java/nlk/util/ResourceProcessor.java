package nlk.util;

import java.io.File;

import nlk.base.ConceptMap;

/**
 * Resource processor that processes resources in a directory tree. Customize the
 * performAlgorithm() method to do what you want done.
 * 
 */

public class ResourceProcessor 
{	
    
	////////////////
	// Other Methods
	////////////////
	
	public static void main(
	    String[] args
	    ) throws Exception
	{
	    String funcname = "ResourceProcessor::main: ";

		// Check command line
		if (args.length != 1) {
			System.out.println("Usage: java ResourceProcessor <folder or cmap>");
			System.exit(1);
		}

		// Process cmaps command line cmap
		String pathname = args[0];
		processCmaps(pathname);

		System.out.println(funcname 
		    + "Exited normally.");
	}
	
	/**
	 * Recursive. In each directory, all files are handled before any subdirectory. Only paths
	 * ending in ".cmap" (any case) are processed.
	 */
	public static void processCmaps(
	    String pathname
	    ) throws Exception
	{
	    String funcname = "ProcessResource::main: ";

		// If file exits, process it 
		File file = new File(pathname);
		if (!file.exists()) {
			System.err.println(funcname 
			    + "Error: " 
			    + pathname
			    + " apparently doesn't exist.");
			return;
		}
		
		// If it is a directory then descend it looking for cmaps
		if (file.isDirectory()) {
		    File[] files = file.listFiles();

			// Process files
			for (int i = 0; i < files.length; i++) {
				File f = files[i];
				if (!f.getName().equals(".") &&     // skip . and ..
					!f.getName().equals("..") &&
					!f.isDirectory()) {
					processCmaps(f.getAbsolutePath());
				}
			}

			// Process subdirectories
			for (int i = 0; i < files.length; i++) {
				File f = files[i];
				if (!f.getName().equals(".") &&     // skip . and ..
					!f.getName().equals("..") &&
					f.isDirectory()) {
					processCmaps(f.getAbsolutePath());
				}
			}
			
			return;
		}

		// Check if file is cmap
		int lastDot = pathname.lastIndexOf(".");
		// The suffix is taken from the whole path. For example, "a.v2/notes" yields ".v2/notes"
		// and is skipped.
		if (lastDot < 0) {
			    return;
		}
		String suffix = pathname.substring(lastDot);
		if (!suffix.equalsIgnoreCase(".cmap")) {
			    return;
		}
		System.out.println(funcname 
			+ "Processing " 
			+ pathname);
		
		// Read cmap
		Cmap cmap = new Cmap(pathname);
		ConceptMap conceptMap = cmap.readCmap();

		// Perform algorithm
		ConceptMap newConceptMap = performAlgorithm(conceptMap);

		// Write new cmap
		if (newConceptMap != null) {
		    cmap.writeCmapPart(newConceptMap);
			cmap.save(pathname);
		}
	}
	
	// Modify cmap part minimally. A non-null value must be returned for the cmap to be saved or null for it not to be saved.
	private static ConceptMap performAlgorithm(
	    ConceptMap conceptMap ///< Concept map to process
		)
	{
		// Do nothing but return cmap (returning null means cmap will not be saved)
		return conceptMap;
	}

} // class ResourceProcessor
