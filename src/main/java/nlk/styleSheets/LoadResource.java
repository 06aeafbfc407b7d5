/*
 * Loads one stored resource on its own thread and adds it to the style sheet tree. run calls
 * loadResource, which posts a GetResourceReaderEvt through an EventSynchronizer and waits for its
 * single reply. It then reads the resource from the returned reader and keeps it in _ss or _ssg
 * according to its type. run wraps whichever field is set in an SSLeaf and hands it to
 * _tree.addStyle under _path. On any failure the tree is left untouched.
 */
package nlk.styleSheets;

import core.base.Core;
import core.util.CoreOptionPane;
import core.util.EventSynchronizer;
import core.util.I18N;

import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.tree.TreePath;

import nlk.base.Resource;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReader;
import nlk.base.StyleSheet;
import nlk.base.StyleSheetGroup;
import nlk.event.resourceManager.GetResourceReaderEvt;
import nlk.event.resourceManager.GetResourceReaderRepEvt;

/**
 *  Load a resource and creates a leaf for it.
 */

class LoadResource extends Thread{

  /**
   * Reference to the core
   */
  protected Core _core;

  private ResourceInfo _ri;

  private StyleSheetMod _mod;

  private TreePath _path;

  private SSTree _tree;

  private StyleSheet _ss;
  private StyleSheetGroup _ssg;

  protected EventSynchronizer _eventSync;

  public static final int ERROR = 1;

  private I18N _i18n;

  public LoadResource(Core core, ResourceInfo ri,  StyleSheetMod mod,
	  TreePath path, SSTree tree){

    _core = core;
    _ri = ri;
    _mod = mod;
    // Reads _i18n from mod, so a null mod fails here in the constructor.
    _i18n = _mod._i18n;
    _path = path;
    _tree = tree;

  }

  /**
   * Loads the resource
   */
  protected boolean loadResource(){

    GetResourceReaderEvt grre = new GetResourceReaderEvt( _mod,
        _ri.getCachedServerId(),_ri.getCachedProjectId(), _ri.getResourceId(),
	"guest","guest",null);

    // A null reply means the posting itself threw; getResourceReaderEvtForStyles has already
    // printed that exception.
    GetResourceReaderRepEvt grrevt = getResourceReaderEvtForStyles( grre );

    // A reply that carries an exception gets an error dialog and a log line, and returns before
    // its reader is touched.
    if ( grrevt != null && grrevt._exception != null ) {
      CoreOptionPane pane = new CoreOptionPane( _i18n.getString("toolsName"),
           _i18n.getString("errorMsgLoad1") +  _ri.getResourceName() +
           "\" " +	_i18n.getString("errorMsgLoad2"),JOptionPane.ERROR_MESSAGE);
      pane.showMessage();
      System.out.println("Fails trying to load the resourse...............");
      System.out.println("ServerId: "+ _ri.getCachedServerId() +
	  " ProyectId: "+ _ri.getCachedProjectId() + " ResourceId: "+
	  _ri.getResourceId());
      return false;
    }

    try {
      // A null reply fails without a dialog, unlike the reply-exception case above.
      if( grrevt == null )
	return false;

      ResourceReader rr = grrevt._resourceReader;
      Resource resource = rr.readResource();

      // A resource of any other type leaves both fields null but still returns true, so run adds
      // nothing to the tree.
      if ( resource instanceof StyleSheet ) {
	_ss = (StyleSheet) resource;
	_ss.setName( _ri.getResourceName() );
      } else if ( resource instanceof StyleSheetGroup ) {
	_ssg = (StyleSheetGroup) resource;
	_ssg.setName( _ri.getResourceName() );
      }

      return true;

    } catch (Exception e ) {
       e.printStackTrace();
       System.out.println("Fails trying to load the resourse...............");
       System.out.println("ServerId: "+ _ri.getCachedServerId() +
	   " ProyectId: "+ _ri.getCachedProjectId() + " ResourceId: "+
	   _ri.getResourceId());
       return false;
    }

  }

  /**
   *  Return an object creating and posting a GetResourceReaderEvt event to get
   *  a reader for a style. Empty results are not important.
   */
  protected GetResourceReaderRepEvt getResourceReaderEvtForStyles(
    GetResourceReaderEvt grre ) {

    try {
      // A new synchronizer replaces _eventSync on each call and is reset before the single request
      // event is queued.
      _eventSync = new EventSynchronizer( _core, _mod );
      _eventSync.reset();
      _eventSync.addEventToPost( grre );
      _eventSync.addExpectedReplyEvent( new GetResourceReaderRepEvt() );
      // Exactly one GetResourceReaderRepEvt reply is expected. Any exception while posting,
      // waiting or casting the reply is printed and turned into null.
      _eventSync.setNrExpectedReplies( 1 );
      _eventSync.setTimeout( -1 );
      _eventSync.go( 0L,
                     Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD );
      return (GetResourceReaderRepEvt)
                                       _eventSync.getReplyEvent();
    } catch (Exception e) {
       e.printStackTrace();
       return null;
    }

  }


  /**
   * Method called when this thread is run.
   */

  public void run(){

    if(!loadResource())
      return;

    Vector styles = new Vector();

    // At most one of _ss and _ssg is set per load, and _ss is checked first. Either way, one leaf
    // goes into the vector passed to addStyle.
    if ( _ss != null ) {
      SSLeaf leaf = new SSLeaf( _ss );
      styles.addElement( leaf );

      _tree.addStyle( _path,styles );

    }else if ( _ssg != null ) {
      SSLeaf leaf = new SSLeaf( _ssg );
      styles.addElement( leaf );

      _tree.addStyle( _path,styles );
    }
  }

}
