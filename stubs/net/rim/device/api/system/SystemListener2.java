/* Stand-in for the BlackBerry API interface of this name: the methods BaseCanvas implements. */
package net.rim.device.api.system;

public interface SystemListener2
{
   void batteryGood();

   void batteryLow();

   void batteryStatusChange(int status);

   void powerOff();

   void powerUp();

   void backlightStateChange(boolean on);

   void cradleMismatch(boolean mismatch);

   void fastReset();

   void powerOffRequested(int reason);

   void usbConnectionStateChange(int state);
}
