package nlk.base;

/**
 * Holds one part writer registration: the writer, the registrant's name and a priority. All are
 * stored as given and are readable but never changed.
 */
public class PartWriterInfo {
	public PartWriterInfo(
		PartWriter partWriter,
		String registrantName,
		int priority)
	{
		_partWriter = partWriter;
		_registrantName = registrantName;
		_priority = priority;
	}
	
	public PartWriter getPartWriter() {
		return _partWriter;
	}
	
	public String getRegistrantName() {
		return _registrantName;
	}
	
	public int getPriority() {
		return _priority;
	}

	private PartWriter _partWriter;
	private String _registrantName;
	private int _priority;
}
