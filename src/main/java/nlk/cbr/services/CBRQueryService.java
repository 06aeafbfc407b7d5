/*
 * Registers under SERVICE_NAME as a server service. initService stores the PrivServer.
 * requestService casts the request parameter to CBRQueryServiceReqEvt and answers with a
 * CBRQueryServiceRepEvt holding an empty Vector. okToStopService and stopService return true, and
 * getAttributes returns null.
 */
package nlk.cbr.services;

import edu.cyverix.io.CommHelper;
import edu.cyverix.server.Service;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

import nlk.resio.PrivServer;
import nlk.resio.ServiceRequest;

public class CBRQueryService extends Service
{
	public static final String SERVICE_NAME = "CBRQueryService";
	private PrivServer _privServer;

	public void handleRequest(CommHelper commHelper, boolean isLocalRequest)
	{

	}
	
	public Hashtable getAttributes()
	{
		return null;
	}

	public void runService(PrivServer privServer)
	{
		_privServer = privServer;
	}

	public Serializable requestService(ServiceRequest serviceRequest, boolean isLocalRequest)
	{
		// A parameter of any other type fails this cast with ClassCastException.
		CBRQueryServiceReqEvt reqEvt = (CBRQueryServiceReqEvt) serviceRequest.getServiceParam();
		Vector suggestedResources = new Vector();
		return new CBRQueryServiceRepEvt(suggestedResources);
	}

	public String getServiceName()
	{
		return SERVICE_NAME;
	}


	public boolean stopService()
	{
		return true;
	}


	public void restartService()
	{

	}


	public boolean initService()
	{
		runService(PrivServer.getPrivServer());

		return true;

	}


	public boolean okToStopService()
	{
		return stopService();
	}


	public Serializable requestToService(Serializable request, boolean isLocalRequest)
	{
		return this.requestService((ServiceRequest) request, isLocalRequest);
	}

	public String getServiceType()
	{
		return getServiceName();
	}
}
