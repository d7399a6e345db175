import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 18: from a helper's screen (37) the player visits that neighbour's farm (17/5, state 36), whose HUD
 * offers no catalogue or tasks, then goes home with the HUD button 1/37; the own farm (17) comes back from
 * its save, with its buildings and coins.
 */
public class Job18NeighbourTest
{
   /**
    * Looked up on each call because each loaded farm brings its own buildings; a kept reference
    * would point at the other farm.
    */
   static Unit bonus()
   {
      Unit[] found = new Unit[1];
      Unit.collectSubtype(0, 50, 11, found, 1);
      return found[0];
   }

   @Test
   public void visitNeighbourAndComeBack() throws Exception
   {
      GameHarness.toFarm();
      // the own farm differs from a new one: its daily bonus (50/11) is taken
      Unit own = bonus();
      GameHarness.tap(own.posX - GameState.camera.posX, own.posY - GameState.camera.posY);
      GameHarness.frames(10);
      // False after the tap means the own farm's bonus is taken, which sets it apart from a new
      // farm.
      assertFalse(bonus().bonusTaken);
      // Compared after the return, to show that the coins came back from the save.
      final int coins = GameState.coins;
      GameHarness.openHelper(0);
      GameHarness.tapElement(17, 5);
      GameHarness.waitForState(36, 20000);
      GameHarness.frames(10);
      // the first neighbour's farm: a farm of its own, with its bonus ready
      assertEquals(1, GameState.neighborIndex);
      assertTrue(bonus().bonusTaken);
      // nothing is placed on a visit: its HUD offers neither the catalogue (1/67) nor the tasks (1/52)
      assertFalse(GameHarness.shows(1, 67));
      // The taps go where the buttons would be; the state staying at 36 shows that neither opened.
      GameHarness.tapElement(1, 67, 24, 16);
      GameHarness.tapElement(1, 52);
      GameHarness.frames(10);
      assertEquals(36, GameController.currentState());
      short[] home = GameState.tileData[1][37];
      // The tap lands 10 pixels inside the home button's corner.
      GameHarness.tap(home[2] + 10, home[3] + 10);
      GameHarness.waitForState(17, 20000);
      GameHarness.frames(10);
      assertEquals(0, GameState.neighborIndex);
      assertFalse(bonus().bonusTaken);
      assertEquals(coins, GameState.coins);
   }
}
