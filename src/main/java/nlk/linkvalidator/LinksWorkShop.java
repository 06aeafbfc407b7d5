package nlk.linkvalidator;

import edu.cyverix.utils.logger.LogAdmin;

import java.util.Hashtable;
import java.util.Vector;

import nlk.base.ConceptMap;
import nlk.base.ObjectId;
import nlk.base.ResourceLink;

/**
 * This class is a porvaider of shared information between the validator, fixer and saver
 */
public class LinksWorkShop
{
	/** Contains the ResourceLinkBuilders to validate throw the url browsen*/
	protected Vector _resourcesToValidate;
	/**To know if the all the links was already processed*/
	protected boolean _endPuttingResourcesToValidate;
	/** Contains the ResourceLinks to fix */
	protected Vector _resourcesToFix;
	/**To know if the all the links already were processed*/
	protected boolean _endPuttingResourcesToFix;
	/** Contains the ResourceLinks whose concept maps must be saved*/
	private Vector _resourceLinkToSave;
	/**To know if all the links already were processed*/
	protected boolean _endPuttingMaps;
	/** Contains the information of the URLs to check*/
   private Vector _urlToCheck;
	/** To know if the all the links was already cheked*/
	protected boolean _endCheckingUrls;
	/** Contains the objects of links no fixed*/
   private Vector _linksUnFixed;
	/** To know if the all the links was already saved*/
	private boolean _endSavingMaps;
   
   private String _actualCmap;
   private String _actualConcept;
   private String _actualRlink;
   private String _actualFixingRlink;
   private String _actualSavingMap;
	
	/**
	 * Constructor of the class
	 */
	public LinksWorkShop(LinkValidatorMod mod)
	{
	   _mod = mod;
		_resourcesToValidate = new Vector();
		_endPuttingResourcesToValidate = false;
		// This holds opened concept maps keyed by resource id, with no more than 5 entries, as
		// limited by putReferencedConceptMap.
		_cmapsReferences = new Hashtable(15);
		_resourcesToFix = new Vector();
		_endPuttingResourcesToFix = false;
		_resourceLinkToSave = new Vector();
		_endPuttingMaps = false;
		_urlToCheck = new Vector();
		_endCheckingUrls = false;
		_linksUnFixed = new Vector();
      _actualCmap = null;
      _actualConcept = null;
      _actualRlink = null;
      _actualFixingRlink = null;
      _actualSavingMap = null;
      _updateLock = new Object();
      _readyToUpdate = false;
		_endSavingMaps = false;
		_cancel = false;
   }
	
   /**
    * When cheking a link is completly cheked this method is called
    */
   public void checkinkgMap()
   {
      _mapsChecked++;
   }

   /**
    * @return The number of cheked maps
    */
   public int getNumCheckedMaps()
   {
      return _mapsChecked;
   }
	
	/**
	 * This method is called from Finder to put Resource links that were browse throw the url 
	 * in order to do url validation
	 * 
 	 * @param rlink ResourceLinkBuilder to validate
 	 */ 
   public void putResourceToValidate( ResourceLinkBuilder rlink )
   {
   	synchronized ( _resourcesToValidate )
   	{
			_resourcesToValidate.add( rlink );
			_resourcesToValidate.notify();
   	}
   } // END METHOD putResourceToValidate
   
