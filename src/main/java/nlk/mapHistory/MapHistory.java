/*
 * Records map-editing actions in order and keeps, for each one, a comma-separated export row and a
 * step number. appendAction and changeLastAction update these in parallel under a lock on the
 * action vector. The export row is built by getExportStringForActionEvent from the event that
 * caused the action, with getEntityExportDetail and styleToString filling in the entity columns.
 * The action and export vectors and the saved-recording date live in the inherited hashtable:
 * initialize puts them there, updateHashtable writes the date and updateTransients reads all three
 * back. Step numbers are not stored; they are cached and rebuilt from consecutive event ids
 * whenever the cache is null.
 */
package nlk.mapHistory;

import core.event.ModuleEvt;
import core.util.SysUtils;

import java.awt.Rectangle;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import nlk.annotate.AnnotateEntity;
import nlk.annotate.AnnotateGraphicalEntity;
import nlk.base.DrawingContext;
import nlk.base.ExtDate;
import nlk.base.ExtVector;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalLinkingPhrase;
import nlk.base.GraphicalNode;
import nlk.base.GraphicalResourceGroup;
import nlk.base.GraphicalResourceLink;
import nlk.base.ObjectId;
import nlk.base.Resource;
import nlk.base.StyleSheet;
import nlk.event.cmap.CMapBidirectionalValueChangedEvt;
import nlk.event.cmap.CMapBigNodeExpandedStateChangedEvt;
import nlk.event.cmap.CMapEntityAddedEvt;
import nlk.event.cmap.CMapEntityCtrlPtModifiedEvt;
import nlk.event.cmap.CMapEntityDeletedEvt;
import nlk.event.cmap.CMapEntityEvt;
import nlk.event.cmap.CMapEntityLocationModifiedEvt;
import nlk.event.cmap.CMapEntityStylesAddedEvt;
import nlk.event.cmap.CMapEntityStylesModifiedEvt;
import nlk.event.cmap.CMapEntityTextModifiedEvt;
import nlk.event.cmap.CMapEvt;
import nlk.event.cmap.CMapModifiedLayoutEvt;
import nlk.event.cmap.CMapNodeAddedToBigNodeEvt;
import nlk.event.cmap.CMapNodeRemovedFromBigNodeEvt;
import nlk.event.cmap.CMapNodesMergedEvt;
import nlk.event.cmap.CMapReplaceVisibleMapEvt;
import nlk.event.cmap.CMapReversedConnectionDirectionEvt;
import nlk.event.cmap.CMapVectorEvtInterface;
import nlk.event.cmap.CMapVectorOfEntitiesLocationModifiedEvt;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;
import nlk.util.CMapComponent;
import nlk.util.storableEvents.Action;
import nlk.util.storableEvents.EntityModifiedAction;

/**
 * Default resource type for map histories.
 *
 */
public class MapHistory extends Resource 
{

    /**
     * Create a new MapHistory.
     */
    public MapHistory()
    {
        super( TRANSIENT_VARIABLE_COUNT );
        
        // Runs after the Resource constructor so the two vectors can be registered in its
        // hashtable; it only creates vectors that are still null.
        this.initialize();
    }

    /**
     * Create a MapHistory associated with a given id.
     * @param id The identifier the Resource
     */
    public MapHistory( ObjectId id )
    {
        super( id, TRANSIENT_VARIABLE_COUNT );
        
        this.initialize();
    }


	/**
	 * Appends the action, gives it a step number and stores its export row, so the action, step
	 * and export lists grow together by one.
	 */
	public void appendAction(Action newChange, ModuleEvt sourceEvt)
	{
		// changeLastAction locks the same vector, so an append and a replacement of the last entry
		// cannot interleave.
		synchronized(_vActions)
		{
			Action lastAction = null;
			if(_vActions.size() > 0)
				 lastAction = (Action)_vActions.lastElement();
			
			// The step numbers are taken before the action is appended, so a rebuild leaves it
			// out. The step computed below uses only them, so the new entry is the last one.
			Vector stepNumbers = getActionStepNumbers();
			
			_vActions.addElement(newChange);
			
			// Example: cached steps [0,0,1] and a new action whose event id matches the last
			// action's gives step 1; a different or null id gives step 2, making [0,0,1,1] or
			// [0,0,1,2].
			Integer stepNumber = null;
			// actions sharing the previous action's event id belong to the same step
			if ((lastAction != null) && (lastAction.getEventId() != null) && lastAction.getEventId().equals(newChange.getEventId()))
				stepNumber = getMaxStepNumber();
			else stepNumber = getStepCount();
			stepNumbers.add(stepNumber);   
			
			// The returned text can hold several rows, one per affected entity, each ending with
			// the row delimiter, or be empty for an unknown event.
			String changeExportString = getExportStringForActionEvent(newChange, sourceEvt, stepNumber);
			_vActionExportStrings.addElement(changeExportString);
			
        	System.out.println("MapHistory::appendAction = " + changeExportString);
		}

	}
	
