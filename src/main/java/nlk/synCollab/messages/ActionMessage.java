package nlk.synCollab.messages;

import nlk.base.ObjectId;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;
import nlk.synCollab.common.Packet;

/**
 * A message containing a single action information.
 * 
 */
public class ActionMessage extends Message
{
    //////////////////////////////////////////////////	
    ///////////////// public //////////////////////////
    //////////////////////////////////////////////////

    /**
     *
     * @param cmapResId      ID of the concept map resource
     * @param clientId       client ID of the message
     * @param packet         packet containing the action
     */
    public ActionMessage(ObjectId cmapResId,
                         ObjectId clientId,
                         Packet packet)
    {
        // The superclass constructor runs before the null check, so a null packet is rejected only
        // after the base fields are set up.
        super(cmapResId,
              clientId,
              TRANSIENT_VARIABLE_COUNT);

        if (packet == null)
        {
            throw new NullPointerException("packet");
        }

        _packet = packet;
    }


    /**
     * Get packet
     *
     * @return packet
     */
    public Packet getPacket()
    {
        return _packet;
    }


    /**
     * Property update: update hashtable
     */
    public void updateHashtable()
    {
        super.updateHashtable();

        // The packet is stored under PACKET_KEY; the same key must be read back in
        // updateTransients or the packet is lost across transport.
        put(PACKET_KEY, _packet);
    }


    /**
     * Property update: update transients
     *
     * @exception EssentialFieldMissingXcp
     * @exception IncompatibleVersionXcp
     * @exception VersionMismatchXcp
     */
    public void updateTransients() throws EssentialFieldMissingXcp, IncompatibleVersionXcp, VersionMismatchXcp
    {
        super.updateTransients();

        // Restores the transient packet from the hashtable. If the key is absent this yields null,
        // and no null check is repeated here, unlike in the constructor.
        _packet = (Packet) get(PACKET_KEY);
    }


    //////////////////////////////////////////////////	
    ///////////////// private /////////////////////////
    //////////////////////////////////////////////////


    private transient Packet _packet;       

    private static final String PACKET_KEY = "packet";

    /**
     * Counts the transient fields this class adds to the hashtable; here only the packet.
     */
    private static final int TRANSIENT_VARIABLE_COUNT = 1;

    private static final long serialVersionUID = -1832397825376349715L;
}
