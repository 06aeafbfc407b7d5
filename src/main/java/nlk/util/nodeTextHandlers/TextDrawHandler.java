package nlk.util.nodeTextHandlers;

import core.util.SysUtils;
import core.util.graphics.CoreGraphicsUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextHitInfo;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import nlk.base.ExtColor;
import nlk.base.GraphicalNode;
import nlk.base.LocalStyleInfo;

/**
 * Default draw handler for text.
 */
@SuppressWarnings("all")
public class TextDrawHandler implements DrawHandler
{
   /**
    * Default constructor.
    */
   public TextDrawHandler()
   {
   }

   /**
    * @see nlk.util.nodeTextHandlers.DrawHandler#getNewInstance
    */
   public DrawHandler getNewInstance()
   {
      return new TextDrawHandler();
   }

   /**
    * Whether this handler can handle, and has special handling for, the passed in text
    */
   public boolean canHandleText(String s)
   {
      return true; // we'll handle any arbitrary text
   }

   /**
    * @see nlk.util.nodeTextHandlers.DrawHandler#getText
    */
   public String getText()
   {
      return _sText;
   }

   /**
    * @see nlk.util.nodeTextHandlers.DrawHandler#getSelectedText
    */
   public String getSelectedText()
   {
      if (_iSelStart == -1) return null;

      // The parent's child index is the start of this item in the parent's index space. Every
      // public index here is absolute and is turned into a local one by subtracting it.
      int offset = (_parent == null) ? 0 : _parent.getIndexOfChild(this);
      int is = _iSelStart - offset;
      int ie = _iSelEnd - offset;
      int iLen = _sText.length();
      // The selection is null when it ends at or before this item, or starts after it. Otherwise
      // it is clamped to this item's text.
      if (is > iLen || ie <= 0)
         return null;

      if (is < 0)
         is = 0;
      if (ie > iLen)
         ie = iLen;

      return _sText.substring(is, ie);
   }

   /**
    * Returns the text of this item.
    */
   public String toString()
   {
      return getText();
   }

   /**
    * @see nlk.util.nodeTextHandlers.DrawHandler#getBounds2D
    */
   public Rectangle2D.Double getBounds2D()
   {
      // A clone is returned, so callers cannot change the stored bounds.
      return (Rectangle2D.Double) _txtBnds.clone();
   }

   /**
    * @see nlk.util.nodeTextHandlers.DrawHandler#draw
    */
   public void draw(Graphics2D g2d)
   {
      // Two passes are made so that every highlight is drawn before any text. Otherwise a
      // highlight on a later line would paint over glyphs that were already drawn.
      Object[] alo = _vLineInfos.toArray();
      Object[] aro = null;
      TextLineInfo li = null;
      TextRunInfo ri = null;

      if (_bDrawAsTextEdit) // draw selection highlights
      {
         g2d.setColor(CoreGraphicsUtils.SELECTION_COLOR);
         for (int l = 0; l < alo.length; l++)
         {
            li = (TextLineInfo) alo[l];
            if (li.txtHighlight != null)
            {
               g2d.translate(li.x, li.y);
               g2d.fill(li.txtHighlight);
               g2d.translate(-li.x, -li.y);
            }
         }

      }

      for (int l = 0; l < alo.length; l++)
      {
         li = (TextLineInfo) alo[l];
         aro = li.vRunInfos.toArray();

         g2d.translate(li.x, li.y);

         for (int r = 0; r < aro.length; r++)
         {
            ri = (TextRunInfo) aro[r];

            // Blank and transparent runs are skipped. A null color keeps the current Graphics
            // color, which is the one from the last run drawn.
            if (ri.bEmpty || (ri.txtColor != null && ri.txtColor.isTransparent()))
               continue;

            g2d.translate(ri.x, ri.y);
            if (ri.txtColor != null) g2d.setColor(ri.txtColor);
            // In shape mode the outline, which comes from tl with its posture, is filled. This
            // follows the static flag shared by every instance.
            if (_bDrawAsShape)
               g2d.fill(ri.txtShape);
            else
               ri.tl.draw(g2d, 0, 0);

            g2d.translate(-ri.x, -ri.y);

         } // for r

         g2d.translate(-li.x, -li.y);

      } // for l

   }

   protected boolean _bDrawnAsScript = false;

   /**
    * @see nlk.util.nodeTextHandlers.DrawHandler#setDrawAsScript
    */
   public void setDrawAsScript(boolean bDrawAsScript)
   {
      _bDrawnAsScript = bDrawAsScript;
   }

   /**
    * @see nlk.util.nodeTextHandlers.DrawHandler#isDrawnAsScript
    */
   public boolean isDrawnAsScript()
   {
      // Script mode is inherited. Any script ancestor makes this item script.
      return _bDrawnAsScript || (_parent != null && _parent.isDrawnAsScript());
   }

   /**
    * @see nlk.util.nodeTextHandlers.DrawHandler#isEditable
    */
   public boolean isEditable()
   {
      return true;
   }

   /**
    * @see nlk.util.nodeTextHandlers.DrawHandler#drawCursor
    */
   public void drawCursor(Graphics2D g2d)
   {
      if (!_bDrawAsTextEdit || !_bDrawCursor)
         return;

      // A cursor before this item is not drawn here.
      int modifiedCursorPos = _iCursorPos;
      int index = 0;
      if (_parent != null)
      {
         index = _parent.getIndexOfChild(this);
         modifiedCursorPos -= _parent.getIndexOfChild(this);
         if (modifiedCursorPos < 0)
            return;
      }

      Object[] alo = _vLineInfos.toArray();
      Object[] aro = null;
      TextLineInfo li = null;
      TextRunInfo ri = null;
      // Lines are searched from the last one back. This way, a cursor index on the boundary
      // between two lines lands on the later line, which is where the next char starts.
      for (int l = alo.length - 1; l >= 0; l--)
      {
         li = (TextLineInfo) alo[l];
         aro = li.vRunInfos.toArray();

         for (int r = 0; r < aro.length; r++)
         {
            ri = (TextRunInfo) aro[r];
            // The end of a run is inclusive, so a caret right after the last char still matches.
            if (modifiedCursorPos >= ri.sIndex && modifiedCursorPos <= ri.sIndex + ri.sLen)
            {
               g2d.translate(li.x, li.y);
               g2d.translate(ri.x, ri.y);

               Shape[] caretShapes = ri.tl_NI.getCaretShapes(modifiedCursorPos - ri.sIndex);
               g2d.setColor(Color.darkGray);
               // The second caret shape exists only at bidi direction boundaries. It is drawn in
               // red to show the split caret.
               g2d.draw(caretShapes[0]);
               if (caretShapes[1] != null)
               {
                  g2d.setColor(Color.red);
                  g2d.draw(caretShapes[1]);
               }

               g2d.translate(-ri.x, -ri.y);
               g2d.translate(-li.x, -li.y);
               return;
            }
         }
      }
   }

   /**
    * @see nlk.util.nodeTextHandlers.DrawHandler#setSelection
    */
   public void setSelection(int iStart, int iEnd)
   {
      // The order is normalized so that start is never greater than end. Equal values are kept as
      // an empty selection.
      if (iStart < iEnd)
      {
         _iSelStart = iStart;
         _iSelEnd = iEnd;
      } else
      {
         _iSelStart = iEnd;
         _iSelEnd = iStart;
      }
      computeHighlights();
   }

   /**
    * @see nlk.util.nodeTextHandlers.DrawHandler#setHorizontalAlignment
    */
   public void setHorizontalAlignment(int iHorAlign)
   {
      _iHorAlign = iHorAlign;
      computeAlignmentPos();
   }

