/*
 * Carries one request for a folder's map of maps through checking, building and saving.
 * processMomRequest takes the orphan path when no map info was supplied and the existing-map path
 * otherwise. The orphan path may offer an ancestor's map instead, then counts resources and
 * builds. The existing-map path checks for changes and either rebuilds or opens the current map.
 * buildMom stores the built wrapper in _momWrapper, and SaverThread later calls save(), which
 * replaces _mominfo with the saved map and opens it. Each openMom call is preceded by setting the
 * session's _checkMomAfterOpening flag.
 */
package nlk.mom;

import core.base.CoreWnd;
import core.util.CoreOptionPane;

import java.util.Hashtable;
import java.util.Vector;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.util.i18nWrapper;



public class MomControlBlock implements Cancelable{

  private i18nWrapper _i18n = new i18nWrapper("nlk.mom.encodings.MomControlBlock");

  private MomSessionManager _session = null;

  private CoreWnd _reqwnd = null;

  private ResourceInfo _resfolinfo = null,
                       _resinfo    = null,
                       _momfolinfo = null,
                       _mominfo    = null;


  private String _dlgtitle = null;

  private CMapWrapper _momWrapper = null;

  private RecursionProgressDlg _saveDlg = null;

  private boolean _dlgVis = false;

  /**
   * vresfolinfo and vmominfo may be null. A null vmominfo is what later selects the orphan path in
   * processMomRequest.
   */
  public MomControlBlock(MomSessionManager vsess,
                         CoreWnd vreqwnd,
                         ResourceInfo vresfolinfo,
                         ResourceInfo vresinfo,
                         ResourceInfo vmomfolinfo,
                         ResourceInfo vmominfo) {

    if (  vsess == null || vreqwnd == null || vresinfo == null || vmomfolinfo == null)
      throw new IllegalArgumentException("Null parameter creating MomControlBlock");
    
    _session = vsess;
    _reqwnd = vreqwnd;
    _resfolinfo = vresfolinfo;
    _resinfo = vresinfo;
    _momfolinfo = vmomfolinfo;
    _mominfo = vmominfo;

    // The title names the folder from vmomfolinfo, which the null check above guarantees is
    // present.
    _dlgtitle = i18n("mom_for_res") + " " + "\"" + _momfolinfo.getResourceName() + "\"";

    showValues("Creating MomControlBlock:");
  }

  public MomSessionManager getSession() {
    return _session;
  }
  public CoreWnd getRequestingWindow() {
    return _reqwnd;
  }
  public ResourceInfo getResResInfo() {
    return _resinfo;
  }
  public ResourceInfo getMomFolInfo() {
    return _momfolinfo;
  }
  public ResourceInfo getMomResInfo() {
    return _mominfo;
  }

  private String i18n(String x) {
    return _i18n.getstr(x);
  }

  /**
   * The presence of existing map info is the only thing that decides which path runs.
   */
  protected void processMomRequest() throws Exception{

    msg("Processing Mom Request");

    if (_mominfo == null) {
      orphanFolderLogic();
    }
    else {
      momInFolderLogic();
    }
  }

