package nlk.spellChecker;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JScrollPane;

import nlk.base.ConceptMap;
import nlk.base.DrawingContext;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalLinkingPhrase;
import nlk.base.GraphicalNode;
import nlk.event.cmap.CMapCenterViewPortEvt;
import nlk.event.cmap.CMapDeselectAllEntitiesEvt;
import nlk.event.cmap.CMapModifyEntityTextEvt;
import nlk.event.cmap.CMapSelectEntityEvt;
import nlk.event.cmap.CMapSelectVectorOfEntitiesEvt;
import nlk.util.CMapComponent;
import nlk.util.nodeTextHandlers.MathMLDrawHandler;

import org.dts.spell.finder.Word;
import org.dts.spell.finder.WordFinder;

/**
 * Implements a {@link SpellCheckable} for a concept map.
 */
public class ConceptMapSpellCheckable implements SpellCheckable
{

    /**
     * Constructor.
     * @param cmc the {@link CMapComponent} to be spell-checked.
     * @param module the spell-checker module related to this {@link SpellCheckable}
     */
    public ConceptMapSpellCheckable(CMapComponent cmc, SpellCheckerMod module)
    {
        _cmc = cmc;
        _mod = module;
     
        // lets initialize the word-finder to handle the selected nodes (or all of them, if none is selected)
        _wordFinderWrapper = new CMapWordFinderWrapper(cmc);
    }

    /**
     * Constructor.
     * @param cmc the {@link CMapComponent} to be spell-checked.
     * @param module the spell-checker module related to this {@link SpellCheckable}
     * @param bOnlyCheckSelectedObjects if <code>true</code>, only the selected objects will be checked, otherwise all the concept-map entities will be checked. Note that, if there are no objects selected, even if <code>true</code> value is selected this property this argument will be ignored.
     */
    public ConceptMapSpellCheckable(CMapComponent cmc, SpellCheckerMod module, boolean bOnlyCheckSelectedObjects)
    {
        _cmc = cmc;
        _mod = module;
     
        _wordFinderWrapper = new CMapWordFinderWrapper(cmc, bOnlyCheckSelectedObjects);
    }

    public void startChecking()
    {
        log("beginChecking.");
          
        // store some information about the current state of the cMapWnd

        saveCMapWndState();
    }

    public void endChecking()
    {
        // lets restore the state of the cMapWnd

        restoreCMapWndState();
    }
    
