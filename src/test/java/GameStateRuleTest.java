import static org.junit.Assert.*;

import org.junit.Test;

/** GameState rules: spending, levels from experience, stored values, the storage limit, achievements. */
public class GameStateRuleTest
{
   // a unit of card type in list 0, on the map (flag 0x200) or not
   static void addUnit(int cardType, boolean placed)
   {
      Unit u = new Unit();
      u.cardType = cardType;
      if (placed)
      {
         // Flag 0x200 marks a unit as placed on the map.
         u.addFlags(0x200);
      }
      NodeOps.insertSorted(u, 0);
   }

   @Test
   public void gemSpendingRefusedWithoutFunds()
   {
      GameState.setCoins(500);
      GameState.setGems(3);
      // A refused spend leaves both gems and coins as they were.
      assertFalse(GameEngine.trySpendGems(4));
      assertEquals(3, GameState.getGems());
      assertEquals(500, GameState.getCoins());
      // Spending exactly the balance is allowed and leaves 0.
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
         // Level thresholds add up; each step counts at least 1, so thresholds rise strictly:
         // values 10 and 20 put level 2 at 10 XP and level 3 at 30.
         start += Math.max(1, t.values[level - 1][1]);
         assertEquals(level - 1, GameState.levelForXp(start - 1));
         assertEquals(level, GameState.levelForXp(start));
      }
      assertEquals(1, GameState.levelForXp(0L));
      // Very large XP stops at level 99.
      assertEquals(99, GameState.levelForXp(Long.MAX_VALUE / 2));
   }

   @Test
   public void storedValuesDecodeToWhatWasEncoded()
   {
      // Extremes of both signs must survive the round trip.
      int[] ints = { 0, 1, -1, 123456, Integer.MAX_VALUE, Integer.MIN_VALUE };
      for (int i = 0; i < ints.length; i++)
      {
         assertEquals(ints[i], GameState.decodeValue(GameState.encode(ints[i])));
      }
      // Longs beyond the int range, and Long.MIN_VALUE, must also round-trip.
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
      GameEngine.allocItemCounts();
      // With one placed unit of card 1005 and this factor, storage holds two items.
      GameState.spaceFactor = 2;
      addUnit(1005, true);
      assertTrue(GameEngine.tryAddToStorage(1, 7));
      assertTrue(GameEngine.tryAddToStorage(1, 8));
      assertEquals(2, GameState.getUsedSpace());
      // Cleared first, so a banner of 1 can only come from the refusal.
      GameState.bannerKind = 0;
      assertFalse(GameEngine.tryAddToStorage(1, 9));
      assertEquals(0, GameState.getItemCount(9));
      assertEquals(1, GameState.bannerKind);
      assertEquals(17, GameState.pendingState);
   }

   /**
    * An achievement's card and kind (IntTable 25 columns 7 and 9) are read alike by the event
    * updater (Stages.updateAchievements) and the count updater (ScreenLogic.updateInfoPanel).
    */
   @Test
   public void achievementsMatchTheirCardAndKind()
   {
      Unit.initStatics();
      Stages.initAchievementData();
      Stages.loadAchievementData();
      // the item cards (table 1 col 1), as the canvas loads them
      IntTable items = IntTable.load(1);
      GameState.itemCards = new short[items.rowCount];
      for (int i = 0; i < items.rowCount; i++)
      {
         GameState.itemCards[i] = (short)items.values[i][1];
      }
      GameState.tutorialStep = -1;
      // Row 3 needs 2 fills, so one fill stores progress 1.
      Stages.updateAchievements(0, 1, 40); // a board order filled: row 3 (card 0, kind 40, 2 to do)
      assertEquals(1, GameState.decodeValue(GameState.achievementProgress[3]));
      // row 6 (card 2999 adult animals, kind 38, 2 to do) counts the adult animals on the map
      for (int i = 0; i < 2; i++)
      {
         Unit adult = new Unit();
         // Type 54, subtype 1 is an adult animal, counted by row 6.
         adult.type = 54;
         adult.subtype = 1;
         adult.addFlags(0x200);
         NodeOps.insertSorted(adult, 0);
      }
      ScreenLogic.updateInfoPanel(false);
      assertTrue(GameState.achievementDone[6]);
   }

   /**
    * Each task objective (IntTable 6, kinds in cols 19, 24, 29) asks for an event that the game reports
    * to the tasks (the kinds GameState.trackEvent's callers pass); a kind only the achievements get
    * (40, a filled board order) would stop its task chain.
    */
   @Test
   public void taskObjectivesAskForReportedEvents()
   {
      // Each kind is wrapped in commas, so kind 1 does not match inside ",10,".
      String reported = ",0,1,5,6,7,8,9,10,11,12,14,15,16,17,18,19,20,21,22,24,25,26,27,28,29,30,31,33,34,35,37,39,";
      IntTable tasks = IntTable.load(6);
      for (int r = 0; r < tasks.rowCount; r++)
      {
         for (int c = 19; c <= 29; c += 5)
         {
            // The first objective always counts; the second and third only when the column before
            // their kind is not 0.
            boolean used = c == 19 || tasks.values[r][c - 1] != 0;
            assertTrue("task row " + r, !used || reported.indexOf("," + tasks.values[r][c] + ",") >= 0);
         }
      }
   }

   /** Each row of the queue's recipe list opens the recipe it shows: its tab's first entry, plus the row, plus the scroll. */
   @Test
   public void recipeListRowsSelectTheirOwnRecipe()
   {
      GameEngine.initLevel(false);
      // Tab 1 starts at entry 8; with scroll 2, row 2 opens 8 + 2 + 2 = 12, row 3 opens 13 and row
      // 5 opens 15.
      GameState.tabStart = new int[] { 0, 8 };
      GameState.questTab = 1;
      GameState.scrollOffset = 2;
      // All level requirements are 0, so no row is locked.
      GameState.entryLevelReq = new int[2][20];
      GameSetup.openRow2IfUnlocked(); // row 2 (22/124)
      assertEquals(12, GameState.selectedEntry);
      GameRules.openRow3IfUnlocked(); // row 3 (22/133)
      assertEquals(13, GameState.selectedEntry);
      WorldController.checkUpgradeRequirement(); // row 5 (22/151)
      assertEquals(15, GameState.selectedEntry);
      assertEquals(10, GameState.pendingState); // the recipe's detail opens
   }
}
