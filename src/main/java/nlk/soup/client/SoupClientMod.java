package nlk.soup.client;

import core.base.Core;
import core.base.CorePopup;
import core.base.MenuItemParams;
import core.event.MenuItemChosenEvt;
import core.event.WndClosingEvt;
import core.event.WndOpenedEvt;
import core.exception.EvtHandlersFailedXcp;
import core.exception.ImageNotFoundXcp;
import core.exception.InvalidMenuItemXcp;
import core.exception.InvalidModuleXcp;
import core.exception.NoReplyEvtXcp;
import core.util.CoreOptionPane;
import core.util.EventSynchronizer;
import core.util.I18N;
import core.util.ImageLoader;

import edu.cyverix.exception.GenericXcp;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.Connection;
import nlk.base.ExtVector;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalLinkingPhrase;
import nlk.base.GraphicalNode;
import nlk.base.LinkingPhrase;
import nlk.base.Node;
import nlk.base.ObjectId;
import nlk.base.PartReader;
import nlk.base.PartWriter;
import nlk.base.PartWriterData;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReader;
import nlk.cmap.CMapWnd;
import nlk.cmapSidePanel.CMapSidePanel;
import nlk.cmapSidePanel.CMapSidePanelButton;
import nlk.event.cmap.CMapAddConceptEvt;
import nlk.event.cmap.CMapAddConnectionEvt;
import nlk.event.cmap.CMapAddLinkingPhraseEvt;
import nlk.event.cmap.CMapConceptDeletedEvt;
import nlk.event.cmap.CMapConceptTextModifiedEvt;
import nlk.event.cmap.CMapConnectionAddedEvt;
import nlk.event.cmap.CMapConnectionDeletedEvt;
import nlk.event.cmap.CMapDroppedObjectEvt;
import nlk.event.cmap.CMapEntityDeletedEvt;
import nlk.event.cmap.CMapEntityTextModifiedEvt;
import nlk.event.cmap.CMapLinkingPhraseDeletedEvt;
import nlk.event.cmap.CMapLinkingPhraseTextModifiedEvt;
import nlk.event.cmap.CMapVectorOfEntitiesAddedEvt;
import nlk.event.cmap.CMapVectorOfEntitiesDeletedEvt;
import nlk.event.resourceManager.GetResourceInfoEvt;
import nlk.event.resourceManager.GetResourceInfoRepEvt;
import nlk.event.resourceManager.GetResourceReaderEvt;
import nlk.event.resourceManager.GetResourceReaderRepEvt;
import nlk.event.resourceManager.PartReaderRegistrationEvt;
import nlk.event.resourceManager.PartWriterRegistrationEvt;
import nlk.event.soup.SoupCreatedEvt;
import nlk.event.soup.SoupServiceEvt;
import nlk.event.soup.SoupServiceRepEvt;
import nlk.exception.DuplicateElementXcp;
import nlk.exception.InvalidParameterXcp;
import nlk.exception.soup.SoupXcp;
import nlk.indexer.CMQuery;
import nlk.indexer.CMQueryParser;
import nlk.soup.client.gui.SoupClientDisplay;
import nlk.soup.client.gui.SoupClientPanel;
import nlk.soup.client.gui.SoupJoinCmapDialog;
import nlk.soup.client.gui.SoupSidePanel;
import nlk.soup.common.SoupClaim;
import nlk.soup.common.SoupClientInfo;
import nlk.soup.common.SoupDTInfo;
import nlk.soup.common.SoupInfo;
import nlk.soup.common.SoupLocationInfo;
import nlk.soup.common.SoupModification;
import nlk.soup.common.SoupModificationConfirmation;
import nlk.soup.common.SoupProposition;
import nlk.soup.common.SoupUser;
import nlk.soup.common.TransferableSoupClaim;
import nlk.soup.utils.SoupResultListener;
import nlk.soup.utils.SoupUtils;
import nlk.util.CMapComponent;
import nlk.util.CMapSettings;
import nlk.util.DeleteResourcePart;
import nlk.util.ServerList;

/**
 * This module manages all the soup client and
 * Knowledge Soup Components.
 * A soup client mod is responsible for creating a soup client
 * handler and giving references of itself to this soup client
 * handler.
 * 
 */
