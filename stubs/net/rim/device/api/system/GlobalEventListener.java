/* Stand-in for the BlackBerry API interface of this name: the method BaseCanvas implements. */
package net.rim.device.api.system;

public interface GlobalEventListener
{
   void eventOccurred(long guid, int data0, int data1, Object object0, Object object1);
}
