import static org.junit.Assert.*;

import java.util.concurrent.Callable;
import org.junit.Test;

/**
 * Job 24 (job 9): recipes started in the production queue are kept when the game is closed on the
 * farm: after the restart the queue lists them, they run on and each is collected for its product.
 */
public class Job24QueueRestartTest
{
   /** The landmark's next stage, as in job 10: the queue opens once it has one. */
   static void upgradeLandmark() throws Exception
   {
      Unit[] landmark = new Unit[1];
      // At most one building 50/18 goes into the one-slot array; the first found is upgraded.
      Unit.collectSubtype(0, 50, 18, landmark, 1);
      Job16AchievementsTest.upgradeLandmark(landmark[0]);
   }

   /** From a new farm: the landmark's stage and task row 2 done (skipped with gems), then the queue opened by the recipe task (row 5). */
   static void unlockQueue() throws Exception
   {
      upgradeLandmark();
      // Every slot is scanned because task id 3 may sit in any slot, or in none.
      for (int slot = 0; slot < GameState.taskSlots; slot++)
      {
         // task row 2 (id 3), when the start offered it (some starts record it done unoffered): skipped with gems and collected
         if (GameState.taskIds[slot] == 3)
         {
            Job7TaskBoardTest.openTask(slot);
            GameHarness.tapElement(5, 11);
            Job7TaskBoardTest.collectDoneTask();
         }
      }
      openQueue();
   }

   /** From the farm: the go button of the recipe task (task row 5, kind 25) opens the queue (11). */
   static void openQueue() throws Exception
   {
      Job7TaskBoardTest.openTaskId(6);
      GameHarness.tapElement(5, 5);
      GameHarness.waitForState(11, 5000);
      GameHarness.frames(10);
   }

   /** In the queue: tab 1's recipe of the row started in the row's empty slot, its missing goods bought with gems. */
   static void startRecipe(int row) throws Exception
   {
      // Empty slots are 16 elements apart: row 0 is element 12, row 1 is element 28.
      GameHarness.tapElement(22, 12 + 16 * row); // empty slot: the recipe list
      GameHarness.frames(10);
      pickRecipe(row);
   }

   /** In the queue's recipe list: tab 1's recipe of the row started, its missing goods bought with gems; the list closes. */
   static void pickRecipe(int row) throws Exception
   {
      // Recipe rows are 9 elements apart: row 0 is element 106, row 1 is element 115.
      GameHarness.tapElement(22, 106 + 9 * row); // the recipe's detail (10)
      GameHarness.waitForState(10, 5000);
      GameHarness.frames(10);
      GameHarness.tapElement(7, 8); // the missing goods, bought with gems
      GameHarness.tapElement(7, 13);
      GameHarness.tapElement(7, 42); // started
      // Back out of the detail; the queue (11) must be on top before the list is closed.
      GameHarness.key(-7);
      GameHarness.waitForState(11, 5000);
      GameHarness.key(-7); // the recipe list closes
      GameHarness.frames(10);
   }

   /** In the game whose classes load this: the queue lists both recipes; when done each is collected. */
   public static class Collect implements Callable
   {
      public Object call() throws Exception
      {
         GameHarness.waitForState(17, 30000);
         GameHarness.frames(10);
         openQueue();
         // Both recipes survive the restart as entries in the queue.
         assertEquals(2, GameState.queueCount);
         GameHarness.waitUntil(new GameHarness.Condition()
         {
            public boolean holds()
            {
               // Both timers must reach state 4 before collecting; the wait allows up to 70 s for
               // the recipes to finish.
               return GameState.timerState[0] == 4 && GameState.timerState[1] == 4;
            }
         }, 70000);
         // The same element is tapped twice: after the first collection the queue empties, so the
         // other recipe must be collected through that element too.
         GameHarness.tapElement(22, 19); // done: the product into storage
         GameHarness.frames(40);
         GameHarness.tapElement(22, 19);
         GameHarness.frames(40);
         assertEquals(0, GameState.queueCount);
         // One of each product, 52 and 53, proves both recipes paid out.
         assertEquals(1, GameState.getItemCount(52));
         assertEquals(1, GameState.getItemCount(53));
         return null;
      }
   }

   @Test
   public void recipesKeptWhenClosedOnFarm() throws Exception
   {
      GameHarness.toFarm();
      GameHarness.frames(10);
      // Leaves the queue (11) open over the task's detail (26).
      unlockQueue();
      startRecipe(0);
      startRecipe(1);
      GameHarness.key(-7); // the queue closes, then the task's detail under it
      GameHarness.waitForState(26, 5000);
      GameHarness.key(-7);
      GameHarness.waitForState(17, 5000);
      ((Callable)GameHarness.relaunch().loadClass("Job24QueueRestartTest$Collect").newInstance()).call();
   }
}
