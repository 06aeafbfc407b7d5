package nlk.dtclient.gui.panels;

import core.exception.ImageNotFoundXcp;
import core.util.CoreOptionPane;
import core.util.I18N;
import core.util.ImageLoader;
import core.util.ProgressReporter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.lang.ref.SoftReference;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

import nlk.base.ExtImageIcon;
import nlk.base.ResourceInfo;
import nlk.dtclient.DTPreferences;
import nlk.dtclient.HumanReadableErrorMessage;
import nlk.dtclient.ReadMessagesList;
import nlk.dtclient.gui.treeTable.DTMessagesModel;
import nlk.dtclient.gui.treeTable.JTreeTable;
import nlk.dtclient.gui.treeTable.JTreeTableSelectionNotifier;
import nlk.dtclient.gui.treeTable.SelectionListener;
import nlk.dtclient.gui.treeTable.sorting.TreeTableMouseHandler;
import nlk.dtclient.gui.treeTable.sorting.TreeTableSortableColumnList;
import nlk.dtclient.gui.treeTable.sorting.TreeTableSortableHeaderRenderer;
import nlk.dtclient.gui.windows.ComposeMessageWnd;
import nlk.dtclient.gui.windows.DTWnd;
import nlk.dtservice.DiscussionThread;
import nlk.dtservice.data.message.DTMessage;
import nlk.dtservice.data.message.Filter;
import nlk.dtservice.data.message.MessageHeader;
import nlk.exception.dt.DTXcp;
import nlk.util.CMapSettings;

/**
 * Class that implements the panel with the view of the Discussion Thread
 */
public class DTPanel extends JPanel implements SelectionListener {
	/**
	 * Default Font
	 */
	private static Font FONT_PLAIN = new Font("Dialog", Font.PLAIN, 12);

	/**
	 * Default Font
	 */
	private static Font FONT_BOLD = new Font("Dialog", Font.BOLD, 12);

	/**
	 * Time to wait for download a message in miliseconds
	 */
	private static final int DOWNLOAD_TIME = 1000;

	/**
	 * Localized strings
	 */
	protected static I18N _I18N;

	/**
	 * Cached messages
	 */
	private Hashtable _cachedMessages;

	/**
	 * Thread that downloads asynchronously the selected message
	 */
	private MessageDownloader _downloader;

	/**
	 * Discussion thread shown in this panel
	 */
	private DiscussionThread _dt;

	/**
	 * Window that maintains this object
	 */
	private DTWnd _dtWnd;
	private ResourceInfo _dtResourceInfo;

	/**
	 * Table of message headers
	 */
	private Hashtable _msgHeaders;

