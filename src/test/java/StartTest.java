import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1: the splash, the loading script, then the home farm. */
public class StartTest
{
   @Test
   public void splashThenLoadingThenFarm() throws Exception
   {
      GameHarness.start();
      GameHarness.waitUntil(new GameHarness.Condition()
      {
         public boolean holds()
         {
            // stateTop is tested first because it stays below 0 until a state is pushed; the 60
            // seconds cover the whole loading script.
            return GameState.stateTop >= 0 && GameState.stateStack[0] == 17;
         }
      }, 60000);
      // the load script ran to its end: strings, screen layouts and the farm's camera are there
      assertTrue(GameState.loadDone);
      assertTrue(MathUtil.text(46).length() > 0);
      assertNotNull(GameState.tileData[1]);
      assertNotNull(GameState.camera);
   }
}
