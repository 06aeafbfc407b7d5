package nlk.compare.cmapCompare;

import core.base.Core;
import core.exception.EvtHandlersFailedXcp;
import core.exception.InvalidParameterXcp;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.base.Entity;
import nlk.base.ExtColor;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalEntity;
import nlk.base.ObjectId;
import nlk.compare.CompareMod;
import nlk.compare.TwoCmapComparison;
import nlk.compare.textCompare.EntityEquality;
import nlk.event.cmap.CMapDeselectEntityEvt;
import nlk.event.cmap.CMapSelectEntityEvt;
import nlk.exception.ItemNotFoundXcp;
import nlk.util.CMapComponent;

/**
 * Base for comparators that colour matched entities by writing a per-comparator style key into
 * each graphical entity's style sheet; subclasses supply the key, the colour and the match
 * lookups.
 */
public abstract class BaseCmapComparator implements CmapComparator 
{
	/**
	 * Default highlighting color when two entities exactly match
	 */
	public static final ExtColor COLOR_EXACT_MATCH = new ExtColor(166, 226, 179);
	/**
	 * Default highlighting color when no match 
	 */
	public static final ExtColor COLOR_NO_MATCH = new ExtColor(0xFF0000);
	/**
	 * Default highlighting color when two entities half-match
	 */
	public static final ExtColor COLOR_HALF_MATCH = new ExtColor(0xFFFF00);
	
	protected Core _core = null;
	
	/**
	 * The results of the text comparison of two compared concept maps.
	 */
	protected TwoCmapComparison _textCompareResult = null;
	
	/**
	 * Cache of the original style values of the highlighted graphical entities,
	 * keyed by graphical entity id, so they can be restored when unmarking.
	 * 
	 * This cache is purged upon the initialize() call.
	 */
	protected static Hashtable _savedStyles = new Hashtable();

	/**
	 * Cached in place of an original style value when the entity had none.
	 */
	private static final Object NO_SAVED_STYLE = new Object();

	public BaseCmapComparator() {}
	
	public abstract Integer getCompareSequenceNum();
	public abstract String getComparatorName();
	public abstract String getComparatorDescription();

	/**
	 * Initialize the comparator 
	 * @param core - reference to the core object
	 */
	public void initialize(Core core)
	{
		_core = core;
		// Replacing the table rather than clearing it leaves any reference taken earlier pointing
		// at the old entries.
		if(_savedStyles.size() > 0)
			_savedStyles = new Hashtable();
	}
	
	public void compare(TwoCmapComparison textCompareResult) 
	{
		// Every styling method dereferences this, so compare must run before any mark or unmark
		// call.
		_textCompareResult = textCompareResult;
	}
	
	/**
	 * Return the color used to highlight the entity.
	 * 
	 * @param e - the entity to be highlighted
	 * @param matchLevel - match score/level
	 * 
	 * @return the color to be used to highlight the entity in context.
	 * <br/><br/>
	 * This can only be called on already matched entities
	 */
	public abstract ExtColor getMatchColor(Entity e, int matchLevel);

	/**
	 * Return a unique style key to associate this comparator with the 
	 * graphical representation of the compared entity.
	 * @param e - the entity to be matched 
	 * @return - the style key to be used in highlighting the entity.
	 */
	public abstract String getMatchStyle(Entity e);

	/**
	 * Return all source entities for this comparator that have a match in the target.
	 */
	public abstract Vector getAllMatchingSourceEntities();
	
	/**
	 * Mark all matched source entities.
	 */
	public abstract void styleAllSourceEntities(boolean mark);
	
	/**
	 * Mark all matched target entities.
	 */
	public abstract void styleAllTargetEntities(boolean mark);
	
