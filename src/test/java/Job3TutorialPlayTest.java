import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * Job 3: a new game's tutorial, not skipped, played by taps and keys from its first step to its
 * end: the harvest and sowing of the starting plots, the first task, the animal bought, placed, grown
 * and tended, the orders screen, two plots put down, eight sown, the new game's decoration taken
 * out of the storage and put down, an order delivered on the task board, to its end.
 */
public class Job3TutorialPlayTest
{
   /** Closes the message or notice (19) on show with the fire key; waits for the given step. */
   static void closeMessage(final int next) throws Exception
   {
      // Up to 10 s for the notice (19), and 10 frames before fire so the notice can take the key.
      GameHarness.waitForState(19, 10000);
      GameHarness.frames(10);
      GameHarness.key(-5);
      // With -1, this returns once the tutorial is over, which is how it is used outside the
      // tutorial.
      waitStep(next, 5000);
   }

   /** Waits for the given step, then lets its setup and the screen settle. */
   static void waitStep(final int step, long ms) throws Exception
   {
      GameHarness.waitUntil(new GameHarness.Condition()
      {
         public boolean holds()
         {
            // The condition is polled until it holds or the given milliseconds pass.
            return GameState.tutorialStep == step;
         }
      }, ms);
      GameHarness.frames(10);
   }

   static void tapUnit(Unit unit) throws Exception
   {
      // Screen position is world position minus camera, so the camera must be still when this is
      // called.
      GameHarness.tap(unit.posX - GameState.camera.posX, unit.posY - GameState.camera.posY);
   }

   /** Taps the farm's building or animal of the given type and subtype. */
   static void tapUnit(int type, int subtype) throws Exception
   {
      Unit[] found = new Unit[1];
      Unit.collectSubtype(0, type, subtype, found, 1);
      tapUnit(found[0]);
   }

   /** The farm's plots, in the order the tutorial's steps count them. */
   static Unit[] plots()
   {
      Unit[] plots = new Unit[8];
      // At most 8 plots; slots for plots not yet placed stay null, and tapPlots skips them.
      NodeQueries.findByType(0, 49, plots, 8);
      return plots;
   }

   /** Taps every plot, the last first: a sown plot's crop reaches over the plot behind it. */
   static void tapPlots() throws Exception
   {
      Unit[] plots = plots();
      for(int i = plots.length - 1; i >= 0; i--)
      {
         if(plots[i] != null)
         {
            tapUnit(plots[i]);
         }
      }
   }

   @Test
   public void tutorialPlaysFromItsFirstStep() throws Exception
   {
      PrintStream err = System.err;
      ByteArrayOutputStream printed = new ByteArrayOutputStream();
      // Autoflush keeps anything written to stderr in the buffer checked after the play.
      System.setErr(new PrintStream(printed, true));
      try
      {
         play();
      }
      finally
      {
         System.setErr(err);
      }
      assertFalse(printed.toString(), printed.toString().contains("Exception"));
   }

   /** A new game's tutorial played from its first step to the step of the orders building (23). */
   static void toOrders() throws Exception
   {
      toHarvest();
      fromHarvest();
   }

   /** A new game's tutorial played from its first step to the harvest of its ripe plots (5). */
   static void toHarvest() throws Exception
   {
      GameHarness.toShop();
      GameHarness.frames(5);
      GameHarness.tap(420, 265); // the intro scene (35) plays to its end
      GameHarness.waitForState(18, 60000);
      closeMessage(3); // step 2 shows the farmer
      assertTrue(GameState.playerUnit.hasFlags(8));
      closeMessage(5);
   }

