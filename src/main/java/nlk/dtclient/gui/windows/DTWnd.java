/*
 * Displays one discussion thread in a window: a DTPanel sits in the upper half of a vertical split
 * and a MessagePanel in the lower half, with a toolbar of update, new, reply and close buttons
 * underneath. setModule must be called before init, because init does nothing while the module is
 * null, and init must run before showDT, which fills the panels and buttons that init builds.
 * Toolbar actions and menu events both go through the hndl methods, which hand the work to the
 * current DTPanel. Fetching new messages runs on a separate UpdateRequest thread when it starts
 * from the event dispatch thread. The refresh interval is kept in milliseconds, converted from a
 * value in minutes.
 */
package nlk.dtclient.gui.windows;

import core.base.Core;
import core.event.MenuItemChosenEvt;
import core.event.ModuleEvt;
import core.util.I18N;
import core.util.ProgressReporter;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import nlk.base.ExtImageIcon;
import nlk.base.ResourceInfo;
import nlk.dtclient.DTPreferences;
import nlk.dtclient.ReadMessagesList;
import nlk.dtclient.UserIdPassword;
import nlk.dtclient.gui.panels.DTPanel;
import nlk.dtclient.gui.panels.MessagePanel;
import nlk.dtservice.DiscussionThread;
import nlk.dtservice.data.dt.DTProperties;
import nlk.dtservice.data.message.DTMessage;
import nlk.dtservice.data.user.DTUserAuthenticator;
import nlk.dtservice.utils.Utils;
import nlk.event.dt.ChangeUpdateTimeEvt;
import nlk.exception.dt.DTXcp;
import nlk.resourceViewers.ResourceWnd;
import nlk.util.CMapSettings;
import nlk.util.IconMapper;
import nlk.util.UserInfo;

public class DTWnd extends ResourceWnd
{
    public DTWnd(Core core)
    {
        super(core);

        // the module will not be set yet when the window is being constructed
        // need to find out the window name earlier
        if (_I18N == null)
        {
            // The bundle and title are static, so they are loaded only by the first window created
            // and shared by every later one.
            _I18N = new I18N("nlk.dtclient.encodings.DTClientWnd");

            String[] args = new String[1];
            // No thread is known yet, so the title is formatted with an empty resource name;
            // showDT later formats it again with the real name.
            args[0] = "";

            WINDOW_TITLE = _I18N.getString("windowTitle", args);
        }

        ExtImageIcon ico = IconMapper.getAssociatedIcon(Utils.DT_MIMETYPE);

        // The frame keeps its default icon when no icon is mapped to the discussion-thread MIME
        // type.
        if (ico != null) getFrame().setIconImage(ico.getImage());
    }

    @Override
    public void destroy()
    {
        // _dtPanel stays null until showDT runs, so a window destroyed before a thread is shown
        // skips this step.
        if (_dtPanel != null) _dtPanel.destroy();

        super.destroy();
    }

