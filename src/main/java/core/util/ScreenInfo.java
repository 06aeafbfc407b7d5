package core.util;

import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;

/**
 * Geometry of one screen: rBnds is its whole area in virtual-desktop coordinates, rUsableBnds
 * the part left once task bars and menu bars are taken off, dSize its size, and iDSType 0 for
 * the primary screen and 1 for any other.
 */
public class ScreenInfo
{
   public static final int PRIMARY_SCREEN = 0;
   public static final int SECONDARY_SCREEN = 1;

   public ScreenInfo(GraphicsDevice device)
   {
      GraphicsConfiguration gc = device.getDefaultConfiguration();
      rBnds = gc.getBounds();
      Insets in = Toolkit.getDefaultToolkit().getScreenInsets(gc);
      // The insets are taken off each side. For example, bounds 0,0 1920x1080 with a 40-pixel task
      // bar at the bottom give usable 0,0 1920x1040.
      rUsableBnds = new Rectangle(rBnds.x + in.left, rBnds.y + in.top,
                                  rBnds.width - in.left - in.right,
                                  rBnds.height - in.top - in.bottom);
      dSize = new Dimension(rBnds.width, rBnds.height);
      GraphicsDevice primary =
         GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
      // Only the environment's default device is PRIMARY_SCREEN.
      iDSType = device.equals(primary) ? PRIMARY_SCREEN : SECONDARY_SCREEN;
   }

   /** A screen of the given bounds, all usable, treated as the primary one (headless use). */
   public ScreenInfo(Rectangle bounds)
   {
      // These are copies, so later changes to the caller's rectangle do not move this screen.
      rBnds = new Rectangle(bounds);
      rUsableBnds = new Rectangle(bounds);
      dSize = new Dimension(bounds.width, bounds.height);
      iDSType = PRIMARY_SCREEN;
   }

   public String toString()
   {
      return "ScreenInfo[bounds=" + rBnds + ",usable=" + rUsableBnds + ",type=" + iDSType + "]";
   }

   public Rectangle rBnds;
   public Rectangle rUsableBnds;
   public Dimension dSize;
   public int iDSType;
}
