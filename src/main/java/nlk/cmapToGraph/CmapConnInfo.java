/*
 * Carries the style sheet for one graph edge, using a new StyleSheet when given null.
 */
package nlk.cmapToGraph;

import nlk.base.StyleSheet;

public class CmapConnInfo implements HasStyleSheet
{
  StyleSheet _ss;

  public CmapConnInfo(StyleSheet ss)
  {
    _ss = (ss == null) ? new StyleSheet() : ss;
  }

  public StyleSheet getStyleSheet()
  {  return _ss;  }




}
