package nlk.base;

import java.util.Vector;

/**
 * Holds one part reader registration: the reader, the registrant's name, a vector of part names
 * and a priority. All are stored as given, with the Vector kept by reference.
 */
public class PartReaderInfo {
	public PartReaderInfo(
		PartReader partReader,
		String registrantName,
		Vector partNames,
		int priority) {
		
		_partReader = partReader;
		_registrantName = registrantName;
		_priority = priority;
		_partNames = partNames;
	}
	
	public PartReader getPartReader() {
		return _partReader;
	}
	
	public String getRegistrantName() {
		return _registrantName;
	}
	
	public int getPriority() {
		return _priority;
	}
	
	public Vector getPartNames() {
		return _partNames;
	}
	
	private PartReader _partReader;
	private String _registrantName;
	private Vector _partNames;
	private int _priority;
}
