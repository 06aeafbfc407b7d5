package nlk.resourceViewers;

import core.base.Core;
import core.base.CoreView;

import java.awt.BorderLayout;
import java.util.Enumeration;

import javax.swing.JComponent;

/**
 * GenericWnd (sort of) encapsulates a resource WND.
 */
public class GenericResWnd extends ResourceWnd {

  public GenericResWnd(Core core) { super(core); }
  public static String getStaticWndType() { return "GenericResWnd";}
  public String getContainerType() { return "GenericResWnd"; }
  public static void registerViewTypes(Core core) {

    // GenericResWnd View Types
    try {
      core.registerViewType("GenericResWnd", "GenericResWndMainView");
    } catch (Exception xcp) {System.out.println("Exception: Tried to register ResWnd/ResWndMainView."); xcp.printStackTrace();}
  }

  /**
   * Layout, view area, view type and container must all exist before super.init(), which relies on
   * the area containers.
   */
  public void init(boolean bWndVisible) {
  
    // Force layout
    getContentPane().setLayout(new BorderLayout());
    
    try {
      addViewArea("GenericResWndMainArea");
      // The area must be added before a view type can be attached to it; the view type string must
      // match the one registered in registerViewTypes.
      addViewType("GenericResWndMainArea", "GenericResWndMainView");
      // Add the containers for the view areas. It is important that
      // a container exists for each view area since this is used
      // in the base-class to setVisible().
      getContentPane().add("Center", getViewAreaContainer("GenericResWndMainArea"));
    } catch (Exception xcp) {System.out.println("Exception while init'ing a ResWnd."); xcp.printStackTrace();}
    
    super.init(bWndVisible);
  }
  
  public JComponent cleanupComponent = null;

  /**
   * Returns the first view of the given type in the main area, or null when there is none or the
   * lookup throws.
   */
  public CoreView getView(String viewType) {
    Enumeration e;
    try {
      e = getViewsFromViewArea("GenericResWndMainArea", viewType);
    } catch (Exception xcp) {return null;}

    if (e.hasMoreElements())
      return (CoreView) e.nextElement();
    return null;
  }

}
