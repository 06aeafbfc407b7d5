package nlk.styleSheets;

import core.util.I18N;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * Base of the pages of the Styles palette (text, line, map, templates). Each page shows the style
 * values of the selection and commits the value the user changes through commitStyleChange. The
 * page's controls get this class's listeners through fixUpButton (or directly): a change made by
 * the user calls commitStyleChange(source, SELECT); changes made while the page is being filled
 * (bIgnoreChanges set) or a programmatic change announced with the "iTouchedIt" client property
 * are not commits.
 */
public abstract class StylePanel extends JPanel
{
   /** The selection argument of commitStyleChange for a value the user picked. */
   public static final int SELECT = 1;

   protected StyleSheetMod _styleMod;
   protected I18N _i18n;
   protected Font _dlgFont;
   /** Set while the page fills its controls, so the resulting events are not taken as user edits. */
   protected boolean bIgnoreChanges = false;

   /**
    * These borders are shared by every page's buttons.
    */
   protected static final Border RAISED_BORDER = new BevelBorder(BevelBorder.RAISED);
   protected static final Border LOWERED_BORDER = new BevelBorder(BevelBorder.LOWERED);
   protected static final Border FLAT_BORDER = new EmptyBorder(2, 2, 2, 2);

   /** Commits the control that fired an action. */
   protected ActionListener _actionListener = new ActionListener() {
      public void actionPerformed(ActionEvent e)
      {
         Object src = e.getSource();
         // isOwnChange also clears a pending iTouchedIt marker.
         if (isOwnChange(src))
            return;
         commitStyleChange(src, SELECT);
      }
   };

   /** Commits a combo box whose item was selected. */
   protected ItemListener _itemListener = new ItemListener() {
      public void itemStateChanged(ItemEvent e)
      {
         // A combo box change fires DESELECTED for the old item and SELECTED for the new one. Only
         // SELECTED commits, so each change commits once.
         if (e.getStateChange() != ItemEvent.SELECTED)
            return;
         Object src = e.getSource();
         if (isOwnChange(src))
            return;
         commitStyleChange(src, SELECT);
      }
   };

   public StylePanel(StyleSheetMod styleMod)
   {
      super();
      _styleMod = styleMod;
      // The strings and font are taken from StyleSheetMod's static fields, which are set where
      // they are declared.
      _i18n = StyleSheetMod._i18n;
      _dlgFont = StyleSheetMod._dlgFont;
   }

   /**
    * Applies the change the user made with obj (one of the page's controls) to the selection. A
    * page that has no style values of its own (the templates page) commits nothing.
    */
   public void commitStyleChange(Object obj, int selection)
   {
   }

   /** Whether the event from src comes from the page itself rather than from the user. */
   private boolean isOwnChange(Object src)
   {
      // While bIgnoreChanges is set, the check returns before reaching the iTouchedIt test, so the
      // marker is left in place.
      if (bIgnoreChanges)
         return true;
      if (src instanceof JComponent)
      {
         JComponent c = (JComponent)src;
         if (c.getClientProperty("iTouchedIt") != null)
         {
            // The marker is cleared here, so it covers exactly one event. Code that sets it must
            // cause exactly one event from that control.
            c.putClientProperty("iTouchedIt", null);
            return true;
         }
      }
      return false;
   }

   /**
    * Readies a button of the page: small font, tool tip, a raised border, and the page's action
    * listener so that a click commits it.
    */
   public void fixUpButton(AbstractButton btn, String toolTip)
   {
      if (btn == null)
         return;
      btn.setFont(_dlgFont);
      if (toolTip != null)
         btn.setToolTipText(toolTip);
      btn.setFocusPainted(false);
      btn.setBorder(RAISED_BORDER);
      btn.setMargin(new java.awt.Insets(1, 1, 1, 1));
      // The maximum size is pinned to the preferred size so box layouts do not stretch the button.
      Dimension d = btn.getPreferredSize();
      btn.setMaximumSize(new Dimension(d));
      // Each call adds another listener. Calling this twice on one button makes a click commit
      // twice.
      btn.addActionListener(_actionListener);
   }

   /** Shows a toggle button's state: lowered when selected, raised otherwise. */
   public void updateToggleBtn(JButton btn)
   {
      // A disabled page or button is always shown raised, whatever its selected state.
      if (!isEnabled() || !btn.isEnabled())
      {
         btn.setBorder(RAISED_BORDER);
         return;
      }
      btn.setBorder(btn.isSelected() ? LOWERED_BORDER : RAISED_BORDER);
   }

   /** Disables a control and shows it unselected. */
   public void setCompDisabled(AbstractButton comp)
   {
      comp.setEnabled(false);
      comp.setBorder(RAISED_BORDER);
   }

   /** JPanel.setEnabled, for pages that override setEnabled to defer it to the Swing thread. */
   public void superSetEnabled(boolean bEnabled)
   {
      // Calls JPanel.setEnabled directly, bypassing a page's own override.
      super.setEnabled(bEnabled);
   }

   /** A vertical space that takes what height is left over. */
   public static Component createExpandingVerticalSpace()
   {
      return Box.createVerticalGlue();
   }

   /** A horizontal space that takes what width is left over. */
   public static Component createExpandingHorizontalSpace()
   {
      return Box.createHorizontalGlue();
   }

   /** A fixed horizontal space of the given width. */
   public static Component createStaticHorizontalSpace(int width)
   {
      return Box.createHorizontalStrut(width);
   }

   /** A fixed vertical space of the given height. */
   public static Component createStaticVerticalSpace(int height)
   {
      return Box.createVerticalStrut(height);
   }
}
