/* Stand-in for the BlackBerry API class of this name: under MicroEmulator the game's screen has the focus. */
package net.rim.device.api.ui;

public class Screen
{
   public boolean isFocus()
   {
      return true;
   }
}
