import static org.junit.Assert.*;

import org.junit.Test;

/** Job 5: buy a calf, let it grow, feed it from a harvest, wait its care time, collect its produce. */
public class Job5AnimalsTest
{
   static void waitFor(final Unit animal, final int flag) throws Exception
   {
      GameHarness.waitUntil(new GameHarness.Condition()
      {
         public boolean holds()
         {
            // The flag can already be set while the animal eats, so the wait also needs action 3
            // to be over.
            return animal.hasFlags(flag) && animal.action != 3; // not busy eating
         }
      }, 5000);
   }

   @Test
   public void fedAnimalGivesProduce() throws Exception
   {
      GameHarness.toFarm();
      GameHarness.frames(10);
      Job4CropsTest.growCrop(); // seed 1 gives the feed, item 9
      GameHarness.tapElement(1, 67, 24, 16); // HUD catalogue button
      GameHarness.waitForState(7, 3000);
      GameHarness.tapElement(2, 14, 24, 16); // animals tab: the categories
      GameHarness.frames(5);
      GameHarness.tapElement(2, 33, 24, 16); // category 0
      GameHarness.frames(5);
      GameHarness.tapElement(2, 33, 24, 16); // its row 0: a calf (table 0 row 0)
      GameHarness.waitForState(17, 3000);
      GameHarness.frames(10);
      final Unit animal = GameState.selectedUnit;
      final int coins = GameState.getCoins() - GameState.requiredCoins;
      GameHarness.key(-5); // put it down: paid now
      GameHarness.frames(10);
      assertEquals(coins, GameState.getCoins());
      // Moving the start back by the whole countdown makes the growing time elapse at once.
      animal.countdownStart -= animal.countdownSec; // its growing time passes
      waitFor(animal, 4); // grown (row 1), hungry
      final int feed = animal.requiredItem;
      assertEquals(1, GameState.getItemCount(feed));
      Job4CropsTest.tapUnit(animal); // feed it
      GameHarness.frames(10);
      assertEquals(0, GameState.getItemCount(feed));
      // timerLimit is in seconds and timerStart in milliseconds; 1000L makes the product a long,
      // so it cannot overflow an int.
      animal.timerStart -= animal.timerLimit * 1000L; // its care time passes
      waitFor(animal, 16); // produce ready
      // Column 19 of table 0, in the animal's subtype row, is the produce item.
      final int produce = IntTable.load(0).values[animal.subtype][19];
      Job4CropsTest.tapUnit(animal); // collect
      GameHarness.waitUntil(new GameHarness.Condition()
      {
         public boolean holds()
         {
            // Hungry again (flag 4) shows the collection reset the animal's cycle.
            return GameState.getItemCount(produce) == 1 && animal.hasFlags(4);
         }
      }, 8000);
   }
}
