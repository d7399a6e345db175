import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 28: building 50/17 opens the chest game (state 25); a game is picked, its chests opened, the
 * result shown; the second and third games cost gems, and are refused without them.
 */
public class Job28ChestGameTest
{
   /**
    * True when (x, y) lies in any of the first `before` boxes; each box is left, top, right,
    * bottom, with right and bottom excluded.
    */
   static boolean inside(int[][] box, int before, int x, int y)
   {
      for (int j = 0; j < before; j++)
      {
         if (x >= box[j][0] && x < box[j][2] && y >= box[j][1] && y < box[j][3])
         {
            return true;
         }
      }
      return false;
   }

   /** Opens the three chests of the game started, by taps, and closes its result with OK. */
   static void playToResult() throws Exception
   {
      GameHarness.waitUntil(new GameHarness.Condition()
      {
         public boolean holds()
         {
            // Taps are made only when phase 1 has all 3 chests in place and the timer is at 0.
            return GameState.missionPhase == 1 && GameState.chestIndex == 3 && GameState.missionTimer == 0;
         }
      }, 5000);
      int[][] box = new int[3][4];
      for (int i = 0; i < 3; i++)
      {
         AudioControl c = GameState.chests[i];
         c.image.getAnimationBounds(box[i], c.animation, c.frame, c.posX, c.posY, 0);
         tapChest:
         for (int y = box[i][1]; y < box[i][3]; y += 2)
         {
            for (int x = box[i][0]; x < box[i][2]; x += 2)
            {
               if (!inside(box, i, x, y)) // a tap goes to the first chest under it
               {
                  GameHarness.tap(x, y);
                  break tapChest;
               }
            }
         }
      }
      assertEquals(3, GameState.openedCount);
      GameHarness.waitUntil(new GameHarness.Condition()
      {
         public boolean holds()
         {
            return GameState.missionPhase == 2 && GameState.currentLayer == 20;
         }
      }, 5000);
      short[] ok = GameState.tileData[20][4];
      // The OK element's coordinates from indices 2 and 3, offset by 24 and 16.
      GameHarness.tap(ok[2] + 24, ok[3] + 16);
      GameHarness.frames(5);
      assertEquals(0, GameState.missionPhase);
      assertEquals(24, GameState.currentLayer);
   }

   @Test
   public void chestGameIsPlayedToItsResult() throws Exception
   {
      GameHarness.toFarm();
      GameHarness.frames(10);
      GameHarness.waitForState(17, 3000);
      Unit[] chest = new Unit[1];
      Unit.collectSubtype(0, 50, 17, chest, 1);
      // The chest building must carry flag 512 before it is tapped.
      assertTrue(chest[0].hasFlags(512));
      // Screen position is the building's world position minus the camera's.
      GameHarness.tap(chest[0].posX - GameState.camera.posX, chest[0].posY - GameState.camera.posY);
      GameHarness.waitForState(19, 5000); // the building's message; closing it opens the game
      GameHarness.frames(15);
      GameHarness.key(-5);
      GameHarness.waitForState(25, 5000);
      assertEquals(24, GameState.currentLayer);
      assertEquals(0, GameState.missionPhase);
      GameHarness.key(-4); // the key map moves over the three games (24/20, 22, 24)
      assertEquals(1, GameState.selectionIndex);
      final int[] price = IntTable.load(33).values[0];
      final int gems = GameState.getGems();
      // The third game's price must exceed the gems held, or the refusal path is not taken.
      assertTrue(gems < price[3]);
      GameHarness.key(-4);
      GameHarness.key(-5); // the third game costs more gems than there are: refused, the gems missing told
      GameHarness.waitForState(19, 3000);
      // With a price of 30 and 12 gems, the text shows 18.
      assertEquals(MathUtil.replaceToken(GameController.getText(381), "%d", "" + (price[3] - gems)), GameState.dialogText);
      assertEquals(gems, GameState.getGems());
      GameHarness.key(-5);
      GameHarness.waitForState(34, 3000);
      GameHarness.key(-7);
      GameHarness.waitForState(25, 3000);
      GameHarness.frames(5);
      assertEquals(0, GameState.missionPhase);
      assertEquals(0, GameState.selectionIndex); // the screen came back on its first game
      GameHarness.key(-5); // fire starts game 24/20, free
      playToResult();
      assertEquals(0, GameState.missionMode);
      // Gems are read after the first game, since a chest may have added some.
      final int left = GameState.getGems(); // (a chest may have held gems)
      GameHarness.tapElement(24, 22, 24, 16); // the second game takes its price
      GameHarness.frames(5);
      assertEquals(1, GameState.missionPhase);
      // Only the second game's price, price[2], is taken.
      assertEquals(left - price[2], GameState.getGems());
      playToResult();
      GameHarness.key(-7);
      GameHarness.waitForState(17, 3000);
   }
}
