package nlk.base;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.acl.PrincipalImpl;
import nlk.exception.DuplicateElementXcp;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.ItemNotFoundXcp;
import nlk.exception.VersionMismatchXcp;
import nlk.util.EmptyEnumeration;
import nlk.util.ResourceInfoMIMETypeSorter;
import nlk.util.ResourceInfoNameSorter;

import us.quadenia.security.acl.AclEntry;
import us.quadenia.security.acl.Permission;

/** A <code>Project</code> object contains the data structures for 
 * maintaining information about a set of resources
 * that are relevant to one another.  It keeps
 * a list of the contained resources (<code>ResourceInfos</code>),
 * a list of resource groups, and the project ACL information
 * (accounts, passwords and permissions).
 * It contains a default <code>StyleSheet</code> to be used in displaying
 * the resources in this project.  In addition, it maintains a list of
 * possible text phrases to be used when creating links between resources.
 * 
 * @see nlk.base.BaseStorableObject
 * @see nlk.base.Resource
 * @see nlk.base.ProjectAclInfo
 * 
 */
public class Project extends Resource implements Cloneable
{       

    /** Create a <code>Project</code> object.
     *
     * @param projectName the project name
     * @param projectDescription the project description
     * @param creator the project creator
     * @param owner the project owner
     * @param timeCreated the project creation date
     * @param projectAclInfo the project ACL information of accounts, etc
     * @throws NullPointerException If projectAclInfo is null.
     *
     * @see nlk.base.ProjectAclInfo
     *
     */
    public Project( String projectName,
                    String projectDescription,
                    String creator,
                    String owner,
                    ExtDate timeCreated, 
                    ProjectAclInfo projectAclInfo)
    {
        // Builds a brand-new project, so a fresh id comes from the superclass rather than from any
        // existing ResourceInfo.
        super(TRANSIENT_VARIABLE_COUNT);

	// Checked before anything is built, so a null argument leaves no half-made ResourceInfo
	// behind.
	if( projectAclInfo == null )
	    {
		throw new NullPointerException("projectAclInfo");
	    }
	
        // Initialize the super class with the data members
	_resourceInfo = new ResourceInfo( this, projectName, projectDescription, owner, creator, new MIMEType("x-nlk-project", "x-binary"));
	
        // Now set the new id in the RI. This is ok, we are
        // creating a  new project and all information-sets
        // are brand new.
	_resourceInfo.setNewResourceId(getId());

        //setProjectAclInfo will call setModified()
        setProjectAclInfo(projectAclInfo);
	setModified();	
    }

    /** Create a <code>Project</code> object with with a default
     * ProjectAclInfo object.
     *
     * @param projectName the project name
     * @param projectDescription the project description
     * @param creator the project creator
     * @param owner the project owner
     * @param timeCreated the project creation date
     *
     * @see nlk.base.ProjectAclInfo
     *
     */
    public Project( String projectName,
                    String projectDescription,
                    String creator,
                    String owner,
                    ExtDate timeCreated)
    {
	// Every account and permission starts from ProjectAclInfo.createDefaultProjectAclInfo().
	this(projectName, projectDescription, creator, owner, timeCreated, ProjectAclInfo.createDefaultProjectAclInfo());
    }


    /** Create a <code>Project</code> object with the given ResourceInfo
    * and ProjectAclInfo objects.
    *
    * @param resourceInfo the original resourceInfo object
    * @param projectAclInfo the intended project ACL information
    * @throws NullPointerException If projectAclInfo is null.
    *
    * @see nlk.base.ProjectAclInfo
    * @see nlk.base.ResourceInfo
    *
    */
    public Project(ResourceInfo resourceInfo, ProjectAclInfo projectAclInfo)
    {
	// The project takes the id of the given ResourceInfo, so the two stay keyed alike.
	super( resourceInfo.getResourceId(), TRANSIENT_VARIABLE_COUNT );

	if( projectAclInfo == null)
	    {
		throw new NullPointerException("projectAclInfo");
	    }

	// The caller's ResourceInfo is kept as the project's own; its id is not reset here.
	_resourceInfo = resourceInfo;

        setProjectAclInfo(projectAclInfo);
	setModified();
    }


    /** Create a <code>Project</code> from an existing <code>ObjectId</code>.
     *
     * @param id the existing object to operate on.
     *
     */
    public Project( ObjectId id )
    {
        // Only the id is set; the transient fields stay null until updateTransients fills them
        // from the stored table.
        super( id, TRANSIENT_VARIABLE_COUNT );
    }

