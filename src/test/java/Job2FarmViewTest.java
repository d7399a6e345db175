import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * Job 2: on the farm a drag scrolls the camera, keys with nothing selected throw nothing, and a tap
 * on a building opens its screen.
 */
public class Job2FarmViewTest
{
   @Test
   public void dragScrollsAndTapOpensBuilding() throws Exception
   {
      GameHarness.toFarm();
      GameHarness.frames(10); // the farm's HUD settles after the tutorial skip, as in the other job tests
      int camX = GameState.camera.posX;
      int camY = GameState.camera.posY;
      GameHarness.display().pointerPressed(300, 200);
      // Five drags of 30 left and 10 up each: 150 and 50 in all, ending at (150, 150) where the
      // release lands.
      for(int i = 1; i <= 5; i++)
      {
         GameHarness.frames(2);
         GameHarness.display().pointerDragged(300 - 30 * i, 200 - 10 * i);
      }
      GameHarness.frames(3);
      GameHarness.display().pointerReleased(150, 150);
      GameHarness.frames(3);
      // The camera moves opposite to the drag: 150 right and 50 down.
      assertEquals(camX + 150, GameState.camera.posX);
      assertEquals(camY + 50, GameState.camera.posY);
      // fire and an arrow with nothing selected: no stack trace (the frame loop and paint print theirs)
      ByteArrayOutputStream err = new ByteArrayOutputStream();
      PrintStream stderr = System.err;
      // Autoflush is on, so anything printed during the keys is already captured before the check.
      System.setErr(new PrintStream(err, true));
      try
      {
         GameHarness.key(-5);
         GameHarness.key(-4);
      }
      finally
      {
         System.setErr(stderr);
      }
      assertEquals("", err.toString());
      // The keys must not have moved the camera.
      assertEquals(camX + 150, GameState.camera.posX);
      // the task board (50/9) on screen: its position minus the camera
      Unit[] board = new Unit[1];
      Unit.collectSubtype(0, 50, 9, board, 1);
      GameHarness.tap(board[0].posX - GameState.camera.posX, board[0].posY - GameState.camera.posY);
      GameHarness.waitForState(8, 3000);
   }
}
