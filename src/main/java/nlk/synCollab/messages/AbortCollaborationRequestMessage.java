package nlk.synCollab.messages;

import nlk.base.ObjectId;

/**
 * Message notifying that collaboration request has been aborted.
 * 
 */
public class AbortCollaborationRequestMessage extends Message
{
    //////////////////////////////////////////////////	
    ///////////////// public //////////////////////////
    //////////////////////////////////////////////////

    /**
     * @param cmapResId           resource id of concept map
     * @param clientId            id of client
     */
    public AbortCollaborationRequestMessage(ObjectId cmapResId, ObjectId clientId)
    {
        // The id arguments reach the superclass in the order client id then map id, while the
        // sibling messages pass map id first. Swapping them here would change which id the base
        // message records in each slot.
        super(clientId,
              cmapResId,
              TRANSIENT_VARIABLE_COUNT);
    }


    //////////////////////////////////////////////////	
    ///////////////// private /////////////////////////
    //////////////////////////////////////////////////


    private static final int TRANSIENT_VARIABLE_COUNT = 0;

    /**
     * Fixed so that serialized forms stay compatible; changing it breaks deserialization of
     * messages written before the change.
     */
    private static final long serialVersionUID = -8487015684070696436L;
}
