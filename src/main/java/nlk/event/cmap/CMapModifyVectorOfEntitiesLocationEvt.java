package nlk.event.cmap;

import core.base.Module;
import java.util.Vector;

/** Notification of a modification to the x,y location of multiple CMapEntity objects
 */
public class CMapModifyVectorOfEntitiesLocationEvt 
	extends CMapModifyEntityLocationEvt
	implements CMapVectorEvtInterface
{
	/** Constructor with no parameters
	 * Calls super(null).
	 */
	public CMapModifyVectorOfEntitiesLocationEvt() { super(null); }

	/** Constructor sending a broadcast or all modules
	* @param modulePtr - Pointer to module sending this message
	*/
	public CMapModifyVectorOfEntitiesLocationEvt( Module modulePtr )
	{
		// Passes the sending module up unchanged. _vEntities and _vExtPointValues both start null.
		super( modulePtr );
	}

	/** Constructor sending a targeted message to one or all modules
	* @param modulePtr - Pointer to module sending this message
	* @param doPrivateReply - If true, the reply to this event is private
	*/
	public CMapModifyVectorOfEntitiesLocationEvt( Module modulePtr, boolean doPrivateReply )
	{
		// Passes the private-reply flag up unchanged. Nothing checks that _vExtPointValues matches
		// _vEntities in length, so the sender must keep them aligned.
		super( modulePtr, doPrivateReply );
	}

	/** Get the vector of entities
	 * @return the Vector of entities
	 */
	public Vector getEntities() { return _vEntities; }
	
	/** Vector of entities
	 */
	public Vector _vEntities = null;

	/** External point values stored for the entities
	 */
	public Vector _vExtPointValues = null;
}
