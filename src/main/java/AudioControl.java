import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Three parts under one name: an instance plays the animations of a sprite; the statics run the
 * sound channels (Players of javax.microedition.media) and the background tile layers, which are
 * addressed by a layer id (the game uses layer 0).
 *
 * Tile layer data (three entries of pack /10, passed to createLayer):
 *   header: u16 columns, u16 rows
 *   tiles:  columns x rows tile values, row by row, 8 or 16 bits each (big-endian); all bits set
 *           = no tile. Value v draws frame firstFrame + v of the layer's sprite.
 *   flags:  columns x rows bytes, 1 flip X, 2 flip Y
 * Layer coordinates are map pixels scaled by GameState.zoom; mapWidth and mapHeight are unscaled.
 */
public class AudioControl
{
   // ---- animation player ----

   ImageScaler image;
   int posX;
   int posY;
   // current animation, -1 = none
   int animation = -1;
   // current frame within the animation and ms spent on it
   int frame;
   int time;
   // loops asked by play (-1 = forever) and loops still to run; 0 = finished
   int loops;
   int loopsLeft;
   // lcdui transform: 0 normal, 2 mirrored
   int mirror;
   // percent
   int scale = 100;
   // palette to draw with, -1 = the sprite's current one
   int paletteIndex = -1;

   /**
    * A new player has animation -1, so it draws nothing and reads as finished until play is
    * called.
    */
   AudioControl(ImageScaler sprite, int x, int y)
   {
      image = sprite;
      posX = x;
      posY = y;
   }

   // plays anim loops times (-1 = forever) from its first frame; a negative anim stops
   void play(int anim, int loopCount)
   {
      animation = anim < 0 ? -1 : anim;
      loops = loopCount;
      restart();
   }

   // as play, but keeps the frame when keepFrame is set and anim is already playing
   void setAnimation(int anim, int loopCount, boolean keepFrame)
   {
      // keepFrame on a stopped player (animation -1) falls through to play. Keeping the frame
      // still refills the loop count.
      if (keepFrame && anim == animation && anim >= 0)
      {
         loops = loopCount;
         loopsLeft = loopCount;
      } else
         play(anim, loopCount);
   }

   // back to the first frame with the full loop count
   void restart()
   {
      frame = 0;
      time = 0;
      // A stopped player gets 0 loops left, which update and isFinished read as finished. Loops -1
      // keeps -1 and runs forever; loops 0 finishes at once on frame 0.
      loopsLeft = animation < 0 ? 0 : loops;
   }

   void update(int dt)
   {
      if (animation < 0 || loopsLeft == 0)
         return;
      // Time carries over between calls, so a long dt can pass several frames: with 100 ms frames,
      // dt 250 moves two frames on and leaves 50 ms.
      time += dt;
      int count = image.animFrameCount(animation);
      for (;;)
      {
         int t = image.animFrameTime(animation, frame);
         // A frame time of 0 or less holds the frame for good, which also keeps this loop from
         // running forever.
         if (t <= 0 || time < t)
            break;
         time -= t;
         if (++frame >= count)
         {
            // the last loop ends on the last frame
            if (loopsLeft > 0 && --loopsLeft == 0)
            {
               frame = count - 1;
               time = 0;
               break;
            }
            frame = 0;
         }
      }
   }

   boolean isFinished()
   {
      return animation < 0 || loopsLeft == 0;
   }

   void draw()
   {
      if (animation < 0)
         return;
      // The sprite and its palette are shared, so the palette is put back after the draw.
      int p = image.palette;
      if (paletteIndex >= 0)
         image.setPalette(paletteIndex);
      image.drawAnimation(MathUtil.graphics, animation, frame, posX, posY, mirror, scale);
      image.setPalette(p);
   }

   void setPosition(int x, int y)
   {
      posX = x;
      posY = y;
   }

   void setTransform(int t)
   {
      mirror = t;
   }

   // a new sprite has other animations, so the player stops
   void setSprite(ImageScaler sprite)
   {
      // Setting the same sprite again keeps its animation running.
      if (sprite != image)
      {
         image = sprite;
         play(-1, 0);
      }
   }

   int animationCount()
   {
      return image.animationCount();
   }

   // ---- sound channels: 0 music and ambience, 1 effects ----

