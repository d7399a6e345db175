/**
 * The screen-element layer: draws the elements of the layout blocks (pack /6), keeps their touch
 * flags, animations, labels and scroll groups, turns taps on touchable elements into commands,
 * and holds the dialogs and panels built from them.
 *
 * Element rows are GameState.tileData[screen][element]. Type 205 is a sprite element: [5] sprite
 * id (below 1000 a set of group 1, from 1000 slot id - 1000 of group 0), [6] frame, [7] animation
 * (255 none), [10] visible, [17] animation player slot in GameState.controls (-1 none), [18]
 * touchable, [19] scroll group (0..9, else none), [21] stretched image mode, [22] fitted size.
 * Types 201..204 are text boxes: [5] width, [6] height, [7] font, [8] horizontal and [9]
 * vertical alignment (0 left/top, 1 centre, 2 right/bottom); 202 shows by [11], 204 by [16].
 */
public final class Renderer
{
   // ---- element drawing ----

   /** Sprite of an element's [5]: group 0 slot id - 1000 from 1000 up, else a set of group 1. */
   static ImageScaler spriteOf(int id)
   {
      if (id < 0 || id == 255)
      {
         return null;
      }
      if (id >= 1000)
      {
         return id - 1000 < GameState.images.length ? GameState.images[id - 1000] : null;
      }
      return id < GameState.sprites.length ? GameState.sprites[id] : null;
   }

   /** Whether the element is shown; text types without a flag are always shown. */
   static boolean isShown(short[] node)
   {
      switch (node[0])
      {
         case 205:
            return node[10] != 0;
         case 204:
            return node[16] != 0;
         case 202:
            return node[11] != 0;
         case 201:
         case 203:
            return true;
         default:
            return false;
      }
   }

   /** Draws element elem of the screen at its place. */
   static void drawElement(int screen, int elem)
   {
      drawNode(screen, GameState.tileData[screen][elem], 0, 0, elem);
   }

   /**
    * Draws one element moved by dx, dy: a sprite element by its player, its stretched image or its
    * frame, a text box by its stored label. Members of a scroll group are clipped to the group's
    * frame element.
    */
   static void drawNode(int layer, short[] node, int dx, int dy, int id)
   {
      if (node == null || !isShown(node))
      {
         return;
      }
      int x = node[2] + dx;
      int y = node[3] + dy;
      // Clipping runs before anything is drawn and is undone at the end, so a member of a scroll
      // group is cut to its frame's bounds while the frame itself and elements outside groups draw
      // unclipped.
      boolean clipped = clipToGroup(layer, id);
      if (node[0] == 205)
      {
         ImageScaler sprite = spriteOf(node[5]);
         if (sprite != null)
         {
            // A running player in GameState.controls takes over the drawing and is moved to the
            // element's place every frame, so a scroll offset dx, dy also moves the animation.
            int slot = node[17];
            if (slot >= 0 && slot < 30 && GameState.controls[slot] != null)
            {
               GameState.controls[slot].setPosition(x, y);
               GameState.controls[slot].draw();
            }
            else if (node[21] != 0 && node[5] < 1000)
            {
               GameRules.drawTile(node, x, y, 100);
            }
            else if (node[22] > 0 && node[5] < 1000)
            {
               GameRules.drawProgressSprite(node, x, y, false);
            }
            else
            {
               sprite.drawFrame(MathUtil.graphics, node[6], x, y, 0);
            }
         }
      }
      else if (GameState.elementTexts[layer] != null && GameState.elementTexts[layer][id] != null)
      {
         drawLabel(GameState.elementTexts[layer][id], layer, id, dx, dy);
      }
      if (clipped)
      {
         MathUtil.setClip(0, 0, MathUtil.screenWidth(), MathUtil.screenHeight());
      }
   }

   /** Clips to the frame element of the scroll group that element id scrolls in, if any. */
   private static boolean clipToGroup(int layer, int id)
   {
      if (GameState.scrollGroups == null)
      {
         return false;
      }
      for (int g = 0; g < 10; g++)
      {
         int[] group = GameState.scrollGroups[g];
         // group[0] packs screen << 16 | first element, so a group of screen 1 whose frame is
         // element 5 holds 65541; only groups of this layer are checked.
         if (group == null || (group[0] >> 16 & 0xffff) != layer)
         {
            continue;
         }
         int first = group[0] & 0xffff;
         // The frame (first) is excluded, so it is never clipped to itself; members run from first
         // + 1 to last.
         if (id > first && id <= (group[1] & 0xffff))
         {
            short[] frame = GameState.tileData[layer][first];
            ImageScaler sprite = frame[0] == 205 ? spriteOf(frame[5]) : null;
            if (sprite == null)
            {
               // With no frame sprite there are no bounds, and nothing is clipped, so the caller
               // must not reset the clip.
               return false;
            }
            int[] bounds = new int[4];
            sprite.getFrameBounds(frame[6], 0, bounds, 0);
            MathUtil.setClip(frame[2] + bounds[0], frame[3] + bounds[1], bounds[2], bounds[3]);
            return true;
         }
      }
      return false;
   }

   /**
    * Draws a text in the element's box, moved by dx, dy (dy is the scroll of a long text). A box
    * with a width wraps the text to it.
    */
   static void drawLabel(String text, int screen, int elem, int dx, int dy)
   {
      short[] node = GameState.tileData[screen][elem];
      if (text == null || node == null)
      {
         return;
      }
      int width = 0;
      int height = 0;
      int font = 0;
      int hAlign = 0;
      int vAlign = 0;
      // Only text boxes carry a box size, font and alignment; other types draw at their point with
      // all of these 0, and width 0 turns wrapping off.
      if (node[0] >= 201 && node[0] <= 204)
      {
         width = node[5];
         height = node[6];
         font = node[7];
         hAlign = node[8];
         vAlign = node[9];
      }
      GameRules.drawText(text, node[2] + dx, node[3] + dy, width, height, vAlign, hAlign, font, -1, width > 0, false);
   }

   // ---- touch flag, animations ----

