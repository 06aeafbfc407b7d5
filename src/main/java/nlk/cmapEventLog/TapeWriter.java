package nlk.cmapEventLog;

import core.exception.EvtHandlersFailedXcp;
import core.exception.InvalidParameterXcp;

import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;
import nlk.util.storableEvents.Action;

/**
 * Posts actions on a tape. Tape.addWriter gives one.
 */
public interface TapeWriter
{
	/**
	 * The tape this writer posts on. Every action written here is handed to each reader of that
	 * same tape.
	 */
	Tape getTape();

	/**
	 * Posts an action: the tape gives it the next sequence number (or checks the one it
	 * carries) and hands it to every reader.
	 * @param postEvent also apply the action to the map, as an event fired into the core
	 * @param allowUndo whether that event may be undone
	 * @return false if the tape refused the action (its sequence number is not newer), or the
	 *         writer was destroyed
	 */
	boolean write(Action action, boolean postEvent, boolean allowUndo)
			throws IncompatibleVersionXcp, EssentialFieldMissingXcp, VersionMismatchXcp,
			EvtHandlersFailedXcp, InvalidParameterXcp;

	/** Takes the writer off its tape. */
	void destroy();
}
