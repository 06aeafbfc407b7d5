package nlk.suggestions;

import core.base.Core;
import core.event.MenuItemChosenEvt;
import core.event.WndClosingEvt;
import core.util.I18N;

import java.awt.datatransfer.Transferable;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.ImageIcon;

import nlk.base.ConceptMap;
import nlk.base.GraphicalConceptMap;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.cmap.CMapWnd;
import nlk.cmapSidePanel.CMapSidePanel;
import nlk.event.cmap.CMapDroppedObjectEvt;
import nlk.event.cmapSidePanel.CMapSidePanelButtonActivatedEvt;
import nlk.event.cmapSidePanel.CMapSidePanelButtonAddedEvt;
import nlk.event.cmapSidePanel.CMapSidePanelButtonDeactivatedEvt;
import nlk.event.cmapSidePanel.CMapSidePanelButtonRemovedEvt;
import nlk.event.cmapSidePanel.CMapSidePanelCreatedEvt;
import nlk.event.cmapSidePanel.CMapSidePanelDestroyedEvt;
import nlk.event.cmapSidePanel.CMapSidePanelEvt;
import nlk.event.resourceManager.GetResourceLockEvt;
import nlk.event.resourceManager.GetResourceLockRepEvt;
import nlk.event.suggestions.SuggestionDroppedEvt;
import nlk.event.suggestionsPanel.SuggestionsPanelCreatedEvt;
import nlk.event.suggestionsPanel.SuggestionsPanelDestroyedEvt;
import nlk.event.suggestionsPanelComponent.SuggestionsPanelComponentActivatedEvt;
import nlk.event.suggestionsPanelComponent.SuggestionsPanelComponentDeactivatedEvt;
import nlk.event.suggestionsPanelComponent.SuggestionsPanelComponentDestroyedEvt;
import nlk.event.synCollab.CollaborationStartedEvt;
import nlk.exception.DuplicateElementXcp;

/**
 * This module creates and handles the suggestions for the CMaps in the application
 * the idea is that there's a SuggestionsPanel being put into every creation/opening of the CMapWnd
 * in the CMapSidePanel, this panel will have a SuggestionsPanelComponent for every module we want
 * to display suggestions into, and this is where the modularity capability comes, every module
 * can have it's own SuggestionsPanelComponent extended derived from the base class whether being normal
 * or with a modified view and logic
 */

public class SuggestionsMod implements core.base.Module {
	
	public SuggestionsMod() {
				
	}
	
	public void initialize( Core c ) throws Exception {
		
		if ( c == null ) {
			
			throw new NullPointerException( "core" );
			
		}
		
		this._core = c;

		this._i18n = new I18N( "nlk.suggestions.encodings.SuggestionsMod" );
		
	}

	public void registerDSTypes() throws Exception {
				
	}
	
	
	public void registerPopupTypes() throws Exception {
	}
	
	public void addMenus() throws Exception {
		
	}
	
	
	public void addEvtHandlers() throws Exception {

		// Main event that tracks incoming creation of suggestions panel
		this._core.registerForModuleEvt( this, new CMapSidePanelEvt(), this, "handleCMapSidePanelEvt", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD );

		// Get resource lock reply
		this._core.registerForModuleEvt( this, new GetResourceLockRepEvt(), this, "handleGetResourceLockRepEvt", Core.EXEC_ASYNC | Core.EXEC_NON_SWING_THREAD );

		// Need to handle this to boot suggestions panel button into CMap wnd side panel
		this._core.registerForModuleEvt( this, new CollaborationStartedEvt(), this, "handleCollaborationStartedEvt", Core.EXEC_ASYNC | Core.EXEC_NON_SWING_THREAD );
		
		// Need to handle drop events to test if a suggestion has been dropped on a CMapComponent
		this._core.registerForModuleEvt( this, new CMapDroppedObjectEvt(), this, "handleObjectDroppedEvt", Core.EXEC_SYNC | Core.EXEC_SWING_THREAD );

		// Handle cmap wnd closing event to remove suggestions panel
		this._core.registerForWndEvt( this, "CMapWnd", new WndClosingEvt(), this, "handleWndClosingEvt", Core.EXEC_SYNC | Core.EXEC_ANY_THREAD );		
		
	}
	
	
	@Override
	public void addDSInstances() throws Exception {
		
	}
	
	@Override
	public void getFromCore() throws Exception {
		
	}
	
	@Override
	public void initCompleted() {
		
	}
	
	@Override
	public String getName() {
		return "SuggestionsMod";
	}
	
