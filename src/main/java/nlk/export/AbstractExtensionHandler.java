package nlk.export;

import java.awt.Component;
import java.io.File;

import nlk.cmap.CMapExporter;
import nlk.util.CMapComponent;

/**
 * Abstract implementation of a CMapExporter.ExtensionHandler.  Subclasses only need to implement the missing methods
 * of the CMapExporter.ExtensionHandler interface.
 *
 */

public abstract class AbstractExtensionHandler implements CMapExporter.ExtensionHandler
{
	/**
	 * Creates a new AbstractExtensionHandler.
	 * @param desc a description of this Exporter
	 * @param exts an array of strings that represents the file extensions this Exporter handles.  The first entry in the
	 * array is considered the default extension.
	 * @throws NullPointerException  if any of the parameters is {@code null}
	 */
	public AbstractExtensionHandler(String desc, String[] exts)
	{
		// Both arguments are checked before any use, so the exception names the null argument.
		if (desc == null)
			throw(new NullPointerException("desc"));

		if (exts == null)
			throw(new NullPointerException("exts"));

		// The array is kept, not copied, so later changes made by the caller show up in
		// getExtensions.
		_exts = exts;
		_shortDescription = desc;

		StringBuffer sb = new StringBuffer(desc);

		// Builds the long description. For example, desc "Pdf" with {"pdf", "ps"} gives "Pdf
		// (.pdf, .ps)". With an empty array the description is desc alone.
		if (_exts.length > 0)
		{
			sb.append(" (");
			for (int i = 0; i < _exts.length; i++)
			{
				sb.append(".").append(exts[i]);
				if (i < _exts.length - 1)
					sb.append(", ");
			}

			sb.append(")");
		}

		this._description = sb.toString();
	}

	public String getDescription()
	{
		return (_description);
	}

	public String getShortDescription()
	{
		return (_shortDescription);
	}

	public String[] getExtensions()
	{
		return (_exts);
	}

	public String getDefaultExtension()
	{
		// An empty array has no default extension, so null is returned.
		if ((_exts != null) && _exts.length > 0)
			return (_exts[0]);

		return (null);
	}

	public abstract boolean hasOptionPanel();

	public abstract void showOptionPanel(Component parent);

	public abstract boolean exportToFile(File f, CMapComponent cmc);

	//-------------------------------------------------------------------------
	// Instance variables
	//-------------------------------------------------------------------------

	/**
	 * Complete description of this Exporter, including the array of valid file extensions as
	 * returned by #getExtensions
	 */
	protected String _description;

	/**
	 * Short, concise description of this Exporter.
	 */
	protected String _shortDescription;

	/**
	 * The list of file extensions understood by this Exporter.  The first entry, if any, is the
	 * default extension.
	 */
	protected String[] _exts;
}
