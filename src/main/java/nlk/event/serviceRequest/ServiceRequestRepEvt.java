package nlk.event.serviceRequest;

import core.base.Module;
import core.event.ModuleEvt;

import edu.cyverix.exception.GenericXcp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;

import nlk.exception.BaseIOXcp;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;

/**
   Stores reply information to a ServiceRequestEvt.

   In the case of failure, an exception container can be stored.

   <P> common subclasses should override:
   <P> updateHashtable and
   <P> updateTransients to transmit additional fields.
 */
public class ServiceRequestRepEvt extends ModuleEvt
implements Serializable {

    /**
     * Transient: written and read only through the "exception" entry of _fields.
     */
    public transient GenericXcp _exception;

    private Hashtable _fields;

    /**
       Constructs an unitialized ServiceRequestRepEvt.
     */
    public ServiceRequestRepEvt() {
	super((Module) null);
    }

    /**
       Constructs an uninitialized ServiceRequestRepEvt.
       @param ownerModule  The Module that created this ServiceRequestRepEvt.
     */
    public ServiceRequestRepEvt(Module ownerModule) {
	super(ownerModule);
    }

    /**
       Constructs a ServiceRequestRepEvt.

       @param module  The Module that created this ServiceRequestRepEvt.
       @param exception  If set, this should be the exception, instance or
         descendant of GenericXcp, that is encountered when the service fails.
     */
    public ServiceRequestRepEvt(Module module, GenericXcp exception) {
	super(module);
	_exception = exception;
    }

    // pack and unpack required by Serializable
    private void writeObject(ObjectOutputStream out)
    throws IOException {
	try {
	    updateHashtable();
	}
	catch (Throwable t) {
	    // A failure while filling _fields is printed and swallowed, so the object is still written
	    // with whatever _fields already holds.
	    t.printStackTrace();
	}

	out.defaultWriteObject();
    }

    // pack and unpack required by Serializable
    private void readObject(ObjectInputStream in)
    throws IOException, ClassNotFoundException {
	// Restore _fields first, because updateTransients reads from it. Checked failures are rethrown
	// wrapped in BaseIOXcp.
	in.defaultReadObject();
	try {
	    updateTransients();
	}
	catch (IncompatibleVersionXcp xcp) {
	    throw new BaseIOXcp(xcp);
	}
	catch (EssentialFieldMissingXcp xcp) {
	    throw new BaseIOXcp(xcp);
	}
	catch (VersionMismatchXcp xcp) {
	    throw new BaseIOXcp(xcp);
	}
    }

    /**
       Sets the originating Module that is to be notified once the
       request is handled.
     */
    public void setModule(Module module) {
	// Assigns the owner field inherited from ModuleEvt directly.
	_ownerModule = module;
    }

    /**
       Sets the exception
     */
    public void setException(GenericXcp t) {
	_exception = t;
    }

    /**
       Copies this object's fields into a generic form,
       a {@link java.util.Hashtable Hashtable}.  The keys should be
       type String and the values should be Serializable.
    */
    protected void updateHashtable() {
	// this method should only be called from writeObject

	//  subclass fields (general)
	if (_exception != null) {
	    // Hashtable rejects null values, so no exception means no entry, which reads back as null.
	    put("exception", _exception);
	}
    }

    /**
       Extracts information from the deserialized hashtable
       and fills this object's fields with it.
     */
    protected void updateTransients()
    throws IncompatibleVersionXcp,
    EssentialFieldMissingXcp,
    VersionMismatchXcp {
	// this method should only be called from readObject

	try {
	    // An absent entry leaves _exception null. An entry of another type becomes
	    // IncompatibleVersionXcp, which readObject wraps in BaseIOXcp.
	    _exception = (GenericXcp) get("exception");
	}
	catch (ClassCastException xcp) {
	    throw new IncompatibleVersionXcp(
		"class cast exception:\n"
		+ GenericXcp.getGenericStackTrace(xcp)
	    );
	}
    } /* updateTransients() */

    /**
       Translate a call to put to the internal Hashtable
     */
    public Object put(Serializable key, Serializable value) {
	// Created lazily. A null key or value makes Hashtable.put throw NullPointerException.
	if (_fields == null) {
	    _fields = new Hashtable();
	}
	return _fields.put(key, value);
    }

    /**
       Translate a call to get to the internal Hashtable
     */
    public Object get(Object key) {
	if (_fields == null) {
	    return null;
	}
	return _fields.get(key);
    }
} /* ServiceRequestRepEvt */