	/**
	 * @param dt Discussion thread
	 * @param dtWnd Owner window
	 */
	public DTPanel(String windowTitle, DiscussionThread dt, ResourceInfo dtResourceInfo, DTWnd dtWnd, ProgressReporter reporter, long updateTime, ReadMessagesList list, core.base.Module module) throws DTXcp {
		super();
		if(_I18N == null)
			_I18N = new I18N("nlk.dtclient.encodings.DTPanel");
		_windowTitle = windowTitle;
		_dt = dt;
		_dtWnd = dtWnd;
		_dtResourceInfo = dtResourceInfo;
		_readMessagesList = list;
		_replyEnable = false;
		_module = module;
		
		/* Create the model */
		_rootNode = new DefaultMutableTreeNode(new MessageHeader(null, null, null, null, new Date(), 0, false));
		_treeTableModel = new DTMessagesModel(_rootNode);

		_treeTableOfMessages = new JTreeTable(_treeTableModel);
		_selectionNotifier = new JTreeTableSelectionNotifier(_treeTableOfMessages);
		_treeTableOfMessages.getTree().addTreeSelectionListener(_selectionNotifier);
		_treeTableOfMessages.getTree().setCellRenderer(new MyTreeCellRenderer());
		_treeTableOfMessages.getTree().setRootVisible(false);
		_treeTableOfMessages.getTree().setShowsRootHandles(true);
		_treeTableOfMessages.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		_treeTableOfMessages.setDefaultRenderer(String.class, new MyTableCellRenderer());

		/* Set up sortable column headers */
        TreeTableSortableColumnList sortList = new TreeTableSortableColumnList();
		
        _treeTableOfMessages.getTableHeader().addMouseListener(new TreeTableMouseHandler(_treeTableOfMessages,sortList));
        _treeTableOfMessages.getTableHeader().setDefaultRenderer(new TreeTableSortableHeaderRenderer(_treeTableOfMessages.getTableHeader().getDefaultRenderer(),sortList));
		
		_msgHeaders = new Hashtable();
		_cachedMessages = new Hashtable();

		setLayout(new BorderLayout(0, 0));

		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setViewportView(_treeTableOfMessages);
		scrollPane.getViewport().setBackground(_treeTableOfMessages.getBackground());
		add(scrollPane, BorderLayout.CENTER);

		/* Get and add message headers */
		if(reporter != null) {
			reporter.updateUpperMessage(DTPanel._I18N.getString("progressGetMessageHeaders"));
			reporter.updateLowerMessage("");
		}
		// A failure to read the headers is shown to the user and the owning window is destroyed,
		// but construction still goes on to start the downloader and the timer.
		try {
			addMsgHeaders(_dt.getHeaders(new Filter(null, 0)), reporter);
		} catch (DTXcp xcp) {
			String[] args = new String[2];
			args[0] = _dtResourceInfo.getResourceName();
			args[1] = HumanReadableErrorMessage.getHumanReadableMessage(xcp);
			CoreOptionPane.showMessage(_dtWnd, _I18N.getString("noAccessDT_title"), _I18N.getString("noAccessDT", args), JOptionPane.WARNING_MESSAGE);
			try {
				_dtWnd.getCoreRef().destroyWnd(_dtWnd);
			}catch(Exception xcp2) {
				xcp2.printStackTrace();
			}
		}
		
		/* Start downloader */
		_downloader = new MessageDownloader();
		_downloader.start();

		/* Listen to our own selection changes */
		addSelectionListener(this);
		
		/* Start Timer for automatic download of messages */
		_updateTimer = new Timer(true);
		// The refresh period is never shorter than one minute; any value up to 60000 ms, including
		// zero or a negative one, becomes 60000. The timer thread is a daemon, so it does not keep
		// the JVM alive.
		if (updateTime <= 60000) 
			updateTime =60000;
		_updateTimer.schedule(new DTUpdater(), updateTime, updateTime);
	}
	
	/**
	 * Add message headers to tree
	 * @param headers Message headers to add
	 */
	public void addMsgHeaders(MessageHeader headers[], ProgressReporter reporter) {
		if(headers != null) {
			if(reporter != null) {
				reporter.updateLowerMessage(DTPanel._I18N.getString("progressThreadMessages"));
			}
			buildTreeOfMessages(headers);
		}
	}

	/**
	 * Method that adds the new selection listener
	 * @param l SelectionListener that listens 
	 */
	public void addSelectionListener(SelectionListener l){
		_selectionNotifier.addSelectionListener(l);
	}
	
	/**
	 * From Selection Listener
	 */
	public void allUnselected(){ 
		_replyEnable = false;
		_dtWnd.setEnabledReply(_replyEnable);
		_dtWnd.setMessage((DTMessage)null);
	}
	
	private boolean alwaysAnonymous() {
		
		/* get always anonymous preferences */
    	boolean anonymous = false;
    	CMapSettings settings = (CMapSettings)_dtWnd.getCoreRef().getAppSettings();
    	DTPreferences preferences = (DTPreferences)settings.get("nlk.dtclient.preferences");
    	
    	if (preferences != null)
    		anonymous = preferences.isAlwaysAnonymous();
		return anonymous;
	}
	
