package core.base;

import javax.swing.JFrame;

/** The Swing frame that shows a CoreWnd; getParentCoreWnd leads back to the window. */
public class CoreFrame extends JFrame
{
   public CoreFrame(CoreWnd parentCoreWnd)
   {
      super();
      // Lets code that holds only the Swing frame find the CoreWnd it shows.
      _parentCoreWnd = parentCoreWnd;
   }

   public CoreWnd getParentCoreWnd()
   {
      return _parentCoreWnd;
   }

   protected CoreWnd _parentCoreWnd;
}
