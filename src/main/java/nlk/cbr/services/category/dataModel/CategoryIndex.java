/*
 * Keeps the ids of the top-level categories and answers lookups by walking down from them through
 * subcategories fetched by id via MMU. Placement picks the root whose cluster is most similar to
 * the document. It then descends greedily into the best-scoring child until no child scores above
 * MATCH_THRESHOLD or the breadth limits derived from a percentage are met. Distance lookup makes
 * the same descent and counts the steps where the chosen child no longer holds the document's map
 * by name. Resource lookup instead follows whichever category contains the map id, down to a
 * requested level.
 */
package nlk.cbr.services.category.dataModel;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import nlk.base.ObjectId;
import nlk.cbr.services.category.CategoryIndexHelper;
import nlk.cbr.services.category.CategoryIndexManager;
import nlk.cbr.services.category.util.MMU;

public class CategoryIndex implements Serializable {
	/**
	 * Holds ids only: each category is stored through CategoryIndexHelper when added and is
	 * fetched back through MMU on every lookup.
	 */
	private Vector _hierarchyRoot;
	
	/**
	 * Choosing a root accepts a score equal to this value, while descending into a child needs a
	 * score strictly above it.
	 */
	public static float MATCH_THRESHOLD = 0.001f; 
	
	public CategoryIndex(){
		_hierarchyRoot = new Vector();
	}
	
	public void addRootCategory(Category category) throws Exception {
		_hierarchyRoot.addElement(category.getId());
		CategoryIndexHelper.storeCategory(category);
	}
	
	/**
	 * Returns null when no root scores at least MATCH_THRESHOLD, which includes an empty index.
	 * Ties keep the first root seen because the comparison is strict. percentageBreadth sets both
	 * the minimum map count and the level cutoff used to stop the descent.
	 */
	public Category getMatchingCategory(DocumentRep documentRep, int percentageBreadth) throws Exception {
		float maxMatchScore = 0.0f;
		Category matchedCategory = null;
		int leastNumberOfMapsWanted = computeLeastNumberOfMapsWanted(percentageBreadth);
		
		//
		//Search for category that matches document map best
		//
		Enumeration enumCategoryIds = _hierarchyRoot.elements();
		while (enumCategoryIds.hasMoreElements()){
			ObjectId categoryId = (ObjectId) enumCategoryIds.nextElement();
			Category category = MMU.getCategory(categoryId);
			float matchScore = category.matchDocument(documentRep);			
			if (matchScore>maxMatchScore){
				maxMatchScore = matchScore;
				matchedCategory = category;
			}//end if			
		} //end while
		
		// The score starts at 0, so a positive threshold being met means matchedCategory was
		// assigned.
		if (maxMatchScore>=MATCH_THRESHOLD){
			int searchDepth = computeSearchDepth(matchedCategory, percentageBreadth);			
			return searchBestFit(matchedCategory, documentRep, leastNumberOfMapsWanted, searchDepth); 			
		}
		return null;
	}		
	
	/**
	 * Returns -1 when no root matches, when the matched root does not hold the document's map by
	 * name, or when the descent ends on a category other than targetCategory.
	 */
	public int getDistanceToCategory(DocumentRep documentRep, Category targetCategory) throws Exception {
		float maxMatchScore = 0.0f;
		Category matchedCategory = null;
		
		//
		//Search for category that matches document map best
		//
		Enumeration enumCategoryIds = _hierarchyRoot.elements();
		while (enumCategoryIds.hasMoreElements()){
			ObjectId categoryId = (ObjectId) enumCategoryIds.nextElement();
			Category category = MMU.getCategory(categoryId);
			float matchScore = category.matchDocument(documentRep);			
			if (matchScore>maxMatchScore){
				maxMatchScore = matchScore;
				matchedCategory = category;
			}//end if			
		} //end while
		
		if (maxMatchScore>=MATCH_THRESHOLD){
			return distanceToTargetCategory(matchedCategory, documentRep, targetCategory); 			
		}		
		
		return -1;
	}
	
	public Vector getCategories() throws Exception {
		Vector categories = new Vector(_hierarchyRoot.size());
		
		Enumeration enumCategoryIds = _hierarchyRoot.elements();
		while (enumCategoryIds.hasMoreElements()){
			ObjectId categoryId = (ObjectId) enumCategoryIds.nextElement();
			Category category = MMU.getCategory(categoryId);
			categories.addElement(category);
		} 
		
		return categories;
	}
	

