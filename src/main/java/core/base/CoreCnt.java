package core.base;

import java.awt.LayoutManager;

import javax.swing.JComponent;

/**
 * Base of the components the modules place in core windows and views (the layers of a map,
 * sliders, tool components). It is a lightweight Swing container that is transparent unless a
 * subclass makes it opaque, so stacked layers show the ones beneath; by default it lays out
 * nothing, since most subclasses paint themselves.
 */
public class CoreCnt extends JComponent
{
   public CoreCnt()
   {
      super();
   }

   /**
    * Gives the container a layout manager, for subclasses that hold child components instead of
    * painting themselves.
    */
   public CoreCnt(LayoutManager layout)
   {
      super();
      setLayout(layout);
   }
}
