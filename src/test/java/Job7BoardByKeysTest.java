import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 7 by keys: on the task board (8) the orders tab's keys move over the orders listed and the sales
 * tab's over its goods; + on two goods and fire sell each good once, and the row sold has nothing left
 * to sell.
 */
public class Job7BoardByKeysTest
{
   @Test
   public void boardByKeys() throws Exception
   {
      GameHarness.toFarm();
      GameHarness.frames(20);
      Job7SalesTabTest.buyFirstOrderGoods(); // the first order's two goods
      final int coins = GameState.getCoins();
      Job7TaskBoardTest.tapBoard();
      GameHarness.frames(5);
      // Two goods are listed, so the key moves below have exactly two rows to go across.
      assertEquals(2, GameState.fieldCount);
      int[] goods = {GameState.taskRowIndex[0], GameState.taskRowIndex[1]};
      int[] held = {GameState.getItemCount(goods[0]), GameState.getItemCount(goods[1])};
      GameHarness.key(-4); // the orders tab
      GameHarness.key(-2);
      GameHarness.key(-4);
      assertEquals("the second order", 1, GameState.slotIndex);
      GameHarness.key(-1);
      GameHarness.key(-4); // the sales tab
      GameHarness.key(-2);
      GameHarness.key(-4);
      // A second move past the last good does not wrap around, so slotIndex stays 1.
      GameHarness.key(-4); // stays on the last good
      assertEquals(1, GameState.slotIndex);
      GameHarness.key(-3); // the first good (two held): its sell page, +
      GameHarness.key(-5);
      GameHarness.key(-4);
      GameHarness.key(-1);
      GameHarness.key(-4); // the second good: its sell page, +
      GameHarness.key(-5);
      GameHarness.key(-4);
      GameHarness.key(-5); // sell
      GameHarness.frames(40);
      // + was pressed once on each good, so each count drops by exactly one.
      assertEquals(held[0] - 1, GameState.getItemCount(goods[0]));
      assertEquals(held[1] - 1, GameState.getItemCount(goods[1]));
      GameHarness.key(-3); // the first good: its sale is done
      GameHarness.key(-5);
      GameHarness.key(-5);
      GameHarness.frames(40);
      // The repeated sale of the first good takes nothing more.
      assertEquals(held[0] - 1, GameState.getItemCount(goods[0]));
      GameHarness.key(-7); // its sell page, the board close: paid once for each
      GameHarness.key(-7);
      GameHarness.waitForState(17, 3000);
      GameHarness.frames(60);
      IntTable items = IntTable.load(1);
      // Coins are paid only once the board closes: each good's column 7 price, once.
      assertEquals(coins + items.values[goods[0]][7] + items.values[goods[1]][7], GameState.getCoins());
   }
}
