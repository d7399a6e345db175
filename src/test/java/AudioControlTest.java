import static org.junit.Assert.*;

import org.junit.Test;

/** The animation player steps by MathUtil.frameTime, as its callers do, over a real pack /7 sprite. */
public class AudioControlTest
{
   // sprite 9 of pack /7: animation i is one frame shown 200 ms
   private static AudioControl player()
   {
      return new AudioControl(ImageScalerTest.load(9), 10, 20);
   }

   @Test
   public void loopingPlayerNeverFinishes()
   {
      AudioControl a = player();
      a.play(1, -1);
      MathUtil.frameTime = 70;
      for (int i = 0; i < 50; i++)
      {
         a.update(MathUtil.frameTime);
         assertFalse(a.isFinished());
      }
      assertEquals(0, a.frame);
      // 50 steps of 70 ms are 3500 ms; a looping 200 ms frame is then 3500 % 200 = 100 ms in,
      // still on frame 0.
      assertEquals(50 * 70 % 200, a.time);
   }

   @Test
   public void playerFinishesAfterItsLoops()
   {
      AudioControl a = player();
      a.play(2, 2);
      MathUtil.frameTime = 100;
      a.update(MathUtil.frameTime);
      a.update(MathUtil.frameTime);
      a.update(MathUtil.frameTime);
      // Two loops of a 200 ms frame last 400 ms, so after 300 ms the second loop is 100 ms along.
      assertFalse(a.isFinished());
      assertEquals(100, a.time);
      a.update(MathUtil.frameTime);
      assertTrue(a.isFinished());
      // Stepping a finished player leaves it at frame 0, time 0.
      a.update(MathUtil.frameTime);
      assertEquals(0, a.frame);
      assertEquals(0, a.time);
      a.restart();
      assertFalse(a.isFinished());
   }
}
