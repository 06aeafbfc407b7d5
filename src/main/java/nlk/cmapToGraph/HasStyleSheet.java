/*
 * Implemented by CmapNodeInfo and CmapConnInfo to expose the style sheet they carry.
 */
package nlk.cmapToGraph;

import nlk.base.StyleSheet;

public interface HasStyleSheet
{
  StyleSheet getStyleSheet();
}
