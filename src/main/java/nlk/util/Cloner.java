package nlk.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.Hashtable;

import nlk.base.BaseStorableObject;
import nlk.base.SerializingObjectDefroster;
import nlk.base.SerializingObjectFreezer;
import nlk.base.StorableObject;
import nlk.exception.CloneXcp;

//----------------------------------------------------------
//This class is used by StorableObject derived classes
//and serving as a utility class to facilitate the cloning
//of StorableObject derived objects.
//----------------------------------------------------------
public class Cloner {

/**
 * Deep copies a StorableObject and all of its member objects.
 * 
 * @param so the StorableObject to deep copy
 * @return a deep copy of the StorableObject object
 */
public static StorableObject deepCopy(StorableObject so) {

// Round-trips the object through a serializer into memory and reads it back. Any failure is
// printed and null is returned, so callers must check for null.
try {
	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	SerializingObjectFreezer sfreezer = new SerializingObjectFreezer(baos);
	sfreezer.saveObjectAsNew(so);
	
	ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
	SerializingObjectDefroster sdefroster = new SerializingObjectDefroster(bais);
	return sdefroster.loadObject();
	}
	catch (Exception xcp) {
	xcp.printStackTrace();
	return null;
	}
}

/**
 * Replaces every value of clone in place. A StorableObject value reuses its copy from
 * processedObjects if one is there; otherwise it is cloned with the same table passed on. Any
 * other value goes through getCopy.
 */
public static void deepCopy(BaseStorableObject clone, Hashtable processedObjects)
throws CloneXcp {
Enumeration enumKeys = clone.getKeys();

while (enumKeys.hasMoreElements()) {
	String key = (String) enumKeys.nextElement();
	Object clonedObject;
	Object object = clone.get(key);

	// Check if the object is a StorableObject object
	if (object instanceof StorableObject) {
		StorableObject storableObject = (StorableObject) object; 

		// Check if the object has already been cloned.
		clonedObject = processedObjects.get(storableObject);
		if (clonedObject == null) {

			// Clone only referenced objects
			clonedObject = storableObject.clone(processedObjects);
			}
		}
	else {
		clonedObject = getCopy(object);
		}
	clone.put(key, clonedObject);
	}
}

/**
 * Copies a value through its public String constructor fed with toString(); for example Integer 42
 * becomes new Integer("42"). Null input, or a class without such a constructor, yields null.
 */
public static Object getCopy(Object object) {
try {
	Constructor constructor;
	Object newObject;
	Class objectClass;
	Class stringClass;

	objectClass = object.getClass();
	stringClass = Class.forName("java.lang.String");
	Class[] classArray = new Class[1];
	classArray[0] = stringClass;
	constructor = objectClass.getConstructor(classArray);
	Object[] objectArray = new Object[1];
	objectArray[0] = object.toString();
	newObject = constructor.newInstance(objectArray);

	return newObject;
	}
catch (Exception xcp) {
	xcp.printStackTrace();
	return null;
	}
}
}
