import static org.junit.Assert.*;

import org.junit.Test;

/** Job 5: an animal's care timer runs out, a tap collects its produce into storage, then it wants feed. */
public class Job5AnimalsTest
{
   @Test
   public void readyAnimalGivesProduceThenAsksForFeed() throws Exception
   {
      GameHarness.toFarm();
      // what the catalogue's purchase creates for list 0: an adult (row 1) at the screen centre
      final Unit animal = GameRules.createObject(0, 1);
      // the care timer (table 0 col 25, minutes) is read as now - timerStart: start it that long ago
      animal.timerStart -= animal.timerLimit * 1000L;
      GameHarness.waitUntil(new GameHarness.Condition()
      {
         public boolean holds()
         {
            return animal.hasFlags(16);
         }
      }, 5000);
      final int produce = IntTable.load(0).values[1][19];
      GameHarness.tap(animal.posX - GameState.camera.posX, animal.posY - GameState.camera.posY);
      GameHarness.waitUntil(new GameHarness.Condition()
      {
         public boolean holds()
         {
            return GameState.getItemCount(produce) > 0 && animal.hasFlags(4);
         }
      }, 8000);
   }
}
