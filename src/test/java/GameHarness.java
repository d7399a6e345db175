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
      // A set canvas means the game already runs in this JVM, so later tests share it and never
      // start a second MIDlet.
      if(GloftGF2M.canvas != null)
      {
         return;
      }
      String jad = new java.io.File("src/main/data/GloftGF2M.jad").getAbsolutePath();
      // MicroEmulator reads --propertiesjad as a file path only when it comes first.
      org.microemu.app.Headless.main(new String[] {"--propertiesjad", jad, "--rms", "memory",
            "--appclassloader", "system", "--resizableDevice", String.valueOf(SCREEN_WIDTH),
            String.valueOf(SCREEN_HEIGHT), "GloftGF2M"});
      // The game sets the canvas while it starts; the first start may take up to a minute before
      // the test fails.
      waitUntil(new Condition()
      {
         public boolean holds()
         {
            return GloftGF2M.canvas != null;
         }
      }, 60000);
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
         // The condition is checked once more after the deadline passes, so a condition that holds
         // late but before this check still passes.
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
      // game frames, so that a busy machine does not shorten the wait (a paused game: time alone)
      int target = MathUtil.frameTick + count;
      // Bounds the wait: 3 frames wait at least 180 ms and at most about 750 ms, however slowly
      // frames come.
      long end = System.currentTimeMillis() + count * 250L;
      // A paused game does not advance frameTick, so this sleep is the whole wait then.
      Thread.sleep(count * 60L);
      while(MathUtil.frameTick < target && System.currentTimeMillis() < end)
      {
         Thread.sleep(20);
      }
   }

   static DisplayAccess display()
   {
      return MIDletBridge.getMIDletAccess().getDisplayAccess();
   }

   /** Presses and releases a MIDP key code, a few frames apart. */
   static void key(int keyCode) throws Exception
   {
      // The release waits three frames, so the game's loop handles the press before it sees the
      // release.
      display().keyPressed(keyCode);
      frames(3);
      display().keyReleased(keyCode);
      frames(3);
   }

   /** Taps element (layer, element) of the screen dx, dy inside its corner. */
   static void tapElement(int layer, int element, int dx, int dy) throws Exception
   {
      // In an element, [2] and [3] are its top-left screen corner, [5] its sprite and [6] its
      // frame.
      short[] e = GameState.tileData[layer][element];
      tap(e[2] + dx, e[3] + dy);
   }

   /** Taps element (layer, element) of the screen 10, 10 inside its corner. */
   static void tapElement(int layer, int element) throws Exception
   {
      tapElement(layer, element, 10, 10);
   }

   /**
    * Whether the screen shows element (layer, element): the pixel 10, 10 inside its corner has the
    * flat colour of its sprite frame's box. The back buffer is read while the game may be drawing into
    * it, so the pixel is read on up to five frames.
    */
   static boolean shows(int layer, int element) throws Exception
   {
      for(int i = 0; i < 5; i++)
      {
         frames(3);
         // The element is read again on each try, so a moved element or changed frame is seen.
         short[] e = GameState.tileData[layer][element];
         ImageScaler sprite = Renderer.spriteOf(e[5]);
         // An element whose sprite is not loaded counts as not shown.
         if(sprite == null)
         {
            return false;
         }
         // Colour of the frame's first module in the sprite's current palette.
         int colour = sprite.colors[sprite.palette][sprite.moduleIds[sprite.frameStart[e[6]]]];
         int[] pixel = new int[1];
         GloftGF2M.canvas.backBuffer.getRGB(pixel, 0, 1, e[2] + 10, e[3] + 10, 1, 1);
         // Only RGB is compared; alpha is masked off on both sides.
         if((pixel[0] & 0xFFFFFF) == (colour & 0xFFFFFF))
         {
            return true;
         }
      }
      return false;
   }

   /**
    * A piece bought on the farm appears where one of its kind stands (a plot on the plot nearest
    * the farmer): as a player does, moves it with the arrow key (one step a hold) until the ground
    * under it is free.
    */
   static void moveToFreeGround(int keyCode) throws Exception
   {
      while(Stages.isAreaBlocked(GameState.selectedUnit))
      {
         // The position before the press tells when exactly one step has been taken.
         final int x = GameState.selectedUnit.posX;
         final int y = GameState.selectedUnit.posY;
         display().keyPressed(keyCode);
         // The key is held only until the piece moves, so each hold moves it one step; a piece
         // that cannot move fails after 3 s.
         waitUntil(new Condition()
         {
            public boolean holds()
            {
               return GameState.selectedUnit.posX != x || GameState.selectedUnit.posY != y;
            }
         }, 3000);
         display().keyReleased(keyCode);
         frames(3);
      }
   }

   /**
    * Buys a catalogue row as a player does: the HUD's catalogue button, the tab (2/tab), the row's
    * buy button (2/row); the piece is then held on the farm.
    */
   static void buyInCatalogue(int tab, int row) throws Exception
   {
      // State 7 is the catalogue; state 17 is the farm with the bought piece held.
      tapElement(1, 67, 24, 16);
      waitForState(7, 3000);
      tapElement(2, tab, 24, 16);
      frames(5);
      tapElement(2, row, 24, 16);
      waitForState(17, 3000);
      frames(10);
   }

   /** Touches the screen at (x, y) and lifts the pointer there. */
   static void tap(int x, int y) throws Exception
   {
      display().pointerPressed(x, y);
      frames(3);
      display().pointerReleased(x, y);
      frames(3);
   }

   /**
    * Quits the game through its exit (MicroEmulator calls destroyApp, which saves) and launches
    * it again in this JVM as a new start would: a new MIDlet from the game's classes loaded
    * afresh (new statics), with the same record stores. Returns the loader of those classes;
    * read the new game through a class of the test loaded with it.
    */
   static ClassLoader relaunch() throws Exception
   {
      // Default-package classes the parent can find are defined again here, so the game gets new
      // statics; names with a dot go to the parent, so MicroEmulator and platform classes stay
      // shared.
      ClassLoader fresh = new ClassLoader(GameHarness.class.getClassLoader())
      {
         protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException
         {
            java.io.InputStream in = getParent().getResourceAsStream(name + ".class");
            if(name.indexOf('.') >= 0 || in == null)
            {
               return super.loadClass(name, resolve);
            }
            // A class already defined by this loader is returned again; defining the same name
            // twice would fail.
            Class c = findLoadedClass(name);
            try
            {
               java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
               for(int b = in.read(); b != -1; b = in.read())
               {
                  out.write(b);
               }
               in.close();
               return c != null ? c : defineClass(name, out.toByteArray(), 0, out.size());
            }
            catch(java.io.IOException e)
            {
               throw new ClassNotFoundException(name, e);
            }
         }
      };
      // startMidlet is not public, so it is reached by reflection.
      java.lang.reflect.Method start = org.microemu.app.Common.class.getDeclaredMethod("startMidlet", Class.class,
            org.microemu.MIDletAccess.class);
      start.setAccessible(true);
      // The freshly loaded main class starts with the current MIDlet's access.
      start.invoke(MIDletBridge.getMicroEmulator(), fresh.loadClass("GloftGF2M"), MIDletBridge.getMIDletAccess());
      return fresh;
   }

   /**
    * A new game to the plain farm as a player gets there: closes the first-launch premium shop (34,
    * back button at 420,265), then taps the skip button 1/74 of the tutorial intro (35); skipping the
    * intro ends the tutorial (tutorialStep -1). Leaves the farm (17) on top.
    */
   static void toFarm() throws Exception
   {
      toShop();
      frames(5);
      tap(420, 265);
      waitForState(35, 5000);
      short[] skip = GameState.tileData[1][74];
      tap(skip[2] + 24, skip[3] + 16);
      waitUntil(new Condition()
      {
         public boolean holds()
         {
            // Only the farm is on the stack and the tutorial is over; an intro still open would
            // leave a second state on top.
            return GameState.stateTop == 0 && GameState.stateStack[0] == 17 && GameState.tutorialStep == -1;
         }
      }, 5000);
   }

   /**
    * From the farm, opens the helper list (state 38) with the HUD button 1/68, then the given row's
    * button (9/12 + 11 row), which opens that helper's screen (37). Leaves 37 on top.
    */
   static void openHelper(int row) throws Exception
   {
      openHelperList();
      // Rows are 11 elements apart: row 0 uses 9/12, row 1 9/23, row 2 9/34.
      short[] button = GameState.tileData[9][12 + 11 * row];
      tap(button[2] + 10, button[3] + 10);
      waitForState(37, 5000);
      frames(3);
   }

   /** From the farm, opens the helper list (state 38) with the HUD button 1/68. */
   static void openHelperList() throws Exception
   {
      // the list button 1/68 shows once key task 2 (task row 2) is done: recorded as completeTask does;
      // the farm shows it when it comes back on top: open and close the shop (building 50/10)
      GameState.completedTasks[2] = GameState.keyTaskIds[2];
      Unit[] shop = new Unit[1];
      Unit.collectSubtype(0, 50, 10, shop, 1);
      // Unit positions are in the world; subtracting the camera gives the screen point to tap.
      tap(shop[0].posX - GameState.camera.posX, shop[0].posY - GameState.camera.posY);
      // State 28 is the shop; closing it brings the farm back on top, which shows the list button.
      waitForState(28, 5000);
      key(-7);
      waitForState(17, 5000);
      frames(3);
      short[] list = GameState.tileData[1][68];
      tap(list[2] + 10, list[3] + 10);
      waitForState(38, 5000);
      frames(3);
   }

   /** A new game up to the first-launch premium shop (34), its notice (below level 3) closed. */
   static void toShop() throws Exception
   {
      start();
      // The first start can take long, so up to 20 s are allowed to reach state 19.
      waitForState(19, 20000);
      frames(5);
      key(-5);
      waitForState(34, 5000);
   }
}
