/*
 * Stand-in for the BlackBerry API class of this name, which no registry serves: only the members that
 * BaseCanvas calls. Under MicroEmulator the MIDlet is always in the foreground, and key, trackwheel and
 * system events reach the canvas through MIDP, so the listeners are only kept.
 */
package net.rim.device.api.system;

import java.util.Vector;

public class Application
{
   private static final Application application = new Application();
   private final Vector listeners = new Vector();

   public static Application getApplication()
   {
      return application;
   }

   public void addKeyListener(KeyListener listener)
   {
      listeners.addElement(listener);
   }

   public void addTrackwheelListener(TrackwheelListener listener)
   {
      listeners.addElement(listener);
   }

   public void addSystemListener(SystemListener2 listener)
   {
      listeners.addElement(listener);
   }

   public void addGlobalEventListener(GlobalEventListener listener)
   {
      listeners.addElement(listener);
   }

   public boolean isForeground()
   {
      return true;
   }

   /**
    * Does nothing in this stub, unlike BlackBerry, which sends the application to the background.
    */
   public void requestBackground()
   {
   }
}
