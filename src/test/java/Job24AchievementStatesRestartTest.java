import static org.junit.Assert.*;

import java.util.concurrent.Callable;
import org.junit.Test;

/**
 * Job 24 (job 16): the hall's rows are kept at restarts: row 5 reached and left ready is claimed once
 * after a restart, and after another it stays claimed and pays nothing; row 14 (10 sold) keeps its 5.
 */
public class Job24AchievementStatesRestartTest
{
   /** After the first restart: row 14 at 5, row 5 paid once (50 coins, 1 gem); the game closed again. */
   public static class Claim implements Callable
   {
      public Object call() throws Exception
      {
         GameHarness.waitForState(17, 30000);
         GameHarness.frames(10);
         // Progress is kept encoded and must be decoded before comparing.
         assertEquals(5, GameState.decodeValue(GameState.achievementProgress[14]));
         final int gems = GameState.getGems();
         final int coins = GameState.getCoins();
         Job24AchievementsRestartTest.claimInHall(5);
         assertEquals(gems + 1, GameState.getGems());
         assertEquals(coins + 50, GameState.getCoins());
         // The claim's XP opens the level-up screen; back returns to the hall (39).
         GameHarness.waitForState(13, 5000); // its XP: level 3 (job 15)
         GameHarness.key(-7);
         GameHarness.waitForState(39, 3000);
         // A second fire on the claimed row must leave the gems as they were.
         GameHarness.key(-5); // fire on it again
         GameHarness.frames(5);
         assertEquals(gems + 1, GameState.getGems());
         GameHarness.key(-7);
         GameHarness.waitForState(17, 3000);
         // Loaded by name through the new loader, so the class sees that game's state, not this
         // one's.
         return ((Callable)GameHarness.relaunch().loadClass("Job24AchievementStatesRestartTest$Claimed").newInstance()).call();
      }
   }

   /** After the second restart: row 5, shown third, drawn as claimed (frame 0x92), pays nothing. */
   public static class Claimed implements Callable
   {
      public Object call() throws Exception
      {
         GameHarness.waitForState(17, 30000);
         GameHarness.frames(10);
         final int gems = GameState.getGems();
         final int coins = GameState.getCoins();
         Job24AchievementsRestartTest.claimInHall(5);
         assertEquals(gems, GameState.getGems());
         assertEquals(coins, GameState.getCoins());
         // Row 5 is shown third, as tile 19/43; frame 0x92 marks it as claimed.
         assertEquals(1, GameState.tileData[19][43][10]);
         assertEquals(0x92, GameState.tileData[19][43][6]);
         return null;
      }
   }

   @Test
   public void hallRowsKeptAtRestarts() throws Exception
   {
      Job24AchievementsRestartTest.reachRowFive(); // row 14 (10 sold) at 5
      ((Callable)GameHarness.relaunch().loadClass("Job24AchievementStatesRestartTest$Claim").newInstance()).call();
   }
}
