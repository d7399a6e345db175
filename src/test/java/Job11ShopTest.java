import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 11: the build catalogue (state 7): buy a decoration with coins or gems, then place it on the
 * farm; reach every card by drag and keys; buy a building.
 */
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
      // Row buttons are 14 elements apart from 33: row 2 is element 61.
      GameHarness.tapElement(2, 33 + 14 * row, 24, 16);
      GameHarness.waitForState(17, 3000);
      // The farm comes back before the bought piece is held, hence the second wait.
      GameHarness.waitUntil(new GameHarness.Condition()
      {
         public boolean holds()
         {
            return GameState.selectedUnit != null;
         }
      }, 3000);
   }

   /** Drags the pointer from x, y by dx, dy in steps of 20 pixels, a frame or two apart, and lifts it there. */
   static void drag(int x, int y, int dx, int dy) throws Exception
   {
      GameHarness.display().pointerPressed(x, y);
      GameHarness.frames(2);
      // One step per 20 pixels: -320 gives 16 steps; under 20 pixels there are none, and only the
      // release moves the pointer.
      int steps = (Math.abs(dx) + Math.abs(dy)) / 20;
      for (int i = 1; i <= steps; i++)
      {
         // Integer division spaces the points evenly and puts the last one exactly at x + dx.
         GameHarness.display().pointerDragged(x + dx * i / steps, y + dy * i / steps);
         GameHarness.frames(2);
      }
      GameHarness.display().pointerReleased(x + dx, y + dy);
      GameHarness.frames(3);
   }

   @Test
   public void buyDecorationsWithCoinsAndGems() throws Exception
   {
      GameHarness.toFarm();
      GameHarness.frames(10);
      GameHarness.waitForState(17, 3000);
      final int coins = GameState.getCoins();
      // Coin price: table 4, row 2, column 6.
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
      // The copy now offered is a unit of type 20 too, so it is taken off the count.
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
      // Row 1 must have a gem price and no coin price for this branch to run.
      assertTrue(gemPrice > 0 && IntTable.load(4).values[1][6] == 0);
      buyDecoration(1);
      assertEquals(0, GameState.requiredCoins);
      // The gem price is held in requiredEnergy.
      assertEquals(gemPrice, GameState.requiredEnergy);
      GameHarness.tapElement(1, 70, 12, 12); // OK: placed and paid in gems
      GameHarness.frames(10);
      assertEquals(gems - gemPrice, GameState.getGems());
      assertEquals(coins - price, GameState.getCoins());
      assertEquals(2, NodeLists.countByType(0, 20) - (GameState.selectedUnit != null ? 1 : 0));
      GameHarness.key(-7); // the next piece offered is put back
      GameHarness.frames(5);

      // back closes the catalogue
      GameHarness.tapElement(1, 67, 24, 16);
      GameHarness.waitForState(7, 3000);
      GameHarness.frames(5);
      GameHarness.key(-7);
      GameHarness.waitForState(17, 3000);

      // 64 decorations, three cards on show: a drag to the left turns the list a card for each
      // card pitch (148) the pointer travels past the first; the keys move the cursor into the
      // list, a page down, a card left and right, turning the cards past those on show; fire buys
      // the cursor's card
      GameHarness.tapElement(1, 67, 24, 16);
      GameHarness.waitForState(7, 3000);
      GameHarness.tapElement(2, 16, 24, 16);
      GameHarness.frames(5);
      drag(420, 100, -320, 0);
      // 320 pixels is two pitches of 148 plus 24, so the list turns two cards.
      assertEquals(2, GameState.listOffset);
      GameHarness.key(-2); // into the list, on card 0 (row 2)
      GameHarness.key(-2);
      GameHarness.key(-2);
      GameHarness.key(-2); // three pages on: row 11
      // The row is scrollIndex + cursorRow + 2: 9 + 0 + 2 = 11.
      assertEquals(9, GameState.scrollIndex);
      assertEquals(0, GameState.cursorRow);
      GameHarness.key(-3); // left past the first card: the last of the page before, row 10
      // 6 + 2 + 2 = 10.
      assertEquals(6, GameState.scrollIndex);
      assertEquals(2, GameState.cursorRow);
      GameHarness.key(-4);
      GameHarness.key(-4);
      GameHarness.key(-4); // row 13
      // 9 + 2 + 2 = 13.
      assertEquals(9, GameState.scrollIndex);
      assertEquals(2, GameState.cursorRow);
      final int paid = GameState.getCoins();
      GameHarness.key(-5);
      GameHarness.waitForState(17, 3000);
      GameHarness.frames(5);
      // The bought piece's subtype is its catalogue row.
      assertEquals(13, GameState.selectedUnit.subtype);
      GameHarness.key(-5); // put down, paid
      GameHarness.frames(10);
      assertEquals(paid - IntTable.load(4).values[13][6], GameState.getCoins());

      // a building (table 3, row 2 of the catalogue's buildings: 50/3, priced in gems) is held,
      // put down with OK and paid once
      GameHarness.buyInCatalogue(15, 61);
      final Unit building = GameState.selectedUnit;
      assertEquals(3, building.subtype);
      // Gem price: table 3, row 3, column 10.
      final int buildingGems = IntTable.load(3).values[3][10];
      assertEquals(buildingGems, GameState.requiredEnergy);
      GameHarness.tapElement(1, 70, 12, 12); // OK
      GameHarness.frames(10);
      assertNull(GameState.selectedUnit);
      // Both gem purchases are paid, and the coins stay at their value after the coin purchase.
      assertEquals(gems - gemPrice - buildingGems, GameState.getGems());
      assertEquals(paid - IntTable.load(4).values[13][6], GameState.getCoins());
      assertTrue(Stages.isAreaBlocked(building)); // its cells are taken
      // where OK stood, a tap does nothing once the piece is down
      java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
      java.io.PrintStream err = System.err;
      // Anything printed to System.err during the tap is caught; empty output and the farm still
      // on top show the tap did nothing.
      System.setErr(new java.io.PrintStream(printed, true));
      GameHarness.tapElement(1, 70, 12, 12);
      System.setErr(err);
      assertEquals("", printed.toString());
      assertEquals(17, GameController.currentState());
   }
}
