package nlk.synCollab.messages;

import nlk.base.ExtVector;
import nlk.base.ObjectId;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;

/**
 * Message containing informatoin about overwriting an entity 
 * selection by another client.
 * 
 */
public class EntitySelectionLostMessage extends Message
{
   //////////////////////////////////////////////////
   ///////////////// public //////////////////////////
   //////////////////////////////////////////////////

   /**
    * @param cmapResId	               the resource id of concept map
    * @param selectionLostClientId	     the id of the client whose selection was overwritten
    * @param selectionGainedClientId	  the id of the client who overwrote the selection
    * @param selectionGainedClientUserName the user name of the client who overwrote the selection
    * @param entityIds	               the vector of entity ids overwritten
    * @param entityPositions            the vector of positions corresponding to entities overwritten
    */
   public EntitySelectionLostMessage(ObjectId cmapResId,
                                     ObjectId selectionLostClientId,
                                     ObjectId selectionGainedClientId,
                                     String selectionGainedClientUserName,
                                     ExtVector entityIds,
                                     ExtVector entityPositions)
   {
      // The client whose selection was lost is the message's client id, so this message is
      // addressed to that client.
      super(cmapResId,
            selectionLostClientId,
            TRANSIENT_VARIABLE_COUNT);

      if (selectionGainedClientId == null)
      {
         throw new NullPointerException("selectionGainedClientId");
      }

      if (selectionGainedClientUserName == null)
      {
         throw new NullPointerException("selectionGainedClientUserName");
      }

      if (entityIds == null)
      {
         throw new NullPointerException("entityIds");
      }

      if (entityPositions == null)
      {
         throw new NullPointerException("entityPositions");
      }

      _selectionGainedClientId = selectionGainedClientId;

      _selectionGainedClientUserName = selectionGainedClientUserName;

      // The vectors are stored as given; entity ids and positions are paired by index, so both
      // must have the same length and order.
      _entityIds = entityIds;

      _entityPositions = entityPositions;
   }


   /**
    * Get the selection gained client id.
    * <p>
    * @return the client id
    */
   public ObjectId getSelectionGainedClientId()
   {
      return _selectionGainedClientId;
   }


   /**
    * Get the selection gained client user name.
    * <p>
    * @return the user name
    */
   public String getSelectionGainedClientUserName()
   {
      return _selectionGainedClientUserName;
   }


   /**
    * Get entity id vector.
    * <p>
    * @return entity ids
    */
   public ExtVector getEntityIds()
   {
      return _entityIds;
   }


   /**
    * Get entity position vector.
    * <p>
    * @return entity positions
    */
   public ExtVector getEntityPositions()
   {
      return _entityPositions;
   }


   /**
    * @see Message#updateHashtable
    */
   public void updateHashtable()
   {
      super.updateHashtable();

      put(SELECTION_GAINED_CLIENT_ID_KEY, _selectionGainedClientId);

      put(SELECTION_GAINED_CLIENT_USER_NAME_KEY, _selectionGainedClientUserName);

      // Both vectors must be written together, since readers pair ids with positions.
      put(ENTITY_IDS_KEY, _entityIds);

      put(ENTITY_POSITIONS_KEY, _entityPositions);
   }


   /**
    * @see Message#updateTransients
    */
   public void updateTransients() throws EssentialFieldMissingXcp,
                                         IncompatibleVersionXcp,
                                         VersionMismatchXcp
   {
      super.updateTransients();

      _selectionGainedClientId = (ObjectId) get(SELECTION_GAINED_CLIENT_ID_KEY);

      _selectionGainedClientUserName = (String) get(SELECTION_GAINED_CLIENT_USER_NAME_KEY);

      _entityIds = (ExtVector) get(ENTITY_IDS_KEY);

      _entityPositions = (ExtVector) get(ENTITY_POSITIONS_KEY);
   }


   //////////////////////////////////////////////////
   ///////////////// private /////////////////////////
   //////////////////////////////////////////////////


   private transient ObjectId _selectionGainedClientId;         // the id of the selection gained client

   private transient String _selectionGainedClientUserName;     // the user name of the selection gained client

   private transient ExtVector _entityIds;                      // the ids of the selected entities

   private transient ExtVector _entityPositions;                // the positions of the selected entities

   private static final String SELECTION_GAINED_CLIENT_ID_KEY = "selection_gained_client_id";

   private static final String SELECTION_GAINED_CLIENT_USER_NAME_KEY = "selection_gained_client_user_name";

   private static final String ENTITY_IDS_KEY = "entity_ids";

   private static final String ENTITY_POSITIONS_KEY = "entity_positions";

   /**
    * Four transient fields: gained client id, its user name, entity ids and entity positions.
    */
   private static final int TRANSIENT_VARIABLE_COUNT = 4;

   private static final long serialVersionUID = -8886363697185366422L;
}
