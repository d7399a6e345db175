import static org.junit.Assert.*;

import java.util.concurrent.Callable;
import org.junit.Test;

/**
 * Job 24 (job 16): the achievements are kept when the game is closed on the farm: a claimed row stays
 * done and pays no second time, and a row part-way keeps its progress.
 */
public class Job24AchievementsRestartTest
{
   /** From the farm: the hall (39), the highlight moved down to the row, fire on it. */
   static void claimInHall(int row) throws Exception
   {
      // The hall's building; its screen is state 39.
      Job3TutorialPlayTest.tapUnit(50, 13);
      GameHarness.waitForState(39, 3000);
      GameHarness.frames(10);
      // One down key per row from the top: row 0 takes none, row 5 takes five.
      for (int i = 0; i < row; i++)
      {
         GameHarness.key(-2);
      }
      GameHarness.key(-5);
      GameHarness.frames(5);
   }

   /** In the game whose classes load this: row 5 done and not paid again, row 1 still at 1 of 3. */
   public static class Check implements Callable
   {
      public Object call() throws Exception
      {
         GameHarness.waitForState(17, 30000);
         GameHarness.frames(10);
         // Row 1 keeps its single gift of three after the restart.
         assertEquals(1, GameState.decodeValue(GameState.achievementProgress[1]));
         assertTrue(GameState.achievementDone[5]);
         assertEquals(5, GameState.decodeValue(GameState.achievementProgress[5]));
         // The title must be read again from table 25 (row 5, column 3) after the restart.
         assertEquals(GameController.getText(IntTable.load(25).values[5][3]), GameState.achievementTitles[5]);
         final int gems = GameState.getGems();
         claimInHall(5);
         // A row already claimed pays no second time.
         assertEquals(gems, GameState.getGems());
         return null;
      }
   }

   /** From a new game: row 5 reached by play, as below, and key task 2 done; the hall's building opens. */
   static void reachRowFive() throws Exception
   {
      GameHarness.toFarm();
      GameHarness.frames(10);
      // the starting farm's six ripe plots harvested (level 2), five of their good sold: row 5 (kind 16, 5) done
      Unit[] plots = Job16AchievementsTest.harvestPlots(0, 5, 6);
      // The good the harvested plots give; five sales of it bring row 5 to its 5.
      final int crop = IntTable.load(2).values[1][17];
      for (int i = 0; i < 5; i++)
      {
         Job7TaskBoardTest.sellOne(crop);
         // Each sale must be closed back to the farm (17) before the next.
         GameHarness.tapElement(3, 129); // close
         GameHarness.waitForState(17, 3000);
      }
      // key task 2 (sow, task row 1) played by its go button: the hall opens
      Job24TasksShopRestartTest.sowTaskTwo(plots[0]);
   }

   @Test
   public void achievementsKeptWhenClosedOnFarm() throws Exception
   {
      // Leaves the farm with task 2 done and the hall open.
      reachRowFive(); // row 5 claimed in the hall
      final int gems = GameState.getGems();
      claimInHall(5);
      assertEquals(gems + 1, GameState.getGems());
      GameHarness.waitForState(13, 5000); // its XP: level 3 (job 15)
      GameHarness.key(-7);
      GameHarness.waitForState(39, 3000);
      GameHarness.key(-7);
      GameHarness.waitForState(17, 3000);
      // the last good given to helper 0: row 1 (gifts, 3) at 1
      GameHarness.openHelper(0);
      GameHarness.tapElement(17, 3); // the crafting list of owned goods
      GameHarness.waitForState(16, 5000);
      GameHarness.frames(5);
      // The owned good given to helper 0 counts as one gift toward row 1.
      GameHarness.tapElement(10, 13);
      GameHarness.waitForState(19, 5000);
      assertEquals(1, GameState.decodeValue(GameState.achievementProgress[1]));
      // Each screen is backed out to the farm (17), since the close is to happen on the farm.
      GameHarness.key(-5);
      GameHarness.waitForState(37, 5000);
      GameHarness.key(-7);
      GameHarness.waitForState(38, 5000);
      GameHarness.key(-7);
      GameHarness.waitForState(17, 5000);
      ((Callable)GameHarness.relaunch().loadClass("Job24AchievementsRestartTest$Check").newInstance()).call();
   }
}
