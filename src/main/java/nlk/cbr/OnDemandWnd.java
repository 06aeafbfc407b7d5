/*
 * Shows CBR suggestions in a window with seven tabbed lists, and sorts each incoming suggestion
 * into one list by its MIME type and suggestion type. The constructor builds every list model,
 * list and tab once. After that, addSuggestions only appends to the models and recomputes which
 * tabs are enabled, so a tab stays greyed out until its list has an entry. A double click on an
 * entry passes that suggestion, with the core and module given at construction, to
 * Util.openResource. The Close button hides the window and asks the core to destroy it.
 */
package nlk.cbr;

import core.base.Core;
import core.base.CoreWnd;
import core.util.I18N;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

public class OnDemandWnd extends CoreWnd
{
	/**
	 * Tabs are added in a fixed order: propositions, cmaps, text, url, image, audio, video. The
	 * indexes 0 to 6 used elsewhere in this class depend on that order.
	 */
	private JTabbedPane _tabPane;
	private JList _propositionList;						//list of propositions
	private DefaultListModel _propositionListModel;
	private JList _cmapList;							//list of cmaps
	private DefaultListModel _cmapListModel;
	private JList _textList;							//plain text file
	private DefaultListModel _textListModel;
	private JList _urlList;								//html files
	private DefaultListModel _urlListModel;
	private JList _imageList;							//image files
	private DefaultListModel _imageListModel;
	private JList _audioList;							//sounds files
	private DefaultListModel _audioListModel;
	private JList _videoList;							//video files
	private DefaultListModel _videoListModel;

	/**
	 * Passed unchanged to Util.openResource on every double click.
	 */
	private core.base.Module _module;
	/**
	 * Both getStaticWndType and getContainerType return this same string, so both report one
	 * window type.
	 */
	private final static String WND_TYPE = "OnDemandSuggestorWnd";


	public OnDemandWnd(Core core, core.base.Module module)
	{
		super (core);
		_module = module;
		// All list models stay null until this runs, so addSuggestions only works after
		// construction.
		constructAndLayoutPanes();
	}


	/**
	 * Appends to the lists and never clears them, so suggestions build up over calls and
	 * duplicates are kept. Every element must be a CBRSuggestion or the cast throws. An empty
	 * vector only refreshes the tab states.
	 */
	public void addSuggestions(Vector newSuggestions)
	{
		Enumeration enumSuggestions = newSuggestions.elements();
		while (enumSuggestions.hasMoreElements())
		{
			CBRSuggestion suggestion = (CBRSuggestion) enumSuggestions.nextElement();

			// These are case-sensitive prefix tests checked in order. For example, major type
			// x-cmap goes to propositions when the suggestion type is PROPOSITION_TYPE and to
			// cmaps otherwise. A major type that matches none of the five prefixes, such as
			// application, is added to no list.
			if (suggestion._MIMEType.getMajorType().startsWith("x-cmap"))
			{
				//suggestion type 1 is a proposition
				if (suggestion.getSuggestionType() == CBRSuggestion.PROPOSITION_TYPE)
					_propositionListModel.addElement(suggestion);
				else
					_cmapListModel.addElement(suggestion);
			}
			else
				if (suggestion._MIMEType.getMajorType().startsWith("text"))
				{
					// Minor type plain goes to the text tab. Any other text minor type, such as
					// html, goes to the url tab.
					if (suggestion._MIMEType.getMinorType().startsWith("plain"))
						_textListModel.addElement(suggestion);
					else
						_urlListModel.addElement(suggestion);
				}
				else
					if (suggestion._MIMEType.getMajorType().startsWith("image"))
						_imageListModel.addElement(suggestion);
					else
						if (suggestion._MIMEType.getMajorType().startsWith("video"))
							_videoListModel.addElement(suggestion);
						else
							if (suggestion._MIMEType.getMajorType().startsWith("audio"))
								_audioListModel.addElement(suggestion);
		}

		// Runs after each batch so that each tab is enabled exactly when its list has at least one
		// entry.
		disableEmptyTabs();
	}


	public static String getStaticWndType()
	{
		return WND_TYPE;
	}


	public String getContainerType()
	{
		return WND_TYPE;
	}


