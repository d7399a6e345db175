import static org.junit.Assert.*;

import java.util.concurrent.Callable;
import org.junit.Test;

/** Job 24: progress, tasks too, kept across a restart; after a reset a new game starts. */
public class Job24SavesTest
{
   /** The farm of the game whose classes load this: coins, XP, crops and buildings (null while loading). */
   public static class Farm implements Callable
   {
      public Object call()
      {
         // Null until loading is done and the farm (17) is at the bottom of the state stack;
         // farmOf polls until then.
         if(!GameState.loadDone || GameState.stateTop < 0 || GameState.stateStack[0] != 17)
         {
            return null;
         }
         // The TreeSet sorts and de-duplicates, so the string does not depend on the unit list's
         // order; all other unit types collapse into one "" entry.
         java.util.TreeSet s = new java.util.TreeSet();
         for(Unit u = Unit.units[0]; u != null; u = u.next)
         {
            s.add(u.type == 54 || u.type == 50 ? u.type + "/" + u.subtype + "@" + u.posX + "," + u.posY : "");
         }
         // For example "1200 xp 35[, 50/9@...]", with the empty entry first.
         return GameState.getCoins() + " xp " + GameState.experience + s;
      }
   }

   /** The tasks of the game whose classes load this: each slot's task id and state, then the completed tasks. */
   public static class Tasks implements Callable
   {
      public Object call()
      {
         StringBuffer s = new StringBuffer();
         for(int i = 0; i < GameState.taskSlots; i++)
         {
            s.append(GameState.taskIds[i]).append('/').append(GameState.taskStates[i]).append(' ');
         }
         for(int i = 0; i < GameState.completedTasks.length; i++)
         {
            // -1 marks an unused entry. The last slot's trailing space and this leading space give
            // the double space in "-1/0  1".
            s.append(GameState.completedTasks[i] != -1 ? " " + GameState.completedTasks[i] : "");
         }
         return s.toString();
      }
   }

   /** Reset progress; no element of the game leads to it, so it is called as it stands. */
   public static class Reset implements Callable
   {
      public Object call()
      {
         GameController.deleteSaves();
         return null;
      }
   }

   /** The farm of the game run by the given loader's classes, once it has loaded. */
   static String farmOf(final ClassLoader game) throws Exception
   {
      final Callable farm = (Callable)game.loadClass("Job24SavesTest$Farm").newInstance();
      GameHarness.waitUntil(new GameHarness.Condition()
      {
         public boolean holds()
         {
            try
            {
               // An exception while the relaunched game is still loading counts as not yet loaded.
               return farm.call() != null;
            }
            catch(Exception e)
            {
               return false;
            }
         }
      }, 30000);
      return (String)farm.call();
   }

   @Test
   public void farmKeptAcrossRestartThenReset() throws Exception
   {
      GameHarness.start();
      // The new game's farm, before any progress; the farm after the reset must match it.
      String fresh = farmOf(Job24SavesTest.class.getClassLoader());
      // task row 0 done by play (job 20) and its reward collected; task row 2 opened (state 2, seen)
      GameHarness.toFarm();
      GameHarness.frames(10);
      Job20BannerDialogTest.placePlotOfFirstTask();
      GameHarness.frames(25);
      GameHarness.key(-5); // collect
      GameHarness.frames(30);
      // The reward may or may not raise the level, so the level-up screen is closed only if it
      // shows.
      if(GameController.currentState() == 13) // the level-up screen
      {
         GameHarness.tapElement(12, 6);
         GameHarness.waitForState(17, 3000);
      }
      GameHarness.key(-7); // no more plots
      GameHarness.frames(10);
      Job7TaskHintTest.openLandmark(); // the go button's hint ends
      Job7TaskBoardTest.openTask(1);
      GameHarness.frames(10);
      GameHarness.tapElement(5, 60); // back to the farm
      Job3TutorialPlayTest.closeMessage(-1); // the notice of task 3's hint
      String tasks = (String)new Tasks().call();
      assertEquals("2/1 3/2 4/1 -1/0  1", tasks);
      // Expected values are taken before the additions: the current coins plus 2345, the current
      // XP plus 7.
      int coins = GameState.getCoins() + 2345;
      long xp = GameState.experience + 7;
      GameEngine.addCoins(2345);
      GameEngine.processLevelGains(7);
      Unit animal = GameRules.createObject(0, 0);
      animal.posX += 96;
      Unit building = GameRules.createObject(3, 13); // both at the screen's centre, which the hints' camera moves set
      building.posX -= 96;
      String saved = farmOf(Job24SavesTest.class.getClassLoader());
      assertTrue(saved, saved.startsWith(coins + " xp " + xp + "[") && saved.contains("54/0@" + animal.posX + "," + animal.posY) && saved.contains("50/13@" + building.posX + "," + building.posY));
      // The farm string must be taken before the relaunch, because the second loader sees only
      // what was saved.
      ClassLoader second = GameHarness.relaunch();
      assertEquals(saved, farmOf(second));
      assertEquals(tasks, ((Callable)second.loadClass("Job24SavesTest$Tasks").newInstance()).call());
      ((Callable)second.loadClass("Job24SavesTest$Reset").newInstance()).call();
      // After deleteSaves a fresh launch must give the same farm as a new game.
      assertEquals(fresh, farmOf(GameHarness.relaunch()));
   }
}
