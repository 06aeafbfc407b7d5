package nlk.xml;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter for one export format: shows directories and the files whose names end
 * with one of the format's extensions (case ignored); the format's name is the description.
 */
public class XMLFileFilter extends FileFilter
{
	/**
	 * @param description name of the format, shown in the chooser
	 * @param extensions accepted name endings, with their dot (".cxl")
	 */
	public XMLFileFilter(String description, String[] extensions)
	{
		_description = description;
		// Copied, so later changes to the caller's array do not alter the filter. With null, only
		// directories are accepted.
		_extensions = extensions == null ? new String[0] : extensions.clone();
	}

	public boolean accept(File file)
	{
		if (file == null)
			return false;
		// Directories always pass so the user can move into them.
		if (file.isDirectory())
			return true;
		String name = file.getName().toLowerCase();
		for (int i = 0; i < _extensions.length; i++)
			if (name.endsWith(_extensions[i].toLowerCase()))
				return true;
		return false;
	}

	public String getDescription()
	{
		return _description;
	}

	public String[] getExtensions()
	{
		return _extensions.clone();
	}

	private final String _description;
	private final String[] _extensions;
}