   /**
    * @see nlk.util.nodeTextHandlers.DrawHandler#initialize
    */
   public boolean initialize(Object obj, DrawHandler parent)
   {
      // A null object, or one whose toString is null, is refused, and the parent stays unchanged.
      if (obj == null || (_sText = obj.toString()) == null) return false;

      _parent = parent;
      return true;
   }

   /**
    * @see nlk.util.nodeTextHandlers.DrawHandler#getStyles
    */
   public Vector getStyles()
   {
      return _vStyles;
   }

   /**
    * @see nlk.util.nodeTextHandlers.DrawHandler#layoutItem
    */
   public void layoutItem(Vector vStyles)
   {
      _vStyles = vStyles;

      // leading max width, font leading and paragraph blank line height
      // entries are taken out of the style vector and stored here, since
      // they are factored into the calculation of the bounds of text for
      // this node.
      if (_vStyles != null && _vStyles.size() > 0)
      {
         LocalStyleInfo lsi = (LocalStyleInfo) _vStyles.firstElement();
         // Only a leading block of these layout entries is taken out. The same entries further
         // back in the vector stay in it, where they are treated as ordinary attributes.
         while (lsi != null && (lsi._attrib == ExtraTextAttributes.MAX_WIDTH || lsi._attrib == ExtraTextAttributes.FONT_LEADING || lsi._attrib == ExtraTextAttributes.PARAGRAPH_BLANKLINE_HEIGHT))
         {
            _vStyles.remove(0);
            if (lsi._attrib == ExtraTextAttributes.MAX_WIDTH)
               _fMaxWidth = ((Float) lsi._value).floatValue();
            else if (lsi._attrib == ExtraTextAttributes.FONT_LEADING)
               _dOverrideLeading = ((Float) lsi._value).floatValue();
            else if (lsi._attrib == ExtraTextAttributes.PARAGRAPH_BLANKLINE_HEIGHT)
               _dBlankLineHeight = ((Float) lsi._value).floatValue();
            lsi = _vStyles.isEmpty() ? null : (LocalStyleInfo) _vStyles.firstElement();
         }
      }

      computeTextInfo();
   }

   // DEFAULT'S INSTANCE VARIABLES //    

   protected DrawHandler _parent = null;
   protected boolean _bDrawAsTextEdit = false;
   protected boolean _bDrawCursor = false;
   protected int _iCursorPos = 0;
   protected int _iSelStart = -1;
   protected int _iSelEnd = -1;
   protected Vector _vLineInfos = new Vector(3); // vector of TextLineInfo (#lines)
   protected int _iHorAlign = 2;
   protected String _sText = "";
   protected Vector _vStyles = new Vector(2); // vector of LocalStyleInfo
   protected Rectangle2D.Double _txtBnds = new Rectangle2D.Double();


   public static final char SOFT_EOLN = (char) 0x000B;
   public static final char EOLN = '\n';
   public static final String WHITE_SPACE = " ";
   public static final String TAB = "    ";

   private static FontRenderContext _fontContext =
      new FontRenderContext(new AffineTransform(), true, true);

   /**
    * @see nlk.util.nodeTextHandlers.DrawHandler#getBaseline()
    */
   public double getBaseline()
   {
      // No lines means no layout has run yet, so the baseline is 0.
      if (_vLineInfos == null || _vLineInfos.isEmpty())
         return 0;

      // With more than one line, the baseline is a fixed point: half the height plus 8, and not
      // the baseline of any line.
      if (_vLineInfos.size() > 1)
         return _txtBnds.height / 2.0 + 8;

      TextLineInfo li = (TextLineInfo) _vLineInfos.elementAt(0);
      return li.y;
   }

   /**
    * @see nlk.util.nodeTextHandlers.DrawHandler#getDecent()
    */
   public double getDecent()
   {
      return _txtBnds.height - getBaseline();
   }

   /**
    * toggle text edit rendering
    */
   public void setDrawAsTextEdit(boolean bDrawAsTextEdit)
   {
      _bDrawAsTextEdit = bDrawAsTextEdit;
   }

   /**
    * display cursor at this location
    */
   public void setDrawCursor(boolean bDrawCursor)
   {
      _bDrawCursor = bDrawCursor;
   }

   /**
    * set cursor postion
    */
   public void setCursorPos(int iPos)
   {
      // The position is capped at the last valid position, length. It is not lower-bounded, so
      // negative values are stored as given.
      if (iPos >= getNumCursorPositions())
         iPos = getNumCursorPositions() - 1;
      _iCursorPos = iPos;
   }

   /**
    * get cursor postion
    */
   public int getCursorPos()
   {
      return _iCursorPos;
   }

   /**
    * Appends/inserts a string in the item's text starting at text index: index
    *
    * @param text the text to append/insert
    * @return returns the new text position (for cursor poisitioning), the start & length of the inserted string.
    * null on failure
    */
   public int[] add(String text, int index, boolean bInsert)
   {
      int offset = (_parent == null) ? 0 : _parent.getIndexOfChild(this);
      offset = index - offset;
      // The position must fall within this item. Its end, length, counts as inside so that text
      // can be appended.
      if (offset < 0 || offset > _sText.length()) return null;

      int[] pos = new int[3]; // first the new text pos, then the start of the substring and 3rd is the length of the string inserted

      // filter out unsupported control chars
      text = cleanUpString(text);

      // The result is computed from the cleaned text length, after tabs are expanded. Callers get
      // the length of the text actually inserted, unless overwrite mode takes one off.
      pos[0] = offset + text.length();
      pos[1] = offset;
      pos[2] = text.length();

      StringBuffer sb = new StringBuffer(_sText);

      // if this isn't an insert, delete char at pos
      if (!bInsert && offset < _sText.length())
      {
         sb.deleteCharAt(offset);
         pos[0]--;
         pos[2]--;

         // update style vector
         shrinkStyles(_vStyles, index, index + 1);
      }

      // append/insert text
      sb.insert(offset, text);

      // update style vector
      expandStyles(_vStyles, index, index + text.length());

      _sText = sb.toString();

      return pos;
   }

   /**
    * removes the text starting at string index iStart (zero based), up to,
    * but not including symbol at index iEnd
    *
    * @return the removed substring or null if none
    */
   public String remove(int iStart, int iEnd)
   {
      int offset = (_parent == null) ? 0 : _parent.getIndexOfChild(this);
      int iS = 0, iE = 0;
      int iLen = _sText.length();

      // The removed range is clamped to this item. A range that touches nothing, or is empty after
      // clamping, returns null and changes nothing.
      if (iEnd < offset || iStart >= offset + iLen) return null;

      iS = (iStart <= offset) ? 0 : iStart - offset;
      iE = (iEnd > offset + iLen) ? iLen : iEnd - offset;

      if (iS == iE)
         return null;

      String retVal = _sText.substring(iS, iE);

      StringBuffer sb = new StringBuffer(_sText);
      sb.delete(iS, iE);

      // update style vector
      shrinkStyles(_vStyles, offset + iS, offset + iE);
      _sText = sb.toString();

      return retVal;
   }

