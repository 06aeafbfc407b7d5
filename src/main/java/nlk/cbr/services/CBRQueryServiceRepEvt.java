/*
 * Carries the Vector of suggested resources back from CBRQueryService; the list is stored by
 * reference.
 */
package nlk.cbr.services;

import java.util.Vector;

import nlk.event.serviceRequest.ServiceRequestRepEvt;

public class CBRQueryServiceRepEvt extends ServiceRequestRepEvt
{
	private Vector _suggestedResources;

	public CBRQueryServiceRepEvt(Vector suggestedResources)
	{
		_suggestedResources = suggestedResources;
	}
	
	public Vector getSuggestedResources()
	{
		return _suggestedResources;
	}
}
