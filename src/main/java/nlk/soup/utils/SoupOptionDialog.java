/*
 * Shows a message with either two choice buttons or a single OK button, plus a checkbox, and
 * reports which button closed it. The type given at construction decides the buttons and their
 * labels. The components are built in showDlg, which returns the recorded button once setVisible
 * returns. isCheckboxSelected reads the checkbox afterwards. Only the affirmative button records
 * YES_BUTTON_CLICKED; any other way of closing leaves NO_BUTTON_CLICKED.
 */
package nlk.soup.utils;

import core.base.CoreDialog;
import core.base.CoreWnd;
import core.util.I18N;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * Dialog that displays a message to the user and asks the user to select an
 * option.  The following types of options are supported:
 * <br>YES_NO_OPTION: Yes or No options.
 * <br>CONTINUE_ABORT_OPTION: Continue or Abort options.
 * <br>OK_OPTION: OK option.
 *
 */
public class SoupOptionDialog extends CoreDialog {

  /**
   * Constructor.  Sets the dialog title, type, and default size.
   *
   * @param parent parent dialog
   * @param title title of the new dialog
   * @param message message to display
   * @param type option type, one of YES_NO_OPTION, CONTINUE_ABORT_OPTION,
   * or OK_OPTION
   * @param modal true if this is a modal dialog
   */
  public SoupOptionDialog(CoreWnd parent,
                          String title,
                          String message,
                          int type,
                          boolean modal) {
    super(parent, title, modal);
    _message = message;
    _type = type;
    // Preset so that the negative button, the OK button and closing the window all report
    // NO_BUTTON_CLICKED.
    _selectedButton = NO_BUTTON_CLICKED;
    _i18n = new I18N("nlk.soup.utils.encodings.SoupOptionDialog");
    setSize(DIALOG_WIDTH, DIALOG_HEIGHT);
  }
  
  /**
   * setVisible blocks until disposal only for a modal dialog. For a non-modal one, the value
   * returned is whatever is held at that moment, normally NO_BUTTON_CLICKED.
   */
  public int showDlg() {
    initComponents();
    setResizable(true);
    centerOnCoreWnd();
    setVisible(true);
    return _selectedButton;
  }
  
  private void initComponents() {
    JPanel componentPanel = new JPanel(new GridBagLayout());
    JTextArea messageTextArea = new JTextArea(_message);
    messageTextArea.setFont(SoupUtils.LARGE_FONT);
    // Non-opaque so the message shows the panel background rather than a text field's.
    messageTextArea.setOpaque(false);
    messageTextArea.setLineWrap(true);
    messageTextArea.setWrapStyleWord(true);
    messageTextArea.setEditable(false);
    // The message spans both columns of row 0 and takes all extra space; row 1 holds the checkbox
    // on the left and the buttons on the right.
    componentPanel.add(messageTextArea,
        new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0,
                               GridBagConstraints.CENTER,
                               GridBagConstraints.BOTH,
                               new Insets(13, 13, 13, 13),
                               0, 0));

    // Any type other than YES_NO_OPTION or CONTINUE_ABORT_OPTION, not only OK_OPTION, falls
    // through to the single OK button.
    if (_type == YES_NO_OPTION || _type == CONTINUE_ABORT_OPTION) {
      JButton yesButton = new JButton();
      yesButton.setFont(SoupUtils.LARGE_FONT);
      yesButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          _selectedButton = YES_BUTTON_CLICKED;
          dispose();
        }
      });
      JButton noButton = new JButton();
      noButton.setFont(SoupUtils.LARGE_FONT);
      // Leaves _selectedButton at its preset value, so the negative choice reads as
      // NO_BUTTON_CLICKED.
      noButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          dispose();
        }
      });
      if (_type == YES_NO_OPTION) {
        yesButton.setText(_i18n.getString("yesButton"));
        noButton.setText(_i18n.getString("noButton"));
      } else {
        yesButton.setText(_i18n.getString("continueButton"));
        noButton.setText(_i18n.getString("abortButton"));
      }
      JPanel buttonPanel = new JPanel(new BorderLayout());
      buttonPanel.add(yesButton, BorderLayout.WEST);
      // An 11-pixel strut keeps the two buttons apart.
      buttonPanel.add(Box.createHorizontalStrut(11), BorderLayout.CENTER);
      buttonPanel.add(noButton, BorderLayout.EAST);
      componentPanel.add(buttonPanel,
          new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
                                 GridBagConstraints.EAST,
                                 GridBagConstraints.NONE,
                                 new Insets(0, 13, 13, 13),
                                 0, 0));
    } else {
      JButton okButton = new JButton(_i18n.getString("okButton"));
      okButton.setFont(SoupUtils.LARGE_FONT);
      okButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          _selectedButton = NO_BUTTON_CLICKED;
          dispose();
        }
      });
      componentPanel.add(okButton,
          new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
                                 GridBagConstraints.EAST,
                                 GridBagConstraints.NONE,
                                 new Insets(0, 13, 13, 13),
                                 0, 0));
    }

    // Created only here, so isCheckboxSelected must not be called before showDlg, or
    // _optionCheckbox is still null.
    _optionCheckbox = new JCheckBox(_i18n.getString("checkBoxMessage"));
    _optionCheckbox.setFont(SoupUtils.SMALL_FONT);
    componentPanel.add(_optionCheckbox,
        new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                               GridBagConstraints.SOUTHWEST,
                               GridBagConstraints.NONE,
                               new Insets(0, 13, 13, 13),
                               0, 0));
    getContentPane().add(componentPanel);
  }

  /**
   * Gives the checkbox state as the user left it, whichever button closed the dialog.
   */
  public boolean isCheckboxSelected() {
    return _optionCheckbox.isSelected();
  }

  private I18N _i18n;
  private String _message;
  private JCheckBox _optionCheckbox;
  private int _type;
  private int _selectedButton;

  public static final int YES_NO_OPTION = 0;
  public static final int CONTINUE_ABORT_OPTION = 1;
  public static final int OK_OPTION = 2;

  public static final int YES_BUTTON_CLICKED = 2;
  public static final int NO_BUTTON_CLICKED = 3;

  public static final int DIALOG_WIDTH = 360;
  public static final int DIALOG_HEIGHT = 130;
}
