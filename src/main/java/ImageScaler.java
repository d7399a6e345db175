import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The sprite: modules, frames made of placed modules, animations made of timed frames, and
 * palettes. A sprite is one entry of its group's pack (group 0 "/5", 1 "/7", 2 "/2").
 *
 * Entry format, big-endian (u unsigned, s signed):
 *   u16 moduleCount, then per module: u16 width, u16 height (both at least 1)
 *   u8  paletteCount, then per palette: moduleCount x s32 ARGB (the module is a flat box of it)
 *   u16 frameModuleCount, then per frame module: u16 module, s16 x, s16 y, u8 flags
 *   u16 frameCount, then per frame: u16 first frame module, u8 module count,
 *       u8 rectCount, then per rect: s16 x, s16 y, u16 w, u16 h (hit areas and clip boxes)
 *   u16 animFrameCount, then per animation frame: u16 frame, u16 time in ms (0 holds the frame),
 *       s16 x, s16 y, u8 flags
 *   u16 animCount, then per animation: u16 first animation frame, u8 animation frame count
 * Flags: 1 flip X, 2 flip Y. Offsets are from the point the sprite is drawn at. A marker point
 * is the offset of the first module of its frame (frameStart, getModuleX, getModuleY).
 * Draw transforms are the lcdui ones: 0 none, 2 mirror, 1 flip vertically, 3 both.
 */
public class ImageScaler
{
   // frame tables of ArrayInit
   static int[] frameCounts;
   static short[][] frameIds;
   static ImageScaler[][] frames;
   static int[] loadedCounts;

   // the two shared pixel buffers handed out by BufferPool
   static int[] firstBuffer;
   static int[] secondBuffer;

   // drawing offset added to every draw (OffsetSetter)
   static int offsetX;
   static int offsetY;

   // modules
   short[] moduleWidths;
   short[] moduleHeights;
   int[][] colors;

   // frame modules
   short[] moduleIds;
   short[] moduleX;
   short[] moduleY;
   byte[] moduleFlags;

   // frames
   short[] frameStart;
   byte[] frameModuleCounts;
   short[] rectStart;
   byte[] rectCounts;
   short[] rects;

   // animations
   short[] animFrameIds;
   short[] animFrameTimes;
   short[] animFrameX;
   short[] animFrameY;
   byte[] animFrameFlags;
   short[] animStart;
   byte[] animLengths;

   int paletteCount;
   int palette;

   // module caches per palette: lcdui images, or ARGB pixels when the sprite keeps pixels
   Image[][] images;
   int[][][] pixelCache;

   /**
    * measure writes into this one array and returns it, so every call overwrites the last result.
    * Copy the values out before measuring again.
    */
   private final int[] extent = new int[4];

