/*
 * Holds one record as named sections, where each section is a plain string, a list of strings or a
 * name-to-value attribute table, and converts the record to and from a one-line text form. In that
 * form each section is written as name||content||, list items are joined with '|', and attributes
 * are written as name=value joined with '|'. buildRecordFromString parses the form and
 * processSection picks each section's kind from the separators it finds, while writeSection
 * produces the form again. equals compares records section by section by content, and PropsTable
 * relies on this to reject duplicate records.
 */
package nlk.cmapSrvLoc.util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class PropsTableRecord 
{
  /**
   * Type tags kept in each SectionContent. They are only compared with ==, so the values just need
   * to differ.
   */
  private static final int SECT_TYPE_PLAIN = 1;
  private static final int SECT_TYPE_ATTR_LIST = 2;
  private static final int SECT_TYPE_LIST = 4;
  
  public static final String SECT_SEP = "||";
  public static final String VALUE_SEP = "|";
  public static final String ATTR_SEP = "=";
  public static final String INVALID_CHARS = "|=";
  
  /**
   * Maps each section name to its SectionContent. Because this is a Hashtable, names cannot be
   * null and the enumeration order of the sections is not fixed.
   */
  private Hashtable _sections = new Hashtable(7);
  
  public PropsTableRecord()
  {
    super();
  }
  
  public PropsTableRecord(String record)
  {
    this();
    buildRecordFromString(record);
  }
  
  /**
   * Adds a section to the record
   * @param sectionName section name
   * @param content content of the section
   * 
   * Do NOT include the following characters in the name or value 
   * of a section: <code>"|="</code>
   */
  public void addSection(String sectionName, String content)
  {
    SectionContent sc = new SectionContent(sectionName, 
                                           content, 
                                           SECT_TYPE_PLAIN);
    // Reusing a name replaces the earlier section, whatever its kind.
    _sections.put(sectionName, sc);
  }
  
  /**
   * Returns the section content
   * 
   * @return the requested section content, <code>null</code>
   * if the section doesn't exist
   */ 
  public Object getSectionContent(String sectionName)
  {
    SectionContent sc = (SectionContent) _sections.get(sectionName);
    Object aux = null;
    if (sc!=null)
    {
      // The stored object itself is returned, which is a String, Vector or Hashtable depending on
      // the section kind. Changing a returned list or table therefore changes this record.
      aux = sc.getContent();
    }
    return aux;
  }
  
  public Enumeration getSectionNames()
  {
     return _sections.keys();
  }
  
  public void addListSection(String sectionName, Vector list)
  {
    SectionContent sc = new SectionContent(sectionName, 
                                           list, 
                                           SECT_TYPE_LIST);
    _sections.put(sectionName, sc);
  }
  
  public Vector getList(String sectName)
  {
    Vector vAux = null;
    SectionContent sc = (SectionContent) _sections.get(sectName);
    
    if (sc!=null)
    {
      // A section of another kind under this name yields null, the same as a missing section.
      if (sc.getType()==SECT_TYPE_LIST)
      {
        vAux = (Vector) sc.getContent();
      }
    }
    return vAux;
  }
  
  public void addAttributeListSection(String sectionName, 
                                      Hashtable attrList)
  {
    SectionContent sc = new SectionContent(sectionName, 
                                           attrList, 
                                           SECT_TYPE_ATTR_LIST);
    _sections.put(sectionName, sc);
  }
  
  public Hashtable getAttributeList(String sectName)
  {
    Hashtable ht = null;
    SectionContent sc = (SectionContent) _sections.get(sectName);
    
    if (sc!=null)
    {
      if (sc.getType()==SECT_TYPE_ATTR_LIST)
      {
        ht = (Hashtable) sc.getContent();
      }
    }
    return ht;
  }
  
  public String getRecordString()
  {
    return generateRecordString();
  }
  
  public String toString()
  {
    return getRecordString();
  }
  
  public boolean sectionMatches(String sectName, String value)
  {
    return sectionMatches(sectName, value, false);
  }
  
  public boolean sectionMatches(String sectName, 
                                String value, 
                                boolean ignoreCase)
  {
    // A missing section gives null, which fails the instanceof test and so returns false.
    Object objAux = getSectionContent(sectName);
    if (!(objAux instanceof String))
    {
      return false;
    }
    String sAux = (String) objAux;
    return ignoreCase ? 
         sAux.equalsIgnoreCase(value) : sAux.equals(value);
  }

  /**
   * Returns whether the record contains the sectionName
   */ 
  public boolean containsSection(String sectName)
  {
    return _sections.containsKey(sectName);
  }
  
  public boolean equals(Object obj)
  {
    if (!(obj instanceof PropsTableRecord))
    {
      // obj is not a PropsTableRecord here, so Object.equals compares identity and the result is
      // false.
      return super.equals(obj);
    }
    if (obj == this)
    {
      return true;
    }
    
    PropsTableRecord ptrAux = (PropsTableRecord) obj;

    // Once the counts are equal, checking that every name of this record has matching content in
    // the other record is enough to show both records have the same set of names.
    if (this.getNumSections()!=ptrAux.getNumSections())
    {
      return false;
    }
    
    boolean areEqual = true;
    Enumeration thisSections = this.getSectionNames();
    while ((thisSections.hasMoreElements() && areEqual))
    {
      String strAux = (String) thisSections.nextElement();
      Object otherSectContent = ptrAux.getSectionContent(strAux);
      Object thisSectContent = this.getSectionContent(strAux);
      // If the other record lacks the section, otherSectContent is null and getClass throws; the
      // catch turns that into false.
      try {
        Class c1 = otherSectContent.getClass();
        Class c2 = thisSectContent.getClass();
        areEqual = c1.equals(c2);
        if (areEqual)
        {
          areEqual = compareSectionContents(thisSectContent, 
                                             otherSectContent);
        }
      }
      catch (Exception ex)
      {
        areEqual = false;
      }
    }
    return areEqual;
  }

  private boolean compareSectionContents(Object sc1, Object sc2)
  {
    // Attribute tables match when their sizes agree and each value of the first table is found
    // among the values of the second; the keys are not looked at.
    if (sc1 instanceof Hashtable)
    {
      Hashtable ht1 = (Hashtable) sc1;
      Hashtable ht2 = (Hashtable) sc2;
      
      if (ht1.size()==ht2.size())
      {
        Enumeration en = ht1.elements();
        boolean goAhead = true;
        while ((en.hasMoreElements() && goAhead))
        {
          goAhead = ht2.contains(en.nextElement());
        }
        return goAhead;
      }
      else
      {
        return false;
      }
    }
    else if (sc1 instanceof java.util.Vector)
    {
      // work on a copy so the record's own list is left untouched
      Vector v1 = new Vector((Vector) sc1);
      Vector v2 = (Vector) sc2;
      // removeAll strips from the copy every element found in v2, so an empty remainder means each
      // element of v1 occurs in v2. Order and repeat counts are not compared, e.g. [a, a] matches
      // [a, b].
      v1.removeAll(v2);
      return v1.isEmpty();
    }
    else if (sc1 instanceof String)
    {
      String s1 = (String) sc1;
      String s2 = (String) sc2;
      return s1.equals(s2);
    }
    return sc1.equals(sc2);
  }
  
  private String generateRecordString()
  {
    StringBuffer sb = new StringBuffer();
    // Sections come out in Hashtable order, which need not be the order in which they were added
    // or parsed.
    Enumeration en = _sections.elements();
    while (en.hasMoreElements())
    {
      SectionContent sc = (SectionContent) en.nextElement();
      writeSection(sc, sb);
    }
    return sb.toString();
  }
  
  /**
   * Writes name||content||. For example, a list [a, b] under the name L gives L||a|b||, and a
   * plain section P holding x gives P||x||.
   */
  private void writeSection(SectionContent sc, StringBuffer sb)
  {
    sb.append(sc.getSectionName());
    sb.append(SECT_SEP);
    if (sc.getType()==SECT_TYPE_PLAIN)
    {
      sb.append((String)sc.getContent());
    }
    else if (sc.getType()==SECT_TYPE_LIST)
    {
      Vector vAux = (Vector) sc.getContent();
      for (int i=0; i<vAux.size(); i++)
      {
        String strAux = (String) vAux.get(i);
        if (i!=0)
        {
          sb.append(VALUE_SEP);
        }
        sb.append(strAux);
      }
    }
    else if (sc.getType()==SECT_TYPE_ATTR_LIST)
    {
      Hashtable attrs = (Hashtable) sc.getContent();
      Enumeration en = attrs.keys();
      // Attributes are written as key=value pairs in Hashtable key order, with '|' placed only
      // between pairs.
      while (en.hasMoreElements())
      {
        String attrName = (String) en.nextElement();
        String attrValue = (String) attrs.get(attrName);
        sb.append(attrName);
        sb.append(ATTR_SEP);
        sb.append(attrValue);
        
        if (en.hasMoreElements())
        {
          sb.append(VALUE_SEP);
        }
      }
    }
    sb.append(SECT_SEP);
  }
  
  private void buildRecordFromString(String record)
  {
    if(_sections!=null)
    {
      _sections.clear();
    }
    else
    {
      _sections = new Hashtable();
    }
    
    // Sections are split on "||" as a unit, so a list value "a|b" stays whole and an empty
    // content between two separators is kept.
    int pos = 0;
    // Each pass reads one name and then one content. Trace for "A||b||": the name ends at 1, pos
    // moves to 3, the content ends at 4 giving "b", then pos becomes 6 and the loop stops.
    while (pos < record.length())
    {
      int end = record.indexOf(SECT_SEP, pos);
      if (end < 0)
      {
        end = record.length();
      }
      String sectName = record.substring(pos, end);
      // Math.min keeps pos inside the string when the name runs to the end. For "A", pos stays 1,
      // so the next substring gives empty content instead of throwing.
      pos = Math.min(end + SECT_SEP.length(), record.length());
      // A name without a following content gets empty content.
      end = record.indexOf(SECT_SEP, pos);
      if (end < 0)
      {
        end = record.length();
      }
      String sectContent = record.substring(pos, end);
      pos = end + SECT_SEP.length();
      // processSection returns null for empty content, so such a section is left out of the
      // record.
      SectionContent sc = processSection(sectName, sectContent);
      if (sc!=null)
      {
        _sections.put(sectName, sc);
      }
    }
  }
  
  
  
  private SectionContent processSection(String sectName, String sectContent)
  {
    if ((sectContent==null) || (sectContent.equals("")))
    {
      return null;
    }
    
    SectionContent sc = null;
    // The kind is chosen by separators. "a|b" becomes the list [a, b], "k=v|m=n" becomes an
    // attribute table, and anything without '|' stays plain. A single attribute "k=v" or a
    // one-item list therefore reads back as a plain string.
    boolean isList = (sectContent.indexOf(VALUE_SEP)>=0);
    boolean isAttrList = isList && (sectContent.indexOf(ATTR_SEP)>=0);
    
    if (isAttrList)
    {
      Hashtable attrs = new Hashtable();
      // Each '|'-separated token is read as a key and a value taken from the first two
      // '='-separated parts of that token.
      StringTokenizer st = new StringTokenizer(sectContent, VALUE_SEP);
      while (st.hasMoreTokens())
      {
        String aux = st.nextToken();
        String[] splitted = aux.split("=");
        attrs.put(splitted[0], splitted[1]);
      }
      sc = new SectionContent(sectName, attrs, SECT_TYPE_ATTR_LIST);
    }
    else if (isList)
    {
      Vector elems = new Vector(10);
      // StringTokenizer drops empty tokens, so a leading or trailing '|' adds no empty item.
      StringTokenizer st = new StringTokenizer(sectContent, VALUE_SEP);
      while (st.hasMoreTokens())
      {
        elems.add(st.nextToken());
      }
      sc = new SectionContent(sectName, elems, SECT_TYPE_LIST);
    }
    else
    {
      sc = new SectionContent(sectName, sectContent, SECT_TYPE_PLAIN);
    }
    
    return sc;
  }
  
  private int getNumSections()
  {
    return (_sections!=null) ? (_sections.size()) : 0;
  }
  
  /**
   * Pairs a section's name with its content and kind tag; writeSection reads the name back from
   * here.
   */
  private class SectionContent
  {
    private String _sectName;
    private Object _content;
    private int _type;
    
    SectionContent(String sectName, Object sectionContent, int sectType)
    {
      super();
      _sectName = sectName;
      _content = sectionContent;
      _type = sectType;
    }
    String getSectionName()
    {
      return _sectName;
    }
    
    Object getContent()
    {
      return _content;
    }
    
    int getType()
    {
      return _type;
    }
  }
}