	/**
	 * Returns the stored vector itself, so callers see later appends and replacements.
	 */
	public ExtVector getExportStrings()
	{
		return _vActionExportStrings;
	}

	/**
	 * Describes a style as "style:name type:type" when either is set, otherwise as key=value pairs
	 * whose key mentions the entity's kind.
	 */
	private String styleToString( StyleSheet ss, GraphicalEntity ge ) {
		StringBuffer nameTypeVals = new StringBuffer();
		if ( ss.getName() != null ) { nameTypeVals.append("style:"); nameTypeVals.append(ss.getName()); }
		if ( ss.getType() != null && ss.getType().length() > 0 ) { nameTypeVals.append(" type:"); nameTypeVals.append( ss.getType()); }
		if ( nameTypeVals.length() == 0 ) { // none of these had values
			Enumeration keys = ss.getAllKeys();
			String keysString = "";
			String key = null;
                        String val = null;
			int i = 0;
			// At most seven keys are read; i reaches 7 exactly when seven or more keys exist,
			// because the increment only happens after hasMoreElements returns true.
			while ( keys.hasMoreElements() && i++ < 7 ) {
				key = (String)keys.nextElement();
				if ( ( ge instanceof GraphicalConnection && key.indexOf("connection") != -1) 
				|| ( ge instanceof GraphicalConcept && key.indexOf("concept") != -1 )
				|| ( ge instanceof GraphicalLinkingPhrase && key.indexOf("linking") != -1 )
				|| ( ge instanceof GraphicalConceptMap && key.indexOf("conceptmap") != -1 )
				)
				{
                    val = ss.get( key ).toString();
                    // Long bitmap values are replaced by a placeholder so image data does not end
                    // up in the row.
                    if ( key.endsWith("bitmap") && val.length() > 10 ) {
                        val = "[image]";
                    }
                    keysString = keysString + key + "=" + val + " ";
				}
			}
			// A style with seven or more keys is reported as the default style, dropping any
			// matched pairs; with fewer keys the matched pairs, possibly none, are used.
			if ( i >= 7 ) {
				nameTypeVals.append("style: Default" );
			}
			else 
				nameTypeVals.append(keysString);
		}
		return nameTypeVals.toString();
	}
	
	/**
	 * Its eight columns follow the order getExportStringForActionEvent writes: four common fields,
	 * the action type, then the three columns from getEntityExportDetail.
	 */
	public static String getExportHeaderRow()
	{
		return "datetime [dow mon dd hh:mm:ss:mils zzz yyyy],user id,step number,event id,action type,entity type,entity id,entity desc" + getExportRowDelimiter();
	}
	
	/**
	 * Cached delimiter, null until getExportRowDelimiter first runs, after which it is reused.
	 */
	public static String _lineEnd = null;
	/**
	 * Mac OS X gets a bare carriage return and Windows NT/2K gets carriage return plus line feed;
	 * other systems use the JVM line separator.
	 */
	public static String getExportRowDelimiter()
	{
		if (_lineEnd != null)
			return _lineEnd;

		_lineEnd = System.getProperty("line.separator");
		if (SysUtils.currentOS() == SysUtils.MAC_OS_X)
			_lineEnd = "\r";
		else if (SysUtils.currentOS() == SysUtils.WIN_OS_NT_2K)
			_lineEnd = "\r\n";  //usual for Windows

		return _lineEnd;
		
	}
	