   /** Sets the touch flag [18] of an element (types 204 and 205 have one). */
   static void setTouchable(int screen, int elem, boolean on)
   {
      short[] node = GameState.tileData[screen][elem];
      // Shorter rows have no [18]: setting the flag on them is ignored and isTouchable reports
      // false.
      if (node.length > 18)
      {
         node[18] = (short)(on ? 1 : 0);
      }
   }

   /** Whether the element's touch flag [18] is set. */
   static boolean isTouchable(int screen, int elem)
   {
      short[] node = GameState.tileData[screen][elem];
      return node.length > 18 && node[18] == 1;
   }

   /** Plays animation anim of a sprite element's sprite on it, loops times (-1 forever). */
   static void startAnimation(int screen, int elem, int anim, int loops)
   {
      short[] node = GameState.tileData[screen][elem];
      ImageScaler sprite;
      if (node[0] != 205 || (sprite = spriteOf(node[5])) == null)
      {
         return;
      }
      int slot = node[17];
      // A slot already held by the element is reused, so starting again replaces its player;
      // otherwise the first free of the 30 slots is taken, and with all 30 in use the animation is
      // not started.
      if (slot < 0 || slot >= 30)
      {
         for (slot = 0; slot < 30 && GameState.controls[slot] != null; slot++)
         {
         }
         if (slot == 30)
         {
            return;
         }
      }
      // The player starts at the element's base place; drawNode moves it to the shifted place on
      // each draw.
      GameState.controls[slot] = new AudioControl(sprite, node[2], node[3]);
      GameState.controls[slot].play(anim, loops);
      node[17] = (short)slot;
   }

   /** Stops the element's animation and frees its player. */
   static void stopAnimation(int screen, int elem)
   {
      short[] node = GameState.tileData[screen][elem];
      if (node[0] != 205)
      {
         return;
      }
      int slot = node[17];
      if (slot >= 0 && slot < 30)
      {
         GameState.controls[slot] = null;
      }
      // -1 marks "no player", which drawNode and isAnimationPlaying test for.
      node[17] = -1;
   }

   /** Whether the element's animation is still playing. */
   static boolean isAnimationPlaying(int screen, int elem)
   {
      short[] node = GameState.tileData[screen][elem];
      if (node[0] != 205)
      {
         return false;
      }
      int slot = node[17];
      return slot >= 0 && slot < 30 && GameState.controls[slot] != null && !GameState.controls[slot].isFinished();
   }

   // ---- scroll groups and layout ----

   /**
    * Rebuilds the scroll groups of a screen after elements were shown, hidden or regrouped: group
    * g holds the elements whose [19] is g, the first of them is the frame that clips the others.
    * A group built anew scrolls from 0 (one that stays keeps its scroll); the focus point is the
    * first member's place.
    */
   static void rebuildScrollGroups(int screen)
   {
      short[][] nodes = GameState.tileData[screen];
      if (nodes == null)
      {
         return;
      }
      if (GameState.scrollGroups == null)
      {
         GameState.scrollGroups = new int[10][];
      }
      for (int g = 0; g < 10; g++)
      {
         int first = -1;
         int last = -1;
         for (int n = 0; n < nodes.length; n++)
         {
            // Only sprite elements join a group, and the group's frame is the lowest-numbered
            // element with [19] == g, its last member the highest.
            if (nodes[n] != null && nodes[n][0] == 205 && nodes[n][19] == g)
            {
               if (first < 0)
               {
                  first = n;
               }
               last = n;
            }
         }
         int[] group = GameState.scrollGroups[g];
         if (first < 0)
         {
            // A group of another screen is left alone, so groups of several screens can be held at
            // once as long as they use different numbers.
            if (group != null && (group[0] >> 16 & 0xffff) == screen)
            {
               GameState.scrollGroups[g] = null;
            }
            continue;
         }
         // The group is kept with its scroll (offsets [8], [9]) only while its frame and last
         // member stay the same; any change starts a new array with zero scroll and [2], [3] set
         // to -1.
         if (group == null || group[0] != (screen << 16 | first) || group[1] != (screen << 16 | last))
         {
            group = new int[13];
            group[2] = -1;
            group[3] = -1;
            GameState.scrollGroups[g] = group;
         }
         group[0] = screen << 16 | first;
         group[1] = screen << 16 | last;
         // With members present the focus is the first member after the frame; a group made of the
         // frame alone focuses on the frame. The place comes from baseNodes, the unscrolled
         // layout.
         int focus = first < last ? first + 1 : first;
         group[10] = GameState.baseNodes[screen][focus][2];
         group[11] = GameState.baseNodes[screen][focus][3];
      }
      // hoveredTile packs screen << 16 | element; a highlight is dropped once its element stops
      // being touchable.
      if (GameState.hoveredTile != -1 && (GameState.hoveredTile >> 16 & 0xffff) == screen
            && !isTouchable(screen, GameState.hoveredTile & 0xffff))
      {
         GameState.hoveredTile = -1;
      }
   }

   /** Places the members of the screen's scroll groups by their group's scroll. */
   static void relayout(int screen)
   {
      if (GameState.scrollGroups == null)
      {
         return;
      }
      for (int g = 0; g < 10; g++)
      {
         if (GameState.scrollGroups[g] != null && (GameState.scrollGroups[g][0] >> 16 & 0xffff) == screen)
         {
            GameRules.moveChain(g);
         }
      }
   }

   /** Scrolls every group back to its start and places its members there. */
   static void resetScroll()
   {
      if (GameState.scrollGroups == null)
      {
         return;
      }
      for (int g = 0; g < 10; g++)
      {
         if (GameState.scrollGroups[g] != null)
         {
            GameState.scrollGroups[g][8] = 0;
            GameState.scrollGroups[g][9] = 0;
            GameRules.moveChain(g);
         }
      }
   }

   /** Rebuilds and places the groups of the screen on show. */
   static void redrawPanels()
   {
      GameRules.setActiveLayer(GameState.currentLayer);
   }

   // ---- per frame ----

