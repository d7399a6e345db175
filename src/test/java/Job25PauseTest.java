import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Job 25: the backlight going off pauses the game, coming back resumes it; the window minimised and
 * restored (the MIDlet paused and started) leaves it running; quitting saves.
 */
public class Job25PauseTest
{
   @Test
   public void backlightPausesAndResumesExitSaves() throws Exception
   {
      GameHarness.toFarm();
      // The game's canvas is typed as GameState.
      GameState canvas = GloftGF2M.canvas;
      // backlight off (the phone's system event): the frame loop stops
      canvas.backlightStateChange(false);
      GameHarness.frames(5);
      // A null frame thread means the loop has stopped.
      assertNull(GameState.frameThread);
      int frozen = GameState.frameCounter;
      GameHarness.frames(10);
      // No frames pass while paused.
      assertEquals(frozen, GameState.frameCounter);
      // backlight on: the loop runs again
      canvas.backlightStateChange(true);
      GameHarness.frames(10);
      assertTrue(GameState.frameCounter > frozen);
      // the window minimised and restored: MicroEmulator calls pauseApp, then startApp
      org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
      org.microemu.MIDletBridge.getMIDletAccess().startApp();
      // The count is taken after startApp, to show the loop still runs.
      int restored = GameState.frameCounter;
      GameHarness.frames(10);
      assertTrue(GameState.frameCounter > restored);
      // quitting (destroyApp) saves the farm into the record stores and stops the loop
      int coins = GameState.getCoins();
      org.microemu.MIDletBridge.getMIDletAccess().destroyApp(true);
      assertNull(GameState.frameThread);
      // Quitting leaves at least one record store.
      assertTrue(RecordStore.listRecordStores().length > 0);
      // Saving does not change the coins.
      assertEquals(coins, GameState.getCoins());
   }
}
