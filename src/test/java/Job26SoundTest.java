import static org.junit.Assert.*;

import org.junit.Test;

/** Job 26: sounds and music play on a new game (the game's own sound state), and the volume keys change the volume. */
public class Job26SoundTest
{
   @Test
   public void soundsPlayAndVolumeKeysWork() throws Exception
   {
      GameHarness.toFarm();
      // the sounds were loaded, so the screens' sounds were started
      assertTrue(GameState.audioReady);
      assertTrue(GameState.soundEnabled);
      assertTrue(GameState.lastSound > 0);
      // with sound on, the farm's music starts with its intro track
      GameHarness.waitUntil(new GameHarness.Condition()
      {
         public boolean holds()
         {
            return GameState.introMusicPlayed;
         }
      }, 5000);
      // the volume-down key (BlackBerry key 4097, through the canvas's key listener)
      GameState canvas = GloftGF2M.canvas;
      int before = BaseCanvas.volume;
      // The key code is passed in the high 16 bits of the first argument.
      canvas.keyDown(4097 << 16, 0);
      canvas.keyUp(4097 << 16, 0);
      // One press of volume-down lowers the volume by 10.
      assertEquals(before - 10, BaseCanvas.volume);
   }
}
