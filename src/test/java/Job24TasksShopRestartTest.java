import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.concurrent.Callable;
import org.junit.Test;

/**
 * Job 24 (jobs 7 and 21): after a restart the premium shop, opened from the farm's HUD and closed,
 * leaves the tasks as they were: the claimed ones stay claimed, the one part-way keeps its progress.
 */
public class Job24TasksShopRestartTest
{
   /** From the farm: task 2 (sow one) by its go button, sown on the empty plot, collected. */
   static void sowTaskTwo(Unit plot) throws Exception
   {
      // Task 2's go button sends the player to the farm.
      Job7TaskBoardTest.openTaskId(2);
      GameHarness.tapElement(5, 5);
      GameHarness.waitForState(17, 3000);
      // The first tap opens the seed picker, 1/77 picks the seed, and the second tap sows.
      Job3TutorialPlayTest.tapUnit(plot); // the seed picker
      GameHarness.frames(10);
      GameHarness.tapElement(1, 77);
      Job3TutorialPlayTest.tapUnit(plot); // sow
      GameHarness.key(-5);
      Job7TaskBoardTest.collectDoneTask();
   }

   /** In the game whose classes load this: the shop opened and closed, the tasks unchanged. */
   public static class Check implements Callable
   {
      public Object call() throws Exception
      {
         GameHarness.waitForState(17, 30000);
         GameHarness.frames(10);
         // Task ids and completions are kept as text so the state after closing the shop can be
         // compared with equals.
         final String tasks = Arrays.toString(GameState.taskIds) + Arrays.toString(GameState.completedTasks);
         assertTrue(GameScreens.isTaskCompleted(2));
         GameHarness.tapElement(1, 20); // the HUD's premium shop button
         GameHarness.waitUntil(new GameHarness.Condition()
         {
            public boolean holds()
            {
               // The wait ends only when state 34 lists the products (shopState 6), so the back
               // key closes a full shop.
               return GameController.currentState() == 34 && GameState.shopState == 6; // the products listed
            }
         }, 25000);
         GameHarness.frames(10);
         GameHarness.key(-7);
         GameHarness.waitForState(17, 3000);
         GameHarness.frames(10);
         // Opening and closing the shop leaves both arrays unchanged.
         assertEquals(tasks, Arrays.toString(GameState.taskIds) + Arrays.toString(GameState.completedTasks));
         Job7TaskHintTest.openLandmark(); // task 1's hint, resumed at the restart, ends
         Job7TaskBoardTest.openTaskId(3);
         // Task 3 keeps the harvest counted before the restart: 1 of 2.
         assertEquals(1, GameState.obj1Progress[GameState.selectedTask]);
         return null;
      }
   }

   @Test
   public void tasksKeptWhenShopOpenedAfterRestart() throws Exception
   {
      GameHarness.toFarm();
      GameHarness.frames(10);
      // five of the starting farm's ripe plots harvested before task 3 (harvest two) is seen, the sixth after
      Unit[] plots = Job16AchievementsTest.harvestPlots(1, 5, 5);
      GameHarness.frames(20);
      Job7TaskBoardTest.openTaskId(3);
      GameHarness.tapElement(5, 5); // go
      Job3TutorialPlayTest.closeMessage(-1); // its hint's notice
      GameHarness.waitForState(17, 3000);
      Job3TutorialPlayTest.tapUnit(plots[0]); // harvest mode
      Job3TutorialPlayTest.tapUnit(plots[0]); // task 3 at 1 of 2
      GameHarness.key(-5);
      // task 2 (sow one) by its go button, collected; task 1 (place a plot) with a plot bought, collected
      sowTaskTwo(plots[0]);
      Job7TaskBoardTest.openTaskId(1);
      GameHarness.tapElement(5, 5); // go: the catalogue (7)
      GameHarness.waitForState(7, 3000);
      GameHarness.frames(5);
      GameHarness.tapElement(2, 33, 24, 16); // row 0: a plot
      Job3TutorialPlayTest.closeMessage(-1); // the hint's notice
      GameHarness.moveToFreeGround(-1);
      GameHarness.key(-5); // put down
      GameHarness.frames(5);
      GameHarness.key(-7); // no more plots
      // Task 1 is done once a plot is put down, and is collected before the relaunch.
      Job7TaskBoardTest.collectDoneTask();
      ((Callable)GameHarness.relaunch().loadClass("Job24TasksShopRestartTest$Check").newInstance()).call();
   }
}