   /**
    * Common routine useful for descendants
    */
   protected int shrinkStyles(Vector vStyles, int iStartIndex, int iEndIndex)
   {
      // The loop goes over a snapshot array, so removing a style from the vector does not skip the
      // next one.
      Object[] styles = vStyles.toArray();
      LocalStyleInfo lsi = null;
      int iLength = iEndIndex - iStartIndex;
      int iNumRemoved = 0;

      // Style indices here are compared directly with the given indices, so callers must pass
      // values in the same space as the stored styles.
      for (int i = 0; i < styles.length; i++)
      {
         lsi = (LocalStyleInfo) styles[i];

         // skip generic styles that aren't specific to an index range
         if (lsi._startIndex == -99 || lsi._endIndex == -99)
            continue;
            
         // skip this style if it ends before the index we're changing
         if (lsi._endIndex <= iStartIndex)
            continue;

         // if this style is subsumed in the text about to be removed,
         // remove it entirely
         if (iStartIndex <= lsi._startIndex && lsi._endIndex <= iEndIndex)
         {
            vStyles.removeElement(lsi);
            iNumRemoved++;
         }
         // this style is after the text about to be removed
         else if (iEndIndex <= lsi._startIndex)
         {
            lsi._startIndex -= iLength;
            lsi._endIndex -= iLength;
         }
         // the removed text overlaps the start of this style
         else if (iStartIndex < lsi._startIndex)
         {
            // Removed text that overlaps the start leaves the style starting at the cut. For a
            // style 5-10 and a removal of 3-7: start 3, end 6.
            lsi._endIndex -= iLength;
            lsi._startIndex = iStartIndex;
            iNumRemoved++;
         }
         // the removed text covers the end of this style
         else if (iEndIndex >= lsi._endIndex)
         {
            lsi._endIndex = iStartIndex;
            iNumRemoved++;
         }
         else
         {
            lsi._endIndex -= iLength;
            iNumRemoved++;
         }
      } // for i

      return iNumRemoved;
   }

   /**
    * Common routine useful for descendants
    */
   protected int expandStyles(Vector vStyles, int iStartIndex, int iEndIndex)
   {
      Object[] styles = vStyles.toArray();
      LocalStyleInfo lsi = null;
      int iLength = iEndIndex - iStartIndex;
      int iNumExpanded = 0;
      for (int i = 0; i < styles.length; i++)
      {
         lsi = (LocalStyleInfo) styles[i];

         // A style starting at or after the insert point shifts right. A style that ends at or
         // after it grows, so text typed at a style's end takes on that style.
         if (lsi._startIndex >= iStartIndex)
         {
            lsi._startIndex += iLength;
            lsi._endIndex += iLength;
            iNumExpanded++;
         } else if (lsi._endIndex >= iStartIndex)
         {
            lsi._endIndex += iLength;
            iNumExpanded++;
         }
      } // for i

      return iNumExpanded;
   }

   /**
    * @see nlk.util.nodeTextHandlers.DrawHandler#getNumCursorPositions
    */
   public int getNumCursorPositions()
   {
      // There are length + 1 cursor positions, before each char and after the last one.
      return _sText.length() + 1;
   }

   /**
    * @see nlk.util.nodeTextHandlers.DrawHandler#getIndexOfLineStart
    */
   public int getIndexOfLineStart(int iPos)
   {
      int offset = (_parent == null) ? 0 : _parent.getIndexOfChild(this);

      if (iPos <= offset) return iPos;

      int len = _sText.length();
      if (iPos >= offset + len)
         iPos = offset + len;
      TextLineInfo li = null;
      TextRunInfo ri = null;

      for (int i = _vLineInfos.size() - 1, j = 0; i >= 0; i--)
      {
         li = (TextLineInfo) _vLineInfos.elementAt(i);
         for (j = 0; j < li.vRunInfos.size(); j++)
         {
            ri = (TextRunInfo) li.vRunInfos.elementAt(j);

            // The last line containing the position wins, because the scan goes backward. The
            // start of the line's run that holds it is returned.
            if (ri.sIndex <= iPos && ri.sIndex + ri.sLen >= iPos)
               // we found the string (and sub style) that contains iPos
               return offset + ri.sIndex;
         }
      }
      return offset;
   }

   /**
    * @see nlk.util.nodeTextHandlers.DrawHandler#getIndexOfLineEnd
    */
   public int getIndexOfLineEnd(int iPos)
   {
      int offset = (_parent == null) ? 0 : _parent.getIndexOfChild(this);

      int len = _sText.length();
      if (iPos >= offset + len)
         return iPos;

      if (iPos < offset) iPos = offset;

      TextLineInfo li = null;
      TextRunInfo ri = null;

      for (int i = _vLineInfos.size() - 1, j = 0; i >= 0; i--)
      {
         li = (TextLineInfo) _vLineInfos.elementAt(i);
         for (j = 0; j < li.vRunInfos.size(); j++)
         {
            ri = (TextRunInfo) li.vRunInfos.elementAt(j);

            if (ri.sIndex <= iPos && ri.sIndex + ri.sLen >= iPos)
            {
               // we found the string (and sub style) that contains iPos
               offset += ri.sIndex + ri.sLen;
               // A wrapped line ends one before its run end, so End stops before the break space.
               if (li.bIsWordWrapped)
                  offset--;
               return offset;
            }
         }
      }
      return offset + len;
   }

   /**
    * @see nlk.util.nodeTextHandlers.DrawHandler#getIndexOfNextElement
    */
   public int getIndexOfNextElement(int iPos)
   {
      int offset = (_parent == null) ? 0 : _parent.getIndexOfChild(this);

      int len = _sText.length();
      if (iPos >= offset + len)
         return offset + len;

      if (iPos < offset) iPos = offset;

      iPos = iPos - offset;
      int i = iPos + 1;

      // From a '\n' followed by a non-space, the next element is that char.
      if (i < len && (_sText.charAt(iPos) == EOLN && WHITE_SPACE.indexOf(_sText.charAt(i)) == -1))
         return i + offset;

      while (i < len && WHITE_SPACE.indexOf(_sText.charAt(i)) == -1)
      {
         if (_sText.charAt(i) == EOLN)
            return i + offset;
         i++;
      }

      while (i < len && WHITE_SPACE.indexOf(_sText.charAt(i)) != -1)
         i++;

      return i + offset;
   }

   /**
    * @see nlk.util.nodeTextHandlers.DrawHandler#getIndexOfPrevElement
    */
   public int getIndexOfPrevElement(int iPos)
   {
      int offset = (_parent == null) ? 0 : _parent.getIndexOfChild(this);

      int len = _sText.length();

      iPos = iPos - offset;
      if (iPos >= len)
         iPos = len - 1;

      // Positions 0 and 1 both go back to the start of the item.
      if (iPos < 2)
         return offset;

      int i = iPos - 1;
      // A '\n' just before the position is stepped over, so the move crosses the line break.
      if (_sText.charAt(i) == EOLN)
         iPos = i--;

      if (WHITE_SPACE.indexOf(_sText.charAt(i - 1)) != -1 || WHITE_SPACE.indexOf(_sText.charAt(i)) != -1)
      {
         while (--i > 0 && WHITE_SPACE.indexOf(_sText.charAt(i)) != -1)
            ;
      }

      while (i > 0 && WHITE_SPACE.indexOf(_sText.charAt(i)) == -1)
      {
         if (_sText.charAt(i) == EOLN)
            return offset + i + 1;
         i--;
      }

      // If the scan ends on a space, the element starts just after it.
      if (WHITE_SPACE.indexOf(_sText.charAt(i)) != -1) i++;
      return offset + i;
   }

   /**
    * @see nlk.util.nodeTextHandlers.DrawHandler#getIndexOfLineAbove
    */
   public int getIndexOfLineAbove(int iPos, double x)
   {
      Point2D.Double offsetLoc = new Point2D.Double(0, 0);
      int offset1 = 0;
      if (_parent != null)
      {
         offsetLoc = _parent.getLocationOfChild(this);
         offset1 = _parent.getIndexOfChild(this);

         if (offsetLoc == null)
            offsetLoc = new Point2D.Double(0, 0);
         if (offset1 < 0)
            offset1 = 0;
      }

      // align x on the cursor from the line of iPos
      Point2D.Double locTry = new Point2D.Double(x, offsetLoc.y);

      iPos -= offset1;

      TextLineInfo li = null;
      TextRunInfo ri = null;

      boolean bFoundIPosLine = false;
      for (int i = _vLineInfos.size() - 1, j = 0; i >= 0; i--)
      {
         li = (TextLineInfo) _vLineInfos.elementAt(i);

         if (bFoundIPosLine)
         {
            // This branch hits the line after the match, which on screen is the line above,
            // because lines are scanned from the last one. The test point is the vertical middle
            // of that line.
            locTry.y = offsetLoc.y + li.lineBounds.y + li.lineBounds.height / 2.0;
            return getIndexAtPoint(locTry);
         }

         for (j = 0; j < li.vRunInfos.size(); j++)
         {
            ri = (TextRunInfo) li.vRunInfos.elementAt(j);

            if (ri.sIndex <= iPos && ri.sIndex + ri.sLen >= iPos)
            {
               // we found the line that contains iPos
               bFoundIPosLine = true;
               break;
            }
         }

      }

      // no line above, return iPos
      return iPos + offset1;
   }

