import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Jobs 14 and 8 by keys: in the helper list (38) right past the third helper shows the next three,
 * left brings the first three back and fire opens the second helper's screen (37); in the orders (27)
 * right past the third card shows the next page of cards.
 */
public class Job14ListsByKeysTest
{
   @Test
   public void listsFollowTheKeys() throws Exception
   {
      GameHarness.toFarm();
      GameHarness.openHelperList();
      // From the first helper, four presses reach the fifth, the second on the page that starts
      // with the fourth.
      for (int i = 0; i < 4; i++)
      {
         GameHarness.key(-4); // past the third helper the next three show
      }
      assertEquals(1, GameState.tileData[9][76][10]); // the second row's highlight
      assertEquals(0, GameState.tileData[9][75][10]);
      assertEquals(GameState.shopItemIcons[3], GameState.tileData[9][16][6]); // the fourth helper first
      for (int i = 0; i < 3; i++)
      {
         // Three presses from the fifth helper land on the second, which brings the first page
         // back.
         GameHarness.key(-3); // back to the second helper
      }
      assertEquals(GameState.shopItemIcons[0], GameState.tileData[9][16][6]);
      GameHarness.key(-5);
      GameHarness.waitForState(37, 3000);
      // selectedBuilding 1 is the second helper.
      assertEquals(1, GameState.selectedBuilding);
      GameHarness.key(-7);
      GameHarness.waitForState(38, 3000);
      // A second back closes the list before the orders are opened.
      GameHarness.key(-7);
      Job24OrderRestartTest.openOrders();
      for (int i = 0; i < 3; i++)
      {
         GameHarness.key(-4);
      }
      // the fourth card, the slot for sale, shows alone on the next page, its price on the first card
      GameHarness.frames(3);
      assertEquals(0, GameState.tileData[22][28][10]);
      // The price shown is that of the slot after the owned ones.
      assertEquals(Integer.toString(GameState.slotPrice(GameState.orderSlots + 1)), GameState.elementTexts[22][24]);
      assertFalse(GameRules.isTileActive(22, 14)); // no owned empty slot's name on it
   }
}
