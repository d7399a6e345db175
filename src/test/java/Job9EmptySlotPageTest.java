import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Jobs 9 and 8: with page 1 full, a tap on page 2's empty row opens the production queue's recipe
 * list and the recipe started runs in that slot; after the order cards are dragged by a card, row 0's
 * skip and collect act on the order it shows, which is paid once and removed, the other running on.
 */
public class Job9EmptySlotPageTest
{
   @Test
   public void emptySlotByTapAndDraggedCards() throws Exception
   {
      GameHarness.toFarm();
      GameHarness.frames(10);
      Job24QueueRestartTest.unlockQueue();
      Job24SlotsRestartTest.toRow(3); // slot 4 bought
      GameHarness.tapElement(22, 22);
      GameHarness.frames(5);
      // Rows 0 to 2 get recipes. With slot 4 bought and three running, page 1 is full.
      for (int row = 0; row < 3; row++)
      {
         Job24QueueRestartTest.startRecipe(row);
      }
      Job24SlotsRestartTest.toRow(3);
      GameHarness.tapElement(22, 12); // page 2's empty row 0: its recipe list
      GameHarness.frames(10);
      assertTrue(GameState.questMode);
      Job24QueueRestartTest.pickRecipe(0);
      assertEquals(4, GameState.queueCount);
      // Recipe 0 (id 6000, 60 long) lands in the fourth slot, index 3.
      assertEquals(6000, GameState.queueIds[3]);
      assertEquals(60, GameState.queueDurations[3]);
      GameHarness.key(-7); // the queue closes, then the task's detail under it
      GameHarness.waitForState(26, 5000);
      GameHarness.key(-7);
      Job24OrderRestartTest.startOrder(); // order 0
      Job24SlotsRestartTest.toRow(3); // order slots 4 and 5 bought
      GameHarness.tapElement(22, 22);
      GameHarness.frames(5);
      Job24SlotsRestartTest.toRow(4);
      GameHarness.key(-5);
      GameHarness.frames(5);
      GameHarness.tapElement(22, 28); // order 1, in row 1's empty slot
      GameHarness.frames(10);
      GameHarness.tapElement(22, 106);
      GameHarness.waitForState(9, 5000);
      GameHarness.frames(10);
      Job24OrderRestartTest.startShownOrder();
      short[] card = GameState.tileData[22][44];
      // Drags 130 left from a point inside card 44, whose x and y are columns 2 and 3 of its tile
      // data. The cards move one along.
      Job11ShopTest.drag(card[2] + 40, card[3] + 20, -130, 0); // the cards a card on: row 0 shows order 1
      GameHarness.frames(10);
      assertEquals(1, GameState.orderScroll);
      int coins = GameState.getCoins();
      IntTable orders = IntTable.load(22);
      GameHarness.tapElement(22, 16); // row 0's skip
      GameHarness.waitUntil(new GameHarness.Condition()
      {
         public boolean holds()
         {
            return GameState.orderStates[1] == 4;
         }
      }, 5000);
      GameHarness.frames(5);
      GameHarness.tapElement(22, 19); // its collect
      GameHarness.frames(40);
      // Paid once: the coins rise by exactly column 12 of table 22, row 0, and one product (column
      // 15) is stored.
      assertEquals(coins + orders.values[0][12], GameState.getCoins());
      assertEquals(1, GameEngine.getOwnedCount(0, orders.values[0][15]));
      // Order 0 is untouched: still running (state 3) with its 60 duration.
      assertEquals(1, GameState.activeOrderCount);
      assertEquals(3, GameState.orderStates[0]); // order 0 runs on
      assertEquals(60, GameState.orderDurations[0]);
   }
}
