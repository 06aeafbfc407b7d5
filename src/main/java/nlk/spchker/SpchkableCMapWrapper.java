/*
 * Feeds the labels of concept-map nodes to a spell checker one at a time, and writes corrected
 * text back through module events. getNumStrings must run first: it records the current selection
 * and scroll position, then picks the selected nodes, or every concept and linking phrase if no
 * node is selected. It orders those nodes by position and returns their count. getString then
 * highlights node n and returns its label, and setString posts a text-change event for that node.
 * checked centers the view on request; when checking ends, it restores the selection and scroll
 * position recorded at the start.
 */
package nlk.spchker;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JScrollPane;

import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.DrawingContext;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalLinkingPhrase;
import nlk.base.GraphicalNode;
import nlk.base.LinkingPhrase;
import nlk.base.ObjectId;
import nlk.event.cmap.CMapCenterViewPortEvt;
import nlk.event.cmap.CMapCenteredViewPortEvt;
import nlk.event.cmap.CMapConceptTextModifiedEvt;
import nlk.event.cmap.CMapDeselectAllEntitiesEvt;
import nlk.event.cmap.CMapDeselectEntityEvt;
import nlk.event.cmap.CMapLinkingPhraseTextModifiedEvt;
import nlk.event.cmap.CMapModifyConceptTextEvt;
import nlk.event.cmap.CMapModifyEntityTextEvt;
import nlk.event.cmap.CMapModifyLinkingPhraseTextEvt;
import nlk.event.cmap.CMapSelectEntityEvt;
import nlk.event.cmap.CMapSelectVectorOfEntitiesEvt;
import nlk.util.CMapComponent;

/**
 * Makes the concepts and linking phrases of a concept map spell-checkable.
 * If any nodes are selected, only those are checked; otherwise all the
 * concepts and linking phrases of the map are checked.
 */
public class SpchkableCMapWrapper implements Spchkable {

    /**
     * Module whose core receives the posted events, and whose synchronize call is used for the
     * events that are sent with a matching reply event.
     */
    private SpchkMod _mod;
    
    private CMapComponent _cmc;
    
    private GraphicalConceptMap _gcmap;

    private ConceptMap _cmap;

    /**
     * Used to look up each model concept's or linking phrase's drawing within this particular
     * graphical map.
     */
    private ObjectId _gcmapId;

    /**
     * Holds every selected entity, nodes and others alike, so the whole selection can be put back
     * when checking ends; getNumStrings fills it.
     */
    private Vector  _origSelection;
    
    /**
     * Top-left corner of the visible area at the time getNumStrings ran; checked scrolls back to
     * it.
     */
    private Point   _origLoc;

    private Vector  _toSpellCheck;  //- whose elements will be GraphicalNodes 
                                   //  (Concepts or LinkingPhrases)
    
    private int     _toSpChkSize;
    
    private boolean _fromSelection;  //- iff any nodes were selected to begin with
    
    
    
