import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 20: a task's intro dialog (19) stays up until closed, then its detail (26) opens; when the task's
 * objective is met on the farm, the quest-done banner opens its detail, whose button collects the reward.
 */
public class Job20BannerDialogTest
{
   @Test
   public void taskIntroDialogThenDoneBannerCollectsReward() throws Exception
   {
      GameHarness.toFarm();
      GameHarness.frames(10);
      GameHarness.tapElement(1, 52); // HUD tasks button: the task column slides in
      GameHarness.frames(15);
      GameHarness.tapElement(1, 45); // third task (row 2, not a key task): its intro dialog
      GameHarness.waitForState(19, 3000);
      GameHarness.frames(15);
      assertEquals(19, GameController.currentState()); // it stays up
      GameHarness.key(-5); // OK: the task's detail follows
      GameHarness.waitForState(26, 3000);
      assertEquals(2, GameState.taskStates[2]);
      GameHarness.frames(10);
      GameHarness.tapElement(5, 60); // back to the farm
      GameHarness.waitForState(17, 3000);
      final int coins = GameState.getCoins();
      final int xp = GameState.getExp();
      // task row 2's objective (table 6: kind 14, two of card 3001) as the farm reports it
      GameState.trackEvent(3001, 2, 14);
      GameHarness.waitForState(26, 3000);
      assertEquals(3, GameState.taskStates[2]);
      assertEquals(3, GameState.completedTasks[2]);
      GameHarness.frames(25); // its opening waits 700 ms
      GameHarness.key(-5); // collect
      GameHarness.waitUntil(new GameHarness.Condition()
      {
         public boolean holds()
         {
            return GameState.getCoins() > coins && GameState.getExp() > xp;
         }
      }, 8000);
   }
}
