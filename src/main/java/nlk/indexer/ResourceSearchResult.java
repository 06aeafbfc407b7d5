package nlk.indexer;

import java.util.Vector;

import javax.swing.ImageIcon;

import nlk.base.MIMEType;
import nlk.exception.InvalidParameterXcp;
import nlk.util.IconMapper;

/**
 * This class represents one particular search result instance. This instance is
 * data container which keeps information about particular result. Search module
 * creates instance of this class and pass it to ResultTable to present the
 * results.
 *  
 */
public class ResourceSearchResult extends nlk.indexer.SearchResult {

    public static final String[] FIELDS = { "folderPath",
            "conceptResource",
            "server",
            "url",
            "shorturl",
            "in",
            "out",
            "rid",
            "sid",
            "parents",
            "targetMimeType",
            "otherinfo",
            "targetotherinfo",
            "author",
            "creator"
    };

    String _sid;
    String _pid;
    String _rid;
    public String _indexData;

    /**
     * Constructor
     * 
     * @param name
     *            Name of the result
     * @param desc
     *            Description of the result
     * @param type
     *            Type of the result
     * @param sid
     *            Server id of the result
     * @param pid
     *            Place id of the result
     * @param rid
     *            Resource id of the result
     * @param score
     *            Relevance score of the result
     * @param icon
     *            Icon of the result
     * @param idata
     *            Index data of the result
     */
    public ResourceSearchResult(String name, String desc,
            MIMEType type, String sid, String pid, String rid, Float score,
            ImageIcon icon, String idata) {
      // A null fieldsToKeep keeps the full index data string.
      this(name, desc, type, sid, pid, rid, score, icon, idata, null);
    }

    /**
     * Constructor
     * 
     * @param name
     *            Name of the result
     * @param desc
     *            Description of the result
     * @param type
     *            Type of the result
     * @param sid
     *            Server id of the result
     * @param pid
     *            Place id of the result
     * @param rid
     *            Resource id of the result
     * @param score
     *            Relevance score of the result
     * @param icon
     *            Icon of the result
     * @param idata
     *            Index data of the result
     * @param fieldsToKeep
     *            Fields to keep in the index data string
     *            if null, saves everything
     */
    public ResourceSearchResult(String name, String desc,
            MIMEType type, String sid, String pid, String rid, Float score,
            ImageIcon icon, String idata, String[] fieldsToKeep) {
        super(name, desc, type, score, icon);
        // Turn every 'a' in the server id back into ':'.
        _sid = sid.replace('a', ':');
        _pid = pid;
        _rid = rid;
        if (fieldsToKeep == null) {
        	_indexData = idata;
        } else {
        	// The field is assigned twice. configureIndexData first sets it to the raw idata,
        	// which getFullIndexData reads, and this assignment then replaces it with the filtered
        	// result.
        	_indexData = configureIndexData(idata, fieldsToKeep);
        }
    }

    /** Takes the index data String and removes any unnecessary fields
     * @param idata
     * @param fieldsToKeep
     * @return
     */
    public String configureIndexData(String idata, String[] fieldsToKeep) {
        // getFullIndexData reads _indexData, so it must hold the raw data before the loop runs.
        this._indexData = idata;
        String   result = "";

        for (int i=0;i<fieldsToKeep.length;++i){
            // Fields appear in fieldsToKeep order, each whole element with its own leading space.
            // For example, "<url:x><rid:5>" kept with {"rid","url"} gives "  <rid:5>  <url:x>". A
            // field that is absent adds a single space.
            result += " " + this.getFullIndexData(fieldsToKeep[i]);
        }
        return result;

    }

    /**
     * @return Returns the server id
     */
    public String getSid() {
        return _sid;
    }

    /**
     * @param sid
     *            The sid to set.
     */
    public void setSid(String sid) {
        _sid = sid;
    }

    /**
     * @return Returns the place id
     */
    public String getPid() {
        return _pid;
    }

    /**
     * @param pid
     *            The pid to set.
     */
    public void setPid(String pid) {
        _pid = pid;
    }

    /**
     * @return Returns the resource id
     */
    public String getRid() {
        return _rid;
    }

    /**
     * @param rid
     *            The rid to set.
     */
    public void setRid(String rid) {
        _rid = rid;
    }

    /**
     * Sets the index data string.
     * 
     * @param field
     */
    public void setIndexedData(String field) {
        _indexData = field;
    }

