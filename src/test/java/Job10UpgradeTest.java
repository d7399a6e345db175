import static org.junit.Assert.*;

import org.junit.Test;

/** Job 10: the timed upgrade of the landmark 50/18 (state 29) and its stage page (state 30). */
public class Job10UpgradeTest
{
   @Test
   public void upgradeLandmarkStartSkipCollect() throws Exception
   {
      GameHarness.toFarm();
      GameHarness.frames(10);
      // Read before the upgrade, so the payment and the skip show as drops.
      int coins = GameState.getCoins();
      int gems = GameState.getGems();
      Unit[] landmark = new Unit[1];
      Unit.collectSubtype(0, 50, 18, landmark, 1);
      // World position minus camera gives the screen point of the landmark.
      GameHarness.tap(landmark[0].posX - GameState.camera.posX, landmark[0].posY - GameState.camera.posY);
      GameHarness.waitForState(29, 3000);
      GameHarness.frames(15);
      GameHarness.key(-5); // stage 1 -> its page
      GameHarness.waitForState(30, 3000);
      GameHarness.frames(5);
      GameHarness.key(-5); // start: pays the stage's coins, its timer runs
      // Stage state 2 right after start: paid, with the timer running.
      assertEquals(2, GameState.stageState);
      assertTrue(GameState.getCoins() < coins);
      GameHarness.frames(5);
      GameHarness.key(-5); // skip the timer with gems
      GameHarness.frames(5);
      assertTrue(GameState.getGems() < gems);
      GameHarness.key(-5); // collect: back to the farm, one stage more
      GameHarness.waitForState(17, 3000);
      // Collecting the first stage raises unlockedStages to 1.
      assertEquals(1, GameState.unlockedStages);
      // the camera shows the landmark; then the tasks button answers again: its task column opens
      GameHarness.frames(40);
      GameHarness.tapElement(1, 52);
      GameHarness.frames(5);
      assertEquals(1, GameState.tileData[1][42][10]);
   }
}
