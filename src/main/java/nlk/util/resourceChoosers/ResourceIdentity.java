/*
 * Holds public fields describing one resource. The constructor sets the URL, resource info, link
 * and string; the label, paths and both flags stay null or false until a caller assigns them.
 */
package nlk.util.resourceChoosers;

import java.net.URL;

import nlk.base.ResourceInfo;
import nlk.base.ResourceLink;

public class ResourceIdentity {
        public ResourceIdentity(URL url, ResourceInfo ri, ResourceLink link, String rgStr) {
            _url = url;
            _resourceInfo = ri;
            _link = link;
            _rgStr = rgStr;
        }

        public ResourceInfo _resourceInfo;
        public URL _url;
        public ResourceLink _link;
        public String _rgStr;
        public String _label;
        public String _relPath;
        public String _urlString;
        public boolean _linkToExternalFile;
        public boolean _copyResourceToServer;
   }
