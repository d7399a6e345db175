// Screen handlers and list helpers for the stage, quest, order, shop, gift, craft and achievement menus.
public final class Stages
{
    // Loads the active stage definition into the globals used by the stage panel.
    static void loadStageData()
    {
        IntTable stages = IntTable.load(7);
        IntTable monsters = IntTable.load(1);
        int stageIdx = 0;

        for (int i = 0; i < stages.rowCount; i++)
        {
            int worldMatch = stages.values[i][3];
            int levelMatch = stages.values[i][4];
            if (levelMatch >= 1 && worldMatch == GameState.selectedEntry && levelMatch - 1 == GameState.questTab)
            {
                stageIdx = i;
                break;
            }
        }

        GameState.stageId = stages.values[stageIdx][1];

        GameState.rewardItemId = stages.values[stageIdx][18];
        if (GameState.rewardItemId > 117)
        {
            return;
        }

        GameState.rewardValue = monsters.values[GameState.rewardItemId][7];
        GameState.stageBonus = stages.values[stageIdx][16];
        GameState.stageNameId = stages.values[stageIdx][2];

        GameState.materialOneId = stages.values[stageIdx][6];
        GameState.materialOneNameId = monsters.values[GameState.materialOneId][2];
        GameState.materialOneRequired = stages.values[stageIdx][7];
        GameState.materialOneCost = stages.values[stageIdx][8];

        GameState.materialTwoId = stages.values[stageIdx][9];
        GameState.materialTwoNameId = monsters.values[GameState.materialTwoId][2];
        GameState.materialTwoRequired = stages.values[stageIdx][10];
        GameState.materialTwoCost = stages.values[stageIdx][11];

        GameState.stageBoostCost = stages.values[stageIdx][12];

        GameState.stageDurationSeconds = stages.values[stageIdx][14] * 60;
        GameState.stageDurationText = GameController.formatDuration(GameState.stageDurationSeconds);

        GameState.stageReward = stages.values[stageIdx][15];
        GameState.rewardImage = (short)monsters.values[GameState.rewardItemId][3];

        GameState.tileData[7][4][5] = (short)monsters.values[GameState.materialOneId][3];
        GameState.tileData[7][4][6] = (short)monsters.values[GameState.materialOneId][4];
        GameSetup.queueSpriteLoad(1, GameState.tileData[7][4][5]);

        GameState.tileData[7][9][5] = (short)monsters.values[GameState.materialTwoId][3];
        GameState.tileData[7][9][6] = (short)monsters.values[GameState.materialTwoId][4];
        GameSetup.queueSpriteLoad(1, GameState.tileData[7][9][5]);

        GameState.tileData[7][32][5] = (short)monsters.values[GameState.rewardItemId][3];
        GameState.tileData[7][32][6] = (short)monsters.values[GameState.rewardItemId][4];

        GameState.tileData[7][49][5] = (short)monsters.values[GameState.rewardItemId][3];
        GameState.tileData[7][49][6] = (short)monsters.values[GameState.rewardItemId][4];
        GameSetup.queueSpriteLoad(1, monsters.values[GameState.rewardItemId][3]);

        refreshStageStats();
    }

    // Enables or clears slot-related action buttons.
    static void setSlotState(boolean enable, int slot)
    {
        int index = 25 + 16 * slot;

        if (GameState.eventId == 171)
        {
            if (GameRules.isTileActive(22, index) || Renderer.isTouchable(22, index))
            {
                GameRules.setTileEnabled(22, index, false);
                Renderer.setTouchable(22, index, false);
                Renderer.rebuildScrollGroups(22);
            }
            return;
        }

        if (GameRules.isTileActive(22, index) != enable || Renderer.isTouchable(22, index) != enable)
        {
            GameRules.setTileEnabled(22, index, enable);
            Renderer.setTouchable(22, index, enable);
            Renderer.rebuildScrollGroups(22);
        }
    }

    static boolean handleCollectionScreen(int action) throws Exception
    {
        if (action == 0)
        {
            GameState.partyPanelWidth = GameState.sprites[GameState.tileData[16][3][5]].frameWidth(GameState.tileData[16][3][6]) + 10;
            GameState.partyPanelWidth += 10;
            if (GameState.partyPage > 12)
            {
                GameState.partyPage = 12;
                resetPartySlots();
                resetRowsLevel();
                GameRules.setActiveLayer(16);
                GameState.scrollGroups[0][9] = 0;
                GameRules.moveChain(0);
            }
            else
            {
                resetPartySlots();
                resetRowsLevel();
                GameRules.setActiveLayer(16);
            }
            GameState.selectedIndex = 0;
        }
        if (action == 5)
        {
            resetSlotStates();
            GameState.unloadLayer(16);
        }
        if (action == 2)
        {
            GameController.tickSpriteLoading(1);
        }
        if (action == 3)
        {
            GameSetup.refreshAllTiles(16);
            Renderer.drawLabel(GameController.getText(219), 16, 98, 0, 0);
            int[] frameBounds = new int[4];
            GameState.sprites[GameState.tileData[16][2][5]].getFrameBounds(GameState.tileData[16][2][6], 0, frameBounds, 0);
            MathUtil.setClip(GameState.tileData[16][2][2] + frameBounds[0], GameState.tileData[16][2][3] + frameBounds[1], frameBounds[2], frameBounds[3]);
            for (int i = 0; i < 3; i++)
            {
                int labelText = GameState.tileData[16][63 + 6 * i][6] == 48 ? 220 : 227;
                Renderer.drawLabel(GameController.getText(labelText), 16, 64 + i * 6, 0, 0);
                Renderer.drawLabel(GameRules.formatNumber(GameState.partyCoinReward[GameState.partyPage + i]), 16, 65 + i * 6, 0, 0);
                Renderer.drawLabel(GameRules.formatNumber(GameState.partyExpReward[GameState.partyPage + i]), 16, 67 + i * 6, 0, 0);
                Renderer.drawLabel(GameController.getText(8512 + GameState.partyPage + i), 16, 5 + i * 4, 0, 0);
            }
            for (int i = 0; i < 12; i++)
            {
                Renderer.drawLabel("" + GameState.decodeValue(GameState.collectionCounts[GameState.partyPage * 4 + i]), 16, 24 + 2 * i, 0, 0);
            }
            MathUtil.setClip(0, 0, MathUtil.screenWidth(), MathUtil.screenHeight());
        }
        return false;
    }

    // Enables/disables the interactive tiles for a gift row.
    private static void setRowState(int row, boolean enable)
    {
        int start = 13 + row * 8;
        int end = start + 8;

        for (int i = start; i < end; i++)
        {
            GameRules.setTileEnabled(10, i, enable);
        }
        GameRules.setTileEnabled(10, 20 + row * 8, false);

        if (enable)
        {
            int idx = 19 + row * 8;
            GameState.tileData[10][idx][5] = GameState.giftImages[GameState.giftScroll + row + GameState.scrollIndex];
            GameState.tileData[10][idx][6] = GameState.giftFrames[GameState.giftScroll + row + GameState.scrollIndex];

            GameState.tileData[10][start][10] = 1;
            GameSetup.queueSpriteLoad(1, GameState.tileData[10][idx][5]);
            GameState.tileData[10][start][18] = 1;
        }
        else
        {
            GameState.tileData[10][start][10] = 0;
            GameState.tileData[10][start][18] = 0;
        }
    }

    static boolean handleOptionsScreen(int action) throws Exception
    {
        if (action == 0)
        {
            GameState.resetOptionsMenu();
            GameController.playIfEnabled(59);
            String hasPush = GloftGF2M.instance.getAppProperty("Has-Push-Notification");
            GameState.pushSupported = hasPush != null && hasPush.indexOf("0") == -1;
            GameState.pushEnabled = GameState.pushEnabled && GameState.pushSupported;
            GameSetup.releaseResourceBlock(15);
            GameSetup.hideOptionList();
            GameSetup.hideCreditsPanel();
            GameSetup.hideSettingsList();
            GameState.debugPanel = true;
            GameSetup.hideDebugPanel();
            GameSetup.initMenuOptions();
            if (GameState.settingsPanel)
            {
                GameState.initListScroll(0, 0, GameState.settingsItems.length, 5, 0);
            }
            GameState.menuSection = 0;
            GameState.menuSubIndex = 0;
            GameState.highlightRange(15, 156, 157, 0, 5);
            GameState.highlightRange(15, 161, 161, -1, 5);
        }
        if (action == 1)
        {
            GameState.tipIndex = 1;
            GameRules.setActiveLayer(15);
            if (GameState.pushPanel)
            {
                GameState.pushToggle = false;
            }
            if (GameState.pendingReward > 0)
            {
                GameState.trackCardCount(GameState.pendingReward);
                GameState.pendingReward = 0;
            }
        }
        if (action == 5)
        {
            GameState.unloadLayer(15);
            GameSetup.hideOptionList();
            GameSetup.hideCreditsPanel();
            GameSetup.hideSettingsList();
            GameSetup.hideDebugPanel();
        }
        if (action == 8)
        {
            GameState.onMenuResume();
        }
        if (action == 2)
        {
            if (GameState.helpPanel && GameController.isPlayerReady() && GameState.isTimeElapsed(GameState.helpTimer))
            {
                GameState.closeMenu();
            }
            if (GameState.creditsPanel && GameState.creditsStarted)
            {
                if (GameState.soundStreams[12] == null)
                {
                    GameController.loadAudio(12, true);
                }
                try
                {
                    Thread.sleep(500L);
                }
                catch (Exception ix)
                {
                }
                GameRules.playTrack(12, true);
            }
            GameState.creditsStarted = false;
            if (GameState.menuSection != 4)
            {
                GameRules.setTileEnabled(15, 148, false);
                GameRules.setTileEnabled(15, 149, false);
            }
            else
            {
                GameRules.setTileEnabled(15, 148, true);
                GameRules.setTileEnabled(15, 149, true);
            }
            if (GameState.menuSection == 0)
            {
                GameState.tileData[15][146][10] = 1;
                if (GameState.tileData[15][2][10] == 1)
                {
                    GameState.highlightRange(15, 156, 157, GameState.selectionIndex - GameState.listOffset, 5);
                }
                else
                {
                    GameState.highlightRange(15, 156, 157, -1, 5);
                }
                GameState.highlightRange(15, 161, 162, -1, 5);
            }
            else if (GameState.menuSection == 1)
            {
                GameState.tileData[15][146][10] = 1;
                GameState.highlightRange(15, 156, 157, -1, 5);
                if (GameState.tileData[15][24][10] == 1)
                {
                    GameState.highlightRange(15, 161, 162, GameState.selectionIndex, 5);
                }
                else
                {
                    GameState.highlightRange(15, 161, 162, -1, 5);
                }
            }
            else
            {
                GameState.tileData[15][146][10] = 0;
                GameState.highlightRange(15, 156, 157, -1, 5);
                GameState.highlightRange(15, 161, 162, -1, 5);
            }
            if (GameState.menuSection == 4 || GameState.menuSection == 2)
            {
                GameRules.setTileEnabled(15, 153, false);
                GameRules.setTileEnabled(15, 154, true);
            }
            else
            {
                GameRules.setTileEnabled(15, 153, true);
                GameRules.setTileEnabled(15, 154, false);
            }
            GameRules.setTileEnabled(15, 166, false);
            GameRules.setTileEnabled(15, 167, false);
            if (GameState.pushPanel)
            {
                GameState.tileData[15][146][10] = 1;
                if (GameState.pushToggle)
                {
                    GameRules.setTileEnabled(15, 166, true);
                }
                else
                {
                    GameRules.setTileEnabled(15, 167, true);
                }
            }
            if (GameState.debugPanel)
            {
                GameState.highlightRange(15, 168, 169, GameState.selectedIndex, 18);
            }
            else
            {
                GameState.highlightRange(15, 168, 169, -1, 18);
            }
            updateScrollLimits();
            if (GameState.creditsPanel && MathUtil.getKeyCode() == 19)
            {
                GameState.closeMenu();
            }
        }
        if (action == 3 && GameState.displayMode != 1)
        {
            drawMenuLabels();
        }
        return false;
    }

    static boolean handleLandmarkScreen(int action) throws Exception
    {
        if (action == 0)
        {
            ScreenLogic.saveZoom();
            Unit.setZoom(100);
            ScreenLogic.refreshVisibility(false, false, false);
            GameRules.setTileEnabled(13, 49, false);
            GameRules.setTileEnabled(13, 47, false);
            Renderer.setTouchable(13, 47, false);
            GameController.playIfEnabled(59);
            GameState.selectedStage = 0;
            GameState.selectedCommand = 851976;
        }
        if (action == 1)
        {
            resetListVisibility();
            if (GameState.eventId == 161 || GameState.eventId == 163)
            {
                GameRules.setTileEnabled(13, 46, true);
                Renderer.setTouchable(13, 44, false);
                GameRules.setTileEnabled(13, 44, false);
                GameState.eventId = 160; // the hint's building reached: its end
                WorldController.clearPendingTarget();
            }
            else
            {
                GameRules.setTileEnabled(13, 46, false);
                Renderer.setTouchable(13, 44, true);
                GameRules.setTileEnabled(13, 44, true);
            }
            GameRules.setActiveLayer(13);
            GameState.guideUnit = Unit.pickUnit(0, 54);
            GameState.guideNode = Unit.pickUnit(0, 49);
            WorldController.createLevelMarkers();
        }
        if (action == 5)
        {
            GameState.effects = null;
            ScreenLogic.restoreZoom();
            if (GameState.stageCompleted)
            {
                GameState.stageState = 0;
                GameState.unlockedStages++;
                Unit[] landmarks = new Unit[2];
                Unit.collectSubtype(0, 50, 18, landmarks, 2);
                Unit.updateVisibility(0);
                GameState.camera.startMove(landmarks[0].posX, landmarks[0].posY, 1000);
                ImageScaler landmarkImage;
                short idx = (landmarkImage = GameState.images[128]).frameStart[10];
                if (GameState.rewardMarker != null)
                {
                    GameState.rewardMarker.posX = landmarks[0].posX + landmarkImage.getModuleX(idx);
                    GameState.rewardMarker.posY = landmarks[0].posY + landmarkImage.getModuleY(idx);
                }
                GameState.overlayActive = true;
                if (GameState.stageCoinReward > 0)
                {
                    landmarks = new Unit[2];
                    Unit.collectSubtype(0, 50, 18, landmarks, 2);
                    Renderer.flyReward(true, GameState.stageCoinReward, landmarks[0].posX, landmarks[0].posY);
                }
                GameState.stageCompleted = false;
            }
            GameState.unloadLayer(13);
        }
        if (action == 2)
        {
            if (GameState.stageCompleted)
            {
                return false;
            }
            if (GameState.stageState == 3)
            {
                GameState.tileData[13][8 + GameState.unlockedStages][5] = 36;
                GameState.tileData[13][8 + GameState.unlockedStages][6] = 12;
                int hoveredElement = GameState.hoveredTile & 0xFFFF;
                int hoveredScreen = GameState.hoveredTile >> 16 & 0xFFFF;
                if (hoveredScreen == 13 && hoveredElement == 8 + GameState.unlockedStages && !GameState.stageButton.isFinished())
                {
                    GameState.stageButtonPressed = true;
                }
                else if (!MathUtil.isTouching() && GameState.stageButtonPressed)
                {
                    GameState.stageButtonPressed = false;
                }
                if (GameState.stageButtonPressed)
                {
                    GameRules.setTileEnabled(13, 8 + GameState.unlockedStages, true);
                }
                else
                {
                    GameRules.setTileEnabled(13, 8 + GameState.unlockedStages, false);
                }
                if (GameState.stageButton != null)
                {
                    GameState.stageButton.update(MathUtil.frameTime);
                }
            }
            else if (GameState.stageState == 2)
            {
                GameState.tileData[13][8 + GameState.unlockedStages][6] = 8;
                GameState.stageButtonPressed = true;
                long cur = System.currentTimeMillis() / 1000L;
                long remain;
                if ((remain = GameState.stageStartTime + GameState.stageDurationSec - cur) < 0L)
                {
                    GameState.stageState = 3;
                    short buttonX = GameState.tileData[13][8 + GameState.unlockedStages][2];
                    short buttonY = GameState.tileData[13][8 + GameState.unlockedStages][3];
                    GameState.stageButton.setSprite(GameState.sprites[36]);
                    GameState.stageButton.setAnimation(5, -1, true);
                    GameState.stageButton.setPosition(buttonX, buttonY);
                    if (GameState.stageButton != null)
                    {
                        GameState.stageButton.update(MathUtil.frameTime);
                    }
                }
            }
            else if (GameState.stageState == 1)
            {
                if (GameState.stageReady)
                {
                    if (GameState.stageButton.isFinished())
                    {
                        short buttonX = GameState.tileData[13][8 + GameState.unlockedStages][2];
                        short buttonY = GameState.tileData[13][8 + GameState.unlockedStages][3];
                        GameState.stageButton.setSprite(GameState.sprites[36]);
                        GameState.stageButton.setAnimation(1, -1, true);
                        GameState.stageButton.setPosition(buttonX, buttonY);
                    }
                    int hoveredElement = GameState.hoveredTile & 0xFFFF;
                    int hoveredScreen = GameState.hoveredTile >> 16 & 0xFFFF;
                    if (hoveredScreen == 13 && hoveredElement == 8 + GameState.unlockedStages && !GameState.stageButton.isFinished())
                    {
                        GameState.stageButtonPressed = true;
                    }
                    else if (!MathUtil.isTouching() && GameState.stageButtonPressed)
                    {
                        GameState.stageButtonPressed = false;
                    }
                    if (GameState.stageButton != null)
                    {
                        GameState.stageButton.update(MathUtil.frameTime);
                    }
                }
            }
            int lockedCount = GameState.unlockedStages - 3 < 6 ? GameState.unlockedStages - 3 : 6;
            for (int i = 0; i < lockedCount; i++)
            {
                if (GameState.lockedButtons[i].isFinished())
                {
                    if (GameState.slotTimes[i] < System.currentTimeMillis())
                    {
                        short buttonX = GameState.tileData[13][11 + i][2];
                        short buttonY = GameState.tileData[13][11 + i][3];
                        GameState.lockedButtons[i].setAnimation(4, -1, true);
                        GameState.lockedButtons[i].setPosition(buttonX, buttonY);
                        GameState.lockedButtons[i].restart();
                        GameState.lockedButtonPressed[i] = false;
                        GameState.tileData[13][50 + i][10] = 0;
                        GameState.tileData[13][11 + i][6] = 10;
                    }
                    else
                    {
                        GameState.lockedButtonPressed[i] = true;
                        GameState.tileData[13][11 + i][6] = 9;
                    }
                }
                else if (!GameState.lockedButtons[i].isFinished())
                {
                    if (GameState.slotTimes[i] < System.currentTimeMillis())
                    {
                        GameState.tileData[13][11 + i][6] = 10;
                        int hoveredElement = GameState.hoveredTile & 0xFFFF;
                        int hoveredScreen = GameState.hoveredTile >> 16 & 0xFFFF;
                        if (hoveredScreen == 13 && hoveredElement == 11 + i && !GameState.lockedButtons[i].isFinished())
                        {
                            GameState.lockedButtonPressed[i] = true;
                        }
                        else if (!MathUtil.isTouching() && GameState.lockedButtonPressed[i])
                        {
                            GameState.lockedButtonPressed[i] = false;
                        }
                    }
                    else
                    {
                        GameState.lockedButtonPressed[i] = true;
                        GameState.tileData[13][11 + i][6] = 9;
                    }
                }
                if (GameState.lockedButtons[i] != null)
                {
                    GameState.lockedButtons[i].update(MathUtil.frameTime);
                }
            }
            GameState.firstSlotDone = GameCommands.anyTimerExpired();
            for (int i = 0; i < 3; i++)
            {
                int hoveredElement = GameState.hoveredTile & 0xFFFF;
                int hoveredScreen = GameState.hoveredTile >> 16 & 0xFFFF;
                if (hoveredScreen == 13 && hoveredElement == 8 + i)
                {
                    if (!GameState.slotPressed[i])
                    {
                        GameState.slotPressed[i] = true;
                    }
                    if (i == 0 && GameState.unlockedStages >= 1)
                    {
                        if (GameState.firstSlotDone)
                        {
                            GameState.tileData[13][8][6] = 6;
                        }
                        else
                        {
                            GameState.tileData[13][8][6] = 2;
                        }
                    }
                    else if (i == 1 && GameState.unlockedStages >= 2)
                    {
                        if (GameState.hasAllSlots)
                        {
                            GameState.tileData[13][9][6] = 7;
                        }
                        else
                        {
                            GameState.tileData[13][9][6] = 3;
                        }
                    }
                    else if (i == 2 && GameState.unlockedStages >= 3)
                    {
                        if (GameState.thirdSlotDone)
                        {
                            GameState.tileData[13][10][6] = 4;
                        }
                        else
                        {
                            GameState.tileData[13][10][6] = 0;
                        }
                    }
                }
                else if (!MathUtil.isTouching())
                {
                    if (i == 0 && GameState.unlockedStages >= 1 && GameState.firstSlotDone && GameState.slotPressed[i])
                    {
                        GameState.slotPressed[i] = false;
                    }
                    else if (i == 1 && GameState.unlockedStages >= 2 && GameState.hasAllSlots && GameState.slotPressed[i])
                    {
                        GameState.slotPressed[i] = false;
                    }
                    else if (i == 2 && GameState.unlockedStages >= 3 && GameState.thirdSlotDone && GameState.slotPressed[i])
                    {
                        GameState.slotPressed[i] = false;
                    }
                }
                if (GameState.slotButtons[i] != null)
                {
                    GameState.slotButtons[i].update(MathUtil.frameTime);
                }
            }
            for (int i = 0; i < 6; i++)
            {
                if (GameState.tileData[13][64 + i][10] == 1 && GameState.tileData[13][64 + i][3] < -50)
                {
                    GameState.tileData[13][64 + i][10] = 0;
                    short buttonX = GameState.tileData[13][11 + i][2];
                    int buttonY = GameState.tileData[13][11 + i][3] + 50;
                    GameState.tileData[13][64 + i][2] = (short)buttonX;
                    GameState.tileData[13][64 + i][3] = (short)buttonY;
                }
            }
            for (int i = 0; i < 6; i++)
            {
                if (GameState.effects[i] != null)
                {
                    if (GameState.effects[i].animTick > GameState.effects[i].animDuration)
                    {
                        GameState.effects[i] = null;
                    }
                    else
                    {
                        GameState.effects[i].updateByType();
                        GameState.effects[i].updateMotion();
                    }
                }
            }
            GameRules.setTileEnabled(13, 56, false);
            GameRules.setTileEnabled(13, 63, false);
            if (GameState.popup != null)
            {
                GameState.popup = null;
            }
            if (GameState.overlayActive)
            {
                GameRules.updateStateMachine();
            }
        }
        if (action == 3)
        {
            if (GameState.selectedStage >= GameState.unlockedStages && !Renderer.isStageLocked(GameState.selectedStage))
            {
                int itemOwned = 0;
                int stageItem = Renderer.getStageItem(GameState.selectedStage);
                for (int j = 0; j < GameState.ownedCount; j++)
                {
                    if (GameState.ownedItems[j] == stageItem)
                    {
                        itemOwned = 1;
                    }
                }
                if (itemOwned != 0)
                {
                    GameRules.setTileEnabled(13, 5, true);
                    GameRules.setTileEnabled(13, 6, false);
                }
                else
                {
                    GameRules.setTileEnabled(13, 5, false);
                    GameRules.setTileEnabled(13, 6, true);
                }
            }
            else
            {
                GameRules.setTileEnabled(13, 5, true);
                GameRules.setTileEnabled(13, 6, false);
            }
            GameSetup.refreshAllTiles(13);
            if (GameState.stageButton != null && !GameState.stageButton.isFinished() && !GameState.stageButtonPressed)
            {
                GameState.stageButton.draw();
            }
            int lockedCount = GameState.unlockedStages - 3 < 6 ? GameState.unlockedStages - 3 : 6;
            for (int i = 0; i < lockedCount; i++)
            {
                if (GameState.lockedButtons[i] == null ||
                    GameState.lockedButtons[i].isFinished() ||
                    GameState.lockedButtonPressed[i])
                {
                    continue;
                }
                GameState.lockedButtons[i].draw();
            }
            for (int i = 1; i < 10; i++)
            {
                Renderer.drawLabel(Integer.toString(i) + ".", 13, (i - 1) * 2 + 26, 0, 0);
            }
            for (int i = 0; i < 3; i++)
            {
                if (GameState.slotButtons[i] == null ||
                    GameState.slotButtons[i].isFinished() ||
                    GameState.slotPressed[i])
                {
                    continue;
                }
                GameState.slotButtons[i].draw();
            }
            Renderer.drawLabel(GameController.getText(301), 13, 7, 0, 0);
            Renderer.drawLabel(GameController.getText(302), 13, 27, 0, 0);
            Renderer.drawLabel(GameController.getText(303), 13, 29, 0, 0);
            Renderer.drawLabel(GameController.getText(304), 13, 31, 0, 0);
            Renderer.drawLabel(GameController.getText(305), 13, 33, 0, 0);
            Renderer.drawLabel(GameController.getText(306), 13, 35, 0, 0);
            Renderer.drawLabel(GameController.getText(307), 13, 37, 0, 0);
            Renderer.drawLabel(GameController.getText(308), 13, 39, 0, 0);
            Renderer.drawLabel(GameController.getText(309), 13, 41, 0, 0);
            Renderer.drawLabel(GameController.getText(310), 13, 43, 0, 0);
            Renderer.drawLabel(GameController.getText(845), 13, 3, 0, 0);
            for (int i = 0; i < 6; i++)
            {
                if (GameState.tileData[13][50 + i][10] == 1)
                {
                    int seconds = (int)((GameState.slotTimes[i] - System.currentTimeMillis()) / 1000L);
                    Renderer.drawLabel(GameController.formatDuration(seconds), 13, 57 + i, 0, 0);
                }
            }
            for (int i = 0; i < 6; i++)
            {
                if (GameState.effects[i] != null)
                {
                    GameState.effects[i].drawUnit();
                    GameState.effects[i].drawOverlay();
                }
            }
            if (GameState.popup != null)
            {
                GameState.popup.drawUnit();
            }
            int marker = 73 + GameState.selectedStage;
            GameState.sprites[36].drawFrame(MathUtil.graphics, 14, GameState.tileData[13][marker][2], GameState.tileData[13][marker][3], 0);
        }
        return false;
    }

