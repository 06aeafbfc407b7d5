package nlk.event.soup;

import core.base.Module;
import core.event.ModuleEvt;

import nlk.base.ObjectId;

/**
   Indicates that a Server has registered a new soup.

   It carries the ids of the soup's server and of the soup itself,
   together with the soup's creation time.
 */
public class SoupCreatedEvt extends ModuleEvt
{
    private ObjectId _soupServerId;
    private ObjectId _soupResId;
    private long     _soupCreationTime;

    /**
       Constructs an uninitialized object.
    */
    public SoupCreatedEvt()
    {
	// Leaves every field unset: both ids stay null and the creation time stays 0.
	super( (Module) null );
    }

    /**
       Constructs an object containing the given parameters.
    */
    public SoupCreatedEvt(
	Module mod, ObjectId soupServerId,
	ObjectId soupResId, long creationTime
    ) {
	super( mod );

	// Both ids are required. The creation time is stored as given, with no unit or range enforced.
	if ( soupServerId == null ) {
	    throw new NullPointerException( "soupServerId" );
	}
	if ( soupResId == null ) {
	    throw new NullPointerException( "soupResId" );
	}

	_soupServerId     = soupServerId;
	_soupResId        = soupResId;
	_soupCreationTime = creationTime;
    }

    /**
       Returns the id of the Server managing the new soup.
    */
    public ObjectId getSoupServerId() {
	return _soupServerId;
    }

    /**
       Returns the id of the newly created Soup.
    */
    public ObjectId getSoupResId() {
	return _soupResId;
    }

    /**
       Returns the time stamp from the newly created soup.
    */
    public long getSoupCreationTime() {
	return _soupCreationTime;
    }
}
