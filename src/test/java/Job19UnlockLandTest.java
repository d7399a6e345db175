import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 19: a locked land region is chosen (tap, then the select key), its unlock screen (state 12)
 * shows; the two missing materials are bought with gems and the region with coins: it is unlocked.
 */
public class Job19UnlockLandTest
{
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
      // drag the farm 300 pixels right: region 1 (tiles x 0..23, y 48..71) comes into view
      GameHarness.display().pointerPressed(100, 200);
      for (int i = 1; i <= 10; i++)
      {
         GameHarness.frames(1);
         GameHarness.display().pointerDragged(100 + 30 * i, 200);
      }
      GameHarness.display().pointerReleased(400, 200);
      GameHarness.frames(5);
      int[] tile = { 20, 50 };
      int[] at = new int[2];
      GameEngine.tileToScreen(tile, at);
      GameHarness.tap(at[0] - GameState.camera.posX, at[1] - GameState.camera.posY);
      GameHarness.key(-5);
      GameHarness.waitForState(12, 3000);
      assertEquals(1, GameState.currentLevelIndex);
      final int coins = GameState.getCoins();
      GameHarness.tapElement(11, 27, 24, 16); // first material, for gems
      GameHarness.tapElement(11, 28, 24, 16); // second material, for gems
      GameHarness.tapElement(11, 8, 24, 16); // buy the region
      GameHarness.waitUntil(new GameHarness.Condition()
      {
         public boolean holds()
         {
            return GameState.cropsUnlocked[1];
         }
      }, 3000);
      assertEquals(coins - 100, GameState.getCoins());
   }
}
