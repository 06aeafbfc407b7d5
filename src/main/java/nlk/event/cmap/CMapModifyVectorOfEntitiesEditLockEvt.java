package nlk.event.cmap;

import core.base.Module;
import java.util.Vector;

/** Notification of a modification to the edit lock status of multiple CMapEntity objects
 */
public class CMapModifyVectorOfEntitiesEditLockEvt 
	extends CMapModifyEntityEditLockEvt
	implements CMapVectorEvtInterface
{
	/** Constructor with no parameters
	 * Calls super(null).
	 */
	public CMapModifyVectorOfEntitiesEditLockEvt() { super(null); }

	/** Constructor sending a broadcast or all modules
	* @param modulePtr - Pointer to module sending this message
	*/
	public CMapModifyVectorOfEntitiesEditLockEvt( Module modulePtr )
	{
		// Passes the sending module up unchanged. The single _locked flag from the parent applies
		// to every entity in _vEntities.
		super( modulePtr );
	}

	/** Constructor sending a targeted message to one or all modules
	* @param modulePtr - Pointer to module sending this message
	* @param doPrivateReply - If true, the reply to this event is private
	*/
	public CMapModifyVectorOfEntitiesEditLockEvt( Module modulePtr, boolean doPrivateReply )
	{
		// Passes the private-reply flag up unchanged. _vEntities starts null, and getEntities
		// returns the stored reference, so callers must allow for null.
		super( modulePtr, doPrivateReply );
	}

	/** Get the vector of entities
	 * @return the Vector of entities
	 */
	public Vector getEntities() { return _vEntities; }
	
	/** Vector of entities
	 */
	public Vector _vEntities = null;
}