    /**
     * Builds seven identical scroll panes. Each list gets its own renderer and single selection,
     * so a double click always refers to one entry.
     */
    private void constructAndLayoutPanes()
    {
        //internationalization
        I18N i18N = new I18N("nlk.cbr.encodings.CBRMod");

		//propositions pane
		_propositionListModel = new DefaultListModel();
		_propositionList = new JList(_propositionListModel);
		_propositionList.setCellRenderer(new SuggestionCellRenderer());
		_propositionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JScrollPane propositionPane = new JScrollPane(_propositionList);
		propositionPane.setBorder(new EmptyBorder(5, 5, 5, 5));

		//cmaps pane
		_cmapListModel = new DefaultListModel();
		_cmapList = new JList(_cmapListModel);
		_cmapList.setCellRenderer(new SuggestionCellRenderer());
		_cmapList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JScrollPane cmapPane = new JScrollPane(_cmapList);
		cmapPane.setBorder(new EmptyBorder(5, 5, 5, 5));

		//plain text pane
		_textListModel = new DefaultListModel();
		_textList = new JList(_textListModel);
		_textList.setCellRenderer(new SuggestionCellRenderer());
		_textList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JScrollPane textPane = new JScrollPane(_textList);
		textPane.setBorder(new EmptyBorder(5, 5, 5, 5));

		//url pane
		_urlListModel = new DefaultListModel();
		_urlList = new JList(_urlListModel);
		_urlList.setCellRenderer(new SuggestionCellRenderer());
		_urlList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JScrollPane urlPane = new JScrollPane(_urlList);
		urlPane.setBorder(new EmptyBorder(5, 5, 5, 5));

		//image pane
		_imageListModel = new DefaultListModel();
		_imageList = new JList(_imageListModel);
		_imageList.setCellRenderer(new SuggestionCellRenderer());
		_imageList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JScrollPane imagePane = new JScrollPane(_imageList);
		imagePane.setBorder(new EmptyBorder(5, 5, 5, 5));

		//sound pane
		_audioListModel = new DefaultListModel();
		_audioList = new JList(_audioListModel);
		_audioList.setCellRenderer(new SuggestionCellRenderer());
		_audioList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JScrollPane audioPane = new JScrollPane(_audioList);
		audioPane.setBorder(new EmptyBorder(5, 5, 5, 5));

		//video pane
		_videoListModel = new DefaultListModel();
		_videoList = new JList(_videoListModel);
		_videoList.setCellRenderer(new SuggestionCellRenderer());
		_videoList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JScrollPane videoPane = new JScrollPane(_videoList);
		videoPane.setBorder(new EmptyBorder(5, 5, 5, 5));

		//tabbed pane with a title
		_tabPane = new JTabbedPane(JTabbedPane.BOTTOM);
		// Only this title and the Close label come from the I18N bundle; the tabs have no text.
		_tabPane.setBorder(new TitledBorder(i18N.getString("infoOnTabbedPaneinOnDemandWnd")));
		_tabPane.setFont(new Font(null, Font.PLAIN, 8));

		// Tab titles are null, so tabs show only icons. This call order fixes the indexes used by
		// setDisabledIconAt and disableEmptyTabs.
		_tabPane.addTab(null, Util._propositionIcon, propositionPane);
		_tabPane.addTab(null, Util._cmapIcon, cmapPane);
		_tabPane.addTab(null, Util._textIcon, textPane);
		_tabPane.addTab(null, Util._urlIcon, urlPane);
		_tabPane.addTab(null, Util._imageIcon, imagePane);
		_tabPane.addTab(null, Util._audioIcon, audioPane);
		_tabPane.addTab(null, Util._videoIcon, videoPane);

		// These icons appear while a tab is disabled, which means while its list is empty.
		_tabPane.setDisabledIconAt(0, Util._propositionIconOff);
		_tabPane.setDisabledIconAt(1, Util._cmapIconOff);
		_tabPane.setDisabledIconAt(2, Util._textIconOff);
		_tabPane.setDisabledIconAt(3, Util._urlIconOff);
		_tabPane.setDisabledIconAt(4, Util._imageIconOff);
		_tabPane.setDisabledIconAt(5, Util._audioIconOff);
		_tabPane.setDisabledIconAt(6, Util._videoIconOff);


		getContentPane().setLayout(new BorderLayout());

		//add 'close' button
		JPanel buttonPanel = new JPanel();
		JButton button = new JButton(i18N.getString("closeButton"));
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(button);

		getContentPane().add(_tabPane, BorderLayout.CENTER);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);


		setSize(400, 300);
		// An anonymous subclass of MyActionListener overrides its empty actionPerformed so that
		// Close closes the window.
		button.addActionListener(new MyActionListener() {
				public void actionPerformed(ActionEvent e)
				{
					closeWindow();
				}
		}
		);

