package nlk.resio;

import edu.cyverix.utils.SharedInfo;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.exception.resio.ResioXcp;

/**
* Manages the assignment, lookup and release of resource tokens.    
*/

public class ResourceTokenManager {
	 
	/*
	* getInstance
	*      this replaces the constructor for this class
	*
	* Synchronization:
	*      only need synchronization for the first construction
	*
	* Returns:
	*	a ResourceTokenManager
	*/
public synchronized static ResourceTokenManager getInstance() {
	String funcname = "ResourceTokenManager::getInstance: ";
	// The check and assignment run under the class lock, so concurrent first calls still get one
	// instance.
	if (_resourceTokenManager == null) {
		_resourceTokenManager = new ResourceTokenManager();
	}
	return _resourceTokenManager;
}

	/*
	* createToken
	*	This allocates a new ResourceToken and adds it to the Hashtable.
	*
	* Parameters:
	*	partName 
	*	pathname		the resource pathname	
	*	folderId		an open folderId
	*	resourceId		an open resourceId
	*	resourceInfo	a resourceInfo object
	*	zipEntries		a Hashtable of zip entries
	* 	desiredFormat	the desired format of the resource
	*	
	* Returns:
	* 	a ResourceToken
	*
	* Exceptions:
	* 	ResioXcp
	*/ 
public synchronized ResourceToken createToken(String partName, 
	                                          String pathname, 
	                                          ObjectId folderId, 
	                                          ObjectId resourceId,
	                                          ResourceInfo resourceInfo,
	                                          Hashtable zipEntries, 
	                                          String desiredFormat)
	    throws ResioXcp {
	    
	String funcname = "ResourceTokenManager::createToken: ";
	ResourceToken resourceToken = new ResourceToken(partName,
		                                            pathname,
		                                            folderId,
		                                            resourceId,
		                                            resourceInfo,
		                                            zipEntries,
		                                            desiredFormat);
	ObjectId resourceTokenId = resourceToken.getId();
	_tokens.put(resourceTokenId, resourceToken);
	if (_debug) System.out.println (funcname + "Hashing " + resourceToken);
	// A Timer is created only when none exists, so at most one sweep task runs per manager while
	// tokens are held.
	if (_timer == null) {
		_timer = new Timer();
		// The first sweep runs 10 s after the first token and then every 240 s, so a token that is
		// not accessed is released between 240 s and 480 s after its last access.
		_timer.schedule(new LockTimeoutTask(), 10000L, 240000L); // initial delay ms, period ms 
	}
	return resourceToken;
}

	/*
	* releaseToken
	*	This releases the ResourceToken and removes it from the Hashtable.
	*	
	* Parameters:
	*	tokenId	must not be null
	*
	* Returns:
	* 	the ResourceToken that was removed
	*
	* Exceptions:
	* 	NullPointerException	if tokenId	is null
	* 
	* Notes:     
	* 	If the Hashtable doesn't contain the ObjectId, it's treated like a no-op
	* 	and returns null.  If an exception occurs, the ResourceToken has been
	* 	removed and partially released.
	*/            
public ResourceToken releaseToken(ObjectId tokenId) {
    String funcname = "ResourceTokenManager::releaseToken: ";
    // removeToken takes the token out of the table first, so a token is never released while still
    // findable through getToken.
    ResourceToken token = removeToken(tokenId);    // should be in the hashtable
    if (token != null) { 
    	// When release throws, the token is already gone from the table and will not be swept
    	// again.
    	token.release();
    } else {
    	System.out.println(funcname + "Didn't expect this.removeToken (" + tokenId + ") to return null.");
    }
    return token;  
}

	/*
	* removeToken
	*	This removes the ResourceToken from the Hashtable and returns it.
	*   Cancels the timer once the Hashtable is empty.
	*	
	* Parameters:
	*	tokenId must not be null
	*
	* Returns:
	* 	the ResourceToken that was removed
	*
	* Exceptions:
	* 	NullPointerException	if tokenId	is null
	* 
	* Notes:     
	* 	Does not contact the server.  
	* 	If the Hashtable doesn't contain the ObjectId, returns null.
	*/            
public ResourceToken removeToken(ObjectId tokenId) {
	String funcname = "ResourceTokenManager::removeToken: ";
    // Hashtable.remove is itself synchronized, so the removal happens before the block below and
    // another thread can add a token in between; the empty check then sees the table as it is at
    // that moment.
    ResourceToken token = (ResourceToken) _tokens.remove(tokenId);
    synchronized(_tokens) {
    	// Cancelling at zero tokens stops the timer thread; createToken starts a new Timer when
    	// the next token is added, because it tests _timer for null.
    	if (_tokens.isEmpty() && _timer != null) {
    		_timer.cancel();
    		// Clearing the field is what lets createToken start a fresh Timer; a cancelled Timer
    		// cannot schedule tasks again.
    		_timer = null;
    		if (_debug) System.out.print("-");
    	} else {
    		if (_debug ) System.out.println(funcname + "_tokens.isEmpty() == " + _tokens.isEmpty());
    		if (!_tokens.isEmpty()) {
    			if (_debug) System.out.println(funcname + "_tokens.size() == " + _tokens.size());
    			Enumeration e = _tokens.elements();
    			while (e.hasMoreElements()) {
    				ResourceToken t = (ResourceToken) e.nextElement();
    			}
    		}
    		if (_debug) System.out.println(funcname + "(_timer == null) == " + (_timer == null));
    	}
    }
    return token;  
}

