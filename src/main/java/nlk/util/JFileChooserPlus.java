package nlk.util;

import core.util.SysUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileSystemView;
import javax.swing.plaf.basic.BasicFileChooserUI;

/**
 * This class exists to allow the file name text field inside a JFileChooser to be
 * edited by the app, even after the user clicks on an existing file in the file
 * chooser dialog.
 * If the user clicks on a file in the dialog, that file becomes the currently
 * selected file, and the app has no way to change what's displayed in the file name
 * field in that dialog.
 * This class also handles the case where the user enters a new filename into the
 * text field, then clicks on an existing file in the file chooser window.
 */
public class JFileChooserPlus extends JFileChooser implements PropertyChangeListener, Runnable
{
	/**
	 * Every constructor registers the chooser as its own property listener, so any new constructor
	 * must do the same or the typed file name is lost on property changes.
	 */
	public JFileChooserPlus ()				{	super ();						addPropertyChangeListener (this);}
	public JFileChooserPlus (File cd)		{	super (cd);						addPropertyChangeListener (this);}
	public JFileChooserPlus (String cdp)	{	super (cdp);					addPropertyChangeListener (this);}
	public JFileChooserPlus (FileSystemView fsv)	{super (fsv);					addPropertyChangeListener (this);}
	public JFileChooserPlus (File cd, FileSystemView fsv){super (cd, fsv);			addPropertyChangeListener (this);}
	public JFileChooserPlus (String cdp, FileSystemView fsv){super (cdp, fsv);		addPropertyChangeListener (this);}

	@Override
	protected JDialog createDialog (Component parent) throws HeadlessException
	{
	  JDialog dialog = super.createDialog(parent);

	  dialog.setResizable(true);
	  dialog.setMinimumSize(new Dimension(650, 450));

	  // The field lookup is deferred until the dialog's components exist; it first looks for a
	  // text field showing the remembered name, then falls back to the first text field found.
	  SwingUtilities.invokeLater (new Runnable()
	  {	public void run()
		{	if (_jtf==null && _lastFileName!=null && !_lastFileName.isEmpty())
			{	_jtf = FindTheFileNameField (JFileChooserPlus.this, _lastFileName);
			}
			if (_jtf == null)
			{	_jtf = FindAnyTextField (JFileChooserPlus.this);
			}
			if (_jtf != null)
			{	_jtf.setColumns (45);
				_jtf.setCaretPosition (0);
			}
		}
	  });

	  return dialog;
	}

	@Override
	public void setSelectedFile (File file)
	{   
		// The superclass is updated first; the remembered name and field lookup only follow for
		// file modes.
		super.setSelectedFile (file);

		// Nothing to do when only directories can be selected.

		if (getFileSelectionMode() == JFileChooser.DIRECTORIES_ONLY)
			return;

		// Only UIs that are not a BasicFileChooserUI need the text field to be located.

		if (file != null && !(getUI() instanceof BasicFileChooserUI) && _jtf == null)
		{
			String tmp = file.getName ().trim ();
			// Names that are blank after trimming are not remembered, so an earlier typed name
			// survives.
			if (tmp.length () > 0)
			{   _lastFileName = file.getName ();

				// Runs after the UI has shown the new file name, so the search can match the field
				// by its text.
				SwingUtilities.invokeLater (new Runnable()
				{	@Override
					public void run()
					{	_jtf = JFileChooserPlus.FindTheFileNameField (JFileChooserPlus.this, _lastFileName);
						if (_jtf == null)
						{   
							_jtf = JFileChooserPlus.FindAnyTextField (JFileChooserPlus.this);
						}
						if (_jtf != null)
						{   
							_jtf.setColumns (45);
							_jtf.setCaretPosition (0);
						}
					}
				});
			}
		}
		return;
	}

	// Remembers the name currently in the file name field whenever a property
	// of the chooser changes, and puts it back into the field afterwards.
	@Override
	public void propertyChange (PropertyChangeEvent evt)
	{
		// In directory-only mode there is no file name to keep.
		if (getFileSelectionMode() == JFileChooser.DIRECTORIES_ONLY)
			return;

		String currentName = null;

		if (getUI() instanceof BasicFileChooserUI)
		{   
			BasicFileChooserUI ui = (BasicFileChooserUI) getUI ();
			// Basic UIs expose the file name directly, so no text field lookup is needed.
			currentName = ui.getFileName ();
		}
		else if (_jtf != null)
		{   
			currentName = _jtf.getText ();
		}

		if (currentName != null)
		{   
			// A blank name does not overwrite the remembered one, but the write-back is still
			// queued so the field is restored to it.
			if (currentName.trim ().length () > 0)
			{   _lastFileName = currentName.trim ();
			}

			// Deferred so the write-back runs after the chooser has finished updating the field
			// for this property change.
			SwingUtilities.invokeLater (this);
		}

		return;
	}

	/**
	 * Writes the remembered file name back into the file name field.
	 */
	@Override
	public void run ()
	{
		// Without a located field the UI is cast to BasicFileChooserUI; the other branch applies
		// only when _jtf was found, which setSelectedFile attempts for non-basic UIs.
		if (_jtf != null)
		{   
			_jtf.setText (_lastFileName);
			_jtf.setColumns (45);
			_jtf.setCaretPosition (0);
		}
		else
		{	BasicFileChooserUI ui = (BasicFileChooserUI) getUI ();
			ui.setFileName (_lastFileName);
		}
	}