	/** 
	 * Returns a string which represents the actual history as a comma delimited line. 
	 * Some fields are delimited by ':' for key-value pairs.
	 * @param actual
	 * @return Text history of string
	 */	
	private String getExportStringForActionEvent(Action actual,ModuleEvt entityEvt, Integer stepNumber )
	{
		//Common pieces
        StringBuffer actionStr = new StringBuffer();
		// Date.toString has no milliseconds, so they are inserted right after the seconds.
		Date evtDate = new Date(actual.getTime());
		String evtDateStr = evtDate.toString();
		// The last colon is the one before the seconds, so +3 points just past them; "14:07:09
		// EST" with 5 ms becomes "14:07:09:5 EST", without zero padding.
		int secondsEndIdx = evtDateStr.lastIndexOf(':') + 3;
		if (secondsEndIdx > 0) {
			Calendar evtCalendar = Calendar.getInstance();
			evtCalendar.setTimeInMillis(actual.getTime());
			String milliStr = String.valueOf(evtCalendar.get(Calendar.MILLISECOND));
			evtDateStr = evtDateStr.substring(0, secondsEndIdx) + ":" + milliStr + evtDateStr.substring(secondsEndIdx);
		}
		actionStr.append( evtDateStr );
        actionStr.append(",");
        actionStr.append(actual.getClientUserName());
        actionStr.append(",");
        actionStr.append(stepNumber.toString());
        actionStr.append(",");
        // Actions with an event id show it; those without fall back to their action id, so this
        // column mixes both kinds.
        actionStr.append( (actual.getEventId() != null ? actual.getEventId().toString() : actual.getActionId()));  //use event ID (new) or Action-event ID (old actions)
        actionStr.append(",");
        
        //Stuff that varies per type
        String prefix = actionStr.toString();
    	String suffix = getExportRowDelimiter();
        StringBuffer toReturn = new StringBuffer();
        // A missing source event yields no row at all, even though the common prefix was already
        // built.
        if(entityEvt == null) return "";
        DrawingContext dc = null;
        // Only CMapEvt events carry a component; without a drawing context, getEntityExportDetail
        // leaves out the bounds.
        if (entityEvt instanceof CMapEvt)
        {
            CMapComponent cmc = ((CMapEvt)entityEvt)._cmapComp;
            if (cmc != null)
            	dc = cmc.getDrawingContext();
        }
        
        // Each added entity gets its own row with the same prefix; getEntities turns single-entity
        // events into a one-element list.
        if (entityEvt instanceof CMapEntityAddedEvt)
        {
        	Vector v = getEntities((CMapEntityAddedEvt)entityEvt);
        	Enumeration e = v.elements();
            prefix = prefix + "Add,";
        	while (e.hasMoreElements()){
        		toReturn.append(prefix);       		
        		GraphicalEntity ge = (GraphicalEntity) e.nextElement();
        		toReturn.append(getEntityExportDetail(ge, dc));
        		toReturn.append(suffix);
        	}
        }
        else if (entityEvt instanceof CMapEntityDeletedEvt )
        {
        	Vector v = getEntities((CMapEntityDeletedEvt) entityEvt);
        	Enumeration e = v.elements();
            prefix = prefix + "Delete,";
        	while (e.hasMoreElements()){
        		toReturn.append(prefix);
        		GraphicalEntity ge = (GraphicalEntity) e.nextElement();
        		toReturn.append(getEntityExportDetail(ge, dc));
        		toReturn.append(suffix);
        	}
        }
        else if (entityEvt instanceof CMapVectorOfEntitiesLocationModifiedEvt)
        {
        	Vector v = ((CMapVectorOfEntitiesLocationModifiedEvt)entityEvt)._vEntities;
            prefix = prefix + "Move,";
        	// Only nodes produce rows here; connections or other entities in the moved set are
        	// skipped.
        	for(int i = 0; i < v.size(); i++){
        		GraphicalEntity ge = (GraphicalEntity)v.elementAt(i);
        		if(ge instanceof GraphicalNode){
        			toReturn.append(prefix);
            		toReturn.append(getEntityExportDetail(ge, dc));
            		toReturn.append(suffix);
        		}
        	}
        	
        }
        else if (entityEvt instanceof CMapEntityLocationModifiedEvt)
        {
            prefix = prefix + "Move,";
        	toReturn.append(prefix);
        	GraphicalEntity ge = ((CMapEntityLocationModifiedEvt)entityEvt)._ge;
        	toReturn.append(getEntityExportDetail(ge, dc));
        	toReturn.append(suffix);
        }
        else if (entityEvt instanceof CMapEntityTextModifiedEvt)
        {
            prefix = prefix + "Modify Text,";
        	toReturn.append(prefix);
        	GraphicalEntity ge = ((CMapEntityTextModifiedEvt)entityEvt)._ge;
        	toReturn.append(getEntityExportDetail(ge, dc));
        	toReturn.append(suffix);
        }
        else if (entityEvt instanceof CMapEntityStylesAddedEvt)
        {
            prefix = prefix + "Style,";
        	toReturn.append(prefix);
        	GraphicalEntity ge = ((CMapEntityStylesAddedEvt)entityEvt)._ge;
        	toReturn.append(getEntityExportDetail(ge, dc));
        	toReturn.append(" ");
        	toReturn.append(styleToString(((CMapEntityStylesAddedEvt)entityEvt)._styles, ge));
        	toReturn.append(suffix);
        }
        else if (entityEvt instanceof CMapEntityStylesModifiedEvt)
        {
            prefix = prefix + "Style,";
        	toReturn.append(prefix);
        	GraphicalEntity ge = ((CMapEntityStylesModifiedEvt)entityEvt)._ge;
        	toReturn.append(getEntityExportDetail(ge, dc));
        	toReturn.append(" ");
        	toReturn.append(styleToString(((CMapEntityStylesModifiedEvt)entityEvt)._styles, ge));
        	toReturn.append(suffix);
        }
        else if (entityEvt instanceof CMapNodeAddedToBigNodeEvt)
        {
        	Vector v = getEntities((CMapNodeAddedToBigNodeEvt)entityEvt);
        	Enumeration e = v.elements();
            prefix = prefix + "Nested Add,";
        	while (e.hasMoreElements()){
        		toReturn.append(prefix);
        		GraphicalEntity ge = (GraphicalEntity) e.nextElement();
        		toReturn.append(getEntityExportDetail(ge, dc));
        		toReturn.append(" into:");
                toReturn.append(((CMapNodeAddedToBigNodeEvt)entityEvt)._geBigNode.getId());
        		toReturn.append(suffix);
        	}
        }
        else if (entityEvt instanceof CMapNodeRemovedFromBigNodeEvt)
        {
        	Vector v = getEntities((CMapNodeRemovedFromBigNodeEvt)entityEvt);
        	Enumeration e = v.elements();
            prefix = prefix + "Nested Remove,";
        	while (e.hasMoreElements()){
        		toReturn.append(prefix);
        		GraphicalEntity ge = (GraphicalEntity) e.nextElement();
        		toReturn.append(getEntityExportDetail(ge, dc));
        		if ( ((CMapNodeRemovedFromBigNodeEvt)entityEvt)._geBigNode != null ) {
                    toReturn.append(" from:");
                    toReturn.append(((CMapNodeRemovedFromBigNodeEvt)entityEvt)._geBigNode.getId());
        		}
        		toReturn.append(suffix);
        	}
        }
        else if (entityEvt instanceof CMapBigNodeExpandedStateChangedEvt)
        {
            prefix = prefix + "Nested Node Expand-Collapse,";
        	toReturn.append(prefix);
        	GraphicalEntity ge = ((CMapBigNodeExpandedStateChangedEvt)entityEvt)._ge;
        	toReturn.append(getEntityExportDetail(ge, dc));
        	if ( ge instanceof GraphicalConcept ) {
        		toReturn.append(" ");
        		toReturn.append(((GraphicalConcept)ge).isExpanded());
        	}
        	toReturn.append(suffix);
        }
        else if (entityEvt instanceof CMapEntityCtrlPtModifiedEvt)
        {
        	GraphicalEntity ge = ((CMapEntityCtrlPtModifiedEvt)entityEvt)._ge;
        	String extraInfo = null;
        	// Control point 4 on a node is reported as a resize; every other control point, or any
        	// non-node, is reported as a connection point change with the point number.
        	if ( ge instanceof GraphicalNode && ((CMapEntityCtrlPtModifiedEvt)entityEvt)._ctrlPt == 4 ) {
                prefix = prefix + "Resize,";
        		extraInfo = " x:" + ge.getBounds(dc).x + " y:" + ge.getBounds(dc).y + " w: "+ ge.getBounds(dc).width + " h: "+ge.getBounds(dc).height;
        	}
        	else {
                prefix = prefix + "Modify Connection Point,";
        		extraInfo = "control point: " + ((CMapEntityCtrlPtModifiedEvt)entityEvt)._ctrlPt + " x:" + ge.getBounds(dc).x + " y:" + ge.getBounds(dc).y + " w: "+ ge.getBounds(dc).width + " h: "+ge.getBounds(dc).height;
        	}
        	toReturn.append(prefix);
        	// Passes no drawing context so the entity detail has no bounds, since extraInfo
        	// already holds them.
        	toReturn.append(getEntityExportDetail(ge, null));
        	toReturn.append(extraInfo);
        	toReturn.append(suffix);
        }
        else if ( entityEvt instanceof CMapNodesMergedEvt)
        {
        	prefix = prefix + "Merge,";
        	toReturn.append(prefix);
        	GraphicalEntity ge = ((CMapNodesMergedEvt) entityEvt)._ge;
        	toReturn.append(getEntityExportDetail(ge, dc));
        	Enumeration mergedNodes = ((CMapNodesMergedEvt)entityEvt)._vNodesMerged.elements();
        	toReturn.append(" merged nodes:");
        	while ( mergedNodes.hasMoreElements() ) {
        		Object mge = mergedNodes.nextElement();
        		if (mge != null) {
        			//what kind of node is this?
        			if (mge instanceof GraphicalEntity) {
        				toReturn.append(" ");
        				toReturn.append(((GraphicalEntity) mge).getId());
        			} else {
        				toReturn.append(" ");
        				toReturn.append(mge.toString());
        			}
        		}
        	}
        	toReturn.append(suffix);
        }
        //TODO: Add CMapNodesReleasedEvt
        else if ( entityEvt instanceof CMapReplaceVisibleMapEvt )
        {
        	// Start of a recording: "Start" and "Recording" fill the action and entity type
        	// columns, followed by the map id and its quoted name as the description.
        	toReturn.append(prefix);
        	toReturn.append("Start,Recording,");
        	toReturn.append(((CMapReplaceVisibleMapEvt) entityEvt)._cmap.getId());
        	toReturn.append(",");
	    	toReturn.append(cleanExportDelimiters(((CMapReplaceVisibleMapEvt) entityEvt)._cmap.getResourceInfoRef().getResourceName()));
	    	toReturn.append(suffix);
        }
        else if (entityEvt instanceof CMapModifiedLayoutEvt )
        {
        	toReturn.append(prefix);
        	toReturn.append("Autolayout,Cmap,");
        	// A concept map entity reports the id of its underlying concept map; any other entity
        	// reports its own id, and the description column stays empty.
        	if(((CMapModifiedLayoutEvt)entityEvt)._ge instanceof GraphicalConceptMap) {
        		GraphicalConceptMap gcmap = (GraphicalConceptMap) ((CMapModifiedLayoutEvt)entityEvt)._ge;
      			toReturn.append(gcmap.getConceptMapRef().getId()); //use the concept map's id
        			
        	} else {  //just use GE id if no cmap
        		toReturn.append(((CMapModifiedLayoutEvt)entityEvt)._ge.getId());
        	}
        	toReturn.append(",");
        	toReturn.append(suffix);
        }
        else if ( entityEvt instanceof CMapBidirectionalValueChangedEvt) 
        {
            prefix = prefix + "Modify Bidirectional,";
        	toReturn.append(prefix);
        	GraphicalConnection ge = (GraphicalConnection)((CMapBidirectionalValueChangedEvt)entityEvt)._ge;
        	toReturn.append(getEntityExportDetail(ge, dc));
        	// The bidirectional flag is written straight after the entity detail with no
        	// separator.
        	toReturn.append(ge.getConnectionRef().isBidirectional());
        	toReturn.append(suffix);
        }
        else if ( entityEvt instanceof CMapReversedConnectionDirectionEvt) 
        {
            prefix = prefix + "Modify Direction,";
        	toReturn.append(prefix);
        	GraphicalConnection ge = (GraphicalConnection)((CMapReversedConnectionDirectionEvt)entityEvt)._ge;
        	toReturn.append(getEntityExportDetail(ge, dc));
        	toReturn.append(suffix);
        }
        else
        {
        	// Unrecognized events only print a message; the method then returns an empty string,
        	// so the export vector gets an empty entry.
        	System.out.println("MapHistory::getExportStringForActionEvt:: event class not recognized " + entityEvt);
        }
        
        return toReturn.toString();
	}

