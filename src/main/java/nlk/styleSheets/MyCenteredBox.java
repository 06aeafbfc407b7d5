package nlk.styleSheets;

import java.awt.Component;

import javax.swing.Box;
import javax.swing.BoxLayout;

/**
 * A horizontal box that keeps what is added to it centred: glue sits at both ends and new
 * components go between them.
 */
public class MyCenteredBox extends Box
{
   public MyCenteredBox()
   {
      super(BoxLayout.X_AXIS);
      // The two glues go through super.addImpl so that this class's index adjustment does not
      // apply to them.
      super.addImpl(Box.createHorizontalGlue(), null, -1);
      super.addImpl(Box.createHorizontalGlue(), null, -1);
   }

   /** Adds comp before the closing glue (an index counts from the opening glue). */
   protected void addImpl(Component comp, Object constraints, int index)
   {
      // last is the closing glue's index. -1 or any index past it inserts just before the closing
      // glue, and 0 becomes 1, so components always stay between the two glues.
      int last = getComponentCount() - 1;
      if (index < 0 || index > last)
         index = last;
      else if (index == 0)
         index = 1;
      super.addImpl(comp, constraints, index);
   }
}
