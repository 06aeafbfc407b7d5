/*
 * Callbacks fired on host-list changes and on received pings and queries, each with the sender's
 * address.
 */
package edu.cyverix.gnutella;

public interface StatusListener
{
	public void onlineHostsChanged ();
	public void offlineHostsChanged ();
	public void candidateHostsChanged ();

	public void pingReceived (String ipAddress, int port);
	public void queryReceived (String query, String ipAddress);
	
}