   /**
    * @see nlk.util.nodeTextHandlers.DrawHandler#getIndexOfLineBelow
    */
   public int getIndexOfLineBelow(int iPos, double x)
   {
      Point2D.Double offsetLoc = new Point2D.Double(0, 0);
      int offset1 = 0;
      if (_parent != null)
      {
         offsetLoc = _parent.getLocationOfChild(this);
         offset1 = _parent.getIndexOfChild(this);

         if (offsetLoc == null)
            offsetLoc = new Point2D.Double(0, 0);
         if (offset1 < 0)
            offset1 = 0;
      }

      // align x on the cursor from the line of iPos
      Point2D.Double locTry = new Point2D.Double(x, offsetLoc.y);

      iPos -= offset1;

      TextLineInfo li = null;
      TextRunInfo ri = null;

      boolean bFoundIPosLine = false;
      for (int i = 0, j = 0; i < _vLineInfos.size(); i++)
      {
         li = (TextLineInfo) _vLineInfos.elementAt(i);

         if (bFoundIPosLine)
         {
            locTry.y = offsetLoc.y + li.lineBounds.y + li.lineBounds.height / 2.0;
            return getIndexAtPoint(locTry);
         }

         for (j = 0; j < li.vRunInfos.size(); j++)
         {
            ri = (TextRunInfo) li.vRunInfos.elementAt(j);

            // A wrapped line does not claim its trailing break position, so the next line is found
            // from that position.
            if (ri.sIndex <= iPos && ri.sIndex + ri.sLen - (li.bIsWordWrapped ? 1 : 0) >= iPos)
            {
               // we found the line that contains iPos
               bFoundIPosLine = true;
               break;
            }
         }

      }

      // no line below, return iPos
      return iPos + offset1;
   }


   /**
    * @see nlk.util.nodeTextHandlers.DrawHandler#getLocationOfChild
    */
   public Point2D.Double getLocationOfChild(DrawHandler child)
   {
      return null;
   }


   /**
    * @see nlk.util.nodeTextHandlers.DrawHandler#getCursorBoundsAt
    */
   public Point getCursorBoundsAt(int iPos)
   {
      int offset = (_parent == null) ? 0 : _parent.getIndexOfChild(this);

      Point pt = new Point();

      // are we at the end?
      int len = _sText.length();
      iPos = iPos - offset;
      if (iPos >= len)
      {
         // A position at or past the end of the item returns the empty range at the item's end.
         pt.x = offset + len;
         pt.y = pt.x;
         return pt;
      }

      // return the index if we are on a hard eoln
      if (_sText.charAt(iPos) == EOLN)
      {
         pt.x = iPos + offset;
         pt.y = pt.x;
         return pt;
      }

      // return the starting and ending indices of the word that
      // contains this index
      pt.x = 0;
      pt.y = len;

      if (WHITE_SPACE.indexOf(_sText.charAt(iPos)) != -1)
      {
         // get white space words
         pt.x = iPos;
         // The scan left can reach -1 and stops there. The ++ brings it back to the first space or
         // word char.
         while (pt.x >= 0 && WHITE_SPACE.indexOf(_sText.charAt(pt.x)) != -1)
            pt.x--;
         pt.x++;
         pt.y = iPos;
         while (pt.y < len && WHITE_SPACE.indexOf(_sText.charAt(pt.y)) != -1)
            pt.y++;

      } else
      {
         // get text words
         pt.x = iPos;
         while (pt.x >= 0 && WHITE_SPACE.indexOf(_sText.charAt(pt.x)) == -1 && _sText.charAt(pt.x) != EOLN) pt.x--;
         pt.x++;
         pt.y = iPos;
         while (pt.y < len && WHITE_SPACE.indexOf(_sText.charAt(pt.y)) == -1 && _sText.charAt(pt.y) != EOLN) pt.y++;
      }
      pt.x += offset;
      pt.y += offset;

      return pt;
   }

   /**
    * @see nlk.util.nodeTextHandlers.DrawHandler#getBoundsOfTextPos
    */
   public Rectangle2D.Double getBoundsOfTextPos(int iPos)
   {
      Point2D.Double loc = new Point2D.Double(0, 0);
      int offset = 0;
      if (_parent != null)
      {
         loc = _parent.getLocationOfChild(this);
         offset = _parent.getIndexOfChild(this);

         if (loc == null)
            loc = new Point2D.Double(0, 0);
         if (offset < 0)
            offset = 0;
      }

      iPos -= offset;

      for (int i = _vLineInfos.size() - 1, j = 0; i >= 0; i--)
      {
         TextLineInfo li = (TextLineInfo) _vLineInfos.elementAt(i);

         for (j = 0; j < li.vRunInfos.size(); j++)
         {
            TextRunInfo ri = (TextRunInfo) li.vRunInfos.elementAt(j);

            if (iPos >= ri.sIndex && iPos <= ri.sIndex + ri.sLen)
            {
               // A zero-length highlight gives the caret box. It is widened to at least 1x1 so
               // that callers can use it as a visible rectangle.
               Shape s = ri.tl_NI.getLogicalHighlightShape(iPos - ri.sIndex, iPos - ri.sIndex);
               Rectangle2D.Double r = new Rectangle2D.Double();
               r.setFrame(s.getBounds2D());
               r.x += loc.x + li.x + ri.x;
               r.y += loc.y + li.y + ri.y;

               if (r.height == 0)
                  r.height = 1;
               if (r.width == 0)
                  r.width = 1;
               return r;
            }
         }
      }

      return null;
   }

