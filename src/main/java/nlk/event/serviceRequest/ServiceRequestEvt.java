package nlk.event.serviceRequest;

import core.base.Module;
import core.event.ModuleEvt;
import core.util.ProgressReporter;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;

import nlk.base.ObjectId;
import nlk.exception.BaseIOXcp;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;

/**
   Record of base type events received by a Module that require
   services of other modules. Holds only delivery information; any
   additional information required to satisfy the request must be
   sub-classed.

   <P> common subclasses should override:
   <P> updateHashtable and
   <P> updateTransients to transmit additional fields.
 */
public class ServiceRequestEvt extends ModuleEvt
implements Serializable {

    /**
     * Non-transient, so default serialization writes this directly. It is also copied into
     * _fields, and readObject then replaces it with the copy from _fields.
     */
    public ObjectId _serverId;

    public String _serviceName;
    public String _serviceFunction;

    /**
     * Transient: after deserialization this is null unless it is set again with
     * setServiceRequestRepEvt.
     */
    public transient ServiceRequestRepEvt _serviceRequestRepEvt;

    public transient ProgressReporter _progressReporter;

    /**
     * Created on the first put; until then get returns null for every key. It is serialized with
     * the object and read back by updateTransients.
     */
    private Hashtable _fields;

    /**
       Constructs an unitialized ServiceRequestEvt.
     */
    public ServiceRequestEvt() {
	super((Module) null);
    }

    /**
       Constructs an uninitialized ServiceRequestEvt.

       @param ownerModule  The Module that owns this request.
     */
    public ServiceRequestEvt(Module ownerModule) {
	super(ownerModule);
    }

    /**
       Constructs a new ServiceRequestEvt from the given parameters.

       @param serviceRequestRepEvt  An object that will be notified
              when the request is responded to.
       @param ownerModule  The Module that created this
	      ServiceRequestEvt.
       @param serverId  The id identifying the server to contact. Must
              not be <code>null</code>.
       @param serviceName A broad flag identifying the service to
              activate in the server. Must not be <code>null</code>.
       @param serviceFunction A narrow flag identifying the function
              to activate in the server.
       @param progressReporter Instance used to send feedback to the
              user. May be <code>null</code>.
       @throws NullPointerException If serverId or serviceName
	      is <code>null</code>.
     */
    public ServiceRequestEvt(ServiceRequestRepEvt serviceRequestRepEvt,
	Module ownerModule, ObjectId serverId,
	String serviceName, String serviceFunction,
	ProgressReporter progressReporter) {
	super(ownerModule);

	if (serverId == null) {
	    throw new NullPointerException("serverId");
	}
	if (serviceName == null) {
	    throw new NullPointerException("serviceName");
	}

	_serverId  = serverId;
	_serviceName = serviceName;
	_serviceFunction = serviceFunction;

	_serviceRequestRepEvt = serviceRequestRepEvt;
	_progressReporter = progressReporter;
    }

    // pack and unpack required by Serializable
    private void writeObject(ObjectOutputStream out)
    throws IOException {
	// Fill _fields before it is written, so that transient subclass fields, which travel only
	// through the table, carry their current values.
	updateHashtable();
	out.defaultWriteObject();
    }

    // pack and unpack required by Serializable
    private void readObject(ObjectInputStream in)
    throws IOException, ClassNotFoundException {
	// _fields must be restored before updateTransients reads from it. Its checked exceptions are
	// rethrown wrapped in BaseIOXcp so they can leave readObject.
	in.defaultReadObject();
	try {
	    updateTransients();
	} catch (IncompatibleVersionXcp xcp) {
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
       Returns a short description of this event.

       @return the string which is the concatenation of its
       serviceName and serviceFunction.
     */
    public String toString() {
	// A null function prints as "null"; a SoupServiceEvt prints as "Soup:" because its function is
	// the empty string.
	return _serviceName + ":" + _serviceFunction;
    }

    /**
       @return The name of the service requested of the target Server.
     */
    public String getServiceName() {
	return _serviceName;
    }

    /**
       @return The sub-function of the service requested of the target Server.
     */
    public String getServiceFunction() {
	return _serviceFunction;
    }

    /**
       @return The id of the Server to contact for this request.
     */
    public ObjectId getServerId() {
	return _serverId;
    }

    /**
       @return The contact point for the Module that originated this
       request.
     */
    public ServiceRequestRepEvt getServiceRequestRepEvt() {
	return _serviceRequestRepEvt;
    }

    /**
       Sets the name of the service requested of the target Server.
     */
    public void setServiceName(String serviceName) {
	_serviceName = serviceName;
    }

    /**
       Sets the value of the sub-function of the name service requested.
     */
    public void setServiceFunction(String serviceFunction) {
	_serviceFunction = serviceFunction;
    }

    /**
       Sets the id of the Server handling this request.
     */
    public void setServerId(ObjectId serverId) {
	_serverId = serverId;
    }

    /**
       Sets the contact point for the Module that originated this
       request.
     */
    public void setServiceRequestRepEvt(ServiceRequestRepEvt repEvt) {
	_serviceRequestRepEvt = repEvt;
    }

    /**
       Copies this object's fields into a generic form,
       a {@link java.util.Hashtable Hashtable}.  The keys should be
       type String and the values should be Serializable.
    */
    protected void updateHashtable() {
	// this method should only be called from writeObject

	// base fields
	put("serverId", _serverId);

	//  subclass fields (general)
	put("serviceName", _serviceName);
	if (_serviceFunction != null) {
	    put("serviceFunction", _serviceFunction);
	} else if (_fields != null) {
	    _fields.remove("serviceFunction");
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

	// base fields
	if (null == (_serverId = (ObjectId) get("serverId"))) {
	    // serverId and serviceName are essential: if either is absent from the table,
	    // deserialization fails. A value of another type throws ClassCastException.
	    throw new EssentialFieldMissingXcp("serverId");
	}

	// subclass fields (general)
	if (null == (_serviceName = (String) get("serviceName"))) {
	    throw new EssentialFieldMissingXcp("serviceName");
	}
	// serviceFunction is optional and reads back as null when absent.
	_serviceFunction = (String) get("serviceFunction");
    }

    /**
       Translate a call to put to the internal Hashtable
     */
    public Object put(Serializable key, Serializable value) {
	// Hashtable rejects null keys and values, so putting a null throws NullPointerException. Every
	// entry written here must be non-null.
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
}