    public void ignore()
    {
        // we're not supposed to clean any lists, so we just deselect the current word-node

        CMapDeselectAllEntitiesEvt deselEvt = new CMapDeselectAllEntitiesEvt(_mod);
        deselEvt._cmapComp = _cmc;
        try
        {
            _mod._core.postModuleEvt(deselEvt);
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void ignoreAll()
    {
        // we're not supposed to clean any lists, so we just deselect the current word-node

        CMapDeselectAllEntitiesEvt deselEvt = new CMapDeselectAllEntitiesEvt(_mod);
        deselEvt._cmapComp = _cmc;
        try
        {
            _mod._core.postModuleEvt(deselEvt);
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public String getCurrentWordContext()
    {
        return _wordFinderWrapper._currentString;
    }

    public String getCurrentWord()
    {
        return _wordFinderWrapper._currentString;
    }

    public boolean hasNext()
    {
        return _wordFinderWrapper.hasNext();
    }

    public Word next()
    {
        return _wordFinderWrapper.next();
    }

    public void replace(String newStr)
    {
        _wordFinderWrapper.replace(newStr);
    }

    public Word current()
    {
        return _wordFinderWrapper.current();
    }

    public Locale getLocale()
    {
        // the locale of the spell-checker will be the one associated to the CMap language (if set)

        ConceptMap cmap = _cmc.getGraphicalConceptMapRef().getConceptMapRef();
        return cmap.getResourceInfoRef().getLocale();
    }

    /**
     * Handler used to retrieve all the words contained in particular CMap.
     */
    public class CMapWordFinderWrapper implements WordFinder
    {
              
        /**
         * Constructor. By default, this WordFinder will contain only the selected concept-map nodes for spell checking
         * @param cmc the concept map whose words will be checked
         */
        public CMapWordFinderWrapper(CMapComponent cmc)
        {
            initializeWordFinderWrapper(cmc, true);
        }

        /**
         * Constructor.
         * @param cmc the concept map whose words will be checked
         * @param bOnlySelectedObjects if <code>true</code>, only the selected nodes will be checked (all of them, if none is selected)
         */
        public CMapWordFinderWrapper(CMapComponent cmc, boolean bOnlySelectedObjects)
        {
            initializeWordFinderWrapper(cmc, bOnlySelectedObjects);
        }

        protected void initializeWordFinderWrapper(CMapComponent cmc, boolean bOnlySelectedObjects)
        {
            _cmc = cmc;
                       
            Vector vAux = new Vector(50, 50);
            Enumeration en = null;
            if (bOnlySelectedObjects) {

                // only the selected entities will be checked for spelling

                en = cmc.getSelectedGraphicalEntitys();
                // lets only accept nodes (not edges)

                while (en.hasMoreElements()) {
                    Object obj = en.nextElement();
                    if (obj instanceof GraphicalNode) {
                        vAux.add(obj);
                    }
                }
            }
            // if no objects are selected, or the selected objects were all edges (without labels):

            if (vAux.isEmpty()) {

                // -> we check all the entities

                en = cmc.getAllGraphicalEntitys();
                // lets only accept GCs or GCLPs

                while (en.hasMoreElements()) {
                    Object obj = en.nextElement();
                    if (obj instanceof GraphicalConcept || obj instanceof GraphicalLinkingPhrase) {
                        vAux.add(obj);
                    }
                }
            }

            vAux = sortNodesByCoords(vAux, false, true, _cmc.getDrawingContext());
            _entities = vAux.elements();
        }

        public Word current()
        {
            log("calling current()");
            return _currWord;
        }

        public boolean hasNext()
        {
            log("calling hasNext()");
            if (_currObjTokens == null || _currObjIndex >= _currObjTokens.length) {

                // we've run out of tokens in the current node
                // -> lets try to get another node

                while (_entities.hasMoreElements()) {
                    GraphicalNode gn = (GraphicalNode) _entities.nextElement();
                    _currNode = gn;

                    // lets skip mathml nodes from spell-checking
                    
                    if (_currNode.getDrawHandler() instanceof MathMLDrawHandler) {
                        continue;
                    }
                    _currObjTokens = splitString(_currNode.getNodeLabel(), DELIMITERS);
                    _currObjIndex = 0;
                    if (_currObjTokens.length > 0) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

        public Word next()
        {
            if (_holdCurrent) {
                _holdCurrent = false;
                _currentString = _currObjTokens[_currObjIndex];
                _currTokenIndex = _currObjIndex;
                _currWord = new Word(_currentString, 0);
                return _currWord;
            }
            
            log("calling next()");
            if (_currObjTokens.length > _currObjIndex) {
                _currTokenIndex = _currObjIndex;
                _currentString = _currObjTokens[_currObjIndex++];
                _currWord = new Word(_currentString, 0);
                log("returning " + _currWord.getText());
                return _currWord;
            }
            else
            {
                log("+++ THIS SHOULDN'T HAPPEN!!!!!!! +++ [" + _currObjTokens.length +"]");
            }
            _currWord = null;
            return null;
        }

        /**
         * Retrieves an array with all the substrings contained in a string, using particular delimiters
         * @param originalString the string to be split
         * @param tokens the delimiter characters
         * @return the substrings found between the delimiters
         */
        public String[] splitString(String originalString, String tokens)
        {
            StringTokenizer st = new StringTokenizer(originalString, tokens);
            String[] res = new String[st.countTokens()];
            int i = 0;
            while (st.hasMoreTokens()) {
                res[i] = st.nextToken();
                ++i;
            }
            return res;
        }

        /**
         * Sets the "Hold Current" status. If this flag is set to "true", then the next non-white-space token will hold its content (set after a call to {@link ConceptMapSpellCheckable.CMapWordFinderWrapper#replace(java.lang.String)} . Otherwise, the next call to {@link ConceptMapSpellCheckable.CMapWordFinderWrapper#next()} will try to get the next token of info (non-white-space).
         * @param hold
         */
        public void setHoldCurrent(boolean hold)
        {
            _holdCurrent = hold;
        }

        public void replace(String newStr)
        {
            log("replace:: (" + _currentString + ") -> (" + newStr + ")");

            // replace the current word in the current node label

            String label = _currNode.getNodeLabel();
            int pos = tokenOffset(label, DELIMITERS, _currTokenIndex);
            String newText = (pos < 0 || !label.startsWith(_currentString, pos))
                ? label.replaceFirst(Pattern.quote(_currentString), Matcher.quoteReplacement(newStr))
                : label.substring(0, pos) + newStr + label.substring(pos + _currentString.length());

            CMapModifyEntityTextEvt evt = new CMapModifyEntityTextEvt(_mod);
            evt._cmapComp = _cmc;
            evt._ge = _currNode;
            evt._text = newText;
            try
            {
                _mod._core.postModuleEvt(evt);
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }

            // lets hold the current token, in order to be able to return it later
            // when the hasNext() and next() methods are called

            setHoldCurrent(true);

            // all the current word has to be updated!!!!
            // (this is because the node label has been changed and we have to get all the
            // "words" again)

            
            _currObjTokens = splitString(newText, DELIMITERS); 
            // and we also have to 'return', in the next call to 'next()',
            // the last word we wrote in the node (the new word!)
             
            --_currObjIndex;
        }

        private int tokenOffset(String text, String delims, int index)
        {
            StringTokenizer st = new StringTokenizer(text, delims, true);
            int pos = 0;
            int count = 0;
            while (st.hasMoreTokens()) {
                String tok = st.nextToken();
                if (delims.indexOf(tok.charAt(0)) < 0) {
                    if (count == index) {
                        return pos;
                    }
                    ++count;
                }
                pos += tok.length();
            }
            return -1;
        }

        private void log(String msg)
        {
            if (_debug) {
                System.out.println(msg);
            }
        }
        
        private CMapComponent _cmc;
        /** The characters that separate the words of a label. */
        private static final String DELIMITERS = "\t\n\r!\"#$%&()*+,-./:;<=>?@[\\]^_`{|}~ \u000b";
        private Enumeration _entities;
        private String[] _currObjTokens;
        private int _currObjIndex = 0;
        private int _currTokenIndex = 0;
        private String _currentString = null;
        private GraphicalNode _currNode = null;
        private Word _currWord;
        private boolean _holdCurrent = false;
       
        private final boolean _debug = false;
    }

    private void saveCMapWndState()
    {
        _originalSelectedEntities = new Vector();
        Enumeration en = _cmc.getSelectedGraphicalEntitys();
        while (en.hasMoreElements()) {
            Object obj = en.nextElement();
            if (obj instanceof GraphicalNode) {
                _originalSelectedEntities.add(obj);
            }
        }
        
        Rectangle visibRect = _cmc.getVisibleRect();
        _originalLocation = new Point(visibRect.x, visibRect.y);
    }

    private void restoreCMapWndState()
    {
        // lets deselect all nodes

        CMapDeselectAllEntitiesEvt deselEvt = new CMapDeselectAllEntitiesEvt(_mod);
        deselEvt._cmapComp = _cmc;
        try
        {
            _mod._core.postModuleEvt(deselEvt);
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
        
        // lets select al objects that had been originally selected

        CMapSelectVectorOfEntitiesEvt sevt = new CMapSelectVectorOfEntitiesEvt(_mod);
        sevt._cmapComp = _cmc;
        sevt._vEntities = _originalSelectedEntities;
        try
        {
            _mod._core.postModuleEvt(sevt);
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
        
        // lets scroll the window to its original place in a really ugly way
        // TODO: fix this!!!
        
        JScrollPane jsp = _cmc.getContainingScrollPane();
        jsp.getHorizontalScrollBar().setValue(_originalLocation.x);
        jsp.getVerticalScrollBar().setValue(_originalLocation.y);
        jsp.repaint();
        jsp.setVisible(false);
        jsp.setVisible(true);
        _cmc.repaint();

    }

    /**
     * Gets the coordinates of the graphical nodes in a vector, and sorts them in
     * a list of elements which are first sorted by these coordinates.
     *
     * @param v the vector of GraphicalNodes to be sorted
     * @param byYthenX if <code>true</code>, Y coordinates will be taken as more important than X coordinates, thus, sorting will be done with firstly: Y coordinates, and afterwards: the X coords. If <code>false</code>, the priorities will be E.g. First: X coords sorting; then: Y coords sorting.
     * @param fuzzy if <code>true</code>, the coordinates (x,y) will be rounded down first to multiples of 50, so nodes in the same 50 pixel band are ordered by the other coordinate (and then by the original index of the Vector v). If <code>false</code>, the exact coordinates (x,y) will be used.
     * @param dc the drawing context used to get the node bounds
     * @return a new vector with elements of v sorted by the (x,y) ocordenates
     */
    public static Vector sortNodesByCoords(Vector v, boolean byYthenX, boolean fuzzy, DrawingContext dc)
    {
        String blanks = "     ";
        int nn = v.size();
        SortableVector SV = new SortableVector(nn + 1);
        for (int i = 0; i < nn; ++i) {
            GraphicalNode gn = (GraphicalNode) v.elementAt(i);
            // rounding coordinates

            Rectangle r = gn.getBounds(dc);
            String y, x;
            if (fuzzy) {
                y = Integer.toString(r.y - (r.y % 50));
                x = Integer.toString(r.x - (r.x % 50));
            } else {
                y = Integer.toString(r.y);
                x = Integer.toString(r.x);
            }
            String si = Integer.toString(i);
            String coords;
            // adjusting string length to get a string in the form:
            // "{5 chars, blank-padded: y or x}{5 chars: x or y}{5 chars: index in original list}"
            if (byYthenX) {
                coords = blanks.substring(0, 5 - y.length()) + y + blanks.substring(0, 5 - x.length()) + x + blanks.substring(0, 5 - si.length()) + si;
            } else {
                coords = blanks.substring(0, 5 - x.length()) + x + blanks.substring(0, 5 - y.length()) + y + blanks.substring(0, 5 - si.length()) + si;
            }
            SV.addElement(coords);
        }
        SV.sort();

        Vector result = new Vector(nn + 1);
        for (int i = 0; i < nn; ++i) {
            String coords = (String) SV.elementAt(i);
            // now extracting the original index from coords and storing that element in result
            // coords starting at position 10 (starting with position 0)
            // and last int will be the original index.

            int idx = Integer.parseInt(coords.substring(10).trim());
            result.addElement(v.elementAt(idx));
        }
        return result;
    }

    public static Point centerOfRect(Rectangle r)
    {
        return new Point(r.x + r.width / 2, r.y + r.height / 2);
    }
       
    public void highlightCurrent()
    {        
        // These steps are because there are some graphical elements that are being selected still
        // after scrolling, etc.
        // lets deselect all nodes
        CMapDeselectAllEntitiesEvt deselEvt = new CMapDeselectAllEntitiesEvt(_mod);
        deselEvt._cmapComp = _cmc;
        try
        {
            _mod._core.postModuleEvt(deselEvt);
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }

        GraphicalNode currNode = _wordFinderWrapper._currNode;
                      
        CMapSelectEntityEvt sevt = new CMapSelectEntityEvt(_mod);
        sevt._cmapComp = _cmc;
        sevt._ge = currNode;
        try
        {
            _mod._core.postModuleEvt(sevt);
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
      
        // now we have to scroll so that the currNode is centered into view
        Rectangle rn = currNode.getBounds(_cmc.getDrawingContext());
        Point p = centerOfRect(rn);
        
        CMapCenterViewPortEvt cvpevt = new CMapCenterViewPortEvt(_mod, _cmc, p.x, p.y);
        try
        {
            _mod._core.postModuleEvt(cvpevt);
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
       
    }

    /** Private **/
    private CMapWordFinderWrapper _wordFinderWrapper;
    private CMapComponent _cmc;
    private SpellCheckerMod _mod;
    private Vector _originalSelectedEntities;
    private Point _originalLocation;


    private void log(String msg)
    {
        System.out.println("[CMapSpellChecker] " + msg);
    }
}
