package nlk.cbr.services.category.dataModel;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

import nlk.base.ObjectId;
import nlk.cbr.services.category.CBRIndexHelper;
import nlk.cbr.services.category.CategoryIndexManager;
import nlk.cbr.services.category.util.MMU;
import nlk.util.EmptyEnumeration;

/**
 * A category wraps one cluster and refers to its subcategories only by id, so they are looked up
 * through MMU whenever the tree is walked.
 */
public class Category implements Serializable {
	
	protected Cluster _cluster; 
	protected Vector _subcategoryIds;
	protected Hashtable _keywordsDC; 	
 
	protected int _type;
	protected ObjectId _categoryId;
	protected int _level;
	
	public static final int VIRTUAL=1;
	public static final int REAL=2;
	
	public static final float MINIMUM_KEYWORD_CORRELATION_VALUE = 0.0f;
	
	/**
	 * To allow for fast access to data we store for each maintained CMap, resp. map kernel description an explicit connection 
	 * with the Document-Info that represents the CMap.
	 * 
	 * That is, the Cluster-representation that 'represents' the 'virtual cluster' in the kernel-description-tree has as its
	 * document list a vector of references to cmaps.
	 */		
	public Category(Cluster cluster, int type) {
		if (cluster == null) throw new NullPointerException();
		if (type!=VIRTUAL && type != REAL) throw new IllegalArgumentException();
		
		//
		//reduce size of category representation by cutting of less important keywords
		//
		cluster.truncate(CategoryIndexManager.MIN_KEYWORD_WEIGHT);

		_cluster = cluster;
		_type = type;		
		// Each new category takes the next value of a shared static counter, so ids are unique
		// only as long as categories are not created concurrently.
		_categoryId = new ObjectId(""+CategoryIndexManager.CATEGORY_ID_COUNTER++); // sicherer Zugriff?
		_level = 0;  // default value
					
		//
		//assign document in cluster to this category
		//
		assignIdToDocuments();
	}	
	
	public void addSubcategory(Category subcategory) {
		//
		//Subcategories must not be 'updated' or changed in some way. This might effect the correlation map
		//of subcategory. It might !ruin! the overall hierarchical order.
		//

		if (_subcategoryIds == null) _subcategoryIds = new Vector();		
		// The level is the height above the deepest leaf: a leaf has level 0, and adding a level-2
		// child raises this category to at least 3.
		_level = Math.max(_level, subcategory.getLevel()+1);		
		_subcategoryIds.addElement(subcategory.getId());
	}
	
	
	public Enumeration getSubcategoryIds() {
		if (_subcategoryIds == null) return EmptyEnumeration.ENUMERATION;
		return _subcategoryIds.elements();	
	}	
	
	public int getNumSubcategories(){
		if (_subcategoryIds == null) return 0;		
		return _subcategoryIds.size();
	}
		
	public Enumeration getKeywords() {
		return _cluster.getKeywords(CategoryIndexManager.MAX_NUM_KEYWORDS_PER_CATEGORY).elements();
	}	

	public float getRelevance(String keyword){
		return _cluster.getRelevance(keyword);
	}
		
	public Cluster getCluster(){return _cluster;}
	
	public boolean isKeyword(String keyword) {
		return _cluster.containsKeyword(keyword);
	}	
	
	public float matchDocument(DocumentRep documentRep) {
		return _cluster.similarTo(documentRep);
	}
	
	
	public void setType(int type){
		if (type!=1 && type !=2) throw new IllegalArgumentException();
		_type = type;
	}
	
	public boolean isVirtual(){
		if (_type==VIRTUAL) return true;
		return false;
	} 
	
	public int getSize(){
		return _cluster.getSize();
	}
	
	public ObjectId getId(){
		return _categoryId;
	}
		
	public Enumeration getAssignedDocumentInfos(){
		return _cluster.getDocumentInfos();
	}
	
	public int getLevel(){
		return _level;
	}
	