   /**
    * Per-frame work of the element layer, once a frame: slides and element animations, the press
    * feedback of buttons, and taps: a press on a shown, touchable element of the screen on show
    * marks it (hoveredTile, pressedNode), a release on the same element runs its command.
    */
   static void updateAll()
   {
      // Guarded by the frame tick, so calling this more than once in a frame does not run tweens,
      // drags or taps twice.
      if (GameState.uiFrame == MathUtil.frameTick)
      {
         return;
      }
      GameState.uiFrame = MathUtil.frameTick;
      GameRules.updateTweens();
      GameRules.updateButtonPresses();
      int layer = GameState.currentLayer;
      if (layer < 0 || layer >= 28 || GameState.tileData[layer] == null)
      {
         return;
      }
      // The drag runs before taps are read: a frame that moves a group clears pressedNode, so the
      // release that ends the drag runs no command.
      dragGroup(layer);
      if (layer == 8)
      {
         GameState.dragOffers();
      }
      int hit = -1;
      if (MathUtil.isPointerPressed() || MathUtil.isPointerDragged() || MathUtil.isPointerReleased() || MathUtil.isTouching())
      {
         int elem = elementAt(layer, MathUtil.getPointerX(), MathUtil.getPointerY());
         if (elem >= 0)
         {
            // The hit uses the same packing as commands: element 3 of screen 10 is 10 << 16 | 3 =
            // 655363, the number in onCommand655363.
            hit = layer << 16 | elem;
         }
      }
      if (MathUtil.isPointerPressed())
      {
         GameState.pressedNode = hit;
      }
      if (MathUtil.isPointerReleased())
      {
         int command = GameState.pressedNode;
         GameState.pressedNode = -1;
         GameState.hoveredTile = -1;
         // A command runs only when press and release land on the same element; sliding off before
         // release cancels the tap.
         if (command != -1 && command == hit)
         {
            GameRules.dispatchCommand(command);
         }
         // Returning here keeps hoveredTile at -1 on the release frame.
         return;
      }
      GameState.hoveredTile = MathUtil.isTouching() ? hit : -1;
   }

   /**
    * A drag that starts on the frame of a scroll group of the screen on show (its first element,
    * shown; the group not held by flag 1) moves the group's members with the pointer: sideways
    * (the group's offset [8]), or up and down ([9]) where the frame's [20] is 1. The screen turns
    * its list a row as the offset passes its limit. A drag that moved a group taps nothing.
    */
   private static void dragGroup(int layer)
   {
      int x = MathUtil.getPointerX();
      int y = MathUtil.getPointerY();
      // The group in use is looked up before a new press can pick another one, so a press frame
      // never moves a group.
      int[] group = GameState.dragGroup < 0 ? null : GameState.scrollGroups[GameState.dragGroup];
      if (MathUtil.isPointerPressed())
      {
         GameState.dragGroup = -1;
         int[] bounds = new int[4];
         for (int g = 0; g < 10; g++)
         {
            short[] frame = GameState.scrollGroups[g] == null || (GameState.scrollGroups[g][0] >> 16 & 0xffff) != layer ? null
                  : GameState.tileData[layer][GameState.scrollGroups[g][0] & 0xffff];
            // The frame has to be shown ([10] == 1), its group must not carry flag 1, and the
            // press must fall inside the frame sprite's bounds; if frames overlap, the highest
            // group number wins.
            if (frame != null && frame[10] == 1 && !GameRules.hasFlag(g, 1) && spriteOf(frame[5]) != null)
            {
               spriteOf(frame[5]).getFrameBounds(frame[6], 0, bounds, 0);
               int left = frame[2] + bounds[0];
               int top = frame[3] + bounds[1];
               if (x >= left && x < left + bounds[2] && y >= top && y < top + bounds[3])
               {
                  GameState.dragGroup = g;
               }
            }
         }
      }
      else if (group != null && MathUtil.isTouching() && MathUtil.pointerMoved && !GameRules.hasFlag(GameState.dragGroup, 1))
      {
         // A frame with [20] == 1 scrolls vertically, every other frame horizontally; the step is
         // the pointer's move since the last frame.
         if (GameState.tileData[group[0] >> 16 & 0xffff][group[0] & 0xffff][20] == 1)
         {
            group[9] += y - GameState.groupDragY;
         }
         else
         {
            group[8] += x - GameState.groupDragX;
         }
         GameRules.moveChain(GameState.dragGroup);
         GameState.pressedNode = -1;
      }
      // Stored on every frame, including the press, so the first move is measured from the point
      // of the press.
      GameState.groupDragX = x;
      GameState.groupDragY = y;
   }

   /** Whether the pointer is on a touchable element of the screen on show, which takes the tap. */
   static boolean onElement()
   {
      int layer = GameState.currentLayer;
      return layer >= 0 && layer < 28 && GameState.tileData[layer] != null
            && elementAt(layer, MathUtil.getPointerX(), MathUtil.getPointerY()) >= 0;
   }

   /** Topmost shown, touchable sprite element of the screen under x, y, or -1. */
   private static int elementAt(int screen, int x, int y)
   {
      short[][] nodes = GameState.tileData[screen];
      int[] bounds = new int[4];
      // Walks from the last element down, so an element drawn later (on top) takes the tap; the
      // bounds are half-open, left and top in, right and bottom out.
      for (int n = nodes.length - 1; n >= 0; n--)
      {
         short[] node = nodes[n];
         ImageScaler sprite;
         // [10] and [18] must be exactly 1, so other non-zero values do not make an element
         // touchable.
         if (node == null || node[0] != 205 || node[10] != 1 || node[18] != 1 || (sprite = spriteOf(node[5])) == null)
         {
            continue;
         }
         sprite.getFrameBounds(node[6], 0, bounds, 0);
         int left = node[2] + bounds[0];
         int top = node[3] + bounds[1];
         if (x >= left && x < left + bounds[2] && y >= top && y < top + bounds[3])
         {
            return n;
         }
      }
      return -1;
   }

   /** Shows the frame now: repaints the canvas and waits for the paint. */
   static void repaintNow()
   {
      GloftGF2M.canvas.repaint();
      GloftGF2M.canvas.serviceRepaints();
   }

   // ---- sprite slots ----