    // Auto-hide and hint handling for the reward panel.
    static void updateIdleTimer()
    {
        if (GameState.tileData[1][95][10] == 0)
        {
            return;
        }
        if (GameState.hintTimer < 100)
        {
            long now = System.currentTimeMillis();
            if (now - GameState.hintTimer > 1000L)
            {
                if (!GameState.hintSoundPlayed)
                {
                    GameController.playIfEnabled(61);
                    GameState.hintSoundPlayed = true;
                }
            }
            GameState.hintTimer++;
            if (GameState.tileData[1][95][2] == GameState.hintPanelX)
            {
                if (GameState.tileData[1][95][18] == 0)
                {
                    GameState.tileData[1][95][18] = 1;
                    Renderer.rebuildScrollGroups(1);
                }
            }
        }
        else
        {
            GameState.hintSoundPlayed = false;
            Stages.setRewardPanel(false, -1);
        }
    }

    // Removes one queued work item from the task area.
    static void removeQueuedEntry(int idx)
    {
        for (int i = idx; i < GameState.queueCount - 1; i++)
        {
            GameState.queueIds[i] = GameState.queueIds[i + 1];
            GameState.queueNames[i] = GameState.queueNames[i + 1];
            GameState.queueDurations[i] = GameState.queueDurations[i + 1];
            GameState.timerStart[i] = GameState.timerStart[i + 1];
            GameState.queueRewards[i] = GameState.queueRewards[i + 1];
            GameState.queueImages[i] = GameState.queueImages[i + 1];
            GameState.queueBoosted[i] = GameState.queueBoosted[i + 1];
            GameState.queueLevels[i] = GameState.queueLevels[i + 1];
            GameState.queueLabels[i] = GameState.queueLabels[i + 1];
            GameState.timerState[i] = GameState.timerState[i + 1];
        }
        if (GameState.queueCount > 0)
        {
            GameState.queueIds[GameState.queueCount - 1] = 0;
            GameState.queueNames[GameState.queueCount - 1] = 0;
            GameState.queueDurations[GameState.queueCount - 1] = 0;
            GameState.timerStart[GameState.queueCount - 1] = 0L;
            GameState.queueRewards[GameState.queueCount - 1] = 0;
            GameState.queueImages[GameState.queueCount - 1] = -1;
            GameState.queueBoosted[GameState.queueCount - 1] = false;
            GameState.queueLevels[GameState.queueCount - 1] = 0;
            GameState.queueLabels[GameState.queueCount - 1] = "";
            GameState.timerState[GameState.queueCount - 1] = 0;
        }
        GameState.queueCount--;
        if (GameState.queueCount < 0)
        {
            GameState.queueCount = 0;
        }
        GameCommands.refreshEntryList();
        Renderer.rebuildScrollGroups(22);
        GameCommands.refreshHud();
    }

    // Scrolls the tip text up by one step while still in range.
    public static void scrollTipUp()
    {
        if (GameState.tipScroll >= -GameState.tipHeight / 2)
        {
            GameState.tipScroll -= 20;
        }
    }

    static boolean handleShopScreen(int action) throws Exception
    {
        if (action == 0)
        {
            GameState.selectedIndex = 0;
            GameState.selectedCommand = -1;
            GameState.shopFocus = 0;
            GameCommands.setPathData(0, new int[] {3, 4, 5}, 3, 1);
            GameCommands.initGrid(GameState.shopItemCount, 3, 1);
            if (GameState.tutorialStep == 49 || GameState.tutorialStep == 50)
            {
                GameState.selectedIndex = 2;
                GameState.shopTab = 2;
            }
            else
            {
                GameState.selectedIndex = 0;
                GameState.shopTab = 0;
            }
            MathUtil.resetInput();
        }
        if (action == 1)
        {
            GameCommands.setPathData(0, new int[] {3, 4, 5}, 3, 1);
            GameCommands.initGrid(GameState.shopItemCount, 3, 1);
            GameState.selectedCommand = -1;
            GameState.shopFocus = 0;
            GameState.refreshShopData();
        }
        if (action == 5)
        {
            if (GameState.shopPreviewId != -1)
            {
                GameEngine.releasePreview(GameState.shopPreviewId);
            }

            GameState.shopItemIndexes = null;
            GameState.shopItemTables = null;
            GameState.shopItemCounts = null;
            GameState.shopItemImages = null;
            GameState.shopItemFrames = null;
            GameState.shopItemLevels = null;
            GameState.shopItemKeys = null;
            GameState.shopItemNameIds = null;
            GameState.shopItemFlags = null;
            GameController.releaseAudio(1);
            GameState.unloadLayer(10);
        }
        if (action == 2)
        {
            if (GameState.shopFocus == 0)
            {
                if (GameState.shopItemCount != 0)
                {
                    GameRules.setTileEnabled(10, 65, true);
                }
                else
                {
                    GameRules.setTileEnabled(10, 65, false);
                }
                GameRules.setTileEnabled(10, 62, false);
                GameRules.setTileEnabled(10, 63, false);
            }
            else
            {
                if (GameRules.isTileActive(10, 18 + 8 * GameState.cursorRow))
                {
                    GameRules.setTileEnabled(10, 65, true);
                    GameRules.setTileEnabled(10, 66, false);
                }
                else
                {
                    GameRules.setTileEnabled(10, 65, false);
                }
                if (GameState.scrollIndex == 0)
                {
                    GameRules.setTileEnabled(10, 62, false);
                }
                else
                {
                    GameRules.setTileEnabled(10, 62, true);
                }
                if (GameState.scrollIndex + 3 >= GameState.shopItemCount)
                {
                    GameRules.setTileEnabled(10, 63, false);
                }
                else
                {
                    GameRules.setTileEnabled(10, 63, true);
                }
            }
            int visibleRows = GameState.shopItemCount - GameState.scrollIndex >= 3 ? 3 : GameState.shopItemCount % 3;
            int i;
            for (i = GameState.scrollIndex; i < GameState.scrollIndex + visibleRows; i++)
            {
                Stages.setSlotVisible(i, true);
            }
            for (i = GameState.scrollIndex + visibleRows; i < GameState.scrollIndex + 3; i++)
            {
                Stages.setSlotVisible(i, false);
            }
            if (GameState.tutorialStep > 0)
            {
                WorldController.runStateMachine();
            }
            if (GameState.scrollGroups[0] != null && !GameRules.hasFlag(0, 1))
            {
                if (GameState.scrollGroups[0][8] < -GameState.shopScrollLimit && GameState.shopScroll < GameState.shopItemCount - 6)
                {
                    Stages.scrollShop(1);
                }
                else if (GameState.scrollGroups[0][8] > -10 && GameState.shopScroll > 0)
                {
                    Stages.scrollShop(-1);
                }
            }
            GameController.tickSpriteLoading(1);
            short barStart = GameState.tileData[10][72][2];
            int markerX = barStart + (GameState.tileData[10][73][2] - barStart) * GameState.storageUsed / GameState.decodeValue(GameState.storageCapacity);
            GameState.tileData[10][71][2] = (short)markerX;
            GameRules.setTileEnabled(10, 71, true);
        }
        if (action == 3)
        {
            if (GameState.shopFocus == 0)
            {
                GameState.highlightRange(10, 14, 22, -1, 3);
            }
            else
            {
                GameState.highlightRange(10, 14, 22, GameState.cursorRow, 3);
            }
            if (!GameState.shopHidden)
            {
                GameSetup.refreshAllTiles(10);
                Renderer.drawLabel(GameController.getText(456), 10, 1, 0, 0);
                Renderer.drawLabel(GameController.getText(483), 10, 76, 0, 0);
                GameRules.drawEntity(10, 71, 0, 0);
                if (Renderer.isTouchable(10, 74))
                {
                    Renderer.drawLabel(GameController.getText(484), 10, 75, 0, 0);
                }
                Renderer.drawLabel("" + GameState.storageUsed + " / " + GameState.decodeValue(GameState.storageCapacity), 10, 2, 0, 0);
                int[] imgBounds = new int[4];
                GameState.sprites[GameState.tileData[10][12][5]].getFrameBounds(GameState.tileData[10][12][6], 0, imgBounds, 0);
                MathUtil.setClip(GameState.tileData[10][12][2] + imgBounds[0], GameState.tileData[10][12][3] + imgBounds[1], imgBounds[2], imgBounds[3]);
                int visibleRows = GameState.shopItemCount - GameState.scrollIndex >= 3 ? 3 : GameState.shopItemCount % 3;
                int i;
                for (i = 0; i < visibleRows; i++)
                {
                    Renderer.drawLabel(GameController.getText(GameState.shopItemNameIds[GameState.shopScroll + i + GameState.scrollIndex]), 10, 15 + 8 * i, 0, 0);
                    Renderer.drawLabel("x" + GameState.shopItemCounts[GameState.shopScroll + i + GameState.scrollIndex], 10, 17 + 8 * i, 0, 0);
                }
                for (; i < 6; i++)
                {
                    Renderer.drawLabel(GameController.getText(197), 10, 16 + 8 * i, 0, 0);
                }
                if (GameRules.isTileActive(10, 18 + 8 * GameState.cursorRow) && GameState.shopFocus != 0)
                {
                    Renderer.drawLabel(GameController.getText(842), 10, 78, 0, 0);
                }
                else
                {
                    Renderer.drawLabel(GameController.getText(841), 10, 78, 0, 0);
                }
                MathUtil.setClip(0, 0, MathUtil.screenWidth(), MathUtil.screenHeight());
                if (!GameState.overlayActive)
                {
                    Renderer.drawElement(10, 64);
                }
            }
        }
        return false;
    }

    static boolean handleInfoScreen(int action) throws Exception
    {
        if (action == 0)
        {
            GameSetup.releaseResourceBlock(10);
            GameRules.setTileEnabled(10, 74, false);
            GameRules.setTileEnabled(10, 3, false);
            GameRules.setTileEnabled(10, 6, false);
            GameRules.setTileEnabled(10, 9, false);
            GameRules.setTileEnabled(10, 4, false);
            GameRules.setTileEnabled(10, 7, false);
            GameRules.setTileEnabled(10, 10, false);
            GameRules.setTileEnabled(10, 5, false);
            GameRules.setTileEnabled(10, 8, false);
            GameRules.setTileEnabled(10, 11, false);
            GameRules.setTileEnabled(10, 68, false);
            GameRules.setTileEnabled(10, 69, false);
            GameRules.setTileEnabled(10, 70, false);
            GameRules.setTileEnabled(10, 71, false);
            GameRules.setTileEnabled(10, 72, false);
            GameRules.setTileEnabled(10, 73, false);
            GameRules.setTileEnabled(10, 74, false);
            GameController.setLabel("", 10, 77);
            GameRules.setActiveLayer(10);

            GameState.giftNames = new int[117];
            GameState.giftItemIds = new int[117];
            GameState.giftTypes = new int[117];
            GameState.giftImages = new short[117];
            GameState.giftFrames = new short[117];
            GameState.giftLevels = new short[117];
            GameState.giftKeys = new short[117];
            GameState.tileData[10][20][5] = 1138;
            GameState.tileData[10][20][6] = 12;
            GameState.tileData[10][28][5] = 1138;
            GameState.tileData[10][28][6] = 12;
            GameState.tileData[10][36][5] = 1138;
            GameState.tileData[10][36][6] = 12;
            GameState.tileData[10][44][5] = 1138;
            GameState.tileData[10][44][6] = 12;
            GameState.tileData[10][52][5] = 1138;
            GameState.tileData[10][52][6] = 12;
            GameState.tileData[10][60][5] = 1138;
            GameState.tileData[10][60][6] = 12;
            GameRules.setTileEnabled(10, 20, false);
            GameRules.setTileEnabled(10, 28, false);
            GameRules.setTileEnabled(10, 36, false);
            GameRules.setTileEnabled(10, 44, false);
            GameRules.setTileEnabled(10, 52, false);
            GameRules.setTileEnabled(10, 60, false);
            GameController.resetTimer();
            Stages.loadGiftItems(1);
            GameState.selectedIndex = 0;
            GameState.selectedCommand = -1;
            GameCommands.setPathData(0, new int[] {3}, 1, 1);
            GameCommands.initGrid(GameState.giftCount, 3, 1);
            MathUtil.resetInput();
            GameState.giftUsed = false;
        }
        if (action == 5)
        {
            GameState.giftNames = null;
            GameState.giftItemIds = null;
            GameState.giftTypes = null;
            GameState.giftImages = null;
            GameState.giftFrames = null;
            GameState.giftLevels = null;
            GameState.giftKeys = null;
            GameController.releaseAudio(1);
            if (GameState.giftUsed)
            {
                GameState.showNotice(166, 7, 0);
            }
            GameState.unloadLayer(10);
        }
        if (action == 2)
        {
            int visibleRows = GameState.giftCount - GameState.scrollIndex >= 3 ? 3 : GameState.giftCount % 3;
            int i;
            for (i = 0; i < visibleRows; i++)
            {
                Stages.setRowState(i, true);
            }
            for (i = visibleRows; i < 3; i++)
            {
                Stages.setRowState(i, false);
            }
            if (GameState.scrollIndex == 0)
            {
                GameRules.setTileEnabled(10, 62, false);
            }
            else
            {
                GameRules.setTileEnabled(10, 62, true);
            }
            if (GameState.scrollIndex + 3 >= GameState.giftCount)
            {
                GameRules.setTileEnabled(10, 63, false);
            }
            else
            {
                GameRules.setTileEnabled(10, 63, true);
            }
            GameState.highlightRange(10, 14, 22, GameState.cursorRow, 3);
            if (GameState.scrollGroups[0] != null && !GameRules.hasFlag(0, 1))
            {
                if (GameState.scrollGroups[0][8] < -GameState.shopScrollLimit && GameState.giftScroll < GameState.giftCount - 6)
                {
                    Stages.scrollInfoList(1);
                }
                else if (GameState.scrollGroups[0][8] > -10 && GameState.giftScroll > 0)
                {
                    Stages.scrollInfoList(-1);
                }
            }
            GameController.tickSpriteLoading(1);
        }
        if (action == 3)
        {
            GameSetup.refreshAllTiles(10);
            Renderer.drawLabel(GameController.getText(162), 10, 1, 0, 0);
            int[] imgBounds = new int[4];
            GameState.sprites[GameState.tileData[10][12][5]].getFrameBounds(GameState.tileData[10][12][6], 0, imgBounds, 0);
            MathUtil.setClip(GameState.tileData[10][12][2] + imgBounds[0], GameState.tileData[10][12][3] + imgBounds[1], imgBounds[2], imgBounds[3]);
            int visibleRows = GameState.giftCount - GameState.scrollIndex >= 3 ? 3 : GameState.giftCount % 3;
            int i;
            for (i = 0; i < visibleRows; i++)
            {
                Renderer.drawLabel(GameController.getText(GameState.giftNames[GameState.giftScroll + i + GameState.scrollIndex]), 10, 15 + 8 * i, 0, 0);
            }
            MathUtil.setClip(0, 0, MathUtil.screenWidth(), MathUtil.screenHeight());
            if (!GameState.overlayActive)
            {
                Renderer.drawElement(10, 64);
            }
        }
        return false;
    }

    private static void updateScrollLimits()
    {
        if (GameState.creditsPanel)
        {
            if (!MathUtil.isTouching())
            {
                GameState.creditsScroll--;
            }
            if (GameState.scrollGroups[0] != null && !GameRules.hasFlag(0, 1))
            {
                if (GameState.scrollGroups[0][9] < -60)
                {
                    GameState.scrollCredits(1);
                }
                else if (GameState.scrollGroups[0][9] > -10)
                {
                    GameState.scrollCredits(-1);
                }
            }
            if (GameState.creditsScroll < -GameState.creditsLimit)
            {
                GameState.creditsScroll = GameState.creditsStart;
            }
            else if (GameState.creditsScroll > GameState.creditsLimit + 60)
            {
                GameState.creditsScroll = GameState.creditsLimit + 60;
            }
        }
    }

    private static void resetSlotStates()
    {
        GameController.releaseAudio(1);
        for (int i = 0; i < 5; i++)
        {
            GameState.tileData[16][3 + 4 * i][10] = 0;
            GameState.tileData[16][6 + 4 * i][10] = 0;
            GameState.tileData[16][23 + 8 * i][10] = 0;
            GameState.tileData[16][25 + 8 * i][10] = 0;
            GameState.tileData[16][27 + 8 * i][10] = 0;
            GameState.tileData[16][29 + 8 * i][10] = 0;
            GameState.tileData[16][63 + 6 * i][10] = 0;
            GameState.tileData[16][68 + 6 * i][10] = 0;
            GameState.tileData[16][66 + 6 * i][10] = 0;
        }
        if (GameState.pendingExp > 0)
        {
            Unit[] landmarks = new Unit[2];
            Unit.collectSubtype(0, 50, 18, landmarks, 2);
            int[] types = {0, 0, 14};
            if (landmarks[0] != null)
            {
                GameState.camera.startMove(landmarks[0].posX, landmarks[0].posY, 1000);
                Unit.create(47, 2, types).setEffect(landmarks[0].posX, landmarks[0].posY, 10, 1000, false, false, GameState.pendingExp);
                Unit.create(47, 2, types).setEffect(landmarks[0].posX, landmarks[0].posY, 9, 1000, false, true, GameState.pendingCoins);
            }
        }
    }

    static boolean handleLandmarkStageScreen(int action) throws Exception
    {
        if (action == 0)
        {
            GameSetup.releaseResourceBlock(14);
            GameRules.setActiveLayer(14);
            GameController.resetTimer();
        }
        if (action == 1)
        {
            if (GameState.unlockedStages == 0)
            {
                GameState.stageHintText = GameController.getText(243);
            }
            else if (GameState.unlockedStages == 1)
            {
                GameState.stageHintText = GameController.getText(244);
            }
            else if (GameState.unlockedStages == 2)
            {
                GameState.stageHintText = GameController.getText(245);
            }
            else if (GameState.unlockedStages == 3)
            {
                GameState.stageGoalText = GameController.getText(251);
            }
            else if (GameState.unlockedStages == 4)
            {
                GameState.stageGoalText = GameController.getText(252);
            }
            else if (GameState.unlockedStages == 5)
            {
                GameState.stageGoalText = GameController.getText(253);
            }
            else if (GameState.unlockedStages == 6)
            {
                GameState.stageGoalText = GameController.getText(254);
            }
            else if (GameState.unlockedStages == 7)
            {
                GameState.stageGoalText = GameController.getText(255);
            }
            else if (GameState.unlockedStages == 8)
            {
                GameState.stageGoalText = GameController.getText(256);
            }
            int stageIdx = Renderer.getStageRow(GameState.unlockedStages + 1);
            IntTable stages = IntTable.load(3);
            GameState.stageCoinReward = stages.values[stageIdx][12];
            GameState.stageSpeedupCap = stages.values[stageIdx][22];
            GameState.stageNominalDuration = stages.values[stageIdx][21] * 60;
            if (GameState.stageState == 0 || GameState.stageState == 1)
            {
                GameState.stageState = 1;
                Renderer.setStageState(GameState.stageState);
                Renderer.refreshStagePanel();
                if (GameState.unlockedStages == 0)
                {
                    GameRules.setTileEnabled(14, 70, true);
                }
                else
                {
                    GameRules.setTileEnabled(14, 70, false);
                }
                Renderer.initStagePanel();
                Renderer.setStageInfoVisible(false);
                if (!GameState.stageReady || GameState.unlockedStages != 0)
                {
                    GameRules.setTileEnabled(14, 46, true);
                    Renderer.setTouchable(14, 46, true);
                }
                else
                {
                    GameRules.setTileEnabled(14, 46, false);
                    Renderer.setTouchable(14, 46, false);
                }
                Renderer.rebuildScrollGroups(14);
            }
            else if (GameState.stageState == 2 || GameState.stageState == 3)
            {
                Renderer.setStageState(GameState.stageState);
                Renderer.refreshStagePanel();
            }
        }
        if (action == 5)
        {
            GameController.releaseAudio(1);
            GameState.unloadLayer(14);
        }
        if (action == 2)
        {
            if (GameState.overlayActive)
            {
                GameRules.updateStateMachine();
            }
            switch (GameState.stageState)
            {
                case 2:
                {
                    long cur = System.currentTimeMillis() / 1000L;
                    long remain = GameState.stageStartTime + GameState.stageDurationSec - cur;
                    if (GameState.stageSpeedupCap > 0)
                    {
                        remain -= Renderer.getHelperCount() * GameState.stageDurationSec / GameState.stageSpeedupCap;
                    }
                    if (remain > 0L)
                    {
                        GameState.stageTimeText = GameController.formatDuration((int)remain);
                        GameState.stageSkipCost = Renderer.getSkipCost((int)remain);
                        break;
                    }
                    GameState.stageTimeText = "00:00:00";
                    GameRules.setTileEnabled(14, 19, false);
                    Renderer.setTouchable(14, 19, false);
                    GameRules.setTileEnabled(14, 20, false);
                    if (!GameRules.isTileActive(14, 42))
                    {
                        GameRules.setTileEnabled(14, 42, true);
                        Renderer.setTouchable(14, 42, true);
                    }
                    Renderer.rebuildScrollGroups(14);
                    GameState.stageSkipCost = Renderer.getSkipCost(0);
                    break;
                }
                case 3:
                    GameState.stageTimeText = "00:00:00";
                    GameRules.setTileEnabled(14, 19, false);
                    Renderer.setTouchable(14, 19, false);
                    GameRules.setTileEnabled(14, 20, false);
                    if (!GameRules.isTileActive(14, 42))
                    {
                        GameRules.setTileEnabled(14, 42, true);
                        Renderer.setTouchable(14, 42, true);
                        Renderer.rebuildScrollGroups(14);
                    }
                    break;
                default:
                    break;
            }
            GameController.tickSpriteLoading(1);
            int keyState = MathUtil.getReleasedKey();
            if (keyState == 5 || keyState == 11)
            {
                if (GameState.stageState == 1)
                {
                    GameState.selectedCommand = 917514;
                }
                else if (GameRules.isTileActive(14, 19))
                {
                    GameState.selectedCommand = 917523;
                }
                else if (GameRules.isTileActive(14, 42))
                {
                    GameState.selectedCommand = 917546;
                }
                GameRules.dispatchCommand(GameState.selectedCommand);
            }
            else if (keyState == 19)
            {
                if (GameRules.isTileActive(14, 46))
                {
                    GameState.selectedCommand = 917550;
                    GameRules.dispatchCommand(GameState.selectedCommand);
                    GameState.selectedCommand = 851976;
                }
            }
        }
        if (action == 3)
        {
            if (GameState.stageState == 1)
            {
                Renderer.setStageInfoVisible(true);
                GameState.tileData[14][71][10] = 0;
                GameRules.setTileEnabled(14, 4, true);
                GameRules.setTileEnabled(14, 5, true);
            }
            else
            {
                if (GameState.tileData[14][71][10] == 0 && GameState.stageState == 2 && GameState.unlockedStages == 0)
                {
                    GameRules.setTileEnabled(14, 71, true);
                }
                if (GameState.unlockedStages != 0 || GameState.stageState != 2)
                {
                    GameState.tileData[14][71][10] = 0;
                }
                GameRules.setTileEnabled(14, 4, false);
                GameRules.setTileEnabled(14, 5, false);
            }
            if (GameRules.isTileActive(14, 19))
            {
                GameRules.setTileEnabled(14, 20, true);
            }
            else
            {
                GameRules.setTileEnabled(14, 20, false);
            }
            if (GameState.stageState == 1)
            {
                GameRules.setTileEnabled(14, 4, true);
                GameRules.setTileEnabled(14, 5, true);
            }
            else
            {
                GameRules.setTileEnabled(14, 4, false);
                GameRules.setTileEnabled(14, 5, false);
            }
            GameSetup.refreshAllTiles(14);
            switch (GameState.stageState)
            {
                case 1:
                    Renderer.drawLabel(GameController.getText(284), 14, 1, 0, 0);
                    Renderer.drawLabel(GameController.getText(GameState.stageTitleId), 14, 2, 0, 0);
                    Renderer.drawLabel(GameRules.formatNumber(GameState.stageCost), 14, 12, 0, 0);
                    Renderer.drawLabel(GameController.getText(285), 14, 11, 0, 0);
                    if (GameRules.isTileActive(14, 60))
                    {
                        Renderer.drawLabel(GameRules.formatNumber(GameState.stageCoinReward), 14, 66, 0, 0);
                        if (GameState.unlockedStages < 3)
                        {
                            Renderer.drawLabel(GameState.stageHintText, 14, 69, 0, 0);
                        }
                        else
                        {
                            Renderer.drawLabel(GameState.stageGoalText, 14, 65, 0, 0);
                        }
                        if (GameState.stageNominalDuration > 0)
                        {
                            Renderer.drawLabel(GameController.formatDuration(GameState.stageNominalDuration), 14, 67, 0, 0);
                        }
                    }
                    break;
                case 2:
                {
                    Renderer.drawLabel(GameController.getText(284), 14, 1, 0, 0);
                    Renderer.drawLabel(GameController.getText(279), 14, 16, 0, 0);
                    Renderer.drawLabel(GameState.stageTimeText, 14, 17, 0, 0);
                    if (GameRules.isTileActive(14, 19))
                    {
                        Renderer.drawLabel("" + GameState.stageSkipCost, 14, 21, 0, 0);
                    }
                    if (GameRules.isTileActive(14, 42))
                    {
                        Renderer.drawLabel(GameController.getText(250), 14, 43, 0, 0);
                    }
                    if (GameRules.isTileActive(14, 19))
                    {
                        Renderer.drawLabel(GameController.getText(848), 14, 18, 0, 0);
                    }
                    break;
                }
                case 3:
                    Renderer.drawLabel(GameController.getText(284), 14, 1, 0, 0);
                    Renderer.drawLabel(GameController.getText(279), 14, 16, 0, 0);
                    Renderer.drawLabel(GameState.stageTimeText, 14, 17, 0, 0);
                    if (GameRules.isTileActive(14, 42))
                    {
                        Renderer.drawLabel(GameController.getText(250), 14, 43, 0, 0);
                    }
                    break;
                default:
                    break;
            }
        }
        if (action == 6)
        {
            Renderer.setStageState(GameState.stageState);
        }
        return false;
    }

