/*
 * Handles key presses on a concept map component, turning Escape, Tab, A/D, Ctrl+B and S/W into
 * selection, expand/collapse and viewport events posted to the core. The core is stored by
 * initialize, and addEvtHandlers routes each CMapKeyPressedEvt to hndlCMapKeyPressedEvent by its
 * method name. Each key branch reads the component's current selection and works out a target. It
 * then posts any deselect events before the select event and sets the event's handled flag, which
 * this handler checks on entry. Tab walks visible nodes in the row-banded order built by
 * getNodeGridList, and S/W walk a node's connections in the angle order built by
 * getClockwiseOrderedConnections.
 */
package nlk.cmap;

import core.base.Core;
import core.util.I18N;

import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.geom.Point2D;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JScrollPane;

import nlk.base.DrawingContext;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalNode;
import nlk.base.ObjectId;
import nlk.event.cmap.CMapCenterViewPortEvt;
import nlk.event.cmap.CMapDeselectAllEntitiesEvt;
import nlk.event.cmap.CMapDeselectConnectionEvt;
import nlk.event.cmap.CMapDeselectEntityEvt;
import nlk.event.cmap.CMapExpandShrinkBigNode;
import nlk.event.cmap.CMapKeyPressedEvt;
import nlk.event.cmap.CMapSelectConnectionEvt;
import nlk.event.cmap.CMapSelectEntityEvt;
import nlk.util.CMapComponent;

public class CMapKeyboardTraversalMod implements core.base.Module
{
   /**
    * Set by initialize; every event in the handler is posted through it, so initialize must run
    * before any key event arrives.
    */
   protected Core _core;

	public void initialize(Core c) throws Exception
	{
		_core=c;
	}

	public String getName()
	{
		return "CMapKeyboardTraversalMod";
	}

	public String getVersion() {
		String version ="$Revision$";
		// Strips the fixed-width prefix and the trailing two characters of the expansion marker;
		// the literal is stripped only when it is at least 13 characters long.
		if(version.length()>=13)
		{
			version = version.substring(11,version.length()-2);
		}
		return version;
	}

	public String getDescription()
	{
		return "CMapKeyboardTraversalMod";
	}

	public void registerDSTypes() throws Exception
	{
	}
	public void registerPopupTypes() throws Exception
	{
	}
	public void addMenus() throws Exception
	{
	}


	/**
	 * Handling is synchronous on any thread; the string passed here must match the handler's
	 * method name exactly, or key events are not delivered to it.
	 */
	public void addEvtHandlers() throws Exception
	{
			int execTypeNonSwing=Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD;
			int execTypeAny=Core.EXEC_SYNC | Core.EXEC_ANY_THREAD;
	//	Add event handlers
		_core.registerForModuleEvt(this,new CMapKeyPressedEvt(),this,"hndlCMapKeyPressedEvent",execTypeAny);
	}


	public void addDSInstances() throws Exception
	{
	}


	public void getFromCore() throws Exception
	{
	}


	public void initCompleted()
	{
  }


	public boolean okToTerminate()
	{
		return true;
	}


	public void preliminaryCleanup() throws Exception
	{
	}


	public void finalCleanup()
	{
  }

	public String getAuthorAddress()
	{
		return "maintainer@cmap.example";
	}

	protected core.base.Module _thisMod=this;
	protected I18N _i18N;