   /**
    * @see nlk.util.nodeTextHandlers.DrawHandler#getIndexAtPoint
    */
   public int getIndexAtPoint(Point2D pt)
   {
      Point2D.Double loc = new Point2D.Double(0, 0);
      int offset = 0;
      if (_parent != null)
      {
         loc = _parent.getLocationOfChild(this);
         offset = _parent.getIndexOfChild(this);

         if (loc == null)
            loc = new Point2D.Double(0, 0);
         if (offset < 0)
            offset = 0;

         // The negative codes show where the point misses: -1 above, -2 below, -3 left, -4 right.
         // They are used only when there is a parent.
         if (pt.getY() < loc.y)
            return -1;
         else if (pt.getY() > loc.y + _txtBnds.height)
            return -2;
         else if (pt.getX() < loc.x)
            return -3;
         else if (pt.getX() > loc.x + _txtBnds.width)
            return -4;
      }

      Rectangle2D.Double rHL = new Rectangle2D.Double();
      TextLineInfo li = null;
      TextRunInfo ri = null;
      TextHitInfo thi = null;
      int iInsPos = 0;
      int i = 0, j = 0;
      int iPos = 0;
      for (i = 0; i < _vLineInfos.size(); i++)
      {
         li = (TextLineInfo) _vLineInfos.elementAt(i);

         for (j = 0; j < li.vRunInfos.size(); j++)
         {
            ri = (TextRunInfo) li.vRunInfos.elementAt(j);

            rHL.x = loc.x + li.x + ri.x;
            rHL.y = loc.y + li.lineBounds.y;
            rHL.width = ri.txtBounds.width;
            rHL.height = li.lineBounds.height;

            if (rHL.contains(pt))
            {
               thi = ri.tl_NI.hitTestChar((float) (pt.getX() - loc.x - li.x - ri.x), (float) (pt.getY() - loc.y - li.y - ri.y));
               iInsPos = thi.getInsertionIndex();
               // The insertion index is added only for non-empty runs. An empty run's layout holds
               // a placeholder '_' that is not part of the text.
               if (ri.sLen > 0)
                  iPos = iPos + iInsPos;
               break;
            } else if (pt.getX() < rHL.x
               && pt.getY() >= rHL.y && pt.getY() <= rHL.y + rHL.height)
            {
               if (ri.tl.isLeftToRight())
               {
                  if (j == 0)
                     break;
               } else
               {
                  if (j >= li.vRunInfos.size() - 1)
                  {
                     iPos = iPos + ri.sLen;
                     break;
                  }
               }

            }

            if (pt.getX() >= rHL.x + rHL.width
               && pt.getY() <= rHL.y + rHL.height)
            {
               if (!ri.tl.isLeftToRight())
               {
                  if (j == 0)
                     break;
               } else
               {
                  if (j >= li.vRunInfos.size() - 1)
                  {
                     // Past the right end of a wrapped line, the position stops before the break
                     // space.
                     iPos = iPos + ri.sLen - (li.bIsWordWrapped ? 1 : 0);
                     break;
                  }
               }
            }


            iPos = iPos + ri.sLen;
         }
         // An inner break means the hit was found, so the outer scan stops.
         if (j < li.vRunInfos.size())
            break;

         // A line that was not wrapped ended at a '\n', which takes up one index.
         if (!li.bIsWordWrapped)
            iPos++; // account for the hard end of line
      }

      return iPos + offset;
   }

   /**
    * @see nlk.util.nodeTextHandlers.DrawHandler#getIndexOfChild
    */
   public int getIndexOfChild(DrawHandler child)
   {
      return -1;
   }

   /**
    * @see nlk.util.nodeTextHandlers.DrawHandler#getParent
    */
   public DrawHandler getParent()
   {
      return null;
   }

   /**
    * @see nlk.util.nodeTextHandlers.DrawHandler#getSelectionType
    */
   public int getSelectionType(int iStart, int iEnd)
   {
      int offset = (_parent == null) ? 0 : _parent.getIndexOfChild(this);
      int iTmp;

      if (iStart > iEnd)
      {
         iTmp = iStart;
         iStart = iEnd;
         iEnd = iTmp;
      }

      // 0 means none of this item is selected, 2 means all of it, and 1 means part of it. The
      // given bounds may come in either order.
      if (iEnd <= offset || iStart >= offset + _sText.length())
         return 0; // nothing selected
      else if (iStart <= offset && iEnd >= offset + _sText.length())
         return 2; // full selection
      else
         return 1; // partial selection
   }


   /**
    * filters out unsupported control chars like \t and various return chars, etc.
    */
   protected String cleanUpString(String str)
   {
      int i = -1;

      // first convert tabs to spaces
      while (-1 != (i = str.indexOf((int) '\t')))
         str = str.substring(0, i) + TAB + str.substring(i + 1, str.length());

      // now remove stand-alone and all other combinations of EOLNS
      while (-1 != (i = str.indexOf("\r\n")))
         str = str.substring(0, i) + EOLN + str.substring(i + 2, str.length());
      while (-1 != (i = str.indexOf("\n\r")))
         str = str.substring(0, i) + EOLN + str.substring(i + 2, str.length());
      while (-1 != (i = str.indexOf("\r")))
         str = str.substring(0, i) + EOLN + str.substring(i + 1, str.length());

      return str;
   }

