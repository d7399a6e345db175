import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Jobs 14 and 9 by keys: on a helper's screen (37) down highlights the ask button and fire opens the
 * ask list (15); in the production queue's recipe list right changes the tab and the queue stays open.
 */
public class Job14HelperScreenKeysTest
{
   @Test
   public void helperScreenAndRecipeTabsByKeys() throws Exception
   {
      GameHarness.toFarm();
      GameHarness.openHelper(0);
      // Two downs reach the ask button, shown by element 17/12 being active.
      GameHarness.key(-2);
      GameHarness.key(-2);
      assertTrue(GameRules.isTileActive(17, 12));
      GameHarness.key(-5);
      GameHarness.waitForState(15, 3000);
      // Each back press leaves one screen: ask list to helper screen, then to helper list, then to
      // the farm.
      GameHarness.key(-7);
      GameHarness.waitForState(37, 3000);
      GameHarness.key(-7);
      GameHarness.waitForState(38, 3000);
      GameHarness.key(-7);
      GameHarness.waitForState(17, 3000);
      Job24QueueRestartTest.unlockQueue();
      GameHarness.tapElement(22, 12); // the recipe list
      GameHarness.frames(5);
      GameHarness.key(-4);
      GameHarness.frames(5);
      assertEquals(1, GameState.questTab);
      // State 11 shows that the tab change did not close the queue.
      assertEquals(11, GameController.currentState());
   }
}