    /**
     * Only caches references; nothing is read from the map until getNumStrings runs.
     */
    public SpchkableCMapWrapper(CMapComponent cmc, SpchkMod spchkmod) {
        
        _mod   = spchkmod;
        _cmc   = cmc;
        _gcmap = _cmc.getGraphicalConceptMapRef();
        _gcmapId = _gcmap.getId();
        _cmap  = _gcmap.getConceptMapRef();
    
    }

    
    
    
    /**
     * Must be called before the other methods, because it fills _toSpellCheck, _toSpChkSize,
     * _origSelection and _origLoc; calling it again starts a fresh pass with a new node list.
     */
    public int getNumStrings() {
        
        _origSelection = new Vector();
        
        Vector gnodes = new Vector();  //- the GraphicalNodes which have words to be spell-checked

        Enumeration sel = _cmc.getSelectedGraphicalEntitys();

        while (sel.hasMoreElements()) {
            
            GraphicalEntity ge = (GraphicalEntity) sel.nextElement();
            
            //- Always save the original selection, so it can be restored at the end
            
            _origSelection.addElement(ge);
            
            // Only nodes carry labels to check; any other selected entity is only remembered for
            // restoring.
            if (ge instanceof GraphicalNode) {
                
                gnodes.addElement((GraphicalNode) ge);
            }
        }
        
        if (gnodes.size() > 0) {
            
            _fromSelection = true;
            
            msg("From selection, " + gnodes.size() + " nodes");
            
            //- The original selection is kept in _origSelection; clear it so that
            //  each node can be highlighted on its own while it is checked.
            
            CMapDeselectAllEntitiesEvt devt = new CMapDeselectAllEntitiesEvt(_mod);
            devt._cmapComp = _cmc;
            try {
                _mod._core.postModuleEvt(devt);
            }
            catch(Exception xcp) {
                msg("Exception posting CMapDeselectAllEntitiesEvt :");
                xcp.printStackTrace();
            }
            
        }
        else {  //- no nodes were selected, so check the whole map
            
            _fromSelection = false;
            
            try {
                
                Enumeration c = _cmap.getConceptRefs();
                
                while (c.hasMoreElements()) {
                    
                    Concept vc = (Concept) c.nextElement();
                    // The cast assumes that the model object's drawing in this map is a
                    // GraphicalNode.
                    GraphicalNode gn = (GraphicalNode) vc.getGraphicalRepRef(_gcmapId);
                    gnodes.addElement(gn);
                }
                
                Enumeration l = _cmap.getLinkingPhraseRefs();
                while (l.hasMoreElements()) {
                    
                    LinkingPhrase vl = (LinkingPhrase) l.nextElement();
                    GraphicalNode gn = (GraphicalNode) vl.getGraphicalRepRef(_gcmapId);
                    gnodes.addElement(gn);
                }
                
                msg("Will check all " + gnodes.size() + " nodes");
            }
            
            catch(Exception xcp) {
                // If the lookup fails part-way, the nodes gathered so far are still sorted and
                // checked.
                msg("Exception getting Concepts and Links to be spell-checked :");
                xcp.printStackTrace();
            }
            
        }
        
        //- Check the nodes roughly from top to bottom, then left to right,
        //  using coordinates rounded to a 50-pixel grid.
        
        _toSpellCheck = sortNodesByCoords(gnodes, true, true, 
                          _cmc.getDrawingContext());

                
        Rectangle visibRect = _cmc.getVisibleRect();
        
        _origLoc = new Point(visibRect.x, visibRect.y); 
        
        _toSpChkSize = _toSpellCheck.size();
        
        return _toSpChkSize;
    }

    
    
    /**
     * Assumes calls with ns rising by one, since it deselects node ns-1 before selecting node ns;
     * an index out of range returns an empty string and posts no event.
     */
    public String getString(int ns) {
        
        if (ns < 0 || ns >= _toSpChkSize) {
            
            return "";
        }
        
        if (ns > 0)  {  //- deselect the previously checked node
            
            GraphicalNode n = (GraphicalNode)_toSpellCheck.elementAt(ns - 1);
            CMapDeselectEntityEvt devt = new CMapDeselectEntityEvt(_mod);
            devt._cmapComp = _cmc;
            devt._ge = n;
            try {
                _mod._core.postModuleEvt(devt);
            }
            catch(Exception xcp) {
                msg("Exception posting CMapDeselectEntityEvt :");
                xcp.printStackTrace();
            }
        }

        GraphicalNode n = (GraphicalNode)_toSpellCheck.elementAt(ns);
        CMapSelectEntityEvt sevt = new CMapSelectEntityEvt(_mod);
        sevt._cmapComp = _cmc;
        sevt._ge = n;
        try {
            _mod._core.postModuleEvt(sevt);
        }
        catch(Exception xcp) {
            msg("Exception posting CMapSelectEntityEvt :");
            xcp.printStackTrace();
        }
                
        
        // The text checked is the label of the model node behind the drawing, not text held by the
        // drawing itself.
        return n.getNodeRef().getLabel();
    }

    
    
