/*
 * Shows a non-modal dialog, owned by a concept-map window, that holds a CMapContextView of the map
 * component in focus when the dialog is built. The module creates it, sizes it and makes it
 * visible, and later pushes changed graphical elements in through updateMap, which hands them to
 * the view. Closing the dialog calls back into the owning module so it can drop its table entries
 * and dispose the dialog.
 */
package nlk.navtool;

import core.base.CoreDialog;
import core.util.SysUtils;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import nlk.cmap.CMapWnd;
import nlk.util.CMapComponent;

public class NavToolWnd extends CoreDialog {

  // Constructor
  public NavToolWnd(CMapNavToolMod mod, CMapWnd cmapw) {
    super(cmapw);

    _mod = mod;
    _thisWnd = this;
    _cmapw = cmapw;
    // Without this listener the module would keep its table entries for a closed dialog and go on
    // sending it updates.
    addWindowListener( new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        _mod.NavToolWndClosedEvtHandler(_thisWnd);
      }
    });
    JPanel mainPanel = new JPanel(new BorderLayout());

    CMapComponent cmc = _cmapw.getCMapComponentInFocus();
    // The view is bound once to the component in focus now, and this class never rebinds it.
    _contextView = new CMapContextView(cmc);

    GridBagConstraints c = new GridBagConstraints();
    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 1.0;
    c.weighty = 1.0;
    c.fill = GridBagConstraints.BOTH;
    c.anchor = GridBagConstraints.CENTER;
    mainPanel.setBorder(BorderFactory.createEtchedBorder());
    mainPanel.add(_contextView);

    setContentPane(mainPanel);

    setModal(false);
    pack();
    setResizable(true);

    // The title is read through a chain of references from the component, so a map without
    // resource info would make the constructor throw.
    setTitle(CMapNavToolMod.intl("Cmap_Navigation") + " - "
             + cmc.getGraphicalConceptMapRef().getConceptMapRef().
             getResourceInfoRef().getResourceName());

    SysUtils.centerDialog(this);

  }

  // Updates the window's image, on demand.
  public void updateMap(Vector vGes) {
    if (_contextView != null)
      _contextView.updateMap(vGes);
  }

  //-- PRIVATE ATTRIBUTES ------------------------------------------------------

  // references to other objects
  private CMapNavToolMod  _mod     = null;
  private NavToolWnd      _thisWnd = null;
  private CMapWnd        _cmapw   = null;

  // window representation
  private CMapContextView _contextView = null;
}
