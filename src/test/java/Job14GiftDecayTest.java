import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 14: a gift to a helper spares that helper's friendship the first decay period of its gift timer;
 * the farm's tick weighs each helper's own flag, whichever helper was opened last.
 */
public class Job14GiftDecayTest
{
   @Test
   public void giftSparesItsOwnHelper() throws Exception
   {
      GameHarness.toFarm();
      // one owned good for the crafting list, as a harvest leaves it (job 4)
      GameState.addItem(0, 0, 1);
      GameHarness.openHelper(0);
      GameHarness.tapElement(17, 3);
      GameHarness.waitForState(16, 5000);
      GameHarness.frames(5);
      GameHarness.tapElement(10, 13);
      GameHarness.waitForState(19, 5000);
      GameHarness.key(-5);
      GameHarness.waitForState(37, 5000);
      GameHarness.key(-7);
      GameHarness.waitForState(38, 5000);
      // helper 1 opened last, then home
      short[] button = GameState.tileData[9][12 + 11];
      GameHarness.tap(button[2] + 10, button[3] + 10);
      GameHarness.waitForState(37, 5000);
      assertEquals(1, GameState.selectedBuilding);
      GameHarness.key(-7);
      GameHarness.key(-7);
      GameHarness.waitForState(17, 5000);
      final int points = GameState.animals[0][1];
      // Bit 0 of helper 0's flags is its gift mark.
      assertEquals(1, GameState.animals[0][2] & 1);
      // one decay period of helper 0's gift timer later
      GameState.animalTimers[0][4] -= GameState.decayIntervals[points / GameState.settings[25]];
      GameHarness.frames(10);
      // The mark is used up, and the points are spared even though helper 1 was opened last.
      assertEquals(0, GameState.animals[0][2]);
      assertEquals(points, GameState.animals[0][1]);
   }
}
