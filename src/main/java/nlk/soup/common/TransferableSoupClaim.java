package nlk.soup.common;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

/**
 * The class represents a SoupClaims that can be moved from one location to another.
 */
public class TransferableSoupClaim implements Transferable {

	/**
	 * The flavors are told apart by these human-presentable names, which isDataFlavorSupported()
	 * compares against.
	 */
	public static String TRANSFERABLE_NAME          = "transferable_name";
	public static String SOUP_CLAIM_NAME            = "soup_claim";	

	/**
	 * Both flavors are shared, class-wide objects, and every instance offers the same pair.
	 */
	public static DataFlavor _transferableSoupClaimFlavor	= new DataFlavor(TransferableSoupClaim.class,TRANSFERABLE_NAME);
	public static DataFlavor _soupClaimFlavor				= new DataFlavor(SoupClaim.class, SOUP_CLAIM_NAME);

	private DataFlavor[] _dataFlavors;
	private SoupClaim _sc;	

	/**
	 * Creates a new TransferableSoupClaim object.
	 * 
 	 * @param sc The claim to construct a <code>TransferableSoupClaim</code> for.
	 */
	public TransferableSoupClaim(SoupClaim sc)
	{
		super();
		if (sc == null)
			throw new NullPointerException("sc");
			
		_sc = sc;
		// Order lists the transferable flavor first, then the plain claim flavor.
		_dataFlavors = new DataFlavor[] {_transferableSoupClaimFlavor, _soupClaimFlavor};
	}

	/**
	 * Returns the associated <code>SoupClaim</code> with this transferable.
	 * 
	 * @return The associated <code>SoupClaim.</code>
	 */	
	public SoupClaim getSoupClaim()
	{
		return _sc;	
	}

	/**
	 * Returns the transfer data of the specified flavor for the (drag and drop) transfer.
	 * 
	 * @param df The specified flavor to return the transfer data for.
	 * @return The transfer data for the <code>SoupClaim</code>.
	 */	
	public Object getTransferData(DataFlavor df)
	{
		// The same claim is returned whatever flavor is asked for, and no
		// UnsupportedFlavorException is thrown.
		return _sc;
	}

	/**
	 * Returns whether or not this transferable supports the specified data flavor.
	 * 
	 * @param df The specified data flavor to check for.
	 * @return <code>True</code>, if the flavor is supported. <code>False</code>, otherwise.
	 */
	public boolean isDataFlavorSupported(DataFlavor df)
	{
		// The match is made on the presentable name alone, so any flavor carrying either name is
		// accepted whatever its class.
		if (df.getHumanPresentableName().equals(this.TRANSFERABLE_NAME) || df.getHumanPresentableName().equals(this.SOUP_CLAIM_NAME))
		{
			return true;
		}
		
		return false;
	}

	/**
	 * Returns the transferable data flavors supported by this transferable.
	 * 
	 * @return An array containing the supported data flavors.
	 */
	public DataFlavor[] getTransferDataFlavors()
	{
		return _dataFlavors;
	}
}

// EOF TransferableSoupClaim.java
