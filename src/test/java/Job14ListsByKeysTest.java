import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Jobs 14 and 8 by keys: in the helper list (38) right highlights the second helper and fire opens
 * its screen (37); in the orders (27) right past the third card shows the next page of cards.
 */
public class Job14ListsByKeysTest
{
   @Test
   public void listsFollowTheKeys() throws Exception
   {
      GameHarness.toFarm();
      GameHarness.openHelperList();
      GameHarness.key(-4);
      assertEquals(1, GameState.tileData[9][76][10]); // the second helper's highlight
      assertEquals(0, GameState.tileData[9][75][10]);
      GameHarness.key(-5);
      GameHarness.waitForState(37, 3000);
      assertEquals(1, GameState.selectedBuilding);
      GameHarness.key(-7);
      GameHarness.waitForState(38, 3000);
      GameHarness.key(-7);
      GameHarness.waitForState(17, 3000);
      Unit[] orders = new Unit[1];
      Unit.collectSubtype(0, 50, 14, orders, 1);
      GameHarness.tap(orders[0].posX - GameState.camera.posX + 10, orders[0].posY - GameState.camera.posY + 10);
      GameHarness.waitForState(27, 5000);
      GameHarness.frames(10);
      for (int i = 0; i < 3; i++)
      {
         GameHarness.key(-4);
      }
      // the fourth card, the slot for sale, shows alone on the next page, its price on the first card
      GameHarness.frames(3);
      assertEquals(0, GameState.tileData[22][28][10]);
      assertEquals(Integer.toString(GameState.slotPrice(GameState.orderSlots + 1)), GameState.elementTexts[22][24]);
   }
}
