import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 11: a gem decoration's copies, offered one after another as each is put down, until the gems
 * run short: OK on the next tells how many gems are missing and charges nothing.
 */
public class Job11UnpaidCopyTest
{
   @Test
   public void unpaidCopyShowsShortfall() throws Exception
   {
      GameHarness.toFarm();
      GameHarness.frames(10);
      final int price = IntTable.load(4).values[1][7];
      // The arrow keys take turns, so successive buildings move off in different directions.
      final int[] ways = {-4, -3, -1, -2};
      // buildings 50/3, 8 gems each, bring the gems down to one decoration's price
      for(int i = 0; GameState.getGems() >= IntTable.load(3).values[3][10] + price; i++)
      {
         GameHarness.buyInCatalogue(15, 61);
         GameHarness.moveToFreeGround(ways[i % 4]);
         GameHarness.tapElement(1, 70, 12, 12);
         GameHarness.frames(10);
      }
      Job11ShopTest.buyDecoration(1);
      GameHarness.moveToFreeGround(-4);
      GameHarness.tapElement(1, 70, 12, 12); // put down and paid; the next copy is offered
      GameHarness.frames(5);
      final int gems = GameState.getGems();
      GameHarness.moveToFreeGround(-4);
      // OK on a copy the gems cannot pay for.
      GameHarness.tapElement(1, 70, 12, 12);
      GameHarness.waitForState(19, 3000); // the notice, over the premium shop (34)
      assertEquals(34, GameState.stateStack[GameState.stateTop - 1]);
      // The notice gives the shortfall, price minus gems, in text 381's %d.
      assertEquals(MathUtil.replaceToken(GameController.getText(381), "%d", "" + (price - gems)), GameState.messageText);
      // Nothing is charged, and the unpaid copy is no longer held.
      assertEquals(gems, GameState.getGems());
      assertNull(GameState.selectedUnit);
   }
}
