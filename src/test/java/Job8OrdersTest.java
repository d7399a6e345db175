import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 8: the orders building 50/14 opens the order list (27); an order is filled from storage
 * (missing materials bought with gems first; without gems the shop opens with the gems still
 * missing), skipped with gems and collected into storage.
 */
public class Job8OrdersTest
{
   /** From the farm: the orders building 50/14 (27), its empty slot's order list, the first order's detail (9). */
   static void openFirstOrder() throws Exception
   {
      // Walks the unit list from units[0] by next. Building 50/14 must be on it.
      Unit u = Unit.units[0];
      while(u.type != 50 || u.subtype != 14)
      {
         u = u.next;
      }
      // Taps 10 in from the building's screen position.
      GameHarness.tap(u.posX - GameState.camera.posX + 10, u.posY - GameState.camera.posY + 10);
      GameHarness.waitForState(27, 5000);
      GameHarness.frames(10);
      GameHarness.tapElement(22, 12); // empty slot: the order list
      GameHarness.frames(10);
      GameHarness.tapElement(22, 106); // first order: its detail (9)
      GameHarness.waitForState(9, 5000);
      GameHarness.frames(10);
   }

   @Test
   public void fillSkipAndCollectOrder() throws Exception
   {
      GameHarness.toFarm();
      GameHarness.frames(20);
      openFirstOrder();
      // without gems, the buy opens the shop with the notice of the gems still missing
      GameState.setGems(0);
      GameHarness.tapElement(6, 10);
      GameHarness.waitForState(19, 3000);
      // The shop (34) lies just under the notice on the state stack.
      assertEquals(34, GameState.stateStack[GameState.stateTop - 1]);
      // No notice is left waiting once the notice has opened.
      assertEquals(-1, GameState.pendingNotice);
      GameHarness.key(-5); // the notice closes
      GameHarness.waitForState(34, 3000);
      GameHarness.key(-7); // back to the order
      GameHarness.waitForState(9, 3000);
      GameState.setGems(50);
      GameHarness.tapElement(6, 10); // buy the missing materials with gems into storage
      GameHarness.tapElement(6, 15);
      // The buy put 2 of the first material into storage.
      assertEquals(2, GameEngine.getOwnedCount(0, GameState.orderMatOneId));
      GameHarness.key(-5); // start by fire, once: the materials leave storage, none is bought again
      assertEquals(1, GameState.activeOrderCount);
      assertEquals(0, GameEngine.getOwnedCount(0, GameState.orderMatOneId));
      GameHarness.tapElement(6, 39);
      GameHarness.waitForState(27, 5000);
      GameHarness.frames(10);
      // The skip leads the order to state 4, which the collect below needs.
      GameHarness.tapElement(22, 16); // skip with gems
      GameHarness.waitUntil(new GameHarness.Condition()
      {
         public boolean holds()
         {
            return GameState.orderStates[0] == 4;
         }
      }, 5000);
      // Starting from 50 gems, the materials took 2 and the skip 1.
      assertEquals(50 - 2 - 1, GameState.getGems());
      GameHarness.frames(5);
      GameHarness.tapElement(22, 19); // collect: the product goes to storage
      assertEquals(1, GameEngine.getOwnedCount(0, GameState.orderItemId));
   }
}
