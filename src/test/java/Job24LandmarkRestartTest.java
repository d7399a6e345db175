import static org.junit.Assert.*;

import java.util.concurrent.Callable;
import org.junit.Test;

/**
 * Job 24 (job 10): the landmark's stages are kept when the game is closed on the farm: a stage
 * collected stays collected, and the next one, started, runs on after the restart, is not charged
 * again and is collected once for its reward.
 */
public class Job24LandmarkRestartTest
{
   /** From the farm: the landmark's page of its next stage (state 30) open. */
   static void openStage() throws Exception
   {
      // The landmark (50/18) opens its page (29); fire goes on to the next stage's page (30).
      Job3TutorialPlayTest.tapUnit(50, 18);
      GameHarness.waitForState(29, 3000);
      GameHarness.frames(15);
      GameHarness.key(-5);
      GameHarness.waitForState(30, 3000);
      GameHarness.frames(5);
   }

   /** In the game whose classes load this: stage 2 still runs; skipped with gems and collected once. */
   public static class Collect implements Callable
   {
      public Object call() throws Exception
      {
         GameHarness.waitForState(17, 30000);
         GameHarness.frames(10);
         // The stage collected before the restart is still counted.
         assertEquals(1, GameState.unlockedStages);
         final int coins = GameState.getCoins();
         openStage();
         // Stage 2 is still running, so nothing was charged again on reopening.
         assertEquals(2, GameState.stageState);
         // The skip stays active only while time is left.
         assertTrue(GameRules.isTileActive(14, 19)); // its skip: time left
         GameHarness.key(-5); // skip with gems
         GameHarness.frames(5);
         GameHarness.key(-5); // collect: back to the farm, one stage more
         GameHarness.waitForState(17, 3000);
         assertEquals(2, GameState.unlockedStages);
         // The reward of stage 2, from table 3 column 12 of its stage row.
         final int reward = IntTable.load(3).values[Renderer.getStageRow(2)][12];
         // Waits until the coins at least reach the reward; the exact check after 40 frames
         // catches a reward paid twice.
         GameHarness.waitUntil(new GameHarness.Condition()
         {
            public boolean holds()
            {
               return GameState.getCoins() >= coins + reward;
            }
         }, 5000);
         GameHarness.frames(40);
         assertEquals(coins + reward, GameState.getCoins());
         return null;
      }
   }

   @Test
   public void stagesKeptWhenClosedOnFarm() throws Exception
   {
      GameHarness.toFarm();
      GameHarness.frames(10);
      Job24QueueRestartTest.upgradeLandmark(); // stage 1 collected
      int coins = GameState.getCoins();
      openStage();
      GameHarness.key(-5); // stage 2 started: its coins paid
      assertEquals(2, GameState.stageState);
      // Starting stage 2 takes its cost (table 3, column 6) once.
      assertEquals(coins - IntTable.load(3).values[Renderer.getStageRow(2)][6], GameState.getCoins());
      // Backed out to the farm, since the close is to happen on the farm.
      GameHarness.key(-7);
      GameHarness.waitForState(29, 3000);
      GameHarness.key(-7);
      GameHarness.waitForState(17, 3000);
      ((Callable)GameHarness.relaunch().loadClass("Job24LandmarkRestartTest$Collect").newInstance()).call();
   }
}