	/**
	 * Dispatches on the key code; keys without a case fall through the switch with no effect and
	 * leave _bHandled false.
	 */
	public void hndlCMapKeyPressedEvent(CMapKeyPressedEvt e)
	{
	// Ignore keys while an edit is in progress
		if(e._cmapComp.isEditInProgress())
		{
			return;
		}

	// If already handled then quit
		if(e._bHandled)
		{
			return;
		}

	  Enumeration enSelected=null;

		switch(e._kevt.getKeyCode())
		{
			case KeyEvent.VK_ESCAPE:
			{
	//			 Deselect all
				enSelected=e._cmapComp.getSelectedGraphicalEntitys();
				// Escape consumes the key only when something is selected, so with an empty
				// selection the event stays unhandled.
				if(enSelected.hasMoreElements())
				{
					CMapDeselectAllEntitiesEvt cme=new CMapDeselectAllEntitiesEvt(this);
					cme._cmapComp=e._cmapComp;
					try
					{
						_core.postModuleEvt(cme);
					}
					catch(Exception xcp)
					{
						xcp.printStackTrace();
					}
					e._bHandled=true;
				}
				break;
			}
			case KeyEvent.VK_TAB:
			{
	//			 Select next node. If shift then prev node
      // If no nodes are selected then pick the first visible node in grid order
      //   that lies fully inside the view, or else the first node.
				enSelected=e._cmapComp.getSelectedGraphicalEntitys();

        GraphicalNode gNode1=null;
        GraphicalConnection gConn1=null;
        GraphicalEntity ge=null;
        int iNumSelectedNodes=0;
        int iNumSelectedConnections=0;
        int iNumOtherTypes=0;

        // Tallies the selection by kind, skipping the map entity itself; gNode1 and gConn1 keep
        // the last node and connection seen, so they are meaningful only when the matching count
        // is 1. An entity of any other kind stops the scan, and then Tab does nothing.
        while(enSelected.hasMoreElements())
        {
           ge=(GraphicalEntity)enSelected.nextElement();
           if(ge instanceof GraphicalConceptMap)
           {
             continue;
           }
           else if(ge instanceof GraphicalNode)
           {
            iNumSelectedNodes++;
            gNode1=(GraphicalNode)ge;
           }
           else if(ge instanceof GraphicalConnection)
           {
            gConn1=(GraphicalConnection)ge;
            iNumSelectedConnections++;
           }
           else
           {
            iNumOtherTypes++;
            break;
           }
        }

        if(iNumOtherTypes==0)
        {
          JScrollPane jsp=e._cmapComp.getContainingScrollPane();
          // Traversal needs the scroll pane for the view rectangle and runs only with zero or one
          // selected node; two or more selected nodes leave the key unhandled.
          if(jsp!=null && (iNumSelectedNodes==1 || iNumSelectedNodes==0))
          {
            Vector v=getNodeGridList(e._cmapComp);
            GraphicalNode newNode=null;
            Rectangle r=null;
            int i=0;
            Rectangle rjvp=jsp.getViewport().getViewRect();

            if(iNumSelectedNodes==0)
            {
              // Looks for the first node in grid order whose bounds lie fully inside the viewport;
              // newNode is cleared at the end of each failed iteration, so running off the end
              // leaves it null.
              for(i=0;i<v.size();i++)
              {
				        newNode=(GraphicalNode)v.elementAt(i);
				     		if(newNode!=null && newNode.isVisible())
					    	{
						    	r=newNode.getBounds(e._cmapComp.getDrawingContext());
						      if(rjvp.contains(r))
                {
                    break;
                }
                }
				        newNode=null;
			        }
              // With no node fully in view, the first grid entry is taken and the centering step
              // below scrolls to it; an empty map leaves newNode null and nothing is posted.
              if(newNode==null && !v.isEmpty())
              {
                newNode=(GraphicalNode)v.firstElement();
              }
            }
            else if(iNumSelectedNodes==1)
            {
              // Circular search forward, or backward with Shift. Example with 4 nodes, forward
              // from index 3: i becomes 4, wraps to 0 inside the body, and that node is taken.
              // Because the grid list holds only visible nodes, the first step normally ends the
              // search.
              int startIndex=v.indexOf(gNode1);
              int iIncrement=e._kevt.isShiftDown()?-1:1;
              for(i=startIndex+iIncrement;i!=startIndex;i+=iIncrement)
              {
                if(i>=v.size())
                {
                  i=0;
                }
                else if(i<=-1)
                {
                  i=v.size()-1;
                }
				        
                newNode=(GraphicalNode)v.elementAt(i);
                if(newNode!=null && newNode.isVisible())
                {
                  break;
                }
			        }
              // With a single node the wrap lands back on gNode1 itself; that case clears newNode,
              // so no deselect or select is posted and the key stays unhandled.
              if(newNode!=gNode1)
              {
                CMapDeselectEntityEvt cmde=new CMapDeselectEntityEvt(this);
                cmde._cmapComp=e._cmapComp;
                cmde._ge=gNode1;
                cmde._name=e._name;
                try
                {
                  _core.postModuleEvt(cmde);
                }
                catch(Exception xcp)
                {
                  xcp.printStackTrace();
                }
              }
              else
              {
                newNode=null;
              }
            }

            // Selected connections are dropped by a deselect-all event posted before the select
            // event for the new node.
            if(iNumSelectedConnections!=0)
            {
              // Deselect all connections
              CMapDeselectAllEntitiesEvt cdae=new CMapDeselectAllEntitiesEvt(this);
              cdae._cmapComp=e._cmapComp;
              cdae._name=e._name;
              try
              {
                _core.postModuleEvt(cdae);
              }
              catch(Exception xcp)
              {
                xcp.printStackTrace();
              }
            }
            if(newNode!=null)
            {
              // Select next node
              CMapSelectEntityEvt cmse=new CMapSelectEntityEvt(this);
              cmse._cmapComp=e._cmapComp;
              cmse._ge=newNode;
              cmse._name=e._name;
              try
              {
                _core.postModuleEvt(cmse);
              }
              catch(Exception xcp)
              {
                xcp.printStackTrace();
              }
              e._bHandled=true;

              // Re-center on the newly selected node if required
              r=newNode.getBounds(e._cmapComp.getDrawingContext());
						  // Scrolls only when the new node is not fully visible. The target is the
						  // node's top-left corner shifted by half the view size; for example,
						  // bounds at (900, 400) in a 600x300 view give (1200, 550).
						  if(!rjvp.contains(r))
              {
                // Center on that region
                int x=r.x+(rjvp.width/2);
                int y=r.y+(rjvp.height/2);
                CMapCenterViewPortEvt cmcvpe=new CMapCenterViewPortEvt(this,e._cmapComp,x,y);
                cmcvpe._name=e._name;
				        try
                {
                  _core.postModuleEvt(cmcvpe);
                }
                catch(Exception xcp)
                {
                  xcp.printStackTrace();
                }
              }
            }
          }
        }

        break;
			}
			case KeyEvent.VK_A:
			case KeyEvent.VK_D:
			{
	//			Select the first (A) or second (D) node of the selected connection
				enSelected=e._cmapComp.getSelectedGraphicalEntitys();

        // A and D need exactly one selected connection and no entity of any other kind; unlike the
        // Tab scan, this scan counts every such entity instead of stopping at the first.
        GraphicalNode gNode1=null;
        GraphicalConnection gConn1=null;
        GraphicalEntity ge=null;
        int iNumSelectedNodes=0;
        int iNumSelectedConnections=0;
        int iNumOtherTypes=0;

        while(enSelected.hasMoreElements())
        {
           ge=(GraphicalEntity)enSelected.nextElement();
           if(ge instanceof GraphicalConceptMap)
           {
             continue;
           }
           else if(ge instanceof GraphicalNode)
           {
            iNumSelectedNodes++;
            gNode1=(GraphicalNode)ge;
           }
           else if(ge instanceof GraphicalConnection)
           {
            gConn1=(GraphicalConnection)ge;
            iNumSelectedConnections++;
           }
           else
           {
            iNumOtherTypes++;
           }
        }

        if(iNumOtherTypes==0 && iNumSelectedConnections==1)
        {
          GraphicalNode gnNewSelection=null;

          // D takes the connection's second end and A, through the else branch, its first end.
          if(e._kevt.getKeyCode()==KeyEvent.VK_S || e._kevt.getKeyCode()==KeyEvent.VK_D)
          {
            gnNewSelection=gConn1.getSecondGraphicalNodeRef();
          }
          else
          {
            gnNewSelection=gConn1.getFirstGraphicalNodeRef();
          }

          // An end that is not visible is replaced by the result of getRootCollapsedBigNode; a
          // null result there means no move is made.
          if(gnNewSelection!=null && !gnNewSelection.isVisible())
          {
            GraphicalNode node=gnNewSelection;
            gnNewSelection=GraphicalNode.getRootCollapsedBigNode(gnNewSelection);
          }

          // Nothing is posted when the chosen end is already the selected node, so a repeated A or
          // D press is a no-op and the key stays unhandled.
          if(gnNewSelection!=null && gnNewSelection!=gNode1)
          {
            if(gNode1!=null)
            {
              CMapDeselectEntityEvt cmde=new CMapDeselectEntityEvt(this);
              cmde._cmapComp=e._cmapComp;
              cmde._ge=gNode1;
              try
              {
                _core.postModuleEvt(cmde);
              }
              catch(Exception xcp)
              {
                xcp.printStackTrace();;
              }
            }

            CMapSelectEntityEvt cmse=new CMapSelectEntityEvt(this);
            cmse._cmapComp=e._cmapComp;
            cmse._ge=gnNewSelection;
            try
            {
              _core.postModuleEvt(cmse);
            }
            catch(Exception xcp)
            {
              xcp.printStackTrace();
            }
            e._bHandled=true;
          }
        }

        break;
      }
			case KeyEvent.VK_B:
			{
				// Only Ctrl+B toggles a big node; plain B is ignored.
				if(e._kevt.isControlDown())
				{
					Enumeration en=e._cmapComp.getSelectedGraphicalEntitys();
					GraphicalEntity ge=null;
					GraphicalNode gn=null;
					// Looks for a single selected node; entities that are not nodes are skipped,
					// and a second node resets gn to null and stops the loop, so multi-node
					// selections do nothing.
					while(en.hasMoreElements())
					{
						ge=(GraphicalEntity)en.nextElement();
						if(!(ge instanceof GraphicalNode))
						{
							continue;
						}
	//					If selection contains more than one node then quit
						if(gn!=null)
						{
							gn=null;
							break;
						}
						gn=(GraphicalNode)ge;
					}
	//				If single selection is big node then expand or collapse
					if(gn!=null && gn.getNodeRef().isBigNode())
					{
						CMapExpandShrinkBigNode cmesbn=new CMapExpandShrinkBigNode(this);
						cmesbn._cmapComp=e._cmapComp;
						cmesbn._ge=gn;
						cmesbn._name=e._name;
						// Requests the opposite of the current state: an expanded big node is
						// shrunk and a collapsed one expanded.
						cmesbn._bExpand=!gn.isExpanded();
						try
						{
							_core.postModuleEvt(cmesbn);
						}
						catch(Exception xcp)
						{
							xcp.printStackTrace();
						}
						e._bHandled=true;
					}
				}
        break;
			}
      case KeyEvent.VK_S:
      case KeyEvent.VK_W:
      {
        //	Select next clockwise (S) or counter-clockwise (W) connection of the selected node
				enSelected=e._cmapComp.getSelectedGraphicalEntitys();
        
        GraphicalNode gNode1=null;
        GraphicalConnection gConn1=null;
        GraphicalEntity ge=null;
        int iNumSelectedNodes=0;
        int iNumSelectedConnections=0;
        int iNumOtherTypes=0;

        while(enSelected.hasMoreElements())
        {
           ge=(GraphicalEntity)enSelected.nextElement();
           if(ge instanceof GraphicalConceptMap)
           {
             continue;
           }
           else if(ge instanceof GraphicalNode)
           {
            iNumSelectedNodes++;
            gNode1=(GraphicalNode)ge;
           }
           else if(ge instanceof GraphicalConnection)
           {
            gConn1=(GraphicalConnection)ge;
            iNumSelectedConnections++;
           }
           else
           {
            iNumOtherTypes++;
            break;
           }
        }

        // Needs exactly one selected node; how many connections are selected alongside it decides
        // whether to step from one connection or start from the first.
        if(iNumOtherTypes==0 && iNumSelectedNodes==1)
        {
          Vector v=getClockwiseOrderedConnections(gNode1,e._cmapComp.getGraphicalConceptMapRef().getId(),e._cmapComp.getDrawingContext());

          if(!v.isEmpty())
          {
            GraphicalConnection gConn=null;

            // With one connection selected, steps circularly as Tab does: W goes backward and S
            // forward. If the selected connection is not in this node's list, indexOf gives -1, so
            // a forward search starts at index 0 and a backward one at the last index.
            if(iNumSelectedConnections==1)
            {
              int startIndex=v.indexOf(gConn1);
              int iIncrement=e._kevt.getKeyCode()==KeyEvent.VK_W?-1:1;
              int i=0;
              for(i=startIndex+iIncrement;i!=startIndex;i+=iIncrement)
              {
                if(i>=v.size())
                {
                  i=0;
                }
                else if(i<=-1)
                {
                  i=v.size()-1;
                }
				        
                gConn=(GraphicalConnection)v.elementAt(i);
                if(gConn!=null && gConn.isVisible())
                {
                  break;
                }
			          
              }
            
              // With only one connection in the list the step lands back on gConn1; gConn is then
              // cleared, so nothing is posted and the key stays unhandled.
              if(gConn!=gConn1)
              {
                CMapDeselectConnectionEvt cdce=new CMapDeselectConnectionEvt(this);
                cdce._cmapComp=e._cmapComp;
                cdce._name=e._name;
                cdce._ge=gConn1;
                try
                {
                  _core.postModuleEvt(cdce);
                }
                catch(Exception xcp)
                {
                  xcp.printStackTrace();
                }
			           }
              else
              {
                gConn=null;
              }
            }
            else
            {
              // Deselect all, reselect the node and
              // select the first connection in the list
              gConn=(GraphicalConnection)v.firstElement();

              // This branch covers zero and two-or-more selected connections; the node is
              // reselected after the clear so that it stays selected together with the first
              // connection by angle.
              CMapDeselectAllEntitiesEvt cdae=new CMapDeselectAllEntitiesEvt(this);
              cdae._cmapComp=e._cmapComp;
              cdae._name=e._name;
              try
              {
                _core.postModuleEvt(cdae);
              }
              catch(Exception xcp)
              {
                xcp.printStackTrace();
              }

              CMapSelectEntityEvt csee=new CMapSelectEntityEvt(this);
              csee._cmapComp=e._cmapComp;
              csee._name=e._name;
              csee._ge=gNode1;
              try
              {
                _core.postModuleEvt(csee);
              }
              catch(Exception xcp)
              {
                xcp.printStackTrace();
              }
            }
            
            if(gConn!=null)
            {
              // Select next connection
              CMapSelectConnectionEvt csce=new CMapSelectConnectionEvt(this);
              csce._cmapComp=e._cmapComp;
              csce._name=e._name;
              csce._ge=gConn;
              try
              {
                _core.postModuleEvt(csce);
              }
              catch(Exception xcp)
              {
                xcp.printStackTrace();
              }
              e._bHandled=true;
            }
          }
        }

				break;
      }
		}
	}

