/*
 * Marks a request for CBRQueryService by its service name, with a null function, and carries the
 * CBRQuery.
 */
package nlk.cbr.services;

import nlk.event.serviceRequest.ServiceRequestEvt;

public class CBRQueryServiceReqEvt extends ServiceRequestEvt
{
	private CBRQuery _cbrQuery;
	
	public CBRQueryServiceReqEvt(CBRQuery cbrQuery)
	{
		_serviceName = CBRQueryService.SERVICE_NAME;
		_serviceFunction = null;
		_cbrQuery = cbrQuery;
	}
	
	public CBRQuery getCBRQuery()
	{
		return _cbrQuery;
	}
}
