/*
 * Shows JOptionPane message, option and yes/no dialogs, either from an instance whose final fields
 * hold its settings for a later showMessage, or through static calls. Each dialog path first turns
 * the loose Object parent into a Swing component with parentComponent, then builds and shows the
 * dialog inside a Runnable handed to SysUtils.runOnSwingThread, and reads the answer back out of a
 * one-element array.
 */
package core.util;

import java.awt.Component;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

import java.awt.BorderLayout;

import core.base.CoreWnd;

/**
 * Message and question dialogs. The parent may be a CoreWnd (its frame is used), any Swing
 * component, or null. Message types are those of JOptionPane (0 error, 1 information,
 * 2 warning, 3 question, -1 plain). The dialogs are shown on the Swing thread; a caller on
 * another thread waits for the answer.
 */
public class CoreOptionPane
{
   public CoreOptionPane(String title, String message, int messageType)
   {
      this(title, message, null, null, null, messageType);
   }

   public CoreOptionPane(String title, String message, int messageType, Object parent)
   {
      this(title, message, parent, null, null, messageType);
   }

   public CoreOptionPane(String title, String message, Object[] options, Object initialOption)
   {
      this(title, message, null, options, initialOption, JOptionPane.QUESTION_MESSAGE);
   }

   public CoreOptionPane(String title, String message, Object parent, Object[] options, Object initialOption)
   {
      this(title, message, parent, options, initialOption, JOptionPane.QUESTION_MESSAGE);
   }

   /**
    * Every public constructor funnels here; those taking options but no message type fix it at
    * JOptionPane.QUESTION_MESSAGE.
    */
   private CoreOptionPane(String title, String message, Object parent, Object[] options,
                          Object initialOption, int messageType)
   {
      _title = title;
      _message = message;
      _parent = parent;
      _options = options;
      _initialOption = initialOption;
      _messageType = messageType;
   }

   /** Shows the dialog; returns the index of the option chosen (-1 if closed). */
   public int showMessage()
   {
      // Uses the settings stored at construction, so an instance can be built once and shown again
      // with the same text and options.
      return show(_parent, _title, _message, _options, _initialOption, _messageType, null);
   }

   public static int showMessage(String title, String message, int messageType)
   {
      return show(null, title, message, null, null, messageType, null);
   }

   public static int showMessage(Object parent, String title, String message, int messageType)
   {
      return show(parent, title, message, null, null, messageType, null);
   }

   /** Asks the user to pick one of options; returns its index (-1 if closed). */
   public static int showMessage(Object parent, String title, String message, Object[] options,
                                 Object initialOption)
   {
      return show(parent, title, message, options, initialOption, JOptionPane.QUESTION_MESSAGE, null);
   }

   public static int showMessage(Object parent, String title, String message, Object[] options,
                                 Object initialOption, int messageType)
   {
      return show(parent, title, message, options, initialOption, messageType, null);
   }

   /** As above, with extra (for instance an "apply to all" check box) shown under the message. */
   public static int showMessage(Object parent, String title, String message, Object[] options,
                                 Object initialOption, int messageType, Component extra)
   {
      return show(parent, title, message, options, initialOption, messageType, extra);
   }

   /** A yes/no question; returns JOptionPane.YES_OPTION, NO_OPTION or CLOSED_OPTION. */
   public static int showConfirmDialog(Object parent, String message)
   {
      final Component p = parentComponent(parent);
      final String msg = message;
      // A one-element array lets the anonymous Runnable hand its answer back, since it cannot
      // assign a local int; the value is only meaningful once runOnSwingThread has run it.
      final int[] result = new int[1];
      SysUtils.runOnSwingThread(new Runnable()
      {
         public void run()
         {
            // The null title leaves JOptionPane's default one; the result is YES_OPTION (0),
            // NO_OPTION (1) or CLOSED_OPTION (-1).
            result[0] = JOptionPane.showConfirmDialog(p, msg, null, JOptionPane.YES_NO_OPTION);
         }
      });
      return result[0];
   }

   public static void showMessageDialog(Object parent, String message)
   {
      // The title is null, so the dialog shows JOptionPane's default title.
      showMessageDialog(parent, message, null, JOptionPane.INFORMATION_MESSAGE);
   }

   public static void showMessageDialog(Object parent, String message, String title, int messageType)
   {
      show(parent, title, message, null, null, messageType, null);
   }

   private static int show(Object parent, final String title, final String message,
                           final Object[] options, final Object initialOption, final int messageType,
                           final Component extra)
   {
      final Component p = parentComponent(parent);
      final int[] result = new int[1];
      SysUtils.runOnSwingThread(new Runnable()
      {
         public void run()
         {
            Object content = message;
            // With an extra component the plain message is wrapped in a JLabel above it, 8 pixels
            // apart, because JOptionPane takes a single message object.
            if (extra != null)
            {
               JPanel panel = new JPanel(new BorderLayout(0, 8));
               panel.add(new javax.swing.JLabel(message), BorderLayout.CENTER);
               panel.add(extra, BorderLayout.SOUTH);
               content = panel;
            }
            // Without options the answer is always 0, however the dialog was closed; with options
            // {"Save","Discard","Cancel"}, picking "Cancel" gives 2 and closing the window gives
            // -1.
            if (options == null)
            {
               JOptionPane.showMessageDialog(p, content, title, messageType);
               result[0] = 0;
            }
            else
               result[0] = JOptionPane.showOptionDialog(p, content, title, JOptionPane.DEFAULT_OPTION,
                                                        messageType, null, options, initialOption);
         }
      });
      return result[0];
   }

   private static Component parentComponent(Object parent)
   {
      // CoreWnd is tested before Component, so a CoreWnd parent always yields its frame.
      if (parent instanceof CoreWnd)
         return ((CoreWnd)parent).getFrame();
      if (parent instanceof Component)
         return (Component)parent;
      // Any other object, or null, gives no parent, and JOptionPane then falls back to its default
      // frame.
      return null;
   }

   /**
    * Set once by the private constructor and read only by the instance showMessage.
    */
   protected final String _title;
   protected final String _message;
   protected final Object _parent;
   protected final Object[] _options;
   protected final Object _initialOption;
   protected final int _messageType;
}