  private void orphanFolderLogic() throws Exception{
    msg("Running orphanFolderLogic()");

    String msgTxt = "";
    String momfolname = _momfolinfo.getResourceName();
    String[] options = null;
    ResourceInfo vMomInfo = null;
    ResourceInfo vMomFolInfo = null;
    try {
      // Any failure in this lookup is treated as finding no map, so creation goes ahead as if no
      // ancestor had one.
      vMomInfo = _session.findMomForResource(_momfolinfo);
    }
    catch (Exception x2) {}
    String aux="";
    if (_momfolinfo.get("mapOfMapsRef") != null) {
    }
    int option2 = -1;

    // An ancestor folder already has a map of maps: ask whether to create another one
    if (vMomInfo != null) {
      vMomFolInfo = _session.getParentFolderInfo(vMomInfo);
      String parentFolName = vMomFolInfo.getResourceName();
      options = new String[]{" " + i18n("yes") + " ", " " + i18n("no") + " "};
      msgTxt = i18n("ancestor_of") + " \"" + momfolname + "\", \n" +
               i18n("folder") + " \"" + parentFolName + "\", \n" +
               i18n("already_has_mom") + ".\n\n" +
               i18n("confirm_mom_crea_for") + "  \"" + momfolname + "\" ?  \n\n";
      // The last argument makes "no" the default option, which leads to opening the ancestor's
      // map.
      int choice = CoreOptionPane.showMessage(_reqwnd, _dlgtitle, msgTxt, options, options[1]);
      // Anything but "yes" opens the existing map of maps instead
      if (choice != 0) {
        // The ancestor's map is opened with the check flag set to true, whereas every other
        // openMom call here sets it to false.
        _session._checkMomAfterOpening = true;
        _session.openMom(vMomInfo, _resinfo);
        return;
      }
    }

      RecurserResCounter rc = new RecurserResCounter(_session, _momfolinfo);

      // A cancelled count ends the request before anything is built.
      if (rc.wasCancelled()) return;

      int nmaps = rc.getNumCMaps();
      int nsfol = rc.getNumSubfolders();
      int nothr = rc.getNumOther();

      msgTxt = i18n("summary_of")+"  \"" + momfolname + "\" :  \n\n" +
               "   "+i18n("cmaps")+" = " + nmaps + "\n" +
               "   "+i18n("sfols")+" = " + nsfol + "\n\n";

      // With no maps and no other resources below the folder, the request stops without building.
      if (nmaps + nothr == 0) {
        msgTxt = aux + msgTxt + i18n("no_resources_for") + " " + "\"" + momfolname + "\"\n\n";
        return;
      }

      msgTxt = aux + msgTxt + i18n(aux.equals("")?"please_confirm":"please_confirm_new") + " :  \n\n";
      options = new String[]{i18n("yes"), i18n("no")};
      int option = 0;
      if (option != 0) {
        return;
      }
      msg ("Green light for MOM Creation!!!");

      msg ("About to create Mom");
      // The id and name are null here, whereas the rebuild path passes the existing map's id and
      // name. The counter's subfolder table and last progress value become the creator's
      // subfolderIds and maxProgress.
      buildMom(null,
               null,
               rc.getTableOfSubfolderIds(),
               rc.getLastProgress());

  }

  private void momInFolderLogic() throws Exception{
    String folname = _momfolinfo.getResourceName();
    String resname = _resinfo.getResourceName();
    // The resource line is added only when _resinfo is a different object from _momfolinfo, since
    // == compares references.
    msg("Running momInFolderLogic() for:\n"+
    "\tFolder   [" + folname + "]" +
    ((_resinfo == _momfolinfo) ? "" :
    "\n\tResource [" + resname + "]"));


    RecurserMomChecker momchkr = new RecurserMomChecker(_session,
                                                       _mominfo,
                                                       _momfolinfo);

    if (momchkr.wasCancelled()) return;

    Vector changes = momchkr.getChanges();

    // A single reported change is enough to offer a rebuild. With an empty vector, the existing
    // map is opened directly.
    if (changes.size()>0) {
      msg("\n\n===== Changes after Mom was created: =====\n"+changes+"\n==================");
      MomChangesDlg chgDlg = new MomChangesDlg((_reqwnd != null) ? _reqwnd : _session.getFolderBrowserWnd(),
                                               _momfolinfo.getResourceName(),
                                               RecurserMomChecker.readableExtDate(_mominfo.getTimeResourceAddedRef()),
                                               changes);
      // Blocks until the user answers, because the dialog is modal.
      chgDlg.setVisible(true);

      if (chgDlg.rebuildMom()) {
        // A rebuild reuses the existing map's id and name, together with the checker's subfolder
        // table and progress value.
        buildMom(_mominfo.getResourceId(),
                 _mominfo.getResourceName(),
                 momchkr.getTableOfSubfolderIds(),
                 momchkr.getLastProgress());
      }
      else {
        _session._checkMomAfterOpening = false;
        _session.openMom(_mominfo, _resinfo);
      }
    }
    else {
      msg("\n\n  NO CHANGES have occurred that would trigger the automatic MOM reconstruction\n");
      _session._checkMomAfterOpening = false;
      _session.openMom(_mominfo, _resinfo);
    }

  }

