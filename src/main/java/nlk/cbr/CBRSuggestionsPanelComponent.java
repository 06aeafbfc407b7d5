package nlk.cbr;

import core.util.I18N;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeListener;

import nlk.suggestions.DefaultSuggestionsPanelComponent;
import nlk.suggestions.SuggestionsPanel;

/**
 * Suggestions Panel Component with a control panel for specifying the
 * searchBreadth parameter.
 */
public class CBRSuggestionsPanelComponent
    extends DefaultSuggestionsPanelComponent
{
    /**
     * Slider range is 0 to 100; the value is read on demand through getSearchPreference.
     */
    private JSlider _breadthSlider;

    /**
     * Constructs a new SuggestionsPanelComponent having screen title
     * <I>title</I>, which internally must be referenced with
     * <I>suggestionsPanelCompType</I>, and whose control area panel
     * has a slider whose place holds <I>initialSearchBreadth</I>
     */
    public CBRSuggestionsPanelComponent 
	(core.base.Module ownerMod,
	 String title,
	 String suggestionsPanelCompType,
	 SuggestionsPanel parentComp,
	 int order,
	 int initialSearchBreadth)
    {
	// The two null arguments leave the base component's optional parts unset; the control panel
	// below is added to _mainPanel instead.
	super (ownerMod,
	       title, 
	       suggestionsPanelCompType, 
	       parentComp, 
	       null,
	       null,
	       order);

	I18N i18N = new I18N ("nlk.cbr.encodings.CBRMod");
	JPanel controlPanel = new JPanel (new GridBagLayout());
	controlPanel.setBackground (parentComp.getBackground());

	JLabel labelLeft =
	    new JLabel (i18N.getString ("fewer_simple"));

	JLabel labelRight =
	    new JLabel (i18N.getString ("more_simple"));
    
	_breadthSlider = new JSlider (0, 100);
	// Values outside 0 to 100 are clamped by JSlider to the nearest end.
	_breadthSlider.setValue (initialSearchBreadth);
	
	_breadthSlider.setPaintLabels (false);
	_breadthSlider.setBackground (parentComp.getBackground());
	
	// lay out the labels and the slider in one row
	
	GridBagConstraints gbc = new GridBagConstraints();
	gbc.insets = new Insets (0, 0, 5, 0);

	// The first two cells keep the default gridwidth so all three widgets share one row; REMAINDER
	// on the last label ends that row.
	controlPanel.add (labelLeft, gbc);

	// Only the slider stretches horizontally, so the two labels stay at their preferred width at
	// either end.
	gbc.fill = GridBagConstraints.HORIZONTAL;
	gbc.insets = new Insets(0, 2, 5, 2);

	controlPanel.add (_breadthSlider, gbc);

	gbc.fill = GridBagConstraints.NONE;
	gbc.insets = new Insets(0, 0, 5, 0);
	gbc.gridwidth = GridBagConstraints.REMAINDER;

	controlPanel.add (labelRight, gbc);

	_mainPanel.add (controlPanel, BorderLayout.SOUTH);     
    }
  
    // get the current selected value of the search preference slider
  
    public int getSearchPreference()
    {
	return _breadthSlider.getValue();
    }

    /**
     * Adds a listener to the CBR component to monitor slider changes
     *
     */
  
    public void addChangeListener (ChangeListener changeListener)
    {
	// Listeners fire on every slider change, including intermediate values while dragging.
	_breadthSlider.addChangeListener (changeListener);
    }
}
