import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 7: task 1's go button starts its hint (eventId 161): on the farm the camera goes to the
 * landmark (50/18), a notice, a pointer at it (163, the tasks button hidden); the landmark's screen
 * opened ends the hint (160), and the catalogue's gem button then opens the premium shop.
 */
public class Job7TaskHintTest
{
   /** From the farm at hint 163: the landmark's screen opened by a tap (the hint ends), then closed. */
   static void openLandmark() throws Exception
   {
      // Only the first matching unit is kept, so the farm must hold a unit 50/18 for the tap
      // below.
      Unit[] landmark = new Unit[1];
      Unit.collectSubtype(0, 50, 18, landmark, 1);
      Job16AchievementsTest.tapUnit(landmark[0]);
      GameHarness.waitForState(29, 3000);
      // The hint is checked while the landmark's screen is up, before back (-7) closes it and the
      // farm (17) returns.
      assertEquals(160, GameState.eventId);
      GameHarness.key(-7);
      GameHarness.waitForState(17, 3000);
      GameHarness.frames(5);
   }

   /** From the farm: the catalogue's gem button opens the premium shop (34). */
   static void gemButtonOpensShop() throws Exception
   {
      GameHarness.tapElement(1, 67, 24, 16); // the catalogue, its gem button
      GameHarness.waitForState(7, 3000);
      GameHarness.frames(5);
      GameHarness.tapElement(2, 9);
      // Below level 3 the shop first shows its notice; fire (-5) closes it and leaves the shop
      // (34) on top.
      GameHarness.waitForState(19, 3000); // the premium shop's notice (below level 3)
      GameHarness.frames(15);
      GameHarness.key(-5);
      GameHarness.waitForState(34, 3000);
   }

   @Test
   public void firstTaskHintEndsAndGemButtonOpensShop() throws Exception
   {
      GameHarness.toFarm();
      GameHarness.frames(10);
      Job7TaskBoardTest.openTaskId(1);
      GameHarness.tapElement(5, 5); // go: the catalogue on plots
      GameHarness.waitForState(7, 3000);
      // The go button must have started the hint before the plot is taken; the later steps expect
      // 161.
      assertEquals(161, GameState.eventId);
      GameHarness.tapElement(2, 33, 24, 16); // a plot, held on the farm
      Job3TutorialPlayTest.closeMessage(-1); // the camera at the landmark, the notice
      assertEquals(163, GameState.eventId); // the pointer at the landmark
      // The plot goes back before openLandmark, which expects the farm at hint 163.
      GameHarness.key(-7); // the plot put back
      openLandmark();
      gemButtonOpensShop();
   }
}
