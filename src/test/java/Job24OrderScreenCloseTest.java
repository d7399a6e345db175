import java.util.concurrent.Callable;
import org.junit.Test;

/** Job 24 (job 8): an order started is kept when the game is closed with the orders screen open. */
public class Job24OrderScreenCloseTest
{
   @Test
   public void orderKeptWhenClosedInOrdersScreen() throws Exception
   {
      GameHarness.toFarm();
      GameHarness.frames(20);
      // No close here: the relaunch comes with the orders screen (27) left on top by startOrder.
      Job24OrderRestartTest.startOrder();
      ((Callable)GameHarness.relaunch().loadClass("Job24OrderRestartTest$Collect").newInstance()).call();
   }
}
