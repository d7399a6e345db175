import javax.microedition.lcdui.Image;

public final class GameRules {
   static void loadLevelData(int v) {
      if(Game.missionId == 45) {
         v = 1;
      }

      IntTable table = IntTable.load(2);
      Game.levelRow = v;
      Game.levelData14 = table.values[Game.levelRow][14];
      Game.levelData11 = table.values[Game.levelRow][11];
      Game.levelData6 = table.values[Game.levelRow][6];
      Game.levelData7 = table.values[Game.levelRow][7];
      Game.levelData1 = table.values[Game.levelRow][1];
      Game.levelData2 = table.values[Game.levelRow][2];
      Game.levelData9 = table.values[Game.levelRow][9];
      Game.levelData8 = table.values[Game.levelRow][8];
      Game.levelData12 = table.values[Game.levelRow][12];
      Game.levelData15 = (byte)table.values[Game.levelRow][15];
   }

   // Moves the frame's second-to-last module to a percentage of the reference frame's widest module offset.
   static void scaleSegment(int layer, int node, int refNode, int percent) {
      short setIndex = Game.nodes[layer][node][5];
      short frame = Game.nodes[layer][node][6];
      short refFrame = Game.nodes[layer][refNode][6];
      ImageScaler sprite = Game.getSpriteSet(setIndex);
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

      Game.nodeImages[frame] = null;
   }

   static boolean hasFlag(int group, int flag) {
      return (Game.scrollGroups[group][12] & flag) == flag;
   }

   private static void updateCameraTarget() {
      if(Game.selectedUnit != null) {
         Game.selectedUnit.selected = true;
         if(Game.cursorAnim == null) {
            ImageScaler scaler = Game.spriteBank[3];
            Game.cursorAnim = new AudioControl(scaler, Game.selectedUnit.posX, Game.selectedUnit.posY);
            Game.cursorAnim.play(2, -1);
         } else {
            Game.cursorAnim.setPosition(Game.selectedUnit.posX, Game.selectedUnit.posY);
         }
      } else {
         Game.cursorAnim = null;
      }

      Game.refreshCursor();
   }