   /**
    * Asks for sprite slot slot of group group (0 pack /5, 1 pack /7, 2 pack /2) to be loaded with
    * the palettes of paletteMask; flags adds the load options (0x8, 0x10, 0x80, 0x20). The load
    * itself runs when the group's pack is open (GameController.processSpriteRequests).
    */
   static void preloadSprite(int group, int slot, int paletteMask, int flags)
   {
      // Clears bit 0x2 and sets bit 0x1, keeping earlier flags; palette masks are ORed in, so
      // repeated requests for one slot merge rather than replace.
      GameState.slotFlags[group][slot] = (byte)(GameState.slotFlags[group][slot] & ~2 | 1 | flags);
      GameState.slotMasks[group][slot] = (short)(GameState.slotMasks[group][slot] | paletteMask);
   }

   /** Sprite bank index for a table's image column: asks for the slot to be loaded and gives it. */
   static int spriteFor(int imageId)
   {
      if (imageId >= 0 && GameState.images[imageId] == null)
      {
         // 24 is 0x8 | 0x10 of the load options.
         preloadSprite(0, imageId, 1, 24);
      }
      return imageId;
   }

   /** Asks for the group 0 image of a stored tile to be loaded before it is placed again. */
   static void loadTileImage(int tile)
   {
      if (tile >= 0 && GameState.images[tile] == null)
      {
         preloadSprite(0, tile, 1, 24);
         // Opens the group 0 pack and handles the request at once, rather than waiting for the
         // pack to be opened later.
         MathUtil.openPack("/5");
         GameController.processSpriteRequests(0);
         MathUtil.closePack();
      }
   }

   // ---- storage ----

   /** Storage capacity: spaceFactor slots for each storage building (card 1005) on the farm. */
   static int getCapacity()
   {
      // For example, spaceFactor 50 with three storage buildings gives 150.
      return GameState.spaceFactor * NodeRefresh.countByCard(0, 1005);
   }

   /** Reserves storage for n items on their way (a negative n gives it back on arrival). */
   static void reserveSlots(int n)
   {
      GameState.pendingStorage += n;
      // Clamped so extra give-backs cannot make the reservation negative.
      if (GameState.pendingStorage < 0)
      {
         GameState.pendingStorage = 0;
      }
   }

   /** Gives count of an item back to the inventory, from a unit taken off the map. */
   static void returnToInventory(int category, int kind, int count, Unit unit)
   {
      GameState.addItem(category, kind, count);
      if (unit != null)
      {
         unit.clearDrawn();
      }
   }

   /** Shows or hides a map unit. */
   static void setUnitDrawn(Unit unit, boolean drawn)
   {
      if (drawn)
      {
         unit.addFlags(8);
      }
      else
      {
         unit.clearFlags(8);
      }
   }

   /** Sets the encoded owned and limit count of an inventory cell. */
   static void initCell(int category, int id, int value)
   {
      GameState.ownedCounts[category][id] = GameState.encode(value);
      GameState.limitCounts[category][id] = GameState.encode(value);
   }

   /** Whether the player holds cost gems (nothing is spent). */
   static boolean canAffordGems(int cost)
   {
      // Only compares; the gems are spent elsewhere.
      return cost <= GameState.getGems();
   }

   // ---- dialogs ----

   /** Message dialog (state 19) with the texts titleId, bodyId and the icon sprite/frame. */
   static void showMessage(int titleId, int bodyId, int icon, int frame)
   {
      showMessage(titleId, bodyId, icon, frame, 0);
   }

   /**
    * Message dialog of kind mode: the kind decides what closing it does (ScreenLogic.applyPendingResult).
    * It is a plain notice (GameState.showNotice).
    */
   static void showMessage(int titleId, int bodyId, int icon, int frame, int mode)
   {
      GameState.showNotice(GameController.getText(titleId), GameController.getText(bodyId), icon, frame);
      // Set after the notice is shown; confirmDialog reads this kind when OK is pressed.
      GameState.dialogKind = mode;
   }

   /** Price dialog (yes/no) about a map unit. */
   static void showObjectPopup(String title, int icon, int frame, Unit unit)
   {
      GameScreens.openDialog(title, "", icon, frame, unit);
   }

   // ---- prices and rewards ----

   /** Gems that skip the remaining seconds: one for each 10 minutes begun. */
   static int getSkipCost(int seconds)
   {
      if (seconds <= 0)
      {
         return 0;
      }
      // Whole 10-minute blocks rounded up: 600 s cost 1 gem, 601 s cost 2, 1 s costs 1.
      return (seconds + 599) / 600;
   }

   /** Flies a reward from x, y (map units) to the HUD: coins when coins is set, else XP. */
   static void flyReward(boolean coins, long amount, int x, int y)
   {
      if (amount <= 0L)
      {
         return;
      }
      Unit drop = Unit.create(47, 2, new int[] { 0, 0, 14 });
      drop.setEffect(x, y, coins ? 9 : 10, 1000, false, coins, (int)amount);
   }

   /** Progress of the focused unit's timer, shown as the bar of the focus panel. */
   static void setProgress(int elapsed, int total)
   {
      // Percent of total done, using long so elapsed * 100 cannot overflow int; 30 of 120 gives
      // 25, and a total of 0 or less counts as complete (100).
      GameState.scrollPx = total > 0 ? (int)((long)elapsed * 100L / total) : 100;
   }

   /** Remaining time of a map unit for its focus panel (1/5): whole minutes, rounded up. */
   static int minutesRoundedUp(int seconds)
   {
      // 60 s give 1 minute, 61 s give 2.
      return seconds <= 0 ? 0 : (seconds + 59) / 60;
   }

   // ---- HUD ----

   /** Puts the current coins and gems on the premium screen's labels. */
   static void updateShopBalances()
   {
      GameController.setLabel(GameRules.formatNumber(GameState.getCoins()), 8, 4);
      GameController.setLabel(GameRules.formatNumber(GameState.getGems()), 8, 7);
   }

   /** Rebuilds the HUD's groups and places them. */
   static void redrawHud()
   {
      rebuildScrollGroups(1);
      relayout(1);
   }

   /** Refreshes the labels, the HUD and the screen on show. */
   static void redrawAll()
   {
      updateShopBalances();
      redrawHud();
      redrawPanels();
   }

   /** Slides the toolbar button (1/41) in from the right when it is shown. */
   static void setToolbarShown(boolean shown)
   {
      if (shown)
      {
         // 65577 is 1 << 16 | 41, the packed id of the toolbar button 1/41.
         GameRules.addEffect(65577, 65577, 60, 0, 0, 0, 400);
      }
      setTouchable(1, 41, shown);
   }

