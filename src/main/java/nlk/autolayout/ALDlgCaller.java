package nlk.autolayout;

import edu.cyverix.ds.graph.AutolayoutParameters;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

/**
 * The party that opens the autolayout dialog (the AutolayoutMod). The dialog asks it for what
 * it shows (the frame that owns it, the navigation view of the map, the line-shape icons, the
 * number of selected nodes) and tells it what the user does: try a layout with the given
 * parameters, keep the layout (okayed) or go back to the layout from before the dialog opened.
 */
public interface ALDlgCaller
{
   /** Lays the map out with alp so the user can see the result. */
   public void TryNewLayout(AutolayoutParameters alp);

   /** Puts back the layout from before the dialog opened. */
   public void RestoreOrigLayout();

   /** The user keeps the layout last tried. */
   public void okayed();

   /** @return the frame that owns the dialog. */
   public JFrame getParentFrame();

   /** @return the navigation view of the map (a CMapContextView). */
   public Object getNavTool();

   /** @return the four line-shape icons: straight, polyline, bezier, spline (entries may be null). */
   public ImageIcon[] getLineShapeIcons();

   /** @return the number of nodes selected in the map. */
   public int nNodesSelected();
}