   // channel states returned by getState
   static final int SOUND_IDLE = 0;
   static final int SOUND_STOPPED = 11;
   static final int SOUND_PLAYING = 12;

   static Player[] players = new Player[2];
   static int[] tracks = { -1, -1 };

   /**
    * Plays sound (its stream and MIME type as loaded into GameState.soundStreams/soundTypes) on
    * channel, loopCount times (-1 = forever), replacing what the channel played.
    */
   static void playSound(int channel, int sound, int loopCount) throws Exception
   {
      // One player per channel: the old one is closed before the next is built.
      if (players[channel] != null)
      {
         players[channel].close();
         players[channel] = null;
      }
      // The same stream serves every play of this sound, so it is rewound before it is handed to a
      // new player.
      GameState.soundStreams[sound].reset();
      Player p = Manager.createPlayer(GameState.soundStreams[sound], GameState.soundTypes[sound]);
      // getControl needs a realized player, and setLoopCount needs one not yet started, so both
      // calls sit after prefetch and before start.
      p.realize();
      p.prefetch();
      VolumeControl vc = (VolumeControl)p.getControl("VolumeControl");
      if (vc != null)
         vc.setLevel(BaseCanvas.volume);
      // javax.microedition.media rejects a loop count of 0; -1 plays forever.
      p.setLoopCount(loopCount);
      players[channel] = p;
      // The track is read through getCurrentTrack only while the channel has a player.
      tracks[channel] = sound;
      p.start();
   }

   // pauses the channel; its track stays current
   static void stopSound(int channel) throws Exception
   {
      // stop keeps the player, so getState reads SOUND_STOPPED and getCurrentTrack still names its
      // track.
      if (players[channel] != null && players[channel].getState() == Player.STARTED)
         players[channel].stop();
   }

   static void pauseAll()
   {
      for (int i = 0; i < players.length; i++)
      {
         try
         {
            stopSound(i);
         }
         catch (Exception e)
         {
            // A channel whose stop throws is closed and dropped, so it reads idle afterwards.
            players[i].close();
            players[i] = null;
         }
      }
   }

   // 0..100 on every channel
   static void setVolume(int v)
   {
      // Reaches only the players open now; playSound gives later ones BaseCanvas.volume.
      for (int i = 0; i < players.length; i++)
      {
         if (players[i] != null)
         {
            VolumeControl vc = (VolumeControl)players[i].getControl("VolumeControl");
            if (vc != null)
               vc.setLevel(v);
         }
      }
   }

   static int getState(int channel)
   {
      if (players[channel] == null)
         return SOUND_IDLE;
      // Every state but STARTED reads as stopped, a sound that played to its end included.
      return players[channel].getState() == Player.STARTED ? SOUND_PLAYING : SOUND_STOPPED;
   }

   // sound last started on the channel, -1 if none
   static int getCurrentTrack(int channel)
   {
      return players[channel] == null ? -1 : tracks[channel];
   }

   // ---- background tile layers ----

   static final int LAYERS = 2;

   // layer mode byte kept in the RMS header
   static int fontMode;

   // screen and tile size (setViewport)
   static int viewWidth;
   static int viewHeight;
   static int cellWidth;
   static int cellHeight;

   static int[] layerCols = new int[LAYERS];
   static int[] layerRows = new int[LAYERS];
   static short[][] layerTiles = new short[LAYERS][];
   static byte[][] layerFlags = new byte[LAYERS][];
   static ImageScaler[] layerSprites = new ImageScaler[LAYERS];
   static int[] firstFrames = new int[LAYERS];
   static int[] layerColors = new int[LAYERS];
   static int[] viewX = new int[LAYERS];
   static int[] viewY = new int[LAYERS];
   // offscreen buffer of a buffered layer, its position in the layer and the zoom it was drawn at
   static Image[] buffers = new Image[LAYERS];
   static int[] bufferX = new int[LAYERS];
   static int[] bufferY = new int[LAYERS];
   static int[] bufferZoom = new int[LAYERS];
   // {left, top, right, bottom} in layer pixels: to redraw, redrawn by the last updateAll
   static int[][] dirty = new int[LAYERS][];
   static int[][] drawn = new int[LAYERS][];
   // {first column, first row, last column, last row} changed by setTile
   static int[][] changed = new int[LAYERS][];

