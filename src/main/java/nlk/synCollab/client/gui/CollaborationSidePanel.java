package nlk.synCollab.client.gui;

import core.util.I18N;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Enumeration;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.LineBorder;

import nlk.base.ExtHashtable;
import nlk.base.ObjectId;
import nlk.cmap.CMapWnd;
import nlk.synCollab.client.CollaborationClient;
import nlk.synCollab.common.ClientSessionInfo;
import nlk.synCollab.messages.ChatMessage;

/**
 * Panel này hiển thị khung chat của chế độ cộng tác và tên của các client đang thuộc
 * phiên cộng tác.
 */
public class CollaborationSidePanel extends JPanel
{
	/**
	 * Shared background for every panel, label and button here, so the side panel reads as one
	 * surface around the white chat area.
	 */
	private static final Color BACKGROUND_COLOR = new Color( 225, 231, 237 );

	private I18N                   _i18n;
	private CollaborationClient    _collaborationClient;
	private ExtHashtable           _sessionClients;
	private JLabel                 _numUsersLabel;
	private JList                  _sessionClientsList;
	private JScrollPane            _msgScrollPane;
	private JTextArea              _msgArea;
	private JTextArea              _writeArea;


	/**
	 * Builds the chat and participant view for one collaboration session. The given table is kept,
	 * not copied, so additions and removals made here change the caller's table too.
	 */
	public CollaborationSidePanel ( CMapWnd parentWnd, CollaborationClient collaborationClient,
	                                ExtHashtable sessionClients )
	{
		// All three arguments are required and are checked before any field is set, so a
		// half-built panel is never left behind.
		if ( parentWnd == null )
			throw new NullPointerException( "parentWnd" );
		if ( collaborationClient == null )
			throw new NullPointerException( "collaborationClient" );
		if ( sessionClients == null )
			throw new NullPointerException( "sessionClients" );

		_collaborationClient = collaborationClient;

		_i18n = new I18N( "nlk.synCollab.client.encodings.CollaborationSidePanel" );
		_sessionClients = sessionClients;

		// The list must exist before the components are built, because the component setup reads
		// its model for the initial user count and places it in a scroll pane.
		initSessionClientsList();
		initComponents();
	}


	/**
	 * Phương thức này thêm một client mới vào phiên cộng tác của bản đồ.
	 * @param clientInfo Một ClientSessionInfo mô tả client sẽ được thêm.
	 */
	public synchronized void addContact ( ClientSessionInfo clientInfo )
	{
		// The table is keyed by client ID, so adding a client whose ID is already present replaces
		// the table entry, while the list model still gains a second row.
		_sessionClients.put( clientInfo.getClientId(), clientInfo );
		((DefaultListModel) _sessionClientsList.getModel()).addElement( clientInfo );
		// The count comes from the list model, not the table, so it counts rows shown, duplicates
		// included.
		_numUsersLabel.setText( Integer.toString( getChatUsersCount() ) );
		_msgArea.append( _i18n.getString( "clientJoinedMessage1" ) + " \"" +
		                 clientInfo.getClientName() + "\" " + _i18n.getString( "clientJoinedMessage2" )
		                 + System.getProperty( "line.separator" ) );
	}


	/**
	 * Phương thức này loại bỏ một client ra khỏi phiên.
	 * @param clientId ID đối tượng của client sẽ bị loại bỏ.
	 */
	public synchronized void removeContact ( ObjectId clientId )
	{
		// Only a client found in the table is removed from the list and announced; an unknown ID
		// changes nothing.
		ClientSessionInfo clientInfo = (ClientSessionInfo) _sessionClients.remove( clientId );
		if ( clientInfo != null )
		{
			((DefaultListModel) _sessionClientsList.getModel()).removeElement( clientInfo );
			_numUsersLabel.setText( Integer.toString( getChatUsersCount() ) );
			_msgArea.append( _i18n.getString( "clientJoinedMessage1" ) + " \"" +
			                 clientInfo.getClientName() + "\" " + _i18n.getString( "clientLeftMessage" ) +
			                 System.getProperty( "line.separator" ) );
		}
	}


