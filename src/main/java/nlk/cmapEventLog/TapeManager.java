package nlk.cmapEventLog;

import java.util.Hashtable;

import nlk.event.cmap.CMapChangedEvt;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;
import nlk.util.CMapComponent;

/**
 * TapeManager manages the creation and destruction of Tape objects.
 * 
 */
public class TapeManager
{
    private static TapeManager _instance;

    private TapeManager()
    {
        // Empty. Singleton these can only created by the getInstance method.
	}

    /**
     * Get an instance of the Tape Manager.
     * @return The TapeManager instance. Only one instance can be get at a time.
     */
	public static synchronized TapeManager getInstance()
    {
		// Lazy creation under the class lock, so concurrent first calls get the same instance.
		if (_instance == null)
        {
			_instance = new TapeManager();
		}
		return _instance;
	}
    
    /**
	 * Get a generic TapeInfo object for a specific one.
	 * Replaces the tape name with the generic name.
	 * 
	 * @param info
	 *            TapeInfo object to generate the generic tapeInfo from.
	 * @return generic tapeInfo object.
	 */
    private TapeInfo getGenericTapeInfo(TapeInfo info)
    {
        // The identity check holds because TapeInfo interns names and the "" constant is interned.
        // An info that is already generic is returned as is.
        if (info.getName() != TapeInfo.GENERIC_TAPE)
        {
			info = new TapeInfo(TapeInfo.GENERIC_TAPE, info.getCMapComponent());
		}
		return info;
	}

    /**
	 * Get a Tape object for a TapeInfo and create it if specified.
	 * If 'generic' specified, then:
     *  if 'info' is generic, then generic tape object is returned.
	 *  if a generic tape object already exists, then it is returned.
	 *  else a new generic tape object is created and return if 'create' is 'true' else null.
     *  if 'generic' not set, then:
     *  if 'info' is not generic then a concrete tape object is returned.
	 *  if a concrete tape object already exists, then it is returned.
	 *  else a new concrete tape object is created and returned if 'create' is 'true' else null.
	 * 
	 * @param info
	 *            Tape info to create or get a tape from.
	 * @param generic
	 *            True if the specific or generic info is taken. If true, then it
	 *            might be that the tape object returned might have a TapeInfo
	 *            that is different from the one used to obtain it, if a generic Tape is requested.
	 * @param create
	 *            If true, then a new Tape object is created if no Tape object
	 *            for the given 'info' or the generic 'info' object exists.
	 * @return Tape object for the given 'info' object.
	 */
    public Tape getTape(TapeInfo info, boolean generic, boolean create)
    {
        synchronized (_tapes)
        {
			// The exact info is tried first, so with generic true an existing specific tape is
			// returned rather than the generic one.
			Tape tape = (Tape) _tapes.get(info);
            if (tape == null)
            {
                // Fallback for readers that arrive before any writer created the specific tape:
                // they share the component's generic tape until addWriter moves them by real tape
                // name.
                if (generic)
                {
                    // Get the generic info.
                    TapeInfo genericTapeInfo = getGenericTapeInfo(info);
                    tape = (Tape) _tapes.get(genericTapeInfo);

                    // If not existing, create it.
                    if (tape == null && create)
                    {
                        tape = new Tape(genericTapeInfo);
                        // The tape is stored under the generic key, so later generic lookups for
                        // this component find this same Tape.
                        _tapes.put(genericTapeInfo, tape);
                    }
                }
                else if (create)
                {
                    // Create tape.
                    tape = new Tape(info);
                    // The tape is stored under the exact info, so later calls with an equal info
                    // find the same Tape.
                    _tapes.put(info, tape);
                }
            }
			return tape;
		}
	}
    
    /**
	 * Get the generic tape for the specific TapeInfo.
	 * 
	 * @param info
	 *            Tape info to get the generic tape from.
	 * @param create
	 *            If true, then create the generic tape if it does not exist.
	 * @return Generic tape.
	 */
    public Tape getGenericTape(TapeInfo info, boolean create)
    {
        // This delegates to getTape with generic true, so it finds or creates the generic tape for
        // the component.
        return getTape(getGenericTapeInfo(info), create);
    }

