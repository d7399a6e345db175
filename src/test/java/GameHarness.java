import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Starts the MIDlet in MicroEmulator (no window, record stores in memory, the test's class loader so
 * that the test reads the game's own statics) and drives it with keys and the pointer.
 */
final class GameHarness
{
   static final int SCREEN_WIDTH = 480;
   static final int SCREEN_HEIGHT = 360;

   /** Starts the game once per test JVM and waits until the canvas exists. */
   static synchronized void start() throws Exception
   {
      if(GloftGF2M.gameController != null)
      {
         return;
      }
      String jad = new java.io.File("src/main/data/GloftGF2M.jad").getAbsolutePath();
      // MicroEmulator reads --propertiesjad as a file path only when it comes first.
      org.microemu.app.Headless.main(new String[] {"--propertiesjad", jad, "--rms", "memory",
            "--appclassloader", "system", "--resizableDevice", String.valueOf(SCREEN_WIDTH),
            String.valueOf(SCREEN_HEIGHT), "GloftGF2M"});
      waitUntil(new Condition()
      {
         public boolean holds()
         {
            return GloftGF2M.gameController != null;
         }
      }, 20000);
   }

   interface Condition
   {
      boolean holds();
   }

   /** Waits until the condition holds; fails the test after the given time. */
   static void waitUntil(Condition condition, long ms) throws Exception
   {
      long end = System.currentTimeMillis() + ms;
      while(!condition.holds())
      {
         if(System.currentTimeMillis() > end)
         {
            throw new AssertionError("timed out");
         }
         Thread.sleep(20);
      }
   }

   /** Waits until the given state is on top of the state stack. */
   static void waitForState(final int state, long ms) throws Exception
   {
      waitUntil(new Condition()
      {
         public boolean holds()
         {
            return GameController.currentState() == state;
         }
      }, ms);
   }

   /** Lets the game run for about the given number of frames. */
   static void frames(int count) throws Exception
   {
      Thread.sleep(count * 60L);
   }

   static DisplayAccess display()
   {
      return MIDletBridge.getMIDletAccess().getDisplayAccess();
   }

   /** Presses and releases a MIDP key code, a few frames apart. */
   static void key(int keyCode) throws Exception
   {
      display().keyPressed(keyCode);
      frames(3);
      display().keyReleased(keyCode);
      frames(3);
   }

   /** Touches the screen at (x, y) and lifts the pointer there. */
   static void tap(int x, int y) throws Exception
   {
      display().pointerPressed(x, y);
      frames(3);
      display().pointerReleased(x, y);
      frames(3);
   }
}