	/**
	 * Builds the tree of messages
	 * @param headers Headers of the message to build the tree
	 */
	private synchronized void buildTreeOfMessages(MessageHeader headers[]) {
		// Headers are linked through _msgHeaders by message id, so a header whose id is already
		// present is skipped. This lets the periodic update pass overlapping header lists without
		// creating duplicate nodes.
		int nMsg = headers.length;
		Vector badMessageHeaders = new Vector(nMsg);
		String replyId = null;

		/* Add all valid identifiers to the hash table */
		for(int i = 0 ; i < nMsg ; i++) {
			MessageHeader node = headers[i];
			if(node != null) {
				// capture time of the newest message
				long dateOfMessage = node.getArriveTime();
				// _newestMessage only grows; getNewMessages uses it as the lower bound of the next
				// request.
				if(_newestMessage < dateOfMessage)
					_newestMessage = dateOfMessage;
				// if the message has been read, mark it as read
				if(_readMessagesList != null && _readMessagesList.containsMessageID(node.getMsgId()))
					node.setReadStatus(true);
				// check if the message has been already inserted
				if(_msgHeaders.get(node.getMsgId()) == null) {
					DefaultMutableTreeNode tNode = new DefaultMutableTreeNode(node, true);
					_msgHeaders.put(node.getMsgId(), tNode);
					
					replyId = node.getReplyId();
					if(replyId == null) {
						// Each insert goes at index 0, so the last header in the array ends up
						// first among its siblings.
						_treeTableModel.insertNodeInto(tNode, _rootNode, 0);
					}else{
						DefaultMutableTreeNode temp = (DefaultMutableTreeNode)_msgHeaders.get(replyId);
						if(temp != null)
							_treeTableModel.insertNodeInto(tNode, temp, 0);
						else
							badMessageHeaders.addElement(tNode);
					}
				}
			}
		}
		
		/* Add the replies whose parent was not known yet */
		DefaultMutableTreeNode temp;
		Enumeration en = badMessageHeaders.elements();
		while(en.hasMoreElements()) {
			DefaultMutableTreeNode tNode = (DefaultMutableTreeNode)en.nextElement();
			MessageHeader node = (MessageHeader)tNode.getUserObject();
			
			replyId = node.getReplyId();
			temp = (DefaultMutableTreeNode)_msgHeaders.get(replyId);
			if(temp != null)
				_treeTableModel.insertNodeInto(tNode, temp, 0);
			else
				_treeTableModel.insertNodeInto(tNode, _rootNode, 0);
		}

		/* Scroll to the first message (if exists) */
		if(_rootNode.getChildCount() > 0) {
			DefaultMutableTreeNode firstNode = (DefaultMutableTreeNode)_rootNode.getChildAt(0);
			_treeTableOfMessages.getTree().scrollPathToVisible(new TreePath(firstNode.getPath()));
		}
	}

	/**
	 * Method that change the timer time to check for new messages
	 * @param milliseconds New time to check
	 */
	public void changeUpdateTime (long milliseconds){
		// A cancelled Timer cannot take new tasks, so a new timer is created. The same one-minute
		// floor as in the constructor applies.
		_updateTimer.cancel();
		_updateTimer = new Timer(true);
		if (milliseconds <= 60000) 
			milliseconds =60000;
		System.out.println("Changing Update Time to : " + milliseconds);
		_updateTimer.schedule(new DTUpdater(), milliseconds, milliseconds);
	}
	
	/**
	 * Method that create the window to compose a new message
	 */
	public void composeNewMessage() {
		try {
			ComposeMessageWnd msgWnd = (ComposeMessageWnd)_dtWnd.getCoreRef().createWnd("ComposeMessageWnd", false);
			msgWnd.setTitle(_I18N.getString("newMessageDlgTitle"));
			msgWnd.initialize(_dtWnd, this, null, _dt.getProperties(), alwaysAnonymous(), true);
			msgWnd.showWnd();
			msgWnd.toFront();
		} catch(Exception xcp) {
			xcp.printStackTrace();
		}	
	}
	
