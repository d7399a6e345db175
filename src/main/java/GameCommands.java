/** Static handlers for game commands. */
public final class GameCommands {

    static void restartLevel() {
        if (GameState.eventId == 170) {
            GameState.stepDone = true;
        }
        GameController.playIfEnabled(56);
        GameState.stageSelected = true;
        GameController.requestPop();
        GameRules.setTileEnabled(7, 46, false);
        Renderer.setTouchable(7, 46, false);
        GameState.pendingTab = 0;
        GameState.pendingEntry = 0;
        GameState.inventoryOpen = false;
        GameState.highlightActive = false;
    }

    static void goToObjective1() {
        GameController.playIfEnabled(60);
        ScreenLogic.dispatchClick(GameState.obj1Types[GameState.selectedTask], GameState.obj1Flags[GameState.selectedTask]);
        handleSelectedTile();
    }

    static void tryBuyMaterialOne() {
        if (GameEngine.trySpendGems(GameState.materialOneCost)) {
            int usedCapacity = GameEngine.countItems(5) + Unit.sumBonusCounts(2);
            if (usedCapacity + GameState.materialOneRequired - GameState.materialOneOwned > Renderer.getCapacity()) {
                GameController.playIfEnabled(55);
                GameState.addGems(GameState.materialOneCost);
                GameState.hintId = 2;
                GameController.queueAction(17);
            } else {
                GameState.addItem(0, GameState.materialOneId,
                        GameState.materialOneRequired - GameState.materialOneOwned);
                Stages.refreshStageStats();
                GameController.playIfEnabled(48);
            }
        } else {
            GameController.playIfEnabled(55);
            if (GameState.materialOneCost > 0) {
                GameState.hintText = MathUtil.replaceToken(GameController.getText(381),
                        "%d",
                        GameRules.formatNumber(
                                GameState.materialOneCost - GameState.getGems()));
                GameState.hintId = 19;
                GameState.shopPromptPending = true;
                GameState.messageVisible = true;
                GameController.pushState(34);
            }
        }
    }

    static void enterDigit9() {
        GameScreens.appendDigit(9);
    }

    static void submitCodeAction() {
        GameScreens.submitCode();
    }

    static void resetTaskSlots() {
        if (GameState.menuMode == 7) {
            GameState.errorCode = 2;
            GameController.pushState(42);
        } else {
            GameScreens.initTaskArrays();
            Renderer.resetScroll();
            Renderer.redrawPanels();
        }
    }

    static void undoDigitAction() {
        GameScreens.undoDigit();
    }

    static void handlePendingDialog() {
        if (GameState.entryRemoving) {
            int state = GameController.currentState();
            if (state == 27) {
                GameController.removeSlot(GameState.removingIndex + GameState.orderScroll + GameState.scrollIndex);
            } else if (state == 11) {
                Stages.removeQueuedEntry(GameState.removingIndex + GameState.scrollIndex);
            }
            GameState.entryRemoving = false;
            GameState.removeFrame = 0;
            GameState.removingIndex = 0;
        }
        if (GameState.tutorialStep != 24 && GameState.tutorialStep != 25) {
            GameController.playIfEnabled(56);
            GameController.requestPop();
            if (GameState.tutorialStep == 30 || GameState.eventId == 173) {
                GameState.stepDone = true;
            }
        }
    }

    static void enterDigit4() {
        GameScreens.appendDigit(4);
    }

    static void tryBuyObjective3() {
        if (GameEngine.trySpendGems(GameState.obj3Costs[GameState.selectedTask])) {
            if (GameState.taskStates[GameState.selectedTask] == 2) {
                GameScreens.completeObjective(GameState.selectedTask, 2);
                GameScreens.showTaskDetail();
            }
        } else {
            GameController.playIfEnabled(55);
            if (GameState.obj3Costs[GameState.selectedTask] > 0) {
                GameState.messageText = (GameState.hintText = MathUtil.replaceToken(
                        GameController.getText(381), "%d",
                        GameRules.formatNumber(
                                GameState.obj3Costs[GameState.selectedTask]
                                        - GameState.getGems())));
                GameState.hintId = 19;
                GameState.messageVisible = true;
                GameState.shopPromptPending = true;
                GameController.pushState(34);
            }
        }
    }

    static void goToObjective2() {
        GameController.playIfEnabled(60);
        ScreenLogic.dispatchClick(GameState.obj2Types[GameState.selectedTask], GameState.obj2Flags[GameState.selectedTask]);
        handleSelectedTile();
    }

    static void claimTaskReward() {
        GameState.taskPanelOpen = false;
        if (GameState.taskStates[GameState.selectedTask] == 3) {
            int midX = GameState.camera.posX + (MathUtil.screenWidth() >> 1);
            int midY = GameState.camera.posY + (MathUtil.screenHeight() >> 1);
            if (GameState.decodeValue(GameState.rewardCoins[GameState.selectedTask]) > 0) {
                Renderer.flyReward(true,
                        GameState.decodeValue(GameState.rewardCoins[GameState.selectedTask]), midX, midY);
            }
            if (GameState.decodeValue(GameState.rewardXp[GameState.selectedTask]) > 0) {
                Renderer.flyReward(false,
                        GameState.decodeValue(GameState.rewardXp[GameState.selectedTask]), midX, midY);
            }
            if (!GameState.loggedIn
                    && GameState.decodeValue(GameState.rewardPremium[GameState.selectedTask]) > 0) {
                int[] params = new int[3];
                params[0] = 0;
                params[1] = 0;
                params[2] = 14;
                int offsetX = MathUtil.random(0, 50) - 25;
                int offsetY = MathUtil.random(0, 50) - 25;
                Unit spawnedUnit = Unit.create(47, 2, params);
                spawnedUnit.setEffect(midX + offsetX, midY + offsetY,
                        2, 1000, false, false,
                        GameState.decodeValue(GameState.rewardPremium[GameState.selectedTask]));
            }
            if (ScreenLogic.isTaskListEmpty()) {
                GameState.hintId = 4;
            } else if (GameState.taskExtras[GameState.selectedTask] != 16) {
                if (GameState.taskExtras[GameState.selectedTask] == 52) {
                    GameState.hintId = 14;
                } else if (GameState.taskExtras[GameState.selectedTask] == 4) {
                    GameState.hintId = 15;
                } else if (GameState.taskExtras[GameState.selectedTask] == 2) {
                    GameState.hintId = 16;
                } else if (GameState.obj3Types[GameState.selectedTask] == 8) {
                    GameState.hintId = 17;
                }
            }
            if (!GameState.hintsDisabled && GameState.hintId == -1
                    && GameEngine.countActive() % 15 == 0) {
                GameState.hintId = 13;
            }
        }
        GameScreens.removeTask(GameState.selectedTask);
        if (GameScreens.findAvailableTask()) {
            GameRules.showBanner(true, GameState.selectedTask, '\u0001');
        }
        GameController.requestPop();
        ScreenLogic.setTaskPanelOpen(false);
        GameController.playIfEnabled(60);
    }

