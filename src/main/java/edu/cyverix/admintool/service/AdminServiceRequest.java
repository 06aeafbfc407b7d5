package edu.cyverix.admintool.service;

import java.io.Serializable;

/*
  	 Simple class to call the desired service function name.
   Services should inherit this request class.
*/
public class AdminServiceRequest implements Serializable
{
    /**
     * The service name stays null with this constructor, so getDestinationServiceName returns
     * null.
     */
    public AdminServiceRequest(String functionName, Object token)
	{
		_token = token;
		_functionName = functionName;
	}

	public AdminServiceRequest(String functionName, Object token, String serviceName)
	{
		_token = token;
		_functionName = functionName;
		_serviceName = serviceName;
	}

	public String getServiceFunction()
	{
		return _functionName;
	}

	public String getDestinationServiceName()
	{
		return _serviceName;
	}

	/**
	 * The token is passed through untouched; this class never inspects it.
	 */
	public Object _token;
    private String _functionName;
	private String _serviceName;
}
