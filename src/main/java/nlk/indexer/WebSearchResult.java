/*
 * A search result that also carries a URL, from which it derives a server name and reports its
 * location.
 */
package nlk.indexer;

import javax.swing.ImageIcon;

import nlk.base.MIMEType;

public class WebSearchResult extends SearchResult {
	private static final long serialVersionUID = 1313822685066975582L;
   
	String _url;

    public WebSearchResult(String name, String url, String desc, MIMEType type,Float score, ImageIcon thumb) {
    	super(name,desc,type,score,thumb);
        _url = url;
    }
  
    public String getUrl() { 
    	return _url; 
    }
    
    public void setUrl(String v) { 
    	_url = v; 
    }
    
    //Returns name of server
    public String getServer()
    {
    	String url = getUrl();
    	if(url.startsWith("http://")) url = url.substring(7);
    	int slashPlace = url.indexOf("/");
    	if(slashPlace > 0) url = url.substring(0,slashPlace);
    	else {
    		slashPlace = url.indexOf("\\");
    		if(slashPlace > 0) url = url.substring(0,slashPlace);
    	}
    	return(url);
    }
    
    public String getLocation()
    {
    	return getUrl();
    }
}