	/**
	 * Method that create the reply message window
	 */
	public void composeReplyMessage() {
		DTMessage msg = _selectedMessage;
		if(msg != null) {
			try {
				ComposeMessageWnd msgWnd = (ComposeMessageWnd)_dtWnd.getCoreRef().createWnd("ComposeMessageWnd", false);
				msgWnd.setTitle(_I18N.getString("replyMessageDlgTitle"));
				msgWnd.initialize(_dtWnd, this, msg, _dt.getProperties(), alwaysAnonymous(), false);
				msgWnd.showWnd();
				msgWnd.toFront();
			} catch(Exception xcp) {
				xcp.printStackTrace();
			}
		}
	}
	
	/**
	 * Saves the read messages list and stops the update timer and the downloader
	 */
	public void destroy() {
		if(_readMessagesList != null) {
			_readMessagesList.saveList();
		}
    _updateTimer.cancel();
		_downloader.stopDownloader();
	}

	/**
	 * @return Information if the reply is enable
	 */
	public boolean isReplyEnable() {
		return _replyEnable;
	}
	
	/**
	 * Get the selected message
	 * @return Selected message (null if no message has been selected)
	 */
	public DTMessage getMessage() {
		return _selectedMessage;
	}

	/**
	 * From SelectionListener
	 * @param obj Selected message header object
	 */
	public void selectionChanged(Object obj) {
		MessageHeader hdr = (MessageHeader)obj;
		// Downloaded messages are held through SoftReference, so the cache entry may be empty
		// after a memory-pressure collection. In that case the message is downloaded again.
		SoftReference msgRef = (SoftReference)_cachedMessages.get(hdr.getMsgId());
		// The downloader shows a fetched message under its own lock only if it is still the
		// selected one, so a message chosen here during a download stays shown.
		synchronized(_downloader) {
			_selectedMessage = null;
			if(msgRef != null)
				_selectedMessage = (DTMessage)msgRef.get();
			if(_selectedMessage == null) {
				_replyEnable = false;
				// Reply stays disabled until the downloader has stored the message; it re-enables it
				// from its own thread.
				_downloader.setSelectedMsg(hdr, true);
			}else{
				_replyEnable = true;
				_downloader.setSelectedMsg(hdr, false);
			}
			_dtWnd.setEnabledReply(_replyEnable);
			_dtWnd.setMessage(_selectedMessage);
		}
	}
	
	/**
	 * @return Discussion thread
	 */
	public DiscussionThread getDT() {
		return _dt;
	}

