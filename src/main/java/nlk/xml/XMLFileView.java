package nlk.xml;

import java.io.File;

import javax.swing.filechooser.FileView;

/**
 * File chooser view that names the map export formats by their extension (.cxl, .ivml, .xml,
 * .json); other files are left to the look and feel.
 */
public class XMLFileView extends FileView
{
	public String getTypeDescription(File f)
	{
		// Null lets the look and feel describe directories and unknown files.
		if (f == null || f.isDirectory())
			return null;
		String name = f.getName().toLowerCase();
		if (name.endsWith(".cxl"))
			return "CXL";
		if (name.endsWith(".ivml"))
			return "IVML";
		if (name.endsWith(".json"))
			return "JSON";
		if (name.endsWith(".xml"))
			return "XML";
		return null;
	}

	public Boolean isTraversable(File f)
	{
		// Null for a missing file defers to the look and feel.
		return f == null ? null : Boolean.valueOf(f.isDirectory());
	}
}
