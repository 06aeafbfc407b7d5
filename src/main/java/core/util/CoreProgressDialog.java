package core.util;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import core.base.CoreDialog;
import core.base.CoreWnd;

/**
 * The progress dialog of a long operation: a title, an upper (main) and a lower (detail)
 * message, a progress bar and a cancel button. The operation reports through the
 * ProgressReporter methods and polls checkAbort, which turns true once the user cancels.
 * <p>
 * type is {@link #TYPE_INDETERMINATE} (1, a bar that only shows activity) or
 * {@link #TYPE_DETERMINATE} (2, a bar that shows the units completed out of the range).
 * upperLines and lowerLines fix the number of text lines of the two messages (0 lets them grow).
 * showDialog(delay, ...) shows the dialog only after delay seconds, so that short operations
 * show nothing; setEnableDelayedDialogs(false) makes every dialog show at once.
 */
public class CoreProgressDialog extends CoreDialog implements ProgressReporter
{
   public static final int TYPE_INDETERMINATE = 1;
   public static final int TYPE_DETERMINATE = 2;

   public CoreProgressDialog(String title, String upperMsg, String lowerMsg, int type, boolean modal)
   {
      // The cast selects the CoreWnd constructor; a bare null would fit the CoreDialog one too.
      super((CoreWnd)null, title, modal);
      build(upperMsg, lowerMsg, type, 0, 0, null, true);
   }

   public CoreProgressDialog(String title, String upperMsg, String lowerMsg, int type, CoreDialog parentDlg)
   {
      // With a parent dialog the progress dialog is always modal.
      super(parentDlg, title, true);
      build(upperMsg, lowerMsg, type, 0, 0, null, true);
   }

   public CoreProgressDialog(String title, String upperMsg, String lowerMsg, int type, CoreWnd parent,
                             boolean modal)
   {
      super(parent, title, modal);
      build(upperMsg, lowerMsg, type, 0, 0, null, true);
   }

   public CoreProgressDialog(String title, String upperMsg, String lowerMsg, int type, boolean modal,
                             int upperLines, int lowerLines, String cancelText, boolean cancellable)
   {
      super((CoreWnd)null, title, modal);
      build(upperMsg, lowerMsg, type, upperLines, lowerLines, cancelText, cancellable);
   }

   public CoreProgressDialog(String title, String upperMsg, String lowerMsg, int type, CoreWnd parent,
                             boolean modal, int upperLines, int lowerLines, boolean cancellable)
   {
      super(parent, title, modal);
      build(upperMsg, lowerMsg, type, upperLines, lowerLines, null, cancellable);
   }

   public CoreProgressDialog(String title, String upperMsg, String lowerMsg, int type, CoreWnd parent,
                             boolean modal, int upperLines, int lowerLines, String cancelText)
   {
      super(parent, title, modal);
      build(upperMsg, lowerMsg, type, upperLines, lowerLines, cancelText, true);
   }