	/*
	* getToken
	*	This looks for a ResourceToken in the Hashtable and returns it.
	*	
	* Parameters:
	*	tokenId must not be null
	*
	* Returns:
	* 	the ResourceToken that was retrieved
	*
	* Exceptions:
	* 	NullPointerException	if tokenId	is null
	* 
	* Notes:     
	* 	If the Hashtable doesn't contain the ObjectId, it's treated like a no-op
	*  	and returns null.  
	*/            
public ResourceToken getToken(ObjectId tokenId) { 
	return (ResourceToken) _tokens.get(tokenId);
}

	/*
	* getNumTokens
	*	Returns the number of tokens in the Hashtable
	*/
public int getNumTokens() {
	return _tokens.size();
}

	/* findTokensByPathname
	* 	Searches the ResourceTokens in the _tokens Hashtable 
	*	and compares the input path with the pathname of each token that has
	*	an input stream to see if it starts with the input path.  This is
	*	intended for use in implementing the rename and delete file operations.
	*
	* Parameters:
	*	pathname 	the pathname prefix to look for	
	*	
	* Returns: 
	*	a Vector of ResourceToken objects whose pathnames start with the input pathname
	*
	* Side Effects: 
	*	none
	*
	* Exceptions: 
	*	NullPointerException
	*/
public Vector findTokensByPathname(String pathname) {
	if (pathname == null) {
		throw new NullPointerException("pathname");
	}
	Vector v = new Vector();
	Enumeration e = _tokens.keys();
	while (e.hasMoreElements()) {
		ObjectId tokenId = (ObjectId)e.nextElement();
		ResourceToken rt = (ResourceToken) _tokens.get(tokenId);
		// Only tokens with an open input stream count, and the test is a plain string prefix, so
		// "/a/b" also matches "/a/bc".
		if (rt.hasInputStream() && rt.getPathname().startsWith(pathname)) {
			v.addElement(rt);
		}
	}
	return v;
}

	/*
	* reportProblemTokensByPathname
	*	Prints the tokens (at most five) that would prevent deleting or
	*	renaming the given pathname.
	*/
public void reportProblemTokensByPathname(String pathname) {	
	// Any Error thrown below is caught and printed so that a diagnostic report never ends the
	// caller.
	String funcname = SharedInfo.getRequester() + ":RTM::reportProblems: ";
	try {
		if ( pathname != null) {
			Vector v = findTokensByPathname(pathname);
			if (v.size() > 0) { 
		      int n = v.size();
		      if (n == 1) {
		      	System.out.println(funcname + "The following token would prevent deleting or renaming " + pathname);
		      } else {
		      	System.out.println(funcname + "There are " + n + " tokens that would prevent deleting or renaming " + pathname);
		      	// Output is limited to the first five tokens in Vector order, which follows
		      	// Hashtable enumeration order and not creation order.
		      	if (n > 5) {
		      		n = 5;
		      		System.out.println(funcname + "We will only print the first " + n + " tokens.");
		      	}
		      }

		      for (int i = 0; i < n; i++) {
		      	ResourceToken rt = (ResourceToken) v.elementAt(i);
		        System.out.println(funcname + rt.toString());
		      }
		      
		    } else {
				System.out.println(funcname + "There are no allocated resource tokens that would prevent renaming or deleting " + pathname + "  Maybe some other process has it opened.");
			}	      
	    }
	} catch (Error e) {
		e.printStackTrace();
	}
}

// Instance variables
////////////////////////////////////////////////////////////////////
private Hashtable _tokens = new Hashtable(); 
private Hashtable _lastAccessTime = new Hashtable(); 
private Timer _timer;
private static ResourceTokenManager _resourceTokenManager;   

private class LockTimeoutTask extends TimerTask {
	String funcname = "ResourceTokenManager::LockTimeoutTask::run: ";
	@Override
	public void run() {
		if (_debug) System.out.println(funcname + "releasing ResourceTokens from Hashtable of size " + _tokens.size());
		Enumeration e = _tokens.keys();
		while (e.hasMoreElements()) {
			ObjectId tokenId = (ObjectId) e.nextElement();
			// The value can be null if another thread removed this key after the enumeration
			// returned it.
			ResourceToken rt = (ResourceToken) _tokens.get(tokenId);
			if (rt == null) continue;
			// getSetWasAccessed(false) reads the access flag and clears it in one call, so a token
			// survives a sweep only if it was accessed since the previous sweep.
			if (!rt.getSetWasAccessed(false)) {
				if (_debug) System.out.println(funcname + "Release RT " + rt);
				// releaseToken removes the entry from _tokens while the keys enumeration is still
				// open; Hashtable's legacy Enumeration does not throw
				// ConcurrentModificationException for this.
				_resourceTokenManager.releaseToken(tokenId);
			} else {
				if (_debug) System.out.println(funcname + "NOT Releasing RT " + rt);
			}
		}
		// The count is read after the sweep, so it covers only the tokens that were kept.
		if (_tokens.size() == 1) {
			System.out.println(funcname + "There is one token in use.");
		} else {
			System.out.println(funcname + "There are " + _tokens.size() + " tokens allocated.");
		}
		if (_debug) {
			Enumeration ee = _tokens.keys();
			while (ee.hasMoreElements()) {
				ObjectId tokenId = (ObjectId) ee.nextElement();
				ResourceToken rt = (ResourceToken) _tokens.get(tokenId);
				System.out.println(rt);
			}
		}			
	}
}

private boolean _debug = false;

}