	/**
	 * Method to be called,
	 * if a cluster has changed due to an update.
	 * From this one has to update the category details.
	 * 
	 * The next two steps are taken care of...
	 */	
	public void update(){
		//
		//reduce size of category representation by cutting of less important keywords
		//
		_cluster.truncate(CategoryIndexManager.MIN_KEYWORD_WEIGHT);
			
		//
		//assign document in cluster to this category
		//
		assignIdToDocuments();					
	}
	
	
	/**
	 * Builds a triangular map: an entry exists only under the keyword that comes first in the
	 * cluster's keyword order, and only correlations above MINIMUM_KEYWORD_CORRELATION_VALUE are
	 * stored.
	 */
	public void computeDistanceCorrelations(Hashtable cmapsKDs, Hashtable cache) throws Exception {
		
		//in a set for easy access
		HashSet cmapIds = new HashSet(43);
		Enumeration en = _cluster.getDocumentInfos();
		while (en.hasMoreElements()){
			DocumentInfo documentInfo = (DocumentInfo) en.nextElement();
			cmapIds.add(documentInfo.getId());
		}
		
		//keywords of the category
		Vector keywords = _cluster.getKeywords();
		
		
		//
		//init correlation map
		//
		_keywordsDC = new Hashtable();
		
		//
		//for each two distinct keywords
		//
		int numKeywords = keywords.size();
		for (int i=0; i<numKeywords; i++){
			String keywordI = (String) keywords.elementAt(i);
			Hashtable innerSet = (Hashtable) _keywordsDC.get(keywordI);
			if (innerSet==null){
				innerSet = new Hashtable(101);
				_keywordsDC.put(keywordI, innerSet);
			}
			
			for (int j=i+1; j<numKeywords; j++){
				String keywordJ = (String) keywords.elementAt(j);				
				
				// Equal keywords would yield a self-correlation, which the lookup already answers
				// as 1.0.
				if (keywordI.compareTo(keywordJ)==0) continue;
					
					float m_ij = computeKeywordsCorrelation(keywordI, keywordJ, cmapIds, cmapsKDs, cache);					
					if (m_ij>MINIMUM_KEYWORD_CORRELATION_VALUE){
						innerSet.put(keywordJ, m_ij);
					}

				}//end for j
			
			}
	}
	
	/**
	 * Without computed correlations, only identical keywords (ignoring case) correlate, with 1.0.
	 */
	public float getKeywordsDistanceCorrelation(String target, String source){
		if (target==null) throw new IllegalArgumentException("target");
		if (source==null) throw new IllegalArgumentException("source");
		
		if (_keywordsDC==null){
			if (target.compareToIgnoreCase(source)==0) return 1.0f;
			return 0.0f;
		}
		float result = 0.0f;
		
		// The lookup side is chosen by case-insensitive order, while the map was filled in
		// keyword-list order, so the other keyword's map is tried as well.
		int compare = target.compareToIgnoreCase(source);				
		if (compare==0){
			result = 1.0f;
		}
		else if (compare<0){
			//
			//get correlation map of target keyword
			//
			Hashtable innerSet = (Hashtable) _keywordsDC.get(target);
			Float correlation = (innerSet == null) ? null : (Float) innerSet.get(source);
			if (correlation==null){
				innerSet = (Hashtable) _keywordsDC.get(source);
				if (innerSet != null) correlation = (Float) innerSet.get(target);
			}
			if (correlation==null) result = 0.0f;
			else result = correlation.floatValue();
		}
		else{			
			//
			//get correlation map of source keyword. Switch roles for source and target.
			//
			Hashtable innerSet = (Hashtable) _keywordsDC.get(source);
			Float correlation = (innerSet == null) ? null : (Float) innerSet.get(target);
			if (correlation==null){
				innerSet = (Hashtable) _keywordsDC.get(target);
				if (innerSet != null) correlation = (Float) innerSet.get(source);
			}
			if (correlation==null) result = 0.0f;
			else result = correlation.floatValue();								
		}
			
		return result;
	}
	
	public boolean containsMap(ObjectId resourceId){
		Enumeration enumDocuInfos = _cluster.getDocumentInfos();
		while (enumDocuInfos.hasMoreElements()){
			DocumentInfo docuInfo = (DocumentInfo) enumDocuInfos.nextElement();
			if (docuInfo.getId().equals(resourceId)) return true;
		}
		return false;
	}
	
