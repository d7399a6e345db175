import static org.junit.Assert.*;

import java.util.concurrent.Callable;
import org.junit.Test;

/**
 * Job 24 (job 8): an order started is kept when the game is closed on the farm: after the restart the
 * orders screen lists it, and it is skipped with gems and collected for its reward.
 */
public class Job24OrderRestartTest
{
   /** From the farm: the first order's goods bought with gems and the order started; leaves the orders screen (27) on top. */
   static void startOrder() throws Exception
   {
      // The first order's detail (9) is opened, then bought and started.
      Job8OrdersTest.openFirstOrder();
      startShownOrder();
   }

   /** In an order's detail (9): its missing goods bought with gems, started; the orders screen (27) back. */
   static void startShownOrder() throws Exception
   {
      // Elements 6/10 and 6/15 buy the two missing goods.
      GameHarness.tapElement(6, 10); // the missing goods, bought with gems
      GameHarness.tapElement(6, 15);
      GameHarness.key(-5); // started
      GameHarness.tapElement(6, 39);
      GameHarness.waitForState(27, 5000);
      GameHarness.frames(10);
   }

   /** Once the farm is on top: the orders building tapped, the orders screen (27) open. */
   static void openOrders() throws Exception
   {
      // The long wait covers a game still loading after a relaunch.
      GameHarness.waitForState(17, 30000);
      GameHarness.frames(10);
      // Subtype 14 of type 50 is the orders building.
      Job3TutorialPlayTest.tapUnit(50, 14);
      GameHarness.waitForState(27, 5000);
      GameHarness.frames(10);
   }

   /** In the game whose classes load this, on the farm: the orders screen's first order skipped with gems and collected. */
   public static class Collect implements Callable
   {
      public Object call() throws Exception
      {
         openOrders();
         assertEquals(1, GameState.activeOrderCount);
         // Coins are read before the collect, to check the reward below.
         int coins = GameState.getCoins();
         GameHarness.tapElement(22, 16); // skip with gems
         GameHarness.waitUntil(new GameHarness.Condition()
         {
            public boolean holds()
            {
               // State 4 is the first order once it is ready to collect.
               return GameState.orderStates[0] == 4;
            }
         }, 5000);
         GameHarness.frames(5);
         GameHarness.tapElement(22, 19); // collect: the reward coins, the product into storage
         // In table 22, column 12 of the order's row is its reward coins and column 15 its
         // product.
         IntTable orders = IntTable.load(22);
         assertEquals(coins + orders.values[0][12], GameState.getCoins());
         assertEquals(1, GameEngine.getOwnedCount(0, orders.values[0][15]));
         return null;
      }
   }

   @Test
   public void orderKeptWhenClosedOnFarm() throws Exception
   {
      GameHarness.toFarm();
      GameHarness.frames(20);
      startOrder();
      GameHarness.tapElement(22, 96); // the orders screen closed
      // The game is relaunched from the farm.
      GameHarness.waitForState(17, 5000);
      ((Callable)GameHarness.relaunch().loadClass("Job24OrderRestartTest$Collect").newInstance()).call();
   }
}
