/*
 * Holds a service's return value and principal in plain fields rather than as Hashtable entries,
 * so the inherited table stays empty unless filled through its own methods.
 */
package nlk.resio;

import java.security.Principal;
import java.util.Hashtable;

/**
The response to a service request, holding the returned value and
the principal.
*/

public class ServiceResponse extends Hashtable
{
public ServiceResponse ()
{	super(); }

public ServiceResponse (Object returnValue, Principal principal)
{
  _returnValue = returnValue;
  _principal = principal;
}

public ServiceResponse (Object returnValue)
{ _returnValue = returnValue; }

public void setReturnValue (Object returnValue)
{ _returnValue = returnValue; }

public void setPrincipal (Principal principal)
{ _principal = principal; }

public Object getReturnValue ()
{ return _returnValue; }

public Principal getPrincipal ()
{ return _principal; }

Object _returnValue;
Principal _principal;
}
