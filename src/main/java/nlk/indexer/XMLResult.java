/*
 * Turns one Lucene search hit into a flat XML record with hit counts, and reads single fields back
 * out of such a record with a plain substring search. Both toXML overloads feed one string
 * builder, and the short form only maps document field names onto the long form's positional
 * parameters. getDefaultRSRInfo builds a summary of Text<name:value/> entries, either from that
 * XML or straight from a Document. createErrorResult reuses toXML so errors take the same shape as
 * hits.
 */
package nlk.indexer;

import org.apache.lucene.document.Document;

//! Lucene based results
/*
 * A class that will take a Lucene Document and convert it to XML. It's
 * included as a separate class so that it can be used with both the HTML and
 * XML searches.
 */
public class XMLResult
{

    public XMLResult()
    {
    }

    /**
     * Pulls each stored field by name, so any field the document lacks arrives as null and is
     * handled downstream by the null checks in the long form.
     */
    public static String toXML(Document d, float score, String queryString, int hitNumber, int totalHits, int noPermHits)
    {
        String desc = d.get("desc");
        String name = d.get("title");
        String sid = d.get("sid");
        String pid = d.get("pid");
        String rid = d.get("origrid");
        // The origrid field wins when present; rid is used only as a fallback.
        if (rid == null)
        {
            rid = d.get("rid");
        }
        String thumbnail = d.get("thumbnail");
        String url = d.get("url");
        String shortUrl = d.get("shorturl");

        // if content-type not specified, set default type as x-unknown/x-unknown
        String mimeType = d.get("mimeType");
        if (mimeType == null)
        {
            mimeType = "x-unknown/x-unknown";
        }

        // otherinfo provides additional information about the document
        String targetMimeType = d.get("targetMimeType");
        String auth = d.get("author");
        String creat = d.get("creator");
        String otherinfo = d.get("otherinfo");
        String targetotherinfo = d.get("targetotherinfo");
        
        // get taxonomy information
        String taxlevel = d.get("topological.taxonomy.level.value");
        String taxver = d.get("topological.taxonomy.alg.version");

        Float f = new Float(score);

        // Location is server and folderPath joined with no separator; a missing field becomes the
        // text null through string concatenation.
        String loc = d.get("server") + d.get("folderPath");

        return toXML(name, desc, mimeType, targetMimeType, otherinfo, targetotherinfo, auth, creat, sid, pid, rid, f, loc, url, shortUrl, thumbnail, hitNumber, totalHits, noPermHits, taxlevel, taxver);
    }

