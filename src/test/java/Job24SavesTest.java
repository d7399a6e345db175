import static org.junit.Assert.*;

import java.util.concurrent.Callable;
import org.junit.Test;

/** Job 24: progress kept across a restart; after a reset a new game starts. */
public class Job24SavesTest
{
   /** The farm of the game whose classes load this: coins, XP, crops and buildings (null while loading). */
   public static class Farm implements Callable
   {
      public Object call()
      {
         if(!GameState.loadDone || GameState.stateTop < 0 || GameState.stateStack[0] != 17)
         {
            return null;
         }
         java.util.TreeSet s = new java.util.TreeSet();
         for(Unit u = Unit.units[0]; u != null; u = u.next)
         {
            s.add(u.type == 54 || u.type == 50 ? u.type + "/" + u.subtype + "@" + u.posX + "," + u.posY : "");
         }
         return GameState.getCoins() + " xp " + GameState.experience + s;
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

   private static String farmOf(final ClassLoader game) throws Exception
   {
      final Callable farm = (Callable)game.loadClass("Job24SavesTest$Farm").newInstance();
      GameHarness.waitUntil(new GameHarness.Condition()
      {
         public boolean holds()
         {
            try
            {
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
      String fresh = farmOf(Job24SavesTest.class.getClassLoader());
      GameEngine.addCoins(2345);
      GameEngine.processLevelGains(7);
      GameRules.createObject(0, 0).posX += 96;
      GameRules.createObject(3, 13).posX -= 96;
      String saved = farmOf(Job24SavesTest.class.getClassLoader());
      assertTrue(saved, saved.startsWith("3345 xp 7[") && saved.contains("54/0@1488,576") && saved.contains("50/13@1296,576"));
      ClassLoader second = GameHarness.relaunch();
      assertEquals(saved, farmOf(second));
      ((Callable)second.loadClass("Job24SavesTest$Reset").newInstance()).call();
      assertEquals(fresh, farmOf(GameHarness.relaunch()));
   }
}
