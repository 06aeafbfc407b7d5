package nlk.autolayout;

import edu.cyverix.ds.graph.AutolayoutParameters;

/**
 * A part of the autolayout dialog that shows some of the layout parameters: the dialog fills
 * every part from the parameters when it opens and collects the parameters from every part when
 * a layout is tried or the dialog closes.
 */
public interface ALDlgPanel
{
   /** Shows the values of alp (a null alp leaves the panel as it is). */
   public void setPanelFromParams(AutolayoutParameters alp);

   /** Writes the panel's values into alp and returns it. */
   public AutolayoutParameters updateParamsFromPanel(AutolayoutParameters alp);
}
