import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 19: a locked land region is chosen (tap, then the select key), its unlock screen (state 12)
 * shows and back closes it; chosen again, the two missing materials are bought with gems and the
 * region with coins: it is unlocked, its land task and achievement are done and its ground is drawn.
 * Before, the player collects two done tasks (the first level-up) and places decorations up to level
 * 3, where closing a placement also reads the flags that level 3 shows.
 */
public class Job19UnlockLandTest
{
   /** Collects the done task whose detail (26) is on show. */
   static void collectTask() throws Exception
   {
      GameHarness.waitForState(26, 3000);
      GameHarness.frames(25); // its opening waits 700 ms
      GameHarness.tapElement(5, 62);
   }

   /**
    * The level-up screen (13) opens without an exception from its handler (the screens' dispatcher
    * prints the ones it catches) and lists the new level's items; OK closes it.
    */
   static void levelUp(final int level) throws Exception
   {
      // stderr is captured so the dispatcher's printed traces can be searched. It is restored in
      // finally even when the wait times out.
      java.io.PrintStream err = System.err;
      java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
      System.setErr(new java.io.PrintStream(printed, true));
      try
      {
         GameHarness.waitForState(13, 5000);
         GameHarness.frames(10);
      }
      finally
      {
         System.setErr(err);
      }
      // The captured text is the failure message.
      assertFalse(printed.toString(), printed.toString().contains("at Stages.handleLevelUpScreen("));
      assertEquals(level, GameState.getLevel());
      // The new level's items fill at least one shop row.
      assertTrue(GameState.shopRowCount > 0);
      GameHarness.tapElement(12, 6);
      GameHarness.waitForState(17, 5000);
   }

   /** Taps tile (20, 50) of region 1 and selects it: its unlock screen (12) opens. */
   static void chooseRegion() throws Exception
   {
      int[] tile = { 20, 50 };
      int[] at = new int[2];
      // Tile (20, 50) gives farm pixels; the camera offset is taken off below.
      GameEngine.tileToScreen(tile, at);
      GameHarness.tap(at[0] - GameState.camera.posX, at[1] - GameState.camera.posY);
      GameHarness.key(-5);
      GameHarness.waitForState(12, 3000);
      // Region 1 is the one chosen.
      assertEquals(1, GameState.currentLevelIndex);
   }

   @Test
   public void unlockRegionOne() throws Exception
   {
      GameHarness.toFarm();
      GameHarness.frames(10);
      // as after some play: the first two tasks are done and the task of land region 1 (row 24) is seen
      GameScreens.completeTask(0, false);
      GameScreens.completeTask(1, false);
      GameScreens.loadTask(24, 2, true);
      GameState.closeTask(2);
      // the HUD tasks button: the done tasks' details follow; their XP (10 each) are the first
      // level-up, shown before any screen with a scroll group
      GameHarness.tapElement(1, 52);
      collectTask();
      GameHarness.frames(20);
      collectTask();
      levelUp(2);
      // five decorations from the catalogue, 2 XP each: level 3; each next piece is offered where the
      // first stands and is moved right of the ones before
      GameHarness.buyInCatalogue(16, 47);
      // No frames follow the fifth piece, because levelUp(3) waits for state 13 itself.
      for (int i = 0; i < 5; i++)
      {
         GameHarness.moveToFreeGround(-4);
         GameHarness.key(-5);
         if (i < 4)
         {
            GameHarness.frames(20);
         }
      }
      levelUp(3);
      GameHarness.key(-7); // no more pieces: the placement closes
      GameHarness.frames(10);
      assertEquals(-1, GameState.editorMode);
      assertNull(GameState.selectedUnit);
      // drag the farm 300 pixels right: region 1 (tiles x 0..23, y 48..71) comes into view
      GameHarness.display().pointerPressed(100, 200);
      for (int i = 1; i <= 10; i++)
      {
         GameHarness.frames(1);
         GameHarness.display().pointerDragged(100 + 30 * i, 200);
      }
      GameHarness.display().pointerReleased(400, 200);
      GameHarness.frames(5);
      chooseRegion();
      GameHarness.key(-7); // back: the unlock screen closes
      GameHarness.waitForState(17, 3000);
      chooseRegion();
      final int coins = GameState.getCoins();
      GameHarness.tapElement(11, 27, 24, 16); // first material, for gems
      GameHarness.tapElement(11, 28, 24, 16); // second material, for gems
      GameHarness.tapElement(11, 8, 24, 16); // buy the region
      GameHarness.waitUntil(new GameHarness.Condition()
      {
         public boolean holds()
         {
            return GameState.landRegionsBought[1];
         }
      }, 3000);
      // The materials cost gems, so only the region's 100 coins leave the coin count.
      assertEquals(coins - 100, GameState.getCoins());
      // the region's land task (row 24: kind 8, region 1) is done, and so is its achievement (row 4)
      assertTrue(GameScreens.isTaskCompleted(GameState.keyTaskIds[24]));
      assertTrue(GameState.achievementDone[4]);
      // its ground and border tiles are drawn: no cell of the ground layer's buffer is left black
      GameHarness.frames(60);
      // Buffer 0 holds the ground layer.
      javax.microedition.lcdui.Image ground = AudioControl.buffers[0];
      int[] pixel = new int[1];
      // One pixel is sampled every 8. Alpha is masked off, so only black RGB fails.
      for (int y = 0; y < ground.getHeight(); y += 8)
      {
         for (int x = 0; x < ground.getWidth(); x += 8)
         {
            ground.getRGB(pixel, 0, 1, x, y, 1, 1);
            assertTrue(x + "," + y, (pixel[0] & 0xffffff) != 0);
         }
      }
   }
}
