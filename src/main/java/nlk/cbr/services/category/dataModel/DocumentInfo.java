/*
 * Abstract base for a clustered document: subclasses supply its name and id, and the assigned
 * category id is kept here and shared by the shallow clone.
 */
package nlk.cbr.services.category.dataModel;

import java.io.Serializable;

import nlk.base.ObjectId;

public abstract class DocumentInfo implements Serializable, Cloneable {

	public abstract String getName();
	public abstract ObjectId getId(); 	
	
	public void setAssignedCategoryId(ObjectId categoryId){
		_categoryId = categoryId;
	}
	
	public ObjectId getAssignedCategoryId(){
		return _categoryId;
	}
	
	public Object clone(){
		try{
			return super.clone();
		}
		catch (CloneNotSupportedException xcp)
		{
			xcp.printStackTrace();
		}
		return null;
	}		
	
	private ObjectId _categoryId = null;		
	
}
