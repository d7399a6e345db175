import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 9: on the production queue's second page (rows showing entries 3 and 4) a row's skip (22/32)
 * takes the price its row shows and ends that recipe's timer only; its collect (22/35) pays it once
 * and removes it, page 1's recipes untouched.
 */
public class Job9QueuePageTest
{
   @Test
   public void secondPageRowsActOnTheirEntries() throws Exception
   {
      GameHarness.toFarm();
      GameHarness.frames(10);
      Job24QueueRestartTest.unlockQueue();
      Job24SlotsRestartTest.toRow(3); // slots 4 and 5 bought
      GameHarness.tapElement(22, 22);
      GameHarness.frames(5);
      Job24SlotsRestartTest.toRow(4);
      GameHarness.tapElement(22, 38);
      GameHarness.frames(5);
      for (int row = 0; row < 3; row++)
      {
         Job24QueueRestartTest.startRecipe(row);
      }
      for (int row = 3; row < 5; row++)
      {
         Job24SlotsRestartTest.toRow(row); // page 2's empty row: fire opens its recipe list
         GameHarness.key(-5);
         GameHarness.frames(10);
         Job24QueueRestartTest.pickRecipe(row - 3); // entries 3 and 4: recipes 6000 and 6001
      }
      Job24SlotsRestartTest.toRow(3);
      GameHarness.frames(10);
      // Gems, coins and the price are read before the skip, so each change below is measured from
      // them.
      int gems = GameState.getGems();
      int coins = GameState.getCoins();
      int price = GameState.queueLevels[4];
      // The price the row shows must be the one taken: queueLevels[4] against the text of 22/33.
      assertEquals("" + price, GameState.elementTexts[22][33]);
      GameHarness.tapElement(22, 32); // entry 4's skip
      GameHarness.frames(5);
      assertEquals(gems - price, GameState.getGems());
      // Only entry 4's time drops to 0; entry 1 on page 1 keeps its 60.
      assertEquals(0, GameState.queueDurations[4]);
      assertEquals(60, GameState.queueDurations[1]);
      GameHarness.waitUntil(new GameHarness.Condition()
      {
         public boolean holds()
         {
            return GameState.timerState[4] == 4;
         }
      }, 5000);
      GameHarness.tapElement(22, 35); // its collect
      GameHarness.frames(40);
      // Five entries less the one collected.
      assertEquals(4, GameState.queueCount);
      assertEquals(1, GameState.getItemCount(53));
      // Coins rise once by item 53's column 7; a second payment would fail this.
      assertEquals(coins + IntTable.load(1).values[53][7], GameState.getCoins());
      for (int i = 0; i < 4; i++) // page 1's recipes and entry 3 (6000, 6001, 6002, 6000) run on
      {
         assertEquals(6000 + i % 3, GameState.queueIds[i]);
         assertEquals(60, GameState.queueDurations[i]);
      }
   }
}
