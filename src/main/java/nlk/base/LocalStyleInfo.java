/*
 * Holds one text attribute applied to a range of characters: start and end indices, a
 * java.awt.font.TextAttribute and its value. Converts to and from a pipe-separated form
 * "start|end|NAME|value". The string constructor parses that form and toString writes it. equals
 * compares string forms, so a LocalStyleInfo is also equal to a String holding the same text.
 */
package nlk.base;

import java.awt.font.TextAttribute;
import java.io.Serializable;
import java.text.AttributedCharacterIterator;
import java.util.StringTokenizer;

/**
 * LocalStyleInfo is a class used to define "styled" ranges within a "styled
 * string", implemented as a Vector of LocalStyleInfos.  LocalStyleInfos may
 * be constructed from their String representations. LocalStyleInfos are
 * used for storing local text style information.
 *
 */
public class LocalStyleInfo implements Serializable
  {
  /**
   * Both indices are APPLY_TO_WHOLE_RANGE after the no-argument constructor, and 0 and -1 after a
   * string that fails to parse.
   */
  public int _startIndex;
  public int _endIndex;
  public AttributedCharacterIterator.Attribute _attrib;
  public Object _value;

  /**
   * Placed in both indices by the no-argument constructor; it is negative, so it cannot match a
   * real character index.
   */
  public static final int APPLY_TO_WHOLE_RANGE = -99;

  /**
   * Construct an empty LocalStyleInfo
   */
  public LocalStyleInfo()
    {
    _startIndex = APPLY_TO_WHOLE_RANGE;
    _endIndex = APPLY_TO_WHOLE_RANGE;
    _attrib = null;
    _value = null;
    }
  
  /**
   * Constructor from a String
   *
   * @param initArgs String
   */
  public LocalStyleInfo(String initArgs)
    {
    // Tokens are split on "|" and empty fields are skipped, so "3|7|SIZE|14.0" gives start 3, end
    // 7, attribute SIZE and value Float 14.0.
    StringTokenizer stok = new StringTokenizer(initArgs, "|");
    try 
      {
      _startIndex = Integer.parseInt(stok.nextToken());
      _endIndex = Integer.parseInt(stok.nextToken());
      String token = stok.nextToken();
      // A name that matches no branch leaves _attrib and _value null, while the indices keep their
      // parsed values.
      if (token.startsWith("FAMILY"))
        {
        _attrib = TextAttribute.FAMILY;
        _value = stok.nextToken();
        }
      else if (token.startsWith("SIZE"))
        {
        _attrib = TextAttribute.SIZE;
        // FAMILY keeps its value as a String; SIZE, WEIGHT and POSTURE become Float; UNDERLINE and
        // SUPERSCRIPT become Integer; the two colors become ExtColor built from the token.
        _value = Float.valueOf(stok.nextToken());
        }
      else if (token.startsWith("WEIGHT"))
        {
        _attrib = TextAttribute.WEIGHT;
        _value = Float.valueOf(stok.nextToken());
        }
      else if (token.startsWith("POSTURE"))
        {
        _attrib = TextAttribute.POSTURE;
        _value = Float.valueOf(stok.nextToken());
        }
      else if (token.startsWith("UNDERLINE"))
        {
        _attrib = TextAttribute.UNDERLINE;
        _value = Integer.valueOf(stok.nextToken());
        }
      else if (token.startsWith("FOREGROUND"))
        {
        _attrib = TextAttribute.FOREGROUND;
        _value = new ExtColor(stok.nextToken());
        }
      else if (token.startsWith("BACKGROUND"))
        {
        _attrib = TextAttribute.BACKGROUND;
        _value = new ExtColor(stok.nextToken());
        }
      else if (token.startsWith("SUPERSCRIPT"))
        {
        _attrib = TextAttribute.SUPERSCRIPT;
        _value = Integer.valueOf(stok.nextToken());
        }
      } 
    catch (Exception xcp) 
      {
      // Any failure, such as a missing token or a non-numeric index, is printed, and the object is
      // reset to start 0, end -1 with no attribute or value, so the constructor does not throw for
      // a malformed string.
      xcp.printStackTrace();
      _startIndex = 0;
      _endIndex = -1;
      _attrib = null;
      _value = null;
      }
    }
  
  /**
   * Construct a LocalStyleInfo based on the values of a given one
   *
   * @param lsi   given LocalStyleInfo
   */
  public LocalStyleInfo(LocalStyleInfo lsi)
    {
    // Copies field by field, so _value is the same object as in lsi and is not duplicated.
    _startIndex = lsi._startIndex;
    _endIndex = lsi._endIndex;
    _attrib = lsi._attrib;
    _value = lsi._value;
    }
  
  /**
   * Return a String rep of this LocalStyleInfo
   */
  public String toString()
    {
    StringBuffer output = new StringBuffer();
    output.append(_startIndex);
    output.append("|");
    output.append(_endIndex);
    output.append("|");
    // Attributes are compared by identity with the TextAttribute constants; an attribute outside
    // this list adds no name segment.
    if( _attrib == TextAttribute.FAMILY )
      output.append("FAMILY|");
    else if( _attrib == TextAttribute.SIZE )
      output.append("SIZE|");
    else if( _attrib == TextAttribute.WEIGHT )
      output.append("WEIGHT|");
    else if( _attrib == TextAttribute.POSTURE )
      output.append("POSTURE|");
    else if( _attrib == TextAttribute.UNDERLINE )
      output.append("UNDERLINE|");
    else if( _attrib == TextAttribute.FOREGROUND )
      output.append("FOREGROUND|");
    else if( _attrib == TextAttribute.BACKGROUND )
      output.append("BACKGROUND|");
    else if( _attrib == TextAttribute.SUPERSCRIPT )
      output.append("SUPERSCRIPT|");
    // A null value appends "null", so an object from the no-argument constructor prints
    // "-99|-99|null".
    output.append(_value);
    return output.toString();
    }
  
  public boolean equals(Object obj)
    {
    // A String argument is compared with this object's string form, so "3|7|SIZE|14.0" equals the
    // object parsed from that same text.
    if (!(obj instanceof LocalStyleInfo) && !(obj instanceof String))
      return false;
    return toString().equals(obj.toString());
    }
  }
