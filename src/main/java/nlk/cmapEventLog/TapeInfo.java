package nlk.cmapEventLog;

import nlk.util.CMapComponent;

/**
 * Information about a tape
 * The name of the tape can be any string and the CMapComponent specifies the cmap tape.
 * The empty string "" as a name of the tape has a special meaning: it is an "open"
 * tape that is associated with a cmapcomponent regardless (reader/writer names ignored)
 */
public class TapeInfo
{
    /**
     * Empty string for "open" tape
     */
	public final static String GENERIC_TAPE = "";
            
    /**
     * Name of the canonical tape.
     */
	public final static String CANONICAL_TAPE = "canonical";
	
    /**
	 * Create a TapeInfo.
	 * 
	 * @param name
	 *            Name of the tape that identifies the real object this tape represents.
	 * @param cmc
	 *            CMapComponent that this tape applies to.
	 */
    public TapeInfo(String name, CMapComponent cmc)
    {
        // The name is interned so equals can compare names with == and the generic name matches
        // the "" constant by identity. A null name throws here.
        _name = name.intern();
		_cmc = cmc;
	}
    
    /**
	 * Get the name of this tapeInfo.
	 * 
	 * @return Tape name.
	 */
	public String getName()
    {
		return _name;
	}

    /**
	 * Get the CMapComponent of this TapeInfo.
	 * 
	 * @return CMapComponent
	 */
    public CMapComponent getCMapComponent()
    {
		return _cmc;
	}
    
    /*
	 * Get a hash code for this TapeInfo object.
	 */
	public int hashCode()
    {
		// Equal infos share name and component object, so they always hash alike, as Hashtable
		// keys require.
		return _name.hashCode() | _cmc.hashCode();
	}

	/*
	 * Compare this TapeInfo with another one and return if they are equal.
	 */
	public boolean equals(Object object)
    {
		if (object != this)
        {
			// Can be casted.
			if (object instanceof TapeInfo)
            {
				TapeInfo info = (TapeInfo) object;
				// The component is compared by reference, so two distinct CMapComponent objects
				// give different keys.
				return info._cmc == _cmc && info._name == _name;
			}
			else
            {
				return false;
			}
		} 
        else
        {
			return true;
		}
	}
    
    private String _name;
	private CMapComponent _cmc;
}