    /** Obtain a reference to this <code>Project</code> object's
     * <code>ProjectACL</code> object.
     *
     * @return the reference to the project ACL object.
     * @see nlk.base.ProjectACL
     *
     */
    public ProjectACL getThisProjectACLRef()
    {
        return _projectACL;
    }

    /** Get the <code>ProjectAuthenticator</code> object associated with this
     * <code>Project</code> object's authorization privileges.
     *
     * @return the project authenticator object reference.
     * @see nlk.base.ProjectAuthenticator
     *
     */
    public ProjectAuthenticator getProjectAuthenticator()
    {
        return _projectAuthenticator;
    }

     /**
      * Get the list of app accounts and passwords.
      * 
      * @return the hashtable of accounts and passwords.
      * 
      */
     public ExtHashtable getAccounts()
     {
     	return _projectAclInfo.getAccountsPasswords();
     }

     /**
      * Update the ProjectAuthenticator object based on the incoming
      * accounts and passwords.  Accounts without permissions in the
      * project ACL are dropped.
      * 
      * @param newAccountPasswords the accounts and passwords to add.
      * 
      */
     public void updateAuthenticator
	 ( 
	  AccountsPasswords newAccountPasswords)
     {
	 // With no permissions at all the authenticator is dropped, so no account can be verified.
	 Hashtable perms = _projectAclInfo.getPermissions();
	 if (perms == null) {
	     _projectAuthenticator = null;
	     return ;   
	 }
	 
	 AccountsPasswords existingAccountsPasswords = null;
	 // The current authenticator's AccountsPasswords object is reused and changed in place, then
	 // wrapped in a new authenticator.
	 if (_projectAuthenticator != null) {
	     existingAccountsPasswords = _projectAuthenticator.getAccountsPasswords();
	 } else {
	     existingAccountsPasswords = new AccountsPasswords();
	 }
	 
	 // Add users with password in newAccountsPasswords to existingAccountsPasswords
	 Enumeration e = newAccountPasswords.elements();
	 while (e.hasMoreElements ()) {
	     AccountPassword ap = (AccountPassword)e.nextElement();
	     // Every incoming account is added before filtering, so new members are checked against
	     // the ACL the same way as old ones.
	     existingAccountsPasswords.add(ap._account, ap._password);
	 }
	 
	 // Remove users not in ProjectACL from existingAccountsPasswords
	 e = existingAccountsPasswords.keys();
	 
	 while (e.hasMoreElements()) {
	     String user = (String)e.nextElement();
	     // This reads _projectACL, so it must already be set. An account with no permission in the
	     // ACL loses its password here.
	     if (! _projectACL.getPermissions(new PrincipalImpl(user)).hasMoreElements()) {
		 existingAccountsPasswords.remove(user);
	     }
	 }
	 
        // A new authenticator is built on every update, so earlier references to it no longer see
        // later changes.
        _projectAuthenticator = new ProjectAuthenticator(existingAccountsPasswords);
     }

    /**
     * Update the <code>ProjectACL</code> object.
     * 
     * @param projectACL the updated ProjectACL object.
     * 
     * @throws NullPointerException If argument is null
     * 
     */
    public void updateProjectACL(ProjectACL projectACL
				)
    {
    	// Must never be left null, because updateAuthenticator calls into _projectACL without
    	// checking.
    	if (projectACL == null)
	{
	    throw new NullPointerException("projectACL");
	}
        
        _projectACL = projectACL;
        setModified();
    }

    /** Add a <code>ResourceInfo</code> to the project.  The reference to
     * the resourceinfo is added only.
     *
     * @param ri the <code>ResourceInfo</code> to add.
     * @throws NullPointerException If argument is null.
     * @throws nlk.exception.DuplicateElementXcp If id is in use.
     *
     */
    public void addResourceInfoRef( ResourceInfo ri )
	throws DuplicateElementXcp
    {

	if( null == ri )
	{
	    throw new NullPointerException("ri");
	}

        ObjectId resourceId = ri.getResourceId();
        
        // The table is created lazily. It is registered under RESOURCE_INFOS_KEY so
        // updateTransients can read it back.
        if( null == _resourceInfos )
        {
            _resourceInfos = new ExtHashtable(RESOURCE_INFO_HASHTABLE_SIZE);
            put(RESOURCE_INFOS_KEY, _resourceInfos);
        }
        else
        {
            // Ids must be unique; an existing entry is never overwritten.
            if( _resourceInfos.containsKey(resourceId) )
            {
		throw new DuplicateElementXcp( resourceId.toString() );
            }
        }

        _resourceInfos.put(resourceId, ri);
        // Any change to the set forces getSortedResourceInfos to sort again.
        _sortedRIsDirty = true;
    }

