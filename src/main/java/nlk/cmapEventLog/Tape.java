package nlk.cmapEventLog;

import core.base.Core;
import core.exception.EvtHandlersFailedXcp;
import core.exception.InvalidParameterXcp;

import java.util.Vector;

import nlk.event.cmap.CMapChangedEvt;
import nlk.event.cmap.CMapEvt;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;
import nlk.util.storableEvents.Action;

/**
 * Tape is a single ordered sequence of actions for a single object.
 * A tape object represents a tape on which other objects can read and write.
 * Tape objects are accessed using a TapeInfo object.
 * Tape objects are obtained from the TapeManager Call
 * TapeManager.getTapeForReading and TapeManager.getTapeForWriting.
 * 
 */
public final class Tape
{
    /**
     * Create a tape for the given info.
     * @param info information about this tape.
     */
    public Tape(TapeInfo info)
    {
        // A new tape has sequence number -1 and no readers or writers; they are attached later
        // through addReader and addWriter.
        _info = info;
    }

    /**
	 * Get info about this tape.
	 * @return information about this tape.
	 */
	public TapeInfo getInfo()
    {
		return _info;
	}
    
    /*
	 * Set the sequence number if larger than the currentSequence number.
	 * If the sequenceNumber is larger, set the current sequenceNumber to the new
	 * number and return true, else return false.
	 * @param sequenceNumber
	 *            New sequenceNumber if larger than current one.
	 * @return true if the sequenceNumber was accepted, else false.
	 */
    synchronized boolean setSequenceNumber(long sequenceNumber)
    {
		// Only a strictly greater number is accepted, so an equal number is refused and each
		// accepted number is used at most once on this tape.
		if (sequenceNumber > _sequenceNumber) {
			_sequenceNumber = sequenceNumber;
			return true;
		} else {
			return false;
		}
	}

    /*
	 * Returns the latest sequenceNumber on the tape.
	 * 
	 * @return Current sequenceNumber on the tape.
	 */
	public synchronized long getSequenceNumber()
    {
		return _sequenceNumber;
	}
    
    /*
	 * Get the number of reader objects to the tape.
	 * 
	 * @return Number of reader objects on the tape.
	 */
	public synchronized int getReadersCount()
    {
		return _readers.size();
	}
	
	/*
	 * Get the number of writer objects on the tape.
	 * 
	 * @return Number of writer objects on the tape.
	 */
	public synchronized int getWritersCount()
    {
		return _writers.size();
	}
    
    /*
	 * Add a new TapeReader to this tape and returns the new reader object.
	 * 
	 * @param realTapeName
	 *            Real tape name the reader should be assigned to.
	 * @return The new reader object.
	 */
    public synchronized TapeReader addReader(String realTapeName)
    {
		TapeReaderImpl reader = new TapeReaderImpl(this, realTapeName);
		_readers.add(reader);
		return reader;
	}
    
    /*
	 * Add a new TapeWriter to this tape and returns the new writer object.
	 * 
	 * @return The new writer object.
	 */
    public synchronized TapeWriter addWriter()
    {
		TapeWriterImpl writer = new TapeWriterImpl(this);
		_writers.add(writer);
		
		// If there are any readers listening to a generic tape,
		// then move these readers over to this tape.
		Tape genericTape = TapeManager.getInstance().getGenericTape(
				_info, false);
		// The generic tape is looked up without being created. Null means no reader is waiting for
		// this component, so nothing needs to move.
		if (genericTape != null)
        {
			// Get all readers on the generic tape that are for this real tape and
			// move them to this tape.
			// (_info.getName() of the real tape.)
			Vector readers = genericTape.removeReaders(_info.getName());
			// Only readers whose real tape name equals this tape's name are moved here, so readers
			// that registered before any writer existed start receiving from this tape. Readers
			// for other names stay on the generic tape.
			importReaders(readers);
		}
        
		return writer;
	}
    
