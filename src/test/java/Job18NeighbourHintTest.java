import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Jobs 18 and 7: after a restart that leaves task 3's hint over (160), a neighbour helped until its
 * care reaches 0 starts hint 169; the first trip home ends it (160), and the catalogue's gem button
 * then opens the premium shop.
 */
public class Job18NeighbourHintTest
{
   /**
    * Run after the restart: it is created by name from the relaunched loader through
    * Class.newInstance, so it must be public, static and have a public no-argument constructor.
    */
   public static class Check implements Callable
   {
      public Object call() throws Exception
      {
         // The relaunched game has to boot and load the farm, hence the long wait.
         GameHarness.waitForState(17, 30000);
         GameHarness.frames(10);
         assertEquals(160, GameState.eventId);
         GameHarness.openHelper(0);
         GameHarness.tapElement(17, 5); // visit
         GameHarness.waitForState(36, 20000);
         GameHarness.frames(10);
         Unit[] plots = Job3TutorialPlayTest.plots();
         Job3TutorialPlayTest.tapUnit(plots[0]); // harvest mode
         // Plots 5 down to 0, the last first, as in harvestPlots.
         for(int i = 5; i >= 0; i--)
         {
            Job3TutorialPlayTest.tapUnit(plots[i]);
         }
         GameHarness.key(-5); // harvest mode ends
         GameHarness.waitUntil(new GameHarness.Condition()
         {
            public boolean holds()
            {
               // The neighbour's care reaches 0 once the farmer has helped every plot.
               return GameState.animals[0][5] == 0; // the farmer helps plot by plot
            }
         }, 20000);
         assertEquals(169, GameState.eventId);
         // Closing the level-up screen with 12/6 returns to the visit (36), not to the own farm.
         GameHarness.waitForState(13, 5000); // the help's points: a level up
         GameHarness.frames(10);
         GameHarness.tapElement(12, 6);
         GameHarness.waitForState(36, 5000);
         short[] home = GameState.tileData[1][37];
         // The tap lands 10 pixels inside the home button's corner.
         GameHarness.tap(home[2] + 10, home[3] + 10);
         Job7TaskBoardTest.collectDoneTask(); // task 3 (harvest two) done by the help
         GameHarness.frames(10);
         assertEquals(160, GameState.eventId);
         Job7TaskHintTest.gemButtonOpensShop();
         return null;
      }
   }

   @Test
   public void helpedNeighbourEndsHintAfterRestart() throws Exception
   {
      GameHarness.toFarm();
      GameHarness.frames(10);
      Job7TaskBoardTest.openTaskId(3);
      GameHarness.key(-7); // the detail closed: hint 167
      Job3TutorialPlayTest.closeMessage(-1); // its notice, then the pointer (168)
      GameHarness.openHelperList(); // ends it
      GameHarness.key(-7);
      GameHarness.waitForState(17, 3000);
      GameHarness.frames(5);
      assertEquals(160, GameState.eventId);
      ((Callable)GameHarness.relaunch().loadClass("Job18NeighbourHintTest$Check").newInstance()).call();
   }
}
