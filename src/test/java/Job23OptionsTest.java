import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 23: the options menu (state 14, layer 15) from the farm, by taps and keys, each key acting
 * once: settings (sound, vibration, push notices), tips, the sound panel's volume, credits, back.
 */
public class Job23OptionsTest
{
   @Test
   public void optionsByTapsAndKeys() throws Exception
   {
      GameHarness.toFarm();
      GameHarness.frames(10); // the farm's HUD settles after the tutorial skip, as in the other job tests
      GameHarness.tap(444, 20); // HUD options button 1/41
      GameHarness.waitForState(14, 5000);
      GameHarness.waitUntil(new GameHarness.Condition()
      {
         public boolean holds()
         {
            // Four rows while signed out; Job22OnlineTest shows a fifth when signed in.
            return GameState.optionsShown && GameState.visibleMenuOptionCount == 4;
         }
      }, 3000);
      GameHarness.tap(160, 56); // option row 0 (15/2): settings
      assertTrue(GameState.settingsPanel);
      boolean sound = GameState.soundEnabled;
      // The same point as row 0, since the settings panel takes the list's place; the second tap
      // restores the sound for later tests.
      GameHarness.tap(160, 56); // settings row 0 (15/24): sound on/off
      assertTrue(GameState.soundEnabled != sound);
      GameHarness.tap(160, 56);
      assertTrue(GameState.soundEnabled == sound);
      boolean vibration = GameState.vibrationEnabled;
      GameHarness.tapElement(15, 26); // settings row 1: vibration on/off
      assertTrue(GameState.vibrationEnabled != vibration);
      // One down and one fire must toggle exactly once; a key acting twice would leave the value
      // flipped.
      GameHarness.key(-2); // the same row by keys
      GameHarness.key(-5);
      assertTrue(GameState.vibrationEnabled == vibration);
      GameHarness.key(-2); // row 2: the push-notice panel
      GameHarness.key(-5);
      assertTrue(GameState.pushPanel);
      boolean push = GameState.pushEnabled;
      GameHarness.key(-1); // the other choice, taken: back on the option list
      GameHarness.key(-5);
      assertTrue(GameState.optionsShown && GameState.pushEnabled != push);
      GameHarness.key(-2); // the cursor highlight (15/156 + row) follows the key
      // The highlight lies on element 156 + row, so row 1 is element 157.
      assertEquals(1, GameState.tileData[15][157][10]);
      GameHarness.key(-2); // row 2: tips; one press turns one tip
      GameHarness.key(-5);
      assertTrue(GameState.tipsPanel);
      GameHarness.key(-4);
      assertEquals(2, GameState.tipIndex);
      GameHarness.key(-7);
      assertTrue(GameState.optionsShown && !GameState.tipsPanel);
      // Read from BaseCanvas because that is the value the sound players receive.
      int volume = BaseCanvas.volume; // the one the sound players are given
      GameHarness.key(-2); // row 1: the sound panel, down lowers the volume
      GameHarness.key(-5);
      GameHarness.key(-2);
      assertTrue(GameState.soundPanel && BaseCanvas.volume < volume);
      GameHarness.key(-7);
      assertTrue(GameState.optionsShown && !GameState.soundPanel);
      GameHarness.tap(160, 188); // option row 3 (15/8): credits
      // The credits must hold the version text "1.0.0", after their first character.
      assertTrue(GameState.creditsPanel && GameState.creditsText.indexOf("1.0.0") > 0);
      GameHarness.frames(10);
      GameHarness.key(-7); // back from the credits: the option list
      assertTrue(GameState.optionsShown && !GameState.creditsPanel);
      GameHarness.key(-7); // back key: out of the options menu
      GameHarness.waitForState(17, 3000);
   }
}
