/*
 * Base resource window over CoreWnd that reports container type "ResWnd" and stores a ResourceInfo
 * set by callers; GenericResWnd overrides both type strings.
 */
package nlk.resourceViewers;

import core.base.Core;
import core.base.CoreWnd;

import nlk.base.ResourceInfo;

/**
 * This parent class encapsulates a resource WND.
 */
public class ResourceWnd extends CoreWnd{

  public ResourceWnd(Core core) { super(core); }
  public static String getStaticWndType() { return "ResWnd";}
  public String getContainerType() { return "ResWnd"; }
  
  public void setResourceInfo( ResourceInfo ri ){ _ri = ri; }
  public ResourceInfo getResourceInfo() { return _ri; }   

  protected ResourceInfo _ri = null;

}
