package nlk.synCollab.messages;

import nlk.base.ObjectId;

/**
 * RTP control message carrying raw data bytes.
 */
public class ControlRTPMessage extends RTPMessage
{
    //////////////////////////////////////////////////
    ///////////////// public //////////////////////////
    //////////////////////////////////////////////////

    /**
     *
     * @param cmapResId	the resource id of concept map
     * @param data	the message data bytes
     */
    public ControlRTPMessage(ObjectId cmapResId,
                             byte[] data)
    {
        // All data is held by RTPMessage, so this class adds no transient fields.
        super(cmapResId,
              data,
              TRANSIENT_VARIABLE_COUNT);
    }


    //////////////////////////////////////////////////
    ///////////////// private /////////////////////////
    //////////////////////////////////////////////////


    private static final int TRANSIENT_VARIABLE_COUNT = 0;

    /**
     * Fixed so that serialized control messages remain readable.
     */
    private static final long serialVersionUID = -8932182664358725526L;
}
