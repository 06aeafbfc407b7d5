package nlk.exception.dt;

import edu.cyverix.exception.GenericXcp;

/**
 * A discussion-thread service call was given null for a parameter it needs; the message names
 * the parameter.
 */
public class NullParameterXcp extends GenericXcp
{
	public NullParameterXcp()
	{
		super();
	}

	/**
	 * The parameter name is the whole message.
	 */
	public NullParameterXcp(String parameterName)
	{
		super(parameterName);
	}

	static final long serialVersionUID = 1L;
}