	/**
	 * At level 0 this returns the first root containing the resource id. Higher levels descend and
	 * stop early at the deepest category that still contains it.
	 */
	public Category getCategory(ObjectId resourceId, int level) throws Exception {
		Enumeration enumCategoryIds = _hierarchyRoot.elements();
		while (enumCategoryIds.hasMoreElements()){
			ObjectId categoryId = (ObjectId) enumCategoryIds.nextElement();
			Category category = MMU.getCategory(categoryId);
			if (category.containsMap(resourceId)){
				if (level>0){
					return getSubcategory(category, resourceId, level); 
				}
				return category;
			}
		}
		return null;
	}


	public boolean hasRootCategories() {		
		return !_hierarchyRoot.isEmpty();
	}
	

	public void print(){		
		try{
			Enumeration enumCategoryIds = _hierarchyRoot.elements();
			while (enumCategoryIds.hasMoreElements()){
				ObjectId categoryId = (ObjectId) enumCategoryIds.nextElement();
				Category category = MMU.getCategory(categoryId);
				category.print(0);
			}
		}
		catch(Exception e){}
	}

	
	/**
	 * The root itself is never tested against the user requirements; the test runs only after
	 * moving into a child. The descent returns the current category once it has no children or no
	 * child scores above the threshold.
	 */
	private Category searchBestFit(Category category, DocumentRep documentRep, int leastNumberOfMapsWanted, int desiredCategoryDepth) throws Exception {
		
		Category bestFitCategory = category;
		Category virtualCategory = null;
		int level=1;
		
		while (true){
			if (bestFitCategory.getNumSubcategories()>0){
				Category matchedCategory = null;
				float maxMatchScore = 0.0f;				
				
				Enumeration enumCategoryIds = bestFitCategory.getSubcategoryIds();
				while (enumCategoryIds.hasMoreElements()){
					ObjectId categoryId = (ObjectId) enumCategoryIds.nextElement();
					Category nextCategory = MMU.getCategory(categoryId);
					float matchScore = nextCategory.matchDocument(documentRep);
					
					if (matchScore>maxMatchScore){
						maxMatchScore = matchScore;
						matchedCategory = nextCategory;
					}
				}				
				if (maxMatchScore > MATCH_THRESHOLD) bestFitCategory = matchedCategory;				
				else{
					return bestFitCategory;
				}				

			}
			else{
				return bestFitCategory;		
			} 
			
			// Example: with searchDepth 1, the descent stops on the first child whose level is 1
			// or lower.
			if (meetsUserRequirements(bestFitCategory, leastNumberOfMapsWanted, desiredCategoryDepth)) return bestFitCategory;				
			
			level++;			
		} //end while		
				
	}
	
	private int distanceToTargetCategory(Category category, DocumentRep documentRep, Category targetCategory) throws Exception {
		
		Category bestFitCategory = category;
		Category virtualCategory = null;
		int level=1;
		int distance=0;
		
		String mapName = documentRep.getDocumentInfo().getName();
		// Membership is checked by document name here, whereas getCategory matches by resource id.
		if (!containsMap(category, mapName)){
			return -1; //documentRep not contained
		}
	
		
		while (true){
			if (bestFitCategory.getNumSubcategories()>0){
				Category matchedCategory = null;
				float maxMatchScore = 0.0f;				
				
				Enumeration enumCategoryIds = bestFitCategory.getSubcategoryIds();
				while (enumCategoryIds.hasMoreElements()){
					ObjectId categoryId = (ObjectId) enumCategoryIds.nextElement();
					Category nextCategory = MMU.getCategory(categoryId);
					float matchScore = nextCategory.matchDocument(documentRep);
					
					if (matchScore>maxMatchScore){
						maxMatchScore = matchScore;
						matchedCategory = nextCategory;
					}
				}
								
				// matchedCategory is null when no subcategory scores above 0, so this call
				// is skipped in that case.
				if (matchedCategory != null && !containsMap(matchedCategory, mapName)) distance++;
				
				if (maxMatchScore > MATCH_THRESHOLD) bestFitCategory = matchedCategory;								
				else{
					// The ids are compared by reference, not with equals(). The result is -1
					// unless targetCategory carries the same ObjectId instance that is stored in
					// the tree.
					if (bestFitCategory.getId()!=targetCategory.getId()) return -1;
					return distance;
				}				

			}
			else{
				if (bestFitCategory.getId()!=targetCategory.getId()) return -1;
				return distance;		
			} 			
			level++;			
		} //end while		
				
	}	
	
