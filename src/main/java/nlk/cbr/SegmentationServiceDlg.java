package nlk.cbr;

import core.base.CoreDialog;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.border.TitledBorder;

import nlk.cmap.CMapWnd;

/**
 * Modal dialog for segmenting a concept map. It only collects the settings; callers register their
 * own listeners on Segment, Undo and the radio buttons, while Done just hides the dialog.
 */
public class SegmentationServiceDlg extends CoreDialog implements ActionListener
{
	private JRadioButton _majorConcepts;
	private JRadioButton _minorConcepts;
    private JCheckBox _inferMajorConcepts;

    private JButton _segmentBtn, _undoBtn;
    private JSlider _levelSldr;


    public SegmentationServiceDlg(CMapWnd cmapWnd)
    {
        super(cmapWnd, "Segment Concept Map", true);

		JPanel panelSegmentation, panelOptions, panelFloor;
		JButton  doneBtn;
		GridBagConstraints gc;

        //build segmentation level labels
        Hashtable<Integer, JLabel> labels = new Hashtable(7);
        labels.put(new Integer("0"), new JLabel("Most"));
        labels.put(new Integer("5"), new JLabel("Least"));

        _segmentBtn = new JButton("Segment");
        _undoBtn = new JButton("Undo Segment");
        doneBtn = new JButton("Done");
        doneBtn.addActionListener(this);

        //build segmentation level slider control
        _levelSldr = new JSlider(JSlider.HORIZONTAL,0,5,0);
        _levelSldr.setLabelTable(labels);
        _levelSldr.setPaintLabels(true);
        _levelSldr.setMajorTickSpacing(1);
        // Snapping to the major ticks spaced 1 apart keeps the value an integer from 0 to 5.
        _levelSldr.setSnapToTicks(true);

		//build major//minor rd btns
		_majorConcepts = new JRadioButton("show major concepts", true);
		_minorConcepts = new JRadioButton("show minor concepts");
		// Grouping makes the major and minor choices mutually exclusive; major starts selected.
		ButtonGroup buttonGroup = new ButtonGroup();
		buttonGroup.add(_minorConcepts);
		buttonGroup.add(_majorConcepts);

		//checkbox for infering major concepts
        _inferMajorConcepts = new JCheckBox("infer major concepts", true);

		//////////  first panel : slider and buttons on top ////////
		//build segmentation panel
		panelSegmentation = new JPanel(new GridBagLayout());
		//instantiate one GridBagConstraints object
		gc = new GridBagConstraints();
		//first row
		gc.gridwidth = GridBagConstraints.REMAINDER;
		gc.fill = GridBagConstraints.NONE;
		gc.insets = new Insets(5,5,5,5);
		panelSegmentation.add(_levelSldr, gc);
		//second row:
		gc.insets = new Insets(10,5,5,5);
		// RELATIVE puts Segment next to last in its row, so Undo, placed with REMAINDER, sits
		// beside it on the same row.
		gc.gridwidth = GridBagConstraints.RELATIVE;
		panelSegmentation.add(_segmentBtn, gc);
		//next item on same row
		gc.gridwidth=GridBagConstraints.REMAINDER;
		gc.insets = new Insets(10,10,5,5);
		panelSegmentation.add(_undoBtn, gc);


		/////////// second panel : options ////////////
		//build options panel
		panelOptions = new JPanel(new GridBagLayout());
		panelOptions.setBorder(new TitledBorder("Options"));
		// The constraints object is reused from the first panel, so every field that matters here
		// is set again.
		gc.fill = GridBagConstraints.NONE;
		gc.insets = new Insets(5, 0, 0, 0);
		gc.anchor = GridBagConstraints.WEST;
		gc.gridwidth=GridBagConstraints.REMAINDER;
		panelOptions.add(_majorConcepts, gc);
		panelOptions.add(_minorConcepts, gc);
		panelOptions.add(_inferMajorConcepts, gc);

		/////////// third panel : just a button ////////
		//build floor panel
		panelFloor = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		//add a button
		panelFloor.add(doneBtn);

		///////////// dialog : contains all panels ////////////
        getContentPane().setLayout(new GridBagLayout());
		//reset the constraints
		gc = new GridBagConstraints();
        //add segmentation panel to the dlg window, in first position
		gc.fill = GridBagConstraints.NONE;
		gc.gridwidth = GridBagConstraints.REMAINDER;
		gc.insets = new Insets(5,5,0,5);
		getContentPane().add(panelSegmentation, gc);
        //add options panel
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.insets = new Insets(10,5,10,5);
		getContentPane().add(panelOptions, gc);
		//add floor panel
		getContentPane().add(panelFloor, gc);

		//locate the dlg slightly offset from the parent's top left corner
        Point locationParent = cmapWnd.getLocation();
        setLocation(locationParent.x + 20,locationParent.y + 20);
        // pack sizes the dialog to fit its panels, so no explicit size is given.
        pack();
    }


    /**
     * Listeners are added, not replaced, so calling a setter twice makes each handler run twice.
     */
    public void setSegmentationServiceHdlr(ActionListener listener) {
        _segmentBtn.addActionListener(listener);
    }


	public void setUndoServiceHdlr(ActionListener listener) {
		_undoBtn.addActionListener(listener);
    }

	
	/**
	 * The same listener gets events from both radio buttons; it can read showMajorConcepts or
	 * showMinorConcepts to tell which one is on.
	 */
	public void setMajorMinorServiceHdlr(ActionListener listener) {
		_majorConcepts.addActionListener(listener);
		_minorConcepts.addActionListener(listener);
    }

	/**
	 * Returns a value from 0 to 5, where 0 is the end labelled "Most".
	 */
	public int getLevelOfSegmentation() {
		return _levelSldr.getValue();
	}


	public boolean doInferMajorConcepts() {
		return _inferMajorConcepts.isSelected();
	}


	public boolean showMajorConcepts() {
		return _majorConcepts.isSelected();
	}


	public boolean showMinorConcepts() {
		return _minorConcepts.isSelected();
	}


    /**
     * Hides the dialog without disposing of it, so it can be shown again with its settings kept.
     */
    public void actionPerformed(ActionEvent evt) { //called by 'Done' button
        setVisible(false);
    }
}
