import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text font of the layouts (GameState.fonts, font ids 0..4), drawn with the platform's lcdui
 * Font so that text shows without glyph art. Wrapping gives a line table: [0] the line count, then
 * per line its first character and the character after its last.
 */
public class FontRenderer
{
   /** Colour the text is drawn in (0xRRGGBB). */
   int color;

   /** Font id 0..4: 0 and 1 small, 2 medium, 3 and 4 large; odd ids are bold. */
   private int id;

   private Font font;

   /** Line table of the last wrapText, kept for lineWidth until releaseCache. */
   private short[] lastLines;

   private String lastText;

   FontRenderer(int id)
   {
      this.id = id;
      color = 0xFFFFFF;
      setStyle(id % 2 == 1 ? Font.STYLE_BOLD : Font.STYLE_PLAIN);
   }

   /** lcdui style bits: 0 plain, 1 bold, 2 italic, 4 underlined. */
   void setStyle(int style)
   {
      int size = id < 2 ? Font.SIZE_SMALL : (id == 2 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE);
      font = Font.getFont(Font.FACE_SYSTEM, style, size);
   }

   void setColor(int rgb)
   {
      color = rgb;
   }

   /** Height of lines lines of text. */
   int getTextHeight(int lines)
   {
      return lines * font.getHeight();
   }

   /**
    * Breaks text into lines no wider than width (0: only at '\n'), at spaces where it can. height
    * is the box height; lines below it are still listed, as callers scroll through them.
    */
   short[] wrapText(String text, int width, int height)
   {
      if (text == null)
      {
         text = "";
      }
      // Each line takes at least one character or one '\n', so length + 1 lines is the most
      // possible: "a\n\n" (3 characters) gives up to 4 lines and 9 entries.
      short[] lines = new short[1 + 2 * (text.length() + 1)];
      int count = 0;
      int start = 0;
      int length = text.length();
      // The <= lets an empty text, or one ending in '\n', end with an empty line.
      while (start <= length)
      {
         int end = start;
         int lastSpace = -1;
         while (end < length && text.charAt(end) != '\n')
         {
            // end > start keeps at least one character on every line, even a character wider than
            // width.
            if (width > 0 && end > start && font.substringWidth(text, start, end - start + 1) > width)
            {
               break;
            }
            if (text.charAt(end) == ' ')
            {
               lastSpace = end;
            }
            end++;
         }
         int next = end;
         // A space at the line's start is not used, so a word wider than width with no earlier
         // space breaks inside itself.
         if (end < length && text.charAt(end) != '\n' && lastSpace > start)
         {
            // the line breaks at its last space, which is not drawn
            end = lastSpace;
            next = lastSpace + 1;
         }
         else if (end < length && text.charAt(end) == '\n')
         {
            next = end + 1;
         }
         lines[1 + 2 * count] = (short)start;
         lines[2 + 2 * count] = (short)end;
         count++;
         if (end >= length && next >= length)
         {
            break;
         }
         start = next;
      }
      lines[0] = (short)count;
      lastLines = lines;
      lastText = text;
      return lines;
   }

   /** Width of the widest of the first lines lines of the last wrapped text. */
   int lineWidth(int lines)
   {
      int widest = 0;
      for (int i = 0; lastLines != null && i < lines && i < lastLines[0]; i++)
      {
         int w = font.substringWidth(lastText, lastLines[1 + 2 * i], lastLines[2 + 2 * i] - lastLines[1 + 2 * i]);
         if (w > widest)
         {
            widest = w;
         }
      }
      return widest;
   }

   /**
    * Draws lines first..last (-1: to the end) of a wrapped text at x, y. The horizontal part of
    * anchor (LEFT, HCENTER, RIGHT) places each line, the vertical part (TOP, VCENTER, BOTTOM) the
    * block of lines drawn.
    */
   void drawWrapped(Graphics g, String text, short[] lines, int x, int y, int first, int last, int anchor)
   {
      // A negative last, or one past the table's count, is clamped to the final line.
      if (last < 0 || last >= lines[0])
      {
         last = lines[0] - 1;
      }
      int lineHeight = font.getHeight();
      int top = y;
      if ((anchor & Graphics.VCENTER) != 0)
      {
         top = y - (last - first + 1) * lineHeight / 2;
      }
      else if ((anchor & Graphics.BOTTOM) != 0)
      {
         top = y - (last - first + 1) * lineHeight;
      }
      int horizontal = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
      g.setFont(font);
      g.setColor(color);
      for (int i = first; i <= last; i++)
      {
         int start = lines[1 + 2 * i];
         int end = lines[2 + 2 * i];
         // Each line is drawn TOP-anchored; an anchor with no horizontal part draws LEFT.
         g.drawSubstring(text, start, end - start, x, top + (i - first) * lineHeight, (horizontal == 0 ? Graphics.LEFT : horizontal) | Graphics.TOP);
      }
   }

   /** Draws text on one line at x, y with an lcdui anchor (VCENTER centres it on y). */
   void drawString(Graphics g, String text, int x, int y, int anchor)
   {
      if (text == null)
      {
         return;
      }
      g.setFont(font);
      g.setColor(color);
      if ((anchor & Graphics.VCENTER) != 0)
      {
         // lcdui drawString does not accept VCENTER, so it becomes TOP, moved up by half a line.
         anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
         y -= font.getHeight() / 2;
      }
      // lcdui rejects an anchor with only one of its two axes set, so the missing axis is filled
      // in.
      if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0)
      {
         anchor |= Graphics.TOP;
      }
      if ((anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) == 0)
      {
         anchor |= Graphics.LEFT;
      }
      g.drawString(text, x, y, anchor);
   }

   /** Drops the line table kept from the last wrapText. */
   void releaseCache()
   {
      lastLines = null;
      lastText = null;
   }
}
