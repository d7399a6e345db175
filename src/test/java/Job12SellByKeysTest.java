import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 12 and 20: a placed decoration's sell box (19) answered by keys: left from no to yes, fire sells it. */
public class Job12SellByKeysTest
{
   @Test
   public void sellConfirmedByKeys() throws Exception
   {
      GameHarness.toFarm();
      GameHarness.frames(10);
      GameHarness.buyInCatalogue(16, 47); // a decoration (row 1)
      GameHarness.moveToFreeGround(-4);
      GameHarness.key(-5); // put down; the next piece is put back
      GameHarness.key(-7);
      GameHarness.frames(10);
      final Unit deco = Job12EditModeTest.decoration();
      // Fixed before the sale because the coins fly in later and are awaited, not read at once.
      final int sold = GameState.getCoins() + deco.rewardValue();
      Job12EditModeTest.tapUnit(deco);
      GameHarness.tapElement(1, 89, 12, 12);
      GameHarness.waitForState(19, 3000);
      // The box opens with no focused, so a single left press is needed before fire.
      GameHarness.key(-3); // from no to yes
      GameHarness.key(-5);
      GameHarness.waitForState(17, 3000);
      assertNull(Job12EditModeTest.decoration());
      GameHarness.waitUntil(new GameHarness.Condition()
      {
         public boolean holds()
         {
            return GameState.getCoins() == sold;
         }
      }, 5000);
   }
}
