/*
 * Shows a modal dialog that lists the changes found since a map of maps was built, and asks
 * whether to rebuild it. The Yes button sets _rebuild and hides the dialog. No only hides it.
 * Because the dialog is modal, the caller's setVisible(true) returns after either button, and the
 * caller then reads rebuildMom() to pick rebuilding or opening.
 */
package nlk.mom;

import core.base.CoreDialog;
import core.base.CoreWnd;
import core.util.SysUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

import nlk.util.i18nWrapper;



public class MomChangesDlg extends CoreDialog{

  private static i18nWrapper _i18n = new i18nWrapper("nlk.mom.encodings.MomChangesDlg");

  /**
   * Only the Yes handler sets this to true. Closing the dialog any other way leaves it false,
   * which the caller treats like No.
   */
  boolean _rebuild = false;

  Font gui_font = nlk.util.GeneralUtils.FONT_TAHOMA_11;

  /**
   * folderName is quoted in the first header line, MomCreationTime is shown verbatim in the
   * second, and each element of resChanges becomes one row of the list.
   */
  public MomChangesDlg(CoreWnd parentWnd, String folderName, String MomCreationTime, Vector resChanges) {
    super(parentWnd);
    this.setTitle(i18n("mom_checkup") );

    JList lchanges= new JList(resChanges);
    lchanges.setFont(gui_font);
    JScrollPane jsp = new JScrollPane(lchanges);
    // Setting both the minimum and preferred size keeps the BoxLayout from shrinking the list
    // below 420x120.
    jsp.setMinimumSize(new Dimension(420,120));
    jsp.setPreferredSize(new Dimension(420,120));
    jsp.setAlignmentX(Component.LEFT_ALIGNMENT);
    jsp.setFont (gui_font);

    // The padding spaces widen both buttons beyond their label text.
    JButton bYes = new JButton("  " + i18n("yes") + "  ");
    bYes.addActionListener( new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Hiding a modal dialog ends its blocking setVisible(true) call, which hands control back
        // to the caller.
        _rebuild = true;
        setVisible(false);
      }
    });
    bYes.setFont (gui_font);
    
    JButton bNo = new JButton("  " + i18n("no") + "  ");
    bNo.addActionListener( new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        setVisible(false);
      }
    });
    bNo.setFont (gui_font);

    JLabel listHeader1 = new JLabel(i18n("latest_changes_in") + " " + "\"" + folderName + "\":");
    // The 11-pixel bottom border separates the folder header from the creation-time line below it.
    listHeader1.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 11, 0));
    listHeader1.setAlignmentX(Component.LEFT_ALIGNMENT);
    listHeader1.setFont(gui_font);
    JLabel listHeader2 = new JLabel(" " + MomCreationTime + ":   " + i18n("mom_created"));
    listHeader2.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 5, 0));
    listHeader2.setAlignmentX(Component.LEFT_ALIGNMENT);
    listHeader2.setFont(gui_font);
    
    // The headers and the list each set LEFT_ALIGNMENT, so the vertical BoxLayout lines them up on
    // their left edges.
    JPanel panela = new JPanel();
    panela.setLayout(new BoxLayout(panela, BoxLayout.Y_AXIS));
    panela.add(listHeader1);
    panela.add(listHeader2);
    panela.add(jsp);
    panela.setBorder(BorderFactory.createEmptyBorder(11, 11, 11, 11));

    JLabel explanation = new JLabel(i18n("mom_mayneed_update") + ".");
    explanation.setBorder(BorderFactory.createEmptyBorder(11, 0, 0, 0));
    explanation.setAlignmentX(CENTER_ALIGNMENT);
    explanation.setFont(gui_font);
    JLabel question    = new JLabel(i18n("wanna_rebuild_mom?") + " ");
    question.setBorder(BorderFactory.createEmptyBorder(5, 0, 11, 0));
    question.setAlignmentX(CENTER_ALIGNMENT);
    question.setFont(gui_font);
    JPanel buttonPanel = new JPanel();
    buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
    buttonPanel.add(bYes);
    // An empty label with a 12-pixel left border serves as the gap between the two buttons.
    JLabel sep1 = new JLabel("");
    sep1.setBorder(new EmptyBorder(0,12,0,0));
    buttonPanel.add(sep1); 
    buttonPanel.add(bNo);
    buttonPanel.setBorder(BorderFactory.createEmptyBorder(11, 0, 11, 0));
    buttonPanel.setAlignmentX(CENTER_ALIGNMENT);

    JPanel panelb = new JPanel();
    panelb.setLayout(new BoxLayout(panelb, BoxLayout.Y_AXIS));
    panelb.add(explanation);
    panelb.add(question); 
    panelb.add(buttonPanel);

    JPanel cp = new JPanel();
    cp.setLayout(new BoxLayout(cp, BoxLayout.Y_AXIS));
    // Both halves are centered in the content pane, while the list half keeps its own contents
    // left-aligned.
    panela.setAlignmentX(CENTER_ALIGNMENT);
    panelb.setAlignmentX(CENTER_ALIGNMENT);
    cp.add(panela);
    cp.add(panelb);
    setContentPane(cp);

    // pack() runs before centering so that the dialog's final size is known when it is positioned.
    this.setModal(true);
    this.pack();
    this.setResizable(false);
    SysUtils.centerDialog(this);
  }

  /**
   * Meaningful only after the modal dialog has closed.
   */
  public boolean rebuildMom() {
    return _rebuild;
  }

  private String i18n(String x){
    return _i18n.getstr(x);
  }
}