    /** 
     * Give the project a new id and update the cached project id
     * of every child resourceinfo.
     */
    public void setNewResourceId(ObjectId resourceId)
    {
        // The project id changes first, then its own ResourceInfo, then each child's cached
        // project id. Otherwise the children would point at the old id.
        super.setIdToNewId(resourceId);
        _resourceInfo.setNewResourceId(resourceId);
        
        // Loop thru all child resourceinfos and update the projectId cache
        Enumeration e = getResourceInfoRefs();
        while (e.hasMoreElements()) {
            ResourceInfo child = (ResourceInfo)e.nextElement();
            child.cacheProjectId(resourceId);
        }
    }

    /** Remove a <code>ResourceInfo</code> from the project.
     *
     * @param resourceId the <code>ObjectId</code> of the id of the 
     *        <code>ResourceInfo</code> object to remove.
     * @throws NullPointerException if argument is <code>null</code>.
     * @throws nlk.exception.ItemNotFoundXcp If id does not exist.
     *
     */
    public void removeResourceInfo( ObjectId resourceId )
	throws ItemNotFoundXcp
    {
	if( null == resourceId )
	{
	    throw new NullPointerException("resourceId");
	}

        // A null table means nothing was ever added. A null result from remove means the id is
        // absent; both are reported the same way.
        if( null == _resourceInfos ||
            null == _resourceInfos.remove(resourceId)  )
        {
            throw new ItemNotFoundXcp( resourceId.toString() );
        }
        _sortedRIsDirty = true;
     }

    /** Get this <code>Project</code> object's reference
     * to a child <code>ResourceInfo</code> object.
     *
     * @param resourceId <code>ObjectId</code> of the resourceinfo object to get.
     * @return the ResourceInfo object.
     * @throws NullPointerException If argument is null.
     * @throws nlk.exception.ItemNotFoundXcp If id not in project.
     *
     */
    public ResourceInfo getResourceInfoRef( ObjectId resourceId )
	throws ItemNotFoundXcp
    {
	if( null == resourceId )
	{
	    throw new NullPointerException("resourceId");
	}

	ResourceInfo ri;
        
        // The lookup result is assigned inside the condition, so ri is only read on the else
        // branch, where it is known to be non-null.
        if (null == _resourceInfos ||
            (null == (ri = (ResourceInfo)_resourceInfos.get(resourceId))))
        {
            throw new ItemNotFoundXcp( resourceId.toString() );
        }
        else
        {
            return ri;
        }
    }

    /** Obtain an enumeration of the <code>Project</code> object's
     * <i>ResourceInfo</i> references.
     *
     * @return the enumeration of resourceinfos.
     *
     */
    public Enumeration getResourceInfoRefs()
    {
        if( null == _resourceInfos )
        {
            return EmptyEnumeration.ENUMERATION;
        }
        else
        {
            return _resourceInfos.elements();
        }
    }

    /** Get the project's resourceinfos sorted by MIME type, and by name
     * within each MIME type.  The sorted list is cached until the set of
     * resourceinfos changes.
     *
     * @return the sorted resourceinfos.
     */
    public synchronized Vector getSortedResourceInfos()
    {
    	String funcname = "Project::getSortedResourceInfos: ";
    	
        // With no resource infos a fresh empty Vector is returned and nothing is cached.
        if( null == _resourceInfos )
        {
            return new Vector();
        }
        
        // The dirty flag only clears the cache; the sort itself happens in the next block.
        if (_sortedRIsDirty) {
        	System.out.println (funcname + getId() + " is dirty");
        	_sortedRIs = null;
        	_sortedRIsDirty = false;
        }
 
        if (_sortedRIs == null) {

        	System.out.println (funcname + getId() + " sorting RIs");
        
	      	// Sorts a copy of the table's values, so the hashtable itself is never reordered.
	      	_sortedRIs = new Vector(Collections.list(getResourceInfoRefs()));       	

	      	// First, sort by name
	      	Collections.sort(_sortedRIs, new ResourceInfoNameSorter());	 

	      	// Next, sort by mimetype
	      	Collections.sort(_sortedRIs, new ResourceInfoMIMETypeSorter());	 
	      	
        } else {
       	
        	System.out.println(funcname + getId() + " using cached sorting");

        }
        
        // The cached Vector itself is returned. A caller that changes it changes what later calls
        // get back, until the set changes again.
        return _sortedRIs;
     }
 