   static void setViewport(int screenW, int screenH, int tileW, int tileH)
   {
      viewWidth = screenW;
      viewHeight = screenH;
      cellWidth = tileW;
      cellHeight = tileH;
   }

   // empties the layer
   static void clearLayer(int layer)
   {
      layerCols[layer] = 0;
      layerRows[layer] = 0;
      layerTiles[layer] = null;
      layerFlags[layer] = null;
      layerSprites[layer] = null;
      buffers[layer] = null;
      viewX[layer] = 0;
      viewY[layer] = 0;
      dirty[layer] = null;
      drawn[layer] = null;
      changed[layer] = null;
   }

   /**
    * Builds the layer from its map entries (format at the top) and the tile sprite. A buffered
    * layer is drawn through an offscreen image of the screen plus marginX x marginY tiles.
    */
   static void createLayer(int layer, byte[] header, byte[] tiles, byte[] flags, ImageScaler sprite, int firstFrame, int tileBits, int marginX, int marginY, boolean buffered)
   {
      int cols = MathUtil.readShort(header, 0) & 0xFFFF;
      int rows = MathUtil.readShort(header, 2) & 0xFFFF;
      short[] values = new short[cols * rows];
      for (int i = 0; i < values.length; i++)
      {
         // A 16-bit value is kept signed: 0xFFFF, and every value from 0x8000 up, reads negative
         // and draws nothing, like the 8-bit 0xFF turned into -1 below.
         if (tileBits == 16)
            values[i] = MathUtil.readShort(tiles, i * 2);
         else
         {
            int v = MathUtil.readByte(tiles, i) & 0xFF;
            values[i] = (short)(v == 0xFF ? -1 : v);
         }
      }
      layerCols[layer] = cols;
      layerRows[layer] = rows;
      layerTiles[layer] = values;
      // The flags array is kept as passed; setTile writes into that same array.
      layerFlags[layer] = flags;
      layerSprites[layer] = sprite;
      firstFrames[layer] = firstFrame;
      // Sized once from the viewport and margins, so setViewport must run first. A 240x320 view
      // with 16-pixel cells and margins 2 and 2 gives 272x352. A zoom change never resizes it.
      buffers[layer] = buffered ? Image.createImage(viewWidth + marginX * cellWidth, viewHeight + marginY * cellHeight) : null;
      // the first updateAll places the buffer and draws it
      bufferZoom[layer] = -1;
   }

   static void setViewOrigin(int layer, int x, int y)
   {
      viewX[layer] = x;
      viewY[layer] = y;
   }

   static int getViewX(int layer)
   {
      return viewX[layer];
   }

   static int getViewY(int layer)
   {
      return viewY[layer];
   }

   static int mapWidth(int layer)
   {
      return layerCols[layer] * cellWidth;
   }

   static int mapHeight(int layer)
   {
      return layerRows[layer] * cellHeight;
   }

   static int getTileValue(int layer, int tx, int ty)
   {
      return layerTiles[layer][ty * layerCols[layer] + tx];
   }

   // the cell under map point (x, y)
   static void setTile(int layer, int x, int y, int value, int flags)
   {
      // Unscaled map pixels. Division truncates toward zero, so x from -cellWidth + 1 to -1 also
      // lands in column 0.
      int tx = x / cellWidth;
      int ty = y / cellHeight;
      layerTiles[layer][ty * layerCols[layer] + tx] = (short)value;
      layerFlags[layer][ty * layerCols[layer] + tx] = (byte)flags;
      // One box holds every cell changed since the last refreshTiles: cells (1,1) and (5,3) redraw
      // columns 1..5 and rows 1..3.
      int[] c = changed[layer];
      if (c == null)
         changed[layer] = new int[] { tx, ty, tx, ty };
      else
      {
         c[0] = Math.min(c[0], tx);
         c[1] = Math.min(c[1], ty);
         c[2] = Math.max(c[2], tx);
         c[3] = Math.max(c[3], ty);
      }
   }

