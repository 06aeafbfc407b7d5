package nlk.compare.cmapCompare;

import core.base.Core;

import java.util.Hashtable;
import java.util.Vector;

import nlk.base.Entity;
import nlk.base.ExtColor;
import nlk.compare.CompareStatistic;
import nlk.compare.TwoCmapComparison;

/**
 * Contract used by CmapCompareTool to run a comparator and to highlight or select its matches in
 * the source and target maps.
 */
public interface CmapComparator 
{
	/**
	 * Whenever partial marking is needed this flag indicates 
	 * whether the entity is shared in both maps.
	 */
	public static final boolean MARK_MATCHED = true;	

	/**
	 * Whenever partial marking is needed this flag indicates 
	 * whether the entity is not shared in both maps.
	 */
	public static final boolean MARK_UNMATCHED = false;	
	
	/**
	 * To be used by textComparatorTool to indicate no match.
	 */
	public static final int NO_MATCH = 0;

	/**
	 * To be used by textComparatorTool to indicate full match.
	 */
	public static final int FULL_MATCH = 100;

	/**
	 * This should be implemented to return a unique sequence
	 * number which is used at runtime to sort the comparators
	 * in the specified order.
	 * 
	 * @return the sequence number of this comparator.
	 */
	public abstract Integer getCompareSequenceNum();
	/**
	 * This should be used to return a short name describing
	 * the comparator. This string is displayed in many places
	 * throughout the application.
	 */
	public abstract String getComparatorName();
	/**
	 * Short human-readable description of what this comparator compares.
	 */
	public abstract String getComparatorDescription();
	
	/**
	 * Initialize whatever components/classes/etc.. are needed in order 
	 * to compare the two concept maps.
	 * 
	 * @param core - reference to core object
	 */
	public abstract void initialize(Core core);
	
	/**
	 * Compare the contents of the two concept maps.
	 * 
	 * @param textCompareResult - the results of the text comparison of two compared concept maps.
	 */
	public abstract void compare(TwoCmapComparison textCompareResult);
	
	/**
	 * Return the statistics for this comparator
	 * 
	 * @return CompareStatistic pointing to this comparator itself 
	 */
	public abstract CompareStatistic getStatistics();
	
	/**
	 * This returns all Text Comparator statistics.
	 * 
	 * @return - a vector of CompareStatistic items
	 */
	public Vector getTextCompareStatistics();
	
	/**
	 * Return a vector of all the matched source cmap entities that have
	 * a match in the target.
	 * 
	 * @return the matching source entities
	 */
	public Vector getAllMatchingSourceEntities();
	
	/**
	 * Mark all the matched entities in the source cmap
	 */
	public void styleAllSourceEntities(boolean mark);
	/**
	 * Mark all the matched entities in the source cmap that match the entities in the hashtable.
	 * Note: The hashtable key contains the matched entity in the source cmap.
	 * 
	 * @param hash - hashtable containing the matched source cmap entities
	 * @param mark - MARK_MATCHED to mark, MARK_UNMATCHED to remove marking
	 */
	public void styleSourceEntities(Hashtable hash, boolean mark);
	/**
	 * Mark all the matched src entities context which is limited by the target vector elements
	 * 
	 * @param tgtVect - target entity vector
	 * @param mark - MARK_MATCHED to mark, MARK_UNMATCHED to remove marking
	 */
	public void styleSourceEntities(Vector tgtVect, boolean mark);
	/**
	 * Mark the matched entities in the source cmap that have a match to the given
	 * entity in the target cmap.
	 * 
	 * @param tgtEntity the target entity that touched off the request
	 * @param mark - MARK_MATCHED to mark, MARK_UNMATCHED to remove marking
	 */
	public void styleSourceEntities(Entity tgtEntity, boolean mark);
	/**
	 * Mark all the matched entities in the target cmap
	 * @param mark - MARK_MATCHED to mark, MARK_UNMATCHED to remove marking
	 */
	public void styleAllTargetEntities(boolean mark);
	/**
	 * Mark all the matched entities in the target cmap that match the entities
	 * in the hashtable.
	 * Note: The hashtable key contains the matched entity in the source cmap.
	 * 
	 * @param hash - hashtable keyed by the matched source cmap entities
	 * @param mark - MARK_MATCHED to mark, MARK_UNMATCHED to remove marking
	 */
	public void styleTargetEntities(Hashtable hash, boolean mark);
	/**
	 * Mark the matched entities in the target cmap that have a match to the given
	 * entity in the source cmap.
	 * 
	 * @param srcEntity the source entity that touched off the request
	 * @param mark - MARK_MATCHED to mark, MARK_UNMATCHED to remove marking
	 */
	public void styleTargetEntities(Entity srcEntity, boolean mark);
	/**
	 * Mark all the matched target entities of the given source entity vector
	 * 
	 * @param srcVect - source entity vector
	 * @param mark - MARK_MATCHED to mark, MARK_UNMATCHED to remove marking
	 */
	public void styleTargetEntities(Vector srcVect, boolean mark);

	/**
	 * Return the correct match color defined for this type of comparator.
	 * 
	 * @param e - the entity to be highlighted
	 * @param matchLevel - match score/level
	 * 
	 * @return - the color to be used to paint an entity with the given match score/level.
	 */
	public ExtColor getMatchColor(Entity e, int matchLevel);
	
	/**
	 * Return the correct style to be used for painting the matched entities.
	 * 
	 * @param e - the entity to be highlighted
	 * 
	 * @return - the style to be used to paint the entity.
	 */
	public String getMatchStyle(Entity e);
}
