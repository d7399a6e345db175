import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameRules {
   static void loadLevelData(int row) {
      if(GameState.tutorialStep == 45) {
         row = 1;
      }

      IntTable table = IntTable.load(2);
      GameState.levelRow = row;
      GameState.levelData14 = table.values[GameState.levelRow][14];
      GameState.levelData11 = table.values[GameState.levelRow][11];
      GameState.levelData6 = table.values[GameState.levelRow][6];
      GameState.levelData7 = table.values[GameState.levelRow][7];
      GameState.levelData1 = table.values[GameState.levelRow][1];
      GameState.levelData2 = table.values[GameState.levelRow][2];
      GameState.levelData9 = table.values[GameState.levelRow][9];
      GameState.levelData8 = table.values[GameState.levelRow][8];
      GameState.levelData12 = table.values[GameState.levelRow][12];
      GameState.levelData15 = (byte)table.values[GameState.levelRow][15];
   }

   // Moves the frame's second-to-last module to a percentage of the reference frame's widest module offset.
   static void scaleSegment(int layer, int node, int refNode, int percent) {
      short setIndex = GameState.tileData[layer][node][5];
      short frame = GameState.tileData[layer][node][6];
      short refFrame = GameState.tileData[layer][refNode][6];
      ImageScaler sprite = Renderer.spriteOf(setIndex);
      int maxX = Integer.MIN_VALUE;
      short refStart = sprite.frameStart[refFrame];
      int refCount = sprite.getModuleCount(refFrame);
      short start = sprite.frameStart[frame];
      int count = sprite.getModuleCount(frame);

      for(int k = 0; k < refCount; ++k) {
         int x = sprite.getModuleX(refStart + k);
         if(maxX < x) {
            maxX = x;
         }
      }

      if(count >= 2) {
         sprite.setModuleX(start + count - 2, maxX * percent / 100);
      }

      GameState.nodeImages[frame] = null;
   }

   static boolean hasFlag(int group, int flag) {
      return (GameState.scrollGroups[group][12] & flag) == flag;
   }

   private static void updateCameraTarget() {
      if(GameState.selectedUnit != null) {
         GameState.selectedUnit.selected = true;
         if(GameState.cursorAnim == null) {
            ImageScaler scaler = GameState.images[3];
            GameState.cursorAnim = new AudioControl(scaler, GameState.selectedUnit.posX, GameState.selectedUnit.posY);
            GameState.cursorAnim.play(2, -1);
         } else {
            GameState.cursorAnim.setPosition(GameState.selectedUnit.posX, GameState.selectedUnit.posY);
         }
      } else {
         GameState.cursorAnim = null;
      }

      GameState.refreshCursor();
   }

   private static int findNearestNode(int group) {
      int layer = GameState.scrollGroups[group][0] >> 16 & 0xffff;
      int first = GameState.scrollGroups[group][0] & 0xffff;
      int last = GameState.scrollGroups[group][1] & 0xffff;
      int bestDistance = Integer.MAX_VALUE;
      int best = 0;

      for(int n = first + 1; n <= last; ++n) {
         if(GameState.tileData[layer][n][10] == 1) {
            int distance = (GameState.tileData[layer][n][2] - GameState.scrollGroups[group][10]) * (GameState.tileData[layer][n][2] - GameState.scrollGroups[group][10]) + (GameState.tileData[layer][n][3] - GameState.scrollGroups[group][11]) * (GameState.tileData[layer][n][3] - GameState.scrollGroups[group][11]);
            if(distance < bestDistance) {
               best = n;
               bestDistance = distance;
            }
         }
      }

      if(best < first + 1) {
         best = first + 1;
      } else if(best > last) {
         best = last;
      }

      return layer << 16 | best & 0xffff;
   }

   static void updateGameFrame() {
      if(GameState.startupState == 0) {
         if(GameState.isFirstLaunch()) {
            GameState.startupState = 1;
         } else {
            GameState.startupState = 2;
         }
      }

      if(GameState.startupState == 1) {
         GameState.startupState = 2;
         GameState.introPending = false;
         GameCommands.showMessageOverlay();
         GameController.pushState(34);
         GameState.introShown = true;
      }

      if(GameState.scrollGroups[3] != null && !hasFlag(3, 1) && GameState.destinationCount > 6) {
         if(GameState.scrollGroups[3][8] < -60) {
            movePlayer(1);
         } else if(GameState.scrollGroups[3][8] > 60) {
            movePlayer(-1);
         }
      }

      int touched = GameState.hoveredTile & 0xffff;
      int touchedLayer = GameState.hoveredTile >> 16 & 0xffff;
      if(touchedLayer == 1 && touched == 83) {
         GameState.dragActive = true;
         int nearest = findNearestNode(3);
         GameState.dragSpriteSet = GameState.tileData[nearest >> 16 & 0xffff][nearest & 0xffff][5];
         GameState.dragFrame = GameState.tileData[nearest >> 16 & 0xffff][nearest & 0xffff][6];
      }

      if(GameState.dragActive) {
         GameState.dragX = MathUtil.getPointerX();
         GameState.dragY = MathUtil.getPointerY();
      }

      GameState.camera.clampOrWalk();
      NodeEvents.tickAll();
      GameState.inputLocked = false;
      NodeSorter.resortList(0);
      GameEngine.updateSelectionPanel();
      GameEngine.updateActionQueue();
      updateBannerPositions();
      updateOverlayPosition();
      AudioControl.updateAll(0);
      updateAutoPlay();
      Stages.updateIdleTimer();
      GameScreens.updateTimedEffect();
      Renderer.updateAll();
      ScreenLogic.tickSlotTimers();
      Unit[] found = new Unit[1];
      Unit.collectSubtype(0, 50, 14, found, 1);
      if(found[0] != null && found[0].pendingNotice && !GameState.isBusy()) {
         found[0].pendingNotice = false;
         found[0].removeFromMap();
      }

      GameState.finishFrame();
   }

   static void drawTile(short[] node, int x, int y, int alpha) {
      short frame = node[6];
      if(GameState.nodeImages[frame] == null) {
         buildImage(node);
      }

      if(GameState.nodeImages[frame] != null) {
         GameState.nodeImageFlags[frame] |= 1;
         if(alpha != 100) {
            MathUtil.beginScale(13);
            MathUtil.setScale(alpha);
            MathUtil.drawImage(MathUtil.graphics, GameState.nodeImages[frame], x, y, 20);
            MathUtil.endScale(13);
         } else {
            MathUtil.drawImage(MathUtil.graphics, GameState.nodeImages[frame], x, y, 20);
         }
      }

   }

   private static void updateChainPositions(int group) {
      if(!hasFlag(group, 1)) {
         int layer = GameState.scrollGroups[group][0] >> 16 & 0xffff;
         int first = GameState.scrollGroups[group][0] & 0xffff;
         int last = GameState.scrollGroups[group][1] & 0xffff;
         short centerX = GameState.baseNodes[layer][first][2];
         short centerY = GameState.baseNodes[layer][first][3];

         for(int n = first + 1; n <= last; ++n) {
            GameState.tileData[layer][n][2] = (short)(GameState.baseNodes[layer][n][2] + GameState.scrollGroups[group][8]);
            int dx = GameState.tileData[layer][n][2] - centerX;
            // Places the node on an arc of the group's radius.
            int rise = MathUtil.sqrt(GameState.scrollGroups[group][4] * GameState.scrollGroups[group][4] - dx * dx);
            GameState.tileData[layer][n][3] = (short)(centerY - rise);
            if(GameState.tileData[layer][n][0] == 205 && GameState.tileData[layer][n][18] == 1 && GameState.tileData[layer][n][5] > -1) {
               short setIndex = GameState.tileData[layer][n][5];
               short frame = GameState.tileData[layer][n][6];
               if(GameState.sprites[setIndex].hitAreaCount(frame) > 0) {
                  int[] bounds = new int[4];
                  GameState.sprites[setIndex].getFrameBounds(frame, 0, bounds, 0);
               }
            }
         }

      }
   }

   static boolean isMusicPlaying() {
      return GameState.musicPlayer != null && GameState.musicPlayer.getState() == Player.STARTED;
   }

   static int addEffect(int nodeRange, int lastNode, int fromX, int fromY, int toX, int toY, int duration) {
      int slot;
      for(slot = 0; slot < 10 && GameState.tweens[slot] != null; ++slot) {
      }

      if(slot < 10) {
         GameState.tweens[slot] = new int[8];
         GameState.tweens[slot][0] = nodeRange;
         GameState.tweens[slot][1] = lastNode;
         GameState.tweens[slot][2] = fromX;
         GameState.tweens[slot][3] = fromY;
         GameState.tweens[slot][4] = toX;
         GameState.tweens[slot][5] = toY;
         GameState.tweens[slot][6] = duration;
         GameState.tweens[slot][7] = 0;
      }

      return slot;
   }

   static Unit createAtCenter(int type, int state, boolean register) {
      int[] world = new int[2];
      int[] screen = new int[2];
      screen[0] = MathUtil.screenWidth() >> 1;
      screen[1] = MathUtil.screenHeight() >> 1;
      toLocalCoords(screen, world);
      GameEngine.screenToTile(world, screen);
      GameEngine.tileToScreen(screen, world);
      return GameState.createUnit(type, state, world[0], world[1], register);
   }

   static void closeSession(boolean keepUnit) {
      if(GameState.selectedUnit != null) {
         GameState.selectedUnit.selected = false;
         if(GameState.wasHidden) {
            GameState.wasHidden = false;
            GameState.selectedUnit.addFlags(16777216);
            GameState.selectedUnit.clearDrawn();
         }

         GameState.selectedUnit.zLayer = 12;
         if(GameState.editorMode == 3) {
            GameState.selectedUnit.posX = GameState.originX;
            GameState.selectedUnit.posY = GameState.originY;
            if(GameState.selectedUnit.type == 54) {
               GameState.selectedUnit.setAnimation(0);
            }

            GameController.saveGameplay();
         } else if(!keepUnit) {
            NodeSorter.unlink(GameState.selectedUnit);
         }
      }

      GameState.selectedUnit = null;
      GameState.selectedTarget = null;
      GameState.cursorAnim = null;
      GameState.refreshCursor();
      if(GameState.editorMode == 3) {
         ScreenLogic.applyMenuVisibility(true);
         GameState.editorMode = -1;
      }

      setLevelFlags(false, null);
      GameScreens.setMenuFlags(false);
      ScreenLogic.refreshVisibility(true, false, false);
      Renderer.rebuildScrollGroups(1);
      ScreenLogic.flushPendingMessage();
      GameState.setHudEnabled(true);
      GameState.requiredCoins = 0;
      GameState.requiredEnergy = 0;
      WorldController.updateUnlockFlags();
   }

   static void updateStateMachine() {
      if(GameState.pendingTarget != null || GameState.pendingIndex != -1) {
         ScreenLogic.updateFollowTarget();
      }

      switch(GameState.eventId) {
      case 160:
         if(!Renderer.isTouchable(1, 52) && ScreenLogic.countOwnedItems() > 0) {
            Renderer.setTouchable(1, 52, true);
            GameScreens.checkForNewTask();
         }

         if(GameState.hudTaskFlag == 1 && Renderer.isTouchable(1, 52)) {
            Renderer.setTouchable(1, 52, false);
            Renderer.rebuildScrollGroups(1);
            return;
         }
         break;
      case 13: // the catalogue opened (ScreenLogic.returnToMainMenu)
         if(GameState.stepDone) {
            GameState.eventId = 160;
         }
         break;
      case 161:
         if(!GameState.stepStarted) {
            GameState.stepStarted = true;
            GameState.cameraMoved = false;
            if(GameController.currentState() == 17) {
               Unit[] found = new Unit[1];
               Unit.collectSubtype(0, 50, 18, found, 1);
               if(found[0] != null) {
                  GameState.camera.startMove(found[0].posX, found[0].posY, 1000);
               }
            }
         }

         if(GameState.camera.action == 1) {
            GameState.cameraMoved = true;
         } else if(GameState.camera.action == 0 && GameState.cameraMoved) {
            GameState.stepDone = true;
         }

         if(GameState.stepDone) {
            ++GameState.eventId;
            GameState.stepDone = false;
            GameState.stepStarted = false;
            return;
         }
         break;
      case 162:
         if(!GameState.stepStarted) {
            GameState.stepStarted = true;
            GameState.showNotice(GameController.getText(19), 15, 0);
         }

         if(GameState.stepDone) {
            ++GameState.eventId;
            GameState.stepDone = false;
            GameState.stepStarted = false;
         }

         GameState.stepDone = true;
         return;
      case 163:
         if(!GameState.stepStarted) {
            GameState.stepDone = false;
            GameState.stepStarted = true;
            if(GameController.currentState() == 17) {
               Unit[] found = new Unit[1];
               Unit.collectSubtype(0, 50, 18, found, 1);
               WorldController.setPendingTarget(found[0], 0, -27);
            }
         }

         if(GameController.currentState() == 17 && Renderer.isTouchable(1, 52)) {
            Renderer.setTouchable(1, 52, false);
            Renderer.rebuildScrollGroups(1);
            return;
         }
         break;
      case 164:
         if(!GameState.stepStarted) {
            GameState.stepStarted = true;
            return;
         }
         break;
      case 166:
         if(!GameState.stepStarted) {
            GameState.stepStarted = true;
            GameState.stepDone = false;
            GameState.eventId = 160;
            GameState.stepDone = false;
            GameState.stepStarted = false;
            return;
         }
         break;
      case 167:
         if(!GameState.stepStarted) {
            GameState.stepStarted = true;
            GameState.showNotice(GameController.getText(25), 7, 0);
            Unit[] found = new Unit[1];
            Unit.collectSubtype(0, 50, 15, found, 1);
            if(found[0] != null) {
               GameState.camera.startMove(found[0].posX, found[0].posY, 1000);
            }
         }

         if(GameState.stepDone) {
            GameState.stepDone = false;
            GameState.stepStarted = false;
            ++GameState.eventId;
         }

         GameState.stepDone = true;
         return;
      case 168:
         if(!GameState.stepStarted) {
            GameState.stepStarted = true;
            GameState.stepDone = false;
            Unit[] found = new Unit[1];
            Unit.collectSubtype(0, 50, 15, found, 1);
            if(found[0] != null) {
               WorldController.setPendingTarget(found[0], 0, -52);
            }
         }

         if(GameState.stepDone) {
            GameState.stepDone = false;
            GameState.stepStarted = false;
            GameState.eventId = 160;
            WorldController.clearPendingTarget();
            return;
         }
         break;
      case 169:
         if(GameState.playerLevel == 0) {
            GameState.stepStarted = true;
            GameState.stepDone = true;
         }

         if(!GameState.stepStarted) {
            GameState.stepStarted = true;
            GameState.stepDone = false;
            setTileEnabled(1, 10, true);
         }

         if(GameState.stepDone) {
            GameState.tutorialActive = false;
            GameState.stepDone = false;
            GameState.stepStarted = false;
            GameState.eventId = 160;
            setTileEnabled(1, 10, false);
         }
         break;
      default:
         break;
      }
   }

   private static void updateOverlayPosition() {
      if(GameState.cursorAnim != null) {
         GameState.cursorAnim.update(MathUtil.frameTime);
         if(GameState.selectedUnit != null) {
            int[] world = new int[2];
            int[] view = new int[2];
            world[0] = GameState.selectedUnit.posX;
            world[1] = GameState.selectedUnit.posY;
            toViewCoords(world, view);
            GameState.tileData[1][72][2] = (short)GameState.selectedUnit.screenX;
            GameState.tileData[1][72][3] = (short)(GameState.selectedUnit.screenY - 80);
            GameState.refreshNode(1, 70);
            GameState.refreshNode(1, 71);
            if(!Stages.isAreaBlocked(GameState.selectedUnit)) {
               GameState.tileData[1][70][6] = 11;
               GameState.tileData[1][70][18] = 1;
            } else {
               GameState.tileData[1][70][6] = 12;
               GameState.tileData[1][70][18] = 0;
            }
         }
      }

   }

   static Unit createObject(int tableId, int row) {
      Unit unit = null;
      int[] world = new int[2];
      int[] screen = new int[2];
      screen[0] = MathUtil.screenWidth() >> 1;
      screen[1] = MathUtil.screenHeight() >> 1;
      toLocalCoords(screen, world);
      GameEngine.screenToTile(world, screen);
      GameEngine.tileToScreen(screen, world);
      IntTable table = IntTable.load(tableId);
      switch(tableId) {
      case 0:
         unit = Unit.create(54, 0, new int[]{world[0], world[1], 12, table.values[row][27], table.values[row][28], table.values[row][31], table.values[row][32], table.values[row][34], table.values[row][19], table.values[row][33], table.values[row][35], table.values[row][36]});
         unit.subtype = row;
         unit.resetTimers();
         if(table.values[row][34] == 1) {
            unit.resetCountdown();
         } else {
            unit.stageProgress = table.values[row][14];
            unit.bonusCoins = table.values[row][17];
            unit.feedAmount = table.values[row][24];
         }

         unit.stageCount = 0;
         unit.cardType = table.values[row][1];
         unit.stageId = table.values[row][7];
         if(table.values[row][34] != 0) {
            unit.stageId = table.values[row + 1][7];
         }

         unit.spriteIndex = Renderer.spriteFor(table.values[row][31]);
         unit.speed = (byte)table.values[row][37];
         if(unit.subtype >= 2 && unit.subtype <= 3) {
            unit.speed = 20;
         }

         unit.requiredItem = (short)table.values[row][12];
         unit.iconRectIndex = (short)table.values[row][29];
         unit.labelRectIndex = (short)table.values[row][30];
         ImageScaler sprite = GameState.images[table.values[row][31]];
         short headModule = sprite.frameStart[unit.iconRectIndex];
         unit.drawOffsetX = sprite.getModuleX(headModule);
         unit.drawOffsetY = sprite.getModuleY(headModule);
         short tailModule = sprite.frameStart[unit.labelRectIndex];
         unit.labelOffsetX = sprite.getModuleX(tailModule);
         unit.labelOffsetY = sprite.getModuleY(tailModule);
         if(table.values[row][19] != 5 && table.values[row][19] != 110) {
            unit.primaryDrops = table.values[row][18];
         }

         if(table.values[row][22] != 5 && table.values[row][22] != 110) {
            unit.secondaryDrops = table.values[row][21];
         }
         break;
      case 2:
         unit = Unit.create(52, 0, new int[]{world[0], world[1], 12, table.values[row][9], table.values[row][19], table.values[row][20]});
         unit.subtype = row;
         unit.cardType = table.values[row][1];
         unit.capacity = table.values[row][14];
         unit.waitDuration = table.values[row][12];
         unit.price = table.values[row][11];
         unit.size = (byte)table.values[row][15];
         unit.effectModel = (byte)table.values[row][9];
         unit.effectFrame = (byte)table.values[row][10];
         if(row < 12) {
            unit.smallSize = (byte)table.values[row][15];
         } else {
            unit.largeSize = (byte)table.values[row][15];
         }
         break;
      case 3:
         unit = Unit.create(50, 0, new int[]{world[0], world[1], 12, row, table.values[row][25], table.values[row][26], table.values[row][23], table.values[row][24], table.values[row][27], table.values[row][28], table.values[row][29]});
         unit.cardType = table.values[row][1];
         if(unit.subtype == 12 || unit.subtype == 11) {
            unit.startTime = System.currentTimeMillis() / 1000L;
            unit.pendingNotice = false;
         }
         break;
      case 4:
         unit = Unit.create(20, 0, new int[]{world[0], world[1], table.values[row][15], table.values[row][0], table.values[row][12], table.values[row][13], table.values[row][11], table.values[row][9], table.values[row][10], table.values[row][16], table.values[row][17]});
         unit.subtype = row;
         unit.cardType = table.values[row][1];
         break;
      case 8:
         unit = Unit.create(42, 0, new int[]{world[0], world[1], 12, table.values[row][3]});
         unit.subtype = row;
         break;
      case 9:
         unit = Unit.create(51, 0, new int[]{world[0], world[1], table.values[row][4], table.values[row][0], table.values[row][1], table.values[row][2], table.values[row][3]});
         unit.subtype = row;
         break;
      case 11:
         if(row == -1) {
            unit = Unit.create(22, 0, new int[]{world[0], world[1], 12});
            unit.subtype = row;
            unit.cardType = -1;
         } else if(row >= 4 && row <= 50) {
            unit = Unit.create(22, 0, new int[]{world[0], world[1], 12});
            unit.subtype = row;
            unit.cardType = table.values[row][1];
         } else {
            unit = Unit.create(48, 0, new int[]{world[0], world[1], 12, table.values[row][7], table.values[row][8], table.values[row][9]});
            unit.subtype = row;
            unit.cardType = table.values[row][1];
         }
         break;
      case 15:
         unit = Unit.create(32, 0, new int[]{world[0], world[1], table.values[row][7], table.values[row][1], table.values[row][2], table.values[row][4], table.values[row][5], table.values[row][3], table.values[row][6]});
         unit.subtype = row;
         break;
      case 28:
         unit = Unit.create(34, 0, new int[]{90, table.values[row][1], table.values[row][2], table.values[row][3], table.values[row][4]});
         unit.subtype = row;
         break;
      default:
         break;
      }

      return unit;
   }

   static void drawEntity(int layer, int node, int x, int y) {
      short[] data = GameState.tileData[layer][node];
      Renderer.drawNode(layer, data, x, y, node);
   }

   static void drawHud(boolean showCountdown) {
      if(isTileActive(1, 16)) {
         Renderer.drawLabel(formatNumber(GameState.getCoins()), 1, 17, 0, 0);
      }

      if(isTileActive(1, 25)) {
         if(!showCountdown || GameState.playerLevel <= 10) {
            if(GameState.getLevel() < 50) {
               Renderer.drawLabel(new StringBuffer().append(formatNumber(GameState.getLevelSteps())).append(" / ").append(formatNumber(GameEngine.getLevelStepGoal())).toString(), 1, 26, 0, 0);
            }

            Renderer.drawLabel((new StringBuffer()).append("").append(GameState.getLevel()).toString(), 1, 27, 0, 0);
         } else {
            Renderer.drawLabel((new StringBuffer()).append("").append(GameState.countdown).toString(), 1, 27, 0, 0);
         }
      }

      if(isTileActive(1, 21)) {
         Renderer.drawLabel(formatNumber(GameState.getGems()), 1, 22, 0, 0);
      }

      if(isTileActive(1, 104)) {
         Renderer.drawLabel(GameController.getText(458), 1, 105, 0, 0);
      } else if(isTileActive(1, 95)) {
         for(int k = 0; k < 4; ++k) {
            Renderer.drawLabel((new StringBuffer()).append("").append(GameState.counters[k]).toString(), 1, 96 + k * 2, 0, 0);
         }
      }

   }

   private static void updateTween(int id) {
      GameState.tweens[id][7] += MathUtil.frameTime;
      int layer = GameState.tweens[id][0] >> 16 & 0xffff;
      int first = GameState.tweens[id][0] & 0xffff;
      int last = GameState.tweens[id][1] & 0xffff;
      // Progress in 1/256 steps.
      int progress;
      if(GameState.tweens[id][7] >= GameState.tweens[id][6]) {
         progress = (GameState.tweens[id][6] << 8) / GameState.tweens[id][6];
      } else {
         progress = (GameState.tweens[id][7] << 8) / GameState.tweens[id][6];
         if(progress < 0) {
            progress = 0;
         }
      }

      int offsetX = 0;
      int offsetY = 0;
      if(GameState.tweens[id][2] != GameState.tweens[id][4]) {
         offsetX = (progress * (GameState.tweens[id][4] - GameState.tweens[id][2]) >> 8) + GameState.tweens[id][2];
      }

      if(GameState.tweens[id][3] != GameState.tweens[id][5]) {
         offsetY = (progress * (GameState.tweens[id][5] - GameState.tweens[id][3]) >> 8) + GameState.tweens[id][3];
      }

      for(int n = first; n <= last; ++n) {
         if(layer != 24 && (layer != 1 || first != 104)) {
            GameState.tileData[layer][n][2] = (short)(GameState.baseNodes[layer][n][2] + offsetX);
            if(GameState.tweens[id][4] > GameState.tweens[id][2]) {
               if(GameState.tileData[layer][n][2] > GameState.baseNodes[layer][n][2]) {
                  GameState.tileData[layer][n][2] = GameState.baseNodes[layer][n][2];
               }
            } else if(GameState.tileData[layer][n][2] < GameState.baseNodes[layer][n][2]) {
               GameState.tileData[layer][n][2] = GameState.baseNodes[layer][n][2];
            }

            GameState.tileData[layer][n][3] = (short)(GameState.baseNodes[layer][n][3] + offsetY);
            if(GameState.tweens[id][5] > GameState.tweens[id][3]) {
               if(GameState.tileData[layer][n][3] > GameState.baseNodes[layer][n][3]) {
                  GameState.tileData[layer][n][3] = GameState.baseNodes[layer][n][3];
               }
            } else if(GameState.tileData[layer][n][3] < GameState.baseNodes[layer][n][3]) {
               GameState.tileData[layer][n][3] = GameState.baseNodes[layer][n][3];
            }
         } else {
            GameState.tileData[layer][n][2] = (short)(GameState.baseNodes[layer][n][2] + offsetX);
            GameState.tileData[layer][n][3] = (short)(GameState.baseNodes[layer][n][3] + offsetY);
         }

         GameState.refreshNode(layer, n);
      }

   }

   static void drawFarmView() {
      NodeRefresh.refreshAll();
      WorldController.updateMapView();
      syncTracker();
      GameSetup.refreshAllTiles(1);
      GameState.musicReady = true;
      if(GameState.dragActive) {
         GameState.sprites[GameState.dragSpriteSet].drawFrame(MathUtil.graphics, GameState.dragFrame, GameState.dragX, GameState.dragY, 0);
      }

      NodeOps.drawList(2);
   }

   static void drawProgressSprite(short[] node, int x, int y, boolean shrink) {
      short setIndex = node[5];
      short frame = node[6];
      short targetSize = node[22];
      ImageScaler sprite = Renderer.spriteOf(setIndex);
      int size = Math.max(sprite.frameWidth(frame), sprite.frameHeight(frame));
      if(size < targetSize) {
         if(!shrink) {
            sprite.drawFrame(MathUtil.graphics, frame, x, y, 0);
         } else {
            sprite.drawScaled(MathUtil.graphics, frame, x, y, 0, 94);
         }
      } else {
         int percent = targetSize * 100 / size;
         if(shrink) {
            percent = percent * 94 / 100;
         }

         sprite.drawScaled(MathUtil.graphics, frame, x, y, 0, percent);
      }
   }

   static void putDownUnit() {
      if(GameState.selectedUnit != null) {
         int itemId = GameState.selectedUnit.cardType;
         GameState.selectedUnit.selected = false;
         if(GameState.wasHidden) {
            GameState.wasHidden = false;
            GameState.selectedUnit.addFlags(16777216);
            GameState.selectedUnit.clearDrawn();
         }

         GameState.selectedUnit.zLayer = 12;
         GameController.saveGameplay();
         if(GameState.editorMode == 0) {
            // a new object from the catalogue is paid when it is put down, by key, OK button or touch
            if(GameState.requiredCoins > 0) {
               GameEngine.tryRemoveCoins(GameState.requiredCoins);
            } else if(GameState.requiredEnergy > 0) {
               GameEngine.trySpendGems(GameState.requiredEnergy);
            }
            GameController.playIfEnabled(48);
            GameState.trackEvent(GameState.selectedUnit.cardType, 1, 17);
            GameState.trackEvent(GameState.selectedUnit.cardType, 1, 9);
         }

         if(GameState.editorMode == 1) {
            GameController.playIfEnabled(48);
            GameState.trackEvent(GameState.selectedUnit.cardType, 1, 17);
            GameState.trackEvent(GameState.selectedUnit.cardType, 1, 9);
            if(GameState.selectedUnit.type == 49 && GameState.tutorialStep == 42) {
               ++GameState.guideProgress;
            }
         } else if(GameState.editorMode == 3 || GameState.editorMode == 4) {
            if(GameState.originX != GameState.selectedUnit.posX || GameState.originY != GameState.selectedUnit.posY) {
               GameState.trackEvent(GameState.selectedUnit.cardType, 1, 6);
            }

            if(GameState.editorMode == 4) {
               GameState.trackEvent(GameState.selectedUnit.cardType, 1, 39);
               GameState.trackEvent(GameState.selectedUnit.cardType, 1, 9);
            }
         }

         int savedCoins = 0;
         int savedEnergy = 0;
         if(GameState.editorMode == 1) {
            savedCoins = GameState.requiredCoins;
            savedEnergy = GameState.requiredEnergy;
         }

         GameState.saveState();
         if(GameState.editorMode == 1) {
            GameState.requiredCoins = savedCoins;
            GameState.requiredEnergy = savedEnergy;
         }

         if(GameState.selectedUnit.type == 54) {
            boolean startGrowing = false;
            GameState.selectedUnit.setAnimation(0);
            if(GameState.editorMode == 0) {
               if(GameState.selectedUnit.hasFlags(32)) {
                  GameState.selectedUnit.growthPaused = false;
                  GameState.selectedUnit.pauseStart = 0L;
               }

               startGrowing = true;
               if(GameState.selectedUnit.xpReward > 0) {
                  Unit coin = Unit.create(47, 2, new int[]{0, 0, 14});
                  coin.setEffect(GameState.selectedUnit.posX, GameState.selectedUnit.posY, 10, 1000, false, false, GameState.selectedUnit.xpReward);
               }

               GameState.selectedUnit.resetTimers();
               if(GameState.selectedUnit.hasFlags(32)) {
                  GameState.selectedUnit.resetCountdown();
               }
            } else if(GameState.editorMode == 4) {
               startGrowing = false;
               if(GameState.selectedUnit.hasFlags(32)) {
                  GameState.selectedUnit.growthPaused = false;
                  GameState.selectedUnit.pauseStart = 0L;
               }

               GameState.selectedUnit.resetTimers();
            }

            if(startGrowing && !GameState.selectedUnit.hasFlags(32)) {
               GameState.selectedUnit.clearFlags(4);
               GameState.selectedUnit.clearFlags(16);
               GameState.selectedUnit.clearFlags(256);
               GameState.selectedUnit.setAnimation(2);
            }
         } else if(GameState.selectedUnit.type == 52) {
            if(GameState.editorMode == 0) {
               GameState.trackEvent(GameState.selectedUnit.cardType, 1, 12);
            }

            if(GameState.editorMode == 0) {
               GameState.selectedUnit.setWaitState(2);
            }
         } else if(GameState.selectedUnit.type == 20) {
            int bonus;
            if((GameState.editorMode == 0 || GameState.editorMode == 1) && (bonus = IntTable.load(4).values[GameState.selectedUnit.subtype][19]) > 0) {
               Unit coin = Unit.create(47, 2, new int[]{0, 0, 14});
               coin.setEffect(GameState.selectedUnit.posX, GameState.selectedUnit.posY, 10, 1000, false, false, bonus);
            }
         } else if(GameState.selectedUnit.type == 50 && GameState.editorMode == 0) {
            GameState.selectedUnit.startTime = System.currentTimeMillis() / 1000L;
         }

         if(GameState.selectedUnit.hasFlags(2)) {
            GameEngine.markOccupied(GameState.selectedUnit);
         }

         if(GameState.editorMode == 1 && GameState.selectedUnit.type == 49) {
            if(NodeLists.countByType(0, 49) < GameState.getMachineCap()) {
               int[] free = new int[2];
               GameState.canPlaceAt(GameState.selectedUnit, free, GameState.selectedUnit.posX, GameState.selectedUnit.posY);
               Unit next = GameState.createUnit(GameState.selectedUnit.type, 0, free[0], free[1], true);
               next.cardType = GameState.newUnitIds[0];
               openObjectMenu(next, false);
            } else {
               GameState.selectedUnit = null;
               GameState.cursorAnim = null;
               ScreenLogic.closeWindowState(false);
            }
         } else if(GameState.editorMode == 1 && GameState.selectedUnit.type == 20) {
            Unit next = createObject(4, GameState.selectedUnit.subtype);
            next.cardType = GameState.selectedUnit.cardType;
            openObjectMenu(next, false);
         } else {
            GameState.selectedUnit = null;
            GameState.cursorAnim = null;
            GameState.refreshCursor();
         }

         try {
            Thread.sleep(500L);
         } catch (Exception ignored) {
         }

         GameController.playIfEnabled(34);
         if(itemId != 0 && (GameState.editorMode == 0 || GameState.editorMode == 4) && (itemId < GameState.plantIds[0] || itemId > GameState.plantIds[63] || itemId % 2 == 1)) {
            ScreenLogic.updateInfoPanel(true);
            GameState.trackCardCount(itemId);
         }
      }

      WorldController.updateUnlockFlags();
   }

   static void drawText(String text, int x, int y, int width, int height, int vAlign, int hAlign, int fontId, int color, boolean wrap, boolean systemFont) {
      int anchor = 0;
      int drawX = 0;
      int drawY = 0;
      int font = mapIndex(fontId);
      switch(vAlign) {
      case 0:
         anchor = 16;
         drawY = y;
         break;
      case 1:
         anchor = 2;
         drawY = y + (height >> 1);
         break;
      case 2:
         anchor = 32;
         drawY = y + height;
         break;
      default:
         break;
      }

      switch(hAlign) {
      case 0:
         anchor |= 4;
         drawX = x;
         break;
      case 1:
         anchor |= 1;
         drawX = x + (width >> 1);
         break;
      case 2:
         anchor |= 8;
         drawX = x + width;
         break;
      default:
         break;
      }

      int previousColor = 0;
      if(GameState.fontGroups[2] == null) {
         return;
      }

      if(GameState.fontGroups[2][font] == null) {
         return;
      }

      if(GameState.fontGroups[2] != null && GameState.fontGroups[2][font] != null) {
         previousColor = GameState.fontGroups[2][font].color;
      }

      if(color >= 0) {
         GameState.fontGroups[2][font].setColor(color);
      }

      if(wrap) {
         short[] lines = GameState.fontGroups[2][font].wrapText(text, width, height);
         GameState.fontGroups[2][font].drawWrapped(MathUtil.graphics, text, lines, drawX, drawY, 0, -1, anchor);
         GameState.fontGroups[2][font].setColor(previousColor);
         return;
      }

      if(systemFont) {
         MathUtil.drawString(text, drawX, drawY, anchor);
      } else {
         GameState.fontGroups[2][font].drawString(MathUtil.graphics, text, drawX, drawY, anchor);
      }

      GameState.fontGroups[2][font].setColor(previousColor);
   }

   static void updateBannerPositions() {
      if(GameState.bannerVisible && isTileActive(1, 53)) {
         long now = System.currentTimeMillis();
         if(GameState.bannerEnd < now) {
            GameState.bannerVisible = false;
            showBanner(false, GameState.selectedTask, '\u0000');
         }

         int wobble = 10 + MathUtil.sin((int)((GameState.bannerEnd - now) / 5L % 255L)) / 20;
         GameState.bannerX = (short)(GameState.tileData[1][52][2] + 60 + wobble);
         GameState.bannerTextX = (short)(GameState.bannerX + 15);
         GameState.tileData[1][53][2] = GameState.bannerX;
         GameState.tileData[1][54][2] = GameState.bannerTextX;
      }

      if(GameState.arrowsVisible) {
         long now = System.currentTimeMillis();
         int wobble = 10 + MathUtil.sin((int)(now / 5L % 255L)) / 20;
         GameState.bannerX = (short)(GameState.tileData[1][52][2] + 60 + wobble);
         GameState.bannerTextX = (short)(GameState.bannerX + 15);
         GameState.tileData[1][55][2] = GameState.bannerX;
         GameState.tileData[1][56][2] = GameState.bannerX;
         GameState.tileData[1][57][2] = GameState.bannerX;
         GameState.tileData[1][58][2] = GameState.bannerX;
         GameState.tileData[1][55][3] = (short)(GameState.tileData[1][43][3] - 16);
         GameState.tileData[1][56][3] = (short)(GameState.tileData[1][44][3] - 16);
         GameState.tileData[1][57][3] = (short)(GameState.tileData[1][45][3] - 16);
         GameState.tileData[1][58][3] = (short)(GameState.tileData[1][46][3] - 16);
         GameState.tileData[1][59][2] = GameState.bannerTextX;
         GameState.tileData[1][60][2] = GameState.bannerTextX;
         GameState.tileData[1][61][2] = GameState.bannerTextX;
         GameState.tileData[1][62][2] = GameState.bannerTextX;
         GameState.tileData[1][59][3] = (short)(GameState.tileData[1][43][3] - 16);
         GameState.tileData[1][60][3] = (short)(GameState.tileData[1][44][3] - 16);
         GameState.tileData[1][61][3] = (short)(GameState.tileData[1][45][3] - 16);
         GameState.tileData[1][62][3] = (short)(GameState.tileData[1][46][3] - 16);
      }

   }

   static void openObjectMenu(Unit unit, boolean lift) {
      GameState.pendingUnit = null;
      if(unit != null && GameState.neighborIndex == 0 && unit.hasFlags(1)) {
         changeMode(-1);
         ScreenLogic.selectItem(false, null);
         // a building below 9 is not lifted from where it stands; a new one from the catalogue is
         // held and put down (and paid, putDownUnit) as every other
         if(lift && unit.type == 50 && unit.subtype < 9) {
            ScreenLogic.applyMenuVisibility(true);
            GameState.editorMode = -1;
            GameState.pendingObj = null;
            return;
         }

         GameState.selectedUnit = unit;
         GameState.selectedUnit.selected = true;
         GameState.wasHidden = GameState.selectedUnit.hasFlags(16777216);
         if(GameState.wasHidden) {
            GameState.selectedUnit.clearFlags(16777216);
         }

         updateCameraTarget();
         GameState.originX = GameState.selectedUnit.posX;
         GameState.originY = GameState.selectedUnit.posY;
         if(GameState.selectedUnit.type == 54) {
            GameState.selectedUnit.setAnimation(4);
            if(GameState.selectedUnit.hasFlags(32)) {
               if(GameState.editorMode == 0) {
                  GameState.selectedUnit.growthPaused = true;
                  GameState.selectedUnit.pauseStart = System.currentTimeMillis();
               } else if(GameState.editorMode == 4) {
                  GameState.selectedUnit.countdownStart = System.currentTimeMillis() / 1000L;
                  IntTable table = IntTable.load(0);
                  GameState.selectedUnit.countdownSec = table.values[GameState.selectedUnit.subtype][13] * 60;
                  GameState.selectedUnit.growthPaused = true;
                  GameState.selectedUnit.pauseStart = System.currentTimeMillis();
               }
            }

            GameState.farmCount = Unit.countType(0, 54);
            if((GameState.editorMode == 4 || GameState.editorMode == 0) && GameState.farmCount > GameState.getBuildingCap()) {
               abortSession();
               GameState.limitReason = 3;
               GameController.queueAction(17);
               return;
            }
         } else if(GameState.selectedUnit.type == 52 && (GameState.editorMode == 4 || GameState.editorMode == 0) && NodeLists.countByType(0, 52) > GameState.getUnitCap()) {
            abortSession();
            GameState.limitReason = 20;
            GameController.queueAction(17);
            return;
         }

         if(GameState.editorMode != 3) {
            ScreenLogic.setSpecialButton(true);
         }

         ScreenLogic.applyMenuVisibility(false);
         showBanner(false, -1, '\u0000');
         if(lift && GameState.selectedUnit.hasFlags(2)) {
            GameEngine.clearOccupied(unit);
         }

         GameState.selectedUnit.screenX = GameState.selectedUnit.posX * GameState.zoom / 100 - AudioControl.getViewX(0);
         GameState.selectedUnit.screenY = GameState.selectedUnit.posY * GameState.zoom / 100 - AudioControl.getViewY(0);
         GameState.tileData[1][72][2] = (short)GameState.selectedUnit.screenX;
         GameState.tileData[1][72][3] = (short)(GameState.selectedUnit.screenY - 80);
         GameScreens.setMenuFlags(true);
         Renderer.rebuildScrollGroups(1);
         if(GameState.selectedUnit.modelId > -1 && GameState.selectedUnit.modelFrame > -1 || GameState.selectedUnit.effectModel > -1 && GameState.selectedUnit.effectFrame > -1) {
            int halfWidth;
            int halfHeight;
            ImageScaler sprite;
            if(GameState.selectedUnit.modelId > -1) {
               sprite = GameState.getImage(GameState.selectedUnit.modelId);
               halfWidth = sprite.frameWidth(GameState.selectedUnit.modelFrame) >> 1;
               halfHeight = sprite.frameHeight(GameState.selectedUnit.modelFrame) >> 1;
            } else {
               sprite = GameState.getImage(GameState.selectedUnit.effectModel);
               halfWidth = sprite.frameWidth(GameState.selectedUnit.effectFrame) >> 1;
               halfHeight = sprite.frameHeight(GameState.selectedUnit.effectFrame) >> 1;
            }

            if(GameState.selectedUnit.posX - halfWidth > AudioControl.getViewX(0) && GameState.selectedUnit.posY - halfHeight > AudioControl.getViewY(0)) {
               GameState.selectedUnit.clearDrawn();
            }

            markViewDirty();
         }

         GameState.selectedUnit.zLayer = 100;
         GameState.setHudEnabled(false);
      }

   }

   static void setFlag(int group, int flag) {
      GameState.scrollGroups[group][12] |= flag;
   }

   static void clearFlag(int group, int flag) {
      GameState.scrollGroups[group][12] &= ~flag;
   }

   // The high 16 bits of a command select its handler group.
   static void dispatchCommand(int command) {
      switch(command >> 16 & 0xffff) {
      case 0:
         return;
      case 1:
         GameCommands.dispatchEvent(command);
         return;
      case 2:
         GameSetup.dispatchCommand(command);
         return;
      case 3:
         WorldController.dispatchCommand(command);
         return;
      case 4:
         switch(command) {
         case 262148:
            Renderer.confirmDialog();
            break;
         case 262156:
            Renderer.confirmDialog();
            break;
         case 262160:
            GameCommands.confirmChoiceDialog();
            break;
         case 262161:
            GameCommands.cancelChoiceDialog();
            break;
         case 262181:
            ScreenLogic.openCraftMenu();
            break;
         default:
            break;
         }
         return;
      case 5:
         switch(command) {
         case 327685:
            GameCommands.goToObjective1();
            break;
         case 327691:
            GameCommands.tryBuyObjective1();
            break;
         case 327694:
            GameCommands.goToObjective2();
            break;
         case 327700:
            GameCommands.tryBuyObjective2();
            break;
         case 327703:
            GameCommands.goToObjective3();
            break;
         case 327709:
            GameCommands.tryBuyObjective3();
            break;
         case 327740:
            GameCommands.closeTaskDetail();
            break;
         case 327742:
            GameCommands.claimTaskReward();
            break;
         default:
            break;
         }
         return;
      case 6:
         switch(command) {
         case 393226:
            ScreenLogic.buyPrimaryUpgrade();
            break;
         case 393231:
            ScreenLogic.buySecondaryUpgrade();
            break;
         case 393250:
            Stages.startOrderTask();
            break;
         case 393255:
            ScreenLogic.closeSettingsScreen();
            break;
         case 393259:
            ScreenLogic.openSettingsScreen();
            break;
         default:
            break;
         }
         return;
      case 7:
         switch(command) {
         case 458760:
            GameCommands.tryBuyMaterialOne();
            break;
         case 458765:
            GameCommands.tryBuyMaterialTwo();
            break;
         case 458770:
            GameCommands.openInventory();
            break;
         case 458777:
            GameCommands.openMaterialOneOffer();
            break;
         case 458778:
            GameCommands.openMaterialTwoOffer();
            break;
         case 458794:
            Stages.startStageTask();
            break;
         case 458798:
            GameCommands.commitPendingState();
            break;
         case 458803:
            GameCommands.resetForRetry();
            break;
         case 458808:
            GameCommands.restartLevel();
            break;
         default:
            break;
         }
         return;
      case 8:
         Stages.dispatchMenuCommand(command);
         return;
      case 9:
         GameScreens.dispatchKey(command);
         return;
      case 10:
         switch(command) {
         case 655363:
            Renderer.onCommand655363();
            break;
         case 655364:
            Renderer.onCommand655364();
            break;
         case 655365:
            Renderer.onCommand655365();
            break;
         case 655373:
            Renderer.onCommand655373();
            break;
         case 655381:
            Renderer.onCommand655381();
            break;
         case 655389:
            Renderer.onCommand655389();
            break;
         case 655397:
            Renderer.onCommand655397();
            break;
         case 655405:
            Renderer.onCommand655405();
            break;
         case 655413:
            Renderer.onCommand655413();
            break;
         case 655424:
            GameSetup.closeScreen();
            break;
         case 655434:
            GameSetup.closeScreen();
            break;
         default:
            break;
         }
         return;
      case 11:
         switch(command) {
         case 720898:
            GameSetup.closeScreen();
            break;
         case 720904:
            WorldController.buyLevel();
            break;
         case 720923:
            WorldController.buyFirstRequirement();
            break;
         case 720924:
            WorldController.buySecondRequirement();
            break;
         default:
            break;
         }
         return;
      case 12:
         switch(command) {
         case 786438:
            GameSetup.closeScreen();
            break;
         default:
            break;
         }
         return;
      case 13:
         switch(command) {
         case 851976:
            Renderer.onCommand851976();
            break;
         case 851977:
            Renderer.onCommand851977();
            break;
         case 851978:
            Renderer.onCommand851978();
            break;
         case 851979:
            Renderer.onCommand851979();
            break;
         case 851980:
            Renderer.onCommand851980();
            break;
         case 851981:
            Renderer.onCommand851981();
            break;
         case 851982:
            Renderer.onCommand851982();
            break;
         case 851983:
            Renderer.onCommand851983();
            break;
         case 851984:
            Renderer.onCommand851984();
            break;
         case 852012:
            GameSetup.closeScreen();
            break;
         case 852013:
            GameCommands.skipCooldownFree();
            break;
         default:
            break;
         }
         return;
      case 14:
         switch(command) {
         case 917514:
            Renderer.onCommand917514();
            break;
         case 917523:
            GameCommands.trySkipCooldown();
            break;
         case 917546:
            GameCommands.skipCooldownFree();
            break;
         case 917550:
            GameSetup.closeScreen();
            break;
         case 917565:
            GameCommands.toggleAutoMode();
            break;
         default:
            break;
         }
         return;
      case 15:
         GameController.dispatchCommand(command);
         return;
      case 16:
         switch(command) {
         case 1048639:
            GameSetup.checkGoldItemOne();
            break;
         case 1048645:
            GameSetup.checkGoldItemTwo();
            break;
         case 1048651:
            GameSetup.checkGoldItemThree();
            break;
         case 1048657:
            GameSetup.checkGoldItemFour();
            break;
         case 1048663:
            GameSetup.checkGoldItemFive();
            break;
         case 1048673:
            GameSetup.closeScreen();
            break;
         default:
            break;
         }
         return;
      case 17:
         switch(command) {
         case 1114115:
            ScreenLogic.openGiftList();
            break;
         case 1114117:
            ScreenLogic.visitNeighbour();
            break;
         case 1114120:
            ScreenLogic.openRequestList();
            break;
         case 1114143:
            Renderer.onCommand1114143();
            break;
         case 1114149:
            Renderer.onCommand1114149();
            break;
         case 1114160:
            GameScreens.refreshStats();
            break;
         case 1114161:
            GameScreens.tryCraft();
            break;
         case 1114175:
            GameSetup.closeScreen();
            break;
         default:
            break;
         }
         return;
      case 19:
         switch(command) {
         case 1245198:
            GameState.claimAchievementRow0();
            break;
         case 1245212:
            GameState.claimAchievementRow1();
            break;
         case 1245226:
            GameState.claimAchievementRow2();
            break;
         case 1245240:
            GameState.claimAchievementRow3();
            break;
         case 1245254:
            GameState.claimAchievementRow4();
            break;
         case 1245261:
            GameSetup.closeScreen();
            break;
         default:
            break;
         }
         return;
      case 20:
         switch(command) {
         case 1310724:
            GameSetup.returnToMapIfStage25();
            break;
         default:
            break;
         }
         return;
      case 21:
         switch(command) {
         case 1376258:
            GameSetup.openPanelOne();
            break;
         case 1376259:
            GameSetup.openPanelThirtyTwo();
            break;
         case 1376260:
            GameSetup.openPanelThirtyThree();
            break;
         case 1376271:
            GameSetup.openPanelZero();
            break;
         case 1376277:
            GameSetup.openPanelFive();
            break;
         case 1376283:
            GameSetup.openPanelTwo();
            break;
         case 1376289:
            GameSetup.openPanelThree();
            break;
         case 1376295:
            GameSetup.openPanelFour();
            break;
         case 1376302:
            GameSetup.closePanelScreen();
            break;
         default:
            break;
         }
         return;
      case 22:
         GameEngine.dispatchCommand(command);
         return;
      case 23:
         switch(command) {
         case 1507330:
            GameState.visitNeighbourRow0();
            break;
         case 1507334:
            GameState.visitNeighbourRow1();
            break;
         case 1507338:
            GameState.visitNeighbourRow2();
            break;
         case 1507342:
            GameState.visitNeighbourRow3();
            break;
         case 1507346:
            GameState.visitNeighbourRow4();
            break;
         case 1507350:
            GameState.visitNeighbourRow5();
            break;
         case 1507356:
            GameSetup.closeScreen();
            break;
         case 1507357:
            GameSetup.closeScreen();
            break;
         default:
            break;
         }
         return;
      case 24:
         switch(command) {
         case 1572877:
            GameState.leaveChestGame();
            break;
         case 1572884:
            Renderer.onCommand1572884();
            break;
         case 1572886:
            Renderer.onCommand1572886();
            break;
         case 1572888:
            Renderer.onCommand1572888();
            break;
         default:
            break;
         }
         return;
      case 27:
         switch(command) {
         case 1769478:
            GameState.chooseLanguage0();
            break;
         case 1769480:
            GameState.chooseLanguage1();
            break;
         case 1769482:
            GameState.chooseLanguage2();
            break;
         case 1769484:
            GameState.chooseLanguage3();
            break;
         case 1769486:
            GameState.chooseLanguage4();
            break;
         case 1769488:
            GameState.chooseLanguage5();
            break;
         default:
            break;
         }
         return;
      default:
         GameState.dragActive = false;
         break;
      }
   }

   private static void movePlayer(int direction) {
      if(GameState.tutorialStep != 45) {
         GameState.destinationOffset += direction;
         GameState.destinationOffset %= GameState.destinationCount;
      }

      int offset = GameState.scrollGroups[3][8];
      ScreenLogic.refreshVisibleSlots();
      GameState.scrollGroups[3][8] = offset + (GameState.tileData[1][77][2] - GameState.tileData[1][76][2]) * direction;
      updateChainPositions(3);
   }

   // Renders a sprite frame into one RGB image; modules after the copied ones are 1-pixel strips that get stretched.
   private static void buildImage(short[] node) {
      short setIndex = node[5];
      short frame = node[6];
      ImageScaler sprite = GameState.sprites[setIndex];
      int maxRight = Integer.MIN_VALUE;
      int maxBottom = Integer.MIN_VALUE;
      int moduleWidth = 0;
      int moduleHeight = 0;
      short start = sprite.frameStart[frame];
      int count = sprite.getModuleCount(frame);

      for(int k = 0; k < count; ++k) {
         int moduleX = sprite.getModuleX(start + k);
         int moduleY = sprite.getModuleY(start + k);
         moduleWidth = sprite.getImageWidth(sprite.getModuleImage(frame, k));
         moduleHeight = sprite.getImageHeight(sprite.getModuleImage(frame, k));
         if(maxRight < moduleX + moduleWidth) {
            maxRight = moduleX + moduleWidth;
         }

         if(maxBottom < moduleY + moduleHeight) {
            maxBottom = moduleY + moduleHeight;
         }
      }

      int width = maxRight;
      int height = maxBottom;
      int[] pixels = new int[width * height];
      int copiedCount = 0;
      if(node[21] == 1) {
         copiedCount = count - 1;
      } else if(node[21] == 2) {
         copiedCount = 4;
      }

      for(int k = 0; k < copiedCount; ++k) {
         int moduleX = sprite.getModuleX(start + k);
         int moduleY = sprite.getModuleY(start + k);
         moduleWidth = sprite.getImageWidth(sprite.getModuleImage(frame, k));
         moduleHeight = sprite.getImageHeight(sprite.getModuleImage(frame, k));
         int flags = sprite.getModuleFlags(frame, k);
         int[] modulePixels = new int[moduleWidth * moduleHeight];
         if(sprite.pixelCache != null) {
            modulePixels = (int[])sprite.getPixels(sprite.getModuleImage(frame, k));
         } else {
            Image image = sprite.images[0][sprite.getModuleImage(frame, k)];
            image.getRGB(modulePixels, 0, moduleWidth, 0, 0, moduleWidth, moduleHeight);
         }

         for(int row = 0; row < moduleHeight; ++row) {
            for(int col = 0; col < moduleWidth; ++col) {
               int srcX = col;
               int srcY = row;
               if((flags & 1) != 0) {
                  srcX = moduleWidth - col - 1;
               }

               if((flags & 2) != 0) {
                  srcY = moduleHeight - row - 1;
               }

               if(moduleX + col + (moduleY + row) * width < width * height && srcX + srcY * moduleWidth < moduleHeight * moduleWidth) {
                  pixels[moduleX + col + (moduleY + row) * width] = modulePixels[srcX + srcY * moduleWidth];
               }
            }
         }
      }

      for(int k = copiedCount; k < count; ++k) {
         int moduleX = sprite.getModuleX(start + k);
         int moduleY = sprite.getModuleY(start + k);
         int imageWidth = sprite.getImageWidth(sprite.getModuleImage(frame, k));
         int imageHeight = sprite.getImageHeight(sprite.getModuleImage(frame, k));
         int flags = sprite.getModuleFlags(frame, k);
         int spanX;
         if(imageWidth == 1) {
            if(moduleX < maxRight >> 1) {
               spanX = maxRight - (moduleX << 1);
            } else {
               spanX = moduleWidth;
            }
         } else {
            spanX = imageWidth;
         }

         int spanY;
         if(imageHeight == 1) {
            if(moduleY < maxBottom >> 1) {
               spanY = maxBottom - (moduleY << 1);
            } else {
               spanY = moduleHeight;
            }
         } else {
            spanY = imageHeight;
         }

         int[] modulePixels = new int[imageWidth * imageHeight];
         if(sprite.pixelCache != null) {
            modulePixels = (int[])sprite.getPixels(sprite.getModuleImage(frame, k));
         } else {
            Image image = sprite.images[0][sprite.getModuleImage(frame, k)];
            image.getRGB(modulePixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
         }

         for(int row = 0; row < spanY; ++row) {
            for(int col = 0; col < spanX; ++col) {
               int srcX = col;
               int srcY = row;
               if(imageWidth == 1) {
                  srcX = 0;
               } else if((flags & 1) != 0) {
                  srcX = imageWidth - srcX - 1;
               }

               if(imageHeight == 1) {
                  srcY = 0;
               } else if((flags & 2) != 0) {
                  srcY = imageHeight - srcY - 1;
               }

               if(moduleX + col + (moduleY + row) * width < width * height && srcX + srcY * imageWidth < imageHeight * imageWidth) {
                  pixels[moduleX + col + (moduleY + row) * width] = modulePixels[srcX + srcY * imageWidth];
               }
            }
         }
      }

      GameState.nodeImages[frame] = Image.createRGBImage(pixels, width, height, true);
   }

   private static void moveActor(int group, int node) {
      int layer = GameState.scrollGroups[group][0] >> 16 & 0xffff;
      if(hasFlag(group, 4)) {
         GameState.scrollGroups[group][8] += GameState.scrollGroups[group][10] - GameState.tileData[layer][node][2];
         updateChainPositions(group);
      } else {
         GameState.scrollGroups[group][8] += GameState.scrollGroups[group][10] - GameState.tileData[layer][node][2];
         GameState.scrollGroups[group][9] += GameState.scrollGroups[group][11] - GameState.tileData[layer][node][3];
         moveChain(group);
      }

      int first = GameState.scrollGroups[group][0] & 0xffff;
      int last = GameState.scrollGroups[group][1] & 0xffff;
      if(GameState.scrollGroups[group][2] != -1) {
         if(node == first + 1) {
            GameState.tileData[layer][GameState.scrollGroups[group][2]][10] = 0;
         } else {
            GameState.tileData[layer][GameState.scrollGroups[group][2]][10] = 1;
         }
      }

      if(GameState.scrollGroups[group][3] != -1) {
         if(node == last || GameState.tileData[layer][node + 1][10] == 0) {
            GameState.tileData[layer][GameState.scrollGroups[group][3]][10] = 0;
         } else {
            GameState.tileData[layer][GameState.scrollGroups[group][3]][10] = 1;
         }
      }

   }

   static void setActiveLayer(int layer) {
      GameState.currentLayer = layer;
      Renderer.rebuildScrollGroups(layer);
      Renderer.relayout(layer);
   }

   static void toLocalCoords(int[] screen, int[] world) {
      if(GameState.zoom == 100) {
         world[0] = GameState.camera.posX + screen[0];
         world[1] = GameState.camera.posY + screen[1];
      } else if(GameState.zoom == 50) {
         world[0] = GameState.camera.posX + screen[0] << 1;
         world[1] = GameState.camera.posY + screen[1] << 1;
      } else {
         world[0] = (GameState.camera.posX + screen[0]) * 100 / GameState.zoom;
         world[1] = (GameState.camera.posY + screen[1]) * 100 / GameState.zoom;
      }

   }

   static int mapIndex(int fontId) {
      int index = 0;
      if(fontId == 1) {
         index = 1;
      } else if(fontId == 2) {
         index = 2;
      } else if(fontId == 3) {
         index = 3;
      } else if(fontId == 4) {
         index = 4;
      }

      return index;
   }

   static void clearImageCache() {
      if(GameState.nodeImageFlags != null) {
         for(int k = 0; k < 250; ++k) {
            if((GameState.nodeImageFlags[k] & 1) == 0) {
               GameState.nodeImages[k] = null;
            } else {
               GameState.nodeImageFlags[k] &= ~1;
            }
         }

      }
   }

   static void playTrack(int track, boolean loop) {
      GameState.playMusic(track);
   }

   static void toViewCoords(int[] world, int[] view) {
      view[0] = world[0] - GameState.camera.posX;
      view[1] = world[1] - GameState.camera.posY;
   }

   static void drawPrompts() {
      if(GameState.bannerVisible && isTileActive(1, 53)) {
         Renderer.drawLabel(GameState.bannerText, 1, 54, 5, -2);
      }

      if(GameState.arrowsVisible) {
         if(isTileActive(1, 55)) {
            Renderer.drawLabel(GameController.getText(152), 1, 59, 5, -2);
         }

         if(isTileActive(1, 56)) {
            Renderer.drawLabel(GameController.getText(152), 1, 60, 5, -2);
         }

         if(isTileActive(1, 57)) {
            Renderer.drawLabel(GameController.getText(152), 1, 61, 5, -2);
         }

         if(isTileActive(1, 58)) {
            Renderer.drawLabel(GameController.getText(152), 1, 62, 5, -2);
         }
      }

   }

   public static void handleSelection(int selection) {
      if(selection != 0 || GameState.isQuestDone(GameState.currentQuest)) {
         GameState.advanceQuest();
      }

   }

   static void moveChain(int group) {
      if(!hasFlag(group, 1)) {
         int layer = GameState.scrollGroups[group][0] >> 16 & 0xffff;
         int first = GameState.scrollGroups[group][0] & 0xffff;
         int last = GameState.scrollGroups[group][1] & 0xffff;
         short setIndex = GameState.tileData[layer][first][5];
         short frame = GameState.tileData[layer][first][6];
         int[] bounds = new int[4];
         GameState.sprites[setIndex].getFrameBounds(frame, 0, bounds, 0);

         for(int n = first + 1; n <= last; ++n) {
            GameState.tileData[layer][n][2] = (short)(GameState.baseNodes[layer][n][2] + GameState.scrollGroups[group][8]);
            GameState.tileData[layer][n][3] = (short)(GameState.baseNodes[layer][n][3] + GameState.scrollGroups[group][9]);
            ImageScaler sprite;
            if(GameState.tileData[layer][n][0] == 205 && GameState.tileData[layer][n][18] == 1 && (sprite = Renderer.spriteOf(GameState.tileData[layer][n][5])) != null) {
               short nodeFrame = GameState.tileData[layer][n][6];
               if(sprite.hitAreaCount(nodeFrame) > 0) {
                  sprite.getFrameBounds(nodeFrame, 0, new int[4], 0);
               }
            }
         }

      }
   }

   static boolean handleInput() {
      boolean moved = false;
      int key = MathUtil.getKeyCode();
      int dx = 0;
      int dy = 0;
      if(key == 19 && GameState.tutorialStep != 52 && GameState.tutorialStep != 42 && GameState.tutorialStep != 15) {
         boolean finished = false;
         if(GameState.editorMode == 4) {
            int result = GameState.selectedUnit.typeCode();
            Renderer.returnToInventory(result, GameState.selectedUnit.subtype, 1, GameState.selectedUnit);
            if(result == 3) {
               Renderer.setUnitDrawn(GameState.selectedUnit, true);
               finished = true;
            }
         }

         if(GameState.editorMode == 4 || GameState.editorMode == 0 || GameState.editorMode == 1) {
            GameState.selectedUnit.removeFromMap();
         }

         GameController.playIfEnabled(56);
         ScreenLogic.closeWindowState(finished);
      }

      if((key == 5 || key == 11) && !Stages.isAreaBlocked(GameState.selectedUnit)) {
         if(GameState.editorMode == 1) {
            switch(GameState.selectedUnit.type) {
            case 20:
            case 49: // a plot is paid here as on the OK button (ScreenLogic.resolveDialog)
               if((GameState.requiredCoins <= 0 || !GameEngine.tryRemoveCoins(GameState.requiredCoins)) && (GameState.requiredEnergy <= 0 || !GameEngine.trySpendGems(GameState.requiredEnergy))) {
                  if(GameState.requiredCoins > 0) {
                     String text = MathUtil.replaceToken(GameController.getText(379), "%d", Integer.toString(GameState.requiredCoins - GameState.getCoins()));
                     GameState.showNotice(GameController.getText(378), text, 7, 0);
                  } else if(GameState.requiredEnergy > 0) {
                     String text = MathUtil.replaceToken(GameController.getText(381), "%d", Integer.toString(GameState.requiredEnergy - GameState.getGems()));
                     GameState.showNotice(GameController.getText(380), text, 7, 0);
                  }
                  ScreenLogic.closeWindowState(false);
               } else {
                  if(GameState.selectedUnit.type == 49) {
                     GameState.selectedUnit.setState(8);
                     GameEngine.enqueueAction(5, GameState.selectedUnit);
                  }
                  putDownUnit();
               }
               break;
            default:
               break;
            }
         } else if(GameState.editorMode == 0) {
            putDownUnit();
            closeSession(false);
            ScreenLogic.setSpecialButton(false);
            ScreenLogic.applyMenuVisibility(true);
            GameState.editorMode = -1;
         } else if(GameState.editorMode == 4) {
            if(GameState.tutorialStep == 52) {
               GameState.stepDone = true;
            }

            putDownUnit();
            ScreenLogic.closeWindowState(false);
         } else {
            putDownUnit();
            closeSession(false);
            ScreenLogic.setSpecialButton(false);
         }

         ScreenLogic.flushPendingMessage();
      }

      int stepX = 3;
      int stepY = 3;
      int interval = 1;
      if(GameState.selectedUnit != null && GameState.selectedUnit.type == 49) {
         stepX = 48;
         stepY = 24;
         interval = 5;
         if(GameState.tutorialStep == 42) {
            stepX = 0;
            stepY = 0;
         }
      }

      if(!MathUtil.isKeyDown(1) && !MathUtil.isKeyDown(8) || GameState.frameCounter % interval != 0) {
         if(!MathUtil.isKeyDown(2) && !MathUtil.isKeyDown(14) || GameState.frameCounter % interval != 0) {
            if(!MathUtil.isKeyDown(3) && !MathUtil.isKeyDown(10) || GameState.frameCounter % interval != 0) {
               if(!MathUtil.isKeyDown(4) && !MathUtil.isKeyDown(12) || GameState.frameCounter % interval != 0) {
                  if(MathUtil.isKeyDown(7) && GameState.frameCounter % interval == 0) {
                     dx = -stepX * GameState.zoom / 100;
                     dy = -stepY * GameState.zoom / 100;
                     moved = true;
                  } else if(MathUtil.isKeyDown(9) && GameState.frameCounter % interval == 0) {
                     dx = stepX * GameState.zoom / 100;
                     dy = -stepY * GameState.zoom / 100;
                     moved = true;
                  } else if(MathUtil.isKeyDown(13) && GameState.frameCounter % interval == 0) {
                     dx = -stepX * GameState.zoom / 100;
                     dy = stepY * GameState.zoom / 100;
                     moved = true;
                  } else if(MathUtil.isKeyDown(15) && GameState.frameCounter % interval == 0) {
                     dx = stepX * GameState.zoom / 100;
                     dy = stepY * GameState.zoom / 100;
                     moved = true;
                  }
               } else {
                  dx = stepX * GameState.zoom / 100;
                  dy = 0;
                  moved = true;
               }
            } else {
               dx = -stepX * GameState.zoom / 100;
               dy = 0;
               moved = true;
            }
         } else {
            dx = 0;
            dy = stepY * GameState.zoom / 100;
            moved = true;
         }
      } else {
         dx = 0;
         dy = -stepY * GameState.zoom / 100;
         moved = true;
      }

      if(moved && GameState.tutorialStep != 15 && GameState.tutorialStep != 51) {
         int[] target = new int[2];
         int[] tile = new int[2];
         target[0] = GameState.selectedUnit.posX + dx;
         target[1] = GameState.selectedUnit.posY + dy;
         GameEngine.screenToTile(target, tile);
         if(GameEngine.getRegionIndex(tile[0], tile[1]) < 0) {
            return true;
         }

         if(GameState.selectedUnit != null) {
            GameState.selectedUnit.posX = target[0];
            GameState.selectedUnit.posY = target[1];
         }

         GameState.camera.edgeScroll();
         return true;
      } else {
         return false;
      }
   }

   final static void markViewDirty() {
      AudioControl.resetView(0);
      GameState.viewDirty = true;
   }

   static void updateAutoPlay() {
      if(!GameState.soundEnabled && !GameState.musicForced) {
         return;
      }

      if(!GameState.introMusicPlayed && GameState.musicReady) {
         GameState.musicReady = false;
         playTrack(12, false);
         GameState.introMusicPlayed = true;
         GameState.trackQueued = true;
         return;
      }

      if(GameState.returnMusicPending && GameState.musicReady) {
         GameState.musicReady = false;
         playTrack(0, false);
         GameState.returnMusicPending = false;
         GameState.trackQueued = true;
         return;
      }

      long now = System.currentTimeMillis();
      if(GameState.trackLocked) {
         if(now - GameState.lockTime > 6000L) {
            GameState.trackLocked = false;
         }

         return;
      }

      if(!GameState.trackLocked && !GameState.trackQueued) {
         GameState.trackQueued = true;
         if(GameState.playlistIndex == 0) {
            GameState.shufflePlaylist();
            if(GameState.currentTrack == GameState.playlist[GameState.playlistIndex]) {
               ++GameState.playlistIndex;
            }
         }

         int track = GameState.playlist[GameState.playlistIndex];
         GameState.currentTrack = track;
         int delay = 6000;
         long elapsed;
         if(GameState.launchCount < 14L) {
            elapsed = now - GameState.trackStart;
            delay = 24000;
         } else {
            elapsed = now - GameState.lockTime;
         }

         if(elapsed > delay) {
            playTrack(track, false);
         }

         if(GameState.playlistIndex < 8) {
            ++GameState.playlistIndex;
         } else {
            GameState.playlistIndex = 0;
         }

         if(!GameState.musicForced) {
            GameState.trackStart = System.currentTimeMillis();
         }

         return;
      }

      if(!GameState.trackLocked && GameState.trackQueued) {
         long elapsed = now - GameState.trackStart;
         if(elapsed > 25000L) {
            GameState.trackQueued = false;
         }

         if(elapsed > 10000L && elapsed < 20000L) {
            int ambient = MathUtil.random(64, 67);
            if(MathUtil.random(0, 100) < 80 && now - GameState.ambientTime > 5000L) {
               if(GameState.lastAmbient != -1 && GameState.lastAmbient == ambient && ++ambient > 66) {
                  ambient = 64;
               }

               playTrack(ambient, false);
               GameState.ambientTime = now;
            }

            int playing = AudioControl.getCurrentTrack(0);
            if(isMusicPlaying() && playing >= 64 && playing <= 66) {
               GameState.lastAmbient = playing;
            }
         }
      }
   }

   static boolean isTileActive(int layer, int node) {
      boolean active = false;
      if(GameState.tileData[layer][node][0] == 205) {
         active = GameState.tileData[layer][node][10] != 0;
      } else if(GameState.tileData[layer][node][0] == 204) {
         active = GameState.tileData[layer][node][16] != 0;
      } else if(GameState.tileData[layer][node][0] == 202) {
         active = GameState.tileData[layer][node][11] != 0;
      }

      return active;
   }

   private static void snapToNearest(int group, int shift) {
      int layer = GameState.scrollGroups[group][0] >> 16 & 0xffff;
      int first = GameState.scrollGroups[group][0] & 0xffff;
      int last = GameState.scrollGroups[group][1] & 0xffff;
      int bestDistance = Integer.MAX_VALUE;
      int best = 0;

      for(int n = first + 1; n <= last; ++n) {
         if(GameState.tileData[layer][n][10] == 1) {
            int distance = (GameState.tileData[layer][n][2] - GameState.scrollGroups[group][10]) * (GameState.tileData[layer][n][2] - GameState.scrollGroups[group][10]) + (GameState.tileData[layer][n][3] - GameState.scrollGroups[group][11]) * (GameState.tileData[layer][n][3] - GameState.scrollGroups[group][11]);
            if(distance < bestDistance) {
               best = n;
               bestDistance = distance;
            }
         }
      }

      int target = best + shift;
      if(target < first + 1) {
         target = first + 1;
      } else if(target > last) {
         target = last;
      }

      moveActor(group, target);
      GameState.selectedCommand = layer << 16 | target & 0xffff;
   }

   static void showBanner(boolean show, int target, char kind) {
      int state = GameController.currentState();
      if(state != 17 && state != 18 && show) {
         GameState.bannerOn = true;
         GameState.bannerKind = kind;
         GameState.selectedTask = target;
         return;
      }

      if(isTileActive(1, 52)) {
         GameState.bannerVisible = show;
      } else if(show) {
         GameState.bannerOn = true;
         GameState.bannerKind = kind;
         show = false;
      }

      if(show) {
         GameState.selectedTask = target;
         if(kind == '\u0001') {
            GameState.bannerText = GameController.getText(152);
         } else if(kind == '\u0002') {
            GameState.bannerText = GameController.getText(153);
         } else {
            GameState.bannerText = "%Task%";
         }

         GameState.bannerEnd = System.currentTimeMillis() + 5000L;
         setTileEnabled(1, 53, true);
         Renderer.setTouchable(1, 53, true);
         setTileEnabled(1, 54, true);
         GameController.playIfEnabled(41);
      } else {
         setTileEnabled(1, 53, false);
         Renderer.setTouchable(1, 53, false);
      }

      int completed = GameScreens.findCompletedTaskIndex();
      if(completed != -1) {
         GameState.selectedTask = completed;
         GameController.pushState(26);
         GameState.bannerOn = false;
         GameState.bannerKind = '\u0000';
         setTileEnabled(1, 53, false);
         Renderer.setTouchable(1, 53, false);
      }

      Renderer.rebuildScrollGroups(1);
   }

   static void setLevelFlags(boolean enabled, Unit unit) {
      int value = enabled ? 1 : 0;
      GameState.tileData[1][89][10] = (short)value;
      GameState.tileData[1][91][10] = (short)value;
      GameState.tileData[1][85][10] = (short)value;
      GameState.tileData[1][73][10] = (short)value;
      GameState.tileData[1][90][10] = (short)value;
      GameState.tileData[1][92][10] = (short)value;
      GameState.menuSelection = 0;

      for(int n = 89; n <= 91; ++n) {
         GameState.tileData[1][n][5] = GameState.baseNodes[1][n][5];
         GameState.tileData[1][n][6] = GameState.baseNodes[1][n][6];
      }

      if(enabled) {
         if(unit != null && unit.type == 49) {
            if((unit.action == 3 || unit.action == 4) && GameState.menuOpen) {
               if(GameState.tileData[1][32][10] == 1) {
                  GameState.menuIcons = new int[]{1, 1, 1, 1};
                  GameState.menuActions = new int[]{25, 37, 17, 36};
                  if(GameState.storedFeed < GameState.feedCost) {
                     GameState.menuIcons[0] = 20;
                     GameState.menuActions[0] = 126;
                  }

                  GameState.menuCount = 4;
               } else {
                  GameState.menuIcons = new int[]{1, 1, 1};
                  GameState.menuActions = new int[]{17, 37, 36};
                  GameState.menuCount = 3;
               }
            }
         } else {
            GameState.menuIcons = new int[]{1, 1, 1};
            GameState.menuActions = new int[]{17, 36, 16};
            GameState.menuCount = 3;
         }
      } else {
         GameState.menuIcons = null;
         GameState.menuActions = null;
         GameState.menuCount = 0;
      }

      GameState.tileData[1][86][10] = (short)value;
      GameState.tileData[1][87][10] = (short)value;
      GameState.tileData[1][88][10] = (short)value;
      GameState.tileData[1][93][10] = (short)value;
      GameState.tileData[1][94][10] = (short)value;
      if(unit != null) {
         if(!unit.hasFlags(64) && enabled && unit.type != 49) {
            GameState.menuIcons[0] = 20;
            GameState.menuActions[0] = 126;
         }

         if(!unit.hasFlags(128) && enabled && unit.type != 49) {
            GameState.menuIcons[2] = 20;
            GameState.menuActions[2] = 126;
         }

         if(unit.hasFlags(64) && unit.hasFlags(128)) {
            GameState.tileData[1][93][10] = 0;
         }

         if(enabled) {
            GameController.fillCarouselEntries();
         }
      }

   }

   static void updateButtonPresses() {
      int released = GameState.pressedNode;
      if(GameState.pressAnim != null) {
         GameState.pressAnim.update(MathUtil.frameTime);
      }

      if(GameState.selectedCommand > -1 && GameState.pressAnim != null && GameState.pressAnim.animation < 0) {
         for(int k = 0; k < GameState.buttonNodes.length; ++k) {
            short animation;
            if(GameState.buttonNodes[k] > -1 && GameState.selectedCommand == (GameState.currentLayer << 16 | GameState.buttonNodes[k] & 0xffff) && GameState.currentLayer > -1 && (animation = GameState.tileData[GameState.currentLayer][GameState.buttonNodes[k]][7]) != 255) {
               short setIndex = GameState.tileData[GameState.currentLayer][GameState.buttonNodes[k]][5];
               GameState.pressAnim.setSprite(GameState.sprites[setIndex]);
               GameState.pressAnim.play(animation, -1);
            }
         }
      }

      if(released > -1 && GameState.pressedNode == -1) {
         int node = released & 0xffff;
         short group = GameState.tileData[released >> 16 & 0xffff][node][19];
         if(group >= 0 && group < 10 && GameState.scrollGroups[group] != null && hasFlag(group, 2)) {
            if(GameState.selectedCommand > -1) {
               moveActor(group, node);
            } else {
               snapToNearest(group, 0);
            }
         }

         GameState.dragActive = false;
      }

      if(GameState.highlightAnim != null) {
         GameState.highlightAnim.update(MathUtil.frameTime);
      }

      if(GameState.arrowAnim != null) {
         GameState.arrowAnim.update(MathUtil.frameTime);
      }

   }

   // true while an element tween started by addEffect is still running
   static boolean isAnimating() {
      if(GameState.tweens != null) {
         for(int k = 0; k < 10; ++k) {
            if(GameState.tweens[k] != null) {
               return true;
            }
         }
      }

      return false;
   }

   static void updateTweens() {
      if(GameState.tweens != null) {
         for(int k = 0; k < 10; ++k) {
            if(GameState.tweens[k] != null) {
               updateTween(k);
               if(GameState.tweens[k][7] >= GameState.tweens[k][6]) {
                  GameState.tweens[k] = null;
                  if(k == GameState.slideHandle) {
                     GameState.arrowsVisible = true;
                     if((GameState.arrowMask & 1) != 0) {
                        GameState.tileData[1][55][10] = 1;
                     }

                     if((GameState.arrowMask & 2) != 0) {
                        GameState.tileData[1][56][10] = 1;
                     }

                     if((GameState.arrowMask & 4) != 0) {
                        GameState.tileData[1][57][10] = 1;
                     }

                     if((GameState.arrowMask & 8) != 0) {
                        GameState.tileData[1][58][10] = 1;
                     }
                  }
               }
            }
         }
      }

      for(int k = 0; k < 30; ++k) {
         if(GameState.controls[k] != null) {
            GameState.controls[k].update(MathUtil.frameTime);
         }
      }

   }

   static void setActorPosition(int layer, int node, int x, int y) {
      short setIndex = GameState.tileData[layer][node][5];
      short frame = GameState.tileData[layer][node][6];
      ImageScaler sprite = Renderer.spriteOf(setIndex);
      short start = sprite.frameStart[frame];
      int count = sprite.getModuleCount(frame);
      int cornerWidth = sprite.getImageWidth(sprite.getModuleImage(frame, 0));
      int cornerHeight = sprite.getImageHeight(sprite.getModuleImage(frame, 0));

      for(int k = 4; k < count; ++k) {
         if(sprite.getModuleX(start + k) == sprite.getModuleX(start + 1)) {
            sprite.setModuleX(start + k, x - cornerWidth);
         } else if(sprite.getModuleY(start + k) == sprite.getModuleY(start + 2)) {
            sprite.setModuleY(start + k, y - cornerHeight);
         }
      }

      sprite.setModuleX(start + 1, x - cornerWidth);
      sprite.setModuleY(start + 2, y - cornerHeight);
      sprite.setModuleX(start + 3, x - cornerWidth);
      sprite.setModuleY(start + 3, y - cornerHeight);
      GameState.nodeImages[frame] = null;
   }

   static void syncTracker() {
      if(GameState.cursorAnim != null && GameState.selectedUnit != null) {
         if(GameState.tutorialStep == 15 || GameState.tutorialStep == 53) {
            return;
         }

         GameState.cursorAnim.setPosition(GameState.selectedUnit.screenX, GameState.selectedUnit.screenY);
         GameState.cursorAnim.scale = GameState.zoom;
         if(GameState.tutorialStep != 42) {
            GameState.cursorAnim.restart();
         }

         if(GameState.tutorialStep == -1) {
            GameState.tileData[1][73][10] = 1;
         }

         GameState.setHudEnabled(false);
         setTileEnabled(1, 84, true);
      }

   }

   static void setTileEnabled(int layer, int node, boolean enabled) {
      if(GameState.tileData[layer][node][0] == 205) {
         GameState.tileData[layer][node][10] = (short)(enabled?1:0);
         if(enabled && GameState.tileData[layer][node][7] > -1 && GameState.tileData[layer][node][7] < 30) {
            Renderer.startAnimation(layer, node, GameState.tileData[layer][node][7], -1);
         } else {
            if(enabled || GameState.tileData[layer][node][17] <= -1 || GameState.tileData[layer][node][17] >= 30) {
               return;
            }

            Renderer.stopAnimation(layer, node);
         }
      } else if(GameState.tileData[layer][node][0] == 204) {
         GameState.tileData[layer][node][16] = (short)(enabled?1:0);
      } else if(GameState.tileData[layer][node][0] == 202) {
         GameState.tileData[layer][node][11] = (short)(enabled?1:0);
      }

   }

   static void changeMode(int newMode) {
      int queued = GameState.queuedMode;
      GameState.queuedMode = -1;
      GameState.dragActive = false;
      if(GameState.toggleSide == 0) {
         Stages.openSelectionPanel(false, 0, GameState.toggleValue);
      } else if(GameState.toggleSide == 1) {
         Stages.openSelectionPanel(false, 1, GameState.toggleValue);
      }

      GameState.toggleSide = newMode;
      if(GameState.toggleSide == 0) {
         Stages.openSelectionPanel(true, 0, GameState.toggleValue);
         if(queued != -1) {
            return;
         }

         GameController.playIfEnabled(60);
      } else if(GameState.toggleSide == 1) {
         if(GameState.touchedObject != null && GameState.touchedObject.type == 49) {
            GameState.placingItem = true;
            if(GameState.tutorialStep == -1) {
               ScreenLogic.applyMenuVisibility(false);
               WorldController.setWarpFlag(false);
            }

            GameState.tileData[1][73][10] = 1;
            GameState.tileData[1][73][18] = 1;
            if(GameState.arrowAnim == null) {
               GameState.arrowAnim = new AudioControl(GameState.images[159], 0, 0);
            }
         }
      } else if(GameState.toggleSide == 2) {
         GameState.dragActive = true;
         GameState.dragSpriteSet = 30;
         GameState.dragFrame = 1;
      }

   }

   static void abortSession() {
      if(GameState.editorMode != -1) {
         if(GameState.tutorialStep == -1) {
            boolean finished = false;
            if(GameState.editorMode == 4) {
               int result = GameState.selectedUnit.typeCode();
               Renderer.returnToInventory(result, GameState.selectedUnit.subtype, 1, GameState.selectedUnit);
               if(result == 3) {
                  Renderer.setUnitDrawn(GameState.selectedUnit, true);
                  finished = true;
               }
            }

            if(GameState.editorMode != 4 && GameState.editorMode != 0 && GameState.editorMode != 1) {
               if(GameState.selectedUnit.hasFlags(2)) {
                  GameState.selectedUnit.posX = GameState.originX;
                  GameState.selectedUnit.posY = GameState.originY;
                  GameEngine.markOccupied(GameState.selectedUnit);
               }
            } else {
               GameState.selectedUnit.removeFromMap();
            }

            ScreenLogic.closeWindowState(finished);
         }
      }
   }

   static void resetToMenu() {
      GameController.playIfEnabled(56);
      GameController.requestPop();
   }

   static void openRow3IfUnlocked() {
      if(GameController.currentState() == 27) {
         GameState.orderSelection = GameState.recipeScroll + 3 + GameState.listScroll;
         if(GameState.getLevel() >= GameState.recipeLevels[GameState.orderSelection]) {
            GameController.playIfEnabled(60);
            GameController.pushState(9);
         } else {
            GameController.playIfEnabled(55);
         }
      } else {
         GameState.selectedEntry = GameState.tabStart[GameState.questTab] + 3 + GameState.scrollOffset;
         if(GameState.getLevel() >= GameState.entryLevelReq[GameState.questTab][GameState.selectedEntry]) {
            GameController.playIfEnabled(60);
            GameController.pushState(10);
         } else {
            GameController.playIfEnabled(55);
         }
      }

   }

   static void openPremiumShopOnEvent160() {
      if(GameState.tutorialStep == -1) {
         if(GameState.eventId == 160) {
            GameController.pushState(34);
            return;
         }
      }

   }

   static void tryPurchase() {
      if(GameEngine.trySpendGems(GameState.offerPrices[3])) {
         GameEngine.addCoins(GameState.offerAmounts[3]);
         GameController.setLabel(formatNumber(GameState.getGems()), 8, 7);
         GameController.setLabel(formatNumber(GameState.getCoins()), 8, 4);
      } else {
         GameController.playIfEnabled(55);

         try {
            Thread.sleep(200L);
         } catch (Exception ignored) {
         }

         GameController.showPurchaseMessage(3);
         GameController.playIfEnabled(57);
      }

   }

   static final String formatNumber(long val) {
      return MathUtil.formatNumber(val, GameState.numberFormat, " ");
   }

   static void addOneForSale() {
      if(GameState.taskDone != null && GameState.taskTarget != null && GameState.taskTarget[GameState.slotIndex] - GameState.taskDone[GameState.slotIndex] > 0) {
         GameState.taskDone[GameState.slotIndex]++;
         GameSetup.scrollBy(GameState.taskNeedA[GameState.slotIndex]);
         GameController.playIfEnabled(63);
      } else {
         GameController.playIfEnabled(55);
      }

      if(GameSetup.currentScrollOffset() > 0) {
         GameState.tileData[3][123][6] = 70;
         GameState.setWidgetFrame(3, 123, 1);
      } else {
         GameState.tileData[3][123][6] = 72;
         GameState.setWidgetFrame(3, 123, 0);
      }

   }

   static void showGoodsTab() {
      if(GameState.tutorialStep != 56) {
         GameController.playIfEnabled(63);
      }

      GameState.recipeMode = false;
      GameState.slotScroll = 0;
      setTileEnabled(3, 3, false);
      setTileEnabled(3, 6, true);
      GameEngine.refreshShop();
      refreshSlots(0);
      clearFlag(0, 1);
   }

   static void showDeliveriesTab() {
      GameState.recipeMode = true;
      GameState.slotScroll = 0;
      setTileEnabled(3, 3, true);
      setTileEnabled(3, 6, false);
      setupSlots();
      refreshSlots(0);
      setFlag(0, 1);
   }

   static void deliverOrder() {
      if(ScreenLogic.isOrderReady(GameState.slotRecipes[GameState.slotIndex])) {
         IntTable table = IntTable.load(1);
         GameController.playIfEnabled(48);

         for(int k = 0; k < 3; ++k) {
            int itemRow = GameState.orderItems[GameState.slotRecipes[GameState.slotIndex]][k * 2 + 0];
            if(itemRow > -1) {
               GameState.addItem(0, itemRow, -GameState.ingredientAmounts[k]);
               int itemId = table.values[itemRow][1];
               GameState.trackEvent(itemId, GameState.ingredientAmounts[k], 16);
               Stages.updateAchievements(itemId, GameState.ingredientAmounts[k], 16);
            }
         }

         GameState.bonusAmount += GameState.decodeValue(GameState.slotCoinCosts[GameState.slotIndex]);
         GameState.rewardAmount += GameState.decodeValue(GameState.slotCashCosts[GameState.slotIndex]);
         ScreenLogic.rollOrder(GameState.slotIndex, null);
         assignSlot(GameState.slotIndex, GameState.slotIndex, 0);
         refreshSlots(GameState.slotIndex - GameState.slotScroll - GameState.slotBase);
         Stages.updateAchievements(0, 1, 40);
         if(GameState.tutorialStep == 56) {
            GameController.requestPop();
         }
      } else {
         GameController.playIfEnabled(55);
      }

   }

   static void replaceOrder() {
      GameController.playIfEnabled(60);
      ScreenLogic.rollOrder(GameState.slotIndex, null);
      assignSlot(GameState.slotIndex, GameState.slotIndex, 0);
      refreshSlots(GameState.slotIndex - GameState.slotScroll - GameState.slotBase);
      GameEngine.updateShopRow(GameState.slotIndex - GameState.slotBase, true);
   }

   static void refreshButtons() {
      for(int n = 15; n <= 70; n += 11) {
         setTileEnabled(3, n, false);
      }

      int selected = GameState.slotIndex - GameState.slotBase;
      if(selected >= 0 && selected < 6 && GameState.selectionVisible != 0) {
         setTileEnabled(3, 15 + 11 * selected, true);
      }

      Renderer.rebuildScrollGroups(3);
   }

   static void refreshSlots(int offset) {
      if(GameState.tutorialStep != 56 || offset == 0) {
         GameState.slotIndex = GameState.slotScroll + offset + GameState.slotBase;
         if(GameState.recipeMode) {
            IntTable table = IntTable.load(1);

            for(int k = 0; k < 3; ++k) {
               int step = 4 * k;
               int iconNode = 97 + step;
               if(GameState.orderItems[GameState.slotIndex] != null && GameState.orderItems[GameState.slotIndex][k * 2 + 0] > -1) {
                  GameState.tileData[3][iconNode][5] = (short)table.values[GameState.orderItems[GameState.slotIndex][k * 2 + 0]][3];
                  GameState.tileData[3][iconNode][6] = (short)table.values[GameState.orderItems[GameState.slotIndex][k * 2 + 0]][4];
                  GameState.ingredientAmounts[k] = GameState.orderItems[GameState.slotIndex][k * 2 + 1];
                  GameState.ingredientStock[k] = GameEngine.getOwnedCount(0, GameState.orderItems[GameState.slotIndex][k * 2 + 0]);
                  GameSetup.queueSpriteLoad(1, GameState.tileData[3][iconNode][5]);
                  setTileEnabled(3, iconNode, true);
                  setTileEnabled(3, 99 + step, table.values[GameState.orderItems[GameState.slotIndex][k * 2 + 0]][9] == 1);
                  setTileEnabled(3, 100 + step, GameState.ingredientAmounts[k] <= GameState.ingredientStock[k]);
               } else {
                  setTileEnabled(3, iconNode, false);
                  setTileEnabled(3, 99 + step, false);
                  setTileEnabled(3, 100 + step, false);
               }
            }

            if(ScreenLogic.isOrderReady(GameState.slotRecipes[GameState.slotIndex])) {
               GameState.tileData[3][121][6] = 69;
               GameState.setWidgetFrame(3, 121, 1);
            } else {
               GameState.tileData[3][121][6] = 71;
               GameState.setWidgetFrame(3, 121, 0);
            }
         } else if(offset < GameState.fieldCount) {
            GameState.tileData[3][110][5] = GameState.taskIconA[GameState.slotIndex];
            GameState.tileData[3][110][6] = GameState.taskIconB[GameState.slotIndex];
            setTileEnabled(3, 110, true);
            setTileEnabled(3, 113, true);
            setTileEnabled(3, 115, true);
            setTileEnabled(3, 118, true);
            setTileEnabled(3, 119, false);
            setTileEnabled(3, 111, GameState.taskFlag[GameState.slotIndex] != 0);
         } else {
            setTileEnabled(3, 110, false);
            setTileEnabled(3, 113, false);
            setTileEnabled(3, 115, false);
            setTileEnabled(3, 118, false);
            setTileEnabled(3, 111, false);
            setTileEnabled(3, 119, true);
         }

         refreshButtons();
      }

   }

   private static void assignSlot(int slot, int recipe, int state) {
      GameState.slotRecipes[slot] = recipe;
      GameState.slotStates[slot] = state;
      GameState.slotCoinCosts[slot] = GameState.orderRewards[recipe][0];
      GameState.slotCashCosts[slot] = GameState.orderRewards[recipe][1];
   }

   private static void setupSlots() {
      for(int n = 109; n <= 119; ++n) {
         setTileEnabled(3, n, false);
      }

      setTileEnabled(3, 124, false);
      setTileEnabled(3, 123, false);
      setTileEnabled(3, 121, true);
      Renderer.setTouchable(3, 121, true);
      setTileEnabled(3, 120, true);
      setTileEnabled(3, 96, true);
      int shown = 0;
      int slot = 0;
      GameState.fieldCount = 0;
      GameState.slotRecipes = new int[20];
      GameState.slotStates = new int[20];
      GameState.slotCoinCosts = new int[20];
      GameState.slotCashCosts = new int[20];
      GameState.ingredientAmounts = new int[3];
      GameState.ingredientStock = new int[3];

      for(int recipe = 0; recipe < 20 && GameState.orderItems[recipe][0] != -1; ++recipe) {
         assignSlot(slot, recipe, 0);
         ++slot;
         if(shown < 6) {
            GameEngine.updateShopRow(shown, true);
            ++shown;
         }

         ++GameState.fieldCount;
      }

      for(int k = shown; k < 6; ++k) {
         GameEngine.updateShopRow(k, false);
      }

      setActiveLayer(3);
   }

   // Loads row `row` of table 2 (the building choices) into the visit fields that
   // Unit.beginVisit copies: id col 1, image col 3, coin price col 6, gem price col 7, level col 8,
   // grow time col 11 (seconds), xp col 12, product item col 17, as the catalogue reads them.
   static void focusOn(int row) {
      IntTable table = IntTable.load(2);
      GameState.visitSubtype = row;
      GameState.visitCard = table.values[row][1];
      GameState.visitModel = table.values[row][3];
      GameState.visitCoinCost = table.values[row][6];
      GameState.requiredLevel = table.values[row][8];
      GameState.visitGemCost = table.values[row][7];
      GameState.visitDuration = table.values[row][11];
      GameState.visitXp = table.values[row][12];
      GameState.visitItem = table.values[row][17];
   }

   // closes the info popup of the selected unit
   static void closePopups() {
      ScreenLogic.selectItem(false, null);
   }

   static boolean isSoundEnabled() {
      return GameState.soundEnabled;
   }

   static void stopMusic(int channel) {
      try {
         AudioControl.stopSound(channel);
      } catch (Exception ignored) {
      }
   }

   // leaves the edit mode once the unit dialog is closed
   // the unit's action panel is closed
   static void resetDialog() {
      GameState.itemPanelOpen = false;
   }

   static void relayout() {
      Renderer.relayout(GameState.currentLayer);
   }

   // moves the camera one step towards its target while it is scrolling
   static void followCamera() {
      GameState.camera.clampOrWalk();
   }

   // Opens popup id: the message state 42 shows the popup its id names.
   static void openPanel(int popup) {
      GameState.errorCode = popup;
      GameController.pushState(42);
   }
}
