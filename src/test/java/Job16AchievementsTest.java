import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 16: collections and achievements. With the landmark (50/18) at stage 2, a harvest's
 * collection piece slides in the panel 1/95, which opens the collection book (state 31), turned by
 * keys; building 50/13 opens the achievements (state 39, screen 19) once key task 2 is done; selling
 * the harvested good on the board moves the achievement of that good; in the hall a drag and the keys
 * scroll the list and fire claims the highlighted row.
 */
public class Job16AchievementsTest
{
   /**
    * Taps the unit's farm position minus the camera's, which gives its screen position.
    */
   static void tapUnit(Unit unit) throws Exception
   {
      GameHarness.tap(unit.posX - GameState.camera.posX, unit.posY - GameState.camera.posY);
   }

   /** One stage of the landmark's timed upgrade, as in job 10: start, skip with gems, collect. */
   static void upgradeLandmark(Unit landmark) throws Exception
   {
      tapUnit(landmark);
      GameHarness.waitForState(29, 3000);
      GameHarness.frames(15);
      // Four fire presses: the stage's page, start, skip with gems, collect.
      for(int i = 0; i < 4; i++)
      {
         GameHarness.key(-5); // the stage's page, start, skip, collect
         GameHarness.frames(5);
      }
      GameHarness.waitForState(17, 3000);
      // Later taps are computed from the camera position, so the camera's move must end first.
      GameHarness.waitUntil(new GameHarness.Condition()
      {
         public boolean holds()
         {
            return GameState.camera.action == 0; // the exit's move to the landmark is over
         }
      }, 3000);
   }

   @Test
   public void collectionBookAndAchievementProgress() throws Exception
   {
      GameHarness.toFarm();
      GameHarness.frames(10);
      // The camera is saved before the upgrades so the drag below can move it back by exactly the
      // offset.
      final int camX = GameState.camera.posX;
      final int camY = GameState.camera.posY;
      Unit[] landmark = new Unit[1];
      Unit.collectSubtype(0, 50, 18, landmark, 1);
      upgradeLandmark(landmark[0]);
      upgradeLandmark(landmark[0]);
      assertEquals(2, GameState.unlockedStages);
      // the exit moved the camera to the landmark: a drag (job 2) brings it back
      GameHarness.frames(40);
      // The drag covers dx, dy in five steps of a fifth each. With dx = 100 the pointer goes to
      // 260, 280, 300, 320, 340. The fifth step always lands on the full offset, whatever the
      // rounding.
      int dx = GameState.camera.posX - camX;
      int dy = GameState.camera.posY - camY;
      GameHarness.display().pointerPressed(240, 150);
      for(int i = 1; i <= 5; i++)
      {
         GameHarness.frames(2);
         GameHarness.display().pointerDragged(240 + dx * i / 5, 150 + dy * i / 5);
      }
      GameHarness.frames(3);
      GameHarness.display().pointerReleased(240 + dx, 150 + dy);
      GameHarness.frames(3);
      // a harvest drops a collection piece (chance 100); when it lands the panel 1/95 slides in
      Job4CropsTest.growCrop();
      GameHarness.waitUntil(new GameHarness.Condition()
      {
         public boolean holds()
         {
            return GameState.tileData[1][95][10] == 1 && GameState.tileData[1][95][18] == 1;
         }
      }, 8000);
      int pieces = 0;
      for(int i = 0; i < 4; i++)
      {
         // Each book page holds four entries; the one dropped piece must be on the current page.
         pieces += GameState.decodeValue(GameState.collectionCounts[GameState.partyPage * 4 + i]);
      }
      assertEquals(1, pieces);
      final int page = GameState.partyPage;
      GameHarness.tapElement(1, 95, 12, 12); // the collection book, on the piece's page
      GameHarness.waitForState(31, 3000);
      GameHarness.frames(5);
      assertEquals(16, GameState.currentLayer);
      assertEquals(page, GameState.partyPage);
      // keys past the entries shown (the first is selected) turn the book: down three times, or up once
      // on its last page
      for (int i = page < 12 ? 0 : 2; i < 3; i++)
      {
         GameHarness.key(page < 12 ? -2 : -1);
      }
      assertEquals(page < 12 ? page + 1 : page - 1, GameState.partyPage);
      GameHarness.key(-7);
      GameHarness.waitForState(17, 3000);
      final Unit[] hall = new Unit[1];
      Unit.collectSubtype(0, 50, 13, hall, 1);
      tapUnit(hall[0]);
      GameHarness.frames(10);
      // Before key task 2 is done, the tap leaves the farm state unchanged.
      assertEquals("closed before key task 2", 17, GameController.currentState());
      // key task 2 (task row 1) done, recorded as GameScreens.completeTask does
      GameState.completedTasks[1] = GameState.keyTaskIds[1];
      tapUnit(hall[0]);
      GameHarness.waitForState(39, 3000);
      GameHarness.frames(10);
      assertEquals(19, GameState.currentLayer);
      // three rows of the list on show, each with its state mark (achievementStates 0: in progress)
      for (int i = 0; i < 3; i++)
      {
         // The rows' marks sit at elements 14, 28 and 42, fourteen apart.
         assertEquals(1, GameState.tileData[19][14 + 14 * i][10]);
      }
      GameHarness.key(-7); // back to the farm
      GameHarness.waitForState(17, 3000);
      // the harvested good sold on the board (job 7): achievement 5 (4009, kind 16, target 5) moves
      final int crop = IntTable.load(2).values[1][17];
      GameHarness.waitUntil(new GameHarness.Condition()
      {
         public boolean holds()
         {
            // The farmer carries the harvest to storage over time, so the sale waits until one is
            // held.
            return GameState.getItemCount(crop) == 1;
         }
      }, 8000);
      Job7TaskBoardTest.sellOne(crop);
      GameHarness.tapElement(3, 129); // close
      GameHarness.waitForState(17, 3000);
      assertEquals(1, GameState.decodeValue(GameState.achievementProgress[5]));
      // Achievement 3 stays at 0: the sale moves only the achievement of that good.
      assertEquals(0, GameState.decodeValue(GameState.achievementProgress[3]));
      // Called from here because it goes on from this farm's state; the hall's progress of 1 is
      // counted on in it.
      hallByKeysAndDrag(); // one game a JVM: the hall's keys and drag go on from this farm
   }