	@Override
	public String getVersion() {
		return "1.0";
	}
	
	@Override
	public String getDescription() {
		return "This module controls the Suggestions for the CMaps";		
	}
	
	@Override
	public boolean okToTerminate() {
		return true;
	}
	
	@Override
	public void preliminaryCleanup() throws Exception {
		
	}
	
	@Override
	public void finalCleanup() {
		
	}
	
	@Override
	public String getAuthorAddress() {
		
		return "suggestions-author@mail.example";
		
	}
	
	
/** 
 * The build of the suggestions panel is launched when a CMap lock reply arrives, if the reply has no exception, an
 * unrestricted lock info and a token, the window is looked up from the token's resource id, otherwise it is taken
 * from the originating lock request
 */	

	public void handleGetResourceLockRepEvt( GetResourceLockRepEvt e ) {
		
		// The window is found from the token's resource id only when the lock came back without
		// error, unrestricted and with a token; every other reply still gets a panel, using the
		// window stored on the originating request.
		if ( ( e._exception == null ) && ( e.getLockInfo() != null ) && ( !e._lockInfo.isRestricted() ) && ( e.getLockToken() != null ) ) {
			
			this.addSuggestionsPanelToCMapSidePanel( this.getCMapWndFromResourceId( e.getLockToken().getResourceId() ) );
			
		} else {
			
			// The originating event is assumed to carry the window under this key, and when it
			// does not, it is cast to a GetResourceLockEvt to read its resource id.
			CMapWnd sourceWnd = (CMapWnd)e.getOriginatingEvt().getTrans( "CMVM_LT_CWND" );
			
			if ( sourceWnd == null ) {
				
				sourceWnd = ( this.getCMapWndFromResourceId( ( (GetResourceLockEvt)e.getOriginatingEvt() )._resourceId ) );
				
			}
			
			this.addSuggestionsPanelToCMapSidePanel( sourceWnd );			
			
		} 
		
	}
	
/**
 * This handles the closing of the CMapWnd for this suggestions panel to be properly removed from the hash table and also
 * for the suggestions panel to be detached from its CMapWnd
 */
	
	public void handleWndClosingEvt( WndClosingEvt e ) {
		
		if ( ( e._coreWnd != null ) && ( e._coreWnd instanceof CMapWnd ) ) {
			
			CMapWnd cmw = ( (CMapWnd)e._coreWnd );
			
			if ( ( cmw != null ) && ( cmw.getSidePanel() != null ) && ( cmw.getSidePanel().getSidePanelButton( "SuggestionsType" ) != null ) ) {
				
				SuggestionsPanel sp = (SuggestionsPanel)cmw.getSidePanel().getSidePanelButton( "SuggestionsType" ).getSideButtonComponent();
				
				if ( ( sp != null ) && ( sp.getSuggestionsPanelCMapWnd() != null ) && ( sp.getSuggestionsPanelCMapWnd().getSidePanel() != null ) ) {
					
					// The focused map's resource id is the usual key, but if nothing is removed
					// under it the table is searched by panel value, since the panel may have been
					// stored under a different id.
					ObjectId resourceId = cmw.getCMapComponentInFocus().getGraphicalConceptMapRef().getConceptMapRef().getResourceInfoRef().getResourceId();
					
					if ( this._suggestionsPanels.remove( resourceId ) == null ) {
						
						Enumeration spKeysEnum = this._suggestionsPanels.keys();
						
						while( spKeysEnum.hasMoreElements() ) {
							
							ObjectId residKey = (ObjectId)spKeysEnum.nextElement();
							
							// equals is called on the stored value, and the loop stops at the
							// first match, so only one entry for this panel is removed.
							if ( this._suggestionsPanels.get( residKey ).equals( sp ) ) {
								
								this._suggestionsPanels.remove( residKey );
								
								break;
								
							}
							
						}						
						
					}					
					
					// The panel is detached from its window after the table entry is gone, so
					// later lookups by resource id no longer find it.
					sp.setParentCMapWnd( null );

				}
				
			}			
			
		}
		
	}
	
	
/**
 * This handles the beginning of a collaboration session by adding the suggestions panel
 * to the side panel of the collaborated map's window
 */	
	
	public void handleCollaborationStartedEvt( CollaborationStartedEvt e ) {
		
		this.addSuggestionsPanelToCMapSidePanel( this.getCMapWndFromResourceId( e.getMapId() ) );
		
	}
	
	
/** There's an object being dropped onto the map, if it is a suggestion
 * I need to capture this dropped suggestion and post an event to the module owning it
 */	
	