   /**
    * Parses a sprite entry. The palettes set in paletteMask are cached at once; keepPixels keeps
    * the modules as ARGB arrays instead of lcdui images.
    */
   ImageScaler(byte[] data, int paletteMask, boolean keepPixels)
   {
      int pos = 0;
      // Counts and ids are masked with 0xFFFF, so they run 0..65535 and never go negative.
      int count = MathUtil.readShort(data, pos) & 0xFFFF;
      pos += 2;
      moduleWidths = new short[count];
      moduleHeights = new short[count];
      for (int i = 0; i < count; i++)
      {
         moduleWidths[i] = MathUtil.readShort(data, pos);
         moduleHeights[i] = MathUtil.readShort(data, pos + 2);
         pos += 4;
      }
      // There can be 0..255 palettes. Each palette holds one ARGB value per module, read in module
      // order.
      paletteCount = MathUtil.readByte(data, pos) & 0xFF;
      pos++;
      colors = new int[paletteCount][count];
      for (int p = 0; p < paletteCount; p++)
      {
         for (int i = 0; i < count; i++)
         {
            colors[p][i] = MathUtil.readInt(data, pos);
            pos += 4;
         }
      }

      count = MathUtil.readShort(data, pos) & 0xFFFF;
      pos += 2;
      moduleIds = new short[count];
      moduleX = new short[count];
      moduleY = new short[count];
      moduleFlags = new byte[count];
      for (int i = 0; i < count; i++)
      {
         moduleIds[i] = MathUtil.readShort(data, pos);
         moduleX[i] = MathUtil.readShort(data, pos + 2);
         moduleY[i] = MathUtil.readShort(data, pos + 4);
         moduleFlags[i] = MathUtil.readByte(data, pos + 6);
         // Each frame module record is 7 bytes: module 2, x 2, y 2, flags 1.
         pos += 7;
      }

      count = MathUtil.readShort(data, pos) & 0xFFFF;
      pos += 2;
      frameStart = new short[count];
      frameModuleCounts = new byte[count];
      rectStart = new short[count];
      rectCounts = new byte[count];
      // the rects are gathered in a first pass to size their table
      int rectTotal = 0;
      for (int i = 0, p = pos; i < count; i++)
      {
         int n = MathUtil.readByte(data, p + 3) & 0xFF;
         rectTotal += n;
         p += 4 + n * 8;
      }
      rects = new short[rectTotal * 4];
      // rectTotal is reused as a running rect index for the second pass.
      rectTotal = 0;
      for (int i = 0; i < count; i++)
      {
         frameStart[i] = MathUtil.readShort(data, pos);
         frameModuleCounts[i] = MathUtil.readByte(data, pos + 2);
         rectCounts[i] = MathUtil.readByte(data, pos + 3);
         // rectStart counts in rects, not shorts. Rect r starts at rects[r * 4].
         rectStart[i] = (short)rectTotal;
         pos += 4;
         for (int n = rectCounts[i] & 0xFF; n > 0; n--)
         {
            for (int k = 0; k < 4; k++)
            {
               rects[rectTotal * 4 + k] = MathUtil.readShort(data, pos);
               pos += 2;
            }
            rectTotal++;
         }
      }

      count = MathUtil.readShort(data, pos) & 0xFFFF;
      pos += 2;
      animFrameIds = new short[count];
      animFrameTimes = new short[count];
      animFrameX = new short[count];
      animFrameY = new short[count];
      animFrameFlags = new byte[count];
      for (int i = 0; i < count; i++)
      {
         animFrameIds[i] = MathUtil.readShort(data, pos);
         animFrameTimes[i] = MathUtil.readShort(data, pos + 2);
         animFrameX[i] = MathUtil.readShort(data, pos + 4);
         animFrameY[i] = MathUtil.readShort(data, pos + 6);
         animFrameFlags[i] = MathUtil.readByte(data, pos + 8);
         // Each animation frame record is 9 bytes: frame 2, time 2, x 2, y 2, flags 1.
         pos += 9;
      }

      count = MathUtil.readShort(data, pos) & 0xFFFF;
      pos += 2;
      animStart = new short[count];
      animLengths = new byte[count];
      for (int i = 0; i < count; i++)
      {
         animStart[i] = MathUtil.readShort(data, pos);
         animLengths[i] = MathUtil.readByte(data, pos + 2);
         // Each animation record is 3 bytes: first animation frame 2, count 1.
         pos += 3;
      }

      images = new Image[paletteCount][];
      // Throughout the class, pixelCache being non-null is what marks a sprite that keeps pixels.
      if (keepPixels)
         pixelCache = new int[paletteCount][][];
      for (int p = 0; p < paletteCount; p++)
      {
         // Bit p of paletteMask selects palette p. Palettes left out stay uncached until a draw or
         // cache call builds their modules.
         if ((paletteMask >> p & 1) != 0)
            cachePalette(p, 0, -1, -1);
      }
   }

   // ---- palettes and caches ----

   void setPalette(int p)
   {
      palette = p;
   }

   boolean hasPalette(int p)
   {
      // A palette beyond the parsed count reports no cache instead of failing on the arrays.
      if (p >= paletteCount)
         return false;
      if (pixelCache != null)
         return pixelCache[p] != null;
      return images[p] != null;
   }

   /**
    * Caches modules first..last (last -1 = up to the last module) of palette p. With copyFrom >= 0
    * the modules share the cache of that palette instead.
    */
   void cachePalette(int p, int first, int last, int copyFrom)
   {
      if (last < 0)
         last = moduleWidths.length - 1;
      for (int m = first; m <= last; m++)
      {
         // A palette is only shared when copyFrom already has a cache. Otherwise module m gets its
         // own box in palette p.
         if (copyFrom < 0 || !hasPalette(copyFrom))
            cacheModule(p, m);
         else if (pixelCache != null)
         {
            if (pixelCache[p] == null)
               pixelCache[p] = new int[moduleWidths.length][];
            // The two palettes then hold the same arrays. paint still takes the alpha test and the
            // opaque fill colour from colors[p], so only translucent modules show copyFrom's
            // colour.
            pixelCache[p][m] = pixelCache[copyFrom][m];
         } else
         {
            if (images[p] == null)
               images[p] = new Image[moduleWidths.length];
            // If copyFrom never cached module m, this copies a null. cacheModule builds the entry
            // later on demand.
            images[p][m] = images[copyFrom][m];
         }
      }
   }

