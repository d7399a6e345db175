/*
 * Checks MathUtil's static helpers on their own: big-endian writes and reads at byte offsets, that
 * a pack entry's bytes match the IntTable parsed from them, the per-frame press and release edges
 * of key state, key-code mapping, the half-open random range, text lookup from a loaded chunk and
 * token replacement. Input, the open pack and the loaded text chunk are static state in MathUtil,
 * so the tests that read them reset or load them first.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** MathUtil: the byte codec, pack entries, key edges, random ranges and text chunks. */
public class MathUtilTest
{
   @Test
   public void codecRoundTripsBigEndian()
   {
      // Fifteen bytes is 1 + 2 + 4 + 8. Each write returns the offset just past what it wrote, so
      // the offsets run 1, 3, 7, 15.
      byte[] b = new byte[15];
      int off = MathUtil.writeByte(b, 0, -5);
      assertEquals(1, off);
      off = MathUtil.writeShort(b, off, -1234);
      assertEquals(3, off);
      off = MathUtil.writeInt(b, off, 0x01020304);
      assertEquals(7, off);
      off = MathUtil.writeLong(b, off, -123456789012345L);
      assertEquals(15, off);
      // b[3] holding 1 and b[6] holding 4 show that 0x01020304 is stored most significant byte
      // first.
      assertEquals(1, b[3]);
      assertEquals(4, b[6]);
      assertEquals(-5, MathUtil.readByte(b, 0));
      assertEquals(-1234, MathUtil.readShort(b, 1));
      assertEquals(0x01020304, MathUtil.readInt(b, 3));
      assertEquals(-123456789012345L, MathUtil.readLong(b, 7));
      // Rewriting the int at offset 3 touches only bytes 3 to 6, and the negative value reads back
      // signed.
      MathUtil.writeInt(b, 3, -2);
      assertEquals(-2, MathUtil.readInt(b, 3));
   }

   @Test
   public void packEntryIsWhatIntTableParses()
   {
      IntTable t = IntTable.load(5);
      MathUtil.openPack("/9");
      byte[] d = MathUtil.packData(5);
      byte[] empty = MathUtil.packData(14);
      byte[] missing = MathUtil.packData(9999);
      MathUtil.closePack();
      assertEquals(t.rowCount, MathUtil.readInt(d, 0));
      assertEquals(t.columnCount, MathUtil.readInt(d, 4));
      // An entry holds two ints (row count, column count), then one width byte per column, then
      // the cells row by row. Each cell is 1, 2 or 4 bytes wide by its column, so the first cell
      // starts at 8 + columnCount.
      int off = 8 + t.columnCount;
      for (int i = 0; i < t.rowCount; i++)
      {
         for (int j = 0; j < t.columnCount; j++)
         {
            int w = d[8 + j];
            int v = w == 1 ? d[off] : w == 2 ? MathUtil.readShort(d, off) : MathUtil.readInt(d, off);
            assertEquals(t.values[i][j], v);
            off += w;
         }
      }
      // The walk ending exactly at the array's length proves the entry has no trailing bytes.
      assertEquals(d.length, off);
      // Entry 14 and an unknown id both come back as zero-length arrays, not null.
      assertEquals(0, empty.length);
      assertEquals(0, missing.length);
   }

   @Test
   public void pressEdgeLastsOneFrameHoldLastsToRelease()
   {
      // A press counts as "pressed" and sets the key code only until endFrame. It stays "down"
      // until its release, and the released key is cleared by the next endFrame.
      MathUtil.resetInput();
      MathUtil.keyPressed(5);
      assertTrue(MathUtil.isKeyPressed(5));
      assertTrue(MathUtil.isKeyDown(5));
      assertEquals(5, MathUtil.getKeyCode());
      MathUtil.endFrame();
      assertFalse(MathUtil.isKeyPressed(5));
      assertEquals(0, MathUtil.getKeyCode());
      assertTrue(MathUtil.isKeyDown(5));
      MathUtil.keyReleased(5);
      assertFalse(MathUtil.isKeyDown(5));
      assertEquals(5, MathUtil.getReleasedKey());
      MathUtil.endFrame();
      assertEquals(0, MathUtil.getReleasedKey());
   }

   @Test
   public void mapKeyGivesInternalIndices()
   {
      // digits win over their game action: callers take 8 (2) with up and 14 (8) with down
      assertEquals(8, MathUtil.mapKey(Canvas.KEY_NUM2, Canvas.UP));
      assertEquals(14, MathUtil.mapKey(Canvas.KEY_NUM8, Canvas.DOWN));
      assertEquals(16, MathUtil.mapKey(Canvas.KEY_STAR, 0));
      assertEquals(17, MathUtil.mapKey(Canvas.KEY_POUND, 0));
      // Code -6 maps to 18 and -7 to 19. An unknown code with no game action maps to 0.
      assertEquals(18, MathUtil.mapKey(-6, 0));
      assertEquals(19, MathUtil.mapKey(-7, 0));
      assertEquals(5, MathUtil.mapKey(-5, Canvas.FIRE));
      assertEquals(3, MathUtil.mapKey(-3, Canvas.LEFT));
      assertEquals(0, MathUtil.mapKey(-100, 0));
   }

   @Test
   public void randomStaysInHalfOpenRange()
   {
      // callers index arrays with random(0, n) and ask random(min, max + 1) for max included
      boolean low = false;
      boolean high = false;
      // Two thousand draws from random(-4, 4) must stay within -4..3 and must reach both ends. An
      // empty range such as random(7, 7) returns its min.
      for (int i = 0; i < 2000; i++)
      {
         int r = MathUtil.random(-4, 4);
         assertTrue(r >= -4 && r < 4);
         low |= r == -4;
         high |= r == 3;
      }
      assertTrue(low && high);
      assertEquals(7, MathUtil.random(7, 7));
   }

   @Test
   public void textReadsLoadedChunkAndEmptyForMissing() throws Exception
   {
      MathUtil.loadTextChunk("/11", 0);
      assertEquals("T381 %d", MathUtil.text(381));
      assertEquals("T0", MathUtil.text(0));
      // Ids 1023, -1 and 40 << 10 (40960) all give the empty string, not null or an exception.
      assertEquals("", MathUtil.text(1023));
      assertEquals("", MathUtil.text(-1));
      assertEquals("", MathUtil.text(40 << 10));
   }

   @Test
   public void replaceTokenReplacesEveryToken()
   {
      // Every occurrence is replaced, so "%d/%d left" becomes "5/5 left". Text without the token
      // comes back unchanged.
      assertEquals("T381 12", MathUtil.replaceToken("T381 %d", "%d", "12"));
      assertEquals("5/5 left", MathUtil.replaceToken("%d/%d left", "%d", "5"));
      assertEquals("no token", MathUtil.replaceToken("no token", "%d", "5"));
   }
}