	public void handleObjectDroppedEvt( CMapDroppedObjectEvt e ) {

		Transferable transferable = e._dtde.getTransferable();
		
		// Either flavor admits the drop, but the data is always read with the suggestion flavor,
		// so a transferable offering only the other flavor lands in the catch.
		if ( ( transferable.isDataFlavorSupported( TransferableSuggestion._suggestionFlavor ) ) ||
			 ( transferable.isDataFlavorSupported( TransferableSuggestion._transferableSuggestionFlavor ) ) ) {
			
			try {
			
				// Obtain the suggestion
				Suggestion droppedSuggestion = (Suggestion)transferable.getTransferData( TransferableSuggestion._suggestionFlavor );
				
				// Create the evt for the module owning the suggestion's parent panel component
				SuggestionDroppedEvt dropEvt = new SuggestionDroppedEvt( this, droppedSuggestion.getRelatedCMapWnd(), droppedSuggestion, e._dtde.getLocation() );
				
				// Post the drop evt to the owning module
				this._core.postModuleEvtToModule( 
					droppedSuggestion.getParentSuggestionsPanelComponent().getSuggestionsPanelComponentOwnerModule(), 
					dropEvt 
				);
														
				// Now deselect all suggestions in the parent panel component
				droppedSuggestion.getParentSuggestionsPanelComponent().deselectAllSuggestions();		
				
			} catch( Exception xcp ) {
				
				System.out.println( "SuggestionsMod :: Exception while posting SuggestionDroppedEvt" );
				xcp.printStackTrace();
				
			}
			
		}

	}
	
/**
 * This handles the CMapSidePanelEvt which include CMapSidePanelButtonAddedEvt, CMapSidePanelButtonRemovedEvt, 
 * CMapSidePanelDestroyedEvt and CMapSidePanelCreatedEvt that come by me to handle the initialization and destruction
 * of the SuggestionPanels
 */	
	
	public void handleCMapSidePanelEvt( CMapSidePanelEvt e ) {		
		
		if ( e instanceof CMapSidePanelButtonActivatedEvt ) {
			
			// Activation and deactivation share one handler, told apart by the boolean.
			this.handleCMapSidePanelButtonActivatedEvt( e.getOwnerCMapWnd(), true );
		
		} else if ( e instanceof CMapSidePanelButtonAddedEvt ) {
		
			this.handleCMapSidePanelButtonAddedEvt( (CMapSidePanelButtonAddedEvt)e );
			
		} else if ( e instanceof CMapSidePanelButtonRemovedEvt ) {
			
			this.handleCMapSidePanelButtonRemovedEvt( (CMapSidePanelButtonRemovedEvt)e );
			
		} else if ( e instanceof CMapSidePanelButtonDeactivatedEvt ) {
		
			this.handleCMapSidePanelButtonActivatedEvt( e.getOwnerCMapWnd(), false );
			
		} else if ( e instanceof CMapSidePanelDestroyedEvt ) {

			this.handleCMapSidePanelDestroyedEvt( (CMapSidePanelDestroyedEvt)e );
			
		} else if ( e instanceof CMapSidePanelCreatedEvt ) {
			
			handleCMapSidePanelCreated( (CMapSidePanelCreatedEvt)e );
			
		}
		
	}
	
/** A side panel has been created on a particular CMapWnd, if the map has been saved once and there's no
 * suggestions button yet, the suggestions panel is added
 */	
	
	public void handleCMapSidePanelCreated( CMapSidePanelCreatedEvt e ) {
		
		// SAVED_ONCE is read from the map's resource info; while it is absent no panel is added on
		// side panel creation, and a lock reply or collaboration start adds it later.
		Object savedTrans = e.getOwnerCMapWnd().getCMapComponentInFocus().getGraphicalConceptMapRef().getConceptMapRef().getResourceInfoRef().getTrans( "SAVED_ONCE" );

		// Checking for the existing button first keeps a window from receiving a second
		// suggestions panel.
		if ( ( e.getOwnerCMapWnd().getSidePanel().getSidePanelButton( "SuggestionsType" ) == null ) && ( savedTrans != null ) ) {
			
			this.addSuggestionsPanelToCMapSidePanel( e.getOwnerCMapWnd() );
			
		}
		
	}	
	
/** This expands the side panel holding the suggestions button when the menu item is chosen
 */	
	
