package nlk.synCollab.client;

import java.util.Vector;

import nlk.base.BaseStorableObject;
import nlk.base.ExtHashtable;
import nlk.base.GraphicalEntity;
import nlk.base.ObjectId;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;
import nlk.util.storableEvents.Action;
import nlk.util.storableEvents.ConnectionDirectionModifiedAction;
import nlk.util.storableEvents.ControlPointAction;
import nlk.util.storableEvents.EntityMergedAction;
import nlk.util.storableEvents.EntityModifiedAction;
import nlk.util.storableEvents.EntityReplacedAction;

/**
 * This class helps users of action objects. It implements the logic
 * for deciding whether an action is valid or not. More specifically,
 * if it is a local action, and it was applied to entities, that already
 * have actions pending on in the queue, then it is invalid and must be
 * thrown out. If it is applied to a disjoint set of entities, then it
 * is ok to apply which is indicated by the return value.
 * <p>
 * If its is a remote action, it still does NOT report it, but only
 * removes entity/action combinations from the list of modified entities.
 */
public class ActionHelper
    extends BaseStorableObject
{
    /**
     * Creates a new action helper
     */
    public ActionHelper()
    {
        super(2);

        _myModifiedEntities = new ExtHashtable();
        init();
    }

    private void init()
    {
        // ExtHashtables contain
        //   key: ObjectId (entityId)
        //   value: ObjectId (entityId)
        _myModifiedEntities.put("101", new ExtHashtable());
        _myModifiedEntities.put("102", new ExtHashtable());
        // The ids 103, 104, 603 and 604 share one table, so an entity pending under any of them
        // also counts as pending for the others.
        ExtHashtable locationMod = new ExtHashtable();
        _myModifiedEntities.put("103", locationMod);
        _myModifiedEntities.put("104", locationMod);
        _myModifiedEntities.put("603", locationMod);
        _myModifiedEntities.put("604", locationMod);
        _myModifiedEntities.put("105", new ExtHashtable());
        _myModifiedEntities.put("301", new ExtHashtable());
        _myModifiedEntities.put("401", new ExtHashtable());

        // Ids not registered here have no table: add and remove ignore them, and a local action
        // with such an id is never accepted.
        _myModifiedEntities.put("501", new ExtHashtable());

        // The ids 701 and 702 share one table in the same way.
        ExtHashtable connectionMod = new ExtHashtable();
        _myModifiedEntities.put("701", connectionMod);
        _myModifiedEntities.put("702", connectionMod);
    }

    /**
     * Sets the client's id
     * @param clientId client id
     */
    public void setClientId(ObjectId clientId)
    {
        _clientId = clientId;

        // Keeps the stored copy of the id in step with the transient field.
        updateHashtable();
    }

    /**
     * Gets the client's id
     * @return client id
     */
    public ObjectId getClientId(ObjectId clientId)
    {
        return _clientId;
    }

    /**
     * Determines if the action can be applied. If the action is
     * from the local client, and it was applied to disjoint entities
     * then it is considered compatible.
     * @param clientId The identity representing the context of the client
     * @param action The action to apply
     */
    public boolean canApplyAction(ObjectId clientId, Action action)
    {
        // Local client
        boolean ok = true;

        // Interned so the == comparisons below against string literals match by identity; without
        // intern() an equal but distinct string would fall through every branch.
        String actionId = action.getActionId().intern();

        // If it is a local action
        if(clientId.equals(_clientId))
        {
            // Default to FALSE
            ok = false;

            // The cases below, correspond to the actions that go to
            // the service. They are still accepted based on whether they
            // were on disjoint entities.
            if(actionId == "101" || actionId == "102" ||
               actionId == "103" || actionId == "604" ||
               actionId == "104" || actionId == "603" ||
               actionId == "105" ||
               actionId == "301" ||
               actionId == "401" ||
               actionId == "501" ||
               actionId == "701" ||
               actionId == "702")
            {
                Vector entities = action.getVectorOfEntities();
                ObjectId entityId = getEntityId(action);

                // The id is appended to the vector the action returns. A repeat of the same id is
                // harmless because the tables are keyed by id.
                if(entityId != null) entities.add(entityId);

                // Rejected only when every id is already pending under this action id. One
                // unrecorded id lets it through. An empty list also counts as all pending, so it
                // is rejected.
                ok = !areInModifiedEntities(actionId, entities);
            }

            // This case is always accepted.
            else if(actionId == "601")
            {
                ok = true;
                action.setClientUserName(null);
            }
        }

        // If it is from a remote client and can be applied, remove
        // entities that could be cancelled out from the modify
        // entity lists.
        else
        {
            // Remote actions are never rejected; ok stays true and they only clear the matching
            // pending entries.
            Vector entities = action.getVectorOfEntities();
            ObjectId entityId = getEntityId(action);

            if(entityId != null) entities.add(entityId);

            // Ids not present, or action ids with no table, are ignored here.
            removeModifiedEntities(actionId, entities);
        }

        return ok;
    }

    /**
     * Reports a local action. This makes an entry that the local client
     * was working on these entities even though it was still not
     * initiated (so that other clients trying to perform action on
     * the same entities will be denied)
     * @param action The action to report
     */
    public void reportLocalAction(Action action)
    {
        Vector entities = action.getVectorOfEntities();
        ObjectId entityId = getEntityId(action);

        if(entityId != null) entities.add(entityId);
        addModifiedEntities(action.getActionId().intern(), entities);
   }

    private ObjectId getEntityId(Action action)
    {
        if(action instanceof EntityModifiedAction)
        {
            return ((EntityModifiedAction)action).getEntityId();
        }

        else if(action instanceof EntityMergedAction)
        {
            return ((EntityMergedAction)action).getGraphicalEntityId();
        }

        else if(action instanceof EntityReplacedAction)
        {
            return ((EntityReplacedAction)action).getNewEntityId();
        }

        else if(action instanceof ControlPointAction)
        {
            Object entity = ((ControlPointAction)action).getGraphicalEntity();

            if(entity instanceof ObjectId)
            {
                return (ObjectId)entity;
            }

            else if(entity instanceof GraphicalEntity)
            {
                return ((GraphicalEntity)entity).getId();
            }
        }

        else if(action instanceof ConnectionDirectionModifiedAction)
        {
            return ((ConnectionDirectionModifiedAction)action).getEntityId();
        }

        return null;
    }

    /**
     * If all the entities are in the ActionHelper then a similar
     * action is processing (the saem type of action and on the
     * same entities); return true, else false
     * @param actionId Action class
     * @param entities Vector containing either ObjectIds/GraphicalEntities
     */
    private boolean areInModifiedEntities(String actionId, Vector entities)
    {
        // An unknown action id reports true, so a local action with no table is treated as busy.
        ExtHashtable myEntities = (ExtHashtable)_myModifiedEntities.get(actionId);

        if(myEntities!=null)
        {
            // Locking the inner table means ids that share a table also share a lock.
            synchronized(myEntities)
            {
                for(int i=0; i<entities.size(); i++)
                {
                    ObjectId id = null;
                    Object obj = entities.elementAt(i);

                    if(obj instanceof ObjectId)
                    {
                        id = (ObjectId)obj;
                    }
                    else if(obj instanceof GraphicalEntity)
                    {
                        id = ((GraphicalEntity)obj).getId();
                    }

                    // An element that is neither an ObjectId nor a GraphicalEntity, or has no id,
                    // makes the whole check false.
                    if(id==null) return false;
                    if(!myEntities.containsKey(id)) return false;
                }

                // All the ids, are in the hashtable
                return true;
            }
        }

        // It is in an unknown category that will be processed?
        return true;
    }

    /**
     * Determines if the entity is currently being modified by
     * this type of action at the present time.
     * @param actionId The action class of the modification
     * @param id The object's id
     */
    private boolean isInModifiedEntities(String actionId, ObjectId id)
    {
        // An unknown action id reports false here, the opposite of the default in
        // areInModifiedEntities.
        ExtHashtable myEntities = (ExtHashtable)_myModifiedEntities.get(actionId);

        if(myEntities!=null)
        {
            synchronized(myEntities)
            {
                return myEntities.containsKey(id);
            }
        }

        // It is in an unknown category that will be processed?
        return false;
    }

    /**
     * Add the list of GraphicalEntity to this one
     * @param actionId The action id
     * @param entities The vector of entities
     */
    public void addModifiedEntities(String actionId, Vector entities)
    {
        ExtHashtable myEntities = (ExtHashtable)_myModifiedEntities.get(actionId);

        if(myEntities!=null)
        {
            synchronized(myEntities)
            {
                for(int i=0; i<entities.size(); i++)
                {
                    ObjectId id = null;
                    Object obj = entities.elementAt(i);

                    if(obj instanceof ObjectId)
                    {
                        id = (ObjectId)obj;
                    }
                    else if(obj instanceof GraphicalEntity)
                    {
                        id = ((GraphicalEntity)obj).getId();
                    }

                    // Elements without a usable id are skipped rather than failing the whole add.
                    if(id!=null)
                    {
                        myEntities.put(id, id);
                    }
                }
            }
        }
    }

   public void addModifiedEntity(String actionId, ObjectId entityId)
   {
    ExtHashtable myEntities = (ExtHashtable)_myModifiedEntities.get(actionId);

      if(myEntities!=null)
        {
            synchronized(myEntities)
            {
               myEntities.put(entityId, entityId);
        }
    }
   }

  /**
     * Removes the list of modified entities
     * @param actionId The action id
     * @param entities The entities to be removed
     */
    public void removeModifiedEntities(String actionId, Vector entities)
    {
        ExtHashtable myEntities = (ExtHashtable)_myModifiedEntities.get(actionId);

        if(myEntities!=null)
        {
            synchronized(myEntities)
            {
                for(int i=0; i<entities.size(); i++)
                {
                    ObjectId id = null;
                    Object obj = entities.elementAt(i);

                    if(obj instanceof ObjectId)
                    {
                        id = (ObjectId)obj;
                    }
                    else if(obj instanceof GraphicalEntity)
                    {
                        id = ((GraphicalEntity)obj).getId();
                    }

                    if(id!=null)
                    {
                        myEntities.remove(id);
                    }
                }
            }
        }
    }

    /**
     * Explicitly remove an action and entity combination from
     * the action helper
     * @param actionId The id
     * @param entityId The object identity modified
     */
    public void removeModifiedEntity(String actionId, ObjectId entityId)
    {
        ExtHashtable myEntities = (ExtHashtable)_myModifiedEntities.get(actionId);

        if(myEntities!=null)
        {
            synchronized(myEntities)
            {
                myEntities.remove(entityId);
            }
        }
    }

    /**
     * Use this method to overload updating transient fields when you have
     * to, for instance, modify an field's initialization. Note that everytime
     * you overload this method you should call the super's.
     */
    public void updateTransients()
        throws IncompatibleVersionXcp, EssentialFieldMissingXcp, VersionMismatchXcp
    {
        super.updateTransients();

        // This function is used to update transient fields (those are usually
        // processed on the extended IO objects)
        _myModifiedEntities = (ExtHashtable)get(MODIFIED_ENTITIES);

        if(_myModifiedEntities==null)
        {
            _myModifiedEntities = new ExtHashtable();
            init();
        }

        // May leave the client id null until setClientId is called.
        _clientId = (ObjectId)get(CLIENT_ID);
    }

    /**
     * Use this method to overload updating transient fields in the
     * hashtable when you have to, for instance, modify an field's
     * initialization. Note that everytime you overload this method
     * you should call the super's.
     */
    public void updateHashtable()
    {
        super.updateHashtable();

        // Null fields are not written, so an earlier stored value under that key stays in place.
        if(_myModifiedEntities!=null) put(MODIFIED_ENTITIES, _myModifiedEntities);
        if(_clientId!=null) put(CLIENT_ID, _clientId);
    }

    /**
     * The list of actions and corresponding entities working
     * on. For example:
     *   key: an action id
     *   value: Hashtable {id,id},{id,id},..
     */
    public static final String MODIFIED_ENTITIES = "myModifiedEntities"; // Type ExtHashtable
    public static final String CLIENT_ID = "clientId"; // Type ObjectId

    // *** Transient Data ***

    // The client's id
    private transient ObjectId _clientId = null;
    // The actions been worked on right now.
    private transient ExtHashtable _myModifiedEntities = null;

    // Generated serial number
    private static final long serialVersionUID = -4773388582021993839L;
}
