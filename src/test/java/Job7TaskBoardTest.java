import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

/**
 * Job 7: a new farm offers its first tasks (task table 6) in the task slots of the HUD; a task's
 * "go" button leads to its place; the task board (50/9, state 8) opens empty and closes leaving
 * the tasks be, then lists its deliveries, two are delivered from storage (finishing an achievement,
 * whose pop-up waits for the farm), a good is sold, and the coins fly out of the board when it
 * closes; a visit that only sells pays too, and a sale left on the board when the game quits is
 * paid by the exit.
 */
public class Job7TaskBoardTest
{
   static void tapBoard() throws Exception
   {
      Unit[] board = new Unit[1];
      // Takes at most one unit of type 50, subtype 9 into the one-slot array.
      Unit.collectSubtype(0, 50, 9, board, 1);
      // A screen point is the unit's world position less the camera's.
      GameHarness.tap(board[0].posX - GameState.camera.posX, board[0].posY - GameState.camera.posY);
      GameHarness.waitForState(8, 3000);
   }

   /** From the farm: the HUD tasks button, then the task of the slot; a new task's intro is closed. */
   static void openTask(int slot) throws Exception
   {
      GameHarness.tapElement(1, 52);
      GameHarness.frames(15);
      GameHarness.tapElement(1, 43 + slot);
      GameHarness.frames(10);
      // State 19 is the new task's intro, which must be closed before the detail (26) shows.
      if(GameController.currentState() == 19)
      {
         GameHarness.key(-5);
      }
      GameHarness.waitForState(26, 3000);
      GameHarness.frames(5);
   }

   /** From the farm: the detail of the task with the id, in the slot that holds it (intro closed). */
   static void openTaskId(int id) throws Exception
   {
      int slot = 0;
      // The id must be in some slot, or the search runs past the array and throws.
      while(GameState.taskIds[slot] != id)
      {
         slot++;
      }
      openTask(slot);
   }

   /** The quest-done banner opens the done task's detail (26); its button collects the reward. */
   static void collectDoneTask() throws Exception
   {
      GameHarness.waitForState(26, 5000);
      GameHarness.frames(25); // its opening waits 700 ms
      GameHarness.key(-5);
      GameHarness.frames(30);
      if(GameController.currentState() == 13) // the level-up screen (job 15)
      {
         GameHarness.key(-7);
      }
      GameHarness.waitForState(17, 3000);
   }

