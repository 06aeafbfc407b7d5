package nlk.base;

import core.util.SysUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;

/** This subclass of Resource represents a Resource in an external Project
 * or an external file.
 * Instead of holding a copy of the target Resource, the AliasResource
 * maintains references to the target Resource, its Project and its Server,
 * or a URL to the external file.
 */
public class AliasResource extends Resource implements Cloneable
{
     // Instance Variables ---------------------------------------------
     /** A Reference to the ObjectId of the target Resource of the
     * Project in which the target Resource is an Element of. */
     protected transient ObjectId _targetResourceId;
     /** A Reference to the ObjectId of the target Resource's Project. */
     protected transient ObjectId _targetProjectId;
     /** A Reference to the ObjectId of the target Resource's Project's Server. */
     protected transient ObjectId _targetServerId;
     /**
      * Set only for file aliases; the id-based constructors leave it null.
      */
     protected transient URL _targetURL;
     
     // Constant Strings -----------------------------------------------------
     /** The Hashtable key to the target Resource's ObjectId reference. */
     protected static final String REMOTE_RESOURCE_ID_KEY = "_targetResourceId";
     /** The Hashtable key to the target Resource's Project's ObjectId reference. */
     protected static final String REMOTE_PROJECT_ID_KEY = "_targetProjectId";
     /** The Hashtable key to the target Resource's Project's Server's ObjectId reference. */
     protected static final String REMOTE_SERVER_ID_KEY = "_targetServerId";
     /**
      * The URL is stored in its string form and parsed back in updateTransients.
      */
     protected static final String TARGET_URL_KEY = "_targetURL";
     /** The total number of this Object's transient variables,
      * including those of its superclasses. */
     private static final int TRANSIENT_VARIABLE_COUNT = 3;
     private static final long serialVersionUID = 115701208341200928L;
     
     // Constructors ---------------------------------------------------------
     /** Creates an AliasResource using the given parameters.
      * @param targetServerId The ObjectId reference to the target Resource's Project's Server.
      * @param targetProjectId The ObjectId reference to the target Rrsource's Project.
      * @param targetResourceId The ObjectId reference to the target Resource.
      */
     public AliasResource (ObjectId targetServerId, ObjectId targetProjectId, ObjectId targetResourceId)
     {
          // Delegates with no extra subclass slots.
          this (targetServerId,targetProjectId,targetResourceId,0);
     }
     
     public AliasResource( File file ) throws Exception
     {
          // The file form reserves a single slot, unlike the three reserved by the id form.
          super(1);
          
          if (null == file)
               throw new NullPointerException("file");
          
          // The ids stay null, so isTargetExternalFile returns true for this alias.
          _targetURL = SysUtils.toURL(file);
     }
     
     /**
      * Creates part of an AliasResource.  This is for subclasses.  Other classes should use the public constructor
      * AliasResource(ObjectId,ObjectId,ObjectId).
      *
      * @param subclassHashtableSize The number of slots the subclass wants.
      * @param targetServerId The ObjectId reference to the target Resource's Project's Server.
      * @param targetProjectId The ObjectId reference to the target Rrsource's Project.
      * @param targetResourceId The ObjectId reference to the target Resource.
      * @see #AliasResource(ObjectId,ObjectId,ObjectId)
      */
     protected AliasResource (ObjectId targetServerId, ObjectId targetProjectId, ObjectId targetResourceId, int subclassHashtableSize)
     {
          // All three target ids are required for a project alias.
          super(subclassHashtableSize + TRANSIENT_VARIABLE_COUNT);
          
          if (null == targetServerId)
               throw new NullPointerException("targetServerId");
          if (null == targetProjectId)
               throw new NullPointerException("targetProjectId");
          if (null == targetResourceId)
               throw new NullPointerException("targetResourceId");
          
          _targetServerId = targetServerId;
          _targetProjectId = targetProjectId;
          _targetResourceId = targetResourceId;
     }
     
     /** Creates an AliasResource with the given ObjectId.
      * @param id The ObjectId reference to this AliasResource.
      */
     protected AliasResource (ObjectId id)
     {
          super(id, TRANSIENT_VARIABLE_COUNT);
     }
     
