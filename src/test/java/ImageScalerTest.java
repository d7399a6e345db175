import static org.junit.Assert.*;

import org.junit.Test;

/** A group-1 sprite entry of pack /7 parses as its source src/main/data/packs/7/9.spr gives it. */
public class ImageScalerTest
{
   static ImageScaler load(int slot)
   {
      MathUtil.openPack("/7");
      byte[] data = MathUtil.packData(slot);
      MathUtil.closePack();
      return new ImageScaler(data, 0, false);
   }

   @Test
   public void spriteFramesHaveTheirSourceBoxes()
   {
      // 9.spr: frame 0 is 48x32 with a 1x1 marker at 40,0; frame 1 is a 48x8 bar with boxes at 0
      // and 47; then 46 frames of 48x32; 8 animations of 200 ms
      ImageScaler s = load(9);
      assertEquals(48, s.frameStart.length);
      assertEquals(48, s.frameWidth(0));
      assertEquals(32, s.frameHeight(0));
      assertEquals(40, s.getModuleX(s.frameStart[0] + 1));
      // Frame 1 is the bar and its two boxes.
      assertEquals(3, s.getModuleCount(1));
      assertEquals(48, s.frameWidth(1));
      assertEquals(8, s.frameHeight(1));
      int[] r = new int[4];
      s.getFrameBounds(r, 1, 10, 20, 0);
      // Bounds are left, top, right, bottom: 10 + 48 = 58 and 20 + 8 = 28.
      assertArrayEquals(new int[] { 10, 20, 58, 28 }, r);
      s.getFrameBounds(r, 1, 10, 20, 2);
      // With flag 2 the box lies left of x instead: 10 - 48 = -38 to 10.
      assertArrayEquals(new int[] { -38, 20, 10, 28 }, r);
      assertEquals(1, s.hitAreaCount(1));
      s.getFrameBounds(1, 0, r, 0);
      assertArrayEquals(new int[] { 0, 0, 48, 8 }, r);
      assertEquals(8, s.animationCount());
      assertEquals(200, s.animFrameTime(7, 0));
   }
}