    private static void hideStageBanner()
    {
        GameRules.setTileEnabled(7, 56, false);
        Renderer.setTouchable(7, 56, false);
    }

    private static void updateCursorPosition(int entry)
    {
        int i = entry - 1;
        int offsetX = GameState.tileData[16][68 + i * 6][2] - GameState.tileData[16][102][2];
        int offsetY = GameState.tileData[16][68 + i * 6][3] - GameState.tileData[16][102][3];
        GameState.tileData[16][102][10] = 1;
        GameRules.addEffect(1048678, 1048678, offsetX, offsetY, 0, 0, 500);
        GameState.tileData[16][101][10] = 1;
        offsetX = GameState.tileData[16][66 + i * 6][2] - GameState.tileData[16][101][2];
        offsetY = GameState.tileData[16][66 + i * 6][3] - GameState.tileData[16][101][3];
        GameRules.addEffect(1048677, 1048677, offsetX, offsetY, 0, 0, 500);
    }

    static void setListRowState(int row, boolean enable)
    {
        int rowStart = 106 + 9 * (row - GameState.listScroll);
        int rowEnd = rowStart + 9;
        for (int i = rowStart; i < rowEnd; i++)
        {
            GameRules.setTileEnabled(22, i, enable);
        }
        if (enable)
        {
            int rowIndex = 114 + 9 * (row - GameState.listScroll);
            GameState.tileData[22][rowIndex][5] = (short)GameState.tabSkillMin[GameState.questTab][GameState.tabStart[GameState.questTab] + row];
            GameState.tileData[22][rowIndex][6] = (short)GameState.tabSkillMax[GameState.questTab][GameState.tabStart[GameState.questTab] + row];
            GameSetup.queueSpriteLoad(1, GameState.tileData[22][rowIndex][5]);
        }
        if (enable && GameState.getLevel() < GameState.entryLevelReq[GameState.questTab][GameState.tabStart[GameState.questTab] + row])
        {
            GameRules.setTileEnabled(22, 113 + (row - GameState.listScroll) * 9, true);
        }
        else
        {
            GameRules.setTileEnabled(22, 113 + (row - GameState.listScroll) * 9, false);
        }
        GameRules.setTileEnabled(22, 112 + (row - GameState.listScroll) * 9, false);
        if (!GameState.questMode)
        {
            GameRules.setTileEnabled(22, 114 + row * 9, false);
            GameRules.setTileEnabled(22, rowStart, false);
        }
    }

    static void useSelectedItem(int row)
    {
        GameController.playIfEnabled(47);
        if (GameState.shopItemTimes[GameState.selectedBuilding] * GameState.animals[GameState.selectedBuilding][1] / GameState.settings[24] >= MathUtil.random(0, 100))
        {
            switch (GameState.giftTypes[row + GameState.giftScroll])
            {
                case 0:
                    GameState.animals[GameState.selectedBuilding][4] = GameState.giftItemIds[row + GameState.giftScroll];
                    break;
                default:
                    break;
            }
        }
        else
        {
            GameState.pendingMessage = 11;
        }
        GameState.animalTimers[GameState.selectedBuilding][1] = System.currentTimeMillis() / 1000L;
        GameState.giftUsed = true;
        GameController.requestPop();
    }

    private static void scrollShop(int dir)
    {
        GameState.shopScroll += dir;
        int scroll = GameState.scrollGroups[0][8];
        int visibleRows = GameState.shopItemCount - GameState.shopScroll >= 6 ? 6 : GameState.shopItemCount - GameState.shopScroll;
        int i;
        for (i = 0; i < visibleRows; i++)
        {
            Stages.setSlotVisible(i, true);
        }
        for (; i < 6; i++)
        {
            Stages.setSlotVisible(i, false);
        }
        GameRules.setActiveLayer(10);
        GameState.scrollGroups[0][8] = scroll + (GameState.tileData[10][21][2] - GameState.tileData[10][13][2]) * dir;
        GameRules.moveChain(0);
    }

    // Scrolls the craft item list by one row.
    private static void scrollItemList(int dir)
    {
        GameState.craftScroll += dir;
        int scroll = GameState.scrollGroups[0][8];
        int visibleRows = GameState.craftCount - GameState.scrollIndex >= 3 ? 3 : GameState.craftCount % 3;
        int i;
        for (i = 0; i < visibleRows; i++)
        {
            Stages.setItemRowState(i, true);
        }
        for (; i < 6; i++)
        {
            Stages.setItemRowState(i, false);
        }
        GameState.scrollGroups[0][8] = scroll + (GameState.tileData[10][21][2] - GameState.tileData[10][13][2]) * dir;
        GameRules.moveChain(0);
    }

    static void cancelQueueEntry(int slot)
    {
        IntTable stages = IntTable.load(7);
        int row = 0;
        for (int i = 0; i < 83; i++)
        {
            if (GameState.queueIds[slot] == stages.values[i][1])
            {
                row = i;
                break;
            }
        }
        int materialOne = stages.values[row][6];
        int materialOneCount = stages.values[row][7];
        int materialTwo = stages.values[row][9];
        int materialTwoCount = stages.values[row][10];
        int storageNeeded = GameEngine.countItems(5) + Unit.sumBonusCounts(2) + materialOneCount + materialTwoCount;
        if (storageNeeded > Renderer.getCapacity())
        {
            GameState.pendingMessage = 2;
            GameController.queueAction(17);
        }
        else
        {
            GameState.addItem(0, materialOne, materialOneCount);
            GameState.addItem(0, materialTwo, materialTwoCount);
            if (GameState.queueBoosted[slot])
            {
                GameState.useBoost(1);
            }
            Stages.markEntryChecked(slot);
            Stages.removeQueuedEntry(slot);
        }
    }

    static boolean handleQueueScreen(int action) throws Exception
    {
        if (action == 0)
        {
            GameState.listMode = 0;
            GameState.listTotal = 0;
            GameState.listScroll = 0;
            GameState.listSelection = 0;
            if (GameState.unlockedSlots == GameState.queueMax)
            {
                GameCommands.initGrid(GameState.unlockedSlots, 3, 1);
            }
            else
            {
                GameCommands.initGrid(GameState.unlockedSlots + 1, 3, 1);
            }
            GameCommands.setPathData(0, new int[] {160, 161, 162}, 3, 1);
            MathUtil.resetInput();
            GameState.questTab = '\0';
            GameCommands.setLockedMode(false);
            GameState.questModeLocked = false;
            // the orders' list mode (27), which screen 22's keys also read, is not this screen's
            GameState.orderMode = false;
            GameController.resetTimer();
        }
        if (action == 1)
        {
            GameCommands.refreshEntryList();
            GameCommands.refreshTabs();
            if (GameState.unlockedSlots == GameState.queueMax)
            {
                GameCommands.initGrid(GameState.unlockedSlots, 3, 1);
            }
            else
            {
                GameCommands.initGrid(GameState.unlockedSlots + 1, 3, 1);
            }
            if (GameState.questMode)
            {
                GameCommands.setLockedMode(true);
            }
            else if (!GameState.questModeLocked && GameState.questMode)
            {
                GameCommands.setLockedMode(false);
            }
            if (!GameState.questModeLocked && !GameState.questMode && GameState.orderMode)
            {
                GameCommands.setLockedMode(false);
            }
            if (!GameState.questMode)
            {
                GameRules.setTileEnabled(22, 106, false);
                GameRules.setTileEnabled(22, 115, false);
                GameRules.setTileEnabled(22, 124, false);
                GameRules.setTileEnabled(22, 133, false);
                GameRules.setTileEnabled(22, 142, false);
                GameRules.setTileEnabled(22, 151, false);
                GameRules.setTileEnabled(22, 114, false);
                GameRules.setTileEnabled(22, 123, false);
                GameRules.setTileEnabled(22, 132, false);
                GameRules.setTileEnabled(22, 141, false);
                GameRules.setTileEnabled(22, 150, false);
                GameRules.setTileEnabled(22, 159, false);
                GameRules.setTileEnabled(22, 113, false);
                GameRules.setTileEnabled(22, 122, false);
                GameRules.setTileEnabled(22, 131, false);
                GameRules.setTileEnabled(22, 140, false);
                GameRules.setTileEnabled(22, 149, false);
                GameRules.setTileEnabled(22, 158, false);
            }
            if (GameState.questMode)
            {
                Stages.selectQuestTab(GameState.questTab);
            }
            GameRules.setTileEnabled(22, 5, false);
            GameRules.setTileEnabled(22, 4, false);
            GameRules.setTileEnabled(22, 3, false);
            Renderer.setTouchable(22, 5, false);
            GameRules.setTileEnabled(22, 9, GameState.shopUnlocked);
            GameRules.setTileEnabled(22, 1, GameState.shopUnlocked);
            GameRules.setTileEnabled(22, 8, true);
            GameRules.setTileEnabled(22, 7, true);
            if (GameState.tutorialStep != -1 || GameState.eventId != 160)
            {
                Renderer.setTouchable(22, 9, false);
                GameRules.setTileEnabled(22, 1, false);
            }
            else
            {
                Renderer.setTouchable(22, 9, GameState.shopUnlocked);
                GameRules.setTileEnabled(22, 1, GameState.shopUnlocked);
            }
            if (GameState.pendingMessage != -1)
            {
                if (GameState.pendingMessage == 10)
                {
                    Renderer.showMessage(202, 203, 7, 0);
                }
                GameState.pendingMessage = -1;
            }
            GameRules.setActiveLayer(22);
        }
        if (action == 5)
        {
            GameState.unloadLayer(22);
        }
        if (action == 2)
        {
            if (GameState.tabState == 0 && GameState.listEntries[0] != 160)
            {
                GameCommands.setPathData(0, new int[] {160, 161, 162}, 3, 1);
            }
            GameCommands.refreshEntryList();
            if (GameState.questMode)
            {
                GameCommands.drawListEntries();
            }
            if (GameState.overlayActive)
            {
                GameRules.updateStateMachine();
            }
            GameCommands.drawListEntries();
            if (GameState.scrollGroups[1] != null && !GameRules.hasFlag(1, 1))
            {
                if (GameState.scrollGroups[1][8] < -GameState.questScrollLimit && GameState.tabStart[GameState.questTab] < GameState.tabCount[GameState.questTab] - 6)
                {
                    Stages.scrollQuestList(1);
                }
                else if (GameState.scrollGroups[1][8] > -10 && GameState.tabStart[GameState.questTab] > 0)
                {
                    Stages.scrollQuestList(-1);
                }
            }
            if (GameState.questAnimState != 0 && GameState.tweens[GameState.questAnimIndex] == null)
            {
                if (GameState.questAnimState == 2)
                {
                    GameRules.setTileEnabled(22, 106, false);
                    GameRules.setTileEnabled(22, 115, false);
                    GameRules.setTileEnabled(22, 124, false);
                    GameRules.setTileEnabled(22, 133, false);
                    GameRules.setTileEnabled(22, 142, false);
                    GameRules.setTileEnabled(22, 151, false);
                    Renderer.setTouchable(22, 106, false);
                    Renderer.setTouchable(22, 115, false);
                    Renderer.setTouchable(22, 124, false);
                    Renderer.setTouchable(22, 133, false);
                    Renderer.setTouchable(22, 142, false);
                    Renderer.setTouchable(22, 151, false);
                    GameRules.setTileEnabled(22, 114, false);
                    GameRules.setTileEnabled(22, 123, false);
                    GameRules.setTileEnabled(22, 132, false);
                    GameRules.setTileEnabled(22, 141, false);
                    GameRules.setTileEnabled(22, 150, false);
                    GameRules.setTileEnabled(22, 159, false);
                    GameRules.setTileEnabled(22, 113, false);
                    GameRules.setTileEnabled(22, 122, false);
                    GameRules.setTileEnabled(22, 131, false);
                    GameRules.setTileEnabled(22, 140, false);
                    GameRules.setTileEnabled(22, 149, false);
                    GameRules.setTileEnabled(22, 158, false);
                }
                GameState.questAnimState = 0;
                Renderer.rebuildScrollGroups(22);
            }
            GameController.tickSpriteLoading(1);
        }
        if (action == 3)
        {
            if (!GameState.questMode && !GameState.orderMode)
            {
                GameState.highlightRange(22, 13, 29, GameState.cursorRow, 4);
            }
            if (GameState.questMode || GameState.orderMode)
            {
                if (GameState.listScroll == 0)
                {
                    GameRules.setTileEnabled(22, 182, false);
                }
                else
                {
                    GameRules.setTileEnabled(22, 182, true);
                }
                if (GameState.listScroll + 4 < GameState.listTotal)
                {
                    GameRules.setTileEnabled(22, 183, true);
                }
                else
                {
                    GameRules.setTileEnabled(22, 183, false);
                }
            }
            GameSetup.refreshAllTiles(22);
            if (!GameState.questMode)
            {
                int element = 20 + 16 * GameState.cursorRow;
                if (GameState.cursorRow + GameState.scrollIndex < GameState.queueCount && !GameRules.isTileActive(22, element))
                {
                    Renderer.drawLabel(GameController.getText(843), 22, 92, 0, 0);
                }
                Renderer.drawLabel(GameController.getText(180), 22, 2, 0, 0);
                Renderer.drawLabel(GameRules.formatNumber(GameState.getCoins()), 22, 10, 0, 0);
            }
            short px = GameState.tileData[22][99][2];
            short py = GameState.tileData[22][99][3];
            GameRules.drawText("+" + Integer.toString(GameState.lastReward), px + 40, py + 10, 0, 0, 0, 0, 2, 0, false, false);
            int[] imgBounds = new int[4];
            GameState.sprites[GameState.tileData[22][11][5]].getFrameBounds(GameState.tileData[22][11][6], 0, imgBounds, 0);
            MathUtil.setClip(GameState.tileData[22][11][2] + imgBounds[0], GameState.tileData[22][11][3] + imgBounds[1], imgBounds[2], imgBounds[3]);
            if (!GameState.questMode)
            {
                GameCommands.drawMarkers();
            }
            MathUtil.setClip(0, 0, MathUtil.screenWidth(), MathUtil.screenHeight());
            if (GameState.questMode)
            {
                Renderer.drawLabel(GameController.getText(200), 22, 104, 0, 0);
            }
            GameState.sprites[GameState.tileData[22][105][5]].getFrameBounds(GameState.tileData[22][105][6], 0, imgBounds, 0);
            MathUtil.setClip(GameState.tileData[22][105][2] + imgBounds[0], GameState.tileData[22][105][3] + imgBounds[1], imgBounds[2], imgBounds[3]);
            if (GameState.questMode)
            {
                int visibleRows = GameState.tabCount[GameState.selectedIndex] - GameState.listScroll >= 4 ? 4 : GameState.tabCount[GameState.selectedIndex] % 4;
                for (int i = 0; i < visibleRows; i++)
                {
                    Renderer.drawLabel(GameController.getText(GameState.tabNameId[GameState.questTab][i + GameState.tabStart[GameState.questTab] + GameState.listScroll]), 22, 107 + 9 * i, 0, 0);
                    Renderer.drawLabel(GameController.formatDuration(GameState.tabDuration[GameState.questTab][i + GameState.tabStart[GameState.questTab] + GameState.listScroll]), 22, 110 + 9 * i, 0, 0);
                    if (GameState.getLevel() < GameState.entryLevelReq[GameState.questTab][i + GameState.tabStart[GameState.questTab] + GameState.listScroll])
                    {
                        Renderer.drawLabel(GameController.getText(447) + Integer.toString(GameState.entryLevelReq[GameState.questTab][i + GameState.tabStart[GameState.questTab] + GameState.listScroll]), 22, 111 + 9 * i, 0, 0);
                    }
                }
            }
            MathUtil.setClip(0, 0, MathUtil.screenWidth(), MathUtil.screenHeight());
        }
        return false;
    }

    static void setPanelState(boolean state, int group)
    {
        int button = 16 + 16 * group;
        int icon = 18 + 16 * group;
        if (GameRules.isTileActive(22, button) == state || GameState.scrollGroups == null ||
            GameState.scrollGroups[0] == null)
        {
            return;
        }
        GameRules.setTileEnabled(22, button, state);
        Renderer.setTouchable(22, button, state);
        GameRules.setTileEnabled(22, icon, state);
        GameRules.setTileEnabled(22, 17 + group * 16, state);
        GameController.setLabel(Integer.toString(GameState.queueLevels[group + GameState.queueScroll + GameState.scrollIndex]), 22, 17 + 16 * group);
        Renderer.rebuildScrollGroups(22);
    }

    private static void resetPartySlots()
    {
        GameState.pendingCoins = 0;
        GameState.pendingExp = 0;
        for (int i = 0; i < 5; i++)
        {
            GameState.tileData[16][3 + 4 * i][10] = 1;
            GameState.tileData[16][6 + 4 * i][10] = 1;
            GameState.tileData[16][23 + 8 * i][10] = 1;
            GameState.tileData[16][25 + 8 * i][10] = 1;
            GameState.tileData[16][27 + 8 * i][10] = 1;
            GameState.tileData[16][29 + 8 * i][10] = 1;
            GameState.tileData[16][63 + 6 * i][10] = 1;
            GameState.tileData[16][66 + 6 * i][10] = 1;
            GameState.tileData[16][68 + 6 * i][10] = 1;
            GameState.tileData[16][63 + 6 * i][6] = 49;
        }
        GameController.resetTimer();
    }

    public static void openWebLink()
    {
        String url = MathUtil.getStoreUrl();
        try
        {
            MathUtil.openUrl(url);
        }
        catch (Exception ex)
        {
        }
    }

    static void setBonusPanel(boolean state, int group)
    {
        int icon = 20 + 16 * group;
        int button = 19 + 16 * group;
        if (state && group == 0 && GameState.eventId == 171 && GameRules.isTileActive(22, 97))
        {
            GameRules.setTileEnabled(22, 97, false);
            GameState.stepDone = true;
        }
        if (GameRules.isTileActive(22, button) != state || Renderer.isTouchable(22, button) != state)
        {
            GameRules.setTileEnabled(22, icon, state);
            GameRules.setTileEnabled(22, button, state);
            Renderer.setTouchable(22, button, state);
            if (GameState.scrollGroups[0] != null)
            {
                int scroll = GameState.scrollGroups[0][8];
                Renderer.rebuildScrollGroups(22);
                GameState.scrollGroups[0][8] = scroll;
            }
        }
    }

    // Enables/disables the interactive tiles for an item row.
    private static void setItemRowState(int row, boolean enable)
    {
        int start = 13 + row * 8;
        int end = start + 8;

        for (int i = start; i < end; i++)
        {
            GameRules.setTileEnabled(10, i, enable);
        }
        GameRules.setTileEnabled(10, 18 + row * 8, false);
        if (enable)
        {
            int idx = 19 + row * 8;

            GameState.tileData[10][idx][5] = GameState.craftImages[GameState.craftScroll + row + GameState.scrollIndex];
            GameState.tileData[10][idx][6] = GameState.craftFrames[GameState.craftScroll + row + GameState.scrollIndex];

            GameSetup.queueSpriteLoad(1, GameState.tileData[10][idx][5]);
            GameState.tileData[10][start][18] = 1;
            GameRules.setTileEnabled(10, 20 + row * 8, GameState.craftFlags[GameState.craftScroll + row + GameState.scrollIndex] > 0);
        }
        else
        {
            GameRules.setTileEnabled(10, start, false);
            Renderer.setTouchable(10, start, false);
            GameRules.setTileEnabled(10, 20 + row * 8, false);
        }
    }

    static boolean handleLevelUpScreen(int action) throws Exception
    {
        if (action == 0)
        {
            Renderer.rebuildScrollGroups(12);
            try
            {
                Thread.sleep(200L);
            }
            catch (Exception iEx)
            {
            }
            GameController.playIfEnabled(62);
        }
        if (action == 1)
        {
            GameState.shopRowWidth = GameState.tileData[12][15][2] - GameState.tileData[12][13][2];
            GameState.shopRowWidth += 10;
            GameController.resetTimer();
            GameState.shopRowScroll = 0;
            GameState.shopRowImages = new int[100];
            GameState.shopRowItemIds = new int[100];
            GameState.shopRowPrices = new int[100];
            GameState.shopTimer = 0;
            IntTable shopTable = IntTable.load(10);
            int tableRows = shopTable.rowCount;
            int rows = 0;
            if (GameState.bonusCount > 0)
            {
                GameState.shopRowImages[0] = 9;
                GameState.shopRowItemIds[0] = 0;
                GameState.shopRowPrices[0] = 0;
                rows++;
            }
            int i;
            for (i = 0; i < tableRows; i++)
            {
                int category = shopTable.values[i][1];
                int level = shopTable.values[i][2];
                short image = (short)shopTable.values[i][3];
                short itemId = (short)shopTable.values[i][4];
                short price = (short)shopTable.values[i][5];
                if (level == GameState.getLevel() && rows < 100 && category != 3 && category != 7)
                {
                    GameState.shopRowImages[rows] = image;
                    GameState.shopRowItemIds[rows] = itemId;
                    GameState.shopRowPrices[rows] = price;
                    rows++;
                }
            }
            GameState.shopRowCount = rows;
            for (i = 0; i < 4; i++)
            {
                GameState.tileData[12][14 + i * 2][19] = 0;
                GameState.tileData[12][13 + i * 2][19] = 0;
                GameState.tileData[12][14 + i * 2][10] = 1;
                GameState.tileData[12][13 + i * 2][10] = 1;
            }
            for (i = rows; i < 4; i++)
            {
                GameState.tileData[12][14 + i * 2][19] = -1;
                GameState.tileData[12][13 + i * 2][19] = -1;
                GameState.tileData[12][14 + i * 2][10] = 0;
                GameState.tileData[12][13 + i * 2][10] = 0;
            }
            Renderer.initShopRows();
            if (GameState.tutorialStep == -1)
            {
                GameRules.setTileEnabled(12, 38, false);
            }
            else
            {
                GameRules.setTileEnabled(12, 38, true);
            }
            GameRules.setActiveLayer(12);
            GameState.fireworks = UiFactory.createFireworks(4);
            GameState.refreshLevel();
        }
        if (action == 5)
        {
            GameController.releaseAudio(1);
            GameState.shopRowImages = null;
            GameState.shopRowItemIds = null;
            GameState.shopRowPrices = null;
            GameState.fireworks = null;
            GameState.shopRowCount = 0;
            GameState.shopRowScroll = 0;
            UiFactory.createFireworks(2);
            GameState.unloadLayer(12);
        }
        if (action == 2)
        {
            GameController.tickSpriteLoading(1);
            GameState.fireworks.updateByType();
            if (GameState.fireworks.sprite != null)
            {
                GameState.fireworks.sprite.update(MathUtil.frameTime);
            }
            GameState.shopTimer += MathUtil.frameTime;
            if (GameState.shopRowScroll == 0)
            {
                GameRules.setTileEnabled(12, 26, false);
            }
            else
            {
                GameRules.setTileEnabled(12, 26, true);
            }
            if (GameState.shopRowScroll != GameState.shopRowCount - 4 && GameState.shopRowCount > 4)
            {
                GameRules.setTileEnabled(12, 27, true);
            }
            else
            {
                GameRules.setTileEnabled(12, 27, false);
            }
        }
        if (action == 3)
        {
            GameSetup.refreshAllTiles(12);
            Renderer.drawLabel(GameController.getText(45), 12, 10, 0, 0);
            String shopName = GameController.getText(518) + " " + GameState.getLevel() + GameController.getText(517);
            if (GameState.language == 11)
            {
                shopName = GameState.getLevel() + GameController.getText(518) + GameController.getText(517);
            }
            Renderer.drawLabel(shopName, 12, 28, 0, 0);
            Renderer.drawLabel(GameController.getText(519), 12, 29, 0, 0);
            Renderer.drawLabel(GameController.getText(522), 12, 31, 0, 0);
            Renderer.drawLabel(GameController.getText(516), 12, 30, 0, 0);
            Renderer.drawLabel(GameController.getText(523 + (GameState.getLevel() - 2)), 12, 32, 0, 0);
            if (GameState.shopRowScroll == 0 && GameState.bonusCount > 0)
            {
                int[] imgBounds = new int[4];
                GameState.sprites[GameState.tileData[12][11][5]].getFrameBounds(GameState.tileData[12][11][6], 0, imgBounds, 0);
                MathUtil.setClip(GameState.tileData[12][11][2] + imgBounds[0], GameState.tileData[12][11][3] + imgBounds[1], imgBounds[2], imgBounds[3]);
                Renderer.drawLabel("+" + GameState.bonusCount, 12, 12, 0, 0);
                MathUtil.setClip(0, 0, MathUtil.screenWidth(), MathUtil.screenHeight());
            }
            GameState.fireworks.drawUnit();
        }
        return false;
    }