   // caches the modules that frame uses in palette p
   void cacheFrame(int p, int frame)
   {
      int start = frameStart[frame];
      for (int k = frameModuleCounts[frame] & 0xFF; --k >= 0; )
         cacheModule(p, moduleIds[start + k]);
   }

   /**
    * Frees the cache of palette p: all of it for frame -1, otherwise only the modules of that
    * frame.
    */
   void dropPalette(int p, int frame)
   {
      // Dropping palette p leaves any palette whose cache was copied from p still holding those
      // entries.
      if (frame < 0)
      {
         if (pixelCache != null)
            pixelCache[p] = null;
         images[p] = null;
         return;
      }
      int start = frameStart[frame];
      for (int k = frameModuleCounts[frame] & 0xFF; --k >= 0; )
      {
         int m = moduleIds[start + k];
         if (pixelCache != null && pixelCache[p] != null)
            pixelCache[p][m] = null;
         if (images[p] != null)
            images[p][m] = null;
      }
   }

   /**
    * Every palette is dropped. Drawing afterwards rebuilds the modules it needs through
    * cacheModule.
    */
   void unload()
   {
      for (int p = 0; p < paletteCount; p++)
         dropPalette(p, -1);
   }

   // builds the cache entry of module m in palette p if it is missing
   private void cacheModule(int p, int m)
   {
      int w = moduleWidths[m];
      int h = moduleHeights[m];
      if (pixelCache != null)
      {
         if (pixelCache[p] == null)
            pixelCache[p] = new int[moduleWidths.length][];
         // An existing entry is kept, so caching the same module twice costs nothing.
         if (pixelCache[p][m] == null)
            pixelCache[p][m] = fill(new int[w * h], w * h, colors[p][m]);
      } else
      {
         if (images[p] == null)
            images[p] = new Image[moduleWidths.length];
         if (images[p][m] == null)
            images[p][m] = Image.createRGBImage(fill(new int[w * h], w * h, colors[p][m]), w, h, true);
      }
   }

   private static int[] fill(int[] pixels, int n, int argb)
   {
      for (int i = 0; i < n; i++)
         pixels[i] = argb;
      return pixels;
   }

   // ARGB pixels of module m in the current palette (the sprite keeps pixels)
   int[] getPixels(int m)
   {
      cacheModule(palette, m);
      return pixelCache[palette][m];
   }

   // ---- modules ----

   int getImageWidth(int m)
   {
      return moduleWidths[m];
   }

   int getImageHeight(int m)
   {
      return moduleHeights[m];
   }

   int getModuleCount(int frame)
   {
      return frameModuleCounts[frame] & 0xFF;
   }

   // module id of the k-th module of frame
   int getModuleImage(int frame, int k)
   {
      return moduleIds[frameStart[frame] + k];
   }

   /**
    * The flags come back as a signed byte. Only bits 1 and 2 are used.
    */
   int getModuleFlags(int frame, int k)
   {
      return moduleFlags[frameStart[frame] + k];
   }

   // offsets of a frame module (index from frameStart)
   int getModuleX(int fm)
   {
      return moduleX[fm];
   }

   int getModuleY(int fm)
   {
      return moduleY[fm];
   }

   /**
    * The value is truncated to 16 bits. It moves the module in every draw and measure of the frame
    * that uses it.
    */
   void setModuleX(int fm, int x)
   {
      moduleX[fm] = (short)x;
   }

   void setModuleY(int fm, int y)
   {
      moduleY[fm] = (short)y;
   }

   // ---- frames ----

   // flip flags (1 X, 2 Y) of an lcdui transform
   static int flipsOf(int transform)
   {
      // lcdui mirror (2) becomes flip X (1), and lcdui flip vertically (1) becomes flip Y (2). So
      // 2 gives 1, 1 gives 2, 3 gives 3, and higher transform bits are ignored.
      return (transform >> 1 & 1) | (transform & 1) << 1;
   }

