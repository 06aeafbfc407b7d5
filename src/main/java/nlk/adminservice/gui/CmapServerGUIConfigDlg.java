/*
 * A modal dialog that lets the user edit a server Place's name, organization, main and web server
 * ports and scopes, plus its location-protocol settings: whether it registers with Directories of
 * Places, which ones, and whether it is visible on the local network. The caller fills the fields
 * through setConfiguration and setSLPConfiguration, may call setScopeEnabled and validateScope,
 * then calls showDialog, which blocks until OK or Cancel. If it returns true, the caller reads the
 * edited values back through the getters. The OK button and Enter in any text field both go
 * through doOK, which closes the dialog only when validateInput reports no error. The directory
 * list holds "host:port" strings and is replaced wholesale on every add, edit or remove.
 */
package nlk.adminservice.gui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import us.quadenia.admintool.gui.IntegerTextField;
import us.quadenia.swing.SafeJDialog;

/**
 * A modal dialog to edit the configuration of an existing CmapServer.
 */
public class CmapServerGUIConfigDlg extends SafeJDialog {

    public CmapServerGUIConfigDlg(JFrame parent) {
	super(parent);
	setModal(true);
	initComponents();
	// pack sizes the dialog to its preferred size first. The next line then widens it to at least
	// 425 pixels, keeping the packed height.
	pack();
	if (getWidth()<425) setSize(425, getHeight());
    }

    public boolean showDialog() {
        // Centers the dialog over its parent. For example, a parent at x=100 and 800 wide with a
        // dialog 425 wide gives x = 100 + 375/2 = 287.
        int x = getParent().getX() +
            (getParent().getWidth()-getWidth())/2;
        int y = getParent().getY() +
            (getParent().getHeight()-getHeight())/2;
	setLocation(x, y);	
	// Reset before showing so an earlier OK does not leak into this call. Only doOK sets it back
	// to true.
	_userOk = false;
        // Puts the caret at the start so a long name shows its beginning.
        _nameTxtFld.setCaretPosition(0);
	// Because the dialog is modal, this call blocks until doOK or Cancel hides it.
	setVisible(true);
	return _userOk;
    }

    //---[ Convenience Methods ]-------------------------------------

   /** Determines whether the user can edit the scope part of this CmapServer's configuration. */
    public void setScopeEnabled(boolean enabled) {
	// A read-only field still shows its text, and validateInput still checks its contents.
	_scopesTxtFld.setEditable(enabled);
    }

    /** Determines whether the server can be moved to a different network given the scope
	property of this CmapServer. */
    public void validateScope(String validScope) {
	// Only arms a check. At OK time, validateInput rejects any scope list that contains validScope
	// as one of its comma-separated items.
	_validateScope=true;
	_validScope=validScope;
    }

    /**
     * The host name is display-only: its field is not editable and no getter returns it.
     */
    public void setConfiguration(String name, String org, String hostname, int port, int wsPort) {
        _nameTxtFld.setText(name);
	_orgTxtFld.setText(org);
        _hostnameTxtFld.setText(hostname);
        _portNumberTxtFld.setValue(port);
        _wsPortNumberTxtFld.setValue(wsPort);
    }

    public void setSLPConfiguration(String scopes, boolean registerWith,
					  Vector dirPlaces, boolean broadcast) {
	_scopesTxtFld.setText(scopes);
        _useSlpChkBx.setSelected(registerWith);
        _dirPlacesList.setListData(dirPlaces);
	_broadcastChkBx.setSelected(broadcast);	
	// The list, Add button and hint label follow registerWith, just as the checkbox listener sets
	// them. Edit and Remove instead follow the list selection.
	_dirPlacesList.setEnabled(registerWith);
	_addDPBtn.setEnabled(registerWith);
	_dpLbl.setEnabled(registerWith);
    }

    public String getPlaceName() {
	return _nameTxtFld.getText().trim();
    }

    public String getPlaceOrg() {
	return _orgTxtFld.getText().trim();
    }

    public int getPortNumber() {
        // The range is checked only in validateInput, so before OK this may hold any value the
        // field accepts.
        return _portNumberTxtFld.getValue();
    }

    public int getWsPortNumber() {
        return _wsPortNumberTxtFld.getValue();
    }

    public boolean useBroadcast() {
	return _broadcastChkBx.isSelected();
    }

    public boolean registerWithDPs() {
        return _useSlpChkBx.isSelected();
    }