public class SoupClientMod 
implements core.base.Module, PartWriter, PartReader
{

	/**
	 * The history poll period is in milliseconds, so 30000 is thirty seconds.
	 */
	public static final int GET_SOUP_MODIFICATION_HISTORY_TIMER_PERIOD = 30000;
	// the SoupClientMod identifies certain side panel buttons it creates at side
	// panels with this string
	private static final String SIDE_BUTTON_TYPE = "SoupClientButton";
	// when registering with the resource manager to be a part writer/reader, will use this key to 
	// refer to the soup client part of cmaps
	private static final String SOUP_CLIENT_REGISTRANT = "soup_client_registrant";
	// when putting SoupClientHandlers in ConceptMaps, uses this key to retrieve them
	private static final String SOUP_CLIENT_HANDLER_KEY = "soup_client_handler";
	// the key used to put a String in the transients of a cmap repr that is signalling that it's ok to delete the
	// soupClient part from the archive
	public static final String DELETE_SOUP_CLIENT_PART_KEY = "delete_soup_client_part";
	// the initial size of the vector containing part writers in the getData method
	private static final int PART_VECTOR_SIZE = 1;
	// The query string used to get all knowledge soups.
	private static final String QUERY_STRING = "soup:x";
	
	private final static String CMAP_MIME_TYPE_STR = "x-cmap/x-storable";
	
	// MIME type of the soup client
	private final static String SOUP_MIME_TYPE_STR = "x-soup/x-storable";
	
	/**
	* Window type of the cmap windows the menu items are added to.
	*/
	private final static String CMAP_WND = "CMapWnd";
	
	/*
	* Menu item to join a cmap to a soup.
	*/
	private final static String JOIN_MENU_ITEM = "Collaboration/JoinCmapToSoup";
	
	/*
	* Menu item to withdraw from soup.
	*/
	private final static String WITHDRAW_MENU_ITEM = "Collaboration/WithdrawCmapFromSoup";
	
	/**
	* Menu item to derive all claims from a concept map.
	*/
	private final static String DERIVE_ALL_MENU_ITEM = "Collaboration/DeriveAllClaims";
	
	/**
	* Menu item to derive a claim from the selected nodes.
	*/
	private final static String DERIVE_MENU_ITEM = "Collaboration/DeriveClaim";
	
	private final static int JOIN_MENU_ITEM_VAL = 500;
	private final static int WITHDRAW_MENU_ITEM_VAL = 550;
	private final static int DERIVE_ALL_MENU_ITEM_VAL = 600;
	private final static int DERIVE_MENU_ITEM_VAL = 650;
	
	
	// specifies where to position the soup client panel
	// in the cmap side panels
	private static final int SOUP_CMAP_SIDE_ORDER_VAL = 2000;
	

	/* (non-Javadoc)
	 * @see core.base.Module#initialize(core.base.Core)
	 */
	public void initialize(Core c) throws Exception 
	{
		if(c == null)
			throw new NullPointerException("c");

		_core = c;

		// Localized strings for menus, dialogs and the side button label come from this bundle.
		_i18n = new I18N("nlk.soup.client.encodings.SoupClientMod");
	}
	
	/*
	 * (non-Javadoc)
	 * @see core.base.Module#registerDSTypes()
	 */
	public void registerDSTypes() throws Exception
	{
	}

	/*
	 * (non-Javadoc)
	 * @see core.base.Module#registerPopupTypes()
	 */
	public void registerPopupTypes() throws Exception
	{
		// Register a new Popup Type
		_core.registerPopupType("SoupClientDisplayUserSoupClaimsPopupMenu");
		_core.registerPopupType("SoupClientDisplayPublishedSoupClaimsPopupMenu");
	}

	/*
	 * (non-Javadoc)
	 * @see core.base.Module#addMenus()
	 */
	public void addMenus() throws Exception
	{	
		// add the cmap menu items to join cmap to soup, withdraw cmap from soup
		// and derive claims
		MenuItemParams mip = new MenuItemParams(_i18n.getString("joinMenuItem"), JOIN_MENU_ITEM_VAL);
		_core.addWndMenuItem(this,CMAP_WND, JOIN_MENU_ITEM, mip);
		
		mip = new MenuItemParams(_i18n.getString("withdrawMenuItem"), WITHDRAW_MENU_ITEM_VAL);
		_core.addWndMenuItem(this,CMAP_WND, WITHDRAW_MENU_ITEM, mip);
		
		mip = new MenuItemParams(_i18n.getString("deriveAllMenuItem"), DERIVE_ALL_MENU_ITEM_VAL);
		_core.addWndMenuItem(this,CMAP_WND, DERIVE_ALL_MENU_ITEM, mip);
		
		mip = new MenuItemParams(_i18n.getString("deriveMenuItem"), DERIVE_MENU_ITEM_VAL);
		_core.addWndMenuItem(this,CMAP_WND, DERIVE_MENU_ITEM, mip);
		
		// add the publish 
		mip = new MenuItemParams(_i18n.getString("publishMenuItem"), 10);
		_core.addPopupMenuItem(this,"SoupClientDisplayUserSoupClaimsPopupMenu", 
				"publish", mip);
		
		// add the unpublish menu item
		mip = new MenuItemParams(_i18n.getString("unpublishMenuItem"), 20);
		_core.addPopupMenuItem(this,"SoupClientDisplayUserSoupClaimsPopupMenu", 
				"unpublish", mip);
		
		// add delete menu item
		mip = new MenuItemParams(_i18n.getString("deleteMenuItem"), 30);
		_core.addPopupMenuItem(this,"SoupClientDisplayUserSoupClaimsPopupMenu", 
				"delete", mip);
		
		// add the view claim owner 
		mip = new MenuItemParams(_i18n.getString("viewClaimOwnersMenuItem"), 10);
		_core.addPopupMenuItem(this,"SoupClientDisplayPublishedSoupClaimsPopupMenu", 
				"view_claim_owners", mip);
		
		// add the add dt 
		mip = new MenuItemParams(_i18n.getString("addDiscussionThreadMenuItem"), 20);
		_core.addPopupMenuItem(this,"SoupClientDisplayPublishedSoupClaimsPopupMenu", 
				"add_dt", mip);
		
		// add the refresh menu item
		mip = new MenuItemParams(_i18n.getString("refreshMenuItem"), 30);
		_core.addPopupMenuItem(this,"SoupClientDisplayPublishedSoupClaimsPopupMenu", 
				"refresh", mip);
		
		// add the connect to server menu item
		mip = new MenuItemParams(_i18n.getString("connectMenuItem"), 40);
		_core.addPopupMenuItem(this,"SoupClientDisplayPublishedSoupClaimsPopupMenu", 
				"connect", mip);
		
		// add the disconnect from server menu item
		mip = new MenuItemParams(_i18n.getString("disconnectMenuItem"), 50);
		_core.addPopupMenuItem(this,"SoupClientDisplayPublishedSoupClaimsPopupMenu", 
				"diconnect", mip);
		
		
	}

	/*
	 * (non-Javadoc)
	 * @see core.base.Module#addEvtHandlers()
	 */
	public void addEvtHandlers() throws Exception
	{
		MenuItemChosenEvt mice = new MenuItemChosenEvt();
		int execType = 17;
		
		// register the join cmap menu item 
		_core.registerForWndMenuItemEvt(this,CMAP_WND, JOIN_MENU_ITEM, mice, this, "handleJoinEvt", execType);
	
		// register the withdraw cmap menu item 
		_core.registerForWndMenuItemEvt(this,CMAP_WND, WITHDRAW_MENU_ITEM, mice, this, "handleWithdrawEvt", execType);
	
		// register the derive all claims menu item 
		_core.registerForWndMenuItemEvt(this,CMAP_WND, DERIVE_ALL_MENU_ITEM, mice, this, "handleDeriveAllClaimsEvt", execType);
	
		// register the derive claim menu item 
		_core.registerForWndMenuItemEvt(this,CMAP_WND, DERIVE_MENU_ITEM, mice, this, "handleDeriveClaimEvt", execType);
		
		// initially only the join menu item is enabled
		_core.registerForWndMenuItemEnableVoting(this, CMAP_WND, JOIN_MENU_ITEM, true);
		_core.registerForWndMenuItemEnableVoting(this, CMAP_WND, WITHDRAW_MENU_ITEM, false);
		_core.registerForWndMenuItemEnableVoting(this, CMAP_WND, DERIVE_ALL_MENU_ITEM, false);
		_core.registerForWndMenuItemEnableVoting(this, CMAP_WND, DERIVE_MENU_ITEM, false);	
		
		// register the publish menu item
		_core.registerForPopupMenuItemEvt(this, "SoupClientDisplayUserSoupClaimsPopupMenu",
				"publish", mice, this, "handlePublishMenuItemEvt", execType);
		
		// register the unpublish menu item
		_core.registerForPopupMenuItemEvt(this, "SoupClientDisplayUserSoupClaimsPopupMenu",
				"unpublish", mice, this, "handleUnpublishMenuItemEvt", execType);
		
		// register the delete menu item
		_core.registerForPopupMenuItemEvt(this, "SoupClientDisplayUserSoupClaimsPopupMenu",
				"delete", mice, this, "handleDeleteMenuItemEvt", execType);
		
		// register the view claim owner menu item as a handler for the view claim owner popup menu item
		_core.registerForPopupMenuItemEvt(this, "SoupClientDisplayPublishedSoupClaimsPopupMenu", 
				"view_claim_owners", mice, this, "handleViewClaimOwnersMenuItemEvt", execType);
		
		// register the add dt menu item as a handler for the add discussion thread popup menu item
		_core.registerForPopupMenuItemEvt(this, "SoupClientDisplayPublishedSoupClaimsPopupMenu", 
				"add_dt", mice, this, "handleAddDTMenuItemEvt", execType);
		
		// register the refresh menu item as a handler for the refresh popup menu item
		_core.registerForPopupMenuItemEvt(this, "SoupClientDisplayPublishedSoupClaimsPopupMenu", 
				"refresh", mice, this, "handleRefreshMenuItemEvt", execType);
		
		// register the connect menu item as a handler for the connect to server popup menu item
		_core.registerForPopupMenuItemEvt(this, "SoupClientDisplayPublishedSoupClaimsPopupMenu", 
				"connect", mice, this, "handleOnOffMenuItemEvt", execType);
				
		// register the disconnect menu item as a handler for the disconnect from server popup menu item
		_core.registerForPopupMenuItemEvt(this, "SoupClientDisplayPublishedSoupClaimsPopupMenu", 
				"diconnect", mice, this, "handleOnOffMenuItemEvt", execType);
		
		
		// the popup menu items start with a vote of false
		_core.registerForPopupMenuItemEnableVoting(this, "SoupClientDisplayUserSoupClaimsPopupMenu", "publish", false);
		_core.registerForPopupMenuItemEnableVoting(this, "SoupClientDisplayUserSoupClaimsPopupMenu", "unpublish", false);
		_core.registerForPopupMenuItemEnableVoting(this, "SoupClientDisplayUserSoupClaimsPopupMenu", "delete", false);
		_core.registerForPopupMenuItemEnableVoting(this, "SoupClientDisplayPublishedSoupClaimsPopupMenu", "view_claim_owners", false);
		_core.registerForPopupMenuItemEnableVoting(this, "SoupClientDisplayPublishedSoupClaimsPopupMenu", "add_dt", false);
		_core.registerForPopupMenuItemEnableVoting(this, "SoupClientDisplayPublishedSoupClaimsPopupMenu", "refresh", false);
		_core.registerForPopupMenuItemEnableVoting(this, "SoupClientDisplayPublishedSoupClaimsPopupMenu", "connect", false);
		_core.registerForPopupMenuItemEnableVoting(this, "SoupClientDisplayPublishedSoupClaimsPopupMenu", "diconnect", false);
		

		// register the soup creation event
		_core.registerForModuleEvt(this, new SoupCreatedEvt(), this, "handleSoupCreatedEvt", execType);
		
		// register events the event handler needs to process to keep track of the cmap modifications
		_core.registerForModuleEvt(this, new CMapEntityTextModifiedEvt(), this, "handleCMapTextModifiedEvt", execType);
		_core.registerForModuleEvt(this, new CMapEntityDeletedEvt(), this, "handleCMapEntityDeletedEvt", execType);
		_core.registerForModuleEvt(this, new CMapConnectionAddedEvt(), this, "handleCMapConnectionAddedEvt", execType);
		_core.registerForModuleEvt(this, new CMapVectorOfEntitiesAddedEvt(), this, "handleCMapVectorOfEntitiesAddedEvt", execType);
		
		// register for soup claims dropped on the cmap
		_core.registerForModuleEvt(this, new CMapDroppedObjectEvt(), this, "handleCMapDroppedObjectEvt", Core.EXEC_SYNC | Core.EXEC_SWING_THREAD);	
		
		// register the event to remove the soup client from cmap
		_core.registerForWndEvt(this, "CMapWnd", new WndClosingEvt(), this, "handleCMapWndClosingEvt", Core.EXEC_SYNC | Core.EXEC_ANY_THREAD);
		
		// register for the cmap opened event, will pop up the soup panel at the side of the window
		_core.registerForWndEvt(this, "CMapWnd", new WndOpenedEvt(), this, "handleCMapOpenedEvt", execType);
	}

	/*
	 * (non-Javadoc)
	 * @see core.base.Module#addDSInstances()
	 */
	public void addDSInstances() throws Exception
	{
	}

	/*
	 * (non-Javadoc)
	 * @see core.base.Module#getFromCore()
	 */
	public void getFromCore() throws Exception
	{
	}

	/*
	 * (non-Javadoc)
	 * @see core.base.Module#initCompleted()
	 */
	public void initCompleted()
	{
		_cmapSettings = (CMapSettings)_core.getAppSettings();

		// post the event to register with the resource manager as a part writer
		try 
        {
			PartWriterRegistrationEvt pwre = new PartWriterRegistrationEvt(this,
					CMAP_MIME_TYPE_STR,
					SOUP_CLIENT_REGISTRANT,
					this, 0);
			_core.postModuleEvt(pwre);
        }
        catch (Exception e) 
        {
        	System.out.println("SoupClientMod::initCompleted: " +
        			"Error registering Soup Module as part writer.");
        	e.printStackTrace();
        }

		// post the event to register with the resource manager as a part reader
		try 
        {
			Vector parts = new Vector(PART_VECTOR_SIZE);
			// The part name must match the one used in readData and in the PartWriterData written
			// by getData.
			parts.add("soup_client_part");

			PartReaderRegistrationEvt prre = new PartReaderRegistrationEvt(this,
					CMAP_MIME_TYPE_STR,
					SOUP_CLIENT_REGISTRANT,
					this,
					parts, 0);
			_core.postModuleEvt(prre);
        }
        catch (Exception e) 
        {
        	System.out.println("SoupClientMod::initCompleted: " +
        			"Error - registering soup mod as part reader.");
        	e.printStackTrace();
        }

	}

	public Core getCore()
	{
		return _core;
	}

	/*
	 * (non-Javadoc)
	 * @see core.base.Module#getName()
	 */
	public String getName()
	{
		return "Soup Client Module";
	}

	/*
	 * (non-Javadoc)
	 * @see core.base.Module#getVersion()
	 */
	public String getVersion()
	{
		String version = "$Revision$";
		// The keyword text is cut at fixed offsets. The 11 characters of "$Revision: " are dropped
		// from the front and " $" from the end, so "$Revision: 1.5 $" gives "1.5".
		if (version.length() >= 13)
			version = version.substring(11,version.length() - 2);
		return version;
	}

	/*
	 * (non-Javadoc)
	 * @see core.base.Module#getDescription()
	 */
	public String getDescription()
	{
		return "SoupClientMod manages all client-side components.";
	}

	/*
	 * (non-Javadoc)
	 * @see core.base.Module#okToTerminate()
	 */
	public boolean okToTerminate()
	{
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see core.base.Module#preliminaryCleanup()
	 */
	public void preliminaryCleanup() throws Exception
	{
	}

	/*
	 * (non-Javadoc)
	 * @see core.base.Module#finalCleanup()
	 */
	public void finalCleanup()
	{
	}

	/*
	 * (non-Javadoc)
	 * @see core.base.Module#getAuthorAddress()
	 */
	public String getAuthorAddress()
	{
		return "developer@soup.example";
	}


	
	/**
	 * reads a SoupClient and put a new SoupClientHandler to hold its
	 * information in the transients of source data
	 */
	public void readData(Object sourceData, Hashtable resReaders)
	{
		try
		{
			if(!(sourceData instanceof ConceptMap))
			{
				System.out.println("SoupClientMod::readData: error reading source data, " +
						"expected a ConceptMap but got " +
						sourceData.getClass().getName());
				return;
			}
			
			ConceptMap cmap = (ConceptMap)sourceData;
			
			// find the soup client part reader
			ResourceReader rr = (ResourceReader)resReaders.get("soup_client_part");

			if(rr == null)
				return;
			
			// A missing part reader means the cmap was never joined, and it gets no handler.
			SoupClient client = (SoupClient)rr.readObject();
			if(client != null)
			{
				SoupClientHandler clientHandler =
					new SoupClientHandler(this, cmap, client);
				// The handler lives only in the cmap's transients. Every event handler looks it up
				// by this key, and its absence means the cmap is not in a soup.
				cmap.putTrans(SOUP_CLIENT_HANDLER_KEY, clientHandler);
				
			}

		}
		catch(Exception e)
		{
			System.out.println("SoupClientMod::readData: error retrieving soup client");
			System.out.println(e.toString());
			e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see nlk.base.PartWriter#getData(java.lang.Object, java.util.Hashtable)
	 */
	public Vector getData(Object sourceData, Hashtable extraInfo)
	{
		Vector data = new Vector(PART_VECTOR_SIZE);
		
		if(!(sourceData instanceof ConceptMap))
		{
			System.out.println("SoupClientMod::getData: error getting data, " +
					"expected a ConceptMap but got " +
					sourceData.getClass().getName());
			return data;
		}
		ConceptMap cmap = (ConceptMap)sourceData;
		
		SoupClientHandler clientHandler =
			(SoupClientHandler)cmap.getTrans(SOUP_CLIENT_HANDLER_KEY);
		
		if(clientHandler != null)
		{
			// the user might have just done a save as and the soup service would
			// be keeping track of the original cmap, so if the user saves the 
			// cmap to a new resource handle the situation
			ObjectId cmapResId = cmap.getResourceInfoRef().getResourceId();
			// After Save As, the soup service still tracks the old resource id. The unsaved soup
			// changes are rolled back against the original cmap, and the copy is then joined under
			// its new id.
			if(!clientHandler.getSoupClient().getCmapResId().equals(cmapResId))
			{
				System.out.println("SoupClientMod::getData: handling cmap SaveAs");
				try
				{
					// get the cmap info and server info
					ObjectId serverId = cmap.getResourceInfoRef().getCachedServerId();
					ObjectId projectId = cmap.getResourceInfoRef().getCachedProjectId();
					
					// get the original cmap id
					ObjectId origCmapId = clientHandler.getSoupClient().getCmapResId();
					
					// roll back the soup modifications from the original cmap
					rollbackSoupFromUnsavedCmap(serverId, projectId, origCmapId, clientHandler);
					
					// join the copied cmap to the soup
					joinCopiedCmap(clientHandler, cmapResId);
				}
				catch(GenericXcp xcp)
				{
					System.out.println("SoupClientMod::getData: Error - trying to handle Save As");
				}
			}
			// the soup client is being saved, so clear its modified flag
			clientHandler.getSoupClient().clearModified();
			
			PartWriterData pwd =
				new PartWriterData("soup_client_part",SOUP_MIME_TYPE_STR,clientHandler.getSoupClient());
			data.add(pwd);
		}
		// this cmap used to be in a soup, and the user would like it removed
		// from the soup, ok to remove the soup client part of the cmap from the persistent storage
		else
		{
			// Only presence matters here. A non-null value makes the save write a delete marker in
			// place of the soup client part.
			String deleteSoupClientPartKey = (String)cmap.getTrans(DELETE_SOUP_CLIENT_PART_KEY);
			if(deleteSoupClientPartKey != null)
			{
				PartWriterData pwd =
					new PartWriterData("soup_client_part", SOUP_MIME_TYPE_STR, new DeleteResourcePart());
				data.add(pwd);
			}
		}
		
		return data;
	}
	
	/**
	 * gives the soup client handler of the opened cmap a reference to its CMapWnd,
	 * reconnects the client to the soup if needed and adds the soup panel to the
	 * side of the window
	 * @param evt the event containing a CMapWnd as the core wnd of the origin of the event
	 */
	public void handleCMapOpenedEvt(WndOpenedEvt evt)
	{
		if(evt == null)
			throw new NullPointerException("evt");
		
		if(!(evt._coreWnd instanceof CMapWnd))
		{
			System.out.println("SoupClientMod::handleCMapOpenedEvt: " +
					"did not receive CMapWnd from WndOpenedEvt");
			return;
		}
		
		CMapWnd cmapWnd = (CMapWnd)evt._coreWnd;
		ConceptMap cmap =
			cmapWnd.getCMapComponentInFocus().getGraphicalConceptMapRef().getConceptMapRef();
		ObjectId cmapResId = cmap.getResourceInfoRef().getResourceId();
		SoupClientHandler clientHandler =
			(SoupClientHandler)cmap.getTrans(SoupClientMod.SOUP_CLIENT_HANDLER_KEY);
		
		if(clientHandler == null)
			return;
		
		clientHandler.setCmapWnd(cmapWnd);
		
		SoupClient client = clientHandler.getSoupClient();
		
		// if the user hasn't disconnected from the soup then rejoin the soup
		if(client.isConnectedToSoup() ||
			(!client.isConnectedToSoup() && !client.didUserDisconnectFromSoup()))
		{
			client.setConnectedToSoup(true);
			// check if the cmap has the same resource id as the one in the client
			// (cmap could have been copied/ saved as)
			try
			{
				// If the cmap was copied, it is joined under its current id. Otherwise the soup's
				// published claims are re-synced with the stored ones.
				if(!client.getCmapResId().equals(cmapResId))
					joinCopiedCmap(clientHandler, cmapResId);
				else
					adjustPublishedClaims(client, clientHandler, cmapResId);
				// The history timer starts only if the join or adjustment did not throw.
				clientHandler.startGetSoupModificationHistoryTimer(GET_SOUP_MODIFICATION_HISTORY_TIMER_PERIOD);
			}
			catch(GenericXcp xcp)
			{
				System.out.println("SoupClientMod::handleCMapOpenedEvt: Error - " +
						"trying to adjust published claims");
				if(xcp instanceof SoupXcp)
				{
					SoupXcp sxcp = (SoupXcp)xcp;
					// On these two codes the method returns before the panel is added and before
					// the menu votes are changed. Other errors still fall through and show the
					// panel.
					if(sxcp.getCode() == SoupXcp.CMAP_RES_ID_INVALID ||
							sxcp.getCode() == SoupXcp.USER_NOT_REGISTERED)
						return;
				}
			}
		}
		
		try
		{
			// add the client panel to the cmap's side panel
			addSoupClientPanelToCmapSide(cmapWnd, cmap, clientHandler, false);
			
			// set vote true for the correct cmap menu items
			evt._coreWnd.setMenuItemEnableVote(this,JOIN_MENU_ITEM,false);		
			evt._coreWnd.setMenuItemEnableVote(this,WITHDRAW_MENU_ITEM,true);		
			evt._coreWnd.setMenuItemEnableVote(this,DERIVE_ALL_MENU_ITEM,true);		
			evt._coreWnd.setMenuItemEnableVote(this,DERIVE_MENU_ITEM,true);
		}
		catch(InvalidMenuItemXcp imix)
		{
			System.err.println("SoupClientMod::handleCMapOpenedEvt: " +
					"problem setting meun item " + 
					imix.toString());
			imix.printStackTrace();
		}
		catch(InvalidModuleXcp imx)
		{
			System.err.println("SoupClientMod::handleCMapOpenedEvt: " +
					"problem setting meun item " + 
					imx.toString());
			imx.printStackTrace();
		}
	}
	
		
	
	/**
	 * this handler responds when the map's window is closed, stops the soup timers
	 * and rolls back unsaved soup changes
	 * @param evt
	 */
	public void handleCMapWndClosingEvt(WndClosingEvt evt) {
		
		if(evt == null)
			throw new NullPointerException("evt");
		
		if(!(evt._coreWnd instanceof CMapWnd))
		{
			System.out.println("SoupClientMod::handleCMapWndClosingEvt: " +
					"did not receive CMapWnd from WndClosingEvt");
			return;
		}
		
		CMapWnd wnd = (CMapWnd)evt._coreWnd;
		
		ConceptMap cmap =
			wnd.getCMapComponentInFocus().getGraphicalConceptMapRef().getConceptMapRef();
		
		// if this cmap was in the soup, stop the soup timers
		SoupClientHandler clientHandler = (SoupClientHandler)cmap.getTrans(SoupClientMod.SOUP_CLIENT_HANDLER_KEY);
		if(clientHandler != null)
		{
			// The timers are stopped first, so no periodic request reaches the soup while it is
			// being rolled back.
			clientHandler.stopGetSoupModificationHistoryTimer();
			clientHandler.stopCheckSoupStatusTimer();
			
			// now do rollback of any uncommitted changes if any
			if(clientHandler.getSoupClient().isModified())
			{
				// get the cmap info and server info
				ObjectId serverId = cmap.getResourceInfoRef().getCachedServerId();
				ObjectId projectId = cmap.getResourceInfoRef().getCachedProjectId();
				
				// get the cmap id
				ObjectId cmapResId = cmap.getResourceInfoRef().getResourceId();
				
				// roll back the soup modifications from the saved cmap
				rollbackSoupFromUnsavedCmap(serverId, projectId, cmapResId, clientHandler);
			}
		}
		
	}
	
	/** 
	 * handle the event that a knowledge soup has been sucessfully created
	 * @param evt wrapper for the server id of the soup and the soup 
	 * 		creation time
	 */
	public void handleSoupCreatedEvt(SoupCreatedEvt evt)
	{
		// add the soup creation time to the hash table
		try
		{
			ObjectId localServerId = ServerList.getServerList().getLocalServerId();
			
			// Creation times are cached only for soups on servers other than the local one. These
			// servers are searched directly for ten minutes.
			if(!localServerId.equals(evt.getSoupServerId()))
			{
				_soupCreationTimes.put(evt.getSoupServerId(), evt.getSoupCreationTime());
			}
		}
		catch(Exception e)
		{
			System.out.println("SoupClientMod::handleSoupCreatedEvt: Failed to add new soup to cache.");
		}
		
	}
	
	/**
	 * get the cmap from the event and join the cmap to a soup in a separate thread
	 * @param mice
	 */
	public void handleJoinEvt(MenuItemChosenEvt mice)
	{
		if(mice == null)
			throw new NullPointerException("mice");

		if(!(mice.menuContainer instanceof CMapWnd))
		{
			System.out.println("SoupClientMod::handleJoinEvt: " +
					"did not receive CMapWnd from MenuItemChosenEvt");
			return;
		}
		
		CMapWnd cmapWnd = (CMapWnd)mice.menuContainer;
		
		ConceptMap cmap =
			cmapWnd.getCMapComponentInFocus().getGraphicalConceptMapRef().getConceptMapRef();
		
		// the thread searches for the soups, displays the soup join dialog,
		// then joins the user to a soup if the user clicks on the ok button
		Thread t = new Thread(this.new JoinThread(this, cmapWnd, cmap));
		t.start();
	}
	
	/**
	 * does the actual join so that the execution can happen
	 * concurrently instead of synchronized
	 */
	private class JoinThread implements Runnable
	{
		// the module handling the menu item chosen event
		private core.base.Module _module;
		// the cmap window that sent the event
		private CMapWnd _cmapWnd;
		// the cmap associated with the cmap wnd
		private ConceptMap _cmap;
		
		public JoinThread(core.base.Module module, CMapWnd cmapWnd, ConceptMap cmap)
		{
			if(module == null)
				throw new NullPointerException("module");
			if(cmapWnd == null)
				throw new NullPointerException("cmapWnd");
			if(cmap == null)
				throw new NullPointerException("cmap");
			
			_module = module;
			_cmapWnd = cmapWnd;
			_cmap = cmap;
		}
		
		public void run()
		{
			// if the cmap is already part of a soup, don't join it again
			if(_cmap.get(SoupClientMod.SOUP_CLIENT_HANDLER_KEY) != null)
			{
				System.out.println("SoupClientMod::handleJoinEvt: " +
						"Error - cmap already joined to soup");
				return;
			}
			
            // handle Multi-Users
			if(!obtainCmapLock(_cmapWnd.getCMapComponentInFocus()))
			{
				System.out.println("SoupClientMod::handleJoinEvt: "
						+ "Error - cmap locked");                    
				return;
			}
			

			
			// create the dialog used to choose the soup to join
			SoupJoinCmapDialog joinDlg = new SoupJoinCmapDialog(_cmapWnd, 
					_core, 
					_module, 
					_cmapSettings, true);
			
			// thread to search for the soups and fill the dialog's list
			Thread t = new Thread(new GetSoupResourceSearchResultsThread(joinDlg, _cmap));
			// The soup search fills the dialog's list while the dialog is already on screen.
			t.start();
			
			// put up the dialog and wait to see if the user canceled the join
			if( joinDlg.showDlg() != SoupJoinCmapDialog.JOIN_SELECTED)
				return;
			
			SoupUser user = joinDlg.getSoupUser();
			SoupLocationInfo locationInfo = joinDlg.getSoupLocationInfo();
			// contact soup service with join modification request
			ObjectId cmapResId = _cmap.getResourceInfoRef().getResourceId();

			
			// set and send a join cmap modification to the remote soup service
			// and wait for the reply
			SoupModification sm = new SoupModification();
			sm.setJoinCmapModification();
			SoupServiceEvt evt = new SoupServiceEvt(
					new SoupServiceRepEvt(_module),
					_module,
					locationInfo.getServerId(),
					locationInfo.getSoupResId(),
					user,
					cmapResId,
					sm,
					null);
			
			SoupModificationConfirmation smc;
			
			try {
				
				SoupServiceRepEvt repEvt = sendRequestToService(evt, null);
				smc = repEvt.getDefaultModificationConfirmation();
				// An error carried inside the confirmation is thrown so the user sees it through
				// the same path as a transport error.
				if(smc._exception != null)
					throw smc._exception;
			} 
			catch (GenericXcp xcp) 
			{
				// alert the user of the error
				String errMsg = xcp.getErrMsg();
				if(errMsg == null || errMsg.equalsIgnoreCase(""))
					errMsg = _i18n.getString("joinCmapErrorMessage");
				CoreOptionPane.showMessage(_cmapWnd,
						_i18n.getString("joinCmapErrorTitle"),
						errMsg,
						JOptionPane.INFORMATION_MESSAGE);
				System.out.println("SoupClientMod::JoinThread::run: Error - joining cmap to soup");
				xcp.printStackTrace();
				// can't join so do nothing
				return;
			}
			
			SoupClientInfo clientInfo = smc.getSoupClientInfo();
			// A confirmation without client info is treated as a failed join, and nothing is
			// stored in the cmap.
			if(clientInfo == null)
			{
				CoreOptionPane.showMessage(_cmapWnd,
						_i18n.getString("joinCmapErrorTitle"),
						_i18n.getString("joinCmapErrorMessage"),
						JOptionPane.INFORMATION_MESSAGE);
				System.out.println("SoupClientMod::JoinThread::run: " +
						"Error - received null client info from soup service");
				return;
			}
			SoupInfo soupInfo = clientInfo.getSoupInfo();
			int soupModificationHistoryIndex = clientInfo.getSoupModificationHistoryIndex();
			
			// derive the user's claims from the connections in the cmap
			Vector connections = new Vector();
			Enumeration cmapConnections = _cmap.getConnectionRefs();
			while(cmapConnections.hasMoreElements())
				connections.add(cmapConnections.nextElement());
			// The user's initial claims are the two-connection propositions found over every
			// connection in the map.
			Vector userPropositions = derivePropositionTriplets(connections);
			// create a soup client using the info derived above
			SoupClient client =
				new SoupClient(cmapResId,  locationInfo, 
						soupInfo,
						user,
						userPropositions,
						soupModificationHistoryIndex);
			
			
			// put the client handler in the transients of the cmap
			SoupClientHandler clientHandler = new SoupClientHandler((SoupClientMod)_module, _cmap, client);
			// The handler must be in the transients before the cmap is marked modified, so that
			// the save triggered later finds it in getData and writes the part.
			_cmap.putTrans(SoupClientMod.SOUP_CLIENT_HANDLER_KEY, clientHandler);
			// mark the cmap modified so the soup client part gets saved
			clientHandler.markCmapModified();
			
			// can now print the side panel with info about the soup
			addSoupClientPanelToCmapSide(_cmapWnd, _cmap, clientHandler, true);
			
			// schedule the timer to automatically keep the client in synch with the soup
			clientHandler.startGetSoupModificationHistoryTimer(GET_SOUP_MODIFICATION_HISTORY_TIMER_PERIOD);
			try
			{	
				// set vote true for the correct cmap menu items
				_cmapWnd.setMenuItemEnableVote(_module,JOIN_MENU_ITEM,false);		
				_cmapWnd.setMenuItemEnableVote(_module,WITHDRAW_MENU_ITEM,true);		
				_cmapWnd.setMenuItemEnableVote(_module,DERIVE_ALL_MENU_ITEM,true);		
				_cmapWnd.setMenuItemEnableVote(_module,DERIVE_MENU_ITEM,true);
			}
			catch(InvalidModuleXcp imx)
			{
				System.out.println("SoupClientMod::JoinThread::run: " +
						"Error - setting menu item voting");
				imx.printStackTrace();
			}
			catch(InvalidMenuItemXcp imix)
			{
				System.out.println("SoupClientMod::JoinThread::run: " +
						"Error - setting menu item voting");
				imix.printStackTrace();
			}
		}
	}
		
		
	
	/**
	 * get the cmap from the event and contact the appropriate soup service and remove the cmap from the 
	 * soup
	 * @param mice
	 */
	public void handleWithdrawEvt(MenuItemChosenEvt mice)
	{
		if(mice == null)
			throw new NullPointerException("mice");
		
		if(!(mice.menuContainer instanceof CMapWnd))
		{
			System.out.println("SoupClientMod::handleJoinEvt: " +
					"did not receive CMapWnd from MenuItemChosenEvt");
			return;
		}
		
		CMapWnd cmapWnd = (CMapWnd)mice.menuContainer;
		ConceptMap cmap =
			cmapWnd.getCMapComponentInFocus().getGraphicalConceptMapRef().getConceptMapRef();
		
		Thread t = new Thread(this.new WithdrawThread(this, cmapWnd, cmap));
		t.start();
	}
	
	/** 
	 * does the actual withdraw from the soup in a separate thread
	 */
	private class WithdrawThread implements Runnable
	{
		// the module handling the menu item in the event
		private core.base.Module _module;
		// the cmap window sending the event
		private CMapWnd _cmapWnd;
		// the cmap associated with the cmapwnd
		private ConceptMap _cmap;
		
		public WithdrawThread(core.base.Module module, CMapWnd cmapWnd, ConceptMap cmap)
		{
			if(module == null)
				throw new NullPointerException("module");
			if(cmapWnd == null)
				throw new NullPointerException("cmapWnd");
			if(cmap == null)
				throw new NullPointerException("cmap");
			
			_module = module;
			_cmapWnd = cmapWnd;
			_cmap = cmap;
		}
		
		public void run()
		{
			SoupClientHandler clientHandler =
				(SoupClientHandler)_cmap.getTrans(SoupClientMod.SOUP_CLIENT_HANDLER_KEY);
			if(clientHandler == null)
			{
				System.out.println("SoupClientMod::WithdrawThread::run: Error - cmap not joined to soup");
				return;
			}
			
            // handle Multi-Users
			if(!obtainCmapLock(_cmapWnd.getCMapComponentInFocus()))
			{
				System.out.println("SoupClientMod::WithdrawThread::run: "
						+ "Error - cmap locked");                    
				return;
			}
			
			
			// ask the user to confirm the withdrawal
			int choice = 
				JOptionPane.showConfirmDialog(_cmapWnd.getContentPane(),
					_i18n.getString("withdrawCmapConfirmationMessage"),
					_i18n.getString("withdrawCmapConfirmationTitle"),
					JOptionPane.YES_NO_OPTION);
			
			if(choice != JOptionPane.YES_OPTION)
				return;
			
			// need to handle possibility of cmap being copied and saved
			// Get the resource Id of this cmap's file storage
			ObjectId cmapResId = _cmap.getResourceInfoRef().getResourceId();
			SoupClient client = clientHandler.getSoupClient();
			
			// A copied cmap is joined under its current id first, so the withdraw below is sent
			// for the id the service knows. If that join fails, the withdraw is still attempted.
			if(!client.getCmapResId().equals(cmapResId))
			{
				try
				{
					joinCopiedCmap(clientHandler, cmapResId);
				}
				catch(GenericXcp xcp)
				{
					System.out.println("SoupClientMod::WithdrawThread::run: "+
							"Error - trying to join copied cmap");
				}
			}
			
			
			try
			{
				// set and send a withdraw cmap modification to the remote soup service
				// and wait for the reply
			
				SoupModification sm = new SoupModification();
				sm.setWithdrawCmapModification();

				SoupServiceEvt evt = new SoupServiceEvt(
						new SoupServiceRepEvt(_module),
						_module,
						client.getSoupLocationInfo().getServerId(),
						client.getSoupLocationInfo().getSoupResId(),
						client.getSoupUser(),
						cmapResId,
						sm,
						null);
			
				SoupServiceRepEvt repEvt = sendRequestToService(evt, clientHandler);
				SoupModificationConfirmation smc = repEvt.getDefaultModificationConfirmation();
				if(smc._exception != null)
					throw smc._exception;
				
				// if the client has any discussion threads that should be deleted, delete them
				ExtVector dtInfosToDelete = smc.getSoupDTInfosToDelete();
				// Discussion threads the service reports as orphaned by the withdrawal are removed
				// on the client. Null means there are none.
				if(dtInfosToDelete != null)
				{
					for(int i = 0; i < dtInfosToDelete.size(); i++)
					{
						SoupDTInfo dtInfo = (SoupDTInfo)dtInfosToDelete.elementAt(i);
						SoupUtils.removeDiscussionThread(dtInfo, _module, _core);
					}
				}
			}
			catch(GenericXcp xcp)
			{
				String errMsg = xcp.getErrMsg();
				if(errMsg == null || errMsg.equalsIgnoreCase(""))
					errMsg = _i18n.getString("withdrawCmapErrorMessage");
				CoreOptionPane.showMessage(_cmapWnd,
						_i18n.getString("withdrawCmapErrorTitle"),
						errMsg,
						JOptionPane.ERROR_MESSAGE);
				System.out.println("SoupClientMod::WithdrawThread::run: Error withdrawing cmap from soup");
				xcp.printStackTrace();
				// On failure the soup client is left in place, so the cmap stays joined.
				return;
			}
			
			// if the withdrawal was successful, clean up all the things 
			// set up with the soup
			removeSoupClient(_cmapWnd, _cmap, clientHandler);
			
		}
	}
	
	/**
	 * clean up all the things set up with the soup
	 */
	public void removeSoupClient(CMapWnd cmapWnd,
			ConceptMap cmap,
			SoupClientHandler clientHandler)
	{
		
		if(cmapWnd == null)
			return;
		
		if(cmap == null)
			return;
		
		if(clientHandler == null)
			return;
		
		// remove the client panel from the cmap's side panel
		removeSoupClientPanelFromCmapSide(cmapWnd, clientHandler);
		
		// stop the client handler's timer
		clientHandler.stopGetSoupModificationHistoryTimer();
		// remove the client handler and put in a flag indicating that the 
		// soup client part should be removed from persistent storage
		cmap.removeTrans(SoupClientMod.SOUP_CLIENT_HANDLER_KEY);
		// The key is stored as its own value, since getData only checks that something is there.
		cmap.putTrans(DELETE_SOUP_CLIENT_PART_KEY, DELETE_SOUP_CLIENT_PART_KEY);
		
		try
		{
			// set vote true for the correct cmap menu items
			cmapWnd.setMenuItemEnableVote(this,JOIN_MENU_ITEM,true);		
			cmapWnd.setMenuItemEnableVote(this,WITHDRAW_MENU_ITEM,false);		
			cmapWnd.setMenuItemEnableVote(this,DERIVE_ALL_MENU_ITEM,false);		
			cmapWnd.setMenuItemEnableVote(this,DERIVE_MENU_ITEM,false);
		}
		catch(Exception e)
		{
			System.out.println("SoupClientMod::WithdrawThread::run: " +
					"Error - setting menu item voting");
			e.printStackTrace();
		}

		// mark the cmap modified so the soup client part gets deleted on save
		clientHandler.markCmapModified();
		clientHandler = null;
	}
	
	/**
	 * get the selected entities in the current cmap and derives all propositions from the entities
	 * @param mice
	 */
	public void handleDeriveAllClaimsEvt(MenuItemChosenEvt mice)
	{
		if(mice == null)
			throw new NullPointerException("mice");
		
		if(!(mice.menuContainer instanceof CMapWnd))
		{
			System.out.println("SoupClientMod::handleJoinEvt: " +
					"did not receive CMapWnd from MenuItemChosenEvt");
			return;
		}
		
		CMapWnd cmapWnd = (CMapWnd)mice.menuContainer;
		ConceptMap cmap =
			cmapWnd.getCMapComponentInFocus().getGraphicalConceptMapRef().getConceptMapRef();
		
		Thread t = new Thread(this.new DeriveClaimsThread(cmapWnd, cmap, true));
		t.start();
	}
	
	/**
	 * get the selected entities in the current cmap and determines if they form a valid claim
	 * @param mice
	 */
	public void handleDeriveClaimEvt(MenuItemChosenEvt mice)
	{
		if(mice == null)
			throw new NullPointerException("mice");
		
		if(!(mice.menuContainer instanceof CMapWnd))
		{
			System.out.println("SoupClientMod::handleJoinEvt: " +
					"did not receive CMapWnd from MenuItemChosenEvt");
			return;
		}
		
		CMapWnd cmapWnd = (CMapWnd)mice.menuContainer;
		ConceptMap cmap =
			cmapWnd.getCMapComponentInFocus().getGraphicalConceptMapRef().getConceptMapRef();
		
		Thread t = new Thread(this.new DeriveClaimsThread(cmapWnd, cmap, false));
		t.start();
		
	}
	
	/**
	 * does the derivation of claims from the selected nodes in a separate thread.
	 */
	private class DeriveClaimsThread implements Runnable
	{
		// the cmap window with the selected nodes
		private CMapWnd _cmapWnd;
		// the cmap associated with the cmap window
		private ConceptMap _cmap;
		// if true, derive all claims from the selected nodes
		// otherwise try to derive one claim
		private boolean _deriveAllClaims;
		
		public DeriveClaimsThread(CMapWnd cmapWnd, ConceptMap cmap, boolean deriveAllClaims)
		{
			_cmapWnd = cmapWnd;
			_cmap = cmap;
			_deriveAllClaims = deriveAllClaims;
		}
		
		public void run()
		{
			SoupClientHandler clientHandler = (SoupClientHandler)_cmap.getTrans(SoupClientMod.SOUP_CLIENT_HANDLER_KEY);
			if(clientHandler == null)
			{
				System.out.println("SoupClientMod::DeriveClaimThread::run: Error cmap not joined to soup");
				return;
			}
			
            // handle Multi-Users
			if(!obtainCmapLock(_cmapWnd.getCMapComponentInFocus()))
			{
				System.out.println("SoupClientMod::DeriveClaimThread::run: "
						+ "Error cmap locked");                    
				return;
			}
			
			// check that the user has selected a valid set of nodes from the cmap
			Enumeration selectedEntities =  _cmapWnd.getCMapComponentInFocus().getSelectedGraphicalEntitys();
			// A null selection ends the derivation silently, with no dialog.
			if( selectedEntities == null)
				return;
			
			// get the connections between the selected nodes
			Vector connections = getSelectedNodeConnections(selectedEntities, _cmap);

			// find all the propositions that are in the selection
			Vector derivedClaims = deriveAllPropositions(connections);
			
			// Both modes show a notice when no proposition is found, with different texts.
			if(derivedClaims.size() == 0)
			{
				if(_deriveAllClaims)
				{
					// alert the user that there are no propositions
					JOptionPane.showMessageDialog(_cmapWnd.getContentPane(),
							_i18n.getString("deriveAllClaimsMessage"),
							_i18n.getString("deriveAllClaimsTitle"),
							JOptionPane.INFORMATION_MESSAGE);
				}
				else
				{
					// alert the user that there are no propositions
					JOptionPane.showMessageDialog(_cmapWnd.getContentPane(),
							_i18n.getString("deriveClaimMessage"),
							_i18n.getString("deriveClaimTitle"),
							JOptionPane.INFORMATION_MESSAGE);
					
				}
				return;
			}
			
			// Derive-all adds every proposition found in the selection. Single derive adds only
			// one claim, and only if it spans the whole selection.
			if(_deriveAllClaims)
			{
				// add all the soup claims to the client handler
				clientHandler.addUserSoupClaims(derivedClaims);
			}
			// if the longest claim covers all the selected nodes, add
			// this claim to the soup 
			else
			{
				// get the selected entities
				selectedEntities = _cmapWnd.getCMapComponentInFocus().getSelectedGraphicalEntitys();
				
				// the entities may also return the graphical cmap, so count the number of graphical nodes
				// in the entities
				int numSelectedNodes = 0;
				while(selectedEntities.hasMoreElements())
				{
					GraphicalEntity ge = (GraphicalEntity)selectedEntities.nextElement();
					if(ge instanceof GraphicalNode)
						++numSelectedNodes;
				}
				
				// number of nodes in claims should be same as number of nodes in the selection
				// otherwise an error has occurred because this set of nodes isn't a connected chain
				// that corresponds to a subgraph of the user's cmap
				SoupProposition maxClaim = null;
				// Starts at -1 so the first claim always becomes the maximum. On equal lengths the
				// earliest derived claim wins.
				int maxClaimLength = -1;
				for(int i = 0; i < derivedClaims.size(); i++)
				{
					SoupProposition prop = (SoupProposition)derivedClaims.elementAt(i);
					int propLength = prop.getNodeLabels().size();
					if(propLength > maxClaimLength)
					{
						maxClaim = prop;
						maxClaimLength = propLength;
					}
				}
					
				// The node count of a claim is its label count: C, LP, C gives 3. The claim is
				// accepted only when the longest derived claim spans exactly as many nodes as were
				// selected. Otherwise the selection is not one connected chain, or it holds extra
				// nodes.
				if(numSelectedNodes == maxClaimLength)
				{
					clientHandler.addUserSoupClaim(maxClaim);
				}
				else
				{
					// alert the user that the selection doesn't form a single claim
					JOptionPane.showMessageDialog(_cmapWnd.getContentPane(),
							_i18n.getString("deriveClaimErrorMessage"),
							_i18n.getString("deriveClaimErrorTitle"),
							JOptionPane.INFORMATION_MESSAGE);
					
				}
			}
		}
	}
	

	
	/**
	 * listens for all text modifications made to the cmap, resends certain events with
	 * known types to the soup client handler
	 */
	public void handleCMapTextModifiedEvt(CMapEntityTextModifiedEvt evt)
	{
		if(evt == null) {
			
			throw new NullPointerException("SoupClientMod::handleCMapTextModifiedEvt: event is null");
		}
		
		// get the handler for the cmap
		ConceptMap cmap = evt._cmapComp.getGraphicalConceptMapRef().getConceptMapRef();
			
		SoupClientHandler clientHandler = 
			(SoupClientHandler)cmap.getTrans(SoupClientMod.SOUP_CLIENT_HANDLER_KEY);
		
		if(clientHandler == null)
			return;
		
		
		// Only concept and linking phrase text changes are forwarded. Other text edits are
		// ignored.
		if(evt instanceof CMapConceptTextModifiedEvt || 
				evt instanceof CMapLinkingPhraseTextModifiedEvt)
		{
			Node node = (Node)evt._ge.getEntityRef();
			String newText = evt._text;
			clientHandler.handleCmapNodeTextModification(node, newText);
		}
	}
	
	/**
	 * capture all connnections added to the cmap and send them to the soup handler
	 * @param evt
	 */
	public void handleCMapConnectionAddedEvt(CMapConnectionAddedEvt evt)
	{
		if(evt == null)
			return;
		CMapComponent cmc = evt._cmapComp;
		// get the handler for the cmap
		ConceptMap cmap = cmc.getGraphicalConceptMapRef().getConceptMapRef();
			
		SoupClientHandler clientHandler = 
			(SoupClientHandler)cmap.getTrans(SoupClientMod.SOUP_CLIENT_HANDLER_KEY);
		
		if(clientHandler == null)
			return;
		
		Connection con = ((GraphicalConnection)evt._ge).getConnectionRef();
		
		clientHandler.handleCmapConnectionAdded(con);
	}
	
	/**
	 * capture all connnections added to the cmap and send them to the soup handler
	 * @param evt
	 */
	public void handleCMapVectorOfEntitiesAddedEvt(CMapVectorOfEntitiesAddedEvt evt)
	{
		if(evt == null)
			return;
		CMapComponent cmc = evt._cmapComp;
		// get the handler for the cmap
		ConceptMap cmap = cmc.getGraphicalConceptMapRef().getConceptMapRef();
			
		SoupClientHandler clientHandler = 
			(SoupClientHandler)cmap.getTrans(SoupClientMod.SOUP_CLIENT_HANDLER_KEY);
		
		if(clientHandler == null)
			return;
		

		Vector entities = evt._vEntities;
		Connection con;
		// Only connections in the added batch reach the handler. Added nodes are ignored until a
		// connection refers to them.
		for(int i = 0; i < entities.size(); i++)
		{
			if(entities.get(i) instanceof GraphicalConnection)
			{
				con = ((GraphicalConnection)entities.get(i)).getConnectionRef();
				clientHandler.handleCmapConnectionAdded(con);
			}
			
		}
	}
	
	
	
	/**
	 * listens for all node and connection deletions made to the cmap, resends certain events with
	 * known types to the soup client handler
	 */
	public void handleCMapEntityDeletedEvt(CMapEntityDeletedEvt evt)
	{
		if(evt == null)
			throw new NullPointerException("evt");
		
		CMapComponent cmc = evt._cmapComp;
			
		ConceptMap cmap = cmc.getGraphicalConceptMapRef().getConceptMapRef();
			
		SoupClientHandler clientHandler = 
			(SoupClientHandler)cmap.getTrans(SoupClientMod.SOUP_CLIENT_HANDLER_KEY);
		
		if(clientHandler == null)
			return;
		
		if(evt instanceof CMapConceptDeletedEvt)
		{
			Node node = ((GraphicalConcept)evt._ge).getConceptRef();
			clientHandler.handleCmapNodeDeleted(node);
		}
		else if(evt instanceof CMapLinkingPhraseDeletedEvt)
		{
			Node node = ((GraphicalLinkingPhrase)evt._ge).getLinkingPhraseRef();
			clientHandler.handleCmapNodeDeleted(node);
		}
		else if(evt instanceof CMapConnectionDeletedEvt)
		{
			Connection con = ((GraphicalConnection)evt._ge).getConnectionRef();
			clientHandler.handleCmapConnectionDeleted(con);
		}
		else if(evt instanceof CMapVectorOfEntitiesDeletedEvt)
		{
			// get the vector of deleted entities
			Vector deletedEntities = ((CMapVectorOfEntitiesDeletedEvt)evt)._vEntities;
			for(int i = 0; i < deletedEntities.size(); i++)
			{
				GraphicalEntity ge = (GraphicalEntity)deletedEntities.get(i);
				if(ge instanceof GraphicalConcept)
				{
					Node node = ((GraphicalConcept)ge).getConceptRef();
					clientHandler.handleCmapNodeDeleted(node);
				}
				else if(ge instanceof GraphicalLinkingPhrase)
				{
					Node node = ((GraphicalLinkingPhrase)ge).getLinkingPhraseRef();
					clientHandler.handleCmapNodeDeleted(node);
				}
				else if(ge instanceof GraphicalConnection)
				{
					Connection con = ((GraphicalConnection)ge).getConnectionRef();
					clientHandler.handleCmapConnectionDeleted(con);
				}
				
			}
		}
	}
	
	public void handleCMapDroppedObjectEvt(CMapDroppedObjectEvt e) 
	{

		Transferable transferable = e._dtde.getTransferable();
		

		// Either flavor is accepted, but the data is always read with the soup claim flavor.
		if (transferable.isDataFlavorSupported(TransferableSoupClaim._soupClaimFlavor) ||
				transferable.isDataFlavorSupported(TransferableSoupClaim._transferableSoupClaimFlavor)) 
		{        
			try
			{
				SoupClaim droppedClaim = 
					(SoupClaim) transferable.getTransferData(TransferableSoupClaim._soupClaimFlavor);
				
				 CMapComponent cmc = e._cmc;
				
				 int dropX = e._dtde.getLocation().x;
				 int dropY = e._dtde.getLocation().y;
				 int dropDistance = 60;
				
				 GraphicalEntity auxGE = cmc.getEntityAt(new Point(dropX,dropY));
				
				 if(auxGE instanceof GraphicalConceptMap) 
				 {
					 //Starts from scratch
					 this.addSoupClaimToCmap(droppedClaim,null,cmc,dropX,dropY,0,dropDistance);
					
				 }
				 else if(auxGE instanceof GraphicalConcept) 
				 {
					 GraphicalConcept sourceGraphicalConcept = (GraphicalConcept) auxGE;
					 Concept sourceConcept = sourceGraphicalConcept.getConceptRef();
					 
					 ExtVector nodeLabels = droppedClaim.getProposition().getNodeLabels();
					 String firstConceptText = (String) nodeLabels.elementAt(0);
					
					 // The comparison ignores case. If the target concept already carries the
					 // claim's first label, it stands in for that label, so placement starts at
					 // index 1 with a linking phrase.
					 if(sourceConcept.getLabel().equalsIgnoreCase(firstConceptText)) 
					 {
						 //Starts with linking phrase
						 this.addSoupClaimToCmap(droppedClaim,sourceGraphicalConcept,cmc,dropX,dropY,1,dropDistance);
					
					 }
					 else 
					 {
						 //Starts from scratch
						 //Add first linking phrase
						 LinkingPhrase linkingPhrase = new LinkingPhrase(this.getDefaultLinkingPhraseText());
						 GraphicalLinkingPhrase graphicalLinkingPhrase = new GraphicalLinkingPhrase(linkingPhrase);
						 graphicalLinkingPhrase.setX(dropX);
						 graphicalLinkingPhrase.setY(dropY+dropDistance);
					        
						 Connection connection = new Connection(sourceConcept,linkingPhrase);
						 GraphicalConnection graphicalConnection = new GraphicalConnection(connection);
						 graphicalConnection.setFirstGraphicalNodeRef(sourceGraphicalConcept);
						 graphicalConnection.setSecondGraphicalNodeRef(graphicalLinkingPhrase);
						 
						 CMapAddLinkingPhraseEvt addLinkingPhraseEvt = new CMapAddLinkingPhraseEvt(this);
						 addLinkingPhraseEvt._ge = graphicalLinkingPhrase;
						 addLinkingPhraseEvt._cmapComp = cmc;
						 CMapAddConnectionEvt addConnectionEvt = new CMapAddConnectionEvt(this);
						 addConnectionEvt._ge = graphicalConnection;
						 addConnectionEvt._cmapComp = cmc;
						 
						 // The linking phrase is posted before the connection that refers to it.
						 _core.postModuleEvt(addLinkingPhraseEvt);
						 _core.postModuleEvt(addConnectionEvt);
						 
						 //Add Claim to CMap starting in the first linking phrase
						 this.addSoupClaimToCmap(droppedClaim,graphicalLinkingPhrase,cmc,dropX,dropY+2*dropDistance,0,dropDistance);
					
					 }
					 
				 }
				 else if(auxGE instanceof GraphicalLinkingPhrase) {
					 //Add claim to CMap starting in linking phrase
					 this.addSoupClaimToCmap(droppedClaim,(GraphicalLinkingPhrase) auxGE,cmc,dropX,dropY+dropDistance,0,dropDistance);
						 
				 }
		     } 
			 catch (IOException ioe) {
		        ioe.printStackTrace();
			 } 
			 catch (UnsupportedFlavorException ufe) {
			        ufe.printStackTrace();
			 } catch (InvalidParameterXcp ipx) {
				 ipx.printStackTrace();
			 } catch (core.exception.InvalidParameterXcp ipx) {
				 ipx.printStackTrace();
			 } catch (EvtHandlersFailedXcp ehfx) {
				 ehfx.printStackTrace();
			 }
		        
		} // end if statement
	}
	
	public void addSoupClaimToCmap(SoupClaim sc,
			GraphicalNode previousGraphicalNode,
			CMapComponent cmc,
			int dropX,
			int dropY,
			int startIndex,
			int dropDistance) {
		
		if(sc == null)
			throw new NullPointerException("sc");
		if(cmc == null)
			throw new NullPointerException("cmc");
			
		try {
			//0 means add concept
			//1 means add linking phrase
			int addConcept = 0;
			int addLinkingPhrase = 1;
			int nextNode;
			// Nodes alternate. After a concept comes a linking phrase, and after a linking phrase
			// or nothing comes a concept, so labels are read as C, LP, C, ...
			if(previousGraphicalNode instanceof GraphicalConcept) {
				nextNode = addLinkingPhrase;
			}
			else {
				nextNode = addConcept;
			}
			
			ExtVector nodeLabels = sc.getProposition().getNodeLabels();
			for(int i=startIndex;i<nodeLabels.size();i++) {
				
				Node currentNode;
				GraphicalNode currentGraphicalNode;
				
				if(nextNode == addConcept) {
					currentNode = new Concept((String) nodeLabels.elementAt(i));
					currentGraphicalNode = new GraphicalConcept((Concept)currentNode);
					currentGraphicalNode.setX(dropX);
					// Each label is placed one dropDistance below the previous one, by index. With
					// dropY 100, dropDistance 60 and startIndex 0, the nodes land at y 100, 160
					// and 220. With startIndex 1 the first node placed is at 160.
					currentGraphicalNode.setY(dropY+dropDistance*i);
					
					CMapAddConceptEvt addConceptEvt = new CMapAddConceptEvt(this);
					addConceptEvt._ge = currentGraphicalNode;
					addConceptEvt._cmapComp = cmc;
					
					_core.postModuleEvt(addConceptEvt);
					
					nextNode = addLinkingPhrase;
				}
				else {
					currentNode = new LinkingPhrase((String) nodeLabels.elementAt(i));
					currentGraphicalNode = new GraphicalLinkingPhrase((LinkingPhrase)currentNode);
					currentGraphicalNode.setX(dropX);
					currentGraphicalNode.setY(dropY+dropDistance*i);
					
					CMapAddLinkingPhraseEvt addLinkingPhraseEvt = new CMapAddLinkingPhraseEvt(this);
					addLinkingPhraseEvt._ge = currentGraphicalNode;
					addLinkingPhraseEvt._cmapComp = cmc;
					
					_core.postModuleEvt(addLinkingPhraseEvt);
					
					nextNode = addConcept;
				}
				
				//Skip if the previousGraphicalNode is null
				if(previousGraphicalNode != null) {
					Connection connection = 
							new Connection(previousGraphicalNode.getNodeRef(),currentNode);
					 GraphicalConnection graphicalConnection = new GraphicalConnection(connection);
					 graphicalConnection.setFirstGraphicalNodeRef(previousGraphicalNode);
					 graphicalConnection.setSecondGraphicalNodeRef(currentGraphicalNode);
					 
					 CMapAddConnectionEvt addConnectionEvt = new CMapAddConnectionEvt(this);
					 addConnectionEvt._ge = graphicalConnection;
					 addConnectionEvt._cmapComp = cmc;
					 
					 _core.postModuleEvt(addConnectionEvt);
				}
						
				// The node just placed becomes the source of the next connection.
				previousGraphicalNode = currentGraphicalNode;
			}		
		 }
		 catch (core.exception.InvalidParameterXcp ipx) {
			 ipx.printStackTrace();
		 } catch (EvtHandlersFailedXcp ehfx) {
			 ehfx.printStackTrace();
		 } catch (InvalidParameterXcp ipx) {
			 ipx.printStackTrace();
		 }
		
	}
	private String getDefaultLinkingPhraseText() {
		String defaultText = "????";
		try {
			// load language dependant string for default linking phrase
			I18N i18n =	new I18N("nlk/cmap/encodings/CMapEditMod");
			// If the resource bundle cannot be loaded, the linking phrase keeps the "????"
			// placeholder.
			defaultText = i18n.getString("Default_New_LinkingPhrase_Text");
		}
		catch(Exception e)
		{
			// keep the default text
		}
		return defaultText;
	}
	
	
	
	
	public void handlePublishMenuItemEvt(MenuItemChosenEvt e)
	{
		if(e == null)
			throw new NullPointerException("e");
		if(!(e.menuContainer instanceof CorePopup))
			return;
		CorePopup cp = (CorePopup)e.menuContainer;
		Component comp = cp.getPopupComponent();
		if(! (comp instanceof SoupClientPanel))
			return;
		SoupClientPanel scp = (SoupClientPanel)comp;
		scp.publishSelectedUserClaims();
	}
	
	public void handleUnpublishMenuItemEvt(MenuItemChosenEvt e)
	{
		if(e == null)
			throw new NullPointerException("e");
		if(!(e.menuContainer instanceof CorePopup))
			return;
		CorePopup cp = (CorePopup)e.menuContainer;
		Component comp = cp.getPopupComponent();
		if(! (comp instanceof SoupClientPanel))
			return;
		SoupClientPanel scp = (SoupClientPanel)comp;
		scp.unpublishSelectedUserClaim();
	}
	
	public void handleDeleteMenuItemEvt(MenuItemChosenEvt e)
	{
		if(e == null)
			throw new NullPointerException("e");
		if(!(e.menuContainer instanceof CorePopup))
			return;
		CorePopup cp = (CorePopup)e.menuContainer;
		Component comp = cp.getPopupComponent();
		if(! (comp instanceof SoupClientPanel))
			return;
		SoupClientPanel scp = (SoupClientPanel)comp;
		scp.deleteSelectedUserClaim();
	}
	
	
	public void handleViewClaimOwnersMenuItemEvt(MenuItemChosenEvt e)
	{
		if(e == null)
			throw new NullPointerException("e");
		if(!(e.menuContainer instanceof CorePopup))
			return;
		CorePopup cp = (CorePopup)e.menuContainer;
		Component comp = cp.getPopupComponent();
		if(! (comp instanceof SoupClientPanel))
			return;
		SoupClientPanel scp = (SoupClientPanel)comp;
		scp.viewClaimOwnersOfSelectedSoupClaim();
	}
	
	
	public void handleAddDTMenuItemEvt(MenuItemChosenEvt e)
	{
		if(e == null)
			throw new NullPointerException("e");
		if(!(e.menuContainer instanceof CorePopup))
			return;
		CorePopup cp = (CorePopup)e.menuContainer;
		Component comp = cp.getPopupComponent();
		if(! (comp instanceof SoupClientPanel))
			return;
		SoupClientPanel scp = (SoupClientPanel)comp;
		scp.addDTtoSelectedSoupClaim();
	}
	
	public void handleRefreshMenuItemEvt(MenuItemChosenEvt e)
	{
		if(e == null)
			throw new NullPointerException("e");
		if(!(e.menuContainer instanceof CorePopup))
			return;
		CorePopup cp = (CorePopup)e.menuContainer;
		Component comp = cp.getPopupComponent();
		if(! (comp instanceof SoupClientPanel))
			return;
		SoupClientPanel scp = (SoupClientPanel)comp;
		scp.refreshSoupClaims();
	}
	
	public void handleOnOffMenuItemEvt(MenuItemChosenEvt e)
	{
		if(e == null)
			throw new NullPointerException("e");
		if(!(e.menuContainer instanceof CorePopup))
			return;
		CorePopup cp = (CorePopup)e.menuContainer;
		Component comp = cp.getPopupComponent();
		if(! (comp instanceof SoupClientPanel))
			return;
		SoupClientPanel scp = (SoupClientPanel)comp;
		scp.handleOnOffAction();
	}
	
	
	/**
	 * Join a cmap that has been copied from an original cmap to the service. So posts a join modification 
	 * to the service with the copied cmap's resource Id and the client's published claims.
	 * @param clientHandler the handler associated with a cmap that has soup client info
	 * @param cmapResId the resource id of the cmap being joined to the soup ( some other cmap may already
	 * be joined to the soup).  The client's cmap resource Id is changed to it on success.
	 */
	public void joinCopiedCmap(SoupClientHandler clientHandler,
			ObjectId cmapResId) 
	throws GenericXcp	
	{
		
		if(clientHandler == null)
			throw new NullPointerException("clientHandler");
		if(cmapResId == null)
			throw new NullPointerException("cmapResId");
		
		SoupClient client = clientHandler.getSoupClient();
		// A disconnected client makes this a no-op, and the cmap resource id is left unchanged.
		if(client.isConnectedToSoup())
		{
			System.out.println("SoupClientMod::joinCopiedCmap: about to join copied cmap");
			SoupLocationInfo locationInfo = client.getSoupLocationInfo();
			SoupModification sm = new SoupModification();
			sm.setJoinCopiedCmapModification(client.getPublishedUserClaims());

			SoupServiceEvt evt = new SoupServiceEvt(
					new SoupServiceRepEvt(this),
					this,
					locationInfo.getServerId(),
					locationInfo.getSoupResId(),
					client.getSoupUser(),
					cmapResId,
					sm,
					null);
			SoupServiceRepEvt repEvt = sendRequestToService(evt, clientHandler);
			SoupModificationConfirmation smc = repEvt.getDefaultModificationConfirmation();
			if(smc._exception != null)
				throw smc._exception;
			System.out.println("SoupClientMod::joinCopiedCmap: successfully joined copied cmap");
			// The new resource id is adopted only after the service confirms the join. Marking the
			// cmap modified gets it saved.
			client.setCmapResId(cmapResId);
			clientHandler.markCmapModified();
		}
	}
	
	/**
	 * reads the soup client part saved with the given cmap and adjusts the soup's published
	 * claims to match it, dropping changes that were never saved
	 * @param serverId that hosts the cmap file containing the client soup info
	 * @param projectId the project that holds the cmap
	 * @param cmapResId the resource Id used to find the cmap client soup part
	 * @param handler the handler of the cmap's soup client
	 */
	public void rollbackSoupFromUnsavedCmap(ObjectId serverId,
			ObjectId projectId,
			ObjectId cmapResId, 
			SoupClientHandler handler)
	{
		if(serverId == null)
			throw new NullPointerException("serverId");
		if(projectId == null)
			throw new NullPointerException("projectId");
		if(cmapResId == null)
			throw new NullPointerException("cmapResId");
		
		try
		{
			// get the part reader for the cmap part if available
			System.out.println("SoupClientMod::rollbackSoupFromUnsavedCmap: " +
					"about to rollback soup");
			
			GetResourceReaderEvt grre = 
				new GetResourceReaderEvt(this,
						serverId,
						projectId,
						cmapResId,
						"soup_client_part",
						"guest", 
						"guest",
						null);
			
			
			EventSynchronizer eventSync = new EventSynchronizer(_core, this);
			eventSync.reset();
			eventSync.addEventToPost(grre);
			eventSync.addExpectedReplyEvent( new GetResourceReaderRepEvt());
			eventSync.setNrExpectedReplies(1);
			// The calling thread blocks until the resource manager replies.
			eventSync.setTimeout(-1); // do NOT specify a timeout
			eventSync.go(0L,Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
			
			GetResourceReaderRepEvt grrre = 
				(GetResourceReaderRepEvt)eventSync.getReplyEvent();
			
			ResourceReader rr = grrre._resourceReader;
			
			
			if(grrre._exception != null)
				grrre._exception.printStackTrace();
			
			if(rr != null)
			{
				System.out.println("SoupClientMod::rollbackSoupFromUnsavedCmap: " +
						"resource reader not null");
				SoupClient client = (SoupClient)rr.readObject();
				// The client read from storage is forced to connected because
				// adjustPublishedClaims sends nothing when the client is disconnected.
				client.setConnectedToSoup(true);
				System.out.println("SoupClientMod::rollbackSoupFromUnsavedCmap: " +
						"rolling back soup");
				adjustPublishedClaims(client, handler, cmapResId);
			}
			else
				System.out.println("SoupClientMod::rollbackSoupFromUnsavedCmap: " +
						"resource reader null");
		}
		catch(Exception e)
		{
			System.out.println("SoupClientMod::rollbackSoupFromUnsavedCmap: " +
					"rollback failed");
			e.printStackTrace();
		}
	}
	
	/**
	 * sends the client's published claims to the soup service so that the claims the soup
	 * associates with the cmap match them
	 * @param client the client used to interact with the soup
	 * @param clientHandler the handler that applies updates for the client
	 * @param cmapResId the resource id of the cmap that hosts the client
	 */
	public void adjustPublishedClaims(SoupClient client,
			SoupClientHandler clientHandler,
			ObjectId cmapResId)
	throws GenericXcp
	{
		if(client == null)
			throw new NullPointerException("client");
		if(clientHandler == null)
			throw new NullPointerException("clientHandler");
		if(cmapResId == null)
			throw new NullPointerException("cmapResId");
		
		// A disconnected client sends nothing and returns without error.
		if(client.isConnectedToSoup())
		{
			SoupLocationInfo locationInfo = client.getSoupLocationInfo();
			SoupModification sm = new SoupModification();
			sm.setAdjustPublishedClaimsModification(client.getPublishedUserClaims());
			
			SoupServiceEvt evt = new SoupServiceEvt(
					new SoupServiceRepEvt(this),
					this,
					locationInfo.getServerId(),
					locationInfo.getSoupResId(),
					client.getSoupUser(),
					cmapResId,
					sm,
					null);
			SoupServiceRepEvt repEvt = sendRequestToService(evt, clientHandler);
			SoupModificationConfirmation smc = repEvt.getDefaultModificationConfirmation();
			if(smc._exception != null)
				throw smc._exception;
		}
	}
	
	
	/**
	 * Sends the client's soup service request to the soup service and
	 * waits for the reply.
	 */
	protected SoupServiceRepEvt sendRequestToService(SoupServiceEvt evt, SoupClientHandler sch)
		throws GenericXcp
	{
		SoupServiceRepEvt repEvt = null;
		try
		{
			EventSynchronizer eventSync = new EventSynchronizer(_core, this);
			eventSync.reset();
			eventSync.addEventToPost(evt);
			eventSync.addExpectedReplyEvent( new SoupServiceRepEvt());
			eventSync.setNrExpectedReplies( 1 );
			eventSync.setTimeout(-1); // do NOT specify a timeout
			// There is no timeout, so the calling thread blocks until the reply arrives. The join,
			// withdraw and derive work therefore runs on its own threads, not in the menu
			// handlers.
			eventSync.go(0L,Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
			
			repEvt = (SoupServiceRepEvt)eventSync.getReplyEvent();
			// A missing reply is reported as code 29, the same as a NoReplyEvtXcp.
			if(repEvt == null)
				throw new SoupXcp(SoupXcp.NO_RESPONSE_RECEIVED_FROM_SOUP_SERVICE);
			else if(repEvt._exception != null)
				throw repEvt._exception;
		}
		catch(core.exception.InvalidParameterXcp ipx)
		{
			throw new SoupXcp(SoupXcp.FAILED_TO_SEND_REQUEST_TO_SOUP_SERVICE, ipx);
		}
		catch(NoReplyEvtXcp nrex)
		{
			throw new SoupXcp(SoupXcp.NO_RESPONSE_RECEIVED_FROM_SOUP_SERVICE, nrex);
		}
		catch(SoupXcp sxcp)
		{
			// These two codes disconnect the handler's client from the soup and are rethrown as
			// code 33, with the original as the cause. All other soup codes pass through
			// unchanged.
			if(sxcp.getCode() == SoupXcp.FAILED_TO_RETRIEVE_SOUP ||
					sxcp.getCode() == SoupXcp.FAILED_TO_SAVE_SOUP)
			{
				handleFailedToRetrieveSoupXcp(sch);
				throw new SoupXcp(SoupXcp.COULD_NOT_ACCESS_SOUP, sxcp);
			}
				

			throw sxcp;
		}
		
		return repEvt;
	}
	
	/**
	 * tries to handle the failed to retrieve soup info case by disconnecting the user from
	 * the soup
	 */
	private void handleFailedToRetrieveSoupXcp(SoupClientHandler sch)
	{
		// With no handler there is no client to disconnect. The caller still rethrows.
		if(sch == null)
			return;
		else
			sch.disconnectFromSoup(false);
		
	}
	
	/*
	 * adds the Soup Client panel to the side panel of the cmap
	 * @param cmapWnd the cmap window to display the side panel
	 * @param cmap the cmap holding the soup service info
	 * @param clientHandler the handler of the cmap's soup client
	 * @param expandSidePanel if true, expands the soup side panel, otherwise keeps it at it's
	 * current state
	 */
	private void addSoupClientPanelToCmapSide(CMapWnd cmapWnd, 
			ConceptMap cmap,
			SoupClientHandler clientHandler,
			boolean expandSidePanel)
	{
		if(cmapWnd == null)
			throw new NullPointerException("cmapWnd");
		if(cmap == null)
			throw new NullPointerException("cmap");
		if(clientHandler == null)
			throw new NullPointerException("clientHandler");
		// need to get the name of the soup to include in side panel button
		try
		{
			// get the soup's resource info to read its name
			SoupLocationInfo sli = clientHandler.getSoupClient().getSoupLocationInfo();
			GetResourceInfoEvt grie = new GetResourceInfoEvt(this,
					sli.getServerId(),
					sli.getFolderId(),
					sli.getSoupResId(),
					"guest", 
					"guest",
					null);

			EventSynchronizer eventSync = new EventSynchronizer(_core, this);
			eventSync.reset();
			eventSync.addEventToPost(grie);
			eventSync.addExpectedReplyEvent( new GetResourceInfoRepEvt());
			eventSync.setNrExpectedReplies(1);
			eventSync.setTimeout(-1); // do NOT specify a timeout
			eventSync.go(0L,Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

			GetResourceInfoRepEvt grire = 
				(GetResourceInfoRepEvt)eventSync.getReplyEvent();

			
			ResourceInfo ri = grire._resourceInfo;
			String soupName;
			if(ri == null)
			{
				System.out.println("SoupClientMod::addSoupClientPanelToCmapSide: " +
						"Error - soup resource info received is null");
				if(grire._exception != null)
					grire._exception.printStackTrace();
				// When the soup's resource info cannot be read, the button is still added, with
				// only the localized suffix as its label.
				soupName = "";
			}
			else
			{
				soupName = ri.getResourceName();
			}
			// need to load the side panel button icons
			ImageIcon normalButton = ImageLoader.getImageAsImageIcon(this,
					"soups_normal.gif");
			ImageIcon rolloverButton = ImageLoader.getImageAsImageIcon(this, 
						"soups_rollover.gif");
			ImageIcon pressedButton = ImageLoader.getImageAsImageIcon(this, 
					"soups_open.gif");
			
			// create the panel on the side
			SoupClientPanel clientPanel = new SoupClientPanel(_core, cmapWnd, clientHandler);
			
			// create a menu panel for this and register the client panel
			SoupSidePanel panel = new SoupSidePanel();
			panel.addComponent(clientPanel);
			
			// create a side panel button and add it to the side panel
			CMapSidePanel side = cmapWnd.getSidePanel();
			

			side.addSidePanelButton(normalButton,
					rolloverButton,
					pressedButton,
					soupName + " " + _i18n.getString("knowledgeSoup"),
					SIDE_BUTTON_TYPE,
					panel,
					this, 
					SOUP_CMAP_SIDE_ORDER_VAL);
			
			
			// Only a fresh join expands the panel. Reopening a cmap keeps the side panel as it
			// was.
			if(expandSidePanel)
			{
				(side.getSidePanelButton(SIDE_BUTTON_TYPE)).
				expandParentSidePanel();
			}

		}
		catch(core.exception.InvalidParameterXcp ipx)
		{
			System.out.println("SoupClientMod::addSoupClientPanelToCmapSide: " +
					"Error - invalid parameter retrieving soup resource info");
			ipx.printStackTrace();
		}
		catch(NoReplyEvtXcp nrex)
		{
			System.out.println("SoupClientMod::addSoupClientPanelToCmapSide: " +
					"Error - no reply received retrieving soup resource info");
			nrex.printStackTrace();
		}
		catch(DuplicateElementXcp dex)
		{
			System.out.println("SoupClientMod::addSoupClientPanelToCmapSide: " +
					"Error - duplicate side panel name");
			dex.printStackTrace();
		}
		catch(ImageNotFoundXcp infx)
		{
			infx.printStackTrace();
		}
		
	}
	
	/**
	 * removes the soup client panel from the cmap's side
	 */
	private void removeSoupClientPanelFromCmapSide(CMapWnd cmapWnd, SoupClientHandler clientHandler)
	{
		if(cmapWnd == null)
			throw new NullPointerException("cmapWnd");
		if(clientHandler == null)
			throw new NullPointerException("clientHandler");
		
		CMapSidePanel sidePanel = cmapWnd.getSidePanel();
		// get the panel button
		CMapSidePanelButton sidePanelButton = sidePanel.getSidePanelButton(SIDE_BUTTON_TYPE);
		
		// the side panel hasn't been added, ok to return
		if(sidePanelButton == null)
			return;
		
		SoupSidePanel sp = (SoupSidePanel)sidePanelButton.getSideButtonComponent();
		// get rid of the soup client displays in the client handler's vector of displays
		// so that the client handler doesn't try to update them after the panel is removed
		
		Component[] components = sp.getComponents();
		// The displays are unregistered before the panel is removed, so the handler stops sending
		// updates to components that are no longer shown.
		for(int i = 0; i < components.length; i++)
		{
			Component comp = components[i];
			if(comp instanceof SoupClientDisplay)
			{
				clientHandler.unregisterSoupClientDisplay((SoupClientDisplay)comp);
			}
		}
		
		// remove the panel from the side panel
		sidePanel.removeSidePanelButton(SIDE_BUTTON_TYPE);
	}
	
	
private class GetSoupResourceSearchResultsThread implements Runnable
{
	// the map loading the soups
	ConceptMap _cmap = null;
	
	// the query to get the soups
	String newQuery = QUERY_STRING;
	
	// the listener to be informed when the search for the soup results is done
	private SoupResultListener _srl;
	
	public GetSoupResourceSearchResultsThread(SoupResultListener srl, ConceptMap cm)
	{
		if(srl == null)
			throw new NullPointerException("srl");
		if(cm == null)
			throw new NullPointerException("cm");
		
		_srl = srl;
		_cmap  = cm;
		updateQuery();
	}
	
	private void updateQuery()
	{
		ResourceInfo ri = _cmap.getResourceInfoRef();	
		// get the cmap server id
		ObjectId sid = ri.getCachedServerId();		
		// get the cmap project id
		ObjectId pid = ri.getCachedProjectId();

		// process server id for query
		String sidStr = sid.toString().replaceAll(":","_");
		
		// process project id for query
		String pidStr = pid.toString();
		
		// search query that gives results from the local server and local project higher priority than soups on other servers
		newQuery= "((soup:x AND sid:"+sidStr+" AND pid:"+pidStr+")^8"
		+" OR (soup:x AND sid:"+sidStr+")^4"+" OR ("+QUERY_STRING+"))";

		
		CMQueryParser cp = new CMQueryParser();
		cp.parse(newQuery);
		System.out.println("Done.");
	}
	
	
	public void run()
	{
		// short delay before starting the search
		try
		{
			// A short pause is taken before the search so the join dialog can come up first.
			Thread.sleep(100);
			System.out.println("SoupClientMod::GetSoupResourceSearchResultsThread: starting search for soups");
			// The progress bar is stopped only on the success path, after the private servers are
			// searched.
			_srl.startSearchingForSoupsProgressBar();
			// search main server for soups
			CMQuery.submitAll(newQuery, new Vector(), null, false, true, _srl);
			// also check if any soups have been created within the last ten minutes on local soups
			long currentTime = System.currentTimeMillis();
			long tenMinutes = 600000;
			Vector privateServers = new Vector();
			Enumeration serverIdsEnum = _soupCreationTimes.keys();
			while(serverIdsEnum.hasMoreElements())
			{
				ObjectId serverId = (ObjectId)serverIdsEnum.nextElement();
				long creationTime = (Long)_soupCreationTimes.get(serverId);
				// An entry stays valid while creation time plus 600000 ms (ten minutes) is still
				// in the future. Older entries are dropped here, so the table only shrinks while a
				// search runs.
				if(creationTime + tenMinutes > currentTime)
				{
					privateServers.add(serverId.toString());
				}
				// ten minute window has expired, remove the soup creation time info
				else
				{
					_soupCreationTimes.remove(serverId);
				}
			}
			if(privateServers.size() > 0)
			{
				for(int i = 0; i < privateServers.size(); i++)
				{
					Vector results = new Vector();
					CMQuery.searchServer((String)privateServers.elementAt(i), newQuery, results);
					_srl.addResult(results);
				}
			}
			
			_srl.stopSearchingForSoupsProgressBar();
			System.out.println("SoupClientMod::GetSoupResourceSearchResultsThread: finished search for soups");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

}

	/**
	 * finds the connections of the cmap whose nodes are both among the selected entities
	 * @param selectedEntities the selected graphical entities
	 * @param cmap the cmap holding the connections
	 * @return vector of connections, empty if the selection starts with the cmap itself
	 */
	public Vector getSelectedNodeConnections(Enumeration selectedEntities, ConceptMap cmap)
	{
		if(selectedEntities == null)
			throw new NullPointerException("selectedEntities");
		if(cmap == null)
			throw new NullPointerException("cmap");
		
		Vector nodes = new Vector();
		boolean first = true;
		while(selectedEntities.hasMoreElements())
		{
			Object entity = selectedEntities.nextElement();
			// a selection headed by the cmap itself holds no usable nodes
			if(first)
			{
				// Only the first element is checked. If it is null or the graphical cmap itself,
				// the selection yields no connections at all.
				if(entity == null || entity instanceof GraphicalConceptMap)
					return new Vector();
				first = false;
			}
			if(entity instanceof GraphicalNode)
				nodes.add(((GraphicalNode)entity).getNodeRef());
		}
		
		Enumeration cmapConns = cmap.getConnectionRefs();
		Vector connections = new Vector();
		while(cmapConns.hasMoreElements())
		{
			Connection c = (Connection)cmapConns.nextElement();
			Node n1 = c.getFirstNodeRef();
			Node n2 = c.getSecondNodeRef();
			// A connection is kept only when both of its ends are among the selected nodes.
			if(nodes.contains(n1) && nodes.contains(n2))
				connections.add(c);
		}
		return connections;
	}
	
	/**
	 * creates all propositions in the given set of connections
	 * @param connections
	 * @return vector of propositions, could be empty if no propositions were formed
	 */
	public Vector deriveAllPropositions(Vector connections)
	{
		Vector propositions = new Vector();

		for(int i = 0 ; i<connections.size(); i++) 
		{
			Connection c1 = (Connection)connections.get(i);
			// if the connection starts with a concept, derive the proposition
			if(c1.getFirstNodeRef() instanceof Concept)
			{
				Vector prop = new Vector();
				prop.add(c1);
				Node n2 = c1.getSecondNodeRef();
				
				// add the first connection and try to make a full proposition, need to do this for all first C's
				tryToCreateFullProposition(prop, n2, connections, propositions);
			}
		}
		return propositions;
	}
	
	private void tryToCreateFullProposition(Vector start, Node end, Vector conns, Vector fullProps)
	{
		if(start == null)
			throw new NullPointerException("start");
		if(end == null)
			throw new NullPointerException("end");
		if(conns == null)
			throw new NullPointerException("conns");
		if(fullProps == null)
			throw new NullPointerException("fullProps");

		// try to continue from the previous node to all allowable next nodes 
		for(int j = 0; j < conns.size(); j++)
		{
			Connection poten = (Connection)conns.get(j);
			// if this isn't in the path and it starts from the end, include in the path
			if(!start.contains(poten) && end.equals(poten.getFirstNodeRef()))
			{
				start.add(poten);
				// add a proposition to the final set once we reach a pair of connections
				if(start.size()%2 == 0)
				{
					try
					{
						SoupProposition p = new SoupProposition(start);
						fullProps.addElement(p);
					}
					catch(InvalidParameterXcp ipx)
					{
						System.err.println("SoupClientMod::tryToCreateFullProposition: " + ipx.toString());
						ipx.printStackTrace();
						continue;
					}
				}
				// The recursion keeps extending the path after a proposition is emitted, so every
				// longer chain through the same start is also found.
				tryToCreateFullProposition(start, poten.getSecondNodeRef(), conns, fullProps);
				// remove the connection now and test the connections that compose other
				// propositions
				start.remove(start.size()-1);
			}
		}
	}
	
	
	/**
	 * creates propositions from all pairs of connections where the first connection
	 * starts at a concept and its second node is the first node of the other
	 * @return vector of propositions, could be empty if no propositions could be found
	 */
	public Vector derivePropositionTriplets(Vector connections)
	{

		Vector propositions = new Vector();

		// only pairs of connections whose first connection starts at a concept are handled
		
		if(connections == null)
		{
			System.out.println("SoupClientMod::deriveUserClaims: " +
					"error connection enumeration is null");
			return propositions;
		}

		for(int i = 0 ; i<connections.size(); i++) 
		{
			Connection c1 = (Connection)connections.get(i);
			// if the connection starts with a concept, that's the only case we'll deal with for the time being
			if(c1.getFirstNodeRef() instanceof Concept)
			{
				Node n = c1.getSecondNodeRef();
				for(int j = 0; j < connections.size(); j++)
				{
					// A connection is never paired with itself.
					if(i == j)
						continue;
					
					Connection c2 = (Connection)connections.get(j);
					// if the second node in the first connection matches the first node of the second connection, they form a proposition
					if(n.equals(c2.getFirstNodeRef()))
					{
						try
						{
							SoupProposition prop = new SoupProposition(c1,c2);
							propositions.addElement(prop);
						}
						catch(InvalidParameterXcp ipx)
						{
							System.out.println("SoupClientMod::deriveUserClaims: " +
									"Error creating proposition");
						}
						
					}
				}
			}
		}
		return propositions;
	}
	
	/**
	 * locking of the cmap is not enforced, so the lock is always granted
	 * @param cmc - the CMC that needs to be locked
	 * @return always true
	 */

	private boolean obtainCmapLock(CMapComponent cmc)
	{
		// The lock is always granted, so concurrent edits are never refused by this check.
		return true;
	}

	// a reference to the core
	private Core _core;

	// Language specific resources
	private I18N _i18n;
	
	// settings related to temporary cmap directories in
	// which to store cmaps when they are set to be viewed
	private CMapSettings _cmapSettings;
	
	// stores the creation time of soups on local servers, id's are mapped to long encoding
	// time in milliseconds of soup creation.
	// if an id is there, then the soup creation time is within the last ten minutes
	private Hashtable _soupCreationTimes = new Hashtable();
	
}
