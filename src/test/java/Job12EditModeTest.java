import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 12: a placed decoration is tapped: its action carousel (1/89 sell, 1/90 move, 1/91 store)
 * opens; it is moved with the keys and put down with fire, then stored into the inventory; a second
 * one is sold for its price, which ends edit mode; the stored one is taken out of the storage and
 * placed again.
 */
public class Job12EditModeTest
{
   /**
    * Returns the first type-20 unit on the farm, or null when collectSubtype finds none.
    */
   static Unit decoration()
   {
      Unit[] found = new Unit[1];
      return Unit.collectSubtype(0, 20, -1, found, 1) > 0 ? found[0] : null;
   }

   static void tapUnit(Unit u) throws Exception
   {
      // A unit's screen position is its farm position minus the camera.
      GameHarness.tap(u.posX - GameState.camera.posX, u.posY - GameState.camera.posY);
   }

   @Test
   public void moveThenStoreDecoration() throws Exception
   {
      GameHarness.toFarm();
      GameHarness.frames(10);
      // buy a decoration in the catalogue and place it (as job 11), the next piece is put back
      GameHarness.tapElement(1, 67, 24, 16);
      GameHarness.waitForState(7, 3000);
      GameHarness.tapElement(2, 16, 24, 16);
      GameHarness.frames(5);
      // Coins and gems are read before placing, since a piece is paid only when it is put down.
      final int coins = GameState.getCoins();
      final int price = GameState.slotCostCoins[1];
      final int gems = GameState.getGems();
      final int gemPrice = GameState.slotCostGems[1];
      GameHarness.tapElement(2, 47, 24, 16);
      GameHarness.waitForState(17, 3000);
      GameHarness.frames(10);
      GameHarness.key(-4); // off the centre, where the next piece is offered
      GameHarness.key(-4);
      GameHarness.key(-5); // one press puts down one piece, paid once, and offers the next
      GameHarness.frames(5);
      assertEquals(coins - price, GameState.getCoins());
      assertEquals(gems - gemPrice, GameState.getGems());
      // This counts the piece just put down and the next one now offered.
      assertEquals(2, NodeLists.countByType(0, 20));
      GameHarness.key(-3);
      GameHarness.key(-3);
      GameHarness.key(-5); // a second one, two steps left of it
      GameHarness.frames(5);
      GameHarness.key(-7); // the next piece is put back
      GameHarness.frames(10);
      final Unit[] placed = new Unit[2];
      assertEquals(2, Unit.collectSubtype(0, 20, -1, placed, 2));
      // The second piece went two steps left, so the rightmost is the first one placed.
      final Unit deco = placed[0].posX > placed[1].posX ? placed[0] : placed[1];
      final Unit other = deco == placed[0] ? placed[1] : placed[0];
      final int x = deco.posX;
      // tap it: the carousel opens; 1/90 lifts it (edit mode 3)
      tapUnit(deco);
      // A tap only makes the unit pending; the carousel's 1/90 is what selects it.
      assertSame(deco, GameState.pendingUnit);
      GameHarness.tapElement(1, 90, 12, 12);
      assertSame(deco, GameState.selectedUnit);
      assertEquals(3, GameState.editorMode);
      GameHarness.key(-4);
      GameHarness.key(-4);
      GameHarness.key(-5); // put it down
      GameHarness.frames(5);
      assertNull(GameState.selectedUnit);
      // The two right presses moved it right.
      assertTrue(deco.posX > x);
      final int moved = deco.posX;
      GameHarness.frames(10);
      // It keeps its place after more frames, so the put-down held.
      assertEquals(moved, deco.posX);
      // tap it again: 1/91 stores it
      final int stored = GameEngine.getOwnedCount(2, deco.subtype);
      tapUnit(deco);
      assertSame(deco, GameState.pendingUnit);
      GameHarness.tapElement(1, 91, 12, 12);
      GameHarness.frames(5);
      // The stored one has left the farm, so only the other is found.
      assertSame(other, decoration());
      assertEquals(stored + 1, GameEngine.getOwnedCount(2, deco.subtype));
      // tap the other: 1/89 asks to sell it (19) for its price; yes (4/16) sells it
      final int sold = GameState.getCoins() + other.rewardValue();
      tapUnit(other);
      assertSame(other, GameState.pendingUnit);
      GameHarness.tapElement(1, 89, 12, 12);
      GameHarness.waitForState(19, 3000);
      GameHarness.tapElement(4, 16, 12, 12);
      GameHarness.waitForState(17, 3000);
      assertNull(decoration());
      assertNull("out of move mode", GameState.selectedUnit);
      // Selling the last piece ends edit mode (-1).
      assertEquals(-1, GameState.editorMode);
      GameHarness.waitUntil(new GameHarness.Condition()
      {
         public boolean holds()
         {
            return GameState.getCoins() == sold;
         }
      }, 5000);
      // the stored one is taken out of the storage (building 50/10, its buildings and decorations
      // tab 10/5, its row 10/21 after the new game's decoration), held on the farm and put down again
      Unit[] shop = new Unit[1];
      // Subtype 10 of type 50 is the storage building.
      Unit.collectSubtype(0, 50, 10, shop, 1);
      tapUnit(shop[0]);
      GameHarness.waitForState(28, 3000);
      GameHarness.tapElement(10, 5);
      GameHarness.tapElement(10, 21);
      GameHarness.waitForState(17, 3000);
      GameHarness.frames(10);
      assertEquals(20, GameState.selectedUnit.type);
      // Taking it out brings the stored count back down.
      assertEquals(stored, GameEngine.getOwnedCount(2, deco.subtype));
      GameHarness.key(-5);
      GameHarness.frames(5);
      assertNull(GameState.selectedUnit);
      // Only the one taken out and put down is on the farm.
      assertEquals(1, NodeLists.countByType(0, 20));
   }
}