   // extent {left, top, right, bottom} of frame around its anchor, flipped by flags
   private int[] measure(int frame, int flags)
   {
      int left = 0;
      int top = 0;
      int right = 0;
      int bottom = 0;
      int start = frameStart[frame];
      for (int k = 0, n = frameModuleCounts[frame] & 0xFF; k < n; k++)
      {
         int m = moduleIds[start + k];
         int x = moduleX[start + k];
         int y = moduleY[start + k];
         int w = moduleWidths[m];
         int h = moduleHeights[m];
         // Flipping mirrors the box around the anchor. With x 5 and w 10 the box spans -15..-5
         // instead of 5..15.
         if ((flags & 1) != 0)
            x = -x - w;
         if ((flags & 2) != 0)
            y = -y - h;
         // The first module seeds all four edges. A frame with no modules measures as 0, 0, 0, 0.
         if (k == 0 || x < left)
            left = x;
         if (k == 0 || y < top)
            top = y;
         if (k == 0 || x + w > right)
            right = x + w;
         if (k == 0 || y + h > bottom)
            bottom = y + h;
      }
      extent[0] = left;
      extent[1] = top;
      extent[2] = right;
      extent[3] = bottom;
      return extent;
   }

   int frameOffsetX(int frame)
   {
      return measure(frame, 0)[0];
   }

   int frameOffsetY(int frame)
   {
      return measure(frame, 0)[1];
   }

   int frameWidth(int frame)
   {
      int[] e = measure(frame, 0);
      return e[2] - e[0];
   }

   int frameHeight(int frame)
   {
      int[] e = measure(frame, 0);
      return e[3] - e[1];
   }

   // {left, top, right, bottom} of frame drawn at x, y with transform
   void getFrameBounds(int[] out, int frame, int x, int y, int transform)
   {
      // The bounds are in the caller's coordinates. paint also adds offsetX and offsetY, which are
      // not added here.
      int[] e = measure(frame, flipsOf(transform));
      out[0] = x + e[0];
      out[1] = y + e[1];
      out[2] = x + e[2];
      out[3] = y + e[3];
   }

   int hitAreaCount(int frame)
   {
      return rectCounts[frame] & 0xFF;
   }

   // rect index of frame as {x, y, w, h} from the anchor, written at out[off]
   void getFrameBounds(int frame, int index, int[] out, int off)
   {
      // index is not checked against hitAreaCount(frame). The rect is returned as stored, with no
      // transform applied.
      int r = (rectStart[frame] + index) * 4;
      out[off] = rects[r];
      out[off + 1] = rects[r + 1];
      // x and y are signed, while w and h are read back as unsigned 0..65535.
      out[off + 2] = rects[r + 2] & 0xFFFF;
      out[off + 3] = rects[r + 3] & 0xFFFF;
   }

   void drawFrame(Graphics g, int frame, int x, int y, int transform)
   {
      paint(g, frame, x, y, flipsOf(transform), 100);
   }

   void drawScaled(Graphics g, int frame, int x, int y, int transform, int percent)
   {
      paint(g, frame, x, y, flipsOf(transform), percent);
   }

   /**
    * Draws the modules of frame in the current palette, sizes and offsets scaled by percent.
    * Opaque boxes are filled; translucent ones go through an image, as drawRGB of the emulator
    * ignores the clip.
    */
   private void paint(Graphics g, int frame, int x, int y, int flags, int percent)
   {
      // The global offset is added once to the anchor, before any module is placed.
      x += offsetX;
      y += offsetY;
      // Opaque modules change the colour, so the caller's colour is restored at the end.
      int color = g.getColor();
      int start = frameStart[frame];
      for (int k = 0, n = frameModuleCounts[frame] & 0xFF; k < n; k++)
      {
         int m = moduleIds[start + k];
         int argb = colors[palette][m];
         // Fully transparent modules are skipped before any cache is built for them.
         if (argb >>> 24 == 0)
            continue;
         int w = moduleWidths[m];
         int h = moduleHeights[m];
         int mx = moduleX[start + k];
         int my = moduleY[start + k];
         if ((flags & 1) != 0)
            mx = -mx - w;
         if ((flags & 2) != 0)
            my = -my - h;
         // Offsets are scaled about the anchor with truncation toward zero. mx -20 at 50 percent
         // gives -10.
         int dx = x + mx * percent / 100;
         int dy = y + my * percent / 100;
         int dw = w * percent / 100;
         int dh = h * percent / 100;
         // A module scaled below one pixel, for example w 3 at 30 percent, is not drawn.
         if (dw <= 0 || dh <= 0)
            continue;
         // Fully opaque boxes need no pixels: fillRect draws them within the clip.
         if (argb >>> 24 == 0xFF)
         {
            g.setColor(argb & 0xFFFFFF);
            g.fillRect(dx, dy, dw, dh);
            continue;
         }
         cacheModule(palette, m);
         if (percent == 100 && pixelCache == null)
         {
            g.drawImage(images[palette][m], dx, dy, Graphics.TOP | Graphics.LEFT);
            continue;
         }
         int[] pixels;
         if (pixelCache != null)
            pixels = pixelCache[palette][m];
         else
         {
            // The module is read back from its image into a shared buffer. A new array is made
            // when the buffer cannot hold w * h pixels.
            pixels = BufferPool.getBuffer(null);
            if (pixels.length < w * h)
               pixels = new int[w * h];
            images[palette][m].getRGB(pixels, 0, w, 0, 0, w, h);
         }
         if (percent != 100)
            pixels = PixelArrays.resizePixels(pixels, w, h, percent);
         // Translucent modules that are scaled, or that come from kept pixels, get a new image on
         // every draw.
         g.drawImage(Image.createRGBImage(pixels, dw, dh, true), dx, dy, Graphics.TOP | Graphics.LEFT);
      }
      g.setColor(color);
   }