   // redraws the tiles changed by setTile
   static void refreshTiles(int layer)
   {
      int[] c = changed[layer];
      if (c == null)
         return;
      // Cleared first, so setTile calls after this start a new box.
      changed[layer] = null;
      int z = GameState.zoom;
      // Cells to layer pixels at the current zoom: columns 2..3 with 16-pixel cells at zoom 150
      // give left 48 and right 96.
      int left = c[0] * cellWidth * z / 100;
      int top = c[1] * cellHeight * z / 100;
      int right = (c[2] + 1) * cellWidth * z / 100;
      int bottom = (c[3] + 1) * cellHeight * z / 100;
      invalidate(left, top, right - left, bottom - top, layer);
   }

   // marks the whole buffer for redraw
   static void resetView(int layer)
   {
      // An unbuffered layer keeps no dirty area; drawLayer draws its tiles whole on every call.
      if (buffers[layer] != null)
         dirty[layer] = new int[] { bufferX[layer], bufferY[layer], bufferX[layer] + buffers[layer].getWidth(), bufferY[layer] + buffers[layer].getHeight() };
   }

   // marks a rectangle in layer pixels for redraw
   static void invalidate(int x, int y, int w, int h, int layer)
   {
      // Marks merge into one bounding box, so two marks far apart redraw everything between them.
      int[] d = dirty[layer];
      if (d == null)
         dirty[layer] = new int[] { x, y, x + w, y + h };
      else
      {
         d[0] = Math.min(d[0], x);
         d[1] = Math.min(d[1], y);
         d[2] = Math.max(d[2], x + w);
         d[3] = Math.max(d[3], y + h);
      }
   }

   /**
    * Once per frame: moves the buffer when the view left it or the zoom changed, and redraws the
    * tiles of the area marked since the last frame.
    */
   static void updateAll(int layer)
   {
      Image buffer = buffers[layer];
      if (buffer == null)
         return;
      int w = buffer.getWidth();
      int h = buffer.getHeight();
      if (bufferZoom[layer] != GameState.zoom || viewX[layer] < bufferX[layer] || viewY[layer] < bufferY[layer]
            || viewX[layer] + viewWidth > bufferX[layer] + w || viewY[layer] + viewHeight > bufferY[layer] + h)
      {
         bufferZoom[layer] = GameState.zoom;
         // The buffer is centred on the view with its margin split evenly: a 272-pixel buffer over
         // a 240-pixel view starts 16 pixels left of it. The shift binds looser than the
         // subtraction.
         bufferX[layer] = viewX[layer] - (w - viewWidth >> 1);
         bufferY[layer] = viewY[layer] - (h - viewHeight >> 1);
         // After a move or a zoom change nothing in the buffer is in its place, so the whole
         // buffer is marked.
         resetView(layer);
      }
      int[] d = dirty[layer];
      // drawn keeps this frame's area for target(); dirty starts empty for marks made after this
      // call.
      drawn[layer] = d;
      dirty[layer] = null;
      if (d != null)
      {
         Graphics g = buffer.getGraphics();
         g.setClip(d[0] - bufferX[layer], d[1] - bufferY[layer], d[2] - d[0], d[3] - d[1]);
         g.setColor(0);
         // drawTiles skips cells with no tile, so this black fill is what clears them.
         g.fillRect(d[0] - bufferX[layer], d[1] - bufferY[layer], d[2] - d[0], d[3] - d[1]);
         drawTiles(layer, g, bufferX[layer], bufferY[layer], d);
      }
   }

   // draws the tiles over area (layer pixels) on g, whose origin is at ox, oy of the layer
   private static void drawTiles(int layer, Graphics g, int ox, int oy, int[] area)
   {
      int z = GameState.zoom;
      // cw and ch are the cell size in hundredths of a pixel, so pixel * 100 / cw is a column.
      // With cellWidth 16 and zoom 150, cw is 2400 and layer pixel 100 falls in column 4.
      int cw = cellWidth * z;
      int ch = cellHeight * z;
      int firstCol = Math.max(0, area[0] * 100 / cw);
      int firstRow = Math.max(0, area[1] * 100 / ch);
      // The area's right and bottom are exclusive, hence the -1. The range is clamped to the map,
      // so an area past its edge draws nothing there.
      int lastCol = Math.min(layerCols[layer] - 1, (area[2] - 1) * 100 / cw);
      int lastRow = Math.min(layerRows[layer] - 1, (area[3] - 1) * 100 / ch);
      ImageScaler sprite = layerSprites[layer];
      for (int r = firstRow; r <= lastRow; r++)
      {
         for (int c = firstCol; c <= lastCol; c++)
         {
            int i = r * layerCols[layer] + c;
            int v = layerTiles[layer][i];
            if (v < 0)
               continue;
            int f = layerFlags[layer][i];
            // flip flags to the lcdui transform
            int t = (f & 1) << 1 | (f & 2) >> 1;
            if (z == 100)
               sprite.drawFrame(g, firstFrames[layer] + v, c * cw / 100 - ox, r * ch / 100 - oy, t);
            else
               sprite.drawScaled(g, firstFrames[layer] + v, c * cw / 100 - ox, r * ch / 100 - oy, t, z);
         }
      }
   }