    /**
     * All text arguments are positional Strings, so callers must keep this exact order; a swapped
     * pair compiles but lands in the wrong element.
     */
    public static String toXML(String n, String d, String t, String targetMimeType, String otherinfo, String targetotherinfo, String author, String creator, String sid, String pid, String rid, Float s, String loc, String url, String shortUrl,
            String thumbnail, int hitNumber, int totalHits, int noPermHits, String taxlevel, String taxver)
    {
        StringBuffer sb = new StringBuffer();
        sb.append("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n");
        sb.append("<resourcesearchresult version=\"1.0\">\n");
        // The three counts come first and are written without newlines, before any text element.
        sb.append("<hitnumber>").append(hitNumber).append("</hitnumber>");
        sb.append("<totalhits>").append(totalHits).append("</totalhits>");
        sb.append("<nopermhits>").append(noPermHits).append("</nopermhits>");
        
        if(taxlevel != null)
			sb.append("<topological.taxonomy.level.value>").append(escapeXml(taxlevel)).append("</topological.taxonomy.level.value>");
		
		if(taxver != null)
			sb.append("<topological.taxonomy.alg.version>").append(escapeXml(taxver)).append("</topological.taxonomy.alg.version>");
            
            
        // escapeXml returns null for null input, and StringBuffer appends that as the four
        // characters null, so these required elements are always present, even for absent fields.
        sb.append("<title>").append(escapeXml(n)).append("</title>\n");
        sb.append("<description>").append(escapeXml(d)).append("</description>\n");
        sb.append("<sid>").append(escapeXml(sid)).append("</sid>\n");
        sb.append("<pid>").append(escapeXml(pid)).append("</pid>\n");
        sb.append("<rid>").append(escapeXml(rid)).append("</rid>\n");
        // The score goes through Float.toString, giving for example 0.75, and is not escaped.
        sb.append("<score>").append(s).append("</score>\n");
        sb.append("<mimetype>").append(escapeXml(t)).append("</mimetype>\n");
        sb.append("<author>").append(escapeXml(author)).append("</author>\n");
        sb.append("<creator>").append(escapeXml(creator)).append("</creator>\n");
        
        // include the mimetype of the source document to the XML
        if (targetMimeType != null)
        {
        	sb.append("<targetMimeType>").append(escapeXml(targetMimeType)).append("</targetMimeType>");
        }

        // additional information about the document
        if (otherinfo != null)
        {
        	sb.append("<otherinfo>").append(escapeXml(otherinfo)).append("</otherinfo>");
        }
        
        if (targetotherinfo != null)
        {
        	sb.append("<targetotherinfo>").append(escapeXml(targetotherinfo)).append("</targetotherinfo>");
        }
        
        // Location is always written; url, shorturl and thumbnail below appear only when non-null.
        sb.append("<location>").append(escapeXml(loc)).append("</location>\n");
        if (url != null)
        {
            sb.append("<url>").append(escapeXml(url)).append("</url>\n");
        }
        if (shortUrl != null)
        {
            sb.append("<shorturl>").append(escapeXml(shortUrl)).append("</shorturl>\n");
        }
        if (thumbnail != null)
        {
            sb.append("<thumbnail>").append(escapeXml(thumbnail)).append("</thumbnail>\n");
        }
        sb.append("</resourcesearchresult>\n");

        return sb.toString();
    }

