package nlk.synCollab.messages;

import nlk.base.ObjectId;

/**
 * RTP data message carrying raw data bytes.
 */
public class DataRTPMessage extends RTPMessage
{
    //////////////////////////////////////////////////
    ///////////////// public //////////////////////////
    //////////////////////////////////////////////////


    /**
     * @param cmapResId	the resource id of concept map
     * @param data	the message data bytes
     */
    public DataRTPMessage(ObjectId cmapResId,
                          byte[] data)
    {
        // All data is held by RTPMessage; only the class distinguishes data from control messages.
        super(cmapResId,
              data,
              TRANSIENT_VARIABLE_COUNT);
    }


    //////////////////////////////////////////////////
    ///////////////// private /////////////////////////
    //////////////////////////////////////////////////


    private static final int TRANSIENT_VARIABLE_COUNT = 0;

    /**
     * Fixed so that serialized data messages remain readable.
     */
    private static final long serialVersionUID = 1494234820441551322L;
}