	/**
	 * Handles multiNode case for events
	 * @param entityEvt
	 * @return Vector of GraphicalEntity
	 */
	public static Vector getEntities(CMapEntityEvt entityEvt) {
		Vector v = null;
    	// Events that carry several entities supply their own list; other events are wrapped as a
    	// one-element list of their single entity.
    	if (entityEvt instanceof CMapVectorEvtInterface){
    		v = ((CMapVectorEvtInterface)entityEvt).getEntities();
    	} else {
    		v = new Vector();
    		v.add(entityEvt._ge);
    	}

		return v;
	}
	
	/**
	 * Keeps free text inside one column: "big\n  dog, cat" becomes "'big dog. cat'", because
	 * whitespace runs collapse, commas turn into periods and the result is quoted.
	 */
	private String cleanExportDelimiters( String exportString ) {
		// first get rid of all returns, spaces, tabs
		exportString = exportString.replaceAll("\\s+", " ").trim();
		exportString = exportString.replace( ',', '.' );
		return "'" + exportString + "'";
	}

	/**
	 * Returns the entity type, entity id and description columns; the description may end with
	 * bounds when a drawing context is given. Unknown entity types give an empty string.
	 */
	private String getEntityExportDetail(GraphicalEntity ge, DrawingContext dc) {
		StringBuffer toReturn = new StringBuffer();
		
    	if (ge instanceof GraphicalConcept){
    		toReturn.append( "Concept," );
    		toReturn.append( ge.getId() );
    		toReturn.append( "," );
    		toReturn.append( cleanExportDelimiters( ((GraphicalConcept)ge).getNodeLabel() ) );
    		if (dc != null){
    			Rectangle bounds = ge.getBounds(dc);
    			toReturn.append(" x:" + bounds.x + " y:" + bounds.y + " w:"+ bounds.width + " h:"+ bounds.height);
			}
    	} else if (ge instanceof GraphicalLinkingPhrase){
    		toReturn.append( "Linking Phrase,");
    		toReturn.append( ge.getId() );
    		toReturn.append( "," );
    		toReturn.append( cleanExportDelimiters( ((GraphicalLinkingPhrase)ge).getNodeLabel() ) );  
    		if (dc != null){
    			Rectangle bounds = ge.getBounds(dc);
    			toReturn.append(" x:" + bounds.x + " y:" + bounds.y + " w:"+ bounds.width + " h:"+ bounds.height);
			}
    	} else if (ge instanceof GraphicalConnection){
    		toReturn.append( "Connection,");
    		toReturn.append( ge.getId() );
    		toReturn.append( ",from:");
    		toReturn.append( ((GraphicalConnection)ge).getFirstGraphicalNodeRef().getId() );
    		toReturn.append( " to:");
    		toReturn.append( ((GraphicalConnection)ge).getSecondGraphicalNodeRef().getId() );
    		if (dc != null){
    			Rectangle bounds = ge.getBounds(dc);
    			toReturn.append(" x:" + bounds.x + " y:" + bounds.y + " w:"+ bounds.width + " h:"+ bounds.height);
			}
    	} else if (ge instanceof GraphicalResourceGroup){
    		toReturn.append( "Resource Group,");
    		toReturn.append( ge.getId() );
    		toReturn.append( ",");
			// Resource groups have no bounds in the row; the description is the icon name and the
			// id of the node it sits on.
			toReturn.append( ((GraphicalResourceGroup)ge).getIconName() );
			toReturn.append( " on node:");
    		toReturn.append( ((GraphicalResourceGroup)ge).getGraphicalNodeRef().getId()  );
    	} else if (ge instanceof GraphicalResourceLink){
    		toReturn.append( "Resource Link,");
    		toReturn.append( ge.getId() );
    		toReturn.append( ",");
			toReturn.append( cleanExportDelimiters( ((GraphicalResourceLink)ge).getResourceLinkRef().getResourceName() ) );
			toReturn.append( " on node:");
			toReturn.append( ((GraphicalResourceLink)ge).getGraphicalResourceGroupRef().getGraphicalNodeRef().getId() );
		} 
		else if ( ge instanceof AnnotateGraphicalEntity) {
    		toReturn.append( "Annotation,");
    		toReturn.append( ge.getId() );
    		toReturn.append( ",");
			AnnotateEntity ae = (AnnotateEntity) ((AnnotateGraphicalEntity)ge).getEntityRef();
			toReturn.append( cleanExportDelimiters( ae.getAnnotationText() ) );
    		if (dc != null){
    			Rectangle bounds = ge.getBounds(dc);
    			toReturn.append(" x:" + bounds.x + " y:" + bounds.y + " w:"+ bounds.width + " h:"+ bounds.height);
			}
		}
		else if ( ge instanceof GraphicalConceptMap){
    		toReturn.append( "Cmap,");
    		toReturn.append( ge.getId() );
    		toReturn.append( ",");
    		if (dc != null){
    			Rectangle bounds = ge.getBounds(dc);
    			toReturn.append(" x:" + bounds.x + " y:" + bounds.y + " w:"+ bounds.width + " h:"+ bounds.height);
			}
		} else {
			 System.out.println("MapHistory::::entity type not recognized in getEntityExportDetail() " + ge );
		}
		return toReturn.toString();
	}

