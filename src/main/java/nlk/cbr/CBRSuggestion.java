/*
 * Holds one retrieval result: a label, server, project and resource ids, a relevance score, a MIME
 * type, an item kind and a local flag, plus keywords added after construction. The constructor
 * derives a coarser category from the kind and the MIME type, and both equals and getKey combine
 * the label with the resource id.
 */
package nlk.cbr;

import java.util.Enumeration;
import java.util.Vector;

import nlk.base.MIMEType;
import nlk.base.ObjectId;

public class CBRSuggestion
{
  // Types of suggested items: resources or propositions.

  public static final int RESOURCE_TYPE = 0;
  /**
   * These item-kind codes share the values 0 and 1 with PROPOSITION and CMAP below, so results of
   * getSuggestionType and getCategoryType must not be compared with each other's constants.
   */
  public static final int PROPOSITION_TYPE = 1;

  // The following constants define types of MIME-like document categories.

  public static final int PROPOSITION = 0;
  public static final int CMAP = 1;
  public static final int URL = 2;
  public static final int TEXT = 3;
  public static final int IMAGE = 4;
  public static final int VIDEO = 5;
  public static final int AUDIO = 6;
		
  protected Vector _targetKeywords;
  protected String _suggestionLabel;
  protected ObjectId _serverId;
  protected ObjectId _projectId;
  protected ObjectId _resourceId;
  protected float _relevance;
  protected MIMEType _MIMEType;
  protected int _type;
  protected int _categoryType;
  protected boolean _local;
  
  public CBRSuggestion(String suggestionLabel,
		       ObjectId serverId, 
                       ObjectId projectId,
                       ObjectId resourceId,
                       float relevance,
                       MIMEType mimeType,
                       int type,
                       boolean local)
  {
    _targetKeywords = new Vector(10);
    _suggestionLabel = suggestionLabel;
    _serverId = serverId;
    _projectId = projectId;
    _resourceId = resourceId;
    _relevance = relevance;
    _MIMEType = mimeType;
    _type = type;
    _local = local;
		
    // Propositions are classified before the MIME type is read, so for them mimeType is never
    // dereferenced here. Other kinds match by prefix of the major type; a type matching no branch
    // leaves _categoryType at its default 0, the value of PROPOSITION.
    if (type == PROPOSITION_TYPE)
    {
      _categoryType = PROPOSITION;
    }
    else if (mimeType.getMajorType().startsWith("x-cmap"))
    {
      _categoryType = CMAP;
    }
    else if (mimeType.getMajorType().startsWith("text"))
    {
      // Only a plain-text minor type counts as TEXT; any other text subtype, such as html, is
      // classed as URL.
      if (mimeType.getMinorType().startsWith("plain"))
        _categoryType = TEXT;
      else
        _categoryType = URL;
    }
    else if (mimeType.getMajorType().startsWith("image"))
    {
      _categoryType = IMAGE;
    }
    else if (mimeType.getMajorType().startsWith("video"))
    {
      _categoryType = VIDEO;
    }
    else if (mimeType.getMajorType().startsWith("audio"))
    {
      _categoryType = AUDIO;
    }
  }
	
  public void addTargetKeyword (String keyword)
  {
    _targetKeywords.addElement(keyword);
  }
	
  public Enumeration getTargetKeywords ()
  {
    return _targetKeywords.elements();
  }
	
  public String getLabel ()
  {
    return _suggestionLabel;
  }
	
  public ObjectId getServerId ()
  {
    return _serverId;
  }
	
  public ObjectId getProjectId ()
  {
    return _projectId;
  }
	
  public ObjectId getResourceId ()
  {
    return _resourceId;
  }
	
  public float getRelevance ()
  {
    return _relevance;
  }
	
  public void setRelevance (float newRelevance)
  {
    _relevance = newRelevance;
  }
	
  public int getSuggestionType()
  {
    return _type;
  }
	
  public int getCategoryType ()
  {
    return _categoryType;
  }
	
  public MIMEType getMIMEType ()
  {
    return _MIMEType;
  }
	
  public boolean isLocal ()
  {
    return _local;
  }
	
  public boolean isRemote ()
  {
    return !_local;
  }
	
  public String getKey ()
  {
    // String concatenation turns a null resource id into the text null rather than throwing.
    return _suggestionLabel + ":" + _resourceId;
  }
	
  @Override
  public boolean equals (Object suggestion)
  {
    // Equality looks only at resource id, label and item kind; relevance, server, project, MIME
    // type and locality are ignored.
    if (!(suggestion instanceof CBRSuggestion))
      return false;
    else
    return  	_resourceId.equals (((CBRSuggestion)suggestion)._resourceId)
      &&  _suggestionLabel.equals (((CBRSuggestion)suggestion)._suggestionLabel)
      &&  _type == ((CBRSuggestion)suggestion)._type;
  }
	
}
