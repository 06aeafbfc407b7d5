package nlk.cmap;

import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;

import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalNode;
import nlk.base.GraphicalResourceGroup;
import nlk.event.cmap.CMapSetMapEditModeEvt;
import nlk.util.CMapComponent;
import nlk.util.DragOverListener;
import nlk.util.resourceChoosers.FolderEntry;

/**
 * Accepts, over a map being edited, resources dragged from the Views window (folder entries):
 * onto a concept or linking phrase, a resource group or the empty map, where CMapEditMod's
 * hndlDroppedObject links them. The Views window's drag offers a copy, so a copy is accepted.
 */
public class ResourceDragOverListener implements DragOverListener
{
   public int getDropAction(DropTargetDragEvent dtde)
   {
      // Only folder entries, dragged over a map component, can be dropped; all else is refused.
      if (!dtde.getCurrentDataFlavorsAsList().contains(FolderEntry.FOLDER_ENTRIES_FLAVOR)
          || !(((DropTarget)dtde.getSource()).getComponent() instanceof CMapComponent))
         return DnDConstants.ACTION_NONE;
      CMapComponent cmc = (CMapComponent)((DropTarget)dtde.getSource()).getComponent();
      // Maps in view mode take no drops.
      if (cmc.getEditMode() == CMapSetMapEditModeEvt.EM_VIEW)
         return DnDConstants.ACTION_NONE;
      // The hit test works in map coordinates, so the drag point is converted from the component's
      // first.
      Point ptM = cmc.ComponentToMap(dtde.getLocation());
      GraphicalEntity ge = cmc.getEntityAt(ptM);
      // Null is the empty map; links and other entities refuse the drop.
      if (ge == null || ge instanceof GraphicalConceptMap || ge instanceof GraphicalNode
          || ge instanceof GraphicalResourceGroup)
         return DnDConstants.ACTION_COPY;
      return DnDConstants.ACTION_NONE;
   }
}
