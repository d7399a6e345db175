/* Stand-in for the BlackBerry API class of this name: one application holding one active screen. */
package net.rim.device.api.ui;

public class UiApplication
{
   private static final UiApplication application = new UiApplication();
   private final Screen activeScreen = new Screen();

   public static UiApplication getUiApplication()
   {
      return application;
   }

   public Screen getActiveScreen()
   {
      return activeScreen;
   }
}
