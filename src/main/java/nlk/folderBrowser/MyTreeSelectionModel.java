package nlk.folderBrowser;

import java.util.Vector;

import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;

/**
 * The selection model of the browser's trees: placeholder rows (the "loading..." node while a
 * folder is read, nodes marked invalid) cannot be selected; selecting only such rows leaves the
 * selection as it was.
 */
public class MyTreeSelectionModel extends DefaultTreeSelectionModel
{
   public MyTreeSelectionModel()
   {
      super();
      setSelectionMode(DISCONTIGUOUS_TREE_SELECTION);
   }

   public void setSelectionPaths(TreePath[] paths)
   {
      TreePath[] ok = selectable(paths);
      // A non-empty request with no selectable row is ignored. Clicking only a placeholder row
      // therefore keeps the current selection instead of clearing it.
      if (paths != null && paths.length > 0 && ok.length == 0)
         return;
      super.setSelectionPaths(ok);
   }

   public void addSelectionPaths(TreePath[] paths)
   {
      super.addSelectionPaths(selectable(paths));
   }

   static boolean isSelectable(TreePath path)
   {
      Object node = path.getLastPathComponent();
      if (node instanceof LoadingNode)
         return false;
      if (node instanceof ViewNode && !((ViewNode)node).isValid())
         return false;
      return true;
   }

   private static TreePath[] selectable(TreePath[] paths)
   {
      // Null stays null rather than becoming an empty array, so the null check in
      // setSelectionPaths still sees it.
      if (paths == null)
         return null;
      Vector v = new Vector();
      for (int i = 0; i < paths.length; i++)
         if (paths[i] != null && isSelectable(paths[i]))
            v.addElement(paths[i]);
      TreePath[] out = new TreePath[v.size()];
      v.copyInto(out);
      return out;
   }
}
