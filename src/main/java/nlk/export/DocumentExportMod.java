/*
 * Plugs into the core module lifecycle as a concept map exporter that writes vector PDF, SVG and
 * EPS files. The constructor loads the resource bundle and builds the extension handlers from
 * numbered bundle keys. initialize stores the core, and initCompleted then posts three exporter
 * registration events, for PDF, PS and SVG, with menu text and order taken from the bundle. Given
 * a target file and component, a handler's exportToFile copies the map into a SimpleCMapComp,
 * waits briefly for images, sizes the page, picks a format and paints into the matching graphics
 * engine. The export methods print failures and return false rather than throwing.
 */
package nlk.export;

import com.lowagie.text.Document;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfWriter;

import core.base.Core;
import core.base.MenuItemParams;
import core.util.I18N;

import de.erichseifert.vectorgraphics2d.Processor;
import de.erichseifert.vectorgraphics2d.VectorGraphics2D;
import de.erichseifert.vectorgraphics2d.eps.EPSProcessor;
import de.erichseifert.vectorgraphics2d.intermediate.CommandSequence;
import de.erichseifert.vectorgraphics2d.util.PageSize;

import java.awt.Component;
import java.awt.Graphics2D;
import java.io.File;
import java.io.FileOutputStream;

import nlk.cmap.CMapExporter;
import nlk.event.cmap.CMapRegisterExporterEvt;
import nlk.util.CMapComponent;
import nlk.util.SimpleCMapComp;

import org.jfree.svg.SVGGraphics2D;
import org.jfree.svg.SVGUtils;

/**
 * Document Export Module for CMaps.
 * Supports vector exports (PDF, EPS/PS, SVG).
 */
public class DocumentExportMod implements core.base.Module, CMapExporter
{
	public DocumentExportMod()
	{
		_i18N = new I18N("nlk.export.encodings.DocumentExportMod");
		// init reads the bundle, so _i18N has to be assigned on the line before this call.
		init();
	}

	public void addDSInstances() throws Exception
	{
		// Not constructing anything
	}

	public void addEvtHandlers() throws Exception
	{
		// Not constructing any event handlers
	}

	public void addMenus() throws Exception
	{
		// Menu registration handled in initCompleted
	}

	public void finalCleanup()
	{
		// Nothing to do
	}

	public String getAuthorAddress()
	{
		return (_authorEmailAddress);
	}

	public String getDescription()
	{
		return (_description);
	}

	public void getFromCore() throws Exception
	{
		// Do nothing
	}

	public String getName()
	{
		return (_name);
	}

	public String getVersion()
	{
		return (_version);
	}

	public void initCompleted()
	{
		// Nothing is registered when init left the handler array null.
		if (_extensionHandlers != null)
		{
			// A missing or non-numeric order value makes parseInt throw; the stack trace is
			// printed, and the formats after it in this block are not registered.
			try
			{
				// Register multiple menu items for various formats
				MenuItemParams mip = new MenuItemParams(
					_i18N.getString("File_Export_PDF_MenuItem_Text"),
					Integer.parseInt(_i18N.getString("File_Export_PDF_MenuItem_Order")));
				// The same module instance is both event source and exporter for every format, so
				// all three menu items share one handler array.
				_core.postModuleEvt(new CMapRegisterExporterEvt(this, "PDF", this, mip));

				mip = new MenuItemParams(
					_i18N.getString("File_Export_PS_MenuItem_Text"),
					Integer.parseInt(_i18N.getString("File_Export_PS_MenuItem_Order")));
				_core.postModuleEvt(new CMapRegisterExporterEvt(this, "PS", this, mip));

				mip = new MenuItemParams(
					_i18N.getString("File_Export_SVG_MenuItem_Text"),
					Integer.parseInt(_i18N.getString("File_Export_SVG_MenuItem_Order")));
				_core.postModuleEvt(new CMapRegisterExporterEvt(this, "SVG", this, mip));
			}
			catch (Exception xcp)
			{
				xcp.printStackTrace();
			}
		}
	}

	public void initialize(Core core) throws Exception
	{
		// _core has to be set here before initCompleted, which posts its events through it.
		_core = core;
	}

	public boolean okToTerminate()
	{
		return (true);
	}

	public void preliminaryCleanup() throws Exception
	{
		// Do nothing
	}

	public void registerDSTypes() throws Exception
	{
		// Do nothing
	}

	public void registerPopupTypes() throws Exception
	{
		// Do nothing
	}

	public ExtensionHandler[] getExtensionHandlers()
	{
		// May be null, and single entries may be null when a filter's description or extension
		// count is absent or invalid in the bundle.
		return (_extensionHandlers);
	}

