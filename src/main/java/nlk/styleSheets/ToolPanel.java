/*
 * Frames a content panel in an etched, titled border and makes setEnabled reach every component
 * nested in that content, not just the panel itself.
 */
package nlk.styleSheets;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * A titled group of tools in a page of the Styles palette. Enabling or disabling the group
 * enables or disables every tool in it.
 */
public class ToolPanel extends JPanel
{
   public ToolPanel(String title, JPanel content)
   {
      super(new BorderLayout());
      _content = content;
      Font f = StyleSheetMod._dlgFont;
      // The outer border draws the title; the inner empty border adds a 3-pixel gap on the left,
      // bottom and right, and none on top.
      setBorder(BorderFactory.createCompoundBorder(
         new MyAATitledBorder(new EtchedBorder(), title, TitledBorder.LEFT, TitledBorder.TOP, f),
         BorderFactory.createEmptyBorder(0, 3, 3, 3)));
      add(content, BorderLayout.CENTER);
   }

   public void setEnabled(boolean enabled)
   {
      super.setEnabled(enabled);
      // JPanel.setEnabled does not pass the state on to children, so the content tree is walked
      // here.
      setTreeEnabled(_content, enabled);
   }

   private static void setTreeEnabled(Container c, boolean enabled)
   {
      c.setEnabled(enabled);
      Component[] comps = c.getComponents();
      for (int i = 0; i < comps.length; i++)
      {
         // Every Swing component is a Container, so only plain AWT leaves take the else branch;
         // containers are enabled at the top of the recursive call.
         if (comps[i] instanceof Container)
            setTreeEnabled((Container)comps[i], enabled);
         else
            comps[i].setEnabled(enabled);
      }
   }

   protected JPanel _content;
}
