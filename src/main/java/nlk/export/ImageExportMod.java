/*
 * Provides a plug-in module that exports a concept map as an image file, with one extension
 * handler per file filter listed in the I18N resource bundle. The constructor reads that bundle
 * through init() and builds the handler array that getExtensionHandlers() later hands out.
 * initialize() must run before initCompleted(), because initCompleted() posts a registration event
 * through the stored Core reference. Each handler keeps its own scale and quality, which its
 * option dialog edits and exportToFile() passes to the image writer. Handlers for filters that
 * list a jpg or jpeg extension also show a quality field.
 */
package nlk.export;

import core.base.Core;
import core.base.MenuItemParams;
import core.util.I18N;
import core.util.SysUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.io.File;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import nlk.base.GraphicalConceptMap;
import nlk.cmap.CMapExporter;
import nlk.event.cmap.CMapRegisterExporterEvt;
import nlk.util.CMapComponent;
import nlk.util.SimpleCMapComp;
import nlk.util.WholeNumberField;

public class ImageExportMod implements core.base.Module, CMapExporter {

	/**
	 * Loads the bundle before calling init(), since init() reads every filter definition from it.
	 */
	public ImageExportMod() {
		_i18N = new I18N("nlk.export.encodings.ImageExportMod");
		init();
	} 

	/** Implementation of Module interface */
	public void addDSInstances() throws Exception {
	}

	/** Implementation of Module interface */
	public void addEvtHandlers() throws Exception {
	}

	/** Implementation of Module interface */
	public void addMenus() throws Exception {
	}

	/** Implementation of Module interface */
	public void finalCleanup() {}

	/** Implementation of Module interface */
	public String getAuthorAddress() {
		return _authorEmailAddress;
	}

	/** Implementation of Module interface */
	public String getDescription() {
		return _description;
	}

	/** Implementation of Module interface */
	public void getFromCore() throws Exception {
	}

	/** Implementation of Module interface */
	public String getName() {
		return _name;
	}

	/** Implementation of Module interface */
	public String getVersion() {
		return _version;
	}

	/** Implementation of Module interface */
	public void initCompleted() {
		// The menu text, order and mnemonic all come from the bundle; the order string is parsed
		// as an integer.
		MenuItemParams mip = new MenuItemParams(
			_i18N.getString("File_Export_MenuItem_Text"),
			Integer.parseInt(_i18N.getString("File_Export_MenuItem_Order")),
			SysUtils.getKeyCode(_i18N.getString("File_Export_MenuItem_Mnemonic")));
		try {
			// Registers this module as an exporter under the "JPG" key, with this object both as
			// the event source and as the exporter.
			CMapRegisterExporterEvt evt =
				new CMapRegisterExporterEvt(
					this, "JPG", this, mip);
			_core.postModuleEvt(evt);
		} catch (Exception xcp) {
			xcp.printStackTrace();
		}
	} 

	/** Implementation of Module interface */
	public void initialize(Core core) throws Exception {
		// Kept for initCompleted(), which posts its event through it; calling that method first
		// would hit a null reference.
		_core = core;
	}

	/** Implementation of Module interface */
	public boolean okToTerminate() {
		return true;
	}

	/** Implementation of Module interface */
	public void preliminaryCleanup() throws Exception {
	}

	/** Implementation of Module interface */
	public void registerDSTypes() throws Exception {
	}

	/** Implementation of Module interface */
	public void registerPopupTypes() throws Exception {
	}

	/** Implementation of CMapExporter interface */
	public CMapExporter.ExtensionHandler[] getExtensionHandlers() {
		return _extensionHandlers;
	}

	private I18N _i18N;
	private String _name = "Image Export Module";
	private String _description = "This module exports a Cmap to JPEG, PNG and BMP formats.";
	private String _version = "1.0";
	private String _authorEmailAddress = "module-dev@tools.example";

	//send/receive notifications
	private Core _core;

