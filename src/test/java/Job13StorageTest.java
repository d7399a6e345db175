import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 13: the storage screen (state 28, building 50/10) lists the stored items and the fill level;
 * the keys pick a cell of the list and turn its pages, a sideways drag moves its cells.
 */
public class Job13StorageTest
{
   /**
    * Taps the first type-50 building of this subtype; with none on the farm, found[0] stays null
    * and the tap throws.
    */
   static void tapBuilding(int subtype) throws Exception
   {
      Unit[] found = new Unit[1];
      Unit.collectSubtype(0, 50, subtype, found, 1);
      GameHarness.tap(found[0].posX - GameState.camera.posX, found[0].posY - GameState.camera.posY);
   }

   @Test
   public void storageListsItemsAndCapacity() throws Exception
   {
      GameHarness.toFarm();
      GameHarness.frames(10);
      GameHarness.waitForState(17, 3000);
      tapBuilding(11); // the daily bonus puts a few items into storage
      GameHarness.waitUntil(new GameHarness.Condition()
      {
         public boolean holds()
         {
            return GameEngine.countItems(5) > 0;
         }
      }, 5000);
      // Three more kinds of goods are made so that four kinds fill more than one page of three
      // cells.
      final Unit plot = Job4CropsTest.growCrop(); // a second kind of goods
      tapBuilding(12); // a third
      Job4CropsTest.tapUnit(plot); // and the second seed on the harvested plot: a fourth
      GameHarness.tapElement(1, 78);
      Job4CropsTest.tapUnit(plot);
      GameHarness.key(-5);
      Job4CropsTest.harvest(plot);
      GameHarness.waitUntil(new GameHarness.Condition()
      {
         public boolean holds()
         {
            // The harvests reach storage over time, so the test waits for the fourth kind instead
            // of counting at once.
            return GameEngine.countItems(0) == 4;
         }
      }, 8000);
      // Read after every good has arrived, because the fill level on the screen must match it.
      final int stored = GameEngine.countItems(5);
      tapBuilding(10);
      GameHarness.waitForState(28, 3000);
      GameHarness.frames(5);
      assertEquals(stored, GameState.storageUsed);
      // The capacity is held encoded and must be decoded before it is compared.
      assertEquals(Renderer.getCapacity(), GameState.decodeValue(GameState.storageCapacity));
      assertEquals(GameEngine.countItems(0), GameState.shopItemCount); // first tab: goods
      assertTrue(GameState.shopItemCount > 0);
      assertTrue(GameState.shopItemCounts[0] > 0);
      GameHarness.key(-2); // the key map moves from the tabs into the list
      assertEquals(1, GameState.shopFocus);
      assertEquals(0, GameState.cursorRow);
      GameHarness.key(-4); // the next cell
      assertEquals(1, GameState.cursorRow);
      GameHarness.key(-3);
      assertEquals(0, GameState.cursorRow);
      // four goods, a page of three cells (the grid): right past the last cell turns to the next page
      GameHarness.key(-4);
      GameHarness.key(-4);
      GameHarness.key(-4);
      assertEquals(3, GameState.scrollIndex);
      assertEquals(0, GameState.cursorRow);
      assertTrue(GameRules.isTileActive(10, 19) && !GameRules.isTileActive(10, 27)); // the fourth's icon alone
      // Left from cell 0 of page two lands on the last cell of page one, so the cursor row is 2.
      GameHarness.key(-3); // left past the first cell turns back
      assertEquals(0, GameState.scrollIndex);
      assertEquals(2, GameState.cursorRow);
      // Two more presses put the cursor back on cell 0 before the drag.
      GameHarness.key(-3);
      GameHarness.key(-3);
      // a sideways drag moves the cells (scroll group 0) with the pointer; the list turns only
      // past the six cells its frame shows, which four goods fill not
      Job11ShopTest.drag(300, 120, -60, 0);
      // The group offset equals the drag's dx of -60.
      assertEquals(-60, GameState.scrollGroups[0][8]);
      // A cell's drawn x is its base x plus the group offset.
      assertEquals(GameState.baseNodes[10][21][2] - 60, GameState.tileData[10][21][2]);
      assertEquals(0, GameState.shopScroll);
      Job11ShopTest.drag(200, 120, 60, 0);
      assertEquals(0, GameState.scrollGroups[0][8]);
      GameHarness.key(-1); // and back to the tabs
      assertEquals(0, GameState.shopFocus);
      short[] tab = GameState.tileData[10][5];
      // The tap lands 24, 16 inside the tab's position, which is taken from its tile data.
      GameHarness.tap(tab[2] + 24, tab[3] + 16); // third tab: items and decorations
      GameHarness.frames(5);
      assertEquals(2, GameState.shopTab);
      assertEquals(GameEngine.countItems(1) + GameEngine.countItems(2), GameState.shopItemCount);
      GameHarness.key(-7); // back to the farm
      GameHarness.waitForState(17, 3000);
   }
}