   /**
    * The farm's plots first..last harvested (the last first), the level-up to 2 they give closed; waits
    * until the farmer has brought count of their good to storage. Returns the farm's plots.
    */
   static Unit[] harvestPlots(int first, int last, final int count) throws Exception
   {
      // The first tap on a ripe plot enters harvest mode. Plots are then tapped from last down to
      // first.
      Unit[] plots = Job3TutorialPlayTest.plots();
      Job3TutorialPlayTest.tapUnit(plots[first]); // harvest mode
      for (int i = last; i >= first; i--)
      {
         Job3TutorialPlayTest.tapUnit(plots[i]);
      }
      // The harvests give level 2; its screen must be closed before harvest mode can be ended.
      Job19UnlockLandTest.levelUp(2);
      GameHarness.key(-5); // harvest mode ends
      final int crop = IntTable.load(2).values[1][17];
      GameHarness.waitUntil(new GameHarness.Condition()
      {
         public boolean holds()
         {
            return GameState.getItemCount(crop) == count; // the farmer harvests them one by one
         }
      }, 20000);
      return plots;
   }

   /** The hall: a drag in the rows scrolls the list; keys move the highlight, the rows follow, fire claims. */
   static void hallByKeysAndDrag() throws Exception
   {
      // the starting farm's ripe plots harvested (level 2), four more of their good sold: row 5 done
      harvestPlots(1, 6, 6); // 1..6 (0 is the plot harvested above)
      final int crop = IntTable.load(2).values[1][17];
      for (int i = 0; i < 4; i++)
      {
         Job7TaskBoardTest.sellOne(crop);
         GameHarness.tapElement(3, 129); // close
         GameHarness.waitForState(17, 3000);
      }
      assertEquals(1, GameState.achievementStates[5]);
      final Unit[] hall = new Unit[1];
      Unit.collectSubtype(0, 50, 13, hall, 1);
      tapUnit(hall[0]);
      GameHarness.waitForState(39, 3000);
      GameHarness.frames(10);
      // a drag up inside the rows scrolls the list past its third row
      GameHarness.display().pointerPressed(240, 200);
      // Eight steps of 20 pixels drag the rows 160 pixels up, from y 200 to y 40.
      for (int i = 1; i <= 8; i++)
      {
         GameHarness.frames(2);
         GameHarness.display().pointerDragged(240, 200 - 20 * i);
      }
      GameHarness.display().pointerReleased(240, 40);
      GameHarness.frames(5);
      assertTrue(GameState.achievementScroll >= 2);
      // the keys take the rows back to their cursor: down to row 5, shown third from row 3
      for (int i = 0; i < 5; i++)
      {
         GameHarness.key(-2);
      }
      assertEquals(3, GameState.achievementScroll);
      assertEquals(1, GameState.tileData[19][74][10]); // the third mark
      assertEquals("5/5", GameState.elementTexts[19][38]); // the third row's progress: row 5
      final int gems = GameState.getGems();
      GameHarness.key(-5); // fire claims the highlighted row
      GameHarness.frames(5);
      assertEquals(2, GameState.achievementStates[5]);
      // Claiming row 5 gives one gem and moves its state from 1 to 2.
      assertEquals(gems + 1, GameState.getGems());
   }
}