	/**
	 * Whether a given category contains a specified cmap 
	 */
	private boolean containsMap(Category category, String mapName){		
		Enumeration enumDocuInfos = category.getAssignedDocumentInfos();
		while (enumDocuInfos.hasMoreElements()){
			DocumentInfo documentInfo = (DocumentInfo) enumDocuInfos.nextElement();
			if (documentInfo.getName().compareTo(mapName)==0) return true;
		}
		return false;
	}

	
	/**
	 * Each pass moves into the first child that contains resourceId. When none does, the current
	 * category is returned even if targetLevel has not been reached.
	 */
	private Category getSubcategory(Category category, ObjectId resourceId, int targetLevel) throws Exception {
		int currentLevel = 0;
		Category currentCategory = category;
		
		while (currentLevel<targetLevel){
			System.out.println("Current level: "+currentLevel); //DEBUG
			Category subcategory = null;
			Enumeration enumCategoryIds = currentCategory.getSubcategoryIds();
			while (enumCategoryIds.hasMoreElements()){
				System.out.println("Examine next subcategory."); //DEBUG
				ObjectId categoryId = (ObjectId) enumCategoryIds.nextElement();
				Category nextCategory = MMU.getCategory(categoryId);
				if (nextCategory.containsMap(resourceId)){
					System.out.println("Contains map..."); //DEBUG
					subcategory = nextCategory;
					break;
				}
			}
			if (subcategory == null) {
				System.out.println("Abort: report recent category"); //DEBUG
				return currentCategory;
			}
			currentLevel++;
			currentCategory = subcategory;			
		}
		
		return currentCategory;
	}
	
	
	/**
	 * The breadth is cubed, so small percentages stay near the minimum. Example: with a maximum of
	 * 100 and a minimum of 4, 50% gives (int)(96*0.125)+4 = 16. A value of 100% gives the maximum
	 * and 0% gives the minimum.
	 */
	private int computeLeastNumberOfMapsWanted(int percentageBreadth) {
		
		int leastNumberOfMapsWanted = ((int)((CategoryIndexManager.MAX_SIZE_CATEGORY_FOR_KD
											-CategoryIndexManager.MIN_CLUSTER_SIZE)*Math.pow((percentageBreadth/100f),3)))											
											+CategoryIndexManager.MIN_CLUSTER_SIZE;	
																																						
		// This only warns when the count exceeds the maximum and the maximum is below the minimum.
		// The computed value is returned anyway.
		if (leastNumberOfMapsWanted>CategoryIndexManager.MAX_SIZE_CATEGORY_FOR_KD
			&& CategoryIndexManager.MAX_SIZE_CATEGORY_FOR_KD<CategoryIndexManager.MIN_CLUSTER_SIZE){
			System.err.println("CategoryIndexManager: Keyword correlations are missing!");
		}
																
		return leastNumberOfMapsWanted;							 										
	}
	
	/**
	 * Integer division truncates: a root at level 3 with 50% gives a depth of 1.
	 */
	private int computeSearchDepth(Category rootCategory, int percentageBreadth){
		int rootCategoryLevel = rootCategory.getLevel();
		int searchDepth = (rootCategoryLevel*percentageBreadth)/100;
		
		System.out.println("CategoryIndex: rootCategoryLevel "+rootCategoryLevel);
		return searchDepth;								
	}	
	
	/**
	 * Either condition is enough. Levels grow from the leaves upward, because addSubcategory
	 * raises a level to one above its deepest child. So a category that is low enough in the tree
	 * or small enough ends the search.
	 */
	private boolean meetsUserRequirements(Category category, int leastNumberOfMapsWanted, int searchDepth){
		int categorySize = category.getSize();
		int levelOfMatchedCategory = category.getLevel();
		System.out.println("Category Index (meetsUserRequirements)");
		System.out.println("searchDepth "+searchDepth);
		System.out.println("levelOfMatchedCategory "+levelOfMatchedCategory);
		System.out.println("categorySize "+categorySize);
		System.out.println("leastNumberOfMapsWanted "+leastNumberOfMapsWanted);
		System.out.println("");
		
		if (levelOfMatchedCategory <= searchDepth) return true;
		if (categorySize <= leastNumberOfMapsWanted) return true;
		return false;
	}

}