	private void init()
	{
		String methodName = "DocumentExportMod::init: ";
		// The handler count comes from the bundle; a value starting with the missing-key marker
		// leaves the array null, which also stops menu registration.
		String nKeys = _i18N.getString("Export_To_Document_Num_Filters");
		if (!nKeys.startsWith("MISSING I18N KEY="))
		{
			int iNumFilters;

			try
			{
				iNumFilters = Integer.parseInt(nKeys);
			}
			catch (Exception xcp)
			{
				System.out.println(methodName + "Invalid value for number of Filters in encodings file.");
				// A non-numeric count yields an empty array rather than null, so no handlers exist
				// but initCompleted still registers the menus.
				iNumFilters = 0;
			}

			_extensionHandlers = new ExtensionHandler[iNumFilters];
			// Filters are numbered from 1 in the bundle keys but stored from index 0, so filter 3
			// lands in slot 2.
			for (int iFilter = 1; iFilter <= _extensionHandlers.length; iFilter++)
			{
				String desc = _i18N.getString("Export_Document_Filter_" + iFilter + "_Description");
				if (!desc.startsWith("MISSING I18N KEY="))
				{
					int iNumExts = 0;
					nKeys = _i18N.getString("Export_Document_Filter_" + iFilter + "_Num_exts");
					if (!nKeys.startsWith("MISSING I18N KEY="))
					{
						try
						{
							iNumExts = Integer.parseInt(nKeys);
						}
						catch (Exception xcp)
						{
							System.out.println(methodName + "Invalid value for number of Exts for filter '" + iFilter + "' in encodings file.");
							// A bad extension count skips only this filter and leaves its slot
							// null.
							continue;
						}

						String exts[] = new String[iNumExts];
						// Extension keys are numbered from 1 to the count, so
						// Export_Document_Filter_2_ext_1 fills exts[0]; a value carrying the
						// missing-key marker leaves that element null.
						for (int iExt = 1; iExt <= exts.length; iExt++)
						{
							String ext = null;
							try
							{
								ext = _i18N.getString("Export_Document_Filter_" + iFilter + "_ext_" + iExt);
							}
							catch (Exception e) { }

							if (!ext.startsWith("MISSING I18N KEY="))
								exts[iExt - 1] = ext;
						}
						try
						{
							// The first stored extension becomes this handler's default extension.
							_extensionHandlers[iFilter - 1] = new DefaultExtensionHandler(desc, exts);
						}
						catch (Error xcp)
						{
							xcp.printStackTrace();
							// An Error while building any handler discards the whole array, which
							// also stops initCompleted from registering menus.
							_extensionHandlers = null;
							return;
						}
					}
				}
			}
		}
	}

	//-------------------------------------------------------------------------
	//  Instance Variables
	//
	private I18N _i18N;

	private String _name = "Document Export Module";
	private String _description = "This module exports a Cmap to EPS, PDF, PS, and SVG formats using modern vector engines.";
	private String _version = "2.0";
	private String _authorEmailAddress = "exportdev@mail.example";
	private Core _core;

	private ExtensionHandler[] _extensionHandlers = null;

	/**
	 * One handler class serves every filter; the format actually written is chosen on each call in
	 * exportToFile.
	 */
	private class DefaultExtensionHandler extends AbstractExtensionHandler
	{
		public DefaultExtensionHandler(String desc, String exts[]) throws IllegalArgumentException
		{
			super(desc, exts);
		}

		public boolean hasOptionPanel()
		{
			return (false);
		}

		public void showOptionPanel(Component parent)
		{
			// Do nothing as there is no option panel
		}

