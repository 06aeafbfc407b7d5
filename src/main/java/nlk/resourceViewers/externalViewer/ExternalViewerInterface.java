package nlk.resourceViewers.externalViewer;

import nlk.exception.resourceViewer.ExternalViewerFailedXcp;

/**
 * The platform part of the ExternalViewer: hands a URL to the program the operating system (or
 * the user's settings) uses for it, such as the web browser. One implementation per platform.
 */
public interface ExternalViewerInterface
{
   /**
    * Opens the URL in the platform's external viewer.
    * @param url the URL, as text.
    * @throws ExternalViewerFailedXcp when no viewer could be started.
    */
   public void showURL(String url) throws ExternalViewerFailedXcp;
}