    /** Obtain an enumeration of the <code>Project</code> object's
     * <i>ResourceInfo</i> keys.
     *
     * @return the enumeration of resourceinfo keys.
     *
     */
     public Enumeration getResourceInfoKeys()
    {
        if( null == _resourceInfos )
        {
            return EmptyEnumeration.ENUMERATION;
        }
        else
        {
            return _resourceInfos.keys();
	   	
        }
    }


    /** Add a <code>ResourceGroup</code> to this <code>Project</code>
     * object.
     *
     * @param rg the <code>ResourceGroup</code> to add.
     * @throws NullPointerException If argument is null.
     * @throws nlk.exception.DuplicateElementXcp If id is in use.
     *
     */
	public void addResourceGroupRef( ResourceGroup rg )
	throws DuplicateElementXcp
	{
		if( null == rg )
		{
			throw new NullPointerException("rg");
		}

		// Same lazy creation as the resource info table, stored under RESOURCE_GROUPS_KEY.
		if( null == _resourceGroups )
		{
			_resourceGroups = new ExtHashtable(RESOURCE_GROUPS_HASHTABLE_SIZE);
			put(RESOURCE_GROUPS_KEY, _resourceGroups);
		}
		else
		{
			// Groups are keyed by the group's own id, not by a ResourceInfo id.
			if( _resourceGroups.containsKey(rg.getId()) )
			{
				throw new DuplicateElementXcp( rg.getId().toString() );
			}
		}

		_resourceGroups.put(rg.getId(), rg);
	}

	/** Remove a <code>ResourceGroup</code> from the project.
	 *
	 * @param id the <code>ObjectId</code> of the id of the 
	 *        <code>ResourceGroup</code> object to remove.
	 * @throws NullPointerException if argument is <code>null</code>.
	 * @throws nlk.exception.ItemNotFoundXcp If id does not exist.
	 *
	 */
	public void removeResourceGroup( ObjectId id )
	throws ItemNotFoundXcp
	{
		if( null == id )
		{
			throw new NullPointerException("id");
		}

		if( null == _resourceGroups ||
				null == _resourceGroups.remove(id)  )
		{
			throw new ItemNotFoundXcp( id.toString() );
		}
	}

	/** Get this <code>Project</code> object's reference
	 * to a child <code>ResourceGroup</code> object.
	 *
	 * @param id <code>ObjectId</code> of the resource group object to get.
	 * @return the ResourceGroup object.
	 * @throws NullPointerException If argument is null.
	 * @throws nlk.exception.ItemNotFoundXcp If id not in project.
	 *
	 */
	public ResourceGroup getResourceGroupRef( ObjectId id )
	throws ItemNotFoundXcp
	{
		if( null == id )
		{
			throw new NullPointerException("id");
		}

		ResourceGroup rg;

		if (null == _resourceGroups ||
				(null == (rg = (ResourceGroup)_resourceGroups.get(id))))
		{
			throw new ItemNotFoundXcp( id.toString() );
		}
		else
		{
			return rg;
		}
	}

	/** Obtain an enumeration of the <code>Project</code> object's
	 * <i>ResourceGroup</i> references.
	 *
	 * @return the enumeration of resource groups.
	 *
	 */
	public Enumeration getResourceGroupRefs()
	{
		if( null == _resourceGroups )
		{
			return EmptyEnumeration.ENUMERATION;
		}
		else
		{
			return _resourceGroups.elements();
		}
	}

    /** Obtain this project's default <code>StyleSheet</code>
     * object.
     *
     * @return the default stylesheet, or <code>null</code> if none has been set.
     *
     */
    public StyleSheet getDefaultStyleSheet()
    {
        return _defaultStyleSheet;
    }


