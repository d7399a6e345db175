import static org.junit.Assert.*;

import org.junit.Test;

/** Job 4: buy a plot in the catalogue, put it down, sow a seed, let it grow, harvest it into storage. */
public class Job4CropsTest
{
   static void tapUnit(Unit unit) throws Exception
   {
      GameHarness.tap(unit.posX - GameState.camera.posX, unit.posY - GameState.camera.posY);
   }

   /** From the farm: buys a plot (catalogue row 0), puts it down, sows the first seed and harvests it. */
   static Unit growCrop() throws Exception
   {
      GameHarness.tapElement(1, 67, 24, 16); // HUD catalogue button: opens on plots and trees (list 2)
      GameHarness.waitForState(7, 3000);
      GameHarness.frames(5);
      GameHarness.tapElement(2, 33, 24, 16); // row 0: a plot
      GameHarness.waitForState(17, 3000);
      GameHarness.frames(10);
      final Unit plot = GameState.selectedUnit;
      final int coins = GameState.getCoins() - GameState.requiredCoins;
      GameHarness.key(-5); // put it down, paid as with the OK button (the next plot is offered)
      GameHarness.frames(5);
      assertEquals(coins, GameState.getCoins());
      GameHarness.key(-7); // no more plots
      GameHarness.frames(5);
      tapUnit(plot); // the seed picker opens on the first seed
      GameHarness.key(-5); // take it
      tapUnit(plot); // sow
      GameHarness.key(-5); // done sowing
      GameHarness.waitUntil(new GameHarness.Condition()
      {
         public boolean holds()
         {
            return plot.action == 5;
         }
      }, 10000);
      tapUnit(plot); // harvest mode
      tapUnit(plot); // harvest
      GameHarness.key(-5); // done harvesting
      return plot;
   }

   @Test
   public void sownPlotGrowsAndHarvestFillsStorage() throws Exception
   {
      GameHarness.toFarm();
      GameHarness.frames(10);
      final int coins = GameState.getCoins();
      Unit plot = growCrop();
      assertTrue("seed 1 paid", GameState.getCoins() <= coins - IntTable.load(2).values[1][6]);
      assertEquals("empty again", 1, plot.action);
      GameHarness.waitUntil(new GameHarness.Condition()
      {
         public boolean holds()
         {
            return GameState.getItemCount(IntTable.load(2).values[1][17]) == 1;
         }
      }, 8000);
   }
}