	public ResourceLinkBuilder getResourceToValidate()
	{
		synchronized ( _resourcesToValidate )
		{
		  try 
		  {
				// While the resources to validate vector is empty,
				// the thread pretends to die if the finder end tagging
			  while (_resourcesToValidate.size() == 0) 
			  {
			  	// Null is returned only when the finder has ended and the queue is empty, so items
			  	// queued before the end are still handed out.
			  	if(endGettingResourcesToValidate())
			  	{ 
				  	return null;
			  	}
				  else
				  {
	            LogAdmin.println("Validator waiting getting resource to validate", 1 ); 
				  	_resourcesToValidate.wait();	
	            LogAdmin.println("Validator resuming resource to validate", 1 );
	            // Once the finder has ended and the queue is empty, a woken validator returns here
	            // instead of looping to wait again.
	            if( _endPuttingResourcesToValidate && _resourcesToValidate.size() == 0 )
	            {
	            	return null;
		         }
				  }
			  }
			  // If the validator can continue to do its work
			  if(_resourcesToValidate.size() > 0)
			  {
			  	// Items are taken from the front, so they are handed out in the order they were
			  	// put.
			  	return (ResourceLinkBuilder)_resourcesToValidate.remove(0);
			  }
			  else 
			  { 
				  return null;
			  }
			}
			catch ( Exception e )
			{
				e.printStackTrace();
				return null;
			}
		} // END SYNC
	} // END METHOD getResourceToValidate
	
	/**
	 * @return true if all the resources were already processed 
	 */
	public boolean endGettingResourcesToValidate()
	{
		if( _endPuttingResourcesToValidate && _resourcesToValidate.size() == 0)
   	{
			return true; 
   	}
		return false;
	} // END endGettingResourcesToValidate
	
	/**
	 * Calls this method when Finder end its process
	 */
	public void setEndPuttingResourcesToValidate()
	{
		synchronized ( _resourcesToValidate )
		{
			LogAdmin.println("Finder ending and notifying");
			_endPuttingResourcesToValidate = true;
			// This wakes the waiting validator so it can see the end flag and return null.
			_resourcesToValidate.notify();
	  	}
	 } // END METHOD setEndPuttingResourcesToValidate
    
	/**
	 * Called to put a link to fix
	 * 	
	 * @param info An Object arrays with: ResourceLinkBuilder, group of connected links
	 */
    public void putResourceToFix( Object[] info )
    {
   	 synchronized ( _resourcesToFix )
   	 {   
   	 	// Every link put to fix is counted here, and getNumFixedLinks subtracts the unfixed ones
   	 	// from this total.
   	 	_brokenLinks++;
   	 	_resourcesToFix.add( info );
   	 	_resourcesToFix.notify();
   	 }
 	 } // END METHOD putResourceToFix
	
/**
 * This method can be call by the fixer to get resources links with url wring 
 * in order to fix where they are pointing
 * 
 * @return An Object arrays with: ResourceLinkBuilder, group of connected links to fix
 */
	public Object[] getResourceToFix() 
	{
	  synchronized ( _resourcesToFix )
	  {
		 try 
		 {
		 	// The fixer waits only once here, so it must treat null as "nothing now" and check
		 	// endGettingResourcesToFix.
		 	if( _resourcesToFix.size() == 0 )
		 	{
	 			if( _endPuttingResourcesToFix ) 
	 			{ 
	 					return null;
	 			}
	 			LogAdmin.println("fixer Waiting getting a resource", 1 );
			 	_resourcesToFix.wait();
			 	LogAdmin.println("fixer Resuming from getting a resource", 1 );
		 	}
		 	return (Object[]) _resourcesToFix.remove( 0 );
		 }
		 catch ( ArrayIndexOutOfBoundsException e )
		 {
			// remove(0) on an empty Vector throws this. For example, the wait can end through
			// setEndPuttingResourcesToFix with nothing queued, and the caller then gets null.
			return null;
		 }
 		 catch ( Exception e )
 		 {
 		  	e.printStackTrace();
 		  	return null;
 		 }
		} // END SYNC 
	} // END METHOD getResourceToFix
	
	/** 
	 *  @return true if the ended all the resource links were already processed
	 */
	public boolean endGettingResourcesToFix()
   {
		
		// Cancelling ends fixing even while links are still queued.
		if(( _endPuttingResourcesToFix && _resourcesToFix.size() == 0 ) || _cancel)
   	{
	   	return true;
   	}
	   return false;
   } // END METHOD endGettingResourcesToFix
    
