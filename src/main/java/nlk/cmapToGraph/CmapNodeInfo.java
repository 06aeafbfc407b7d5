/*
 * Holds what one graph vertex needs to become a concept-map node: a non-null label, a style sheet
 * (a new default when null), integer coordinates, a free key/value bag and an optional vector of
 * contained node infos. A non-empty contained vector marks the info as a big node. CmapWrapper
 * reads all of these when it builds the map. toString returns the label, so an info prints by
 * name.
 */
package nlk.cmapToGraph;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.base.StyleSheet;
import nlk.util.GeneralUtils;

public class CmapNodeInfo implements HasStyleSheet
{
  String _label;
  StyleSheet _ss;
  int _x;
  int _y;
  /**
   * Arbitrary key/value pairs. CmapWrapper copies them into the created map node, turning each key
   * and each value into a string with toString.
   */
  Hashtable _bag;

  //Vector of CmapNodeInfo objects that this CmapNodeInfo contains
  // as a big node. If NULL or empty, this CmapNodeInfo is not a big node.
  Vector _vContainedNodes;

  public CmapNodeInfo(String label, StyleSheet ss, int x, int y)
  {
    setLabel(label);
    setStyleSheet(ss);
    _x = x;
    _y = y;
    _bag = new Hashtable();
    _vContainedNodes = null;
  }

  public CmapNodeInfo(String label, StyleSheet ss, int x, int y,
                      Vector vContainedNodes)
  {
    setLabel(label);
    setStyleSheet(ss);
    _x = x;
    _y = y;
    _bag = new Hashtable();
    // The vector reference is stored as given, so later changes the caller makes to it show
    // through here.
    _vContainedNodes = vContainedNodes;
  }

  public void setLabel(String newLabel)
  {
    if (newLabel == null) throw new IllegalArgumentException("Null label");
    _label = newLabel;
  }

  public String getLabel()
  {  return _label;  }

  public void setStyleSheet(StyleSheet ss)
  {
    if (ss == null) _ss = new StyleSheet();
    else            _ss = ss;
  }

  public StyleSheet getStyleSheet()
  {  return _ss;  }

  public int getX()
  {  return _x;  }

  public int getY()
  {  return _y;  }

  public void setX(int x)
  {  _x = x;  }

  public void setY(int y)
  {  _y = y;  }

  public Object put(Object key, Object element)
  {  return _bag.put(key, element);  }

  public Object get(Object key)
  {  return _bag.get(key);  }

  public Enumeration getBagKeys()
  {  return _bag.keys();  }

  public Vector getVContainedNodes()
  {  return _vContainedNodes;  }

  public void addContainedNode(CmapNodeInfo cmninf)
  {
    if (_vContainedNodes == null) _vContainedNodes = new Vector();
    // Duplicates are found by equals. This class does not override equals, so a duplicate is the
    // same object added twice.
    if (_vContainedNodes.contains(cmninf)) return;
    _vContainedNodes.add(cmninf);
  }

  public boolean isBigNode()
  {
    // An empty vector counts as not big, the same as null.
    return ((_vContainedNodes != null) && (_vContainedNodes.size() > 0));
  }

  public Object remove(Object key)
  {  return _bag.remove(key);  }

  public void dump()
  {
    msg("CmapNodeInfo: " + _label);
    msg("   X,Y: " + _x + ", " + _y);
    msg("   containedNodes: " + _vContainedNodes);
    // Keys are printed sorted, so the output does not depend on hashtable order.
    msg("   bag: " + GeneralUtils.HashtableToString_keysSorted(_bag));
  }

  private static void msg(String m)
  {
    System.out.println(m);
  }

  public String toString()
  {  return _label;  }




}