	public void handleMenuItemChosenEvt( MenuItemChosenEvt e ) {
		
		// The menu container is cast to CMapWnd without a check, so this handler assumes menu
		// events come from a map window.
		if ( ( (CMapWnd)e.menuContainer ).getSidePanel() != null ) {
			
			if ( ( (CMapWnd)e.menuContainer ).getSidePanel().getSidePanelButton( SuggestionsMod._SUGGESTIONS_BUTTON_TYPE ) != null ) {
				
				( (CMapWnd)e.menuContainer ).getSidePanel().getSidePanelButton( SuggestionsMod._SUGGESTIONS_BUTTON_TYPE ).expandParentSidePanel();
				
			}
			
		}
		
	}
	
/**
 * Return the Core reference
 */	
	
	public Core getCoreRef() {
		
		return this._core;
		
	}
	
	
/**
 * This will add a suggestions panel to the CMapWnd passed in, this has to be handled carefully, CMapWnd will not contain duplicated
 * SuggestionsPanels
 */	
	
	private void addSuggestionsPanelToCMapSidePanel( CMapWnd cmw ) {
		
		// A window without a side panel, or one not found by resource id, is silently skipped.
		if ( ( cmw == null ) || ( cmw.getSidePanel() == null ) ) {
			
			return;
			
		}
		
		// Several events lead here for the same window, and this check keeps only the first panel
		// added.
		if ( cmw.getSidePanel().getSidePanelButton( "SuggestionsType" ) == null ) {
		
			SuggestionsPanel panel = new SuggestionsPanel( this, cmw );

			try {
				
				cmw.getSidePanel().addSidePanelButton( 
						new ImageIcon( SuggestionsMod.class.getResource( "images/suggestions_normal.gif" ) ),
						new ImageIcon( SuggestionsMod.class.getResource( "images/suggestions_rollover.gif" ) ),
						new ImageIcon( SuggestionsMod.class.getResource( "images/suggestions_open.gif" ) ),
						this._i18n.getString( "suggestionsTitle" ),
						SuggestionsMod._SUGGESTIONS_BUTTON_TYPE,
						panel,
						this,
						1000
				);
				
				// I have to add this to the hash table
				this._suggestionsPanels.put( cmw.getCMapComponentInFocus().getGraphicalConceptMapRef().getConceptMapRef().getResourceInfoRef().getResourceId(), panel );
				
				// And send the proper events
				this._core.postModuleEvt( new SuggestionsPanelCreatedEvt( this, cmw, panel ) );
	
			} catch( DuplicateElementXcp dup ) {
				
				System.out.println( "SuggestionsMod :: Error while trying to create Suggestions side panel button." );
				
			}	catch( Exception xcp ) {
				
				System.out.println( "SuggestionsMod :: Error while posting SuggestionsPanelCreatedEvt." );
				
			}
		
		}
		
	}

/**
 * This handles the destruction of a Suggestions panel button
 */	
	
	private void handleCMapSidePanelDestroyedEvt( CMapSidePanelDestroyedEvt e ) {
		
		CMapSidePanel cmsp = e.getCMapSidePanel();
		
		if ( cmsp != null ) {
			
			if ( cmsp.getSidePanelButton( SuggestionsMod._SUGGESTIONS_BUTTON_TYPE ) != null ) {
				
				SuggestionsPanel panel = (SuggestionsPanel)cmsp.getSidePanelButton( SuggestionsMod._SUGGESTIONS_BUTTON_TYPE ).getSideButtonComponent();
				
				if ( panel != null ) {
					
					try {
						
						// We have to release every component panel in the suggestions panel
						Enumeration panelComps = panel.getSuggestionsPanelComponents().elements();
						
						while( panelComps.hasMoreElements() ) {
							
							GenericSuggestionsPanelComponent current = (GenericSuggestionsPanelComponent)panelComps.nextElement();
							
							// We send out this each panel component event so owner modules knows it's time to destroy their own supporting threads if any
							this._core.postModuleEvtToModule( 
									current.getSuggestionsPanelComponentOwnerModule(),
									new SuggestionsPanelComponentDestroyedEvt( this, current, e.getOwnerCMapWnd() )
							);
							
						}
					
						// After we send the panel component destruction event we send out a suggestions panel destroyed evt
						this._core.postModuleEvt( new SuggestionsPanelDestroyedEvt( this, e.getOwnerCMapWnd(), panel ) );
						
					} catch( Exception xcp ) {
						
						System.out.println( "SuggestionsMod :: Error while posting SuggestionsPanelDestroyedEvt." );
						
					}
					
				}
				
			}
			
		}
		
	}
	
/**
 * This handles the activation/deactivation of the side panel button containing the suggestions panel
 */	
	