	public Action getActionAtIndex(int index)
	{
		// Any index outside the action list, or a missing list, returns null instead of throwing.
		if(_vActions == null || index < 0 || index >= _vActions.size())
			return null;
				
		Action action = (Action)_vActions.elementAt(index);
		if (action == null)
			return null;
		
		//These action types are not grouped with a drawing event
		if (action instanceof EntityModifiedAction && 
			(action.getActionId().equalsIgnoreCase("104") || 
			action.getActionId().equalsIgnoreCase("103"))) {
			// This changes the stored action, so from then on it has no event id and a step
			// rebuild always gives it a step of its own.
			action.setEventId(null);
		}
		return action;
	}
	
	public Action getLastAction()
	{
		// Returns null for an empty history.
		if (_vActions.size() > 0)
			return (Action)_vActions.lastElement();
		return null;
	}
	
	/**
	 * Clear all internal action data from this History
	 */
	public void clear(){
		// Dropping the step cache means the next step query rebuilds it from whatever actions
		// remain.
		if(_vActions == null)
			return;
		
		// The cached row delimiter is not reset here. Step numbers are rebuilt on demand.
		_vActions.clearModified();
		_vActionExportStrings.clearModified();
		_lastSavedRecordingDate = null;
		_actionStepNumbers = null;
	}