    /** Set this project's default <code>StyleSheet</code>
     * object.
     *
     * @param stylesheet The <code>StyleSheet</code> object.
     * @throws NullPointerException If the stylesheet is null.
     *
     * @see nlk.base.StyleSheet
     *
     */
    public void setDefaultStyleSheet( StyleSheet stylesheet )
    {
        // A null stylesheet is refused here; clearDefaultStyleSheet is the way to unset it.
        if( null == stylesheet )
        {
            throw new NullPointerException("stylesheet");
        }

        _defaultStyleSheet = stylesheet;
        setModified();
    }


    /** Clear this project's default <code>StyleSheet</code>
     * object.
     *
     * @see nlk.base.StyleSheet
     *
     */
    public void clearDefaultStyleSheet()
    {
        _defaultStyleSheet = null;
        setModified();
    }


    /** Add a pre-defined text for use when linking one resource
     * to another.
     *
     * @param phrase The phrase of text.
     * @throws NullPointerException Non-null phrase required.
     * @throws nlk.exception.DuplicateElementXcp If the phrase is already defined.
     *
     */
    public void addPredefinedLinkingPhraseText( String phrase )
	throws DuplicateElementXcp
    {
	if( null == phrase )
	{
	    throw new NullPointerException("phrase");
	}

        if( null == _predefinedLinkingPhraseTexts )
        {
            _predefinedLinkingPhraseTexts = new 
                ExtVector(PREDEFINED_LINKING_PHRASE_TEXTS_VECTOR_SIZE);
            put(PREDEFINED_LINKING_PHRASE_TEXTS_KEY, 
                _predefinedLinkingPhraseTexts);
        }
        else
        {
            // Vector.contains compares with equals, so the phrases are case-sensitive and must be
            // unique.
            if( _predefinedLinkingPhraseTexts.contains(phrase) )
            {
		throw new DuplicateElementXcp(phrase);
            }
        }

        _predefinedLinkingPhraseTexts.addElement(phrase);
    }


    /** Remove a pre-defined text for use when linking one resource
     * to another.
     *
     * @param phrase The phrase of text.
     * @throws NullPointerException Non-null phrase required.
     * @throws nlk.exception.ItemNotFoundXcp Phrase not defined.
     *
     */
    public void removePredefinedLinkingPhraseText( String phrase )
	throws ItemNotFoundXcp
    {
	if( null == phrase )
	{
	    throw new NullPointerException("phrase");
	}

        // removeElement drops only the first equal phrase. A false result means it was not
        // present.
        if( null == _predefinedLinkingPhraseTexts ||
            !_predefinedLinkingPhraseTexts.removeElement(phrase) )
        {
            throw new ItemNotFoundXcp(phrase);
        }
    }


    /** Get enumeration of pre-defined <code>String</code>
     * objects for use when linking one resource to another.
     *
     * @return the enumeration of strings.  If there are no elements
     *         in the list, an enumeration with no elements will be
     *         returned.
     *
     */
    public Enumeration getPredefinedLinkingPhraseTexts()
    {
        if( null == _predefinedLinkingPhraseTexts )
        {
            return EmptyEnumeration.ENUMERATION;
        }
        else
        {
            return _predefinedLinkingPhraseTexts.elements();
        }
    }


    /** Whether the <code>Project</code> object contains
     * the given phrase text.
     *
     * @param phrase The phrase to look for.
     * @return Whether the phrase exits in this project.
     * @throws NullPointerException Non-null phrase required.
     *
     */
    public boolean containsPredefinedLinkingPhraseText( String phrase )
    {
	if( null == phrase )
	{
	    throw new NullPointerException("phrase");
	}

        if( null == _predefinedLinkingPhraseTexts )
        {
            return false;
        }
        else
        {
            // Every element is cast to String, so the vector must hold only Strings.
            for (int i = 0; i < _predefinedLinkingPhraseTexts.size(); i++)
            {
                String str = (String)_predefinedLinkingPhraseTexts.elementAt(i);
                if (str.equals(phrase))
                {
                    return true;
                }
            }

            return false;
        }
    }

	public ProjectAclInfo getProjectAclInfo()
	{
		return _projectAclInfo;
	}

	/** Set the project ACL information for this project.
	* @param projectAclInfo The information.
	* @throws NullPointerException if projectAclInfo is null.
	*/
	public void setProjectAclInfo(ProjectAclInfo projectAclInfo)
	{
		// Callers that give no version are treated as client version 3.
		int developerVersion = 3;
		setProjectAclInfo( projectAclInfo, developerVersion );
	}

