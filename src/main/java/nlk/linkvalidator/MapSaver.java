/*
 * Runs as a thread that turns queued resource links into concept map saves. It pulls links from
 * the shared workshop and resolves each one to its concept map. A map is saved only when a link
 * from a different map arrives, so a run of links from the same map leads to one save. When the
 * queue is drained, it saves the last map, prints the saved names and signals the workshop so that
 * `waitForSaverToFinish` can return.
 */
package nlk.linkvalidator;

import core.base.Core;
import core.util.EventSynchronizer;

import edu.cyverix.utils.logger.LogAdmin;

import java.util.Enumeration;
import java.util.Vector;

import nlk.base.ConceptMap;
import nlk.base.Node;
import nlk.base.ResourceGroup;
import nlk.base.ResourceInfo;
import nlk.base.ResourceLink;
import nlk.cmap.CMapWnd;
import nlk.event.resourceManager.SaveResourceEvt;
import nlk.event.resourceManager.SaveResourceRepEvt;
import nlk.util.CMapComponentWndInterface;

/**
 * This class is the responsible to save the concept maps which have orphan links
 */
public class MapSaver extends Thread 
{
	/** Information provider for the validator, fixer and saver */
	protected LinksWorkShop _linksWorkshop;
	
	private boolean _end;
	/**
	 * The map whose links are being collected and that will be saved next; it stays null until
	 * `canSaveMap` first sees a map.
	 */
	private ConceptMap _actualCmap;
	private LinkValidatorMod _mod;
	/**
	 * Creates a new instance of <code>MapSaver</code>  
	 */
	public MapSaver(LinksWorkShop linksWorkshop, LinkValidatorMod mod, Core core)
	{
		_linksWorkshop = linksWorkshop;
		_actualCmap = null;
		_core = core;
      _mod = mod;
		this.setName("LinkValMapSaver");	
	}
	
	public void run()
	{
      Vector temp = new Vector();
      ConceptMap cmap = null;
      while( !_end )
      {
      	// Blocks while the queue is empty and returns null once the fixer has ended, so null only
      	// skips to the end check.
      	ResourceLink rlink = _linksWorkshop.getMapsToSave();
      	if( rlink != null)
      	{
      		LogAdmin.println("Saver waiting for a map to save", 1);
      		ResourceGroup rg = rlink.getResourceGroupRef();
      		Node node = rg.getNodeRef();
      		// A link with no node is resolved by building its map through `ResourceLinkBuilder`;
      		// otherwise the node's own map is used.
      		if( node == null )
      		{
	            ResourceLinkBuilder rb = new ResourceLinkBuilder( rlink );
      		    cmap = rb.getConeptMap( _core, _mod );
      		}
      		else
      		{
      			cmap = node.getConceptMapRef();
      		}
            String mapName = cmap.getResourceInfoRef().getResourceName();
      		LogAdmin.println("Saver checking the map " + mapName + " to save it" , 1);
      		// Trace for links from maps A, A, B: the first A is stored and gives false, the second
      		// A matches and gives false, and B gives true. A is then saved and B becomes current.
      		if( canSaveMap( cmap ) )
      		{
               ResourceInfo ri = _actualCmap.getResourceInfoRef();
      			LogAdmin.println("Saver saving the map " + mapName, 1);
      			if( saveMap( _actualCmap ) )   
      			{ 
      				LogAdmin.println("Saver saved successfully the map" + mapName, 1);
               _linksWorkshop.setActualSavingMap( ri.getResourceName() );
               temp.add( ri.getResourceName() );
      			}
      			// Done whether or not the save succeeded, so a failed map is not retried.
      			_actualCmap = cmap;
      		}
      		rlink = null;
      	}
      	_end = _linksWorkshop.endGettingMaps();
      }
      // The last map seen is never saved inside the loop, because no later map arrives to trigger
      // it.
      if( cmap != null )
      {
	      if( saveMap( cmap ) )
	      {
	      	String mapName = cmap.getResourceInfoRef().getResourceName();
	         _linksWorkshop.setActualSavingMap( mapName );
            temp.add( mapName );
	      }
   	}
      System.out.println("###############  %%%%%%%%%%%%%%%%%%%%%%%%%% Maps saved %%%%%%%%%%%%%%%%%%%% ##################");
      for( int i = 0; i < temp.size(); i++)
      {
         System.out.println("Map: " + temp.get( i ) );
      }
      // Wakes the thread blocked in `waitForSaverToFinish`.
      _linksWorkshop.setEndSavingMaps();
	}
	
	/**
	 *  @return True if the map is a new one
	 */
	protected boolean canSaveMap( ConceptMap cmap )
	{
		boolean flag = false;
		if( _actualCmap == null)
		{
			_actualCmap = cmap;
			flag = false;
		}
		else
		{
			// Ids are compared through their string forms.
			if(cmap.getId().toString().equals(_actualCmap.getId().toString()))
			{
				flag = false;
			}
			else
			{
				flag = true;
			}
		}
		return flag;
	}
	
	/**
	 * Save the concept maps with the respective orphan links updated
	 * 
	 * @param cmap ConceptMap to save
	 */
	protected boolean saveMap( ConceptMap cmap )
	{
		// Dropping the map from the workshop cache also notifies a fixer that is waiting for room
		// to cache another map.
		_linksWorkshop.removeReferencedConceptMap( cmap.getResourceInfoRef().getResourceId() );
		try
		{
 			ResourceInfo ri = cmap.getResourceInfoRef();
			
			Enumeration cmapWnds = null;
			try
			{
				cmapWnds = _core.getAllWndInstances ( "CMapWnd" );
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
			CMapComponentWndInterface wnd = null;
         CMapWnd window = null;
			while( cmapWnds.hasMoreElements() )
			{
				window = ( CMapWnd )cmapWnds.nextElement();
            ResourceInfo actualCmap = window.getCMapComponentInFocus().getGraphicalConceptMapRef().getConceptMapRef().getResourceInfoRef();
            if( actualCmap.getResourceId().equals( ri.getResourceId() ) )
				{
					// The map is open in a window: mark it as modified instead of saving it
               actualCmap.putTrans( "MAP_MODIFIED", 1 );
					// A false result means the map was not sent to the server, so the caller does
					// not record it as saved.
					return false;
				}
			}
			
			SaveResourceEvt mapSave = new SaveResourceEvt(
				_mod,
   			ri.getCachedServerId(),
   			ri.getCachedProjectId(),
   			ri,
   			"guest",
   			"guest",
   			cmap,
   			null);
		
	      /* construct the event synchronizer and configure it send mapSave expect one response and
	         then block until reply is received */
	      EventSynchronizer eventSync = new EventSynchronizer( _core, _mod );
	      eventSync.reset();
	      eventSync.addEventToPost(mapSave);
	      eventSync.addExpectedReplyEvent(new SaveResourceRepEvt());
	      eventSync.setNrExpectedReplies( 1 );
	      eventSync.setTimeout( -1 );
	      eventSync.go( 0L, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD );
	            
			SaveResourceRepEvt saveResRep = ( SaveResourceRepEvt )eventSync.getReplyEvent();
			
			// The reply carries any server failure as a field instead of throwing, so it is
			// checked here.
			if( saveResRep._exception != null )
			{
				saveResRep._exception.printStackTrace();
				return false;
			}
			cmap = null;
			return true;
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
			cmap = null;
			return false;
		}
	}
	
	private Core _core;
}
