package nlk.folderBrowser;

import nlk.base.BaseStorableObject;
import nlk.base.ExtDate;
import nlk.base.ExtHashtable;
import nlk.base.ObjectId;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;

//--------------------------------------------------------------------------------------------------
/**
	Class that represents where and when a given resource was published
 */

public class PublishInfo extends BaseStorableObject
{

////////
//other public variables
////////

	public transient ObjectId _serverId;
	public transient ObjectId _folderId;
	public transient String _path;
	public transient ExtDate _lastPublished;
	public transient ExtHashtable _idMap;

///////////
// methods
///////////

	// ---------------------------------------------------------------------------------------------
	/**
		Creates an instance using the provided values
	 */

	public PublishInfo(ObjectId serverId, ObjectId folderId, String path, ExtDate lastPublished, ExtHashtable idMap)
	{
		// This count must match the number of fields stored under the keys below (5).
		super(TRANSIENT_VARIABLE_COUNT);

		_serverId = serverId;
		_folderId = folderId;
		_path = path;
		_lastPublished = lastPublished;
		_idMap = idMap;

		// A newly built instance is marked modified, so it counts as unsaved until it is stored.
		setModified();
	}

	// ---------------------------------------------------------------------------------------------
	/**
		Update ourselves from our Hashtable. This reads in the information we care about from whatever
		Hashtable it came from and it creates all our internal objects from the attributes of that
		Hastable.

		@see nlk.base.BaseStorableObject
		@exception IncompatibleVersionXcp - if this object does not have the proper ID for updating
		@exception VersionMismatchXcp - if this object does not have the correct version for updating
		@exception EssentialFieldMissingXcp - if one of the field deemed essential to complete this
					update operation is missing (for example we need to know our ObjectId)
	 */

	public void updateTransients()
		throws IncompatibleVersionXcp, EssentialFieldMissingXcp, VersionMismatchXcp
	{
		// The base class loads its own state and checks the version before these fields are read
		// back from the table.
		super.updateTransients();

		// Each cast expects the type written by updateHashtable; a key that is absent yields null
		// rather than an error.
		_serverId		= (ObjectId)get(SERVER_ID_KEY);
		_folderId		= (ObjectId)get(FOLDER_ID_KEY);
		_path			= (String)get(PATH_KEY);
		_lastPublished	= (ExtDate)get(LAST_PUBLISHED_KEY);
		_idMap			= (ExtHashtable)get(ID_MAP_KEY);
	}

	// ---------------------------------------------------------------------------------------------
	/*
		Write ourselves out to our Hashtable. This will take all our member variables and
		place them in the Hashtable so that when the Hashtable is written to a stream we can rebuild
		and potentially update our internal variables upon a readinteral in to this object
	 */

	public void updateHashtable()
	{
		// The keys written here must stay the same as those read in updateTransients, or stored
		// data would no longer load.
		super.updateHashtable();

		put(SERVER_ID_KEY, _serverId);
		put(FOLDER_ID_KEY, _folderId);
		put(PATH_KEY, _path);
		put(LAST_PUBLISHED_KEY, _lastPublished);
		put(ID_MAP_KEY, _idMap);
	}


//////////////////////////
// private static constants
//////////////////////////

	// the total number of private and public attributes we own.
	private static final int TRANSIENT_VARIABLE_COUNT = 5;

	// IDs for the values that are put in the Hashtable element that comes from this object
	private static final String 						SERVER_ID_KEY = "serverId";
	private static final String 						FOLDER_ID_KEY = "folderId";
	private static final String 						PATH_KEY = "path";
	private static final String 						LAST_PUBLISHED_KEY = "lastPublished";
	private static final String 						ID_MAP_KEY = "idMap";
}

// --------------------------------------------------------------------------------------------------
