package nlk.mom;

import java.util.Vector;

import javax.swing.SwingUtilities;

import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;

/**
 * This can be extended to implement customized folder recursers.
 * This "knows" how to perform depth first recursion into a folder in MOM.
 */
public abstract class FolderRecurser extends AbstractFolderRecurser implements Cancelable
{
    /** The folder being visited. */
    protected ResourceInfo      _folinfo  = null;

    /** Session manager used to fetch folder contents. */
    protected MomSessionManager _session = null;

    /** Visible extender of JDialog that displays recursion progress and cancel button. */
    protected RecursionProgressDlg  _rdlg = null;

    /** Interruptible execution thread. */
    protected RecurserThread    _thread   = null;

    /** Will be true when progress dialog is displayed on top-level window. */
    protected boolean           _dlgVis   = false;

    /** Maximum value of progress bar. */
    protected int               _mprogress = 0;

    /** Current value of progress bar. */
    protected int               _cprogress = 0;

    /** Set when the recursion has been cancelled. */
    private   volatile boolean  _cancelled = false;

    // Localized progress label
    private static final String PROCESSING = MomMod.i18n( "processing" );




    /**
     * Extender simply provides folder resinfo and session manager to this
     * base class; calling startRecursion then walks the tree, issuing
     * calls to the visitResource method.
     */
    protected FolderRecurser( MomSessionManager session, ResourceInfo folinfo, int maxProgress ) {
        if(session == null || folinfo == null)
          throw new IllegalArgumentException( "Null parameter creating FolderRecurser object" );

        _session = session;
        _folinfo = folinfo;

        _dlgVis   = false;
        _cancelled = false;
        _mprogress = maxProgress;
    }

    protected void returnedFromRecursion() {}


    /** Get the resource info of the folder being recursed into. **/
    public ResourceInfo   getFolderResInfo() { return _folinfo; }

    /** Returns the session manager used by this recurser. */
    public MomSessionManager getMomSessionMgr() { return _session; }


    /**
     * Creates the RecursionProgressDialog (can be canceled), and starts thread.
     * This calls the recurser function, which calls the visitResource method- init stuff must be ready!
     */
    protected void startRecursion( String progressMsg ) {
        msg( progressMsg );
        // The thread is created before the dialog but started after it, because recurseIntoFolder
        // calls _rdlg.updateProgress. The dialog must exist before the first TOC is processed.
        _thread = new RecurserThread(this);
        _dlgVis = true;
        _rdlg = new RecursionProgressDlg( _session.getFolderBrowserWnd(), this, progressMsg, true, _mprogress );
        _thread.start();
        // The modal dialog may block here until done() hides it. _dlgVis is read on the Swing thread,
        // where done() hides the dialog, so a recursion that has already ended never shows it.
        Runnable show = new Runnable() { public void run() { if(_rdlg != null) _rdlg.setVisible( _dlgVis ); } };
        if(SwingUtilities.isEventDispatchThread()) show.run();
        else try { SwingUtilities.invokeAndWait( show ); } catch (Exception xcp) { msg("Xcp showing the progress dialog:"); xcp.printStackTrace(); }
    }


    /**
     * Implements Cancelable: sets the cancelled flag and interrupts the
     * execution thread. Done is called right after.
     */
    public synchronized void cancel() {
        msg( "Recursion into folder was cancelled" );
        _cancelled = true;
        // Interrupting only sets the thread's flag. The recursion loop checks
        // wasCancelled before each resource, so it stops at the next one.
        _thread.interrupt();
        msg( "\n\nFolder Recurser Thread has been interrupted!!!\n\n\n" );
        // After a cancel, done() can run twice: once here and again when the thread finishes.
        // dispose is then called on an already disposed dialog.
        done();
    }


    /**
     * Part of Cancelable mechanism: hides and disposes the progress dialog.
     */
    public void done() {
        _dlgVis = false;
        // Assumes startRecursion has created the dialog; otherwise the Swing thread gets a
        // NullPointerException. The dialog is hidden there, after any show still pending.
        SwingUtilities.invokeLater(new Runnable() { public void run() {
        _rdlg.setVisible( false );
        _rdlg.dispose();
        } });
    }


    /**
     * Returns true only if cancelled.
     * @see cancel()
     */
    protected boolean wasCancelled() {
        return _cancelled;
    }




    /** Thread that runs the recursion and closes the dialog when finished. */
    class RecurserThread extends Thread
    {
        FolderRecurser _fr = null;

        public RecurserThread(FolderRecurser fr) {
          if(fr == null)
            throw new IllegalArgumentException("Null parameter(s) creating Recurser Thread in Folder Recurser");
          _fr = fr;
        }
        public void run() {
          try {
              long start = System.currentTimeMillis();
              msg("Starting folder recursion...");
              _fr.recurseIntoFolder( _fr._folinfo );
              long end = System.currentTimeMillis();
              msg("Recursion into folder took " + (end - start) / 1000.0 + " secs");
          } catch (Exception xcp) { msg("Xcp recursing into folder:"); xcp.printStackTrace(); }
          msg("Thread is done");
          // Runs whether or not the recursion threw, so the dialog is always closed.
          _fr.done();
        }
    }





  /**
   * The default depth first recursion method into the tree.
   * Calls visitResource() for every resource in the folder's TOC and
   * recurses into those whose MIME major type is "x-nlk-project",
   * calling returnedFromRecursion() after each of them.
   *
   *   @param folresinfo: Folder ResourceInfo (folder vertex on the tree)
   */
  private void recurseIntoFolder( ResourceInfo folresinfo ) throws Exception
  {
    ObjectId          sid  = folresinfo.getCachedServerId();
    ObjectId          fid  = folresinfo.getResourceId();
    Vector folderTOC = this._session.getFolderTOC( sid, fid, null );

    // A folder with no TOC is logged and skipped without advancing progress.
    if(folderTOC == null) { msg("Null TOC for folder \"" + folresinfo.getResourceName() + "\", fid= "+fid.toString()); return; }


    // Progress advances once per folder entered and once per resource visited. A _mprogress
    // smaller than that total lets the bar overrun its maximum.
    _cprogress++;
    int       n  = folderTOC.size();
    for(int i = 0; i < n && !wasCancelled(); i++) {
      ResourceInfo  ri = (ResourceInfo) folderTOC.elementAt(i);
      MIMEType      mt = ri.getResourceMIMETypeRef();
      String rn = "\"" + ri.getResourceName() + "\"";

      _rdlg.updateProgress( _cprogress, PROCESSING + " " + ri.getResourceName() );


      // Exceptions from a single visit are logged and swallowed, so one bad resource does not stop
      // the walk.
      try { this.visitResource(ri); } catch(Exception xcp) { msg( "Xcp visiting resource " + rn );  xcp.printStackTrace(); }
      _cprogress++;

      // Recurse into sub-folders
      if(mt.getMajorType().equals("x-nlk-project")) {
        try { this.recurseIntoFolder(ri); } catch(Exception xcp) { msg( "Xcp recursing into folder "  + rn );  xcp.printStackTrace(); }
        try { this.returnedFromRecursion(); } catch (Exception xcp) { msg("Xcp returning from recursion in folder "+rn); xcp.printStackTrace(); }
      }

    } // For
  }


  private void msg( String m ) { MomMod.msg( "(FolderRecurser): " + m ); }


  protected int getLastProgress() { return _cprogress; }


}