   /** The tutorial from its harvest (5) to the step of the orders building (23). */
   static void fromHarvest() throws Exception
   {
      // 5: the six ripe plots harvested (harvest mode, then each plot); they give level 2
      tapUnit(plots()[0]);
      tapPlots();
      // The harvest raises the level; the level-up screen (13) is closed through element 12/6.
      GameHarness.waitForState(13, 10000);
      GameHarness.frames(10);
      GameHarness.tapElement(12, 6);
      waitStep(6, 10000);
      closeMessage(7);
      // 7: harvest mode ends (fire); the pointed plot opens the seed carousel, a seed, the plot
      GameHarness.key(-5);
      tapUnit(plots()[1]);
      GameHarness.tapElement(1, 77);
      tapUnit(plots()[1]);
      waitStep(8, 5000);
      tapPlots(); // 8: six plots sown
      waitStep(9, 10000);
      closeMessage(10);
      GameHarness.tapElement(1, 52); // 10: the tasks button
      waitStep(11, 5000);
      GameHarness.frames(15); // the task column slides in
      GameHarness.tapElement(1, 43); // 11: the first task's intro, then its detail
      GameHarness.waitForState(19, 5000);
      GameHarness.frames(10);
      GameHarness.key(-5);
      GameHarness.waitForState(26, 5000);
      // 12: the detail's go button leads to the catalogue's plots; one bought, the farm: step 13
      GameHarness.frames(5);
      GameHarness.tapElement(5, 5);
      GameHarness.waitForState(7, 5000);
      // Step 12 is awaited in the catalogue before the plot is bought.
      waitStep(12, 5000);
      GameHarness.frames(5);
      GameHarness.tapElement(2, 33, 24, 16);
      waitStep(13, 5000);
      GameHarness.key(-7); // the plot put back
      // 13, 14: the catalogue, its animals' tab, category 1, its first animal (54/16)
      GameHarness.tapElement(1, 67, 24, 16);
      GameHarness.waitForState(7, 5000);
      GameHarness.tapElement(2, 14, 24, 16);
      waitStep(14, 5000);
      GameHarness.tapElement(2, 47, 24, 16);
      GameHarness.frames(10);
      GameHarness.tapElement(2, 33, 24, 16);
      waitStep(15, 5000);
      GameHarness.frames(30); // 15: the animal is shown on its tile; OK puts it down
      GameHarness.tapElement(1, 70);
      waitStep(16, 5000);
      closeMessage(17);
      tapUnit(54, 16); // 17: the animal
      waitStep(18, 5000);
      GameHarness.frames(30);
      GameHarness.tapElement(1, 3, 24, 16); // 18: its panel's button grows it (54/17)
      waitStep(19, 10000);
      closeMessage(21); // the notices of 19, 20 and 22 (21 shows the task banner)
      closeMessage(23);
      closeMessage(23);
   }

   /** Steps 23 to 30: the orders screen, an order delivered, finished and collected, the screen closed. */
   static void orders() throws Exception
   {
      GameHarness.frames(30);
      tapUnit(50, 14); // 23: the orders building (27)
      waitStep(24, 5000);
      GameHarness.key(-5); // 24: an order's row
      waitStep(25, 5000);
      GameHarness.key(-5); // 25: its goods (9)
      GameHarness.waitForState(9, 5000);
      GameHarness.frames(10);
      GameHarness.key(-5); // the missing goods, bought with gems
      GameHarness.key(-5); // 26: delivered
      waitStep(27, 5000);
      GameHarness.tapElement(6, 39, 24, 16); // 27: back to the orders
      waitStep(28, 5000);
      GameHarness.waitForState(27, 5000);
      GameHarness.frames(10);
      // 28: the order skipped with gems, finished (fire again if the screen took no key yet: seen
      // twice under load, not reproduced)
      for (int i = 0; i < 5 && GameState.tutorialStep == 28; i++)
      {
         GameHarness.key(-5);
         GameHarness.frames(10);
      }
      waitStep(29, 5000);
      GameHarness.tapElement(22, 19, 24, 16); // 29: and collected
      waitStep(30, 5000);
      GameHarness.tapElement(22, 96, 24, 16); // 30: the orders screen closed
   }

   private static void play() throws Exception
   {
      toOrders();
      orders();
      toPlots();
      toDelivery();
      toEnd();
   }

