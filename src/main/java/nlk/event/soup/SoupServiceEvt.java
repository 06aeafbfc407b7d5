package nlk.event.soup;

import core.base.Module;
import core.util.ProgressReporter;

import java.util.Vector;

import nlk.base.ExtVector;
import nlk.base.ObjectId;
import nlk.event.serviceRequest.ServiceRequestEvt;
import nlk.event.serviceRequest.ServiceRequestRepEvt;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;
import nlk.soup.common.SoupModification;
import nlk.soup.common.SoupUser;

/**
   Stores information about a {@link nlk.event.serviceRequest.ServiceRequestEvt ServiceRequestEvt} to a SoupServer.
 */
public class SoupServiceEvt extends ServiceRequestEvt {

    /**
     * Transient: these travel only as _fields entries under the keys below. Changing a key means
     * requests written with the old key read back without that field.
     */
    private transient ObjectId      _soupResId;
    private transient SoupUser      _user;
    private transient ObjectId      _cmapResId;
    private transient ExtVector     _modifications;

    private static final String SOUP_RES_ID_KEY    = "soup_res_id";
    private static final String SOUP_USER_KEY      = "soup_user";
    private static final String CMAP_RES_ID_KEY    = "cmap_res_id";
    private static final String MODIFICATIONS_KEY  = "modifications";

    /**
       Convenience constructor with a single SoupModification.  See
       {@link #SoupServiceEvt(nlk.event.serviceRequest.ServiceRequestRepEvt,core.base.Module,nlk.base.ObjectId,nlk.base.ObjectId,nlk.soup.common.SoupUser,nlk.base.ObjectId,core.util.ProgressReporter) other
       constructor}.
    */
    public SoupServiceEvt (
	ServiceRequestRepEvt repEvt,
	Module module, ObjectId serverId,
	ObjectId soupResId, SoupUser user,
	ObjectId cmapResId, SoupModification soupModification,
	ProgressReporter progressReporter
    ) {
	// The delegated constructor creates the empty list first, so the single modification becomes
	// element 0. A null one throws NullPointerException.
	this (repEvt, module, serverId, soupResId,
	user, cmapResId, progressReporter);

	addModification (soupModification);
    }

    /**
       Convenience constructor.
       @param serviceRequestRepEvt  an object that will be notified when the
          request is responded to
       @param module  The Module that owns this request
       @param serverId  The id identifying the server to contact - must not
          be null
       @param soupResId  The id identifying the soup to be used - must not be
          null
       @param user     - SoupUser responsible for the request - must not be null
       @param cmapResId  The id identifying the ConceptMap used to modify this
          soup - must not be null
       @param progressReporter Instance used to send feedback to the user -
          can be null
       @throws NullPointerException If serverId, soupResId, user or cmapResId
          is null
       @see nlk.event.serviceRequest.ServiceRequestEvt#ServiceRequestEvt(ServiceRequestRepEvt, Module, ObjectId,  String, String, ProgressReporter) super constructor
     */
    public SoupServiceEvt (
	ServiceRequestRepEvt serviceRequestRepEvt,
	Module module, ObjectId serverId,
	ObjectId soupResId, SoupUser user,
	ObjectId cmapResId, ProgressReporter progressReporter
    ) {
	// Every soup request uses service "Soup" and an empty function, so toString gives "Soup:".
	super (serviceRequestRepEvt, module,
	serverId, "Soup", "", progressReporter);

	if (soupResId == null) {
	    throw new NullPointerException ("soupResId");
	}
	if (user == null) {
	    throw new NullPointerException ("user");
	}
	if (cmapResId == null) {
	    throw new NullPointerException ("cmapResId");
	}

	_soupResId     = soupResId;
	_user          = user;
	_cmapResId     = cmapResId;
	// Starts empty, so a request may carry zero modifications.
	_modifications = new ExtVector ();
    }

    /**
       Add a SoupModification object to this service request.
       @param sm Modification to be serviced - must not be null
       @throws NullPointerException If sm is null
    */
    public void addModification (SoupModification sm) {
	if (sm == null) {
	    throw new NullPointerException ("sm");
	}
	_modifications.addElement (sm);
    }

    /**
       Add a list of SoupModification objects to this service request.
       @param modifications An vector of SoupModification objects - must not be
          null.  Must contain only objects of type SoupModification
       @throws NullPointerException If modifications is null
    */
    public void addModifications (Vector modifications) {
	if (modifications == null) {
	    throw new NullPointerException ("modifications");
	}
	// Elements are added one at a time: a null or non-SoupModification element throws after the
	// earlier ones were already added.
	for (int i=0;i<modifications.size();++i) {
	    addModification((SoupModification) modifications.elementAt(i));
	}
    }

    /**
       @return Id of Soup being modified
    */
    public ObjectId getSoupResId () { return _soupResId; }

    /**
       @return The SoupUser responsible for the request
    */
    public SoupUser getSoupUser () { return _user; }

    /**
       @return Id of ConceptMap for this new Soup
    */
    public ObjectId getCmapResId () { return _cmapResId; }

    /**
       @return An ExtVector which is a list of zero or more SoupModification
          objects.
    */
    public ExtVector getModifications () { return _modifications; }

    /**
       Overrides method in super (see)
    */
    protected void updateHashtable () {
	// Base entries go in first. Objects built by the constructors hold non-null values here, as
	// Hashtable.put requires.
	super.updateHashtable();

	put (SOUP_RES_ID_KEY,   _soupResId);
	put (SOUP_USER_KEY,     _user);
	put (CMAP_RES_ID_KEY,   _cmapResId);
	put (MODIFICATIONS_KEY, _modifications);
    }

    /**
       Overrides method in super (see)
    */
    protected void updateTransients()
	throws IncompatibleVersionXcp,
	       EssentialFieldMissingXcp,
	       VersionMismatchXcp {
	// Base checks run first. Unlike serverId, these keys are not checked: an absent key leaves the
	// field null, and a wrong type throws ClassCastException.
	super.updateTransients();

	_soupResId     = (ObjectId)  get (SOUP_RES_ID_KEY);
	_user          = (SoupUser)  get (SOUP_USER_KEY);
	_cmapResId     = (ObjectId)  get (CMAP_RES_ID_KEY);
	_modifications = (ExtVector) get (MODIFICATIONS_KEY);
    }
}
