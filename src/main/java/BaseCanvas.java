/*
 * Adapts a full-screen game canvas to several handheld models. The constructor parses the device
 * name and software version, sets screen size and input and drawing flags for each model, creates
 * a back buffer and registers for platform key, trackwheel, system and global events. Each paint
 * has renderFrame draw into the back buffer and then copies it to the screen. Backlight, focus,
 * USB and event callbacks pause and restart the game through hideNotify and showNotify. Key
 * callbacks turn platform codes into canvas key codes for keyPressed and keyReleased, handling
 * volume, backgrounding and multi-tap. Static helpers draw image regions, RGB data and an FPS
 * overlay, and unpack gzip streams.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.rim.device.api.compress.GZIPInputStream;
import net.rim.device.api.system.Application;
import net.rim.device.api.system.DeviceInfo;
import net.rim.device.api.system.GlobalEventListener;
import net.rim.device.api.system.KeyListener;
import net.rim.device.api.system.SystemListener2;
import net.rim.device.api.system.TrackwheelListener;
import net.rim.device.api.ui.Keypad;
import net.rim.device.api.ui.Screen;
import net.rim.device.api.ui.UiApplication;

public abstract class BaseCanvas extends Canvas implements KeyListener, TrackwheelListener, GlobalEventListener, SystemListener2
{
   /**
    * Value the key, key-char, repeat, status and trackwheel callbacks return when they don't
    * handle the event themselves. The constructor sets it per model; branches that don't set it
    * keep its current value.
    */
   public static boolean consumesEvents = false;
   /**
    * Read by translateKeyCode and loadSoftKeyIcons. When it is false and large is false, '#'
    * becomes -6 and '@' becomes -7.
    */
   public static boolean softKeysAtBottom = true;
   /**
    * When true, trackwheel clicks and rolls become '5', '2' and '8' key presses; each constructor
    * branch sets it false.
    */
   public static boolean trackwheelAsKeys = false;
   /**
    * When true, drawImageRegion draws untransformed regions itself under a clip; when false, it
    * hands every call to Graphics.drawRegion.
    */
   public static boolean useDrawRegion = true;
   /**
    * Defaults that the constructor overwrites with the model's size, or with the canvas's own size
    * for unlisted models; they size the back buffer.
    */
   public static int screenHeight = 240;
   public static int screenWidth = 320;
   /**
    * Two-digit number parsed from the start of the device name; 91 is folded into 82.
    */
   public static int deviceModel = 88;
   public static String deviceName;
   public static boolean showFps = false;
   /**
    * Only the initial capacity of debugLines; the Vector grows past it.
    */
   static int logCapacity = 4;
   /**
    * Strings that drawFpsOverlay draws, one per text row.
    */
   static Vector debugLines = new Vector(logCapacity);
   /**
    * Time of the previous drawFpsOverlay call, used for its frame rate.
    */
   static long lastFpsTime;
   /**
    * Two-digit number built from the software version string; values above 46 move focus handling
    * into paint.
    */
   public static int osVersion;
   /**
    * Stamped when the backlight comes back on; keyDown swallows keys for 1 second after it.
    */
   public static long resumeTime = 0L;
   /**
    * Set by backlightStateChange; while it is true, paint draws nothing.
    */
   public static boolean backlightOff = false;
   /**
    * Off-screen image of screenWidth x screenHeight; renderFrame draws into backGraphics and paint
    * copies the image to the screen.
    */
   public Image backBuffer = null;
   public Graphics backGraphics = null;
   /**
    * Looked up on the first paint when osVersion is above 46, then kept.
    */
   Screen activeScreen = null;
   /**
    * Pending resume: when set, the next paint with focus calls hideNotify and then showNotify.
    */
   static boolean resumeOnNextPaint = false;
   /**
    * Time of the last paint; a gap of more than 3 seconds requests a resume.
    */
   static long lastPaintTime = System.currentTimeMillis();
   /**
    * Refreshed on every paint; a paint that comes 500 ms or more after it calls showNotify first.
    */
   public static long lastNotifyTime;
   /**
    * Global event identifiers compared in eventOccurred. The first triggers showNotify and the
    * second hideNotify; the third is skipped on models 81 and 82 when both data values are 0.
    */
   public static long eventIdFocus = -1270659756336956134L;
   public static long eventIdBlur = -8246942408779309615L;
   public static long eventIdIgnored = 945659952435832745L;
   /**
    * Master volume, kept within 0..100 and stepped by 10 through handleVolumeKey.
    */
   public static int volume = 100;
   public static char lastKeyChar;
   /**
    * Multi-tap state: the time and character of the last mapped press.
    */
   private static long lastKeyTime = 0L;
   private static char lastMappedKey = 0;
   /**
    * Characters that share one key. A press is matched against each row's first character, and
    * repeated presses walk along that row.
    */
   static final char[][] multiTapKeys = {{'Q', 'W'}, {'E', 'R', '1'}, {'T', 'Y', '2'}, {'U', 'I', '3'}, {'O', 'P'}, {'A', 'S'}, {'D', 'F', '4'}, {'G', 'H', '5'}, {'J', 'K', '6'}, {'L'}, {'Z', 'X'}, {'C', 'V', '7'}, {'B', 'N', '8'}, {'M', '9'}, {' ', '0'}};
   private static int multiTapGroup = 0;
   /**
    * Time the key mapped to -7 went down, or -1 when none is pending. keyUp releases -7 only while
    * it is set, and keyRepeat backgrounds the app after 1.5 seconds.
    */
   public static long backPressTime = -1L;
   /**
    * Platform code of the key now held, or -1; only one key is tracked at a time.
    */
   public static int heldKeyCode = -1;
   /**
    * Key code 1114112 sets endPressed and stamps this time. A key pressed within 500 ms after it
    * is swallowed, and endLongPressed tells keyUp to drop that key's release too.
    */
   public static long lastEndPressTime = System.currentTimeMillis();
   public static boolean endPressed = false;
   public static boolean endLongPressed = false;
   /**
    * Three icons cut from the soft key sheet by loadSoftKeyIcons; null until that succeeds.
    */
   public static Image[] softKeyIcons;
   /**
    * Read by translateKeyCode and loadSoftKeyIcons, where it is checked ahead of softKeysAtBottom.
    */
   public static boolean large = false;

   public BaseCanvas()
   {
      deviceName = DeviceInfo.getDeviceName();
      // Throws if the device name is shorter than two characters or doesn't start with two digits.
      deviceModel = Integer.parseInt(deviceName.substring(0, 2));
      String softwareVer = DeviceInfo.getSoftwareVersion();
      // Joins the first and third characters of the version string; for example, '4' and '7' give
      // 47, which is above the 46 threshold used throughout.
      osVersion = Integer.parseInt(new StringBuffer().append(String.valueOf(softwareVer.charAt(0))).append(String.valueOf(softwareVer.charAt(2))).toString());
      // Model 91 becomes 82 here, so it takes the 82 settings below and matches every later check
      // for 82.
      if(deviceModel == 91)
      {
         deviceModel = 82;
      }
      if(deviceModel == 87)
      {
         softKeysAtBottom = false;
         trackwheelAsKeys = false;
         useDrawRegion = true;
      }
      else if(deviceModel == 83)
      {
         softKeysAtBottom = true;
         trackwheelAsKeys = false;
         useDrawRegion = false;
         consumesEvents = true;
      }
      else if(deviceModel == 81)
      {
         consumesEvents = true;
         screenHeight = 260;
         screenWidth = 240;
         softKeysAtBottom = true;
         trackwheelAsKeys = false;
         useDrawRegion = true;
      }
      else if(deviceName.equals("9020") || deviceModel == 97)
      {
         // Reached by model 97 or by the full device name tested above. That name, like the one in
         // the next branch, starts with 90, so both branches must stay ahead of the model 90
         // branch.
         screenHeight = 360;
         screenWidth = 480;
         softKeysAtBottom = true;
         trackwheelAsKeys = false;
         useDrawRegion = true;
         consumesEvents = true;
      }
      else if(deviceName.equals("9000"))
      {
         screenHeight = 320;
         screenWidth = 480;
         softKeysAtBottom = true;
         trackwheelAsKeys = false;
         useDrawRegion = false;
         consumesEvents = false;
      }
      else if(deviceModel == 90)
      {
         screenHeight = 320;
         screenWidth = 480;
         softKeysAtBottom = false;
         trackwheelAsKeys = false;
         useDrawRegion = false;
         consumesEvents = false;
      }
      else if(deviceModel == 89)
      {
         screenHeight = 360;
         screenWidth = 480;
         softKeysAtBottom = true;
         trackwheelAsKeys = false;
         useDrawRegion = true;
         consumesEvents = true;
      }
      else if(deviceModel == 82)
      {
         screenHeight = 320;
         screenWidth = 240;
         softKeysAtBottom = true;
         trackwheelAsKeys = false;
         useDrawRegion = false;
         consumesEvents = true;
      }
      else if(deviceModel == 96)
      {
         screenHeight = 360;
         screenWidth = 480;
         softKeysAtBottom = true;
         trackwheelAsKeys = false;
         useDrawRegion = false;
         consumesEvents = true;
      }
      else if(deviceModel == 85 || deviceModel == 93 || deviceModel == 92)
      {
         // Within models 85, 92 and 93, one full device name gets the larger screen.
         if(deviceName.equals("9360"))
         {
            screenHeight = 360;
            screenWidth = 480;
            softKeysAtBottom = true;
            trackwheelAsKeys = false;
            useDrawRegion = true;
            consumesEvents = true;
         }
         else
         {
            screenHeight = 240;
            screenWidth = 320;
            softKeysAtBottom = true;
            trackwheelAsKeys = false;
            useDrawRegion = false;
            consumesEvents = true;
         }
      }
      else
      {
         // Unlisted models use the canvas's reported size; consumesEvents keeps its current value.
         screenHeight = this.getHeight();
         screenWidth = this.getWidth();
         softKeysAtBottom = true;
         trackwheelAsKeys = false;
         useDrawRegion = true;
      }

      // Sized from the values just chosen, so each branch above must set them first.
      this.backBuffer = Image.createImage(screenWidth, screenHeight);
      this.backGraphics = backBuffer.getGraphics();
      // After these calls the canvas receives the platform key, trackwheel, system and global
      // callbacks below, on top of the standard canvas callbacks.
      Application.getApplication().addKeyListener(this);
      Application.getApplication().addTrackwheelListener(this);
      Application.getApplication().addSystemListener(this);
      Application.getApplication().addGlobalEventListener(this);
      // Runs last because it reads large and softKeysAtBottom, which the branches above set.
      loadSoftKeyIcons();
   }

   public void batteryGood()
   {
   }

   public void batteryLow()
   {
   }

   public void batteryStatusChange(int status)
   {
   }

   public void powerOff()
   {
   }

   public void powerUp()
   {
   }

   public void backlightStateChange(boolean on)
   {
      // Recorded before the checks below, so paint stops drawing even when the rest of the method
      // is skipped.
      backlightOff = !on;
      // Operator precedence pairs the focus test with the version test: the rest runs only in the
      // foreground and, above version 46, only while the active screen has focus.
      if(!Application.getApplication().isForeground() || !UiApplication.getUiApplication().getActiveScreen().isFocus() && osVersion > 46)
      {
         return;
      }

      if(!on)
      {
         // Above 46, the next focused paint also resumes the game through resumeOnNextPaint.
         if(osVersion > 46)
         {
            resumeOnNextPaint = true;
         }

         AudioControl.pauseAll();
         this.hideNotify();
      }
      else if(on && Application.getApplication().isForeground())
      {
         // Opens the one-second window in which keyDown swallows keys.
         resumeTime = System.currentTimeMillis();
         this.showNotify();
      }
   }

   public void cradleMismatch(boolean arg0)
   {
   }

   public void fastReset()
   {
   }

   public void powerOffRequested(int arg0)
   {
   }

   public void usbConnectionStateChange(int status)
   {
      // On the listed models, a status of 1 restarts the game by pausing and resuming it at once.
      if((deviceModel == 90 || deviceModel == 82 || deviceModel == 85 || deviceModel == 97) && status == 1)
      {
         this.hideNotify();
         this.showNotify();
      }
   }

   public void paint(Graphics g)
   {
      // Nothing is drawn while the backlight is off, not even the previous frame.
      if(backlightOff)
      {
         return;
      }

      // lastNotifyTime is refreshed on every paint, so showNotify runs here only when paints have
      // stopped for at least 500 ms.
      if(System.currentTimeMillis() - lastNotifyTime >= 500L)
      {
         this.showNotify();
      }

      lastNotifyTime = System.currentTimeMillis();
      // A gap of more than 3 seconds between paints marks a resume, which acts only in the
      // version-above-46 block below.
      if(System.currentTimeMillis() - lastPaintTime > 3000L)
      {
         resumeOnNextPaint = true;
      }

      lastPaintTime = System.currentTimeMillis();

      if(osVersion > 46)
      {
         // Looked up once and cached; later changes of the active screen are not picked up.
         if(activeScreen == null)
         {
            activeScreen = UiApplication.getUiApplication().getActiveScreen();
         }

         // Without focus the previous frame is shown again, audio paused and the game hidden;
         // resumeOnNextPaint makes the regained-focus paint resume it.
         if(!activeScreen.isFocus())
         {
            g.drawImage(backBuffer, 0, 0, 0);
            resumeOnNextPaint = true;
            AudioControl.pauseAll();
            this.hideNotify();
            return;
         }
         else if(resumeOnNextPaint)
         {
            // Focus is back after a pause, so the game resumes through a hide/show pair.
            resumeOnNextPaint = false;
            hideNotify();
            showNotify();
         }
      }

      // The frame is finished in the back buffer and then copied whole to the screen.
      renderFrame(backGraphics);
      g.drawImage(backBuffer, 0, 0, 0);
      if(showFps)
         drawFpsOverlay(g);
   }

   /**
    * Subclasses draw a whole frame here into the back buffer's Graphics; this version draws
    * nothing.
    */
   public void renderFrame(Graphics g)
   {
   }

   public void eventOccurred(long guid, int data0, int data1, Object object0, Object object1)
   {
      // Above version 46, focus changes are handled in paint, so global events are ignored here.
      if(osVersion > 46)
      {
         return;
      }

      if(shouldIgnoreEvents())
      {
         if(!Application.getApplication().isForeground())
         {
            return;
         }
      }
   
      // Models 81 and 82 route all events but the all-zero ignored one to handleFocusEvent.
      if(deviceModel == 81 || deviceModel == 82)
      {
         if(guid == eventIdIgnored && data0 == 0 && data1 == 0)
         {
            return;
         }
         
         handleFocusEvent(data0, data1, Application.getApplication().isForeground());
         return;
      }

      // For other models, the focus identifier or a data0 of 0 or 2 resumes the game. The blur
      // identifier or a data0 of 1 pauses it, but only in the foreground; any other data0 is
      // ignored.
      if(guid != eventIdFocus)
      {
         if(guid == eventIdBlur)
         {
            if(Application.getApplication().isForeground())
            {
               this.hideNotify();
            }

            return;
         }
   
         if(data0 == 1)
         {
           if(Application.getApplication().isForeground())
            {
               this.hideNotify();
            }
            return;
         }
         else if(data0 != 2 && data0 != 0)
         {
            return;
         }
      }

      this.showNotify();
   }

   public static boolean shouldIgnoreEvents()
   {
      return false;
   }

   /**
    * The data pair (1, 0) pauses the game on every model. On models 81 and 82, the pairs (0, 0),
    * (2, 0) and (2, 1) resume it in the foreground; other pairs do nothing.
    */
   public final void handleFocusEvent(int data0, int data1, boolean isForeground)
   {
      if(data0 == 1 && data1 == 0)
      {
         this.hideNotify();
         if(osVersion > 46)
         {
            resumeOnNextPaint = true;
         }

         return;
      }

      if(deviceModel == 81 || deviceModel == 82)
      {
         if((data0 == 0 && data1 == 0 || data0 == 2 && data1 == 0 || data0 == 2 && data1 == 1) && isForeground)
         {
            this.showNotify();
            return;
         }

         if((data0 == 0 && data1 == 0 || data0 == 2 && data1 == 0) && isForeground)
         {
            this.showNotify();
            return;
         }
      }
   }

   /**
    * With trackwheelAsKeys off, the return value only reports the event as consumed or not,
    * through consumesEvents.
    */
   public boolean trackwheelClick(int status, int time)
   {
      if(trackwheelAsKeys)
      {
         // The '5' key is used as fire; the trackwheel unclick below releases it.
         this.keyPressed(KEY_NUM5);
         return true;
      }

      return consumesEvents;
   }

   /**
    * A negative amount presses '2' and a positive one '8', and zero does nothing; no release is
    * sent for these presses.
    */
   public boolean trackwheelRoll(int amount, int status, int time)
   {
      if(trackwheelAsKeys)
      {
         if(amount < 0)
         {
            // Rolling up gives '2', down gives '8'.
            this.keyPressed(KEY_NUM2);
         }
         else if(amount > 0)
         {
            this.keyPressed(KEY_NUM8);
         }
      }

      return consumesEvents;
   }

   public boolean trackwheelUnclick(int status, int time)
   {
      if(trackwheelAsKeys)
      {
         this.keyReleased(KEY_NUM5);
      }
      return consumesEvents;
   }

   /**
    * Converts a platform code with Keypad.key and swaps four results for codes this class uses:
    * -7, which is tracked through backPressTime; -6; and 2000 and 2001, which handleSystemKey acts
    * on. Other values pass through unchanged.
    */
   static int mapPlatformKey(int code)
   {
      int key = Keypad.key(code);
      if(key == 27)
      {
         return -7;
      }
      else if(key == 18)
      {
         return 2001;
      }
      else if(key == 4098)
      {
         return -6;
      }
      else if(key == 17)
      {
         return 2000;
      }

      return key;
   }

   /**
    * Codes 4096 and 4097 step the volume up or down by 10 and report the key as handled.
    */
   public final boolean handleVolumeKey(int code)
   {
      if(code == 4096)
      {
         increaseVolume(10);
         return true;
      }
      else if(code == 4097)
      {
         decreaseVolume(10);
         return true;
      }

      return false;
   }

   /**
    * Returns true for codes that must not reach keyPressed. Code 273 counts only on models 90 and
    * 83; 19 and 4099 are swallowed with no action.
    */
   public final boolean handleSystemKey(int code)
   {
      if((deviceModel == 90 || deviceModel == 83) && code == 273)
      {
         return true;
      }
      else if(code == 19)
      {
         return true;
      }
      else if(code == 4099)
      {
         return true;
      }
      else if(code == 2001)
      {
         // Code 2001 sends the app to the background and pauses; above 46 it also marks a resume
         // for the next paint with focus.
         Application.getApplication().requestBackground();
         if(osVersion > 46)
         {
            resumeOnNextPaint = true;
         }

         this.hideNotify();
         return true;
      }
      else if(code == 2000)
      {
         // Code 2000 restarts the game in place through a hide/show pair.
         this.hideNotify();
         this.showNotify();
         if(osVersion > 46)
         {
            resumeOnNextPaint = true;
         }

         return true;
      }

      return false;
   }

   /**
    * keyUp reports these three codes as not consumed.
    */
   public static boolean isSystemKeyCode(int keyCode)
   {
      if(keyCode == 4099)
      {
         return true;
      }
      else if(keyCode == 2001)
      {
         return true;
      }
      else if(keyCode == 2000)
      {
         return true;
      }

      return false;
   }

   /**
    * Example: at 95, adding 10 gives 105, which is clamped to 100. If AudioControl.setVolume
    * throws, volume keeps the new value and the error is dropped.
    */
   public static void increaseVolume(int amount)
   {
      volume += amount;
      if(volume > 100)
      {
         volume = 100;
      }

      try
      {
         AudioControl.setVolume(volume);
      }
      catch(Exception e)
      {
         return;
      }
   }

   /**
    * Example: at 5, subtracting 10 gives -5, which is clamped to 0; errors from setVolume are
    * dropped the same way.
    */
   public static void decreaseVolume(int amount)
   {
      volume -= amount;
      if(volume < 0)
      {
         volume = 0;
      }

      try
      {
         AudioControl.setVolume(volume);
      }
      catch(Exception e)
      {
         return;
      }
   }

   // Cycles through the letters sharing a key when the same key is pressed again within 1.5 seconds
   private static char nextMultiTapChar(char keyChar)
   {
      long time = System.currentTimeMillis();
      int row = -1;

      // Only the first character of a row identifies a key; a later character such as 'W' is not
      // found and comes back unchanged.
      for(int i = 0; i < multiTapKeys.length; ++i)
      {
         if(keyChar == multiTapKeys[i][0])
         {
            row = i;
         }
      }

      if(row == -1)
      {
         return keyChar;
      }

      multiTapGroup = row;
      // A first press, or a press 1.5 seconds or more after the last, returns the key's own
      // character.
      if(time - lastKeyTime >= 1500L)
      {
         lastMappedKey = keyChar;
         lastKeyTime = time;
         return keyChar;
      }

      int index;
      // Finds the slot of the last mapped character. The loop stops at the last slot, which wraps
      // to slot 0, and so does a character from another row. Example: 'E' pressed three more
      // times, each within 1.5 s, gives 'R', '1', then 'E' again; 'E' followed quickly by 'T'
      // gives 'T'.
      for(index = 0; index < multiTapKeys[multiTapGroup].length - 1 && lastMappedKey != multiTapKeys[multiTapGroup][index]; ++index);

      int next;
      if(index >= multiTapKeys[multiTapGroup].length - 1)
      {
         next = 0;
      }
      else
      {
         next = index + 1;
      }

      lastMappedKey = multiTapKeys[multiTapGroup][next];
      lastKeyTime = time;
      return multiTapKeys[multiTapGroup][next];
   }

   public boolean keyDown(int keyCode, int time)
   {
      // Keys in the first second after the backlight returns are reported as consumed and
      // otherwise dropped.
      if(System.currentTimeMillis() - resumeTime < 1000L)
      {
         return true;
      }
      else if(keyCode == 1114112)
      {
         // Code 1114112 restarts the game, opens a 500 ms window, and is reported as not consumed.
         lastEndPressTime = System.currentTimeMillis();
         endPressed = true;
         this.hideNotify();
         this.showNotify();
         if(osVersion > 46)
         {
            resumeOnNextPaint = true;
         }

         return false;
      }
      else if(endPressed && System.currentTimeMillis() - lastEndPressTime <= 500L)
      {
         // A key pressed within that window is held but never pressed, and keyUp drops its
         // release.
         endPressed = false;
         endLongPressed = true;
         heldKeyCode = keyCode;
         return true;
      }
      else if(heldKeyCode != -1)
      {
         // A second key while one is held releases the held key and drops the new press, so
         // keyPressed never sees two keys at once.
         keyUp(heldKeyCode, time);
         return true;
      }
      else
      {
         heldKeyCode = keyCode;
         this.lastKeyChar = Keypad.map(keyCode);
         Keypad.key(keyCode);
         if(deviceModel == 81 || deviceModel == 82)
         {
            // Models 81 and 82 replace the character with the multi-tap cycle.
            this.lastKeyChar = nextMultiTapChar(this.lastKeyChar);
         }
         

         int mapped;
         // A result of -1 leaves the key unconsumed, while heldKeyCode stays set until the key's
         // release.
         if((mapped = mapPlatformKey(keyCode)) != -1)
         {
            // System keys stop here and are reported as not consumed.
            if(handleSystemKey(mapped))
            {
               return false;
            }
            else
            {
               if(mapped == -7)
               {
                  // Stamps the press so keyRepeat can time a long hold and keyUp will release it.
                  backPressTime = System.currentTimeMillis();
               }
   
               this.keyPressed(translateKeyCode(mapped));
               return true;
            }
         }
         else
         {
            return false;
         }
      }
   }

   public boolean keyUp(int keyCode, int time)
   {
      // Code 1114112 has no release handling and leaves heldKeyCode untouched.
      if(keyCode == 1114112)
      {
         return false;
      }
      else if(heldKeyCode == -1)
      {
         // With nothing held, the release does nothing; this covers a key already released through
         // keyDown and the press that keyDown dropped.
         return false;
      }
      else
      {
         heldKeyCode = -1;
         // Clears the flag for the key swallowed after code 1114112; no keyReleased is sent for
         // it.
         if(endLongPressed)
         {
            endLongPressed = false;
            return true;
         }
         else
         {
            lastKeyChar = '\uffff';
            int mapped;
            if((mapped = mapPlatformKey(keyCode)) != -1)
            {
               if(!handleVolumeKey(mapped) || !handleSystemKey(mapped))
               {
                  if(mapped == -7)
                  {
                     // For -7 with no stamped press no release is sent; a matched press clears the
                     // stamp here.
                     if(backPressTime == -1L)
                     {
                        return true;
                     }
   
                     backPressTime = -1L;
                  }
   
                  mapped = translateKeyCode(mapped);
                  this.keyReleased(mapped);
               }
   
               // The release is consumed unless the code is one of isSystemKeyCode's three.
               if(!isSystemKeyCode(mapped))
               {
                  return true;
               }
            }
   
            return false;
         }
      }
   }

   public boolean keyChar(char character, int status, int time)
   {
      return consumesEvents;
   }

   public boolean keyRepeat(int keyCode, int time)
   {
      int mapped = mapPlatformKey(keyCode);
      // Holding the key mapped to -7 for more than 1.5 seconds after its keyDown backgrounds and
      // pauses the app. Later repeats do the same while backPressTime stays set.
      if(mapped == -7 && backPressTime != -1L && System.currentTimeMillis() - backPressTime > 1500L)
      {
         Application.getApplication().requestBackground();
         this.hideNotify();
      }

      return consumesEvents;
   }

   public boolean keyStatus(int keyCode, int time)
   {
      return consumesEvents;
   }

   /**
    * Converts a code from mapPlatformKey into canvas key codes. 8 becomes -9, and 1, 2, 5 and 6
    * become '1', '4', '6' and '8'; other codes go through Keypad.map(key, 257) and are matched as
    * characters.
    */
   protected static int translateKeyCode(int key)
   {
      if(key == 8)
      {
         return -9;
      }
      else
      {
         switch(key)
         {
         case 1:
            return KEY_NUM1;
         case 2:
            return KEY_NUM4;
         case 5:
            return KEY_NUM6;
         case 6:
            return KEY_NUM8;
         // When large is false, case 36 falls through to case 71, and both fall into default if no
         // test returns, so 36 and 71 can still map by character.
         case 36:
            if(large)
            {
               return -7;
            }
         case 71:
            if(!softKeysAtBottom && !large)
            {
               return KEY_POUND;
            }
         default:
            char keyChar = Keypad.map(key, 257);
            switch(keyChar)
            {
            // '\n' gives -6 only when large is true; otherwise it breaks out and the code comes
            // back unchanged.
            case '\n':
               if(large)
               {
                  return -6;
               }
               break;
            // With soft keys not at the bottom and large false, '#' becomes -6 and '@' becomes -7;
            // otherwise '#' is the pound key and '@' keeps its code.
            case '#':
               if(!softKeysAtBottom && !large)
               {
                  return -6;
               }
               return KEY_POUND;
            case '*':
               return KEY_STAR;
            case '0':
               return KEY_NUM0;
            case '1':
               return KEY_NUM1;
            case '2':
               return KEY_NUM2;
            case '3':
               return KEY_NUM3;
            case '4':
               return KEY_NUM4;
            case '5':
               return KEY_NUM5;
            case '6':
               return KEY_NUM6;
            case '7':
               return KEY_NUM7;
            case '8':
               return KEY_NUM8;
            case '9':
               return KEY_NUM9;
            case '@':
               if(softKeysAtBottom || large)
               {
                  return key;
               }
               return -7;
            }
         }
      }

      // Unmatched codes and characters come back unchanged.
      return key;
   }

   /**
    * Cuts regions from the sheet /icon_softkey.png. softKeyIcons gets the 31-, 24- and 18-pixel
    * squares at (1,74), (33,74) and (33,99).
    */
   public static void loadSoftKeyIcons()
   {
      try
      {
         Image imgIconSoftkey = Image.createImage("/icon_softkey.png");
         if(large)
         {
            Image.createImage(imgIconSoftkey, 37, 30, 11, 18, 0);
            Image.createImage(imgIconSoftkey, 25, 30, 11, 18, 0);
         }
         else if(softKeysAtBottom)
         {
            Image.createImage(imgIconSoftkey, 1, 15, 19, 14, 0);
            Image.createImage(imgIconSoftkey, 22, 15, 19, 14, 0);
         }
         else
         {
            Image.createImage(imgIconSoftkey, 1, 30, 11, 18, 0);
            Image.createImage(imgIconSoftkey, 13, 30, 11, 18, 0);
         }

         Image.createImage(imgIconSoftkey, 0, 49, 17, 24, 0);
         Image.createImage(imgIconSoftkey, 17, 49, 17, 24, 0);
         Image.createImage(imgIconSoftkey, 37, 30, 11, 18, 0);
         Image.createImage(imgIconSoftkey, 37, 49, 11, 18, 0);
         Image.createImage(imgIconSoftkey, 1, 106, 15, 14, 0);
         softKeyIcons = new Image[3];
         softKeyIcons[0] = Image.createImage(imgIconSoftkey, 1, 74, 31, 31, 0);
         softKeyIcons[1] = Image.createImage(imgIconSoftkey, 33, 74, 24, 24, 0);
         softKeyIcons[2] = Image.createImage(imgIconSoftkey, 33, 99, 18, 18, 0);
      }
      catch(Throwable e)
      {
         // Any failure is printed and leaves softKeyIcons null or partly filled.
         e.printStackTrace();
      }

   }

   /**
    * Draws the width x height region at (x_src, y_src) of src. With useDrawRegion true and no
    * transform, it clips to the destination rectangle within the current clip, draws the whole
    * image shifted back by the source origin, and then restores the clip. Example: a region at
    * (32, 0) drawn at (100, 50) places the image at (68, 50), clipped from (100, 50).
    */
   public static void drawImageRegion(Graphics g, Image src, int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest, int anchor)
   {
      if(!useDrawRegion)
      {
         g.drawRegion(src, x_src, y_src, width, height, transform, x_dest, y_dest, anchor);
         return;
      }
      else if(transform == 0)
      {
         if(anchor == (Graphics.HCENTER | Graphics.TOP))
         {
            // A HCENTER|TOP anchor is shifted by half the region width, then drawn as anchor 0.
            x_dest -= width / 2;
            anchor = 0;
         }

         int clipX = g.getClipX();
         int clipY = g.getClipY();
         int clipWidth = g.getClipWidth();
         int clipHeight = g.getClipHeight();
         setClipRect(g, x_dest, y_dest, width, height);
         g.drawImage(src, x_dest - x_src, y_dest - y_src, anchor);
         g.setClip(clipX, clipY, clipWidth, clipHeight);
         return;
      }
      else
      {
         g.drawRegion(src, x_src, y_src, width, height, transform, x_dest, y_dest, anchor);
      }
   }

   /**
    * Intersects the current clip with the rectangle. Example: clip (0, 0, 320, 240) and rectangle
    * (300, 10, 50, 20) give (300, 10, 20, 20). Width or height come out zero or negative when the
    * two don't overlap.
    */
   public static void setClipRect(Graphics g, int x, int y, int w, int h)
   {
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();

      g.setClip(Math.max(clipX, x), Math.max(clipY, y), Math.min(clipX + clipWidth, x + w) - Math.max(clipX, x), Math.min(clipY + clipHeight, y + h) - Math.max(clipY, y));
   }

   public static void drawRgbPixels(Graphics g, int[] data, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha)
   {
      // For a negative x or y, the origin is moved to (x, y), the data is drawn at (0, 0), and the
      // move is undone, so the pixels land where a direct call would put them.
      if(x < 0 || y < 0)
      {
         g.translate(x, y);
         g.drawRGB(data, offset, scanLength, 0, 0, width, height, processAlpha);
         g.translate(-x, -y);
         return;
      }

      g.drawRGB(data, offset, scanLength, x, y, width, height, processAlpha);
   }

   /**
    * Draws debugLines in a band at the top and the frame rate in its right fifth, then restores
    * clip, colour and font. The rate is 1000 divided by the milliseconds since the previous call,
    * with 0 treated as 1; for example, 40 ms gives 25.
    */
   public static void drawFpsOverlay(Graphics g)
   {
      long delta = System.currentTimeMillis() - lastFpsTime;
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      int color = g.getColor();
      Font font = g.getFont();
      Font fpsFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      // The clip limits the full-screen fill to one text row per debug line, or one row when there
      // are none.
      g.setClip(0, 0, screenWidth, (fpsFont.getHeight() + 2) * (debugLines.size() == 0 ? 1 : debugLines.size()));
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.setFont(fpsFont);
      g.setColor(16777215);
      if(debugLines.size() > 0)
         for(int i = 0; i < debugLines.size(); ++i)
            g.drawString((String)debugLines.elementAt(i), 0, (fpsFont.getHeight() + 2) * i, 0);

      g.setColor(170);
      // Starts at four fifths of the width; for example, 256 on a 320-wide screen.
      int fpsOffset = screenWidth - screenWidth / 5;
      g.fillRect(fpsOffset, 0, screenWidth, fpsFont.getHeight() + 2);
      g.setColor(16776960);
      g.drawString(new StringBuffer().append("FPS: ").append(1000L / (delta == 0L ? 1L : delta)).toString(), fpsOffset + 2, 0, 0);
      g.setClip(clipX, clipY, clipWidth, clipHeight);
      g.setColor(color);
      g.setFont(font);
      lastFpsTime = System.currentTimeMillis();
   }

   /**
    * On models 81 and 82, '0' maps to game action 0 and '5' to FIRE; everything else uses the
    * standard mapping.
    */
   public int getGameAction(int keyCode)
   {
      if(deviceModel == 81 || deviceModel == 82)
      {
         if(keyCode == KEY_NUM0)
         {
            return 0;
         }
         
         if(keyCode == KEY_NUM5)
         {
            return FIRE;
         }
      }
      
      return super.getGameAction(keyCode);
   }

   /**
    * Rewinds the input, gunzips it through a 250000-byte buffer, closes the input, and returns the
    * data as an in-memory stream. The array holds the first byte read plus as many bytes as
    * available() then reports, and readFully fills exactly that many. Any exception, including a
    * failed reset, returns null.
    */
   public static InputStream decompressStream(InputStream input)
   {
      try
      {
         input.reset();
         InputStream result = null;
         DataInputStream decomp = new DataInputStream(new GZIPInputStream(input, 250000));

         byte[] bytes = null;
         int first = decomp.read();
         bytes = new byte[1 + decomp.available()];
         bytes[0] = (byte)(first & 0xff);
         decomp.readFully(bytes, 1, bytes.length - 1);
         result = new ByteArrayInputStream(bytes);
         input.close();
         
         
         return result;
      }
      catch(Exception e)
      {
         return null;
      }
   }

}
