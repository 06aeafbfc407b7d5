/*
 * Modal window that gathers an e-mail's recipients, subject, message and attachments for the
 * caller to send. The caller offers files through setAttachFiles, then calls showSendMailDialog,
 * which blocks until Send or Cancel hides the window. Afterwards the caller reads the getters,
 * which work because the window is only hidden, never disposed. Send and Cancel record the choice
 * in _sendSelected, which showSendMailDialog clears before each showing.
 */
package us.quadenia.admintool.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import us.quadenia.admintool.common.FileInfo;
import us.quadenia.swing.SafeJDialog;

/**
 * Modal dialog in which the administrator writes an e-mail sent by the server: recipients
 * (separated by commas, semicolons or spaces), subject, message, and the server's files to
 * attach, chosen from the list given to setAttachFiles.
 */
public class SendMailDlg extends SafeJDialog
{
    /**
     * @param parent the window the dialog belongs to
     * @param title the dialog's title
     * @param resizable whether the user may resize the dialog
     */
    public SendMailDlg(Frame parent, String title, boolean resizable)
    {
        super(parent, title, true);
        setResizable(resizable);
        // Closing by the window frame only hides the dialog and leaves _sendSelected false, so it
        // counts as Cancel while the fields stay readable.
        setDefaultCloseOperation(HIDE_ON_CLOSE);

        _toTxtFld = new JTextField(40);
        _subjectTxtFld = new JTextField(40);
        _messageTxtArea = new JTextArea(10, 40);
        _messageTxtArea.setLineWrap(true);
        _messageTxtArea.setWrapStyleWord(true);

        _attachList = new JList();
        _attachList.setVisibleRowCount(4);
        _attachList.setCellRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index,
                                                          boolean isSelected, boolean cellHasFocus)
            {
                if (value instanceof FileInfo) {
                    FileInfo fi = (FileInfo)value;
                    // Size is rounded up to whole kilobytes: 0 bytes shows 0 KB, 1 byte shows 1 KB
                    // ((1 + 1023) / 1024), and 1025 bytes shows 2 KB.
                    value = fi._filename + "  (" + ((fi._size + 1023) / 1024) + " KB, "
                            + DateFormat.getDateTimeInstance().format(new Date(fi._lastModified)) + ")";
                }
                return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            }
        });

        JPanel fields = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(3, 3, 3, 3);
        gbc.anchor = GridBagConstraints.NORTHWEST;

        // Only the message and attachment rows take extra height, split 1.0 to 0.5, so the message
        // grows twice as fast; To and Subject keep their height.
        addRow(fields, gbc, 0, "To:", _toTxtFld, 0.0);
        addRow(fields, gbc, 1, "Subject:", _subjectTxtFld, 0.0);
        addRow(fields, gbc, 2, "Message:", new JScrollPane(_messageTxtArea), 1.0);
        addRow(fields, gbc, 3, "Attach:", new JScrollPane(_attachList), 0.5);

        JButton sendBtn = new JButton("Send");
        sendBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                // The check goes through the same parsing as getTo, so a field holding only
                // separators, such as " ; ,", counts as empty and keeps the dialog open.
                if (getTo().length == 0) {
                    JOptionPane.showMessageDialog(SendMailDlg.this, "Please enter at least one recipient.",
                                                  getTitle(), JOptionPane.WARNING_MESSAGE);
                    return;
                }
                _sendSelected = true;
                setVisible(false);
            }
        });
        JButton cancelBtn = new JButton("Cancel");
        cancelBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                _sendSelected = false;
                setVisible(false);
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(sendBtn);
        buttons.add(cancelBtn);

        JPanel content = new JPanel(new BorderLayout());
        content.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        content.add(fields, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        pack();
        setMinimumSize(new Dimension(300, 250));
    }

    /** The files offered as attachments; none is selected at first. */
    public void setAttachFiles(FileInfo[] files)
    {
        // A null array clears the list rather than failing.
        _attachList.setListData(files == null ? new FileInfo[0] : files);
    }

    /**
     * Shows the dialog and waits until it is closed.
     *
     * @return true when the user chose Send
     */
    public boolean showSendMailDialog()
    {
        // Cleared so a Send from an earlier showing does not carry over; setVisible blocks here,
        // because the dialog is modal, until a button or the frame hides it.
        _sendSelected = false;
        setLocationRelativeTo(getOwner());
        setVisible(true);
        return _sendSelected;
    }

    /** The recipients' addresses. */
    public String[] getTo()
    {
        Vector to = new Vector();
        StringTokenizer st = new StringTokenizer(_toTxtFld.getText(), ",; \t\n");
        while (st.hasMoreTokens()) {
            to.add(st.nextToken());
        }
        return (String[])to.toArray(new String[to.size()]);
    }

    public String getSubject()
    {
        return _subjectTxtFld.getText();
    }

    public String getMessage()
    {
        return _messageTxtArea.getText();
    }

    /** The files selected in the attachment list. */
    public FileInfo[] getSelectedAttachFiles()
    {
        // Values come back in list order, whatever order the user selected them in.
        List selected = _attachList.getSelectedValuesList();
        return (FileInfo[])selected.toArray(new FileInfo[selected.size()]);
    }

    private static void addRow(JPanel panel, GridBagConstraints gbc, int row, String label,
                               Component field, double weighty)
    {
        // The shared constraints are reset for each cell because GridBagLayout copies them on add,
        // and a value left from the previous row would otherwise carry into this one.
        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.fill = GridBagConstraints.NONE;
        panel.add(new JLabel(label), gbc);

        gbc.gridx = 1;
        gbc.weightx = 1.0;
        gbc.weighty = weighty;
        // Rows with weight fill both ways so the scroll panes stretch; the others stretch only
        // across.
        gbc.fill = (weighty > 0.0) ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL;
        panel.add(field, gbc);
    }

    private final JTextField _toTxtFld;
    private final JTextField _subjectTxtFld;
    private final JTextArea _messageTxtArea;
    private final JList _attachList;
    private boolean _sendSelected = false;
}
