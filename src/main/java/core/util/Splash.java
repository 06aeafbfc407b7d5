package core.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

/**
 * The start-up splash window: an image (or, without one, the application's name) centred on the
 * screen until the first window opens. CURRENT_SPLASH is the splash on screen, if any.
 */
public class Splash extends JWindow
{
   public static Splash CURRENT_SPLASH = null;

   public Splash(URL image, String text)
   {
      JPanel p = new JPanel(new BorderLayout());
      p.setBorder(BorderFactory.createLineBorder(Color.GRAY));
      JLabel label = (image != null) ? new JLabel(new ImageIcon(image)) : new JLabel(text, JLabel.CENTER);
      if (image == null)
      {
         // A label holding only text would pack to the text's own size; the fixed size gives the
         // splash a visible box.
         label.setPreferredSize(new Dimension(360, 120));
         label.setFont(label.getFont().deriveFont(20f));
      }
      p.add(label, BorderLayout.CENTER);
      setContentPane(p);
      pack();
      Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
      // The window is centred on the whole screen size, task bars ignored. For example, a 400x300
      // window on 1920x1080 goes to (760, 390).
      setLocation((screen.width - getWidth()) / 2, (screen.height - getHeight()) / 2);
   }

   /** Creates the splash, shows it and makes it the CURRENT_SPLASH. */
   public static Splash showSplash(URL image, String text)
   {
      final Splash s = new Splash(image, text);
      // CURRENT_SPLASH is set at once, while the window appears later on the Swing thread. So
      // goAway may run before the splash is visible.
      CURRENT_SPLASH = s;
      SwingUtilities.invokeLater(new Runnable()
      {
         public void run()
         {
            s.setVisible(true);
         }
      });
      return s;
   }

   /** Hides and disposes of the splash; it is no longer the CURRENT_SPLASH. */
   public void goAway()
   {
      // CURRENT_SPLASH is only cleared when it is this splash, so disposing of an older splash
      // does not drop a newer one.
      if (CURRENT_SPLASH == this)
         CURRENT_SPLASH = null;
      SwingUtilities.invokeLater(new Runnable()
      {
         public void run()
         {
            setVisible(false);
            dispose();
         }
      });
   }
}