	/**
	 * Replaces the last action and its export row without adding a step; undo actions of the
	 * replaced action carry over when it has any.
	 */
	public void changeLastAction(Action newChange, ModuleEvt sourceEvt)	{
		
		synchronized(_vActions)
		{
			// Expects at least one recorded action; the step cache is left alone because the
			// action count does not change.
			Action toChange = (Action)_vActions.lastElement();
			if (toChange.getUndoActions() != null)
				newChange.setUndoActions(toChange.getUndoActions());
			_vActions.removeElement(_vActions.lastElement());
			_vActions.addElement(newChange);
			
			_vActionExportStrings.removeElement(_vActionExportStrings.lastElement());
			// The replacement takes the highest step, which is the step of the action it replaces.
			Integer stepNumber = getMaxStepNumber();
			String changeExportString = getExportStringForActionEvent(newChange, sourceEvt, stepNumber);
			_vActionExportStrings.addElement(changeExportString);
		}

	}
	

	@Override
	public void updateTransients() throws IncompatibleVersionXcp, EssentialFieldMissingXcp, VersionMismatchXcp
	{
		super.updateTransients();
		// Rebinds the fields to the objects stored under the keys initialize and updateHashtable
		// use.
		_vActions = (ExtVector) get( "_mapHistory" );
		_vActionExportStrings = (ExtVector) get( "_mapHistoryExport" );
		_lastSavedRecordingDate = (ExtDate) get( "_lastSavedRecordingDate" );
	}
	