   /**
	 *  @return true if the ended all the urls were already processed
	 */
	public boolean endGettingUlrsToValidate()
   {
		if( _endCheckingUrls && _urlToCheck.size() == 0)
   	{
	   	return true;
   	}
	   return false;
   } // END METHOD endGettingUlrsToValidate
    
   /**
    *  Call this method when the URL validator end its process
    */
	public void setEndPuttingResourcesToFix()
   {
		synchronized ( _resourcesToFix )
 	  	{
	 		LogAdmin.println("URL Validator ending and notifying", 1 );
		 	_endPuttingResourcesToFix = true;
		 	// This wakes a fixer blocked in getResourceToFix. With the queue empty, its remove(0)
		 	// then throws and it gets null.
		 	_resourcesToFix.notify(); 
	  	}
   } // END METHOD setEndPuttingResourcesToFix

/**
 * Called by the validator to put an untagged url
 * @param rlink ResourceLinkBuilder that contains the information of the URL to check
 */
   public void putURLtoCheck( ResourceLinkBuilder rlink )
   {
   	synchronized ( _urlToCheck )
   	{
			_urlToCheck.add( rlink );
			_urlToCheck.notify();
   	}
   } // END METHOD putURLtoCheck
   
	/**
	 * Called by the checker to get an url to check
	 * @return An untagged ResourceLinkBuilder with information of the URL to check
	 */
	public ResourceLinkBuilder getUrltoCheck() 
	{
		synchronized ( _urlToCheck )
	   	{
	 		  try 
	 		  {
	 			// An empty queue keeps the checker waiting. Null comes only when the end flag
	 			// is set and the queue is empty.
	 			while( _urlToCheck.size() == 0 )
	 			{
	 				if( _endCheckingUrls ) 
	 				{ 
		  				return null;
	 				}
	 	            LogAdmin.println("Validator waiting getting url to validate", 1 );
	 			  	_urlToCheck.wait();
	 	            LogAdmin.println("Validator resuming getting url to validate", 1 );
	 			}
		 		return (ResourceLinkBuilder)_urlToCheck.remove(0);
	 		  }
	 		  catch ( Exception e )
	 		  {
                e.printStackTrace();
	 			return null;
	 		  }
	   	} // END SYNC
	} // END METHOD getUrltoCheck
	
	/**
	 * Call this method when the URL validator finished
	 *  
	 */
	public void setEndPuttingUrlsToValidate()
	{
		LogAdmin.println("Validator ending", 1 );
	  	synchronized ( _urlToCheck )
	  	{
	 		_endCheckingUrls = true;
		 	_urlToCheck.notify();
	  	}
	}
	
    /**
	 *  Puts a resource link in order to save its respective concept map
	 *  
	 *  @param rlink ResourceLink tagged 
	 */
	public void putMapsToSave( ResourceLink rlink )
	{
		synchronized ( _resourceLinkToSave )
		{   
	   	_resourceLinkToSave.add( rlink );
	   	_resourceLinkToSave.notify();
	   	LogAdmin.println( "fixer notifying", 1 );
		}
   } 
   
   
   /** Returns a ResourceLink tagged whose concept map must be saved */
   public ResourceLink getMapsToSave() 
   {
  	synchronized ( _resourceLinkToSave )
		{   
		try 
		{
			while( _resourceLinkToSave.size() == 0 )   
	 		{      
				// Before waiting, the saver wakes a fixer blocked in putReferencedConceptMap.
				// Without this, a fixer waiting for a free map slot and a saver waiting for a link
				// could both wait forever.
				synchronized(_cmapsReferences)
	 			{
					_cmapsReferences.notify();
	 				LogAdmin.println( "Saver Notifying", 1 );
	 			}
	 			if( _endPuttingMaps )
	 			{
	 				return null;
	 			}
	 			LogAdmin.println( "Saver Waiting", 1 );
				
	 			_saverWaiting = true;
				_resourceLinkToSave.wait();
				_saverWaiting = false;
				LogAdmin.println( "Saver Resuming", 1 );
				if( _endPuttingMaps )
				{
					return null;
				}
	 		}
			return (ResourceLink)_resourceLinkToSave.remove( 0 );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
         return null;
		}
		} // END SYNC
	}// END METHOD getMapsToSave
	
