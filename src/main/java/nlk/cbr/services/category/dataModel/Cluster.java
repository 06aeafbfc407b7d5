package nlk.cbr.services.category.dataModel;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import nlk.base.ObjectId;

/**
 * The representative is a merged profile of the members, and _size counts the documents that have
 * been merged into it.
 */
public class Cluster implements Serializable, Cloneable {
	
	protected DocumentRep _clusterRep;  //cluster Representative
	protected int _size;	
	protected ObjectId _clusterId;
	
	/*
	 * To in order to allow to advance back to the input data from 
	 * which the category got instantiated, we maintain a list of references to (the Info-Objects of) the category members.   
	 */	
	protected Vector _documentInfos;


	/**
	 * The representative is cloned so that later merges and truncations do not change the caller's
	 * DocumentRep. The document info itself is shared.
	 */
	public Cluster(DocumentRep initialClusterRep) {
		_size = 1;
		_clusterId = new ObjectId();
		_documentInfos = new Vector(50); 
		
		//
		//Initialize cluster representative
		//
		_clusterRep = (DocumentRep) initialClusterRep.clone(); 		
		_documentInfos.addElement(initialClusterRep.getDocumentInfo());
	}

	/**
	 * Constructor for creating clone with new cluster id.
	 * */
	public Cluster(Cluster cluster){
		// This is a copy constructor: the id and the representative are new, while the
		// DocumentInfo objects stay shared with the source.
		_size = cluster.getSize();		
		_clusterId = new ObjectId();
		_documentInfos = new Vector(50);		
		Enumeration en = cluster.getDocumentInfos();
		while (en.hasMoreElements()){
			_documentInfos.addElement(en.nextElement());
		}
		_clusterRep = (DocumentRep) cluster.getClusterRep().clone();
	}
	
	public void merge(Cluster cluster){
		Vector sourceDocumentInfos = cluster._documentInfos;
		
		int numDocInfos = sourceDocumentInfos.size();
		for (int i=0; i<numDocInfos; i++){
			_documentInfos.addElement(sourceDocumentInfos.elementAt(i));
		}

		// Each side is weighted by its own size, so the size is updated after the merge.
		DocumentRep.weightedMerge(_clusterRep, _size, cluster._clusterRep, cluster._size);
		_size = _size + cluster._size;
	}

	public float similarTo(Cluster cluster){
		return _clusterRep.similareTo(cluster._clusterRep);
	}
	
	public float similarTo(DocumentRep documentRep){ 
		return _clusterRep.similareTo(documentRep);
	} 
	
	/**
	 * Makes the data structure smaller in size by cutting off less important keywords.
	 */	
	public void truncate(float minKeywordWeight){
		_clusterRep.truncate(minKeywordWeight);
	}
	
	public float getRelevance(String keyword){
		return _clusterRep.getRelevance(keyword);
	}
	
	public Enumeration getDocumentInfos(){
		return _documentInfos.elements();
	}
	
	public DocumentRep getClusterRep() {return _clusterRep;}
	
	public Vector getKeywords(){
		return _clusterRep.getKeywords();
	}
	
	public Vector getKeywords(int numKeywords) {
		return _clusterRep.getKeywords(numKeywords);
	}
	
	public boolean containsKeyword(String keyword){
		return _clusterRep.containsKeyword(keyword);
	}
		
	public int getSize(){
		return _size;
	}		
	
	public ObjectId getId(){
		return _clusterId;
	}
	
	/**
	 * The member list is copied shallowly; the representative is cloned, and each clone gets a
	 * fresh id.
	 */
	public Object clone(){
		
		try{
			Cluster clone = (Cluster) super.clone();
			clone._size = _size;		
			clone._clusterId = new ObjectId();
			clone._documentInfos = new Vector(_documentInfos.size());
			int numEntries = _documentInfos.size();
			for (int i=0; i<numEntries; i++){
				clone._documentInfos.addElement(_documentInfos.elementAt(i));
			}
			clone._clusterRep = (DocumentRep) _clusterRep.clone();
			return clone;
		}
		catch (CloneNotSupportedException xcp)
		{
			xcp.printStackTrace();
		}
		return null;
	}	

	public void printNamesOfAssignedDocuments(){
		int numDocInfos = _documentInfos.size();
		for (int i=0; i<numDocInfos; i++){
			DocumentInfo documentInfo = (DocumentInfo) _documentInfos.elementAt(i);
			System.out.println( documentInfo.getName() );
		}
	}
	
	public void print(){
		System.out.println("Cluster Id "+ _clusterId);
		System.out.println("Cluster size "+ _size);
		printNamesOfAssignedDocuments();
		_clusterRep.print();
	}
	
	
}
