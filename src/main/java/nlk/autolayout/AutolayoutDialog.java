package nlk.autolayout;

import edu.cyverix.ds.graph.AutolayoutParameters;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.WindowConstants;
import javax.swing.border.Border;

import nlk.util.i18nWrapper;

/**
 * The modal autolayout dialog. The left column holds what to lay out (the selection or the whole
 * map), the layout method (hierarchical or force-directed, each with its settings) and the line
 * shape; the right column the navigation view of the map. "Generate New Layout" lays the map out
 * with the current settings through the caller (as often as the user likes), OK keeps the last
 * layout and Cancel (or closing the dialog) puts back the layout from before the dialog opened.
 * getParamsFromDialog gives the settings shown, so the caller can reuse them next time.
 */
public class AutolayoutDialog extends JDialog
{
   public static final Font DLG_FONT = new Font("Dialog", Font.PLAIN, 12);
   public static final Insets ZERO_INSETS = new Insets(0, 0, 0, 0);
   public static final Border NO_BORDER = BorderFactory.createEmptyBorder(0, 0, 0, 0);

   private static i18nWrapper _i18n = new i18nWrapper("nlk.autolayout.encodings.AutolayoutDialog");

   /** The localized text for key. */
   public static String intl(String key)
   {
      return _i18n.getstr(key);
   }

   public AutolayoutDialog(ALDlgCaller caller)
   {
      // Modal: setVisible(true) blocks the caller until ok() or cancel() hides the dialog, so the
      // caller can read getParamsFromDialog afterwards.
      super(caller.getParentFrame(), intl("Autolayout"), true);
      _caller = caller;
      // Closing the window must go through cancel() (see the listener below) so that a tried
      // layout is put back. Hiding on close would keep it.
      setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

      _selOnlyPanel = new LayoutSelOnlyPanel();
      _methodPanel = new LayoutMethodPanel();
      _lineShapePanel = new LineShapePanel(caller);
      _navToolPanel = new NavToolPanel(caller);
      _okPanel = new OkButtonPanel();

      JPanel left = new JPanel(new GridBagLayout());
      GridBagConstraints c = new GridBagConstraints();
      c.gridx = 0;
      c.gridy = 0;
      c.anchor = GridBagConstraints.NORTHWEST;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.weightx = 1.0;
      c.insets = new Insets(0, 0, 10, 0);
      left.add(_selOnlyPanel, c);
      c.gridy++;
      left.add(_methodPanel, c);
      c.gridy++;
      c.insets = ZERO_INSETS;
      left.add(_lineShapePanel, c);

      JPanel center = new JPanel(new GridBagLayout());
      c = new GridBagConstraints();
      c.gridx = 0;
      c.gridy = 0;
      c.anchor = GridBagConstraints.NORTHWEST;
      c.fill = GridBagConstraints.BOTH;
      // Spare width is split 60/40 between the settings column and the navigation view.
      c.weightx = 0.6;
      c.weighty = 1.0;
      c.insets = new Insets(0, 0, 0, 12);
      center.add(left, c);
      c.gridx = 1;
      c.weightx = 0.4;
      c.insets = ZERO_INSETS;
      center.add(_navToolPanel, c);

      JPanel content = new JPanel(new BorderLayout(0, 12));
      content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
      content.add(center, BorderLayout.CENTER);
      content.add(_okPanel, BorderLayout.SOUTH);
      setContentPane(content);

      _okPanel._bgenNewL.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e)
         {
            generateNewLayout();
         }
      });
      _okPanel._bok.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e)
         {
            ok();
         }
      });
      _okPanel._bcancel.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e)
         {
            cancel();
         }
      });
      addWindowListener(new WindowAdapter() {
         public void windowClosing(WindowEvent e)
         {
            cancel();
         }
      });
      // Enter runs a new layout rather than OK, so pressing it never closes the dialog.
      getRootPane().setDefaultButton(_okPanel._bgenNewL);

      pack();
      // Called after pack(), so the size used for centering is the final one.
      setLocationRelativeTo(getOwner());
   }

   /** Shows the values of alp in every part of the dialog. */
   public void setDialogValuesFromParams(AutolayoutParameters alp)
   {
      // Kept so that getParamsFromDialog writes into this same object, which changes the caller's
      // parameters in place.
      _params = alp;
      _selOnlyPanel.setPanelFromParams(alp);
      _methodPanel.setPanelFromParams(alp);
      _lineShapePanel.setPanelFromParams(alp);
      _okPanel.setPanelFromParams(alp);
   }

   /** The settings the dialog shows, written into the parameters it was given (or new ones). */
   public AutolayoutParameters getParamsFromDialog()
   {
      // When no parameters were set, the panels write into a new AutolayoutParameters.
      AutolayoutParameters alp = (_params == null) ? new AutolayoutParameters() : _params;
      alp = _selOnlyPanel.updateParamsFromPanel(alp);
      alp = _methodPanel.updateParamsFromPanel(alp);
      alp = _lineShapePanel.updateParamsFromPanel(alp);
      alp = _okPanel.updateParamsFromPanel(alp);
      _params = alp;
      return alp;
   }

   /** Lays the map out with the settings shown; from then on OK can keep the result. */
   protected void generateNewLayout()
   {
      _caller.TryNewLayout(getParamsFromDialog());
      // The map now differs from before the dialog opened, so cancel() restores it and ok()
      // reports it.
      _layoutTried = true;
      _okPanel._bok.setEnabled(true);
      // The navigation view shows the map, so it is repainted to show the new layout.
      _navToolPanel.repaint();
   }

   /** Keeps the layout last tried and closes. */
   protected void ok()
   {
      // With no layout tried the map is unchanged, so OK only closes the dialog.
      if (_layoutTried)
         _caller.okayed();
      setVisible(false);
   }

   /** Puts back the layout from before the dialog opened (if one was tried) and closes. */
   protected void cancel()
   {
      if (_layoutTried)
         _caller.RestoreOrigLayout();
      // Cleared so a second cancel does not restore the original layout again.
      _layoutTried = false;
      setVisible(false);
   }

   protected ALDlgCaller _caller;
   protected AutolayoutParameters _params = null;
   protected boolean _layoutTried = false;
   protected LayoutSelOnlyPanel _selOnlyPanel;
   protected LayoutMethodPanel _methodPanel;
   protected LineShapePanel _lineShapePanel;
   protected NavToolPanel _navToolPanel;
   protected OkButtonPanel _okPanel;
}