	@Override
	public void updateHashtable()
	{
		super.updateHashtable();

		// With unrecorded changes the previous save date is kept, or a zero date when none exists
		// yet.
		if ( _hasUnrecordedChanges )
		{
			put( "_lastSavedRecordingDate", _lastSavedRecordingDate == null ? new ExtDate(0L) : _lastSavedRecordingDate );
		}
		else
		{
			//store a save date ten seconds ahead of now
			long curDateTime = System.currentTimeMillis();
			// Example: saving at time T stores T + 10000 ms; the field itself is not updated here.
			curDateTime+=10000;
			
			ExtDate curExtDate = new ExtDate(curDateTime);
			put( "_lastSavedRecordingDate", curExtDate );
		}
	}
	
	public int getActionCount()
	{
		// Zero when the action vector has not been set.
		return _vActions==null ? 0 : _vActions.size();
	}
	
	/**
	 * Returns the maximum step number (step count-1).
	 */
	public int getMaxStepNumber(){
		// Example: three steps give 2; an empty history gives 0 rather than -1.
		int maxStep = getStepCount();
		if ( maxStep > 0 ) { maxStep--; }
		return maxStep;
	}
	
	/**
	 * Returns the number of steps in this map history. 
	 * Note that grouped similar actions receive the same step number.
	 * Counting actions that receive individual step numbers yields a larger number.
	 */
	public int getStepCount(){
		int cnt = 0;
		Vector stepNumbers = getActionStepNumbers();
		if ( stepNumbers.size() > 0 ) {
			// Step numbers never decrease and start at 0, so the last one plus one is the count:
			// [0,0,1,1,2] gives 3.
			Integer lastStepVal = (Integer)stepNumbers.lastElement();
			cnt = lastStepVal.intValue() + 1;;
		}
		return cnt;
	}
	