    /*
	 * Move the list of readers from another tape to this tape.
	 * 
	 * @param readers
	 *            List of readers to be moved to this tape.
	 */
    private synchronized void importReaders(Vector readers)
    {
        // Each reader's _tape is re-pointed to this tape, so a later destroy removes it from this
        // tape's list. Already queued actions stay in the reader.
        for (int i = 0; i < readers.size(); i++)
        {
            TapeReaderImpl reader = (TapeReaderImpl) readers.elementAt(i);
            reader._tape = this;
            _readers.add(reader);
        }
	}
    
    /*
	 * Remove the readers for a certain real tape and returns them.
	 * 
	 * @param realTapeName
	 *            Real tape to extract the readers from.
	 * @return All readers for the real tape.
	 */
    private synchronized Vector removeReaders(String realTapeName)
    {
        // Get all readers on the generic tape that are for this real tape.
        Vector readers = new Vector();
        // i advances only when nothing was removed, because Vector.remove shifts later elements
        // down. Example: [a(x), b(y), c(x)] with name x returns [a, c] and leaves [b].
        for (int i = 0; i < _readers.size();)
        {
            TapeReaderImpl reader = (TapeReaderImpl) _readers.elementAt(i);
            if (reader.getRealTapeName().equals(realTapeName))
            {
                _readers.remove(i);
                readers.add(reader);
            }
            else
            {
                i++;
            }
        }
        return readers;
	}

    /*
	 * Remove all readers in this tape and return them.
	 * 
	 * @return All the readers on the tape.
	 */
    private synchronized Vector removeAllReaders()
    {
        // The readers are copied into a new Vector before clearing, so the caller still receives
        // them after _readers is emptied.
        Vector readers = new Vector();
        for (int i = 0; i < _readers.size(); i++)
        {
            TapeReaderImpl reader = (TapeReaderImpl) _readers.elementAt(i);
            readers.add(reader);
        }

        _readers.removeAllElements();
        return readers;
	}
    
    /*
	 * Remove a reader object from this tape.
	 * 
	 * @param reader
	 *            Reader object to be removed.
	 */
    private synchronized void remove(TapeReader reader)
    {
		_readers.remove(reader);
	}

	/*
	 * Remove a writer object from this tape.
	 * 
	 * @param writer
	 *            Writer object to be removed.
	 */
    private synchronized void remove(TapeWriter writer)
    {
		// When the last writer leaves, the remaining readers move to the component's generic tape,
		// which is created if needed. They keep their real tape name, so a later addWriter on this
		// tape takes back those that match.
		_writers.remove(writer);

		// If there are no more writers on this tape, then import all remaining active listening readers into the generic tape.
		if (getWritersCount() <= 0)
        {
			// Move all readers from this tape to the generic tape.
			Vector readers = removeAllReaders();
			
			Tape genericTape = TapeManager.getInstance().getGenericTape(
					_info.getCMapComponent(), true);
			genericTape.importReaders(readers);
		}
	}
    
	// Handle a CMapChangedEvt
    synchronized boolean handleEvent(CMapChangedEvt evt)
            throws IncompatibleVersionXcp, EssentialFieldMissingXcp,
            VersionMismatchXcp
    {
		// Use the EventActionTranslator to translate the event to an action
		// then post it into the tape.
		Action action = _eventAction.getAction(evt, getCore());
		// A null translation means the event yields no action for the tape. Nothing is posted and
		// false is returned.
		if (action != null)
        {
			// The one-argument postAction forwards to readers only and fires no CMapEvt back into
			// the queue.
			return postAction(action);
		} 
        else
        {
			return false;
		}
	}
    
