import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 15: the XP of a collected order (job 8's play) passes the level-1 threshold of IntTable 5:
 * the level-up screen (13) shows the "+bonus" strip and the items of the new level, keys scroll them,
 * back closes it,
 * back closes the orders, and on the farm the level's bonus coins reach the purse beside the order's
 * coins.
 */
public class Job15LevelUpTest
{
   @Test
   public void orderXpRaisesLevel() throws Exception
   {
      // Job 8's test is run to collect an order whose XP brings level 2.
      new Job8OrdersTest().fillSkipAndCollectOrder();
      GameHarness.waitForState(13, 5000);
      GameHarness.frames(10);
      assertEquals(2, GameState.getLevel());
      assertTrue(GameState.shopRowCount > 0);
      // the "+bonus" strip leads the list: the machine cap the level adds (IntTable 27 row 0, from 10)
      assertEquals(IntTable.load(27).values[0][2] - 10, GameState.bonusCount);
      assertEquals(9, GameState.shopRowImages[0]);
      // right scrolls the rows a row a key: the first shown is the fourth of the level's items
      for (int i = 0; i < 3; i++)
      {
         GameHarness.key(-4);
      }
      // After three right presses the first row shown holds the level's fourth image, at index 3.
      assertEquals(GameState.shopRowImages[3], GameState.tileData[12][13][5]);
      GameHarness.key(-7);
      GameHarness.waitForState(27, 5000);
      GameHarness.frames(10);
      GameHarness.key(-7); // back to the farm, where the bonus coins fly in
      GameHarness.waitForState(17, 5000);
      GameHarness.waitUntil(new GameHarness.Condition()
      {
         public boolean holds()
         {
            // The coins fly in, so the purse is awaited: 1000 to start, plus the order's reward,
            // plus level 1's bonus.
            return GameState.getCoins() == 1000 + GameState.orderReward + GameState.levelBonusA[1];
         }
      }, 5000);
   }
}
