package nlk.soup.editor.gui;

import java.util.Comparator;

/**
 * One table row: a userid and two membership flags that the constructor and both setters always
 * keep opposite.
 */
public class UsersTableRowData
{
	/**
	 * @param userid user id.
	 * @param isPermanentMember true if row data corresponds to a permanent 
	 * member, false otherwise,
	 * @param addedByEditor true if the user is not already a permanent member
	 * or a visiting contributor, false otherwise.
	 */
	public UsersTableRowData(String userid, boolean isPermanentMember,
							 boolean addedByEditor) 
	{
		// The exception message is the null userid itself, so it carries no text.
		if (userid == null)
			throw new NullPointerException(userid);
		_userid = userid;
		// Every row is exactly one of permanent member or visiting contributor.
		if (isPermanentMember)
		{
			_isPermanentMember = true;
			_isVisitingContributor = false;
		}
		else
		{
			_isPermanentMember = false;
			_isVisitingContributor = true;
		}
		_addedByEditor = addedByEditor;

	}


	// Mutators


	/**
	 * Set the userid.
	 * @param userid new userid.
	 */
	public void setUserid(String userid) { _userid = userid; }


	/**
	 * Set the isPermanentMember flag.  The isVisitingContributor flag will 
	 * automatically be set to not this flag.  The value of this flag will 
	 * determine which column the user id appears in.
	 * @param isPermanentMember true if user is a permanent member, false if 
	 * user is a visiting contributor.
	 */
	public void setIsPermanentMember(Boolean isPermanentMember)
	{ 
		// A null argument throws NullPointerException before either flag changes.
		_isPermanentMember = isPermanentMember.booleanValue(); 
		_isVisitingContributor = !_isPermanentMember;
	}


	/**
	 * Set the isVisitingContributor flag.  The isPermanentMember flag will
	 * automatically be set to not this flag.  The value of this flag will
	 * determine which column the user id appears in.
	 * @param isVisitingContributor true if user is a visiting contributor, 
	 * false if user is a permanent member.
	 */
	public void setIsVisitingContributor(Boolean isVisitingContributor)
	{
		// Mirror of setIsPermanentMember; calling either one leaves the two flags opposite.
		_isPermanentMember = !isVisitingContributor.booleanValue();
		_isVisitingContributor = isVisitingContributor.booleanValue();
	}


	/**
	 * @param addedByEditor new value to assign to the _addedByEditor field. 
	 */
	public void setAddedByEditor(boolean addedByEditor)
	{
		_addedByEditor = addedByEditor;
	}


	// Accessors

	public String getUserid() { return _userid; }
	/**
	 * Returns a Boolean so the table model can hand it straight to a check-box renderer.
	 */
	public Boolean isPermanentMember() 
	{ 
		return Boolean.valueOf(_isPermanentMember); 
	}

	public Boolean isVisitingContributor() 
	{
		return Boolean.valueOf(_isVisitingContributor); 
	}
	public boolean addedByEditor() { return _addedByEditor; }


	/**
	 * Comparator object used to compare rows based on a particular column.
	 */
	public static class UsersTableRowDataComparator implements Comparator
	{
		/**
		 * Constructor.
		 * @param column 0 for userid, 1 for isPermanentMember, 2 for 
		 * isVisitingContributor.
		 */
		public UsersTableRowDataComparator(int column)
		{
			_column = column;
		}

			
		/**
		 * Compare the two UsersTableRowData objects.
		 * @param obj1 first UsersTableRowData object to be compared.
		 * @param obj2 second UsersTableRowData object to be compared.
		 */
		public int compare(Object obj1, Object obj2)
		{
			UsersTableRowData row1 = (UsersTableRowData)obj1;
			UsersTableRowData row2 = (UsersTableRowData)obj2;

			switch (_column)
			{
				case 0: 
				{
					// Case-insensitive, the same rule addReplaceUser uses to spot duplicates.
					return row1.getUserid().compareToIgnoreCase(
						row2.getUserid());
				} // end case 0
				
				case 1:
				{
					// Boxed Booleans are compared with equals, not ==; a non-member sorts before a
					// member, e.g. false, false, true.
					if (row1.isPermanentMember().equals(
						row2.isPermanentMember()))
					{
						return 0;
					}
					else if (row1.isPermanentMember())
						return 1;
					else
						return -1;
				} // end case 1

				case 2:
				{
					if (row1.isVisitingContributor().equals(
						row2.isVisitingContributor()))
					{
						return 0;
					}
					else if (row1.isVisitingContributor())
						return 1;
					else
						return -1;
				} // end case 2

			} // end switch

			// Reached only for a column other than 0, 1 or 2.
			return 0;

		} // end compare()
		

		/**
		 * Column on which to sort row.
		 */
		private int _column;


	} // end UsersTableRowDataComparator class


	private String _userid;
	private boolean _isPermanentMember;
	private boolean _isVisitingContributor;


	/**
	 * true if this userid was added by the editor, false if it was added at
	 * the soup editor panel.
	 */
	private boolean _addedByEditor;

}
