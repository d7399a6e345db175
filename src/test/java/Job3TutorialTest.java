import static org.junit.Assert.*;

import org.junit.Test;

/** Job 3: a new game starts the tutorial with its intro scene (35); the intro's skip button ends it. */
public class Job3TutorialTest
{
   @Test
   public void introSkipEndsTutorialOnPlainFarm() throws Exception
   {
      GameHarness.start();
      // the intro scene runs its script under the first-launch shop, with the skip button shown
      GameHarness.waitForState(34, 20000);
      // Just below the current state on the stack sits the intro scene (35), which keeps running
      // under the shop.
      assertEquals(35, GameState.stateStack[GameState.stateTop - 1]);
      assertEquals(15, GameState.gameMode);
      assertEquals(1, GameState.tutorialStep);
      GameHarness.toFarm();
      // the tutorial is over, the guide idles and nothing of the tutorial is left on the farm
      assertEquals(-1, GameState.tutorialStep);
      assertEquals(160, GameState.eventId);
      assertFalse(GameRules.isTileActive(1, 74));
      GameHarness.frames(20);
      // After 20 frames the state stack is empty and the farm (17) is the only state running.
      assertEquals(0, GameState.stateTop);
      assertEquals(17, GameController.currentState());
   }
}