  /**
   * Returns the visible nodes in reading order, built by insertion sort. Rows are 50-pixel bands
   * of y (iYGap), ordered top to bottom and then by x. Example: nodes at (300,20), (100,40) and
   * (50,120) fall in rows 0, 0 and 2, giving the order (100,40), (300,20), (50,120). An expanded
   * big node takes its x and y from the centre of its big-node bounds. A node whose key equals an
   * existing entry's key is placed after that entry.
   */
  protected Vector getNodeGridList(CMapComponent cmc)
  {
    Vector vRetVect=new Vector(11);
    Enumeration en=null;
    Rectangle r1=null;
    int i=0;
    int y=0;
    int y2=0;
    int x=0;
    GraphicalNode gnTmp=null;
    int iYGap=50;

    en=cmc.getGraphicalEntities();
    while(en.hasMoreElements())
    {
      GraphicalEntity ge=(GraphicalEntity)en.nextElement();
      if(!ge.isVisible())
      {
        continue;
      }
      if(ge instanceof GraphicalNode)
      {
        gnTmp=(GraphicalNode)ge;
        if(gnTmp.getNodeRef().isBigNode() && gnTmp.isExpanded())
        {
          r1=gnTmp.getBigNodeBounds(cmc.getDrawingContext());
          x=(int)r1.getCenterX();
          y=(int)r1.getCenterY();
        }
        else
        {
          x=gnTmp.getX();
          y=gnTmp.getY()/iYGap;
        }
        for(i=0;i<vRetVect.size();i++)
        {
          gnTmp=(GraphicalNode)vRetVect.elementAt(i);
          y2=gnTmp.getY()/iYGap;

          if(y<y2)
          {
            break;
          }
          else if(y==y2 && x<gnTmp.getX())
          {
            break;
          }
        }
        vRetVect.insertElementAt(ge,i);
      }
    }
    return(vRetVect);
  }
  