   /** Steps 31 to 42: the animal grown, fed and collected, the plots harvested, two plots put down. */
   static void toPlots() throws Exception
   {
      closeMessage(32);
      GameHarness.frames(30);
      tapUnit(54, 17); // 32: the grown animal
      closeMessage(34);
      tapUnit(54, 17); // 34: fed
      waitStep(35, 5000);
      // Up to 90 s is allowed for the product's minute of growth.
      waitStep(36, 90000); // 35: its product grows (table 0 col 25, a minute)
      tapUnit(54, 17); // 36: and is collected
      closeMessage(38);
      // 38: sowing mode ends (fire); the plots, ripe again, harvested once the camera is on them
      GameHarness.key(-5);
      GameHarness.waitUntil(new GameHarness.Condition()
      {
         public boolean holds()
         {
            // tapUnit subtracts the camera's position, so tapping while the camera still moves
            // would miss the plot.
            return GameState.camera.action == 0;
         }
      }, 5000);
      tapUnit(plots()[0]);
      tapPlots();
      // The second harvest raises the level again; closed through element 12/6, as at step 5.
      GameHarness.waitForState(13, 10000); // level 3
      GameHarness.frames(10);
      GameHarness.tapElement(12, 6);
      waitStep(39, 10000);
      closeMessage(40);
      GameHarness.key(-5); // harvest mode ends
      GameHarness.tapElement(1, 67, 24, 16); // 40: the catalogue
      waitStep(41, 5000);
      GameHarness.tapElement(2, 33, 24, 16); // 41: a plot bought
      waitStep(42, 5000);
      // 42: put down where the tutorial shows it; the first task is done (its detail); the next
      // plot is offered beside it and put down too
      GameHarness.frames(20);
      // Fire puts the first plot down; the first task's detail (26) follows.
      GameHarness.key(-5);
      GameHarness.waitForState(26, 5000);
      GameHarness.frames(25);
      GameHarness.key(-5);
      GameHarness.waitForState(18, 5000);
      GameHarness.frames(10);
      GameHarness.key(-5);
   }

   /** Steps 43 to 56: eight plots sown, the decoration put down, the task board's order delivered. */
   static void toDelivery() throws Exception
   {
      closeMessage(44);
      tapUnit(plots()[4]); // 44: a plot opens the seed carousel
      waitStep(45, 5000);
      GameHarness.tapElement(1, 77); // 45: the eight plots sown
      tapPlots();
      closeMessage(48); // the message of 46 (47 passes)
      closeMessage(49);
      GameHarness.frames(30);
      tapUnit(50, 10); // 49: the storage (28)
      waitStep(50, 5000);
      GameHarness.key(-2); // 50: its third tab's list, the new game's decoration
      waitStep(51, 5000);
      GameHarness.key(-5); // 51: taken out
      waitStep(52, 5000);
      GameHarness.frames(30);
      GameHarness.tapElement(1, 70); // 52: put down on the pointed tile
      closeMessage(54);
      tapUnit(50, 9); // 54: the task board
      waitStep(56, 5000);
      GameHarness.tapElement(3, 2); // 56: its orders tab, the ready order delivered
      GameHarness.frames(10);
      GameHarness.tapElement(3, 121);
   }

   /** Steps 57 to 59: the tutorial's end, the farm as after a skip. */
   static void toEnd() throws Exception
   {
      // 57: the reward flies from the board; 58 (level 2) passes; 59 ends the tutorial
      GameHarness.waitUntil(new GameHarness.Condition()
      {
         public boolean holds()
         {
            // Step -1 with the farm (17) on top marks the tutorial's end.
            return GameState.tutorialStep == -1 && GameController.currentState() == 17;
         }
      }, 20000);
      assertEquals(160, GameState.eventId);
      GameHarness.frames(30);
      GameHarness.tapElement(1, 52); // the farm as after a skip: the tasks button opens the task column
      GameHarness.frames(5);
      assertEquals(1, GameState.tileData[1][42][10]);
   }
}
