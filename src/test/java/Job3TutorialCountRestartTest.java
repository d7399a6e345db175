import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.Callable;
import org.junit.Test;

/**
 * Job 3 (job 24): the tutorial closed part-way through its harvest of the six ripe plots (step 5,
 * two harvested), at once after its second plot is put down (43, the plot not yet plowed, the
 * task's reward flying) and at once after the task board's delivery (57, its reward flying) goes
 * on after each restart and plays to its end; the rewards flying at a close are paid.
 */
public class Job3TutorialCountRestartTest
{
   static Object relaunchInto(String callable) throws Exception
   {
      return ((Callable)GameHarness.relaunch().loadClass("Job3TutorialCountRestartTest$" + callable).newInstance()).call();
   }

   /** The coins of the rewards flying to the HUD. */
   static int flyingCoins()
   {
      Unit[] drops = new Unit[64];
      int coins = 0;
      // Only the count returned is read, from the last found to the first; drops with effect type
      // 9 carry coins in itemCode.
      for(int i = NodeQueries.findByType(2, 47, drops, 64) - 1; i >= 0; i--)
      {
         coins += drops[i].effectType == 9 ? drops[i].itemCode : 0;
      }
      return coins;
   }

   /** In the game whose classes load this: the four plots left harvested end step 5; closed at step 43. */
   public static class Harvest implements Callable
   {
      public Object call() throws Exception
      {
         GameHarness.waitForState(18, 30000);
         assertEquals(5, GameState.tutorialStep);
         Job3TutorialPlayTest.fromHarvest();
         Job3TutorialPlayTest.orders();
         Job3TutorialPlayTest.toPlots();
         Job3TutorialPlayTest.waitStep(43, 5000);
         Unit[] plots = Job3TutorialPlayTest.plots();
         int plowing = 0;
         for(int i = 0; i < plots.length; i++)
         {
            plowing += plots[i].action == 8 ? 1 : 0; // put down, the farmer on his way to plow it
         }
         // Exactly one plot has action 8: the second plot put down, not yet plowed.
         assertEquals(1, plowing);
         return relaunchInto("Sowing");
      }
   }

   /** In the game whose classes load this: the eight plots sown (45) and the order delivered; closed at step 57. */
   public static class Sowing implements Callable
   {
      public Object call() throws Exception
      {
         GameHarness.waitForState(19, 30000);
         Job3TutorialPlayTest.toDelivery();
         Job3TutorialPlayTest.waitStep(57, 5000);
         assertTrue(flyingCoins() > 0);
         // A system property is used because it is JVM-wide and so outlives the relaunch, while
         // each loader has its own GameState.
         System.setProperty("coins", String.valueOf(GameState.getCoins() + flyingCoins()));
         return relaunchInto("End");
      }
   }

   /** In the game whose classes load this: the tutorial's end, the delivery's coins paid once. */
   public static class End implements Callable
   {
      public Object call() throws Exception
      {
         Job3TutorialPlayTest.toEnd();
         // Coins equal to the balance plus the coins in flight at the close: paid once, neither
         // lost nor doubled.
         assertEquals(Integer.getInteger("coins").intValue(), GameState.getCoins());
         return null;
      }
   }

   @Test
   public void closedInCountingStepsGoesOn() throws Exception
   {
      PrintStream err = System.err;
      ByteArrayOutputStream printed = new ByteArrayOutputStream();
      // stderr is captured across all three relaunches; any "Exception" printed fails the test.
      System.setErr(new PrintStream(printed, true));
      try
      {
         Job3TutorialPlayTest.toHarvest();
         Unit[] plots = Job3TutorialPlayTest.plots();
         Job3TutorialPlayTest.tapUnit(plots[0]); // harvest mode, and the plot harvested
         Job3TutorialPlayTest.tapUnit(plots[5]);
         GameHarness.frames(60); // their crops fly to the storage
         // Two plots counted toward step 5 before the close.
         assertEquals(2, GameState.guideProgress);
         relaunchInto("Harvest");
      }
      finally
      {
         System.setErr(err);
      }
      assertFalse(printed.toString(), printed.toString().contains("Exception"));
   }
}