   /**
    * Compute the bounds and holding line/run info objects for this text item
    */
   protected void computeTextInfo()
   {
      int offset = (_parent == null) ? 0 : _parent.getIndexOfChild(this);

      // clear any previously set line infos
      _vLineInfos.clear();

      // process styles
      int i = 0;
      Object[] aobjs = null;
      LocalStyleInfo lsi = null;
      LocalStyleInfo lsitmp = null;
      Vector vStyles = _vStyles;
      if (vStyles != null)
      {
         // first, shrink the font sizes when drawn as script
         vStyles = (Vector) _vStyles.clone();
         if (this.isDrawnAsScript())
         {
            aobjs = vStyles.toArray();
            for (i = 0; i < aobjs.length; i++)
            {
               lsi = (LocalStyleInfo) aobjs[i];
               if (lsi._attrib != null
                  && lsi._value != null
                  && lsi._attrib == TextAttribute.SIZE)
               {
                  lsitmp = new LocalStyleInfo(lsi);
                  // When drawn as script, each size is scaled to 60%. For example, a size of 10
                  // becomes 6.
                  lsitmp._value = new Float(((Float) lsi._value).floatValue() * 0.6f);
                  vStyles.removeElementAt(i);
                  vStyles.insertElementAt(lsitmp, i);
               }
            }
         }

         // second, process special chars
         char[] chars = _sText.toCharArray();

         for (int c = 0, sc = 0; c < chars.length; c++)
         {
            
            boolean matched = false;

            // Replace all supported special chars with the specialized font
            for (sc = 0; sc < SpecialChars.length; sc++)
            {
               // A char that appears in a special-chars string gets a FAMILY style, plus a WEIGHT
               // style if one is given, covering just that one char. The first matching group
               // wins.
               if (SpecialChars[sc][0].toString().indexOf(chars[c]) != -1)
               {
                  matched = true;
                  
                  lsi = new LocalStyleInfo();
                  lsi._startIndex = offset + c;
                  lsi._endIndex = offset + c + 1;
                  lsi._attrib = TextAttribute.FAMILY;
                  lsi._value = SpecialChars[sc][1];

                  vStyles.add(lsi);

                  if (SpecialChars[sc][2] != null)
                  {
                     lsi = new LocalStyleInfo(lsi);
                     lsi._attrib = TextAttribute.WEIGHT;
                     lsi._value = SpecialChars[sc][2];

                     vStyles.add(lsi);
                  }
                  
                  break; // we're done
               }
            }
            
            if (!matched)
            {
               // Characters not listed above that are in any of the 3 ranges of Unicode
               // arrows are drawn with the 'SansSerif' font.
               if ((chars[c] >= '\u2190' && chars[c] <= '\u21FF') || (chars[c] >= '\u27F0' && chars[c] <= '\u27FF') || (chars[c] >= '\u2900' && chars[c] <= '\u297F'))
               {
                  lsi = new LocalStyleInfo();
                  lsi._startIndex = offset + c;
                  lsi._endIndex = offset + c + 1;
                  lsi._attrib = TextAttribute.FAMILY;
                  lsi._value = "SansSerif";

                  vStyles.add(lsi);
               }
            }
         }
      }

      // compute baseline, ascent & decent
      TextLineInfo li = null;
      TextRunInfo ri = null;
      Rectangle2D.Double r2D = null;
      Rectangle2D r2DTmp = null;
      Area area = new Area();
      double dMaxAcent = 0;
      double dMaxDecent = 0;
      double dMaxLeading = 0;
      double dLastAcent = 0;
      double dLastDecent = 0;
      double dLastLeading = 0;
      int iIndex = -1;
      int iLastIndex = -1;
      double y = 0;
      double x = 0;
      boolean bFirst = true;
      boolean bDone = false;
      double dMaxWidth = 0;
      int isIndex = 0;
      int isLen = 0;
      int iLSStart = 0;
      int iLSEnd = -1;
      int o = 0;
      i = 0;
      AttributedString as = null;
      AttributedCharacterIterator aci = null;
      boolean bIsHardReturn = false;
      boolean bLastWasHardReturn = true;

      while (!bDone)
      {
         bLastWasHardReturn = bIsHardReturn;
         bIsHardReturn = true;
         isIndex = iLastIndex + 1;

         if (-1 == (iIndex = _sText.indexOf(EOLN, isIndex)))
         {
            bDone = true;
            iIndex = _sText.length();
         }

         // indexOf on SOFT_EOLN also records where the soft break sits. It only wins when it comes
         // before the hard '\n', and then the loop must go on even if no '\n' remains.
         if (-1 != (iLastIndex = _sText.indexOf(SOFT_EOLN, isIndex)) && iLastIndex < iIndex)
         {
            bIsHardReturn = false;
            bDone = false;
            iIndex = iLastIndex;
         }

         // iLastIndex is reset to one before the line start, so run indices (sIndex) below are
         // relative to this handler's text and not to the parent.
         iLastIndex = isIndex - 1;

         // string contained within this line
         String tmpStr, tmpStrNonEmpty;
         // Line text runs from just after the previous break up to the next hard or soft end of
         // line. A soft end of line (0x0B) before the next '\n' ends the line first and marks it
         // as not a hard return.
         tmpStr = tmpStrNonEmpty = _sText.substring(isIndex, iIndex);

         // create a new line info
         li = new TextLineInfo();

         while (true)
         {
            // if this is an empty line, insert a non-empty one underscore chars to handle font properties properly
            isLen = tmpStr.length();
            // A blank or all-space line is laid out as underscores of the same length, at least
            // one, so the font still yields an ascent, descent and width. For "  " the layout
            // string is "__".
            if (tmpStr.trim().length() <= 0)
            {
               i = 1;
               tmpStrNonEmpty = "_";
               for (; i < isLen; i++)
                  tmpStrNonEmpty += "_";
               isLen = i;
            }

            // Attribute string source: default to the extracted word 
            String strForAttr = tmpStrNonEmpty;
            
            // For ranges styled with a symbolic font, map the chars 0x20-0xFF
            // to the private use area (0xF000 | c).
            if (vStyles != null && !vStyles.isEmpty())
            {
               char[] chs = null;
               for (int sIdx = 0; sIdx < vStyles.size(); sIdx++)
               {
                  LocalStyleInfo lsiCheck = (LocalStyleInfo) vStyles.get(sIdx);
                  if (lsiCheck == null || lsiCheck._attrib == null || lsiCheck._value == null)
                     continue;

                  String fName = null;
                  if (lsiCheck._attrib.equals(TextAttribute.FAMILY) && lsiCheck._value instanceof String)
                     fName = (String) lsiCheck._value;
                  else if (lsiCheck._attrib.equals(TextAttribute.FONT) && lsiCheck._value instanceof Font)
                     fName = ((Font) lsiCheck._value).getName();

                  if (!isSymbolicFont(fName))
                     continue;

                  // Range to pre-process on current run
                  int s = 0, e = isLen;
                  // A start index of -99 marks a style that covers the whole line, so the whole
                  // run is mapped.
                  if (lsiCheck._startIndex != -99)
                  {
                     // The range checks use absolute indices, offset + isIndex, because style
                     // ranges hold positions in the parent's index space.
                     if (lsiCheck._startIndex > offset + isIndex + isLen - 1 || lsiCheck._endIndex <= offset + isIndex)
                        continue;
                     s = Math.max(0, lsiCheck._startIndex - (offset + isIndex));
                     e = Math.min(isLen, lsiCheck._endIndex - (offset + isIndex));
                  }

                  if (chs == null)
                     chs = strForAttr.toCharArray();

                  for (int k = s; k < e && k < chs.length; k++)
                  {
                     // Only chars from space up to 0xFF are moved into the private use area at
                     // 0xF000 | c. For example 'A' (0x41) becomes 0xF041. Chars outside that range
                     // are left unchanged.
                     if (chs[k] >= ' ' && chs[k] <= 0xff)
                        chs[k] |= 0xf000;
                  }
               }

               if (chs != null)
                  strForAttr = new String(chs);
            }

            as = new AttributedString(strForAttr);
           
            // process extraneous style records
            if (vStyles != null && !vStyles.isEmpty())
            {
               aobjs = vStyles.toArray();
               lsi = null;

               for (o = 0; o < aobjs.length; o++)
               {
                  lsi = (LocalStyleInfo) aobjs[o];

                  if (lsi._attrib == null || lsi._value == null)
                     continue;
                  else if (lsi._startIndex == -99)
                  {
                     iLSStart = 0;
                     iLSEnd = isLen;
                  } else if (lsi._startIndex > offset + isIndex + isLen - 1 || lsi._endIndex <= offset + isIndex)
                  {
                     continue;
                  } else if (lsi._startIndex <= offset + isIndex && lsi._endIndex >= offset + isIndex + isLen)
                  {
                     iLSStart = 0;
                     iLSEnd = isLen;
                  } else
                  {
                     if (lsi._startIndex <= offset + isIndex)
                        iLSStart = 0;
                     else
                        iLSStart = lsi._startIndex - (offset + isIndex);
                     if (lsi._endIndex >= offset + isIndex + isLen)
                        iLSEnd = isLen;
                     else
                        iLSEnd = lsi._endIndex - (offset + isIndex);
                  }


                  try
                  {
                     // An UNDERLINE_OFF value and an empty range are both skipped. Calling
                     // addAttribute with start equal to end would throw.
                     if (!(lsi._attrib.equals(TextAttribute.UNDERLINE) && lsi._value.equals(GraphicalNode.UNDERLINE_OFF))
                        && iLSStart != iLSEnd)
                        as.addAttribute(lsi._attrib, lsi._value, iLSStart, iLSEnd);
                  }
                  catch (IllegalArgumentException xcp)
                  {
                     // A range that does not fit the attribute string is reported and skipped, so
                     // one bad style does not stop the whole layout.
                     xcp.printStackTrace();
                  }

               }
            }

            if (_fMaxWidth > 0 && !li.bIsWordWrapped)
            {
               aci = as.getIterator();
               LineBreakMeasurer lbm = new LineBreakMeasurer(aci, _fontContext);
               int iEnd = lbm.nextOffset(_fMaxWidth);
               if (iEnd < isLen)
               {
                  // this line is still too large. refactor and reloop
                  li.bIsWordWrapped = true;
                  bIsHardReturn = false;
                  // The line is cut back to the break offset the measurer returned, and the text
                  // is trimmed before the loop runs again. For isLen 20 and iEnd 12, iIndex moves
                  // back by 9, and the retry skips measuring because bIsWordWrapped is now set.
                  iIndex -= isLen - iEnd + 1;
                  tmpStr = tmpStrNonEmpty = _sText.substring(isIndex, iIndex).trim();
                  bDone = false;
                  continue;
               }
            }

            break;
         }

         dMaxAcent = 0;
         dMaxDecent = 0;
         dMaxLeading = 0;

         aci = as.getIterator();
         iLSStart = 0;
         iLSEnd = 0;

         Map mapAttr = null, map_NI = null;

         li.x = 0;
         while (aci.current() != AttributedCharacterIterator.DONE)
         {
            mapAttr = aci.getAttributes();

            // On OS 4 a non-zero posture is left out of the attributes used for
            // the layout that serves caret, highlight and hit testing (map_NI).
            // A copy is made so the posture stays in the original attributes.
            map_NI = mapAttr;
            // The posture is removed only from a copy of the map. This keeps the drawn layout
            // italic, while caret, highlight and hit testing use the upright layout in tl_NI.
            if (SysUtils.currentOS() == SysUtils.MAC_OS_X && map_NI.containsKey(TextAttribute.POSTURE))
            {
               Object obj = map_NI.get(TextAttribute.POSTURE);
               if (obj instanceof Float && ((Float) obj).floatValue() != 0)
               {
                  map_NI = new HashMap(mapAttr);
                  map_NI.remove(TextAttribute.POSTURE);
               }
            }

            iLSEnd = aci.getRunLimit();

            // create a new run/styled block
            ri = new TextRunInfo();

            ri.txtColor = (ExtColor) mapAttr.get(TextAttribute.FOREGROUND);

            // The run text comes from tmpStr and not from the underscore placeholder, so it is cut
            // to tmpStr's length. On a blank line this leaves ri.s shorter than the run, or empty.
            ri.s = tmpStr.substring(iLSStart, (iLSEnd > tmpStr.length()) ? tmpStr.length() : iLSEnd);
            // mark this run as an empty run
            ri.bEmpty = ri.s.trim().length() <= 0;
            ri.sLen = ri.s.length();
            // sIndex is the run's start within this handler's text, counting from the line start.
            ri.sIndex = iLastIndex + 1 + iLSStart;

            // find the run's font to decide whether its text is mapped to the private use area
            String runFont = null;
            Object fAttr = mapAttr.get(TextAttribute.FONT);
            if (fAttr instanceof Font)
            {
               runFont = ((Font) fAttr).getName(); // a FONT attribute takes precedence over FAMILY
            }
            if (runFont == null)
            {
               Object famAttr = mapAttr.get(TextAttribute.FAMILY);
               if (famAttr instanceof String)
                  runFont = (String) famAttr;
            }
            boolean bSymbolicRun = isSymbolicFont(runFont);
            String layoutText = bSymbolicRun ? toSymbolicPUA(ri.s) : ri.s;

            if (ri.bEmpty)
            {
               // An empty run is laid out with one extra '_' so the highlight of that last char
               // gives the advance width. The x of that highlight becomes the run width, and the
               // run box then starts at 0.
               ri.tl = new TextLayout(layoutText + "_", mapAttr, _fontContext);
               if (map_NI == mapAttr)
               {
                  ri.tl_NI = ri.tl;
               }
               else
               {
                  ri.tl_NI = new TextLayout(layoutText + "_", map_NI, _fontContext);
               }
               ri.txtShape = ri.tl.getLogicalHighlightShape(ri.sLen, ri.sLen + 1);
               ri.txtBounds.setFrame(ri.txtShape.getBounds2D());
               ri.txtBounds.width = ri.txtBounds.x;
               ri.txtBounds.x = 0;
               ri.txtShape = ri.txtBounds;
            } else
            {
               ri.tl = new TextLayout(layoutText, mapAttr, _fontContext);
               if (map_NI == mapAttr)
               {
                  ri.tl_NI = ri.tl;
               }
               else
               {
                  ri.tl_NI = new TextLayout(layoutText, map_NI, _fontContext);
               }
               ri.txtShape = ri.tl.getOutline(null);
               // The logical bounds come from tl_NI, and then they are widened to cover the drawn
               // outline, so glyphs that overhang, such as italics, stay inside the run bounds.
               ri.txtBounds.setFrame(ri.tl_NI.getLogicalHighlightShape(0, ri.s.length()).getBounds2D());
               r2DTmp = ri.txtShape.getBounds2D();
               ri.txtBounds.y = r2DTmp.getY();
               ri.txtBounds.height = r2DTmp.getHeight();
               if (r2DTmp.getX() < ri.txtBounds.x)
               {
                  ri.txtBounds.width += ri.txtBounds.x - r2DTmp.getX();
                  ri.txtBounds.x = r2DTmp.getX();
               }
               if (r2DTmp.getWidth() > ri.txtBounds.width)
               {
                  ri.txtBounds.width = r2DTmp.getWidth();
               }
            }
            li.vRunInfos.add(ri);
            // width
            li.lineBounds.width += ri.txtBounds.width;

            // baseline, ascent, descent
            // on the first line the ascent comes from the rendered bounds,
            // on the following lines from the layout's ascent
            if (bFirst)
            {
               if (dMaxAcent < -ri.txtBounds.y)
                  dMaxAcent = -ri.txtBounds.y;
            } else
            {
               if (dMaxAcent < ri.tl.getAscent())
                  dMaxAcent = ri.tl.getAscent();
            }
            if (dMaxLeading < ri.tl.getLeading())
               dMaxLeading = ri.tl.getLeading();
            if (dMaxDecent < ri.tl.getDescent())
               dMaxDecent = ri.tl.getDescent();

            iLSStart = iLSEnd;
            aci.setIndex(iLSEnd);
         }

         // apply the ascent and descent overrides
         if (!Double.isNaN(_dOverrideAcent))
            dMaxAcent = _dOverrideAcent;
         if (!Double.isNaN(_dOverrideDecent))
            dMaxDecent = _dOverrideDecent;

         // preset the height
         li.lineBounds.height = dMaxAcent + dMaxDecent + dMaxLeading;

         if (!bFirst)
         {
            if (bLastWasHardReturn)
            {
               // if the last was a hard return then look for the blank line height
               if (!Double.isNaN(_dBlankLineHeight))
               {
                  // After a hard return with a blank-line height set, y goes back to the last
                  // baseline and moves down by that height. The ascent of the new line is then
                  // taken off, as in the leading case below.
                  y -= dLastDecent + dLastLeading; // change y to baseline
                  y += _dBlankLineHeight; // add blank line change y to next baseline
                  y -= dMaxAcent; // change y to top bounds
               }

               // if the last wasn't a hard return then look for the leading
            } else if (!Double.isNaN(_dOverrideLeading))
            {
               // For a soft or wrapped line with an override leading, the baseline-to-baseline
               // distance becomes _dOverrideLeading. For example, a last baseline at 12 and
               // leading 14 put this line's top at 26 - ascent.
               y -= dLastDecent + dLastLeading; // change y to baseline
               y += _dOverrideLeading;  // add leading to change y to next baseline
               y -= dMaxAcent; // change y to top bounds
            }
         }

         li.lineBounds.y = y;
         y += dMaxAcent;
         li.y = y;
         y += dMaxDecent + dMaxLeading;

         if (bFirst)
            bFirst = false;

         dLastAcent = dMaxAcent;
         dLastDecent = dMaxDecent;
         dLastLeading = dMaxLeading;

         // calculate each run's position and create an fat area
         // of the accumulated bounds (useful for finding relative point in item)
         aobjs = li.vRunInfos.toArray();
         x = 0;
         r2D = new Rectangle2D.Double();
         for (o = 0; o < aobjs.length; o++)
         {
            ri = (TextRunInfo) aobjs[o];
            ri.txtBounds.y += li.y; // shift down/away from the base line

            if (ri.tl.isLeftToRight())
            {
               // Left-to-right runs are placed one after another from x = 0. Right-to-left runs
               // are placed from the right end of the line width, moving inward.
               ri.x = ri.txtBounds.x += x;
               x = ri.txtBounds.x + ri.txtBounds.width;
            } else
            {
               x += ri.txtBounds.width;
               ri.x = ri.txtBounds.x += li.lineBounds.width - x;
            }

            r2D.setFrame(ri.txtBounds);
            // Zero-size boxes are bumped to 0.1 because an Area made from an empty rectangle adds
            // nothing, and the line would then be lost from the text bounds.
            if (r2D.width <= 0)
               r2D.width = 0.1;
            if (r2D.height <= 0)
               r2D.height = 0.1;
            area.add(new Area(r2D));
         }

         if (li.lineBounds.width > dMaxWidth)
            dMaxWidth = li.lineBounds.width;

         // add this line to the vector
         _vLineInfos.addElement(li);

         iLastIndex = iIndex;
      } // while

      // The text bounds are the union of all run boxes, so leading and trailing space in each line
      // is included only as far as the run boxes reach.
      _txtBnds.setFrame(area.getBounds2D());

      // Highlights and alignment depend on the new line infos and bounds, so they must be computed
      // after the bounds.
      computeHighlights();
      computeAlignmentPos();
   }

