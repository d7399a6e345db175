import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Engine core: resource packs, the byte codec, key and pointer state, screen and drawing helpers,
 * random numbers and tables, text chunks, record stores and the platform.
 */
public final class MathUtil
{
   // ---- platform and frame (set by GameState) ----

   /** The MIDlet. */
   public static MIDlet midlet;

   /** The Display the game canvas is shown on. */
   public static Display displayHandle;

   /** Graphics of the frame being painted. */
   public static Graphics graphics;

   /** Milliseconds since the last frame. */
   public static int frameTime;

   /** Frame counter, advanced by endFrame. */
   public static int frameTick;

   // ---- resource packs ----

   /** Name of the open pack, "" when none is open. */
   static String packName = "";

   /** Bytes of the open pack. */
   static byte[] packBytes;

   /** Entries kept by loadPackRange, by entry index. */
   static byte[][] packRange;

   /**
    * Opens the pack with this classpath name ("/1" … "/10", the language packs). Layout,
    * big-endian: int count N, N + 1 int offsets relative to the end of the offset table, then the
    * entry data; entry i is the bytes [off[i], off[i + 1]).
    */
   public static void openPack(String name)
   {
      // If readPack throws, both fields keep their old values. A missing resource leaves packBytes
      // null, and every entry then reads as empty.
      packBytes = readPack(name);
      packName = name;
   }

   public static void closePack()
   {
      packBytes = null;
      packName = "";
   }

   /** The name of the open pack, or "" when none is open. */
   public static String currentPack()
   {
      return packName;
   }

   /** A new array holding entry n of the open pack; empty when the entry is missing or empty. */
   public static byte[] packData(int n)
   {
      return packEntry(packBytes, n);
   }

   /** Keeps entries first..last of the pack in packRange (last < first: through the last entry). */
   public static void loadPackRange(String name, int first, int last)
   {
      byte[] pack = readPack(name);
      int count = pack == null ? 0 : readInt(pack, 0);
      // A range end below first or past the pack is clamped to the last entry. With no such
      // resource, count is 0 and nothing is kept.
      if (last < first || last >= count)
      {
         last = count - 1;
      }
      // There is one slot per pack entry, so entry i sits at packRange[i]. Slots outside
      // first..last stay null, and the previous range is dropped.
      packRange = new byte[count][];
      for (int i = first; i <= last; i++)
      {
         packRange[i] = packEntry(pack, i);
      }
   }

   /** Keeps every entry of the open pack in packRange. */
   public static void loadData()
   {
      // Reads the pack again from its resource by name rather than using packBytes.
      loadPackRange(packName, 0, -1);
   }

