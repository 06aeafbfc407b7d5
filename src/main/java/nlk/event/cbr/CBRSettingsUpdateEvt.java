/*
 * Event carrying one integer breadth percentage, which only the two-argument constructor sets;
 * otherwise it stays 0.
 */
package nlk.event.cbr;

import core.event.ModuleEvt;

public class CBRSettingsUpdateEvt extends ModuleEvt
{
	
  public CBRSettingsUpdateEvt()
  {
    super(null);
  }

  public CBRSettingsUpdateEvt(core.base.Module module, int percentBreadth)
  {
  	super(module);
  	_percentageBreadth = percentBreadth;		
  }

  public int _percentageBreadth;	
  
}
