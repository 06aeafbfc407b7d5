package nlk.cmapSidePanel.example;

import core.base.Core;
import core.base.Module;

import java.awt.Dimension;
import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.JList;

import nlk.cmap.CMapWnd;
import nlk.cmapSidePanel.CMapSidePanel;
import nlk.cmapSidePanel.CMapSidePanelButton;
import nlk.event.cmapSidePanel.CMapSidePanelCreatedEvt;
import nlk.event.cmapSidePanel.CMapSidePanelEvt;
import nlk.exception.DuplicateElementXcp;

/**
 * This is an example to illustrate the use of the CmapSidePanelMod.  Basically
 * this class receives an CMapSidePanelCreatedEvent and add a button to the side panel.
 * Because the CMapSidePanel manage all the sidePanelButtons the only thing the module
 * should do is to add the button with its content to it, the CMapSidePanel will take care
 * of the rest.
 */
public class SidePanelExampleMod implements Module
{

	//
	// Module Interface
	//

	public void initialize(Core c) throws Exception
	{
		_core = c;
	}

	public void addEvtHandlers() throws Exception
	{
		_core.registerForModuleEvt(this,new CMapSidePanelEvt(), this, "handleCMapSidePanelEvt", Core.EXEC_ASYNC | Core.EXEC_NON_SWING_THREAD);
	}


	public void addMenus() throws Exception
	{
	}

	public String getName()
	{
		return "SidePanelExampleMod";
	}

	public String getVersion()
	{
		return "1.0";
	}

	public String getDescription()
	{
		return "SidePanelExampleMod";
	}

	public String getAuthorAddress()
	{
		return "author.two@mail.example";
	}

	public boolean okToTerminate()
	{
		return true;
	}

	public void registerDSTypes() throws Exception
	{
	}

	public void registerPopupTypes() throws Exception
	{
	}


	public void addDSInstances() throws Exception
	{
	}

	public void getFromCore() throws Exception
	{
	}

	public void initCompleted()
	{
	}


	public void preliminaryCleanup() throws Exception
	{
	}

	public void finalCleanup()
	{
	}



	//
	// Event Handlers
	//

	public void handleCMapSidePanelEvt(CMapSidePanelEvt e)
	{
		if(e instanceof CMapSidePanelCreatedEvt)
		{
			handleCMapSidePanelCreated((CMapSidePanelCreatedEvt)e);
		}
	}

	public void handleCMapSidePanelCreated(CMapSidePanelCreatedEvt e)
	{
		addComponentToSidePanel(e.getOwnerCMapWnd());
	}

	private void addComponentToSidePanel(CMapWnd cmw)
	{
		CMapSidePanel sidePanel = cmw.getSidePanel();

		// Checking for an existing button of this type keeps a second created event for the same
		// panel from adding a duplicate.
		CMapSidePanelButton spButton = sidePanel.getSidePanelButton(BUTTON_TYPE);
		if(spButton == null)
		{

			JList list = new javax.swing.JList(new String[]{"1","2","3"});
			list.setMinimumSize(new Dimension(100,100));

			Class c = SidePanelExampleMod.class;

			try
			{
				// All three icons load the same resource, found next to this class; the last
				// argument 4000 is passed as it stands.
				sidePanel.addSidePanelButton (
						new ImageIcon(c.getResource("buttonImg.gif")),
						new ImageIcon(c.getResource("buttonImg.gif")),
						new ImageIcon(c.getResource("buttonImg.gif"))
						,"Example Button Side Panel",
						BUTTON_TYPE,
						list,
						this,
						4000);

				//Keep track of the list added to each window
				_panelsControlTable.put(cmw, list);
			}
			catch(DuplicateElementXcp xcp)
			{
			}
		}
	}

	//
	// Members
	//

	public static String BUTTON_TYPE = "SidePanelExample";
	private Core _core;
	/**
	 * Maps each CMapWnd to the JList added to its panel; entries are never removed here.
	 */
	private Hashtable _panelsControlTable = new Hashtable();
}
