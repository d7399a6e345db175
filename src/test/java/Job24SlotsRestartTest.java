import static org.junit.Assert.*;

import java.util.concurrent.Callable;
import org.junit.Test;

/**
 * Jobs 8, 9 and 24: the orders (27) and the production queue (11) start with 3 slots, so the first
 * slot for sale stands on page 2's row 0; its buy button (22/22) by tap and by fire buys it for 5 gems,
 * the next one is offered on row 1 for 10, one the gems do not cover is refused with the notice, and
 * the slots bought are kept after a restart.
 */
public class Job24SlotsRestartTest
{
   /** In the game whose classes load this: the slots bought are owned; the orders offer the sixth. */
   public static class Check implements Callable
   {
      public Object call() throws Exception
      {
         Job24OrderRestartTest.openOrders();
         // Both orders slots bought, 4 and 5, are still owned after the restart.
         assertEquals(5, GameState.orderSlots);
         assertEquals(6, GameState.unlockedSlots);
         toRow(3);
         // The next order slot, the sixth, is offered on row 3 for 15.
         assertEquals("15", GameState.elementTexts[22][56]);
         return null;
      }
   }

   /** In a list on its first page: right to the given row of the list (page 2's row 0 is 3). */
   static void toRow(int row) throws Exception
   {
      // Each -4 key moves one row; rows come 3 to a page, so row 3 is page 2's row 0 and row 6 is
      // page 3's row 0.
      for (int i = 0; i < row; i++)
      {
         GameHarness.key(-4);
      }
   }

   @Test
   public void slotsBoughtAndKept() throws Exception
   {
      GameHarness.toFarm();
      GameHarness.frames(10);
      Job24OrderRestartTest.openOrders();
      int gems = GameState.getGems();
      toRow(3);
      // Each row's price text is 16 elements after the previous: row 3 at 24, row 4 at 40, row 5
      // at 56; row 6 is back at 24 on the next page.
      assertEquals("5", GameState.elementTexts[22][24]);
      GameHarness.tapElement(22, 22); // the fourth slot; the list is back on its first page
      GameHarness.frames(5);
      assertEquals(4, GameState.orderSlots);
      assertEquals(gems - 5, GameState.getGems());
      // The tap sent the list back to its first page, so row 4 is counted from the start.
      toRow(4);
      assertEquals("10", GameState.elementTexts[22][40]);
      // The fire key buys the selected row's slot, just as the tap does.
      GameHarness.key(-5);
      GameHarness.frames(5);
      assertEquals(5, GameState.orderSlots);
      // 5 for the fourth slot plus 10 for the fifth makes 15 gems.
      assertEquals(gems - 15, GameState.getGems());
      GameHarness.tapElement(22, 96); // the orders screen closed
      GameHarness.waitForState(17, 5000);
      // The queue's slot prices start again at 5, independent of the orders' purchases.
      Job24QueueRestartTest.unlockQueue();
      gems = GameState.getGems();
      toRow(3);
      assertEquals("5", GameState.elementTexts[22][24]);
      GameHarness.key(-5);
      GameHarness.frames(5);
      assertEquals(4, GameState.unlockedSlots);
      assertEquals(gems - 5, GameState.getGems());
      toRow(4);
      assertEquals("10", GameState.elementTexts[22][40]);
      GameHarness.tapElement(22, 38);
      GameHarness.frames(5);
      toRow(5);
      GameHarness.tapElement(22, 54); // the sixth for 15
      GameHarness.frames(5);
      assertEquals(6, GameState.unlockedSlots);
      gems = GameState.getGems();
      toRow(6);
      assertEquals("20", GameState.elementTexts[22][24]);
      GameHarness.tapElement(22, 22); // the seventh: too few gems
      GameHarness.waitForState(19, 5000); // the notice, over the premium shop (34)
      assertEquals(34, GameState.stateStack[GameState.stateTop - 1]);
      // The notice states the gems missing: with 12 gems, "8" for the 20 asked.
      assertEquals(MathUtil.replaceToken(GameController.getText(381), "%d", "" + (20 - gems)), GameState.hintText);
      assertEquals(6, GameState.unlockedSlots);
      // A refused purchase takes no gems and adds no slot.
      assertEquals(gems, GameState.getGems());
      GameHarness.key(-5); // the notice closes, then the premium shop, the queue and the task's detail
      GameHarness.waitForState(34, 5000);
      GameHarness.frames(5);
      GameHarness.tap(420, 265);
      GameHarness.waitForState(11, 5000);
      GameHarness.key(-7);
      GameHarness.waitForState(26, 5000);
      GameHarness.key(-7);
      GameHarness.waitForState(17, 5000);
      ((Callable)GameHarness.relaunch().loadClass("Job24SlotsRestartTest$Check").newInstance()).call();
   }
}
