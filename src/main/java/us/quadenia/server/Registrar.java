/*
 * Declares one method that registers a named application with its port, directory, registry point,
 * filter and set items, and update interval.
 */
package us.quadenia.server;

import java.util.Hashtable;

/**
 * Registrar interface.
 */
public interface Registrar {

	public boolean registerService(String appname, int portnumber, 
			String appDir, String registryPoint, Hashtable filterItems, Hashtable setItems, 
				int updateInterval);
	
}
