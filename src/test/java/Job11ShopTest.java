import static org.junit.Assert.*;

import org.junit.Test;

/** Job 11: the build catalogue (state 7): buy a decoration with coins or gems, then place it on the farm. */
public class Job11ShopTest
{
   /** From the farm: the catalogue's decorations tab (list mode 4), then the given row's button. */
   static void buyDecoration(int row) throws Exception
   {
      GameHarness.tapElement(1, 67, 24, 16); // HUD catalogue button
      GameHarness.waitForState(7, 3000);
      GameHarness.tapElement(2, 16, 24, 16); // decorations tab (list mode 4)
      GameHarness.frames(5);
      assertEquals(4, GameState.listMode);
      GameHarness.tapElement(2, 33 + 14 * row, 24, 16);
      GameHarness.waitForState(17, 3000);
      GameHarness.waitUntil(new GameHarness.Condition()
      {
         public boolean holds()
         {
            return GameState.selectedUnit != null;
         }
      }, 3000);
   }

   @Test
   public void buyDecorationsWithCoinsAndGems() throws Exception
   {
      GameHarness.toFarm();
      GameHarness.frames(10);
      GameHarness.waitForState(17, 3000);
      final int coins = GameState.getCoins();
      final int price = IntTable.load(4).values[2][6];
      buyDecoration(2); // row 2: priced in coins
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
      // row 1 has no coin price but a gem price: the purchase takes the gems branch
      final int gems = GameState.getGems();
      final int gemPrice = IntTable.load(4).values[1][7];
      assertTrue(gemPrice > 0 && IntTable.load(4).values[1][6] == 0);
      buyDecoration(1);
      assertEquals(0, GameState.requiredCoins);
      assertEquals(gemPrice, GameState.requiredEnergy);
      GameHarness.tapElement(1, 70, 12, 12); // OK: placed and paid in gems
      GameHarness.frames(10);
      assertEquals(gems - gemPrice, GameState.getGems());
      assertEquals(coins - price, GameState.getCoins());
      assertEquals(2, NodeLists.countByType(0, 20) - (GameState.selectedUnit != null ? 1 : 0));
   }
}
