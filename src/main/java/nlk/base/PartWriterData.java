/*
 * Pairs a part name and a MIME type string, both required to be non-null, with generated data. The
 * data may be null and is the only value that can be replaced later.
 */
package nlk.base;

public class PartWriterData {
	public PartWriterData(String partName, String mimeType, Object generatedData) {
			
		if (mimeType == null) {
			throw new NullPointerException("mimeType");
		}
		
		if (partName == null) {
			throw new NullPointerException("partName");
		}
		
		_partName = partName;
		_mimeType = mimeType;
		_generatedData = generatedData;
	}
		
	public String getPartName() {
		return _partName;
	}	
	
	public String getMIMEType() {
		return _mimeType;
	}
	
	public Object getGeneratedData() {
		return _generatedData;
	}
	
	public void setGeneratedData(Object data) {
		_generatedData = data;
	}
	
	private String _partName;
	private String _mimeType;
	private Object _generatedData;
}
