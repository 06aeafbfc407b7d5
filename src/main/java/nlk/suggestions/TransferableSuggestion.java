package nlk.suggestions;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

//=============================================================================
/**
 * | A Transferable that carries a Suggestion, e.g. for drag and drop.
 */
//=============================================================================

public class TransferableSuggestion implements Transferable
{
        //============================================================
        // CONSTANTS
        //============================================================

	/**
	 * A string that identifies this class if it is ever used to enclose
	 * the transferable Suggestion.
	 */
	static public String _TRANSFERABLE_NAME = "TransferableSuggestion";
	/**
	 * A string that identifies the Suggestion within the enclosing
	 * Transferable.
	 */
	static public String _SUGGESTION_NAME = "Suggestion";
	/**
	 * The dataflavor used for representing the entirity of this
	 * class.
	 */
	static public DataFlavor _transferableSuggestionFlavor = 
	    new DataFlavor(TransferableSuggestion.class, _TRANSFERABLE_NAME);
	/**
	 * The dataflavor used for representing just the Suggestion 
	 * pointer within the transferable.
	 */
	static public DataFlavor _suggestionFlavor = new DataFlavor(Suggestion.class, 
	                _SUGGESTION_NAME);

	//============================================================
	// DATAMEMBERS
	//============================================================
	/**
	 * An array that holds both the master transferable flavor and the
	 * suggestion flavor.
	 */
	private DataFlavor[] _dataFlavors;
	/**
	 * The suggestion pointer that is being carried around by the 
	 * transferable.
	 */
	private Suggestion _suggestion;

	//=============================================================================
	// [PUBLIC METHODS]
	//=============================================================================
	/** 
	 * Instantiates a new TransferableSuggestion object.
	 */
	public TransferableSuggestion(Suggestion suggestion)
	{
		//throw new null pointer exception if suggestion is null
		if(suggestion == null)
		{
			throw new NullPointerException("suggestion");
		}
		_suggestion = suggestion;
		// Both flavors are built with DataFlavor(Class, String), which gives the serialized-object
		// MIME type with that class. The same two static instances are shared by every
		// TransferableSuggestion.
		_dataFlavors = new DataFlavor[]{_transferableSuggestionFlavor, 
		                                _suggestionFlavor};
	}

	/**
	 * Modifies: Nothing.
	 * Effects:  Returns the suggestion contained in this transferable.
	 */
	public Suggestion getSuggestion()
	{
		return _suggestion;
	}

	//=============================================================================
	// [OVERRIDDEN METHODS]
	//=============================================================================
	/**
	  * Returns the Suggestion referenced by this Transferable instance,
	  * whatever flavor is requested.
	  *
	  * @param df the flavor of this query
	  * @return A Suggestion object
	  */
	public Object getTransferData(DataFlavor df)
	{
		//return the suggestion regardless of the flavor
		return _suggestion;
	}
	/**
	  * Returns true if the human presentable name of the specified flavor
	  * is the transferable name or the suggestion name, otherwise false.
	  *
	  * @param df the flavor of this query.
	  * @return true, if df is a legal DataFlavor of this
	  * Transferable instance.
	  */
	public boolean isDataFlavorSupported(DataFlavor df)
	{
		// Only the human-presentable name is compared, not the MIME type or representation class,
		// so any flavor named "Suggestion" or "TransferableSuggestion" is accepted. A null flavor
		// throws NullPointerException.
		return df.getHumanPresentableName().equals(_TRANSFERABLE_NAME) || 
		       df.getHumanPresentableName().equals(_SUGGESTION_NAME); 
	}
	/**
	  * Returns the array of DataFlavor objects representing the
	  * possible data flavors which can be obtained from this
	  * instance.
	  *
	  * @return an array of flavors in which this Transferable
	  * instance can provide data.
	  * @see java.awt.datatransfer.DataFlavor
	  */
	public DataFlavor[] getTransferDataFlavors()
	{
		// The internal array itself is returned, so a caller writing into it changes what later
		// calls report.
		return _dataFlavors;
	}
}