	public void print(int level) {		
		try{			
			System.out.println();
			if (_type==VIRTUAL){
				System.out.println("Category (Virtual) ("+_categoryId+") ["+level+","+_level+"]:");
			}
			else{
				System.out.println("Category ("+_categoryId+") ["+level+","+_level+"]:");
			}
		
			Enumeration enumDocuInfos = _cluster.getDocumentInfos();
			while (enumDocuInfos.hasMoreElements()) {
				DocumentInfo documentInfo = (DocumentInfo) enumDocuInfos.nextElement();				
				System.out.println( (documentInfo.getName()+" ("+documentInfo.getAssignedCategoryId()+")") );
			}

			System.out.println();
			System.out.println("Subcategories ("+getNumSubcategories()+"):");
			
			if (_subcategoryIds!=null){
				Enumeration enumSubcategoryIds = _subcategoryIds.elements();
				while (enumSubcategoryIds.hasMoreElements()) {
					ObjectId categoryId = (ObjectId) enumSubcategoryIds.nextElement();
					Category category = MMU.getCategory(categoryId);
					
					System.out.println(">> Start Subcategory");
					category.print(level+1);
					System.out.println(">> End Subcategory");					
				}
			}			
			
		}
		catch(Exception e){}		
	}	

		
	/**
	 * A document keeps the first category it was assigned to; later categories holding the same
	 * document leave the id unchanged.
	 */
	private void assignIdToDocuments() {
				
		Enumeration en = _cluster.getDocumentInfos();
		while (en.hasMoreElements()){
			DocumentInfo documentInfo = (DocumentInfo) en.nextElement();
			if (documentInfo.getAssignedCategoryId()==null){
				documentInfo.setAssignedCategoryId(_categoryId);
			}
		}
		
	}

	
	/**
	 * Returns 2 * sum(1/distance) / (|thetaI| + |thetaJ|), summing over maps in this category that
	 * hold both keywords. For example, two shared maps at distances 1 and 2 with |thetaI|=3 and
	 * |thetaJ|=2 give 2*1.5/5 = 0.6.
	 */
	private float computeKeywordsCorrelation(String keywordI, String keywordJ, HashSet cmapIds, Hashtable cmapsKDs, Hashtable cache) throws Exception {		
		//
		//Get ids of CMaps that contain keyword 'keywordI'
		//
		int sizeThetaJ = 0;
		float sumDCs = 0.0f;
				
		Vector keywordICMapIds = null;
		// The cache is shared across the calls in one run, so each keyword is queried from the
		// index only once.
		Object cacheItem = cache.get(keywordI);
		if (cacheItem==null){
			keywordICMapIds = CBRIndexHelper.getCMapIdsWithKeyword(keywordI);
			cache.put(keywordI, keywordICMapIds);
		}
		else{
			keywordICMapIds = (Vector) cacheItem;
		}
		
		//	
		//Get ids of CMaps that contain keyword 'keywordJ'
		//
		Vector keywordJCMapIds = null;
		cacheItem = cache.get(keywordJ);
		if (cacheItem==null){
			keywordJCMapIds = CBRIndexHelper.getCMapIdsWithKeyword(keywordJ);		
			cache.put(keywordJ, keywordJCMapIds);
		}
		else{
			keywordJCMapIds = (Vector) cacheItem;
		}		
				
		//
		//Determine those ids which are represented by the given CMap IDs of this Document Category
		//Thereby, use a speed up data structure 
		//
		HashSet thetaI = new HashSet();
		int numIds = keywordICMapIds.size();		
		for (int i=0; i<numIds; i++){			
			ObjectId keywordICMapId = (ObjectId) keywordICMapIds.elementAt(i);
			if (cmapIds.contains(keywordICMapId)) {
				thetaI.add(keywordICMapId);
			}
		}
		
		int numIds1 = keywordJCMapIds.size();
		for (int i=0; i<numIds1; i++){			
			ObjectId keywordJCMapId = (ObjectId) keywordJCMapIds.elementAt(i);
			if (cmapIds.contains(keywordJCMapId)) {	
				sizeThetaJ++;
				if (thetaI.contains(keywordJCMapId)){
				
					//
					//Get distance with respect to this cmap
					//para: cmap1; keywordI; keywordJ					
					CMapKD cmapKD = (CMapKD) cmapsKDs.get(keywordJCMapId);														

					// Every map id in this category must have an entry in cmapsKDs, otherwise this
					// line fails.
					int distance = cmapKD.getDistance(keywordI, keywordJ);
										
					// Negative distances add nothing; a distance of 0 means the same keyword
					// occurs twice, and it is reported.
					if (distance>0){
						sumDCs = sumDCs + 1.0f/distance;								
					}
					else {
						if (distance==0){
							System.err.println("Category::computeDistanceCorrelation(): Duplicate keywords in category!");
						}
					}
									
				}//end if
			} //end if							
		} //end for
				
		// If neither keyword occurs in any map of this category, both counts are 0, and 0/0 gives
		// NaN, which the caller's > test filters out.
		return (2*sumDCs)/(thetaI.size()+sizeThetaJ);				
	}

	
	
}
