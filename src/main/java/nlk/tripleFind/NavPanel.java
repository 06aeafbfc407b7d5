/*
 * Lays out three text fields under their labels with a Go button, and hands the fields' text to
 * the module's find when Go is pressed. initComponents creates every component, so it must run
 * before setFields or getGoButton; the constructor runs it once. A single GridBagConstraints is
 * reused for every component, so each block sets all of its fields again rather than relying on
 * earlier values.
 */
package nlk.tripleFind;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

class NavPanel extends JPanel implements ActionListener {
    
    private JTextField _tfSubject;
    private JTextField _tfPredicate;
    private JTextField _tfObject;
    private JLabel _lbSubject;
    private JLabel _lbObject;
    private JLabel _lbPredicate;
    private JButton _btGo;
    private TripleFindMod _module;
    
    
    
    public NavPanel(TripleFindMod module) {
        super();
        _module = module;
        initComponents();
    } // NavPanel
    
public void initComponents() {
	GridBagLayout gbNavPanel;
	GridBagConstraints gbcNavPanel;

	gbNavPanel = new GridBagLayout();
	gbcNavPanel = new GridBagConstraints();
	
	setLayout(gbNavPanel);
    
	
	//
	// SubjectField
	//
	_tfSubject = new JTextField();

	// Fields sit on row 2 across three columns each (1 to 3, 5 to 7, 9 to 11); each label sits on
	// row 1 in the middle column of its field's span.
	gbcNavPanel.gridx = 1;
	gbcNavPanel.gridy = 2;
	gbcNavPanel.gridwidth = 3;
	gbcNavPanel.gridheight = 1;
	// Horizontal fill with weightx 1 lets the three fields share spare width, while weighty 0
	// keeps them from taking spare height.
	gbcNavPanel.fill = GridBagConstraints.HORIZONTAL;
	gbcNavPanel.weightx = 1;
	gbcNavPanel.weighty = 0;
	gbcNavPanel.anchor = GridBagConstraints.CENTER;
	// GridBagLayout stores a copy of the constraints here, so changing gbcNavPanel afterwards
	// leaves components already placed untouched.
	gbNavPanel.setConstraints(_tfSubject, gbcNavPanel);
	
	add(_tfSubject);	

	//
	// PredicateField
	//
    _tfPredicate = new JTextField();

	gbcNavPanel.gridx = 5;
	gbcNavPanel.gridy = 2;
	gbcNavPanel.gridwidth = 3;
	gbcNavPanel.gridheight = 1;
	gbcNavPanel.fill = GridBagConstraints.HORIZONTAL;
	gbcNavPanel.weightx = 1;
	gbcNavPanel.weighty = 0;
	gbcNavPanel.anchor = GridBagConstraints.CENTER;
	gbNavPanel.setConstraints(_tfPredicate, gbcNavPanel);
	
	add(_tfPredicate);	
	
	//
	// ObjectField
	//
    _tfObject = new JTextField();

	gbcNavPanel.gridx = 9;
	gbcNavPanel.gridy = 2;
	gbcNavPanel.gridwidth = 3;
	gbcNavPanel.gridheight = 1;
	gbcNavPanel.fill = GridBagConstraints.HORIZONTAL;
	gbcNavPanel.weightx = 1;
	gbcNavPanel.weighty = 0;
	gbcNavPanel.anchor = GridBagConstraints.CENTER;
	gbNavPanel.setConstraints(_tfObject, gbcNavPanel);
	
	add(_tfObject);	
	
	//
	// SubjectLabel
	//
    _lbSubject = new JLabel("Concept");

	gbcNavPanel.gridx = 2;
	gbcNavPanel.gridy = 1;
	gbcNavPanel.gridwidth = 1;
	gbcNavPanel.gridheight = 1;
	gbcNavPanel.fill = GridBagConstraints.NONE;
	gbcNavPanel.weightx = 1;
	gbcNavPanel.weighty = 1;
	gbcNavPanel.anchor = GridBagConstraints.CENTER;
	gbNavPanel.setConstraints(_lbSubject, gbcNavPanel);
	
	add(_lbSubject);

	//
	// ObjectLabel
	//
    _lbObject = new JLabel("Concept");

	gbcNavPanel.gridx = 10;
	gbcNavPanel.gridy = 1;
	gbcNavPanel.gridwidth = 1;
	gbcNavPanel.gridheight = 1;
	gbcNavPanel.fill = GridBagConstraints.NONE;
	gbcNavPanel.weightx = 1;
	gbcNavPanel.weighty = 1;
	gbcNavPanel.anchor = GridBagConstraints.CENTER;
	gbNavPanel.setConstraints(_lbObject, gbcNavPanel);
	
	add(_lbObject);

	//
	// PredicateLabel
	//
    _lbPredicate = new JLabel("Linking Phrase");

    gbcNavPanel.gridx = 6;
	gbcNavPanel.gridy = 1;
	gbcNavPanel.gridwidth = 1;
	gbcNavPanel.gridheight = 1;
	gbcNavPanel.fill = GridBagConstraints.NONE;
	gbcNavPanel.weightx = 1;
	gbcNavPanel.weighty = 1;
	gbcNavPanel.anchor = GridBagConstraints.CENTER;
	gbNavPanel.setConstraints(_lbPredicate, gbcNavPanel);
	
	add(_lbPredicate);
	
	//
	// GoButton
	//
    _btGo = new JButton("Go!");
    // The panel listens to its own button, and actionPerformed checks the event source.
    _btGo.addActionListener(this);

    // The button sits alone at column 13 on the fields' row.
    gbcNavPanel.gridx = 13;
	gbcNavPanel.gridy = 2;
	gbcNavPanel.gridwidth = 1;
	gbcNavPanel.gridheight = 1;
	gbcNavPanel.fill = GridBagConstraints.NONE;
	gbcNavPanel.weightx = 1;
	gbcNavPanel.weighty = 1;
	gbcNavPanel.anchor = GridBagConstraints.CENTER;
	gbNavPanel.setConstraints(_btGo, gbcNavPanel);
	
	add(_btGo);
	
} // initComponents
 
/**
 * Exposed so the enclosing dialog in this package can make it the default button.
 */
protected JButton getGoButton() {
	return(_btGo);
}

public void actionPerformed(ActionEvent ae) {
	// Only the Go button starts a search; the raw text of all three fields, empty strings
	// included, goes to the module unchanged.
	if (ae.getSource() == _btGo) {
	    _module.find(_tfSubject.getText(), _tfPredicate.getText(), _tfObject.getText());
	}
}

/**
 * Replaces the text of all three fields without starting a search.
 */
public void setFields(String subject, String predicate, String object) {
    _tfSubject.setText(subject);
    _tfPredicate.setText(predicate);
    _tfObject.setText(object);
} // setFields

} // NavPanel