    /**
     * Action 'n' centers the view on node ns; action 'x', or reaching the end of the last node,
     * undoes the highlighting and the scrolling.
     */
    public void checked(int     ns,
                        Vector  vtokens, 
                        int     ntoken, 
                        char    action, 
                        String  newWord) {
        
        if (action == 'n') {
            
            GraphicalNode gn = (GraphicalNode)_toSpellCheck.elementAt(ns);
            Rectangle rn = gn.getBounds(_cmc.getDrawingContext());
            Point  p  = centerOfRect(rn);

            msg("Posting CMapCenterViewPortEvt");            
                                
            CMapCenterViewPortEvt cvpevt = new CMapCenterViewPortEvt(_mod, _cmc, p.x, p.y);
            try {
                // synchronize is given the reply event CMapCenteredViewPortEvt, so "Viewport
                // centered" is logged only after that call returns without an exception.
                _mod.synchronize (cvpevt, 
                          new CMapCenteredViewPortEvt());  
                msg("Viewport centered");
            } 
            catch (Exception xcp) {
                msg("Exception running _mod.synchronize() to center viewport :");
                xcp.printStackTrace();
            }
        }
        
        // && binds tighter than ||, so this reads as 'x' OR (last node AND ntoken at least the
        // token count minus two); for example, with 6 tokens on the last node, ntoken 4 or 5 ends
        // the pass.
        if (action == 'x' || 
            (ns == _toSpChkSize - 1) && (ntoken >= vtokens.size()-2)) {

            //- reverse all of the selection stuff

            CMapDeselectAllEntitiesEvt devt = new CMapDeselectAllEntitiesEvt(_mod);
            devt._cmapComp = _cmc;
            try {
                _mod._core.postModuleEvt(devt);
            }
            catch(Exception xcp) {
                msg("Exception posting CMapDeselectAllEntitiesEvt :");
                xcp.printStackTrace();
            }

            // Only a pass that began from a selection reselects entities; a whole-map pass ends
            // with nothing selected.
            if (_fromSelection) {
                
                CMapSelectVectorOfEntitiesEvt sevt = new CMapSelectVectorOfEntitiesEvt(_mod);
                sevt._cmapComp = _cmc;
                sevt._vEntities = _origSelection;
                try {
                    _mod._core.postModuleEvt(sevt);
                }
                catch(Exception xcp) {
                    msg("Exception posting CMapSelectVectorOfEntitiesEvt :");
                    xcp.printStackTrace();
                }
            }
                
            //- move BACK to where we started.
            
            JScrollPane jsp = _cmc.getContainingScrollPane();
            // The scroll bars are set back to the saved top-left corner, so the view returns to
            // where getNumStrings found it.
            jsp.getHorizontalScrollBar().setValue(_origLoc.x);
            jsp.getVerticalScrollBar().setValue(_origLoc.y);
            jsp.repaint();
            // The scroll pane is hidden and shown again, then the component is repainted, to
            // redraw the map at the restored position.
            jsp.setVisible(false);
            jsp.setVisible(true);
            _cmc.repaint();
        }
    }

    
    /**
     * The node kind picks the event: a concept and a linking phrase each get their own modify
     * event and matching reply event; any other node only logs the text and changes nothing.
     */
    public void setString(int ns, String newText) {
        
        if (ns < 0 || ns >= _toSpChkSize) {
            
            return;
        }
        
        GraphicalNode n = (GraphicalNode)_toSpellCheck.elementAt(ns);

        CMapModifyEntityTextEvt mevt = null;
        
        try {
            
            if (n instanceof GraphicalConcept) {
                
                mevt = new CMapModifyConceptTextEvt(_mod);
                mevt._cmapComp = _cmc;
                mevt._ge = n; 
                mevt._text = newText;
                
                _mod.synchronize (mevt, 
                          new CMapConceptTextModifiedEvt());  
            } 
            else if (n instanceof GraphicalLinkingPhrase) {
                
                mevt = new CMapModifyLinkingPhraseTextEvt(_mod);
                mevt._cmapComp = _cmc;
                mevt._ge = n; 
                mevt._text = newText;
                
                _mod.synchronize (mevt, 
                          new CMapLinkingPhraseTextModifiedEvt());
            }
            else {
                
                msg("What is this?  Not a concept and not a L.Phrase?");
                msg("Text == " + newText);                
            }
            
            msg("Text in entity modified!");
        } 
        catch (Exception xcp) {
            msg ("Exception running synchronize to post CMapModify[Entity]TextEvt :");
            xcp.printStackTrace();
        }
    }

    

    
    