	/** 
	 *  Returns if all the resource links and their respective concept maps were processed    
	 */
	public boolean endGettingMaps()
	{
		if( _endPuttingMaps && _resourceLinkToSave.size() == 0)
      	{
			return true; 
      	}
		return false;
	}
	
	/**
	 * Call this method when the fixer end its process
	 */
	public void setEndPuttingMaps()
	{
		synchronized ( _resourceLinkToSave )
		{
		 	// A saver woken by this returns null even if links are still queued.
		 	_endPuttingMaps = true;
		 	_resourceLinkToSave.notify();
		 	LogAdmin.println( "Fixer ended and notify", 1 );
		}
	}
 
   /** 
    * Wait for the saver until it finishes its process 
    */
	public void waitForSaverToFinish()
	{
		synchronized ( _linksUnFixed )
		{
			try 
			{
				// The flag is set under the same lock, so if the saver already finished, this
				// returns at once and no notify is missed.
				if( ! _endSavingMaps )
				{
					_linksUnFixed.wait();
				}
			}
			catch ( Exception e )
			{
				e.printStackTrace();
			}
		}
		// This wakes a thread blocked in waitForUpdate so it can read the final state once saving
		// is done.
		synchronized(_updateLock)
		{
			_updateLock.notify();
	  	}
	}
	/**
	 * Call this method when all the maps with respective resource links were saved
	 */
	public void setEndSavingMaps()
	{
		synchronized ( _linksUnFixed )
		{   
			_endSavingMaps = true;
		 	_linksUnFixed.notify();
		}
	}
	/**
	 * Puts a link which was not fixed with information of the concept map where is located and its respective concepts
	 * @param info 
	 */
	public void putUnfixedLink( Object[] info )
	{
		// This Vector is also the monitor for waitForSaverToFinish. Adding to it does not notify
		// anyone.
		_linksUnFixed.add( info );
	}
	
	public String getActualMap()
	{
		return _actualCmap;
	}
	
	public String getActualConcept()
	{
		return _actualConcept;
	}

	public String getActualRLink()
	{
		return _actualRlink;
	}
	
	public String getActualFixingLink()
	{
		return _actualFixingRlink;
	}

	public String getActualSavingMap()
	{
		return _actualSavingMap;
	}

	public void setActualFixingLink( String linkName )
	{
		synchronized(_updateLock)
		{
			_actualFixingRlink = linkName;
			
			_updateLock.notify();
	  	}
	}

	public void setActualSavingMap( String mapName )
	{
		synchronized(_updateLock)
		{
			// Each map reported as being saved is counted, and getNumFixMaps returns this count.
			_savedMaps++;
			_actualSavingMap = mapName;
			_updateLock.notify();
	  	}
	}

	public void setActualCmap( String cmapName )
	{
		synchronized(_updateLock)
		{
			_actualCmap = cmapName;
			_updateLock.notify();
	  	}
	}

	public void setActualConcept( String cptName )
	{
		synchronized(_updateLock)
		{
			_actualConcept = cptName;
			_updateLock.notify();
	  	}
	}

	public void setActualRLink( String rlinkName )
	{
		synchronized(_updateLock)
		{
			_actualRlink = rlinkName;
			_updateLock.notify();
	  	}
	}

