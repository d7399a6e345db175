/*
 * Checks Renderer rules that need no screen: layout touch flags, skip prices, storage capacity and
 * the message dialog's fields. It also checks the coordinates BaseCanvas.drawImageRegion computes,
 * using Image and Graphics subclasses that record calls instead of drawing.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Renderer rules that need no display: touch flags, the message dialog, skip prices, storage capacity;
 * and BaseCanvas.drawImageRegion's placing of a sheet's region.
 */
public class RendererTest
{
   @Test
   public void touchFlagSetAndReadOnLoadedLayout()
   {
      GameSetup.initResourceTables();
      GameSetup.ensureLoaded(1, true);
      // 6/1.ui: element 3 (205) is loaded touchable, element 0 (205) is not, element 5 is a 204
      assertTrue(Renderer.isTouchable(1, 3));
      assertFalse(Renderer.isTouchable(1, 0));
      // Flags can be switched both ways. Element 5, the other element kind, also reads back true
      // once set.
      Renderer.setTouchable(1, 0, true);
      Renderer.setTouchable(1, 3, false);
      assertTrue(Renderer.isTouchable(1, 0));
      assertFalse(Renderer.isTouchable(1, 3));
      Renderer.setTouchable(1, 5, true);
      assertTrue(Renderer.isTouchable(1, 5));
   }

   @Test
   public void skipCostsOneGemPerTenMinutesBegun()
   {
      // Zero or negative seconds cost nothing. After that the cost is one gem per 600 seconds
      // begun: 1 and 600 seconds cost 1, 601 costs 2.
      assertEquals(0, Renderer.getSkipCost(0));
      assertEquals(0, Renderer.getSkipCost(-30));
      assertEquals(1, Renderer.getSkipCost(1));
      assertEquals(1, Renderer.getSkipCost(600));
      assertEquals(2, Renderer.getSkipCost(601));
   }

   @Test
   public void capacityCountsPlacedStorageBuildings()
   {
      Unit.initStatics();
      // Two placed 1005 units at a space factor of 25 give 50. The unplaced 1005 and the 1004 add
      // nothing.
      GameState.spaceFactor = 25;
      GameStateRuleTest.addUnit(1005, true);
      GameStateRuleTest.addUnit(1005, true);
      GameStateRuleTest.addUnit(1005, false);
      GameStateRuleTest.addUnit(1004, true);
      assertEquals(50, Renderer.getCapacity());
   }

   @Test
   public void messageDialogTakesItsTextsAndOpensStateNineteen() throws Exception
   {
      GameSetup.initResourceTables();
      GameSetup.ensureLoaded(4, true);
      MathUtil.loadTextChunk("/11", 0);
      // The reset gives the dialog fields and pendingState known starting values. showMessage then
      // stores texts 378 and 379, type 0, and queues state 19.
      GameController.resetGameState();
      Renderer.showMessage(378, 379, 7, 0);
      assertEquals(MathUtil.text(378), GameState.dialogTitle);
      assertEquals(MathUtil.text(379), GameState.dialogText);
      assertEquals(0, GameState.dialogType);
      assertEquals(19, GameState.pendingState);
   }

   @Test
   public void regionCentredOnItsOwnWidth()
   {
      // a 10-wide region at x 20 of a 100-wide sheet, centred on x 50: drawn from 45 to 55
      final int[] drawn = new int[2];
      javax.microedition.lcdui.Image sheet = new javax.microedition.lcdui.Image()
      {
         public int getWidth()
         {
            return 100;
         }
      };
      javax.microedition.lcdui.Graphics g = new javax.microedition.lcdui.Graphics()
      {
         public int getClipX()
         {
            return 0;
         }

         public int getClipY()
         {
            return 0;
         }

         public int getClipWidth()
         {
            return 480;
         }

         public int getClipHeight()
         {
            return 360;
         }

         public void setClip(int x, int y, int w, int h)
         {
            if(w == 10) // the region's clip, not the old clip put back
            {
               drawn[0] = x;
            }
         }

         public void drawImage(javax.microedition.lcdui.Image img, int x, int y, int anchor)
         {
            drawn[1] = x;
         }
      };
      BaseCanvas.useDrawRegion = true;
      // Anchor 17 is HCENTER (1) plus TOP (16) in MIDP Graphics. The clip starts at 50 - 10 / 2 =
      // 45, and the sheet is drawn at 45 - 20 = 25, so its region at x 20 lands inside the clip.
      BaseCanvas.drawImageRegion(g, sheet, 20, 0, 10, 10, 0, 50, 0, 17);
      assertArrayEquals(new int[] { 45, 25 }, drawn);
   }
}
