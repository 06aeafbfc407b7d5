/*
 * Adds a "Triple Find..." item to the Edit menu of concept map windows and searches the focused
 * map for subject, predicate and object paths. A path runs from a concept, over a connection, to a
 * linking node, then over a second connection to an object node. The shared NavDialog collects the
 * three labels and is re-created whenever a different window is activated. The _cmapWnd field
 * tells find which window to search; the menu and activation handlers set it. A search posts a
 * deselect event, then a select event with the matches and a centering event, all through Core.
 */
package nlk.tripleFind;

import core.base.Core;
import core.base.MenuItemParams;
import core.base.Module;
import core.event.MenuItemChosenEvt;
import core.event.WndActivatedEvt;
import core.event.WndClosedEvt;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Vector;

import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.Connection;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalEntity;
import nlk.base.Node;
import nlk.base.ObjectId;
import nlk.cmap.CMapWnd;
import nlk.event.cmap.CMapCenterViewPortEvt;
import nlk.event.cmap.CMapDeselectAllEntitiesEvt;
import nlk.event.cmap.CMapSelectVectorOfEntitiesEvt;
import nlk.util.CMapComponent;

public class TripleFindMod implements Module
{


							
//===============================================================================================
//	PUBLIC INTERFACE METHODS
//===============================================================================================

public void
initialize (Core c)
		throws Exception
{
	_core = c;
	// The dialog starts without a parent frame and gets one only when it is rebuilt on window
	// activation. The handlers below all use _navDlg, so initialize must run before any of them.
	_navDlg = new NavDialog (null, this);
}


public void
registerDSTypes ()
		throws Exception
{
}


public void
registerPopupTypes ()
		throws Exception
{
}


public void
addMenus ()
		throws Exception
{
	MenuItemParams mip =
			new MenuItemParams ("Triple Find...", 30100);

	_core.addWndMenuItem (this, "CMapWnd", "Edit/Triple Find...", mip);
}


public void
addEvtHandlers ()
		throws Exception
{
	int execType = 17;

	// Handler methods are named here by string, and each string matches a public method of this
	// class, so a rename on either side needs the other changed too.
	_core.registerForWndMenuItemEvt
			(this, "CMapWnd", "Edit/Triple Find...", new MenuItemChosenEvt (),
					this, "tripleNavMenuItemHandler", execType);

	_core.registerForWndEvt
			(this, "CMapWnd", new WndClosedEvt (),
					this, "cmapWndClosedEvtHandler", execType);

	_core.registerForWndEvt
			(this, "CMapWnd", new WndActivatedEvt (),
					this, "cmapWndActivatedEvtHandler", execType);

	// SetTripleFindFieldsEvt is routed to setFieldsHandler, so other modules can fill in the
	// dialog and, if they choose, start a search.
	_core.registerForModuleEvt
		(this, new SetTripleFindFieldsEvt(), this, "setFieldsHandler", 18);

}


public void
addDSInstances ()
		throws Exception
{
}


public void
getFromCore ()
		throws Exception
{
}


public void
initCompleted ()
{
}


public String
getName ()
{
	return ("TripleFindMod");
}


public String
getVersion ()
{
	return ("1.0");
}


public String
getDescription ()
{
	return ("Find using a triples interface");
}


public boolean
okToTerminate ()
{
	return (true);
}


public void
preliminaryCleanup ()
		throws Exception
{
}


public void
finalCleanup ()
{
}


public String
getAuthorAddress()
{
    return("author@mail.example");
}

public void
setFieldsHandler(SetTripleFindFieldsEvt stffe)
{
	// The fields are filled in first. The search runs only when _find is set, and it needs
	// _cmapWnd, which stays null until a menu choice or a window activation sets it.
	_navDlg.setFields(stffe._subject,stffe._predicate,stffe._object);
	if(stffe._find)
		find(stffe._subject,stffe._predicate,stffe._object);
}
							   
//===============================================================================================
//	EVENT HANDLER METHODS
//===============================================================================================

public void
cmapWndActivatedEvtHandler (WndActivatedEvt e)
{
	CMapWnd cmapw = (CMapWnd) e._coreWnd;	// ...get new CMapWnd

	// Comparing with the saved window means the dialog is not rebuilt when the same window gets
	// focus again.
	if (cmapw.equals (_cmapWnd))
		return;		// ...only handle if the focus changed to a different CMapWnd

	msg ("Running CMapWindowActivatedEvtHandler ()");

	// save the old location
	Point p = _navDlg.getLocation();
	
	// Create a new dialog
	NavDialog newNavDlg = new NavDialog(cmapw.getDialogParentFrame(),this);
	// The replacement dialog takes the old one's screen position and visibility, so switching
	// windows does not move it or change whether it shows.
	newNavDlg.setLocation(p);
	newNavDlg.setVisible(_navDlg.isVisible());

	// Hide the other one
	_navDlg.setVisible(false);
	_navDlg.dispose();
	_navDlg = newNavDlg;
	_cmapWnd = cmapw;	// ...save current CMapWnd
}


public void
cmapWndClosedEvtHandler (WndClosedEvt e)
{
	CMapWnd cmapw = (CMapWnd) e._coreWnd;	// ...get CMapWnd whose closing

	// Only the dialog is hidden. _cmapWnd still refers to the closed window until another one is
	// activated or its menu is used.
	if (cmapw.equals (_cmapWnd))
		_navDlg.setVisible (false);	// ...hide dialog if CMapComp closing is current
}


synchronized
public void
tripleNavMenuItemHandler (MenuItemChosenEvt e)
{
	// The menu container is the window whose Edit menu was used, so the next search runs on that
	// window.
	_cmapWnd = (CMapWnd) e.menuContainer;	// ...save current CMapWnd

	// Display THE dialog
	_navDlg.setVisible (true);
}

					
//===============================================================================================
//	PROTECTED METHODS
//===============================================================================================

protected void
find (String subject, String predicate, String object)
{
  // A field that is empty after trimming is a wildcard and matches any label.
  boolean sbjWildCard = (subject.trim().equalsIgnoreCase(""));
  boolean prdWildCard = (predicate.trim().equalsIgnoreCase(""));
  boolean objWildCard = (object.trim().equalsIgnoreCase(""));

  CMapComponent cmapComp = _cmapWnd.getCMapComponentInFocus();
  GraphicalConceptMap gcmap = cmapComp.getGraphicalConceptMapRef();
  ObjectId gcmapid = gcmap.getId();
  ConceptMap cmap = gcmap.getConceptMapRef (); 
  
  CMapDeselectAllEntitiesEvt devt = new CMapDeselectAllEntitiesEvt(this);
  devt._cmapComp = cmapComp;
  // The deselect event is posted before the search, so the old selection is cleared even when
  // nothing is found.
  try {_core.postModuleEvt(devt);} catch(Exception xcp){xcp.printStackTrace();}

  // Entities to select
   Vector entitiesToHighlight = new Vector(cmap.getNumConcepts());

  // Encode which fields were given as bits: subject 4, predicate 2, object 1
  int				searchCase = 	(sbjWildCard ? 0 : 1) * 4 + 
  								(prdWildCard ? 0 : 1) * 2 + 
  								(objWildCard ? 0 : 1);

  
  // Every concept is tried as a subject, then each of its outgoing connections to a linking node,
  // then each of that node's outgoing connections to an object node. Labels are trimmed and
  // compared without regard to case. For example, subject "dog", an empty predicate and object
  // "cat" give searchCase 4+0+1 = 5.
  for(Enumeration concepts = cmap.getConceptRefs();concepts.hasMoreElements();) 
  {
  	Concept sbjConcept = (Concept)concepts.nextElement();
  	String sbjLabel = sbjConcept.getLabel().trim();
    boolean sbjMatch = sbjLabel.equalsIgnoreCase(subject);            
  	// The concept alone is added when no field is given, when only the object is given and this
  	// concept carries the object label, or when only the subject is given. This lets a concept
  	// with no links still be selected.
  	if(sbjMatch || sbjWildCard)
  	{
  		// all wildcards
  		if(searchCase == 0 || 
		// only object given and this concept matches it
		(searchCase == 1 && sbjLabel.equalsIgnoreCase(object)) ||
		// only subject given
		(searchCase == 4 && sbjMatch)) 
  			// get just sbj
  			try{entitiesToHighlight.add(sbjConcept.getGraphicalRepRef(gcmapid));}
  			catch(Exception e){e.printStackTrace();}
  			
  		for(Enumeration outConnects = sbjConcept.getOutgoingConnectionRefs(); 
  			outConnects.hasMoreElements();)
  		{
  			Connection tmpCn = (Connection)outConnects.nextElement();
  			Node lnkNode = tmpCn.getSecondNodeRef();
  			String lnkLabel = lnkNode.getLabel().trim();
  			boolean lnkMatch = lnkLabel.equalsIgnoreCase(predicate);  			
  			// In cases 2, 4 and 6 the first connection and linking node are added here, before the
  			// object loop. The path up to the predicate then shows even if the linking node has no
  			// outgoing connections.
  			if(lnkMatch || prdWildCard)
  			{
  				// have a link and object doesn't care
  				if((searchCase == 2 && lnkMatch) ||
  				// only subject given
  				(searchCase == 4 && sbjMatch) ||
  				// have subject and link, object doesn't care
  				(searchCase == 6 && sbjMatch && lnkMatch)) 
  					try
  					{
  						entitiesToHighlight.add(tmpCn.getGraphicalRepRef(gcmapid));
  						entitiesToHighlight.add(lnkNode.getGraphicalRepRef(gcmapid));
  					}
  					catch(Exception e){e.printStackTrace();}
  				
  				for(Enumeration lnkOutCns = lnkNode.getOutgoingConnectionRefs();
  					lnkOutCns.hasMoreElements();)
  				{
  					Connection tmpLnkCn = (Connection)lnkOutCns.nextElement();
  					Node objNode = tmpLnkCn.getSecondNodeRef();
  					
  					String objLabel = objNode.getLabel().trim();
  					boolean objMatch = objLabel.equalsIgnoreCase(object);
  					
  					if((searchCase == 0) ||
  						// just object
  						(searchCase == 1 && objMatch) ||
  						// just link
  						(searchCase == 2 && lnkMatch) ||
  						// obj and link
  						(searchCase == 3 && lnkMatch && objMatch) ||
  						// just subj
  						(searchCase == 4 && sbjMatch) ||
  						// subj and obj
  						(searchCase == 5 && sbjMatch && objMatch) ||
  						// subj and prd
  						(searchCase == 6 && sbjMatch && lnkMatch) ||
  						// allMatch
  						(searchCase == 7 && sbjMatch && lnkMatch && objMatch))
  					{
  						// we have matches so add them
  						try
  						{
  							// Some parts were already added above, so they are skipped here. Cases
  							// 0 and 4 already added the subject concept, and cases 2, 4 and 6
  							// already added the first connection and the linking node. In case 5,
  							// a concept "dog" linked through any node to "cat" adds all five
  							// entities of the path.
  							if(searchCase != 0 && searchCase != 4)
  								entitiesToHighlight.add(sbjConcept.getGraphicalRepRef(gcmapid));
  							if(searchCase != 2 && searchCase != 4 && searchCase != 6)
  							{
  								entitiesToHighlight.add(tmpCn.getGraphicalRepRef(gcmapid));
  								entitiesToHighlight.add(lnkNode.getGraphicalRepRef(gcmapid));
  							}
  							entitiesToHighlight.add(tmpLnkCn.getGraphicalRepRef(gcmapid));
  							entitiesToHighlight.add(objNode.getGraphicalRepRef(gcmapid));
  						}
  						catch(Exception e){e.printStackTrace();}
  					}
  				}
  			}
  		}
  	}
  }  
  // When no path matched, single concepts are tried. In case 1 that is a concept with the object
  // label; in cases 4 to 7 it is a concept with the subject label. So case 7 with a matching
  // subject but no full triple selects just the subject.
  if(entitiesToHighlight.size() == 0)
  {
  	// we didn't find any paths so just try for concepts
  	for(Enumeration concepts = cmap.getConceptRefs();concepts.hasMoreElements();) 
  	{
  		Concept sbjConcept = (Concept)concepts.nextElement();
  		String sbjLabel = sbjConcept.getLabel().trim();
    	boolean sbjMatch = sbjLabel.equalsIgnoreCase(subject);
    	 	
  		if(
		  (searchCase == 1 && sbjLabel.equalsIgnoreCase(object)) ||
		  	(searchCase >= 4 && sbjMatch))
	  	{
  			try{entitiesToHighlight.add(sbjConcept.getGraphicalRepRef(gcmapid));}
  			catch(Exception e){e.printStackTrace();}
  		}
  	}
  }
  // An odd searchCase means the object was given. If still nothing matched, concepts with the
  // object label are selected, for example in case 7 when no concept has the subject label.
  if(entitiesToHighlight.size() == 0 && (searchCase % 2 == 1))
  {
  	// we didn't find any paths  or concepts so just try for object.
  	for(Enumeration concepts = cmap.getConceptRefs();concepts.hasMoreElements();) 
  	{
  		Concept sbjConcept = (Concept)concepts.nextElement();
  		String objLabel = sbjConcept.getLabel().trim();
    	boolean objMatch = objLabel.equalsIgnoreCase(object);
    	if(objMatch)
    	{
    		try{entitiesToHighlight.add(sbjConcept.getGraphicalRepRef(gcmapid));}
  			catch(Exception e){e.printStackTrace();}
    	}
    }
  }
  
  // With no matches, no select or centering event is posted, and the map stays deselected.
  if(entitiesToHighlight.size() == 0)
  	return;
  
  // Notify listeners of selection changes
  try
  {
	  	CMapSelectVectorOfEntitiesEvt sevt = new CMapSelectVectorOfEntitiesEvt(this);
		sevt._cmapComp = cmapComp;
		sevt._vEntities = entitiesToHighlight;
		_core.postModuleEvt(sevt);
		
		// center the view on the first entity found
		GraphicalEntity ge = (GraphicalEntity)entitiesToHighlight.elementAt(0);
		Rectangle r = ge.getBounds (cmapComp.getDrawingContext ());
		int x = r.x + r.width/2; int y = r.y + r.height/2;
		
		CMapCenterViewPortEvt cvpe = new CMapCenterViewPortEvt(this,cmapComp,x,y);
		_core.postModuleEvt(cvpe);	
  }
  catch(Exception e){e.printStackTrace();}


}			
	
protected static void
msg (String msg)
{
	System.out.println ("TripleNavMod: " + msg);
}
					

//===============================================================================================
//	PRIVATE MEMBERS
//===============================================================================================

private	Core				_core = null;

/**
 * Read by find and by the window event handlers. It is null until the menu handler or the
 * activation handler runs.
 */
private CMapWnd				_cmapWnd;				// ...current CMapWnd

/**
 * Replaced by a new dialog each time a different concept map window is activated.
 */
private NavDialog			_navDlg;				// The dialog




}