	/**
	 * Depth-first search returning the first JTextField in component order; null when c is null or
	 * none exists.
	 */
	protected static JTextField FindAnyTextField (Container c)
	{
		if (c == null)
			return null;

		for (int i=0; i<c.getComponentCount(); i++)
		{   Component cnt = c.getComponent (i);

			if (cnt instanceof JTextField)
			{
				return (JTextField) cnt;
			}
			else if (cnt instanceof Container)
			{   
				JTextField retComp = FindAnyTextField ((Container)cnt);
				if (retComp != null)
					return retComp;
			}
		}

		return null;
	}

	/**
	 * Depth-first search for a JTextField whose text equals text exactly; null when c or text is
	 * null or nothing matches.
	 */
	protected static JTextField FindTheFileNameField (Container c, String text)
	{   JTextField retComp = null;

		if (c == null || text==null)
			return null;

		for (int i=0; i<c.getComponentCount(); i++)
		{   Component cnt = c.getComponent (i);

			if (cnt instanceof JTextField && ((JTextField)cnt).getText().equals (text))
			{	return (JTextField) cnt;
			}
			if (cnt instanceof Container)
			{
				retComp = FindTheFileNameField ((Container)cnt, text);
				if (retComp != null)
					return retComp;
			}
		}

		return null;
	}

	protected String _lastFileName = "";
	public JTextField _jtf = null;

	/**
	 * Variations of the standard show{Open|Save|}Dialog() functions that show the
	 * dialog window on the swing event dispatch thread (EDT).
	 */
	public static int showDialog_onSwingThread (JFileChooser showFC, Component parent, String approveButtonText)
	{	try
		{	SysUtils.HandlePossibleJFileChooserBug ();
			// This instance only hosts the inner runnable; the dialog shown is showFC.
			JFileChooserPlus jfc = new JFileChooserPlus ();
			JFileChooserPlus.JFCRunnable jfcr = jfc.new JFCRunnable (showFC, parent, approveButtonText, "show");
			System.out.println ("JFCP::SDOST is " + (SwingUtilities.isEventDispatchThread() ? "" : "NOT ") + "on EDT.");
			// Runs directly when already on the EDT, since invokeAndWait called from the EDT
			// throws.
			if (SwingUtilities.isEventDispatchThread ())
			{	jfcr.run ();
			}
			else
			{	SwingUtilities.invokeAndWait (jfcr);
			}
			// Stays ERROR_OPTION if the runnable never assigned a result.
			return jfcr.buttonSelection;
		}
		catch (Exception e)
		{	e.printStackTrace ();
		}
		// Any exception, including an interrupted or failed invokeAndWait, reports as a cancel.
		return JFileChooser.CANCEL_OPTION;
	}
	
	public static int showOpenDialog_onSwingThread (JFileChooser showFC, Component parent)
	{	try
		{	SysUtils.HandlePossibleJFileChooserBug ();
			JFileChooserPlus jfc = new JFileChooserPlus ();
			JFileChooserPlus.JFCRunnable jfcr = jfc.new JFCRunnable (showFC, parent, null, "open");
			System.out.println ("JFCP::SODOST is " + (SwingUtilities.isEventDispatchThread() ? "" : "NOT ") + "on EDT.");
			if (SwingUtilities.isEventDispatchThread ())
			{	jfcr.run ();
			}
			else
			{	SwingUtilities.invokeAndWait (jfcr);
			}
			return jfcr.buttonSelection;
		}
		catch (Exception e)
		{	e.printStackTrace ();
		}
		return JFileChooser.CANCEL_OPTION;
	}
	
	public static int showSaveDialog_onSwingThread (JFileChooser showFC, Component parent)
	{	try
		{	SysUtils.HandlePossibleJFileChooserBug ();
			JFileChooserPlus jfc = new JFileChooserPlus ();
			JFileChooserPlus.JFCRunnable jfcr = jfc.new JFCRunnable (showFC, parent, null, "save");
			System.out.println ("JFCP::SSDOST is " + (SwingUtilities.isEventDispatchThread() ? "" : "NOT ") + "on EDT.");
			if (SwingUtilities.isEventDispatchThread ())
			{	jfcr.run ();
			}
			else
			{	SwingUtilities.invokeAndWait (jfcr);
			}
			return jfcr.buttonSelection;
		}
		catch (Exception e)
		{	e.printStackTrace ();
		}
		return JFileChooser.CANCEL_OPTION;
	}
	
	private class JFCRunnable implements Runnable
	{	public JFCRunnable (JFileChooser showFC, Component parent, String approveButtonText, String saveOrOpen)
		{	fc = showFC;
			fcParent = parent;
			approveTxt = approveButtonText;
			showOpenSave = saveOrOpen;
		}
		
		/**
		 * ERROR_OPTION until a dialog returns, so a failed show is distinguishable from cancel.
		 */
		public int buttonSelection = JFileChooser.ERROR_OPTION;
		private JFileChooser fc = null;
		private Component fcParent = null;
		private String approveTxt = null;
		private String showOpenSave = "show";

		@Override
		public void run ()
		{	System.out.println ("JFCRunnable::run is " +(SwingUtilities.isEventDispatchThread() ? "" : "NOT ") + "running on EDT.");
			// "open" and "save" pick those dialogs; any other value shows a custom dialog with
			// approveTxt.
			if (showOpenSave.equals ("open"))
			{	System.out.println ("JFCRunnable::run calling showOpenDialog.");
				buttonSelection = fc.showOpenDialog (fcParent);
			}
			else if (showOpenSave.equals ("save"))
			{	System.out.println ("JFCRunnable::run calling showSaveDialog.");
				buttonSelection = fc.showSaveDialog (fcParent);
			}
			else
			{	System.out.println ("JFCRunnable::run calling showDialog.");
				buttonSelection = fc.showDialog (fcParent, approveTxt);
			}
			System.out.println ("JFCRunnable::run has finished buttonSelection = " + buttonSelection);
		}
	}
}
