package nlk.base;

// Base class for graphical elements that can contain
// other elements inside them.
public class GraphicalContainer extends GraphicalEntity
{
	private static final int TRANSIENT_VARIABLE_COUNT = 0;

	// Constructor taking the subclass hashtable size.
	protected GraphicalContainer(int subclassHashtableSize)
	{
		// Adds this level's transient slot count, 0, to the subclass's count, so the total passed
		// up is the subclass size unchanged.
		super(TRANSIENT_VARIABLE_COUNT + subclassHashtableSize);
	}

	// Convenience constructor
	protected GraphicalContainer(ObjectId id, int subclassHashtableSize)
	{
		// Same sum as the other constructor, for an object that is given an existing id.
		super(id, TRANSIENT_VARIABLE_COUNT + subclassHashtableSize);
	}

	private static final long serialVersionUID = 8942948782348816152L;
}
