import static org.junit.Assert.*;

import org.junit.Test;

/** Job 4: a tree (table 2 row 12) grows over time and its harvest goes into storage. */
public class Job4CropsTest
{
   @Test
   public void treeGrowsThenHarvestFillsStorage() throws Exception
   {
      GameHarness.toFarm();
      // what the catalogue's purchase (GameEngine.purchaseItem, list 2) creates: the tree at the screen centre
      final Unit tree = GameRules.createObject(2, 12);
      assertEquals(2, tree.action);
      GameHarness.waitUntil(new GameHarness.Condition()
      {
         public boolean holds()
         {
            return tree.action == 3;
         }
      }, 10000);
      GameHarness.tap(tree.posX - GameState.camera.posX, tree.posY - GameState.camera.posY);
      GameHarness.waitUntil(new GameHarness.Condition()
      {
         public boolean holds()
         {
            return GameState.getItemCount(0) >= 3;
         }
      }, 5000);
      assertEquals("grows again", 2, tree.action);
   }
}
