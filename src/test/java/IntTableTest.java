/*
 * Checks IntTable.load in two ways. Table 6 is compared row by row with its text source, which is
 * parsed here. A hand-built pack for table 1 shows that columns 5 and 7 take the values of columns
 * 6 and 8.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Vector;

import org.junit.Test;

/** IntTable: a table has its source's shape and values; patched columns copy their right neighbour. */
public class IntTableTest
{
   // rows of a .tbl source, short rows padded with 0s
   private static int[][] source(int table) throws Exception
   {
      BufferedReader in = new BufferedReader(new FileReader("src/main/data/packs/9/" + table + ".tbl"));
      Vector rows = new Vector();
      int cols = 0;
      String line;
      while ((line = in.readLine()) != null)
      {
         // Text after '#' is dropped. Blank or comment-only lines leave v[0] empty and are
         // skipped.
         String[] v = line.split("#")[0].trim().split("\\s+");
         if (v[0].length() > 0)
         {
            rows.addElement(v);
            // cols is the widest row, and rows shorter than it keep 0s in their extra cells.
            cols = Math.max(cols, v.length);
         }
      }
      in.close();
      int[][] out = new int[rows.size()][cols];
      for (int i = 0; i < out.length; i++)
      {
         String[] v = (String[])rows.elementAt(i);
         for (int j = 0; j < v.length; j++)
         {
            // Integer.decode also reads hex such as 0x10 and signed values.
            out[i][j] = Integer.decode(v[j]).intValue();
         }
      }
      return out;
   }

   @Test
   public void tableHasSourceRowsColumnsAndValues() throws Exception
   {
      int[][] src = source(6);
      IntTable t = IntTable.load(6);
      assertEquals(src.length, t.rowCount);
      assertEquals(src[0].length, t.columnCount);
      for (int i = 0; i < src.length; i++)
      {
         assertArrayEquals("row " + i, src[i], t.values[i]);
      }
   }

   @Test
   public void patchedColumnsCopyTheirRightNeighbour()
   {
      // table 1 has columns 5 and 7 patched from 6 and 8; the packed row makes them differ
      byte[] entry = new byte[8 + 9 + 9];
      int off = MathUtil.writeInt(entry, 0, 1);
      off = MathUtil.writeInt(entry, off, 9);
      for (int j = 0; j < 9; j++)
      {
         entry[off + j] = 1;
         // The second run is 0..8 except 66 at index 6 and 88 at index 8, so copying gives
         // 0,1,2,3,4,66,66,88,88.
         entry[off + 9 + j] = (byte)(j == 6 ? 66 : j == 8 ? 88 : j);
      }
      byte[] pack = new byte[4 + 4 * 3 + entry.length];
      off = MathUtil.writeInt(pack, 0, 2);
      off = MathUtil.writeInt(pack, off, 0);
      off = MathUtil.writeInt(pack, off, 0);
      off = MathUtil.writeInt(pack, off, entry.length);
      System.arraycopy(entry, 0, pack, off, entry.length);
      MathUtil.packBytes = pack;
      // With opensPack false, load reads the pack placed in packBytes. The finally block restores
      // the flag and closes the pack, so later loads open real packs.
      IntTable.opensPack = false;
      IntTable t;
      try
      {
         t = IntTable.load(1);
      }
      finally
      {
         IntTable.opensPack = true;
         MathUtil.closePack();
      }
      assertArrayEquals(new int[] { 0, 1, 2, 3, 4, 66, 66, 88, 88 }, t.values[0]);
   }
}
