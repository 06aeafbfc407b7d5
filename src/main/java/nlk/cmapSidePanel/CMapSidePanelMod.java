/*
 * Attaches a side panel to each CMapWnd the first time that window is activated, and posts module
 * events when the panel is created and when its window closes. The activation handler runs
 * asynchronously off the Swing thread, while the closing handler runs synchronously, so the
 * destroyed event is posted while the window still holds its panel. initialize must run before
 * addEvtHandlers, because both handlers and postEventToModule use the stored core.
 */
package nlk.cmapSidePanel;

import core.base.Core;
import core.base.Module;
import core.event.WndActivatedEvt;
import core.event.WndClosingEvt;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JSplitPane;

import nlk.cmap.CMapWnd;
import nlk.event.cmapSidePanel.CMapSidePanelCreatedEvt;
import nlk.event.cmapSidePanel.CMapSidePanelDestroyedEvt;
import nlk.event.cmapSidePanel.CMapSidePanelEvt;

public class CMapSidePanelMod implements Module
{

    //
    // Module Interface
    //

    public void initialize(Core c) throws Exception
	{
    	if(c == null)
        {
            // Fail fast, because every handler later dereferences _core.
            throw new NullPointerException("core");
        }

		_core = c;
	}

    public void registerDSTypes() throws Exception
	{
	}

    public void registerPopupTypes() throws Exception
	{
	}

    public void addMenus() throws Exception
	{
	}

    public void addEvtHandlers() throws Exception
	{
		_core.registerForWndEvt(this, "CMapWnd", new WndActivatedEvt(), this, "handleWndActivatedEvt", Core.EXEC_ASYNC | Core.EXEC_NON_SWING_THREAD);
        _core.registerForWndEvt(this, "CMapWnd", new WndClosingEvt(), this, "handleWndClosingEvt", Core.EXEC_SYNC | Core.EXEC_ANY_THREAD);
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

    public String getName()
	{
		return "CMapSidePanelMod";
	}

    public String getVersion()
	{
		return "1.0";
	}

    public String getDescription()
	{
		return "This module controls the CMapSidePanel that was added to the CMapWnd";
	}

    public boolean okToTerminate()
	{
		return true;
	}


    public void preliminaryCleanup() throws Exception
	{
	}

    public void finalCleanup()
	{
	}

    public String getAuthorAddress()
	{
		return "author.one@mail.example";
	}

    //
    // Event Handlers
    //

    public void handleWndActivatedEvt(WndActivatedEvt e)
	{
        CMapWnd cmw = (CMapWnd)e._coreWnd;

        // The handler runs asynchronously, so the window may already have closed before it gets
        // here.
        if(cmw.isClosed())
        {
            return;
        }

        //If the CMapWnd doesn't have a SidePanel yet, create one and size the split pane's left component
        if(cmw.getSidePanel() == null)
        {
            CMapSidePanel cmwSidePanel = new CMapSidePanel(cmw, this);

            cmw.setSidePanel(cmwSidePanel);

            // The left component gets 35% of the window width as both its minimum and preferred
            // width, at full height. For example, a window 1000 wide and 600 high gets 350 by 600.
            JSplitPane cmwSplitPane = cmw.getSplitPane();
            ((JComponent)cmwSplitPane.getLeftComponent()).setMinimumSize(new Dimension((int)(cmw.getSize().width*.35), cmw.getSize().height));
            ((JComponent)cmwSplitPane.getLeftComponent()).setPreferredSize(new Dimension((int)(cmw.getSize().width*.35), cmw.getSize().height));
            // A weight of 1.0 gives all extra or lost space to the left component when the window
            // is resized, so the right side keeps its width.
            cmwSplitPane.setResizeWeight(1.0);
            cmwSplitPane.setContinuousLayout(true);

            try 
            {
                // The event is posted only after setSidePanel, so listeners calling getSidePanel()
                // on the window find the new panel. A posting failure is only printed; the panel
                // stays installed.
                _core.postModuleEvt(new CMapSidePanelCreatedEvt(this, cmw, cmwSidePanel));
            } 
            catch(Exception xcp)
            {
                System.out.println("CMapSidePanelMod :: Exception while posting CMapSidePanelCreatedEvt.");
            }
        }
	}

    public void handleWndClosingEvt(WndClosingEvt e)
	{
        CMapWnd cmw = (CMapWnd)e._coreWnd;

        // Windows that never got a panel produce no destroyed event.
        if((cmw != null) && (cmw.getSidePanel() != null))
        {
            try 
            {
                _core.postModuleEvt(new CMapSidePanelDestroyedEvt(this, cmw, cmw.getSidePanel()));
            } 
            catch(Exception xcp)
            {
                System.out.println("CMapSidePanelMod :: Exception while posting CMapSidePanelDestroyedEvt.");
            }
        }
	}

    //
    // Utility Methods
    //

    protected void postEventToModule(CMapSidePanelEvt e, Module module)
    {
        try 
        {
            // A non-null module receives the event alone; otherwise it goes out through the core's
            // general module event posting.
            if(module!=null)
            {
                _core.postModuleEvtToModule(module,e);
            }
            else
            {
                _core.postModuleEvt(e);
            }
        } 
        catch(Exception xcp)
        {
            System.out.println("CMapSidePanelMod :: Exception while posting CMapSidePanelEvt to module.");
        }
    }

    private Core _core;
}
