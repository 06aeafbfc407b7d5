package nlk.cmapEventLog;

import nlk.util.storableEvents.Action;

/**
 * Reads the actions posted on a tape, in order, from the time it was added to the tape.
 * Tape.addReader gives one.
 */
public interface TapeReader
{
	/** The tape the reader is on now (a generic tape until a writer opens its real tape). */
	Tape getTape();

	/**
	 * The next action; waits until there is one.
	 * @param timeout longest single wait in milliseconds before looking again; 0 for none
	 */
	Action read(int timeout) throws InterruptedException;

	/** Takes the reader off its tape; it receives nothing more. */
	void destroy();
}
