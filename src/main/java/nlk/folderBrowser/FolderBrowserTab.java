package nlk.folderBrowser;

import java.awt.Color;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * A tab another module adds to the folder browser ("Views") window with an
 * AddFolderBrowserTabEvt: the window shows the tab's display component under a title bar made of
 * its title, title icon and optional title-bar component, and tells the tab when it is selected
 * or left.
 */
public interface FolderBrowserTab
{
   /** The background of the tabs' content, so that all tabs look alike. */
   public static final Color TAB_BACKGROUND_COLOR = Color.white;

   /** Large icon of the tab's button. */
   public Icon getBigIcon();

   /** Small icon of the tab's button. */
   public Icon getSmallIcon();

   /** Text under the tab's icon. */
   public String getIconLabel();

   /** Title shown above the tab's content. */
   public String getTitle();

   /** Icon beside the title. */
   public Icon getTitleIcon();

   /** An extra component for the title bar, or null. */
   public JComponent getTitlebarComponent();

   /** Where the title-bar component goes (a GridBagConstraints anchor). */
   public int getTitlebarComponentAnchor();

   /** The tab's content. */
   public JComponent getDisplayComponent();

   /** The tab became the selected one (true) or stopped being it (false). */
   public void tabSelectionChanged(boolean isSelected);
}