   // Return a vector of the node's visible GraphicalConnections ordered clockwise by angle
  protected Vector getClockwiseOrderedConnections(GraphicalNode gNode, ObjectId ContId, DrawingContext dc)
  {
    Vector vAllVisibleCons=gNode.getAllVisibleCons(ContId);
    Vector vConnections=new Vector(11);
    Enumeration en=null;
    double x=gNode.getX();
    double y=gNode.getY();
    int i=0;
    Hashtable ht=null;
    Vector v=null;

    en=vAllVisibleCons.elements();
    while(en.hasMoreElements())
    {
      ConAngle ca=new ConAngle();
      ca._gcon=(GraphicalConnection)en.nextElement();
      if(!ca._gcon.isVisible())
      {
        continue;
      }
      
      // Connections with no transform for this drawing context are skipped; the path points come
      // from the transform's points_vector entry, and only the first point is used.
      ht=(Hashtable)ca._gcon.getTrans(dc);
      if(ht==null)
      {
        continue;
      }

      v=(Vector)ht.get("points_vector");

      Point2D pt=(Point2D)v.firstElement();

      // Gives the first path point's angle around the node's x/y in degrees, from 0 to 360 in
      // screen coordinates where y grows downward. Examples for a node at (100,100): a point at
      // (100,150) below it gives 0 or 360, (50,100) to its left gives 90, (100,50) above gives
      // 180, and (150,100) to its right gives 270. Ascending angles therefore run clockwise on
      // screen.
      ca._dAngle=Math.toDegrees(Math.atan2(-1*(x-pt.getX()),y-pt.getY()))+180;
      
      // Insertion sort by angle; equal angles keep their arrival order because the scan stops only
      // on a strictly larger angle.
      for(i=0;i<vConnections.size();i++)
      {
        ConAngle caTmp=(ConAngle)vConnections.elementAt(i);
        if(caTmp._dAngle>ca._dAngle)
        {
          break;
        }
      }
      vConnections.insertElementAt(ca,i);
    }

    // Replaces each ConAngle with its connection in place, so the caller receives a vector of
    // GraphicalConnection in angle order.
    for(i=0;i<vConnections.size();i++)
    {
      ConAngle ca=(ConAngle)vConnections.elementAt(i);
      vConnections.setElementAt(ca._gcon,i);
    }
    
    return(vConnections);
  }
  
  /**
   * Pairs a connection with the angle used to order it while the list is sorted.
   */
  protected class ConAngle
  {
    public GraphicalConnection _gcon=null;
    public double _dAngle=0;
  }
}
