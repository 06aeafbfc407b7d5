package nlk.folderBrowser;

import java.awt.Component;
import java.util.Vector;

/**
 * Makes the component that shows a hierarchy of folder entries in a view of the folder browser
 * window. view is the kind of view asked for (FolderBrowserWnd.LIST_VIEW, ...); a factory that
 * has no viewer for it returns null and the window uses its own.
 */
public interface HierarchyViewerFactory
{
   /**
    * folderEntries are the entries to show. A null return leaves the window to build its own
    * viewer for that view.
    */
   public Component newHierarchyViewer(Vector folderEntries, FolderBrowserWnd wnd, int view);
}