   /** Marks the task button (1/52) with its animation while a new task waits. */
   static void markTasksChanged(boolean changed)
   {
      short anim = GameState.tileData[1][52][7];
      // 255 in [7] means no animation, so no marker is played; the marker loops 3 times.
      if (changed && anim != 255 && anim >= 0)
      {
         startAnimation(1, 52, anim, 3);
      }
      else if (!changed)
      {
         stopAnimation(1, 52);
      }
   }

   // ---- build catalogue (screen 2) ----

   /** Info button of catalogue row n: shows the row's details, or hides them when shown. */
   static void toggleRowDetails(int row)
   {
      // slot is the absolute list index, and selectedSlot the visible row (0..5); a second tap on
      // the row that is open closes it.
      int slot = row + GameState.scrollIndex;
      boolean open = GameState.focusSlot != slot;
      // The details of another row are closed first, so at most one row shows them.
      if (GameState.selectedSlot >= 0 && GameState.selectedSlot < 6 && GameState.selectedSlot != row)
      {
         showRowDetails(GameState.selectedSlot, false);
      }
      GameState.focusSlot = open ? slot : -1;
      GameState.selectedSlot = open ? row : -1;
      showRowDetails(row, open);
   }

   private static void showRowDetails(int row, boolean shown)
   {
      // Rows are 14 elements apart: row 2 swaps element 63 for 67, 69 and 71.
      int offset = 14 * row;
      GameRules.setTileEnabled(2, offset + 35, !shown);
      GameRules.setTileEnabled(2, offset + 39, shown);
      GameRules.setTileEnabled(2, offset + 41, shown);
      GameRules.setTileEnabled(2, offset + 43, shown);
   }

   // ---- storage list (screen 9) ----

   /** Shows the storage list: title and the rows that hold an item. */
   static void showShopList(boolean shown)
   {
      GameState.shopOpen = shown;
      GameRules.setTileEnabled(9, 1, shown);
      // At most 3 rows; when scrollIndex reaches shopItemCount the count is 0 or less and no row
      // is shown.
      int rows = GameState.shopItemCount - GameState.scrollIndex > 3 ? 3 : GameState.shopItemCount - GameState.scrollIndex;
      for (int i = 0; i < 3; i++)
      {
         ScreenLogic.setSlotPanel(i, shown && i < rows);
      }
   }

   // ---- stages (screens 13 and 14) ----

   /** Row of IntTable 3 for stage n: the stage building's row (subtype 18), then one per stage. */
   static int getStageRow(int stage)
   {
      IntTable stages = IntTable.load(3);
      int row = 18 + stage;
      // Stage n uses row 18 + n; stages past the end of the table reuse its last row.
      return row < stages.rowCount ? row : stages.rowCount - 1;
   }

   /** Item that stage n unlocks (column 1 of its row). */
   static int getStageItem(int stage)
   {
      return IntTable.load(3).values[getStageRow(stage)][1];
   }

   /** Stage that unlocks the item, or 10 when no stage does. */
   static int stageForItem(int item)
   {
      // Only stages 1..9 are searched, so 10 stands for "no stage".
      for (int s = 1; s <= 9; s++)
      {
         if (getStageItem(s) == item)
         {
            return s;
         }
      }
      return 10;
   }

   /** A stage beyond the next one cannot be chosen yet. */
   static boolean isStageLocked(int stage)
   {
      // Stages up to unlockedStages can be chosen; openStage applies the same test.
      return stage > GameState.unlockedStages;
   }

   /** The player's level reaches the stage's level (column 11 of its row). */
   static boolean isStageReady(int stage)
   {
      return GameState.getLevel() >= IntTable.load(3).values[getStageRow(stage)][11];
   }

   /** Helpers (owned animal kinds) that speed the stage timer up, at most stageSpeedupCap. */
   static int getHelperCount()
   {
      int helpers = ScreenLogic.countOwnedItems();
      // Capped at stageSpeedupCap.
      return helpers > GameState.stageSpeedupCap ? GameState.stageSpeedupCap : helpers;
   }

   static boolean hasHelpers()
   {
      return ScreenLogic.countOwnedItems() > 0;
   }

   /**
    * Sets the stage state (1 ready to start, 2 running, 3 done) and shows its part of screen 14:
    * start button 10 with the cost 11/12; time 16/17; skip button 19 with 18, 20, 21; collect
    * button 42 with 43.
    */
   static void setStageState(int state)
   {
      GameState.stageState = (short)state;
      boolean ready = state == 1;
      boolean running = state == 2;
      boolean done = state == 3;
      // Each part's button gets its touch flag together with its visibility, so a hidden button
      // cannot be tapped.
      GameRules.setTileEnabled(14, 10, ready);
      setTouchable(14, 10, ready);
      GameRules.setTileEnabled(14, 11, ready);
      GameRules.setTileEnabled(14, 12, ready);
      GameRules.setTileEnabled(14, 16, running || done);
      GameRules.setTileEnabled(14, 17, running || done);
      GameRules.setTileEnabled(14, 18, running);
      GameRules.setTileEnabled(14, 19, running);
      setTouchable(14, 19, running);
      GameRules.setTileEnabled(14, 21, running);
      GameRules.setTileEnabled(14, 42, done);
      setTouchable(14, 42, done);
      GameRules.setTileEnabled(14, 43, done);
   }

   /** Lays screen 14 out again after its state changed. */
   static void refreshStagePanel()
   {
      GameRules.setActiveLayer(14);
   }

   /** Title, cost and duration of the next stage, from its row of IntTable 3. */
   static void initStagePanel()
   {
      IntTable stages = IntTable.load(3);
      int row = getStageRow(GameState.unlockedStages + 1);
      GameState.stageTitleId = stages.values[row][2];
      GameState.stageCost = stages.values[row][6];
      // The duration is reset to the nominal value; the same reset is done again when the stage is
      // started.
      GameState.stageDurationSec = GameState.stageNominalDuration;
   }

   /** Shows or hides the reward part of screen 14 (60 and its texts). */
   static void setStageInfoVisible(boolean shown)
   {
      GameRules.setTileEnabled(14, 60, shown);
   }

