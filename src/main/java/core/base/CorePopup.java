package core.base;

import java.awt.Component;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * A popup menu of a registered popup type, made by Core.createPopup for a component shown in a
 * window (and view). Before it is shown the Core posts a PopupOpeningEvt to the modules
 * registered for the type, so that they can cast their enable votes for its items.
 */
public class CorePopup extends CoreMenuContainer
{
   public CorePopup(Core core, String popupType, CoreWnd wnd, CoreView view, Component comp)
   {
      super(core);
      _popupType = popupType;
      _wnd = wnd;
      _view = view;
      _comp = comp;
      _popupMenu = new JPopupMenu();
      // The items are built only here, so they follow the menu descriptions as they are when the
      // popup is made.
      fillPopupMenu(_popupMenu);
   }

   public String getContainerType()
   {
      return _popupType;
   }

   /** The window that holds the component the popup is for (may be null). */
   public CoreWnd getComponentsWindow()
   {
      return _wnd;
   }

   public CoreView getComponentsView()
   {
      return _view;
   }

   /** The component the popup was made for. */
   public Component getPopupComponent()
   {
      return _comp;
   }

   public JPopupMenu getPopupMenu()
   {
      return _popupMenu;
   }

   /**
    * Posts the PopupOpeningEvt (its handlers run before this returns) and then shows the popup
    * at x, y in invoker's coordinates, on the Swing thread.
    */
   public void show(final Component invoker, final int x, final int y)
   {
      // Runs on the calling thread before the show is scheduled, so votes cast by the handlers are
      // on the items when the popup appears.
      _core.popupOpening(this);
      Runnable r = new Runnable()
      {
         public void run()
         {
            // A popup with no items for its type is not shown.
            if (_popupMenu.getComponentCount() > 0)
               _popupMenu.show(invoker, x, y);
         }
      };
      if (SwingUtilities.isEventDispatchThread())
         r.run();
      else
         SwingUtilities.invokeLater(r);
   }

   protected final String _popupType;
   protected final CoreWnd _wnd;
   protected final CoreView _view;
   protected final Component _comp;
   protected final JPopupMenu _popupMenu;
}
