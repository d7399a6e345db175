import static org.junit.Assert.*;

import org.junit.Test;

/** GameState rules: spending, levels from experience, stored values, the storage limit. */
public class GameStateRuleTest
{
   // a unit of card type in list 0, on the map (flag 0x200) or not
   static void addUnit(int cardType, boolean placed)
   {
      Unit u = new Unit();
      u.cardType = cardType;
      if (placed)
      {
         u.addFlags(0x200);
      }
      NodeOps.insertSorted(u, 0);
   }

   @Test
   public void gemSpendingRefusedWithoutFunds()
   {
      GameState.setCoins(500);
      GameState.setGems(3);
      assertFalse(GameEngine.trySpendGems(4));
      assertEquals(3, GameState.getGems());
      assertEquals(500, GameState.getCoins());
      assertTrue(GameEngine.trySpendGems(3));
      assertEquals(0, GameState.getGems());
      assertEquals(500, GameState.getCoins());
   }

   @Test
   public void levelFollowsTable5Thresholds()
   {
      GameEngine.initLevel(false);
      IntTable t = IntTable.load(5);
      long start = 0L;
      for (int level = 2; level <= 50; level++)
      {
         start += Math.max(1, t.values[level - 1][1]);
         assertEquals(level - 1, GameState.levelForXp(start - 1));
         assertEquals(level, GameState.levelForXp(start));
      }
      assertEquals(1, GameState.levelForXp(0L));
      assertEquals(99, GameState.levelForXp(Long.MAX_VALUE / 2));
   }

   @Test
   public void storedValuesDecodeToWhatWasEncoded()
   {
      int[] ints = { 0, 1, -1, 123456, Integer.MAX_VALUE, Integer.MIN_VALUE };
      for (int i = 0; i < ints.length; i++)
      {
         assertEquals(ints[i], GameState.decodeValue(GameState.encode(ints[i])));
      }
      long[] longs = { 0L, -7L, 1L << 40, Long.MIN_VALUE };
      for (int i = 0; i < longs.length; i++)
      {
         assertEquals(longs[i], GameState.decodeValue(GameState.encode(longs[i])));
      }
   }

   @Test
   public void storageRefusesWhenFull()
   {
      Unit.initStatics();
      GameEngine.allocTimers();
      GameState.spaceFactor = 2;
      addUnit(1005, true);
      assertTrue(GameEngine.tryBuy(1, 7));
      assertTrue(GameEngine.tryBuy(1, 8));
      assertEquals(2, GameState.getUsedSpace());
      GameState.bannerKind = 0;
      assertFalse(GameEngine.tryBuy(1, 9));
      assertEquals(0, GameState.getItemCount(9));
      assertEquals(1, GameState.bannerKind);
      assertEquals(17, GameState.pendingState);
   }

   /** Each row of the queue's recipe list opens the recipe it shows: its tab's first entry, plus the row, plus the scroll. */
   @Test
   public void recipeListRowsSelectTheirOwnRecipe()
   {
      GameEngine.initLevel(false);
      GameState.tabStart = new int[] { 0, 8 };
      GameState.questTab = 1;
      GameState.scrollOffset = 2;
      GameState.entryLevelReq = new int[2][20];
      GameSetup.checkWithdrawal(); // row 2 (22/124)
      assertEquals(12, GameState.selectedEntry);
      GameRules.checkUpgradeCost(); // row 3 (22/133)
      assertEquals(13, GameState.selectedEntry);
      WorldController.checkUpgradeRequirement(); // row 5 (22/151)
      assertEquals(15, GameState.selectedEntry);
      assertEquals(10, GameState.pendingState); // the recipe's detail opens
   }
}
