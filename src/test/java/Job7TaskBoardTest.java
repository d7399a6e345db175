import static org.junit.Assert.*;

import org.junit.Test;

/** Job 7: a new farm offers its first tasks (task table 6) in the task slots of the HUD. */
public class Job7TaskBoardTest
{
   @Test
   public void newFarmOffersTasks() throws Exception
   {
      GameHarness.toFarm();
      GameHarness.frames(10);
      // the farm's activate looked for tasks: the first slot holds task row 0, new (state 1)
      assertEquals(1, GameState.taskIds[0]);
      assertEquals(1, GameState.taskStates[0]);
      assertEquals(4, GameState.taskSlots);
   }
}