	/** Set the project ACL information for this project.
	* @param projectAclInfo The information.
	* @param clientVersion The version of the calling client.
	* @throws NullPointerException if projectAclInfo is null.
	*/
	public void setProjectAclInfo(ProjectAclInfo projectAclInfo, int clientVersion)
	{
		if( projectAclInfo == null )
			throw new NullPointerException("projectAclInfo");

		// This is a project creation call
		if( _projectAclInfo == null )
		{
			// Only the first call stores the argument, and it stores a clone, so later changes to
			// the caller's object do not reach the project.
			_projectAclInfo = (ProjectAclInfo)projectAclInfo.clone();
		}
		// We have old data already
		else
		{
			// Merge accounts and permissions for the given client version.
			_projectAclInfo.mergeAccountsAndPermissions(projectAclInfo, clientVersion);

			// A null incoming table keeps the existing account manager table. Otherwise a clone
			// replaces it.
			ExtHashtable newAccountManagerInfoTable = projectAclInfo.getAccountManagerInfoTable();
			if (newAccountManagerInfoTable != null) {
				try {
					_projectAclInfo.setAccountManagerInfoTable ((ExtHashtable)newAccountManagerInfoTable.clone());
				}
				catch (CloneNotSupportedException e) {
					// If cloning fails, the old table stays and only the stack trace is printed.
					e.printStackTrace();
				}
			}
		}

        //regenerate internal data structures
		updateProjectACL(_projectAclInfo.toProjectACL());
        // The ACL must be rebuilt first, because updateAuthenticator filters accounts against
        // _projectACL. On a new project _projectACL is still null before that call.
        updateAuthenticator(_projectAclInfo.getAccountsPasswords());
        setModified();
	}

	/** Get a default project ACL information object for the given
	 * permission level.
	 * @param level The highest permission level.
	 * @return the default project ACL information.
	 */
	public ProjectAclInfo getDefaultProjectAclInfo(int level)
	{
		// Needs _projectAclInfo, which is null on a project made from an ObjectId until
		// updateTransients has run.
		return _projectAclInfo.getDefaultProjectAclInfo(level);
	}

    /** 
     * Update transient structures for 
     * <code>Project</code>.
     *
     * @throws IncompatibleVersionXcp
     * @throws EssentialFieldMissingXcp
     * @throws VersionMismatchXcp
     *
     */
    @Override
    public void updateTransients()
	throws  IncompatibleVersionXcp,
		EssentialFieldMissingXcp,
		VersionMismatchXcp
    {
        // The superclass table is loaded first, since every get below reads from it.
        super.updateTransients();

        try
        {
	    // A stored value of the wrong type ends in the ClassCastException handler and becomes
	    // IncompatibleVersionXcp.
	    _resourceInfos = (ExtHashtable)get(RESOURCE_INFOS_KEY);
            _resourceGroups = 
                (ExtHashtable)get(RESOURCE_GROUPS_KEY);
            _defaultStyleSheet = 
                (StyleSheet)get(DEFAULT_STYLESHEET_KEY);
            _predefinedLinkingPhraseTexts = 
                (ExtVector)get(PREDEFINED_LINKING_PHRASE_TEXTS_KEY);
            _projectAclInfo =
				(ProjectAclInfo)get(PROJECT_ACL_INFO_KEY);

			// Convert the old ACL and account structures if there is no ACL info yet.
			if( _projectAclInfo == null )
			{
				// Older data kept the accounts and the ACL under separate keys. Both must be
				// present to convert; otherwise the defaults are used.
				ExtHashtable aclAccounts =
					(ExtHashtable)get(AUTHORIZATION_INFO_KEY);


				if( aclAccounts == null )
				{
					_projectAclInfo = ProjectAclInfo.createDefaultProjectAclInfo();
				}
				else
				{
					ProjectACL projectACL =
						(ProjectACL)get(PROJECT_ACL_KEY);

					if( projectACL == null )
					{
						_projectAclInfo = ProjectAclInfo.createDefaultProjectAclInfo();
					}
					else
					{
						_projectAclInfo = createProjectAclInfo(projectACL, aclAccounts);
					}
				}

				// The old keys are removed and the result is stored under PROJECT_ACL_INFO_KEY, so
				// the conversion runs only once per stored project.
				remove(AUTHORIZATION_INFO_KEY);
				remove(PROJECT_ACL_KEY);

				// Store the converted info under the new key.
				put(PROJECT_ACL_INFO_KEY, _projectAclInfo);
			}

			// Update ACL lists to new structure
			setProjectAclInfo(_projectAclInfo);
        }
        catch (ClassCastException cce)
        {
            // The stack trace is printed before the exception is thrown; the original exception is
            // not attached to it.
            cce.printStackTrace();
            throw new IncompatibleVersionXcp();
        }  
    }

