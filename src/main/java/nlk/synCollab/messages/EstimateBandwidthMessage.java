package nlk.synCollab.messages;

import nlk.base.ObjectId;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;

/**
 * Message used to estimate bandwidth between client and service.
 * 
 */
public class EstimateBandwidthMessage extends Message
{
   //////////////////////////////////////////////////	
   ///////////////// public //////////////////////////
   //////////////////////////////////////////////////


   /**
    * Bandwidth estimation message constructor.
    * <p>
    * @param cmapResId          the resource id of concept map
    * @param serviceDepartureTime     service message departure time
    * @param originalMessageSize      estimated size of the message the service was replying to
    */
   public EstimateBandwidthMessage(ObjectId cmapResId,
                                   long serviceDepartureTime,
                                   int originalMessageSize)
   {
      super(cmapResId,
            TRANSIENT_VARIABLE_COUNT);

      _serviceDepartureTime = serviceDepartureTime;

      _originalMessageSize = originalMessageSize;

      // This runs after the fields are set, so the size estimate includes them;
      // getBothMessagesSize then adds it to the original size, for example 1200 + 80 = 1280.
      estimateMessageSize(); // calculate the size of this message
   }


   /**
    * Set flag indicating that the service was replying to send map to client message.
    */
   public void setReplyingToSendMapToClientMsg()
   {
      _replyToSendMapToClientMessage = true;
   }


   /**
    * Return time of departure for service message.
    * <p>
    * @return  servie message departure time
    */
   public long getServiceDepartureTime()
   {
      return _serviceDepartureTime;
   }


   /**
    * Get the size of the first message reply.
    * <p>
    * @return size of the original message
    */
   public int getOriginalMessageSize()
   {
      return _originalMessageSize;
   }


   /**
    * Get the size of the original message plus this message
    * <p>
    * @return size of both messages
    */
   public int getBothMessagesSize()
   {
      // Uses the size estimated in the constructor; it is not recomputed after the reply flag is
      // set.
      return _originalMessageSize + _size;
   }


   /**
    * Return true if the first message sent to the client was send map to client
    * message.
    *
    * @return true, if service is replying to send map to client
    */
   public boolean isReplyingToSendMapToClientMsg()
   {
      return _replyToSendMapToClientMessage;
   }


   /**
    * @see Message#updateHashtable
    */
   public void updateHashtable()
   {
      super.updateHashtable();

      // The primitives are autoboxed to Long, Integer and Boolean here and unboxed on read.
      put(SERVICE_DEPARTURE_TIME_KEY, _serviceDepartureTime);

      put(ORIGINAL_MESSAGE_SIZE_KEY, _originalMessageSize);

      put(REPLY_TO_SEND_MAP_TO_CLIENT_MESSAGE_KEY, _replyToSendMapToClientMessage);
   }


   /**
    * @see Message#updateTransients
    */
   public void updateTransients() throws EssentialFieldMissingXcp,
   IncompatibleVersionXcp,
   VersionMismatchXcp 
   {
      super.updateTransients();

      // Unboxing throws NullPointerException if a key is missing, so all three keys must be
      // present on receipt.
      _serviceDepartureTime = (Long) get(SERVICE_DEPARTURE_TIME_KEY);

      _originalMessageSize = (Integer) get(ORIGINAL_MESSAGE_SIZE_KEY);

      _replyToSendMapToClientMessage = (Boolean) get(REPLY_TO_SEND_MAP_TO_CLIENT_MESSAGE_KEY);
   }


   //////////////////////////////////////////////////	
   ///////////////// private /////////////////////////
   //////////////////////////////////////////////////

   private transient long _serviceDepartureTime;         // the time the first message sent to the client left the service

   private transient int _originalMessageSize;           // estimated size of message sent to the client

   private transient boolean _replyToSendMapToClientMessage = false; // true if the orginal message was SendMapToClient message

   private static final String SERVICE_DEPARTURE_TIME_KEY = "service_departure_time";

   private static final String ORIGINAL_MESSAGE_SIZE_KEY = "original_message_size";

   private static final String REPLY_TO_SEND_MAP_TO_CLIENT_MESSAGE_KEY = "reply_to_send_map_to_client_message";

   /**
    * Three transient fields: departure time, original size and the reply flag.
    */
   private static final int TRANSIENT_VARIABLE_COUNT = 3;

   private static final long serialVersionUID = 6164735737326235207L;
}
