import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 4: buy a plot in the catalogue, put it down, sow a seed, let it grow (a tap shows its menu), harvest
 * it into storage; a tap on bare ground ends sowing.
 */
public class Job4CropsTest
{
   static void tapUnit(Unit unit) throws Exception
   {
      // Taps are in screen pixels, so a unit's world position is shifted by the camera's.
      GameHarness.tap(unit.posX - GameState.camera.posX, unit.posY - GameState.camera.posY);
   }

   /** From the farm: buys a plot (catalogue row 0), puts it down and sows the first seed by taps. */
   static Unit sowCrop() throws Exception
   {
      GameHarness.tapElement(1, 67, 24, 16); // HUD catalogue button: opens on plots and trees (list 2)
      GameHarness.waitForState(7, 3000);
      GameHarness.frames(5);
      GameHarness.tapElement(2, 33, 24, 16); // row 0: a plot
      GameHarness.waitForState(17, 3000);
      GameHarness.frames(10);
      final Unit plot = GameState.selectedUnit;
      GameHarness.moveToFreeGround(-1); // up, off the plot it appears on
      // The expected balance is taken before the key, because putting the plot down charges
      // requiredCoins.
      final int coins = GameState.getCoins() - GameState.requiredCoins;
      GameHarness.key(-5); // put it down, paid as with the OK button (the next plot is offered)
      GameHarness.frames(5);
      assertEquals(coins, GameState.getCoins());
      // This turns down the next plot that is offered, so placing stops here.
      GameHarness.key(-7); // no more plots
      GameHarness.frames(5);
      tapUnit(plot); // the seed picker opens, the first seed in its second button (1/77)
      assertTrue("seed buttons drawn", GameHarness.shows(1, 77));
      GameHarness.tapElement(1, 77); // take it
      tapUnit(plot); // sow
      GameHarness.key(-5); // done sowing
      return plot;
   }

   /** sowCrop, then waits for the crop and harvests it. */
   static Unit growCrop() throws Exception
   {
      Unit plot = sowCrop();
      harvest(plot);
      return plot;
   }

   /** Waits until the crop is ripe, then harvests it. */
   static void harvest(final Unit plot) throws Exception
   {
      GameHarness.waitUntil(new GameHarness.Condition()
      {
         public boolean holds()
         {
            // Action 5 is the ripe state; 40 s leaves room for the whole growing time.
            return plot.action == 5;
         }
      }, 40000);
      tapUnit(plot); // harvest mode
      tapUnit(plot); // harvest
      GameHarness.key(-5); // done harvesting
   }

   @Test
   public void sownPlotGrowsAndHarvestFillsStorage() throws Exception
   {
      GameHarness.toFarm();
      GameHarness.frames(10);
      assertTrue("HUD catalogue button drawn", GameHarness.shows(1, 67));
      final int coins = GameState.getCoins();
      IntTable crops = IntTable.load(2);
      Unit plot = sowCrop();
      assertEquals("seed 1 sown", 3, plot.action);
      // The comparison is <= because the plot's price was also paid, on top of the seed's column 6
      // price.
      assertTrue("seed 1 paid", GameState.getCoins() <= coins - crops.values[1][6]);
      assertEquals("grows for table 2's col 11 seconds", crops.values[1][11], plot.buildDuration);
      assertEquals("harvest XP of col 12", crops.values[1][12], plot.xpReward);
      GameHarness.frames(60);
      assertTrue("still growing", plot.action != 5);
      // a tap on the growing plot opens its menu, finishing with gems in the centre (1/90); back closes it
      tapUnit(plot);
      assertEquals(37, GameState.tileData[1][90][6]);
      GameHarness.key(-7);
      assertNull(GameState.pendingUnit);
      harvest(plot);
      assertEquals("empty again", 1, plot.action);
      GameHarness.waitUntil(new GameHarness.Condition()
      {
         public boolean holds()
         {
            // Column 17 of table 2 row 1 is the item the harvest puts into storage.
            return GameState.getItemCount(IntTable.load(2).values[1][17]) == 1;
         }
      }, 8000);
      // a seed taken, a tap on bare ground ends sowing wholly: the plot's next tap opens the seed picker
      tapUnit(plot);
      GameHarness.tapElement(1, 77);
      // This is null when no point on the screen is clear, and then the next line throws.
      int[] ground = bareGround();
      GameHarness.tap(ground[0], ground[1]);
      tapUnit(plot);
      assertTrue(GameHarness.shows(1, 77));
      assertEquals(1, plot.action);
   }

   /** A point of the screen, from its foot up, with no farm object within 80 pixels. */
   static int[] bareGround()
   {
      // The scan covers 13 rows (300 down to 60 in steps of 20) times 19 columns (100 to 460), 247
      // points in all, and takes the first one that is clear.
      for(int y = 300; y >= 60; y -= 20) // above the seed carousel (1/75-83)
      {
         for(int x = 100; x <= 460; x += 20) // right of the task column
         {
            boolean clear = true;
            // The walk over the units stops at the first one that is too close.
            for(Unit u = Unit.units[0]; u != null && clear; u = u.next)
            {
               int dx = u.posX - GameState.camera.posX - x;
               int dy = u.posY - GameState.camera.posY - y;
               // Comparing squared distances with 80 * 80 = 6400 avoids a square root; a unit
               // exactly 80 pixels away still counts as too close.
               clear = dx * dx + dy * dy > 80 * 80;
            }
            if(clear)
            {
               return new int[] {x, y};
            }
         }
      }
      return null;
   }
}
