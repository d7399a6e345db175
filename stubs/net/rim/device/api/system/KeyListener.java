/* Stand-in for the BlackBerry API interface of this name: the methods BaseCanvas implements. */
package net.rim.device.api.system;

public interface KeyListener
{
   boolean keyChar(char character, int status, int time);

   boolean keyDown(int keyCode, int time);

   boolean keyUp(int keyCode, int time);

   boolean keyRepeat(int keyCode, int time);

   boolean keyStatus(int keyCode, int time);
}
