/*
 * Supplies the Search tab to a folder browser through FolderBrowserTab. The constructor loads the
 * small and big tab icons, printing the stack trace if one is missing, then builds a
 * SearchTabPanel and keeps its mainPanel as the display component. The title bar component is
 * built on first request and holds a busy label. startTimer runs a 250 ms timer that alternates
 * that label between two loading icons, and stopTimer halts it and swaps in a fresh, unstarted
 * timer.
 */
package nlk.SearchTab;

import core.base.Core;
import core.exception.ImageNotFoundXcp;
import core.util.ImageLoader;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

import nlk.folderBrowser.FolderBrowserTab;
import nlk.indexer.PropSidePanel;

public class SearchTab implements FolderBrowserTab
{


	private ImageIcon _smallSearchIcon;

	private ImageIcon _bigSearchIcon;

	private JPanel _searchViewPanel;

	private Timer _timer;
	private boolean _oneShowing;
	private ImageIcon _busyIcon2;
	private JLabel _busy = new JLabel();
	private static final Color YELLOW_COLOR = new Color(225,231,237);
	private JComponent _titlebarComponent = null;
	private ImageIcon _busyIcon1;
	private boolean _stopTimer;
	private core.base.Core _core;
	private core.base.Module _module;


	/**
	 * Constructor for SearchTab.
	 */
	public SearchTab (core.base.Core appCore, core.base.Module module)
	{
		_core = appCore;
		_module = module;
		try
		{
			// Both loads share one try, so if the small icon fails the big one is not attempted
			// and both fields stay null.
			_smallSearchIcon = ImageLoader.getImageAsImageIcon(this, "smallSearchIcon.gif");
			_bigSearchIcon = ImageLoader.getImageAsImageIcon(this, "bigSearchIcon.gif");
		} catch (ImageNotFoundXcp imageNotFoundXcp) {
			imageNotFoundXcp.printStackTrace();
		}

		SearchTabPanel stp = new SearchTabPanel(_core, _module);
		_searchViewPanel = stp.mainPanel;
		CreateTimer();



	}

	/**
	 * Builds the timer used by startTimer; it is replaced after each stop, so a stopped instance
	 * is never restarted.
	 */
	private void CreateTimer()
	{
		_timer = new Timer(250, new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				// _oneShowing starts false, so the first tick shows _busyIcon1 and the next shows
				// _busyIcon2.
				if (_oneShowing)
				{
					_busy.setIcon(_busyIcon2);
					_oneShowing = false;
				}
				else
				{
					_busy.setIcon(_busyIcon1);
					_oneShowing = true;
				}

				if(_stopTimer)
					_timer.stop();
			}
		});
	}

	public void startTimer()
	{
		System.out.println("Starting spinIcon" );
		// _timer is built by the constructor and rebuilt by stopTimer.
		_timer.start();
	}

	/**
	 * Leaves whichever icon was last shown on the busy label.
	 */
	public void stopTimer()
	{
		System.out.println("Done spinning icon" );
		_timer.stop();
		CreateTimer();
	}

	/**
	 * Called lazily from getTitlebarComponent, so the same panel is returned on every later call.
	 */
	private void createTitleBarComponent()
	{
		_titlebarComponent = new JPanel(new FlowLayout());
		_titlebarComponent.setBackground(YELLOW_COLOR);
		_titlebarComponent.add(_busy);
	}

	/**
	 * Loads the busy icons from images/ next to this class, shows the first one and rebuilds the
	 * timer before returning a new PropSidePanel.
	 */
	private JPanel buildIndexViewPanel()
	{
		//  get the busy icons
		_busyIcon1 = new ImageIcon(getClass().getResource("images/loading1.gif"));
		_busyIcon2 = new ImageIcon(getClass().getResource("images/loading2.gif"));
		_busy.setIcon(_busyIcon1);
		CreateTimer();

		return new PropSidePanel(_core, _module);
	}


	/**
	 * @see FolderBrowserTab#getBigIcon()
	 */
	public Icon getBigIcon()
	{
		return _bigSearchIcon;
	}

	/**
	 * @see FolderBrowserTab#getSmallIcon()
	 */
	public Icon getSmallIcon()
	{
		return _smallSearchIcon;
	}

	/**
	 * @see FolderBrowserTab#getIconLabel()
	 */
	public String getIconLabel()
	{
		return "Search";
	}

	/**
	 * @see FolderBrowserTab#getTitle()
	 */
	public String getTitle()
	{
		return "Search";
	}

	/**
	 * @see FolderBrowserTab#getTitleIcon()
	 */
	public Icon getTitleIcon()
	{
		return null;
	}

	/**
	 * @see FolderBrowserTab#getTitlebarComponent()
	 */
	public JComponent getTitlebarComponent()
	{
		if (_titlebarComponent == null)
			createTitleBarComponent();
		return _titlebarComponent;
	}

	/**
	 * @see FolderBrowserTab#getTitlebarComponentAnchor()
	 */
	public int getTitlebarComponentAnchor()
	{
		return 13;
	}

	/**
	 * @see FolderBrowserTab#getDisplayComponent()
	 */
	public JComponent getDisplayComponent()
	{
		return _searchViewPanel;
	}

	/**
	 * @see FolderBrowserTab#tabSelectionChanged(boolean)
	 */
	public void tabSelectionChanged(boolean isSelected)
	{
	}

}