	private void handleCMapSidePanelButtonActivatedEvt( CMapWnd cmapWnd, boolean activated ) {
		
		// The panel is looked up by the focused map's resource id; a window whose panel was never
		// stored gets no events.
		ObjectId mapId = cmapWnd.getCMapComponentInFocus().getGraphicalConceptMapRef().getConceptMapRef().getResourceInfoRef().getResourceId();
		
		SuggestionsPanel panel = this.getSuggestionsPanelFromResourceId( mapId );
		
		if ( panel != null ) {

			try {
			
				// We have to active or deactivate every component panel in the suggestions panel
				Enumeration panelComps = panel.getSuggestionsPanelComponents().elements();
				
				while( panelComps.hasMoreElements() ) {
					
					GenericSuggestionsPanelComponent current = (GenericSuggestionsPanelComponent)panelComps.nextElement();
					
					// We notify each owner module of the activation or deactivation of its panel component
					if ( activated ) {
					
						this._core.postModuleEvtToModule( 
								current.getSuggestionsPanelComponentOwnerModule(),
								new SuggestionsPanelComponentActivatedEvt( this, current, cmapWnd )
						);
						
					} else {
						
						this._core.postModuleEvtToModule( 
								current.getSuggestionsPanelComponentOwnerModule(),
								new SuggestionsPanelComponentDeactivatedEvt( this, current, cmapWnd )
						);
						
					}
					
				}
				
			} catch( Exception xcp ) {

				System.out.println( "SuggestionsMod :: Error while posting SuggestionsPanelComponentActivatedEvt" );

			}
			
		}
		
	}
	
/**
 * This handles the addition of a Suggestions panel button
 */	

	private void handleCMapSidePanelButtonAddedEvt( CMapSidePanelButtonAddedEvt e ) {
		
		( (SuggestionsPanel)e.getAddedCMapSidePanelButton().getSideButtonComponent() ).setParentSidePanelButton( e.getAddedCMapSidePanelButton() );
		
	}
	
/**
 * This handles the removal of a Suggestion panel button
 */	
	
	private void handleCMapSidePanelButtonRemovedEvt( CMapSidePanelButtonRemovedEvt e ) {
		
		try {
			
			// Set the Joe in a Box menu item to disabled status
			e.getOwnerCMapWnd().setMenuItemEnableVote( this, SuggestionsMod._JOE_SUGGESTIONS_MENU_PATH, false );
			
		} catch( Exception xcp ) {
		
			System.out.println( "SuggestionsMod :: Exception while setting suggestions menu item disabled" );
			
		}
		
	}
	
	
/**
 * This gets the suggestions panel from the hash table
 */
	
	private SuggestionsPanel getSuggestionsPanelFromResourceId( ObjectId resourceId ) {
		
		return (SuggestionsPanel)this._suggestionsPanels.get( resourceId );
		
	}
	
	private CMapWnd getCMapWndFromResourceId( ObjectId resourceId ) {
		
		CMapWnd resultingCMapWnd = null;
		
		Enumeration wnds = null;
		
		try {
			
			// If the core throws, the error is only printed and the method returns null as if no
			// window matched.
			wnds = this._core.getAllWndInstances( "CMapWnd" );
			
		} catch( Exception xcp ) {
			
			System.out.println( "SuggestionsMod :: Exception while trying to obtain window instances from core" );
			
		}
		
		if ( wnds != null ) {
			
			while( wnds.hasMoreElements() ) {
				
				CMapWnd current = (CMapWnd)wnds.nextElement();
				
				if ( current == null ) {
					
					continue;
					
				}
				
				// Each window is compared by the resource id of the map in focus, and the first
				// match wins.
				GraphicalConceptMap gcm = current.getCMapComponentInFocus().getGraphicalConceptMapRef();
				ConceptMap cmap = gcm.getConceptMapRef();
				ResourceInfo resInfo = cmap.getResourceInfoRef();
				
				if ( resInfo.getResourceId().equals( resourceId ) ) {
									
					resultingCMapWnd = current;
					
					break;
					
				}
				
			}
			
		}
		
		return resultingCMapWnd;
		
	}
	
	
	
/**
 * Type of the suggestions side panel button
 */
	
	public static String _SUGGESTIONS_BUTTON_TYPE = "SuggestionsType";	
	
	private Core _core;
	private I18N _i18n;
		
	private Hashtable _suggestionsPanels = new Hashtable();

	public static String _JOE_SUGGESTIONS_MENU_PATH = "Tools/Suggest/JoeInABox";
	
}