	protected void initialize()
	{
		// Only missing vectors are created, so vectors already bound by updateTransients are kept.
		if (_vActions == null)
		{
			_vActions = new ExtVector();
			put( "_mapHistory", _vActions );
		}	
		if (_vActionExportStrings == null)
		{
			_vActionExportStrings = new ExtVector();
			put( "_mapHistoryExport", _vActionExportStrings);
		}	
	}
	
	/**
	 * The step number of each action, computed again from the actions when there is none yet: after
	 * a load or a clear.
	 */
	private Vector getActionStepNumbers()
	{
		// appendAction relies on getting this same cached vector back so it can add the new
		// action's step to it.
		if ( _actionStepNumbers == null ) {
			_actionStepNumbers = recalculateActionStepNumbers();
		}
		return _actionStepNumbers;
	}
	
	/**
	 * Computes the step number for each action: the position of each action in the history maps to a step number in the returned vector
	 * @return Vector of integer values.
	 */
	private Vector recalculateActionStepNumbers()
	{
		Vector stepNumbers = new Vector();	//capture the step number for each action index in the actions vector
		ObjectId lastOId = null;
		int stepNumber = 0;
		for(int i = 0; i < getActionCount(); i++){
			ObjectId actualOId = null;
			Action actual = getActionAtIndex(i);
			
			actualOId = actual.getEventId();
			// A null event id always starts a new step, as does any change of id: ids A, A, null,
			// null, B give steps 0, 0, 1, 2, 3.
			if ( actualOId == null || !actualOId.equals(lastOId) ) {
				stepNumber++;
			} 
			// Steps are counted from 1 in the loop and stored from 0.
			stepNumbers.add(i, stepNumber-1);
			lastOId = actualOId;
		}
		
		return stepNumbers;
	}	
	
	public int getStepNumberForActionIndex(int actionIdx) {
		Vector stepNumbers = getActionStepNumbers();
		// An empty history gives step 0 for any index; otherwise an index past the end throws from
		// elementAt.
		if ( stepNumbers.size() == 0 ) { return 0; }
		return ((Integer)stepNumbers.elementAt(actionIdx)).intValue();
	}
	
	public int getLastActionIndexForStep(int stepNumber) {
		Integer stepInteger = stepNumber;
		// Matches by value, so this is the last action index with that step, or -1 when none has
		// it: [0,0,1,1,2] and step 1 give 3.
		return getActionStepNumbers().lastIndexOf( stepInteger );
	}
	
	public ExtDate getLastSavedRecordingDate() {
		return _lastSavedRecordingDate;
	}
	
	private static final long serialVersionUID = -1559541282501107571L;
	/**
	 * Chooses in updateHashtable between keeping the previous save date and storing a date just
	 * ahead of now.
	 */
	public transient boolean _hasUnrecordedChanges  = true;
	private transient ExtVector			_vActions;
	private transient ExtVector			_vActionExportStrings;
	private transient ExtDate		_lastSavedRecordingDate = null;
	/**
	 * Cached step number per action index, parallel to the action vector; null means it must be
	 * rebuilt.
	 */
	private transient Vector _actionStepNumbers = null;	
	
	/**
	 * Passed to both Resource constructors; updateTransients restores three values from the
	 * hashtable.
	 */
	private static final int TRANSIENT_VARIABLE_COUNT = 3;
	
}