   /** Puts the level-up rows (13 + 2i icon, 14 + 2i price) from the current scroll. */
   static void initShopRows()
   {
      for (int i = 0; i < 4; i++)
      {
         int row = GameState.shopRowScroll + i;
         // Rows past shopRowCount are not touched and keep what they showed before.
         if (row < GameState.shopRowCount)
         {
            GameState.tileData[12][13 + 2 * i][5] = (short)GameState.shopRowImages[row];
            GameState.tileData[12][13 + 2 * i][6] = 0;
            GameController.setLabel(GameState.shopRowPrices[row] > 0 ? GameRules.formatNumber(GameState.shopRowPrices[row]) : null, 12, 14 + 2 * i);
         }
      }
   }

   // ---- premium shop (screen 8) ----
   // List rows 118 + 6i (i < 6, four on show): 118 amount or name, 119 back, 120 button, 121 price,
   // 122 and 123 marks. Keypad 164..197 (buttons even, labels odd). Code entry 198..203, 202 its button.
   // Result text 204, wait icon 160, help text 158, tabs 10 and 12.

   private static void showListRows(int count)
   {
      for (int r = 0; r < 6; r++)
      {
         // entry r shows on row r - scrollIndex (the grid's first cell shown): its buttons and marks
         // go there; the texts stay on their rows, where the screen draws the entries on show
         boolean shown = r >= GameState.scrollIndex && r < GameState.scrollIndex + 4 && r < count;
         // Each entry has 6 elements, 118 + 6r to 123 + 6r.
         for (int e = 118 + 6 * r; e < 124 + 6 * r; e++)
         {
            if (GameState.tileData[8][e][0] == 205)
            {
               GameRules.setTileEnabled(8, e, shown);
               // A shown sprite element takes the y of the element 6 * scrollIndex earlier in
               // baseNodes: with scrollIndex 1, entry 2 (elements 130..135) sits where entry 1
               // stands unscrolled. Hidden ones go back to their own y.
               GameState.tileData[8][e][3] = GameState.baseNodes[8][shown ? e - 6 * GameState.scrollIndex : e][3];
            }
            else
            {
               // Texts stay on the first four rows and appear when the entry scrolled onto that
               // row exists.
               GameRules.setTileEnabled(8, e, r < 4 && r + GameState.scrollIndex < count);
            }
         }
         // Only the button (120 + 6r) takes taps.
         setTouchable(8, 120 + 6 * r, shown);
      }
   }

   /** Shows the coin offers on the list rows; their texts are drawn by the screen. */
   static void openOfferList()
   {
      showListRows(GameState.offerCount);
      for (int i = 0; i < 4; i++)
      {
         GameController.setLabel(null, 8, 118 + 6 * i);
         GameController.setLabel(null, 8, 121 + 6 * i);
      }
      GameState.offerListVisible = true;
      GameState.cashListVisible = false;
   }

   /**
    * Shows the "Cash" products on their rows (pitch 15 from 19, the rows hideAllButtons hides):
    * marks 19/23/28, buy button 27 (its command buys cashIndices[row]), price 24, name 29.
    */
   static void openCashList()
   {
      for (int i = 0; i < 4; i++)
      {
         // A row with index -1 is treated as empty and hidden, even within cashItemCount.
         boolean shown = i < GameState.cashItemCount && GameState.cashIndices[i] != -1;
         GameRules.setTileEnabled(8, 19 + 15 * i, shown);
         GameRules.setTileEnabled(8, 23 + 15 * i, shown);
         GameRules.setTileEnabled(8, 27 + 15 * i, shown);
         setTouchable(8, 27 + 15 * i, shown);
         GameRules.setTileEnabled(8, 28 + 15 * i, shown);
         GameController.setLabel(shown ? "" + GameState.cashPrices[i] : null, 8, 24 + 15 * i);
         GameController.setLabel(shown ? GameState.cashNames[i] : null, 8, 29 + 15 * i);
      }
      GameState.cashListVisible = true;
      GameState.offerListVisible = false;
   }

   static void closeOfferPanel()
   {
      // A count of 0 hides every row and clears their touch flags.
      showListRows(0);
   }

   /** Selects the "Cash" tab. */
   static void openCashPanel()
   {
      GameState.cashTabSelected = true;
      GameState.offerTabSelected = false;
      GameRules.setTileEnabled(8, 10, true);
      GameRules.setTileEnabled(8, 12, true);
   }

   /** Opens the redeem-code keypad and entry. */
   static void openPrompt()
   {
      showKeypad(true);
      showCodeEntry(true);
      GameState.promptVisible = true;
   }

   static void closeCodePanel()
   {
      showKeypad(false);
   }

   static void closeCodeEntry()
   {
      showCodeEntry(false);
   }

   /** Keypad of the code panel: buttons on the even elements 164..196, their labels between. */
   private static void showKeypad(boolean shown)
   {
      for (int e = 164; e < 198; e++)
      {
         GameRules.setTileEnabled(8, e, shown);
         // Even elements are the buttons and take touches; the odd ones are labels and are only
         // shown.
         if ((e & 1) == 0)
         {
            setTouchable(8, e, shown);
         }
      }
   }

   /** Entered code and its button (198..203). */
   private static void showCodeEntry(boolean shown)
   {
      for (int e = 198; e < 204; e++)
      {
         GameRules.setTileEnabled(8, e, shown);
      }
      setTouchable(8, 202, shown);
   }

   /** Empties the entered code. */
   static void clearEnteredCode()
   {
      GameState.codeLength = 0;
      for (int i = 0; i < 5; i++)
      {
         // -1 marks an empty digit of the 5.
         GameState.codeDigits[i] = -1;
      }
   }

   static void closeHelpPanel()
   {
      GameRules.setTileEnabled(8, 158, false);
      GameState.textScrollEnabled = false;
   }

   /** Shows the spinning wait icon while the billing answers. */
   static void showWaitIcon()
   {
      GameRules.setTileEnabled(8, 160, true);
      // startAnimation would replace the running player and restart the spin, so it is started
      // only when not playing already.
      if (!isAnimationPlaying(8, 160))
      {
         startAnimation(8, 160, 0, -1);
      }
   }