    /*
	 * Post an action into the tape. The action is also translated into a
	 * CMapEvt and fired into the event queue if specified.
	 * 
	 * @param action
	 *            Action to be posted.
	 * @param postEvent
	 *            If true, the event is fired into the EventQueue of the core.
	 * @param allowUndo
	 *            If postEvent, the posted event's ignore-action flag is set
	 *            to the inverse of this value.
	 * @return true if the action was accepted by the tape and sent to all the
	 *         readers, else false.
	 * @throws IncompatibleVersionXcp
	 * @throws EssentialFieldMissingXcp
	 * @throws VersionMismatchXcp
	 * @throws EvtHandlersFailedXcp
	 * @throws InvalidParameterXcp
	 */
    private synchronized boolean postAction(Action action, boolean postEvent,
            boolean allowUndo) throws IncompatibleVersionXcp,
            EssentialFieldMissingXcp, VersionMismatchXcp, EvtHandlersFailedXcp,
            InvalidParameterXcp
    {
        // The event is built and fired only after the action is accepted; a rejected action fires
        // nothing.
        if (postAction(action))
        {
			if (postEvent)
            {
                // Translate action to an event and post it into the event queue.
                CMapEvt evt = _actionEvent.getEvent(action, _info
                        .getCMapComponent(), getModule());
                if (evt != null)
                {
                    // The key and the ignore flag are set before posting, so handlers see the tape
                    // name and !allowUndo.
                    evt.setObjectKey(_info.getName());
                    evt._ignoreAction = !allowUndo;
                    getCore().postModuleEvt(evt);
                }
			}
			return true;
		} 
        else
        {
			return false;
		}
	}

	/*
	 * Post an action into the tape.
	 * <li>
	 * If the Action has a sequenceNumber then the tape will use it if it is
	 * larger than the current sequenceNumber and fail if not. If there is none
	 * explicitly set, then the tape will chose the currentSequenceNumber + 1.
	 * <li>
	 * On success the action with the acceptable sequenceNumber is forwarded to
	 * all readers.
	 * 
	 * @param action
	 *            Action to be posted and forwarded to all readers.
	 * @return true if the post was accepted else false.
	 */
    private synchronized boolean postAction(Action action)
    {
        // A negative number means none was set, because getSequenceNumber(Action) returns -1 when
        // the "seqNum" entry is absent.
        long seqNum = getSequenceNumber(action);
        if (seqNum < 0)
        {
            // The chosen number is written into the action so every reader sees it. Example: with
            // current 7 the action gets 8; on a new tape (-1) the first action gets 0.
            seqNum = getSequenceNumber() + 1;
            setSequenceNumber(action, seqNum);
        }
        
        // An explicit number must exceed the current one. With current 8, an action carrying 8 or
        // 5 is rejected and reaches no reader.
        if (seqNum > getSequenceNumber())
        {
            setSequenceNumber(seqNum);
            // The same Action object is queued on every reader.
            for (int i = 0; i < _readers.size(); i++)
            {
                TapeReaderImpl reader = (TapeReaderImpl) _readers.get(i);
                reader.add(action);
            }
            return true;
        }

        System.out.println(
            "Tape::postAction ACTION NOT ACCEPTED CurrentSeqNum="
                + getSequenceNumber() + " NewSeqNum=" + seqNum);
           
        return false;
	}

    // Get the instance of the module
    private CMapEventLogMod getModule()
    {
        // An uninitialized module raises an unchecked exception instead of returning null.
        CMapEventLogMod module = CMapEventLogMod.getModuleInstance();
        if (module == null)
        {
            throw new RuntimeException("Module hasn't been initialized");
        }
        return module;
    }

    /**
     * Get a reference to the core application
     * @return the core application.
     */
    private Core getCore()
    {
        Core core = getModule().getCoreRef();
        if (core == null)
        {
            throw new RuntimeException("Module hasn't been initialized");
        }
        return core;
    }
    
    private TapeInfo _info;

    /**
     * It starts at -1 so the first action without a number gets 0.
     */
    private volatile long _sequenceNumber = -1;

    private Vector _readers = new Vector();
    private Vector _writers = new Vector();
	
    private EventActionTranslator _eventAction = new EventActionTranslator();
    private ActionEventTranslator _actionEvent = new ActionEventTranslator();

	public static final String SEQUENCE_NUMBER = "seqNum";

    /**
     * Returns -1 when the action has no "seqNum" entry; postAction treats any negative value as
     * unset.
     */
    public static long getSequenceNumber(Action action)
    {
        Long seqNum = (Long) action.getTrans(SEQUENCE_NUMBER);
        if (seqNum != null)
        {
            return seqNum.longValue();
        } 
        else
        {
            return -1;
        }
    }

    public static void setSequenceNumber(Action action, long seqNum)
    {
        // The long is boxed to a Long, which getSequenceNumber casts back.
        action.putTrans(SEQUENCE_NUMBER, seqNum);
    }
    