     /** Creates an AliasResource with the given ObjectId.
      * @param id The ObjectId reference to this AliasResource.
      * @param subclassHashtableSize The number of slots the subclass wants.
      */
     protected AliasResource (ObjectId id, int subclassHashtableSize)
     {
          super(id, subclassHashtableSize + TRANSIENT_VARIABLE_COUNT);
     }
     
     // Instance Methods -----------------------------------------------------
     /** Returns the ObjectId reference to the target Project. */
     public ObjectId getTargetProjectId ()
     {
          return _targetProjectId;
     }
     
     /**
      * Changes the target Project.
      *
      * @param targetProjectId The new remote project to attach to.
      */
     public void setTargetProjectId (ObjectId targetProjectId)
     {
          if (null == targetProjectId)
               throw new NullPointerException("targetProjectId");
          _targetProjectId = targetProjectId;
          
          // Each setter rejects null, then marks the object modified.
          setModified();
     }
     
     /** Returns whether the target is an external file.
      * @return true if and only if <tt>_targetURL != null</tt> or false otherwise.
      */
     public boolean isTargetExternalFile ()
     {
          // Only the URL decides this; the ids are not checked.
          return _targetURL != null;
     }
     
     /** Returns the ObjectId reference to the target Server. */
     public ObjectId getTargetServerId ()
     {
          return _targetServerId;
     }
     
     public URL getTargetURL()
     {
          return _targetURL;
     }
     
     /** Sets the ObjectId reference to the target Server.
      * @param targetServerId The desired ObjectId reference.
      */
     public void setTargetServerId (ObjectId targetServerId)
     {
          if (null == targetServerId)
               throw new NullPointerException("targetServerId");
          
          _targetServerId = targetServerId;
          setModified();
     }
     
     /** Gets the target Resource's Id.
      *
      * @return The ObjectId of the target Resource for this AliasResource.
      */
     public ObjectId getTargetResourceIdRef ()
     {
          return _targetResourceId;
     }
     
     /** Sets the target Resource's Id.
      * @param id The desired ObjectId of the target Resource.
      */
     public void setTargetResourceId (ObjectId id)
     {
          if (null == id)
               throw new NullPointerException("id");
          
          _targetResourceId = id;
          setModified();
     }
     
     /** Initializes this Resource from its Hashtable. */
     public void updateTransients () throws IncompatibleVersionXcp, EssentialFieldMissingXcp, VersionMismatchXcp
     {
          super.updateTransients();
          
          try
          {
               // remote resource id
               _targetResourceId = (ObjectId) get(REMOTE_RESOURCE_ID_KEY);
               // Any id may come back null here; the check below decides whether that is
               // acceptable.
               _targetProjectId = (ObjectId) get(REMOTE_PROJECT_ID_KEY);
               _targetServerId = (ObjectId) get(REMOTE_SERVER_ID_KEY);
               
               String targetURLStr = (String) get( TARGET_URL_KEY );
               if( targetURLStr != null )
               {
                    try
                    {
                         // A malformed URL is only printed and leaves _targetURL null. The load
                         // then fails below unless all three ids are present.
                         _targetURL = new URL( targetURLStr );
                    }
                    catch( MalformedURLException mue )
                    {
                         mue.printStackTrace();
                    }
               }
               
               // Loading succeeds with a URL, or with all three ids. For example, a URL with no
               // ids passes, while two ids and no URL throw.
               if( _targetURL == null && ( _targetResourceId == null || _targetProjectId == null || _targetServerId == null ) )
                    throw new EssentialFieldMissingXcp();
          }
          catch (ClassCastException e)
          {
               // A stored value of the wrong type surfaces as IncompatibleVersionXcp.
               throw new IncompatibleVersionXcp();
          }
     }
     
     /** Stores my transient fields in my Hashtable. */
     public void updateHashtable ()
     {
          super.updateHashtable();
          
          // The resource id alone decides which form is written. With it, the three ids are stored
          // and the URL is left out. Without it, the URL string is stored, and a null _targetURL
          // throws NullPointerException.
          if( _targetResourceId != null )
          {
               put(REMOTE_RESOURCE_ID_KEY, _targetResourceId);
               put(REMOTE_PROJECT_ID_KEY, _targetProjectId);
               put(REMOTE_SERVER_ID_KEY, _targetServerId);
          }
          else
               put( TARGET_URL_KEY, _targetURL.toString() );
     }
     
     
}