	/**
	 * Filled once by init(). It stays null when the filter count key is missing from the bundle. A
	 * slot stays null when its filter has no description, or when its extension count is missing
	 * or cannot be parsed.
	 */
	private CMapExporter.ExtensionHandler[] _extensionHandlers;

	/**
	 * A value starting with "MISSING I18N KEY=" is treated as an absent key. Filters are numbered
	 * from 1, so filter n fills slot n-1. For example, a count of 2 reads the
	 * Export_Image_Filter_1_* and Export_Image_Filter_2_* keys.
	 */
	private void init() {
		final String methodName = "ImageExportMod::init: ";
		String nKeys = _i18N.getString("Export_To_Image_Num_Filters");
		if (!nKeys.startsWith("MISSING I18N KEY=")) {
			int iNumFilters;
			try {
				iNumFilters = Integer.parseInt(nKeys);
			} catch (Exception xcp) {
				System.out.println(methodName + "Invalid value for number of " +
					"Filters in encodings file.");
				// An unparsable count gives an empty handler array rather than a null one.
				iNumFilters = 0;
			}
			_extensionHandlers = new CMapExporter.ExtensionHandler[iNumFilters];
			for (int iFilter = 1; iFilter <= _extensionHandlers.length; iFilter++) {
				String desc = _i18N.getString("Export_Image_Filter_" + iFilter + "_Description");
				if (!desc.startsWith("MISSING I18N KEY=")) {
					int iNumExts = 0;
					nKeys = _i18N.getString("Export_Image_Filter_" + iFilter + "_Num_exts");
					if (!nKeys.startsWith("MISSING I18N KEY=")) {
						try {
							iNumExts = Integer.parseInt(nKeys);
						} catch (Exception xcp) {
							System.out.println(methodName + "Invalid value for number of " +
								"Exts for filter '" + iFilter + "' in encodings file.");
							// Skips only this filter and leaves its slot null; later filters are
							// still read.
							continue;
						}

						boolean useJPEGExtHandler = false;
						String[] exts = new String[iNumExts];
						for (int iExt = 1; iExt <= exts.length; iExt++) {
							String ext = null;
							try {
								ext = _i18N.getString("Export_Image_Filter_" + iFilter + "_ext_" + iExt);
							} catch (Exception xcp) {
								;
							}
							if (!ext.startsWith("MISSING I18N KEY=")) {
								// An extension whose key is missing leaves a null entry at that
								// position in exts.
								exts[iExt-1] = ext;
								if (ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg"))
									useJPEGExtHandler = true;
							}
						}
						// One jpg or jpeg extension anywhere in the filter's list is enough to
						// give the whole filter the handler with a quality option.
						if (useJPEGExtHandler)
							_extensionHandlers[iFilter-1] = new JPEGImageExtensionHandler(desc, exts);
						else
							_extensionHandlers[iFilter-1] = new DefaultImageExtensionHandler(desc, exts);
					}
				}
			}
		}
	} 

	private class DefaultImageExtensionHandler
		extends AbstractExtensionHandler
	{
		public DefaultImageExtensionHandler(String desc, String[] exts) {
			super(desc, exts);
		}

		public boolean hasOptionPanel() {
			return true;
		}

		/**
		 * Builds a percent field and a DPI field that mirror each other, then shows them in an
		 * OK/Cancel dialog. DPI is the scale applied to a base of 72: dpi = round(scale / 100 *
		 * 72). For example, 300% gives 216 DPI.
		 */
		public void showOptionPanel(Component parent) {
			_jtScale = new WholeNumberField(300, 4);
			_jtScale.setHorizontalAlignment(SwingConstants.RIGHT);
			// The value is set before the listener is attached, so no event fires while _jtDPI may
			// still be null.
			_jtScale.setValue(_iScale);
			_jtScale.getDocument().addDocumentListener(new DocumentListener() {
				public void changedUpdate(DocumentEvent e) {
					// bIgnoreChange stops the loop between the two fields. Writing the DPI field
					// fires its listener, which sees the flag and returns instead of writing back
					// to the scale field.
					if (!bIgnoreChange) {
						bIgnoreChange = true;
						_iScale = _jtScale.getValue();
						System.out.println("Changed DPI to - " + (int)((((double)_iScale / 100.0) * 72.0) + 0.5));
						_jtDPI.setValue((int)((((double)_iScale / 100.0) * 72.0) + 0.5));
						bIgnoreChange = false;
					}					
				}

				public void insertUpdate(DocumentEvent e) {
					if (!bIgnoreChange) {
						bIgnoreChange = true;
						_iScale = _jtScale.getValue();
						System.out.println("Changed DPI to - " + (int)((((double)_iScale / 100.0) * 72.0) + 0.5));
						_jtDPI.setValue((int)((((double)_iScale / 100.0) * 72.0) + 0.5));
						bIgnoreChange = false;
					}					
				}

				public void removeUpdate(DocumentEvent e) {
					if (!bIgnoreChange) {
						bIgnoreChange = true;
						_iScale = _jtScale.getValue();
						System.out.println("Changed DPI to - " + (int)((((double)_iScale / 100.0) * 72.0) + 0.5));
						_jtDPI.setValue((int)((((double)_iScale / 100.0) * 72.0) + 0.5));
						bIgnoreChange = false;
					}					
				}
			});
			
			// Created after the scale listener is attached but before the dialog opens, so it
			// exists by the time the user first edits the scale.
			_jtDPI = new WholeNumberField(72, 4);
			_jtDPI.setHorizontalAlignment(SwingConstants.RIGHT);
			// As with the scale field, the value is set before this field's listener exists, so
			// _iScale is not re-derived from the rounded DPI.
			_jtDPI.setValue((int)((((double)_iScale / 100.0) * 72.0) + 0.5));
			_jtDPI.getDocument().addDocumentListener(new DocumentListener() {
				public void changedUpdate(DocumentEvent e) {
					if (!bIgnoreChange) {
						bIgnoreChange = true;
						int iDPI = _jtDPI.getValue();
						// The inverse conversion: scale = round(dpi / 72 * 100). For example, 100
						// DPI gives 138.89 plus 0.5, truncated to 139%. A round trip can drift by
						// a point, which is why only one direction runs per edit.
						_iScale = (int) (((((double)iDPI / 72.0)*100.0) + 0.5));
						_jtScale.setValue(_iScale);
						bIgnoreChange = false;
					}					
				}

				public void insertUpdate(DocumentEvent e) {
					if (!bIgnoreChange) {
						bIgnoreChange = true;
						int iDPI = _jtDPI.getValue();
						_iScale = (int) (((((double)iDPI / 72.0)*100.0) + 0.5));
						_jtScale.setValue(_iScale);
						bIgnoreChange = false;
					}					
				}

				public void removeUpdate(DocumentEvent e) {
					if (!bIgnoreChange) {
						bIgnoreChange = true;
						int iDPI = _jtDPI.getValue();
						_iScale = (int) (((((double)iDPI / 72.0)*100.0) + 0.5));
						_jtScale.setValue(_iScale);
						bIgnoreChange = false;
					}					
				}
			});
			
			JPanel bScale = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			bScale.add(_jtScale);
			bScale.add(new JLabel("%  "));
			bScale.add(_jtDPI);
			bScale.add(new JLabel("DPI"));
			
			JPanel p = new JPanel(new FlowLayout(FlowLayout.CENTER));
			p.add(new JLabel( _i18N.getString("Export_Image_Scale_Text")));
			p.add(bScale);
			int rc = JOptionPane.showConfirmDialog(parent,
				p,
				_i18N.getString("Export_Image_Options_Title_Text") + " " + _description,
				JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE);

			// The listeners have already been writing _iScale while the user types. On OK, the
			// value is read once more from the scale field.
			if (rc == JOptionPane.OK_OPTION) {
				_iScale = _jtScale.getValue();
			}
		} 

		/**
		 * Converts the percent scale to a factor before passing it, so 300 becomes 3.0. Any
		 * exception is printed and reported as false rather than thrown.
		 */
		public boolean exportToFile(File outputFile, CMapComponent cmc) {
			GraphicalConceptMap gcm = cmc.getGraphicalConceptMapRef();
			try {
				SimpleCMapComp.exportMapToImageFile(gcm, outputFile.getPath(), _iQuality, (_iScale/100.0), true);
				return true;
			} catch (Exception xcp) {
				xcp.printStackTrace();
			}
			return false;
		}

		/**
		 * Used by exportToFile() in both handlers, but only the JPEG handler's dialog and
		 * setQuality() change it.
		 */
		protected int _iQuality = 90; // out of 100
		protected int _iScale = 300; // percent

		protected WholeNumberField _jtScale = null;
		protected WholeNumberField _jtDPI = null;

		/**
		 * Shared by both listeners of one dialog, so the two fields can tell a user edit from a
		 * programmatic update.
		 */
		protected boolean bIgnoreChange = false;
	} 

	/**
	 * Adds a quality setting to the base handler. The option dialog repeats the linked scale and
	 * DPI fields and adds a quality field limited to 0 to 100.
	 */
	private class JPEGImageExtensionHandler
			extends DefaultImageExtensionHandler
	{
		public JPEGImageExtensionHandler(String desc, String[] exts) {
			// Sets the same 300% default as the base class, so JPEG exports start at 216 DPI.
			super(desc, exts);
			// default scale of 300% for JPEGs
			_iScale = 300;
		} 

		/**
		 * Changes the quality used by later exports from this handler without opening the dialog.
		 */
		public void setQuality(int iQuality) {
			_iQuality = iQuality;
		} 

		public void showOptionPanel(Component parent) {
			// Same linked scale and DPI setup as the base dialog, including setting each value
			// before attaching its listener.
			_jtScale = new WholeNumberField(300, 4);
			_jtScale.setHorizontalAlignment(SwingConstants.RIGHT);
			_jtScale.setValue(_iScale);
			_jtScale.getDocument().addDocumentListener(new DocumentListener() {
				public void changedUpdate(DocumentEvent e) {
					if (!bIgnoreChange) {
						bIgnoreChange = true;
						_iScale = _jtScale.getValue();
						System.out.println("Changed DPI to - " + (int)((((double)_iScale / 100.0) * 72.0) + 0.5));
						_jtDPI.setValue((int)((((double)_iScale / 100.0) * 72.0) + 0.5));
						bIgnoreChange = false;
					}					
				}

				public void insertUpdate(DocumentEvent e) {
					if (!bIgnoreChange) {
						bIgnoreChange = true;
						_iScale = _jtScale.getValue();
						System.out.println("Changed DPI to - " + (int)((((double)_iScale / 100.0) * 72.0) + 0.5));
						_jtDPI.setValue((int)((((double)_iScale / 100.0) * 72.0) + 0.5));
						bIgnoreChange = false;
					}					
				}

				public void removeUpdate(DocumentEvent e) {
					if (!bIgnoreChange) {
						bIgnoreChange = true;
						_iScale = _jtScale.getValue();
						System.out.println("Changed DPI to - " + (int)((((double)_iScale / 100.0) * 72.0) + 0.5));
						_jtDPI.setValue((int)((((double)_iScale / 100.0) * 72.0) + 0.5));
						bIgnoreChange = false;
					}					
				}
			});
			
			_jtDPI = new WholeNumberField(72, 4);
			_jtDPI.setHorizontalAlignment(SwingConstants.RIGHT);
			_jtDPI.setValue((int)((((double)_iScale / 100.0) * 72.0) + 0.5));
			_jtDPI.getDocument().addDocumentListener(new DocumentListener() {
				public void changedUpdate(DocumentEvent e) {
					// Guarded the same way as the base dialog, so setting the scale field from a
					// DPI edit does not echo back into the DPI field.
					if (!bIgnoreChange) {
						bIgnoreChange = true;
						int iDPI = _jtDPI.getValue();
						_iScale = (int) (((((double)iDPI / 72.0)*100.0) + 0.5));
						_jtScale.setValue(_iScale);
						bIgnoreChange = false;
					}					
				}

				public void insertUpdate(DocumentEvent e) {
					if (!bIgnoreChange) {
						bIgnoreChange = true;
						int iDPI = _jtDPI.getValue();
						_iScale = (int) (((((double)iDPI / 72.0)*100.0) + 0.5));
						_jtScale.setValue(_iScale);
						bIgnoreChange = false;
					}					
				}

				public void removeUpdate(DocumentEvent e) {
					if (!bIgnoreChange) {
						bIgnoreChange = true;
						int iDPI = _jtDPI.getValue();
						_iScale = (int) (((((double)iDPI / 72.0)*100.0) + 0.5));
						_jtScale.setValue(_iScale);
						bIgnoreChange = false;
					}					
				}
			});

			JPanel bScale = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			bScale.add(_jtScale);
			bScale.add(new JLabel("%  "));
			bScale.add(_jtDPI);
			bScale.add(new JLabel("DPI"));
			JLabel lblScale = new JLabel(_i18N.getString("Export_Image_Scale_Text"));
			lblScale.setHorizontalAlignment(SwingConstants.RIGHT);
			JPanel p1 = new JPanel(new FlowLayout(FlowLayout.CENTER));
			p1.add(lblScale);
			p1.add(bScale);
			// This field has no listener, so quality is stored only when the dialog is confirmed.
			WholeNumberField jtQuality = new WholeNumberField(100, 4);
			jtQuality.setHorizontalAlignment(SwingConstants.RIGHT);
			jtQuality.setValue(_iQuality);
			jtQuality.setRange(0, 100);
			JPanel bQuality = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			bQuality.add(jtQuality);
			bQuality.add(new JLabel("%"));
			JLabel lblQuality = new JLabel(_i18N.getString("Export_Image_Quality_Text"));
			lblQuality.setHorizontalAlignment(SwingConstants.RIGHT);
			JPanel p2 = new JPanel(new FlowLayout(FlowLayout.CENTER));
			p2.add(lblQuality);
			p2.add(bQuality);
			// Sets both row labels to the wider of the two preferred widths, so the scale row and
			// the quality row line up in the vertical box.
			Dimension dLblScale = lblScale.getPreferredSize();
			Dimension dLblQuality = lblQuality.getPreferredSize();
			if (dLblScale.width > dLblQuality.width) {
					dLblQuality.width = dLblScale.width;
					lblQuality.setPreferredSize(dLblQuality);
					// The minimum size is given its own copy of the dimension, so it does not
					// share the object passed as the preferred size.
					lblQuality.setMinimumSize(new Dimension(dLblQuality));
			} else {
					dLblScale.width = dLblQuality.width;
					lblScale.setPreferredSize(dLblScale);
					lblScale.setMinimumSize(new Dimension(dLblScale));
			}
			Box p = Box.createVerticalBox();
			p.add(p1);
			p.add(p2);
			int rc = JOptionPane.showConfirmDialog(parent,
				p,
				_i18N.getString("Export_Image_Options_Title_Text") + " " + _description,
				JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE);

			// Cancel leaves _iQuality unchanged. Scale has already followed the user's edits
			// through the listeners.
			if (rc == JOptionPane.OK_OPTION) {
				_iScale = _jtScale.getValue();
				_iQuality = jtQuality.getValue();
			}
		} 
	}
}