    // A writer object of a tape.
    static class TapeWriterImpl implements TapeWriter
    {
        TapeWriterImpl(Tape tape)
        {
            _tape = tape;
        }

        public Tape getTape()
        {
            return _tape;
        }

        public synchronized boolean write(Action action, boolean postEvent,
                boolean allowUndo) throws IncompatibleVersionXcp,
                EssentialFieldMissingXcp, VersionMismatchXcp,
                EvtHandlersFailedXcp, InvalidParameterXcp
        {
            // Once destroy has cleared _tape, write returns false instead of posting.
            if (_tape != null)
            {
                return getTape().postAction(action, postEvent, allowUndo);
            } 
            else
            {
                return false;
            }
        }

        public synchronized void destroy()
        {
            // Removal happens while _tape is still set; removing the last writer moves the tape's
            // readers to the generic tape.
            getTape().remove(this);
            _tape = null;
        }
        
        private Tape _tape;
    }
    
    // A reader object of a tape.
    static class TapeReaderImpl implements TapeReader
    {
        TapeReaderImpl(Tape tape, String realTapeName)
        {
            _tape = tape;
            _elements = new Vector();
            _realTapeName = realTapeName;
        }
        
        public Tape getTape()
        {
            return _tape;
        }

        public Action read(int timeout) throws InterruptedException
        {
            Action action = null;
            synchronized (_elements)
            {
                // Returns only once an action is queued. The timeout bounds each single wait,
                // after which emptiness is checked again; 0 waits without a time limit.
                while (_elements.isEmpty())
                {
                    _elements.wait(timeout);
                }
                // The oldest element is taken, so actions are read in queue order.
                action = (Action) _elements.remove(0);
            }
            return action;
        }

        public void destroy()
        {
            // _tape is the tape the reader currently belongs to, which importReaders may have
            // changed. The tape is locked before the reader, the same order postAction uses.
            while (true)
            {
                Tape tape = getTape();
                synchronized (tape)
                {
                    if (tape == _tape)
                    {
                        synchronized (this)
                        {
                            tape.remove(this);
                            _tape = null;
                        }
                        return;
                    }
                }
            }
        }

        /*
         * Return the real tape name of this reader. The reader may be
         * attached to a generic tape while its real tape name is something
         * more specific.
         */
        String getRealTapeName()
        {
            return _realTapeName;
        }
        
        synchronized void add(Action action)
        {
            // A destroyed reader drops new actions.
            if (_tape != null)
            {
                synchronized (_elements)
                {
                    // Collapse consecutive non-ignored actions with id "104" of the same event
                    // into the latest one.
                    String actionId = action.getActionId().intern();
                    // Ids are interned so they can be compared with ==; the "104" literal is
                    // interned by the language.
                    String eventId = null;
                    if (action.getEventId() != null)
                    {
                        eventId = action.getEventId().toString().intern();
                    }
                    // Collapsing applies only if the queue is nonempty, the event id is not the
                    // ignore-action id, and the action id is "104". A null event id counts as not
                    // ignored.
                    if (_elements.size() > 0 && eventId != CMapEvt.ignoreActionId.toString().intern()
                            && actionId == "104")
                    {
                        Action lastAction = (Action) _elements.elementAt(_elements.size() - 1);
                        String lastActionId = lastAction.getActionId().intern();
                        String lastEventId = null;
                        if (lastAction.getEventId() != null)
                        {
                            lastEventId = lastAction.getEventId().toString().intern();
                        }
                        // Two null event ids compare equal here, so such actions collapse too.
                        if (lastActionId == "104"
                            && lastEventId == eventId)
                        {
                            // Replace last element with current one.
                            _elements.setElementAt(action, _elements.size() - 1);
                        }
                        else
                        {
                            _elements.addElement(action);
                        }
                    }
                    else
                    {
                        _elements.addElement(action);
                    }
                    // Wakes one thread waiting in read on _elements.
                    _elements.notify();
                }
            }
        }

        private Vector _elements;
        private String _realTapeName;

        private Tape _tape;
    }
}