    /** 
     * Update hashtable structures for 
     * <code>Project</code>.
     *
     */
    @Override
    public void updateHashtable()
    {
        super.updateHashtable();

        if( null != _defaultStyleSheet  )
        {
            put(DEFAULT_STYLESHEET_KEY, _defaultStyleSheet);
	    }
        else
        {
            // The key is removed when the stylesheet is cleared, so a reload does not bring the
            // old stylesheet back.
            remove(DEFAULT_STYLESHEET_KEY);
        }

		// New style AclInfo structure.
		put( PROJECT_ACL_INFO_KEY, _projectAclInfo );
    }

	/**
	 * Builds the new-style info from the old ACL and account table. Entries without a password or
	 * without permissions are skipped. Permissions are stored by their toString form, and the
	 * inherit flag is copied over.
	 */
	private ProjectAclInfo createProjectAclInfo(ProjectACL projectACL,
												ExtHashtable accounts)
	{
		ProjectAclInfo projectAclInfo = new ProjectAclInfo();

		Enumeration aclEntries = projectACL.entries();
		while( aclEntries.hasMoreElements() )
		{
			AclEntry aclEntry = (AclEntry)aclEntries.nextElement();

			String userId = aclEntry.getPrincipal().getName();
			String password = (String)accounts.get(userId);

			Enumeration permissions = aclEntry.permissions();

			// Check for consistency.
			if( password == null || !permissions.hasMoreElements() )
				continue;

			Vector permVector = new Vector();
			while( permissions.hasMoreElements() )
			{
				Permission permission = (Permission)permissions.nextElement();
				permVector.addElement(permission.toString());
			}

			projectAclInfo.addEntry(userId, password, permVector);
		}

		projectAclInfo.setInherit( projectACL.getInheritFromParentACL() );

		return projectAclInfo;
	}

	/**
	 * Counts the resource infos only; returns 0 before any are added.
	 */
	public int getSize()
	{
		if( _resourceInfos == null )
			return 0;
		return _resourceInfos.size();
	}

    // transient member variables
	private transient Vector _sortedRIs = null;
	/**
	 * Setting this, or nulling _sortedRIs, makes the next getSortedResourceInfos call sort again.
	 */
	private transient boolean _sortedRIsDirty = false;
	/**
	 * Rebuilt by updateTransients. _projectACL and _projectAuthenticator are derived from
	 * _projectAclInfo and are not stored under a key of this class.
	 */
	private transient ProjectAclInfo _projectAclInfo;
    private transient ExtHashtable _resourceInfos;
    private transient ExtHashtable _resourceGroups;
    private transient StyleSheet _defaultStyleSheet;
    private transient ExtVector _predefinedLinkingPhraseTexts;
    private transient ProjectAuthenticator _projectAuthenticator;
    private transient ProjectACL _projectACL;

    private static final int PREDEFINED_LINKING_PHRASE_TEXTS_VECTOR_SIZE = 13;
    private static final int RESOURCE_GROUPS_HASHTABLE_SIZE = 13;
    /**
     * These are only the starting capacities of the lazily created collections.
     */
    private static final int RESOURCE_INFO_HASHTABLE_SIZE = 31;

    private static final String DEFAULT_STYLESHEET_KEY = 
	"_defaultStyleSheet";
    private static final String PREDEFINED_LINKING_PHRASE_TEXTS_KEY = 
	"_predefinedLinkingPhraseTexts";
    private static final String PROJECT_ACL_KEY = 
	"_projectACL";
	private static final String RESOURCE_GROUPS_KEY =
		"_resourceGroups";
    private static final String RESOURCE_INFOS_KEY = 
	"_resourceInfos";
    /**
     * Must match the key used in already stored data, or old projects would not be converted. The
     * same string is used in ProjectAuthenticator.
     */
    private static final String AUTHORIZATION_INFO_KEY = 
	"_authorizatonInfo";
	private static final String PROJECT_ACL_INFO_KEY =
		"_projectAclInfo";

    private static final int TRANSIENT_VARIABLE_COUNT = 5;

    private static final long serialVersionUID = -4928547448288335540L;
}