    /**
     * Returns the index data
     * 
     * @param field
     *            This is field corresponding to the field index data for ex.
     *            <field1> this string will be "field1"
     * @return Matched Index data or the empty string if no such exist in this result
     */
    public String getIndexedData(String field) {
        return getIndexedData(field, null);
    }

    /**
     * Returns the index data
     * 
     * @param field
     *            This is field corresponding to the field index data for ex.
     *            <field1> this string will be "field1"
     * @param defaultValue
     *            the default value if the field is null
     * @return Matched Index data or defaultValue if no such exist in this result
     */
    public String getIndexedData(String field, String defaultValue) {
        // Index data must be non-null here. Every "<field:value>" occurrence is collected, each
        // with a leading space. The leading '<' and trailing ':' stop "rid" from matching
        // "<origrid:". For example, "<a:x><a:y/>" with field "a" gives " x y".
        String s = new String(this._indexData);
        String searchField = "<" + field + ":";
        boolean done = false;
        StringBuffer result = new StringBuffer("");
        int sloc;

        while (!done) {
            sloc = s.indexOf(searchField);
            if (sloc < 0 ||  sloc + searchField.length() > s.length()) {
                done = true;
                continue;
            }
            String ss = s.substring(sloc + searchField.length());
            sloc = ss.indexOf(">");
            if (sloc < 0) {
                done = true;
                continue;
            }
            if (sloc > 0){
                // A trailing '/' before '>' is left out of the value.
                if (ss.substring(sloc-1, sloc).equals("/")) { // empty element
                    --sloc;
                }
                result = result.append(" ").append(ss.substring(0, sloc));
            }
            // Scanning stops once the '>' is the last character.
            if (ss.length() > sloc + 1) {
                s = ss.substring(sloc+1);
            } else {
                done = true;
            }

        }
        // The default is returned only when nothing at all was collected. A field present with an
        // empty value yields "" or " " instead.
        if (result.toString().equals("") && defaultValue != null) {
          return defaultValue;
        }
        return result.toString();
    }

    /**
    * Returns the full index data
    * 
    * @param field
    *            This is field corresponding to the field index data for ex.
    *            <field1> this string will be "field1"
    * @return Matched Index data for that field
    */
   private String getFullIndexData(String field) {
	   
	   if (_indexData != null){
	   String s = new String(this._indexData);
	   String searchField = "<" + field + ":";
	   boolean done = false;
	   StringBuffer result = new StringBuffer("");
	   int sloc;

	   while (!done) {
		   sloc = s.indexOf(searchField);
		   if (sloc < 0) {
			   done = true;
			   continue;
		   }
		   if (sloc + searchField.length() > s.length()) {
			   done = true;
			   continue;
		   }
		   // Unlike getIndexedData, this keeps the whole element including "<field:" and ">". For
		   // example, "<rid:5>" gives " <rid:5>". Null index data gives "".
		   String ss = s.substring(sloc);
		   sloc = ss.indexOf(">");
		   if (sloc < 0) {
			   done = true;
		   }
		   result = result.append(" ").append(ss.substring(0, sloc+1));
		   int remainingLength = ss.length();
		   if (remainingLength > sloc + 1) {
			   s = ss.substring(sloc+1);
		   } else {
			   done = true;
		   }

	   }
	   return result.toString();
	   }
	   return "";
   }
    
    
    /**
     * Returns the server name
     * 
     * @return a string representing the server name, or the empty string if no
     *         server name is known
     */
    public String getServer() {
        // Only the first "<server:" element is read. The result is "" when it is absent and "A
        // Place" when it has no closing '>'.
        String s = new String(this._indexData);
        String serverKey = "<server:";
        int sloc = s.indexOf(serverKey);
        if (sloc < 0) {
            return "";
        }
        String ss = s.substring(sloc + serverKey.length());
        sloc = ss.indexOf(">");
        if (sloc < 0) {
            return "A Place";
        }
        return ss.substring(0, sloc);
    }

