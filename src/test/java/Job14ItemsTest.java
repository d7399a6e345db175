import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 14: at a helper (37) the player asks for an item from the item list (17/8, state 15), then gives
 * the helper a gift from the crafting list of owned goods (17/3, state 16); each list closes on its use.
 * The helper list names each neighbour, the item list each item, apart; the gift moves its achievement.
 */
public class Job14ItemsTest
{
   @Test
   public void askForAnItemThenGiveAGift() throws Exception
   {
      GameHarness.toFarm();
      // one owned good for the crafting list, as a harvest leaves it (job 4)
      GameState.addItem(0, 0, 1);
      GameHarness.openHelper(0);
      // the helper list (38) named each neighbour apart (table 8 col 2)
      assertDistinct(GameState.shopItemNames, GameState.shopItemCount);
      GameHarness.tapElement(17, 8);
      GameHarness.waitForState(15, 5000);
      GameHarness.frames(5);
      // so does the item list each item (table 1 col 2)
      assertDistinct(GameState.giftNames, GameState.giftCount);
      // first row of the item list (10/13): asked, the request timer of the helper starts; the list
      // closes with a notice (dialog 19) over the helper
      GameHarness.tapElement(10, 13);
      GameHarness.waitForState(19, 5000);
      GameHarness.frames(5);
      GameHarness.key(-5);
      GameHarness.waitForState(37, 5000);
      assertTrue(GameState.animalTimers[0][1] > 0);
      GameHarness.tapElement(17, 3);
      GameHarness.waitForState(16, 5000);
      GameHarness.frames(5);
      assertEquals(1, GameState.craftCount);
      GameHarness.tapElement(10, 13);
      GameHarness.waitForState(19, 5000);
      // the gift is used up and the helper's gift timer runs
      assertEquals(0, GameState.getItemCount(0));
      assertTrue(GameState.animalTimers[0][4] > 0);
      // a gift to any helper moves achievement 1 (9999, kind 28)
      assertEquals(1, GameState.decodeValue(GameState.achievementProgress[1]));
   }

   /** The first count name ids of a list give count different texts. */
   static void assertDistinct(int[] nameIds, int count)
   {
      java.util.Hashtable texts = new java.util.Hashtable();
      for (int i = 0; i < count; i++)
      {
         texts.put(GameController.getText(nameIds[i]), "");
      }
      assertTrue(count > 1);
      assertEquals(count, texts.size());
   }
}