   protected float _fMaxWidth = -1;
   public double _dOverrideAcent = Double.NaN;
   public double _dOverrideDecent = Double.NaN;
   public double _dOverrideLeading = Double.NaN;
   public double _dBlankLineHeight = Double.NaN;

   /**
    * @see nlk.util.nodeTextHandlers.DrawHandler#setOverrideBlankLineHeight
    */
   public void setOverrideBlankLineHeight(double dHeight)
   {
      System.out.println("*&*&*&*&*&*&*&>>> Setting Override BlankLineHeight to : " + dHeight);
      _dBlankLineHeight = dHeight;
   }

   /**
    * @see nlk.util.nodeTextHandlers.DrawHandler#setOverrideLeading
    */
   public void setOverrideLeading(double dLeading)
   {
      System.out.println("*&*&*&*&*&*&*&>>> Setting Override Leading to : " + dLeading);
      _dOverrideLeading = dLeading;
   }

   /**
    * compute selection highlights for each line's info
    */
   protected void computeHighlights()
   {
      int offset = (_parent == null) ? 0 : _parent.getIndexOfChild(this);

      // start and end sel pos relative to this item
      int iStart = _iSelStart - offset;
      int iEnd = _iSelEnd - offset;

      Object[] alo = _vLineInfos.toArray();
      Object[] aro = null;
      TextLineInfo li = null;
      TextRunInfo ri = null;
      Rectangle2D.Double liHighlight = null;
      Rectangle2D.Double riHighlight = new Rectangle2D.Double();
      int s = 0, e = 0;
      for (int l = 0; l < alo.length; l++)
      {
         li = (TextLineInfo) alo[l];
         liHighlight = null;

         aro = li.vRunInfos.toArray();
         for (int r = 0; r < aro.length; r++)
         {
            ri = (TextRunInfo) aro[r];

            // A run is highlighted when it touches the selection. Both ends are inclusive, so a
            // caret-only selection still marks the run.
            if (!(_iSelStart < 0 || ri.sIndex > iEnd || ri.sIndex + ri.sLen < iStart))
            {
               s = (iStart > ri.sIndex) ? iStart - ri.sIndex : 0;
               e = (iEnd > ri.sIndex + ri.sLen) ? ri.sLen : iEnd - ri.sIndex;
               // An empty run highlights its placeholder char so the selection stays visible on
               // blank lines.
               if (ri.sLen == 0)
               {
                  s = 0;
                  e = 1;
               }
               riHighlight.setFrame(ri.tl_NI.getLogicalHighlightShape(s, e).getBounds2D());
               riHighlight.x += ri.x;
               riHighlight.y += ri.y;

               if (liHighlight == null)
               {
                  liHighlight = new Rectangle2D.Double();
                  liHighlight.setFrame(riHighlight);
               } else
                  Rectangle2D.union(liHighlight, riHighlight, liHighlight);
            }
         }

         li.txtHighlight = liHighlight;
      }
   }

