import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 23: the options menu (state 14, layer 15) from the farm: sound off and on, credits, back. */
public class Job23OptionsTest
{
   @Test
   public void optionsSoundCreditsBack() throws Exception
   {
      GameHarness.toFarm();
      GameHarness.frames(10); // the farm's HUD settles after the tutorial skip, as in the other job tests
      GameHarness.tap(444, 20); // HUD options button 1/41
      GameHarness.waitForState(14, 5000);
      GameHarness.waitUntil(new GameHarness.Condition()
      {
         public boolean holds()
         {
            return GameState.optionsShown && GameState.visibleMenuOptionCount == 4;
         }
      }, 3000);
      GameHarness.tap(160, 56); // option row 0 (15/2): settings
      assertTrue(GameState.settingsPanel);
      boolean sound = GameState.soundEnabled;
      GameHarness.tap(160, 56); // settings row 0 (15/24): sound on/off
      assertTrue(GameState.soundEnabled != sound);
      GameHarness.tap(160, 56);
      assertTrue(GameState.soundEnabled == sound);
      GameHarness.tap(420, 310); // 15/151: back to the option list
      assertTrue(GameState.optionsShown && !GameState.settingsPanel);
      GameHarness.tap(160, 188); // option row 3 (15/8): credits
      assertTrue(GameState.creditsPanel && GameState.creditsText.indexOf("1.0.0") > 0);
      GameHarness.frames(10);
      GameHarness.tap(350, 310); // credits back 15/18
      assertTrue(GameState.optionsShown && !GameState.creditsPanel);
      GameHarness.key(-7); // back key: out of the options menu
      GameHarness.waitForState(17, 3000);
   }
}