    /**
     * Builds one fixed-width text key per node, sorts the keys, and reads each node's original
     * index back out of its key. y, x and the index are each left-padded with blanks to five
     * characters, so a string comparison of keys matches numeric order; a value longer than five
     * characters makes substring throw. The index in the last field makes every key unique, and
     * when position keys are equal the lower input index comes first.
     */
    public static Vector sortNodesByCoords(Vector v, 
                                   boolean byYthenX, 
                                   boolean fuzzy, 
                                   DrawingContext dc) {
        String  blanks = "     ";
        
        String  y, x, coords, si;
        
        int nn = v.size();
        
        SortableVector SV = new SortableVector(nn+1);
        
        //- build a padded "coord coord index" key for each node
        
        for (int i = 0; i < nn; i++)  {
            
            GraphicalNode gn = (GraphicalNode) v.elementAt(i);
            
            Rectangle r = gn.getBounds(dc);
            
            if (fuzzy) {
                
                // Rounds down to a multiple of 50: y 137 gives 137 - 37 = 100, so nodes in the
                // same 50-pixel band fall in the same row.
                y = Integer.toString(r.y - (r.y % 50));
                x = Integer.toString(r.x - (r.x % 50));
            }
            else {
                y = Integer.toString(r.y);
                x = Integer.toString(r.x);
            }
            
            si = Integer.toString(i);

            // Example with byYthenX, y 100, x 250 and index 3: "  100  250    3".
            coords = (byYthenX) 
                      ? (blanks.substring(0, 5-y.length()) + y + blanks.substring(0, 5-x.length()) + x + blanks.substring(0, 5-si.length()) + si)
                      : (blanks.substring(0, 5-x.length()) + x + blanks.substring(0, 5-y.length()) + y + blanks.substring(0, 5-si.length()) + si);
            SV.addElement(coords);
        }
        
        //- sort it up!
        
        SV.sort();
        
        //- make the new (sorted) Vector of GraphicalNodes
        
        Vector result = new Vector(nn+1);
        
        int idx;
        
        for (int i = 0; i < nn; i++)  {
            
            coords = (String) SV.elementAt(i);
            
            // Characters from position 10 onward are the padded index; trim strips the blanks, so
            // "    3" gives 3, which selects that node from the unsorted input.
            idx = Integer.parseInt(coords.substring(10).trim());
            
            result.addElement(v.elementAt(idx));
        }

        return result;
    }
    

    
    
    /**
     * Tests only the top-left and bottom-right corners. Rectangle.contains excludes the right and
     * bottom edges, so r2 must end strictly inside r1, and a rectangle equal to r1 gives false.
     */
    public static boolean rectContainsRect (Rectangle r1, Rectangle r2) {
    
        return (r1.contains(new Point(r2.x, r2.y)) && 
                r1.contains(new Point(r2.x + r2.width, r2.y + r2.height)));
    }


    /**
     * Integer division drops half pixels: x 10 with width 25 gives 10 + 12 = 22.
     */
    public static Point centerOfRect(Rectangle r) 
    {
        return new Point(r.x + (r.width / 2), r.y + (r.height / 2));
    }

    
    
    /**
     * All diagnostics of this class go to standard output with this prefix.
     */
    private void msg(String x) {
        
        System.out.println("SPCHKableCMapWrapr: " + x);
    }

}