	public void waitForUpdate()
	{
		synchronized ( _updateLock )
		{
			try 
			{
				// _readyToUpdate is never set true in this class, so each call waits for the next
				// setActual* call or for waitForSaverToFinish.
				if( ! _readyToUpdate )
				{
					_updateLock.wait();
				}
			}
			catch ( Exception e )
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Gets the list of links which were not fixed at all 
	 * @return Vector with Objects[]
	 */
	public Vector getNonFixedLinks()
	{
		// Links still queued for fixing count as unfixed, together with those given to
		// putUnfixedLink. The clone keeps the returned Vector apart from the queue.
		Vector brokenLinks = ( Vector )_resourcesToFix.clone();
		for( int i = 0; i < _linksUnFixed.size(); i++ )
		{
			brokenLinks.add( _linksUnFixed.elementAt( i ) );
		}
		return brokenLinks;
	}

	/**
	 * @return The number of saved maps
	 */
	public int getNumFixMaps()
	{
		return _savedMaps;
	}

	/**
	 * @return The number of fixed lings
	 */
	public int getNumFixedLinks()
	{
		// Example: 10 links put to fix, 2 still queued and 1 reported unfixed gives 7 fixed links.
		return _brokenLinks - getNonFixedLinks().size();
	}

	/**
	 * @return true if the process was cancel
	 */
	public boolean isCaneled()
	{
		return _cancel;
	}

	/**
	 * Calls this method when the process must be end.
	 */
	public void cancelAll()
	{
		// In this class only endGettingResourcesToFix reads the flag. The other queues run until
		// their own end flags are set.
		_cancel = true;
	}

	/**
	 * Calles this method to hold recent to concept maps so it does not open unless you need them.
	 */
	public void putReferencedConceptMap( ConceptMap cmap )
	{
		LogAdmin.println("Fixer inside the workshop trying to put a referenced Cmap", 1 );
		synchronized( _cmapsReferences )
		{
			LogAdmin.println("Fixer inside sync putting a referenced cmap", 1 );
			// At most 5 referenced maps are held. When the limit is reached, the fixer waits once,
			// until removeReferencedConceptMap or an idle saver notifies, and then goes on to put.
			if( _referencedMaps >= 5 )
			{
				try
				{
					LogAdmin.println("fixer waiting putting a map", 1 );
					_cmapsReferences.wait();
					LogAdmin.println("fixer resuming from putting a map", 1 );
				}
				catch( Exception e )
				{
					e.printStackTrace();
				}
			}
			// A map whose resource id is already held is neither stored again nor counted, so
			// _referencedMaps counts distinct maps.
			if( !_cmapsReferences.containsKey( cmap.getResourceInfoRef().getResourceId() ) )
			{
				_cmapsReferences.put( cmap.getResourceInfoRef().getResourceId(), cmap );
				_referencedMaps++;
				LogAdmin.println("======== Putting map in hashTable, referenced Maps: " + _referencedMaps, 1 );
			}
		}
	}
	
	public ConceptMap getReferencedConceptMap( ObjectId mapId )
	{
		// Returns null for an id that is not held, for example after the saver has removed it.
		return( ConceptMap )_cmapsReferences.get( mapId );
	}

	public void removeReferencedConceptMap( ObjectId mapId )
	{
		synchronized( _cmapsReferences )
		{
			if( _cmapsReferences.containsKey( mapId ) )
			{
				_cmapsReferences.remove( mapId );
				// The counter only drops for a map that was actually held, which keeps it in step
				// with the table.
				_referencedMaps--;
				LogAdmin.println("======== Removing map from hashTable, referenced Maps: " + _referencedMaps, 1 );
				_cmapsReferences.notify();
		 	}
	 	}
	}
   
   private int _savedMaps = 0;
   private int _brokenLinks = 0;
   private int _mapsChecked = 0;
   private Object _updateLock;
   private boolean _readyToUpdate;
   private boolean _cancel;
   private LinkValidatorMod _mod;
   private Hashtable _cmapsReferences;
   private int _referencedMaps = 0;
   private boolean _saverWaiting = false;
} // END CLASS LinksWorkShop