	/**
	 * Style all the matching source entities selected.
	 * <br>
	 * Note: The hashtable key contains the matched entity in the source cmap.
	 */
	public void styleSourceEntities(Hashtable srcEntities, boolean mark)
	{
		// A null table is a no-op; only the keys (source entities) are used, values are ignored.
		if(srcEntities == null)
			return;
		
		Enumeration cEnum = srcEntities.keys();
		while(cEnum.hasMoreElements())
		{
			Entity srcEntity = (Entity) cEnum.nextElement();
			try
			{
				// Marking always passes level 100, so getMatchColor never sees a half-match level
				// from this path.
				if(mark)				
					markMatch(_textCompareResult.getSourceCMapComponent(),	srcEntity, FULL_MATCH);
				else
					unmarkMatch(_textCompareResult.getSourceCMapComponent(), srcEntity);
			}
			catch(ItemNotFoundXcp e) 
			{
				// A failure on one entity is printed and the loop moves on to the remaining keys.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Style all the matching target entities.
	 * <br>
	 * Note: The hashtable key contains the matched entity in the source cmap.
	 */
	public void styleTargetEntities(Hashtable srcEntities, boolean mark)
	{
		if(srcEntities == null)
			return;
		
		Enumeration srcEnum = srcEntities.keys();
		while(srcEnum.hasMoreElements())	
		{
			Entity srcEntity = (Entity) srcEnum.nextElement();
			styleTargetEntities(srcEntity, mark);
		}
	}

	/**
	 * Return the matching entities in the target cmap of the given entity from
	 * the source
	 * 
	 * @param sourceEntity - the source entity
	 * 
	 * @return Vector of EntityEquality items of matching target entities. Return null if no matches exists
	 */
	public abstract Vector getMatchingTargetEntities(Entity sourceEntity);

	/**
	 * Return the matching entities in the source cmap of the given entity from
	 * the target
	 * 
	 * @param targetEntity - the target entity
	 * 
	 * @return Vector of EntityEquality items of matching source entities. Return null if no matches exists
	 */
	public abstract Vector getMatchingSourceEntities(Entity targetEntity);

	/**
	 * Style the matching target entities from the given source entity
	 * 
	 * @param srcEntity - source entity that originates the request
	 * @param mark - MARK_MATCHED to mark, MARK_UNMATCHED to remove marking
	 */
	public void styleTargetEntities(Entity srcEntity, boolean mark)
	{
		// Null entity or no matches (null vector) both end quietly without touching the map.
		if(srcEntity == null)
			return;
		
		Vector matchingTargetEntities = getMatchingTargetEntities(srcEntity); 
		
		if(matchingTargetEntities == null)
			return;

		for(int i = 0; i < matchingTargetEntities.size(); i++)
		{
			EntityEquality ee = (EntityEquality) matchingTargetEntities.elementAt(i);
			// Each item is an EntityEquality whose target side is the entity drawn in the target
			// map.
			Entity tgtEntity = ee.getTargetEntity();
			
			try
			{
				if(mark)				
					markMatch(_textCompareResult.getTargetCMapComponent(), tgtEntity, FULL_MATCH);
				else
					unmarkMatch(_textCompareResult.getTargetCMapComponent(), tgtEntity);
			}
			catch(ItemNotFoundXcp e) 
			{
				e.printStackTrace();
			}			
		}
	}

	/**
	 * Style the matching target entities from the given source vector
	 * 
	 * @param srcEntityVector - vector containing source entities in context to be processed (This is the matched key vector).
	 * @param mark - MARK_MATCHED to mark, MARK_UNMATCHED to remove marking
	 */
	public void styleTargetEntities(Vector srcEntityVector, boolean mark)
	{
		if(srcEntityVector == null)
			return;

		for(int i = 0; i < srcEntityVector.size(); i++)
		{
			Entity srcEntity = (Entity) srcEntityVector.elementAt(i);
			this.styleTargetEntities(srcEntity, mark); 
		}		
	}
	
	/**
	 * Style the matching source entities from the given target entity
	 * 
	 * @param tgtEntity - target entity that originates the mark request
	 * @param mark - MARK_MATCHED to select, MARK_UNMATCHED to remove selection
	 */
	public void styleSourceEntities(Entity tgtEntity, boolean mark)
	{
		if(tgtEntity == null)
			return;
		
		Vector matchingSourceEntities = getMatchingSourceEntities(tgtEntity); 
		
		if(matchingSourceEntities == null)
			return;

		for(int i = 0; i < matchingSourceEntities.size(); i++)
		{
			EntityEquality ee = (EntityEquality) matchingSourceEntities.elementAt(i);
			// The target side of each reverse match is taken as the source-map entity to select.
			Entity srcEntity = ee.getTargetEntity();
			
			try
			{
				// Unlike the target path, source entities are selected through events rather than
				// restyled.
				if(mark)				
					selectMatch(_textCompareResult.getSourceCmap(), srcEntity, FULL_MATCH);
				else
					deselectMatch(_textCompareResult.getSourceCmap(), srcEntity);
			}
			catch(Exception e) 
			{
				// Any exception, including event handler failures, is printed and skipped so the
				// other matches are still processed.
				e.printStackTrace();
			}			
		}		
	}
	
	/**
	 * Style the matching source entities from the given target vector
	 * 
	 * @param tgtEntityVector - vector containing target entities in context to be processed (This is the matched key vector).
	 * @param mark - MARK_MATCHED to select, MARK_UNMATCHED to remove selection
	 */
	public void styleSourceEntities(Vector tgtEntityVector, boolean mark)
	{
		if(tgtEntityVector == null)
			return;
		
		for(int i = 0; i < tgtEntityVector.size(); i++)
		{
			Entity tgtEntity = (Entity) tgtEntityVector.elementAt(i);
			styleSourceEntities(tgtEntity, mark);
		}		
	}
	
	/**
	 * Based on the match level use the appropriate color to highlight the matching entities.
	 * The original style value is saved so that it can be restored on unmarking.
	 * 
	 * @param cmc - CmapComponent wrapping the entity being marked.
	 * @param e - the entity in context.
	 * @param matchLevel - match score as returned by the match value returned by the EntityEquality class.
	 * @throws ItemNotFoundXcp if no graphical entity exists for the given cmap
	 */
	protected synchronized void markMatch(CMapComponent cmc, Entity e, int matchLevel) throws ItemNotFoundXcp
	{
		if(cmc == null || e == null)
			return;

		ObjectId containerId = cmc.getGraphicalConceptMapRef().getId();
		GraphicalEntity ge = e.getGraphicalRepRef(containerId);

		if(ge == null)
			return;

		// Only the first mark saves the original value; marking again must not overwrite it with
		// the highlight colour, or unmarking could not restore it.
		if(_savedStyles.get(ge.getId()) == null)
		{
			Object origStyleVal = ge.getStyleSheet().get(getMatchStyle(e));
			// If the entity had no value for the key, a placeholder is saved, and unmarking just
			// removes the key.
			_savedStyles.put(ge.getId(), origStyleVal != null ? origStyleVal : NO_SAVED_STYLE);
		}

		ge.getStyleSheet().put(getMatchStyle(e), getMatchColor(e, matchLevel));
		cmc.redrawEntity(ge);
	}
	
	/**
	 * Select the matched entity.
	 */
	protected void selectMatch(GraphicalConceptMap map, Entity e, int matchLevel) throws ItemNotFoundXcp, EvtHandlersFailedXcp, InvalidParameterXcp
	{
		if(map == null || e == null)
			return;

		ObjectId containerId = map.getId();
		GraphicalEntity ge = e.getGraphicalRepRef(containerId);

		if(ge == null)
			return;

		CMapSelectEntityEvt cmesEvt = new CMapSelectEntityEvt();
		// The event targets the component in focus in the window showing this map.
		cmesEvt._cmapComp = CompareMod.getInstance().getWndForCmap(map).getCMapComponentInFocus();
		cmesEvt._ge = ge;

		_core.postModuleEvt(cmesEvt);
	}

	/**
	 * Deselect the matched entity.
	 */
	protected void deselectMatch(GraphicalConceptMap map, Entity e) throws ItemNotFoundXcp, EvtHandlersFailedXcp, InvalidParameterXcp
	{
		if(map == null || e == null)
			return;

		ObjectId containerId = map.getId();
		GraphicalEntity ge = e.getGraphicalRepRef(containerId);

		if(ge == null)
			return;

		CMapDeselectEntityEvt cmesEvt = new CMapDeselectEntityEvt();
		cmesEvt._cmapComp = CompareMod.getInstance().getWndForCmap(map).getCMapComponentInFocus();
		cmesEvt._ge = ge;

		_core.postModuleEvt(cmesEvt);
		
	}

	/**
	 * Unmark the matched entity.
	 */
	protected synchronized void unmarkMatch(CMapComponent cmc, Entity e) throws ItemNotFoundXcp
	{
		// Unlike markMatch, a missing concept map reference is tolerated here and returns quietly.
		if(cmc == null || e == null || cmc.getGraphicalConceptMapRef() == null)
			return;

		ObjectId containerId = cmc.getGraphicalConceptMapRef().getId();
		GraphicalEntity ge = e.getGraphicalRepRef(containerId);

		if(ge == null)
			return;

		// The key is removed first so an entity with no saved value ends up without the highlight
		// key at all.
		ge.getStyleSheet().remove(getMatchStyle(e));
		// The saved value stays in the cache after restoring, so a later mark will not save again.
		if(_savedStyles.get(ge.getId()) != null && _savedStyles.get(ge.getId()) != NO_SAVED_STYLE)
		{
			ge.getStyleSheet().put(getMatchStyle(e), _savedStyles.get(ge.getId()));
		}
		cmc.redrawEntity(ge);
	}
}