   /**
    * Resizes a w x h ARGB block by percent (nearest pixel). Without dst the result goes to the
    * shared buffer that src is not, or to a new array when that is too small.
    */
   static int[] scale(int[] src, int w, int h, int percent, int[] dst)
   {
      // Sizes truncate. With percent 0, dw and dh are 0, so the loops never divide by percent.
      int dw = w * percent / 100;
      int dh = h * percent / 100;
      if (dst == null)
      {
         // Passing src makes BufferPool hand out the other shared buffer, so source and
         // destination never overlap. That buffer may also be null or too small.
         dst = BufferPool.getBuffer(src);
         if (dst == null || dst.length < dw * dh)
            dst = new int[dw * dh];
      }
      for (int y = 0; y < dh; y++)
      {
         // Each destination pixel takes the source pixel at or before its scaled position. At 200
         // percent, row 3 reads source row 1.
         int row = (y * 100 / percent) * w;
         for (int x = 0; x < dw; x++)
            dst[y * dw + x] = src[row + x * 100 / percent];
      }
      return dst;
   }

   // ---- animations ----

   int animationCount()
   {
      return animStart.length;
   }

   int animFrameCount(int anim)
   {
      return animLengths[anim] & 0xFF;
   }

   // ms that frame i of anim is shown, 0 = held
   int animFrameTime(int anim, int i)
   {
      // Times are unsigned, 0..65535 ms.
      return animFrameTimes[animStart[anim] + i] & 0xFFFF;
   }

   // draws frame i of anim at x, y; the frame's offset and flags follow the transform
   void drawAnimation(Graphics g, int anim, int i, int x, int y, int transform, int percent)
   {
      // i is not checked against animFrameCount(anim).
      int af = animStart[anim] + i;
      int flags = flipsOf(transform);
      int ax = animFrameX[af];
      int ay = animFrameY[af];
      // The animation offset is a point, so a flip only negates it and subtracts no width.
      if ((flags & 1) != 0)
         ax = -ax;
      if ((flags & 2) != 0)
         ay = -ay;
      // The transform's flips and the animation frame's flags combine by XOR, so a mirrored draw
      // of an X-flipped animation frame is drawn unflipped.
      paint(g, animFrameIds[af], x + ax * percent / 100, y + ay * percent / 100, flags ^ animFrameFlags[af], percent);
   }

   // {left, top, right, bottom} of frame i of anim drawn at x, y with transform
   void getAnimationBounds(int[] out, int anim, int i, int x, int y, int transform)
   {
      int af = animStart[anim] + i;
      int flags = flipsOf(transform);
      int ax = animFrameX[af];
      int ay = animFrameY[af];
      if ((flags & 1) != 0)
         ax = -ax;
      if ((flags & 2) != 0)
         ay = -ay;
      // These bounds are unscaled and match a draw at 100 percent.
      int[] e = measure(animFrameIds[af], flags ^ animFrameFlags[af]);
      out[0] = x + ax + e[0];
      out[1] = y + ay + e[1];
      out[2] = x + ax + e[2];
      out[3] = y + ay + e[3];
   }
}