   // blits the layer with its view origin at x, y of g
   static void drawLayer(Graphics g, int layer, int x, int y)
   {
      Image buffer = buffers[layer];
      if (buffer != null)
         g.drawImage(buffer, x + bufferX[layer] - viewX[layer], y + bufferY[layer] - viewY[layer], Graphics.TOP | Graphics.LEFT);
      else
         drawTiles(layer, g, viewX[layer] - x, viewY[layer] - y, new int[] { viewX[layer], viewY[layer], viewX[layer] + viewWidth, viewY[layer] + viewHeight });
   }

   static void setColor(int layer, int argb)
   {
      layerColors[layer] = argb;
   }

   /**
    * Graphics to draw into the layer at layer pixels minus origin[0..1], clipped when clip is set:
    * to rect {left, top, right, bottom}, or without rect to the area the last updateAll redrew.
    * Null when the clip leaves nothing. An unbuffered layer draws on the screen at its view.
    */
   private static Graphics target(int layer, boolean clip, int[] rect, int[] origin)
   {
      Graphics g;
      if (buffers[layer] != null)
      {
         g = buffers[layer].getGraphics();
         origin[0] = bufferX[layer];
         origin[1] = bufferY[layer];
         // Without a rect, a buffered layer is clipped to what the last updateAll redrew. When
         // that redrew nothing, the call draws nothing.
         if (clip && rect == null)
         {
            rect = drawn[layer];
            if (rect == null)
               return null;
         }
      } else
      {
         g = MathUtil.graphics;
         origin[0] = viewX[layer];
         origin[1] = viewY[layer];
      }
      // The clip is saved in origin[2..5] so the caller can restore it; clipRect only narrows the
      // clip that is already set.
      origin[2] = g.getClipX();
      origin[3] = g.getClipY();
      origin[4] = g.getClipWidth();
      origin[5] = g.getClipHeight();
      if (clip && rect != null)
         g.clipRect(rect[0] - origin[0], rect[1] - origin[1], rect[2] - rect[0], rect[3] - rect[1]);
      return g;
   }

   static void fillRect(int layer, int x, int y, int w, int h, boolean clip)
   {
      int[] origin = new int[6];
      Graphics g = target(layer, clip, null, origin);
      if (g == null)
         return;
      int c = g.getColor();
      // lcdui colours carry no alpha, so the alpha byte of the layer colour is dropped.
      g.setColor(layerColors[layer] & 0xFFFFFF);
      g.fillRect(x - origin[0], y - origin[1], w, h);
      g.setColor(c);
      g.setClip(origin[2], origin[3], origin[4], origin[5]);
   }

   /**
    * Draws frame of sprite into the layer at x, y (layer pixels); scaled by MathUtil.scaleX()
    * while option 13 is on.
    */
   static void drawImage(int layer, ImageScaler sprite, int frame, int x, int y, int transform, boolean clip, int[] rect)
   {
      int[] origin = new int[6];
      Graphics g = target(layer, clip, rect, origin);
      if (g == null)
         return;
      int ox = ImageScaler.offsetX;
      int oy = ImageScaler.offsetY;
      // The sprite offset moves by the layer origin so that x, y in layer pixels land in g's
      // space. The old offset is restored after the draw.
      OffsetSetter.setOffset(ox - origin[0], oy - origin[1]);
      if (MathUtil.hasOption(13))
         sprite.drawScaled(g, frame, x, y, transform, MathUtil.scaleX());
      else
         sprite.drawFrame(g, frame, x, y, transform);
      OffsetSetter.setOffset(ox, oy);
      g.setClip(origin[2], origin[3], origin[4], origin[5]);
   }
}
