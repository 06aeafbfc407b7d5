package nlk.event.soup;

import core.base.Module;

import edu.cyverix.exception.GenericXcp;

import nlk.base.ExtHashtable;
import nlk.event.serviceRequest.ServiceRequestRepEvt;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;
import nlk.soup.common.SoupModificationConfirmation;

/**
   Stores the results of a call to a SoupServer.
 */
public class SoupServiceRepEvt extends ServiceRequestRepEvt {

    /**
     * Field initializers do not run when a Serializable object is read back. updateTransients
     * replaces this with the table's copy, or with null if the entry is absent.
     */
    private transient ExtHashtable _confirmations = new ExtHashtable();

    private static final String CONFIRMATIONS_KEY =
	"confirmations";

    /**
       Constructs an unitialized SoupServiceRepEvt.
     */
    public SoupServiceRepEvt () {
	this (null, null);
    }

    /**
       Constructs an uninitialized SoupServiceRepEvt.

       @param ownerModule  The Module that created this SoupServiceRepEvt.
     */
    public SoupServiceRepEvt (Module ownerModule) {
	this (ownerModule, null);
    }

    /**
       Note that an exception is not an indicator of failure.  It only
       indicates that an unexpected and unrecoverable failure occured.

       @param ownerModule  The Module that created this SoupServiceRepEvt.
       @param exception If an unrecoverable failure should occur, enter the
         exception here.
    */
    public SoupServiceRepEvt (Module ownerModule, GenericXcp exception) {
	super (ownerModule, exception);
    }

    /**
       Stores the results of a modification.
       @param smc Modification confirmation, instance of a SoupModificationConfirmation
          - must not be null
       @throws NullPointerException If smc is null
    */
    public void addModificationConfirmation (SoupModificationConfirmation smc) {
	// Keys are the decimal string of the sequence number, e.g. 3 gives "3", matching
	// getModificationConfirmation. A second confirmation with the same number replaces the first.
	// A null smc throws NullPointerException here.
	String key = Integer.valueOf (smc.getSequenceNumber()).toString ();

	_confirmations.put (key, smc);
    }

    /**
       Convenience method.  Zero is the default.

       @return The modification confirmation for the default modification. Could
          be null.
    */
    public SoupModificationConfirmation getDefaultModificationConfirmation () {
	// Sequence 0 maps to the key "0".
	return getModificationConfirmation (0);
    }

    /**
       @param sequenceNumber Sequence number associated with the desired confirmation.
       @return The modification confirmation for the specified modification. Can be
          null.
    */
    public SoupModificationConfirmation getModificationConfirmation (int sequenceNumber)
    {
	String key = Integer.toString (sequenceNumber);

	return (SoupModificationConfirmation) _confirmations.get (key);
    }

    /**
       Overrides method in super (see)
    */
    public void updateHashtable () {
	super.updateHashtable();
	put (CONFIRMATIONS_KEY, _confirmations);
    }

    /**
       Overrides method in super (see)
    */
    public void updateTransients ()
	throws IncompatibleVersionXcp,
	       EssentialFieldMissingXcp,
	       VersionMismatchXcp {
	super.updateTransients();
	// An entry of another type throws ClassCastException, which the base class does not convert.
	_confirmations = (ExtHashtable) get (CONFIRMATIONS_KEY);
    }
}