    /* Comma-delimited list of scopes */
    public String getScopesList() {
	return _scopesTxtFld.getText().trim();
    }

    public Vector getDPs() {
	// Copies the model's elements into a new Vector, in list order.
	Vector v = new Vector();
	for (int i=0; i<_dirPlacesList.getModel().getSize(); i++)
	    v.add(_dirPlacesList.getModel().getElementAt(i));
	return v;
    }
    
    //---[ GUI Management ]------------------------------------------

    private void initComponents() {
	JPanel mainContainer = new JPanel();
	mainContainer.setLayout(new GridBagLayout());
	GridBagConstraints gbc = new GridBagConstraints();
	gbc.fill=GridBagConstraints.BOTH;
	gbc.weightx=1;
	gbc.insets=new Insets(13,13,0,13);

	JPanel configPane = createConfigPane();
	mainContainer.add(configPane, gbc);
	gbc.fill=GridBagConstraints.BOTH;
        gbc.insets=new Insets(20,13,20,13);

	JPanel slpConfigPane = createSLPConfigPane();
	gbc.gridy=2;
	// Only the location-protocol pane gets vertical weight, so extra height goes to it and to its
	// list.
	gbc.weighty=1;
	mainContainer.add(slpConfigPane, gbc);

	JPanel btnsPane = createBtnsPane();
	gbc.gridy=3;
	gbc.weighty=0;
	// Buttons take no extra height and stretch across the width.
	gbc.fill=GridBagConstraints.HORIZONTAL;
	gbc.insets=new Insets(0,13,13,13);
	mainContainer.add(btnsPane,gbc);

	setContentPane(mainContainer);
    }

    private JPanel createConfigPane() {
	JPanel configPane = new JPanel();
	configPane.setLayout(new GridBagLayout());
	GridBagConstraints gbc = new GridBagConstraints();

	JLabel nmLbl = new JLabel("Name:");
	JLabel orgLbl = new JLabel("Organization:");
	JLabel hnLbl = new JLabel("Host Name:");
	JLabel ptLbl = new JLabel("Port:");
        JLabel wspLbl = new JLabel("Web Server Port:");
	JLabel slLbl = new JLabel("Scopes:");

	// leftCol and rightCol are parallel: label i lands in the same row as control i, so their
	// order must match.
	final Vector leftCol = new Vector();
	leftCol.add(nmLbl);
	leftCol.add(orgLbl);
	leftCol.add(hnLbl);
	leftCol.add(ptLbl);
        leftCol.add(wspLbl);
	leftCol.add(slLbl);

	// Shared by every text field, so Enter anywhere submits the same way the OK button does.
	KeyAdapter ka = new KeyAdapter() {
		public void keyPressed(KeyEvent ke) {
		    if (_okBtn.isEnabled() && ke.getKeyCode()==KeyEvent.VK_ENTER)
			doOK();
		}
	    };
	_nameTxtFld = new JTextField();
	_nameTxtFld.addKeyListener(ka);

	_orgTxtFld = new JTextField();
	_orgTxtFld.addKeyListener(ka);	

	_hostnameTxtFld = new JTextField();
	// The host name can be shown but not changed here.
	_hostnameTxtFld.setEditable(false);
	_hostnameTxtFld.addKeyListener(ka);

	_portNumberTxtFld = new IntegerTextField(0, 5);
	_portNumberTxtFld.setEditable(true);
	_portNumberTxtFld.addKeyListener(ka);

        _wsPortNumberTxtFld = new IntegerTextField(0, 5);
        _wsPortNumberTxtFld.setEditable(true);
        _wsPortNumberTxtFld.addKeyListener(ka);

        _scopesTxtFld = new JTextField();
        _scopesTxtFld.addKeyListener(ka);

	final Vector rightCol = new Vector();
	rightCol.add(createLegendPane(_nameTxtFld, "e.g. IHMC Research Cmaps"));
	rightCol.add(createLegendPane(_orgTxtFld, "e.g. Institute for Human and Machine Cognition"));
	// Only the host name field has no hint line under it.
	rightCol.add(_hostnameTxtFld);
	rightCol.add(createLegendPane(_portNumberTxtFld, "it requires to restart the server"));
        rightCol.add(createLegendPane(_wsPortNumberTxtFld, "it requires to restart the server"));
        rightCol.add(createLegendPane(_scopesTxtFld, "logical administrative groups. e.g. internal, research"));
	
	// Labels are anchored top-right so they sit flush against their field, level with the field's
	// top rather than its hint.
	gbc.anchor=GridBagConstraints.NORTHEAST;
	gbc.insets=new Insets(0,0,10,11);

	// Set up list of labels on the left column
	for (int i=0; i<leftCol.size(); i++) {
	    gbc.gridy=i;
	    configPane.add((Component)leftCol.get(i), gbc);
	}

	gbc.gridy=0;
	gbc.gridx=1;
	// The control column takes all extra width.
	gbc.weightx=1;
	gbc.insets=new Insets(0,0,10,0);

	// Add Controls to the right column
	gbc.fill=GridBagConstraints.HORIZONTAL;
	for (int j=0; j<rightCol.size(); j++) {
	    gbc.gridy=j;
	    configPane.add((Component)rightCol.get(j), gbc);
	}

	return configPane;
    }