   /** Shows the result text (204); the screen draws the text of resultCode on it. */
   static void showResultPanel()
   {
      // The spinner's player is freed before the result text appears.
      stopAnimation(8, 160);
      GameRules.setTileEnabled(8, 160, false);
      GameRules.setTileEnabled(8, 204, true);
      GameState.resultShown = true;
   }

   /** A purchase or a redeemed code went through. */
   static void showPurchaseComplete()
   {
      GameState.resultCode = 0;
      GameState.purchaseInProgress = false;
      showResultPanel();
   }

   /** Ends the purchase: takes the billing's answer and shows it, updating the balance if paid. */
   static void finishPurchase(boolean ok)
   {
      GameState.resultCode = GameState.getResultCode();
      GameState.purchaseInProgress = false;
      if (ok)
      {
         GameState.setGems((int)GameState.fetchBalance(200L));
         updateShopBalances();
      }
      showResultPanel();
   }

   // ---- misc ----

   /** Shows the state of the auto mode by its mark beside the button on screen 14 (14/62). */
   static void setAutoMode(boolean on)
   {
      GameRules.setTileEnabled(14, 62, on);
   }

   /** The stage timer is over and collected: the stage counts as done when its screens close. */
   static void clearCooldown()
   {
      GameState.stageStartTime = 0L;
      GameState.stageCompleted = true;
   }

   /** Opens the online profile on the premium screen. */
   static void openProfile()
   {
      GameCommands.enableOnlineMode(true);
   }

   // ---- command handlers (command = screen << 16 | element) ----

   /** OK of a dialog (4/4, 4/12): a plain notice just closes, the others run their follow-up. */
   static void confirmDialog()
   {
      // Kinds 2..4 just play the sound and pop; every other kind, including 0 from the short
      // showMessage, goes through applyPendingResult.
      if (GameState.dialogKind >= 2 && GameState.dialogKind <= 4)
      {
         GameController.playIfEnabled(60);
         GameController.requestPop();
      }
      else
      {
         ScreenLogic.applyPendingResult();
      }
   }

   /** Tab n of the item lists (10/3, 10/4, 10/5): the shop's tab, or the filter of the use and craft lists. */
   private static void selectListTab(int tab)
   {
      GameController.playIfEnabled(63);
      // In state 28 the tab switches the shop's own data and focus; elsewhere it opens one of
      // three panels, with every tab from 2 up opening the third.
      if (GameController.currentState() == 28)
      {
         GameState.shopTab = tab;
         GameState.selectedIndex = tab;
         GameState.shopFocus = 0;
         GameState.refreshShopData();
         return;
      }
      switch (tab)
      {
         case 0:
            GameSetup.openPanelOne();
            break;
         case 1:
            GameSetup.openPanelThirtyTwo();
            break;
         default:
            GameSetup.openPanelThirtyThree();
            break;
      }
   }

   static void onCommand655363()
   {
      selectListTab(0);
   }

   static void onCommand655364()
   {
      selectListTab(1);
   }

   static void onCommand655365()
   {
      selectListTab(2);
   }

   /**
    * Row n of the item lists (10/13 + 8n): use the item (15), craft it (16) or take the stored piece
    * out of the storage (28) to place it on the farm (the goods' rows take no touch).
    */
   private static void selectListRow(int row)
   {
      switch (GameController.currentState())
      {
         case 15:
            // Rows are visible positions; scrollIndex makes them list indices, and state 28 also
            // adds shopScroll.
            Stages.useSelectedItem(GameState.scrollIndex + row);
            break;
         case 16:
            Stages.applyCraftItem(GameState.scrollIndex + row);
            break;
         case 28:
            GameEngine.beginPlacement(GameState.shopScroll + GameState.scrollIndex + row);
            // Placing from storage finishes tutorial step 51.
            if (GameState.tutorialStep == 51)
            {
               GameState.stepDone = true;
            }
            GameController.queueAction(17);
            break;
         default:
            break;
      }
   }

   static void onCommand655373()
   {
      selectListRow(0);
   }

   static void onCommand655381()
   {
      selectListRow(1);
   }

   static void onCommand655389()
   {
      selectListRow(2);
   }

   static void onCommand655397()
   {
      selectListRow(3);
   }

   static void onCommand655405()
   {
      selectListRow(4);
   }

   static void onCommand655413()
   {
      selectListRow(5);
   }

   /** Stage button n of screen 13 (13/8 + n): opens the stage's page (state 30) up to the next stage. */
   private static void openStage(int stage)
   {
      // The cursor moves even onto a locked stage; only unlocked stages open their page.
      GameState.stageCursor = stage;
      if (stage > GameState.unlockedStages)
      {
         GameController.playIfEnabled(55);
         return;
      }
      GameController.playIfEnabled(60);
      GameState.selectedStage = stage;
      GameController.pushState(30);
   }

   static void onCommand851976()
   {
      openStage(0);
   }

   static void onCommand851977()
   {
      openStage(1);
   }

   static void onCommand851978()
   {
      openStage(2);
   }

   static void onCommand851979()
   {
      openStage(3);
   }

   static void onCommand851980()
   {
      openStage(4);
   }

   static void onCommand851981()
   {
      openStage(5);
   }

   static void onCommand851982()
   {
      openStage(6);
   }

   static void onCommand851983()
   {
      openStage(7);
   }

   static void onCommand851984()
   {
      openStage(8);
   }

   /** Start of the stage (14/10): pays its cost in coins and starts its timer. */
   static void onCommand917514()
   {
      if (GameEngine.tryRemoveCoins(GameState.stageCost))
      {
         GameController.playIfEnabled(48);
         // Stored in seconds, not milliseconds.
         GameState.stageStartTime = System.currentTimeMillis() / 1000L;
         GameState.stageDurationSec = GameState.stageNominalDuration;
         setStageState(2);
         refreshStagePanel();
      }
      else
      {
         GameController.playIfEnabled(55);
         // The notice states the missing coins: cost 500 with 320 held shows 180.
         showShortfall(false, GameState.stageCost - GameState.getCoins());
      }
   }

