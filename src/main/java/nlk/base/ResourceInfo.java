package nlk.base;

import java.util.Locale;
import java.util.Vector;

import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.InvalidParameterXcp;
import nlk.exception.ItemNotFoundXcp;
import nlk.exception.VersionMismatchXcp;
import nlk.util.AccentComposer;
import nlk.util.MIMETypeFileInfoMapper;
import nlk.util.Mapper;
import nlk.util.TextUtils;

import us.quadenia.util.Base64Transcoders;

/**
 * Meta information for a resource.
 */

public class ResourceInfo
    extends BaseStorableObject
    implements Cloneable
{

  /**
   * Creates a new ResourceInfo.
   * @param resource the Resource whose meta info this object
   * describes. It is assumed that the id of this object is
   * the Resource's id.
   * @param resourceName The name of the Resource. Examples of
   * suitable names include "hydro4" and "Chesapeake Bay Project"
   * @param resourceDescription A short description of the
   * Resource's content.
   * @param owner The owner of this Resource.
   * @param creator Person or entity who created the resource.
   * @param MIMEType The MIMEType of the Resource
   */
  public ResourceInfo(Resource resource, 
                      String resourceName, 
                      String resourceDescription, 
                      String owner, 
                      String creator, 
                      MIMEType MIMEType)
  {
    // "TRANSIENT_VARIABLE_COUNT"
    // is the number of transient variables (as named with
    // static string constants within the class) which
    // need to be present in the hashtable

    super(TRANSIENT_VARIABLE_COUNT);

    if (null == resource)
      {
        throw new NullPointerException("resource");
      }
    if (null == resourceName)
      {
        throw new NullPointerException("resourceName");
      }
    if (null == resourceDescription)
      {
        throw new NullPointerException("resourceDescription");
      }
    if (null == owner)
      {
        throw new NullPointerException("owner");
      }
    if (null == creator)
      {
        throw new NullPointerException("creator");
      }
    if (null == MIMEType)
      {
        throw new NullPointerException("MIMEType");
      }

    _resource = resource;
    // The resource id is copied once; a later setNewResourceId() changes only this field, not the
    // Resource's own id.
    _resourceId = resource.getId();
    // Names are passed through AccentComposer before use, so the stored name may differ from the
    // argument when it contains accents.
    _resourceName = AccentComposer.composeAccents(resourceName);
    _resourceDescription = resourceDescription;
    _owner = owner;
    _creator = creator;
    _MIMEType = MIMEType;
    _resourceClassName = resource.getClass().getName();
    // The default filename is the composed name followed by the primary extension for the MIME
    // type; constructors taking a filename replace it afterwards.
    _filename = _resourceName + Mapper.getFileExtension(_MIMEType);

    // set default locale

    _locale = getDefaultLocale();
  }

  /**
   * Creates a new ResourceInfo that does not yet have a resource.
   * The id of this object is set to a new ObjectId.
   *
   * @param resourceName The name of the Resource. Examples of
   * suitable names include "hydro4" and "Chesapeake Bay Project"
   * @param resourceDescription A short description of the
   * Resource's content.
   * @param owner The owner of this Resource.
   * @param creator Person or entity who created the resource.
   * @param MIMEType The MIMEType of the Resource
   */
  public ResourceInfo(String resourceName, 
                      String resourceDescription, 
                      String owner, 
                      String creator, 
                      MIMEType MIMEType)
  {
    super(TRANSIENT_VARIABLE_COUNT);

    // If a ResourceInfo is created without a resource, it requires 
    // a ObjectId so it can find its corresponding resource later.

    if (null == resourceName)
      {
        throw new NullPointerException("resourceName");
      }
    if (null == resourceDescription)
      {
        throw new NullPointerException("resourceDescription");
      }
    if (null == owner)
      {
        throw new NullPointerException("owner");
      }
    if (null == creator)
      {
        throw new NullPointerException("creator");
      }
    if (null == MIMEType)
      {
        throw new NullPointerException("MIMEType");
      }

    // Without a resource, a fresh id is generated; cacheResourceRef() will later accept only a
    // resource with this same id.
    _resourceId = new ObjectId();
    _resourceName = AccentComposer.composeAccents(resourceName);
    _resourceDescription = resourceDescription;
    _owner = owner;
    _creator = creator;
    _MIMEType = MIMEType;
    _filename = _resourceName + Mapper.getFileExtension(_MIMEType);

    // set default locale

    _locale = getDefaultLocale();
  }

  /**
   * Creates a new ResourceInfo.
   * @param resource the Resource whose meta info this object
   * describes. It is assumed that the id of this object is
   * the Resource's id.
   * @param resourceName The name of the Resource, e.g., "concept map", 
   * "Chesapeake Bay Project", etc.
   * @param filename The filename for the Resource, e.g., "concept map.cmap"
   * @param resourceDescription A short description of the
   * Resource's content.
   * @param owner The owner of this Resource.
   * @param creator Person or entity who created the resource.
   * @param MIMEType The MIMEType of the Resource
   */
  public ResourceInfo(Resource resource, 
                      String resourceName, 
                      String filename, 
                      String resourceDescription, 
                      String owner, 
                      String creator, 
                      MIMEType MIMEType)
  {
    // The delegated constructor already builds a default filename, which is then replaced; a null
    // filename is detected only after that work is done.
    this(resource, resourceName, resourceDescription, 
         owner, creator, MIMEType);

    if (filename == null)
      {
        throw new NullPointerException("filename");
      }

    _filename = AccentComposer.composeAccents(filename);
  }

  /**
   * Create a new ResourceInfo that does note yet have a resource.
   * The ObjectId of this object is set to a new ObjectId.
   *
   * @param resourceName The name of the Resource, e.g., "concept map", 
   * "Chesapeake Bay Project", etc.
   *
   * @param filename The filename for the Resource, e.g., "concept map.cmap"
   *
   * @param resourceDescription A short description of the
   * Resource's content.
   * @param owner The owner of this Resource.
   * @param creator Person or entity who created the resource.
   * @param MIMEType The MIMEType of the Resource
   */
  public ResourceInfo(String resourceName, 
                      String filename, 
                      String resourceDescription, 
                      String owner, 
                      String creator, 
                      MIMEType MIMEType)
  {
    this(resourceName, resourceDescription, 
         owner, creator, MIMEType);

    if (filename == null)
      {
        throw new NullPointerException("filename");
      }

    _filename = AccentComposer.composeAccents(filename);
  }

  /**
   * Create a new ResourceInfo for a known resource id. This
   * constructor can be used to retrieve a stored ResourceInfo
   * based on its id.
   * @param id the resource id
   */
  public ResourceInfo(ObjectId id)
  {
    // This constructor leaves every field unset; the fields are filled in by updateTransients()
    // from the stored table.
    super(id, TRANSIENT_VARIABLE_COUNT);
  }

  /**
   * Create a new ResourceInfo for a known resource id.
   * and known number of transient variables for use by the
   * subclass. 
   * @param id the resource id
   * @param subclassHashtableSize
   */
  public ResourceInfo(ObjectId id, int subclassHashtableSize)
  {
    // The subclass adds its own transient count to the count for this class, so the table is sized
    // for both.
    super(id, subclassHashtableSize + TRANSIENT_VARIABLE_COUNT);
  }

  /**
   * Get the cached reference to the Resource, if available.
   * Returns null if no resource has been cached.
   */
  public Resource getCachedResourceRef()
  {
    return _resource;
  }

  /**
   * Cache the resource reference. Checks to be sure resource class
   * has the same name as the resource class used to create this
   * ResourceInfo.
   * @throws InvalidParameterXcp if the resource id does not match
   * the resource id used to create this ResourceInfo or
   * if the resource class name does not match the resource
   * class name used to create this ResourceInfo.
   */
  public void cacheResourceRef(Resource resource)
    throws InvalidParameterXcp
  {
    if (null == resource)
      {
        throw new NullPointerException("resource");
      }
    // The stored id is compared first, so a resource with the wrong id is rejected even when its
    // class matches.
    if (!_resourceId.equals(resource.getId()))
      {
        throw new InvalidParameterXcp("resource id "+resource.getId()+
                                      " does not match stored id "+
                                      _resourceId);
      }
    // A null stored class name, which is the case after the resource-less constructors, accepts
    // any class, and the class of the first cached resource is then recorded.
    if ((_resourceClassName != null) &&
        (!_resourceClassName.equals(resource.getClass().getName())))
      {
        throw new InvalidParameterXcp("resource class name "+
                                      resource.getClass().getName()+
                                      " does not match stored class name "+
                                      _resourceClassName);
      }
    _resource = resource;
    _resourceClassName = resource.getClass().getName();
  }

  /**
   * Get the id of a resource. This id should be the
   * same as the id of the corresponding Resource, when present.
   */
  public ObjectId getResourceId()
  {
    return _resourceId;
  }

  /**
   * Set a new resource id. Used in cases where the resource
   * id needs to be regenerated, e.g., after downloading
   * a resource from another server on top of which there 
   * may already be resources with the same id.
   * @param newResourceId the non-null new resource id
   * @throws NullPointerException if newResourceId is null or
   * its toString is null
   */
  public void setNewResourceId(ObjectId newResourceId)
  {
    if (newResourceId == null)
      {
        throw new NullPointerException("newResourceId");
      }
    // Both checks run before assignment, so a rejected id leaves the current id unchanged.
    if (newResourceId.toString() == null)
      {
        throw new NullPointerException("newResourceId.toString()");
      }
    _resourceId = newResourceId;
  }

  /**
   * Gets the cache for the resource's project id.
   * @return The project Id
   */
  public ObjectId getCachedProjectId()
  {
    return _projectId;
  }

  /**
   * Sets an optional projectId for the resource
   * @param projectId The projectId for this resource
   */
  public void cacheProjectId(ObjectId projectId)
  {
    // A null project id is silently ignored rather than clearing the cache; there is no method
    // here that clears it.
    if (projectId == null)
      {
        return;
      }
    _projectId = projectId;
  }

  /**
   * Gets the cache of the server id.
   * @return The server Id
   */
  public ObjectId getCachedServerId()
  {
    return _serverId;
  }

  /**
   * Sets the serverId.
   *
   * @param serverId The id of the server containing this resource
   */
  public void cacheServerId(ObjectId serverId)
  {
    // Unlike cacheProjectId(), a null server id is rejected with an exception.
    if (serverId == null)
      {
        throw new NullPointerException("serverId");
      }
    _serverId = serverId;
  }

  /**
   * Gets the resource name. Examples include "hydro4", "Chesapeake Bay
   * Project", etc. Calling this method is usually more efficient
   * than using getCachedResourceRef() and then calling the
   * Resource's getResourceName() method because it does not require
   * that the Resource be instantiated.
   */
  public String getResourceName()
  {
    return _resourceName;
  }

  /**
   * Sets the resource name. See getResourceName().
   */
  public void setResourceName(String resourceName)
  {
    if (null == resourceName)
      {
        throw new NullPointerException("resourceName");
      }

    _resourceName = AccentComposer.composeAccents(resourceName);

    // preserve original filename extension if present; assign
    // extension based on resource MIME type if original extension
    // not present

    String extension = TextUtils.getFileExtension(_filename);

    if (extension != null && extension.length() > 0)
      {
        // The existing extension is kept even if it does not match the MIME type;
        // setResourceMIMETypeRef() is the method that checks extensions against the type.
        _filename = _resourceName + extension;
      }
    else
      {
        _filename = _resourceName + Mapper.getFileExtension(_MIMEType);
      }

    setModified();
  }

  /**
   * Remove the internal resource name, meaning that getResourceName()
   * will return null.
   */
  public void clearResourceName()
  {
    _resourceName = null;
    setModified();
  }

  /**
   * Gets the filename. Examples include "hydro4.res", "Chesapeake Bay
   * Project.primer", etc. Calling this method is usually more efficient
   * than using getCachedResourceRef() and then calling the
   * Resource's getFilename() method because it does not require
   * that the Resource be instantiated.
   */
  public String getFilename()
  {
    return _filename;
  }

  /**
   * Sets the filename. See getFilename().
   */
  public void setFilename(String filename)
  {
    if (null == filename)
      {
        throw new NullPointerException("filename");
      }

    _filename = AccentComposer.composeAccents(filename);

    setModified();
  }

  /**
   * Remove the internal filename, meaning that getFilename()
   * will return null.
   */
  public void clearFilename()
  {
    _filename = null;
    setModified();
  }

  /**
   * Gets the descriptive information on this resource.
   */

  public String getResourceDescription()
  {
    return _resourceDescription;
  }

  /**
   * Sets the descriptive information on this resource.
   */

  public void setResourceDescription(String resourceDescription)
  {
    if (null == resourceDescription)
      {
        throw new NullPointerException("resourceDescription");
      }
    _resourceDescription = resourceDescription;
    setModified();
  }

  /**
   * Remove the internal resource description, meaning that getResourceDescription()
   * will return null.
   */
  public void clearResourceDescription()
  {
    _resourceDescription = null;
    setModified();
  }

  /**
   * Gets the other type info. 
   */
  public String getResourceOtherTypeInfo()
  {
    return _otherTypeInfo;
  }

  /**
   * Sets the other type info.
   */
  public void setResourceOtherTypeInfo(String otherTypeInfo)
  {
    _otherTypeInfo = otherTypeInfo;
    setModified();
  }

  /**
   * Remove the internal other type info, meaning that getResourceOtherTypeInfo()
   * will return null.
   */
  public void clearResource_OherTypeInfo()
  {
    _otherTypeInfo = null;
    setModified();
  }

  /**
   * Gets the name of the owner of this resource.
   */

  public String getResourceOwner()
  {
    return _owner;
  }

  /**
   * Gets the email address of the owner of this resource.
   */

  public String getResourceOwnerEmail()
  {
    return _owner_email;
  }

  /**
   * Gets the organization of the owner of this resource.
   */

  public String getResourceOwnerOrganization()
  {
    return _owner_org;
  }

  /**
   * This sets only the owner's name, do not use to set -all- the
   * owner's information.
   */

  public void setResourceOwner(String owner)
  {
    if (null == owner)
      {
        throw new NullPointerException("owner");
      }
    _owner = owner;
    setModified();
  }

  public void clearResourceOwner()
  {
    _owner = null;
    setModified();
  }

  /**
   * Sets the owner's information.
   */

  public void setResourceOwnerInfo(String owner, 
                                   String email, 
                                   String org)
  {
    _owner = owner;
    _owner_email = email;
    _owner_org = org;
    setModified();
  }

  /**
   * Gets the name of the creator of this resource.
   */

  public String getResourceCreator()
  {
    return _creator;
  }

  /**
   * Gets the email address of the creator of this resource.
   */

  public String getResourceCreatorEmail()
  {
    return _creator_email;
  }

  /**
   * Gets the organization of the creator of this resource.
   */

  public String getResourceCreatorOrganization()
  {
    return _creator_org;
  }

  /**
   * This sets only the creator's name, do not use to set -all- the
   * creator's information.
   */

  public void setResourceCreator(String creator)
  {
    if (null == creator)
      {
        throw new NullPointerException("creator");
      }
    _creator = creator;
    setModified();
  }

  public void clearResourceCreator()
  {
    _creator = null;
    setModified();
  }

  /**
   * Sets the creator's information.
   */

  public void setResourceCreatorInfo(String creator, 
                                     String email, 
                                     String org)
  {
    _creator = creator;
    _creator_email = email;
    _creator_org = org;
    setModified();
  }

  /**
   * Gets the name of the author of this resource.
   */

  public String getResourceAuthor()
  {
    return _author;
  }

  /**
   * Gets the email address of the author of this resource.
   */

  public String getResourceAuthorEmail()
  {
    return _author_email;
  }

  /**
   * Gets the organization of the author of this resource.
   */

  public String getResourceAuthorOrganization()
  {
    return _author_org;
  }

  /**
   * This sets only the author's name, do not use to set -all- the
   * author's information.
   */

  public void setResourceAuthor(String author)
  {
    if (null == author)
      {
        throw new NullPointerException("author");
      }
    _author = author;
    setModified();
  }

  public void clearResourceAuthor()
  {
    _author = null;
    setModified();
  }

  /**
   * Sets the author's information.
   */

  public void setResourceAuthorInfo(String author, 
                                    String email, 
                                    String org)
  {
    _author = author;
    _author_email = email;
    _author_org = org;
    setModified();
  }

  /**
   * Get the resource MIMEType reference.
   */
  public MIMEType getResourceMIMETypeRef()
  {
    return _MIMEType;
  }

  /**
   * Set the resource MIMEType reference.
   * @param mt the non-null MIMEType to be set
   * @exception NullPointerException if mt is null
   */
  public void setResourceMIMETypeRef(MIMEType mt)
  {
    if (null == mt)
      {
        throw new NullPointerException("mt");
      }
    _MIMEType = mt;

    // preserve original filename extension if present and valid;
    // assign extension based on resource MIME type if current extension
    // is invalid or not present

    if (_filename == null)
      {
        // generate default filename from resource name
        // and MIME type

        _filename = _resourceName + Mapper.getFileExtension(_MIMEType);
      }
    else
      {
        // if current resource filename extension is not present
        // or not valid for the current MIME type, set it to
        // the default extension valid the current MIME type

        // get the current resource filename extension

        String currentExt = TextUtils.getFileExtension(_filename);

        // get the primary MIME file extension for the current
        // MIME type

        String firstMIMEExt = Mapper.getFileExtension(_MIMEType);

        String extension = null;

        // if the current extension is the same as the first
        // MIME extension, leave current extension unchanged

        if (currentExt.equalsIgnoreCase(firstMIMEExt))
          {
            extension = currentExt;
          }
        else
          {
            // the current extension is not the same as the
            // first MIME extension; check to see if the
            // current extension is valid for the current MIME type;
            // if it is, leave it alone; otherwise set the extension
            // to the default MIME extension

            boolean currentExtIsValid = false;

            Vector validExts = 
              MIMETypeFileInfoMapper.getFileExtensions(_MIMEType);

            // A MIME type without a list of extensions counts as having no valid extension, so the
            // primary extension from Mapper is used.
            if (validExts != null)
              {
                int size = validExts.size();

                for (int i = 0; i < size; i++)
                  {
                    String validExt = (String) validExts.elementAt(i);

                    // The match is case-insensitive and the loop keeps scanning after a hit; only
                    // the boolean result matters.
                    if (currentExt.equalsIgnoreCase(validExt))
                      {
                        currentExtIsValid = true;
                      }
                  }
              }

            // if the current extension is found to be valid, 
            // leave it unchanged; otherwise make it the
            // default MIME extension

            if (currentExtIsValid)
              {
                extension = currentExt;
              }
            else
              {
                extension = firstMIMEExt;
              }
          }

        // reconstruct the filename by combining the resource name
        // and the determined extension

        _filename = _resourceName + extension;
      }

    setModified();
  }

  /**
   * Remove the resource MIME type, meaning that
   * getResourceMIMETypeRef() will return null.
   */
  public void clearResourceMIMEType()
  {
    _MIMEType = null;
    setModified();
  }

  public void addKeyword(String kw)
  {
    if (null == kw)
      {
        throw new NullPointerException("kw");
      }
    // Only create the extvector if needed.
    if (null == _keywords)
      {
        // The vector is created lazily and put into the table at the same moment, so the table and
        // _keywords always share one instance.
        _keywords = new ExtVector(KEYWORDS_VECTOR_DEFAULT_SIZE);
        put(KEYWORDS_KEY, _keywords);
      }
    _keywords.addElement(kw);
  }

  /**
   * Get the vector of keywords associated with this ResourceInfo.
   * If no keywords are available, the Vector will be empty (zero size).
   *
   * @return the keywords as a Vector of Strings
   */

  public Vector getKeywords()
  {
    Vector keywords = new Vector();

    for (int i = 0; _keywords != null && i < _keywords.size(); i++)
      {
        keywords.addElement(_keywords.elementAt(i));
      }

    return keywords;
  }

  /**
   * Remove a keyword, if it exists.
   * @exception ItemNotFoundXcp if the keyword is not present
   * @exception NullPointerException if keyword is null
   */
  public void removeKeyword(String keyword)
    throws ItemNotFoundXcp
  {
    if (null == keyword)
      {
        throw new NullPointerException("keyword");
      }
    // removeElement() removes only the first equal entry, so a keyword added twice needs two
    // removals before it is gone.
    if (null != _keywords &&
        _keywords.removeElement(keyword))
      {
        // Remove keywords vector if it is now empty
        if (0 == _keywords.size())
          {
            // The last keyword removed clears both the field and the table entry, matching the
            // state before any keyword was added.
            _keywords = null;
            remove(KEYWORDS_KEY);
          }
      }
    else
      {
        // Thrown both when the keyword is absent and when no keywords exist at all.
        throw new ItemNotFoundXcp(keyword);
      }
  }

  /**
   * Clear the internal resource reference, meaning that
   * getCachedResourceRef() will return null.
   */
  public void clearResourceRef()
  {
    _resource = null;
  }

  /**
   * Replace the keywords with the given ones: keywords not yet
   * present are added, keywords no longer listed are removed.
   */

  public void setKeywords(Vector keywords)
  {
    // This works on a copy so that removing matched entries does not disturb _keywords while it is
    // still being compared.
    Vector oldKeywords = new Vector();

    for (int i = 0; _keywords != null && i < _keywords.size(); i++)
      {
        oldKeywords.addElement(_keywords.elementAt(i));
      }

    // A null keywords vector throws NullPointerException here, before anything has been changed.
    for (int i = 0; i < keywords.size(); i++)
      {
        String keyword = (String) keywords.elementAt(i);

        // Each new keyword cancels one matching old entry; whatever is left over afterwards was
        // not listed and is removed below.
        if (oldKeywords.contains(keyword))
          {
            oldKeywords.removeElement(keyword);
          }
        else
          {
            addKeyword(keyword);
          }
      }

    for (int i = 0; i < oldKeywords.size(); i++)
      {
        String keyword = (String) oldKeywords.elementAt(i);

        try
          {
            removeKeyword(keyword);
          }
        catch (Exception xcp)
          {
            // A removal that fails is reported and skipped, so the remaining removals still run.
            xcp.printStackTrace();
          }
      }
  }

  /**
   * Get a reference to the time that the Resource was added
   * to the ontology server.
   */
  public ExtDate getTimeResourceAddedRef()
  {
    return _timeResourceAdded;
  }

  /**
   * Set the time that the Resource was added to the
   * ontology server. Note that the creation time
   * of the ResourceInfo may differ from the creation
   * time of the resource, if, for example, the resource
   * is first created in a purely local file system and
   * then added to the ontology server later.
   * @param timeResourceAdded the non-null time the Resource 
   * was added.
   * @throws NullPointerException if timeResourceAdded is null
   */
  public void setTimeResourceAddedRef(ExtDate timeResourceAdded)
  {
    if (null == timeResourceAdded)
      {
        throw new NullPointerException("timeResourceAdded");
      }
    // The time is copied into a new ExtDate, so later changes to the caller's object do not affect
    // this one.
    _timeResourceAdded = new ExtDate();
    _timeResourceAdded.setTime(timeResourceAdded.getTime());
    setModified();
  }

  /**
   * Get a reference to the time that the Resource was last
   * modified, I. E., checked in.
   */
  public ExtDate getTimeResourceModifiedRef()
  {
    return _timeResourceModified;
  }

  /**
   * Set the time that the Resource was last modified and
   * checked in to the ontology server.
   * @param timeResourceModified the non-null time the Resource 
   * was last modified and checked in.
   * @throws NullPointerException if timeResourceModified is null
   */
  public void setTimeResourceModifiedRef(ExtDate timeResourceModified)
  {
    if (null == timeResourceModified)
      {
        throw new NullPointerException("timeResourceModified");
      }

    // Copied for the same reason as the added time; the getter, however, returns the internal
    // object itself.
    _timeResourceModified = new ExtDate();
    _timeResourceModified.setTime(timeResourceModified.getTime());

    setModified();
  }

  /**
   * Set the size of this resource
   * @param size the size of this resource.
   */
  public void setResourceSize(long size)
  {
    // setModified() is called so that the new size is
    // written to the hashtable on the next update.

    _size = size;
    setModified();
  }

  /**
   * Get the size of this Resource.
   * @return the size of this Resource, -1 if unknown
   */
  public long getResourceSize()
  {
    return _size;
  }

  /**
   * Get the class name of the resource to which this
   * object refers, e.g., "nlk.res.CMap",
   * "nlk.util.ExtIOObjectMetaInfo", etc.
   * @return the class name of the resource or null if
   * the resource does not exist.
   * @see #getId
   */

  public String getResourceClassName()
  {
    return _resourceClassName;
  }

  /**
   * Gets the Locale.
   *
   * This should agree with the Locale for the actual
   * object referred to, when it is present.
   *
   */

  public Locale getLocale()
  {
    return _locale;
  }

  /**
   * Sets the Locale.
   * @exception NullPointerException if locale is null
   */

  public void setLocale(Locale locale)
  {
    if (null == locale)
      {
        throw new NullPointerException("locale");
      }
    _locale = locale;
    setModified();
  }

  /**
   * Get the thumbnail associated with the resource, if any.
   * @return the resource thumbnail as a byte array or null if no
   * thumbnail is available
   */
  public byte[] getThumbnail()
  {
    return _thumbnail;
  }

  /**
   * Set the thumbnail associated with the resource.
   * @param thumbnail the thumbnail as a byte array
   */
  public void setThumbnail(byte[] thumbnail)
  {
    _thumbnail = thumbnail;
    // The thumbnail uses removeTrans() rather than setModified(), so changing it clears only the
    // MODDED_THUMBNAIL_KEY entry.
    removeTrans(MODDED_THUMBNAIL_KEY);
  }

  /**
   * Remove the thumbnail so that getThumbnail() will return
   * null.
   */
  public void clearThumbnail()
  {
    _thumbnail = null;
    removeTrans(MODDED_THUMBNAIL_KEY);
  }

  /**
   * Gets the URL to the Resource. This may be an http: URL
   * or, if the resource is local, this may be a file: URL.
   */

  public String getURLToResource()
  {
    return _urlToResource;
  }

  /**
   * Sets the URL to the Resource.
   */

  public void setURLToResource(String urlToResource)
  {
    _urlToResource = urlToResource;
    // Like the thumbnail, the URL clears its transient key instead of calling setModified().
    removeTrans(URL_TO_RESOURCE_KEY);
  }

  /**
   * Removes the resource URL - getURLToResource will return null
   */

  public void clearURLToResource()
  {
    _urlToResource = null;
    removeTrans(URL_TO_RESOURCE_KEY);
  }

  /**
   * Updates the transients variables based on the Hashtable.
   *
   * @exception EssentialFieldMissingXcp If a key to an essential field is missing.
   * @exception IncompatibleVersionXcp If the ResourceInfo's were from a prior version
   */
  public void updateTransients()
    throws IncompatibleVersionXcp,
    EssentialFieldMissingXcp, VersionMismatchXcp
  {
    try
      {
        super.updateTransients();

        // The resource id is the only required key here; every other field may be absent and is
        // then left null.
        if (null == (_resourceId = (ObjectId) get(RESOURCE_ID_KEY)))
          {
            throw new EssentialFieldMissingXcp(RESOURCE_ID_KEY);
          }
        _resourceName = (String) get(RESOURCE_NAME_KEY);
        _filename = (String) get(FILENAME_KEY);
        _resourceDescription =
          (String) get(RESOURCE_DESCRIPTION_KEY);
        _otherTypeInfo =
          (String) get(RESOURCE_OTHER_TYPE_INFO_KEY);
        _owner = (String) get(OWNER_KEY);
        _owner_email = (String) get(OWNER_EMAIL_KEY);
        _owner_org = (String) get(OWNER_ORGANIZATION_KEY);
        _creator = (String) get(CREATOR_KEY);
        _creator_email = (String) get(CREATOR_EMAIL_KEY);
        _creator_org = (String) get(CREATOR_ORGANIZATION_KEY);
        _author = (String) get(AUTHOR_KEY);
        _author_email = (String) get(AUTHOR_EMAIL_KEY);
        _author_org = (String) get(AUTHOR_ORGANIZATION_KEY);

        _MIMEType = (MIMEType) get(MIME_TYPE_KEY);

        String thumbnailBase64 = (String) get(THUMBNAIL_KEY);

        if (thumbnailBase64 != null)
          {
            try
              {
                // The table holds the thumbnail as Base64 text, and updateHashtable() writes it
                // back the same way.
                _thumbnail = 
                  Base64Transcoders.convertB64StringToByteArray(thumbnailBase64);
              }
            catch (Exception xcp)
              {
                // A thumbnail that cannot be decoded is reported and skipped; _thumbnail keeps
                // whatever value it held before this call.
                xcp.printStackTrace();
              }
          }

        _urlToResource = (String) get(URL_TO_RESOURCE_KEY);

        _resourceClassName = (String) get(RESOURCE_CLASS_NAME_KEY);
        // The stored vector is taken by reference, so later addKeyword() and removeKeyword() calls
        // change the table entry directly.
        _keywords = (ExtVector) get(KEYWORDS_KEY);

        // Cache the project and server ids if present

        _projectId = (ObjectId) get(PROJECT_ID_KEY);
        _serverId = (ObjectId) get(SERVER_ID_KEY);

        Long size = (Long) get(SIZE_KEY);

        if (size != null)
          {
            _size = size.longValue();
          }
        else
          {
            // -1 marks an unknown size, which updateHashtable() leaves out of the table and
            // toString() omits.
            _size = -1;
          }

        _timeResourceAdded = (ExtDate) get(TIME_RESOURCE_ADDED_KEY);

        if (_timeResourceAdded == null)
          {
            // A missing added time becomes a fresh ExtDate rather than null, so
            // getTimeResourceAddedRef() never returns null after this method runs.
            _timeResourceAdded = new ExtDate();
          }

        _timeResourceModified = (ExtDate) get(TIME_RESOURCE_MODIFIED_KEY);

        if (_timeResourceModified == null)
          {
            // When no modification time is stored, the added time is used; both fields then refer
            // to the same ExtDate object, so changing one in place changes the other.
            _timeResourceModified = _timeResourceAdded;
          }

        _locale = (Locale) get(LOCALE_KEY);

        if (_locale == null)
          {
            _locale = getDefaultLocale();
            // The default locale is also written back, so the table and the field agree even
            // before the next updateHashtable().
            put(LOCALE_KEY, _locale);
          }
      }
    catch (ClassCastException e)
      {
        // A stored value of the wrong type for any key is reported as an incompatible version
        // rather than as a cast failure; fields read before the bad key keep their new values.
        throw new IncompatibleVersionXcp();
      }
  }

  /**
   * Gets the default locale, built from the system default
   * locale's language, country and variant.
   */
  protected static Locale getDefaultLocale()
  {
    Locale locale = Locale.getDefault();

    // force an empty language code to "en"

    String lang = locale.getLanguage();
    // Compares references, not contents, so only an empty language string that is the same object
    // as the literal "" is replaced with "en"; an equal but distinct empty string passes through
    // unchanged.
    if (lang == "") lang = "en";
    return new Locale(lang, 
                      locale.getCountry(), 
                      locale.getVariant());
  }

  /**
   * Update the Hashtable based on the transient variables.
   */
  public void updateHashtable()
  {
    super.updateHashtable();

    // _resourceId may not be null
    put(RESOURCE_ID_KEY, _resourceId);

    // optional key; clear if not present

    if (_resourceName != null)
      {
        put(RESOURCE_NAME_KEY, _resourceName);
      }
    else
      {
        remove(RESOURCE_NAME_KEY);
      }

    // filename may be an optional key; clear
    // if not present

    if (_filename != null)
      {
        put(FILENAME_KEY, _filename);
      }
    else
      {
        remove(FILENAME_KEY);
      }

    // optional key; clear if not present

    if (_resourceDescription != null)
      {
        put(RESOURCE_DESCRIPTION_KEY, _resourceDescription);
      }
    else
      {
        remove(RESOURCE_DESCRIPTION_KEY);
      }

    // optional key; clear if not present

    if (_otherTypeInfo != null)
      {
        put(RESOURCE_OTHER_TYPE_INFO_KEY, _otherTypeInfo);
      }
    else
      {
        remove(RESOURCE_OTHER_TYPE_INFO_KEY);
      }

    // mime types are not quite obligatory; for now clear
    // them if not present

    if (_MIMEType != null)
      {
        put(MIME_TYPE_KEY, _MIMEType);
      }
    else
      {
        remove(MIME_TYPE_KEY);
      }

    // optional key; clear if not present

    if (_owner != null)
      {
        put(OWNER_KEY, _owner);
      }
    else
      {
        remove(OWNER_KEY);
      }

    // optional key; clear if not present

    if (_owner_email != null)
      {
        put(OWNER_EMAIL_KEY, _owner_email);
      }
    else
      {
        remove(OWNER_EMAIL_KEY);
      }

    // optional key; clear if not present

    if (_owner_org != null)
      {
        put(OWNER_ORGANIZATION_KEY, _owner_org);
      }
    else
      {
        remove(OWNER_ORGANIZATION_KEY);
      }

    // optional key; clear if not present

    if (_creator != null)
      {
        put(CREATOR_KEY, _creator);
      }
    else
      {
        remove(CREATOR_KEY);
      }

    // optional key; clear if not present

    if (_creator_email != null)
      {
        put(CREATOR_EMAIL_KEY, _creator_email);
      }
    else
      {
        remove(CREATOR_EMAIL_KEY);
      }

    // optional key; clear if not present

    if (_creator_org != null)
      {
        put(CREATOR_ORGANIZATION_KEY, _creator_org);
      }
    else
      {
        remove(CREATOR_ORGANIZATION_KEY);
      }

    // optional key; clear if not present

    if (_author != null)
      {
        put(AUTHOR_KEY, _author);
      }
    else
      {
        remove(AUTHOR_KEY);
      }

    // optional key; clear if not present

    if (_author_email != null)
      {
        put(AUTHOR_EMAIL_KEY, _author_email);
      }
    else
      {
        remove(AUTHOR_EMAIL_KEY);
      }

    // optional key; clear if not present

    if (_author_org != null)
      {
        put(AUTHOR_ORGANIZATION_KEY, _author_org);
      }
    else
      {
        remove(AUTHOR_ORGANIZATION_KEY);
      }

    // optional key; clear if not present

    if (_resourceClassName != null)
      {
        put(RESOURCE_CLASS_NAME_KEY, _resourceClassName);
      }
    else
      {
        remove(RESOURCE_CLASS_NAME_KEY);
      }

    // optional key; clear if not present

    if (_keywords != null)
      {
        put(KEYWORDS_KEY, _keywords);
      }
    else
      {
        remove(KEYWORDS_KEY);
      }

    // optional key; clear if not present

    if (_projectId != null)
      {
        put(PROJECT_ID_KEY, _projectId);
      }
    else
      {
        remove(PROJECT_ID_KEY);
      }

    // optional key; clear if not present

    if (_serverId != null)
      {
        put(SERVER_ID_KEY, _serverId);
      }
    else
      {
        remove(SERVER_ID_KEY);
      }

    // the size is stored only when known (non-negative)

    if (_size >= 0)
      {
        // Sizes below zero are treated as unknown and removed from the table instead of being
        // stored.
        put(SIZE_KEY, Long.valueOf(_size));
      }
    else
      {
        remove(SIZE_KEY);
      }

    // optional keys; clear if not present

    if (_timeResourceAdded != null)
      {
        put(TIME_RESOURCE_ADDED_KEY, _timeResourceAdded);
      }
    else
      {
        remove(TIME_RESOURCE_ADDED_KEY);
      }

    if (_timeResourceModified != null)
      {
        put(TIME_RESOURCE_MODIFIED_KEY, _timeResourceModified);
      }
    else
      {
        remove(TIME_RESOURCE_MODIFIED_KEY);
      }

    // the locale is always stored; fall back to the
    // default locale if none is set

    if (_locale == null)
      {
        // A missing locale is filled in here, so LOCALE_KEY is always present after this method
        // runs.
        _locale = getDefaultLocale();
      }

    put(LOCALE_KEY, _locale);

    // the thumbnail is stored as a Base64 string

    if (_thumbnail != null)
      {
        try
          {
            // An encoding failure is reported only; any thumbnail entry already in the table is
            // left as it was.
            put(THUMBNAIL_KEY, Base64Transcoders.convertByteArrayToB64String(_thumbnail));
          }
        catch (Exception xcp)
          {
            xcp.printStackTrace();
          }
      }
    else
      {
        remove(THUMBNAIL_KEY);
      }

    // URL is an optional key; clear if not present

    if (_urlToResource != null)
      {
        try
          {
            put(URL_TO_RESOURCE_KEY, _urlToResource);
          }
        catch (Exception xcp)
          {
            xcp.printStackTrace();
          }
      }
    else
      {
        remove(URL_TO_RESOURCE_KEY);
      }

  }

  /**
   * Get a Vector of Strings, each of which is a default(i.e. not required 
   * for every doc type) key to an essential field of this ResourceInfo.
   *
   */

  public Vector getDefaultKeys()
  {
    // The list from the superclass is extended in place and returned.
    Vector keys = super.getDefaultKeys();

    keys.add(OWNER_KEY);
    keys.add(OWNER_ORGANIZATION_KEY);
    keys.add(OWNER_EMAIL_KEY);

    keys.add(CREATOR_KEY);
    keys.add(CREATOR_ORGANIZATION_KEY);
    keys.add(CREATOR_EMAIL_KEY);

    keys.add(AUTHOR_KEY);
    keys.add(AUTHOR_ORGANIZATION_KEY);
    keys.add(AUTHOR_EMAIL_KEY);

    keys.add(ALIAS_TARGET_NAME_KEY);
    keys.add(ALIAS_TARGET_MIMETYPE_KEY);
    keys.add(ALIAS_TARGET_OTHERTYPEINFO_KEY);
    keys.add(ALIAS_TARGET_LOCATION_KEY);
    keys.add(ALIAS_TARGET_URL);

    keys.add(MIME_TYPE_KEY);
    keys.add(RESOURCE_CLASS_NAME_KEY);
    keys.add(RESOURCE_DESCRIPTION_KEY);
    keys.add(RESOURCE_OTHER_TYPE_INFO_KEY);
    keys.add(RESOURCE_ID_KEY);
    keys.add(RESOURCE_NAME_KEY);
    keys.add(FILENAME_KEY);
    keys.add(KEYWORDS_KEY);
    keys.add(PROJECT_ID_KEY);
    keys.add(SERVER_ID_KEY);
    keys.add(SIZE_KEY);
    keys.add(TIME_RESOURCE_ADDED_KEY);
    keys.add(TIME_RESOURCE_MODIFIED_KEY);
    keys.add(LOCALE_KEY);
    keys.add(THUMBNAIL_KEY);
    keys.add(URL_TO_RESOURCE_KEY);

    return keys;
  }

  /**
   * This is needed for firing off xactions whose responses will contain all the
   * essential ResourceInfo metadata, including the thumbnail and the
   * URL to the resource.
   *
   */

  public static Vector getBaseKeys()
  {
    // This includes everything from getPreThumbnailKeys() plus the two potentially large entries,
    // the thumbnail and the URL.
    Vector keys = getPreThumbnailKeys();
    keys.add(THUMBNAIL_KEY);
    keys.add(URL_TO_RESOURCE_KEY);
    return keys;
  }

  /**
   * Get a selected set of base keys.
   *
   * @param exclusionList Vector of keys which must not be present
   * in the base key set.
   *
   * @return Vector of keys not present in the exclusionList which
   * are also in the base key set.
   */
  public static Vector getBaseKeysExcept(Vector exclusionList)
  {
    Vector keys = getBaseKeys();

    if (exclusionList != null)
      {
        int size = exclusionList.size();
        for (int i = 0; i < size; i++)
          {
            // Only the first occurrence of each excluded key is removed.
            keys.removeElement(exclusionList.elementAt(i));
          }
      }
    return keys;
  }

  /**
   * This is needed for firing off xactions whose responses will contain 
   * or probably contain the essential ResourceInfo metadata but won't 
   * necessarily contain the actual resource object, e.g., a MOM folder or 
   * map of maps 
   *
   */

  public static Vector getPreThumbnailKeys()
  {
    Vector keys = BaseStorableObject.getPreThumbnailKeys();

    keys.add(ALIAS_TARGET_NAME_KEY);
    keys.add(ALIAS_TARGET_MIMETYPE_KEY);
    keys.add(ALIAS_TARGET_OTHERTYPEINFO_KEY);
    keys.add(ALIAS_TARGET_LOCATION_KEY);
    keys.add(ALIAS_TARGET_URL);

    keys.add(AUTHOR_KEY);
    keys.add(AUTHOR_ORGANIZATION_KEY);
    keys.add(AUTHOR_EMAIL_KEY);

    keys.add(CREATOR_EMAIL_KEY);
    keys.add(CREATOR_KEY);
    keys.add(CREATOR_ORGANIZATION_KEY);
    keys.add(FILENAME_KEY);
    keys.add(KEYWORDS_KEY);
    keys.add(LOCALE_KEY);
    keys.add(MIME_TYPE_KEY);
    keys.add(OWNER_KEY);
    keys.add(OWNER_ORGANIZATION_KEY);
    keys.add(OWNER_EMAIL_KEY);
    keys.add(PROJECT_ID_KEY);
    keys.add(RESOURCE_CLASS_NAME_KEY);
    keys.add(RESOURCE_DESCRIPTION_KEY);
    keys.add(RESOURCE_NAME_KEY);
    keys.add(RESOURCE_ID_KEY);
    keys.add(RESOURCE_OTHER_TYPE_INFO_KEY);
    keys.add(SERVER_ID_KEY);
    keys.add(SIZE_KEY);
    keys.add(TIME_RESOURCE_ADDED_KEY);
    keys.add(TIME_RESOURCE_MODIFIED_KEY);
    // These literal keys are not read or written anywhere in this class; they are only requested.
    keys.add("momFolderRef");
    keys.add("mapOfMapsRef");
    keys.add("rootMapKMRef");
    keys.add("rootMapRef");
    keys.add("knowledgeModelInfo");

    return keys;
  }

  public boolean isProject()
  {
    // This throws NullPointerException if the MIME type has been cleared.
    return getResourceMIMETypeRef().getMajorType().equals("x-nlk-project");
  }

  public String toString()
  {
    final StringBuilder sb = new StringBuilder();

    sb.append("ResourceInfo [objectId=").append(getId()).append("]\n");

    if (_resourceId != null)
      {
        sb.append("  resourceId=").append(_resourceId).append("\n");
      }
    if (_resourceName != null)
      {
        sb.append("  resourceName=").append(_resourceName).append("\n");
      }
    if (_filename != null)
      {
        sb.append("  filename=").append(_filename).append("\n");
      }
    if (_resourceClassName != null)
      {
        sb.append("  resourceClassName=").append(_resourceClassName).append("\n");
      }
    if (_resourceDescription != null)
      {
        sb.append("  resourceDescription=").append(_resourceDescription).append("\n");
      }
    if (_otherTypeInfo != null)
      {
        sb.append("  otherTypeInfo=").append(_otherTypeInfo).append("\n");
      }
    if (_creator != null)
      {
        sb.append("  creator=").append(_creator).append("\n");
      }
    if (_creator_email != null)
      {
        sb.append("  creatorEmail=").append(_creator_email).append("\n");
      }
    if (_creator_org != null)
      {
        sb.append("  creatorOrganization=").append(_creator_org).append("\n");
      }
    if (_owner != null)
      {
        sb.append("  owner=").append(_owner).append("\n");
      }
    if (_owner_email != null)
      {
        sb.append("  ownerEmail=").append(_owner_email).append("\n");
      }
    if (_owner_org != null)
      {
        sb.append("  ownerOrganization=").append(_owner_org).append("\n");
      }
    if (_author != null)
      {
        sb.append("  author=").append(_author).append("\n");
      }
    if (_author_email != null)
      {
        sb.append("  authorEmail=").append(_author_email).append("\n");
      }
    if (_author_org != null)
      {
        sb.append("  authorOrganization=").append(_author_org).append("\n");
      }
    if (_MIMEType != null)
      {
        sb.append("  MIMEType=").append(_MIMEType).append("\n");
      }
    if (_projectId != null)
      {
        sb.append("  projectId=").append(_projectId).append("\n");
      }
    if (_serverId != null)
      {
        sb.append("  serverId=").append(_serverId).append("\n");
      }
    if (_size >= 0)
      {
        sb.append("  size=").append(_size).append("\n");
      }
    if (_timeResourceAdded != null)
      {
        sb.append("  timeResourceAdded=").append(_timeResourceAdded).append("\n");
      }
    if (_timeResourceModified != null)
      {
        sb.append("  timeResourceModified=").append(_timeResourceModified).append("\n");
      }
    if (_locale != null)
      {
        sb.append("  locale=").append(_locale).append("\n");
      }
    if (_keywords != null && _keywords.size() > 0)
      {
        sb.append("  keywords=[");
        for (int i = 0; i < _keywords.size(); i++)
          {
            if (i > 0)
              {
                sb.append(", ");
              }
            sb.append(_keywords.elementAt(i));
          }
        sb.append("]\n");
      }
    if (_thumbnail != null)
      {
        sb.append("  thumbnail=[byte array of length ").append(_thumbnail.length).append("]\n");
      }
    if (_urlToResource != null)
      {
        sb.append("  urlToResource=").append(_urlToResource).append("\n");
      }
    if (_resource != null)
      {
        // Only the resource's class and identity hash are printed, so the resource's own
        // toString() is never called.
        sb.append("  resource=").append(_resource.getClass().getName()).append("@").append(Integer.toHexString(_resource.hashCode())).append("\n");
      }

    // The alias fields have no backing variables; they are read directly from the table, and a
    // value that is not a String would throw ClassCastException here.
    final String aliasTargetName = (String)get(ALIAS_TARGET_NAME_KEY);
    if (aliasTargetName != null)
      {
        sb.append("  aliasTargetName=").append(aliasTargetName).append("\n");
      }

    final Object aliasTargetMimeType = get(ALIAS_TARGET_MIMETYPE_KEY);
    if (aliasTargetMimeType != null)
      {
        sb.append("  aliasTargetMimeType=").append(aliasTargetMimeType).append("\n");
      }

    final Object aliasTargetOtherTypeInfo = get(ALIAS_TARGET_OTHERTYPEINFO_KEY);
    if (aliasTargetOtherTypeInfo != null)
      {
        sb.append("  aliasTargetOtherTypeInfo=").append(aliasTargetOtherTypeInfo).append("\n");
      }

    final Object aliasTargetLocation = get(ALIAS_TARGET_LOCATION_KEY);
    if (aliasTargetLocation != null)
      {
        sb.append("  aliasTargetLocation=").append(aliasTargetLocation).append("\n");
      }

    final String aliasTargetUrl = (String)get(ALIAS_TARGET_URL);
    if (aliasTargetUrl != null)
      {
        sb.append("  aliasTargetUrl=").append(aliasTargetUrl).append("\n");
      }

    return sb.toString();
  }

  // cached reference to the resource, not kept in the hashtable

  protected transient Resource _resource;

  // variables meant to be stored into and retrieved from the hashtable

  protected transient String _resourceClassName;

  protected transient ObjectId _resourceId;

  protected transient ObjectId _projectId;

  protected transient ObjectId _serverId;

  protected transient String _resourceName;

  protected transient String _filename;

  protected transient String _resourceDescription;

  protected transient String _otherTypeInfo;

  protected transient String _creator;

  protected transient String _creator_email;

  protected transient String _creator_org;

  protected transient String _owner;

  protected transient String _owner_email;

  protected transient String _owner_org;

  protected transient String _author;

  protected transient String _author_email;

  protected transient String _author_org;

  protected transient MIMEType _MIMEType;

  protected transient byte[] _thumbnail;

  protected transient String _urlToResource;

  protected transient ExtVector _keywords;

  protected transient ExtDate _timeResourceAdded;

  protected transient ExtDate _timeResourceModified;

  // cached values, also written to the hashtable when set

  protected transient long _size = -1;

  /**
   * A null locale is tolerated in memory; both updateHashtable() and updateTransients() replace it
   * with the default locale.
   */
  protected transient Locale _locale = null;

  // Initial capacity of the keywords vector.

  private static final int KEYWORDS_VECTOR_DEFAULT_SIZE = 24;

  public static final String URL_TO_RESOURCE_KEY = "_urlToResource";

  public static final String THUMBNAIL_KEY = "_thumbnail";

  public static final String RESOURCE_CLASS_NAME_KEY = "_resourceClassName";

  public static final String RESOURCE_DESCRIPTION_KEY = "_resourceDescription";

  public static final String RESOURCE_OTHER_TYPE_INFO_KEY = "_resourceOtherTypeInfo";

  public static final String RESOURCE_ID_KEY = "_resourceId";

  public static final String RESOURCE_NAME_KEY = "_resourceName";

  public static final String FILENAME_KEY = "_filename";

  public static final String KEYWORDS_KEY = "_keywords";

  public static final String PROJECT_ID_KEY = "_projectId";

  public static final String SERVER_ID_KEY = "_serverId";

  public static final String SIZE_KEY = "_size";

  public static final String TIME_RESOURCE_ADDED_KEY = "_timeResourceAdded";

  public static final String TIME_RESOURCE_MODIFIED_KEY = "_timeResourceModified";

  public static final String LOCALE_KEY = "_locale";

  public static final String CREATOR_KEY = "_creator";

  public static final String CREATOR_ORGANIZATION_KEY = "_creatorOrganization";

  public static final String CREATOR_EMAIL_KEY = "_creatorEmail";

  public static final String OWNER_KEY = "_owner";

  public static final String OWNER_ORGANIZATION_KEY = "_ownerOrganization";

  public static final String OWNER_EMAIL_KEY = "_ownerEmail";

  /**
   * These keys use a different naming style from the others; changing them changes which stored
   * entries are found.
   */
  public static final String AUTHOR_KEY = "cmap author";

  public static final String AUTHOR_ORGANIZATION_KEY = "cmap organization";

  public static final String AUTHOR_EMAIL_KEY = "cmap email";

  public static final String MIME_TYPE_KEY = "_MIMEType";

  /**
   * Unlike the other keys, these are not final, so they can be reassigned at run time.
   */
  public static String ALIAS_TARGET_NAME_KEY = "alias target name";

  public static String ALIAS_TARGET_MIMETYPE_KEY = "alias target mimeType";

  public static String ALIAS_TARGET_OTHERTYPEINFO_KEY = "alias target otherTypeInfo";

  public static String ALIAS_TARGET_LOCATION_KEY = "alias target location";

  public static String ALIAS_TARGET_URL = "alias target url";

  // Transient key cleared whenever the thumbnail changes

  public static String MODDED_THUMBNAIL_KEY = "_moddedThumbNailKey";

  /**
   * This must match the number of hashtable keys that this class manages, because it sizes the
   * superclass table.
   */
  private static final int TRANSIENT_VARIABLE_COUNT = 24;

  private static final long serialVersionUID = -3733224221231562104L;
}