  private void buildMom(ObjectId momResId, String momResName, Hashtable subfolderIds, int maxProgress) throws Exception{

    RecurserMomCreator rmc = new RecurserMomCreator(_session,
                                                     _momfolinfo,
                                                     subfolderIds,
                                                     momResId,
                                                     momResName,
                                                     maxProgress);

    // On cancel, the method returns before _momWrapper is assigned, so nothing is saved.
    if (rmc.wasCancelled()) return;

    _momWrapper = rmc.getMOMWrapper();

    showValues("MomControlBlock values right before saving Mom");

    // A built map with zero concepts is reported to the user and not saved.
    if (_momWrapper.getCMap().getNumConcepts() == 0) {
      msg("\n\n  No Cmaps to to include in the Map of Cmaps\n");
      String msgTxt = i18n("no_cmaps_for_mom") + "  \"" + _momfolinfo.getResourceName() + "\"\n";
      MomSessionManager.msgDialog(_reqwnd, i18n("mom_message"), msgTxt);
      return;

    }


    // save() runs on its own thread so this call returns at once. The thread calls done() when it
    // finishes.
    SaverThread st = new SaverThread(this);
    _dlgVis = true;
    st.start();
    if (_saveDlg != null) _saveDlg.setVisible(_dlgVis);


  }

  private static void msg(String m){
    MomMod.msg("(MomCtrlBlock):\t"+m);
  }

  /**
   * The map that saveMom returns replaces _mominfo, so the following openMom and later showValues
   * calls use the saved map. The elapsed milliseconds are divided by 1000.0, so 2500 ms is logged
   * as 2.5 secs.
   */
  protected void save() throws Exception {

    long start = System.currentTimeMillis();


    _mominfo = _session.saveMom(_momfolinfo, _momWrapper, null);
    msg("MOM successfully created and saved");

    msg("IDs of the MOM = \n" + new ResIdCombo(_mominfo).toString());

    msg("Now Opening the MOM...");

    _session._checkMomAfterOpening = false;
    _session.openMom(_mominfo, _resinfo);

    long end = System.currentTimeMillis();

    msg("\n\tSaving and Opening the MOM took "+((end-start)/1000.0)+" secs");

  }



  /**
   * Delegates to done(), so cancelling only hides and disposes the progress dialog.
   */
  public synchronized void cancel () {
    done();
  }

  /**
   * Called by SaverThread after save() whether it succeeded or failed. The dialog is touched only
   * when one exists.
   */
  public void done () {
    _dlgVis = false;
    if (_saveDlg != null) {
      _saveDlg.setVisible(_dlgVis);
      _saveDlg.dispose();
    }
  }



  /**
   * Runs save() for the given block away from the calling thread.
   */
  class SaverThread extends Thread {

    MomControlBlock _mcb = null;

    public SaverThread(MomControlBlock mcb){
      if (mcb == null)
        throw new IllegalArgumentException("Null parameter(s) creating Saver Thread in MomControlBlock");
      _mcb = mcb;
    }

    /**
     * An exception is logged with its stack trace, and execution continues so that done() still
     * runs.
     */
    public void run() {
      try {
        _mcb.save();
      }
      catch(Exception xcp) {
        msg("Xcp in SaverThread trying to save Mom:");
        xcp.printStackTrace();
      }
      msg("Thread is done");

      _mcb.done();
    }
  }


  /**
   * Prints each of the three resource infos as "null" or in its ResIdCombo form, framed by
   * separator lines.
   */
  public void showValues(String header){

    System.out.println();
    msg("_____________________________________________________");
    msg(header);
    msg("\n_resinfo    =\n" + ((_resinfo==null)    ? "null" : new ResIdCombo(_resinfo).toString()));
    msg("\n_momfolinfo =\n" + ((_momfolinfo==null) ? "null" : new ResIdCombo(_momfolinfo).toString()));
    msg("\n_mominfo    =\n" + ((_mominfo==null)    ? "null" : new ResIdCombo(_mominfo).toString()));
    msg("_____________________________________________________\n");
  }

}
