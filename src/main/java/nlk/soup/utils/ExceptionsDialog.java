/*
 * Shows exception messages in a fixed-size, non-resizable window, in a scrolling, word-wrapped,
 * read-only text area above an OK button that disposes the window. The constructor only stores the
 * message vector and sets the title and size. The components are built when showDlg is called, so
 * the vector's contents are read at that point.
 */
package nlk.soup.utils;

import core.base.CoreDialog;
import core.base.CoreWnd;
import core.util.I18N;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Dialog that displays one or more exceptions that have been thrown by the
 * program.
 *
 */
public class ExceptionsDialog extends CoreDialog {

  /**
   * Constructor.  Sets the the dialog title and size.
   *
   * @param parent parent dialog
   * @param messages vector of exception messages to display
   */
  public ExceptionsDialog(CoreWnd parent, Vector messages) {
    super(parent, true);
    _messages = messages;
    _i18n = new I18N("nlk.soup.utils.encodings.ExceptionsDialog");
    setTitle(_i18n.getString("dialogTitle"));
    setSize(DEFAULT_DIALOG_WIDTH, DEFAULT_DIALOG_HEIGHT);
  }
  
  /**
   * Builds the components before centering and showing, so this is the only path that fills the
   * window.
   */
  public void showDlg() {
    initComponents();
    setResizable(false);
    centerOnCoreWnd();
    setVisible(true);
  }
  
  private void initComponents() {
    JPanel componentPanel = new JPanel(new GridBagLayout());

    // Joins the messages with a blank line between consecutive ones and none after the last: for
    // messages a, b, c the text is a, two separators, b, two separators, c. An empty vector gives
    // an empty text area, and each element is appended in its string form.
    StringBuffer messageText = new StringBuffer();
    for (int i = 0; i < _messages.size(); i++) {
      messageText.append(_messages.elementAt(i));
      if (i < _messages.size() - 1) {
        messageText.append(
          System.getProperty("line.separator")
          + System.getProperty("line.separator"));
      }
    }
    JTextArea messageTextArea = new JTextArea(messageText.toString());
    messageTextArea.setFont(SoupUtils.LARGE_FONT);
    messageTextArea.setLineWrap(true);
    messageTextArea.setWrapStyleWord(true);
    messageTextArea.setEditable(false);
    JScrollPane pane = new JScrollPane(messageTextArea);
    // Full weight in both directions with BOTH fill lets the scroll pane take all the space the
    // button row does not use.
    componentPanel.add(pane,
        new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                               GridBagConstraints.CENTER,
                               GridBagConstraints.BOTH,
                               new Insets(13, 13, 13, 13),
                               0, 0));

    JButton okButton = new JButton(_i18n.getString("okButton"));
    okButton.setFont(SoupUtils.LARGE_FONT);
    okButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        dispose();
      }
    });
    // Zero vertical weight and no fill keep the button at its preferred size, centered below the
    // text.
    componentPanel.add(okButton,
        new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
                               GridBagConstraints.CENTER,
                               GridBagConstraints.NONE,
                               new Insets(0, 13, 13, 13),
                               0, 0));

    getContentPane().add(componentPanel);
  }

  private I18N _i18n;
  private Vector _messages;

  private static final int DEFAULT_DIALOG_WIDTH = 300;
  private static final int DEFAULT_DIALOG_HEIGHT = 300;
}
