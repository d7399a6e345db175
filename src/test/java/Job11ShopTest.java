import static org.junit.Assert.*;

import org.junit.Test;

/** Job 11: the build catalogue (state 7): buy a decoration with coins, then place it on the farm. */
public class Job11ShopTest
{
   @Test
   public void buyDecorationThenPlaceIt() throws Exception
   {
      GameHarness.toFarm();
      GameHarness.frames(10);
      GameHarness.waitForState(17, 3000);
      final int coins = GameState.getCoins();
      GameHarness.tapElement(1, 67, 24, 16); // HUD catalogue button
      GameHarness.waitForState(7, 3000);
      GameHarness.tapElement(2, 16, 24, 16); // decorations tab (list mode 4)
      GameHarness.frames(5);
      assertEquals(4, GameState.listMode);
      final int price = GameState.slotCostCoins[1];
      GameHarness.tapElement(2, 47, 24, 16); // row 1
      GameHarness.waitForState(17, 3000);
      GameHarness.waitUntil(new GameHarness.Condition()
      {
         public boolean holds()
         {
            return GameState.selectedUnit != null;
         }
      }, 3000);
      final Unit bought = GameState.selectedUnit;
      assertEquals(20, bought.type);
      assertEquals(price, GameState.requiredCoins);
      GameHarness.key(-5); // place it
      GameHarness.waitUntil(new GameHarness.Condition()
      {
         public boolean holds()
         {
            return GameState.getCoins() == coins - price;
         }
      }, 3000);
      assertFalse(bought.selected);
      assertEquals(1, NodeLists.countByType(0, 20) - (GameState.selectedUnit != null ? 1 : 0));
      GameHarness.key(-7); // the next piece offered is put back
      GameHarness.waitUntil(new GameHarness.Condition()
      {
         public boolean holds()
         {
            return GameState.selectedUnit == null && NodeLists.countByType(0, 20) == 1;
         }
      }, 3000);
   }
}
