/*
 * Supplies a hierarchy viewer factory for the folder browser that builds no component.
 * newHierarchyViewer ignores all its arguments and always returns null.
 */
package nlk.indexer;

import java.awt.Component;
import java.util.Vector;

import nlk.folderBrowser.FolderBrowserWnd;
import nlk.folderBrowser.HierarchyViewerFactory;

public class SearchHierarchyViewerFactory implements HierarchyViewerFactory {
    public SearchHierarchyViewerFactory() {
        super();
    }

    @Override
    public Component newHierarchyViewer(Vector folderEntries,
                                        FolderBrowserWnd wnd, int view)
    {
        return null;
    }
}
