package core.base;

import java.awt.BorderLayout;
import java.awt.Container;

import javax.swing.JPanel;

/**
 * A view placed in a view area of a CoreWnd. Its type is one of the view types registered for
 * the window's type; what it shows is put into its container by the module that owns it.
 */
public class CoreView
{
   public CoreView(CoreWnd wnd, String viewArea, String viewType)
   {
      _wnd = wnd;
      _viewArea = viewArea;
      _viewType = viewType;
      // Uses BorderLayout, so a single component that the owning module adds fills the whole view;
      // the view itself adds nothing.
      _container = new JPanel(new BorderLayout());
      _container.setName(viewType);
   }

   /** The Swing container that holds what the view shows. */
   public Container getViewContainer()
   {
      return _container;
   }

   public String getViewType()
   {
      return _viewType;
   }

   public String getViewArea()
   {
      return _viewArea;
   }

   public CoreWnd getCoreWnd()
   {
      return _wnd;
   }

   protected final CoreWnd _wnd;
   protected final String _viewArea;
   protected final String _viewType;
   protected final JPanel _container;
}
