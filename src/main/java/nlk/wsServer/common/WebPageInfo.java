package nlk.wsServer.common;

import nlk.wsServer.common.parsers.SwingPageDescriptor;

/**
 *
 *  Project:			NLK-WebSearch
 *  Application:		nlk.wsServer.common
 *
 *  Description:		Holds information about a web page.
 */
public class WebPageInfo implements java.io.Serializable
{
  protected java.net.URL _URL;
  protected float _rank;
  protected String _sTitle;
  protected String _sSummary;

  protected String _rawText;
  protected java.util.Date _retrievalDate;
  protected SwingPageDescriptor _pageDescriptor;

  //----------------------

  public WebPageInfo(){
    reset();
    _retrievalDate= new java.util.Date();    
  }

  //-----------------

  public void setURL(java.net.URL url)
  { _URL = url; }

  public java.net.URL getURL()
  { return _URL; }

  //-----------------

  public void setTitle(String stitle)
  { _sTitle = stitle; }

  public String getTitle()
  { return _sTitle; }

  //-----------------

  public void setSummary(String summary)
  { _sSummary = summary; }

  public String getSummary()
  { return _sSummary; }

  //-----------------

  /**
   * - Sets the page raw text (i.e. no tags)
   */
  public void setRawText(String sRawText)
  { _rawText = sRawText; }

  public String getRawText()
  { return _rawText; }

  //-----------------

  public void setRank(float rank)
  { _rank = rank; }

  public float getRank()
  { return _rank; }

  //-----------------

  public void setRetrievalDate(java.util.Date date){
    _retrievalDate= date;
  }

  public java.util.Date getRetrievalDate(){
    return _retrievalDate;
  }
  //-----------------

  /**
   * copies all internal fields from the object wpi, and over writes the
   * fields with the same name within this object.
   * Summary and title are only copied when they are not null or empty.
   */
  public void copy(WebPageInfo wpi){
    // The descriptor goes through its setter so _isParsed follows whether wpi had one.
    setPageDescriptor(wpi.getPageDescriptor());
    setRank(wpi.getRank());
    setRawText(wpi.getRawText());
    setURL(wpi.getURL());
    setRetrievalDate(wpi.getRetrievalDate());

    //check for empty strings and nulls.
    String aux= wpi.getSummary();
    // A blank or null summary or title in wpi keeps this object's current value rather than
    // clearing it.
    if ( ! testEmpty(aux) )
      setSummary(aux);

    aux= wpi.getTitle();
    if ( ! testEmpty(aux) )
      setTitle(aux);
  }

  //--

  private boolean testEmpty(String s){
    if (s==null)
      return true;

    // Whitespace-only strings count as empty.
    return s.trim().equals("");
  }

  //-------------
  //-------------

  public void setPageDescriptor(SwingPageDescriptor spd){
    // _isParsed is derived only here, so assigning _pageDescriptor elsewhere directly would leave
    // it stale.
    _isParsed= (spd != null);
    _pageDescriptor= spd;
  }

  public SwingPageDescriptor getPageDescriptor(){
    return _pageDescriptor;
  }

  //..........

  /**
  * Will set the pageDescriptor and the rawText to null.
  */
  public void removePageDescriptor(){
    setPageDescriptor(null);
    setRawText(null);
  }

  public boolean isParsed(){
    return _isParsed;
  }

  //-------------

  private void reset(){
    _URL = null;
    _rank = 0;
    _sTitle = "";
    _sSummary = "";
    _pageDescriptor= null;
  }

  //-------------
  //-------------

  protected boolean _isParsed= false;

}
