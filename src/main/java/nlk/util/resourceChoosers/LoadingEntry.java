package nlk.util.resourceChoosers;

import core.util.I18N;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

/**
 *
 * This class encapsulates a pair of "Loading..." thumbnail images that can be inserted
 * into a list to provide the user with some feedback during the loading of the thumbnails.
 * Call startLoadingLabelThread of the entry when inserting this thumbnail so it can perform
 * the appropriate animation. Call stopLoadingLabelThread when it is desired to stop
 * the animation. This is typically when the real data is ready to display.
 */
public class LoadingEntry implements ThumbnailEntry {
	/**
	 * Milliseconds each frame is shown.
	 */
	public final static long ICON_INTERVAL = 500;



	/**
	 * The label and both icons are static, so only the first instance loads them and later
	 * instances reuse them. Each instance gets its own thread, which stays idle until
	 * startLoadingLabelThread is called.
	 */
	public LoadingEntry (JComponent displayComp) {
		if (!_initialized) {
			String bundleName = "nlk.util.resourceChoosers.encodings.LoadingEntry";
			I18N _i18N = new I18N(bundleName);

			_label = _i18N.getString("label");
			_loadingIcon1 = new ImageIcon(this.getClass().getResource("images/loading1.gif"));
			_loadingIcon2 = new ImageIcon(this.getClass().getResource("images/loading2.gif"));
			_initialized = true;
		}

		// Shows the first frame until the thread starts.
		_icon = _loadingIcon1;
		_thread = new LoadingLabelThread(displayComp, this);
	}


	// Implementation of FolderEntry
	public String getName() {
		return _label;
	}

	public Icon getIcon() {
		return _icon;
	}


	// Control methods.

	/**
	 * Starts the "Loading..." icon animation.
	 */
	public void startLoadingLabelThread () {
		// A Thread can start only once, so call this at most once per entry. A second call throws
		// IllegalThreadStateException.
		_thread.start();
	}

	/**
	 * Stops the "Loading..." icon animation.
	 */
	public void stopLoadingLabelThread () {
		// This only sets a flag. The thread sees it after its current sleep, so it ends within
		// ICON_INTERVAL, and _icon may be left on either frame.
		_thread.kill();
	}


	private class LoadingLabelThread extends Thread {
		public LoadingLabelThread (JComponent displayComp, LoadingEntry entry) {
			super("LoadingLabel");
			// Daemon, so an animation that is never killed does not keep the JVM alive.
			setDaemon(true);
			setPriority(MIN_PRIORITY);

			_comp = displayComp;
			_entry = entry;
		}

		/**
		 * Alternates the two frames every ICON_INTERVAL ms, a 1000 ms cycle, and repaints the
		 * given component after each switch. The kill flag is checked before each repaint.
		 */
		public void run() {
			while (true) {
				// Any exception, such as an interrupt during sleep, restarts the cycle at the
				// first frame.
				try {
					_icon = _loadingIcon1;

					if (_killThread) {
						return;
					}

					_comp.repaint();

					sleep(ICON_INTERVAL);

					_icon = _loadingIcon2;

					if (_killThread) {
						return;
					}

					_comp.repaint();

					sleep(ICON_INTERVAL);
				}
				catch (Exception xcp) {
				}
			}
		}

		public void kill () {
			_killThread = true;
		}


		private boolean _killThread = false;
		private LoadingEntry _entry;
		private JComponent _comp;
	}


	private static boolean _initialized = false;

	private static ImageIcon _loadingIcon1;
	private static ImageIcon _loadingIcon2;

	private static String _label;

	private Icon _icon;
	private LoadingLabelThread _thread;
}