   private void build(String upperMsg, String lowerMsg, int type, int upperLines, int lowerLines,
                      String cancelText, boolean cancellable)
   {
      _upperLbl = new ExtendedJWrappingLabel(upperLines);
      _upperLbl.setText(upperMsg);
      _lowerLbl = new ExtendedJWrappingLabel(lowerLines);
      _lowerLbl.setText(lowerMsg);
      _progressBar = new JProgressBar();
      // Every type other than TYPE_DETERMINATE, including unknown values, gives a bar that only
      // shows activity.
      _progressBar.setIndeterminate(type != TYPE_DETERMINATE);
      // Without cancelText, the look and feel's own cancel label is used.
      _cancelBtn = new JButton((cancelText != null) ? cancelText : UIManager.getString("OptionPane.cancelButtonText"));
      _cancelBtn.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            // Cancel only raises the flag and disables the button: the dialog stays open until the
            // operation sees checkAbort and calls dispose.
            _aborted = true;
            _cancelBtn.setEnabled(false);
         }
      });
      _cancelBtn.setVisible(cancellable);

      JPanel center = new JPanel(new BorderLayout(0, 8));
      center.setBorder(BorderFactory.createEmptyBorder(12, 12, 6, 12));
      center.add(_upperLbl, BorderLayout.NORTH);
      center.add(_progressBar, BorderLayout.CENTER);
      center.add(_lowerLbl, BorderLayout.SOUTH);
      JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
      buttons.add(_cancelBtn);
      getContentPane().setLayout(new BorderLayout());
      getContentPane().add(center, BorderLayout.CENTER);
      getContentPane().add(buttons, BorderLayout.SOUTH);
      // The frame's close box never closes the dialog by itself; it counts as a cancel only while
      // the cancel button is shown.
      setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
      addWindowListener(new WindowAdapter()
      {
         public void windowClosing(WindowEvent e)
         {
            if (_cancelBtn.isVisible())
               _aborted = true;
         }
      });
      setResizable(false);
   }

   /** Turns the show delay of every progress dialog on or off (it is on by default). */
   public static void setEnableDelayedDialogs(boolean enable)
   {
      _delayedDialogsEnabled = enable;
   }

   public void showDialog(int delaySeconds, boolean cancellable)
   {
      showDialog(delaySeconds, cancellable, 0);
   }

   /**
    * Shows the dialog after delaySeconds (at once if 0 or if delays are disabled), with or
    * without its cancel button. Once shown it stays up at least minShowSeconds even if
    * disposed of sooner, so that it does not just flash.
    */
   public void showDialog(int delaySeconds, final boolean cancellable, int minShowSeconds)
   {
      // For example minShowSeconds 2 gives 2000 ms; a negative value gives 0, no minimum.
      _minShowMs = Math.max(0, minShowSeconds) * 1000L;
      final Runnable show = new Runnable()
      {
         public void run()
         {
            // A dispose that came before a delayed show means the dialog is never shown.
            if (_disposed)
               return;
            // The cancellable given here overrides the one given to the constructor.
            _cancelBtn.setVisible(cancellable);
            pack();
            // pack alone may leave the dialog narrower than 380 pixels.
            setSize(Math.max(getWidth(), 380), getHeight());
            centerOnCoreWnd();
            // Start of the minimum showing time that dispose waits out.
            _shownAt = System.currentTimeMillis();
            CoreProgressDialog.super.setVisible(true);
         }
      };
      if (delaySeconds > 0 && _delayedDialogsEnabled)
      {
         // The timer is created on the Swing thread, so _delayTimer is written and read (by
         // dispose) on that thread only.
         SwingUtilities.invokeLater(new Runnable()
         {
            public void run()
            {
               // For example a delay of 3 gives 3000 ms; the timer fires once and then shows the
               // dialog.
               _delayTimer = new Timer(delaySeconds * 1000, new ActionListener()
               {
                  public void actionPerformed(ActionEvent e)
                  {
                     show.run();
                  }
               });
               _delayTimer.setRepeats(false);
               _delayTimer.start();
            }
         });
      }
      else
         SwingUtilities.invokeLater(show);
   }

   public void setVisible(final boolean visible)
   {
      if (SwingUtilities.isEventDispatchThread())
         super.setVisible(visible);
      else
         SwingUtilities.invokeLater(new Runnable()
         {
            public void run()
            {
               CoreProgressDialog.super.setVisible(visible);
            }
         });
   }

   /** Closes the dialog (after its minimum showing time) and cancels a pending delayed show. */
   public void dispose()
   {
      // Set at once, from any thread, so a show still pending sees it and does nothing.
      _disposed = true;
      Runnable close = new Runnable()
      {
         public void run()
         {
            if (_delayTimer != null)
               _delayTimer.stop();
            // Never shown means left is 0 and the dialog closes at once; shown at t with 2000 ms
            // minimum and disposed at t+500, it closes 1500 ms later.
            long left = (_shownAt == 0) ? 0 : _shownAt + _minShowMs - System.currentTimeMillis();
            if (left > 0)
            {
               Timer t = new Timer((int)left, new ActionListener()
               {
                  public void actionPerformed(ActionEvent e)
                  {
                     // CoreDialog's dispose is called, so the overridden dispose is not run again.
                     CoreProgressDialog.super.dispose();
                  }
               });
               t.setRepeats(false);
               t.start();
            }
            else
               CoreProgressDialog.super.dispose();
         }
      };
      if (SwingUtilities.isEventDispatchThread())
         close.run();
      else
         SwingUtilities.invokeLater(close);
   }

   public void addCancelActionListener(ActionListener l)
   {
      _cancelBtn.addActionListener(l);
   }

   public boolean checkAbort()
   {
      return _aborted;
   }

   public void updateUpperMessage(final String msg)
   {
      setText(_upperLbl, msg);
   }

   public void updateLowerMessage(final String msg)
   {
      setText(_lowerLbl, msg);
   }

   /** Replaces the main message with a status line. */
   public void updateStatusMessage(String msg)
   {
      setText(_upperLbl, msg);
   }

   /**
    * Always queued, even on the Swing thread, so range and unit updates apply in call order.
    */
   public void setRange(final int min, final int max)
   {
      SwingUtilities.invokeLater(new Runnable()
      {
         public void run()
         {
            _progressBar.setIndeterminate(false);
            _progressBar.setMinimum(min);
            _progressBar.setMaximum(max);
         }
      });
   }

   /** Shows completed units out of total (the range's maximum is set to total when positive). */
   public void updateUnitsCompleted(final int completed, final int total)
   {
      SwingUtilities.invokeLater(new Runnable()
      {
         public void run()
         {
            _progressBar.setIndeterminate(false);
            // A total of 0 or less keeps the current maximum.
            if (total > 0)
               _progressBar.setMaximum(_progressBar.getMinimum() + total);
            // Values are relative to the minimum: with minimum 10, completed 5 and total 20 give
            // value 15 of maximum 30.
            _progressBar.setValue(_progressBar.getMinimum() + completed);
         }
      });
   }

   /**
    * Set directly on the Swing thread, queued from any other.
    */
   private static void setText(final ExtendedJWrappingLabel lbl, final String msg)
   {
      if (SwingUtilities.isEventDispatchThread())
         lbl.setText(msg);
      else
         SwingUtilities.invokeLater(new Runnable()
         {
            public void run()
            {
               lbl.setText(msg);
            }
         });
   }

   /**
    * A read-only text that wraps at word boundaries and looks like a label. With a number of
    * rows it always takes that many lines; with 0 it takes as many as its text needs.
    */
   public static class ExtendedJWrappingLabel extends JTextArea
   {
      public ExtendedJWrappingLabel()
      {
         this(0);
      }

      public ExtendedJWrappingLabel(int rows)
      {
         // 30 columns fixes the preferred width the text wraps at; 0 rows lets the height follow
         // the text.
         super(rows, 30);
         setEditable(false);
         setFocusable(false);
         setLineWrap(true);
         setWrapStyleWord(true);
         // Transparent, borderless and in the label font so that it looks like a label.
         setOpaque(false);
         setBorder(null);
         Font f = UIManager.getFont("Label.font");
         if (f != null)
            setFont(f);
      }
   }

   /**
    * Static: one switch for all dialogs shown afterwards; volatile since any thread may set it.
    */
   private static volatile boolean _delayedDialogsEnabled = true;

   private ExtendedJWrappingLabel _upperLbl;
   private ExtendedJWrappingLabel _lowerLbl;
   private JProgressBar _progressBar;
   private JButton _cancelBtn;
   /**
    * Volatile because the Swing thread sets it and the operation's thread polls it.
    */
   private volatile boolean _aborted = false;
   private volatile boolean _disposed = false;
   /**
    * Touched only on the Swing thread, by the delayed show and by dispose.
    */
   private Timer _delayTimer = null;
   /**
    * 0 means not shown yet.
    */
   private long _shownAt = 0;
   private long _minShowMs = 0;
}
