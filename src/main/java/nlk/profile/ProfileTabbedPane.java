/*
 * Pairs a single-selection list of group titles on the left with a CardLayout on the right that
 * shows one group panel at a time, under a title bar naming the group shown. addProfilePanel
 * creates a group panel the first time a title appears and stacks profile panels into it. It also
 * keeps every added panel in insertion order for ProfileDialog to validate. A list selection,
 * setSelectedTitle or setSelectedComponent switches both the card and the title text. The
 * _groupPanels map from title to group panel ties these together.
 */
package nlk.profile;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ProfileTabbedPane extends JPanel implements ListSelectionListener {
	private CardLayout _cardLayout;
	private JPanel _panel;
	private JList _list;
	private JPanel _listPane;
	private JLabel _titleLabel;
	private JPanel _titleLabelPane;
	/**
	 * Every panel in the order added, across all groups. It is returned directly, not copied.
	 */
	private Vector _profilePanels;
	public ProfileTabbedPane() {
		_list = new JList(new DefaultListModel());
		_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		_list.getSelectionModel().addListSelectionListener(this);
		_listPane = new JPanel(new GridBagLayout());

		_listPane.setBorder(BorderFactory.createLoweredBevelBorder());
		_listPane.setBackground(Color.white);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.VERTICAL;
		gbc.insets  = new Insets(0,2,0,0);
		gbc.weighty = 1.00d;
		gbc.gridx = 0;
		gbc.gridy = 0;
		_listPane.add(_list, gbc);
		
		_cardLayout = new CardLayout();
		_panel = new JPanel(_cardLayout);
		_panel.setBorder(BorderFactory.createLoweredBevelBorder());
		
		// Title JLabel
		_titleLabel = new JLabel("");
		// Bold, and two points larger than the pane's own font.
		_titleLabel.setFont(getFont().deriveFont(getFont().BOLD,
				getFont().getSize2D()+2.0f));
		_titleLabelPane = new JPanel(new GridBagLayout());
		_titleLabelPane.setBackground(new Color(225, 231, 237));
		_titleLabelPane.setBorder(BorderFactory.createLoweredBevelBorder());
		_titleLabelPane.setOpaque(true);
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets  = new Insets(0,2,0,0);
		gbc.weightx = 1.00d;
		gbc.weighty = 1.00d;
		gbc.gridx = 0;
		gbc.gridy = 0;
		_titleLabelPane.add(_titleLabel, gbc);
		
		// Add the above to this panel
		setLayout(new GridBagLayout());
		gbc = new GridBagConstraints();
		gbc.insets = new Insets(0, 0, 0, 5);
		gbc.fill = GridBagConstraints.VERTICAL;
		gbc.weighty = 1.00d;
		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.gridheight = 2;
		add(_listPane, gbc);

		gbc = new GridBagConstraints();
		gbc.insets = new Insets(0, 0, 5, 0);
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 0.90d;
		gbc.weighty = 0.00d;
		gbc.gridx = 1;
		gbc.gridy = 0;
		add(_titleLabelPane, gbc);

		gbc.insets = new Insets(0, 0, 0, 0);
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weighty = 1.00d;
		gbc.weightx = 0.90d;
		gbc.gridy = 1;
		gbc.gridx = 1;
		add(_panel, gbc);
		_profilePanels = new Vector();
	}
	public void addProfilePanel(ProfilePanel profilePanel, String title,
			GridBagConstraints gbc) {
		DefaultListModel dlm = (DefaultListModel)_list.getModel();
                // There is one group panel per title. _groupPanels, although declared at the end
                // of the class, is initialized before any constructor code runs.
                JPanel panelAux = (JPanel)_groupPanels.get(title);

		if (panelAux==null){
			panelAux = new JPanel();
			panelAux.setLayout(new GridBagLayout());

                        // Invisible filler that takes up the remaining space below the panels
                        GridBagConstraints gbc2 = new GridBagConstraints();
                        // The filler sits at row 100, below panels placed in lower rows. Against
                        // panels with zero weight, its tiny weights let it take the leftover
                        // space, so the real panels stay packed at the top.
                        gbc2.gridy=100;
                        gbc2.fill=GridBagConstraints.BOTH;
                        gbc2.weightx=0.0000001d;
                        gbc2.weighty=0.0000001d;

                        JPanel emptyPanel = new JPanel();
                        emptyPanel.setOpaque(false);
                        emptyPanel.setMinimumSize(new Dimension(0, 0));
                        emptyPanel.setPreferredSize(new Dimension(0, 0));

                        panelAux.add(emptyPanel, gbc2);
                        // The general title is inserted at index 0 and all others are appended.
                        // The general group is therefore listed first whenever its title equals
                        // the localized value in ProfileMod.
                        if (title.equals(ProfileMod.GENERAL_PROFILE_TAB))
				dlm.add(0, title);
			else
				dlm.addElement(title);
			_panel.add(panelAux, title);
			_groupPanels.put(title, panelAux);
			// Selecting row 0 fires valueChanged, which shows that card and sets the title label.
			_list.getSelectionModel().setSelectionInterval(0, 0);
		}
		GridBagLayout gbl = (GridBagLayout)panelAux.getLayout();
		gbl.setConstraints(profilePanel, gbc);
		panelAux.add(profilePanel);

		// Clearing the preferred size lets the list compute it from its current entries. Then 20
		// pixels are added to the width, and the minimum size is pinned to the result so the list
		// does not shrink.
		_list.setPreferredSize(null);
                _list.setPreferredSize(new Dimension(
                		_list.getPreferredSize().width+20,
				_list.getPreferredSize().height));
		_list.setMinimumSize(_list.getPreferredSize());
		_profilePanels.add(profilePanel);
	}
	public Vector getProfilePanels() {
		return _profilePanels;
	}
	public void setSelectedComponent(Component c) {

                Enumeration keys = _groupPanels.keys();
                while (keys.hasMoreElements()) {
                   String title = (String)keys.nextElement();
                   
                   // The match is against the group panel, not a profile panel inside it.
                   if (_groupPanels.get(title).equals(c)) {
                      _cardLayout.show(_panel, title);
                      _titleLabel.setText(title);
                   }
                }
        }

public void setSelectedTitle(String title) {
	if (title==null) {
		return;
	}
	DefaultListModel dlm = (DefaultListModel)_list.getModel();
	for (int i=0; i < dlm.size(); i++) {
		String item = (String)dlm.get(i);
		// The match is case-insensitive, exact or by substring, and the first hit in list order
		// wins; for example "gen" selects a "General" entry. A title with no match changes
		// nothing.
		if (item.equalsIgnoreCase(title) || item.toLowerCase().contains(title.toLowerCase())) {
			_list.setSelectedIndex(i);
			_cardLayout.show(_panel, item);
			_titleLabel.setText(item);
			break;
		}
	}
}

public void valueChanged(ListSelectionEvent evt) {
	// Single selection mode makes the lowest selected index the only selected one.
	int index = _list.getSelectionModel().getMinSelectionIndex();
	DefaultListModel dlm = (DefaultListModel)_list.getModel();
	String str = (String)dlm.getElementAt(index);
	_cardLayout.show(_panel, str);
	_titleLabel.setText(str);
}

// Hashtable containing title-panel pairs
private Hashtable _groupPanels=new Hashtable();
}
