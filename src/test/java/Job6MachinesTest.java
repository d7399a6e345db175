import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 6: a helper's order (state 37, screen 17): it comes a day after the screen was first opened;
 * the player buys the missing goods (17/31, 17/37) and hands them in (17/49) for coins.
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
      GameState.animalTimers[0][2] -= 24 * 3600;
      GameHarness.waitUntil(new GameHarness.Condition()
      {
         public boolean holds()
         {
            return WorldController.isSlotActive(0);
         }
      }, 5000);
      GameHarness.openHelper(0);
      for (int e = 31; e <= 37; e += 6)
      {
         if (GameRules.isTileActive(17, e))
         {
            GameHarness.tapElement(17, e);
         }
      }
      final int coins = GameState.getCoins();
      GameHarness.tapElement(17, 49);
      GameHarness.frames(5);
      assertTrue(GameState.getCoins() > coins);
      assertFalse(WorldController.isSlotActive(0));
   }
}
