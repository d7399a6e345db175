import static org.junit.Assert.*;

import org.junit.Test;

/** Job 28: the message of building 50/17 opens the chest game (state 25) when it closes. */
public class Job28ChestGameTest
{
   @Test
   public void chestBuildingMessageOpensChestGame() throws Exception
   {
      GameHarness.toFarm();
      GameHarness.frames(10);
      GameHarness.waitForState(17, 3000);
      Unit[] chest = new Unit[1];
      Unit.collectSubtype(0, 50, 17, chest, 1);
      assertTrue(chest[0].hasFlags(512));
      GameHarness.tap(chest[0].posX - GameState.camera.posX, chest[0].posY - GameState.camera.posY);
      GameHarness.waitForState(25, 5000);
      assertEquals(24, GameState.currentLayer);
      assertEquals(0, GameState.missionPhase);
   }
}