    /**
     * Escapes just the three characters that matter inside element text. For example, a<b&c
     * becomes a&lt;b&amp;c; quotes pass through unchanged.
     */
    private static String escapeXml(String s)
    {
        if (s == null)
            return null;
        StringBuffer out = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == '&')
                out.append("&amp;");
            else if (c == '<')
                out.append("&lt;");
            else if (c == '>')
                out.append("&gt;");
            else
                out.append(c);
        }
        return out.toString();
    }

    private static String unescapeXml(String s)
    {
        // &amp; is replaced last so that "&amp;lt;" becomes "&lt;" and is not decoded twice to
        // "<".
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    // Returns the text between <field> and </field>, or null if the field is absent
    public static String getXML(String xml, String field)
    {
    	String marker = field + ">";
    	int mLen = marker.length();
        int beginning = xml.indexOf("<" + marker);
        if (beginning >= 0)
        {
            int end = xml.indexOf("</" + marker, beginning + mLen + 1);
            return unescapeXml(xml.substring(beginning + 1 + mLen, end));
        }
        else
            return null;
    }
    
    private static String[] NORMALFIELDNAMES = new String[]{"desc", "title", "sid", "pid", "thumbnail",
        "url", "shorturl", "mimeType", "targetMimeType", "author", "creator","otherinfo","targetOtherInfo"};
    
    /**
     * Creates the default set of XML items for a RSR
     */
    public static String getDefaultRSRInfo(String xml)
    {
    	// The server entry takes its value from the location element; each value is unescaped by
    	// getXML, and an absent element prints as null.
    	StringBuffer sb = new StringBuffer().append("Text<server:").append(getXML(xml, "location")).append("/> ");
    	sb.append("Text<url:").append(getXML(xml, "url")).append("/> ");
    	// The shorturl entry is left open on purpose: the next append supplies its closing />, so
    	// the chain stays well formed whichever optional entries follow.
    	sb.append("Text<shorturl:").append(getXML(xml, "shorturl"));
    	String rmt = getXML(xml, "targetMimeType");
    	String oi = getXML(xml, "otherinfo");
    	String toi = getXML(xml, "targetotherinfo");
    	
    	String taxlevel = getXML(xml, "topological.taxonomy.level.value");
    	String taxver = getXML(xml, "topological.taxonomy.alg.version");

    	// Each optional entry starts by closing the previous one, so absent fields leave no empty
    	// entries behind.
    	if (rmt != null)
    		sb = sb.append("/> Text<targetMimeType:").append(rmt);
    	if (oi != null)
    		sb = sb.append("/> Text<otherinfo:").append(oi);
    	if (toi != null)
    		sb = sb.append("/> Text<targetotherinfo:").append(toi);
    	
    	if(taxlevel != null)
    		sb = sb.append("/> Text<topological.taxonomy.level.value:").append(taxlevel);
    	
    	if(taxver != null)
    		sb = sb.append("/> Text<topological.taxonomy.alg.version:").append(taxver);
    	
		// This closes whichever entry came last, shorturl or an optional one, before the
		// always-present author and creator entries.
		sb = sb.append("/> Text<author:").append(getXML(xml, "author")).append("/> ");
		sb = sb.append("Text<creator:").append(getXML(xml, "creator")).append("/> ");
		
		sb = sb.append("Text<hitnumber:").append(getXML(xml, "hitnumber")).append("/> ");
		sb = sb.append("Text<totalhits:").append(getXML(xml, "totalhits")).append("/> ");
		// The last entry has no trailing space, so the result ends exactly in />.
		sb = sb.append("Text<nopermhits:").append(getXML(xml, "nopermhits")).append("/>");
		
		return sb.toString();
    }
    
    /**
     * Same layout as the XML version, but it reads the location, hitnumber, totalhits and
     * nopermhits values as document fields directly, so they appear only if such fields were
     * stored; otherwise null is printed.
     */
    public static String getDefaultRSRInfo(Document d)
    {
    	StringBuffer sb = new StringBuffer().append("Text<server:").append(d.get("location")).append("/> ");
    	sb.append("Text<url:").append(d.get("url")).append("/> ");
    	sb.append("Text<shorturl:").append(d.get("shorturl"));
    	String rmt = d.get("targetMimeType");
    	String oi = d.get("otherinfo");
    	String toi = d.get("targetotherinfo");
    	
    	String taxlevel = d.get("topological.taxonomy.level.value");
    	String taxver = d.get("topological.taxonomy.alg.version");
    	

    	if (rmt != null)
    		sb = sb.append("/> Text<targetMimeType:").append(rmt);
    	if (oi != null)
    		sb = sb.append("/> Text<otherinfo:").append(oi);
    	if (toi != null)
    		sb = sb.append("/> Text<targetotherinfo:").append(toi);
    	
    	if(taxlevel != null)
    		sb = sb.append("/> Text<topological.taxonomy.level.value:").append(taxlevel);
    	
    	if(taxver != null)
    		sb = sb.append("/> Text<topological.taxonomy.alg.version:").append(taxver);

		sb = sb.append("/> Text<author:").append(d.get("author")).append("/> ");
		sb = sb.append("Text<creator:").append(d.get("creator")).append("/> ");
		
		sb = sb.append("Text<hitnumber:").append(d.get("hitnumber")).append("/> ");
		sb = sb.append("Text<totalhits:").append(d.get("totalhits")).append("/> ");
		sb = sb.append("Text<nopermhits:").append(d.get("nopermhits")).append("/>");
		
		return sb.toString();
    }
    
    
    /**
     * The first message becomes the title and the second the description. The record reports score
     * 1 and hit 1 of 1, and puts Error in location, url and shorturl, with author and creator set
     * to system.
     */
    public static String createErrorResult(String err, String err2)
    {
    	return (XMLResult.toXML(err, err2, "x-unknown/x-unknown", null, null, null, "system", "system", "0", "0", "0", new Float(1), "Error", "Error", "Error", null, 1, 1, 0, null, null));
    }
    
}
