/*
 * Lays out the buttons of an array of IconLabels left to right in one GridBag row of a JPanel. The
 * panel gets an empty border from the panel insets, and every cell shares the grid insets. Set
 * insets before calling getPanel, because the layout and border are applied there.
 */
package nlk.util.resourceChoosers;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class PanelIconLabel
{
  private IconLabel[] _BLarray;
  private JPanel _panel;

  private int _topP;
  private int _leftP;
  private int _bottomP;
  private int _rightP;

  private int _topG;
  private int _leftG;
  private int _bottomG;
  private int _rightG; 

  public PanelIconLabel(IconLabel[] BLarray)
  {
    _BLarray = BLarray;
    _panel = new JPanel();
    setDefaults();
  }
  
  public void getPanelButtons()
  {
    _panel.setLayout(new GridBagLayout());
    _panel.setBorder(new EmptyBorder(new Insets(_topP,_leftP,_bottomP,_rightP)));
    GridBagConstraints c = new GridBagConstraints();
    // One Insets object serves every cell, so the gaps are uniform.
    c.insets = new Insets(_topG,_leftG,_bottomG,_rightG);
    for(int i= 0; i < _BLarray.length; i++)
    {
      // Button i goes in column i of row 0.
      c.gridx = i;
      c.gridy = 0;
      _panel.add(_BLarray[i].getButton(),c);
    }

    for(int i= 0; i < _BLarray.length; i++)
    {
      c.gridx = i;
      c.gridy = 1;

    }
  }

  public JPanel getPanel()
  {
    // Layout is redone on each call, using whatever insets are set at that moment.
    getPanelButtons();
    return _panel;
  } 
 
  public void setDefaults()
  {
    // All insets default to zero, so the buttons sit flush with no border.
    _topP = 0;
    _leftP = 0;
    _bottomP = 0;
    _rightP = 0;

    _topG = 0;
    _leftG = 0;
    _bottomG = 0;
    _rightG = 0; 
  }

  public void setPanelInsets(int top, int left, int bottom, int right)
  {
    _topP = top;
    _leftP = left;
    _bottomP = bottom;
    _rightP = right;
  }

  public void setGridInsets(int top, int left, int bottom, int right)
  {
    _topG = top;
    _leftG = left;
    _bottomG = bottom;
    _rightG = right;
  }
}
