import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 7 (job 8): goods listed on the task board's sales tab, then taken by an order: on the next
 * visit, with none held, + and sell sell nothing: the sale is refused and pays nothing.
 */
public class Job7SalesTabTest
{
   /** From the farm: the first order's goods bought with gems into storage; leaves the farm (17) on top. */
   static void buyFirstOrderGoods() throws Exception
   {
      Job8OrdersTest.openFirstOrder();
      GameHarness.tapElement(6, 10);
      GameHarness.tapElement(6, 15);
      GameHarness.tapElement(6, 39);
      // Buying the missing goods with gems passes through state 27, and 22/96 returns to the farm.
      GameHarness.waitForState(27, 5000);
      GameHarness.tapElement(22, 96);
      GameHarness.waitForState(17, 5000);
   }

   @Test
   public void goodsTakenByOrderSellNothing() throws Exception
   {
      GameHarness.toFarm();
      GameHarness.frames(20);
      buyFirstOrderGoods();
      Job7TaskBoardTest.tapBoard(); // the sales tab lists them
      GameHarness.frames(5);
      // The bought goods must be listed; otherwise there would be no row to sell from later.
      assertTrue(GameState.fieldCount > 0);
      GameHarness.tapElement(3, 129);
      GameHarness.waitForState(17, 3000);
      Job24OrderRestartTest.startOrder(); // the order takes them
      GameHarness.tapElement(22, 96);
      GameHarness.waitForState(17, 5000);
      int coins = GameState.getCoins();
      Job7TaskBoardTest.tapBoard();
      GameHarness.frames(5);
      GameHarness.tapElement(3, 115); // one more to sell
      GameHarness.tapElement(3, 123); // sell: refused
      // The refusal shows only in the last sound played, because coins change only after the board
      // closes.
      assertEquals(55, GameState.lastSound);
      GameHarness.tapElement(3, 129);
      GameHarness.waitForState(17, 3000);
      // These frames give any payout time to fly in before the balance is compared.
      GameHarness.frames(40);
      assertEquals(coins, GameState.getCoins());
   }
}
