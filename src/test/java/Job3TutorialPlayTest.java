import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 3: a new game's tutorial, not skipped, played by keys from its first step: the intro scene, the
 * message that shows the farmer, the first notice, up to the harvest step (5).
 */
public class Job3TutorialPlayTest
{
   /** Closes the message or notice (19) that the step shows with the fire key; waits for the next step. */
   static void closeMessage(final int next) throws Exception
   {
      GameHarness.waitForState(19, 10000);
      GameHarness.frames(10);
      GameHarness.key(-5);
      GameHarness.waitUntil(new GameHarness.Condition()
      {
         public boolean holds()
         {
            return GameState.tutorialStep == next;
         }
      }, 5000);
   }

   @Test
   public void tutorialPlaysFromItsFirstStep() throws Exception
   {
      GameHarness.toShop();
      GameHarness.frames(5);
      GameHarness.tap(420, 265); // the intro scene (35) plays to its end
      GameHarness.waitForState(18, 60000);
      closeMessage(3); // step 2 shows the farmer
      assertTrue(GameState.playerUnit.hasFlags(8));
      closeMessage(5);
      GameHarness.frames(10);
      assertEquals(18, GameController.currentState());
   }
}
