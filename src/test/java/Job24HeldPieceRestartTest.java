import static org.junit.Assert.*;

import java.util.concurrent.Callable;
import org.junit.Test;

/**
 * Job 24 (jobs 11, 12): a piece still held when the game is closed is given up as the back key gives
 * it up: a decoration bought and not yet put down is gone after the restart and not paid; the new
 * game's stored decoration, taken out and held, is back in the storage.
 */
public class Job24HeldPieceRestartTest
{
   /** The farm of the game whose classes load this: coins, decorations on the farm, stored decorations. */
   public static class Farm implements Callable
   {
      /**
       * A String is returned: java.lang classes are shared across the class loaders, so snapshots
       * from two games compare with equals.
       */
      public Object call() throws Exception
      {
         GameHarness.waitForState(17, 30000);
         GameHarness.frames(10);
         return GameState.getCoins() + " " + NodeLists.countByType(0, 20) + " " + GameEngine.getOwnedCount(2, 0);
      }
   }

   /** Takes the stored decoration out (storage 50/10, tab 10/5, row 10/13) in the game whose classes load this. */
   public static class TakeOut implements Callable
   {
      public Object call() throws Exception
      {
         Job3TutorialPlayTest.tapUnit(50, 10);
         GameHarness.waitForState(28, 3000);
         GameHarness.tapElement(10, 5);
         GameHarness.tapElement(10, 13);
         GameHarness.waitForState(17, 3000);
         GameHarness.frames(10);
         return GameState.selectedUnit;
      }
   }

   static Object call(ClassLoader game, String name) throws Exception
   {
      // Loading by name through the given loader runs the code against that game's own static
      // state.
      return ((Callable)game.loadClass("Job24HeldPieceRestartTest$" + name).newInstance()).call();
   }

   @Test
   public void heldPieceGivenUpOnClose() throws Exception
   {
      GameHarness.toFarm();
      // This is the snapshot before the purchase, which the later games must match.
      String farm = (String)new Farm().call();
      Job11ShopTest.buyDecoration(2); // held, paid when put down
      ClassLoader second = GameHarness.relaunch();
      // After the restart the held piece is neither on the farm nor paid for.
      assertEquals(farm, call(second, "Farm"));
      // The second game takes the stored decoration out and is relaunched while still holding it.
      assertNotNull(call(second, "TakeOut"));
      // In the third game the held piece is back in storage, so the snapshot matches again.
      assertEquals(farm, call(GameHarness.relaunch(), "Farm"));
   }
}
