package us.quadenia.cmapsearch.common;

/**
 * A web page found by the web search server: address, title, summary, text and rank; see
 * nlk.wsServer.common.WebPageInfo.
 */
public class WebPageInfo extends nlk.wsServer.common.WebPageInfo
{
    /**
     * A page with every field as the base class's no-argument constructor leaves it.
     */
    public WebPageInfo()
    {
        super();
    }
}
