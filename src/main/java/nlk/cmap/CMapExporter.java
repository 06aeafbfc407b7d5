/*
 * Contract for a map exporter: it offers extension handlers, each describing its file types, an
 * optional option panel, and writing a map to a file.
 */
package nlk.cmap;

import java.awt.Component;
import java.io.File;

import nlk.util.CMapComponent;

public interface CMapExporter
{
	public ExtensionHandler[] getExtensionHandlers();

	public interface ExtensionHandler
	{
		public String getDescription();
		public String getShortDescription();
		public String[] getExtensions();
		public String getDefaultExtension();
		public boolean hasOptionPanel();
		public void showOptionPanel(Component parent);
		public boolean exportToFile(File file, CMapComponent cmc);
	}
}