   // whole pack file, or null when there is no such resource
   private static byte[] readPack(String name)
   {
      InputStream in = MathUtil.class.getResourceAsStream(name);
      if (in == null)
      {
         return null;
      }
      try
      {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] buf = new byte[4096];
         int n;
         while ((n = in.read(buf)) > 0)
         {
            out.write(buf, 0, n);
         }
         in.close();
         return out.toByteArray();
      }
      catch (IOException ex)
      {
         throw new RuntimeException("pack " + name + ": " + ex);
      }
   }

   private static byte[] packEntry(byte[] pack, int n)
   {
      // A missing pack or an out-of-range n gives a fresh empty array, never null.
      if (pack == null || n < 0 || n >= readInt(pack, 0))
      {
         return new byte[0];
      }
      // Entry data starts after the count and the count + 1 offsets. E.g. with 3 entries it starts
      // at 4 + 4 * 4 = 20, and entry 1 spans base + off[1] up to base + off[2].
      int base = 4 + 4 * (readInt(pack, 0) + 1);
      // off[n] sits at 4 + 4n and off[n + 1] right after it, so the n < count check keeps both
      // reads inside the table.
      int from = readInt(pack, 4 + 4 * n);
      int to = readInt(pack, 8 + 4 * n);
      byte[] data = new byte[to - from];
      System.arraycopy(pack, base + from, data, 0, data.length);
      return data;
   }

   // ---- byte codec (big-endian; writes return the next offset) ----

   public static byte readByte(byte[] b, int off)
   {
      return b[off];
   }

   public static short readShort(byte[] b, int off)
   {
      // Only the low byte is masked; the high byte's sign extension gives the signed short, e.g.
      // FF 80 reads as -128.
      return (short)((b[off] << 8) | (b[off + 1] & 0xFF));
   }

   public static int readInt(byte[] b, int off)
   {
      // The lower three bytes are masked so their sign bits do not spill into the higher bytes.
      return (b[off] << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
   }

   public static long readLong(byte[] b, int off)
   {
      // The low word is masked to unsigned so its sign does not fill the high 32 bits.
      return ((long)readInt(b, off) << 32) | (readInt(b, off + 4) & 0xFFFFFFFFL);
   }

   public static int writeByte(byte[] b, int off, int v)
   {
      b[off] = (byte)v;
      return off + 1;
   }

   public static int writeShort(byte[] b, int off, int v)
   {
      // The casts keep the low 8 bits of each shift, so v is written truncated to 16 bits.
      b[off] = (byte)(v >> 8);
      b[off + 1] = (byte)v;
      return off + 2;
   }

   public static int writeInt(byte[] b, int off, int v)
   {
      b[off] = (byte)(v >> 24);
      b[off + 1] = (byte)(v >> 16);
      b[off + 2] = (byte)(v >> 8);
      b[off + 3] = (byte)v;
      return off + 4;
   }

   public static int writeLong(byte[] b, int off, long v)
   {
      writeInt(b, off, (int)(v >> 32));
      return writeInt(b, off + 4, (int)v);
   }

   // ---- keys and pointer ----
   // Internal key index: 1 up, 2 down, 3 left, 4 right, 5 fire, 6 + digit for keys 0-9, 16 '*',
   // 17 '#', 18 left soft key, 19 right soft key / back; 0 is no key.

   static long keysHeld;
   static long keysPressed;
   static long keysReleased;
   static int lastPressed;
   static int lastReleased;

   static int pointerX;
   static int pointerY;
   static boolean touching;
   static boolean pointerWasPressed;
   static boolean pointerWasDragged;
   static boolean pointerWasReleased;
   // the pointer moved since it went down
   static boolean pointerMoved;

   // between beginFrame and endFrame; edges that arrive then are kept for the next frame too
   static boolean inFrame;
   /**
    * Edges that arrived while a frame ran; endFrame moves them into the main set.
    */
   static long lateKeysPressed;
   static long lateKeysReleased;
   static int lateLastPressed;
   static int lateLastReleased;
   static boolean latePointerPressed;
   static boolean latePointerDragged;
   static boolean latePointerReleased;
   // the thread painting the states (event 3) sees no key: a key acts in the frame's input and
   // update only, however often the paint runs (the farm's paint also calls GameRules.handleInput)
   static Thread painter;

   /** Turns a MIDP key code and its game action into the internal key index (0 for none). */
   public static int mapKey(int code, int gameAction)
   {
      // Digit codes are checked before game actions, so a number key yields 6..15 even where the
      // device also gives it a direction; e.g. KEY_NUM5 gives 11.
      if (code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9)
      {
         return 6 + code - Canvas.KEY_NUM0;
      }
      switch (code)
      {
      case Canvas.KEY_STAR:
         return 16;
      case Canvas.KEY_POUND:
         return 17;
      // These codes are checked before the game action, so they never come out as a direction or
      // fire.
      case -6:
         return 18;
      case -7:
      case -9:
         return 19;
      default:
         break;
      }
      switch (gameAction)
      {
      case Canvas.UP:
         return 1;
      case Canvas.DOWN:
         return 2;
      case Canvas.LEFT:
         return 3;
      case Canvas.RIGHT:
         return 4;
      case Canvas.FIRE:
         return 5;
      default:
         return 0;
      }
   }

   /**
    * Key indexes 1..63 fit the long bit masks; 0 and anything out of range are ignored. keysHeld
    * changes at once, but while a frame runs the press edge waits in the late set.
    */
   public static synchronized void keyPressed(int key)
   {
      if (key > 0 && key < 64)
      {
         keysHeld |= 1L << key;
         if (inFrame)
         {
            lateKeysPressed |= 1L << key;
            lateLastPressed = key;
         }
         else
         {
            keysPressed |= 1L << key;
            lastPressed = key;
         }
      }
   }

   /**
    * Same routing as keyPressed: during a frame the release edge waits in the late set for
    * endFrame.
    */
   public static synchronized void keyReleased(int key)
   {
      // a key held over a screen change (resetInput) is not released into the new screen
      if (key > 0 && key < 64 && (keysHeld & (1L << key)) != 0L)
      {
         keysHeld &= ~(1L << key);
         if (inFrame)
         {
            lateKeysReleased |= 1L << key;
            lateLastReleased = key;
         }
         else
         {
            keysReleased |= 1L << key;
            lastReleased = key;
         }
      }
   }

   public static synchronized void pointerPressed(int x, int y)
   {
      pointerX = x;
      pointerY = y;
      touching = true;
      // These ORs only ever set a flag. A press outside a frame marks this frame, a press inside
      // one marks the late set, and neither clears an edge already recorded. pointerMoved restarts
      // with each press.
      pointerWasPressed |= !inFrame;
      pointerMoved = false;
      latePointerPressed |= inFrame;
   }

   public static synchronized void pointerDragged(int x, int y)
   {
      pointerX = x;
      pointerY = y;
      pointerWasDragged |= !inFrame;
      // Any drag since the last press keeps isIdle false until the next press or resetInput.
      pointerMoved = true;
      latePointerDragged |= inFrame;
   }

   public static synchronized void pointerReleased(int x, int y)
   {
      pointerX = x;
      pointerY = y;
      touching = false;
      pointerWasReleased |= !inFrame;
      latePointerReleased |= inFrame;
   }

   /** Called when a frame starts, before the states handle input. */
   public static synchronized void beginFrame()
   {
      inFrame = true;
   }

   /**
    * Called once per frame after the states have handled input: this frame's edges give way to
    * those that arrived while the frame ran, which the next frame sees.
    */
   public static synchronized void endFrame()
   {
      // The late edges replace this frame's edges outright, so an edge seen by the frame that just
      // ended is dropped here. An edge that arrived while that frame ran is seen exactly once, by
      // the next frame.
      keysPressed = lateKeysPressed;
      keysReleased = lateKeysReleased;
      lastPressed = lateLastPressed;
      lastReleased = lateLastReleased;
      pointerWasPressed = latePointerPressed;
      pointerWasDragged = latePointerDragged;
      pointerWasReleased = latePointerReleased;
      // Cleared after the copy so the same late edges are not carried into a second frame.
      clearLateEdges();
      inFrame = false;
      frameTick++;
   }

   /** Clears all key and pointer state. */
   public static synchronized void resetInput()
   {
      keysHeld = 0L;
      touching = false;
      pointerMoved = false;
      clearEdges();
      clearLateEdges();
   }

   private static void clearLateEdges()
   {
      lateKeysPressed = 0L;
      lateKeysReleased = 0L;
      lateLastPressed = 0;
      lateLastReleased = 0;
      latePointerPressed = false;
      latePointerDragged = false;
      latePointerReleased = false;
   }

   private static void clearEdges()
   {
      keysPressed = 0L;
      keysReleased = 0L;
      lastPressed = 0;
      lastReleased = 0;
      pointerWasPressed = false;
      pointerWasDragged = false;
      pointerWasReleased = false;
   }

   /** The key pressed this frame, 0 if none. */
   public static int getKeyCode()
   {
      // Calls from the painter thread always see no key, so a paint that handles input cannot act
      // on the same key again.
      return Thread.currentThread() == painter ? 0 : lastPressed;
   }

   /** The key released this frame, 0 if none. */
   public static int getReleasedKey()
   {
      return Thread.currentThread() == painter ? 0 : lastReleased;
   }

   public static boolean isKeyDown(int key)
   {
      return Thread.currentThread() != painter && (keysHeld & (1L << key)) != 0L;
   }

   /** The key went down this frame. */
   public static boolean isKeyPressed(int key)
   {
      return Thread.currentThread() != painter && (keysPressed & (1L << key)) != 0L;
   }

   public static int getPointerX()
   {
      return pointerX;
   }

   public static int getPointerY()
   {
      return pointerY;
   }

   public static boolean isTouching()
   {
      return touching;
   }

   public static boolean isPointerPressed()
   {
      return pointerWasPressed;
   }

   public static boolean isPointerDragged()
   {
      return pointerWasDragged;
   }

   public static boolean isPointerReleased()
   {
      return pointerWasReleased;
   }

   /** No key is held and the pointer has not been dragged since it went down. */
   public static boolean isIdle()
   {
      return keysHeld == 0L && !pointerMoved;
   }

   // ---- screen and drawing ----

   static int options;
   /**
    * Applied to both axes while option 13 is on; 100 draws unscaled.
    */
   static int scalePercent = 100;

   public static int screenWidth()
   {
      return BaseCanvas.screenWidth;
   }

   public static int screenHeight()
   {
      return BaseCanvas.screenHeight;
   }

   public static void setColor(int rgb)
   {
      graphics.setColor(rgb);
   }

   public static void fillRect(int x, int y, int w, int h)
   {
      graphics.fillRect(x, y, w, h);
   }

   /** Sets (does not intersect) the clip of the frame's Graphics. */
   public static void setClip(int x, int y, int w, int h)
   {
      graphics.setClip(x, y, w, h);
   }

   public static int clipX(Graphics g)
   {
      return g.getClipX();
   }

   public static int clipY(Graphics g)
   {
      return g.getClipY();
   }

   public static int clipWidth(Graphics g)
   {
      return g.getClipWidth();
   }

   public static int clipHeight(Graphics g)
   {
      return g.getClipHeight();
   }

   /** Vertical fade from argbFrom at the top to argbTo at the bottom, in steps bands. */
   public static void drawGradient(int x, int y, int w, int h, int argbFrom, int argbTo, int steps)
   {
      if (w <= 0 || h <= 0 || steps <= 0)
      {
         return;
      }
      int[] row = new int[w];
      for (int i = 0; i < steps; i++)
      {
         int color = 0;
         for (int shift = 0; shift < 32; shift += 8)
         {
            // >>> and the mask take each 8-bit channel, alpha included, with no sign spill.
            int from = (argbFrom >>> shift) & 0xFF;
            int to = (argbTo >>> shift) & 0xFF;
            // Each channel is interpolated linearly from the first band to the last; e.g. 0 to 255
            // over 3 bands gives 0, 127, 255. A single band uses argbFrom alone.
            int c = steps > 1 ? from + (to - from) * i / (steps - 1) : from;
            color |= c << shift;
         }
         for (int k = 0; k < w; k++)
         {
            row[k] = color;
         }
         // Band edges come from h * i / steps, so the bands tile all h rows with no gap. E.g. h =
         // 10 and steps = 3 give rows 0-3, 3-6 and 6-10.
         int top = y + h * i / steps;
         int bottom = y + h * (i + 1) / steps;
         for (int yy = top; yy < bottom; yy++)
         {
            // processAlpha is true, so translucent colours blend over what is already drawn.
            graphics.drawRGB(row, 0, w, x, yy, w, 1, true);
         }
      }
   }

   /** Option 13: draw scaled by the percent of setScale; option 15: everything counts as visible. */
   public static boolean hasOption(int opt)
   {
      // Options are the bits of one int, so opt must lie in 0..31.
      return (options & (1 << opt)) != 0;
   }

   public static void beginScale(int opt)
   {
      options |= 1 << opt;
   }

   public static void endScale(int opt)
   {
      options &= ~(1 << opt);
   }

   public static void setScale(int percent)
   {
      scalePercent = percent;
   }

   public static int scaleX()
   {
      return scalePercent;
   }

   public static int scaleY()
   {
      return scalePercent;
   }

   /** Draws an image, scaled by scaleX/scaleY while option 13 is on. */
   public static void drawImage(Graphics g, Image img, int x, int y, int anchor)
   {
      // At 100% the image is drawn as it is, without copying pixels.
      if (hasOption(13) && scalePercent != 100)
      {
         int w = img.getWidth();
         int h = img.getHeight();
         int sw = w * scaleX() / 100;
         int sh = h * scaleY() / 100;
         // A scale that rounds either side down to 0 draws nothing.
         if (sw <= 0 || sh <= 0)
         {
            return;
         }
         int[] src = new int[w * h];
         img.getRGB(src, 0, w, 0, 0, w, h);
         int[] dst = new int[sw * sh];
         for (int j = 0; j < sh; j++)
         {
            // Nearest-neighbour sampling: sy is the start of source row j * h / sh. E.g. a 10x10
            // image at 50% becomes 5x5, and target row 1 reads source row 2.
            int sy = j * h / sh * w;
            for (int i = 0; i < sw; i++)
            {
               dst[j * sw + i] = src[sy + i * w / sw];
            }
         }
         img = Image.createRGBImage(dst, sw, sh, true);
      }
      g.drawImage(img, x, y, anchor);
   }

   /** Draws with the system font on the frame's Graphics; a VCENTER anchor centres the line. */
   public static void drawString(String s, int x, int y, int anchor)
   {
      // MIDP drawString does not accept VCENTER, so it becomes TOP with y moved up by half the
      // font height.
      if ((anchor & Graphics.VCENTER) != 0)
      {
         y -= graphics.getFont().getHeight() >> 1;
         anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
      }
      graphics.drawString(s, x, y, anchor);
   }

   // ---- numbers ----

   static Random rand = new Random();

   static final int[] SIN = new int[256];

   static
   {
      // one turn in 256 steps, fixed point x256
      for (int i = 0; i < 256; i++)
      {
         double v = Math.sin(i * 2.0 * Math.PI / 256.0) * 256.0;
         // Rounds half away from zero so positive and negative values match; e.g. entry 64 is 256
         // and entry 192 is -256.
         SIN[i] = (int)(v < 0 ? v - 0.5 : v + 0.5);
      }
   }

   /** Uniform in [lo, hi); lo when the range is empty. */
   public static int random(int lo, int hi)
   {
      if (hi <= lo)
      {
         return lo;
      }
      return lo + rand.nextInt(hi - lo);
   }

   /** Integer square root, 0 for v <= 0. */
   public static int sqrt(int v)
   {
      if (v <= 0)
      {
         return 0;
      }
      int r = 0;
      // 1 << 30 is the largest power of four an int holds; the loop lowers it to the largest one
      // not above v.
      int bit = 1 << 30;
      while (bit > v)
      {
         bit >>= 2;
      }
      while (bit != 0)
      {
         // Each pass settles one bit of the result; e.g. v = 10 ends with r = 3.
         if (v >= r + bit)
         {
            v -= r + bit;
            r = (r >> 1) + bit;
         }
         else
         {
            r >>= 1;
         }
         bit >>= 2;
      }
      return r;
   }

   /** Sine of step (256 steps a turn), x256. */
   public static int sin(int step)
   {
      // The mask wraps any step, negative ones too: -1 reads entry 255.
      return SIN[step & 255];
   }

   /** Cosine of step (256 steps a turn), x256. */
   public static int cos(int step)
   {
      // A quarter turn is 64 steps.
      return SIN[(step + 64) & 255];
   }

   /** value with separator between groups of group digits (group <= 0: no grouping). */
   public static String formatNumber(long value, int group, String separator)
   {
      String digits = String.valueOf(value < 0 ? -value : value);
      if (group <= 0)
      {
         return value < 0 ? "-" + digits : digits;
      }
      StringBuffer sb = new StringBuffer();
      // The leading group takes the leftover digits; e.g. 1234567 with group 3 and "," gives
      // 1,234,567.
      int first = digits.length() % group;
      if (first == 0)
      {
         first = group;
      }
      sb.append(digits.substring(0, first));
      for (int i = first; i < digits.length(); i += group)
      {
         sb.append(separator);
         sb.append(digits.substring(i, i + group));
      }
      return value < 0 ? "-" + sb.toString() : sb.toString();
   }

   // ---- text ----

   /** Loaded text chunks: text id = chunk << 10 | index. */
   static String[][] texts = new String[0][];

   /** Reads entry chunk of the pack: a short count, then per string a short byte length and UTF-8 bytes. */
   public static void loadTextChunk(String pack, int chunk) throws IOException
   {
      byte[] data = packEntry(readPack(pack), chunk);
      // Counts and lengths are unsigned 16-bit. An entry shorter than 2 bytes loads as an empty
      // chunk.
      int count = data.length < 2 ? 0 : readShort(data, 0) & 0xFFFF;
      String[] strings = new String[count];
      int off = 2;
      for (int i = 0; i < count; i++)
      {
         int len = readShort(data, off) & 0xFFFF;
         strings[i] = new String(data, off + 2, len, "UTF-8");
         off += 2 + len;
      }
      if (chunk >= texts.length)
      {
         // The array grows to chunk + 1 and keeps the chunks already loaded. Skipped slots stay
         // null, which text treats as missing.
         String[][] grown = new String[chunk + 1][];
         System.arraycopy(texts, 0, grown, 0, texts.length);
         texts = grown;
      }
      texts[chunk] = strings;
   }

   /** The string with this id, "" if missing. */
   public static String text(int id)
   {
      // The low 10 bits are the index and the rest the chunk; e.g. id 2050 is chunk 2, string 2.
      int chunk = id >> 10;
      int index = id & 1023;
      if (id < 0 || chunk >= texts.length || texts[chunk] == null || index >= texts[chunk].length)
      {
         return "";
      }
      return texts[chunk][index];
   }

   /** s with every token replaced by value. */
   public static String replaceToken(String s, String token, String value)
   {
      StringBuffer sb = new StringBuffer();
      int from = 0;
      int at;
      while ((at = s.indexOf(token, from)) >= 0)
      {
         sb.append(s.substring(from, at));
         sb.append(value);
         from = at + token.length();
      }
      sb.append(s.substring(from));
      return sb.toString();
   }

   /** a, a space, then b. */
   public static String combineText(String a, String b)
   {
      return a + " " + b;
   }

   // ---- record stores (one record per save store) ----

   /** Record 1 of the store, or null when the store or record is missing. */
   public static byte[] loadRecord(String store)
   {
      RecordStore rs = null;
      try
      {
         rs = RecordStore.openRecordStore(store, false);
         // RMS record ids start at 1, so record 1 is the store's first record. The store is closed
         // in finally on every path.
         return rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
      }
      catch (RecordStoreException ex)
      {
         return null;
      }
      finally
      {
         closeStore(rs);
      }
   }

   public static void saveRecord(String store, byte[] data) throws Exception
   {
      saveRecordRange(store, data, 0, data.length, null);
   }

   /** Writes bytes off..off+len as record 1 of the store. */
   public static void saveRecordRange(String store, byte[] data, int off, int len, Object reserved) throws Exception
   {
      RecordStore rs = RecordStore.openRecordStore(store, true);
      try
      {
         // An empty store gets the record added; otherwise record 1 is replaced, so each store
         // keeps a single record.
         if (rs.getNumRecords() == 0)
         {
            rs.addRecord(data, off, len);
         }
         else
         {
            rs.setRecord(1, data, off, len);
         }
      }
      finally
      {
         closeStore(rs);
      }
   }

   /** Number of records in the store, 0 when it is missing. */
   public static int getRecordCount(String store)
   {
      RecordStore rs = null;
      try
      {
         rs = RecordStore.openRecordStore(store, false);
         return rs.getNumRecords();
      }
      catch (RecordStoreException ex)
      {
         return 0;
      }
      finally
      {
         closeStore(rs);
      }
   }

   /**
    * Value for key in record index + 1 of the store; the record is a list of (long key, long
    * value) pairs. 0 when missing.
    */
   public static long getRecordLong(long key, int index, String store)
   {
      RecordStore rs = null;
      try
      {
         rs = RecordStore.openRecordStore(store, false);
         byte[] rec = rs.getRecord(index + 1);
         // Pairs are 16 bytes, key then value, and a trailing part shorter than 16 bytes is not
         // read. A missing store or record also gives 0, through the catch.
         for (int off = 0; rec != null && off + 16 <= rec.length; off += 16)
         {
            if (readLong(rec, off) == key)
            {
               return readLong(rec, off + 8);
            }
         }
         return 0L;
      }
      catch (RecordStoreException ex)
      {
         return 0L;
      }
      finally
      {
         closeStore(rs);
      }
   }

   /** The last user id, kept as a UTF string in store "UserId"; null when there is none. */
   public static String readUserId()
   {
      byte[] rec = loadRecord("UserId");
      if (rec == null || rec.length < 2)
      {
         return null;
      }
      try
      {
         // The layout is an unsigned 16-bit byte length, then the string bytes, as writeUTF in
         // saveUserId writes them.
         return new String(rec, 2, readShort(rec, 0) & 0xFFFF, "UTF-8");
      }
      catch (IOException ex)
      {
         return null;
      }
   }

   /** Keeps the user id in store "UserId" as the UTF string readUserId reads. */
   public static void saveUserId(String id) throws Exception
   {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      new java.io.DataOutputStream(bytes).writeUTF(id);
      saveRecord("UserId", bytes.toByteArray());
   }

   private static void closeStore(RecordStore rs)
   {
      if (rs != null)
      {
         try
         {
            rs.closeRecordStore();
         }
         catch (RecordStoreException ex)
         {
         }
      }
   }

   // ---- platform ----

   /** The store page, from the MIDlet-Info-URL attribute. */
   public static String getStoreUrl()
   {
      return midlet.getAppProperty("MIDlet-Info-URL");
   }

   public static void openUrl(String url) throws Exception
   {
      midlet.platformRequest(url);
   }

   /** Puts the engine state back to its start: no pack open, no draw options, no input. */
   public static void resetPlatform()
   {
      // Closes the pack, clears every option and all input, and puts the scale back to 100%.
      closePack();
      options = 0;
      scalePercent = 100;
      resetInput();
   }

   /** Loading and splash screens open: counted up on entry (1), down on exit (-1). */
   static int soundState;

   /** Sounds pause while a loading or splash screen is up. */
   public static void setSoundState(int s)
   {
      // The count lets nested screens add up. Sound is paused whenever it is above 0, and nothing
      // here resumes it.
      soundState += s;
      if (soundState > 0)
      {
         AudioControl.pauseAll();
      }
   }
}