   /**
    * use the orientation mode to return the actual start
    * point (x) for each line for rendering and mouse movements
    */
   protected void computeAlignmentPos()
   {
      Object[] aobjs = _vLineInfos.toArray();
      TextLineInfo li = null;
      double x = 0;

      for (int o = 0; o < aobjs.length; o++)
      {
         li = (TextLineInfo) aobjs[o];

         // 1 is center, 2 is left and 3 is right. Any other value keeps the x of the previous
         // line, and 0 for the first.
         switch (_iHorAlign)
         {
            case 1: // center
               x = (_txtBnds.width - li.lineBounds.width) / 2.0;
               break;
            case 2: // left
               x = 0;
               break;
            case 3: // right
               x = _txtBnds.width - li.lineBounds.width;
               break;
         } // switch

         li.x = x;
      }
   }

   protected static boolean _bDrawAsShape = true;

   public static final String sSpecialCharsLucidaSans = "\u00B1\u2213\u00D7\u00F7\u2217\u22C5\u2218\u2219\u2297\u2295\u2190\u2194\u2192\u2191\u2195\u2193"
      + "\u21D0\u21D4\u21D2\u21D1\u21D5\u21D3\u21A6\u21B2\u2329";

   public static final String sSpecialCharsSerif = "\u2264\u2265\u227A\u227B\u22B2\u22B3\u2260\u2261\u2248\u2245\u221D\u2202\u2207\u221E\u2111\u211C\u2135\u2220\u22A5\u221F\u2113\u2118" +
      "\u00B0\u210F\u222B\u22C4\u220F\u2210\u2211\u2234\u2235\u220D\u2203\u2200\u00AC\u2227\u2228" +
      "\u2208\u2209\u222A\u2229\u22C3\u22C2\u2282\u2283\u2286\u2287\u2284\u2205\u03B1\u03B2\u03C7\u03B4\u03B5" +
      "\u03D5\u03C6\u03B3\u03B7\u03B9\u03BA\u03BB\u03BC\u03BD\u03BF\u03C0\u03D6\u03B8\u03D1\u03C1" +
      "\u03C3\u03C2\u03C4\u03C5\u03C9\u03BE\u03C8\u03B6\u0391\u0392\u03A7\u0394\u0395\u03A6\u0393\u0397" +
      "\u0399\u039A\u039B\u039C\u039D\u039F\u03A0\u0398\u03A1\u03A3\u03A4\u03A5\u03A9\u039E\u03A8\u0396" +
      "\u222C\u222D\u222E\u222F\u2230";

   /**
    * set to True if you want to draw the text as a shape
    * (default is True)
    */
   public static void setDrawAsShape(boolean drawShape)
   {
      _bDrawAsShape = drawShape;
   }

   // Helper classes //

   public class TextLineInfo
   {
      public double x, y;
      public boolean bIsWordWrapped = false;

      public Vector vRunInfos = new Vector(1);
      public Rectangle2D.Double lineBounds = new Rectangle2D.Double();
      public Rectangle2D.Double txtHighlight = null;
      public Vector vCursors = new Vector(2);
      public Vector vCursorsExtra = new Vector(2);

   }

   public class TextRunInfo
   {
      public double x = 0;
      public double y = 0;
      public String s;
      public int sIndex;
      public int sLen;
      public boolean bEmpty;
      public TextLayout tl;
      /**
       * tl_NI serves caret, highlight and hit testing. It is the same object as tl unless a
       * posture was removed.
       */
      public TextLayout tl_NI; // layout built from the attributes without the posture workaround removal
      public ExtColor txtColor = null;
      public Shape txtShape = null;
      public Rectangle2D.Double txtBounds = new Rectangle2D.Double();
   }

   // special characters, the font family used to draw them and an optional weight
   public static final Object[][] SpecialChars =
      {
         // operators and arrows drawn with SansSerif
         {sSpecialCharsLucidaSans, "SansSerif", TextAttribute.WEIGHT_REGULAR},
         // remaining math symbols and Greek letters drawn with Serif
         {sSpecialCharsSerif, "Serif", null},
      };

   public static boolean isSymbolicFont(String fontName)
   {
      if (fontName == null)
         return false;
      String name = fontName.trim().toLowerCase();
      return name.equals("symbol")
         || name.startsWith("wingdings")
         || name.equals("webdings");
   }
   
   /**
    * This maps every char from space to 0xFF into the private use area at 0xF000 | c. The original
    * string is returned when nothing changes.
    */
   public static String toSymbolicPUA(String text)
   {
      if (text == null)
         return null;
      char[] chars = text.toCharArray();
      boolean modified = false;
      for (int i = 0; i < chars.length; i++)
      {
         char c = chars[i];
         if (c >= ' ' && c <= 0xff)
         {
            chars[i] = (char) (0xf000 | c);
            modified = true;
         }
      }
      return modified ? new String(chars) : text;
   }    

}