	/**
	 * Phương thức này hiển thị một tin nhắn mới trong khung hiển thị của khung chat.
	 * @param senderId ID đối tượng của client gửi tin nhắn.
	 * @param msgBody Nội dung của tin nhắn chat.
	 */
	public void receiveMessage ( ObjectId senderId, String msgBody )
	{
		String senderName;
		ClientSessionInfo senderInfo;

		// The sender must already be in the session table, because its name is read straight from
		// the stored entry.
		senderInfo = (ClientSessionInfo) _sessionClients.get( senderId );
		senderName = senderInfo.getClientName();
		_msgArea.append( senderName + ": " );
		// The message body must hold at least one character, since its last character is read
		// here. A body that already ends in a newline is appended as it is, so each message ends
		// on exactly one line break.
		if ( msgBody.charAt( msgBody.length() - 1 ) == '\n' )
			_msgArea.append( msgBody );
		else
			_msgArea.append( msgBody + "\n" );
		// Moves the caret so the text area does not hold the view at the old position before the
		// scroll bar is pushed to its maximum below.
		_msgArea.setCaretPosition( _msgArea.getRows() );
		// Scroll khung tin nhắn xuống dưới.
		_msgScrollPane.getVerticalScrollBar().setValue(
		    _msgScrollPane.getVerticalScrollBar().getMaximum() );
	}


	/**
	 * Phương thức này trả về toàn bộ nội dung của khung chat.
	 * @return Một String biểu diễn toàn bộ nội dung hiện tại của khung chat.
	 */
	public String getCompleteChatText()
	{
		// Returns the whole transcript, including join and leave notices, not only chat lines.
		return _msgArea.getText();
	}


