/*
 * Stand-in for the BlackBerry API class of this name: a platform key code carries the key in its high
 * 16 bits and the status in its low 16 bits. Only BaseCanvas's BlackBerry listeners call it, and under
 * MicroEmulator keys reach the canvas through MIDP instead.
 */
package net.rim.device.api.ui;

public final class Keypad
{
   public static int key(int keyCode)
   {
      return keyCode >>> 16;
   }

   public static char map(int keyCode)
   {
      return (char)(keyCode >>> 16);
   }

   /**
    * Ignores status, unlike BlackBerry, which applies the modifier keys.
    */
   public static char map(int key, int status)
   {
      return (char)key;
   }
}
