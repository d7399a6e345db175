import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 6: a helper's order (state 37, screen 17): it comes a day after the screen was first opened;
 * the player buys the missing goods (17/31, 17/37, missing items for gems) and hands them in (17/49)
 * for coins.
 */
public class Job6MachinesTest
{
   @Test
   public void helperOrderComesThenPaysOut() throws Exception
   {
      GameHarness.toFarm();
      GameHarness.openHelper(0);
      // opening the helper started its order timer (a day, run by the farm): back to the farm, a day later
      GameHarness.key(-7);
      GameHarness.key(-7);
      GameHarness.waitForState(17, 5000);
      // Moves the helper's timer back a day (24 * 3600 = 86400) so the order arrives without a
      // real day passing.
      GameState.animalTimers[0][2] -= 24 * 3600;
      GameHarness.waitUntil(new GameHarness.Condition()
      {
         public boolean holds()
         {
            return WorldController.isSlotActive(0);
         }
      }, 5000);
      GameHarness.openHelper(0);
      // the goods asked (kind 1 items, 2 decorations, 3 collection pieces): missing items cost gems
      final int[] order = (int[])GameState.homeOrders[0].clone();
      final boolean itemsMissing = order[0] == 1 && (GameState.firstOwned < order[2] || GameState.secondOwned < order[5]);
      final int gems = GameState.getGems();
      // Only elements 31 and 37 are visited, and each is tapped only while active.
      for (int e = 31; e <= 37; e += 6)
      {
         if (GameRules.isTileActive(17, e))
         {
            GameHarness.tapElement(17, e);
         }
      }
      assertTrue(!itemsMissing || GameState.getGems() < gems);
      // Stock is counted after buying and before the hand-in, so the drop below is measured from
      // here.
      final int[] held = {held(order, 0), held(order, 1)};
      final int coins = GameState.getCoins();
      GameHarness.tapElement(17, 49);
      GameHarness.frames(5);
      assertTrue(GameState.getCoins() > coins);
      assertFalse(WorldController.isSlotActive(0));
      // the hand-in takes each good from the store its kind names
      assertEquals(held[0] - order[2], held(order, 0));
      assertEquals(held[1] - order[5], held(order, 1));
   }

   /** How many of good k (0 or 1) of the order the player holds, in the store its kind names. */
   private static int held(int[] order, int k)
   {
      // Each good takes three ints: kind, id, count. Good 1 is order[3..5], so its count is
      // order[5].
      final int id = order[k * 3 + 1];
      // Kind 3 reads the decoded collection count, kind 2 store 2, and any other kind store 0.
      return order[k * 3] == 3 ? GameState.decodeValue(GameState.collectionCounts[id]) : GameEngine.getOwnedCount(order[k * 3] == 2 ? 2 : 0, id);
   }
}