   /** "You need %d more" notice of the premium screen (state 34): 18 for coins, 19 for gems. */
   private static void showShortfall(boolean gems, int missing)
   {
      // Text 381 is used for gems and 379 for coins; the "%d" token is replaced with the formatted
      // amount.
      GameState.messageText = MathUtil.replaceToken(GameController.getText(gems ? 381 : 379), "%d", GameRules.formatNumber(missing));
      GameState.pendingNotice = gems ? 19 : 18;
      GameState.messageIsGems = gems;
      GameController.pushState(34);
   }

   /** Buys the missing amount of the ingredient (0 or 1) of the production building (17/31, 17/37) with gems. */
   private static void buyIngredient(int ingredient)
   {
      int cost = ingredient == 0 ? GameState.firstCost : GameState.secondCost;
      if (GameEngine.trySpendGems(cost))
      {
         GameController.playIfEnabled(48);
         GameScreens.addMissingIngredient(ingredient);
      }
      else
      {
         GameController.playIfEnabled(55);
         showShortfall(true, cost - GameState.getGems());
      }
   }

   /** Skip of a running recipe of the production queue (22/16+16r): its price shown (22/17+16r) in gems ends its timer. */
   static void skipQueueEntry(int index)
   {
      // queueLevels[index] is the gem price of skipping that entry.
      if (GameEngine.trySpendGems(GameState.queueLevels[index]))
      {
         GameController.playIfEnabled(48);
         Stages.markEntryChecked(index);
      }
      else
      {
         GameController.playIfEnabled(55);
         showShortfall(true, GameState.queueLevels[index] - GameState.getGems());
      }
   }

   static void onCommand1114143()
   {
      buyIngredient(0);
   }

   static void onCommand1114149()
   {
      buyIngredient(1);
   }

   /**
    * Start buttons of the chest game (24/20, 24/22, 24/24): the first game is free once a period,
    * the other two cost their gems (table 33, cols 2 and 3), which startMission gives back when the
    * storage is full.
    */
   static void onCommand1572884()
   {
      ScreenLogic.startMission(0);
   }

   static void onCommand1572886()
   {
      // The cost is stored before paying so that startMission can refund this amount.
      GameState.secondModeCost = IntTable.load(33).values[0][2];
      startPaidGame(1, GameState.secondModeCost);
   }

   static void onCommand1572888()
   {
      GameState.thirdModeCost = IntTable.load(33).values[0][3];
      startPaidGame(2, GameState.thirdModeCost);
   }

   private static void startPaidGame(int mode, int gems)
   {
      if (GameEngine.trySpendGems(gems))
      {
         ScreenLogic.startMission(mode);
      }
      else
      {
         GameController.playIfEnabled(55);
         showShortfall(true, gems - GameState.getGems());
      }
   }

   /**
    * "Go online" (8/11) and "go offline" (8/14) of the premium screen: its two tabs, as its
    * activate opens them, online the "Cash" products and offline the coin offers.
    */
   static void onMenuTile11()
   {
      GameCommands.enableOnlineMode(false);
      closeOfferPanel();
      openCashPanel();
   }

   static void onMenuTile14()
   {
      GameCommands.disableOnlineMode(false);
      GameController.hideAllButtons();
      GameState.cashTabSelected = false;
      GameState.offerTabSelected = true;
      GameCommands.initGrid(GameState.offerCount, 2, 2);
      openOfferList();
   }

   /** OK after the online panel's request went through (8/214): back to the signed-in panel. */
   static void onMenuTile214()
   {
      MathUtil.resetInput();
      GameCommands.enableOnlineMode(true);
      redrawAll();
   }

   /** Coin pack of row 1 (8/126), bought with gems. */
   static void onMenuTile126()
   {
      if (GameEngine.trySpendGems(GameState.offerPrices[1]))
      {
         GameEngine.addCoins(GameState.offerAmounts[1]);
         updateShopBalances();
         GameController.playIfEnabled(48);
      }
      else
      {
         GameController.playIfEnabled(55);
         try
         {
            // Waits 200 ms between the failure sound and the purchase message.
            Thread.sleep(200L);
         }
         catch (Exception ignore)
         {
         }
         GameController.showPurchaseMessage(1);
         GameController.playIfEnabled(57);
      }
   }

   /**
    * Coin button of the catalogue's offer banner (2/4): opens the premium screen on coins, the
    * twin of its gem button (2/9, GameEngine.showTutorialHint).
    */
   static void handleLeftSoftKey()
   {
      // The banner acts only outside the tutorial (step -1) and while event 160 is on.
      if (GameState.tutorialStep == -1 && GameState.eventId == 160)
      {
         GameState.bannerOn = true;
         GameState.bannerBuy = false;
         GameController.pushState(34);
      }
   }

   /** First row of the storage list (9/12): like the other rows' buttons. */
   static void onRowOpen0()
   {
      ScreenLogic.tryBuyBuilding(0);
   }

   /** Second row of the screen-22 list (22/41): cancels it, an order (27) or a queued product. */
   static void handleButton41()
   {
      GameController.playIfEnabled(56);
      if (GameController.currentState() == 27)
      {
         // The row's own offset is +1, since this is the second row; orders add orderScroll to the
         // list scroll.
         GameController.cancelOrder(GameState.orderScroll + GameState.scrollIndex + 1);
      }
      else
      {
         Stages.cancelQueueEntry(GameState.scrollIndex + 1);
      }
   }

   /** Second shop row of screen 22 (22/115): opens its detail when the player's level allows. */
   static void handleButton115()
   {
      if (GameController.currentState() == 27)
      {
         // The selection is absolute, and the level test uses the table entry of that selection,
         // not the visible row.
         GameState.orderSelection = GameState.recipeScroll + 1 + GameState.listScroll;
         if (GameState.getLevel() >= GameState.recipeLevels[GameState.orderSelection])
         {
            GameController.playIfEnabled(60);
            GameController.pushState(9);
         }
         else
         {
            GameController.playIfEnabled(55);
         }
      }
      else
      {
         GameState.selectedEntry = GameState.tabStart[GameState.questTab] + 1 + GameState.scrollOffset;
         if (GameState.getLevel() >= GameState.entryLevelReq[GameState.questTab][GameState.selectedEntry])
         {
            GameController.playIfEnabled(60);
            GameController.pushState(10);
         }
         else
         {
            GameController.playIfEnabled(55);
         }
      }
   }
}
