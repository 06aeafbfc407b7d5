/*
 * ObjectId subtype adding CLIENT and SERVER character constants, with constructors that delegate
 * to ObjectId.
 */
package nlk.base;

public class ServerId extends ObjectId
{
	public static final char CLIENT = 'C';
	public static final char SERVER = 'S';

	private static final long serialVersionUID = 7725689243736965287L;

	public ServerId()
	{
		super();
	}

	public ServerId(@SuppressWarnings("unused") char c)
	{
		super();
	}

	public ServerId(String serverId)
	{
		super(serverId);
	}
}
