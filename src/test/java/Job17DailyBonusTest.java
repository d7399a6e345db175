import static org.junit.Assert.*;

import org.junit.Test;

/** Job 17: the two daily bonus buildings (50/11, 50/12) of a new farm give their items into storage. */
public class Job17DailyBonusTest
{
   /**
    * Type-47 units in list 2 are the drops flying to the HUD.
    */
   static int drops()
   {
      int drops = 0;
      for(Unit unit = Unit.units[2]; unit != null; unit = unit.next)
      {
         drops += unit.type == 47 ? 1 : 0;
      }
      return drops;
   }

   static void take(final Unit building) throws Exception
   {
      // bonusTaken true marks the bonus as ready; the tap clears it.
      assertTrue("a new farm's bonus is ready", building.bonusTaken);
      // Drops already in flight must land first, so the count after the tap is this building's
      // alone.
      GameHarness.waitUntil(new GameHarness.Condition()
      {
         public boolean holds()
         {
            return drops() == 0;
         }
      }, 5000);
      // a building's screen position is its farm position minus the camera
      GameHarness.tap(building.posX - GameState.camera.posX, building.posY - GameState.camera.posY);
      GameHarness.waitUntil(new GameHarness.Condition()
      {
         public boolean holds()
         {
            return !building.bonusTaken;
         }
      }, 3000);
      // the tap sends one drop flying to the HUD
      assertEquals(1, drops());
   }

   @Test
   public void bothBonusBuildingsFillStorageOncePerDay() throws Exception
   {
      GameHarness.toFarm();
      final Unit[] bonus = new Unit[2];
      // The same array is reused; only index 0 is filled each time.
      Unit.collectSubtype(0, 50, 11, bonus, 1);
      take(bonus[0]);
      Unit.collectSubtype(0, 50, 12, bonus, 1);
      take(bonus[0]);
      GameHarness.waitUntil(new GameHarness.Condition()
      {
         public boolean holds()
         {
            // Items 1 and 2 show up in storage only once the drops arrive.
            return GameState.getItemCount(1) > 0 && GameState.getItemCount(2) > 0;
         }
      }, 5000);
      // a second tap the same day gives nothing
      final int held = GameEngine.countItems(5);
      GameHarness.tap(bonus[0].posX - GameState.camera.posX, bonus[0].posY - GameState.camera.posY);
      GameHarness.frames(30);
      assertEquals(held, GameEngine.countItems(5));
   }
}
