import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 9: the production queue (11): an empty slot (22/12) opens the recipe list, a recipe (22/106) its
 * detail (10), whose start (7/42) queues it; when its time is up its done button (22/19) gives the product
 * and the coins the detail showed (and an achievement, whose pop-up waits for the farm); back closes
 * the queue.
 */
public class Job9QueueTest
{
   @Test
   public void queuedRecipeGivesItsProduct() throws Exception
   {
      GameHarness.toFarm();
      // the queue opens from a task's "go" button (objective kind 25) once the landmark has a stage
      GameState.unlockedStages = 1;
      ScreenLogic.dispatchClick(25, 0);
      GameHarness.waitForState(11, 5000);
      GameHarness.frames(5);
      GameHarness.tapElement(22, 12);
      // the materials of the first recipe of tab 1 (IntTable 7: page 1, column 0), as harvests leave them
      int[] recipe = null;
      // The loop has no bound, so table 7 must hold a row with column 4 at 1 and column 3 at 0.
      for (int i = 0; recipe == null; i++)
      {
         int[] r = IntTable.load(7).values[i];
         recipe = r[4] == 1 && r[3] == 0 ? r : null;
      }
      // Columns 6/7 and 9/10 give the two materials and their counts, added so the start needs no
      // purchase.
      GameState.addItem(0, recipe[6], recipe[7]);
      GameState.addItem(0, recipe[9], recipe[10]);
      GameHarness.tapElement(22, 106);
      GameHarness.waitForState(10, 5000);
      GameHarness.frames(5);
      GameHarness.tapElement(7, 42);
      GameHarness.frames(5);
      assertEquals(1, GameState.queueCount);
      GameHarness.key(-7);
      GameHarness.waitForState(11, 5000);
      // its time (column 14, minutes) is up
      GameState.timerStart[0] -= GameState.queueDurations[0] + 1;
      GameHarness.waitUntil(new GameHarness.Condition()
      {
         public boolean holds()
         {
            return GameState.timerState[0] == 4;
         }
      }, 5000);
      // Coins are read after the timer ends and just before the collect, so only the collect's
      // reward counts.
      final int coins = GameState.getCoins();
      GameHarness.tapElement(22, 19);
      GameHarness.frames(20);
      assertEquals(1, GameState.getItemCount(recipe[18]));
      assertEquals(0, GameState.queueCount);
      assertEquals("the detail's +coins", coins + GameState.rewardValue, GameState.getCoins());
      // the first collect of recipe 6000 finishes achievement row 2: its pop-up waits for the farm
      assertTrue(GameState.achievementDone[2]);
      // The pop-up stays hidden while the queue is open and shows only once the farm (17) is back.
      assertFalse(GameRules.isTileActive(1, 104));
      GameHarness.key(-7); // the recipe list closes
      GameHarness.frames(5);
      assertFalse(GameState.questMode);
      GameHarness.key(-7); // the queue closes
      GameHarness.waitForState(17, 3000);
      GameHarness.frames(3);
      assertTrue(GameRules.isTileActive(1, 104));
   }
}