    static boolean handleAchievementScreen(int action) throws Exception
    {
        if (action == 0)
        {
            ScreenLogic.setOverlayMode(false);
            Stages.initAchievementBars();
        }
        if (action == 1)
        {
            GameScreens.updateSlotStates();
            GameRules.setActiveLayer(19);
            GameController.playIfEnabled(59);
            GameState.initListScroll(0, 0, GameState.achievementCount, 3, 0);
            GameState.scrollGroups[0][9] = GameState.savedAchievementScroll;
        }
        if (action == 5)
        {
            ScreenLogic.restoreOverlay();
            GameState.unloadLayer(19);
        }
        if (action == 2)
        {
            GameScreens.updateSlotStates();
            GameController.tickSpriteLoading(1);
            if (GameState.scrollGroups[0] != null && !GameRules.hasFlag(0, 1))
            {
                if (GameState.scrollGroups[0][9] < -GameState.achievementScrollLimit && GameState.achievementScroll < GameState.achievementCount - 5)
                {
                    GameScreens.scrollSlots(1);
                }
                else if (GameState.scrollGroups[0][9] > -10 && GameState.achievementScroll > 0)
                {
                    GameScreens.scrollSlots(-1);
                }
            }
            GameController.setLabel(GameController.getText(457), 19, 82);
            for (int i = 0; i < 3; i++)
            {
                int row = GameState.achievementScroll + i + GameState.listOffset;
                GameController.setLabel(GameState.achievementTitles[row], 19, 3 + i * 14);
                GameController.setLabel(GameState.achievementDescriptions[row], 19, 4 + i * 14);
                GameController.setLabel(Integer.toString(GameState.decodeValue(GameState.achievementProgress[row])) + "/" + GameState.decodeValue(GameState.achievementTargets[row]), 19, 10 + i * 14);
                if (GameState.achievementTargets[row] != 0)
                {
                    GameState.tileData[19][9 + i * 14][2] = (short)(GameState.tileData[19][8 + i * 14][2] + 9);
                    GameState.tileData[19][9 + i * 14][3] = (short)(GameState.tileData[19][8 + i * 14][3] + 3);
                    GameState.tileData[19][9 + i * 14][5] = (short)GameState.achievementBarWidths[row];
                    GameState.tileData[19][9 + i * 14][6] = 14;
                }
                if (GameState.achievementGems[row] > 0)
                {
                    GameController.setLabel(Integer.toString(GameState.achievementGems[row]), 19, 5 + i * 14);
                }
                if (GameState.achievementExp[row] > 0)
                {
                    GameController.setLabel(Integer.toString(GameState.achievementExp[row]), 19, 6 + i * 14);
                }
                if (GameState.achievementCoins[row] > 0)
                {
                    GameController.setLabel(Integer.toString(GameState.achievementCoins[row]), 19, 7 + i * 14);
                }
            }
        }
        if (action == 3)
        {
            GameSetup.refreshAllTiles(19);
            int[] imgBounds = new int[4];
            GameState.sprites[GameState.tileData[19][1][5]].getFrameBounds(GameState.tileData[19][1][6], 0, imgBounds, 0);
            MathUtil.setClip(GameState.tileData[19][1][2] + imgBounds[0], GameState.tileData[19][1][3] + imgBounds[1], imgBounds[2], imgBounds[3]);
            MathUtil.setClip(0, 0, MathUtil.screenWidth(), MathUtil.screenHeight());
        }
        return false;
    }

    static void allocQueueArrays()
    {
        GameState.queueIds = new int[GameState.queueMax];
        GameState.queueNames = new int[GameState.queueMax];
        GameState.queueDurations = new int[GameState.queueMax];
        GameState.timerStart = new long[GameState.queueMax];
        GameState.queueRewards = new int[GameState.queueMax];
        GameState.queueImages = new int[GameState.queueMax];
        GameState.queueBoosted = new boolean[GameState.queueMax];
        GameState.queueLevels = new int[GameState.queueMax];
        GameState.queueLabels = new String[GameState.queueMax];
        GameState.timerState = new byte[GameState.queueMax];
    }

    static void selectQuestTab(char tab)
    {
        GameState.questTab = tab;
        if (tab == '\0')
        {
            GameRules.setTileEnabled(22, 163, true);
            GameRules.setTileEnabled(22, 164, false);
            GameRules.setTileEnabled(22, 165, false);
        }
        else if (tab == '\u0001')
        {
            GameRules.setTileEnabled(22, 163, false);
            GameRules.setTileEnabled(22, 164, true);
            GameRules.setTileEnabled(22, 165, false);
        }
        else if (tab == '\u0002')
        {
            GameRules.setTileEnabled(22, 163, false);
            GameRules.setTileEnabled(22, 164, false);
            GameRules.setTileEnabled(22, 165, true);
        }
        Stages.scrollQuestList(0);
    }

    // Steps to the previous tip, skipping the ones that are not available.
    public static void previousTip()
    {
        if (--GameState.tipIndex < 1)
        {
            GameState.tipIndex = 17;
        }
        if (!GameState.isFeatureUnlocked())
        {
            if (GameState.tipIndex == 7)
            {
                if (--GameState.tipIndex < 1)
                {
                    GameState.tipIndex = 17;
                }
            }
        }
        if (!GameState.shopUnlocked)
        {
            if (GameState.tipIndex == 11)
            {
                if (--GameState.tipIndex < 1)
                {
                    GameState.tipIndex = 17;
                }
            }
        }
        GameState.refreshTip();
    }

    static void resetRowsLevel()
    {
        for (int i = 0; i < 5; i++)
        {
            GameState.tileData[16][23 + 8 * i][5] = 20;
            GameState.tileData[16][23 + 8 * i][6] = 133;
            GameState.tileData[16][25 + 8 * i][5] = 20;
            GameState.tileData[16][25 + 8 * i][6] = 133;
            GameState.tileData[16][27 + 8 * i][5] = 20;
            GameState.tileData[16][27 + 8 * i][6] = 133;
            GameState.tileData[16][29 + 8 * i][5] = 20;
            GameState.tileData[16][29 + 8 * i][6] = 133;
        }
        for (int i = 0; i < 3; i++)
        {
            int collected = 0;
            int base = (GameState.partyPage + i) * 4;
            short collectionImage = (short)(107 + GameState.partyPage + i);
            GameSetup.queueSpriteLoad(1, collectionImage);
            if (GameState.decodeValue(GameState.collectionCounts[base + 0]) > 0)
            {
                GameState.tileData[16][23 + 8 * i][5] = collectionImage;
                GameState.tileData[16][23 + 8 * i][6] = 0;
                collected++;
            }
            if (GameState.decodeValue(GameState.collectionCounts[base + 1]) > 0)
            {
                GameState.tileData[16][25 + 8 * i][5] = collectionImage;
                GameState.tileData[16][25 + 8 * i][6] = 1;
                collected++;
            }
            if (GameState.decodeValue(GameState.collectionCounts[base + 2]) > 0)
            {
                GameState.tileData[16][27 + 8 * i][5] = collectionImage;
                GameState.tileData[16][27 + 8 * i][6] = 2;
                collected++;
            }
            if (GameState.decodeValue(GameState.collectionCounts[base + 3]) > 0)
            {
                GameState.tileData[16][29 + 8 * i][5] = collectionImage;
                GameState.tileData[16][29 + 8 * i][6] = 3;
                collected++;
            }
            if (collected == 4)
            {
                GameState.tileData[16][63 + 6 * i][6] = 48;
                GameState.tileData[16][63 + 6 * i][18] = 1;
            }
            else
            {
                GameState.tileData[16][63 + 6 * i][6] = 49;
                GameState.tileData[16][63 + 6 * i][18] = 1;
            }
        }
    }

    // Scrolls the tip text down by one step while still in range.
    public static void scrollTipDown()
    {
        short tipAreaHeight = GameState.tileData[15][59][6];
        if (GameState.tipScroll <= GameState.tipHeight / 2 - tipAreaHeight / 2)
        {
            GameState.tipScroll += 20;
        }
    }

    public static void buildCreditsText()
    {
        GameState.creditsStarted = true;
        GameState.creditsText = "";
        for (int i = 0; i < 278; i++)
        {
            int textId = 11264 + i;
            if (textId == 11534)
            {
                for (int j = 0; j < 77; j++)
                {
                    GameState.creditsText = GameState.creditsText + GameController.getText(11547 + j) + '\n';
                }
            }
            if (11264 + i == 11265)
            {
                GameState.creditsText = GameState.creditsText + GameController.getText(11265) + " " + GloftGF2M.instance.getAppProperty("MIDlet-Version") + '\n';
            }
            else
            {
                GameState.creditsText = GameState.creditsText + GameController.getText(11264 + i) + '\n';
            }
        }
        short wrapWidth = GameState.tileData[15][21][5];
        short wrapHeight = GameState.tileData[15][21][6];
        short fontId = GameState.tileData[15][21][7];
        short[] bounds = GameState.fonts[GameRules.mapIndex(fontId)].wrapText(GameState.creditsText, wrapWidth, wrapHeight);
        GameState.creditsHeight = GameState.fonts[GameRules.mapIndex(fontId)].getTextHeight(bounds[0]);
        GameState.creditsStart = GameState.creditsHeight / 2;
        GameState.creditsLimit = GameState.creditsHeight / 2 + (MathUtil.screenHeight() >> 1);
        GameState.creditsScroll = GameState.creditsStart;
    }

    static boolean handleOrderListScreen(int action) throws Exception
    {
        if (action == 0)
        {
            if (GameState.orderSlots == GameState.queueMax)
            {
                GameCommands.initGrid(GameState.orderSlots, 3, 1);
            }
            else
            {
                GameCommands.initGrid(GameState.orderSlots + 1, 3, 1);
            }
            MathUtil.resetInput();
            GameState.listTotal = 0;
            GameState.listScroll = 0;
            GameState.listSelection = 0;
            GameState.orderModeLocked = false;
            GameController.resetTimer();
            GameState.setHudEnabled(false);
            if (GameState.tutorialStep == 23)
            {
                GameState.stepDone = true;
            }
        }
        if (action == 1)
        {
            GameController.refreshSlotPanel();
            GameController.scrollSlots(0);
            if (GameState.orderSlots == GameState.queueMax)
            {
                GameCommands.initGrid(GameState.orderSlots, 3, 1);
            }
            else
            {
                GameCommands.initGrid(GameState.orderSlots + 1, 3, 1);
            }
            GameRules.setTileEnabled(22, 5, false);
            Renderer.setTouchable(22, 5, false);
            GameRules.setTileEnabled(22, 4, false);
            GameRules.setTileEnabled(22, 3, false);
            GameRules.setTileEnabled(22, 9, GameState.shopUnlocked);
            GameRules.setTileEnabled(22, 1, GameState.shopUnlocked);
            GameRules.setTileEnabled(22, 8, true);
            GameRules.setTileEnabled(22, 7, true);
            if (GameState.tutorialStep != -1 || GameState.eventId != 160)
            {
                GameRules.setTileEnabled(22, 1, false);
                Renderer.setTouchable(22, 9, false);
            }
            else
            {
                Renderer.setTouchable(22, 9, GameState.shopUnlocked);
                GameRules.setTileEnabled(22, 1, GameState.shopUnlocked);
            }
            if (GameState.orderModeLocked && !GameState.orderMode)
            {
                GameController.enterMode(true);
            }
            else if (!GameState.orderModeLocked && GameState.orderMode)
            {
                GameController.enterMode(false);
            }
            if (!GameState.orderModeLocked && !GameState.orderMode && GameState.questMode)
            {
                GameController.enterMode(false);
            }
            if (!GameState.orderMode)
            {
                GameRules.setTileEnabled(22, 106, false);
                GameRules.setTileEnabled(22, 115, false);
                GameRules.setTileEnabled(22, 124, false);
                GameRules.setTileEnabled(22, 133, false);
                GameRules.setTileEnabled(22, 142, false);
                GameRules.setTileEnabled(22, 151, false);
                GameRules.setTileEnabled(22, 114, false);
                GameRules.setTileEnabled(22, 123, false);
                GameRules.setTileEnabled(22, 132, false);
                GameRules.setTileEnabled(22, 141, false);
                GameRules.setTileEnabled(22, 150, false);
                GameRules.setTileEnabled(22, 159, false);
                GameRules.setTileEnabled(22, 113, false);
                GameRules.setTileEnabled(22, 122, false);
                GameRules.setTileEnabled(22, 131, false);
                GameRules.setTileEnabled(22, 140, false);
                GameRules.setTileEnabled(22, 149, false);
                GameRules.setTileEnabled(22, 158, false);
            }
            if (GameState.pendingMessage != -1)
            {
                if (GameState.pendingMessage == 9)
                {
                    Renderer.showMessage(204, 205, 7, 0);
                }
                GameState.pendingMessage = -1;
            }
            GameRules.setActiveLayer(22);
        }
        if (action == 5)
        {
            GameState.unloadLayer(22);
        }
        if (action == 2)
        {
            if (GameState.tutorialStep != -1)
            {
                WorldController.runStateMachine();
            }
            GameController.refreshSlotPanel();
            if (GameState.orderMode)
            {
                GameController.updateSlotTimers();
            }
            if (GameState.scrollGroups[0] != null && !GameRules.hasFlag(0, 1))
            {
                if (GameState.scrollGroups[0][8] < -GameState.orderScrollLimit && GameState.orderScroll < GameState.orderSlots + 1 - 5 && GameState.orderScroll + 5 < GameState.queueMax)
                {
                    GameController.scrollPosition(1);
                }
                else if (GameState.scrollGroups[0][8] > -10 && GameState.orderScroll > 0)
                {
                    GameController.scrollPosition(-1);
                }
            }
            GameController.updateSlotTimers();
            if (GameState.scrollGroups[1] != null && !GameRules.hasFlag(1, 1))
            {
                if (GameState.scrollGroups[1][8] < -GameState.orderListLimit && GameState.recipeScroll < GameState.recipeCount - 6)
                {
                    GameController.scrollSlots(1);
                }
                else if (GameState.scrollGroups[1][8] > -10 && GameState.recipeScroll > 0)
                {
                    GameController.scrollSlots(-1);
                }
            }
            if (GameState.orderAnimState != 0 && GameState.tweens[GameState.orderAnimIndex] == null)
            {
                if (GameState.orderAnimState == 2)
                {
                    GameRules.setTileEnabled(22, 106, false);
                    GameRules.setTileEnabled(22, 115, false);
                    GameRules.setTileEnabled(22, 124, false);
                    GameRules.setTileEnabled(22, 133, false);
                    GameRules.setTileEnabled(22, 142, false);
                    GameRules.setTileEnabled(22, 151, false);
                    Renderer.setTouchable(22, 106, false);
                    Renderer.setTouchable(22, 115, false);
                    Renderer.setTouchable(22, 124, false);
                    Renderer.setTouchable(22, 133, false);
                    Renderer.setTouchable(22, 142, false);
                    Renderer.setTouchable(22, 151, false);
                    GameRules.setTileEnabled(22, 114, false);
                    GameRules.setTileEnabled(22, 123, false);
                    GameRules.setTileEnabled(22, 132, false);
                    GameRules.setTileEnabled(22, 141, false);
                    GameRules.setTileEnabled(22, 150, false);
                    GameRules.setTileEnabled(22, 159, false);
                    GameRules.setTileEnabled(22, 113, false);
                    GameRules.setTileEnabled(22, 122, false);
                    GameRules.setTileEnabled(22, 131, false);
                    GameRules.setTileEnabled(22, 140, false);
                    GameRules.setTileEnabled(22, 149, false);
                    GameRules.setTileEnabled(22, 158, false);
                }
                GameState.orderAnimState = 0;
                Renderer.rebuildScrollGroups(22);
            }
            GameController.tickSpriteLoading(1);
        }
        if (action == 3)
        {
            if (!GameState.questMode && !GameState.orderMode)
            {
                GameState.highlightRange(22, 13, 29, GameState.cursorRow, 4);
            }
            if (GameState.questMode || GameState.orderMode)
            {
                if (GameState.listScroll == 0)
                {
                    GameRules.setTileEnabled(22, 182, false);
                }
                else
                {
                    GameRules.setTileEnabled(22, 182, true);
                }
                if (GameState.listScroll + 4 < GameState.listTotal)
                {
                    GameRules.setTileEnabled(22, 183, true);
                }
                else
                {
                    GameRules.setTileEnabled(22, 183, false);
                }
            }
            if (GameState.tutorialStep == 25)
            {
                GameRules.setTileEnabled(22, 184, false);
            }
            GameSetup.refreshAllTiles(22);
            if (!GameState.orderMode)
            {
                int element = 20 + 16 * GameState.cursorRow;
                if (GameState.cursorRow + GameState.scrollIndex < GameState.activeOrderCount && !GameRules.isTileActive(22, element) && !GameRules.isTileActive(22, 97))
                {
                    Renderer.drawLabel(GameController.getText(843), 22, 92, 0, 0);
                }
                Renderer.drawLabel(GameController.getText(388), 22, 2, 0, 0);
                Renderer.drawLabel(GameRules.formatNumber(GameState.getCoins()), 22, 10, 0, 0);
            }
            short px = GameState.tileData[22][99][2];
            short py = GameState.tileData[22][99][3];
            GameRules.drawText("+" + Integer.toString(GameState.lastReward), px + 40, py + 10, 0, 0, 0, 0, 2, 0, false, false);
            int[] imgBounds = new int[4];
            GameState.sprites[GameState.tileData[22][11][5]].getFrameBounds(GameState.tileData[22][11][6], 0, imgBounds, 0);
            MathUtil.setClip(GameState.tileData[22][11][2] + imgBounds[0], GameState.tileData[22][11][3] + imgBounds[1], imgBounds[2], imgBounds[3]);
            MathUtil.setClip(0, 0, MathUtil.screenWidth(), MathUtil.screenHeight());
            if (GameState.orderMode)
            {
                Renderer.drawLabel(GameController.getText(468), 22, 104, 0, 0);
            }
            GameState.sprites[GameState.tileData[22][105][5]].getFrameBounds(GameState.tileData[22][105][6], 0, imgBounds, 0);
            MathUtil.setClip(GameState.tileData[22][105][2] + imgBounds[0], GameState.tileData[22][105][3] + imgBounds[1], imgBounds[2], imgBounds[3]);
            if (GameState.orderMode)
            {
                int visibleRows = GameState.listTotal - GameState.listScroll >= 4 ? 4 : GameState.listTotal % 4;
                for (int i = 0; i < visibleRows; i++)
                {
                    Renderer.drawLabel(GameController.getText(GameState.recipePrices[i + GameState.recipeScroll + GameState.listScroll]), 22, 107 + 9 * i, 0, 0);
                    if (GameState.getLevel() < GameState.recipeLevels[i + GameState.recipeScroll + GameState.listScroll])
                    {
                        Renderer.drawLabel(GameController.getText(447) + Integer.toString(GameState.recipeLevels[i + GameState.recipeScroll + GameState.listScroll]), 22, 111 + 9 * i, 0, 0);
                    }
                    else
                    {
                        Renderer.drawLabel(GameController.formatDuration(GameState.recipeDurations[i + GameState.recipeScroll + GameState.listScroll]), 22, 110 + 9 * i, 0, 0);
                    }
                }
            }
            MathUtil.setClip(0, 0, MathUtil.screenWidth(), MathUtil.screenHeight());
        }
        return false;
    }

    public static void openPrivacyLink()
    {
        String url = "http://www.studio.example/privacy-notice/";

        try
        {
            MathUtil.openUrl(url);
        }
        catch (Exception ex)
        {
        }
    }

    static boolean handleCraftScreen(int action) throws Exception
    {
        if (action == 0)
        {
            GameSetup.releaseResourceBlock(10);
            GameRules.setTileEnabled(10, 74, false);
            GameRules.setTileEnabled(10, 3, false);
            GameRules.setTileEnabled(10, 6, false);
            GameRules.setTileEnabled(10, 9, false);
            GameRules.setTileEnabled(10, 4, false);
            GameRules.setTileEnabled(10, 7, false);
            GameRules.setTileEnabled(10, 10, false);
            GameRules.setTileEnabled(10, 5, false);
            GameRules.setTileEnabled(10, 8, false);
            GameRules.setTileEnabled(10, 11, false);
            GameRules.setTileEnabled(10, 68, false);
            GameRules.setTileEnabled(10, 69, false);
            GameRules.setTileEnabled(10, 70, false);
            GameRules.setTileEnabled(10, 71, false);
            GameRules.setTileEnabled(10, 72, false);
            GameRules.setTileEnabled(10, 73, false);
            GameRules.setTileEnabled(10, 74, false);
            GameController.setLabel(GameController.getText(175), 10, 77);
            GameRules.setActiveLayer(10);

            GameState.craftNames = new int[117];
            GameState.craftIndexes = new int[117];
            GameState.craftTypes = new int[117];
            GameState.craftImages = new short[117];
            GameState.craftFrames = new short[117];
            GameState.craftLevels = new short[117];
            GameState.craftCounts = new short[117];
            GameState.craftKeys = new short[117];
            GameState.craftFlags = new byte[117];
            GameController.resetTimer();
            Stages.loadCraftItems(1);
            int entryCount;
            int[] entries;
            if (GameState.tileData[10][5][10] == 1)
            {
                entryCount = 3;
                entries = new int[]
                {
                    2,
                    3,
                    4
                };
                GameCommands.setPathData(0, entries, entryCount, 1);
            }
            else if (GameState.tileData[10][4][10] == 1)
            {
                entryCount = 2;
                entries = new int[]
                {
                    2,
                    3
                };
                GameCommands.setPathData(0, entries, entryCount, 1);
            }
            else
            {
                entryCount = 1;
                entries = new int[]
                {
                    2
                };
                GameCommands.setPathData(0, entries, entryCount, 1);
            }
            GameState.selectedIndex = 0;
            GameState.selectedCommand = -1;
            GameState.shopFocus = 0;
            GameState.cursorIndex = 0;
            GameCommands.initGrid(GameState.craftCount, 3, 1);
            MathUtil.resetInput();
            GameState.tileData[10][20][5] = 1138;
            GameState.tileData[10][20][6] = 12;
            GameState.tileData[10][28][5] = 1138;
            GameState.tileData[10][28][6] = 12;
            GameState.tileData[10][36][5] = 1138;
            GameState.tileData[10][36][6] = 12;
            GameState.tileData[10][44][5] = 1138;
            GameState.tileData[10][44][6] = 12;
            GameState.tileData[10][52][5] = 1138;
            GameState.tileData[10][52][6] = 12;
            GameState.tileData[10][60][5] = 1138;
            GameState.tileData[10][60][6] = 12;
            GameState.storageCapacity = GameState.encode(Renderer.getCapacity());
            GameState.storageUsed = GameEngine.countItems(5);
            GameState.craftUsed = false;
        }
        if (action == 5)
        {
            GameState.craftNames = null;
            GameState.craftIndexes = null;
            GameState.craftTypes = null;
            GameState.craftImages = null;
            GameState.craftFrames = null;
            GameState.craftLevels = null;
            GameState.craftCounts = null;
            GameState.craftKeys = null;
            GameState.craftFlags = null;
            GameController.releaseAudio(1);
            if (GameState.craftUsed)
            {
                GameState.showNotice(756 + GameState.selectedBuilding, GameState.shopItemIconSets[GameState.selectedBuilding], GameState.shopItemIcons[GameState.selectedBuilding]);
            }
            GameState.unloadLayer(10);
        }
        if (action == 2)
        {
            int visibleRows = GameState.craftCount - GameState.scrollIndex >= 3 ? 3 : GameState.craftCount % 3;
            int i;
            for (i = 0; i < visibleRows; i++)
            {
                Stages.setItemRowState(i, true);
            }
            for (; i < 3; i++)
            {
                Stages.setItemRowState(i, false);
            }
            if (GameState.scrollIndex == 0)
            {
                GameRules.setTileEnabled(10, 62, false);
            }
            else
            {
                GameRules.setTileEnabled(10, 62, true);
            }
            if (GameState.scrollIndex + 3 >= GameState.craftCount)
            {
                GameRules.setTileEnabled(10, 63, false);
            }
            else
            {
                GameRules.setTileEnabled(10, 63, true);
            }
            if (GameState.craftCount == 0)
            {
                GameState.highlightRange(10, 14, 22, -1, 3);
            }
            else
            {
                GameState.highlightRange(10, 14, 22, GameState.cursorRow, 3);
            }
            if (GameState.scrollGroups[0] != null && !GameRules.hasFlag(0, 1))
            {
                if (GameState.scrollGroups[0][8] < -GameState.shopScrollLimit && GameState.craftScroll < GameState.craftCount - 6)
                {
                    Stages.scrollItemList(1);
                }
                else if (GameState.scrollGroups[0][8] > -10 && GameState.craftScroll > 0)
                {
                    Stages.scrollItemList(-1);
                }
            }
            GameController.tickSpriteLoading(1);
        }
        if (action == 3)
        {
            GameSetup.refreshAllTiles(10);
            Renderer.drawLabel(GameController.getText(171), 10, 1, 0, 0);
            int[] imgBounds = new int[4];
            GameState.sprites[GameState.tileData[10][12][5]].getFrameBounds(GameState.tileData[10][12][6], 0, imgBounds, 0);
            MathUtil.setClip(GameState.tileData[10][12][2] + imgBounds[0], GameState.tileData[10][12][3] + imgBounds[1], imgBounds[2], imgBounds[3]);
            int visibleRows = GameState.craftCount - GameState.scrollIndex >= 3 ? 3 : GameState.craftCount % 3;
            int i;
            for (i = 0; i < visibleRows; i++)
            {
                Renderer.drawLabel(GameController.getText(GameState.craftNames[GameState.craftScroll + i + GameState.scrollIndex]), 10, 15 + 8 * i, 0, 0);
                Renderer.drawLabel("x" + GameState.craftCounts[GameState.craftScroll + i + GameState.scrollIndex], 10, 17 + 8 * i, 0, 0);
            }
            MathUtil.setClip(0, 0, MathUtil.screenWidth(), MathUtil.screenHeight());
            if (!GameState.overlayActive)
            {
                Renderer.drawElement(10, 64);
            }
        }
        return false;
    }

