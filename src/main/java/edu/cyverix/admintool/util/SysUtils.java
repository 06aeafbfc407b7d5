/*
 * Sorts AWT mouse events into right or left clicks according to the operating system, which is
 * detected from the os.name property and cached in _osType. currentOS runs checkOS lazily while
 * the cache still holds UNDETECTED_OS.
 */
package edu.cyverix.admintool.util;

import java.awt.event.MouseEvent;

public class SysUtils
{
   public static boolean isRightClick( MouseEvent me )
   {
     // Under MAC_OS, only a click with control held counts as a right click.
     if( MAC_OS == currentOS())
     {
        if(  me.isControlDown() )
        {
           return true;
        }
     }
     else
     if(  MAC_OS_X == currentOS() )
     {
        // Under MAC_OS_X, a control-click, a button 3 event, or button 3 held in the extended
        // modifiers all count.
        if(  me.isControlDown() || me.getButton() == MouseEvent.BUTTON3 ||
             (me.getModifiersEx() & MouseEvent.BUTTON3_DOWN_MASK) != 0 )
        {
           return true;
        }
     }
     else if( (MouseEvent.BUTTON3_MASK == (me.getModifiers() & MouseEvent.BUTTON3_MASK) ) ||
              (MouseEvent.BUTTON2_MASK == (me.getModifiers() & MouseEvent.BUTTON2_MASK) ) )
     {
        // Elsewhere, button 2 or button 3 in the legacy modifier mask counts, so a middle click is
        // treated as a right click.
        return true;
     }

     return false;
   }

   public static boolean isLeftClick( MouseEvent me )
   {
      // Any event rejected above is a left click; for example, a plain button 1 press on Linux.
      return !isRightClick( me );
   }



   public static int currentOS()
   {
       if(  _osType == UNDETECTED_OS )
       {
	      checkOS();
       }

	   return _osType;
	   
   }

   public static void checkOS()
   {
       String os = System.getProperties().getProperty("os.name");
   
       // Only the first three characters pick the family; for example, "Windows 10" gives "Win"
       // but matches none of the three names, so it becomes WIN_OS_9X.
       String sub = os.substring(0, 3);
	   if (sub.equals("Mac"))
	   {
	      _osType= MAC_OS_X;
	   }
	   else if (sub.equals("Win"))
	   {
		   if( os.equals("Windows NT")   ||
		       os.equals("Windows 2000") ||
			   os.equals("Windows XP"))
		   {
			   _osType= WIN_OS_NT_2K;
			    
		   }
		   else
		   {
			   _osType= WIN_OS_9X;
		   }
	   }
	   else if (sub.equals("Lin"))
	   {
		   _osType= LIN_OS;
	   }
	   else if (sub.equals("Sun"))
	   {
		   _osType= SUN_OS;
	   }
	   else
	   {
		   // Any other prefix maps to UNKNOWN_OS (255).
		   _osType= UNKNOWN_OS;
	   }
   }

   public static final int UNDETECTED_OS =-1;
   public static final int MAC_OS        = 0;
   public static final int WIN_OS_NT_2K  = 1;
   public static final int SUN_OS        = 2;
   public static final int LIN_OS        = 3;
   public static final int MAC_OS_X      = 4;
   public static final int WIN_OS_9X     = 5;
   public static final int UNKNOWN_OS    = 255;
   
   /**
    * Static, so it is shared by all callers; calling checkOS directly repeats detection.
    */
   protected static int _osType = UNDETECTED_OS;	   
}