    public String getLocation (){
        String   server = this.getServer();
        String   s = new String (this._indexData);
        String   fpKey = "<folderPath:";
        int sloc = s.indexOf(fpKey);
        if (sloc < 0) {
            return server;
        }
        String ss = s.substring(sloc + fpKey.length());
        sloc = ss.indexOf(">");
        if (sloc < 0) {
            return server;
        }
        String path = ss.substring(0,sloc);
        // No separator is inserted: server "host" and folderPath "/a/b" give "host/a/b".
        return server + path;
    }
		/**
		 * Returns the entire concept resources for the folder.
		 * @return a Vector representing the conceptResource elements for the folder
		 */
		public Vector getConceptResources()
		{
			Vector res = new Vector();
			String s = new String(this._indexData);
			String sr;
			int sloc, sloc2;
	    String conRes = "<conceptResource:";

	    while (true)
	    {
	    	sloc = s.indexOf(conRes);
	    	if (sloc < 0)
	    		return res;
	    	sr = s.substring(sloc + conRes.length());
	    	sloc2 = sr.indexOf(">");
	      if (sloc2 < 0)
	      	return res;
	      sr = sr.substring(0,sloc2);
	      res.add(sr);
	      // Advancing past the matched tag's start is enough for the next indexOf to find a later
	      // element.
	      s = s.substring(sloc+sloc2+1);
	    }
			
		}
    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        if (this == obj)
            return true;
        if (!(obj instanceof ResourceSearchResult))
            return false;
        ResourceSearchResult r = (ResourceSearchResult) obj;
        // Absent fields read as "none", so two results that both lack a field still compare equal
        // on it. Equal results always share sid, pid and rid, which keeps hashCode consistent.
        if (this._sid.equals(r.getSid()) && this._pid.equals(r.getPid())
                && this._rid.equals(r.getRid())
                && this.getIndexedData("cmap", "none").equals(r.getIndexedData("cmap","none"))
                && this.getIndexedData("cmProp", "none").equals(r.getIndexedData("cmProp","none"))
                && this.getIndexedData("soup", "none").equals(r.getIndexedData("soup","none"))
                && this.getIndexedData("proposition", "none").equals(r.getIndexedData("proposition","none")))
            return true;
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Concatenation without separators lets different id triples share a hash, for example
        // "1","23" and "12","3". This affects hashing only, not equality.
        return (_sid + _pid + _rid).hashCode();
    }

    /**
     * Create an error result
     * @param errorType
     * @param errorType2
     * @return
     */
    public static ResourceSearchResult createErrorResult(String errorType, String errorType2) {
        ResourceSearchResult rsr = null;
        try {
            // The ids are all "0", the score 0 and the index data "nodata". If MIMEType rejects
            // the type, the caught exception leaves the method returning null.
            rsr = new ResourceSearchResult(errorType, //name
                    errorType2, // description
                    new MIMEType("x-unknown/x-unknown"), // type
                    "0", // server
                    "0",  // place
                    "0",  // resource
                    Float.valueOf(0.0F), //score
                    IconMapper.getAssociatedIcon("x-unknown/x-unknown"), 
                    "nodata");
        } catch (InvalidParameterXcp e) {
            e.printStackTrace();
        }
        return rsr;
    }

    /* (non-Javadoc)
     * @see nlk.indexer.SearchResult#getIcon()
     */
    @Override
    public ImageIcon getIcon() {
        String   mimeInfo;
        // The icon is resolved once and cached in _icon.
        if (_icon == null) {
            /* Process the index data */
            this._indexData.indexOf("targetMimeType");
            mimeInfo = this.getIndexedData("targetMimeType", "none");
            // Values come back with a leading space, so trimming is needed before comparing with
            // "none".
            mimeInfo = mimeInfo.trim();
            if (mimeInfo.equals("none") || mimeInfo.equals("null")) {
                _icon = IconMapper.getAssociatedIcon(this._MIMEType);
            } else {
                try {
                    MIMEType  rmt = new MIMEType(mimeInfo);
                    if (rmt == null) {
                        throw new InvalidParameterXcp("Error getting alias mimetype");
                    }
                    System.out.println(" real is " + rmt.getMajorType() + "/" + rmt.getMinorType());
                    _icon = IconMapper.getAssociatedAliasIcon(rmt);
                } catch (InvalidParameterXcp xcp) {
                    System.out.println ("ResourceSearchResult:getIcon: " + mimeInfo + " is a bad mimetype ");
                    // An unparsable targetMimeType falls back to the icon for this result's own
                    // type.
                    _icon = IconMapper.getAssociatedIcon(this._MIMEType);
                }
            }
        }
        return _icon;
    }

    public void setThumbnailBytes(byte[] thbytes)
    {
    	_thbytes = thbytes;
    }
    
    public byte[] getThumbnailBytes()
    {
    	return _thbytes;
    }
    
    /**
     * These bytes take no part in equals or hashCode.
     */
    byte[] _thbytes = null;
    
   private static final long serialVersionUID = -2918460293033357019L;
}