    static void redeemCollection(int entry)
    {
        Stages.updateCursorPosition(entry);
        int collection = GameState.partyPage + entry - 1;
        GameState.pendingCoins += GameState.partyCoinReward[collection];
        GameState.pendingExp += GameState.partyExpReward[collection];
        int base = collection << 2;
        for (int i = 0; i < 4; i++)
        {
            if (GameState.decodeValue(GameState.collectionCounts[base + i]) > 0)
            {
                GameState.collectionCounts[base + i] = GameState.encode(GameState.decodeValue(GameState.collectionCounts[base + i]) - 1);
            }
        }
        Stages.resetRowsLevel();
        Renderer.rebuildScrollGroups(16);
        GameState.trackEvent(GameState.collectionKeys[collection], 1, 5);
        updateAchievements(GameState.collectionKeys[collection], 1, 5);
    }

    static boolean handleUpgradeScreen(int action) throws Exception
    {
        if (action == 0)
        {
            GameCommands.initGrid(3, 3, 1);
        }
        if (action == 1)
        {
            GameController.resetTimer();
            WorldController.updateTileInfo();
            GameRules.setActiveLayer(11);
            GameController.playIfEnabled(59);
        }
        if (action == 5)
        {
            WorldController.exitMapMode();
            GameState.unloadLayer(11);
        }
        if (action == 2)
        {
            int keyState = MathUtil.getReleasedKey();
            GameState.updateListCursor();
            if (!GameRules.isTileActive(11, 23) || !GameRules.isTileActive(11, 24))
            {
                GameState.updateUpgradeState();
            }
            if (keyState == 5 || keyState == 11)
            {
                if (GameState.tileData[11][8][10] == 1)
                {
                    GameState.selectedCommand = (GameState.currentLayer << 16 | 8);
                    GameRules.dispatchCommand(GameState.selectedCommand);
                }
            }
            if (keyState == 19)
            {
                GameState.selectedCommand = (GameState.currentLayer << 16 | 2);
                GameRules.dispatchCommand(GameState.selectedCommand);
            }
            boolean allShown;
            if (GameRules.isTileActive(11, 23) &&
                GameRules.isTileActive(11, 24) &&
                GameRules.isTileActive(11, 25) &&
                GameRules.isTileActive(11, 26))
            {
                allShown = true;
            }
            else
            {
                allShown = false;
            }
            if (!allShown)
            {
                GameState.highlightRange(11, 40, 41, GameState.cursorRow, 4);
            }
            else
            {
                GameState.highlightRange(11, 40, 41, -1, 4);
            }
            if (keyState == 5 || keyState == 11)
            {
                if (GameState.cursorRow == 0 && GameState.tileData[11][27][10] == 1)
                {
                    GameState.selectedCommand = (GameState.currentLayer << 16 | 27);
                    GameRules.dispatchCommand(GameState.selectedCommand);
                }
                else if (GameState.cursorRow == 1 && GameState.tileData[11][28][10] == 1)
                {
                    GameState.selectedCommand = (GameState.currentLayer << 16 | 28);
                    GameRules.dispatchCommand(GameState.selectedCommand);
                }
                GameState.selectedCommand = -1;
            }
            if (GameState.mapModeFlag == 0)
            {
                GameController.tickSpriteLoading(1);
            }
            else if (GameState.mapModeFlag == 1)
            {
                if (!GameState.mapView.isFinished())
                {
                    if (GameState.camera.action != 0)
                    {
                        GameRules.followCamera();
                    }
                    else
                    {
                        WorldController.centerCameraOnLevel();
                    }
                }
                else
                {
                    GameController.requestPop();
                }
            }
        }
        if (action == 3)
        {
            switch (GameState.mapModeFlag)
            {
                case 0:
                    if (GameState.cursorRow == 0 && GameState.tileData[11][27][10] == 1 ||
                            GameState.cursorRow == 1 && GameState.tileData[11][28][10] == 1)
                    {
                        GameRules.setTileEnabled(11, 3, true);
                        GameRules.setTileEnabled(11, 4, false);
                    }
                    else if (!GameRules.isTileActive(11, 8))
                    {
                        GameRules.setTileEnabled(11, 3, false);
                        GameRules.setTileEnabled(11, 4, true);
                    }
                    else
                    {
                        GameRules.setTileEnabled(11, 3, false);
                        GameRules.setTileEnabled(11, 4, false);
                    }
                    GameSetup.refreshAllTiles(11);
                    Renderer.drawLabel(GameController.getText(298), 11, 5, 0, 0);
                    Renderer.drawLabel(GameController.getText(312 + (GameState.currentLevelIndex - 1)), 11, 6, 0, 0);
                    if (!GameState.itemDone[GameState.currentLevelIndex])
                    {
                        int progress = GameState.decodeValue(GameState.levelOwnedA) > GameState.decodeValue(GameState.levelNeedA) ? GameState.decodeValue(GameState.levelNeedA) : GameState.decodeValue(GameState.levelOwnedA);
                        Renderer.drawLabel("" + progress + " / " + GameState.decodeValue(GameState.levelNeedA), 11, 15, 0, 0);
                    }
                    if (!GameState.itemDoneB[GameState.currentLevelIndex])
                    {
                        int progress = GameState.decodeValue(GameState.levelOwnedB) > GameState.decodeValue(GameState.levelNeedB) ? GameState.decodeValue(GameState.levelNeedB) : GameState.decodeValue(GameState.levelOwnedB);
                        Renderer.drawLabel("" + progress + " / " + GameState.decodeValue(GameState.levelNeedB), 11, 16, 0, 0);
                    }
                    Renderer.drawLabel(GameController.getText(GameState.levelNeedNameA), 11, 18, 0, 0);
                    Renderer.drawLabel(GameController.getText(GameState.levelNeedNameB), 11, 19, 0, 0);
                    Renderer.drawLabel(GameController.getText(312 + (GameState.currentLevelIndex - 1) - 1), 11, 17, 0, 0);
                    Renderer.drawLabel("" + GameRules.formatNumber(GameState.decodeValue(GameState.levelCoinsShown)) + " / " + GameRules.formatNumber(GameState.decodeValue(GameState.levelPrice)), 11, 36, 0, 0);
                    if (!GameSetup.isRegionTaskActive())
                    {
                        Renderer.drawLabel(GameController.getText(324 + GameState.currentLevelIndex - 1), 11, 39, 0, 0);
                    }
                    else
                    {
                        if (!GameState.itemDone[GameState.currentLevelIndex] && GameState.decodeValue(GameState.levelOwnedA) < GameState.decodeValue(GameState.levelNeedA))
                        {
                            Renderer.drawLabel("" + GameState.decodeValue(GameState.levelSkipCostA), 11, 29, 0, 0);
                        }
                        if (!GameState.itemDoneB[GameState.currentLevelIndex] && GameState.decodeValue(GameState.levelOwnedB) < GameState.decodeValue(GameState.levelNeedB))
                        {
                            Renderer.drawLabel("" + GameState.decodeValue(GameState.levelSkipCostB), 11, 30, 0, 0);
                        }
                    }
                    if (GameState.upgradeMaxed)
                    {
                        Renderer.drawLabel(GameController.getText(297), 11, 10, 0, 0);
                    }
                    break;
                case 1:
                    GameRules.drawFarmView();
                    GameRules.drawHud(false);
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    // Steps to the next tip, skipping the ones that are not available.
    public static void nextTip()
    {
        if (++GameState.tipIndex > 17)
        {
            GameState.tipIndex = 1;
        }
        if (!GameState.isFeatureUnlocked())
        {
            if (GameState.tipIndex == 7)
            {
                if (++GameState.tipIndex > 17)
                {
                    GameState.tipIndex = 1;
                }
            }
        }
        if (!GameState.shopUnlocked)
        {
            if (GameState.tipIndex == 11)
            {
                if (++GameState.tipIndex > 17)
                {
                    GameState.tipIndex = 1;
                }
            }
        }
        GameState.refreshTip();
    }

    static void loadShopCategories(int[] categories)
    {
        int shown = 0;
        int entry = 0;
        int tableId = 0;
        int rowLimit = 0;
        GameState.shopScroll = 0;
        GameState.shopItemCount = 0;
        for (int i = 0; i < categories.length; i++)
        {
            GameState.shopItemCount += GameEngine.countItems(categories[i]);
        }
        if (GameState.shopItemCount > 0)
        {
            GameState.shopItemIndexes = new int[GameState.shopItemCount];
            GameState.shopItemCategories = new int[GameState.shopItemCount];
            GameState.shopItemIds = new int[GameState.shopItemCount];
            GameState.shopItemTables = new int[GameState.shopItemCount];
            GameState.shopItemCounts = new short[GameState.shopItemCount];
            GameState.shopItemImages = new short[GameState.shopItemCount];
            GameState.shopItemFrames = new short[GameState.shopItemCount];
            GameState.shopItemLevels = new short[GameState.shopItemCount];
            GameState.shopItemKeys = new short[GameState.shopItemCount];
            GameState.shopItemNameIds = new short[GameState.shopItemCount];
            GameState.shopItemFlags = new byte[GameState.shopItemCount];
            // Row offset into the table; stays set once category 4 has been seen.
            int rowOffset = 0;
            for (int j = 0; j < categories.length; j++)
            {
                switch (categories[j])
                {
                    case 0:
                        tableId = 1;
                        rowLimit = 117;
                        break;
                    case 1:
                        tableId = 3;
                        rowLimit = 20;
                        break;
                    case 2:
                        tableId = 4;
                        rowLimit = 63;
                        break;
                    case 3:
                        tableId = 0;
                        rowLimit = 64;
                        break;
                    case 4:
                        tableId = 2;
                        rowOffset = 12;
                        rowLimit = 10;
                        break;
                    default:
                        break;
                }
                IntTable table = IntTable.load(tableId);
                for (int i = 0; i < rowLimit; i++)
                {
                    if (GameEngine.getOwnedCount(categories[j], i) > 0)
                    {
                        GameState.shopItemIndexes[entry] = i;
                        GameState.shopItemCategories[entry] = categories[j];
                        GameState.shopItemIds[entry] = (short)table.values[i + rowOffset][0];
                        GameState.shopItemTables[entry] = tableId;
                        GameState.shopItemCounts[entry] = (short)GameEngine.getOwnedCount(categories[j], i);
                        GameState.shopItemImages[entry] = (short)table.values[i + rowOffset][3];
                        GameState.shopItemFrames[entry] = (short)table.values[i + rowOffset][4];
                        GameState.shopItemLevels[entry] = 0;
                        if (categories[j] == 3 && table.values[i][32] > 0)
                        {
                            GameState.shopItemLevels[entry] = (short)table.values[i][32];
                        }
                        GameState.shopItemKeys[entry] = (short)table.values[i + rowOffset][1];
                        GameState.shopItemNameIds[entry] = (short)table.values[i + rowOffset][2];
                        if (categories[j] == 0)
                        {
                            GameState.shopItemFlags[entry] = (byte)table.values[i][9];
                        }
                        entry++;
                        if (shown < 6)
                        {
                            Stages.setSlotVisible(shown, true);
                            shown++;
                        }
                    }
                }
            }
        }
        GameCommands.initGrid(GameState.shopItemCount, 3, 1);
        for (int i = shown; i < 6; i++)
        {
            Stages.setSlotVisible(i, false);
            GameRules.setTileEnabled(10, 18 + i * 8, false);
        }
        GameRules.setActiveLayer(10);
    }

    // Scrolls the gift list by one row.
    private static void scrollInfoList(int dir)
    {
        GameState.giftScroll += dir;
        int scroll = GameState.scrollGroups[0][8];
        int visibleRows = GameState.giftCount - GameState.giftScroll >= 6 ? 6 : GameState.giftCount - GameState.giftScroll;
        int i;
        for (i = 0; i < visibleRows; i++)
        {
            Stages.setRowState(i, true);
        }
        for (; i < 6; i++)
        {
            Stages.setRowState(i, false);
        }
        GameState.scrollGroups[0][8] = scroll + (GameState.tileData[10][21][2] - GameState.tileData[10][13][2]) * dir;
        GameRules.moveChain(0);
    }

    static void clearQueueArrays()
    {
        GameState.queueIds = null;
        GameState.queueNames = null;
        GameState.queueDurations = null;
        GameState.timerStart = null;
        GameState.queueRewards = null;
        GameState.queueImages = null;
        GameState.queueBoosted = null;
        GameState.queueLevels = null;
        GameState.queueLabels = null;
    }

    static int getUnlockedIndex()
    {
        int result = 0;
        int unlockedWeight = 0;
        int roll = 0;
        int j = 0;
        int cumulative = 0;
        for (j = 0; j < 15; j++)
        {
            if (GameState.getLevel() < GameState.collectionLevels[j])
            {
                break;
            }
            unlockedWeight += GameState.collectionWeights[j * 4 + 0] + GameState.collectionWeights[j * 4 + 1] + GameState.collectionWeights[j * 4 + 2] + GameState.collectionWeights[j * 4 + 3];
        }
        cumulative = 0;
        int unlockedCount = j * 4;
        int entry = 0;
        if (unlockedWeight > 0)
        {
            roll = MathUtil.random(0, unlockedWeight);
            for (entry = 0; entry < unlockedCount; entry++)
            {
                cumulative += GameState.collectionWeights[entry];
                if (roll < cumulative)
                {
                    return entry;
                }
            }
        }
        return result;
    }

    static void setRewardPanel(boolean state, int item)
    {
        GameState.hintTimer = 0;
        if (state)
        {
            GameState.tileData[1][95][10] = 1;
            GameState.hintPanelX = GameState.tileData[1][95][2];
            Renderer.rebuildScrollGroups(1);
            GameRules.addEffect(65631, 65639, GameState.tileData[1][95][2], 0, 0, 0, 500);
            short offscreenX = (short)MathUtil.screenWidth();
            GameState.tileData[1][95][2] = offscreenX;
            GameState.tileData[1][97][2] = offscreenX;
            GameState.tileData[1][99][2] = offscreenX;
            GameState.tileData[1][101][2] = offscreenX;
            GameState.tileData[1][103][2] = offscreenX;
            GameState.tileData[1][96][2] = offscreenX;
            GameState.tileData[1][98][2] = offscreenX;
            GameState.tileData[1][100][2] = offscreenX;
            GameState.tileData[1][102][2] = offscreenX;
            GameState.tileData[1][97][10] = 1;
            GameState.tileData[1][99][10] = 1;
            GameState.tileData[1][101][10] = 1;
            GameState.tileData[1][103][10] = 1;
            int page = item >> 2;
            GameState.addCollectionPiece(item, page);
            GameState.tileData[1][97][5] = 20;
            GameState.tileData[1][97][6] = 133;
            GameState.tileData[1][99][5] = 20;
            GameState.tileData[1][99][6] = 133;
            GameState.tileData[1][101][5] = 20;
            GameState.tileData[1][101][6] = 133;
            GameState.tileData[1][103][5] = 20;
            GameState.tileData[1][103][6] = 133;
            short collectionImage = (short)(107 + page);
            for (int j = 0; j < 4; j++)
            {
                if (GameState.decodeValue(GameState.collectionCounts[page * 4 + j]) > 0)
                {
                    GameState.tileData[1][97 + j * 2][5] = collectionImage;
                    GameState.tileData[1][97 + j * 2][6] = (short)j;
                }
                GameState.collectionRowCounts[j] = GameState.decodeValue(GameState.collectionCounts[page * 4 + j]);
            }
            GameState.partyPage = page;
        }
        else if (GameState.tileData[1][95][10] == 1)
        {
            GameState.tileData[1][95][10] = 0;
            GameState.tileData[1][97][10] = 0;
            GameState.tileData[1][99][10] = 0;
            GameState.tileData[1][101][10] = 0;
            GameState.tileData[1][103][10] = 0;
            Renderer.rebuildScrollGroups(1);
        }
    }

    private static void pushQueueEntry(int slot, int id, int nameId, int duration, int reward, int image, boolean boosted)
    {
        GameState.queueIds[slot] = id;
        GameState.queueNames[slot] = nameId;
        GameState.queueDurations[slot] = duration;
        long now = System.currentTimeMillis() / 1000L;
        GameState.timerStart[slot] = now;
        GameState.queueRewards[slot] = reward;
        GameState.queueImages[slot] = image;
        GameState.queueBoosted[slot] = boosted;
        GameState.queueCount = slot + 1;
    }

    static void loadCraftItems(int categoryMask)
    {
        int counter = 0;
        GameState.craftScroll = 0;
        GameState.craftCount = 0;
        for (int j = 0; j < 5; j++)
        {
            if ((categoryMask >> j & 1) != 0)
            {
                IntTable table = null;
                switch (j)
                {
                    case 0:
                        table = IntTable.load(1);
                        break;
                    case 1:
                        table = IntTable.load(3);
                        break;
                    default:
                        break;
                }
                for (int i = 0; i < table.rowCount; i++)
                {
                    if (GameEngine.getOwnedCount(j, i) > 0)
                    {
                        GameState.craftIndexes[GameState.craftCount] = i;
                        GameState.craftTypes[GameState.craftCount] = j;
                        GameState.craftNames[GameState.craftCount] = table.values[i][2];
                        GameState.craftImages[GameState.craftCount] = (short)table.values[i][3];
                        GameState.craftFrames[GameState.craftCount] = (short)table.values[i][4];
                        GameState.craftLevels[GameState.craftCount] = (short)table.values[i][11];
                        GameState.craftKeys[GameState.craftCount] = (short)table.values[i][1];
                        GameState.craftCounts[GameState.craftCount] = (short)GameEngine.getOwnedCount(j, i);
                        GameState.craftFlags[GameState.craftCount] = (byte)table.values[i][9];
                        GameState.craftCount++;
                        if (counter < 6)
                        {
                            Stages.setItemRowState(counter, true);
                            counter++;
                        }
                    }
                }
            }
        }
        GameCommands.initGrid(GameState.craftCount, 3, 1);
        for (int i = counter; i < 6; i++)
        {
            Stages.setItemRowState(i, false);
        }
        GameRules.setActiveLayer(10);
    }

    static void startStageTask()
    {
        if (GameState.materialOneRequired <= GameState.materialOneOwned && GameState.materialTwoRequired <= GameState.materialTwoOwned)
        {
            if (GameState.queueCount < GameState.unlockedSlots)
            {
                GameState.addItem(0, GameState.materialOneId, -GameState.materialOneRequired);
                GameState.addItem(0, GameState.materialTwoId, -GameState.materialTwoRequired);
                if (GameState.stageBoosted && GameState.boostAvailable)
                {
                    GameState.useBoost(1);
                    GameState.boostAvailable = false;
                }
                Stages.pushQueueEntry(GameState.queueCount, GameState.stageId, GameState.stageNameId, GameState.stageDurationSeconds, GameState.stageReward, GameState.rewardImage, GameState.stageBoosted);
                GameState.flyAnimating = true;
                GameState.flyFrame = 0;
                GameState.flyOffset = 0;
                GameRules.setTileEnabled(7, 49, true);
                Stages.showStageBanner();
                GameState.stageBoosted = false;
            }
            else
            {
                GameState.pendingMessage = 10;
                GameController.requestPop();
            }
            Stages.refreshStageStats();
            GameController.playIfEnabled(60);
        }
        else
        {
            GameController.playIfEnabled(55);
        }
    }

    private static void setSlotVisible(int idx, boolean visible)
    {
        int base = 13 + (idx - GameState.scrollIndex) * 8;
        int i;
        for (i = base; i < base + 8; i++)
        {
            GameRules.setTileEnabled(10, i, visible);
        }
        i = 19 + (idx - GameState.scrollIndex) * 8;
        int actionButton = 18 + (idx - GameState.scrollIndex) * 8;
        if (visible)
        {
            switch (GameState.shopItemCategories[GameState.shopScroll + idx])
            {
                case 0:
                    GameState.tileData[10][i][8] = 0;
                    GameRules.setTileEnabled(10, actionButton, false);
                    Renderer.setTouchable(10, base, false);
                    if (GameState.shopItemFlags[GameState.shopScroll + idx] > 0)
                    {
                        GameRules.setTileEnabled(10, 20 + (idx - GameState.scrollIndex) * 8, true);
                    }
                    else
                    {
                        GameRules.setTileEnabled(10, 20 + (idx - GameState.scrollIndex) * 8, false);
                    }
                    break;
                case 1:
                case 2:
                case 4:
                    GameState.tileData[10][i][8] = 0;
                    GameRules.setTileEnabled(10, actionButton, true);
                    Renderer.setTouchable(10, base, true);
                    GameRules.setTileEnabled(10, 20 + (idx - GameState.scrollIndex) * 8, false);
                    break;
                case 3:
                    GameState.tileData[10][i][8] = GameState.shopItemLevels[GameState.shopScroll + idx];
                    GameRules.setTileEnabled(10, actionButton, true);
                    Renderer.setTouchable(10, base, true);
                    GameRules.setTileEnabled(10, 20 + (idx - GameState.scrollIndex) * 8, false);
                    break;
                default:
                    break;
            }
            GameState.tileData[10][i][5] = GameState.shopItemImages[GameState.shopScroll + idx];
            GameState.tileData[10][i][6] = GameState.shopItemFrames[GameState.shopScroll + idx];
            GameSetup.queueSpriteLoad(1, GameState.tileData[10][i][5]);
        }
        else
        {
            GameRules.setTileEnabled(10, base, true);
            Renderer.setTouchable(10, base, false);
            GameRules.setTileEnabled(10, actionButton, false);
            GameRules.setTileEnabled(10, 20 + (idx - GameState.scrollIndex) * 8, false);
        }
    }

    private static void resetListVisibility()
    {
        GameState.stageCompleted = false;
        GameState.lockedButtonPressed = new boolean[6];
        for (int j = 0; j < 6; j++)
        {
            GameState.lockedButtonPressed[j] = true;
        }
        int lockedCount = GameState.unlockedStages - 3 < 6 ? GameState.unlockedStages - 3 : 6;
        for (int j = 0; j < lockedCount; j++)
        {
            if (GameState.slotTimes[j] < System.currentTimeMillis())
            {
                short buttonX = GameState.tileData[13][11 + j][2];
                short buttonY = GameState.tileData[13][11 + j][3];
                GameState.lockedButtons[j].setAnimation(4, -1, true);
                GameState.lockedButtons[j].setPosition(buttonX, buttonY);
                GameState.lockedButtons[j].restart();
                GameState.lockedButtons[j].draw();
                GameState.tileData[13][50 + j][10] = 0;
            }
        }
        GameState.slotPressed = new boolean[3];
        for (int j = 0; j < 3; j++)
        {
            short buttonX = GameState.tileData[13][8 + j][2];
            short buttonY = GameState.tileData[13][8 + j][3];
            if (j == 0)
            {
                GameState.slotButtons[0].setAnimation(2, -1, true);
            }
            else if (j == 1)
            {
                GameState.slotButtons[1].setAnimation(3, -1, true);
            }
            else
            {
                GameState.slotButtons[2].setAnimation(0, -1, true);
            }
            GameState.slotButtons[j].setPosition(buttonX, buttonY);
            GameState.slotButtons[j].restart();
            GameState.slotPressed[j] = true;
        }
        for (int j = 0; j < 6; j++)
        {
            GameState.tileData[13][64 + j][10] = 0;
            short buttonX = GameState.tileData[13][11 + j][2];
            int buttonY = GameState.tileData[13][11 + j][3] + 50;
            GameState.tileData[13][64 + j][2] = (short)buttonX;
            GameState.tileData[13][64 + j][3] = (short)buttonY;
        }
        for (int j = 0; j < 9; j++)
        {
            GameRules.setTileEnabled(13, 8 + j, false);
            Renderer.setTouchable(13, 8 + j, false);
        }
        for (int j = 0; j <= (GameState.unlockedStages < 3 ? GameState.unlockedStages : 2); j++)
        {
            GameRules.setTileEnabled(13, 8 + j, true);
            Renderer.setTouchable(13, 8 + j, true);
            GameState.tileData[13][8 + j][5] = 36;
            int frame = 0;
            switch (j)
            {
                case 0:
                    frame = 2;
                    break;
                case 1:
                    frame = 3;
                    break;
                case 2:
                    frame = 0;
                    break;
                default:
                    break;
            }
            GameState.tileData[13][8 + j][6] = (short)frame;
        }
        if (GameState.unlockedStages < 9)
        {
            int frame = 11;
            switch (GameState.stageState)
            {
                case 0:
                {
                    if (GameScreens.isTaskCompleted(Renderer.getStageItem(GameState.unlockedStages)))
                    {
                        frame = 1;
                        boolean stageReady = Renderer.isStageReady(GameState.unlockedStages);
                        boolean helpersPresent = Renderer.hasHelpers();
                        GameState.stageReady = stageReady && helpersPresent;
                        if (GameState.stageReady)
                        {
                            Renderer.setStageState((short)1);
                            frame = 5;
                            short buttonX = GameState.tileData[13][8 + GameState.unlockedStages][2];
                            short buttonY = GameState.tileData[13][8 + GameState.unlockedStages][3];
                            GameState.stageButton.setSprite(GameState.sprites[36]);
                            GameState.stageButton.setAnimation(1, -1, true);
                            GameState.stageButton.setPosition(buttonX, buttonY);
                        }
                    }
                    break;
                }
                case 1:
                {
                    frame = 1;
                    boolean stageReady = Renderer.isStageReady(GameState.unlockedStages);
                    boolean helpersPresent = Renderer.hasHelpers();
                    GameState.stageReady = stageReady && helpersPresent;
                    if (GameState.stageReady)
                    {
                        frame = 5;
                        short buttonX = GameState.tileData[13][8 + GameState.unlockedStages][2];
                        short buttonY = GameState.tileData[13][8 + GameState.unlockedStages][3];
                        GameState.stageButton.setSprite(GameState.sprites[36]);
                        GameState.stageButton.setAnimation(1, -1, true);
                        GameState.stageButton.setPosition(buttonX, buttonY);
                    }
                    break;
                }
                case 2:
                    frame = 8;
                    break;
                case 3:
                {
                    frame = 12;
                    short buttonX = GameState.tileData[13][8 + GameState.unlockedStages][2];
                    short buttonY = GameState.tileData[13][8 + GameState.unlockedStages][3];
                    GameState.stageButton.setSprite(GameState.sprites[36]);
                    GameState.stageButton.setAnimation(5, -1, true);
                    GameState.stageButton.setPosition(buttonX, buttonY);
                    break;
                }
                default:
                    break;
            }
            GameState.tileData[13][8 + GameState.unlockedStages][5] = 36;
            GameState.tileData[13][8 + GameState.unlockedStages][6] = (short)frame;
            GameRules.setTileEnabled(13, 8 + GameState.unlockedStages, true);
            Renderer.setTouchable(13, 8 + GameState.unlockedStages, true);
        }
        for (int j = 3; j < (GameState.unlockedStages < 9 ? GameState.unlockedStages : 9); j++)
        {
            GameRules.setTileEnabled(13, 8 + j, true);
            Renderer.setTouchable(13, 8 + j, true);
            GameState.tileData[13][8 + j][5] = 36;
            GameState.tileData[13][8 + j][6] = 9;
            int lockIdx = j - 3;
            if (GameState.lockedButtons[lockIdx] != null && GameState.lockedButtons[lockIdx].isFinished() && GameState.slotTimes[lockIdx] < System.currentTimeMillis())
            {
                short buttonX = GameState.tileData[13][11 + lockIdx][2];
                short buttonY = GameState.tileData[13][11 + lockIdx][3];
                GameState.lockedButtons[lockIdx].setAnimation(4, -1, true);
                GameState.lockedButtons[lockIdx].setPosition(buttonX, buttonY);
                GameState.lockedButtons[lockIdx].restart();
                GameState.lockedButtonPressed[lockIdx] = false;
            }
        }
        GameState.effects = new Unit[6];
    }

    private static void showStageBanner()
    {
        if (GameState.bannerVisible)
        {
            GameState.bannerTimer = 0;
        }
        else
        {
            GameState.bannerVisible = true;
            GameState.bannerState = '\u0001';
            GameState.bannerTimer = 0;
            GameRules.setTileEnabled(7, 56, true);
            Renderer.setTouchable(7, 56, true);
        }
    }

    static void toggleCollectButton(boolean visible)
    {
        if (visible)
        {
            if (GameState.tileData[13][45][10] == 0)
            {
                GameState.tileData[13][45][5] = 1144;
                GameRules.setTileEnabled(13, 45, true);
                GameState.tileData[13][8][10] = 0;
            }
        }
        else
        {
            GameRules.setTileEnabled(13, 45, false);
            GameState.tileData[13][45][5] = -1;
            GameState.tileData[13][8][10] = 1;
        }
    }

    static void refreshStageStats()
    {
        GameState.materialOneOwned = GameEngine.getOwnedCount(0, GameState.materialOneId);
        GameState.materialTwoOwned = GameEngine.getOwnedCount(0, GameState.materialTwoId);
        if (GameState.materialOneId == GameState.materialTwoId && GameState.materialOneRequired + GameState.materialTwoRequired > GameState.materialOneOwned)
        {
            if (GameState.materialOneOwned <= GameState.materialOneRequired)
            {
                GameState.materialTwoOwned = 0;
            }
            else
            {
                GameState.materialOneOwned = GameState.materialOneRequired;
                GameState.materialTwoOwned -= GameState.materialOneRequired;
            }
        }
        boolean materialOneUnbuyable = false;
        boolean materialTwoUnbuyable = false;
        if (GameState.materialOneId >= 27)
        {
            materialOneUnbuyable = true;
        }
        if (GameState.materialTwoId >= 27)
        {
            materialTwoUnbuyable = true;
        }
        boolean allAvailable = true;
        if (GameState.materialOneRequired <= GameState.materialOneOwned)
        {
            GameRules.setTileEnabled(7, 6, true);
            GameRules.setTileEnabled(7, 8, false);
            GameRules.setTileEnabled(7, 23, false);
            GameRules.setTileEnabled(7, 25, false);
        }
        else
        {
            allAvailable = false;
            GameRules.setTileEnabled(7, 6, false);
            GameRules.setTileEnabled(7, 25, materialOneUnbuyable);
            Renderer.setTouchable(7, 25, materialOneUnbuyable);
            GameRules.setTileEnabled(7, 8, !materialOneUnbuyable);
            Renderer.setTouchable(7, 8, !materialOneUnbuyable);
            GameRules.setTileEnabled(7, 23, !materialOneUnbuyable);
        }
        if (GameState.materialTwoRequired <= GameState.materialTwoOwned)
        {
            GameRules.setTileEnabled(7, 11, true);
            GameRules.setTileEnabled(7, 13, false);
            GameRules.setTileEnabled(7, 24, false);
            GameRules.setTileEnabled(7, 26, false);
        }
        else
        {
            allAvailable = false;
            GameRules.setTileEnabled(7, 11, false);
            if (GameState.materialOneId == GameState.materialTwoId && GameRules.isTileActive(7, 8))
            {
                GameRules.setTileEnabled(7, 13, false);
                Renderer.setTouchable(7, 13, false);
                GameRules.setTileEnabled(7, 24, false);
            }
            else
            {
                GameRules.setTileEnabled(7, 13, !materialTwoUnbuyable);
                Renderer.setTouchable(7, 13, !materialTwoUnbuyable);
                GameRules.setTileEnabled(7, 24, !materialTwoUnbuyable);
            }
            GameRules.setTileEnabled(7, 26, materialTwoUnbuyable);
            Renderer.setTouchable(7, 26, materialTwoUnbuyable);
        }
        if (GameState.stageBoostCost > 0 && GameState.boostCount > 0 && !GameState.boostAvailable)
        {
            GameRules.setTileEnabled(7, 18, true);
            Renderer.setTouchable(7, 18, true);
        }
        else
        {
            GameRules.setTileEnabled(7, 18, false);
            Renderer.setTouchable(7, 18, false);
        }
        if (allAvailable)
        {
            GameState.tileData[7][42][5] = 20;
            GameState.tileData[7][42][6] = 48;
            Renderer.setTouchable(7, 42, true);
        }
        else
        {
            GameState.tileData[7][42][5] = 20;
            GameState.tileData[7][42][6] = 49;
            Renderer.setTouchable(7, 42, true);
        }
        Renderer.rebuildScrollGroups(7);
    }

    static void loadItemTables()
    {
        GameState.collectionCounts = new int[60];
        for (int i = 0; i < 60; i++)
        {
            GameState.collectionCounts[i] = GameState.encode(0);
        }
        GameState.collectionRowCounts = new int[4];
        for (int i = 0; i < 4; i++)
        {
            GameState.collectionRowCounts[i] = 0;
        }
        GameState.collectionKeys = new short[15];
        GameState.collectionLevels = new byte[15];
        GameState.partyCoinReward = new int[15];
        GameState.partyExpReward = new int[15];
        GameState.collectionWeights = new byte[60];
        IntTable table = IntTable.load(16);
        for (int i = 0; i < 15; i++)
        {
            GameState.collectionKeys[i] = (short)table.values[i][1];
            GameState.collectionLevels[i] = (byte)table.values[i][4];
            GameState.partyCoinReward[i] = table.values[i][5];
            GameState.partyExpReward[i] = table.values[i][6];
        }
        table = IntTable.load(17);
        for (int i = 0; i < 60; i++)
        {
            GameState.collectionWeights[i] = (byte)table.values[i][3];
        }
    }

    static void setQuestSlot(int idx, boolean visible)
    {
        int base = 12 + idx * 16;
        if (GameState.queueScroll + idx + GameState.scrollIndex < GameState.queueCount)
        {
            GameRules.setTileEnabled(22, 14 + 16 * idx, false);
            GameRules.setTileEnabled(22, 12 + idx * 16, visible);
            Renderer.setTouchable(22, 12 + idx * 16, visible);
            GameRules.setTileEnabled(22, 26 + idx * 16, visible);
            GameRules.setTileEnabled(22, 27 + idx * 16, visible);
            GameRules.setTileEnabled(22, 21 + idx * 16, false);
            GameRules.setTileEnabled(22, 22 + idx * 16, false);
            Renderer.setTouchable(22, 22 + idx * 16, false);
            GameRules.setTileEnabled(22, 23 + idx * 16, false);
            GameRules.setTileEnabled(22, 15 + idx * 16, visible);
            GameController.setLabel(GameController.getText(GameState.queueNames[idx + GameState.queueScroll + GameState.scrollIndex]), 22, 15 + idx * 16);
            if (!GameState.questMode)
            {
                GameRules.setTileEnabled(22, 24 + idx * 16, visible);
                GameController.setLabel(GameState.queueLabels[idx + GameState.queueScroll + GameState.scrollIndex], 22, 24 + idx * 16);
            }
        }
        else
        {
            if (GameState.queueScroll + idx < GameState.queueMax)
            {
                for (int i = base; i < base + 16; i++)
                {
                    GameRules.setTileEnabled(22, i, false);
                }
                GameRules.setTileEnabled(22, 12 + idx * 16, visible);
                Renderer.setTouchable(22, 12 + idx * 16, visible);
                if (GameState.orderScroll + idx + GameState.scrollIndex < GameState.queueMax)
                {
                    GameState.queueNames[GameState.queueScroll + idx + GameState.scrollIndex] = 197;
                    GameState.timerState[GameState.queueScroll + idx + GameState.scrollIndex] = 1;
                }
            }
            if (!GameState.questMode && idx + GameState.queueScroll + GameState.scrollIndex < GameState.queueMax && idx + GameState.queueScroll + GameState.scrollIndex < GameState.unlockedSlots)
            {
                if (!GameRules.isTileActive(22, 24 + 16 * idx))
                {
                    GameRules.setTileEnabled(22, 14 + 16 * idx, true);
                }
                else
                {
                    GameRules.setTileEnabled(22, 14 + 16 * idx, false);
                }
                GameController.setLabel(GameController.getText(GameState.queueNames[idx + GameState.queueScroll + GameState.scrollIndex]), 22, 14 + 16 * idx);
            }
        }
        if (visible)
        {
            if (idx < 5 && GameState.queueScroll + idx < GameState.queueMax)
            {
                int icon = 27 + 16 * idx;
                int flyingIcon = 26 + 16 * idx;
                if (GameState.queueImages[GameState.queueScroll + idx + GameState.scrollIndex] > 0)
                {
                    GameState.tileData[22][icon][5] = (short)GameState.queueImages[GameState.queueScroll + idx + GameState.scrollIndex];
                    GameState.tileData[22][flyingIcon][5] = (short)GameState.queueImages[GameState.queueScroll + idx + GameState.scrollIndex];
                    GameState.tileData[22][icon][6] = 0;
                    GameState.tileData[22][flyingIcon][6] = 0;
                }
                else
                {
                    GameState.tileData[22][icon][10] = 0;
                    GameState.tileData[22][flyingIcon][10] = 0;
                }
                GameSetup.queueSpriteLoad(1, GameState.tileData[22][icon][5]);
            }
        }
        else
        {
            GameRules.setTileEnabled(22, 27 + idx * 16, false);
            GameRules.setTileEnabled(22, 26 + 16 * idx, false);
        }
        Stages.setPanelState(false, idx);
    }

    static void claimQueueEntry(int idx)
    {
        if (GameState.entryRemoving)
        {
            return;
        }
        IntTable stages = IntTable.load(7);
        int row = 0;
        int boostedTaskId = 0;
        for (int i = 0; i < 83; i++)
        {
            if (GameState.queueIds[idx] == stages.values[i][1])
            {
                if (GameState.queueBoosted[idx])
                {
                    boostedTaskId = stages.values[i][13];
                }
                row = i;
                break;
            }
        }
        int itemId = stages.values[row][18];
        int storageNeeded = GameEngine.countItems(5) + Unit.sumBonusCounts(2) + 1;
        if (storageNeeded > Renderer.getCapacity())
        {
            GameState.pendingMessage = 2;
            GameController.queueAction(17);
        }
        else
        {
            if (GameState.queueBoosted[idx])
            {
                GameState.addItem(0, itemId + 1, 1);
                GameState.trackEvent(boostedTaskId, 1, 25);
                updateAchievements(boostedTaskId, 1, 25);
            }
            else
            {
                GameState.addItem(0, itemId, 1);
                GameState.trackEvent(GameState.queueIds[idx], 1, 25);
                updateAchievements(GameState.queueIds[idx], 1, 25);
            }
            int reward;
            GameEngine.processLevelGains(reward = stages.values[row][16]);
            // the coins the recipe's detail shows (+the product's value, table 1 col 7)
            GameEngine.addCoins(IntTable.load(1).values[itemId][7]);
            GameState.lastReward = reward;
            GameCommands.scrollToSlot(idx - GameState.queueScroll - GameState.scrollIndex);
            int slot = idx - GameState.queueScroll - GameState.scrollIndex;
            GameState.tileData[22][26 + slot * 16][5] = GameState.tileData[22][27 + slot * 16][5];
            GameState.tileData[22][26 + slot * 16][6] = GameState.tileData[22][27 + slot * 16][6];
            GameRules.setTileEnabled(22, 26 + slot * 16, true);
            GameRules.setTileEnabled(22, 27 + slot * 16, false);
            GameState.entryRemoving = true;
            GameState.removeFrame = 0;
            GameState.removingIndex = slot;
        }
    }

    static void loadGiftItems(int categoryMask)
    {
        int row = 0;
        GameState.giftScroll = 0;
        GameState.giftCount = 0;
        if ((categoryMask >> 0 & 1) != 0)
        {
            IntTable table = IntTable.load(1);
            for (int i = 0; i < 117; i++)
            {
                if (table.values[i][14] > 0 && table.values[i][11] <= GameState.getLevel())
                {
                    GameState.giftItemIds[GameState.giftCount] = i;
                    GameState.giftTypes[GameState.giftCount] = 0;
                    GameState.giftNames[GameState.giftCount] = table.values[i][2];
                    GameState.giftImages[GameState.giftCount] = (short)table.values[i][3];
                    GameState.giftFrames[GameState.giftCount] = (short)table.values[i][4];
                    GameState.giftLevels[GameState.giftCount] = (short)table.values[i][11];
                    GameState.giftKeys[GameState.giftCount] = (short)table.values[i][1];
                    GameState.giftCount++;
                    if (row < 6)
                    {
                        Stages.setRowState(row, true);
                        row++;
                    }
                }
            }
        }
        for (int i = row; i < 6; i++)
        {
            Stages.setRowState(i, false);
        }
        GameRules.setActiveLayer(10);
    }

    static boolean handleStageScreen(int action) throws Exception
    {
        if (action == 0)
        {
            GameRules.setActiveLayer(7);
            GameController.resetTimer();
            GameState.savedTab = GameState.questTab;
            GameState.stageCursor = 0;
        }
        if (action == 1)
        {
            loadStageData();
            GameCommands.setHighlighted(false);
            Renderer.setTouchable(7, 51, true);
            GameRules.setActiveLayer(7);
            GameState.stageCursor = 0;
        }
        if (action == 5)
        {
            if (GameState.savedTab >= '\0' && GameState.savedTab <= '\u0002')
            {
                GameState.questTab = GameState.savedTab;
            }
            Renderer.setTouchable(7, 42, false);
            Renderer.setTouchable(7, 51, false);
            Renderer.setTouchable(7, 18, false);
            Renderer.setTouchable(7, 46, false);
            GameRules.setTileEnabled(7, 46, false);
            GameState.secondaryTab = '\0';
            GameState.stageScroll = 0;
            GameRules.setActiveLayer(7);
            GameState.unloadLayer(7);
            GameState.flyFrame = 0;
            GameState.flyAnimating = false;
            GameRules.setTileEnabled(7, 49, false);
        }
        if (action == 2)
        {
            GameController.setLabel(GameController.getText(846), 7, 58);
            int keyState = MathUtil.getReleasedKey();
            if (GameState.materialOneRequired <= GameState.materialOneOwned && GameState.materialTwoRequired <= GameState.materialTwoOwned)
            {
                GameState.tileData[7][47][10] = 1;
            }
            else
            {
                GameState.tileData[7][47][10] = 0;
            }
            if (GameState.materialOneRequired <= GameState.materialOneOwned && GameState.materialTwoRequired <= GameState.materialTwoOwned && !GameRules.isTileActive(7, 18))
            {
                GameState.stageCursor = -1;
            }
            else
            {
                // Move the cursor to the nearest option that can be chosen.
                boolean found = false;
                while (!found)
                {
                    found = WorldController.checkUnlockCondition();
                    if (!found)
                    {
                        if (GameState.stageCursor == 2)
                        {
                            GameState.stageCursor = 0;
                        }
                        else
                        {
                            GameState.stageCursor++;
                        }
                    }
                }
                boolean moved = false;
                int previous = GameState.stageCursor;
                if (keyState == 4 || keyState == 12)
                {
                    for (; !moved; moved = WorldController.checkUnlockCondition())
                    {
                        if (GameState.stageCursor == 2)
                        {
                            GameState.stageCursor = 0;
                        }
                        else
                        {
                            GameState.stageCursor++;
                        }
                    }
                }
                if (keyState == 3 || keyState == 10)
                {
                    for (; !moved; moved = WorldController.checkUnlockCondition())
                    {
                        if (GameState.stageCursor == 0)
                        {
                            GameState.stageCursor = 2;
                        }
                        else
                        {
                            GameState.stageCursor--;
                        }
                    }
                }
                if (previous != GameState.stageCursor)
                {
                    GameController.playIfEnabled(63);
                }
            }
            GameState.highlightRange(7, 27, 28, GameState.stageCursor, 3);
            if (keyState == 5 || keyState == 11)
            {
                if (GameState.stageCursor == 0)
                {
                    if (GameState.tileData[7][25][10] == 0)
                    {
                        GameState.selectedCommand = GameState.currentLayer << 16 | 8;
                    }
                    else
                    {
                        GameState.selectedCommand = GameState.currentLayer << 16 | 25;
                    }
                }
                else if (GameState.stageCursor == 1)
                {
                    if (GameState.tileData[7][26][10] == 0)
                    {
                        GameState.selectedCommand = GameState.currentLayer << 16 | 13;
                    }
                    else
                    {
                        GameState.selectedCommand = GameState.currentLayer << 16 | 26;
                    }
                }
                else
                {
                    GameState.selectedCommand = GameState.currentLayer << 16 | 18;
                }
                if (GameState.stageCursor != -1)
                {
                    GameRules.dispatchCommand(GameState.selectedCommand);
                }
            }
            if (GameState.materialOneRequired <= GameState.materialOneOwned && GameState.materialTwoRequired <= GameState.materialTwoOwned && keyState == 17)
            {
                GameState.selectedCommand = GameState.currentLayer << 16 | 42;
                GameRules.dispatchCommand(GameState.selectedCommand);
            }
            if (GameRules.isTileActive(7, 46) && keyState == 6)
            {
                GameState.selectedCommand = GameState.currentLayer << 16 | 46;
                GameRules.dispatchCommand(GameState.selectedCommand);
            }
            if (keyState == 19)
            {
                GameState.selectedCommand = GameState.currentLayer << 16 | 51;
                GameRules.dispatchCommand(GameState.selectedCommand);
            }
            if (GameState.stageCursor != -1)
            {
                GameState.tileData[7][48][10] = 1;
            }
            else
            {
                GameState.tileData[7][48][10] = 0;
            }
            GameController.tickSpriteLoading(1);
            if (GameState.overlayActive)
            {
                GameRules.updateStateMachine();
            }
            if (GameState.flyAnimating)
            {
                GameState.flyFrame++;
                GameState.flyOffset = GameState.flyFrame * GameState.flyFrame;
                GameState.tileData[7][49][2] = (short)(GameState.tileData[7][32][2] + GameState.flyOffset);
                GameState.tileData[7][49][3] = (short)(GameState.tileData[7][32][3] - 10 * GameState.flyFrame);
                if (GameState.flyFrame > 50 || GameState.tileData[7][49][2] > MathUtil.screenWidth())
                {
                    GameState.flyFrame = 0;
                    GameState.flyAnimating = false;
                    GameState.flyOffset = 0;
                    GameRules.setTileEnabled(7, 49, false);
                }
            }
            if (GameState.bannerVisible)
            {
                GameState.bannerTimer++;
                if (GameState.bannerState == '\u0001' && GameState.tweens[GameState.bannerAnimIndex] == null)
                {
                    GameState.bannerState = '\u0002';
                    GameRules.setTileEnabled(7, 56, true);
                    Renderer.setTouchable(7, 56, true);
                    GameRules.setActiveLayer(7);
                }
                if (GameState.bannerState == '\u0002')
                {
                    GameRules.setTileEnabled(7, 56, true);
                    Renderer.setTouchable(7, 56, true);
                    if (GameState.bannerTimer > 50)
                    {
                        GameState.bannerState = '\u0003';
                        hideStageBanner();
                    }
                }
                if (GameState.bannerState == '\u0003' && GameState.tweens[GameState.bannerAnimIndex] == null)
                {
                    GameState.bannerVisible = false;
                    GameState.bannerTimer = 0;
                    GameState.bannerState = '\0';
                    GameRules.setTileEnabled(7, 56, false);
                    Renderer.setTouchable(7, 56, false);
                    GameRules.setActiveLayer(7);
                }
            }
        }
        if (action == 3)
        {
            if (GameRules.isTileActive(7, 46))
            {
                GameRules.setTileEnabled(7, 58, true);
            }
            else
            {
                GameRules.setTileEnabled(7, 58, false);
            }
            GameSetup.refreshAllTiles(7);
            Renderer.drawLabel(GameController.getText(180), 7, 50, 0, 0);
            Renderer.drawLabel(GameController.getText(GameState.materialOneNameId), 7, 5, 0, 0);
            Renderer.drawLabel(Integer.toString(GameState.materialOneOwned) + " / " + GameState.materialOneRequired, 7, 7, 0, 0);
            Renderer.drawLabel("+", 7, 14, 0, 0);
            Renderer.drawLabel(GameController.getText(GameState.materialTwoNameId), 7, 10, 0, 0);
            Renderer.drawLabel(Integer.toString(GameState.materialTwoOwned) + " / " + GameState.materialTwoRequired, 7, 12, 0, 0);
            if (GameRules.isTileActive(7, 8))
            {
                Renderer.drawLabel(Integer.toString(GameState.materialOneCost), 7, 21, 0, 0);
            }
            if (GameRules.isTileActive(7, 13))
            {
                Renderer.drawLabel(Integer.toString(GameState.materialTwoCost), 7, 22, 0, 0);
            }
            Renderer.drawLabel(GameController.getText(185), 7, 16, 0, 0);
            Renderer.drawLabel(Integer.toString(GameState.boostCount), 7, 19, 0, 0);
            Renderer.drawLabel("=", 7, 20, 0, 0);
            Renderer.drawLabel(GameController.getText(GameState.stageNameId), 7, 31, 0, 0);
            Renderer.drawLabel("+" + GameRules.formatNumber(GameState.rewardValue), 7, 35, 0, 0);
            Renderer.drawLabel("+" + GameRules.formatNumber(GameState.stageBonus), 7, 38, 0, 0);
            Renderer.drawLabel(GameState.stageDurationText, 7, 41, 0, 0);
            Renderer.drawLabel(GameController.getText(387), 7, 43, 0, 0);
            if (GameState.bannerVisible)
            {
                Renderer.drawLabel(GameController.getText(188) + " " + GameState.queueCount + "/" + GameState.unlockedSlots, 7, 57, 0, 0);
            }
            if (GameState.stageBoosted && GameRules.isTileActive(7, 52))
            {
                GameState.images[138].drawFrame(MathUtil.graphics, 11, 555, 194, 0);
            }
        }
        return false;
    }

    private static void scrollQuestList(int dir)
    {
        if (GameState.scrollGroups[1] == null)
        {
            return;
        }
        GameState.tabStart[GameState.questTab] += dir;
        int scroll = GameState.scrollGroups[1][8];
        GameState.listTotal = GameState.tabCount[GameState.selectedIndex];
        int visibleRows = GameState.tabCount[GameState.selectedIndex] - GameState.listScroll >= 4 ? 4 : GameState.tabCount[GameState.selectedIndex] % 4;
        for (int row = GameState.listScroll; row < GameState.listScroll + visibleRows; row++)
        {
            setListRowState(row, true);
        }
        for (int row = GameState.listScroll + visibleRows; row < GameState.listScroll + 4; row++)
        {
            setListRowState(row, false);
        }
        GameState.scrollGroups[1][8] = scroll + (GameState.tileData[22][115][2] - GameState.tileData[22][106][2]) * dir;
        GameRules.moveChain(1);
    }

    private static void drawMenuLabels()
    {
        GameSetup.refreshAllTiles(15);
        if (GameState.optionsShown)
        {
            Renderer.drawLabel(GameController.getText(63), 15, 1, 0, 0);
            for (int i = 0; i < GameState.visibleMenuOptionCount; i++)
            {
                Renderer.drawLabel(GameController.getText(GameState.visibleMenuOptions[GameState.listOffset + i]), 15, 3 + 2 * i, 0, 0);
            }
        }
        if (GameState.tipsPanel)
        {
            int titleId;
            if ((titleId = 10240 + (GameState.tipIndex - 1) * 2) == 10272)
            {
                titleId = 10274;
            }
            if (!GameState.isFeatureUnlocked() && titleId == 10244)
            {
                titleId = 10272;
            }
            int bodyId;
            if ((bodyId = 10241 + (GameState.tipIndex - 1) * 2) == 10273)
            {
                bodyId = 10275;
            }
            if (!GameState.isFeatureUnlocked() && bodyId == 10245)
            {
                bodyId = 10273;
            }
            Renderer.drawLabel(GameController.getText(80), 15, 50, 0, 0);
            Renderer.drawLabel(GameController.getText(35), 15, 49, 0, 0);
            Renderer.drawLabel(GameController.getText(titleId), 15, 56, 0, 0);
            Renderer.drawLabel(GameController.getText(454), 15, 57, 0, 0);
            Renderer.drawLabel(GameController.getText(455), 15, 58, 0, 0);
            MathUtil.setClip(15, 113, 209, 155);
            MathUtil.setClip(GameState.tileData[15][59][2], GameState.tileData[15][59][3], GameState.tileData[15][59][5], GameState.tileData[15][59][6]);
            Renderer.drawLabel(GameController.getText(bodyId), 15, 59, 0, GameState.tipScroll + 0);
            MathUtil.setClip(0, 0, MathUtil.screenWidth(), MathUtil.screenHeight());
        }
        if (GameState.creditsPanel)
        {
            Renderer.drawLabel(GameController.getText(75), 15, 19, 0, 0);
            MathUtil.setClip(GameState.tileData[15][20][2], GameState.tileData[15][20][3] + 0, GameState.tileData[15][21][5] + 50, GameState.tileData[15][21][6]);
            Renderer.drawLabel(GameState.creditsText, 15, 21, 0, GameState.creditsScroll);
            MathUtil.setClip(0, 0, MathUtil.screenWidth(), MathUtil.screenHeight());
        }
        if (GameState.settingsPanel)
        {
            Renderer.drawLabel(GameController.getText(65), 15, 23, 0, 0);
            for (int i = 0; i < GameState.settingsItems.length; i++)
            {
                if (GameState.settingsItems[i + GameState.listOffset] == 78)
                {
                    if (GameState.soundEnabled)
                    {
                        Renderer.drawLabel(GameController.getText(78) + GameController.getText(82), 15, 25 + 2 * i, 0, 0);
                    }
                    else
                    {
                        Renderer.drawLabel(GameController.getText(78) + GameController.getText(83), 15, 25 + 2 * i, 0, 0);
                    }
                }
                else if (GameState.settingsItems[i + GameState.listOffset] == 79)
                {
                    if (GameState.vibrationEnabled)
                    {
                        Renderer.drawLabel(GameController.getText(79) + GameController.getText(82), 15, 25 + 2 * i, 0, 0);
                    }
                    else
                    {
                        Renderer.drawLabel(GameController.getText(79) + GameController.getText(83), 15, 25 + 2 * i, 0, 0);
                    }
                }
                else
                {
                    Renderer.drawLabel(GameController.getText(GameState.settingsItems[i + GameState.listOffset]), 15, 25 + 2 * i, 0, 0);
                }
            }
        }
        if (GameState.soundPanel)
        {
            Renderer.drawLabel(GameController.getText(66), 15, 39, 0, 0);
            Renderer.drawLabel(GameController.getText(75), 15, 47, 0, 0);
            Renderer.drawLabel(GameController.getText(78), 15, 41, 0, 0);
            Renderer.drawLabel(GameController.getText(79), 15, 44, 0, 0);
            Renderer.drawLabel(GameState.soundEnabled ? GameController.getText(82) : GameController.getText(83), 15, 42, 0, 0);
            Renderer.drawLabel(GameState.vibrationEnabled ? GameController.getText(82) : GameController.getText(83), 15, 45, 0, 0);
        }
        if (GameState.debugPanel)
        {
            Renderer.drawLabel("L.50", 15, 89, 0, 0);
            Renderer.drawLabel("= 0", 15, 81, 0, 0);
            Renderer.drawLabel("= 0", 15, 75, 0, 0);
            Renderer.drawLabel("= 0", 15, 69, 0, 0);
            Renderer.drawLabel(Integer.toString(GameState.getGems()), 15, 77, 0, 0);
            Renderer.drawLabel(Integer.toString(GameState.getCoins()), 15, 71, 0, 0);
            Renderer.drawLabel(Integer.toString(GameState.getLevelSteps()), 15, 64, 0, 0);
            Renderer.drawLabel(Integer.toString(GameState.boostCount), 15, 83, 0, 0);
            Renderer.drawLabel(Integer.toString(GameState.debugItem), 15, 96, 0, 0);
            Renderer.drawLabel(GameState.debugItemName, 15, 97, 0, 0);
            Renderer.drawLabel("start quest", 15, 98, 0, 0);
            Renderer.drawLabel("PARTY", 15, 106, 0, 0);
            Renderer.drawLabel("EXPAN", 15, 108, 0, 0);
            Renderer.drawLabel("MANOR", 15, 110, 0, 0);
            Renderer.drawLabel(Integer.toString(GameState.getHeroCount(0)), 15, 122, 0, 0);
            Renderer.drawLabel(Integer.toString(GameState.getHeroCount(1)), 15, 125, 0, 0);
            Renderer.drawLabel(Integer.toString(GameState.getHeroCount(2)), 15, 128, 0, 0);
            Renderer.drawLabel(Integer.toString(GameState.getHeroCount(3)), 15, 131, 0, 0);
            Renderer.drawLabel(Integer.toString(GameState.getHeroCount(4)), 15, 134, 0, 0);
            Renderer.drawLabel(Integer.toString(GameState.getHeroCount(5)), 15, 137, 0, 0);
        }
        if (GameState.pushPanel)
        {
            Renderer.drawLabel(GameController.getText(74), 15, 139, 0, 0);
            Renderer.drawLabel(GameController.getText(30), 15, 141, 0, 0);
            Renderer.drawLabel(GameController.getText(31), 15, 143, 0, 0);
        }
    }

    static void applyCraftItem(int row)
    {
        GameController.playIfEnabled(47);
        switch (GameState.craftTypes[row + GameState.craftScroll])
        {
            case 0:
            case 1:
                GameState.addItem(GameState.craftTypes[row + GameState.craftScroll], GameState.craftIndexes[row + GameState.craftScroll], -1);
                break;
            default:
                break;
        }
        GameState.animalTimers[GameState.selectedBuilding][4] = System.currentTimeMillis() / 1000L;
        GameState.animals[GameState.selectedBuilding][2] |= 1;
        IntTable levels = IntTable.load(24);
        int level = GameState.animals[GameState.selectedBuilding][1] / GameState.settings[25];
        ScreenLogic.adjustCare(GameState.selectedBuilding, GameState.craftLevels[row + GameState.craftScroll] * levels.values[level][3] / GameState.getLevel());
        int helperKey;
        GameState.trackEvent(helperKey = GameState.helperKeys[0] + GameState.selectedBuilding, 1, 28);
        GameState.trackEvent(GameState.craftKeys[row + GameState.craftScroll], 1, 26);
        updateAchievements(helperKey, 1, 28);
        GameState.showNotice(756 + GameState.selectedBuilding, GameState.shopItemIconSets[GameState.selectedBuilding], GameState.shopItemIcons[GameState.selectedBuilding]);
        GameState.craftUsed = true;
        GameController.requestPop();
    }

    public static boolean toggleOptionOne()
    {
        return GameState.soundEnabled = !GameState.soundEnabled;
    }

    // the sound panel's second option (79, 15/43), as toggleOptionOne does for 78
    public static boolean toggleOptionTwo()
    {
        return GameState.vibrationEnabled = !GameState.vibrationEnabled;
    }

    private static void initAchievementBars()
    {
        GameState.achievementScroll = 0;
        for (int i = 0; i < 5; i++)
        {
            GameRules.setTileEnabled(19, 2 + 14 * i, true);
            GameRules.setTileEnabled(19, 15 + 14 * i, true);
            GameRules.setTileEnabled(19, 8 + 14 * i, true);
            GameRules.setTileEnabled(19, 11 + 14 * i, true);
            GameRules.setTileEnabled(19, 12 + 14 * i, true);
            GameRules.setTileEnabled(19, 13 + 14 * i, true);
            GameRules.setTileEnabled(19, 14 + 14 * i, true);
        }
        GameState.achievementBarWidths = new int[GameState.achievementCount];
        for (int i = 0; i < GameState.achievementCount; i++)
        {
            if (GameState.achievementTypes[i] == 5999)
            {
                if (GameState.decodeValue(GameState.achievementTargets[i]) > 0)
                {
                    GameState.achievementBarWidths[i] = 221 * GameState.decodeValue(GameState.achievementProgress[i]) / 15;
                }
                else
                {
                    GameState.achievementBarWidths[i] = 221;
                }
            }
            else if (GameState.decodeValue(GameState.achievementTargets[i]) > 0)
            {
                GameState.achievementBarWidths[i] = 221 * GameState.decodeValue(GameState.achievementProgress[i]) / GameState.decodeValue(GameState.achievementTargets[i]);
            }
            else
            {
                GameState.achievementBarWidths[i] = 221;
            }
        }
        GameController.resetTimer();
    }

    static void markEntryChecked(int slot)
    {
        long now = System.currentTimeMillis() / 1000L;
        GameState.queueDurations[slot] = 0;
        GameState.timerStart[slot] = now;
    }

    static void openSelectionPanel(boolean open, int type, int index)
    {
        if (open)
        {
            GameState.choosingItem = open;
            GameState.setBuildMode(false);
        }
        if (GameState.tutorialStep == -1 && !GameState.selectionLocked)
        {
            if (GameState.neighborIndex != 0)
            {
                WorldController.setWarpFlag(!open);
            }
            else
            {
                ScreenLogic.applyMenuVisibility(!open);
            }
        }
        int shown = open ? 1 : 0;
        int visible = !open && !GameState.selectionLocked ? 0 : 1;
        if (GameState.tutorialStep == 7)
        {
            GameState.tileData[1][73][10] = 0;
            GameState.tileData[1][73][18] = 0;
        }
        else
        {
            GameState.tileData[1][73][10] = (short)visible;
            GameState.tileData[1][73][18] = (short)visible;
        }
        for (int i = 75; i <= 83; i++)
        {
            GameRules.setTileEnabled(1, i, open);
            GameState.tileData[1][i][18] = (short)shown;
        }
        if (open)
        {
            GameState.travelMode = type;
            IntTable table = null;
            int rows = 0;
            int first = 0;
            switch (GameState.travelMode)
            {
                case 0:
                    rows = 12;
                    table = IntTable.load(2);
                    first = 1;
                    GameState.destinationCount = 11;
                    break;
                case 1:
                    rows = 8;
                    table = IntTable.load(21);
                    GameState.destinationCount = 0;
                    break;
                default:
                    break;
            }
            GameState.destinationOffset = index - 1;
            GameState.destinationIcons = new int[rows];
            GameState.destinationFrames = new int[rows];
            GameState.selectionPrices = new int[rows];
            GameState.destinationIds = new int[rows];
            int slot = 0;
            for (int i = first; i < rows; i++)
            {
                switch (GameState.travelMode)
                {
                    case 0:
                        slot = table.values[i][5] - 1;
                        if (table.values[i][8] <= GameState.getLevel())
                        {
                            GameState.destinationIcons[slot] = table.values[i][3];
                            GameState.destinationFrames[slot] = table.values[i][4] - 12;
                        }
                        else
                        {
                            GameState.destinationIcons[slot] = 20;
                            GameState.destinationFrames[slot] = 126;
                        }
                        GameState.selectionPrices[slot] = table.values[i][6];
                        GameState.destinationIds[slot] = i;
                        break;
                    case 1:
                        if (table.values[i][3] > -1)
                        {
                            GameState.destinationIcons[slot] = table.values[i][3];
                            GameState.destinationFrames[slot] = table.values[i][4];
                            GameState.selectionPrices[slot] = 0;
                            GameState.destinationIds[slot] = i;
                            slot++;
                            GameState.destinationCount++;
                            break;
                        }
                        GameState.destinationIcons[slot] = -1;
                        GameState.destinationFrames[slot] = -1;
                        break;
                    default:
                        break;
                }
            }
            GameState.selectionIndex = index;
            if (GameState.travelMode == 0)
            {
                GameRules.focusOn(GameState.destinationIds[GameState.selectionIndex]);
            }
            ScreenLogic.refreshVisibleSlots();
            GameRules.setActiveLayer(1);
            return;
        }
        Renderer.rebuildScrollGroups(1);
        GameState.destinationIcons = null;
        GameState.destinationFrames = null;
        GameState.selectionPrices = null;
        GameState.destinationIds = null;
    }

    static void selectOptionThree()
    {
        GameController.playIfEnabled(60);
        Renderer.toggleRowDetails(3);
    }

    static void selectOptionFour()
    {
        GameController.playIfEnabled(60);
        GameRules.refreshSlots(4);
    }

    // The buy button of the first locked row (22+16r): buys the next slot of the queue (state 11)
    // or of the orders (state 27) for the price shown on 24+16r.
    static void buyNextSlot()
    {
        boolean orders = GameController.currentState() == 27;
        int capacity = orders ? GameState.orderSlots : GameState.unlockedSlots;
        int price = GameState.slotPrice(capacity + 1);
        if (GameEngine.trySpendGems(price))
        {
            GameController.playIfEnabled(48);
            capacity++;
            if (orders)
            {
                GameState.orderSlots = capacity;
                GameController.refreshSlotPanel();
            }
            else
            {
                GameState.unlockedSlots = capacity;
                GameCommands.refreshEntryList();
            }
            GameCommands.initGrid(capacity == GameState.queueMax ? capacity : capacity + 1, 3, 1);
        }
        else
        {
            GameController.playIfEnabled(55);
            GameState.hintText = MathUtil.replaceToken(GameController.getText(381), "%d", GameRules.formatNumber(price - GameState.getGems()));
            GameState.hintId = 19;
            GameState.messageVisible = true;
            GameState.shopPromptPending = true;
            GameController.pushState(34);
        }
    }

    static void openFirstEntry()
    {
        switch (GameController.currentState())
        {
            case 11:
                if (GameState.queueScroll + GameState.scrollIndex + 0 < GameState.unlockedSlots)
                {
                    toggleEntryList(GameState.scrollIndex + 0);
                }
                break;
            case 27:
                if (GameState.orderScroll + GameState.scrollIndex + 0 < GameState.orderSlots)
                {
                    toggleEntryList(GameState.scrollIndex + 0);
                    return;
                }
                break;
            default:
                break;
        }
    }

    static void toggleEntryList(int slot)
    {
        if (GameController.currentState() == 27)
        {
            if (!GameState.orderMode)
            {
                GameController.playIfEnabled(60);
            }
            else if (GameState.tutorialStep != 25)
            {
                GameController.playIfEnabled(56);
            }
            if (GameState.tutorialStep >= 28 && GameState.tutorialStep <= 30 && !GameState.orderMode)
            {
                return;
            }
            if (GameState.tutorialStep == 25)
            {
                if (!GameState.orderMode)
                {
                    GameController.enterMode(true);
                }
                return;
            }
            if (GameState.orderMode)
            {
                GameController.enterMode(false);
                return;
            }
            GameState.listTotal = 0;
            GameState.listScroll = 0;
            GameState.listSelection = 0;
            GameState.listTotal = GameState.recipeCount;
            if (slot == -1 || GameState.orderScroll + slot >= GameState.activeOrderCount)
            {
                GameController.enterMode(true);
            }
            return;
        }
        if (!GameState.questMode)
        {
            GameController.playIfEnabled(60);
        }
        else
        {
            GameController.playIfEnabled(56);
        }
        if (GameState.questMode)
        {
            GameState.listTotal = 0;
            GameState.listScroll = 0;
            GameState.listSelection = 0;
            GameCommands.setLockedMode(false);
            return;
        }
        if (slot == -1 || GameState.queueScroll + slot >= GameState.queueCount)
        {
            GameCommands.setLockedMode(true);
        }
    }

    private static void openCashPurchase()
    {
        GameState.purchaseSource = 4;
        if (GameController.isPurchasePending())
        {
            GameState.errorCode = 5;
            GameController.pushState(42);
            return;
        }
        GameState.buyCash(GameState.cashIndices[2], "Cash");
        GameState.purchasePending = false;
        GameController.hideAllButtons();
    }

    // Runs the handler for a tile of menu layer 8; the command is (layer << 16) | tile.
    static void dispatchMenuCommand(int command)
    {
        switch (command)
        {
            case 524299:
                Renderer.onMenuTile11();
                return;
            case 524302:
                Renderer.onMenuTile14();
                return;
            case 524315:
                WorldController.openCashShop();
                return;
            case 524330:
                GameEngine.startPurchase();
                return;
            case 524345:
                openCashPurchase();
                return;
            case 524360:
                GameScreens.startPurchase();
                return;
            case 524375:
                GameController.openCashShop();
                return;
            case 524390:
                ScreenLogic.showCashPurchase();
                return;
            case 524401:
                GameCommands.onBackPressed();
                return;
            case 524408:
                GameCommands.buyCoinPack();
                return;
            case 524414:
                Renderer.onMenuTile126();
                return;
            case 524420:
                GameSetup.buyCoinOffer2();
                return;
            case 524426:
                GameRules.tryPurchase();
                return;
            case 524432:
                WorldController.buyCoinsWithGems();
                return;
            case 524438:
                GameEngine.buyLastCoinPack();
                return;
            case 524452:
                GameCommands.resetTaskSlots();
                return;
            case 524454:
                GameCommands.refreshStore();
                return;
            case 524456:
                GameCommands.enterDigit1();
                return;
            case 524458:
                GameCommands.enterDigit2();
                return;
            case 524460:
                GameCommands.enterDigit3();
                return;
            case 524462:
                GameCommands.enterDigit4();
                return;
            case 524464:
                GameCommands.enterDigit5();
                return;
            case 524466:
                GameCommands.enterDigit6();
                return;
            case 524468:
                GameCommands.enterDigit7();
                return;
            case 524470:
                GameCommands.enterDigit8();
                return;
            case 524472:
                GameCommands.enterDigit9();
                return;
            case 524474:
                GameCommands.enterDigit0();
                return;
            case 524476:
                GameCommands.submitCodeAction();
                return;
            case 524478:
                GameCommands.undoDigitAction();
                return;
            case 524480:
                GameCommands.flushPendingInput();
                return;
            case 524482:
                GameCommands.onMenuTile194();
                return;
            case 524484:
                GameController.showBuyMenu();
                return;
            case 524490:
                WorldController.handleDialogClose();
                return;
            case 524496:
                GameCommands.onBackPressed();
                return;
            case 524499:
                GameCommands.onProfileButton();
                return;
            case 524502:
                Renderer.onMenuTile214();
                break;
            default:
                break;
        }
    }

    // Maps a (group, variant) pair to its index; unknown pairs give 16.
    static int lookupVariantIndex(int group, int variant)
    {
        int index = 16;
        switch (group)
        {
            case 1:
                if (variant == 1)
                {
                    index = 0;
                    break;
                }
                if (variant == 2)
                {
                    index = 1;
                    break;
                }
                if (variant == 3)
                {
                    index = 2;
                    break;
                }
                if (variant == 4)
                {
                    index = 3;
                }
                break;
            case 2:
                if (variant == 1)
                {
                    index = 4;
                    break;
                }
                if (variant == 2)
                {
                    index = 5;
                    break;
                }
                if (variant == 3)
                {
                    index = 6;
                    break;
                }
                if (variant == 4)
                {
                    index = 7;
                }
                break;
            case 3:
                if (variant == 2)
                {
                    index = 8;
                    break;
                }
                if (variant == 3)
                {
                    index = 9;
                    break;
                }
                if (variant == 4)
                {
                    index = 10;
                    break;
                }
                if (variant == 5)
                {
                    index = 11;
                    break;
                }
                if (variant == 6)
                {
                    index = 12;
                }
                break;
            case 4:
                if (variant == 1)
                {
                    index = 13;
                    break;
                }
                if (variant == 2)
                {
                    index = 14;
                    break;
                }
                if (variant == 3)
                {
                    index = 15;
                    break;
                }
                if (variant == 4)
                {
                    index = 16;
                    break;
                }
                if (variant == 5)
                {
                    index = 17;
                    break;
                }
                if (variant == 6)
                {
                    index = 18;
                    break;
                }
                if (variant == 8)
                {
                    index = 19;
                }
                break;
            case 5:
                if (variant == 3)
                {
                    index = 20;
                    break;
                }
                if (variant == 4)
                {
                    index = 21;
                    break;
                }
                if (variant == 5)
                {
                    index = 22;
                }
                break;
            case 6:
                if (variant == 2)
                {
                    index = 23;
                    break;
                }
                if (variant == 6)
                {
                    index = 24;
                }
                break;
            case 8:
                if (variant == 4)
                {
                    index = 25;
                    break;
                }
                if (variant == 8)
                {
                    index = 26;
                }
                break;
            case 10:
                if (variant == 10)
                {
                    index = 27;
                }
                break;
            default:
                break;
        }
        return index;
    }

    // Picks a random point inside {minX, maxX, minY, maxY}.
    static void pickRandomPoint(int[] range, int[] point)
    {
        int x = MathUtil.random(range[0], range[1]);
        int y = MathUtil.random(range[2], range[3]);
        point[0] = x;
        point[1] = y;
    }

    // Fills {minX, maxX, minY, maxY} for the given zone.
    static void getZoneBounds(int zone, int[] bounds)
    {
        switch (zone)
        {
            case 0:
                bounds[0] = 24;
                bounds[1] = 48;
                bounds[2] = 24;
                bounds[3] = 48;
                return;
            case 1:
                bounds[0] = 0;
                bounds[1] = 24;
                bounds[2] = 48;
                bounds[3] = 72;
                return;
            case 2:
                bounds[0] = 24;
                bounds[1] = 48;
                bounds[2] = 48;
                bounds[3] = 72;
                return;
            case 3:
                bounds[0] = 48;
                bounds[1] = 72;
                bounds[2] = 48;
                bounds[3] = 72;
                return;
            case 4:
                bounds[0] = 48;
                bounds[1] = 72;
                bounds[2] = 24;
                bounds[3] = 48;
                return;
            case 5:
                bounds[0] = 48;
                bounds[1] = 72;
                bounds[2] = 0;
                bounds[3] = 24;
                return;
            case 6:
                bounds[0] = 0;
                bounds[1] = 24;
                bounds[2] = 72;
                bounds[3] = 96;
                return;
            case 7:
                bounds[0] = 24;
                bounds[1] = 48;
                bounds[2] = 72;
                bounds[3] = 96;
                return;
            case 8:
                bounds[0] = 48;
                bounds[1] = 72;
                bounds[2] = 72;
                bounds[3] = 96;
                return;
            case 9:
                bounds[0] = 72;
                bounds[1] = 96;
                bounds[2] = 72;
                bounds[3] = 96;
                return;
            case 10:
                bounds[0] = 72;
                bounds[1] = 96;
                bounds[2] = 48;
                bounds[3] = 72;
                return;
            case 11:
                bounds[0] = 72;
                bounds[1] = 96;
                bounds[2] = 24;
                bounds[3] = 48;
                return;
            case 12:
                bounds[0] = 72;
                bounds[1] = 96;
                bounds[2] = 0;
                bounds[3] = 24;
                break;
            default:
                break;
        }
    }

    // Checks whether the unit can be placed at the grid cell under the screen centre.
    static boolean checkAtScreenCenter(Unit unit, int[] area)
    {
        int[] screen = new int[2];
        int[] world = new int[2];
        screen[0] = MathUtil.screenWidth() >> 1;
        screen[1] = MathUtil.screenHeight() >> 1;
        GameRules.toLocalCoords(screen, world);
        GameEngine.screenToTile(world, screen);
        GameEngine.tileToScreen(screen, world);
        return GameState.canPlaceAt(unit, area, world[0], world[1]);
    }

    // True when any grid cell covered by the unit is off the map or flagged as blocked.
    static boolean isAreaBlocked(Unit unit)
    {
        int[] pos = new int[2];
        int[] cell = new int[2];
        pos[0] = unit.posX;
        pos[1] = unit.posY;
        GameEngine.screenToTile(pos, cell);
        cell[0] -= unit.width >> 1;
        cell[1] -= unit.height >> 1;
        boolean blocked = false;
        for (int dx = 0; dx < unit.width && !blocked; dx++)
        {
            for (int dy = 0; dy < unit.height && !blocked; dy++)
            {
                if (GameEngine.isInBounds(cell[0] + dx, cell[1] + dy))
                {
                    int index = (cell[1] + dy) * 96 + cell[0] + dx;
                    blocked = (GameState.collisionMap[index] & 1) != 0;
                }
                else
                {
                    blocked = true;
                }
            }
        }
        return blocked;
    }

    static void claimAchievementReward(int index)
    {
        int scroll = GameState.scrollGroups[0][9];
        if (GameState.achievementStates[index] == 1)
        {
            if (GameState.achievementCoins[index] > 0)
            {
                GameEngine.addCoins(GameState.achievementCoins[index]);
            }
            if (GameState.achievementExp[index] > 0)
            {
                GameEngine.processLevelGains(GameState.achievementExp[index]);
            }
            if (GameState.achievementGems[index] > 0)
            {
                GameState.addGems(GameState.achievementGems[index]);
            }
            GameState.achievementStates[index] = 2;
            GameScreens.updateSlotStates();
            Renderer.rebuildScrollGroups(19);
        }
        GameState.savedAchievementScroll = scroll;
    }

    static void unlockAchievement(int index)
    {
        if (GameState.achievementClaimIds[index] == -1)
        {
            GameState.achievementClaimIds[index] = GameState.achievementIds[index];
            GameState.achievementStates[index] = 1;
        }
    }

    // Advances every achievement that matches the event; returns 1 when one was completed.
    static int updateAchievements(int eventId, int amount, int eventType)
    {
        int completed = 0;
        if (GameState.tutorialStep != -1)
        {
            return 0;
        }
        for (int i = 0; i < GameState.achievementCount; i++)
        {
            int finished = -1;
            if (!GameState.achievementDone[i] && GameState.achievementTypes[i] == 2999 && eventType == 38)
            {
                if (eventId >= 2000 && eventId < 2999 && eventId % 2 == 1)
                {
                    GameState.achievementProgress[i] = GameState.encode(GameState.decodeValue(GameState.achievementProgress[i]) + amount);
                    if (GameState.decodeValue(GameState.achievementProgress[i]) >= GameState.decodeValue(GameState.achievementTargets[i]))
                    {
                        GameState.achievementProgress[i] = GameState.achievementTargets[i];
                        GameState.achievementDone[i] = true;
                        finished = i;
                    }
                    else if (GameState.decodeValue(GameState.achievementProgress[i]) < 0)
                    {
                        GameState.achievementProgress[i] = GameState.encode(0);
                    }
                }
            }
            else if (!GameState.achievementDone[i] && GameState.achievementTypes[i] == 5999 && eventType == 5)
            {
                if (eventId >= 5000 && eventId < 5999)
                {
                    int visited = eventId - 5000;
                    if (!GameState.visitedFlags[visited])
                    {
                        GameState.visitedFlags[visited] = true;
                        GameState.achievementProgress[i] = GameState.encode(GameState.decodeValue(GameState.achievementProgress[i]) + 1);
                        if (GameState.decodeValue(GameState.achievementProgress[i]) >= GameState.decodeValue(GameState.achievementTargets[i]))
                        {
                            GameState.achievementProgress[i] = GameState.achievementTargets[i];
                            GameState.achievementDone[i] = true;
                            finished = i;
                        }
                    }
                }
            }
            else if (!GameState.achievementDone[i] && GameState.achievementTypes[i] == 9998 && eventType == 42)
            {
                if (eventId >= GameState.helperKeys[0] && eventId <= GameState.helperKeys[9])
                {
                    int helper = eventId - GameState.helperKeys[0];
                    GameState.helperLevels[helper] = amount;
                    if (GameState.helperLevels[helper] >= 4)
                    {
                        GameState.helperLevels[helper] = 4;
                        GameState.achievementProgress[i] = GameState.encode(0);
                        for (int j = 0; j < GameState.decodeValue(GameState.achievementTargets[i]); j++)
                        {
                            if (GameState.helperLevels[j] >= 4)
                            {
                                GameState.achievementProgress[i] = GameState.encode(GameState.decodeValue(GameState.achievementProgress[i]) + 1);
                            }
                        }
                        if (GameState.decodeValue(GameState.achievementProgress[i]) >= GameState.decodeValue(GameState.achievementTargets[i]))
                        {
                            GameState.achievementProgress[i] = GameState.achievementTargets[i];
                            GameState.achievementDone[i] = true;
                            finished = i;
                        }
                    }
                }
            }
            else if (!GameState.achievementDone[i] && GameState.achievementTypes[i] == 2991 && eventType == 38)
            {
                if (eventId >= 2000 && eventId < 2999 && eventId % 2 == 1 && amount > 0)
                {
                    int helpers = ScreenLogic.countOwnedItems();
                    GameState.achievementProgress[i] = GameState.encode(helpers);
                    if (GameState.decodeValue(GameState.achievementProgress[i]) >= GameState.decodeValue(GameState.achievementTargets[i]))
                    {
                        GameState.achievementProgress[i] = GameState.achievementTargets[i];
                        GameState.achievementDone[i] = true;
                        finished = i;
                    }
                }
            }
            else
            {
                int match;
                if ((match = GameCommands.classifyMatch(GameState.achievementDone[i], GameState.achievementTypes[i], eventId, GameState.achievementTargetIds[i], eventType, false)) == 1)
                {
                    GameState.achievementProgress[i] = GameState.encode(GameState.decodeValue(GameState.achievementProgress[i]) + amount);
                    if (GameState.decodeValue(GameState.achievementProgress[i]) >= GameState.decodeValue(GameState.achievementTargets[i]))
                    {
                        GameState.achievementProgress[i] = GameState.achievementTargets[i];
                        GameState.achievementDone[i] = true;
                        finished = i;
                    }
                    else if (GameState.decodeValue(GameState.achievementProgress[i]) < 0)
                    {
                        GameState.achievementProgress[i] = GameState.encode(0);
                    }
                }
                else if (match == 2)
                {
                    if (amount >= GameState.decodeValue(GameState.achievementTargets[i]))
                    {
                        GameState.achievementProgress[i] = GameState.achievementTargets[i];
                        GameState.achievementDone[i] = true;
                        finished = i;
                    }
                    else
                    {
                        GameState.achievementProgress[i] = GameState.encode(amount);
                    }
                }
            }
            if (finished != -1)
            {
                if (GameState.decodeValue(GameState.achievementTargets[finished]) == 0 || GameState.achievementDone[finished])
                {
                    unlockAchievement(finished);
                    completed = 1;
                }
                if (GameController.currentState() != 38)
                {
                    GameScreens.setTimedEffect(true, finished);
                }
            }
        }
        return completed;
    }

    static void clearAchievementData()
    {
        GameState.achievementIds = null;
        GameState.achievementTitles = null;
        GameState.achievementDescriptions = null;
        GameState.achievementIcons = null;
        GameState.achievementFrames = null;
        GameState.achievementTypes = null;
        GameState.achievementProgress = null;
        GameState.achievementTargets = null;
        GameState.achievementTargetIds = null;
        GameState.achievementDone = null;
        GameState.achievementRewardTypes = null;
        GameState.achievementCoins = null;
        GameState.achievementExp = null;
        GameState.achievementGems = null;
        GameState.achievementClaimIds = null;
        GameState.achievementStates = null;
        GameState.visitedFlags = null;
        GameState.helperLevels = null;
        GameState.achievementHistory = null;
    }

    static void loadAchievementData()
    {
        IntTable table = IntTable.load(25);
        for (int i = 0; i < GameState.achievementCount; i++)
        {
            if (GameState.achievementIds[i] == -1)
            {
                GameState.achievementIds[i] = table.values[i][1];
                GameState.achievementTitles[i] = GameController.getText(table.values[i][3]);
                GameState.achievementDescriptions[i] = GameController.getText(table.values[i][6]);
                GameState.achievementIcons[i] = table.values[i][4];
                GameState.achievementFrames[i] = table.values[i][5];
                GameState.achievementTypes[i] = table.values[i][7];
                GameState.achievementProgress[i] = GameState.encode(0);
                GameState.achievementTargets[i] = GameState.encode(table.values[i][8]);
                GameState.achievementTargetIds[i] = table.values[i][9];
                GameState.achievementDone[i] = false;
                GameState.achievementRewardTypes[i] = table.values[i][10];
                GameState.achievementCoins[i] = table.values[i][11];
                GameState.achievementExp[i] = table.values[i][12];
                GameState.achievementGems[i] = table.values[i][13];
            }
            else if (GameState.achievementIds[i] == table.values[i][1])
            {
                GameState.achievementTitles[i] = GameController.getText(table.values[i][3]);
                GameState.achievementDescriptions[i] = GameController.getText(table.values[i][6]);
                GameState.achievementIcons[i] = table.values[i][4];
                GameState.achievementFrames[i] = table.values[i][5];
                GameState.achievementTypes[i] = table.values[i][7];
                GameState.achievementTargets[i] = GameState.encode(table.values[i][8]);
                GameState.achievementTargetIds[i] = table.values[i][9];
                GameState.achievementRewardTypes[i] = table.values[i][10];
                GameState.achievementCoins[i] = table.values[i][11];
                GameState.achievementExp[i] = table.values[i][12];
                GameState.achievementGems[i] = table.values[i][13];
            }
        }
    }

    static void initAchievementData()
    {
        GameState.achievementIds = new int[GameState.achievementCount];
        GameState.achievementTitles = new String[GameState.achievementCount];
        GameState.achievementDescriptions = new String[GameState.achievementCount];
        GameState.achievementIcons = new int[GameState.achievementCount];
        GameState.achievementFrames = new int[GameState.achievementCount];
        GameState.achievementTypes = new int[GameState.achievementCount];
        GameState.achievementProgress = new int[GameState.achievementCount];
        GameState.achievementTargets = new int[GameState.achievementCount];
        GameState.achievementTargetIds = new int[GameState.achievementCount];
        GameState.achievementDone = new boolean[GameState.achievementCount];
        GameState.achievementRewardTypes = new int[GameState.achievementCount];
        GameState.achievementCoins = new int[GameState.achievementCount];
        GameState.achievementExp = new int[GameState.achievementCount];
        GameState.achievementGems = new int[GameState.achievementCount];
        for (int i = 0; i < GameState.achievementCount; i++)
        {
            GameState.achievementIds[i] = -1;
            GameState.achievementTitles[i] = "";
            GameState.achievementDescriptions[i] = "";
            GameState.achievementIcons[i] = 0;
            GameState.achievementFrames[i] = 0;
            GameState.achievementTypes[i] = 0;
            GameState.achievementProgress[i] = GameState.encode(0);
            GameState.achievementTargets[i] = GameState.encode(0);
            GameState.achievementTargetIds[i] = 0;
            GameState.achievementDone[i] = false;
            GameState.achievementRewardTypes[i] = 0;
            GameState.achievementCoins[i] = 0;
            GameState.achievementExp[i] = 0;
            GameState.achievementGems[i] = 0;
        }
        GameState.achievementClaimIds = new int[GameState.achievementCount];
        for (int i = 0; i < GameState.achievementCount; i++)
        {
            GameState.achievementClaimIds[i] = -1;
        }
        GameState.achievementStates = new byte[GameState.achievementCount];
        for (int i = 0; i < GameState.achievementCount; i++)
        {
            GameState.achievementStates[i] = 0;
        }
        GameState.visitedFlags = new boolean[15];
        GameState.helperLevels = new int[10];
        GameState.achievementHistory = new short[64];
    }

    static void resetOrderData()
    {
        GameState.orderSlots = 3;
        GameState.activeOrderCount = 0;
        GameState.orderScroll = 0;
        GameState.orderFlags = null;
        GameState.orderStartTimes = null;
        GameState.orderDurations = null;
        GameState.orderIds = null;
        GameState.orderWaits = null;
        GameState.orderIcons = null;
        GameState.orderFrames = null;
        GameState.orderFlags = null;
        GameState.orderStates = null;
        GameState.orderTimeTexts = null;
        GameState.orderModeLocked = false;
        GameState.recipeCount = 0;
        GameState.recipeScroll = 0;
        GameState.orderItemNames = null;
        GameState.recipeIds = null;
        GameState.recipeIcons = null;
        GameState.recipeFrames = null;
        GameState.recipeDurations = null;
        GameState.recipeRewards = null;
        GameState.orderItemKeys = null;
        GameState.recipeLevels = null;
        GameState.orderMode = true;
        GameState.orderAnimIndex = 0;
        GameState.orderAnimState = 0;
    }

    static void setOrderEntry(int slot, int id, long startTime, int duration, byte flag)
    {
        IntTable orders = IntTable.load(22);
        IntTable items = IntTable.load(1);
        int row;
        for (row = 0; row < orders.rowCount && id != orders.values[row][1]; row++)
        {
        }
        if (row < orders.rowCount)
        {
            GameState.orderIds[slot] = id;
            GameState.orderStartTimes[slot] = startTime;
            GameState.orderNames[slot] = orders.values[row][2];
            GameState.orderDurations[slot] = duration;
            GameState.orderWaits[slot] = orders.values[row][12];
            int item = orders.values[row][15];
            GameState.orderIcons[slot] = (short)items.values[item][3];
            GameState.orderFrames[slot] = (short)items.values[item][4];
            GameState.orderFlags[slot] = flag;
            GameState.activeOrderCount = slot + 1;
        }
    }

    private static void pushOrderEntry(int slot, int id, int nameId, int duration, int reward, int image, int frame)
    {
        GameState.orderIds[slot] = id;
        GameState.orderNames[slot] = nameId;
        GameState.orderDurations[slot] = duration;
        long now = System.currentTimeMillis() / 1000L;
        GameState.orderStartTimes[slot] = now;
        GameState.orderWaits[slot] = reward;
        GameState.orderIcons[slot] = image;
        GameState.orderFrames[slot] = frame;
        GameState.activeOrderCount = slot + 1;
    }

    static void hideOrderBanner()
    {
        GameRules.setTileEnabled(6, 43, false);
        Renderer.setTouchable(6, 43, false);
    }

    private static void showOrderBanner()
    {
        if (GameState.orderBannerVisible)
        {
            GameState.orderBannerTimer = 0;
            return;
        }
        GameState.orderBannerVisible = true;
        GameState.orderBannerState = '\u0001';
        GameState.orderBannerTimer = 0;
        GameRules.setTileEnabled(6, 43, true);
        Renderer.setTouchable(6, 43, true);
    }

    static void startOrderTask()
    {
        if (GameState.orderMatOneRequired <= GameState.orderMatOneOwned && GameState.orderMatTwoRequired <= GameState.orderMatTwoOwned)
        {
            if (GameState.activeOrderCount < GameState.orderSlots)
            {
                GameState.addItem(0, GameState.orderMatOneId, -GameState.orderMatOneRequired);
                GameState.addItem(0, GameState.orderMatTwoId, -GameState.orderMatTwoRequired);
                pushOrderEntry(GameState.activeOrderCount, GameState.orderId, GameState.orderNameId, GameState.orderDuration, GameState.orderReward, GameState.orderImage, GameState.orderFrame);
                GameState.flyAnimating = true;
                GameState.flyFrame = 0;
                GameState.flyOffset = 0;
                GameRules.setTileEnabled(6, 42, true);
                showOrderBanner();
                if (GameState.tutorialStep == 26)
                {
                    GameState.stepDone = true;
                }
                if (!GameState.tutorialDone)
                {
                    GameState.tutorialDone = true;
                    GameState.tutorialStep = 27;
                    GameState.stepStarted = false;
                    GameState.stepDone = false;
                }
            }
            else
            {
                GameState.pendingMessage = 9;
                GameController.requestPop();
            }
            refreshOrderStats();
            GameController.playIfEnabled(60);
            return;
        }
        GameController.playIfEnabled(55);
    }

    static void refreshOrderStats()
    {
        GameState.orderMatOneOwned = GameEngine.getOwnedCount(0, GameState.orderMatOneId);
        GameState.orderMatTwoOwned = GameEngine.getOwnedCount(0, GameState.orderMatTwoId);
        if (GameState.orderMatOneId == GameState.orderMatTwoId && GameState.orderMatOneRequired + GameState.orderMatTwoRequired > GameState.orderMatOneOwned)
        {
            if (GameState.orderMatOneOwned <= GameState.orderMatOneRequired)
            {
                GameState.orderMatTwoOwned = 0;
            }
            else
            {
                GameState.orderMatOneOwned = GameState.orderMatOneRequired;
                GameState.orderMatTwoOwned -= GameState.orderMatOneRequired;
            }
        }
        boolean allAvailable = true;
        if (GameState.orderMatOneRequired <= GameState.orderMatOneOwned)
        {
            GameRules.setTileEnabled(6, 8, true);
            GameRules.setTileEnabled(6, 10, false);
            GameRules.setTileEnabled(6, 20, false);
        }
        else
        {
            GameRules.setTileEnabled(6, 8, false);
            GameRules.setTileEnabled(6, 10, true);
            Renderer.setTouchable(6, 10, true);
            GameRules.setTileEnabled(6, 20, true);
            allAvailable = false;
        }
        if (GameState.orderMatTwoRequired <= GameState.orderMatTwoOwned)
        {
            GameRules.setTileEnabled(6, 13, true);
            GameRules.setTileEnabled(6, 15, false);
            GameRules.setTileEnabled(6, 21, false);
        }
        else
        {
            GameRules.setTileEnabled(6, 13, false);
            if (GameState.orderMatOneId == GameState.orderMatTwoId && GameRules.isTileActive(6, 10))
            {
                GameRules.setTileEnabled(6, 15, false);
                Renderer.setTouchable(6, 15, false);
                GameRules.setTileEnabled(6, 21, false);
            }
            else
            {
                GameRules.setTileEnabled(6, 15, true);
                Renderer.setTouchable(6, 15, true);
                GameRules.setTileEnabled(6, 21, true);
            }
            allAvailable = false;
        }
        if (allAvailable)
        {
            GameState.tileData[6][34][5] = 20;
            GameState.tileData[6][34][6] = 48;
        }
        else
        {
            GameState.tileData[6][34][5] = 20;
            GameState.tileData[6][34][6] = 49;
        }
        Renderer.setTouchable(6, 34, true);
        GameRules.setActiveLayer(6);
    }

    static void loadOrderData()
    {
        IntTable orders = IntTable.load(22);
        IntTable items = IntTable.load(1);
        int orderRow = 0;
        for (int i = 0; i < orders.rowCount; i++)
        {
            if (orders.values[i][3] == GameState.orderSelection)
            {
                orderRow = i;
                break;
            }
        }
        GameState.orderId = orders.values[orderRow][1];
        GameState.orderItemId = orders.values[orderRow][15];
        if (GameState.orderItemId > 117)
        {
            return;
        }
        GameState.orderExp = orders.values[orderRow][13];
        GameState.orderNameId = orders.values[orderRow][2];
        GameState.orderMatOneId = orders.values[orderRow][5];
        GameState.orderMatOneNameId = items.values[GameState.orderMatOneId][2];
        GameState.orderMatOneRequired = orders.values[orderRow][6];
        GameState.orderMatOneCost = orders.values[orderRow][7];
        GameState.orderMatTwoId = orders.values[orderRow][8];
        GameState.orderMatTwoNameId = items.values[GameState.orderMatTwoId][2];
        GameState.orderMatTwoRequired = orders.values[orderRow][9];
        GameState.orderMatTwoCost = orders.values[orderRow][10];
        GameState.orderDuration = orders.values[orderRow][11] * 60;
        GameState.orderDurationText = GameController.formatDuration(GameState.orderDuration);
        GameState.orderReward = orders.values[orderRow][12];
        GameState.orderImage = (short)items.values[GameState.orderItemId][3];
        GameState.orderFrame = (short)items.values[GameState.orderItemId][4];
        GameState.tileData[6][6][5] = (short)items.values[GameState.orderMatOneId][3];
        GameState.tileData[6][6][6] = (short)items.values[GameState.orderMatOneId][4];
        GameSetup.queueSpriteLoad(1, GameState.tileData[6][6][5]);
        GameState.tileData[6][11][5] = (short)items.values[GameState.orderMatTwoId][3];
        GameState.tileData[6][11][6] = (short)items.values[GameState.orderMatTwoId][4];
        GameSetup.queueSpriteLoad(1, GameState.tileData[6][11][5]);
        GameState.tileData[6][24][5] = (short)items.values[GameState.orderItemId][3];
        GameState.tileData[6][24][6] = (short)items.values[GameState.orderItemId][4];
        GameState.tileData[6][42][5] = (short)items.values[GameState.orderItemId][3];
        GameState.tileData[6][42][6] = (short)items.values[GameState.orderItemId][4];
        GameSetup.queueSpriteLoad(1, items.values[GameState.orderItemId][3]);
        refreshOrderStats();
    }

    /**
     * State 9: the order detail (layer 6) of the row picked in the order list (state 27), twin of
     * the recipe detail (10): both materials owned and needed, buying the missing ones with gems
     * (6/10, 6/15), the start (6/34) and back (6/39).
     */
    static boolean handleOrderScreen(int action) throws Exception
    {
        if (action == 0)
        {
            resetOrderBanner();
        }
        if (action == 1)
        {
            loadOrderData();
        }
        if (action == 2)
        {
            GameController.tickSpriteLoading(1);
            if (GameState.overlayActive)
            {
                GameRules.updateStateMachine();
            }
            // the started order's product (6/42) flies off from its icon (6/24)
            if (GameState.flyAnimating)
            {
                GameState.flyFrame++;
                GameState.tileData[6][42][2] = (short)(GameState.tileData[6][24][2] + GameState.flyFrame * GameState.flyFrame);
                GameState.tileData[6][42][3] = (short)(GameState.tileData[6][24][3] - 10 * GameState.flyFrame);
                if (GameState.flyFrame > 50 || GameState.tileData[6][42][2] > MathUtil.screenWidth())
                {
                    GameState.flyFrame = 0;
                    GameState.flyAnimating = false;
                    GameRules.setTileEnabled(6, 42, false);
                }
            }
            if (GameState.orderBannerVisible && ++GameState.orderBannerTimer > 50)
            {
                hideOrderBanner();
                resetOrderBanner();
            }
        }
        if (action == 3)
        {
            GameSetup.refreshAllTiles(6);
            Renderer.drawLabel(GameController.getText(GameState.orderMatOneNameId), 6, 7, 0, 0);
            Renderer.drawLabel(Integer.toString(GameState.orderMatOneOwned) + " / " + GameState.orderMatOneRequired, 6, 9, 0, 0);
            Renderer.drawLabel(GameController.getText(GameState.orderMatTwoNameId), 6, 12, 0, 0);
            Renderer.drawLabel(Integer.toString(GameState.orderMatTwoOwned) + " / " + GameState.orderMatTwoRequired, 6, 14, 0, 0);
            if (GameRules.isTileActive(6, 10))
            {
                Renderer.drawLabel(Integer.toString(GameState.orderMatOneCost), 6, 16, 0, 0);
            }
            if (GameRules.isTileActive(6, 15))
            {
                Renderer.drawLabel(Integer.toString(GameState.orderMatTwoCost), 6, 17, 0, 0);
            }
            Renderer.drawLabel(GameController.getText(GameState.orderNameId), 6, 25, 0, 0);
            Renderer.drawLabel(GameState.orderDurationText, 6, 26, 0, 0);
            Renderer.drawLabel("+" + GameRules.formatNumber(GameState.orderReward), 6, 27, 0, 0);
            Renderer.drawLabel("+" + GameRules.formatNumber(GameState.orderExp), 6, 28, 0, 0);
        }
        if (action == 5)
        {
            hideOrderBanner();
            resetOrderBanner();
            GameState.flyFrame = 0;
            GameState.flyAnimating = false;
            GameRules.setTileEnabled(6, 42, false);
            GameState.unloadLayer(6);
        }
        return false;
    }

    static void resetOrderBanner()
    {
        GameState.orderBannerVisible = false;
        GameState.orderBannerTimer = 0;
        GameState.orderBannerState = '\0';
        GameState.orderBannerMode = '\0';
    }
}