	/**
	 * Adds the headers of the messages newer than the newest known one
	 */
	public void getNewMessages(ProgressReporter reporter, boolean reportError) {
		try {
			// The filter starts from the arrival time of the newest known header. Headers at that
			// exact time may come back again; the id check in buildTreeOfMessages drops them.
			final MessageHeader[] headers = _dt.getHeaders(new Filter(null, _newestMessage));
			// The tree is changed on the event thread, which reads it to paint it.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					addMsgHeaders(headers, reporter);
				}
			});
		} catch (DTXcp xcp) {
			// Timer-driven refreshes pass false, so a background failure is silent and does not
			// close the window.
			if (reportError) {
				String[] args = new String[2];
				args[0] = _dtResourceInfo.getResourceName();
				args[1] = HumanReadableErrorMessage.getHumanReadableMessage(xcp);
				CoreOptionPane.showMessage(_dtWnd, _I18N.getString("noAccessDT_title"), _I18N.getString("noAccessDT", args), JOptionPane.WARNING_MESSAGE);
				try {
					_dtWnd.getCoreRef().destroyWnd(_dtWnd);
				}catch(Exception xcp2) {
					xcp2.printStackTrace();
				}
			}
		}
	}

	public ResourceInfo getResourceInfo(){ 
		return _dtResourceInfo;
	}

	public String getWindowTitle(){ 
		return _windowTitle;
	}

	/*
	 * This class is resposible for background downloads
	 * of messages asynchronously
	 */
	private class MessageDownloader extends Thread {
		private MessageHeader _selectedMsg;
		
		private boolean _stopDownloader = false;

		private boolean _download = false;

		public MessageDownloader() {
			setDaemon(true);
		}
		
		/**
		 * The latest call replaces any pending request, and notify wakes the worker so it can
		 * restart its delay.
		 */
		public synchronized void setSelectedMsg(MessageHeader hdr, boolean download) {
			_selectedMsg = hdr;
			_download = download;
			this.notify();
		}
		
		public synchronized void stopDownloader() {
			_stopDownloader = true;
			this.notify();
		}

		public void run() {
			MessageHeader hdr = null;
			try {
				while(!_stopDownloader) {
					synchronized(this) {
						// Only the monitor-holding worker reads these fields. wait releases the
						// lock, so setSelectedMsg can run while the worker is waiting.
						while(!_download && !_stopDownloader) {
							this.wait();
						}
						if(_download) {
							hdr = _selectedMsg;
System.out.println("DT-C:[MESSAGE TO DOWNLOAD] MSG ID = " + hdr.getMsgId());
							long time = System.currentTimeMillis();
							// A delay of DOWNLOAD_TIME (1000 ms) debounces rapid selection
							// changes. If another message is selected during the wait, the notify
							// ends the wait early, the identity check below fails, and the loop
							// picks up the newer header instead.
							this.wait(DOWNLOAD_TIME);
							time = System.currentTimeMillis() - time;
						}
						// The reference comparison ensures only the header still selected after
						// the delay is fetched.
						if(_stopDownloader || !_download || hdr == null || hdr != _selectedMsg)
							continue;
						_dtWnd.setMessage(DTPanel._I18N.getString("downloading"));
					}
System.out.println("DT-C:[DOWNLOADING] MSG ID = " + hdr.getMsgId());
					try {
						// The network call and any error dialog run without the worker's monitor,
						// so the selection handler does not wait for them.
						DTMessage msg = _dt.getMessage(hdr.getMsgId(), Boolean.TRUE);
						if(msg != null) {
							_cachedMessages.put(hdr.getMsgId(), new SoftReference(msg));

							// mark as read
							hdr.setReadStatus(true);
							if(_readMessagesList != null)
								_readMessagesList.addMessageID(hdr.getMsgId());

							// The message is shown only if no other one was chosen meanwhile.
							synchronized(this) {
								if(hdr == _selectedMsg) {
									_selectedMessage = msg;
									_replyEnable = true;
									_dtWnd.setMessage(_selectedMessage);
									_dtWnd.setEnabledReply(_replyEnable);
								}
							}
						}else{
System.out.println("DT-C:[COULD NOT DOWNLOAD MESSAGE]");
						}
					} catch (DTXcp xcp) {
						String[] args = new String[2];
						args[0] = _dtResourceInfo.getResourceName();
						args[1] = HumanReadableErrorMessage.getHumanReadableMessage(xcp);
						CoreOptionPane.showMessage(_dtWnd, DTPanel._I18N.getString("noMessage_title"), DTPanel._I18N.getString("noMessage", args), JOptionPane.WARNING_MESSAGE);
					} catch(RuntimeException runXcp) {
						runXcp.printStackTrace();
					}
					// The request is cleared, even after a failure, so the worker goes back to
					// waiting; a newer request made meanwhile is kept.
					synchronized(this) {
						if(hdr == _selectedMsg)
							_download = false;
					}
				}
			} catch (Exception xcp) { 
				xcp.printStackTrace();
			}
		}
	}

	/**
	 * Timer that when its time runs update the DT
	 */
	private class DTUpdater extends TimerTask {
		public void run() {
			getNewMessages(null, false);
		}
	}

	public class	MyTreeCellRenderer
	extends		DefaultTreeCellRenderer
	{
		private final String		DT_ATTACH_ICON_NAME = "dt_attach.gif";
		private final String		DT_EMPTY_ICON_NAME  = "dt_empty.gif";
		private ExtImageIcon		_icon;
		private ImageIcon		_dtIcon;
		private ImageIcon		_attachIcon;

		public	MyTreeCellRenderer()
		{
			try {
				_attachIcon = ImageLoader.getImageAsImageIcon(_module, DT_ATTACH_ICON_NAME);
				_dtIcon     = ImageLoader.getImageAsImageIcon(_module, DT_EMPTY_ICON_NAME);
			} catch (ImageNotFoundXcp imageNotFoundXcp) {
				imageNotFoundXcp.printStackTrace();
			}
			if (_dtIcon != null) {
				// The tooltip is offset horizontally by the icon width, so it starts at the text
				// rather than the icon.
				_tooltipLocation = new Point(_dtIcon.getIconWidth(),0);
				setLeafIcon(_dtIcon);
				setClosedIcon(_dtIcon);
				setOpenIcon(_dtIcon);
			}
			else
				_tooltipLocation = new Point(0,0);
		}

		public Component	getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
		{
			DefaultMutableTreeNode	node		=(DefaultMutableTreeNode)value;
			MessageHeader		header;
			String			text;

			header = (MessageHeader)(node.getUserObject());
			text   = msgHeaderToString(header);
			if (header.getReadStatus() == true)
				setFont(FONT_PLAIN);
			else
				setFont(FONT_BOLD);
			
			// The header's subject is passed as the value, so the default renderer shows it as the
			// label. The font chosen above marks unread messages in bold.
			super.getTreeCellRendererComponent(tree, (Object)text, sel, expanded, leaf, row, hasFocus);
			// Pick the icon matching the node state (all set to the DT icon)
			if ( leaf )
				setIcon( getLeafIcon() );
			else if ( expanded )
				setIcon( getOpenIcon() );
			else
				setIcon( getClosedIcon() );

			// If we have an ATTACH icon, use it instead of the leaf icon
			if (header.hasAttachments())
				setIcon(_attachIcon);
			
			Dimension	dim = getSize();
			if ( (_icon != null) && (_icon.getIconHeight() > dim.height) ) {
				Dimension	dim2 = new Dimension(dim.width, _icon.getIconHeight());
				setSize(dim2);
			}
			return this;
		}

		public Point    getTooltipLocation(MouseEvent evt) { return _tooltipLocation; }
		/**
		* Get the offset for position tooltip.  This will be from where the
		* mouse event happened
		*/
		public Point	getOffset()
		{
			return _tooltipLocation;
		}

		private String	msgHeaderToString(MessageHeader header)
		{
			return header.getSubject();
		}

		private Point   _tooltipLocation = null;
	};

	public class	MyTableCellRenderer
	extends		DefaultTableCellRenderer
	{
		public	MyTableCellRenderer()
		{
			Font	font;

			font = getFont();
			// The renderer keeps the inherited style but forces the Dialog family at the plain
			// font size (12), matching the tree column.
			font = new Font("Dialog", font.getStyle(), FONT_PLAIN.getSize());
			setFont(font);
		}

		public Component	getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			Component	comp;
			Font		font;

			comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

			font = comp.getFont();
			// The font is rebuilt on each call because the superclass may reset the font per cell.
			font = new Font("Dialog", font.getStyle(), FONT_PLAIN.getSize());
			comp.setFont(font);
			return comp;
		}
	};

	/** Currently selected message */
	private DTMessage _selectedMessage;

	private DTMessagesModel		_treeTableModel;
	private JTreeTable		_treeTableOfMessages;
	private DefaultMutableTreeNode	_rootNode;
	private JTreeTableSelectionNotifier _selectionNotifier;
	private boolean			_replyEnable;
	private long			_newestMessage = 0;
	private String			_windowTitle;

	private ReadMessagesList _readMessagesList;

	private Timer _updateTimer;
	private core.base.Module _module;
}