		public boolean exportToFile(File f, CMapComponent cmc)
		{
			// A null file or component is reported as failure before anything is created or
			// written.
			if ((f == null) || (cmc == null))
				return (false);

			boolean bRetVal = false;
			SimpleCMapComp scmc = new SimpleCMapComp(cmc.getGraphicalConceptMapRef());
			// Paints from a separate SimpleCMapComp built on the map's graphical reference, with
			// headers and footers turned on.
			scmc.drawHeadersAndFooters(true);

			// Wait for the images to be rasterized
			int i = 1;
			// Polls every 10 ms. i starts at 1 and the break fires when it reaches 101, so the
			// wait ends after 101 sleeps, about one second, even if the images are still not
			// ready. Interrupts are ignored.
			while (!scmc.areAllImagesRasterized())
			{
				try
				{
					Thread.sleep(10);
				}
				catch (InterruptedException xcp)
				{
					;
				}

				if (i++ > 100)
					break;
			}

			System.out.println("***>>> Exporting document file: " + f.getName());
			System.out.println("***>>>    images ready = " + (scmc.areAllImagesRasterized() ? "TRUE" : "FALSE"));

			// Get the size from preferred size (all components should implement this)
			int width = scmc.getPreferredSize().width;
			int height = scmc.getPreferredSize().height;

			// Provide defaults if size is invalid
			if (width <= 0)
				width = 1024;
			// A non-positive preferred size falls back to 1024 by 768, and that size becomes the
			// page or canvas size for every format.
			if (height <= 0)
				height = 768;

			String fileName = f.getName().toLowerCase();

			// The checks run in the order PDF, SVG, then EPS or PS; each branch accepts either the
			// file's suffix or a matching entry in this handler's own extension list, and the
			// first match wins.
			if (fileName.endsWith(".pdf") || isExtensionSupported("pdf"))
			{
				bRetVal = exportToPdf(f, scmc, width, height);
			}
			else if (fileName.endsWith(".svg") || isExtensionSupported("svg"))
			{
				bRetVal = exportToSvg(f, scmc, width, height);
			}
			else if (fileName.endsWith(".eps") || fileName.endsWith(".ps") || isExtensionSupported("eps") || isExtensionSupported("ps"))
			{
				bRetVal = exportToEps(f, scmc, width, height);
			}
			else
			{
				// Default to PDF if extension is unknown
				bRetVal = exportToPdf(f, scmc, width, height);
			}

			// Runs after every branch, including failed exports, because each export method
			// returns false instead of throwing.
			scmc.cleanUpComputedData();

			return bRetVal;
		}

		/**
		 * Matches case-insensitively against this handler's extensions and skips null entries that
		 * init may leave.
		 */
		private boolean isExtensionSupported(String targetExt)
		{
			String[] exts = this.getExtensions();
			if (exts != null)
			{
				for (String e : exts)
				{
					if (e != null && e.equalsIgnoreCase(targetExt))
						return true;
				}
			}
			return false;
		}

		private boolean exportToPdf(File f, SimpleCMapComp scmc, int width, int height)
		{
			try
			{
				// PDF engine
				Rectangle pageSize = new Rectangle(width, height);
				// Zero margins on a page of exactly the component's size, so one PDF point
				// corresponds to one component pixel.
				Document document = new Document(pageSize, 0, 0, 0, 0);
				FileOutputStream fos = new FileOutputStream(f);
				PdfWriter writer = PdfWriter.getInstance(document, fos);
				// The document must be open before getDirectContent and createGraphics are used.
				document.open();
				PdfContentByte cb = writer.getDirectContent();
				Graphics2D g2 = cb.createGraphics(width, height);
				
				scmc.paint(g2);
				g2.dispose();
				// The graphics are disposed before the document is closed, so the painted content
				// is committed to the page first.
				document.close();
				fos.close();
				
				System.out.println("Successfully exported PDF: " + f.getAbsolutePath());
				return true;
			}
			catch (Throwable t)
			{
				System.err.println("Error exporting PDF: " + f.getAbsolutePath());
				t.printStackTrace();
				return false;
			}
		}

		private boolean exportToSvg(File f, SimpleCMapComp scmc, int width, int height)
		{
			try
			{
				// SVG engine
				SVGGraphics2D g2 = new SVGGraphics2D(width, height);
				scmc.paint(g2);
				// The SVG is built in memory and written to the file only after painting has
				// finished.
				SVGUtils.writeToSVG(f, g2.getSVGElement());
				System.out.println("Successfully exported SVG: " + f.getAbsolutePath());
				return true;
			}
			catch (Throwable t)
			{
				System.err.println("Error exporting SVG: " + f.getAbsolutePath());
				t.printStackTrace();
				return false;
			}
		}

		private boolean exportToEps(File f, SimpleCMapComp scmc, int width, int height)
		{
			try
			{
				// EPS engine
				VectorGraphics2D g2 = new VectorGraphics2D();
				// Painting only records drawing commands; the page size is applied when the EPS
				// processor turns them into a document.
				scmc.paint(g2);
				Processor processor = new EPSProcessor();
				CommandSequence commands = g2.getCommands();
				de.erichseifert.vectorgraphics2d.Document doc = processor.getDocument(commands, new PageSize(width, height));
				FileOutputStream fos = new FileOutputStream(f);
				doc.writeTo(fos);
				fos.close();
				System.out.println("Successfully exported EPS: " + f.getAbsolutePath());
				return true;
			}
			catch (Throwable t)
			{
				System.err.println("Error exporting EPS: " + f.getAbsolutePath());
				t.printStackTrace();
				return false;
			}
		}
	}
}
