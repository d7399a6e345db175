import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 9: the skip of a running recipe in the production queue (11), by tap (22/16) and by fire, takes
 * the price shown (22/17) in gems and the recipe turns done; its collect then pays once. With too few
 * gems the skip is refused with the notice and the recipe runs on.
 */
public class Job9QueueSkipTest
{
   @Test
   public void skipTakesItsPrice() throws Exception
   {
      GameHarness.toFarm();
      GameHarness.frames(10);
      Job24OrderRestartTest.openOrders(); // the orders' fourth slot bought: 5 gems spent
      Job24SlotsRestartTest.toRow(3);
      GameHarness.tapElement(22, 22);
      GameHarness.frames(5);
      GameHarness.tapElement(22, 96);
      GameHarness.waitForState(17, 5000);
      Job24QueueRestartTest.unlockQueue();
      Job24QueueRestartTest.startRecipe(0);
      Job24QueueRestartTest.startRecipe(1);
      int gems = GameState.getGems();
      int coins = GameState.getCoins();
      // The shown price is checked before the skip, since the gem loss below is measured against
      // it.
      assertEquals("1", GameState.elementTexts[22][17]);
      GameHarness.tapElement(22, 16); // skip
      GameHarness.frames(5);
      assertEquals(gems - 1, GameState.getGems());
      // The skip takes gems only: no coins, and the product waits for the collect.
      assertEquals(coins, GameState.getCoins());
      assertEquals(0, GameState.getItemCount(52));
      GameHarness.waitUntil(new GameHarness.Condition()
      {
         public boolean holds()
         {
            return GameState.timerState[0] == 4;
         }
      }, 5000);
      GameHarness.tapElement(22, 19); // collect
      GameHarness.frames(40);
      assertEquals(1, GameState.getItemCount(52));
      assertEquals(1, GameState.queueCount);
      assertEquals("1", GameState.elementTexts[22][17]); // the second recipe, now on row 0
      GameHarness.key(-5); // skip
      GameHarness.frames(5);
      // One gem for each of the two skips.
      assertEquals(gems - 2, GameState.getGems());
      assertEquals(0, GameState.getItemCount(53));
      GameHarness.waitUntil(new GameHarness.Condition()
      {
         public boolean holds()
         {
            return GameState.timerState[0] == 4;
         }
      }, 5000);
      GameHarness.key(-5); // collect
      GameHarness.frames(40);
      assertEquals(1, GameState.getItemCount(53));
      // the gems spent: the queue's slots 4 to 6 bought (30), three recipes started with their goods bought
      Job24SlotsRestartTest.toRow(3);
      GameHarness.tapElement(22, 22);
      GameHarness.frames(5);
      Job24SlotsRestartTest.toRow(4);
      GameHarness.tapElement(22, 38);
      GameHarness.frames(5);
      Job24SlotsRestartTest.toRow(5);
      GameHarness.tapElement(22, 54);
      GameHarness.frames(5);
      Job24QueueRestartTest.startRecipe(0);
      Job24QueueRestartTest.startRecipe(1);
      Job24QueueRestartTest.startRecipe(2);
      // The slots and the goods leave exactly 0 gems, so the next skip cannot be paid.
      assertEquals(0, GameState.getGems());
      GameHarness.tapElement(22, 16); // skip: too few gems
      GameHarness.waitForState(19, 5000); // the notice, over the premium shop (34)
      assertEquals(34, GameState.stateStack[GameState.stateTop - 1]);
      // The notice is text 381 with every %d replaced by the price of 1.
      assertEquals(MathUtil.replaceToken(GameController.getText(381), "%d", "1"), GameState.messageText);
      GameHarness.frames(10);
      // The refused skip leaves row 0 running (3) and adds no product: item 52 stays at the 1
      // collected before.
      assertEquals(3, GameState.timerState[0]);
      assertEquals(1, GameState.getItemCount(52));
   }
}
