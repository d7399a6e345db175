import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.Callable;
import org.junit.Test;

/**
 * Job 3 (job 24): the tutorial closed inside the orders screen (step 25) goes on after the restart,
 * without a printed exception: the farm is back at the step that opens the screen (23), the screen
 * is played through and the tutorial goes on to step 32.
 */
public class Job3TutorialRestartTest
{
   /** In the game whose classes load this, once on the tutorial's farm (18): the orders screen, then step 31's message. */
   public static class Orders implements Callable
   {
      /**
       * This runs inside the relaunched game, so GameHarness and the other game classes here are
       * the new game's, not the ones the test started with.
       */
      public Object call() throws Exception
      {
         GameHarness.waitForState(18, 30000);
         Job3TutorialPlayTest.orders();
         Job3TutorialPlayTest.closeMessage(32);
         return null;
      }
   }

   @Test
   public void closedInOrdersScreenGoesOn() throws Exception
   {
      // The real stream is kept so the finally can restore it; without that, later tests would
      // keep printing into this buffer.
      PrintStream err = System.err;
      ByteArrayOutputStream printed = new ByteArrayOutputStream();
      System.setErr(new PrintStream(printed, true));
      try
      {
         Job3TutorialPlayTest.toOrders();
         GameHarness.frames(30);
         Job3TutorialPlayTest.tapUnit(50, 14); // 23: the orders screen (27)
         Job3TutorialPlayTest.waitStep(24, 5000);
         GameHarness.key(-5); // 24: an order's row
         Job3TutorialPlayTest.waitStep(25, 5000);
         ((Callable)GameHarness.relaunch().loadClass("Job3TutorialRestartTest$Orders").newInstance()).call();
      }
      finally
      {
         System.setErr(err);
      }
      // The captured text is also the failure message, so a failing run shows the printed
      // exception.
      assertFalse(printed.toString(), printed.toString().contains("Exception"));
   }
}
