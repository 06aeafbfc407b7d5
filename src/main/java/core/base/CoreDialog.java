package core.base;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;

import javax.swing.JDialog;

import core.util.SysUtils;

/**
 * A dialog of a CoreWnd, or of another CoreDialog (whose window it then shares). The parent
 * window, _parent, may be null for a dialog that belongs to no window.
 */
public class CoreDialog extends JDialog
{
   public CoreDialog()
   {
      this((CoreWnd)null, null, false);
   }

   public CoreDialog(CoreWnd parent)
   {
      this(parent, null, false);
   }

   public CoreDialog(CoreWnd parent, boolean modal)
   {
      this(parent, null, modal);
   }

   public CoreDialog(CoreWnd parent, String title)
   {
      this(parent, title, false);
   }

   public CoreDialog(CoreWnd parent, String title, boolean modal)
   {
      // A dialog with no parent window gets a null owner frame, so Swing gives it a hidden shared
      // owner instead.
      super((parent == null) ? null : parent.getFrame(), title, modal);
      _parent = parent;
      _parentDLG = null;
   }

   public CoreDialog(CoreDialog parentDlg)
   {
      this(parentDlg, null, false);
   }

   public CoreDialog(CoreDialog parentDlg, boolean modal)
   {
      this(parentDlg, null, modal);
   }

   public CoreDialog(CoreDialog parentDlg, String title)
   {
      this(parentDlg, title, false);
   }

   public CoreDialog(CoreDialog parentDlg, String title, boolean modal)
   {
      super(parentDlg, title, modal);
      _parentDLG = parentDlg;
      // The window comes from the parent dialog, so every nested dialog reports the same CoreWnd;
      // a null parentDlg leaves both fields null.
      _parent = (parentDlg == null) ? null : parentDlg.getParentWnd();
   }

   /** The window this dialog belongs to (through its parent dialog, if it has one). */
   public CoreWnd getParentWnd()
   {
      return _parent;
   }

   /** The dialog this dialog was opened from, or null. */
   public CoreDialog getParentDLG()
   {
      return _parentDLG;
   }

   /** Centres the dialog in the usable area of the screen its parent (or itself) is on. */
   public void centerOnScreen()
   {
      // An owner that is not showing (such as Swing's hidden shared owner) has no useful location,
      // so the dialog's own position picks the screen.
      Window ref = (getOwner() != null && getOwner().isShowing()) ? getOwner() : this;
      Rectangle area = SysUtils.getScreenContaining(ref.getLocation()).rUsableBnds;
      Dimension d = getSize();
      // Math.max keeps a dialog larger than the area at its top-left corner: a 1200-wide dialog on
      // a 1000-wide area starts at area.x, not 100 to the left of it.
      setLocation(area.x + Math.max(0, (area.width - d.width) / 2),
                  area.y + Math.max(0, (area.height - d.height) / 2));
   }

   /** Centres the dialog over its parent window (or dialog); on the screen if it has none showing. */
   public void centerOnCoreWnd()
   {
      Window owner = getOwner();
      if (owner == null || !owner.isShowing())
      {
         centerOnScreen();
         return;
      }
      SysUtils.centerDialog(this);
   }

   protected CoreWnd _parent;
   protected CoreDialog _parentDLG;
}
