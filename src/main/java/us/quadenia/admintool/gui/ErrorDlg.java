package us.quadenia.admintool.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.JLabel;

import us.quadenia.swing.SafeJDialog;

/**
 * Modal error message of the admin tool. Under the message it lists the causes of the error,
 * one message a line, down to the given depth, and a Details button shows the full stack trace
 * of the error.
 */
public class ErrorDlg extends SafeJDialog
{
    /**
     * Shows the error and waits until the dialog is closed.
     *
     * @param parent the window the dialog belongs to; may be null
     * @param title the dialog's title
     * @param message what went wrong
     * @param cause the error behind it; may be null
     * @param causeDepth how many levels of causes are listed under the message
     */
    public static void showErrorDialog(Frame parent, String title, String message, Throwable cause,
                                       int causeDepth)
    {
        ErrorDlg dlg = new ErrorDlg(parent, title, message, cause, causeDepth);
        // Centred on the parent, or on the screen when the parent is null.
        dlg.setLocationRelativeTo(parent);
        // Modal, so this returns only once the dialog is hidden by OK or by closing.
        dlg.setVisible(true);
        // Releases the native window, because the dialog is not reused.
        dlg.dispose();
    }

    public ErrorDlg(Frame parent, String title, String message, Throwable cause, int causeDepth)
    {
        super(parent, title, true);

        // With a null message, the causes start on the second line.
        StringBuffer text = new StringBuffer(message == null ? "" : message);
        Throwable t = cause;
        // Each level adds one line. Depth 1 is the given cause itself, and a depth of 0 or less
        // shows the message alone. The loop stops early when the chain ends.
        for (int i = 0; i < causeDepth && t != null; i++) {
            String m = t.getMessage();
            // An error without a message shows its class name, so no line reads "null".
            text.append("\n").append(m != null ? m : t.getClass().getName());
            t = t.getCause();
        }

        JTextArea msgArea = new JTextArea(text.toString());
        msgArea.setEditable(false);
        // Not opaque, so the text takes the dialog's background like a label.
        msgArea.setOpaque(false);
        msgArea.setLineWrap(true);
        msgArea.setWrapStyleWord(true);
        // Sets the preferred width, about 40 characters, at which lines wrap.
        msgArea.setColumns(40);
        msgArea.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        JPanel top = new JPanel(new BorderLayout());
        top.add(new JLabel(UIManager.getIcon("OptionPane.errorIcon")), BorderLayout.WEST);
        top.add(msgArea, BorderLayout.CENTER);

        final JScrollPane details;
        if (cause != null) {
            StringWriter sw = new StringWriter();
            cause.printStackTrace(new PrintWriter(sw));
            JTextArea traceArea = new JTextArea(sw.toString());
            traceArea.setEditable(false);
            details = new JScrollPane(traceArea);
            details.setPreferredSize(new Dimension(450, 200));
            // Hidden at first; the Details button toggles it.
            details.setVisible(false);
        }
        else {
            details = null;
        }

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        if (details != null) {
            final JButton detailsBtn = new JButton("Details >>");
            detailsBtn.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e)
                {
                    boolean show = !details.isVisible();
                    details.setVisible(show);
                    detailsBtn.setText(show ? "Details <<" : "Details >>");
                    // Repacks so the dialog grows or shrinks with the trace pane.
                    pack();
                }
            });
            buttons.add(detailsBtn);
        }
        JButton okBtn = new JButton("OK");
        okBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                // Hiding ends the modal wait in showErrorDialog, which then disposes the dialog.
                setVisible(false);
            }
        });
        buttons.add(okBtn);
        // Enter presses OK.
        getRootPane().setDefaultButton(okBtn);

        JPanel content = new JPanel(new BorderLayout());
        content.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        content.add(top, BorderLayout.NORTH);
        if (details != null) {
            // The centre gives the trace any extra space when the dialog is resized.
            content.add(details, BorderLayout.CENTER);
        }
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        pack();
    }
}
