/*
 * Stand-in for the BlackBerry API class of this name: the device name and software version come from
 * the system properties bb.deviceName and bb.softwareVersion. The defaults name a model that BaseCanvas
 * knows (9700: a 480x360 screen, the size the README starts the emulator with) on OS 5.0.
 */
package net.rim.device.api.system;

public final class DeviceInfo
{
   public static String getDeviceName()
   {
      return setting("bb.deviceName", "9700");
   }

   public static String getSoftwareVersion()
   {
      return setting("bb.softwareVersion", "5.0.0");
   }

   // MicroEmulator rewrites the MIDlet's System.getProperty calls, and only the one-argument form
   // exists there.
   private static String setting(String key, String fallback)
   {
      String value = System.getProperty(key);
      return value != null ? value : fallback;
   }
}
