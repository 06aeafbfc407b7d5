package edu.cyverix.ipc;

/**
 * Callbacks for messages and broken connections on the master and slave sides; each method takes
 * the event for one side only.
 */
public interface CoordinatorListener
{
	void msgFromMaster (Object message);

	void msgFromSlave (Object message);

	/**
	 * Esta mensagem indica que a conexão com a Máquina Mestre foi quebrada.
	 * 
	 */
	void masterDied ();

	/**
	 * Esta mensagem indica que a conexão com a Máquina Escrava foi quebrada.
	 * 
	 */
	void slaveDied ();
}