    /*
	 * Get the generic tape for this CMap component.
	 * 
	 * @param cmc
	 *            CMapComponent to get the generic tape.
	 * @param create
	 *            If true, then create the generic tape if it does not exist.
	 */
    public Tape getGenericTape(CMapComponent cmc, boolean create)
    {
		// The generic name "" equals TapeInfo.GENERIC_TAPE, so the exact lookup in getTape already
		// hits the generic tape.
		return getTape(new TapeInfo(TapeInfo.GENERIC_TAPE, cmc), true, create);
	}

    /*
	 * Get a specific concrete tape object for a TapeInfo and create it if
	 * specified.
	 * 
	 * @param info
	 *            Tape info to create or get a tape from.
	 * @param create
	 *            If true, then a new Tape object is created if no Tape object
	 *            for the given 'info' object exists.
	 * @return Tape object for the given 'info' object.
	 */
    public Tape getSpecificTape(TapeInfo info, boolean create)
    {
		return getTape(info, false, create);
	}
    
    /*
	 * Get a Tape object for a TapeInfo and create it if specified.
	 * If a generic Tape is requested, then it might be possible that the
	 * tape object returned
	 * might have a TapeInfo different from the one used to obtain it.
	 * 
	 * @param info
	 *            Tape info to create or get a tape from.
	 * @param create
	 *            If true, then a new Tape object is created if no Tape object
	 *            for the given 'info' object exists.
	 * @return Tape object for the given 'info' object.
	 */
    public Tape getTape(TapeInfo info, boolean create)
    {
		return getTape(info, true, create);
	}
    
    /*
	 * Get a tape to read from, creating it if it does not exist.
	 * If a generic Tape is requested, then it might be possible that the
	 * tape object returned has a TapeInfo different from the given one.
	 * 
	 * @param info
	 *            Tape info to create or get a tape from.
	 * @return Tape object for the given 'info' object.
	 */
    public Tape getTapeForReading(TapeInfo info)
    {
		// With generic true, an existing specific tape is returned, otherwise the generic one is
		// found or created.
		return getTape(info, true, true);
	}
    
    /*
	 * Get a tape to write to, creating it if it does not exist.
	 * 
	 * @param info
	 *            Tape info to create or get a tape from.
	 * @return Tape object for the given 'info' object.
	 */
    public Tape getTapeForWriting(TapeInfo info)
    {
		// With generic false, the result is always the specific tape for info, created if absent.
		return getTape(info, false, true);
	}

    // Handle a CMapChangedEvt.
    void handleEvent(CMapChangedEvt evt)
        throws IncompatibleVersionXcp, EssentialFieldMissingXcp,
            VersionMismatchXcp
    {
        // Ignore events originating from this module.
        if (evt.getOriginatingModule() == null || evt.getOriginatingModule() != getModule())
        {
            // Get tape identifier.
            Object tapeIdentifierObj = null;
            // Events originated by this module are skipped above; a null origin short-circuits
            // before getModule is called. The originating event's key takes precedence over this
            // event's own key.
            if (evt.getOriginatingEvt() != null)
            {
                tapeIdentifierObj = evt.getOriginatingEvt().getObjectKey();
            }
            else
            {
                tapeIdentifierObj = evt.getObjectKey();
            }
            
            // A null or non-String key falls back to the generic name, so such an event reaches
            // the component's generic tape only if it exists.
            String tapeName = TapeInfo.GENERIC_TAPE;
            if (tapeIdentifierObj != null && tapeIdentifierObj instanceof String)
            {
                tapeName = (String) tapeIdentifierObj;
            }
            
            // Get the existing specific tape for that info without creating it.
            TapeInfo info = new TapeInfo(tapeName, evt._cmapComp);
            // With create false, events never create tapes; if no tape exists for the name, the
            // event is dropped.
            Tape tape = getSpecificTape(info, false);
            if (tape != null)
            {
                tape.handleEvent(evt);
            }
        }
    }
    
    // Get the instance of the module
    private CMapEventLogMod getModule()
    {
        CMapEventLogMod module = CMapEventLogMod.getModuleInstance();
        if (module == null)
        {
            throw new RuntimeException("Module hasn't been initialized");
        }
        return module;
    }
    
    /**
     * Keyed by TapeInfo; all access goes through synchronized (_tapes) in getTape.
     */
    private Hashtable _tapes = new Hashtable();
}