   @Test
   public void tasksOfferedAndDeliveryRewarded() throws Exception
   {
      GameHarness.toFarm();
      GameHarness.frames(10);
      // the farm's activate looked for tasks: the first slot holds task row 0, new (state 1)
      assertEquals(1, GameState.taskIds[0]);
      assertEquals(1, GameState.taskStates[0]);
      assertEquals(4, GameState.taskSlots);
      // the go button of task row 1 (plant card 3001) leads back to the farm, its seed chosen in the
      // plots' seed picker (table 2 row 1), and that of row 2 (harvest) to the farm
      openTask(1);
      GameHarness.tapElement(5, 5);
      GameHarness.waitForState(17, 3000);
      // The picker's index is column 5 of table 2, row 1, less one.
      assertEquals(IntTable.load(2).values[1][5] - 1, GameState.targetIndex);
      openTask(2);
      GameHarness.tapElement(5, 5);
      Job3TutorialPlayTest.closeMessage(-1); // the notice of its hint (Job7TaskHintTest)
      GameHarness.frames(30); // the hint's camera move to building 50/15 ends
      // the board of a new farm has no goods: it runs and closes without a fault, the tasks stay
      tapBoard();
      // System.err is captured while the empty board runs. The finally block puts it back even if
      // the frames throw.
      ByteArrayOutputStream err = new ByteArrayOutputStream();
      PrintStream out = System.err;
      System.setErr(new PrintStream(err, true));
      try
      {
         GameHarness.frames(10);
      }
      finally
      {
         System.setErr(out);
      }
      // The empty board must write nothing to the error stream.
      assertEquals("", err.toString());
      assertEquals(0, GameState.fieldCount);
      GameHarness.tapElement(3, 129);
      GameHarness.waitForState(17, 3000);
      assertEquals(IntTable.load(6).rowCount, GameState.taskCount);
      assertEquals(3, GameState.taskIds[2]);
      // the goods of the first two deliveries (orders are rolled at load), and two more of the
      // second's first good, as harvests leave them in storage
      int[] goods = (int[])GameState.orderItems[1].clone();
      int had = GameEngine.getOwnedCount(0, goods[0]);
      for(int d = 0; d < 2; d++)
      {
         // A row holds up to three (id, count) pairs, and an id of -1 ends it early.
         for(int k = 0; k < 6 && GameState.orderItems[d][k] > -1; k += 2)
         {
            GameState.addItem(0, GameState.orderItems[d][k], GameState.orderItems[d][k + 1]);
         }
      }
      // These two extra survive both deliveries, which is why storage ends at had + 2 below.
      GameState.addItem(0, goods[0], 2);
      tapBoard();
      GameHarness.frames(5);
      GameHarness.tapElement(3, 2); // the deliveries tab
      assertTrue(GameState.recipeMode && GameState.fieldCount > 0);
      final int before = GameState.getCoins();
      GameHarness.tapElement(3, 10); // the first delivery
      // Each delivery's coins are decoded before its deliver tap.
      int coins = GameState.decodeValue(GameState.slotCoinCosts[0]);
      GameHarness.tapElement(3, 121); // deliver
      GameHarness.tapElement(3, 21); // the second delivery
      assertEquals(1, GameState.slotIndex);
      coins += GameState.decodeValue(GameState.slotCoinCosts[1]);
      GameHarness.tapElement(3, 121); // deliver
      assertEquals(had + 2, GameEngine.getOwnedCount(0, goods[0]));
      // two filled orders finish achievement row 3 (kind 40): its pop-up waits for the farm, the
      // board's buttons still answer
      assertTrue(GameState.achievementDone[3]);
      // the goods tab sells one of a good for its price (IntTable 1 column 7)
      GameHarness.tapElement(3, 5);
      int row = 0;
      while(GameState.taskRowIndex[row] != goods[0])
      {
         row++;
      }
      // Goods rows lie 11 elements apart from element 10, so row 2 is element 32.
      GameHarness.tapElement(3, 10 + 11 * row);
      GameHarness.tapElement(3, 115); // one more to sell
      GameHarness.tapElement(3, 123); // sell
      assertEquals(had + 1, GameEngine.getOwnedCount(0, goods[0]));
      coins += IntTable.load(1).values[goods[0]][7];
      GameHarness.tapElement(3, 129); // close: the reward flies out of the board
      GameHarness.waitForState(17, 3000);
      GameHarness.frames(3);
      assertTrue("the achievement's pop-up", GameRules.isTileActive(1, 104));
      // The coins arrive only after they fly out of the board, so the test waits for them.
      GameHarness.waitUntil(new GameHarness.Condition()
      {
         public boolean holds()
         {
            return GameState.getCoins() > before;
         }
      }, 5000);
      assertEquals(before + coins, GameState.getCoins());
      // the pop-up leaves after its time on the farm (the deliveries' XP may give a level: job 15)
      GameHarness.waitUntil(new GameHarness.Condition()
      {
         public boolean holds()
         {
            // The deliveries' XP may open the level-up screen (13) before the pop-up leaves.
            return GameController.currentState() == 13 || !GameRules.isTileActive(1, 104);
         }
      }, 10000);
      if(GameController.currentState() == 13)
      {
         GameHarness.frames(10);
         GameHarness.key(-7);
      }
      GameHarness.waitUntil(new GameHarness.Condition()
      {
         public boolean holds()
         {
            return GameController.currentState() == 17 && !GameRules.isTileActive(1, 104);
         }
      }, 10000);
      assertEquals(IntTable.load(6).rowCount, GameState.taskCount);
      // a visit that only sells is paid too: a crop grown and harvested (job 4), its good sold;
      // sowing finishes task row 1 (plant one of card 3001), opened above: its done banner is collected
      GameHarness.frames(10);
      Unit plot = Job4CropsTest.sowCrop();
      collectDoneTask();
      Job4CropsTest.harvest(plot);
      // Column 17 of table 2, row 1 is the crop that the plant task's seed grows.
      final int crop = IntTable.load(2).values[1][17];
      GameHarness.waitUntil(new GameHarness.Condition()
      {
         public boolean holds()
         {
            return GameState.getItemCount(crop) == 1;
         }
      }, 8000);
      // The sale's coins are added only when the board closes. The value returned is the total
      // before it.
      final int paid = sellOne(crop);
      GameHarness.tapElement(3, 129); // close
      GameHarness.waitForState(17, 3000);
      GameHarness.waitUntil(new GameHarness.Condition()
      {
         public boolean holds()
         {
            return GameState.getCoins() > paid;
         }
      }, 5000);
      assertEquals(paid + IntTable.load(1).values[crop][7], GameState.getCoins());
      // a sale left on the board when the game quits is paid in coins by the exit, not as XP
      final int price = IntTable.load(1).values[goods[0]][7];
      final int left = sellOne(goods[0]);
      final long xp = GameState.experience;
      final String farm = Job24SavesTest.farmOf(GameHarness.relaunch());
      // The saved farm starts with the coins, " xp ", the experience, then "[". The coins are
      // those before the sale plus its price, and the XP is unchanged.
      assertTrue(farm, farm.startsWith((left + price) + " xp " + xp + "["));
   }

   /** Opens the board, sells one of the item from its goods tab and stays; returns the coins before. */
   static int sellOne(int item) throws Exception
   {
      final int coins = GameState.getCoins();
      final int count = GameEngine.getOwnedCount(0, item);
      tapBoard();
      GameHarness.frames(5);
      GameHarness.tapElement(3, 5); // the goods tab
      int row = 0;
      // The item must be listed in the goods tab, or the search runs past the array.
      while(GameState.taskRowIndex[row] != item)
      {
         row++;
      }
      GameHarness.tapElement(3, 10 + 11 * row);
      GameHarness.tapElement(3, 115); // one to sell
      GameHarness.tapElement(3, 123); // sell
      assertEquals(count - 1, GameEngine.getOwnedCount(0, item));
      return coins;
   }
}