    private JPanel createSLPConfigPane() {
	// Location Protocol Settings Panel
	JPanel slpConfigPane = new JPanel();
	slpConfigPane.setLayout(new GridBagLayout());
	slpConfigPane.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder()," Location Protocol Settings "));
	
	_dpLbl = new JLabel("List of Directories of Places this Place will register with");
	_dpLbl.setEnabled(false);
	// Shrinks the hint text to a 9-point font, like the legends from createLegendPane.
	_dpLbl.setFont(_dpLbl.getFont().deriveFont((float)9));

	_useSlpChkBx = new JCheckBox("Allow this Place to register with Directories of Places");
	_useSlpChkBx.setSelected(false);
	_useSlpChkBx.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent ae) {
		    boolean isSelected = _useSlpChkBx.isSelected();
		    _dirPlacesList.setEnabled(isSelected);
		    // Clearing the selection fires the selection listener below, which turns Edit and
		    // Remove off.
		    _dirPlacesList.clearSelection();
		    _addDPBtn.setEnabled(isSelected);
		    _dpLbl.setEnabled(isSelected);
		}
	    });

	_dirPlacesList = new JList();
	_dirPlacesList.setVisibleRowCount(4);
	_dirPlacesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	_dirPlacesList.addListSelectionListener(new ListSelectionListener() {
		public void valueChanged(ListSelectionEvent e) {
		    // Edit and Remove are usable only while one entry is selected.
		    boolean isSelected = _dirPlacesList.getSelectedIndex()>=0 ? true:false;
		    _removeDPBtn.setEnabled(isSelected);
		    _editDPBtn.setEnabled(isSelected);
		}
	    });
	JScrollPane sp = new JScrollPane();
	sp.setViewportView(_dirPlacesList);
	
	JPanel btnsPane = new JPanel();
	GridBagConstraints gbc = new GridBagConstraints();
	_addDPBtn = new JButton("Add...");
	_addDPBtn.setEnabled(false);
	_editDPBtn = new JButton("Edit...");
	_editDPBtn.setEnabled(false);
	_removeDPBtn = new JButton("Remove");
	_removeDPBtn.setEnabled(false);
	
	btnsPane.add(_addDPBtn, gbc);
	gbc.gridx=1;
	gbc.insets=new Insets(0,11,0,0);
	btnsPane.add(_editDPBtn, gbc);
	gbc.gridx=2;
	btnsPane.add(_removeDPBtn, gbc);

	_broadcastChkBx = new JCheckBox("Make this Place visible in the Local Network");
	_broadcastChkBx.setSelected(false);	

	// Build up pane
	gbc = new GridBagConstraints();
	gbc.insets=new Insets(5,13,0,13);
	gbc.weightx=1;
	gbc.anchor=GridBagConstraints.NORTHWEST;
	slpConfigPane.add(_useSlpChkBx, gbc);
	gbc.gridy=1;
	gbc.fill=GridBagConstraints.BOTH;
	gbc.weightx=1;
	gbc.weighty=1;
	// The left inset of 33 indents the list, hint and buttons under the checkbox that controls
	// them.
	gbc.insets=new Insets(5,33,0,13);
	slpConfigPane.add(sp, gbc);
	gbc.gridy=2;
	gbc.insets=new Insets(2,33,0,13);
	slpConfigPane.add(_dpLbl, gbc);
	gbc.gridy=3;
	gbc.fill=GridBagConstraints.HORIZONTAL;
	gbc.insets=new Insets(10,33,0,13);
	slpConfigPane.add(btnsPane, gbc);
	gbc.gridy=4;
	gbc.insets=new Insets(10,13,13,13);
	slpConfigPane.add(_broadcastChkBx, gbc);

        _addDPBtn.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    AddDlg addDlg = new AddDlg(CmapServerGUIConfigDlg.this, "Add Directory of Places");
                    if (addDlg.showDialog()) {
                        // Entries are stored as "host:port".
                        String dp = addDlg.getHostName()+":"+addDlg.getPort();
			Vector newListData = new Vector();
			for (int i=0; i<_dirPlacesList.getModel().getSize(); i++)
			    newListData.add(_dirPlacesList.getModel().getElementAt(i));
			// A duplicate is dropped silently. With "hostA:4000" already listed, adding hostA and
			// 4000 leaves the list unchanged.
			if (!newListData.contains(dp)) {
			    newListData.add(dp);
			    _dirPlacesList.setListData(newListData);
			}
                    }
                }
            });

        _editDPBtn.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    AddDlg editDlg = new AddDlg(CmapServerGUIConfigDlg.this, "Edit Directory of Places");
		    // Edit is enabled only while an entry is selected, so a value is present here.
		    String selectedValue = (String)_dirPlacesList.getSelectedValue();
		    // Splits at the first colon, so each entry must contain a colon followed by an
		    // integer. Otherwise substring or parseInt throws.
		    String hostname= selectedValue.substring(0, selectedValue.indexOf(':'));
		    int port = Integer.parseInt(selectedValue.substring(selectedValue.indexOf(':')+1));
		    editDlg.setHostName(hostname);
		    editDlg.setPort(port);
                    if (editDlg.showDialog()) {
			String dp = editDlg.getHostName()+":"+editDlg.getPort();
			// An unchanged entry leaves the list untouched.
			if (!selectedValue.equals(dp)) {
			    Vector newListData = new Vector();
			    // Rebuilds the list without the selected entry and appends the edited one at the
			    // end, so the entry moves to the bottom.
			    for (int i=0; i<_dirPlacesList.getModel().getSize(); i++)
				if (i!=_dirPlacesList.getSelectedIndex())
				    newListData.add(_dirPlacesList.getModel().getElementAt(i));
			    // If the edited value equals another entry, only that entry remains. For example,
			    // editing "hostB:5000" into an existing "hostA:4000" leaves one "hostA:4000".
			    if (!newListData.contains(dp))
				newListData.add(dp);
			    _dirPlacesList.setListData(newListData);
			    _dirPlacesList.clearSelection();
			}
		    }
                }
	    });

	_removeDPBtn.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent ae) {
		    // Guards against the button firing with no selection.
		    if (_dirPlacesList.getSelectedIndex()>=0) {
			int option = JOptionPane.showConfirmDialog(CmapServerGUIConfigDlg.this,
								   "Do you want to remove the Directory of Places "+(String)_dirPlacesList.getSelectedValue()+"?",
								   "Remove Peer Directory of Places",
								   JOptionPane.YES_NO_OPTION);
			if (option==JOptionPane.YES_OPTION) {
			    Vector newListData=new Vector();
			    // Keeps every entry except the selected index. Clearing the selection then
			    // disables Edit and Remove again.
			    for (int i=0; i<_dirPlacesList.getModel().getSize(); i++)
				if (i!=_dirPlacesList.getSelectedIndex())
				    newListData.add(_dirPlacesList.getModel().getElementAt(i));
			    _dirPlacesList.setListData(newListData);
			    _dirPlacesList.clearSelection();
			}
		    }
		}
	    });
	
	return slpConfigPane;
    }

    private JPanel createBtnsPane() {
	JPanel btnsPane = new JPanel();
	btnsPane.setLayout(new GridBagLayout());
	GridBagConstraints gbc = new GridBagConstraints();

	_okBtn = new JButton("OK");
	_okBtn.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent ae) {
		    doOK();
		}
	    });

	_cancelBtn = new JButton("Cancel");
	_cancelBtn.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent ae) {
		    // Hides the dialog without setting _userOk, so showDialog returns false.
		    setVisible(false);
		}
	    });

	gbc.anchor=GridBagConstraints.EAST;
	// OK carries all the horizontal weight and is anchored east, which pushes both buttons to the
	// right edge.
	gbc.weightx=1;
	btnsPane.add(_okBtn, gbc);
	gbc.weightx=0;
	gbc.insets=new Insets(0,11,0,0);
	btnsPane.add(_cancelBtn, gbc);

	return btnsPane;
    }

    private JPanel createLegendPane(Component c, String text) {
	JPanel pane = new JPanel(new GridBagLayout());
	JLabel miniLbl = new JLabel(text);
	miniLbl.setFont(miniLbl.getFont().deriveFont((float)9));
	GridBagConstraints gbc = new GridBagConstraints();
	gbc.fill=GridBagConstraints.HORIZONTAL;
	gbc.weightx=1;
	// The wrapped control fills the width. Its hint sits below it, 3 pixels down, at its natural
	// size.
	pane.add(c, gbc);
	gbc.insets=new Insets(3,0,0,0);
	gbc.gridy=1;
	gbc.weightx=0;
	pane.add(miniLbl, gbc);
	return pane;
    }

    private void doOK() {
	// A non-null result is the message for the first failed check. validateInput has already moved
	// focus to the offending field.
	String errorMsg = validateInput();
	if (errorMsg!=null) {
	    JOptionPane.showMessageDialog(this, errorMsg,
					  "Edit Place Configuration", JOptionPane.INFORMATION_MESSAGE);
	    return;
	}

	_userOk=true;
	setVisible(false);
    }

    private String validateInput() {
	// Validate name
	if (_nameTxtFld.getText().trim().length()==0) {
	    // A name of only spaces is cleared so the user starts from an empty field.
	    _nameTxtFld.setText("");
	    _nameTxtFld.requestFocus();
	    return "Please enter the name of this Place.";
	}
	// Validate port
	int port = getPortNumber();
	// Accepts 1 through 65535, so 0, negatives and 65536 are rejected.
	if ((port<=0) || (port>65535)) {
	    _portNumberTxtFld.selectAll();
	    _portNumberTxtFld.requestFocus();
	    return "The port number must be between 1 and 65535.";
	}
        // Validate web server port
	int wsPort = getWsPortNumber();
	if ((wsPort<=0) || (wsPort>65535)) {
	    _wsPortNumberTxtFld.selectAll();
	    _wsPortNumberTxtFld.requestFocus();
	    return "The web server port number must be between 1 and 65535.";
	}
	// Validate scope(s)
	if (_scopesTxtFld.getText().trim().length()==0) {
	    _scopesTxtFld.setText("");
	    _scopesTxtFld.requestFocus();
	    return "Please enter the scope(s) of this Place.";
	}
	if (_validateScope) {
	    // Both sides are lowercased, which makes the comparison case-insensitive.
	    String scope = _scopesTxtFld.getText().trim().toLowerCase();
	    // The pattern must match the whole string. It matches when validScope is one
	    // comma-separated item, with spaces around it allowed. For example, validScope "Research"
	    // and scopes "internal, research" match through "internal," then " research", so they are
	    // rejected. "researchers" does not match and passes.
	    String regExp = "(.*,)*\\s*"+_validScope.toLowerCase()+"\\s*(,.*)*";
	    if (scope.matches(regExp)) { // if the network scope is part of the scopes of this machine
		_scopesTxtFld.selectAll();
		_scopesTxtFld.requestFocus();
		return "This Place can't be part of the \""+_validScope+"\" network.";
	    }
	}
	
	return null;
    }

    /**
     * Written by doOK and showDialog, and returned by showDialog.
     */
    boolean _userOk = false;
    /**
     * _validateScope and _validScope are set together by validateScope and read only in
     * validateInput.
     */
    boolean _validateScope = false;
    String _validScope = "";
  
    IntegerTextField _portNumberTxtFld;
    IntegerTextField _wsPortNumberTxtFld;

    JTextField _nameTxtFld;
    JTextField _orgTxtFld;
    JTextField _hostnameTxtFld;
    JTextField _scopesTxtFld;

    JCheckBox _useSlpChkBx;
    JList _dirPlacesList;
    JButton _addDPBtn;
    JButton _editDPBtn;
    JButton _removeDPBtn;
    JCheckBox _broadcastChkBx;

    JButton _okBtn;
    JButton _cancelBtn;

    JLabel _dpLbl;


    public static void main(String args[]) {
	// Opens the dialog on its own with no parent and empty fields. Since the dialog is modal,
	// setVisible blocks until it is hidden.
	CmapServerGUIConfigDlg configDlg = new CmapServerGUIConfigDlg(null);
	configDlg.setVisible(true);
    }
}