		//.. adds the mouse listeners
		_propositionList.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent evt)
			{
				// Only a double click opens a resource; a single click just selects.
				if (evt.getClickCount() == 2)
				{
					// locationToIndex returns the cell closest to the point. A click below the
					// last entry therefore maps to the last entry.
					int index = _propositionList.locationToIndex(evt.getPoint());

					CBRSuggestion suggestion = (CBRSuggestion) _propositionListModel.elementAt(index);
					Util.openResource(_core, _module, suggestion);
				}
			}
		}
		);


		_cmapList.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent evt)
			{
				if (evt.getClickCount() == 2)
				{
					int index = _cmapList.locationToIndex(evt.getPoint());

					CBRSuggestion suggestion = (CBRSuggestion) _cmapListModel.elementAt(index);
					Util.openResource(_core, _module, suggestion);
				}
			}
		}
		);


		_textList.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent evt)
			{
				if (evt.getClickCount() == 2)
				{
					int index = _textList.locationToIndex(evt.getPoint());

					CBRSuggestion suggestion = (CBRSuggestion) _textListModel.elementAt(index);
					Util.openResource(_core, _module, suggestion);
				}
			}
		}
		);


		_urlList.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent evt)
			{
				if (evt.getClickCount() == 2)
				{
					int index = _urlList.locationToIndex(evt.getPoint());

					CBRSuggestion suggestion = (CBRSuggestion) _urlListModel.elementAt(index);
					Util.openResource(_core, _module, suggestion);
				}
			}
		}
		);


		_imageList.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent evt)
			{
				if (evt.getClickCount() == 2)
				{
					int index = _imageList.locationToIndex(evt.getPoint());

					CBRSuggestion suggestion = (CBRSuggestion) _imageListModel.elementAt(index);
					Util.openResource(_core, _module, suggestion);
				}
			}
		}
		);


		_audioList.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent evt)
			{
				if (evt.getClickCount() == 2)
				{
					int index = _audioList.locationToIndex(evt.getPoint());

					CBRSuggestion suggestion = (CBRSuggestion) _audioListModel.elementAt(index);
					Util.openResource(_core, _module, suggestion);
				}
			}
		}
		);


		_videoList.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent evt)
			{
				if (evt.getClickCount() == 2)
				{
					int index = _videoList.locationToIndex(evt.getPoint());

					CBRSuggestion suggestion = (CBRSuggestion) _videoListModel.elementAt(index);
					Util.openResource(_core, _module, suggestion);
				}
			}
		}
		);

	}


	/**
	 * Each index must match the addTab order, otherwise a tab would be enabled or disabled
	 * according to another list's size.
	 */
	private void disableEmptyTabs()
	{
		_tabPane.setEnabledAt(0, _propositionListModel.getSize() > 0);
		_tabPane.setEnabledAt(1, _cmapListModel.getSize() > 0);
		_tabPane.setEnabledAt(2, _textListModel.getSize() > 0);
		_tabPane.setEnabledAt(3, _urlListModel.getSize() > 0);
		_tabPane.setEnabledAt(4, _imageListModel.getSize() > 0);
		_tabPane.setEnabledAt(5, _audioListModel.getSize() > 0);
		_tabPane.setEnabledAt(6, _videoListModel.getSize() > 0);
	}


	private void closeWindow()
	{
		// The window is hidden first, so it disappears even if destroyWnd then throws. That
		// exception is printed, not rethrown.
		setVisible(false);
		try
		{
			_core.destroyWnd(_thisCoreWnd);
		}
		catch (Exception xcp)
		{
			xcp.printStackTrace();
		}
	}



	//------------ SuggestionCellRenderer class ------------
	private class SuggestionCellRenderer extends DefaultListCellRenderer
	{
		public SuggestionCellRenderer()
		{
			super();
		}

		/**
		 * Swing reuses this one component for every cell. Text, icon and both colors are therefore
		 * set on each call, so no earlier cell's highlight carries over.
		 */
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			setText(((CBRSuggestion) value)._suggestionLabel);
			// Local suggestions show the home icon, all others the world icon.
			setIcon(((CBRSuggestion) value)._local ? Util._homeIcon : Util._worldIcon);

			if (isSelected)
			{
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
			}
			else
			{
				setBackground(list.getBackground());
				setForeground(list.getForeground());
			}

			// Cells are greyed whenever the list itself is disabled.
			setEnabled(list.isEnabled());

			return this;
		}

	}


	/**
	 * Empty base listener; the Close button's anonymous subclass supplies the real action.
	 */
	private class MyActionListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
		}
	}

}
