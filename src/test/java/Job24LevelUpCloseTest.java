import static org.junit.Assert.*;

import java.util.concurrent.Callable;
import org.junit.Test;

/**
 * Job 24 (job 8): an order collected so that the level-up screen opens over the orders screen, the
 * game closed at once: after the restart the order is gone and its product was paid once.
 */
public class Job24LevelUpCloseTest
{
   /** In the game whose classes load this: the orders screen lists no order; the product is held once. */
   public static class Check implements Callable
   {
      /**
       * Runs in the relaunched game, against its own state.
       */
      public Object call() throws Exception
      {
         Job24OrderRestartTest.openOrders();
         assertEquals(0, GameState.activeOrderCount);
         // Column 15 of row 0 in table 22 is the order's product.
         assertEquals(1, GameEngine.getOwnedCount(0, IntTable.load(22).values[0][15]));
         return null;
      }
   }

   @Test
   public void collectedOrderGoneWhenClosedUnderLevelUp() throws Exception
   {
      GameHarness.toFarm();
      GameHarness.frames(20);
      Job24OrderRestartTest.startOrder();
      GameHarness.tapElement(22, 96); // the orders screen closed
      GameHarness.waitForState(17, 5000);
      new Job24OrderRestartTest.Collect().call(); // its collect raises the level
      // The relaunch follows at once, with no frames for the level-up screen to finish.
      GameHarness.waitForState(13, 5000); // the level-up screen over the orders, the order's icon falling
      ((Callable)GameHarness.relaunch().loadClass("Job24LevelUpCloseTest$Check").newInstance()).call();
   }
}
