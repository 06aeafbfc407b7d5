/*
 * Builds a help window: a white header strip showing an image sits above an uneditable HTML pane
 * that loads its page from a URL, both stacked in a GridBagLayout panel. That panel is wrapped in
 * a scroll pane, which goes into a second printable panel that becomes the frame's content. At the
 * end the frame is packed, set to 640 by 480, and the inner panel's print actions are run.
 */
package nlk.help;

import core.exception.ImageNotFoundXcp;
import core.util.ImageLoader;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import us.quadenia.swing.SafeJFrame;

/**
 * Puts up a frame that holds online help content.
 */
public class JFramePrintable extends SafeJFrame {

  /**
   * The url goes straight to JEditorPane, which loads the page inside this constructor; height
   * sets the HTML pane's fixed height, while its width is always 640.
   */
  public JFramePrintable(String url, int weight, int height) {
    try
    {
      _mainPanelPrintable = new JPanePrintable();
      _mainPanel = new JPanePrintable();
    }
    catch(Exception ex)
    {
      System.out.println(">>>>>>EXCEPTION");
    }
    _mainPanel.setLayout(new GridBagLayout());

    _topPanel = new JPanel();
    _topPanel.setLayout(new GridBagLayout());

    GridBagConstraints ct = new GridBagConstraints();

    try {
      // The header image is looked up through ImageLoader with this frame as reference; a
      // not-found failure is caught and ignored.
      _img = ImageLoader.getImageAsImageIcon(this, "TutorialHeader.gif");
    } catch (ImageNotFoundXcp xcp) {
    }

    // ct still holds GridBagConstraints defaults here, so the label sits centred in the header's
    // single cell.
    _topPanel.add(new JLabel(_img), ct);

    // Header panel is sized to the image plus a margin
    _topPanel.setSize(_img.getIconWidth() + 30, _img.getIconHeight());
    // All four sizes equal the image width plus 30 by its height, e.g. a 600x80 image gives a
    // 630x80 strip, so the layout can neither stretch nor shrink the header.
    _topPanel.setPreferredSize(new Dimension(_img.getIconWidth() + 30, _img.getIconHeight()));
    _topPanel.setMaximumSize(new Dimension(_img.getIconWidth() + 30, _img.getIconHeight()));
    _topPanel.setMinimumSize(new Dimension(_img.getIconWidth() + 30, _img.getIconHeight()));

    _topPanel.setOpaque(true);
    _topPanel.setBackground(Color.white);

    // Row 0 has weighty 0, so spare height goes to the HTML row; HORIZONTAL fill lets the header
    // span the panel width.
    ct.gridx = 0;
    ct.gridy = 0;
    ct.weightx = 1;
    ct.weighty = 0;
    ct.anchor = GridBagConstraints.EAST;
    ct.fill = GridBagConstraints.HORIZONTAL;
    _mainPanel.add(_topPanel, ct);

    try {
      // JEditorPane(String) fetches the page at once and throws IOException on failure; the empty
      // replacement pane is never added to the panel.
      _htmlPane = new JEditorPane(url);

      _htmlPane.setBorder(null);

      _htmlPane.setEditable(false);

      ct.gridx = 0;
      ct.gridy = 1;
      ct.weightx = 1;
      // The same ct is reused, so each field is reset before every add; weighty 2 against the
      // header's 0 gives this row all leftover height.
      ct.weighty = 2;
      ct.anchor = GridBagConstraints.WEST;
      ct.fill = GridBagConstraints.BOTH;
      _mainPanel.add(_htmlPane, ct);

    } catch (IOException ioe) {
      System.out.println("Can't build HTML pane for " + url + ": " + ioe);
      _htmlPane = new JEditorPane();
    }

    JScrollPane mainPanelS = new JScrollPane(_mainPanel);

    mainPanelS.setBorder(null);

    mainPanelS.setBackground(Color.white);


    _mainPanelPrintable.setLayout(new GridBagLayout());
    // Only gridx and gridy are reset, so the scroll pane inherits weight, anchor WEST and fill
    // BOTH from the HTML row.
    ct.gridx = 0;
    ct.gridy = 0;
    _mainPanelPrintable.add(mainPanelS, ct);
    getContentPane().add(_mainPanelPrintable);

    setBackground(Color.white);

    _htmlPane.setPreferredSize(new Dimension(640, height));
    _htmlPane.setSize(new Dimension(640, height));
    _htmlPane.setMinimumSize(new Dimension(640, height));
    _htmlPane.setMaximumSize(new Dimension(640, height));

    // pack() lays out at preferred sizes, then setSize replaces the packed frame size with 640 by
    // 480.
    pack();
    setSize(640, 480);

    _mainPanel.doPrintActions();

  }


  /**
   * Displays the HTML content.
   */
  private JEditorPane _htmlPane;

  /**
   * Holds the caption icon, that portion of the dialog that always stays
   * atop the dialog.
   */
  private JPanel _topPanel;

  private JScrollPane _scrollPane;

  /**
   * Bit map icon.
   */
  private ImageIcon _img;

  /**
   * The print()-able Panel
   */
  private JPanePrintable _mainPanel;

  private JPanePrintable _mainPanelPrintable;

}
