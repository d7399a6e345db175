import static org.junit.Assert.*;

import org.junit.Test;

/** Job 16: building 50/13 opens the achievements (state 39, screen 19) once key task 2 is done. */
public class Job16AchievementsTest
{
   @Test
   public void achievementBuildingOpensAchievementList() throws Exception
   {
      GameHarness.toFarm();
      GameHarness.frames(10);
      final Unit[] hall = new Unit[1];
      Unit.collectSubtype(0, 50, 13, hall, 1);
      GameHarness.tap(hall[0].posX - GameState.camera.posX, hall[0].posY - GameState.camera.posY);
      GameHarness.frames(10);
      assertEquals("closed before key task 2", 17, GameController.currentState());
      // key task 2 (task row 1) done, recorded as GameScreens.completeTask does
      GameState.completedTasks[1] = GameState.keyTaskIds[1];
      GameHarness.tap(hall[0].posX - GameState.camera.posX, hall[0].posY - GameState.camera.posY);
      GameHarness.waitForState(39, 3000);
      GameHarness.frames(10);
      assertEquals(19, GameState.currentLayer);
      // three rows of the list on show, each with its state mark (achievementStates 0: in progress)
      for (int i = 0; i < 3; i++)
      {
         assertEquals(1, GameState.tileData[19][14 + 14 * i][10]);
      }
      GameHarness.key(-7); // back to the farm
      GameHarness.waitForState(17, 3000);
   }
}