	/**
	 * Phương thức này tạo ra khung chat.
	 */
	private void initComponents()
	{
		JButton sendButton;
		JScrollPane listScrollPane, writeScrollPane;
		JLabel participantsLabel, participantsLabel2;
		JPanel participantsLabelPanel, participantsPanel, topPanel, mainPane,
		bottomPanel;

		// Khung hiển thị tin nhắn chat.
		_msgArea = new JTextArea();
		_msgArea.setEditable( false );
		_msgArea.setLineWrap( true );
		_msgArea.setAutoscrolls( true );
		_msgArea.setMargin( new Insets( 2, 2, 2, 2 ) );
		_msgArea.setWrapStyleWord( true );
		_msgArea.setOpaque( false );
		_msgArea.setBackground( Color.WHITE );
		// Uses the panel's own font so chat text matches the surrounding labels.
		_msgArea.setFont( getFont() );

		// With no horizontal scroll bar and line wrapping on, long messages wrap to the pane
		// width.
		_msgScrollPane = new JScrollPane( _msgArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
		                                  JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
		_msgScrollPane.setBorder( null );
		_msgScrollPane.getViewport().setBackground( Color.WHITE );

		// Khung hiển thị số người dùng đang trong phiên cộng tác.
		participantsLabel = new JLabel( _i18n.getString( "participants" ) + " (" );
		participantsLabel.setBackground( BACKGROUND_COLOR );
		// Reads the model filled by the list setup, so it shows the number of clients known when
		// the panel is built.
		_numUsersLabel = new JLabel( Integer.toString( getChatUsersCount() ) );
		_numUsersLabel.setBackground( BACKGROUND_COLOR );
		_numUsersLabel.setBorder( null );
		participantsLabel2 = new JLabel( ")" );
		participantsLabel2.setBackground( BACKGROUND_COLOR );

		participantsLabelPanel = new JPanel( new GridBagLayout() );
		participantsLabelPanel.setBackground( BACKGROUND_COLOR );
		participantsLabelPanel.add( participantsLabel,
		                            new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
		                                                    GridBagConstraints.NONE, new Insets( 2, 2, 2, 0 ), 0, 0 ) );
		participantsLabelPanel.add( _numUsersLabel,
		                            new GridBagConstraints( 1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
		                                                    GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		participantsLabelPanel.add( participantsLabel2,
		                            new GridBagConstraints( 2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
		                                                    GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

		// Khung hiển thị các đối tượng ClientSessionInfo để xác định các client tham gia phiên
		// cộng tác của bản đồ.
		_sessionClientsList.setFixedCellHeight( 20 );
		_sessionClientsList.setCellRenderer( new SessionClientsRenderer() );
		listScrollPane = new JScrollPane( _sessionClientsList, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
		                                  JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
		listScrollPane.setBorder( null );
		// The preferred and minimum widths of 85 keep the participant column from collapsing,
		// while the chat pane takes the extra width through its weight of 100.
		listScrollPane.setPreferredSize( new Dimension( 85, 0 ) );
		listScrollPane.setMinimumSize( new Dimension( 85, 0 ) );

		participantsPanel = new JPanel( new GridBagLayout() );
		participantsPanel.setBackground( BACKGROUND_COLOR );
		participantsPanel.setBorder( new LineBorder( Color.WHITE, 1 ) );
		participantsPanel.add( participantsLabelPanel,
		                       new GridBagConstraints( 0, 0, 1, 1, 100.0, 0, GridBagConstraints.WEST,
		                                               GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		participantsPanel.add( listScrollPane,
		                       new GridBagConstraints( 0, 1, 1, 1, 100.0, 100.0, GridBagConstraints.CENTER,
		                                               GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

		topPanel = new JPanel( new GridBagLayout() );
		topPanel.setBackground( BACKGROUND_COLOR );
		topPanel.add( _msgScrollPane,
		              new GridBagConstraints( 0, 0, 1, 1, 100.0, 100.0, GridBagConstraints.CENTER,
		                                      GridBagConstraints.BOTH, new Insets( 0, 0, 0, 11 ), 0, 0 ) );
		topPanel.add( participantsPanel,
		              new GridBagConstraints( 1, 0, 1, 1, 0, 100.0, GridBagConstraints.CENTER,
		                                      GridBagConstraints.VERTICAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

		// Khung nhập tin nhắn chat.
		_writeArea = new JTextArea();
		// The key is handled on release, so the newline typed by Enter is already in the text. The
		// message is sent with that trailing newline, and the display then adds no extra line
		// break.
		_writeArea.addKeyListener( new KeyAdapter()
		{
			@Override
			public void keyReleased ( KeyEvent e )
			{
				if ( e.getKeyCode() == KeyEvent.VK_ENTER )
					sendChatMessage();
			}
		} );
		_writeArea.setMargin( new Insets( 2, 2, 2, 2 ) );
		_writeArea.setLineWrap( true );
		_writeArea.setWrapStyleWord( true );
		_writeArea.requestFocus();
		// A fixed preferred height of 60 keeps the input box from growing as text is typed; longer
		// input scrolls instead.
		_writeArea.setPreferredSize( new Dimension( 0, 60 ) );
		writeScrollPane = new JScrollPane( _writeArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
		                                   JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
		writeScrollPane.setBorder( null );

		// Nút gửi tin nhắn.
		sendButton = new JButton( _i18n.getString( "sendButton" ) );
		sendButton.setSize( 69, 25 );
		sendButton.setBackground( BACKGROUND_COLOR );
		sendButton.addActionListener( new ActionListener()
		{
			@Override
			public void actionPerformed ( ActionEvent e )
			{
				sendChatMessage();
			}
		} );

		bottomPanel = new JPanel( new GridBagLayout() );
		bottomPanel.setPreferredSize( new Dimension( 0, 60 ) );
		bottomPanel.setMinimumSize( new Dimension( 0, 60 ) );
		bottomPanel.setBackground( BACKGROUND_COLOR );

		// The input spans two grid rows while the button uses only the first, so the button stays
		// at the top right of the box.
		bottomPanel.add( writeScrollPane,
		                 new GridBagConstraints( 0, 0, 1, 2, 100.0, 0, GridBagConstraints.CENTER,
		                                         GridBagConstraints.BOTH, new Insets( 0, 0, 0, 11 ), 0, 0 ) );
		bottomPanel.add( sendButton,
		                 new GridBagConstraints( 1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
		                                         GridBagConstraints.NONE, new Insets( 0, 0, 3, 0 ), 0, 0 ) );

		mainPane = new JPanel( new GridBagLayout() );
		mainPane.setBackground( BACKGROUND_COLOR );
		// The top part takes all extra height. The bottom row has zero vertical weight and stays
		// at its 60 pixel height.
		mainPane.add( topPanel,
		              new GridBagConstraints( 0, 0, 1, 1, 100.0, 100.0, GridBagConstraints.CENTER,
		                                      GridBagConstraints.BOTH, new Insets( 0, 0, 11, 0 ), 0, 0 ) );
		mainPane.add( bottomPanel,
		              new GridBagConstraints( 0, 1, 1, 1, 100.0, 0, GridBagConstraints.CENTER,
		                                      GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

		setLayout( new GridBagLayout() );
		setBackground( BACKGROUND_COLOR );

		// Focus is requested again once the layout is in place, so typing can start in the input
		// box.
		_writeArea.setCaretPosition( 0 );
		_writeArea.requestFocus();
		this.add( mainPane,
		          new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
		                                  GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
	}


	/**
	 * Phương thức này tạo ra một JList, được sử dụng để hiển thị tên của các client
	 * trong phiên cộng tác hiện tại của bản đồ.
	 */
	private void initSessionClientsList()
	{
		DefaultListModel model;
		Enumeration clients;

		// Filled once from the session table when the panel is created. Later changes reach the
		// list only through addContact and removeContact.
		model = new DefaultListModel();

		// Thêm tất cả client trong phiên lúc bắt đầu vào model của JList.
		clients = _sessionClients.elements();
		while ( clients.hasMoreElements() )
		{
			model.addElement( clients.nextElement() );
		}

		_sessionClientsList = new JList( model );
	}


	/**
	 * Phương thức này gửi một tin nhắn tới các client khác.
	 */
	private void sendChatMessage()
	{
		// Empty input sends nothing. This also keeps the display step from reading a last
		// character that is not there.
		if ( !_writeArea.getText().equals( "" ) )
		{
			String msgBody;
			ChatMessage chatMsg;
			msgBody = _writeArea.getText();

			// Gửi tin nhắn tới các client khác.
			chatMsg = new ChatMessage( _collaborationClient.getCmapResId(),
			    _collaborationClient.getCollaborationMod().getClientId(), msgBody );
			// The sender's own message is sent to the server first and is then shown locally under
			// its own client ID, so this client must be in the session table.
			_collaborationClient.sendMessageToServer( chatMsg );

			// Xóa trường _writeArea.
			_writeArea.setText( "" );
			_writeArea.setCaretPosition( 0 );

			receiveMessage( _collaborationClient.getCollaborationMod().getClientId(), msgBody );
		}
	}


	/**
	 * Phương thức này trả về số người dùng hiện đang trong phiên cộng tác.
	 */
	private synchronized int getChatUsersCount()
	{
		return ((DefaultListModel) _sessionClientsList.getModel()).size();
	}


	/**
	 * Shows each row by client name instead of the default text of the stored object.
	 */
	private class SessionClientsRenderer extends DefaultListCellRenderer
	{
		@Override
		public Component getListCellRendererComponent ( JList list, Object value, int index,
		        boolean isSelected, boolean cellHasFocus )
		{
			// The base call sets the selection and focus colours, and the text is then replaced.
			// Every list value must be a ClientSessionInfo.
			super.getListCellRendererComponent( list, value, index, isSelected, cellHasFocus );
			ClientSessionInfo clientInfo = (ClientSessionInfo) value;
			this.setText( clientInfo.getClientName() );
			return this;
		}
	}
}