    static void openInventory() {
        GameState.inventoryOpen = true;
        GameController.playIfEnabled(60);
        GameCommands.setHighlighted(true);
        GameRules.setTileEnabled(7, 18, false);
        Renderer.setTouchable(7, 18, false);
        GameRules.setActiveLayer(7);
    }

    static void enterDigit1() {
        GameScreens.appendDigit(1);
    }

    static void flushPendingInput() {
        GameScreens.flushPending(true);
    }

    static void enterDigit6() {
        GameScreens.appendDigit(6);
    }

    static void skipRowTimer1() {
        if (GameController.currentState() == 27) {
            ScreenLogic.skipOrderTimer(GameState.orderScroll + GameState.scrollIndex + 1);
        } else {
            Renderer.skipQueueEntry(GameState.scrollIndex + 1);
        }
        Renderer.setTouchable(22, 32, false);
        Renderer.rebuildScrollGroups(22);
    }

    static void enterDigit7() {
        GameScreens.appendDigit(7);
    }

    static void loadDataSafely() {
        try {
            MathUtil.loadData();
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    static void tryBuyObjective1() {
        if (GameEngine.trySpendGems(GameState.obj1Costs[GameState.selectedTask])) {
            if (GameState.taskStates[GameState.selectedTask] == 2) {
                GameScreens.completeObjective(GameState.selectedTask, 0);
                GameScreens.showTaskDetail();
            }
        } else {
            GameController.playIfEnabled(55);
            if (GameState.obj1Costs[GameState.selectedTask] > 0) {
                GameState.messageText = (GameState.hintText = MathUtil.replaceToken(
                        GameController.getText(381), "%d",
                        GameRules.formatNumber(
                                GameState.obj1Costs[GameState.selectedTask]
                                        - GameState.getGems())));
                GameState.hintId = 19;
                GameState.messageVisible = true;
                GameState.shopPromptPending = true;
                GameController.pushState(34);
            }
        }
    }

    static void skipRowTimer0() {
        if (GameState.eventId == 171 || GameState.tutorialStep == 28) {
            GameState.stepDone = true;
        }
        if (GameController.currentState() == 27) {
            ScreenLogic.skipOrderTimer(GameState.orderScroll + GameState.scrollIndex + 0);
        } else {
            Renderer.skipQueueEntry(GameState.scrollIndex + 0);
        }
        Renderer.setTouchable(22, 16, false);
        Renderer.rebuildScrollGroups(22);
    }

    static void enterDigit2() {
        GameScreens.appendDigit(2);
    }

    static void goToObjective3() {
        GameController.playIfEnabled(60);
        ScreenLogic.dispatchClick(GameState.obj3Types[GameState.selectedTask], GameState.obj3Flags[GameState.selectedTask]);
        handleSelectedTile();
    }

    static void onBackPressed() {
        if (GameState.inputLocked) {
            return;
        }
        if (GameState.onlineState == 3 && GameState.onlineMode) {
            GameState.returnState = GameController.peekPrevState();
            GameState.errorCode = 11;
            GameController.pushState(42);
        } else {
            GameController.requestPop();
        }
    }

    static void refreshHud() {
        Renderer.updateShopBalances();
        Renderer.redrawHud();
    }

    static void closeTaskDetail() {
        GameController.requestPop();
        if (GameState.tutorialStep == -1) {
            GameCommands.handleSelectedTile();
        }
        GameState.closeTask(GameState.selectedTask);
        GameController.playIfEnabled(56);
    }

    static void commitPendingState() {
        GameRules.setTileEnabled(7, 46, false);
        Renderer.setTouchable(7, 46, false);
        GameController.playIfEnabled(60);
        GameState.stageSelected = true;
        GameState.questTab = GameState.pendingTab;
        GameState.selectedEntry = GameState.pendingEntry;
        Stages.loadStageData();
        GameState.inventoryOpen = false;
        GameState.highlightActive = false;
    }

    static void tryBuyObjective2() {
        if (GameEngine.trySpendGems(GameState.obj2Costs[GameState.selectedTask])) {
            if (GameState.taskStates[GameState.selectedTask] == 2) {
                GameScreens.completeObjective(GameState.selectedTask, 1);
                GameScreens.showTaskDetail();
            }
        } else {
            GameController.playIfEnabled(55);
            if (GameState.obj2Costs[GameState.selectedTask] > 0) {
                GameState.messageText = (GameState.hintText = MathUtil.replaceToken(
                        GameController.getText(381), "%d",
                        GameRules.formatNumber(
                                GameState.obj2Costs[GameState.selectedTask]
                                        - GameState.getGems())));
                GameState.hintId = 19;
                GameState.messageVisible = true;
                GameState.shopPromptPending = true;
                GameController.pushState(34);
            }
        }
    }

    static void enterDigit3() {
        GameScreens.appendDigit(3);
    }

    static void onProfileButton() {
        if (GameState.profileReady) {
            if (GameState.pendingDialog > 0) {
                GameState.errorCode = GameState.pendingDialog;
                GameController.pushState(42);
                GameState.pendingDialog = 0;
            } else {
                Renderer.openProfile();
                GameCommands.layoutPlayerName();
            }
        } else {
            GameController.refreshAndSave();
        }
    }

    static void confirmChoiceDialog() {
        switch (GameState.dialogType) {
            case 2:
                GameController.playIfEnabled(48);
                int cardType = GameState.dialogUnit.cardType;
                GameState.dialogUnit.finishSelf();
                if (cardType < GameState.plantIds[0]
                        || cardType > GameState.plantIds[63] || cardType % 2 == 1) {
                    ScreenLogic.updateInfoPanel(true);
                    GameState.trackCardCount(cardType);
                }
                ScreenLogic.closeWindowState(false);
                GameController.requestPop();
                break;
            case 3:
                GameController.playIfEnabled(56);
                GameState.nextScreen = 34;
                GameController.requestPop();
                break;
        }
    }

    static void openMaterialTwoOffer() {
        ScreenLogic.openGoldOffer(GameState.materialTwoId);
    }

    static void refreshStore() {
        GameScreens.resetShop();
    }

    static void cancelChoiceDialog() {
        switch (GameState.dialogType) {
            case 2:
                GameController.playIfEnabled(56);
                GameController.requestPop();
                break;
            case 3:
                GameController.playIfEnabled(56);
                GameController.requestPop();
                break;
        }
    }

    static void skipRowTimer2() {
        if (GameController.currentState() == 27) {
            ScreenLogic.skipOrderTimer(GameState.orderScroll + GameState.scrollIndex + 2);
        } else {
            Renderer.skipQueueEntry(GameState.scrollIndex + 2);
        }
        Renderer.setTouchable(22, 48, false);
        Renderer.rebuildScrollGroups(22);
    }

    static void enterDigit5() {
        GameScreens.appendDigit(5);
    }

    static void enterDigit0() {
        GameScreens.appendDigit(0);
    }

    private static void handleSelectedTile() {
        int cardId = GameState.taskIds[GameState.selectedTask];

        if (cardId == GameState.keyTaskIds[0] && !GameState.cardHintShown0 && GameState.tutorialStep == -1) {
            GameState.cardHintShown0 = true;
            GameState.eventId = 161;
            GameState.stepDone = false;
            GameState.stepStarted = false;
            GameState.tutorialActive = true;
        } else if (cardId == GameState.keyTaskIds[1] && !GameState.cardHintShown1 && GameState.tutorialStep == -1) {
            GameState.cardHintShown1 = true;
            GameState.tutorialActive = true;
            GameState.eventId = 13;
            GameState.stepDone = false;
            GameState.stepStarted = false;
            GameState.tutorialPointer = true;
        } else if (cardId == GameState.keyTaskIds[2] && !GameState.cardHintShown2 && GameState.tutorialStep == -1) {
            GameState.tutorialActive = true;
            GameState.cardHintShown2 = true;
            GameState.eventId = 167;
            GameState.stepDone = false;
            GameState.stepStarted = false;
        } else if (cardId == GameState.keyTaskIds[23] && !GameState.cardHintShown23) {
            GameState.cardHintShown23 = true;
            GameState.hintId = 8;
        } else if (cardId == GameState.keyTaskIds[38] && !GameState.cardHintShown38) {
            GameState.cardHintShown38 = true;
            GameState.hintId = 12;
        } else if ((GameState.obj3Types[GameState.selectedTask] == 38
                && GameState.obj3Flags[GameState.selectedTask] == 2999)
                || (GameState.obj2Types[GameState.selectedTask] == 38
                        && GameState.obj2Flags[GameState.selectedTask] == 2999)
                || (GameState.obj1Types[GameState.selectedTask] == 38
                        && GameState.obj1Flags[GameState.selectedTask] == 2999)) {
            GameState.trackCardCount(GameState.plantIds[0]);
        } else if ((GameState.obj3Types[GameState.selectedTask] == 32
                && GameState.obj3Flags[GameState.selectedTask] == 2999)
                || (GameState.obj2Types[GameState.selectedTask] == 32
                        && GameState.obj2Flags[GameState.selectedTask] == 2999)
                || (GameState.obj1Types[GameState.selectedTask] == 32
                        && GameState.obj1Flags[GameState.selectedTask] == 2999)) {
            GameState.trackCardCount(0);
        }

        GameState.trackCardCount(cardId);
    }

    static void openMaterialOneOffer() {
        ScreenLogic.openGoldOffer(GameState.materialOneId);
    }

    static void enterDigit8() {
        GameScreens.appendDigit(8);
    }

    static void tryBuyMaterialTwo() {
        if (GameEngine.trySpendGems(GameState.materialTwoCost)) {
            int usedCapacity = GameEngine.countItems(5) + Unit.sumBonusCounts(2);
            if (usedCapacity + GameState.materialTwoRequired - GameState.materialTwoOwned > Renderer.getCapacity()) {
                GameController.playIfEnabled(55);
                GameState.addGems(GameState.materialTwoCost);
                GameState.hintId = 2;
                GameController.queueAction(17);
            } else {
                GameState.addItem(0, GameState.materialTwoId,
                        GameState.materialTwoRequired - GameState.materialTwoOwned);
                Stages.refreshStageStats();
                GameController.playIfEnabled(48);
            }
        } else {
            GameController.playIfEnabled(55);
            if (GameState.materialTwoCost > 0) {
                GameState.hintText = MathUtil.replaceToken(GameController.getText(381), "%d",
                        GameRules.formatNumber(
                                GameState.materialTwoCost - GameState.getGems()));
                GameState.hintId = 19;
                GameState.shopPromptPending = true;
                GameState.messageVisible = true;
                GameController.pushState(34);
            }
        }
    }

    static void resetForRetry() {
        if (GameState.eventId == 170) {
            GameState.stepDone = false;
            GameState.stepStarted = false;
            GameState.eventId = 171;
        }
        GameController.playIfEnabled(56);
        GameState.stageSelected = false;
        GameController.requestPop();
        GameRules.setTileEnabled(7, 46, false);
        Renderer.setTouchable(7, 46, false);
        GameState.pendingTab = 0;
        GameState.pendingEntry = 0;
    }

    static int classifyMatch(boolean blocked, int sourceId, int keyId,
            int value, int scale, boolean adjacentOnly) {
        int tier0End = GameState.plantIds[3];
        int tier1Start = GameState.plantIds[4];
        int tier1End = GameState.plantIds[15];
        int tier2Start = GameState.plantIds[16];
        int tier2End = GameState.plantIds[27];
        int tier3Start = GameState.plantIds[28];
        int tier3End = GameState.plantIds[39];
        int tier4Start = GameState.plantIds[40];
        int tier4End = GameState.plantIds[51];
        int tier5Start = GameState.plantIds[52];
        int tier5End = GameState.plantIds[63];
        int specialStart = GameState.itemCards[12];
        int specialEnd = GameState.itemCards[21];
        int groupStart = GameState.groupIds[0];
        int groupEnd = GameState.groupIds[9];
        int anyStart = GameState.plantIds[0];
        int anyEnd = GameState.plantIds[61];

        if (!blocked && sourceId == 2990 && keyId >= anyStart && keyId <= anyEnd
                && value == scale && adjacentOnly) {
            return 3;
        }

        if (!blocked && (sourceId == keyId
                || (sourceId == 9999 && keyId >= groupStart && keyId <= groupEnd))
                && value == scale && value == 29) {
            return 2;
        }

        if (blocked || !(sourceId == keyId
                || (sourceId == 2999 && keyId >= 2000 && keyId < 2999)
                || (sourceId == 2993 && keyId >= 2000 && keyId <= tier0End)
                || (sourceId == 2998 && keyId >= tier1Start && keyId <= tier1End)
                || (sourceId == 2997 && keyId >= tier2Start && keyId <= tier2End)
                || (sourceId == 2996 && keyId >= tier3Start && keyId <= tier3End)
                || (sourceId == 2995 && keyId >= tier4Start && keyId <= tier4End)
                || (sourceId == 2994 && keyId >= tier5Start && keyId <= tier5End)
                || (sourceId == 3999 && keyId >= specialStart && keyId <= specialEnd)
                || (sourceId == 9999 && keyId >= groupStart
                        && keyId <= groupEnd))
                || value != scale) {
            return 0;
        }
        return 1;
    }

    static void showMessage(String title, String text, int icon, int frame) {
        GameState.dialogType = 6;
        GameRules.setTileEnabled(4, 5, true);
        GameRules.setTileEnabled(4, 6, true);
        GameRules.setTileEnabled(4, 7, true);
        GameRules.setTileEnabled(4, 12, true);
        Renderer.setTouchable(4, 12, true);
        GameCommands.setTileState(icon, frame, 11);
        GameState.dialogTitle = title;
        GameState.dialogText = text;
        GameController.pushState(19);
    }

    /** Shows the message dialog with the texts titleId and bodyId. */
    static void showMessageById(int titleId, int bodyId, int icon, int frame) {
        Renderer.showMessage(titleId, bodyId, icon, frame);
    }

    static void setTileState(int icon, int frame, int tile) {
        if (GameState.tileData[4][tile][5] > -1
                && GameState.tileData[4][tile][5] != icon) {
            if (GameState.tileData[4][tile][5] >= 1000) {
                GameState.releaseImage(0, GameState.tileData[4][tile][5] - 1000, 65535, 1, 0);
            } else if (GameState.tileData[4][tile][5] != 44) {
                GameState.releaseImage(1, GameState.tileData[4][tile][5], 65535, 1, 0);
            }
        }
        if (icon == -1) {
            GameRules.setTileEnabled(4, tile, false);
        } else {
            GameRules.setTileEnabled(4, tile, true);
            GameState.tileData[4][tile][5] = (short) icon;
            GameState.tileData[4][tile][6] = (short) frame;
        }
    }

    static void openShopEntry() {
        if (GameState.shopTab == 1 && GameState.shopPage == 0
                && GameState.shopSelection == -1) {
            GameController.playIfEnabled(60);
            GameEngine.loadShopItems(0, 4);
        } else {
            GameEngine.purchaseItem(5);
        }
    }

    static void refreshFirstSlot() {
        GameController.playIfEnabled(60);
        GameRules.refreshSlots(0);
    }

    static void cancelFirstListEntry() {
        GameController.playIfEnabled(56);
        if (GameController.currentState() == 27) {
            GameController.cancelOrder(GameState.orderScroll + GameState.scrollIndex + 0);
        } else {
            Stages.cancelQueueEntry(GameState.scrollIndex + 0);
        }
    }

    static void checkEntryLevel() {
        if (GameController.currentState() == 27) {
            GameState.orderSelection = GameState.recipeScroll + 0 + GameState.listScroll;
            if (GameState.getLevel() >= GameState.recipeLevels[GameState.orderSelection]) {
                GameController.playIfEnabled(60);
                GameController.pushState(9);
            } else {
                GameController.playIfEnabled(55);
            }
            if (GameState.tutorialStep == 25) {
                GameState.stepDone = true;
            }
        } else {
            GameState.selectedEntry = GameState.tabStart[GameState.questTab]
                    + 0 + GameState.scrollOffset;
            if (GameState.getLevel()
                    >= GameState.entryLevelReq[GameState.questTab][GameState.selectedEntry]) {
                GameController.playIfEnabled(60);
                GameController.pushState(10);
            } else {
                GameController.playIfEnabled(55);
            }
        }
    }

    static void selectThirdTab() {
        if (GameState.questTab != '\u0002') {
            Stages.selectQuestTab('\u0002');
        }
    }

    static void buyCoinPack() {
        if (GameEngine.trySpendGems(GameState.offerPrices[0])) {
            GameEngine.addCoins(GameState.offerAmounts[0]);
            GameController.setLabel(
                    GameRules.formatNumber(GameState.getGems()), 8, 7);
            GameController.setLabel(
                    GameRules.formatNumber(GameState.getCoins()), 8, 4);
            GameController.playIfEnabled(48);
        } else {
            GameController.playIfEnabled(55);
            try {
                Thread.sleep(200L);
            } catch (Exception ignore) {
            }
            GameController.showPurchaseMessage(0);
            GameController.playIfEnabled(57);
        }
    }

    static void onRowPrimary0() {
        if (GameState.rowsLocked) {
            return;
        }
        if (GameState.animals[0 + GameState.rowStart + GameState.scrollIndex][4] != -1) {
            ScreenLogic.removeSecondaryBuilding(0);
        }
    }

    static void onRowPrimary1() {
        if (GameState.rowsLocked) {
            return;
        }
        if (GameState.animals[1 + GameState.rowStart + GameState.scrollIndex][4] != -1) {
            ScreenLogic.removeSecondaryBuilding(1);
        }
    }

    static void onRowPrimary2() {
        if (GameState.rowsLocked) {
            return;
        }
        if (GameState.animals[2 + GameState.rowStart + GameState.scrollIndex][4] != -1) {
            ScreenLogic.removeSecondaryBuilding(2);
        }
    }

    static void onRowPrimary3() {
        if (GameState.rowsLocked) {
            return;
        }
        if (GameState.animals[3 + GameState.rowStart + GameState.scrollIndex][4] != -1) {
            ScreenLogic.removeSecondaryBuilding(3);
        }
    }

    static void onRowPrimary4() {
        if (GameState.rowsLocked) {
            return;
        }
        if (GameState.animals[4 + GameState.rowStart + GameState.scrollIndex][4] != -1) {
            ScreenLogic.removeSecondaryBuilding(4);
        }
    }

    static void onRowSecondary0() {
        if (GameState.rowsLocked) {
            return;
        }
        if (GameState.animals[0 + GameState.rowStart + GameState.scrollIndex][3] != -1) {
            ScreenLogic.collectBuildingIncome(0);
        }
    }

    static void onRowSecondary1() {
        if (GameState.rowsLocked) {
            return;
        }
        if (GameState.animals[1 + GameState.rowStart + GameState.scrollIndex][3] != -1) {
            ScreenLogic.collectBuildingIncome(1);
        }
    }

    static void onRowSecondary2() {
        if (GameState.rowsLocked) {
            return;
        }
        if (GameState.animals[2 + GameState.rowStart + GameState.scrollIndex][3] != -1) {
            ScreenLogic.collectBuildingIncome(2);
        }
    }

    static void onRowSecondary3() {
        if (GameState.rowsLocked) {
            return;
        }
        if (GameState.animals[3 + GameState.rowStart + GameState.scrollIndex][3] != -1) {
            ScreenLogic.collectBuildingIncome(3);
        }
    }

    static void onRowSecondary4() {
        if (GameState.rowsLocked) {
            return;
        }
        if (GameState.animals[4 + GameState.rowStart + GameState.scrollIndex][3] != -1) {
            ScreenLogic.collectBuildingIncome(4);
        }
    }

    static void onRowOpen1() {
        ScreenLogic.tryBuyBuilding(1);
    }

    static void onRowOpen2() {
        ScreenLogic.tryBuyBuilding(2);
    }

    static void onRowOpen3() {
        ScreenLogic.tryBuyBuilding(3);
    }

    static void onRowOpen4() {
        ScreenLogic.tryBuyBuilding(4);
    }

    static void showOptionButton() {
        if (!GameState.optionShown) {
            GameRules.setTileEnabled(9, 10, true);
            GameRules.setActiveLayer(9);
            GameState.optionShown = true;
        }
    }

    public static void updateNameButtons() {
        if (GameState.playerName == null || GameState.playerName.equals("")) {
            GameController.hideSpecialButtons();
        } else {
            GameController.showSpecialButtons();
        }
    }

    public static void enableOnlineMode(boolean restore) {
        if (restore || !GameState.onlineMode) {
            if (!GameState.loggedIn) {
                GameState.openSignIn();
                return;
            }
            GameRules.setTileEnabled(8, 14, true);
            Renderer.setTouchable(8, 14, true);
            Renderer.setTouchable(8, 11, false);
            GameRules.setTileEnabled(8, 11, false);
            GameRules.setTileEnabled(8, 16, false);
            GameRules.setTileEnabled(8, 13, true);
            GameState.offlineMode = false;
            GameState.onlineMode = true;
            if (GameState.hasLinkedAccount()) {
                GameState.onlineState = 3;
            } else {
                GameState.onlineState = 2;
            }
            GameState.savedOnlineState = GameState.onlineState;
            GameRules.setActiveLayer(8);
        }
    }

    public static void disableOnlineMode(boolean restore) {
        if (restore || !GameState.offlineMode) {
            if (GameState.loggedIn) {
                GameRules.setTileEnabled(8, 11, true);
                Renderer.setTouchable(8, 11, true);
            }
            Renderer.setTouchable(8, 14, false);
            GameRules.setTileEnabled(8, 14, false);
            GameRules.setTileEnabled(8, 13, false);
            GameRules.setTileEnabled(8, 16, true);
            GameRules.setTileEnabled(8, 211, false);
            Renderer.setTouchable(8, 211, false);
            GameRules.setTileEnabled(8, 213, false);
            GameRules.setTileEnabled(8, 212, false);
            GameState.onlineMode = false;
            GameState.offlineMode = true;
            GameState.onlineState = 1;
            GameState.savedOnlineState = GameState.onlineState;
            GameRules.setActiveLayer(8);
        }
    }

    static void trySkipCooldown() {
        if (GameEngine.trySpendGems(GameState.stageSkipCost)) {
            GameController.playIfEnabled(48);
            GameState.stageStartTime = 0L;
            GameState.stageDurationSec = 0L;
        } else {
            GameController.playIfEnabled(55);
            if (GameState.stageSkipCost > 0) {
                GameState.hintText = MathUtil.replaceToken(GameController.getText(381),
                        "%d",
                        GameRules.formatNumber(
                                GameState.stageSkipCost - GameState.getGems()));
                GameState.hintId = 19;
                GameState.messageVisible = true;
                GameState.shopPromptPending = true;
                GameController.pushState(34);
            }
        }
    }

    static void toggleAutoMode() {
        GameController.playIfEnabled(60);
        GameState.autoMode = !GameState.autoMode;
        Renderer.setAutoMode(GameState.autoMode);
    }

    static void skipCooldownFree() {
        GameState.stageCompleted = true;
        GameState.stageDurationSec = 0L;
        Renderer.clearCooldown();
        GameController.queueAction(17);
    }

    static void toggleFastMode() {
        GameController.playIfEnabled(60);
        GameState.logEvent((short) 12);
        GameState.fastMode = !GameState.fastMode;
        WorldController.scheduleRestart();
    }

    static void setPathData(int rowIndex, int[] data, int windowSize,
            int orientation) {
        GameState.listEntries = data;
        GameState.listSize = GameState.listEntries.length;
        GameState.listOrientation = orientation;
        for (int i = 0; i < GameState.listSize; i++) {
            GameState.pathCopy[i] = GameState.listEntries[i];
        }
        WorldController.setScrollWindow(windowSize);
    }

    static void initGrid(int itemCount, int widthCap,
            int heightCap) {
        GameState.gridColumn = itemCount;
        GameState.scrollIndex = 0;
        GameState.scrollStep = 0;
        GameState.cursorRow = 0;
        GameState.gridWidth = widthCap;
        GameState.gridHeight = heightCap;
        GameState.gridSize = GameState.gridWidth * GameState.gridHeight;
    }

    /** Enables the message overlay flag. */
    public static void showMessageOverlay() {
        GameState.messageVisible = true;
    }

    /** Clears the message overlay flag. */
    public static void hideMessageOverlay() {
        GameState.messageVisible = false;
    }

    public static void layoutPlayerName() {
        GameState.playerName = MathUtil.readUserId();
        short width = GameState.tileData[8][158][5];
        short height = GameState.tileData[8][158][6];
        short font = GameState.tileData[8][158][7];
        short[] lines = GameState.fonts[GameRules.mapIndex(font)].wrapText(
                GameState.playerName, width, height);
        GameState.nameWidth = GameState.fonts[GameRules.mapIndex(font)]
                .lineWidth(lines[0]) - height + 24;
        if (GameState.nameWidth < 0) {
            GameState.nameWidth = 0;
        }
        GameState.nameOffset = 0;
        GameState.nameWidth = GameState.fonts[GameRules.mapIndex(font)]
                .lineWidth(lines[0]);
        GameState.nameOffset = GameState.nameWidth / 2;
    }

    public static void drawNameList() {
        if (!GameState.onlineMode) {
            return;
        }
        if (GameState.nameCount <= 0 || !GameState.namesLoaded) {
            Renderer.drawLabel(GameController.getText(827), 8, 204, 0, 0);
            return;
        }
        int slotCount = GameState.nameCount - GameState.scrollIndex >= 4
                ? 4 : GameState.nameCount - GameState.scrollIndex;
        for (int i = 0; i < slotCount; i++) {
            if (GameState.names[i + GameState.scrollIndex] == null) {
                continue;
            }
            Renderer.drawLabel(
                    GameRules.formatNumber(GameState.scores[i + GameState.scrollIndex]),
                    8, 24 + 15 * i, 0, 0);
            Renderer.drawLabel(GameState.names[i + GameState.scrollIndex], 8,
                    29 + 15 * i, 0, 0);
            if (200 > GameState.tileData[8][29 + 15 * i][5]) {
                GameState.scrollTicks[i]--;
                if (GameState.scrollTicks[i] < -100) {
                    GameState.scrollTicks[i] = 100;
                }
            }
        }
    }

    static int getSlotIconId() {
        if (GameState.taskTypes[GameState.selectedTask] == 1) {
            return 7;
        }
        if (GameState.taskTypes[GameState.selectedTask] == 6) {
            return 8;
        }
        if (GameState.taskTypes[GameState.selectedTask] == 2) {
            return 15;
        }
        if (GameState.taskTypes[GameState.selectedTask] == 5) {
            return 24;
        }
        if (GameState.taskTypes[GameState.selectedTask] == 3) {
            return 25;
        }
        if (GameState.taskTypes[GameState.selectedTask] == 4) {
            return 26;
        }
        return 7;
    }

    static void dispatchEvent(int eventType) {
        switch (eventType) {
            case 65539:
                ScreenLogic.payItemCost();
                break;
            case 65550:
                ScreenLogic.openPremiumShop();
                break;
            case 65556:
                ScreenLogic.openPremiumShopWhenPremium();
                break;
            case 65568:
                ScreenLogic.refreshShopIfNeeded();
                break;
            case 65570:
                break;
            case 65573:
                ScreenLogic.goHome();
                break;
            case 65577:
                ScreenLogic.closeToMainMap();
                break;
            case 65579:
                ScreenLogic.openTask0();
                break;
            case 65580:
                ScreenLogic.openTask1();
                break;
            case 65581:
                ScreenLogic.openTask2();
                break;
            case 65582:
                ScreenLogic.openTask3();
                break;
            case 65588:
                ScreenLogic.toggleMenuState();
                break;
            case 65589:
                ScreenLogic.openBannerTask();
                break;
            case 65603:
                ScreenLogic.returnToMainMenu();
                break;
            case 65604:
                GameController.leaveLevel();
                break;
            case 65606:
                ScreenLogic.resolveDialog();
                break;
            case 65607:
                ScreenLogic.resetScreen();
                break;
            case 65612:
                ScreenLogic.selectDestination0();
                break;
            case 65613:
                ScreenLogic.selectDestination1();
                break;
            case 65614:
                ScreenLogic.selectDestination2();
                break;
            case 65615:
                ScreenLogic.selectDestination3();
                break;
            case 65616:
                ScreenLogic.selectDestination4();
                break;
            case 65617:
                ScreenLogic.selectDestination5();
                break;
            case 65625:
                ScreenLogic.confirmSellUnit();
                break;
            case 65626:
                ScreenLogic.moveHeldUnit();
                break;
            case 65627:
                ScreenLogic.completeTradeItem();
                break;
            case 65629:
                ScreenLogic.closeMenu();
                break;
            case 65630:
                ScreenLogic.dismissMenu();
                break;
            case 65631:
                ScreenLogic.enterLevelMap();
                break;
            case 65640:
                ScreenLogic.resetBonus();
                break;
            case 65645:
                GameController.showHint();
                break;
            case 65647:
                GameController.acknowledgeAction();
                break;
            case 65610:
                // the cut-scene skip button 1/74 gives the skip key (61)
                MathUtil.keyPressed(61);
                MathUtil.keyReleased(61);
                break;
        }
    }

    static boolean anyTimerExpired() {
        boolean found = false;
        long nowSec = System.currentTimeMillis() / 1000L;
        for (int i = 0; i < GameState.timerStart.length; i++) {
            if (GameState.timerStart[i] > 0L
                    && nowSec >= GameState.timerStart[i] + GameState.queueDurations[i]) {
                found = true;
                break;
            }
        }
        return found;
    }

    static void scrollToSlot(int row) {
        int deltaX = GameState.tileData[22][27 + row * 16][2]
                - GameState.tileData[22][99][2];
        int deltaY = GameState.tileData[22][27 + row * 16][3]
                - GameState.tileData[22][99][3];
        GameRules.setTileEnabled(22, 99, true);
        GameRules.addEffect(1441891, 1441891, deltaX, deltaY,
                0, 0, 1000);
    }

    private static void drawSlotEntry(int row) {
        GameRules.setTileEnabled(22, 12 + row * 16, true);
        Renderer.setTouchable(22, 12 + row * 16, true);
        GameRules.setTileEnabled(22, 21 + row * 16, true);
        GameRules.setTileEnabled(22, 22 + row * 16, true);
        if (!GameState.questMode) {
            Renderer.setTouchable(22, 22 + row * 16, true);
            GameRules.setTileEnabled(22, 24 + row * 16, true);
            GameController.setLabel(
                    Integer.toString(GameState.slotPrice(GameState.unlockedSlots + 1)),
                    22, 24 + row * 16);
        }
        GameRules.setTileEnabled(22, 23 + row * 16, true);
    }

    static void refreshEntryList() {
        int rowCount = GameState.unlockedSlots - GameState.scrollIndex >= 3
                ? 3 : GameState.unlockedSlots % 3;
        if (rowCount < 0) {
            rowCount = 0;
        }
        for (int i = 0; i < rowCount; i++) {
            Stages.setQuestSlot(i, true);
        }
        for (int i = rowCount; i < 3; i++) {
            Stages.setQuestSlot(i, false);
        }
        if (GameState.unlockedSlots - GameState.scrollIndex < 3
                && GameState.unlockedSlots < GameState.queueMax) {
            GameCommands.drawSlotEntry(GameState.unlockedSlots - GameState.scrollIndex);
        }
        GameRules.setActiveLayer(22);
    }

    static void resetListState() {
        GameState.unlockedSlots = 3;
        GameState.queueCount = 0;
        GameState.listScroll = 0;
        GameState.queueIds = null;
        GameState.queueNames = null;
        GameState.queueDurations = null;
        GameState.timerStart = null;
        GameState.queueRewards = null;
        GameState.queueImages = null;
        GameState.timerState = null;
        GameState.queueLevels = null;
        GameState.queueLabels = null;
        GameState.stageSelected = false;
        GameState.tabCount = null;
        GameState.tabStart = null;
        GameState.questMode = false;
        GameState.listVariant = 0;
        GameState.listMode = 0;
    }

    static void drawListEntries() {
        for (int i = 0; i < 3; i++) {
            Stages.setBonusPanel(false, i);
            Stages.setPanelState(false, i);
        }
        int limit = GameState.queueCount - GameState.scrollIndex >= 3
                ? 3 : GameState.queueCount - GameState.scrollIndex;
        if (limit < 0) {
            limit = 0;
        }
        for (int i = 0; i < limit; i++) {
            if (GameState.listScroll + i < GameState.queueCount && i < 5) {
                GameController.setLabel(
                        GameController.getText(
                                GameState.queueNames[i + GameState.listScroll + GameState.scrollIndex]),
                        22, 15 + i * 16);
                if (!GameState.questMode) {
                    GameController.setLabel(
                            GameState.queueLabels[i + GameState.listScroll + GameState.scrollIndex],
                            22, 24 + 16 * i);
                    if (GameRules.isTileActive(22, 24 + 16 * i)) {
                        GameRules.setTileEnabled(22, 14 + 16 * i, false);
                    } else {
                        GameRules.setTileEnabled(22, 14 + 16 * i, true);
                    }
                    GameController.setLabel(
                            GameController.getText(
                                    GameState.queueNames[i + GameState.listScroll + GameState.scrollIndex]),
                            22, 14 + 16 * i);
                    if (GameRules.isTileActive(22, 16 + 16 * i)) {
                        GameController.setLabel(
                                Integer.toString(
                                        GameState.queueLevels[i + GameState.listScroll
                                                + GameState.scrollIndex]),
                                22, 17 + 16 * i);
                    }
                }
            } else {
                if (!GameState.questMode) {
                    if (i
                            + GameState.listScroll < GameState.queueMax) {
                        GameController.setLabel(
                                GameController.getText(
                                        GameState.queueNames[i + GameState.listScroll
                                                + GameState.scrollIndex]),
                                22, 14 + 16 * i);
                    }
                }
            }
            long nowSec = System.currentTimeMillis() / 1000L;
            int slotIdx = i + GameState.listScroll + GameState.scrollIndex;
            int savedMarker = GameState.scrollGroups[0][8];
            if (nowSec > GameState.timerStart[slotIdx] + GameState.queueDurations[slotIdx]) {
                int tile = 19 + 16 * i;
                if (GameRules.isTileActive(22, tile)
                        && Renderer.isTouchable(22, tile)
                        || GameState.timerState[slotIdx] == 4) {
                } else {
                    GameController.playIfEnabled(32);
                }
                Stages.setBonusPanel(true, i);
                Stages.setPanelState(false, i);
                Stages.setSlotState(false, i);
                GameState.queueLabels[slotIdx] = "";
                GameState.queueLevels[slotIdx] = 0;
                GameState.timerState[slotIdx] = 4;
                if (GameState.eventId == 171) {
                    GameState.stepDone = true;
                }
            } else if (nowSec > GameState.timerStart[slotIdx]
                    && nowSec < GameState.timerStart[slotIdx]
                            + GameState.queueDurations[slotIdx]) {
                Stages.setBonusPanel(false, i);
                Stages.setPanelState(true, i);
                Stages.setSlotState(true, i);
                long elapsed = nowSec - GameState.timerStart[slotIdx];
                int remaining = GameState.queueDurations[slotIdx] - (int) elapsed;
                GameState.queueLevels[slotIdx] = Renderer.getSkipCost(remaining);
                GameState.queueLabels[slotIdx] = GameController.formatDuration(
                        remaining);
                GameState.timerState[slotIdx] = 3;
            } else if (nowSec < GameState.timerStart[slotIdx]) {
                Stages.setBonusPanel(false, i);
                Stages.setPanelState(false, i);
                Stages.setSlotState(true, i);
                GameState.queueLabels[slotIdx] = GameController.getText(189);
                GameState.queueLevels[slotIdx] = GameState.queueRewards[slotIdx];
                GameState.timerState[slotIdx] = 2;
                GameState.timerStart[slotIdx] = nowSec;
            }
            GameState.scrollGroups[0][8] = savedMarker;
        }
        if (GameState.unlockedSlots - GameState.listScroll - GameState.scrollIndex < 3
                && GameState.unlockedSlots < GameState.queueMax && !GameState.questMode) {
            GameController.setLabel(
                    Integer.toString(GameState.slotPrice(GameState.unlockedSlots + 1)),
                    22, 24 + (GameState.unlockedSlots - GameState.listScroll
                            - GameState.scrollIndex) * 16);
        }
        if (GameState.entryRemoving) {
            GameState.removeFrame++;
            GameState.tileData[22][26 + GameState.removingIndex * 16][2] = (short) (
                    GameState.tileData[22][27 + GameState.removingIndex * 16][2]
                            + 4 * GameState.removeFrame);
            GameState.tileData[22][26 + GameState.removingIndex * 16][3] = (short) (
                    GameState.tileData[22][27 + GameState.removingIndex * 16][3]
                            + GameState.removeFrame * GameState.removeFrame + 40);
            if (GameState.tileData[22][26 + GameState.removingIndex * 16][3]
                    > MathUtil.screenHeight()) {
                GameState.entryRemoving = false;
                GameState.removeFrame = 0;
                Stages.removeQueuedEntry(GameState.removingIndex
                        + GameState.listScroll + GameState.scrollIndex);
            }
        }
    }

    static void resetSelectionFlags() {
        GameState.selectionActive = false;
        GameState.selectionIndex = 0;
        GameState.selectionRow = 0;
        GameState.selectionColumn = 0;
    }

    static void setHighlighted(boolean active) {
        if (active) {
            GameState.tileData[7][52][5] = 1138;
            GameRules.setTileEnabled(7, 52, true);
            Renderer.startAnimation(7, 52, 0, 1);
            if (GameState.inventoryOpen) {
                GameState.inventoryValue = IntTable.load(1).values[GameState.inventoryRow + 1][7];
            } else {
                GameState.inventoryValue = IntTable.load(1).values[GameState.inventoryRow][7];
            }
        } else {
            GameRules.setTileEnabled(7, 52, false);
            GameState.tileData[7][52][5] = -1;
        }
        GameState.highlightActive = active;
    }

    static void drawMarkers() {
        int visibleCount = GameState.unlockedSlots - GameState.scrollIndex >= 3
                ? 3 : GameState.unlockedSlots % 3;
        for (int i = 0; i < visibleCount; i++) {
            if (GameState.listScroll + i + GameState.scrollIndex < GameState.queueCount) {
                if (GameState.queueBoosted[i + GameState.listScroll + GameState.scrollIndex]) {
                    int iconX = GameState.tileData[22][27 + 16 * i][2] - 60;
                    int iconY = GameState.tileData[22][27 + 16 * i][3] - 50;
                    GameState.images[138].drawFrame(
                            MathUtil.graphics, 11, iconX, iconY, 0);
                }
            }
        }
    }

    static void addTimerEntry(int slotIdx, int questId, long startTime,
            int durationSec, boolean blink, byte lockState) {
        IntTable questTable = IntTable.load(7);
        int row = 0;
        while (row < questTable.rowCount
                && questId != questTable.values[row][1]) {
            row++;
        }
        if (row < questTable.rowCount) {
            GameState.queueIds[slotIdx] = questId;
            GameState.timerStart[slotIdx] = startTime;
            GameState.queueNames[slotIdx] = questTable.values[row][2];
            GameState.queueDurations[slotIdx] = durationSec;
            GameState.queueRewards[slotIdx] = questTable.values[row][15];
            GameState.queueBoosted[slotIdx] = blink;
            int iconId = questTable.values[row][18];
            GameState.queueImages[slotIdx] = GameState.itemModels[iconId];
            GameState.timerState[slotIdx] = lockState;
            GameState.queueCount = slotIdx + 1;
        }
    }

    static void setLockedMode(boolean locked) {
        int savedMarker = 0;
        if (GameState.scrollGroups != null && GameState.scrollGroups[0] != null) {
            savedMarker = GameState.scrollGroups[0][8];
        }
        GameState.questMode = locked;
        if (locked) {
            GameState.listMode = 1;
            GameState.setListLocked(locked);
            GameState.tileData[22][170][6] = 141;
            GameRules.setTileEnabled(22, 106, locked);
            GameRules.setTileEnabled(22, 115, locked);
            GameRules.setTileEnabled(22, 124, locked);
            GameRules.setTileEnabled(22, 133, locked);
            GameRules.setTileEnabled(22, 142, locked);
            GameRules.setTileEnabled(22, 151, locked);
            GameState.tileData[22][180][10] = 1;
            GameState.tileData[22][181][10] = 1;
            Renderer.setTouchable(22, 106, locked);
            Renderer.setTouchable(22, 115, locked);
            Renderer.setTouchable(22, 124, locked);
            Renderer.setTouchable(22, 133, locked);
            Renderer.setTouchable(22, 142, locked);
            Renderer.setTouchable(22, 151, locked);
            GameRules.setTileEnabled(22, 114, locked);
            GameRules.setTileEnabled(22, 123, locked);
            GameRules.setTileEnabled(22, 132, locked);
            GameRules.setTileEnabled(22, 141, locked);
            GameRules.setTileEnabled(22, 150, locked);
            GameRules.setTileEnabled(22, 159, locked);
            for (int row = 0; row < 6; row++) {
                if (GameState.getLevel()
                        >= GameState.entryLevelReq[GameState.questTab][
                                GameState.tabStart[GameState.questTab] + row]) {
                    GameRules.setTileEnabled(22, 113 + row * 9, false);
                } else {
                    GameRules.setTileEnabled(22, 113 + row * 9, true);
                }
            }
            Stages.selectQuestTab(GameState.questTab);
        } else {
            GameState.listMode = 2;
            GameState.setListLocked(locked);
            GameRules.setTileEnabled(22, 163, false);
            GameRules.setTileEnabled(22, 164, false);
            GameRules.setTileEnabled(22, 165, false);
            GameState.tileData[22][180][10] = 0;
            GameState.tileData[22][181][10] = 0;
            GameState.tileData[22][170][6] = 142;
        }
        GameRules.setTileEnabled(22, 104, true);
        GameRules.setTileEnabled(22, 160, locked);
        Renderer.setTouchable(22, 160, locked);
        GameRules.setTileEnabled(22, 161, locked);
        Renderer.setTouchable(22, 161, locked);
        GameRules.setTileEnabled(22, 162, locked);
        Renderer.setTouchable(22, 162, locked);
        GameRules.setTileEnabled(22, 171, locked);
        GameRules.setTileEnabled(22, 172, locked);
        GameRules.setTileEnabled(22, 173, locked);
        GameRules.setTileEnabled(22, 174, locked);
        GameRules.setTileEnabled(22, 175, locked);
        GameRules.setTileEnabled(22, 176, locked);
        GameCommands.refreshEntryList();
        if (GameState.scrollGroups != null && GameState.scrollGroups[0] != null) {
            GameState.scrollGroups[0][8] = savedMarker;
        }
    }

    static void buildTables() {
        GameState.tabCount = new int[3];
        GameState.tabCount[GameState.questTab] = 0;
        GameState.tabStart = new int[3];
        GameState.tabStart[GameState.questTab] = 0;
        IntTable stageTable = IntTable.load(7);
        IntTable skillTable = IntTable.load(1);
        if (stageTable != null) {
            GameState.tabNameId = new int[3][];
            GameState.tabEntryId = new int[3][];
            GameState.tabSkillValue = new int[3][];
            GameState.tabParam = new int[3][];
            GameState.tabDuration = new int[3][];
            GameState.tabSkillMin = new int[3][];
            GameState.tabSkillMax = new int[3][];
            GameState.entryLevelReq = new int[3][];
            for (int i = 0; i < 3; i++) {
                GameState.tabNameId[i] = new int[stageTable.rowCount];
                GameState.tabEntryId[i] = new int[stageTable.rowCount];
                GameState.tabSkillValue[i] = new int[stageTable.rowCount];
                GameState.tabParam[i] = new int[stageTable.rowCount];
                GameState.tabDuration[i] = new int[stageTable.rowCount];
                GameState.tabSkillMin[i] = new int[stageTable.rowCount];
                GameState.tabSkillMax[i] = new int[stageTable.rowCount];
                GameState.entryLevelReq[i] = new int[stageTable.rowCount];
            }
        }
        for (int row = 0; row < stageTable.rowCount; row++) {
            int page = stageTable.values[row][4];
            if (page <= 0 || stageTable.values[row][3] <= -1) {
                continue;
            }
            int col = stageTable.values[row][3];
            GameState.tabNameId[page - 1][col] = stageTable.values[row][2];
            GameState.tabEntryId[page - 1][col] = stageTable.values[row][0];
            if (stageTable.values[row][18] != -1
                    && stageTable.values[row][18] < 117) {
                GameState.tabSkillValue[page - 1][col] = skillTable.values[
                        stageTable.values[row][18]][7];
            } else {
                GameState.tabSkillValue[page - 1][col] = 0;
            }
            GameState.tabParam[page - 1][col] = stageTable.values[row][16];
            GameState.tabDuration[page - 1][col] = stageTable.values[row][14] * 60;
            if (stageTable.values[row][18] != -1
                    && stageTable.values[row][18] < 117) {
                GameState.tabSkillMin[page - 1][col] = skillTable.values[
                        stageTable.values[row][18]][3];
                GameState.tabSkillMax[page - 1][col] = skillTable.values[
                        stageTable.values[row][18]][4];
                if (GameState.tabSkillMax[page - 1][col] == -1) {
                    GameState.tabSkillMax[page - 1][col] = 0;
                }
            } else {
                GameState.tabSkillMin[page - 1][col] = 0;
                GameState.tabSkillMax[page - 1][col] = 0;
            }
            GameState.entryLevelReq[page - 1][col] = stageTable.values[row][5];
            GameState.tabCount[page - 1]++;
        }
    }

    // Layer-22 tabs 160-162: shows the marker of the tab that is selected.
    static void refreshTabs() {
        Stages.selectQuestTab(GameState.questTab);
    }

    // Online reset: the signed-in account is forgotten and its buttons hidden.
    static void resetState() {
        GameState.loggedIn = false;
        GameState.playerName = "";
        updateNameButtons();
        try {
            MathUtil.saveUserId("0"); // no user (GameSetup.initMenuOptions)
        }
        catch (Exception ex) {
        }
    }

    // Code entry key 8/194: leaves the code entry and drops the digits typed so far.
    static void onMenuTile194() {
        GameController.playIfEnabled(56);
        Renderer.closeCodeEntry();
        GameScreens.flushPending(false);
        GameState.codeLength = 0;
    }
}
