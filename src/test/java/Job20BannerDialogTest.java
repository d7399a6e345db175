import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 20: a task's intro dialog (19) stays up until closed, then its detail (26) opens; its go button
 * leads to the place of its objective, where the objective is met by play; the quest-done banner then
 * opens its detail, whose button collects the reward, and the tasks that waited for it are offered.
 */
public class Job20BannerDialogTest
{
   /**
    * From a new farm: task row 0 (put down a plot, card 3000) opened from the HUD, its intro dialog
    * closed, its go button to the catalogue's plots, a plot bought there and put down with the OK
    * button. Leaves the task's detail (26), opened by the quest-done banner, on top.
    */
   static void placePlotOfFirstTask() throws Exception
   {
      // The tasks button only slides the column in; the 15 frames let it finish before row 0 is
      // tapped.
      GameHarness.tapElement(1, 52); // HUD tasks button: the task column slides in
      GameHarness.frames(15);
      GameHarness.tapElement(1, 43); // first task (row 0): its intro dialog
      GameHarness.waitForState(19, 3000);
      GameHarness.frames(15);
      // Checked after 15 frames, so the intro does not close by itself with time.
      assertEquals(19, GameController.currentState()); // it stays up
      GameHarness.key(-5); // OK: the task's detail follows
      GameHarness.waitForState(26, 3000);
      assertEquals(2, GameState.taskStates[0]);
      GameHarness.frames(5);
      GameHarness.tapElement(5, 5); // go: the catalogue on plots and trees (list 2)
      GameHarness.waitForState(7, 3000);
      GameHarness.frames(5);
      assertEquals(2, GameState.listMode);
      GameHarness.tapElement(2, 33, 24, 16); // row 0: a plot
      GameHarness.waitForState(17, 3000);
      GameHarness.frames(10);
      // A bought plot is held as a unit of type 49 until OK puts it down.
      assertEquals(49, GameState.selectedUnit.type);
      Job3TutorialPlayTest.closeMessage(-1); // the notice of the go button's hint (Job7TaskHintTest)
      GameHarness.moveToFreeGround(-1); // up, off the plot it appears on
      GameHarness.tapElement(1, 70); // OK: put it down
      GameHarness.waitForState(26, 5000);
   }

   @Test
   public void taskIntroDialogThenDoneBannerCollectsReward() throws Exception
   {
      GameHarness.toFarm();
      GameHarness.frames(10);
      final int coins = GameState.getCoins();
      placePlotOfFirstTask();
      assertEquals(3, GameState.taskStates[0]);
      assertEquals(1, GameState.completedTasks[0]);
      assertEquals(coins - IntTable.load(2).values[0][6], GameState.getCoins()); // the plot is paid
      final long xp = GameState.experience;
      GameHarness.frames(25); // its opening waits 700 ms
      GameHarness.key(-5); // collect: task row 0's coins and XP (table 6 columns 8 and 10)
      // The coins must equal start − plot price + task reward: one reward, on top of the single
      // payment.
      GameHarness.waitUntil(new GameHarness.Condition()
      {
         public boolean holds()
         {
            return GameState.getCoins() == coins - IntTable.load(2).values[0][6] + IntTable.load(6).values[0][8]
                  && GameState.experience == xp + IntTable.load(6).values[0][10];
         }
      }, 8000);
      // the task is gone; task row 3, which waited for it, is offered (task ids 2, 3, 4)
      GameHarness.waitUntil(new GameHarness.Condition()
      {
         public boolean holds()
         {
            return GameState.taskIds[0] == 2 && GameState.taskIds[1] == 3 && GameState.taskIds[2] == 4;
         }
      }, 3000);
      GameHarness.frames(30);
      // Only when this XP crosses a level does the level-up screen open, so both outcomes are let
      // through.
      if(GameController.currentState() == 13) // the level-up screen (job 15): the XP reached level 2
      {
         GameHarness.tapElement(12, 6); // OK
         GameHarness.waitForState(17, 3000);
      }
      GameHarness.key(-7); // no more plots
      GameHarness.frames(10);
      Job7TaskHintTest.openLandmark(); // the go button's hint ends
      // task row 3 (put down a young animal, card 2000): its go button opens the catalogue on them
      Job7TaskBoardTest.openTask(2);
      GameHarness.tapElement(5, 5);
      GameHarness.waitForState(7, 3000);
      assertEquals(0, GameState.listMode);
   }
}
