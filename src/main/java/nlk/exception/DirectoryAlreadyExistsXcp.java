package nlk.exception;

import edu.cyverix.exception.GenericXcp;

/**
 * A directory could not be created because it already exists; the message is its path.
 */
public class DirectoryAlreadyExistsXcp extends GenericXcp
{
	public DirectoryAlreadyExistsXcp(String path)
	{
		// The path becomes the whole message; no code is set.
		super(path);
	}

	static final long serialVersionUID = 1L;
}
