/*
 * Modal dialog that lets the user fill in a search filter, query a directory server through a
 * FolderFetcher and pick one principal from the results. The constructor asks the fetcher which
 * filter fields the server supports and builds one input row per field. The Search button toggles
 * between starting a GetPrincipalsThread and stopping it. The worker posts each result to the list
 * model on the event thread, while an animated SearchingLabel sits at index 0 until the worker
 * removes it or replaces it with a message. A shared lock and an identity check against
 * _getPrincipalsThread make a stopped or superseded search drop its remaining results; after
 * showDlg returns, getSelection reads the chosen entry.
 */
package nlk.acl.gui;

import core.base.CoreDialog;
import core.util.CoreOptionPane;
import core.util.I18N;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import nlk.acl.directory.SearchFilter;
import nlk.acl.directory.SearchFilterInfo;
import nlk.acl.directory.TooManyResultsXcp;
import nlk.acl.directory.ldap.LDAPPrincipal;
import nlk.acl.directory.ldap.LDAPSearchFilterInfo;
import nlk.base.ObjectId;
import nlk.exception.resio.ResioXcp;
import nlk.exception.resio.ResioXcpHelper;
import nlk.util.FolderFetcher;

import us.quadenia.security.acl.Group;

/**
 * Used to search for users from the user directory servers.
 */
public class PrincipalSearchDialog extends CoreDialog
{
	/**
	 * Return values of showDlg. _selection becomes OK_SELECTED only in the OK button's listener.
	 */
	public static final int CANCEL_SELECTED = 0;
	public static final int OK_SELECTED = 1;
	