    @Override
    public synchronized void init(boolean wndVisible)
    {
        // Calls made before setModule are ignored without error, and init must then be called
        // again; the flag stops a second build of the components.
        if (!_initialized && _module != null)
        {
            CMapSettings settings = (CMapSettings)_core.getAppSettings();
            DTPreferences prefs = (DTPreferences)settings.get("nlk.dtclient.preferences");

            // Preferences store minutes, so 5 becomes 5 * 1000 * 60 = 300000 ms; without
            // preferences _updateTime stays 0.
            if (prefs != null) _updateTime = 
                prefs.getUpdateTime() * 1000 * 60;
    
            _panel = new JPanel();
            _panel.setLayout(new BorderLayout(0, 0));

            _msgPanel = new MessagePanel(_core, _module);
            // The thread panel goes on top and the selected message below; _panel is an empty
            // holder until showDT adds a DTPanel to it.
            _internalPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, _panel, _msgPanel);
            _internalPane.setOneTouchExpandable(false);
            _internalPane.setDividerSize(5);

            getContentPane().setBorder(new EmptyBorder(new java.awt.Insets(13, 13, 13, 13)));
            getContentPane().setLayout(new BorderLayout(0, 0));
            getContentPane().add(_internalPane, BorderLayout.CENTER);

            // toolbar with update, new, reply and close buttons
            _dtToolbar = new JPanel();
            _dtToolbar.setLayout(new GridBagLayout());
            _dtToolbar.setBorder(new EmptyBorder(new java.awt.Insets(5, 0, 0, 0)));

            java.awt.GridBagConstraints gbc;

            Font butFont = new Font("Dialog", java.awt.Font.PLAIN, 12);

            _updateButton = new JButton(new UpdateMessagesAction(null, _I18N.getString("updateMessages")));
            _updateButton.setFont(butFont);
            _updateButton.setToolTipText(_I18N.getString("updateMessagesToolTip"));

            gbc = new java.awt.GridBagConstraints();
            gbc.anchor = java.awt.GridBagConstraints.WEST;
            // Only the update and new buttons have horizontal weight, so the spare width is split
            // between their cells. With update anchored west and new anchored east, update sits at
            // the left edge and new, reply and close group on the right.
            gbc.weightx = 1;
            gbc.insets = new java.awt.Insets(0, 0, 0, 0);

            _dtToolbar.add(_updateButton, gbc);

            _newButton = new JButton(new NewMessageAction(null, _I18N.getString("newMessage")));
            _newButton.setFont(butFont);
            _newButton.setToolTipText(_I18N.getString("addMessageToolTip"));

            gbc = new java.awt.GridBagConstraints();
            gbc.anchor = java.awt.GridBagConstraints.EAST;
            gbc.weightx = 1;
            gbc.insets = new java.awt.Insets(0, 12, 0, 0);

            _dtToolbar.add(_newButton, gbc);

            _replyButton = new JButton(new ReplyMessageAction(null, _I18N.getString("replyMessage")));
            _replyButton.setFont(butFont);
            _replyButton.setToolTipText(_I18N.getString("replyMessageToolTip"));
            // Reply stays disabled until setEnabledReply(true) is called.
            _replyButton.setEnabled(false);

            gbc = new java.awt.GridBagConstraints();
            gbc.anchor = java.awt.GridBagConstraints.EAST;
            gbc.insets = new java.awt.Insets(0, 12, 0, 0);

            _dtToolbar.add(_replyButton, gbc);

            _closeDTButton = new JButton(new CloseDTAction(null, _I18N.getString("closeDT")));
            _closeDTButton.setFont(butFont);
            _closeDTButton.setToolTipText(_I18N.getString("closeDTToolTip"));

            gbc = new java.awt.GridBagConstraints();
            gbc.anchor = java.awt.GridBagConstraints.EAST;
            gbc.insets = new java.awt.Insets(0, 12, 0, 0);

            _dtToolbar.add(_closeDTButton, gbc);

            getContentPane().add(_dtToolbar, BorderLayout.SOUTH);

            setTitle(WINDOW_TITLE);
            setSize(600, 500);

            // The flag is set before super.init so a re-entrant init on the same thread cannot
            // rebuild the components.
            _initialized = true;

            super.init(wndVisible);
        }

    }

    public static String getStaticWndType()
    {
        return "DTWnd";
    }

    public void setModule(core.base.Module module)
    {
        // Only the first module is kept; later calls have no effect.
        if (_module == null)
            _module = module;
    }

    public Core getCoreRef()
    {
        return _core;
    }

    public core.base.Module getModuleRef()
    {
        return _module;
    }
    
    /**
     * Requires init to have run, since _panel and the buttons must exist. Each call builds a new
     * DTPanel from the thread, the read-message list and the current refresh interval.
     */
    public void showDT(DiscussionThread dt, ResourceInfo dtResourceInfo, ReadMessagesList messagesRead, 
                       ProgressReporter progressReferences) throws DTXcp
    {
        String[] args = new String[1];
        args[0] = dtResourceInfo.getResourceName();

        String title = _I18N.getString("windowTitle", args);

        _dtPanel = new DTPanel(title, dt, dtResourceInfo, this, 
                               progressReferences, _updateTime, messagesRead, _module);

        _panel.add(_dtPanel);

        _newButton.setEnabled(true);
        _updateButton.setEnabled(true);

        // The DTPanel works out the final title from the title formatted with the resource name.
        setTitle(_dtPanel.getWindowTitle());

        // The progress message and the divider placement happen only when the window first
        // appears; an already visible window just gets the new panel.
        if (!isShowing())
        {
            if (progressReferences != null)
            {
                String msgConst = "progressShowingDTWindow";
                progressReferences.updateUpperMessage(_I18N.getString(msgConst));
                progressReferences.updateLowerMessage("");
            }

            getFrame().setVisible(true);

            // A proportional divider location only takes effect once the split pane has a size, so
            // it is set after the frame becomes visible.
            _internalPane.setDividerLocation(.5);
        }
    }

    public String getContainerType()
    {
        return getStaticWndType();
    }

    /**
     * The menu item "Thread/Reply" is voted into the same state. If the vote fails, the error is
     * printed and the button keeps its new state.
     */
    public void setEnabledReply(boolean enable)
    {
        _replyButton.setEnabled(enable);

        try
        {
            setMenuItemEnableVote(_module, "Thread/Reply", enable);
        }
        catch (Exception xcp)
        {
            xcp.printStackTrace();
        }
    }

    public void setMessage(DTMessage msg)
    {
        _msgPanel.setMessage(msg);
    }

    public void setMessage(String msg)
    {
        _msgPanel.setMessage(msg);
    }

    public void updateDT()
    {
        // check if on the event dispatching thread
        if (!SwingUtilities.isEventDispatchThread())
        {
            _dtPanel.getNewMessages(null, true);
        }
        else new UpdateRequest(_dtPanel).start();
    }

    // Event Handlers

    // show dialog to edit the thread properties
    public synchronized void hndlProperties(MenuItemChosenEvt evt)
    throws Exception
    {
        DTProperties props = _dtPanel.getDT().getProperties();
        // -1 means "unknown"; it is replaced only when both stored credentials and user info
        // exist, so the notification setting can be read for that user.
        int notification = -1;
        DTUserAuthenticator user = null;

        CMapSettings settings = (CMapSettings)_core.getAppSettings();

        // get the user info and credentials from the settings
        UserInfo userInfo = UserInfo.getUserInfo(settings);

        Object obj = settings.get("nlk.dtclient.UserIdPassword");
        UserIdPassword uip = null;

        // The instanceof check turns a missing value or a value of another type into null instead
        // of a cast error.
        if (obj != null && obj instanceof UserIdPassword)
        {
            uip = (UserIdPassword)obj;
        }

        if (uip != null && userInfo != null)
        {
            user = new DTUserAuthenticator(uip.getUserId(), uip.getPassword(), 
                                               userInfo.getName(), userInfo.getEmail());

            // get the user's notification preference
            notification = _dtPanel.getDT().getUserEmailNotification(user);
        }

        DTPropertiesDialog dlg = new DTPropertiesDialog(this, true);

        // initialize the DTProperties dialog
        dlg.init(props, notification);

        // The dialog opens 30 pixels right of and below the window's top-left corner; its result
        // is read once setVisible returns.
        dlg.setLocation(getLocation().x + 30, getLocation().y + 30);
        dlg.setVisible(true);

        if (dlg.getReturnStatus() == DTPropertiesDialog.RET_OK)
        {
            // the user might have updated the values
            DTProperties newProps = dlg.getProperties();

            // update the properties = anything changed?
            if (newProps.getExpiration() != props.getExpiration() ||
                newProps.getMessageExpiration() != props.getMessageExpiration() ||
                newProps.isRegistrationRequired() != props.isRegistrationRequired())
            {
                _dtPanel.getDT().setProperties(newProps);
            }

            // Notification is written only when the user could be authenticated and its value was
            // read, so the -1 default is never sent.
            if (user != null && 
                notification != -1 && 
                notification != dlg.getEMailNotification()) // something changed?
            {
                _dtPanel.getDT().setUserEMailNotification(user, dlg.getEMailNotification());
            }
        }
    }

    public synchronized void hndlNew(MenuItemChosenEvt evt) throws Exception
    {
        _dtPanel.composeNewMessage();
    }

    public synchronized void hndlReply(MenuItemChosenEvt evt) throws Exception
    {
        _dtPanel.composeReplyMessage();
    }

    /**
     * A new thread is started on every request; synchronization covers only starting it, not the
     * fetch itself.
     */
    public synchronized void hndlUpdate(MenuItemChosenEvt evt) throws Exception
    {
        new UpdateRequest(_dtPanel).start();
    }

    public synchronized void hndlChangeUpdateTimeEvt(ModuleEvt evt)
    throws Exception
    {
        ChangeUpdateTimeEvt e = (ChangeUpdateTimeEvt)evt;

        // Same minutes-to-milliseconds conversion as in init; the new interval goes straight to
        // the shown DTPanel, which must already exist.
        _updateTime = e._newUpdateTime * 1000 * 60;
        _dtPanel.changeUpdateTime(_updateTime);
    }

    private class CloseDTAction extends AbstractAction
    {
    	public CloseDTAction(ImageIcon icon, String text)
    	{
    		super(text, icon);
    	}

    	public void actionPerformed(ActionEvent e)
    	{
    		try
    		{
    			// The core is asked to destroy this window, which in turn reaches destroy above
    			// and releases the DTPanel.
    			_core.destroyWnd(DTWnd.this);
    		}
    		catch (Exception xcp)
    		{
    			xcp.printStackTrace();
    		}
    	}
    }

    private class NewMessageAction extends AbstractAction
    {
    	public NewMessageAction(ImageIcon icon, String text)
    	{
    		super(text, icon);
    	}

    	public void actionPerformed(ActionEvent e)
    	{
    		try
    		{
    			// The toolbar passes null as the event; hndlNew does not read it. The same holds
    			// for the reply and update actions below.
    			hndlNew(null);
    		}
    		catch (Exception xcp)
    		{
    			xcp.printStackTrace();
    		}
    	}
    }

    private class ReplyMessageAction extends AbstractAction
    {
    	public ReplyMessageAction(ImageIcon icon, String text)
    	{
    		super(text, icon);
    	}

    	public void actionPerformed(ActionEvent e)
    	{
    		try
    		{
    			hndlReply(null);
    		}
    		catch (Exception xcp)
    		{
    			xcp.printStackTrace();
    		}
    	}
    }

    private class UpdateMessagesAction extends AbstractAction
    {
    	public UpdateMessagesAction(ImageIcon icon, String text)
    	{
    		super(text, icon);
    	}

    	public void actionPerformed(ActionEvent e)
    	{
    		try
    		{
    			hndlUpdate(null);
    		}
    		catch (Exception xcp)
    		{
    			xcp.printStackTrace();
    		}
    	}
    }

    /**
     * Holds the panel given at creation, so a fetch keeps working with that panel even if _dtPanel
     * is replaced later.
     */
    private class UpdateRequest extends Thread
    {
    	private DTPanel _panel;

    	public UpdateRequest(DTPanel panel)
    	{
    		super();
    		_panel = panel;
    	}

    	public void run()
    	{
    		// Passing true asks for new messages, the same call updateDT makes off the event
    		// dispatch thread.
    		if (_panel != null) _panel.getNewMessages(null, true);
    	}
    }

	private boolean _initialized = false;

	/**
	 * Refresh interval in milliseconds; 0 until preferences or a ChangeUpdateTimeEvt set it.
	 */
	private long _updateTime;
	
	private DTPanel _dtPanel;

	private JButton _closeDTButton;
	private JButton _newButton;
	private JButton _replyButton;
	private JButton _updateButton;
	private JSplitPane _internalPane;
	private JPanel _dtToolbar;
	private JPanel _panel;

	private MessagePanel _msgPanel;

	protected core.base.Module _module;

	/**
	 * Static, so all windows share one bundle and the title formatted by the first constructor.
	 */
	protected static I18N _I18N;
    protected static String WINDOW_TITLE;
}