   private static int findNearestNode(int group) {
      int layer = Game.scrollGroups[group][0] >> 16 & 0xffff;
      int first = Game.scrollGroups[group][0] & 0xffff;
      int last = Game.scrollGroups[group][1] & 0xffff;
      int bestDistance = Integer.MAX_VALUE;
      int best = 0;

      for(int n = first + 1; n <= last; ++n) {
         if(Game.nodes[layer][n][10] == 1) {
            int distance = (Game.nodes[layer][n][2] - Game.scrollGroups[group][10]) * (Game.nodes[layer][n][2] - Game.scrollGroups[group][10]) + (Game.nodes[layer][n][3] - Game.scrollGroups[group][11]) * (Game.nodes[layer][n][3] - Game.scrollGroups[group][11]);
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
      if(Game.startupState == 0) {
         if(Game.isFirstLaunch()) {
            Game.startupState = 1;
         } else {
            Game.startupState = 2;
         }
      }

      if(Game.startupState == 1) {
         Game.startupState = 2;
         Game.introPending = false;
         Menus.showIntro();
         States.changeState(34);
         Game.introShown = true;
      }

      if(Game.scrollGroups[3] != null && !hasFlag(3, 1) && Game.carouselSize > 6) {
         if(Game.scrollGroups[3][8] < -60) {
            movePlayer(1);
         } else if(Game.scrollGroups[3][8] > 60) {
            movePlayer(-1);
         }
      }

      int touched = Game.touchedNode & 0xffff;
      int touchedLayer = Game.touchedNode >> 16 & 0xffff;
      if(touchedLayer == 1 && touched == 83) {
         Game.dragActive = true;
         int nearest = findNearestNode(3);
         Game.dragSpriteSet = Game.nodes[nearest >> 16 & 0xffff][nearest & 0xffff][5];
         Game.dragFrame = Game.nodes[nearest >> 16 & 0xffff][nearest & 0xffff][6];
      }

      if(Game.dragActive) {
         Game.dragX = Engine.pointerX;
         Game.dragY = Engine.pointerY;
      }

      Game.camera.update();
      Scheduler.update();
      Game.inputLocked = false;
      Placement.update(0);
      WorldMap.update();
      WorldMap.updateAnimals();
      updateTimers();
      updateOverlayPosition();
      AudioControl.updateAll(0);
      updateAutoPlay();
      Overlay.update();
      Quests.update();
      Panels.updateAll();
      Game.updateEntities();
      Unit[] found = new Unit[1];
      Unit.find(0, 50, 14, found, 1);
      if(found[0] != null && found[0].pendingNotice && !Game.isBusy()) {
         found[0].pendingNotice = false;
         found[0].resetState();
      }

      Game.finishFrame();
   }

   static void drawTile(short[] node, int x, int y, int alpha) {
      short frame = node[6];
      if(Game.nodeImages[frame] == null) {
         buildImage(node);
      }

      if(Game.nodeImages[frame] != null) {
         Game.nodeImageFlags[frame] |= 1;
         if(alpha != 100) {
            Engine.beginEffect(13);
            Engine.setAlpha(alpha);
            Engine.drawImage(Engine.graphics, Game.nodeImages[frame], x, y, 20);
            Engine.endEffect(13);
         } else {
            Engine.drawImage(Engine.graphics, Game.nodeImages[frame], x, y, 20);
         }
      }

   }

   private static void updateChainPositions(int group) {
      if(!hasFlag(group, 1)) {
         int layer = Game.scrollGroups[group][0] >> 16 & 0xffff;
         int first = Game.scrollGroups[group][0] & 0xffff;
         int last = Game.scrollGroups[group][1] & 0xffff;
         short centerX = Game.baseNodes[layer][first][2];
         short centerY = Game.baseNodes[layer][first][3];

         for(int n = first + 1; n <= last; ++n) {
            Game.nodes[layer][n][2] = (short)(Game.baseNodes[layer][n][2] + Game.scrollGroups[group][8]);
            int dx = Game.nodes[layer][n][2] - centerX;
            // Places the node on an arc of the group's radius.
            int rise = Engine.sqrt(Game.scrollGroups[group][4] * Game.scrollGroups[group][4] - dx * dx);
            Game.nodes[layer][n][3] = (short)(centerY - rise);
            if(Game.nodes[layer][n][0] == 205 && Game.nodes[layer][n][18] == 1 && Game.nodes[layer][n][5] > -1) {
               short setIndex = Game.nodes[layer][n][5];
               short frame = Game.nodes[layer][n][6];
               if(Game.spriteSets[setIndex].getFrameAnimLength(frame) > 0) {
                  int[] bounds = new int[4];
                  Game.spriteSets[setIndex].getFrameBounds(frame, 0, bounds, 0);
               }
            }
         }

      }
   }

   static boolean isLoadReady() {
      return Game.musicPlayer != null && Game.musicPlayer.getState() == 400;
   }

   static int addEffect(int nodeRange, int lastNode, int fromX, int fromY, int toX, int toY, int duration) {
      int slot;
      for(slot = 0; slot < 10 && Game.tweens[slot] != null; ++slot) {
      }

      if(slot < 10) {
         Game.tweens[slot] = new int[8];
         Game.tweens[slot][0] = nodeRange;
         Game.tweens[slot][1] = lastNode;
         Game.tweens[slot][2] = fromX;
         Game.tweens[slot][3] = fromY;
         Game.tweens[slot][4] = toX;
         Game.tweens[slot][5] = toY;
         Game.tweens[slot][6] = duration;
         Game.tweens[slot][7] = 0;
      }

      return slot;
   }

   static Unit createAtCenter(int type, int state, boolean register) {
      int[] world = new int[2];
      int[] screen = new int[2];
      screen[0] = Game.getScreenWidth() >> 1;
      screen[1] = Game.getScreenHeight() >> 1;
      toLocalCoords(screen, world);
      WorldMap.toTile(world, screen);
      WorldMap.fromTile(screen, world);
      return Game.spawnUnit(type, state, world[0], world[1], register);
   }

   static void closeSession(boolean keepUnit) {
      if(Game.selectedUnit != null) {
         Game.selectedUnit.selected = false;
         if(Game.wasHidden) {
            Game.wasHidden = false;
            Game.selectedUnit.setFlag(16777216);
            Game.selectedUnit.refreshPosition();
         }

         Game.selectedUnit.drawLayer = 12;
         if(Game.editMode == 3) {
            Game.selectedUnit.posX = Game.originX;
            Game.selectedUnit.posY = Game.originY;
            if(Game.selectedUnit.type == 54) {
               Game.selectedUnit.setState(0);
            }

            States.saveGame();
         } else if(!keepUnit) {
            Placement.returnUnit(Game.selectedUnit);
         }
      }

      Game.selectedUnit = null;
      Game.selectedTarget = null;
      Game.cursorAnim = null;
      if(Game.editMode == 3) {
         Hud.setMenuVisible(true);
         Game.editMode = -1;
      }

      setLevelFlags(false, null);
      Quests.setEditing(false);
      Hud.resetButtons(true, false, false);
      Panels.refreshLayer(1);
      Hud.relayout();
      Game.setHudVisible(true);
      Game.requiredCoins = 0;
      Game.requiredEnergy = 0;
      Guide.refresh();
   }

   static void updateStateMachine() {
      if(Game.pendingDialog != null || Game.pendingDialogId != -1) {
         Hud.showPendingDialog();
      }

      switch(Game.tutorialStep) {
      case 160:
         if(!Panels.isVisible(1, 52) && Hud.countPending() > 0) {
            Panels.setVisible(1, 52, true);
            WorldMap.openQuestLog();
         }

         if(Game.tutorialFlag == 1 && Panels.isVisible(1, 52)) {
            Panels.setVisible(1, 52, false);
            Panels.refreshLayer(1);
            return;
         }
         break;
      case 161:
         if(!Game.stepStarted) {
            Game.stepStarted = true;
            Game.cameraMoved = false;
            if(States.getState() == 17) {
               Unit[] found = new Unit[1];
               Unit.find(0, 50, 18, found, 1);
               if(found[0] != null) {
                  Game.camera.moveTo(found[0].posX, found[0].posY, 1000);
               }
            }
         }

         if(Game.camera.moveState == 1) {
            Game.cameraMoved = true;
         } else if(Game.camera.moveState == 0 && Game.cameraMoved) {
            Game.stepDone = true;
         }

         if(Game.stepDone) {
            ++Game.tutorialStep;
            Game.stepDone = false;
            Game.stepStarted = false;
            return;
         }
         break;
      case 162:
         if(!Game.stepStarted) {
            Game.stepStarted = true;
            Game.showMessage(States.getString(19), 15, 0);
         }

         if(Game.stepDone) {
            ++Game.tutorialStep;
            Game.stepDone = false;
            Game.stepStarted = false;
         }

         Game.stepDone = true;
         return;
      case 163:
         if(!Game.stepStarted) {
            Game.stepDone = false;
            Game.stepStarted = true;
            if(States.getState() == 17) {
               Unit[] found = new Unit[1];
               Unit.find(0, 50, 18, found, 1);
               Guide.pointAt(found[0], 0, -27);
            }
         }

         if(States.getState() == 17 && Panels.isVisible(1, 52)) {
            Panels.setVisible(1, 52, false);
            Panels.refreshLayer(1);
            return;
         }
         break;
      case 164:
         if(!Game.stepStarted) {
            Game.stepStarted = true;
            return;
         }
         break;
      case 166:
         if(!Game.stepStarted) {
            Game.stepStarted = true;
            Game.stepDone = false;
            Game.tutorialStep = 160;
            Game.stepDone = false;
            Game.stepStarted = false;
            return;
         }
         break;
      case 167:
         if(!Game.stepStarted) {
            Game.stepStarted = true;
            Game.showMessage(States.getString(25), 7, 0);
            Unit[] found = new Unit[1];
            Unit.find(0, 50, 15, found, 1);
            if(found[0] != null) {
               Game.camera.moveTo(found[0].posX, found[0].posY, 1000);
            }
         }

         if(Game.stepDone) {
            Game.stepDone = false;
            Game.stepStarted = false;
            ++Game.tutorialStep;
         }

         Game.stepDone = true;
         return;
      case 168:
         if(!Game.stepStarted) {
            Game.stepStarted = true;
            Game.stepDone = false;
            Unit[] found = new Unit[1];
            Unit.find(0, 50, 15, found, 1);
            if(found[0] != null) {
               Guide.pointAt(found[0], 0, -52);
            }
         }

         if(Game.stepDone) {
            Game.stepDone = false;
            Game.stepStarted = false;
            Game.tutorialStep = 160;
            Guide.hidePointer();
            return;
         }
         break;
      case 169:
         if(Game.playerLevel == 0) {
            Game.stepStarted = true;
            Game.stepDone = true;
         }

         if(!Game.stepStarted) {
            Game.stepStarted = true;
            Game.stepDone = false;
            setTileEnabled(1, 10, true);
         }

         if(Game.stepDone) {
            Game.tutorialActive = false;
            Game.stepDone = false;
            Game.stepStarted = false;
            Game.tutorialStep = 160;
            setTileEnabled(1, 10, false);
         }
         break;
      default:
         break;
      }
   }

   private static void updateOverlayPosition() {
      if(Game.cursorAnim != null) {
         Game.cursorAnim.update(Engine.frameTime);
         if(Game.selectedUnit != null) {
            int[] world = new int[2];
            int[] view = new int[2];
            world[0] = Game.selectedUnit.posX;
            world[1] = Game.selectedUnit.posY;
            toViewCoords(world, view);
            Game.nodes[1][72][2] = (short)Game.selectedUnit.screenX;
            Game.nodes[1][72][3] = (short)(Game.selectedUnit.screenY - 80);
            Game.refreshNode(1, 70);
            Game.refreshNode(1, 71);
            if(!Overlay.isBlocked(Game.selectedUnit)) {
               Game.nodes[1][70][6] = 11;
               Game.nodes[1][70][18] = 1;
            } else {
               Game.nodes[1][70][6] = 12;
               Game.nodes[1][70][18] = 0;
            }
         }
      }

   }

   static Unit createObject(int tableId, int row) {
      Unit unit = null;
      int[] world = new int[2];
      int[] screen = new int[2];
      screen[0] = Game.getScreenWidth() >> 1;
      screen[1] = Game.getScreenHeight() >> 1;
      toLocalCoords(screen, world);
      WorldMap.toTile(world, screen);
      WorldMap.fromTile(screen, world);
      IntTable table = IntTable.load(tableId);
      switch(tableId) {
      case 0:
         unit = Unit.create(54, 0, new int[]{world[0], world[1], 12, table.values[row][27], table.values[row][28], table.values[row][31], table.values[row][32], table.values[row][34], table.values[row][19], table.values[row][33], table.values[row][35], table.values[row][36]});
         unit.kind = row;
         unit.initStats();
         if(table.values[row][34] == 1) {
            unit.initAdult();
         } else {
            unit.growTime = table.values[row][14];
            unit.feedAmount = table.values[row][17];
            unit.produceTime = table.values[row][24];
         }

         unit.growth = 0;
         unit.itemId = table.values[row][1];
         unit.value = table.values[row][7];
         if(table.values[row][34] != 0) {
            unit.value = table.values[row + 1][7];
         }

         unit.spriteIndex = Panels.spriteFor(table.values[row][31]);
         unit.speed = (byte)table.values[row][37];
         if(unit.kind >= 2 && unit.kind <= 3) {
            unit.speed = 20;
         }

         unit.produceId = (short)table.values[row][12];
         unit.headFrame = (short)table.values[row][29];
         unit.tailFrame = (short)table.values[row][30];
         ImageScaler sprite = Game.spriteBank[table.values[row][31]];
         short headModule = sprite.frameStart[unit.headFrame];
         unit.headX = sprite.getModuleX(headModule);
         unit.headY = sprite.getModuleY(headModule);
         short tailModule = sprite.frameStart[unit.tailFrame];
         unit.tailX = sprite.getModuleX(tailModule);
         unit.tailY = sprite.getModuleY(tailModule);
         if(table.values[row][19] != 5 && table.values[row][19] != 110) {
            unit.productAmount = table.values[row][18];
         }

         if(table.values[row][22] != 5 && table.values[row][22] != 110) {
            unit.byproductAmount = table.values[row][21];
         }
         break;
      case 2:
         unit = Unit.create(52, 0, new int[]{world[0], world[1], 12, table.values[row][9], table.values[row][19], table.values[row][20]});
         unit.kind = row;
         unit.itemId = table.values[row][1];
         unit.capacity = table.values[row][14];
         unit.workTime = table.values[row][12];
         unit.price = table.values[row][11];
         unit.size = (byte)table.values[row][15];
         unit.overlaySet = (byte)table.values[row][9];
         unit.overlayFrame = (byte)table.values[row][10];
         if(row < 12) {
            unit.smallSize = (byte)table.values[row][15];
         } else {
            unit.largeSize = (byte)table.values[row][15];
         }
         break;
      case 3:
         unit = Unit.create(50, 0, new int[]{world[0], world[1], 12, row, table.values[row][25], table.values[row][26], table.values[row][23], table.values[row][24], table.values[row][27], table.values[row][28], table.values[row][29]});
         unit.itemId = table.values[row][1];
         if(unit.kind == 12 || unit.kind == 11) {
            unit.timestamp = System.currentTimeMillis() / 1000L;
            unit.pendingNotice = false;
         }
         break;
      case 4:
         unit = Unit.create(20, 0, new int[]{world[0], world[1], table.values[row][15], table.values[row][0], table.values[row][12], table.values[row][13], table.values[row][11], table.values[row][9], table.values[row][10], table.values[row][16], table.values[row][17]});
         unit.kind = row;
         unit.itemId = table.values[row][1];
         break;
      case 8:
         unit = Unit.create(42, 0, new int[]{world[0], world[1], 12, table.values[row][3]});
         unit.kind = row;
         break;
      case 9:
         unit = Unit.create(51, 0, new int[]{world[0], world[1], table.values[row][4], table.values[row][0], table.values[row][1], table.values[row][2], table.values[row][3]});
         unit.kind = row;
         break;
      case 11:
         if(row == -1) {
            unit = Unit.create(22, 0, new int[]{world[0], world[1], 12});
            unit.kind = row;
            unit.itemId = -1;
         } else if(row >= 4 && row <= 50) {
            unit = Unit.create(22, 0, new int[]{world[0], world[1], 12});
            unit.kind = row;
            unit.itemId = table.values[row][1];
         } else {
            unit = Unit.create(48, 0, new int[]{world[0], world[1], 12, table.values[row][7], table.values[row][8], table.values[row][9]});
            unit.kind = row;
            unit.itemId = table.values[row][1];
         }
         break;
      case 15:
         unit = Unit.create(32, 0, new int[]{world[0], world[1], table.values[row][7], table.values[row][1], table.values[row][2], table.values[row][4], table.values[row][5], table.values[row][3], table.values[row][6]});
         unit.kind = row;
         break;
      case 28:
         unit = Unit.create(34, 0, new int[]{90, table.values[row][1], table.values[row][2], table.values[row][3], table.values[row][4]});
         unit.kind = row;
         break;
      default:
         break;
      }

      return unit;
   }

   static void drawEntity(int layer, int node, int x, int y) {
      short[] data = Game.nodes[layer][node];
      Game.drawNode(layer, data, x, y, node);
   }

   static void drawHud(boolean showCountdown) {
      if(isTileActive(1, 16)) {
         Game.drawNodeText(formatNumber(Game.getCoins()), 1, 17, 0, 0);
      }

      if(isTileActive(1, 25)) {
         if(!showCountdown || Game.playerLevel <= 10) {
            if(Game.getXp() < 50) {
               Game.drawNodeText(new StringBuffer().append(formatNumber(Game.getXpInLevel())).append(" / ").append(formatNumber(WorldMap.getXpForNextLevel())).toString(), 1, 26, 0, 0);
            }

            Game.drawNodeText((new StringBuffer()).append("").append(Game.getXp()).toString(), 1, 27, 0, 0);
         } else {
            Game.drawNodeText((new StringBuffer()).append("").append(Game.countdown).toString(), 1, 27, 0, 0);
         }
      }

      if(isTileActive(1, 21)) {
         Game.drawNodeText(formatNumber(Game.getCash()), 1, 22, 0, 0);
      }

      if(isTileActive(1, 104)) {
         Panels.drawNodeLabel(States.getString(458), 1, 105, 0, 0);
      } else if(isTileActive(1, 95)) {
         for(int k = 0; k < 4; ++k) {
            Game.drawNodeText((new StringBuffer()).append("").append(Game.counters[k]).toString(), 1, 96 + k * 2, 0, 0);
         }
      }

   }

   private static void updateTween(int id) {
      Game.tweens[id][7] += Engine.frameTime;
      int layer = Game.tweens[id][0] >> 16 & 0xffff;
      int first = Game.tweens[id][0] & 0xffff;
      int last = Game.tweens[id][1] & 0xffff;
      // Progress in 1/256 steps.
      int progress;
      if(Game.tweens[id][7] >= Game.tweens[id][6]) {
         progress = (Game.tweens[id][6] << 8) / Game.tweens[id][6];
      } else {
         progress = (Game.tweens[id][7] << 8) / Game.tweens[id][6];
         if(progress < 0) {
            progress = 0;
         }
      }

      int offsetX = 0;
      int offsetY = 0;
      if(Game.tweens[id][2] != Game.tweens[id][4]) {
         offsetX = (progress * (Game.tweens[id][4] - Game.tweens[id][2]) >> 8) + Game.tweens[id][2];
      }

      if(Game.tweens[id][3] != Game.tweens[id][5]) {
         offsetY = (progress * (Game.tweens[id][5] - Game.tweens[id][3]) >> 8) + Game.tweens[id][3];
      }

      for(int n = first; n <= last; ++n) {
         if(layer != 24 && (layer != 1 || first != 104)) {
            Game.nodes[layer][n][2] = (short)(Game.baseNodes[layer][n][2] + offsetX);
            if(Game.tweens[id][4] > Game.tweens[id][2]) {
               if(Game.nodes[layer][n][2] > Game.baseNodes[layer][n][2]) {
                  Game.nodes[layer][n][2] = Game.baseNodes[layer][n][2];
               }
            } else if(Game.nodes[layer][n][2] < Game.baseNodes[layer][n][2]) {
               Game.nodes[layer][n][2] = Game.baseNodes[layer][n][2];
            }

            Game.nodes[layer][n][3] = (short)(Game.baseNodes[layer][n][3] + offsetY);
            if(Game.tweens[id][5] > Game.tweens[id][3]) {
               if(Game.nodes[layer][n][3] > Game.baseNodes[layer][n][3]) {
                  Game.nodes[layer][n][3] = Game.baseNodes[layer][n][3];
               }
            } else if(Game.nodes[layer][n][3] < Game.baseNodes[layer][n][3]) {
               Game.nodes[layer][n][3] = Game.baseNodes[layer][n][3];
            }
         } else {
            Game.nodes[layer][n][2] = (short)(Game.baseNodes[layer][n][2] + offsetX);
            Game.nodes[layer][n][3] = (short)(Game.baseNodes[layer][n][3] + offsetY);
         }

         Game.refreshNode(layer, n);
      }

   }

   static void startGameplay() {
      Terrain.draw();
      Guide.update();
      syncTracker();
      Market.setPage(1);
      Game.musicReady = true;
      if(Game.dragActive) {
         Game.spriteSets[Game.dragSpriteSet].paintFrame(Engine.graphics, Game.dragFrame, Game.dragX, Game.dragY, 0);
      }

      Game.paintEntities();
   }

   static void drawProgressSprite(short[] node, int x, int y, boolean shrink) {
      short setIndex = node[5];
      short frame = node[6];
      short targetSize = node[22];
      ImageScaler sprite = Game.getSpriteSet(setIndex);
      int size = Engine.max(sprite.getFrameWidth(frame), sprite.getFrameHeight(frame));
      if(size < targetSize) {
         if(!shrink) {
            sprite.paintFrame(Engine.graphics, frame, x, y, 0);
         } else {
            sprite.paintFrameScaled(Engine.graphics, frame, x, y, 0, 94);
         }
      } else {
         int percent = targetSize * 100 / size;
         if(shrink) {
            percent = percent * 94 / 100;
         }

         sprite.paintFrameScaled(Engine.graphics, frame, x, y, 0, percent);
      }
   }

   static void endTurn() {
      if(Game.selectedUnit != null) {
         int itemId = Game.selectedUnit.itemId;
         Game.selectedUnit.selected = false;
         if(Game.wasHidden) {
            Game.wasHidden = false;
            Game.selectedUnit.setFlag(16777216);
            Game.selectedUnit.refreshPosition();
         }

         Game.selectedUnit.drawLayer = 12;
         States.saveGame();
         if(Game.editMode == 0) {
            Game.playSound(48);
            Game.addStat(Game.selectedUnit.itemId, 1, 17);
            Game.addStat(Game.selectedUnit.itemId, 1, 9);
         }

         if(Game.editMode == 1) {
            Game.playSound(48);
            Game.addStat(Game.selectedUnit.itemId, 1, 17);
            Game.addStat(Game.selectedUnit.itemId, 1, 9);
            if(Game.selectedUnit.type == 49 && Game.missionId == 42) {
               ++Game.harvestCount;
            }
         } else if(Game.editMode == 3 || Game.editMode == 4) {
            if(Game.originX != Game.selectedUnit.posX && Game.originY != Game.selectedUnit.posY) {
               Game.addStat(Game.selectedUnit.itemId, 1, 6);
            }

            if(Game.editMode == 4) {
               Game.addStat(Game.selectedUnit.itemId, 1, 39);
               Game.addStat(Game.selectedUnit.itemId, 1, 9);
            }
         }

         int savedCoins = 0;
         int savedEnergy = 0;
         if(Game.editMode == 1) {
            savedCoins = Game.requiredCoins;
            savedEnergy = Game.requiredEnergy;
         }

         Game.saveState();
         if(Game.editMode == 1) {
            Game.requiredCoins = savedCoins;
            Game.requiredEnergy = savedEnergy;
         }

         if(Game.selectedUnit.type == 54) {
            boolean startGrowing = false;
            Game.selectedUnit.setState(0);
            if(Game.editMode == 0) {
               if(Game.selectedUnit.hasFlag(32)) {
                  Game.selectedUnit.timerRunning = false;
                  Game.selectedUnit.timerStart = 0L;
               }

               startGrowing = true;
               if(Game.selectedUnit.refund > 0) {
                  Unit coin = Unit.create(47, 2, new int[]{0, 0, 14});
                  coin.launch(Game.selectedUnit.posX, Game.selectedUnit.posY, 10, 1000, false, false, Game.selectedUnit.refund);
               }

               Game.selectedUnit.initStats();
               if(Game.selectedUnit.hasFlag(32)) {
                  Game.selectedUnit.initAdult();
               }
            } else if(Game.editMode == 4) {
               startGrowing = false;
               if(Game.selectedUnit.hasFlag(32)) {
                  Game.selectedUnit.timerRunning = false;
                  Game.selectedUnit.timerStart = 0L;
               }

               Game.selectedUnit.resetTimers();
            }

            if(startGrowing && !Game.selectedUnit.hasFlag(32)) {
               Game.selectedUnit.clearFlag(4);
               Game.selectedUnit.clearFlag(16);
               Game.selectedUnit.clearFlag(256);
               Game.selectedUnit.setState(2);
            }
         } else if(Game.selectedUnit.type == 52) {
            if(Game.editMode == 0) {
               Game.addStat(Game.selectedUnit.itemId, 1, 12);
            }

            if(Game.editMode == 0) {
               Game.selectedUnit.setMode(2);
            }
         } else if(Game.selectedUnit.type == 20) {
            int bonus;
            if((Game.editMode == 0 || Game.editMode == 1) && (bonus = IntTable.load(4).values[Game.selectedUnit.kind][19]) > 0) {
               Unit coin = Unit.create(47, 2, new int[]{0, 0, 14});
               coin.launch(Game.selectedUnit.posX, Game.selectedUnit.posY, 10, 1000, false, false, bonus);
            }
         } else if(Game.selectedUnit.type == 50 && Game.editMode == 0) {
            Game.selectedUnit.timestamp = System.currentTimeMillis() / 1000L;
         }

         if(Game.selectedUnit.hasFlag(2)) {
            WorldMap.placeUnit(Game.selectedUnit);
         }

         if(Game.editMode == 1 && Game.selectedUnit.type == 49) {
            if(Census.countUnits(0, 49) < Game.getHerdLimit()) {
               Unit next = Game.spawnUnit(Game.selectedUnit.type, 0, Game.selectedUnit.posX, Game.selectedUnit.posY, true);
               next.itemId = Game.newUnitIds[0];
               openObjectMenu(next, false);
            } else {
               Game.selectedUnit = null;
               Game.cursorAnim = null;
               Hud.closeEditor(false);
            }
         } else if(Game.editMode == 1 && Game.selectedUnit.type == 20) {
            Unit next = createObject(4, Game.selectedUnit.kind);
            next.itemId = Game.selectedUnit.itemId;
            openObjectMenu(next, false);
         } else {
            Game.selectedUnit = null;
            Game.cursorAnim = null;
         }

         try {
            Thread.sleep(500L);
         } catch (Exception ignored) {
         }

         Game.playSound(34);
         if(itemId != 0 && (Game.editMode == 0 || Game.editMode == 4) && (itemId < Game.rewardIds[0] || itemId > Game.rewardIds[63] || itemId % 2 == 1)) {
            Hud.setRewardPopup(true);
            Game.grantReward(itemId);
         }
      }

      Guide.refresh();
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
      if(Game.fonts[2] == null) {
         return;
      }

      if(Game.fonts[2][font] == null) {
         return;
      }

      if(Game.fonts[2] != null && Game.fonts[2][font] != null) {
         previousColor = Game.fonts[2][font].color;
      }

      if(color >= 0) {
         Game.fonts[2][font].setColor(color);
      }

      if(wrap) {
         short[] lines = Game.fonts[2][font].wrapText(text, width, height);
         Game.fonts[2][font].drawWrapped(Engine.graphics, text, lines, drawX, drawY, 0, -1, anchor);
         return;
      }

      if(systemFont) {
         Engine.drawString(text, drawX, drawY, anchor);
      } else {
         Game.fonts[2][font].drawString(Engine.graphics, text, drawX, drawY, anchor);
      }

      Game.fonts[2][font].setColor(previousColor);
   }

   static void updateTimers() {
      if(Game.bannerVisible && isTileActive(1, 53)) {
         long now = System.currentTimeMillis();
         if(Game.bannerEnd < now) {
            Game.bannerVisible = false;
            showBanner(false, Game.bannerTarget, '\u0000');
         }

         int wobble = 10 + Engine.sin((int)((Game.bannerEnd - now) / 5L % 255L)) / 20;
         Game.bannerX = (short)(Game.nodes[1][52][2] + 60 + wobble);
         Game.bannerTextX = (short)(Game.bannerX + 15);
         Game.nodes[1][53][2] = Game.bannerX;
         Game.nodes[1][54][2] = Game.bannerTextX;
      }

      if(Game.arrowsVisible) {
         long now = System.currentTimeMillis();
         int wobble = 10 + Engine.sin((int)(now / 5L % 255L)) / 20;
         Game.bannerX = (short)(Game.nodes[1][52][2] + 60 + wobble);
         Game.bannerTextX = (short)(Game.bannerX + 15);
         Game.nodes[1][55][2] = Game.bannerX;
         Game.nodes[1][56][2] = Game.bannerX;
         Game.nodes[1][57][2] = Game.bannerX;
         Game.nodes[1][58][2] = Game.bannerX;
         Game.nodes[1][55][3] = (short)(Game.nodes[1][43][3] - 16);
         Game.nodes[1][56][3] = (short)(Game.nodes[1][44][3] - 16);
         Game.nodes[1][57][3] = (short)(Game.nodes[1][45][3] - 16);
         Game.nodes[1][58][3] = (short)(Game.nodes[1][46][3] - 16);
         Game.nodes[1][59][2] = Game.bannerTextX;
         Game.nodes[1][60][2] = Game.bannerTextX;
         Game.nodes[1][61][2] = Game.bannerTextX;
         Game.nodes[1][62][2] = Game.bannerTextX;
         Game.nodes[1][59][3] = (short)(Game.nodes[1][43][3] - 16);
         Game.nodes[1][60][3] = (short)(Game.nodes[1][44][3] - 16);
         Game.nodes[1][61][3] = (short)(Game.nodes[1][45][3] - 16);
         Game.nodes[1][62][3] = (short)(Game.nodes[1][46][3] - 16);
      }

   }

   static void openObjectMenu(Unit unit, boolean lift) {
      Game.hoverUnit = null;
      if(unit != null && Game.playerLevel == 0 && unit.hasFlag(1)) {
         changeMode(-1);
         Hud.setInfoPanel(false, null);
         if(unit.type == 50 && unit.kind < 9) {
            Hud.setMenuVisible(true);
            Game.editMode = -1;
            Game.pendingAction = null;
            return;
         }

         Game.selectedUnit = unit;
         Game.selectedUnit.selected = true;
         Game.wasHidden = Game.selectedUnit.hasFlag(16777216);
         if(Game.wasHidden) {
            Game.selectedUnit.clearFlag(16777216);
         }

         updateCameraTarget();
         Game.originX = Game.selectedUnit.posX;
         Game.originY = Game.selectedUnit.posY;
         if(Game.selectedUnit.type == 54) {
            Game.selectedUnit.setState(4);
            if(Game.selectedUnit.hasFlag(32)) {
               if(Game.editMode == 0) {
                  Game.selectedUnit.timerRunning = true;
                  Game.selectedUnit.timerStart = System.currentTimeMillis();
               } else if(Game.editMode == 4) {
                  Game.selectedUnit.startTime = System.currentTimeMillis() / 1000L;
                  IntTable table = IntTable.load(0);
                  Game.selectedUnit.duration = table.values[Game.selectedUnit.kind][13] * 60;
                  Game.selectedUnit.timerRunning = true;
                  Game.selectedUnit.timerStart = System.currentTimeMillis();
               }
            }

            Game.farmCount = Unit.count(0, 54);
            if((Game.editMode == 4 || Game.editMode == 0) && Game.farmCount > Game.getFarmLimit()) {
               abortSession();
               Game.limitReason = 3;
               States.openPopup(17);
               return;
            }
         } else if(Game.selectedUnit.type == 52 && (Game.editMode == 4 || Game.editMode == 0) && Census.countUnits(0, 52) > Game.getStorageLimit()) {
            abortSession();
            Game.limitReason = 20;
            States.openPopup(17);
            return;
         }

         if(Game.editMode != 3) {
            Hud.setEditBar(true);
         }

         Hud.setMenuVisible(false);
         showBanner(false, -1, '\u0000');
         if(lift && Game.selectedUnit.hasFlag(2)) {
            WorldMap.liftUnit(unit);
         }

         Game.selectedUnit.screenX = Game.selectedUnit.posX * Game.zoom / 100 - AudioControl.getViewX(0);
         Game.selectedUnit.screenY = Game.selectedUnit.posY * Game.zoom / 100 - AudioControl.getViewY(0);
         Game.nodes[1][72][2] = (short)Game.selectedUnit.screenX;
         Game.nodes[1][72][3] = (short)(Game.selectedUnit.screenY - 80);
         Quests.setEditing(true);
         Panels.refreshLayer(1);
         if(Game.selectedUnit.iconSet > -1 && Game.selectedUnit.iconFrame > -1 || Game.selectedUnit.overlaySet > -1 && Game.selectedUnit.overlayFrame > -1) {
            int halfWidth;
            int halfHeight;
            ImageScaler sprite;
            if(Game.selectedUnit.iconSet > -1) {
               sprite = Game.getIconSprite(Game.selectedUnit.iconSet);
               halfWidth = sprite.getFrameWidth(Game.selectedUnit.iconFrame) >> 1;
               halfHeight = sprite.getFrameHeight(Game.selectedUnit.iconFrame) >> 1;
            } else {
               sprite = Game.getIconSprite(Game.selectedUnit.overlaySet);
               halfWidth = sprite.getFrameWidth(Game.selectedUnit.overlayFrame) >> 1;
               halfHeight = sprite.getFrameHeight(Game.selectedUnit.overlayFrame) >> 1;
            }

            if(Game.selectedUnit.posX - halfWidth > AudioControl.getViewX(0) && Game.selectedUnit.posY - halfHeight > AudioControl.getViewY(0)) {
               Game.selectedUnit.refreshPosition();
            }

            markViewDirty();
         }

         Game.selectedUnit.drawLayer = 100;
         Game.setHudVisible(false);
      }

   }

   static void setFlag(int group, int flag) {
      Game.scrollGroups[group][12] |= flag;
   }

   static void clearFlag(int group, int flag) {
      Game.scrollGroups[group][12] &= ~flag;
   }

   // The high 16 bits of a command select its handler group.
   static void dispatchCommand(int command) {
      switch(command >> 16 & 0xffff) {
      case 0:
         return;
      case 1:
         Menus.handleCommand(command);
         return;
      case 2:
         Market.handleCommand(command);
         return;
      case 3:
         Guide.handleCommand(command);
         return;
      case 4:
         switch(command) {
         case 262148:
            Panels.onCommand262148();
            break;
         case 262156:
            Panels.onCommand262156();
            break;
         case 262160:
            Menus.onCommand262160();
            break;
         case 262161:
            Menus.onCommand262161();
            break;
         case 262181:
            Hud.onCommand262181();
            break;
         default:
            break;
         }
         return;
      case 5:
         switch(command) {
         case 327685:
            Menus.onCommand327685();
            break;
         case 327691:
            Menus.onCommand327691();
            break;
         case 327694:
            Menus.onCommand327694();
            break;
         case 327700:
            Menus.onCommand327700();
            break;
         case 327703:
            Menus.onCommand327703();
            break;
         case 327709:
            Menus.onCommand327709();
            break;
         case 327740:
            Menus.onCommand327740();
            break;
         case 327742:
            Menus.onCommand327742();
            break;
         default:
            break;
         }
         return;
      case 6:
         switch(command) {
         case 393226:
            Hud.onCommand393226();
            break;
         case 393231:
            Hud.onCommand393231();
            break;
         case 393250:
            Hud.onCommand393250();
            break;
         case 393255:
            Hud.onCommand393255();
            break;
         case 393259:
            Hud.onCommand393259();
            break;
         default:
            break;
         }
         return;
      case 7:
         switch(command) {
         case 458760:
            Menus.onCommand458760();
            break;
         case 458765:
            Menus.onCommand458765();
            break;
         case 458770:
            Menus.onCommand458770();
            break;
         case 458777:
            Menus.onCommand458777();
            break;
         case 458778:
            Menus.onCommand458778();
            break;
         case 458794:
            Menus.onCommand458794();
            break;
         case 458798:
            Menus.onCommand458798();
            break;
         case 458803:
            Menus.onCommand458803();
            break;
         case 458808:
            Menus.onCommand458808();
            break;
         default:
            break;
         }
         return;
      case 8:
         Overlay.handleCommand(command);
         return;
      case 9:
         Quests.handleCommand(command);
         return;
      case 10:
         switch(command) {
         case 655363:
            Panels.onCommand655363();
            break;
         case 655364:
            Panels.onCommand655364();
            break;
         case 655365:
            Panels.onCommand655365();
            break;
         case 655373:
            Panels.onCommand655373();
            break;
         case 655381:
            Panels.onCommand655381();
            break;
         case 655389:
            Panels.onCommand655389();
            break;
         case 655397:
            Panels.onCommand655397();
            break;
         case 655405:
            Panels.onCommand655405();
            break;
         case 655413:
            Panels.onCommand655413();
            break;
         case 655424:
            Panels.onCommand655424();
            break;
         case 655434:
            Panels.onCommand655434();
            break;
         default:
            break;
         }
         return;
      case 11:
         switch(command) {
         case 720898:
            Panels.onCommand720898();
            break;
         case 720904:
            Panels.onCommand720904();
            break;
         case 720923:
            Panels.onCommand720923();
            break;
         case 720924:
            Panels.onCommand720924();
            break;
         default:
            break;
         }
         return;
      case 12:
         switch(command) {
         case 786438:
            Panels.onCommand786438();
            break;
         default:
            break;
         }
         return;
      case 13:
         switch(command) {
         case 851976:
            Panels.onCommand851976();
            break;
         case 851977:
            Panels.onCommand851977();
            break;
         case 851978:
            Panels.onCommand851978();
            break;
         case 851979:
            Panels.onCommand851979();
            break;
         case 851980:
            Panels.onCommand851980();
            break;
         case 851981:
            Panels.onCommand851981();
            break;
         case 851982:
            Panels.onCommand851982();
            break;
         case 851983:
            Panels.onCommand851983();
            break;
         case 851984:
            Panels.onCommand851984();
            break;
         case 852012:
            Panels.onCommand852012();
            break;
         case 852013:
            Panels.onCommand852013();
            break;
         default:
            break;
         }
         return;
      case 14:
         switch(command) {
         case 917514:
            Panels.onCommand917514();
            break;
         case 917523:
            Menus.onCommand917523();
            break;
         case 917546:
            Menus.onCommand917546();
            break;
         case 917550:
            Panels.onCommand917550();
            break;
         case 917565:
            Menus.onCommand917565();
            break;
         default:
            break;
         }
         return;
      case 15:
         States.handleCommand(command);
         return;
      case 16:
         switch(command) {
         case 1048639:
            Market.onCommand1048639();
            break;
         case 1048645:
            Market.onCommand1048645();
            break;
         case 1048651:
            Market.onCommand1048651();
            break;
         case 1048657:
            Market.onCommand1048657();
            break;
         case 1048663:
            Market.onCommand1048663();
            break;
         case 1048673:
            Market.onCommand1048673();
            break;
         default:
            break;
         }
         return;
      case 17:
         switch(command) {
         case 1114115:
            Panels.onCommand1114115();
            break;
         case 1114117:
            Panels.onCommand1114117();
            break;
         case 1114120:
            Panels.onCommand1114120();
            break;
         case 1114143:
            Panels.onCommand1114143();
            break;
         case 1114149:
            Panels.onCommand1114149();
            break;
         case 1114160:
            Panels.onCommand1114160();
            break;
         case 1114161:
            Panels.onCommand1114161();
            break;
         case 1114175:
            Panels.onCommand1114175();
            break;
         default:
            break;
         }
         return;
      case 19:
         switch(command) {
         case 1245198:
            Game.onCommand1245198();
            break;
         case 1245212:
            Game.onCommand1245212();
            break;
         case 1245226:
            Game.onCommand1245226();
            break;
         case 1245240:
            Panels.onCommand1245240();
            break;
         case 1245254:
            Game.onCommand1245254();
            break;
         case 1245261:
            Panels.onCommand1245261();
            break;
         default:
            break;
         }
         return;
      case 20:
         switch(command) {
         case 1310724:
            Market.onCommand1310724();
            break;
         default:
            break;
         }
         return;
      case 21:
         switch(command) {
         case 1376258:
            Market.onCommand1376258();
            break;
         case 1376259:
            Market.onCommand1376259();
            break;
         case 1376260:
            Market.onCommand1376260();
            break;
         case 1376271:
            Market.onCommand1376271();
            break;
         case 1376277:
            Market.onCommand1376277();
            break;
         case 1376283:
            Market.onCommand1376283();
            break;
         case 1376289:
            Market.onCommand1376289();
            break;
         case 1376295:
            Market.onCommand1376295();
            break;
         case 1376302:
            Market.onCommand1376302();
            break;
         default:
            break;
         }
         return;
      case 22:
         WorldMap.handleCommand(command);
         return;
      case 23:
         switch(command) {
         case 1507330:
            Game.onCommand1507330();
            break;
         case 1507334:
            Game.onCommand1507334();
            break;
         case 1507338:
            Game.onCommand1507338();
            break;
         case 1507342:
            Game.onCommand1507342();
            break;
         case 1507346:
            Game.onCommand1507346();
            break;
         case 1507350:
            Game.onCommand1507350();
            break;
         case 1507356:
            Panels.onCommand1507356();
            break;
         case 1507357:
            Panels.onCommand1507357();
            break;
         default:
            break;
         }
         return;
      case 24:
         switch(command) {
         case 1572877:
            Game.onCommand1572877();
            break;
         case 1572884:
            Panels.onCommand1572884();
            break;
         case 1572886:
            Panels.onCommand1572886();
            break;
         case 1572888:
            Panels.onCommand1572888();
            break;
         default:
            break;
         }
         return;
      case 27:
         switch(command) {
         case 1769478:
            Game.onCommand1769478();
            break;
         case 1769480:
            Game.onCommand1769480();
            break;
         case 1769482:
            Game.onCommand1769482();
            break;
         case 1769484:
            Game.onCommand1769484();
            break;
         case 1769486:
            Game.onCommand1769486();
            break;
         case 1769488:
            Game.onCommand1769488();
            break;
         default:
            break;
         }
         return;
      default:
         Game.dragActive = false;
         break;
      }
   }

   private static void movePlayer(int direction) {
      if(Game.missionId != 45) {
         Game.carouselOffset += direction;
         Game.carouselOffset %= Game.carouselSize;
      }

      int offset = Game.scrollGroups[3][8];
      Hud.playScroll();
      Game.scrollGroups[3][8] = offset + (Game.nodes[1][77][2] - Game.nodes[1][76][2]) * direction;
      updateChainPositions(3);
   }

   // Renders a sprite frame into one RGB image; modules after the copied ones are 1-pixel strips that get stretched.
   private static void buildImage(short[] node) {
      short setIndex = node[5];
      short frame = node[6];
      ImageScaler sprite = Game.spriteSets[setIndex];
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

      Game.nodeImages[frame] = Image.createRGBImage(pixels, width, height, true);
   }

   private static void moveActor(int group, int node) {
      int layer = Game.scrollGroups[group][0] >> 16 & 0xffff;
      if(hasFlag(group, 4)) {
         Game.scrollGroups[group][8] += Game.scrollGroups[group][10] - Game.nodes[layer][node][2];
         updateChainPositions(group);
      } else {
         Game.scrollGroups[group][8] += Game.scrollGroups[group][10] - Game.nodes[layer][node][2];
         Game.scrollGroups[group][9] += Game.scrollGroups[group][11] - Game.nodes[layer][node][3];
         moveChain(group);
      }

      int first = Game.scrollGroups[group][0] & 0xffff;
      int last = Game.scrollGroups[group][1] & 0xffff;
      if(Game.scrollGroups[group][2] != -1) {
         if(node == first + 1) {
            Game.nodes[layer][Game.scrollGroups[group][2]][10] = 0;
         } else {
            Game.nodes[layer][Game.scrollGroups[group][2]][10] = 1;
         }
      }

      if(Game.scrollGroups[group][3] != -1) {
         if(node == last || Game.nodes[layer][node + 1][10] == 0) {
            Game.nodes[layer][Game.scrollGroups[group][3]][10] = 0;
         } else {
            Game.nodes[layer][Game.scrollGroups[group][3]][10] = 1;
         }
      }

   }

   static void setActiveLayer(int layer) {
      Game.activeLayer = layer;
      Panels.refreshLayer(layer);
      Panels.layoutLayer(layer);
   }

   static void toLocalCoords(int[] screen, int[] world) {
      if(Game.zoom == 100) {
         world[0] = Game.camera.posX + screen[0];
         world[1] = Game.camera.posY + screen[1];
      } else if(Game.zoom == 50) {
         world[0] = Game.camera.posX + screen[0] << 1;
         world[1] = Game.camera.posY + screen[1] << 1;
      } else {
         world[0] = (Game.camera.posX + screen[0]) * 100 / Game.zoom;
         world[1] = (Game.camera.posY + screen[1]) * 100 / Game.zoom;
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
      if(Game.nodeImageFlags != null) {
         for(int k = 0; k < 250; ++k) {
            if((Game.nodeImageFlags[k] & 1) == 0) {
               Game.nodeImages[k] = null;
            } else {
               Game.nodeImageFlags[k] &= ~1;
            }
         }

      }
   }

   static void triggerEvent(int track, boolean loop) {
      Game.playMusic(track);
   }

   static void toViewCoords(int[] world, int[] view) {
      view[0] = world[0] - Game.camera.posX;
      view[1] = world[1] - Game.camera.posY;
   }

   static void drawPrompts() {
      if(Game.bannerVisible && isTileActive(1, 53)) {
         Game.drawNodeText(Game.bannerText, 1, 54, 5, -2);
      }

      if(Game.arrowsVisible) {
         if(isTileActive(1, 55)) {
            Game.drawNodeText(States.getString(152), 1, 59, 5, -2);
         }

         if(isTileActive(1, 56)) {
            Game.drawNodeText(States.getString(152), 1, 60, 5, -2);
         }

         if(isTileActive(1, 57)) {
            Game.drawNodeText(States.getString(152), 1, 61, 5, -2);
         }

         if(isTileActive(1, 58)) {
            Game.drawNodeText(States.getString(152), 1, 62, 5, -2);
         }
      }

   }

   public static void handleSelection(int selection) {
      if(selection != 0 || Game.isQuestDone(Game.currentQuest)) {
         Game.advanceQuest();
      }

   }

   static void moveChain(int group) {
      if(!hasFlag(group, 1)) {
         int layer = Game.scrollGroups[group][0] >> 16 & 0xffff;
         int first = Game.scrollGroups[group][0] & 0xffff;
         int last = Game.scrollGroups[group][1] & 0xffff;
         short setIndex = Game.nodes[layer][first][5];
         short frame = Game.nodes[layer][first][6];
         int[] bounds = new int[4];
         Game.spriteSets[setIndex].getFrameBounds(frame, 0, bounds, 0);

         for(int n = first + 1; n <= last; ++n) {
            Game.nodes[layer][n][2] = (short)(Game.baseNodes[layer][n][2] + Game.scrollGroups[group][8]);
            Game.nodes[layer][n][3] = (short)(Game.baseNodes[layer][n][3] + Game.scrollGroups[group][9]);
            ImageScaler sprite;
            if(Game.nodes[layer][n][0] == 205 && Game.nodes[layer][n][18] == 1 && (sprite = Game.getSpriteSet(Game.nodes[layer][n][5])) != null) {
               short nodeFrame = Game.nodes[layer][n][6];
               if(sprite.getFrameAnimLength(nodeFrame) > 0) {
                  sprite.getFrameBounds(nodeFrame, 0, new int[4], 0);
               }
            }
         }

      }
   }

   static boolean handleInput() {
      boolean moved = false;
      int key = Engine.getPressedKey();
      int dx = 0;
      int dy = 0;
      if(key == 19 && Game.missionId != 52 && Game.missionId != 42 && Game.missionId != 15) {
         boolean finished = false;
         if(Game.editMode == 4) {
            int result = Game.selectedUnit.getResult();
            Panels.recordResult(result, Game.selectedUnit.kind, 1, Game.selectedUnit);
            if(result == 3) {
               Panels.finishUnit(Game.selectedUnit, true);
               finished = true;
            }
         }

         if(Game.editMode == 4 || Game.editMode == 0 || Game.editMode == 1) {
            Game.selectedUnit.resetState();
         }

         Game.playSound(56);
         Hud.closeEditor(finished);
      }

      if((key == 5 || key == 11) && !Overlay.isBlocked(Game.selectedUnit)) {
         if(Game.editMode == 1) {
            switch(Game.selectedUnit.type) {
            case 20:
               if((Game.requiredCoins <= 0 || !WorldMap.hasCoins(Game.requiredCoins)) && (Game.requiredEnergy <= 0 || !Panels.hasEnergy(Game.requiredEnergy))) {
                  Hud.closeEditor(false);
                  if(Game.requiredCoins > 0) {
                     String text = Game.replace(States.getString(379), "%d", Integer.toString(Game.requiredCoins - Game.getCoins()));
                     Game.showDialog(States.getString(378), text, 7, 0);
                  } else if(Game.requiredEnergy > 0) {
                     String text = Game.replace(States.getString(381), "%d", Integer.toString(Game.requiredEnergy - Game.energy));
                     Game.showDialog(States.getString(380), text, 7, 0);
                  }
               } else {
                  endTurn();
               }
               break;
            case 49:
               Game.selectedUnit.markStatus(8);
               WorldMap.harvest(5, Game.selectedUnit);
               endTurn();
               break;
            default:
               break;
            }
         } else if(Game.editMode == 0) {
            endTurn();
            closeSession(false);
            Hud.setEditBar(false);
            Hud.setMenuVisible(true);
            Game.editMode = -1;
         } else if(Game.editMode == 4) {
            if(Game.missionId == 52) {
               Game.stepDone = true;
            }

            endTurn();
            Hud.closeEditor(false);
         } else {
            endTurn();
            closeSession(false);
            Hud.setEditBar(false);
         }

         Hud.relayout();
      }

      int stepX = 3;
      int stepY = 3;
      int interval = 1;
      if(Game.selectedUnit != null && Game.selectedUnit.type == 49) {
         stepX = 48;
         stepY = 24;
         interval = 5;
         if(Game.missionId == 42) {
            stepX = 0;
            stepY = 0;
         }
      }

      if(!Engine.isKeyDown(1) && !Engine.isKeyDown(8) || Game.frameCounter % interval != 0) {
         if(!Engine.isKeyDown(2) && !Engine.isKeyDown(14) || Game.frameCounter % interval != 0) {
            if(!Engine.isKeyDown(3) && !Engine.isKeyDown(10) || Game.frameCounter % interval != 0) {
               if(!Engine.isKeyDown(4) && !Engine.isKeyDown(12) || Game.frameCounter % interval != 0) {
                  if(Engine.isKeyDown(7) && Game.frameCounter % interval == 0) {
                     dx = -stepX * Game.zoom / 100;
                     dy = -stepY * Game.zoom / 100;
                     moved = true;
                  } else if(Engine.isKeyDown(9) && Game.frameCounter % interval == 0) {
                     dx = stepX * Game.zoom / 100;
                     dy = -stepY * Game.zoom / 100;
                     moved = true;
                  } else if(Engine.isKeyDown(13) && Game.frameCounter % interval == 0) {
                     dx = -stepX * Game.zoom / 100;
                     dy = stepY * Game.zoom / 100;
                     moved = true;
                  } else if(Engine.isKeyDown(15) && Game.frameCounter % interval == 0) {
                     dx = stepX * Game.zoom / 100;
                     dy = stepY * Game.zoom / 100;
                     moved = true;
                  }
               } else {
                  dx = stepX * Game.zoom / 100;
                  dy = 0;
                  moved = true;
               }
            } else {
               dx = -stepX * Game.zoom / 100;
               dy = 0;
               moved = true;
            }
         } else {
            dx = 0;
            dy = stepY * Game.zoom / 100;
            moved = true;
         }
      } else {
         dx = 0;
         dy = -stepY * Game.zoom / 100;
         moved = true;
      }

      if(moved && Game.missionId != 15 && Game.missionId != 51) {
         int[] target = new int[2];
         int[] tile = new int[2];
         target[0] = Game.selectedUnit.posX + dx;
         target[1] = Game.selectedUnit.posY + dy;
         WorldMap.toTile(target, tile);
         if(WorldMap.tileAt(tile[0], tile[1]) < 0) {
            return true;
         }

         if(Game.selectedUnit != null) {
            Game.selectedUnit.posX = target[0];
            Game.selectedUnit.posY = target[1];
         }

         Game.camera.recenter();
         return true;
      } else {
         return false;
      }
   }

   final static void markViewDirty() {
      AudioControl.resetView(0);
      Game.viewDirty = true;
   }

   static void updateAutoPlay() {
      if(!Game.musicEnabled && !Game.musicForced) {
         return;
      }

      if(!Game.introMusicPlayed && Game.musicReady) {
         Game.musicReady = false;
         triggerEvent(12, false);
         Game.introMusicPlayed = true;
         Game.trackQueued = true;
         return;
      }

      if(Game.returnMusicPending && Game.musicReady) {
         Game.musicReady = false;
         triggerEvent(0, false);
         Game.returnMusicPending = false;
         Game.trackQueued = true;
         return;
      }

      long now = System.currentTimeMillis();
      if(Game.trackLocked) {
         if(now - Game.lockTime > 6000L) {
            Game.trackLocked = false;
         }

         return;
      }

      if(!Game.trackLocked && !Game.trackQueued) {
         Game.trackQueued = true;
         if(Game.playlistIndex == 0) {
            Game.shufflePlaylist();
            if(Game.currentTrack == Game.playlist[Game.playlistIndex]) {
               ++Game.playlistIndex;
            }
         }

         int track = Game.playlist[Game.playlistIndex];
         Game.currentTrack = track;
         int delay = 6000;
         long elapsed;
         if(Game.launchCount < 14L) {
            elapsed = now - Game.trackStart;
            delay = 24000;
         } else {
            elapsed = now - Game.lockTime;
         }

         if(elapsed > delay) {
            triggerEvent(track, false);
         }

         if(Game.playlistIndex < 8) {
            ++Game.playlistIndex;
         } else {
            Game.playlistIndex = 0;
         }

         if(!Game.musicForced) {
            Game.trackStart = System.currentTimeMillis();
         }

         return;
      }

      if(!Game.trackLocked && Game.trackQueued) {
         long elapsed = now - Game.trackStart;
         if(elapsed > 25000L) {
            Game.trackQueued = false;
         }

         if(elapsed > 10000L && elapsed < 20000L) {
            int ambient = Engine.random(64, 67);
            if(Engine.random(0, 100) < 80 && now - Game.ambientTime > 5000L) {
               if(Game.lastAmbient != -1 && Game.lastAmbient == ambient && ++ambient > 66) {
                  ambient = 64;
               }

               triggerEvent(ambient, false);
               Game.ambientTime = now;
            }

            int playing = AudioControl.getCurrentTrack(0);
            if(isLoadReady() && playing >= 64 && playing <= 66) {
               Game.lastAmbient = playing;
            }
         }
      }
   }

   static boolean isTileActive(int layer, int node) {
      boolean active = false;
      if(Game.nodes[layer][node][0] == 205) {
         active = Game.nodes[layer][node][10] != 0;
      } else if(Game.nodes[layer][node][0] == 204) {
         active = Game.nodes[layer][node][16] != 0;
      } else if(Game.nodes[layer][node][0] == 202) {
         active = Game.nodes[layer][node][11] != 0;
      }

      return active;
   }

   private static void snapToNearest(int group, int shift) {
      int layer = Game.scrollGroups[group][0] >> 16 & 0xffff;
      int first = Game.scrollGroups[group][0] & 0xffff;
      int last = Game.scrollGroups[group][1] & 0xffff;
      int bestDistance = Integer.MAX_VALUE;
      int best = 0;

      for(int n = first + 1; n <= last; ++n) {
         if(Game.nodes[layer][n][10] == 1) {
            int distance = (Game.nodes[layer][n][2] - Game.scrollGroups[group][10]) * (Game.nodes[layer][n][2] - Game.scrollGroups[group][10]) + (Game.nodes[layer][n][3] - Game.scrollGroups[group][11]) * (Game.nodes[layer][n][3] - Game.scrollGroups[group][11]);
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
      Game.focusedNode = layer << 16 | target & 0xffff;
   }

   static void showBanner(boolean show, int target, char kind) {
      int state = States.getState();
      if(state != 17 && state != 18 && show) {
         Game.bannerPending = true;
         Game.bannerKind = kind;
         Game.bannerTarget = target;
         return;
      }

      if(isTileActive(1, 52)) {
         Game.bannerVisible = show;
      } else if(show) {
         Game.bannerPending = true;
         Game.bannerKind = kind;
         show = false;
      }

      if(show) {
         Game.bannerTarget = target;
         if(kind == '\u0001') {
            Game.bannerText = States.getString(152);
         } else if(kind == '\u0002') {
            Game.bannerText = States.getString(153);
         } else {
            Game.bannerText = "%Task%";
         }

         Game.bannerEnd = System.currentTimeMillis() + 5000L;
         setTileEnabled(1, 53, true);
         Panels.setVisible(1, 53, true);
         setTileEnabled(1, 54, true);
         Game.playSound(41);
      } else {
         setTileEnabled(1, 53, false);
         Panels.setVisible(1, 53, false);
      }

      int completed = Quests.popCompleted();
      if(completed != -1) {
         Game.bannerTarget = completed;
         States.changeState(26);
         Game.bannerPending = false;
         Game.bannerKind = '\u0000';
         setTileEnabled(1, 53, false);
         Panels.setVisible(1, 53, false);
      }

      Panels.refreshLayer(1);
   }

   static void setLevelFlags(boolean enabled, Unit unit) {
      int value = enabled ? 1 : 0;
      Game.nodes[1][89][10] = (short)value;
      Game.nodes[1][91][10] = (short)value;
      Game.nodes[1][85][10] = (short)value;
      Game.nodes[1][73][10] = (short)value;
      Game.nodes[1][90][10] = (short)value;
      Game.nodes[1][92][10] = (short)value;
      Game.menuSelection = 0;

      for(int n = 89; n <= 91; ++n) {
         Game.nodes[1][n][5] = Game.baseNodes[1][n][5];
         Game.nodes[1][n][6] = Game.baseNodes[1][n][6];
      }

      if(enabled) {
         if(unit != null && unit.type == 49) {
            if((unit.moveState == 3 || unit.moveState == 4) && Game.harvestEnabled) {
               if(Game.nodes[1][32][10] == 1) {
                  Game.menuIcons = new int[]{1, 1, 1, 1};
                  Game.menuActions = new int[]{25, 37, 17, 36};
                  if(Game.storedFeed < Game.feedCost) {
                     Game.menuIcons[0] = 20;
                     Game.menuActions[0] = 126;
                  }

                  Game.menuCount = 4;
               } else {
                  Game.menuIcons = new int[]{1, 1, 1};
                  Game.menuActions = new int[]{17, 37, 36};
                  Game.menuCount = 3;
               }
            }
         } else {
            Game.menuIcons = new int[]{1, 1, 1};
            Game.menuActions = new int[]{17, 36, 16};
            Game.menuCount = 3;
         }
      } else {
         Game.menuIcons = null;
         Game.menuActions = null;
         Game.menuCount = 0;
      }

      Game.nodes[1][86][10] = (short)value;
      Game.nodes[1][87][10] = (short)value;
      Game.nodes[1][88][10] = (short)value;
      Game.nodes[1][93][10] = (short)value;
      Game.nodes[1][94][10] = (short)value;
      if(unit != null) {
         if(!unit.hasFlag(64) && enabled && unit.type != 49) {
            Game.menuIcons[0] = 20;
            Game.menuActions[0] = 126;
         }

         if(!unit.hasFlag(128) && enabled && unit.type != 49) {
            Game.menuIcons[2] = 20;
            Game.menuActions[2] = 126;
         }

         if(unit.hasFlag(64) && unit.hasFlag(128)) {
            Game.nodes[1][93][10] = 0;
         }

         if(enabled) {
            States.refreshMenu();
         }
      }

   }

   static void drawHudTicks() {
      int released = Game.pressedNode;
      if(Game.pressAnim != null) {
         Game.pressAnim.update(Engine.frameTime);
      }

      if(Game.focusedNode > -1 && Game.pressAnim != null && Game.pressAnim.currentAnimation < 0) {
         for(int k = 0; k < Game.buttonNodes.length; ++k) {
            short animation;
            if(Game.buttonNodes[k] > -1 && Game.focusedNode == (Game.activeLayer << 16 | Game.buttonNodes[k] & 0xffff) && Game.activeLayer > -1 && (animation = Game.nodes[Game.activeLayer][Game.buttonNodes[k]][7]) != 255) {
               short setIndex = Game.nodes[Game.activeLayer][Game.buttonNodes[k]][5];
               Game.pressAnim.setSprite(Game.spriteSets[setIndex]);
               Game.pressAnim.play(animation, -1);
            }
         }
      }

      if(released > -1 && Game.pressedNode == -1) {
         int node = released & 0xffff;
         short group = Game.nodes[released >> 16 & 0xffff][node][19];
         if(group >= 0 && group < 10 && Game.scrollGroups[group] != null && hasFlag(group, 2)) {
            if(Game.focusedNode > -1) {
               moveActor(group, node);
            } else {
               snapToNearest(group, 0);
            }
         }

         Game.dragActive = false;
      }

      if(Game.highlightAnim != null) {
         Game.highlightAnim.update(Engine.frameTime);
      }

      if(Game.arrowAnim != null) {
         Game.arrowAnim.update(Engine.frameTime);
      }

   }

   static void updateTweens() {
      if(Game.tweens != null) {
         for(int k = 0; k < 10; ++k) {
            if(Game.tweens[k] != null) {
               updateTween(k);
               if(Game.tweens[k][7] >= Game.tweens[k][6]) {
                  Game.tweens[k] = null;
                  if(k == Game.arrowTweenId) {
                     Game.arrowsVisible = true;
                     if((Game.arrowMask & 1) != 0) {
                        Game.nodes[1][55][10] = 1;
                     }

                     if((Game.arrowMask & 2) != 0) {
                        Game.nodes[1][56][10] = 1;
                     }

                     if((Game.arrowMask & 4) != 0) {
                        Game.nodes[1][57][10] = 1;
                     }

                     if((Game.arrowMask & 8) != 0) {
                        Game.nodes[1][58][10] = 1;
                     }
                  }
               }
            }
         }
      }

      for(int k = 0; k < 30; ++k) {
         if(Game.effectAnims[k] != null) {
            Game.effectAnims[k].update(Engine.frameTime);
         }
      }

   }

   static void setActorPosition(int layer, int node, int x, int y) {
      short setIndex = Game.nodes[layer][node][5];
      short frame = Game.nodes[layer][node][6];
      ImageScaler sprite = Game.getSpriteSet(setIndex);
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
      Game.nodeImages[frame] = null;
   }

   static void syncTracker() {
      if(Game.cursorAnim != null && Game.selectedUnit != null) {
         if(Game.missionId == 15 || Game.missionId == 53) {
            return;
         }

         Game.cursorAnim.setPosition(Game.selectedUnit.screenX, Game.selectedUnit.screenY);
         Game.cursorAnim.scale = Game.zoom;
         if(Game.missionId != 42) {
            Game.cursorAnim.restart();
         }

         if(Game.missionId == -1) {
            Game.nodes[1][73][10] = 1;
         }

         Game.setHudVisible(false);
         setTileEnabled(1, 84, true);
      }

   }

   static void setTileEnabled(int layer, int node, boolean enabled) {
      if(Game.nodes[layer][node][0] == 205) {
         Game.nodes[layer][node][10] = (short)(enabled?1:0);
         if(enabled && Game.nodes[layer][node][7] > -1 && Game.nodes[layer][node][7] < 30) {
            Panels.startNodeAnim(layer, node, Game.nodes[layer][node][7], -1);
         } else {
            if(enabled || Game.nodes[layer][node][17] <= -1 || Game.nodes[layer][node][17] >= 30) {
               return;
            }

            Panels.stopNodeAnim(layer, node);
         }
      } else if(Game.nodes[layer][node][0] == 204) {
         Game.nodes[layer][node][16] = (short)(enabled?1:0);
      } else if(Game.nodes[layer][node][0] == 202) {
         Game.nodes[layer][node][11] = (short)(enabled?1:0);
      }

   }

   static void changeMode(int newMode) {
      int queued = Game.queuedMode;
      Game.queuedMode = -1;
      Game.dragActive = false;
      if(Game.mode == 0) {
         Overlay.setModeOverlay(false, 0, Game.modeParam);
      } else if(Game.mode == 1) {
         Overlay.setModeOverlay(false, 1, Game.modeParam);
      }

      Game.mode = newMode;
      if(Game.mode == 0) {
         Overlay.setModeOverlay(true, 0, Game.modeParam);
         if(queued != -1) {
            return;
         }

         Game.playSound(60);
      } else if(Game.mode == 1) {
         if(Game.focusUnit != null && Game.focusUnit.type == 49) {
            Game.harvestMode = true;
            if(Game.missionId == -1) {
               Hud.setMenuVisible(false);
               Guide.setVisible(false);
            }

            Game.nodes[1][73][10] = 1;
            Game.nodes[1][73][18] = 1;
            if(Game.arrowAnim == null) {
               Game.arrowAnim = new AudioControl(Game.spriteBank[159], 0, 0);
            }
         }
      } else if(Game.mode == 1) {
         Game.dragActive = true;
         Game.dragSpriteSet = 30;
         Game.dragFrame = 1;
      }

   }

   static void abortSession() {
      if(Game.editMode != -1) {
         if(Game.missionId == -1) {
            boolean finished = false;
            if(Game.editMode == 4) {
               int result = Game.selectedUnit.getResult();
               Panels.recordResult(result, Game.selectedUnit.kind, 1, Game.selectedUnit);
               if(result == 3) {
                  Panels.finishUnit(Game.selectedUnit, true);
                  finished = true;
               }
            }

            if(Game.editMode != 4 && Game.editMode != 0 && Game.editMode != 1) {
               if(Game.selectedUnit.hasFlag(2)) {
                  Game.selectedUnit.posX = Game.originX;
                  Game.selectedUnit.posY = Game.originY;
                  WorldMap.placeUnit(Game.selectedUnit);
               }
            } else {
               Game.selectedUnit.resetState();
            }

            Hud.closeEditor(finished);
         }
      }
   }

   static void resetToMenu() {
      Game.playSound(56);
      States.goBack();
   }

   static void checkUpgradeCost() {
      if(States.getState() == 27) {
         Game.upgradeIndex = Game.upgradeBase + 3 + Game.upgradeLevel;
         if(Game.getXp() >= Game.upgradeCosts[Game.upgradeIndex]) {
            Game.playSound(60);
            States.changeState(9);
         } else {
            Game.playSound(55);
         }
      } else {
         Game.buildingUpgradeIndex = Game.buildingLevels[Game.buildingIndex] + 3 + Game.upgradeLevel;
         if(Game.getXp() >= Game.buildingCosts[Game.buildingIndex][Game.buildingUpgradeIndex]) {
            Game.playSound(60);
            States.changeState(10);
         } else {
            Game.playSound(55);
         }
      }

   }

   static void checkExit() {
      if(Game.missionId == -1) {
         if(Game.tutorialStep == 160) {
            States.changeState(34);
            return;
         }
      }

   }

   static void tryPurchase() {
      if(WorldMap.canAfford(Game.offerPrices[3])) {
         WorldMap.buyOffer(Game.offerIds[3]);
         States.setLabel(formatNumber(Game.getCash()), 8, 7);
         States.setLabel(formatNumber(Game.getCoins()), 8, 4);
      } else {
         Game.playSound(55);

         try {
            Thread.sleep(200L);
         } catch (Exception ignored) {
         }

         States.openShop(3);
         Game.playSound(57);
      }

   }

   static final String formatNumber(long val) {
      return Engine.formatNumber(val, Game.numberFormat, " ");
   }

   static void trainUnit() {
      if(Game.trained != null && Game.trainLimits != null && Game.trainLimits[Game.slotIndex] - Game.trained[Game.slotIndex] > 0) {
         Game.trained[Game.slotIndex]++;
         Market.queueTraining(Game.trainIds[Game.slotIndex]);
         Game.playSound(63);
      } else {
         Game.playSound(55);
      }

      if(Market.getQueueSize() > 0) {
         Game.nodes[3][123][6] = 70;
         Game.setNodeState(3, 123, 1);
      } else {
         Game.nodes[3][123][6] = 72;
         Game.setNodeState(3, 123, 0);
      }

   }

   static void enterModeOne() {
      if(Game.missionId != 56) {
         Game.playSound(63);
      }

      Game.recipeMode = false;
      Game.slotScroll = 0;
      setTileEnabled(3, 3, false);
      setTileEnabled(3, 6, true);
      WorldMap.showProducts();
      refreshSlots(0);
      clearFlag(0, 1);
   }

   static void enterModeTwo() {
      Game.recipeMode = true;
      Game.slotScroll = 0;
      setTileEnabled(3, 3, true);
      setTileEnabled(3, 6, false);
      setupSlots();
      refreshSlots(0);
      setFlag(0, 1);
   }

   static void confirmBuild() {
      if(Hud.canCraft(Game.slotRecipes[Game.slotIndex])) {
         IntTable table = IntTable.load(1);
         Game.playSound(48);

         for(int k = 0; k < 3; ++k) {
            int itemRow = Game.recipes[Game.slotRecipes[Game.slotIndex]][k * 2 + 0];
            if(itemRow > -1) {
               Game.addItem(0, itemRow, -Game.ingredientAmounts[k]);
               int itemId = table.values[itemRow][1];
               Game.addStat(itemId, Game.ingredientAmounts[k], 16);
               Overlay.addReward(itemId, Game.ingredientAmounts[k], 16);
            }
         }

         Game.spentCoins += Game.priceOf(Game.slotCoinCosts[Game.slotIndex]);
         Game.spentCash += Game.priceOf(Game.slotCashCosts[Game.slotIndex]);
         Hud.clearSlot(Game.slotIndex, null);
         assignSlot(Game.slotIndex, Game.slotIndex, 0);
         refreshSlots(Game.slotIndex - Game.slotScroll - Game.slotBase);
         Overlay.addReward(0, 1, 40);
         if(Game.missionId == 56) {
            States.goBack();
         }
      } else {
         Game.playSound(55);
      }

   }

   static void cancelBuild() {
      Game.playSound(60);
      Hud.clearSlot(Game.slotIndex, null);
      assignSlot(Game.slotIndex, Game.slotIndex, 0);
      refreshSlots(Game.slotIndex - Game.slotScroll - Game.slotBase);
      WorldMap.setSlotVisible(Game.slotIndex - Game.slotBase, true);
   }

   static void refreshButtons() {
      for(int n = 15; n <= 70; n += 11) {
         setTileEnabled(3, n, false);
      }

      int selected = Game.slotIndex - Game.slotBase;
      if(selected >= 0 && selected < 6 && Game.selectionVisible != 0) {
         setTileEnabled(3, 15 + 11 * selected, true);
      }

      Panels.refreshLayer(3);
   }

   static void refreshSlots(int offset) {
      if(Game.missionId != 56 || offset == 0) {
         Game.slotIndex = Game.slotScroll + offset + Game.slotBase;
         if(Game.recipeMode) {
            IntTable table = IntTable.load(1);

            for(int k = 0; k < 3; ++k) {
               int step = 4 * k;
               int iconNode = 97 + step;
               if(Game.recipes[Game.slotIndex] != null && Game.recipes[Game.slotIndex][k * 2 + 0] > -1) {
                  Game.nodes[3][iconNode][5] = (short)table.values[Game.recipes[Game.slotIndex][k * 2 + 0]][3];
                  Game.nodes[3][iconNode][6] = (short)table.values[Game.recipes[Game.slotIndex][k * 2 + 0]][4];
                  Game.ingredientAmounts[k] = Game.recipes[Game.slotIndex][k * 2 + 1];
                  Game.ingredientStock[k] = WorldMap.countItem(0, Game.recipes[Game.slotIndex][k * 2 + 0]);
                  Market.loadSprite(1, Game.nodes[3][iconNode][5]);
                  setTileEnabled(3, iconNode, true);
                  setTileEnabled(3, 99 + step, table.values[Game.recipes[Game.slotIndex][k * 2 + 0]][9] == 1);
                  setTileEnabled(3, 100 + step, Game.ingredientAmounts[k] <= Game.ingredientStock[k]);
               } else {
                  setTileEnabled(3, iconNode, false);
                  setTileEnabled(3, 99 + step, false);
                  setTileEnabled(3, 100 + step, false);
               }
            }

            if(Hud.canCraft(Game.slotRecipes[Game.slotIndex])) {
               Game.nodes[3][121][6] = 69;
               Game.setNodeState(3, 121, 1);
            } else {
               Game.nodes[3][121][6] = 71;
               Game.setNodeState(3, 121, 0);
            }
         } else if(offset < Game.filledSlots) {
            Game.nodes[3][110][5] = Game.slotSpriteSets[Game.slotIndex];
            Game.nodes[3][110][6] = Game.slotFrames[Game.slotIndex];
            setTileEnabled(3, 110, true);
            setTileEnabled(3, 113, true);
            setTileEnabled(3, 115, true);
            setTileEnabled(3, 118, true);
            setTileEnabled(3, 119, false);
            setTileEnabled(3, 111, Game.slotLocked[Game.slotIndex] != 0);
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
      Game.slotRecipes[slot] = recipe;
      Game.slotStates[slot] = state;
      Game.slotCoinCosts[slot] = Game.recipeCosts[recipe][0];
      Game.slotCashCosts[slot] = Game.recipeCosts[recipe][1];
   }

   private static void setupSlots() {
      for(int n = 109; n <= 119; ++n) {
         setTileEnabled(3, n, false);
      }

      setTileEnabled(3, 124, false);
      setTileEnabled(3, 123, false);
      setTileEnabled(3, 121, true);
      Panels.setVisible(3, 121, true);
      setTileEnabled(3, 120, true);
      setTileEnabled(3, 96, true);
      int shown = 0;
      int slot = 0;
      Game.filledSlots = 0;
      Game.slotRecipes = new int[20];
      Game.slotStates = new int[20];
      Game.slotCoinCosts = new int[20];
      Game.slotCashCosts = new int[20];
      Game.ingredientAmounts = new int[3];
      Game.ingredientStock = new int[3];

      for(int recipe = 0; recipe < 20 && Game.recipes[recipe][0] != -1; ++recipe) {
         assignSlot(slot, recipe, 0);
         ++slot;
         if(shown < 6) {
            WorldMap.setSlotVisible(shown, true);
            ++shown;
         }

         ++Game.filledSlots;
      }

      for(int k = shown; k < 6; ++k) {
         WorldMap.setSlotVisible(k, false);
      }

      setActiveLayer(3);
   }
}