	/**
	 * Creates a new PrincipalSearchDialog.
	 * @param serverId The ObjectId of the user directory server on which to search.
	 * @param ff The FolderFetcher to be used in fetching the users.
	 * @param parent The CoreDialog that will serve as the this dialog's parent.
	 */
	public PrincipalSearchDialog(ObjectId serverId,FolderFetcher ff,CoreDialog parent) throws ResioXcp
	{
		super(parent.getParentWnd());
		// Modality makes showDlg block inside setVisible(true) until a button hides the dialog.
		setModal(true);
		setTitle(_i18N.getString("title"));

		_serverId = serverId;
		_ff = ff;
		SearchFilterInfo sfi;
		// A server that reports FUNCTION_NOT_IMPLEMENTED gets the default LDAP field set instead;
		// any other error aborts construction.
		try
		{
			sfi = _ff.getSearchFilterInfo(_serverId);
		}
		catch(ResioXcp xcp)
		{
			if(xcp.getCode() == ResioXcp.FUNCTION_NOT_IMPLEMENTED)
			{
				// Fall back to the default LDAP search filter info.
				sfi = new LDAPSearchFilterInfo();
			}
			else
			{
				throw xcp;
			}
		}
		
		_searchFilterPanel = new SearchFilterPanel(sfi);
		JLabel searchFilterLbl = new JLabel(_i18N.getString("searchFilter"));
		Font f = searchFilterLbl.getFont();
		searchFilterLbl.setFont(new Font(f.getName(),Font.BOLD,f.getSize()));

		_searchBtn = new JButton(_i18N.getString("searchBtn"));
		_searchBtn.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{ doSearch(); }
		});

		// The model is a DefaultListModel, and doSearch and the worker cast it to that type. Its
		// rows can be Principals, the searching placeholder or the no-results string.
		_resultsList = new JList(new ResultsListModel());
		_resultsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		_resultsList.setCellRenderer(new PrincipalCellRenderer());
		_resultsList.addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent evt)
			{
				// OK is enabled only for Principal rows, so the placeholder or the message row
				// cannot be confirmed. With no selection, getSelectedValue gives null and the
				// instanceof test is false.
				_okBtn.setEnabled(_resultsList.getSelectedValue() instanceof Principal);
			}
		});

		JScrollPane resultsPane = new JScrollPane(_resultsList);

		JPanel okCancel = new JPanel(new GridBagLayout());
		_okBtn = new JButton(_i18N.getString("ok"));
		JButton cancelBtn = new JButton(_i18N.getString("cancel"));
		GridBagConstraints gbc = new GridBagConstraints();
		okCancel.add(_okBtn,gbc);
		gbc.gridx = 1;
		gbc.insets = new Insets(0,10,0,0);
		okCancel.add(cancelBtn,gbc);

		_okBtn.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				_selection = OK_SELECTED;
				setVisible(false);
			}
		});
		// Starts disabled because no row is selected until a search returns results.
		_okBtn.setEnabled(false);

		cancelBtn.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				_selection = CANCEL_SELECTED;
				setVisible(false);
			}
		});
	
		// Rows are ordered by gridy in steps of ten: label 0, filter panel 10, search button 20,
		// results 30, buttons 40. Only the filter panel and the results stretch horizontally, and
		// only the results grow vertically.
		getContentPane().setLayout(new GridBagLayout());
		gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.insets = new Insets(13,13,5,5);
		gbc.gridy = 0;
		gbc.gridx = 0;
		getContentPane().add(searchFilterLbl,gbc);
		gbc.gridy = 20;
		gbc.insets = new Insets(5,13,5,5);
		getContentPane().add(_searchBtn,gbc);
		gbc.insets = new Insets(5,23,5,13);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		gbc.gridy = 10;
		getContentPane().add(_searchFilterPanel,gbc);
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weighty = 1;
		gbc.gridy = 30;
		gbc.insets = new Insets(5,13,5,13);
		getContentPane().add(resultsPane,gbc);
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.gridy = 40;	
		gbc.anchor = GridBagConstraints.SOUTHEAST;	
		gbc.insets = new Insets(5,5,13,13);
		getContentPane().add(okCancel,gbc);

		pack();
	}

	/**
   	 * Shows the dialog, modally. Blocks until the dialog is dismissed.
   	 * @return The dialog selection.
   	 * @see #CANCEL_SELECTED
   	 * @see #OK_SELECTED
   	 */
	public int showDlg()
	{
		// Returns once the modal dialog is hidden. The value is the one last written by a button
		// listener, or CANCEL_SELECTED if neither ran.
		setVisible(true);
		return _selection;
	}

	/**
   	 * Gets the selected principal after showDlg() has returned. 
   	 * @return The selected principal.
   	 */
	public Principal getSelection()
	{
		// Returns null when nothing is selected. After OK the cast holds, because OK is enabled
		// only while a Principal row is selected.
		return (Principal)_resultsList.getSelectedValue();
	}

	private int _selection = CANCEL_SELECTED;
	private JList _resultsList;
	private JButton _okBtn;
	private JButton _searchBtn;
	private static I18N _i18N = new I18N("nlk.acl.gui.encodings.PrincipalSearchDialog");
	private FolderFetcher _ff;
	private ObjectId _serverId;
	private SearchFilterPanel _searchFilterPanel;
	/**
	 * The current search worker. A worker that no longer finds itself here stops adding results
	 * and leaves the list alone.
	 */
	private GetPrincipalsThread _getPrincipalsThread;
	/**
	 * Lock shared by the event thread and the workers while they read or change
	 * _getPrincipalsThread, _searchingLabel and the search button's label.
	 */
	private String _getPrincipalsThreadSync = "getPrincipalsSync";
	/**
	 * The placeholder shown at list index 0 during a search. Its animation thread ends once this
	 * field no longer refers to it.
	 */
	private JLabel _searchingLabel;

	private void doSearch()
	{
		DefaultListModel dlm = (DefaultListModel)_resultsList.getModel();
		// The button label tells the state: the stop text means a search is running.
		synchronized(_getPrincipalsThreadSync)
		{
			if(_searchBtn.getText().equals(_i18N.getString("stopSearch")))
			{
				// Stop the search
				_getPrincipalsThread = null;
				_searchingLabel = null;
				// Row 0 is the placeholder because each new search clears the list and adds it
				// first. Results are only appended after it.
				dlm.removeElementAt(0);
				_searchBtn.setText(_i18N.getString("searchBtn"));
			}
			else
			{
				// Start the search
		
				_searchBtn.setText(_i18N.getString("stopSearch"));

				// Clearing first ensures the placeholder lands at index 0, which the animation,
				// the stop branch and the worker's cleanup all rely on.
				dlm.clear();
				_searchingLabel = new SearchingLabel();
				dlm.addElement(_searchingLabel);

				// Replacing the field also makes any earlier worker fail its identity checks.
				_getPrincipalsThread = new GetPrincipalsThread();
				_getPrincipalsThread.start();
			}
		}
	}

	private class ResultsListModel extends DefaultListModel
	{
		public ResultsListModel()
		{
		}
		/**
		 * Changing the label's text does not modify the model. This fires a contents-changed event
		 * for the one row so the list re-renders it.
		 */
		public void itemChanged(int index)
		{
			fireContentsChanged(this,index,index);
		}
	}

	private class SearchingLabel extends JLabel
	{
		public SearchingLabel()
		{
			super(_i18N.getString("searching"));
			// Every 500 ms, while this label is still the current placeholder, it appends 0, 1, 2,
			// then 3 dots to the searching text and then starts again from 0. Each step asks the
			// list to re-render row 0.
			new Thread()
			{
				public void run()
				{
					int dots = 0;
					while(_searchingLabel == SearchingLabel.this)
					{
						String text = _i18N.getString("searching");
						for(int i = 0; i < dots; i++)
						{
							text += ".";
						}
						setText(text);
						System.out.println("set text to " + text);
						dots++;
						// After three dots the counter reaches 4 and resets to 0.
						if(dots > 3) dots = 0;
						try
						{
							// Runs itemChanged(0) on the event thread and waits for it, which
							// relies on the placeholder still being row 0.
							SwingUtilities.invokeAndWait(new Runnable()
							{
								public void run()
								{
									ResultsListModel rlm = (ResultsListModel)_resultsList.getModel();
									rlm.itemChanged(0);
								}
							});
							sleep(500);
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			}.start();
		}
	}

	private class GetPrincipalsThread extends Thread
	{
		public void run()
		{
			final DefaultListModel dlm = (DefaultListModel)_resultsList.getModel();
			boolean addedOne = false;

			try
			{
				SearchFilter sf = _searchFilterPanel.getSearchFilter();

				Enumeration results = _ff.getPrincipals(_serverId,sf,null);
		
				while(results.hasMoreElements())
				{
					final Principal result = (Principal)results.nextElement();
					synchronized(_getPrincipalsThreadSync)
					{
						// Checked under the lock for each result, so once doSearch stops or
						// replaces this search, the worker returns without touching the list.
						if(_getPrincipalsThread != this) return;

						try
						{
							SwingUtilities.invokeLater(new Runnable()
							{
								public void run()
								{
									// Re-checked on the event thread because a stop can happen
									// after this add was queued but before it runs.
									if(_getPrincipalsThread == GetPrincipalsThread.this)
									{ dlm.addElement(result); }
								}
							});
						}
						catch(Exception e)
						{ e.printStackTrace(); }
						// Any result marks the search as non-empty, even one later dropped by the
						// event-thread check. The placeholder is then removed rather than turned
						// into the no-results text.
						addedOne = true;
					}
				}
			}
			catch(ResioXcp xcp)
			{
				// An error also counts as output, so the placeholder is removed instead of being
				// replaced by the no-results message.
				addedOne = true;
				synchronized(_getPrincipalsThreadSync)
				{
					if(_getPrincipalsThread != this) return;
					// A TooManyResultsXcp cause carries partial results. These are still added and
					// the user is warned with their count. An ACCESS_DENIED code shows no message,
					// and any other code shows a search-failed message.
					if(xcp.getCode() == ResioXcp.DIRECTORY_ERROR && xcp.getCause() instanceof TooManyResultsXcp)
					{
						TooManyResultsXcp tooManyXcp = (TooManyResultsXcp)xcp.getCause();
						Iterator principals = tooManyXcp._partialResults.iterator();
						while(principals.hasNext())
						{

							final Principal prin = (Principal)principals.next();
							try
							{
								SwingUtilities.invokeLater(new Runnable()
								{
									public void run()
									{
										if(_getPrincipalsThread == GetPrincipalsThread.this)
										{ dlm.addElement(prin); }
									}
								});
							}
							catch(Exception e)
							{ e.printStackTrace(); }
						}
						CoreOptionPane.showMessage(PrincipalSearchDialog.this,_i18N.getString("tooManyResultsTitle"),_i18N.getString("tooManyResultsText",new String[] { String.valueOf(tooManyXcp._partialResults.size()) }),JOptionPane.WARNING_MESSAGE);
					}
					else if(xcp.getCode() != ResioXcp.ACCESS_DENIED)
					{
						CoreOptionPane.showMessage(PrincipalSearchDialog.this,_i18N.getString("searchFailedTitle"),_i18N.getString("searchFailedText",new String[] { ResioXcpHelper.getErrorMsg(xcp) }),JOptionPane.ERROR_MESSAGE);
					}
				}
			}

			// Final cleanup, skipped if this search was stopped or replaced. It sets the button
			// back to search mode, and clearing _searchingLabel ends the animation.
			synchronized(_getPrincipalsThreadSync)
			{
				if(_getPrincipalsThread != this) return;
				try
				{
					if(!addedOne)
					{
						// With no results, placeholder row 0 becomes the no-results string.
						// invokeAndWait finishes that change before the button label is reset
						// below.
						SwingUtilities.invokeAndWait(new Runnable()
						{
							public void run()
							{ dlm.setElementAt(_i18N.getString("noResultsFound"),0); }
						});
					}
					else
					{
						// Event-thread tasks run in the order they are queued. Every earlier
						// invokeLater addition is therefore already after the placeholder when
						// this removes row 0.
						SwingUtilities.invokeAndWait(new Runnable()
						{
							public void run()
							{ dlm.removeElementAt(0); }
						});
					}
				}
				catch(Exception e)
				{ e.printStackTrace(); }
				_searchBtn.setText(_i18N.getString("searchBtn"));
				_searchingLabel = null;
			}
		}
	}

	/**
   	 * Formats the string to be displayed to the user. For LDAPPrincipal objects this is the
   	 * full name followed by the display user id in parentheses. If it can't find anything else
   	 * to display it uses the name.
   	 */
	public static String getDisplayName(Principal principal)
	{
		// Non-LDAP principals use getName() directly. For an LDAP principal with full name N and
		// display id D the result is "N (D)"; with no full name it is "D"; with neither,
		// getName().
		String name = principal.getName();
		if(principal instanceof LDAPPrincipal)
		{
			LDAPPrincipal ldapPrin = (LDAPPrincipal)principal;
			name = ldapPrin.getFullName();
			if(name == null)
			{ name = ""; }
			if(ldapPrin.getDisplayUserId().length() > 0)
			{
				if(name.length() > 0)
				{ name += " (" + ldapPrin.getDisplayUserId() + ")"; }
				else
				{ name = ldapPrin.getDisplayUserId(); }
			}
			if(name.length() == 0)
			{ name = ldapPrin.getName(); }
		}
		return name;
	}

	public static class PrincipalCellRenderer extends DefaultListCellRenderer
	{
		/**
		 * The superclass call clears the icon for values that are not Icons, so only Principal
		 * rows, which set one afterwards, show a group or individual icon. The placeholder is
		 * drawn from its current text rather than as a component.
		 */
		public Component getListCellRendererComponent(JList list,Object value,int index,boolean isSelected,boolean cellHasFocus)
		{
			if(value instanceof Principal)
			{
				Principal principal = (Principal)value;
				super.getListCellRendererComponent(list,getDisplayName(principal),index,isSelected,cellHasFocus);

				if(principal instanceof Group)
				{ setIcon(_principalLabel._groupIcon); }
				else
				{ setIcon(_principalLabel._individualIcon); }
			}
			else if(value instanceof SearchingLabel)
			{
				super.getListCellRendererComponent(list,((SearchingLabel)value).getText(),index,isSelected,cellHasFocus);
			}
			else
			{
				super.getListCellRendererComponent(list,value,index,isSelected,cellHasFocus);
			}
			return this;
		}
		/**
		 * Kept only as the source of the group and individual icons.
		 */
		private static ACLEntryDialog.PrincipalLabel _principalLabel = new ACLEntryDialog.PrincipalLabel();
	}

	public static class SearchFilterPanel extends JPanel
	{
		/**
		 * Builds a two-column grid with right-aligned key labels in column 0 and fields in column
		 * 1, in the key set's iteration order. When the bundle has a key+"Info" text, a smaller
		 * hint goes under the field and both row counters skip ahead. The next label then lines up
		 * with its field. The first row has no top gap, later rows get 10 pixels, and hints get 2.
		 */
		public SearchFilterPanel(SearchFilterInfo sfi)
		{
			super(new GridBagLayout());

			GridBagConstraints left = new GridBagConstraints();
			left.anchor = GridBagConstraints.EAST;
			left.gridy = 0;
			left.insets = new Insets(0,0,0,5);

			GridBagConstraints right = new GridBagConstraints();
			right.anchor = GridBagConstraints.WEST;
			right.gridy = 0;
			right.gridx = 1;
			right.fill = GridBagConstraints.HORIZONTAL;
			right.weightx = 1;
			right.insets = new Insets(0,5,0,0);

			Iterator keys = sfi.keySet().iterator();
			while(keys.hasNext())
			{
				String key = (String)keys.next();
				JLabel label = new JLabel(_i18N.getString(key));
				add(label,left);
				left.gridy++;
				left.insets = new Insets(10,0,0,5);
				SearchFilterField field = new SearchFilterField(key,sfi.get(key));
				_searchFields.add(field);
				add(field,right);
				right.gridy++;
				String infoKey = key + "Info";
				if(_i18N.containsKey(infoKey))
				{
					JLabel infoLbl = new JLabel(_i18N.getString(infoKey));
					Font f = infoLbl.getFont();
					infoLbl.setFont(new Font(f.getName(),f.getStyle(),f.getSize()-2));
					right.insets = new Insets(2,5,0,0);
					add(infoLbl,right);
					right.gridy++;
					left.gridy++;
				}
				right.insets = new Insets(10,5,0,0);
			}
		}

		/**
		 * Only fields with a value enter the filter. Blank text boxes and combos with no selection
		 * are left out, so an empty form yields an empty SearchFilter.
		 */
		public SearchFilter getSearchFilter()
		{
			SearchFilter sf = new SearchFilter();
			Iterator it = _searchFields.iterator();
			while(it.hasNext())
			{
				SearchFilterField field = (SearchFilterField)it.next();
				String value = field.getSelectedValue();
				if(value != null)
				{
					sf.put(field.getKey(),value);
				}
			}
			return sf;
		}

		private Vector _searchFields = new Vector();
	}

	public static class SearchFilterField extends JPanel
	{
		public SearchFilterField(String key,Object value)
		{
			super(new GridBagLayout());

			_key = key;

			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.WEST;
			// The value from SearchFilterInfo picks the input. The string "string" gives a free
			// text box, and a Vector gives a combo of translated choices.
			if(value.equals("string"))
			{
				_textField = new JTextField();
				gbc.fill = GridBagConstraints.HORIZONTAL;
				gbc.weightx = 1;
				add(_textField,gbc);
			}
			else if(value instanceof Vector)
			{
				_comboBox = new JComboBox();
				Iterator it = ((Vector)value).iterator();
				while(it.hasNext())
				{
					String val = (String)it.next();
					_comboBox.addItem(_i18N.getString(val));
					_actualValues.add(val);
				}
				add(_comboBox,gbc);
				// The empty label takes the spare width, so the combo keeps its preferred size at
				// the left.
				JLabel emptyLabel = new JLabel();
				gbc.gridx = 1;
				gbc.fill = GridBagConstraints.HORIZONTAL;
				gbc.weightx = 1;
				add(emptyLabel,gbc);
			}
		}

		public String getKey()
		{
			return _key;
		}

		/**
		 * Returns the trimmed text, or the untranslated value behind the selected combo entry; for
		 * example, index 2 returns _actualValues element 2. Returns null for blank text or when
		 * the combo has no selection.
		 */
		public String getSelectedValue()
		{
			if(_textField != null)
			{
				String text = _textField.getText().trim();
				if(text.length() > 0)
				{
					return text;
				}
			}
			else
			{
				int index = _comboBox.getSelectedIndex();
				if(index >= 0)
				{
					return (String)_actualValues.elementAt(index);
				}
			}
			return null;
		}

		private String _key;
		private JTextField _textField;
		private JComboBox _comboBox;
		/**
		 * Parallel to the combo items: index i holds the untranslated value whose translation is
		 * item i.
		 */
		private Vector _actualValues = new Vector();
	}
}
