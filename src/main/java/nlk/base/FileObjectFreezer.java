package nlk.base;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Hashtable;

import nlk.exception.FreezeXcp;

/**
 * Is a base-class implements the ObjectFreezer interface
 */
public class FileObjectFreezer implements ObjectFreezer {
	
	public FileObjectFreezer(String filename) throws FreezeXcp {
		if(null == filename) throw new NullPointerException("filename");
		try {
			this._filename = filename;
			// Opening in "rw" mode creates the file if needed but does not truncate it, so old
			// content past the written length remains.
			_raf = new RandomAccessFile(filename,"rw");
		}
		catch (IOException Exp) {
			throw new FreezeXcp("File Error: Cannont open file: " + filename);
		}
		_sb = new StringBuffer();
	}
	
	public synchronized void saveObjectAsNew(StorableObject objCurrentObjectID) throws FreezeXcp {
		// The processed-objects table lives only for one save and stops shared or cyclic objects
		// from being written twice.
		_processedObjects = new Hashtable();
		storeObject(objCurrentObjectID,true);
		_processedObjects = null;
		try
		{
			this._raf.close();
		}
		catch (IOException Exp)
		{
			throw new FreezeXcp("File Error: Could not close: " + _filename);
		}
	}
	
	public synchronized void saveObject(StorableObject objCurrentObjectID) throws FreezeXcp {
		this.saveObjectAsNew(objCurrentObjectID);
	}
	protected void storeObject(StorableObject objCurrentObjectID, boolean storeAll) throws FreezeXcp  {
		/* Store object data in the file */
		String containerId="";

		// Unmodified objects write no lines, but their sub-objects are still visited below.
		if(objCurrentObjectID.isModified()){
			containerId = objCurrentObjectID.getId().toString();
			//update values in the hashtable before using them
			objCurrentObjectID.updateHashtable();
			//enumeration over keys and values of *this* object
			//not subobjects
			Enumeration keys = objCurrentObjectID.getKeys();
			Enumeration values = objCurrentObjectID.getValues();
			while(keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				// Keys and values are read in lockstep, so a StorableObject must return them in
				// the same order and with the same count.
				Object value = values.nextElement();
				String objId;
				if(value instanceof StorableObject)
				{
					ObjectId objTmpObjId = ((StorableObject) value).getId();
					if(null==objTmpObjId)
						throw new FreezeXcp("null objId in fieldValue " + value + " fieldName == " + key);
					objId = ((StorableObject) value).getId().toString();
				}
				else objId=value.toString();
				String valueType = value.getClass().getName();
				// Apostrophes become spaces and newlines become '%', so each field stays on one
				// line. Colons are not escaped, so values that contain ':' make the line
				// ambiguous.
				String valueWithoutApostrophes = objId.replace('\'',' ');
				_sb.setLength(0);
				_sb.append(containerId);
				_sb.append(":");
				_sb.append(key);
				_sb.append(":");
				_sb.append(valueWithoutApostrophes.replace('\n', '%'));
				_sb.append(":");
				_sb.append(valueType);
				_sb.append(":");
				_sb.append(version);
				_sb.append(":");
				_sb.append(currentVersion);
				_sb.append("\n");
				try
				{
					// writeBytes keeps only the low byte of each char, so non-Latin-1 text is not
					// preserved.
					this._raf.writeBytes(_sb.toString());
				}
				catch (IOException Exp)
				{
					throw new FreezeXcp("File Error: Cannont write to file: " + _filename);
				}
			}
			//Clear the current object modified flag.
			objCurrentObjectID.clearModified();
		}
		// The object is marked before its children are visited, so a cycle back to it stops here.
		_processedObjects.put(objCurrentObjectID,"stored");
		//enumeration over all values of all subobjects of this object
		Enumeration values = objCurrentObjectID.getValues();
		while(values.hasMoreElements()) {
			Object value = values.nextElement();
			if(value instanceof StorableObject) {
				StorableObject valueAsStorable = (StorableObject) value;
				if(! _processedObjects.containsKey(valueAsStorable))
					storeObject(valueAsStorable,storeAll);
			}
		}
	}
	
	protected StringBuffer _sb;
	protected RandomAccessFile _raf;
	protected Hashtable _processedObjects;
	protected String _filename;
	protected final String version = "1";
	protected final String currentVersion = "1.1";
}
