public final class GameScreens
{

	static boolean onPremiumShopEvent(final int eventMask) throws Exception
	{
		if (eventMask == 0)
		{
			GameState.listOffset = 0;
			if (!GameState.premiumMode && GameState.pendingNotice == 19)
			{
				String message = MathUtil.replaceToken(GameController.getText(864), "%d", GameRules.formatNumber(GameState.parseNumber(GameState.messageText)));
				GameState.showNotice(GameController.getText(380), message, 7, 0);
				GameState.pendingNotice = -1;
				GameState.cashListMode = false;
			}
			GameState.shopStateLocked = false;
			GameSetup.releaseResourceBlock(8);
			if (GameState.premiumMode)
			{
				if (GameState.menuStage == 2)
					GameState.menuStage = 1;
				for (int i = 0; i < 6; ++i)
					GameState.selectedSlots[i] = -1;
			}
			else
				GameController.hideCommonButtons();
			if (GameState.getLevel() < 3)
			{
				Renderer.showMessage(473, 474, 7, 0);
				GameController.disableFeature(19);
			}
			final IntTable offers = IntTable.load(30);
			for (int i = 0; i < 6; ++i)
			{
				GameState.offerAmounts[i] = offers.values[i][1];
				GameState.offerPrices[i] = offers.values[i][2];
			}
			GameScreens.flushPending(false);
			Renderer.clearEnteredCode();
			GameController.setLabel(GameController.getText(766), 8, 1);
			GameController.setLabel(GameRules.formatNumber(GameState.getGems()), 8, 7);
			GameController.setLabel(GameRules.formatNumber(GameState.getCoins()), 8, 4);
			GameController.setLabel("0", 8, 187);
			GameController.setLabel("1", 8, 169);
			GameController.setLabel("2", 8, 171);
			GameController.setLabel("3", 8, 173);
			GameController.setLabel("4", 8, 175);
			GameController.setLabel("5", 8, 177);
			GameController.setLabel("6", 8, 179);
			GameController.setLabel("7", 8, 181);
			GameController.setLabel("8", 8, 183);
			GameController.setLabel("9", 8, 185);
			GameController.setLabel("#", 8, 189);
			GameController.setLabel("*", 8, 191);
			GameController.setLabel(GameController.getText(776), 8, 193);
			GameController.setLabel(GameController.getText(775), 8, 195);
			GameController.setLabel(GameController.getText(70), 8, 197);
			GameController.setLabel(GameController.getText(851), 8, 200);
			GameController.setLabel(GameController.getText(774), 8, 199);
			GameController.setLabel(GameController.getText(768), 8, 165);
			GameController.setLabel(GameController.getText(866), 8, 167);
			GameController.setLabel(GameController.getText(813), 8, 163);
			GameController.setLabel(GameController.getText(45), 8, 203);
			GameController.setLabel(GameController.getText(809), 8, 201);
			GameController.setLabel(GameController.getText(807), 8, 215);
			GameController.setLabel(GameController.getText(788), 8, 18);
			GameRules.setTileEnabled(8, 18, false);
			GameState.selectedOffer = -1;
			if (GameState.hasCashItems())
				GameState.cashListMode = true;
		}
		if (eventMask == 1)
		{
			GameState.listOffset = 0;
			if (GameState.hasCashItems())
				GameState.cashListMode = true;
			if (!GameState.cashListMode)
			{
				GameController.hideAllButtons();
				Renderer.closeOfferPanel();
				Renderer.closeCodePanel();
				Renderer.closeHelpPanel();
				Renderer.closeCodeEntry();
				Renderer.clearEnteredCode();
				GameController.hideCommonButtons();
				GameCommands.disableOnlineMode(true);
				GameState.offerListVisible = false;
				Renderer.openOfferList();
			}
			else if (GameState.hasCashItems())
			{
				GameController.hideAllButtons();
				Renderer.closeOfferPanel();
				Renderer.closeCodePanel();
				Renderer.closeHelpPanel();
				Renderer.closeCodeEntry();
				Renderer.clearEnteredCode();
				GameController.hideCommonButtons();
				Renderer.openCashPanel();
				GameCommands.enableOnlineMode(true);
				GameState.nextDialogState = 3;
				GameState.dialogState = GameState.nextDialogState;
			}
			else
			{
				GameController.hideAllButtons();
				Renderer.closeOfferPanel();
				Renderer.closeCodePanel();
				Renderer.closeHelpPanel();
				Renderer.closeCodeEntry();
				Renderer.clearEnteredCode();
				GameController.hideCommonButtons();
				Renderer.openCashPanel();
				GameCommands.enableOnlineMode(true);
				GameState.premiumMode = true;
			}
			if (GameState.cashListMode)
			{
				GameCommands.initGrid(GameState.cashItemCount, 2, 2);
				GameState.listOffset = 0;
				GameState.selectedRow = 0;
				GameState.activeList = 0;
			}
			else
			{
				GameCommands.initGrid(GameState.offerCount, 2, 2);
				GameState.listOffset = 0;
				GameState.selectedRow = 0;
				GameState.activeList = 1;
			}
			GameState.textScrollEnabled = false;
			GameState.cashListVisible = false;
			GameState.confirmVisible = false;
			GameState.purchaseInProgress = false;
			GameState.resultShown = false;
			GameState.offerTabSelected = !GameState.cashListMode;
			GameState.cashTabSelected = GameState.cashListMode;
			GameRules.setTileEnabled(8, 208, true);
			Renderer.setTouchable(8, 208, true);
			GameRules.setActiveLayer(8);
			if (GameState.premiumMode && GameState.pendingNotice == 19)
			{
				GameState.showNotice(GameController.getText(380), GameState.messageText, 7, 0);
				GameState.pendingNotice = -1;
				GameState.cashListMode = true;
			}
			else if (GameState.pendingNotice == 18)
			{
				GameState.showNotice(GameController.getText(378), GameState.messageText, 7, 0);
				GameState.pendingNotice = -1;
				GameState.cashListMode = false;
			}
			if (GameState.pendingCashOpen)
			{
				GameState.cashListVisible = true;
				GameState.offerListVisible = true;
				GameState.premiumMode = true;
				Renderer.openCashPanel();
				GameCommands.enableOnlineMode(true);
				GameState.premiumMode = true;
				GameState.textScrollEnabled = false;
				GameController.refreshAndSave();
				GameState.pendingCashOpen = false;
			}
		}
		if (eventMask == 2)
		{
			if (GameState.lastListOffset != GameState.scrollIndex)
			{
				GameState.lastListOffset = GameState.scrollIndex;
				if (GameState.offerListVisible)
				{
					GameState.offerListVisible = false;
					Renderer.openOfferList();
				}
				else if (GameState.cashListVisible)
				{
					GameState.cashListVisible = false;
					Renderer.openCashList();
				}
				GameState.updateListLayout();
			}
			// Each bar waits out its delay, then fills up to its target over its duration.
			for (int i = 0; i < 6; ++i)
			{
				if (GameState.barTargets[i] <= 0)
					continue;
				if (GameState.barDelays[i] <= 0)
				{
					if (GameState.barValues[i] >= GameState.barTargets[i])
					{
						GameState.barValues[i] = 0;
						GameState.barDelays[i] = 1000;
						GameState.barElapsed[i] = 0;
						continue;
					}
					GameState.barElapsed[i] += MathUtil.frameTime;
					final int value = GameState.barElapsed[i] * GameState.barTargets[i] / GameState.barDurations[i];
					GameState.barValues[i] = ((value < 0) ? 0 : ((value > GameState.barTargets[i]) ? GameState.barTargets[i] : value));
					if (GameState.barValues[i] >= GameState.barTargets[i])
					{
						GameState.barDelays[i] = 1000;
						GameState.barElapsed[i] = 0;
					}
				}
				else
					GameState.barDelays[i] -= MathUtil.frameTime;
			}
			if (GameState.premiumMode)
				updateShopState();
		}
		if (eventMask == 8 && GameState.textScrollEnabled)
		{
			if (MathUtil.isPointerDragged() || MathUtil.isPointerPressed() || GameState.dragActive)
			{
				final int pointerX = MathUtil.getPointerX();
				final int pointerY = MathUtil.getPointerY();
				if (WorldController.checkRectOverlap(pointerX, pointerY, GameState.tileData[8][158][2], GameState.tileData[8][158][3], GameState.tileData[8][158][5], GameState.tileData[8][158][6]))
				{
					if (!GameState.dragging)
						GameState.lastDragY = pointerY;
					GameState.dragging = true;
					GameState.textScroll += pointerY - GameState.lastDragY;
					if (GameState.textScroll > 0)
						GameState.textScroll = 0;
					else if (GameState.textScroll < -GameState.textHeight)
						GameState.textScroll = -GameState.textHeight;
					GameState.lastDragY = pointerY;
				}
			}
			if (MathUtil.getPointerY() < GameState.tileData[8][158][3] || MathUtil.getPointerY() > GameState.tileData[8][158][3] + GameState.tileData[8][158][6])
				GameState.dragging = false;
			if (MathUtil.isPointerReleased())
				GameState.dragging = false;
		}
		if (eventMask == 3)
			paintPremiumShop();
		if (eventMask == 5)
		{
			GameState.exitTimer = 0;
			GameState.listOffset = 0;
			if (GameState.shopEntry == 2)
				GameState.shopPending = false;
		}
		return false;
	}

	static boolean onHelpScreenEvent(final int eventMask) throws Exception
	{
		if (eventMask == 2)
		{
			GameController.pushState(5);
		}
		return false;
	}

	static boolean onLoadingEvent(final int eventMask) throws Exception
	{
		if (eventMask == 0)
		{
			if (GameState.gameMode == 15)
				GameState.introShown = false;
			Unit.setZoom(100);
			MathUtil.openPack("/5");
			GameController.processSpriteRequests(0);
			MathUtil.closePack();
			GameEngine.loadScripts();
			GameEngine.runScript();
			if (GameState.gameMode != 17)
			{
				GameRules.setTileEnabled(1, 0x4a, true);
				GameState.skipRequested = false;
			}
			if (GameState.gameMode == 15)
				GameEngine.clearFlag(255);
		}
		if (eventMask == 1)
			GameRules.setActiveLayer(1);
		if (eventMask == 2)
		{
			if (GameState.tutorialStep == 21)
				ScreenLogic.updateInfoPanel(false);
			final int keyCode;
			if (((keyCode = MathUtil.getKeyCode()) == 61 || GameState.skipRequested) && GameState.gameMode != 17)
			{
				GameController.playIfEnabled(56);
				GameEngine.runScriptSteps();
				// skipping the intro skips the tutorial: its last step ends it on the farm
				if (GameState.gameMode == 15)
				{
					GameState.tutorialStep = 59;
					GameState.tutorialDone = true;
				}
			}
			GameRules.updateGameFrame();
			GameEngine.tickScript();
		}
		if (eventMask == 3)
		{
			GameRules.drawFarmView();
			GameRules.drawHud(false);
			GameRules.handleInput();
		}
		if (eventMask == 5)
		{
			if (GameState.gameMode == 19)
			{
				Unit.resumeBuilds();
				GameState.trackEvent(0, 1, 0xf);
				Stages.updateAchievements(0, 1, 0xf);
			}
			GameEngine.unloadScripts();
			GameRules.setTileEnabled(1, 0x4a, false);
		}
		return false;
	}

	static boolean isTaskActive(final int row)
	{
		boolean active = false;
		int i = 0;
		while (i < GameState.taskSlots) {
			if (GameState.taskIds[i] == -1) {
				break;
			}
			if (GameState.taskStates[i] >= 2 && GameState.taskIds[i] == GameState.keyTaskIds[row]) {
				active = true;
				break;
			}
			++i;
		}
		return active;
	}

	static void releaseFontCaches()
	{
		if (GameState.fonts[0] != null)
			GameState.fonts[0].releaseCache();
		if (GameState.fonts[1] != null)
			GameState.fonts[1].releaseCache();
		if (GameState.fonts[2] != null)
			GameState.fonts[2].releaseCache();
		if (GameState.fonts[3] != null)
			GameState.fonts[3].releaseCache();
		if (GameState.fonts[4] != null)
			GameState.fonts[4].releaseCache();
	}

	static void completeObjective(final int taskIndex, final int objective)
	{
		if (GameState.taskIds[taskIndex] == -1)
			return;
		if (GameState.taskStates[taskIndex] == 3)
			return;
		if (objective == 0)
		{
			GameState.obj1Progress[taskIndex] = GameState.obj1Goal[taskIndex];
			GameState.obj1Done[taskIndex] = true;
		}
		else if (objective == 1)
		{
			GameState.obj2Progress[taskIndex] = GameState.obj2Goal[taskIndex];
			GameState.obj2Done[taskIndex] = true;
		}
		else if (objective == 2)
		{
			GameState.obj3Progress[taskIndex] = GameState.obj3Goal[taskIndex];
			GameState.obj3Done[taskIndex] = true;
		}
		if ((GameState.decodeValue(GameState.obj1Goal[taskIndex]) == 0 || GameState.obj1Done[taskIndex]) && (GameState.decodeValue(GameState.obj2Goal[taskIndex]) == 0 || GameState.obj2Done[taskIndex]) && (GameState.decodeValue(GameState.obj3Goal[taskIndex]) == 0 || GameState.obj3Done[taskIndex]))
			completeTask(taskIndex, false);
	}

	static boolean hasTask(final int slot)
	{
		boolean present = false;
		if (GameState.taskIds[slot] != -1)
			present = true;
		if (GameState.taskRows[slot] != -1)
			present = true;
		return present;
	}

	static void loadTask(final int taskIndex, final int slotIndex, final boolean currentTask)
	{
		final IntTable tasks = IntTable.load(6);
		GameState.taskIds[slotIndex] = tasks.values[taskIndex][1];
		GameState.taskRows[slotIndex] = taskIndex;
		Renderer.setTouchable(1, 0x34, true);
		GameState.taskLevels[slotIndex] = tasks.values[taskIndex][14];
		int textId;
		if ((textId = tasks.values[taskIndex][3]) < 0) {
			GameState.taskTitles[slotIndex] = "%TITLE TEXT ERROR%";
		} else {
			GameState.taskTitles[slotIndex] = GameController.getText(textId);
		}
		if ((textId = tasks.values[taskIndex][5]) < 0) {
			GameState.taskIntros[slotIndex] = "%INTRO TEXT ERROR%";
		} else {
			GameState.taskIntros[slotIndex] = GameController.getText(textId);
		}
		if ((textId = tasks.values[taskIndex][6]) < 0) {
			GameState.taskDescriptions[slotIndex] = "%DESC TEXT ERROR%";
		} else {
			GameState.taskDescriptions[slotIndex] = GameController.getText(textId);
		}
		GameState.taskImageIds[slotIndex] = tasks.values[taskIndex][7];
		GameState.taskTypes[slotIndex] = tasks.values[taskIndex][4];
		if ((textId = tasks.values[taskIndex][18]) < 0) {
			GameState.obj1Texts[slotIndex] = "%OBJ1 TEXT ERROR%";
		} else {
			GameState.obj1Texts[slotIndex] = GameController.getText(textId);
		}
		if ((textId = tasks.values[taskIndex][23]) < 0) {
			GameState.obj2Texts[slotIndex] = "%OBJ2 TEXT ERROR%";
		} else if (textId == 0) {
			GameState.obj2Texts[slotIndex] = "";
		} else {
			GameState.obj2Texts[slotIndex] = GameController.getText(textId);
		}
		if ((textId = tasks.values[taskIndex][28]) < 0) {
			GameState.obj3Texts[slotIndex] = "%%OBJ3 TEXT ERROR";
		} else if (textId == 0) {
			GameState.obj3Texts[slotIndex] = "";
		} else {
			GameState.obj3Texts[slotIndex] = GameController.getText(textId);
		}
		GameState.obj1Goal[slotIndex] = GameState.encode(tasks.values[taskIndex][20]);
		GameState.obj1Types[slotIndex] = tasks.values[taskIndex][19];
		GameState.obj1Flags[slotIndex] = tasks.values[taskIndex][21];
		GameState.obj1Costs[slotIndex] = tasks.values[taskIndex][22];
		GameState.obj2Goal[slotIndex] = GameState.encode(tasks.values[taskIndex][25]);
		GameState.obj2Types[slotIndex] = tasks.values[taskIndex][24];
		GameState.obj2Flags[slotIndex] = tasks.values[taskIndex][26];
		GameState.obj2Costs[slotIndex] = tasks.values[taskIndex][27];
		GameState.obj3Goal[slotIndex] = GameState.encode(tasks.values[taskIndex][30]);
		GameState.obj3Types[slotIndex] = tasks.values[taskIndex][29];
		GameState.obj3Flags[slotIndex] = tasks.values[taskIndex][31];
		GameState.obj3Costs[slotIndex] = tasks.values[taskIndex][32];
		if ((textId = tasks.values[taskIndex][13]) < 0) {
			GameState.taskOutros[slotIndex] = "%OUTRO TEXT ERROR%";
		} else {
			GameState.taskOutros[slotIndex] = GameController.getText(textId);
		}
		GameState.rewardCoins[slotIndex] = GameState.encode(tasks.values[taskIndex][8]);
		GameState.rewardXp[slotIndex] = GameState.encode(tasks.values[taskIndex][10]);
		GameState.rewardPremium[slotIndex] = GameState.encode(tasks.values[taskIndex][12]);
		if (currentTask)
		{
			GameState.taskStates[slotIndex] = 1;
			GameState.obj1Progress[slotIndex] = GameState.encode(0);
			GameState.obj1Done[slotIndex] = false;
			GameState.obj2Progress[slotIndex] = GameState.encode(0);
			GameState.obj2Done[slotIndex] = false;
			GameState.obj3Progress[slotIndex] = GameState.encode(0);
			GameState.obj3Done[slotIndex] = false;
			Renderer.markTasksChanged(true);
		}
	}

	static void updateSlotStates()
	{
		for (int i = 0; i < 3; ++i)
		{
			if (GameState.achievementStates[GameState.achievementScroll + i + GameState.listOffset] == 0)
			{
				GameRules.setTileEnabled(19, 15 + 14 * i, false);
				GameRules.setTileEnabled(19, 14 + 14 * i, true);
				Renderer.setTouchable(19, 14 + 14 * i, false);
				GameState.tileData[19][14 + 14 * i][6] = 0x66;
			}
			else if (GameState.achievementStates[GameState.achievementScroll + i + GameState.listOffset] == 1)
			{
				GameRules.setTileEnabled(19, 15 + 14 * i, true);
				GameState.tileData[19][15 + 14 * i][6] = 0x86;
				GameRules.setTileEnabled(19, 14 + 14 * i, true);
				Renderer.setTouchable(19, 14 + 14 * i, true);
				GameState.tileData[19][14 + 14 * i][6] = 0x67;
			}
			else if (GameState.achievementStates[GameState.achievementScroll + i + GameState.listOffset] == 2)
			{
				GameRules.setTileEnabled(19, 15 + 14 * i, true);
				GameState.tileData[19][15 + 14 * i][6] = 0x92;
				GameRules.setTileEnabled(19, 14 + 14 * i, false);
				Renderer.setTouchable(19, 14 + 14 * i, false);
			}
			if (GameState.achievementGems[GameState.achievementScroll + i + GameState.listOffset] > 0)
			{
				GameRules.setTileEnabled(19, 11 + 14 * i, true);
				GameRules.setTileEnabled(19, 5 + 14 * i, true);
			}
			else
			{
				GameRules.setTileEnabled(19, 11 + 14 * i, false);
				GameRules.setTileEnabled(19, 5 + 14 * i, false);
			}
			if (GameState.achievementExp[GameState.achievementScroll + i + GameState.listOffset] > 0)
			{
				GameRules.setTileEnabled(19, 12 + 14 * i, true);
				GameRules.setTileEnabled(19, 6 + 14 * i, true);
			}
			else
			{
				GameRules.setTileEnabled(19, 12 + 14 * i, false);
				GameRules.setTileEnabled(19, 6 + 14 * i, false);
			}
			if (GameState.achievementCoins[GameState.achievementScroll + i + GameState.listOffset] > 0)
			{
				GameRules.setTileEnabled(19, 13 + 14 * i, true);
				GameRules.setTileEnabled(19, 7 + 14 * i, true);
			}
			else
			{
				GameRules.setTileEnabled(19, 13 + 14 * i, false);
				GameRules.setTileEnabled(19, 7 + 14 * i, false);
			}
		}
	}

	static boolean onDialogEvent(final int eventMask) throws Exception
	{
		if (eventMask == 1)
			ScreenLogic.finishDialog();
		if (eventMask == 5)
		{
			GameState.dialogOpen = false;
			ScreenLogic.hideDialogWidgets();
			GameState.inputBlocked = false;
			GameState.dialogTitle = "";
			GameState.dialogText = "";
			GameState.dialogPrice = "";
			GameState.dialogUnit = null;
			if (GameState.restoreButtons)
			{
				GameState.restoreButtons = false;
				if (GameRules.isTileActive(8, 208))
					Renderer.setTouchable(8, 208, true);
				if (GameRules.isTileActive(8, 214))
					Renderer.setTouchable(8, 214, true);
			}
			if (GameState.returnState == 34)
				GameController.pushState(34);
			else if (GameState.nextScreen != -1)
			{
				GameController.pushState(GameState.nextScreen);
				GameState.nextScreen = -1;
			}
			else if (GameState.dialogType == 6)
				GameController.pushState(25);
			GameState.dialogType = 0;
		}
		if (eventMask == 8 && GameState.dialogType != 2 && GameState.dialogType != 4 && GameState.dialogType != 5 && GameState.dialogTime > 700 && MathUtil.isPointerReleased())
			ScreenLogic.applyPendingResult();
		if (eventMask == 2)
		{
			final int keyCode = MathUtil.getKeyCode();
			if (GameState.pathCopy[0] != 0x10 && (GameState.dialogType == 2 || GameState.dialogType == 4))
			{
				GameCommands.setPathData(0, new int[] { 0x10, 0x11 }, 2, 1);
				GameState.selectionIndex = 1;
				GameState.placingItem = false;
				GameState.selectedObject = null;
				GameRules.changeMode(-1);
			}
			if (GameState.pathCopy[0] != 0x16 && GameState.dialogType == 5)
			{
				GameCommands.setPathData(0, new int[] { 0x16, 0x18, 26 }, 3, 1);
				GameState.menuSelection = 0;
				GameState.placingItem = false;
				GameState.selectedObject = null;
				GameRules.changeMode(-1);
			}

			switch (GameState.dialogType)
			{
				case 0:
				case 1:
				case 6:
					GameRules.setTileEnabled(4, 0x22, false);
					GameState.highlightRange(4, 28, 29, -1, 3);
					GameState.highlightRange(4, 20, 21, -1, 2);
					if (keyCode == 5 || keyCode == 11)
					{
						if (GameState.tileData[4][4][10] == 1)
							GameState.pendingCommand = 262148;
						if (GameState.tileData[4][12][10] == 1)
							GameState.pendingCommand = 262156;
						GameRules.dispatchCommand(GameState.pendingCommand);
					}
					break;
				case 2:
				case 3:
				case 4:
					WorldController.navigateList();
					GameRules.setTileEnabled(4, 0x22, true);
					GameState.highlightRange(4, 28, 29, -1, 3);
					GameState.highlightRange(4, 20, 21, GameState.selectionIndex, 2);
					if (keyCode == 5 || keyCode == 11)
						GameRules.dispatchCommand(GameState.selectedCommand);
					if (keyCode == 19)
					{
						GameState.pendingCommand = 262161;
						GameRules.dispatchCommand(GameState.pendingCommand);
					}
					break;
				case 5:
					WorldController.navigateList();
					GameRules.setTileEnabled(4, 0x22, true);
					GameState.highlightRange(4, 20, 21, -1, 2);
					GameState.highlightRange(4, 28, 29, GameState.selectionIndex, 3);
					if (keyCode == 5 || keyCode == 11)
						GameRules.dispatchCommand(GameState.selectedCommand);
					break;
			}
			if (keyCode == 19 && GameState.tutorialStep == -1)
			{
				switch (GameState.dialogType)
				{
					case 2:
					case 3:
					case 4:
						GameCommands.cancelChoiceDialog();
						break;
				}
			}
			if (keyCode == 61 && GameState.canSkip() && GameState.gameMode != 17)
			{
				GameRules.dispatchCommand(262148);
				GameState.skipRequested = true;
			}
			GameState.dialogTime += MathUtil.frameTime;
			GameController.tickSpriteLoading(1);
		}
		if (eventMask == 3)
		{
			GameSetup.refreshAllTiles(4);
			if (GameState.dialogTitle != "" && GameState.dialogTitle != null)
			{
				Renderer.drawLabel(GameState.dialogTitle, 4, 8, 0, 0);
				if (!GameRules.isTileActive(4, 14)) {
					Renderer.drawLabel(GameState.dialogText, 4, 9, 0, 0);
				} else {
					Renderer.drawLabel(GameState.dialogText, 4, 0xa, 0, 0);
				}
			}
			else
				Renderer.drawLabel(GameState.dialogText, 4, 2, 0, 0);
			if (GameState.dialogPrice != "")
			{
				Renderer.drawLabel(GameState.dialogPrice, 4, 15, 0, 0);
			}
			if (GameState.tileData[4][0x10][0xa] == 1)
			{
				switch (GameState.dialogType)
				{
					case 2:
						Renderer.drawLabel(GameController.getText(45), 4, 18, 0, 0);
						Renderer.drawLabel(GameController.getText(40), 4, 19, 0, 0);
						break;
					case 3:
						Renderer.drawLabel(GameController.getText(32), 4, 18, 0, 0);
						Renderer.drawLabel(GameController.getText(33), 4, 19, 0, 0);
						break;
				}
			}
			if (GameState.tileData[4][37][0xa] == 1)
				Renderer.drawLabel(GameController.getText(481), 4, 0x26, 0, 0);
		}
		if (eventMask == 6)
		{
			switch (GameState.dialogType)
			{
				case 2:
				case 4:
					GameState.menuSelection = 1;
					break;
				case 5:
					GameState.menuSelection = 1;
					break;
			}
		}
		return false;
	}

	private static void paintPremiumShop()
	{
		GameRules.setTileEnabled(0x8, 0xcf, false);
		GameRules.setTileEnabled(0x8, 0xce, false);
		if (GameState.offerListVisible || GameState.cashListVisible)
		{
			if ((GameState.scrollIndex + 4 < GameState.cashItemCount && GameState.cashListVisible) || (GameState.scrollIndex + 4 < GameState.offerCount && GameState.offerListVisible)) {
				GameRules.setTileEnabled(0x8, 0xce, true);
			}
			if (GameState.scrollIndex > 0) {
				GameRules.setTileEnabled(0x8, 0xcf, true);
			}
		}
		GameSetup.refreshAllTiles(0x8);
		if (GameState.cashTabSelected)
		{
			switch (GameState.shopState)
			{
				case 0:
					GameController.hideAllButtons();
					if (GameState.resultShown)
						drawResultMessage(GameState.resultCode);
					else
					{
						Renderer.showWaitIcon();
						drawBlinkingHint();
					}
					break;
				case 1:
					Renderer.closeCodeEntry();
					GameState.cashListVisible = true;
					GameController.hideAllButtons();
					Renderer.showWaitIcon();
					drawBlinkingHint();
					ScreenLogic.showIntroText();
					break;
				case 8:
					GameState.resultCode = GameState.getResultCode();
					Renderer.closeCodePanel();
					Renderer.closeCodeEntry();
					GameController.hideAllButtons();
					GameState.purchaseProgress = 0;
					GameState.nextDialogState = 6;
					GameState.dialogState = GameState.nextDialogState;
					Renderer.showResultPanel();
				case 2:
					Renderer.closeCodePanel();
					if (GameState.purchaseProgress == 4)
					{
						GameController.hideAllButtons();
						Renderer.finishPurchase(true);
						GameState.purchaseProgress = 0;
						break;
					}
					if (GameState.purchaseProgress == 3)
					{
						GameState.nextDialogState = 3;
						GameState.dialogState = GameState.nextDialogState;
						GameState.promptVisible = false;
						Renderer.openPrompt();
					}
					if (GameState.dialogState == 0)
					{
						GameState.nextDialogState = 3;
						GameState.dialogState = GameState.nextDialogState;
						GameState.promptVisible = false;
						Renderer.openPrompt();
						GameState.purchaseProgress = 3;
						break;
					}
					if (GameState.dialogState == 3)
					{
						GameController.hideAllButtons();
						GameState.purchaseProgress = 0;
						if (!GameState.purchaseInProgress)
							Renderer.openPrompt();
						// Entered digits so far, with '+' for empty positions.
						String str = "";
						for (int i = 0; i < 5; i++)
						{
							if (GameState.codeDigits[i] == -1)
								str += "+";
							else
								str += Integer.toString(GameState.codeDigits[i]);
						}
						Renderer.drawLabel(str, 8, 0xc6, 0, 0);
						break;
					}
					if (GameState.nextDialogState == 6)
					{
						GameController.hideAllButtons();
						drawResultMessage(GameState.resultCode);
						break;
					}
					break;
				case 3:
				case 11:
					int resultCode;
					GameState.resultCode = resultCode = GameState.getResultCode();
					Renderer.closeCodePanel();
					Renderer.closeCodeEntry();
					GameController.hideAllButtons();
					GameState.dialogState = 8;
					Renderer.showResultPanel();
					drawResultMessage(resultCode);
					break;
				case 6:
				case 10:
					Renderer.closeCodePanel();
					if (GameState.textScrollEnabled)
					{
						if (GameState.scrollText != null)
						{
							--GameState.textScroll;
							if ((MathUtil.isKeyDown(0xe) || MathUtil.isKeyDown(2)) && GameState.stateStack[GameState.stateTop] == 0x22)
							{
								GameState.textScroll -= 5;
								if (MathUtil.isKeyPressed(0xe) || MathUtil.isKeyPressed(2))
									GameController.playIfEnabled(63);
							}
							if ((MathUtil.isKeyDown(8) || MathUtil.isKeyDown(1)) && GameState.stateStack[GameState.stateTop] == 0x22)
							{
								GameState.textScroll += 5;
								if (MathUtil.isKeyPressed(8) || MathUtil.isKeyPressed(1))
									GameController.playIfEnabled(63);
							}
							// The text scrolls on its own and wraps around at the ends.
							if (GameState.textScroll < -(GameState.textHeight / 2))
								GameState.textScroll = GameState.textHeight / 2;
							if (GameState.textScroll > (GameState.textHeight + MathUtil.screenHeight()) / 2)
								GameState.textScroll = (GameState.textHeight + MathUtil.screenHeight()) / 2;
							MathUtil.setClip(GameState.tileData[8][0x9e][2], GameState.tileData[8][0x9e][3], GameState.tileData[8][0x9e][5], GameState.tileData[8][0x9e][6]);
							Renderer.drawLabel(GameState.scrollText, 8, 0x9e, 0, GameState.textScroll);
							MathUtil.setClip(0, 0, MathUtil.screenWidth(), MathUtil.screenHeight());
						}
						break;
					}
					if (GameState.purchaseInProgress)
						break;
					Renderer.openCashList();
					GameCommands.drawNameList();
					break;
				case 7:
					Renderer.closeCodePanel();
					Renderer.showPurchaseComplete();
					break;
				case 9:
					Renderer.closeCodeEntry();
					GameController.hideAllButtons();
					Renderer.showWaitIcon();
					drawBlinkingHint();
					break;
				case 0xc:
					Renderer.closeCodeEntry();
					GameController.hideAllButtons();
					Renderer.showWaitIcon();
					drawBlinkingHint();
					ScreenLogic.showIntroText();
					break;
			}
		}
		else if (GameState.offerListVisible)
		{
			Renderer.openOfferList();
			drawOfferList();
		}
	}

	public static void appendDigit(final int digit)
	{
		if (GameState.codeLength < 5)
		{
			GameState.codeDigits[GameState.codeLength] = digit;
			++GameState.codeLength;
		}
	}

	static void removeTask(final int slot)
	{
		if (GameState.taskStates[slot] != 3)
			return;
		GameState.taskIds[slot] = -1;
		GameState.taskRows[slot] = -1;
		GameState.taskLevels[slot] = 0;
		GameState.taskTitles[slot] = "";
		GameState.taskIntros[slot] = "";
		GameState.taskDescriptions[slot] = "";
		GameState.taskImageIds[slot] = 0;
		GameState.taskTypes[slot] = 0;
		GameState.obj1Texts[slot] = "";
		GameState.obj2Texts[slot] = "";
		GameState.obj3Texts[slot] = "";
		GameState.obj1Progress[slot] = GameState.encode(0);
		GameState.obj1Goal[slot] = GameState.encode(0);
		GameState.obj1Done[slot] = false;
		GameState.obj1Types[slot] = 0;
		GameState.obj1Flags[slot] = 0;
		GameState.obj1Costs[slot] = 0;
		GameState.obj2Progress[slot] = GameState.encode(0);
		GameState.obj2Goal[slot] = GameState.encode(0);
		GameState.obj2Done[slot] = false;
		GameState.obj2Types[slot] = 0;
		GameState.obj2Flags[slot] = 0;
		GameState.obj2Costs[slot] = 0;
		GameState.obj3Progress[slot] = GameState.encode(0);
		GameState.obj3Goal[slot] = GameState.encode(0);
		GameState.obj3Done[slot] = false;
		GameState.obj3Types[slot] = 0;
		GameState.obj3Flags[slot] = 0;
		GameState.obj3Costs[slot] = 0;
		GameState.taskExtras[slot] = 0;
		GameState.taskOutros[slot] = "";
		GameState.rewardCoins[slot] = GameState.encode(0);
		GameState.rewardXp[slot] = GameState.encode(0);
		GameState.rewardPremium[slot] = GameState.encode(0);
		GameState.taskStates[slot] = 0;
		int i = slot + 1;
		// Shift the following tasks down by one slot.
		for (int j = slot; j < GameState.taskSlots - 1 && GameState.taskIds[j + 1] != -1; ++j)
		{
			i = j + 1;
			GameState.taskIds[j] = GameState.taskIds[j + 1];
			GameState.taskRows[j] = GameState.taskRows[j + 1];
			GameState.taskLevels[j] = GameState.taskLevels[j + 1];
			GameState.taskTitles[j] = GameState.taskTitles[j + 1];
			GameState.taskIntros[j] = GameState.taskIntros[j + 1];
			GameState.taskDescriptions[j] = GameState.taskDescriptions[j + 1];
			GameState.taskImageIds[j] = GameState.taskImageIds[j + 1];
			GameState.taskTypes[j] = GameState.taskTypes[j + 1];
			GameState.obj1Texts[j] = GameState.obj1Texts[j + 1];
			GameState.obj2Texts[j] = GameState.obj2Texts[j + 1];
			GameState.obj3Texts[j] = GameState.obj3Texts[j + 1];
			GameState.obj1Progress[j] = GameState.obj1Progress[j + 1];
			GameState.obj1Goal[j] = GameState.obj1Goal[j + 1];
			GameState.obj1Done[j] = GameState.obj1Done[j + 1];
			GameState.obj1Types[j] = GameState.obj1Types[j + 1];
			GameState.obj1Flags[j] = GameState.obj1Flags[j + 1];
			GameState.obj1Costs[j] = GameState.obj1Costs[j + 1];
			GameState.obj2Progress[j] = GameState.obj2Progress[j + 1];
			GameState.obj2Goal[j] = GameState.obj2Goal[j + 1];
			GameState.obj2Done[j] = GameState.obj2Done[j + 1];
			GameState.obj2Types[j] = GameState.obj2Types[j + 1];
			GameState.obj2Flags[j] = GameState.obj2Flags[j + 1];
			GameState.obj2Costs[j] = GameState.obj2Costs[j + 1];
			GameState.obj3Progress[j] = GameState.obj3Progress[j + 1];
			GameState.obj3Goal[j] = GameState.obj3Goal[j + 1];
			GameState.obj3Done[j] = GameState.obj3Done[j + 1];
			GameState.obj3Types[j] = GameState.obj3Types[j + 1];
			GameState.obj3Flags[j] = GameState.obj3Flags[j + 1];
			GameState.obj3Costs[j] = GameState.obj3Costs[j + 1];
			GameState.taskExtras[j] = GameState.taskExtras[j + 1];
			GameState.taskOutros[j] = GameState.taskOutros[j + 1];
			GameState.rewardCoins[j] = GameState.rewardCoins[j + 1];
			GameState.rewardXp[j] = GameState.rewardXp[j + 1];
			GameState.rewardPremium[j] = GameState.rewardPremium[j + 1];
			GameState.taskStates[j] = GameState.taskStates[j + 1];
		}
		if (i < GameState.taskSlots)
		{
			GameState.taskIds[i] = -1;
			GameState.taskRows[i] = -1;
			GameState.taskLevels[i] = 0;
			GameState.taskTitles[i] = "";
			GameState.taskIntros[i] = "";
			GameState.taskDescriptions[i] = "";
			GameState.taskImageIds[i] = 0;
			GameState.taskTypes[i] = 0;
			GameState.obj1Texts[i] = "";
			GameState.obj2Texts[i] = "";
			GameState.obj3Texts[i] = "";
			GameState.obj1Progress[i] = GameState.encode(0);
			GameState.obj1Goal[i] = GameState.encode(0);
			GameState.obj1Done[i] = false;
			GameState.obj1Types[i] = 0;
			GameState.obj1Flags[i] = 0;
			GameState.obj1Costs[i] = 0;
			GameState.obj2Progress[i] = GameState.encode(0);
			GameState.obj2Goal[i] = GameState.encode(0);
			GameState.obj2Done[i] = false;
			GameState.obj2Types[i] = 0;
			GameState.obj2Flags[i] = 0;
			GameState.obj2Costs[i] = 0;
			GameState.obj3Progress[i] = GameState.encode(0);
			GameState.obj3Goal[i] = GameState.encode(0);
			GameState.obj3Done[i] = false;
			GameState.obj3Types[i] = 0;
			GameState.obj3Flags[i] = 0;
			GameState.obj3Costs[i] = 0;
			GameState.taskExtras[i] = 0;
			GameState.taskOutros[i] = "";
			GameState.rewardCoins[i] = GameState.encode(0);
			GameState.rewardXp[i] = GameState.encode(0);
			GameState.rewardPremium[i] = GameState.encode(0);
			GameState.taskStates[i] = 0;
		}
		GameState.selectedTask = slot;
		if (slot >= 1 && GameState.taskIds[slot] == -1)
			--GameState.selectedTask;
	}

	static int getTaskImageIndex(final int taskIndex)
	{
		int index = -1;
		if (GameState.taskIds[taskIndex] != -1)
			index = GameState.taskImageIds[taskIndex] - 1;
		return index;
	}

	static void setTimedEffect(final boolean show, final int effectId)
	{
		// the pop-up takes layer 1 and runs on the farm's frames: elsewhere it waits for the farm
		if (GameController.currentState() != 17 && show)
		{
			GameState.effectDeferred = true;
			GameState.deferredEffectId = effectId;
			return;
		}
		GameState.effectStart = System.currentTimeMillis();
		if (show)
		{
			GameState.effectPhase = 1;
			GameRules.setTileEnabled(0x1, 0x68, show);
			if (isTaskCompleted(GameState.keyTaskIds[0x5]))
			{
				Renderer.setTouchable(0x1, 0x68, show);
			}
			else
			{
				Renderer.setTouchable(0x1, 0x68, false);
			}
			GameRules.setActiveLayer(0x1);
			GameRules.addEffect(65640, 65642, GameState.tileData[0x1][0x68][2], 0, 0, 0, 300);
			final short screenWidth = (short)MathUtil.screenWidth();
			GameState.tileData[0x1][0x68][2] = screenWidth;
			GameState.tileData[0x1][0x6a][2] = screenWidth;
			GameState.tileData[0x1][0x69][2] = screenWidth;
			GameRules.setTileEnabled(0x1, 0x6a, show);
			GameState.tileData[0x1][0x6a][5] = 0x14;
			GameState.tileData[0x1][0x6a][6] = 0x92;
			return;
		}
		if (!show && GameRules.isTileActive(0x1, 0x68))
		{
			GameState.effectPhase = 0x2;
			GameRules.addEffect(65640, 65642, 0, 0, GameState.tileData[0x1][0x68][2] + 0, 0, 300);
		}
	}

	static boolean onMapEvent(final int eventMask) throws Exception
	{
		if (eventMask == 0)
		{
			if (GameState.tutorialStep == 1)
			{
				GameState.tutorialStep = 1;
				GameState.stepStarted = false;
				GameState.stepDone = false;
			}
			GameState.mapDragged = false;
		}
		if (eventMask == 1)
		{
			if (GameState.pendingMode != -1)
				GameRules.changeMode(GameState.pendingMode);
			else if (GameState.pendingUnit != null)
				GameRules.openObjectMenu(GameState.pendingUnit, false);
			GameRules.setActiveLayer(1);
		}
		if (eventMask == 8)
		{
			final int keyCode = MathUtil.getKeyCode();
			if (GameState.pendingUnit != null)
			{
				if (keyCode == 10 || keyCode == 3)
				{
					GameState.menuSelection = --GameState.menuSelection % GameState.menuCount;
					GameController.fillCarouselEntries();
					GameController.playIfEnabled(63);
				}
				if (keyCode == 12 || keyCode == 4)
				{
					GameState.menuSelection = ++GameState.menuSelection % GameState.menuCount;
					GameController.fillCarouselEntries();
					GameController.playIfEnabled(63);
				}
				if (keyCode == 11 || keyCode == 5)
					GameController.activateCarouselEntry();
				if (keyCode == 19)
				{
					GameState.pendingUnit = null;
					ScreenLogic.updateInfoPanel(true);
					GameRules.setLevelFlags(false, GameState.pendingUnit);
					GameState.clearHighlight(true);
					ScreenLogic.refreshVisibility(true, false, false);
					if (GameState.itemPanelOpen)
						ScreenLogic.selectItem(false, null);
					GameState.itemPanelOpen = false;
					GameRules.setActiveLayer(1);
					GameController.playIfEnabled(56);
				}
				return true;
			}
			if (GameState.selectedUnit != null)
			{
				GameRules.handleInput();
				return true;
			}
			if (GameState.choosingItem)
			{
				if (GameState.tutorialStep != 45 && GameState.tutorialStep != 7)
				{
					if (keyCode == 10 || keyCode == 3)
					{
						GameState.destinationOffset = --GameState.destinationOffset % GameState.destinationCount;
						ScreenLogic.refreshVisibleSlots();
						GameController.playIfEnabled(63);
					}
					if (keyCode == 12 || keyCode == 4)
					{
						GameState.destinationOffset = ++GameState.destinationOffset % GameState.destinationCount;
						ScreenLogic.refreshVisibleSlots();
						GameController.playIfEnabled(63);
					}
				}
				if (keyCode == 11 || keyCode == 5)
				{
					GameState.choosingItem = false;
					GameState.placingItem = true;
					GameState.pendingCommand = 65613;
					GameRules.dispatchCommand(GameState.pendingCommand);
					GameState.clearHighlight(true);
					if (GameState.toggleSide == 0)
						Stages.openSelectionPanel(false, 0, GameState.toggleValue);
					else if (GameState.toggleSide == 1)
						Stages.openSelectionPanel(false, 1, GameState.toggleValue);
				}
				if (keyCode == 19 && GameState.tutorialStep != 7)
				{
					GameState.choosingItem = false;
					GameState.placingItem = false;
					GameState.clearHighlight(true);
					GameRules.changeMode(-1);
					GameState.touchedObject = null;
					GameController.playIfEnabled(56);
				}
				return true;
			}
			if (GameState.placingItem && GameState.tutorialStep != 8 && GameState.dragCount == 0 && (keyCode == 11 || keyCode == 5 || keyCode == 19))
			{
				GameState.placingItem = false;
				GameState.clearHighlight(true);
				GameRules.changeMode(-1);
				GameState.touchedObject = null;
				GameController.playIfEnabled(56);
			}
			if (GameState.touchedObject != null)
			{
				switch (GameState.touchedObject.type)
				{
					case 47:
						GameState.touchedObject.bounceDone = true;
						return true;
					case 49:
						if (!GameState.choosingItem && !GameState.placingItem)
							GameState.touchedObject.tryLeave();
						if (GameState.placingItem)
							GameState.touchedObject.tryEnter();
						break;
					case 50:
						if (GameState.tutorialStep == 54 && GameState.touchedObject.subtype == 9)
						{
							GameState.stepDone = true;
							GameController.playIfEnabled(59);
							GameController.pushState(8);
							return true;
						}
						if (GameState.tutorialStep == 49 && GameState.touchedObject.subtype == 10 && GameState.touchedObject.hasFlags(512))
						{
							GameState.stepDone = true;
							GameController.playIfEnabled(50);
							GameController.pushState(28);
							return true;
						}
						if (GameState.touchedObject.subtype == 17)
						{
							if (GameState.touchedObject.hasFlags(512))
							{
								GameController.pushState(25);
								return true;
							}
							break;
						}
						if (GameState.touchedObject.subtype == 14 && GameState.touchedObject.hasFlags(512) && GameState.tutorialStep == 23)
						{
							GameController.playIfEnabled(36);
							GameController.pushState(27);
							return true;
						}
						break;
					case 54:
						if (GameState.tutorialStep == 34 && GameState.touchedObject.subtype == 17)
							GameState.stepDone = true;
						else if (GameState.tutorialStep == 17 && GameState.touchedObject.subtype == 16)
							GameState.stepDone = true;
						else if (GameState.tutorialStep == 32 && GameState.touchedObject.subtype == 17)
							GameState.stepDone = true;
						if (GameState.touchedObject.onTap())
							return true;
						break;
				}
			}
			if (MathUtil.isPointerReleased() && (GameState.tutorialStep == 3 || GameState.tutorialStep == 6 || GameState.tutorialStep == 46 || GameState.tutorialStep == 48 || GameState.tutorialStep == 39 || GameState.tutorialStep == 43))
			{
				final int pointerX = MathUtil.getPointerX();
				final int pointerY = MathUtil.getPointerY();
				final short left = GameState.tileData[0x4][0x2][2];
				final short top = GameState.tileData[0x4][0x2][3];
				if (pointerX >= left - 68 && pointerX < left + 375 && pointerY > top - 20 && pointerY < top + 200)
				{
					GameState.stepDone = true;
					return true;
				}
			}
			if (GameState.playerUnit != null && !GameState.playerUnit.handleClick())
				GameState.camera.scrollWithMap();
		}
		if (eventMask == 2)
		{
			GameRules.updateGameFrame();
			WorldController.finishFrameDraw();
			WorldController.runStateMachine();
		}
		if (eventMask == 3)
			WorldController.drawScene();
		if (eventMask == 4)
			Stages.openSelectionPanel(false, 0, GameState.toggleValue);
		return false;
	}

	static void checkForNewTask()
	{
		if (findAvailableTask())
			GameRules.showBanner(true, GameState.selectedTask, '\u0001');
		GameState.selectedTask = 0;
	}

	static boolean findAvailableTask()
	{
		boolean found = false;
		if (GameState.tutorialStep != -1 && GameState.tutorialStep != 0xa)
			return false;
		final IntTable tasks = IntTable.load(6);
		int startRow = 0;
		for (int slot = 0; slot < GameState.taskSlots; ++slot)
		{
			if (!hasTask(slot))
			{
				for (int row = startRow; row < GameState.taskCount; ++row)
				{
					final int taskId;
					if (!isTaskQueued(taskId = tasks.values[row][1]) && !isTaskCompleted(taskId))
					{
						final int requiredLevel = tasks.values[row][14];
						if (GameState.getLevel() >= requiredLevel)
						{
							final int firstPrerequisite = tasks.values[row][15];
							final int secondPrerequisite = tasks.values[row][16];
							final int thirdPrerequisite = tasks.values[row][17];
							boolean ready = true;
							if (firstPrerequisite != -1 && !isTaskCompleted(tasks.values[firstPrerequisite][1]))
								ready = false;
							if (secondPrerequisite != -1 && !isTaskCompleted(tasks.values[secondPrerequisite][1]))
								ready = false;
							if (thirdPrerequisite != -1 && !isTaskCompleted(tasks.values[thirdPrerequisite][1]))
								ready = false;
							if (ready)
							{
								loadTask(row, slot, true);
								found = true;
								GameState.selectedTask = slot;
								startRow = row;
								break;
							}
						}
					}
				}
			}
		}
		return found;
	}

	static void completeTask(final int slot, final boolean keepRecord)
	{
		GameState.taskStates[slot] = 3;
		GameState.selectedTask = slot;
		final int row = GameState.taskRows[slot];
		if (!keepRecord)
			GameState.completedTasks[row] = GameState.taskIds[slot];
		if (GameController.currentState() == 17)
			ScreenLogic.setInventoryGrid(false);
		if (GameState.obj1Types[slot] == 1)
		{
			final Unit[] units = new Unit[30];
			final int count = NodeQueries.findByType(0, 0x16, units, 30);
			for (int i = 0; i < count; ++i)
				units[i].removeFromMap();
		}
	}

	private static int getOwnedCount(final int kind, final int id)
	{
		int maxCount = 0;
		switch (kind)
		{
			case 1:
				maxCount = GameEngine.getOwnedCount(0, id);
				break;
			case 2:
				maxCount = GameEngine.getOwnedCount(2, id);
				break;
			case 3:
				maxCount = GameState.decodeValue(GameState.collectionCounts[id]);
				break;
		}
		return maxCount;
	}

	private static void loadShopItems()
	{
		final IntTable shopTable = IntTable.load(8);
		GameState.shopItemCount = 10;
		if (shopTable != null)
		{
			GameState.shopItemIds = new int[GameState.shopItemCount];
			GameState.shopItemNames = new int[GameState.shopItemCount];
			GameState.shopItemPrices = new int[GameState.shopItemCount];
			GameState.shopItemIconSets = new int[GameState.shopItemCount];
			GameState.shopItemIcons = new int[GameState.shopItemCount];
			GameState.shopItemTimes = new int[GameState.shopItemCount];
			for (int i = 0; i < GameState.shopItemCount; ++i)
			{
				GameState.shopItemIds[i] = shopTable.values[i][0];
				GameState.shopItemNames[i] = shopTable.values[i][2];
				GameState.shopItemPrices[i] = shopTable.values[i][6];
				GameState.shopItemIconSets[i] = shopTable.values[i][4];
				GameState.shopItemIcons[i] = shopTable.values[i][5];
				GameState.shopItemTimes[i] = shopTable.values[i][9];
			}
		}
	}

	static void clearTaskArrays()
	{
		GameState.taskIds = null;
		GameState.taskRows = null;
		GameState.taskLevels = null;
		GameState.taskTitles = null;
		GameState.taskIntros = null;
		GameState.taskDescriptions = null;
		GameState.taskImageIds = null;
		GameState.taskTypes = null;
		GameState.obj1Texts = null;
		GameState.obj2Texts = null;
		GameState.obj3Texts = null;
		GameState.obj1Progress = null;
		GameState.obj1Goal = null;
		GameState.obj1Done = null;
		GameState.obj1Types = null;
		GameState.obj1Flags = null;
		GameState.obj1Costs = null;
		GameState.obj2Progress = null;
		GameState.obj2Goal = null;
		GameState.obj2Done = null;
		GameState.obj2Types = null;
		GameState.obj2Flags = null;
		GameState.obj2Costs = null;
		GameState.obj3Progress = null;
		GameState.obj3Goal = null;
		GameState.obj3Done = null;
		GameState.obj3Types = null;
		GameState.obj3Flags = null;
		GameState.obj3Costs = null;
		GameState.taskExtras = null;
		GameState.taskOutros = null;
		GameState.rewardCoins = null;
		GameState.rewardXp = null;
		GameState.rewardPremium = null;
		GameState.taskStates = null;
		GameState.eventFlags = null;
		GameState.eventTaskIds = null;
	}

	private static void drawResultMessage(final int resultCode)
	{
		GameState.resultCode = resultCode;
		if (resultCode < 0 && resultCode >= -10)
		{
			Renderer.drawLabel(GameController.getText(GameState.resultTexts[-resultCode]), 8, 204, 0, 0);
			return;
		}
		if (resultCode > 10 && resultCode < 12)
		{
			Renderer.drawLabel(GameController.getText(GameState.resultTexts[resultCode]), 8, 204, 0, 0);
			return;
		}
		Renderer.drawLabel(GameController.getText(GameState.resultTexts[12]), 8, 204, 0, 0);
	}

	static int findCompletedTaskIndex()
	{
		int index = -1;
		for (int i = 0; i < GameState.taskSlots; ++i)
		{
			if (GameState.taskStates[i] == 3)
				index = i;
		}
		return index;
	}

	static void scrollSlots(final int delta)
	{
		GameState.achievementScroll += delta;
		final int scroll = GameState.scrollGroups[0][9];
		updateSlotStates();
		GameRules.setActiveLayer(19);
		GameState.scrollGroups[0][9] = scroll + (GameState.baseNodes[19][16][3] - GameState.baseNodes[19][2][3]) * delta;
		GameRules.moveChain(0);
	}

	public static void submitCode()
	{
		if (GameState.codeLength >= 5)
		{
			int code = 0;
			int factor = 1;
			for (int i = 4; i >= 0; --i)
			{
				code += GameState.codeDigits[i] * factor;
				factor *= 10;
			}
			if (!GameState.redeemCode(code))
			{
				Renderer.closeCodeEntry();
				GameScreens.flushPending(false);
				GameState.dialogState = 7;
				GameState.resultCode = 11;
				Renderer.showResultPanel();
				return;
			}

			GameState.startCodeRedeem();
			final int balance;
			GameState.setGems(balance = (int)GameState.fetchBalance(200L));
			GameController.setLabel(Integer.toString(GameState.getGems()), 8, 7);
			WorldController.scheduleRestart();
			Renderer.closeCodeEntry();
			GameScreens.flushPending(false);
			GameController.saveAllState();
			Renderer.showPurchaseComplete();
		}
		else
		{
			GameState.errorCode = 10;
			GameController.pushState(42);
		}
	}

	public static void flushPending(final boolean showError)
	{
		if (GameState.codeLength > 0)
		{
			Renderer.clearEnteredCode();
		}
		else if (showError)
		{
			GameState.errorCode = 9;
			GameController.pushState(42);
		}
	}

	static void tryCraft()
	{
		if (GameState.firstOwned >= GameState.homeOrders[GameState.selectedBuilding][2] && GameState.secondOwned >= GameState.homeOrders[GameState.selectedBuilding][5])
		{
			final IntTable buildings = IntTable.load(24);
			final IntTable items = IntTable.load(1);
			final int row = GameState.animals[GameState.selectedBuilding][1] / GameState.settings[25];
			final int firstNeeded = GameState.homeOrders[GameState.selectedBuilding][2];
			final int secondNeeded = GameState.homeOrders[GameState.selectedBuilding][5];
			final int totalValue = items.values[GameState.homeOrders[GameState.selectedBuilding][2] + GameState.homeOrders[GameState.selectedBuilding][1]][11] * firstNeeded + items.values[GameState.homeOrders[GameState.selectedBuilding][5] + GameState.homeOrders[GameState.selectedBuilding][4]][11] * secondNeeded;
			ScreenLogic.adjustCare(GameState.selectedBuilding, totalValue / (firstNeeded + secondNeeded) * buildings.values[row][6] / GameState.getLevel());
			applyDeltaStat(0);
			applyDeltaStat(1);
			GameEngine.processLevelGains(GameState.xpReward);
			GameEngine.addCoins(GameState.coinReward);
			ScreenLogic.resetSlotTimers(GameState.selectedBuilding);
			updateRecipePanel();
			GameState.showNotice(756 + GameState.selectedBuilding, GameState.tileData[0x11][0x1a][5], GameState.tileData[0x11][0x1a][6]);
		}
	}

	private static boolean isTaskQueued(final int taskId)
	{
		boolean queued = false;
		for (int i = 0; i < GameState.taskSlots; ++i)
		{
			if (GameState.taskIds[i] == -1)
				break;
			if (GameState.taskIds[i] == taskId)
			{
				queued = true;
				break;
			}
		}
		return queued;
	}

	static void showTaskDetail()
	{
		hideTaskWidgets();
		if (GameState.tutorialStep == 0xb)
			GameState.stepDone = true;
		final short slotIconId = (short)GameCommands.getSlotIconId();
		if (GameState.sprites[slotIconId] == null)
		{
			if (GameState.tileData[0x5][0x3b][5] > -1 && GameState.tileData[0x5][0x3b][5] != slotIconId)
				GameState.releaseImage(1, GameState.tileData[0x5][0x3b][5], 65535, 1, 0);
			Renderer.preloadSprite(1, slotIconId, 1, 24);
			MathUtil.openPack("/7");
			GameController.processSpriteRequests(1);
			MathUtil.closePack();
		}
		if (GameState.taskStates[GameState.selectedTask] == 1)
		{
			GameState.showNotice(GameState.taskTitles[GameState.selectedTask], GameState.taskIntros[GameState.selectedTask], slotIconId, 0);
		}
		else if (GameState.taskStates[GameState.selectedTask] == 2)
		{
			if (GameState.taskIds[GameState.selectedTask] == GameState.keyTaskIds[0] || GameState.taskIds[GameState.selectedTask] == GameState.keyTaskIds[1])
			{
				if (!GameState.obj1Done[GameState.selectedTask])
				{
					if (GameState.taskIds[GameState.selectedTask] == GameState.keyTaskIds[0])
					{
						if (GameState.firstTaskHint)
						{
							GameRules.setTileEnabled(0x5, 0x3f, true);
							GameState.firstTaskHint = false;
						}
						else
							GameRules.setTileEnabled(0x5, 0x3f, false);
					}
					else if (GameState.taskIds[GameState.selectedTask] == GameState.keyTaskIds[1])
					{
						if (GameState.secondTaskHint)
						{
							GameRules.setTileEnabled(0x5, 0x3f, true);
							GameState.secondTaskHint = false;
						}
						else
							GameRules.setTileEnabled(0x5, 0x3f, false);
					}
					GameRules.setTileEnabled(0x5, 0x3c, false);
					Renderer.setTouchable(0x5, 0x3c, false);
					Renderer.setTouchable(0x5, 0xe, false);
					Renderer.setTouchable(0x5, 0x17, false);
				}
				else
				{
					GameRules.setTileEnabled(0x5, 0x3f, false);
					GameRules.setTileEnabled(0x5, 0x3c, true);
					Renderer.setTouchable(0x5, 0x3c, true);
					Renderer.setTouchable(0x5, 0xe, true);
					Renderer.setTouchable(0x5, 0x17, true);
				}
			}
			else
			{
				GameRules.setTileEnabled(0x5, 0x3f, false);
				GameRules.setTileEnabled(0x5, 0x3c, true);
				Renderer.setTouchable(0x5, 0x3c, true);
				Renderer.setTouchable(0x5, 0xe, true);
				Renderer.setTouchable(0x5, 0x17, true);
			}
			GameState.tileData[0x5][0x3d][10] = 1;
			GameRules.setTileEnabled(0x5, 0x2, true);
			GameRules.setTileEnabled(0x5, 0x3b, true);
			GameState.tileData[0x5][0x3b][5] = slotIconId;
			GameState.tileData[0x5][0x3b][6] = 1;
			GameRules.setTileEnabled(0x5, 0x5, true);
			GameRules.setTileEnabled(0x5, 0xe, true);
			GameRules.setTileEnabled(0x5, 0x17, true);
			if (GameState.decodeValue(GameState.obj1Goal[GameState.selectedTask]) > 0 && GameState.obj1Done[GameState.selectedTask])
				GameRules.setTileEnabled(0x5, 0xa, true);
			else
				GameRules.setTileEnabled(0x5, 0xa, false);
			if (GameState.decodeValue(GameState.obj2Goal[GameState.selectedTask]) > 0 && GameState.obj2Done[GameState.selectedTask])
				GameRules.setTileEnabled(0x5, 0x13, true);
			else
				GameRules.setTileEnabled(0x5, 0x13, false);
			if (GameState.decodeValue(GameState.obj3Goal[GameState.selectedTask]) > 0 && GameState.obj3Done[GameState.selectedTask])
				GameRules.setTileEnabled(0x5, 0x1c, true);
			else
				GameRules.setTileEnabled(0x5, 0x1c, false);
			GameState.focusedObjective = 0;
			if (GameState.decodeValue(GameState.obj1Progress[GameState.selectedTask]) < GameState.decodeValue(GameState.obj1Goal[GameState.selectedTask]))
			{
				if (GameState.obj1Costs[GameState.selectedTask] > 0)
				{
					GameRules.setTileEnabled(0x5, 0xb, true);
					Renderer.setTouchable(0x5, 0xb, true);
					GameRules.setTileEnabled(0x5, 0xc, true);
				}
				GameState.focusedObjective = 1;
				GameRules.setTileEnabled(0x5, 0x7, true);
				Renderer.setTouchable(0x5, 0x5, true);
			}
			else
			{
				GameRules.setTileEnabled(0x5, 0xb, false);
				Renderer.setTouchable(0x5, 0xb, false);
				GameRules.setTileEnabled(0x5, 0xc, false);
				GameRules.setTileEnabled(0x5, 0x7, false);
				Renderer.setTouchable(0x5, 0x5, false);
			}
			if (GameState.decodeValue(GameState.obj2Progress[GameState.selectedTask]) < GameState.decodeValue(GameState.obj2Goal[GameState.selectedTask]))
			{
				if (GameState.obj2Costs[GameState.selectedTask] > 0)
				{
					GameRules.setTileEnabled(0x5, 0x14, true);
					Renderer.setTouchable(0x5, 0x14, true);
					GameRules.setTileEnabled(0x5, 0x15, true);
				}
				GameState.focusedObjective = 2;
				GameRules.setTileEnabled(0x5, 0x10, true);
			}
			else
			{
				GameRules.setTileEnabled(0x5, 0x14, false);
				Renderer.setTouchable(0x5, 0x14, false);
				GameRules.setTileEnabled(0x5, 0x15, false);
				GameRules.setTileEnabled(0x5, 0x10, false);
				Renderer.setTouchable(0x5, 0xe, false);
			}
			if (GameState.decodeValue(GameState.obj3Progress[GameState.selectedTask]) < GameState.decodeValue(GameState.obj3Goal[GameState.selectedTask]))
			{
				if (GameState.obj3Costs[GameState.selectedTask] > 0)
				{
					GameRules.setTileEnabled(0x5, 0x1d, true);
					Renderer.setTouchable(0x5, 0x1d, true);
					GameRules.setTileEnabled(0x5, 0x1e, true);
				}
				GameState.focusedObjective = 3;
				GameRules.setTileEnabled(0x5, 0x19, true);
			}
			else
			{
				GameRules.setTileEnabled(0x5, 0x1d, false);
				Renderer.setTouchable(0x5, 0x1d, false);
				GameRules.setTileEnabled(0x5, 0x1e, false);
				GameRules.setTileEnabled(0x5, 0x19, false);
				Renderer.setTouchable(0x5, 0x17, false);
			}
		}
		else if (GameState.taskStates[GameState.selectedTask] == 3)
		{
			GameRules.setTileEnabled(0x5, 0x3f, false);
			GameRules.setTileEnabled(0x5, 0x23, true);
			GameRules.setTileEnabled(0x5, 0x24, true);
			GameRules.setTileEnabled(0x5, 0x3b, true);
			GameState.tileData[0x5][0x3b][5] = slotIconId;
			GameState.tileData[0x5][0x3b][6] = 1;
			GameRules.setTileEnabled(0x5, 0x31, true);
			if (GameState.decodeValue(GameState.rewardXp[GameState.selectedTask]) > 0)
				GameRules.setTileEnabled(0x5, 0x33, true);
			else
				GameRules.setTileEnabled(0x5, 0x33, false);
			if (GameState.decodeValue(GameState.rewardPremium[GameState.selectedTask]) > 0 && !GameState.premiumMode)
				GameRules.setTileEnabled(0x5, 0x35, true);
			else
				GameRules.setTileEnabled(0x5, 0x35, false);
			GameRules.setTileEnabled(0x5, 0x3e, true);
			GameState.tileData[0x5][0x3d][10] = 0;
			try
			{
				Thread.sleep(700L);
			}
			catch (Exception ex) {}
			GameController.playIfEnabled(44);
		}
		GameRules.setActiveLayer(0x5);
	}

	private static void applyDeltaStat(final int ingredient)
	{
		final int kind = GameState.homeOrders[GameState.selectedBuilding][ingredient * 3 + 0];
		final int id = GameState.homeOrders[GameState.selectedBuilding][ingredient * 3 + 1];
		final int count = GameState.homeOrders[GameState.selectedBuilding][ingredient * 3 + 2];
		if (kind == 3)
		{
			GameState.collectionCounts[id] = GameState.encode(GameState.decodeValue(GameState.collectionCounts[id]) - count);
		}
		else
		{
			GameState.addItem(kind == 2 ? 2 : 0, id, -count);
		}
	}

	static void openDialog(final String title, final String text, final int icon, final int frame, final Unit unit)
	{
		GameState.dialogType = 2;
		GameState.dialogUnit = unit;
		GameRules.setTileEnabled(0x4, 0x5, true);
		GameRules.setTileEnabled(0x4, 0x6, true);
		GameRules.setTileEnabled(0x4, 0x7, true);
		GameCommands.setTileState(icon, frame, 0xb);
		GameState.dialogTitle = title;
		GameState.dialogText = text;
		GameState.dialogPrice = GameRules.formatNumber(GameState.dialogUnit.rewardValue());
		GameRules.setTileEnabled(0x4, 0xe, true);
		GameRules.setTileEnabled(0x4, 0x10, true);
		GameRules.setTileEnabled(0x4, 0x11, true);
		GameController.pushState(0x13);
	}

	static void updateTimedEffect()
	{
		if (!GameRules.isTileActive(1, 0x68))
			return;
		if (GameState.effectPhase == 1)
		{
			final long currentTimeMillis;
			if ((currentTimeMillis = System.currentTimeMillis()) - GameState.effectStart > 10L && !GameState.effectSoundPlayed)
			{
				GameController.playIfEnabled(61);
				GameState.effectSoundPlayed = true;
			}
			if (currentTimeMillis - GameState.effectStart > 5000L)
				setTimedEffect(false, -1);
		}
		else if (GameState.effectPhase == 0x2)
		{
			if (GameState.tileData[0x1][0x68][2] > MathUtil.screenWidth())
				ScreenLogic.resetBonus();
			if (System.currentTimeMillis() - GameState.effectStart > 5000L)
				setTimedEffect(false, -1);
		}
		else
			ScreenLogic.resetBonus();
	}

	private static void drawOfferList()
	{
		if (GameState.offerListVisible)
		{
			final int visible = (GameState.offerCount - GameState.scrollIndex >= 4) ? 4 : (GameState.offerCount - GameState.scrollIndex);
			for (int i = 0; i < visible; ++i)
			{
				Renderer.drawLabel(GameRules.formatNumber(GameState.offerAmounts[i + GameState.scrollIndex]), 8, 118 + 6 * i, 0, 0);
				MathUtil.setClip(GameState.tileData[0x8][0x79 + 6 * i][2], GameState.tileData[0x8][0x79 + 6 * i][3], GameState.tileData[0x8][0x79 + 6 * i][5], GameState.tileData[0x8][0x79 + 6 * i][6]);
				Renderer.drawLabel(GameState.offerPrices[i + GameState.scrollIndex] + " " + GameController.getText(812), 8, 0x79 + 6 * i, GameState.marqueeOffsets[i], 0);
				// Narrow labels scroll sideways and wrap around.
				if (200 > GameState.tileData[0x8][0x79 + 6 * i][5] && --GameState.marqueeOffsets[i] < -100)
					GameState.marqueeOffsets[i] = 100;
				MathUtil.setClip(0, 0, MathUtil.screenWidth(), MathUtil.screenHeight());
			}
		}
	}

	static void selectTask(final int slot)
	{
		GameState.selectedTask = slot;
		showTaskDetail();
	}

	static boolean onInventoryEvent(final int eventMask) throws Exception
	{
		if (eventMask == 0)
		{
			GameSetup.releaseResourceBlock(9);
			if (GameState.shopView != 4 && GameState.shopView != 3)
			{
				GameState.shopPage = 0;
				GameState.shopItemIds = null;
				GameState.shopItemNames = null;
				GameState.shopItemPrices = null;
				GameState.shopItemIconSets = null;
				GameState.shopItemIcons = null;
				GameState.shopItemTimes = null;
				GameState.shopItemCount = 0;
				loadShopItems();
			}
			else
			{
				GameRules.setTileEnabled(9, 7, false);
				GameRules.setTileEnabled(9, 3, false);
				Renderer.setTouchable(9, 3, false);
			}
			MathUtil.resetInput();
			GameCommands.initGrid(GameState.shopItemCount, 3, 1);
			GameState.listOffset = 0;
			GameState.iconFlying = false;
			GameState.flyStep = 0;
			GameState.flySource = 0;
			if (GameState.eventId == 168)
				GameState.stepDone = true;
		}
		if (eventMask == 1)
		{
			GameState.iconFlying = false;
			GameState.flyStep = 0;
			GameState.flySource = 0;
			GameRules.setTileEnabled(9, 0x43, false);
			if (GameState.shopView != 4 && GameState.shopView != 3)
				Renderer.showShopList(true);
			else
			{
				GameCommands.showOptionButton();
				Renderer.showShopList(true);
			}
			if (GameState.gridColumn != GameState.shopItemCount)
			{
				MathUtil.resetInput();
				GameCommands.initGrid(GameState.shopItemCount, 3, 1);
				GameState.listOffset = 0;
			}
			if (GameState.shopOpen)
				Renderer.showShopList(true);
			GameRules.setActiveLayer(9);
		}
		if (eventMask == 5)
		{
			GameState.iconFlying = false;
			GameState.flyStep = 0;
			GameState.flySource = 0;
			GameRules.setTileEnabled(9, 0x43, false);
			GameState.shopView = 1;
			GameState.shopPage = 0;
			GameState.shopItemIds = null;
			GameState.shopItemNames = null;
			GameState.shopItemPrices = null;
			GameState.shopItemIconSets = null;
			GameState.shopItemIcons = null;
			GameState.shopItemTimes = null;
			GameState.shopItemCount = 0;
			GameState.shopOpen = false;
			GameController.clearFlagged(1);
			GameState.unloadLayer(9);
		}
		if (eventMask == 2)
		{
			GameState.updateGridScroll();
			if (GameState.scrollIndex == 0)
				GameRules.setTileEnabled(9, 0x45, false);
			else
				GameRules.setTileEnabled(9, 0x45, true);
			if (GameState.scrollIndex + 3 > GameState.shopItemCount)
				GameRules.setTileEnabled(9, 0x46, false);
			else
				GameRules.setTileEnabled(9, 0x46, true);
			GameState.highlightRange(9, 75, 76, GameState.cursorRow, 4);
			final int visible = (GameState.shopItemCount - GameState.scrollIndex > 3) ? 3 : (GameState.shopItemCount - GameState.scrollIndex);
			for (int i = 0; i < visible; ++i)
				ScreenLogic.setSlotPanel(i, true);
			for (int j = visible; j < 3; ++j)
				ScreenLogic.setSlotPanel(j, false);
			// A bought item's icon drops down the screen until it leaves the view.
			if (GameState.shopOpen && GameState.iconFlying)
			{
				++GameState.flyStep;
				GameState.tileData[0x9][0x43][2] = (short)(GameState.tileData[0x9][GameState.flySource][2] + 4 * GameState.flyStep);
				GameState.tileData[0x9][0x43][3] = (short)(GameState.tileData[0x9][GameState.flySource][3] + GameState.flyStep * (GameState.flyStep >> 2));
				if (GameState.tileData[0x9][0x43][3] > MathUtil.screenHeight())
				{
					GameState.iconFlying = false;
					GameState.flyStep = 0;
					GameRules.clearFlag(0, 1);
				}
			}
			GameController.tickSpriteLoading(1);
		}
		if (eventMask == 3)
		{
			GameSetup.refreshAllTiles(9);
			if (GameState.shopOpen)
			{
				Renderer.drawLabel(GameController.getText(0x9d), 9, 1, 0, 0);
				final int[] bounds = new int[4];
				GameState.sprites[GameState.tileData[0x9][0xb][5]].getFrameBounds(GameState.tileData[0x9][0xb][6], 0, bounds, 0);
				MathUtil.setClip(GameState.tileData[0x9][0xb][2] + bounds[0], GameState.tileData[0x9][0xb][3] + bounds[1], bounds[2], bounds[3]);
				final int visible = (GameState.shopItemCount - GameState.scrollIndex > 3) ? 3 : (GameState.shopItemCount - GameState.scrollIndex);
				for (int k = 0; k < visible; ++k)
					Renderer.drawLabel(GameController.getText(GameState.shopItemNames[k + GameState.shopPage + GameState.scrollIndex]), 9, 13 + 11 * k, 0, 0);
				MathUtil.setClip(0, 0, MathUtil.screenWidth(), MathUtil.screenHeight());
			}
		}
		return false;
	}

	static boolean onCreditsEvent(final int eventMask) throws Exception
	{
		if (eventMask == 0)
		{
			GameState.creditsText = MathUtil.combineText(GameState.creditsText, MathUtil.midlet.getAppProperty("GameVer"));
			GameState.creditsLines = GameState.fonts[0].wrapText(GameState.creditsText, MathUtil.screenWidth() - 20, 0);
			GameState.creditsY = MathUtil.screenHeight() - 32;
		}
		if (eventMask == 2)
		{
			final int keyCode = MathUtil.getKeyCode();
			int speed = 2;
			if (keyCode == 19)
				GameController.requestPop();
			else if (keyCode == 18 || keyCode == 5 || keyCode == 11)
				speed = 4;
			if (GameState.creditsY > 30)
				GameState.creditsY -= speed;
		}
		if (eventMask == 3)
		{
			MathUtil.setColor(0);
			MathUtil.fillRect(0, 0, MathUtil.screenWidth(), MathUtil.screenHeight());
			GameState.fonts[0].setStyle(1);
			GameState.fonts[0].drawWrapped(MathUtil.graphics, GameState.creditsText, GameState.creditsLines, MathUtil.screenWidth() >> 1, GameState.creditsY, 0, 999, 17);
			MathUtil.drawGradient(0, MathUtil.screenHeight() >> 1, MathUtil.screenWidth(), MathUtil.screenHeight() >> 1, -16777216, 0, 16);
		}
		return false;
	}

	/**
	 * State 42: a message over the screen that opened it, the one errorCode names (written just
	 * before the push: 2..11, text resultTexts[errorCode]). OK, back or a tap closes it; after
	 * message 11 (back while signed in online) OK also leaves for returnState.
	 */
	static boolean onMessageEvent(final int eventMask) throws Exception
	{
		if (eventMask == 2)
		{
			final int keyCode = MathUtil.getKeyCode();
			if (keyCode == 5 || keyCode == 11 || keyCode == 18)
				closeMessage(true);
			else if (keyCode == 19)
				closeMessage(false);
		}
		if (eventMask == 3)
		{
			final String text = GameController.getText(GameState.resultTexts[GameState.errorCode]);
			final int width = MathUtil.screenWidth() - 40;
			final short[] lines = GameState.fonts[0].wrapText(text, width - 20, 0);
			final int height = GameState.fonts[0].getTextHeight(lines[0]) + 20;
			MathUtil.setColor(0);
			MathUtil.fillRect(20, (MathUtil.screenHeight() - height) >> 1, width, height);
			GameState.fonts[0].setColor(0xffffff);
			GameState.fonts[0].drawWrapped(MathUtil.graphics, text, lines, MathUtil.screenWidth() >> 1, MathUtil.screenHeight() >> 1, 0, -1, 3);
		}
		if (eventMask == 5)
			GameState.errorCode = 0;
		if (eventMask == 8)
		{
			if (MathUtil.isPointerReleased())
				closeMessage(true);
			return true;
		}
		return false;
	}

	private static void closeMessage(final boolean ok)
	{
		GameController.playIfEnabled(56);
		if (ok && GameState.errorCode == 11)
			GameController.queueAction(GameState.returnState);
		else
			GameController.requestPop();
	}

	static void refreshStats()
	{
		ScreenLogic.resetSlotTimers(GameState.selectedBuilding);
		updateRecipePanel();
	}

	static void initTaskArrays()
	{
		GameState.taskIds = new int[GameState.taskSlots];
		GameState.taskRows = new int[GameState.taskSlots];
		GameState.taskLevels = new int[GameState.taskSlots];
		GameState.taskTitles = new String[GameState.taskSlots];
		GameState.taskIntros = new String[GameState.taskSlots];
		GameState.taskDescriptions = new String[GameState.taskSlots];
		GameState.taskImageIds = new int[GameState.taskSlots];
		GameState.taskTypes = new int[GameState.taskSlots];
		GameState.obj1Texts = new String[GameState.taskSlots];
		GameState.obj2Texts = new String[GameState.taskSlots];
		GameState.obj3Texts = new String[GameState.taskSlots];
		GameState.obj1Progress = new int[GameState.taskSlots];
		GameState.obj1Goal = new int[GameState.taskSlots];
		GameState.obj1Done = new boolean[GameState.taskSlots];
		GameState.obj1Types = new int[GameState.taskSlots];
		GameState.obj1Flags = new int[GameState.taskSlots];
		GameState.obj1Costs = new int[GameState.taskSlots];
		GameState.obj2Progress = new int[GameState.taskSlots];
		GameState.obj2Goal = new int[GameState.taskSlots];
		GameState.obj2Done = new boolean[GameState.taskSlots];
		GameState.obj2Types = new int[GameState.taskSlots];
		GameState.obj2Flags = new int[GameState.taskSlots];
		GameState.obj2Costs = new int[GameState.taskSlots];
		GameState.obj3Progress = new int[GameState.taskSlots];
		GameState.obj3Goal = new int[GameState.taskSlots];
		GameState.obj3Done = new boolean[GameState.taskSlots];
		GameState.obj3Types = new int[GameState.taskSlots];
		GameState.obj3Flags = new int[GameState.taskSlots];
		GameState.obj3Costs = new int[GameState.taskSlots];
		GameState.taskExtras = new int[GameState.taskSlots];
		GameState.taskOutros = new String[GameState.taskSlots];
		GameState.rewardCoins = new int[GameState.taskSlots];
		GameState.rewardXp = new int[GameState.taskSlots];
		GameState.rewardPremium = new int[GameState.taskSlots];
		GameState.taskStates = new int[GameState.taskSlots];
		for (int i = 0; i < GameState.taskSlots; ++i)
		{
			GameState.taskIds[i] = -1;
			GameState.taskRows[i] = -1;
			GameState.taskLevels[i] = 0;
			GameState.taskTitles[i] = "";
			GameState.taskIntros[i] = "";
			GameState.taskDescriptions[i] = "";
			GameState.taskImageIds[i] = 0;
			GameState.taskTypes[i] = 0;
			GameState.obj1Texts[i] = "";
			GameState.obj2Texts[i] = "";
			GameState.obj3Texts[i] = "";
			GameState.obj1Progress[i] = GameState.encode(0);
			GameState.obj1Goal[i] = GameState.encode(0);
			GameState.obj1Done[i] = false;
			GameState.obj1Types[i] = 0;
			GameState.obj1Flags[i] = 0;
			GameState.obj1Costs[i] = 0;
			GameState.obj2Progress[i] = 0;
			GameState.obj2Goal[i] = 0;
			GameState.obj2Done[i] = false;
			GameState.obj2Types[i] = 0;
			GameState.obj2Flags[i] = 0;
			GameState.obj2Costs[i] = 0;
			GameState.obj3Progress[i] = 0;
			GameState.obj3Goal[i] = 0;
			GameState.obj3Done[i] = false;
			GameState.obj3Types[i] = 0;
			GameState.obj3Flags[i] = 0;
			GameState.obj3Costs[i] = 0;
			GameState.taskExtras[i] = 0;
			GameState.taskOutros[i] = "";
			GameState.rewardCoins[i] = GameState.encode(0);
			GameState.rewardXp[i] = GameState.encode(0);
			GameState.taskStates[i] = 0;
		}
		GameState.selectedTask = 0;
		GameState.completedTasks = new int[GameState.taskCount];
		for (int j = 0; j < GameState.taskCount; ++j)
			GameState.completedTasks[j] = -1;
		GameState.eventFlags = new boolean[22];
		for (int j = 0; j < 22; ++j)
			GameState.eventFlags[j] = false;
		final IntTable tasks = IntTable.load(6);
		GameState.eventTaskIds = new short[22];
		GameState.eventTaskIds[0] = (short)tasks.values[18][1];
		GameState.eventTaskIds[1] = (short)tasks.values[44][1];
		GameState.eventTaskIds[2] = (short)tasks.values[49][1];
		GameState.eventTaskIds[3] = (short)tasks.values[62][1];
		GameState.eventTaskIds[4] = (short)tasks.values[68][1];
		GameState.eventTaskIds[5] = (short)tasks.values[85][1];
		GameState.eventTaskIds[6] = (short)tasks.values[112][1];
		GameState.eventTaskIds[7] = (short)tasks.values[124][1];
		GameState.eventTaskIds[8] = (short)tasks.values[131][1];
		GameState.eventTaskIds[9] = (short)tasks.values[164][1];
		GameState.eventTaskIds[10] = (short)tasks.values[165][1];
		GameState.eventTaskIds[11] = (short)tasks.values[170][1];
		GameState.eventTaskIds[12] = (short)tasks.values[180][1];
		GameState.eventTaskIds[13] = (short)tasks.values[181][1];
		GameState.eventTaskIds[14] = (short)tasks.values[205][1];
		GameState.eventTaskIds[15] = (short)tasks.values[229][1];
		GameState.eventTaskIds[16] = (short)tasks.values[233][1];
		GameState.eventTaskIds[17] = (short)tasks.values[239][1];
		GameState.eventTaskIds[18] = (short)tasks.values[267][1];
		GameState.eventTaskIds[19] = (short)tasks.values[270][1];
		GameState.eventTaskIds[20] = (short)tasks.values[291][1];
		GameState.eventTaskIds[21] = (short)tasks.values[292][1];
	}

	private static void paintTaskDetails()
	{
		switch (GameState.taskStates[GameState.selectedTask])
		{
			case 2:
				GameSetup.refreshAllTiles(0x5);
				if (GameRules.isTileActive(0x5, 0))
				{
					Renderer.drawLabel(GameController.getText(145), 0x5, 1, 0, 0);
					Renderer.drawLabel(GameState.taskTitles[GameState.selectedTask], 0x5, 3, 0, 0);
					Renderer.drawLabel(GameState.taskDescriptions[GameState.selectedTask], 0x5, 4, 0, 0);
					if (GameState.obj1Texts[GameState.selectedTask] != "")
					{
						Renderer.drawLabel(GameState.obj1Texts[GameState.selectedTask], 0x5, 8, 0, 0);
						Renderer.drawLabel("" + GameRules.formatNumber(GameState.decodeValue(GameState.obj1Progress[GameState.selectedTask])) + "/" + GameRules.formatNumber(GameState.decodeValue(GameState.obj1Goal[GameState.selectedTask])), 0x5, 9, 0, 0);
						if (GameState.tileData[0x5][0xb][10] == 1)
							Renderer.drawLabel("" + GameState.obj1Costs[GameState.selectedTask], 0x5, 0xd, 0, 0);
					}
					if (GameState.obj2Texts[GameState.selectedTask] != "")
					{
						Renderer.drawLabel(GameState.obj2Texts[GameState.selectedTask], 0x5, 0x11, 0, 0);
						Renderer.drawLabel("" + GameRules.formatNumber(GameState.decodeValue(GameState.obj2Progress[GameState.selectedTask])) + "/" + GameRules.formatNumber(GameState.decodeValue(GameState.obj2Goal[GameState.selectedTask])), 0x5, 0x12, 0, 0);
						if (GameRules.isTileActive(0x5, 0x14))
							Renderer.drawLabel("" + GameState.obj2Costs[GameState.selectedTask], 0x5, 0x16, 0, 0);
					}
					if (GameState.obj3Texts[GameState.selectedTask] != "")
					{
						Renderer.drawLabel(GameState.obj3Texts[GameState.selectedTask], 0x5, 0x1a, 0, 0);
						Renderer.drawLabel("" + GameRules.formatNumber(GameState.decodeValue(GameState.obj3Progress[GameState.selectedTask])) + "/" + GameRules.formatNumber(GameState.decodeValue(GameState.obj3Goal[GameState.selectedTask])), 0x5, 0x1b, 0, 0);
						if (GameRules.isTileActive(0x5, 0x1d))
							Renderer.drawLabel("" + GameState.obj3Costs[GameState.selectedTask], 0x5, 0x1f, 0, 0);
					}
				}
				if (GameState.tileData[0x5][0xb + GameState.selectedMenuEntry * 9][10] == 1)
					Renderer.drawLabel(GameController.getText(844), 0x5, 0x20, 0, 0);
				break;
			case 3:
				GameSetup.refreshAllTiles(0x5);
				Renderer.drawLabel(GameController.getText(155), 0x5, 0x22, 0, 0);
				Renderer.drawLabel(GameState.taskTitles[GameState.selectedTask], 0x5, 0x25, 0, 0);
				Renderer.drawLabel(GameState.taskOutros[GameState.selectedTask], 0x5, 0x26, 0, 0);
				Renderer.drawLabel(GameController.getText(0x9c), 0x5, 0x27, 0, 0);
				Renderer.drawLabel(GameRules.formatNumber(GameState.decodeValue(GameState.rewardCoins[GameState.selectedTask])), 0x5, 0x32, 0, 0);
				if (GameState.decodeValue(GameState.rewardXp[GameState.selectedTask]) > 0)
					Renderer.drawLabel(GameRules.formatNumber(GameState.decodeValue(GameState.rewardXp[GameState.selectedTask])), 0x5, 0x34, 0, 0);
				if (GameState.decodeValue(GameState.rewardPremium[GameState.selectedTask]) > 0 && !GameState.premiumMode)
					Renderer.drawLabel(GameRules.formatNumber(GameState.decodeValue(GameState.rewardPremium[GameState.selectedTask])), 0x5, 0x36, 0, 0);
				Renderer.drawLabel(GameController.getText(45), 0x5, 0x39, 0, 0);
				break;
		}
	}

	static boolean isTaskCompleted(final int taskId)
	{
		boolean completed = false;
		for (int i = 0; i < GameState.taskCount; ++i)
		{
			if (GameState.completedTasks[i] == taskId)
			{
				completed = true;
				break;
			}
		}
		return completed;
	}

	static boolean onDetailEvent(final int eventMask) throws Exception
	{
		if (eventMask == 0)
		{
			GameSetup.releaseResourceBlock(0x5);
			GameRules.setActiveLayer(0x5);
			GameState.detailReady = true;
		}
		if (eventMask == 5)
		{
			hideTaskWidgets();
			GameState.unloadLayer(0x5);
		}
		if (eventMask == 2)
		{
			if (GameState.tileData[0x5][0x3e][10] == 1)
				GameState.highlightRange(0x5, 0x6, 0xf, -1, 3);
			else
				GameState.highlightRange(0x5, 0x6, 0xf, GameState.detailSelection, 3);
			final int keyCode;
			if ((keyCode = MathUtil.getKeyCode()) == 5 || keyCode == 11 || keyCode == 19)
				GameState.detailSelection = 0;
		}
		if (eventMask == 3)
		{
			if (!GameState.detailReady)
				return true;
			paintTaskDetails();
		}
		if (eventMask == 1)
		{
			if (GameState.taskStates[GameState.selectedTask] == 1)
				GameState.taskStates[GameState.selectedTask] = 2;
			GameRules.setActiveLayer(0x5);
			showTaskDetail();
			GameState.detailReady = true;
		}
		return false;
	}

	private static void hideTaskWidgets()
	{
		GameRules.setTileEnabled(0x5, 0x3c, false);
		GameRules.setTileEnabled(0x5, 0x2, false);
		GameRules.setTileEnabled(0x5, 0x3b, false);
		GameRules.setTileEnabled(0x5, 0x5, false);
		GameRules.setTileEnabled(0x5, 0xe, false);
		GameRules.setTileEnabled(0x5, 0x17, false);
		GameRules.setTileEnabled(0x5, 0xa, false);
		GameRules.setTileEnabled(0x5, 0x13, false);
		GameRules.setTileEnabled(0x5, 0x1c, false);
		GameRules.setTileEnabled(0x5, 0xb, false);
		GameRules.setTileEnabled(0x5, 0x14, false);
		GameRules.setTileEnabled(0x5, 0x1d, false);
		GameRules.setTileEnabled(0x5, 0xc, false);
		GameRules.setTileEnabled(0x5, 0x15, false);
		GameRules.setTileEnabled(0x5, 0x1e, false);
		GameRules.setTileEnabled(0x5, 0x7, false);
		GameRules.setTileEnabled(0x5, 0x10, false);
		GameRules.setTileEnabled(0x5, 0x19, false);
		GameRules.setTileEnabled(0x5, 0x21, false);
		GameRules.setTileEnabled(0x5, 0x23, false);
		GameRules.setTileEnabled(0x5, 0x24, false);
		GameRules.setTileEnabled(0x5, 0x3b, false);
		GameRules.setTileEnabled(0x5, 0x31, false);
		GameRules.setTileEnabled(0x5, 0x33, false);
		GameRules.setTileEnabled(0x5, 0x3e, false);
		GameRules.setTileEnabled(0x5, 0x35, false);
	}

	private static int getIngredientNameId(final int kind, final int id)
	{
		int nameId = 0;
		switch (kind)
		{
			case 1:
				nameId = IntTable.load(1).values[id][2];
				break;
			case 2:
				nameId = IntTable.load(4).values[id][2];
				break;
			case 3:
				nameId = IntTable.load(17).values[id][2];
				break;
		}
		return nameId;
	}

	private static void updateShopState()
	{
		final int previousState = GameState.shopState;
		if (!GameState.shopStateLocked)
			GameState.shopState = GameState.readShopState();
		if (previousState != GameState.shopState)
		{
			switch (GameState.shopState)
			{
				case 3:
				case 11:
					GameState.shopStateLocked = true;
					break;
				case 6:
				case 10:
					GameState.updateListLayout();
					break;
			}
		}
		if (!GameState.cashTabSelected)
		{
			return;
		}
		switch (GameState.shopState)
		{
			case 0:
				if (!GameState.resultShown)
				{
					GameState.showResult(GameState.resolveResult(GameState.pendingResult));
				}
				return;
			case 1:
			case 9:
				return;
			case 2:
			case 8:
				return;
			case 3:
			case 11:
				return;
			case 6:
			case 10:
				if (!GameState.purchaseInProgress && !GameState.cashLoaded)
				{
					loadCash();
					flushPending(false);
					GameState.cashLoaded = true;
					GameState.cashVersion = GameState.getCashVersion();
					GameState.cashDirty = true;
					GameState.cashListVisible = false;
					Renderer.openCashList();
					GameState.fetchBalance(200L);
					return;
				}
				if (GameState.cashLoaded)
					return;
				break;
			case 7:
				final int balance;
				GameState.setGems(balance = (int)GameState.fetchBalance(200L));
				GameController.setLabel(Integer.toString(GameState.getGems()), 8, 7);
				WorldController.scheduleRestart();
				GameController.saveAllState();
				Renderer.showPurchaseComplete();
				break;
			case 12:
				return;
		}
	}

	static boolean onWorldEvent(final int eventMask) throws Exception
	{
		if (eventMask == 0)
		{
			GameState.iconOffsets = new int[16];
			for (int i = 0; i <= 7; ++i)
			{
				GameState.iconOffsets[i << 1] = GameState.tileData[1][0 + i][2]
						- GameState.tileData[1][0][2] - 90;
				GameState.iconOffsets[(i << 1) + 1] = GameState.tileData[1][0 + i][3]
						- GameState.tileData[1][0][3] - 75;
			}
			if (GameState.tutorialStep == -1 && GameState.welcomePending)
				GameState.welcomePending = false;
			ScreenLogic.refreshVisibility(true, false, false);
			Stages.openSelectionPanel(false, 0, GameState.toggleValue);
			ScreenLogic.updateInfoPanel(true);
			ScreenLogic.selectItem(false, null);
			WorldController.redrawClearedLevels();
			WorldController.createLevelMarkers();
			GameEngine.processLevelGains(0);
			GameState.choosingItem = false;
			GameState.placingItem = false;
			GameRules.changeMode(-1);
			GameState.resetWorldState();
			GameController.clearFlagged(1);
			GameEngine.storeGameMode(0);
		}
		if (eventMask == 1)
		{
			GameController.clearFlagged(1);
			if (GameState.pendingUnit != null)
				GameRules.openObjectMenu(GameState.pendingUnit, false);
			if (GameState.selectedUnit != null)
			{
				if (GameState.selectedUnit.type != 54 && GameState.dragState != 3)
					ScreenLogic.setSpecialButton(true);
				if ((isTaskActive(23) || isTaskCompleted(GameState.keyTaskIds[23])) && GameState.storageUsed >= GameState.storageCapacity)
					Renderer.startAnimation(1, 0x21, 0, -1);
			}
			else
			{
				ScreenLogic.refreshVisibility(true, false, false);
				if (!GameState.keepSelection)
				{
					GameState.choosingItem = false;
					GameState.placingItem = false;
					GameRules.changeMode(-1);
				}
				if (GameState.pendingUnit != null)
				{
					GameState.pendingUnit = null;
					GameRules.setLevelFlags(false, GameState.pendingUnit);
					if (GameState.itemPanelOpen)
						ScreenLogic.selectItem(false, null);
					GameState.itemPanelOpen = false;
				}
				ScreenLogic.updateInfoPanel(true);
				ScreenLogic.setSpecialButton(false);
			}
			if (ScreenLogic.allSlotsFilled())
			{
				GameRules.setTileEnabled(1, 0x34, false);
				Renderer.setTouchable(1, 0x34, false);
			}
			GameRules.setActiveLayer(1);
			// Non-short-circuit: a new task is looked for even when one is already pending.
			if (GameState.tutorialStep == -1 && ((GameState.pendingTaskId == -1) & findAvailableTask()))
				GameRules.showBanner(true, GameState.selectedTask, '\u0001');
			ScreenLogic.flushPendingMessage();
			if (GameState.returningHome)
			{
				GameState.returningHome = false;
			}
			if (GameState.pendingNotice != -1)
			{
				if (GameState.pendingNotice == 1)
					Renderer.showMessage(0x1d8, 0x1de, 7, 0);
				else if (GameState.pendingNotice == 2)
					Renderer.showMessage(0x1d7, 0x1dd, 7, 0);
				else if (GameState.pendingNotice == 3)
					Renderer.showMessage(0x1e9, 0x1ea, 7, 0);
				else if (GameState.pendingNotice == 4)
					Renderer.showMessage(0x1f4, 0x1f5, 15, 0);
				else if (GameState.pendingNotice == 5)
					Renderer.showMessage(0x1f6, 0x1f7, 26, 0);
				else if (GameState.pendingNotice == 6)
					Renderer.showMessage(504, 505, 7, 0);
				else if (GameState.pendingNotice == 7)
					Renderer.showMessage(295, 296, 7, 0);
				else if (GameState.pendingNotice == 8)
					Renderer.showMessage(623, 624, 7, 0);
				else if (GameState.pendingNotice == 11)
					Renderer.showMessage(163, 164, 7, 0);
				else if (GameState.pendingNotice == 12)
					Renderer.showMessage(637, 638, 7, 0);
				else if (GameState.pendingNotice == 14)
					Renderer.showMessage(621, 622, 7, 0);
				else if (GameState.pendingNotice == 15)
					Renderer.showMessage(633, 634, 7, 0);
				else if (GameState.pendingNotice == 16)
					Renderer.showMessage(637, 638, 7, 0);
				else if (GameState.pendingNotice == 17)
				{
					if (ScreenLogic.countCompletedTutorials() > 0)
						Renderer.showMessage(300, 230 + (ScreenLogic.countCompletedTutorials() - 1), 7, 0, 2);
				}
				else if (GameState.pendingNotice == 20)
					Renderer.showMessage(0x1eb, 0x1ec, 7, 0);
				GameState.pendingNotice = -1;
			}
			if (GameState.effectDeferred)
			{
				GameState.effectDeferred = false;
				setTimedEffect(true, GameState.deferredEffectId);
				GameState.deferredEffectId = 0;
			}
			if (!GameRules.isTileActive(1, 0x29) && GameState.getLevel() >= 3)
			{
				GameSetup.setQuickButtonVisible(true);
				Renderer.setToolbarShown(true);
				Renderer.relayout(1);
			}
			if (!Renderer.isTouchable(1, 0xe) && GameState.getLevel() >= 3)
			{
				Renderer.setTouchable(1, 0xe, !GameState.premiumMode);
				Renderer.setTouchable(1, 0x14, GameState.premiumMode);
				GameRules.setTileEnabled(1, 0x13, GameState.premiumMode);
				GameRules.setTileEnabled(1, 0xf, !GameState.premiumMode);
				Renderer.relayout(1);
			}
			if (GameState.neighborIndex != 0)
			{
				GameRules.setTileEnabled(1, 0x44, false);
				Renderer.setTouchable(1, 0x44, false);
			}
			else if ((!GameRules.isTileActive(1, 0x44) || !Renderer.isTouchable(1, 0x44)) && (isTaskActive(2) || isTaskCompleted(GameState.keyTaskIds[2])))
			{
				GameRules.setTileEnabled(1, 0x44, true);
				Renderer.setTouchable(1, 0x44, true);
				Renderer.relayout(1);
			}
			if (GameState.pendingMode != -1)
				GameRules.changeMode(GameState.pendingMode);
			WorldController.scheduleRestart();
			if (GameState.tutorialStep == 0)
			{
				GameEngine.setGameMode(15);
				WorldController.refreshScene();
				GameState.tutorialStep = 1;
			}
			else if (GameState.tutorialStep != -1)
			{
				GameController.pushState(18);
				WorldController.refreshScene();
			}
			GameState.finishEnter();
		}
		if (eventMask == 8)
		{
			Unit unit;
			if (GameState.pendingCommand == -1 && GameState.pressedNode == -1 && GameState.dragState == -1 && (MathUtil.isTouching() || MathUtil.isPointerPressed() || MathUtil.isPointerReleased() || MathUtil.isPointerDragged()) && (unit = Unit.pickUnit(0, 0x16)) != null)
			{
				if (unit.action == 1)
				{
					String name;
					if (unit.extraValue == -1)
						name = "%RETRIEVE ITEM NAME ERROR%" + unit.extraValue;
					else
						name = GameController.getText(unit.extraValue);
					Renderer.showObjectPopup(GameController.getText(154) + name, 7, 0, unit);
				}
				return true;
			}
			if (GameState.toggleSide > -1 && MathUtil.isPointerReleased() && GameState.pressedNode == -1 && (GameState.touchedObject == null || (GameState.touchedObject.type != 49 && GameState.touchedObject.type != 52)) && GameState.getDragDistance() < 50)
			{
				GameState.choosingItem = GameState.placingItem = false; // a tap on the ground ends the mode wholly
				GameRules.changeMode(-1);
			}
			final int keyCode = MathUtil.getKeyCode();
			if (GameState.selectedItem != null && (keyCode == 11 || keyCode == 5) && GameState.tutorialStep != 35 && GameState.tutorialStep != 18 && !GameState.itemPanelOpen)
				ScreenLogic.selectItem(false, null);
			if (GameState.pendingUnit != null)
			{
				if (keyCode == 10 || keyCode == 3)
				{
					GameState.menuSelection = --GameState.menuSelection % GameState.menuCount;
					GameController.fillCarouselEntries();
					GameController.playIfEnabled(63);
				}
				if (keyCode == 12 || keyCode == 4)
				{
					GameState.menuSelection = ++GameState.menuSelection % GameState.menuCount;
					GameController.fillCarouselEntries();
					GameController.playIfEnabled(63);
				}
				if (keyCode == 11 || keyCode == 5)
					GameController.activateCarouselEntry();
				if (keyCode == 19)
				{
					GameState.pendingUnit = null;
					ScreenLogic.updateInfoPanel(true);
					GameRules.setLevelFlags(false, GameState.pendingUnit);
					GameState.clearHighlight(true);
					ScreenLogic.refreshVisibility(true, false, false);
					if (GameState.itemPanelOpen)
						ScreenLogic.selectItem(false, null);
					GameState.itemPanelOpen = false;
					GameRules.setActiveLayer(1);
					GameController.playIfEnabled(56);
				}
				return true;
			}
			if (GameState.selectedUnit != null)
			{
				GameRules.handleInput();
				return true;
			}
			if (GameState.choosingItem)
			{
				if (keyCode == 10 || keyCode == 3)
				{
					GameState.destinationOffset = --GameState.destinationOffset % GameState.destinationCount;
					ScreenLogic.refreshVisibleSlots();
					GameController.playIfEnabled(63);
				}
				if (keyCode == 12 || keyCode == 4)
				{
					GameState.destinationOffset = ++GameState.destinationOffset % GameState.destinationCount;
					ScreenLogic.refreshVisibleSlots();
					GameController.playIfEnabled(63);
				}
				if (keyCode == 11 || keyCode == 5)
				{
					GameState.choosingItem = false;
					GameState.placingItem = true;
					GameState.pendingCommand = 65613;
					GameRules.dispatchCommand(GameState.pendingCommand);
					GameState.clearHighlight(true);
					if (GameState.toggleSide == 0)
						Stages.openSelectionPanel(false, 0, GameState.toggleValue);
					else if (GameState.toggleSide == 1)
						Stages.openSelectionPanel(false, 1, GameState.toggleValue);
				}
				if (keyCode == 19)
				{
					GameState.choosingItem = false;
					GameState.placingItem = false;
					GameState.clearHighlight(true);
					GameRules.changeMode(-1);
					GameState.touchedObject = null;
					GameController.playIfEnabled(56);
				}
				return true;
			}
			if (GameState.placingItem && GameState.dragCount == 0 && (keyCode == 11 || keyCode == 5 || keyCode == 19))
			{
				GameState.placingItem = false;
				GameState.clearHighlight(true);
				GameRules.changeMode(-1);
				GameState.touchedObject = null;
				GameController.playIfEnabled(56);
			}
			if (GameState.touchedObject != null)
			{
				if (GameState.touchedObject == GameState.selectedUnit)
					return true;

				switch (GameState.touchedObject.type)
				{
					case 19:
						if (GameState.touchedObject.action == 8)
						{
							GameEngine.enqueueAction(6, GameState.touchedObject);
							return true;
						}
						break;
					case 20:
						// a placed decoration: its action carousel (sell, move, store)
						if (GameState.tutorialStep == -1)
						{
							GameController.playIfEnabled(46);
							ScreenLogic.selectItem(true, GameState.touchedObject);
							return true;
						}
						break;
					case 22:
						if (GameState.touchedObject.action == 1)
						{
							String name;
							if (GameState.touchedObject.extraValue == -1)
								name = "%RETRIEVE ITEM NAME ERROR%" + GameState.touchedObject.extraValue;
							else
								name = GameController.getText(GameState.touchedObject.extraValue);
							Renderer.showObjectPopup(GameController.getText(154) + name, 7, 0, GameState.touchedObject);
							return true;
						}
						break;
					case 48:
						if (isTaskActive(12) || isTaskCompleted(GameState.keyTaskIds[12]))
						{
							if (GameState.visitMode == 1)
								break;
							GameEngine.enqueueAction(2, GameState.touchedObject);
							return true;
						}
						break;
					case 49:
						if (!GameState.choosingItem && !GameState.placingItem)
							GameState.touchedObject.tryLeave();
						if (GameState.placingItem)
							GameState.touchedObject.tryEnter();
						break;
					case 50:
						if (GameState.busy)
							return true;
						if (GameState.tutorialStep == 23 && GameState.touchedObject.subtype != 14)
							return false;
						if (GameState.visitMode == 1)
							return false;
						if (GameState.touchedObject.subtype == 9)
						{
							GameController.pushState(8);
							return true;
						}
						if (GameState.touchedObject.subtype == 18)
						{
							GameState.openStorage();
							return true;
						}
						if (GameState.touchedObject.subtype == 14)
						{
							GameController.playIfEnabled(36);
							GameController.pushState(27);
							return true;
						}
						if (GameState.touchedObject.subtype == 10)
						{
							GameState.shopTab = 0;
							GameController.pushState(28);
							return true;
						}
						if (GameState.touchedObject.subtype == 15)
						{
							if (!isTaskActive(2) && !isTaskCompleted(GameState.keyTaskIds[2]))
							{
								GameController.playIfEnabled(55);
								break;
							}
							GameController.playIfEnabled(59);
							GameController.pushState(38);
							ScreenLogic.updateInfoPanel(false);
							return true;
						}
						else if (GameState.touchedObject.subtype == 12 || GameState.touchedObject.subtype == 11)
						{
							if (GameState.touchedObject.bonusTaken)
							{
								int found = 0;
								int bonusKind = 0;
								if (GameState.touchedObject.subtype == 11)
								{
									GameController.playIfEnabled(15);
									bonusKind = 1;
									found = 0 + IdMapper.countInRange(0, 0x36, 5, 0xf);
								}
								else if (GameState.touchedObject.subtype == 12)
								{
									GameController.playIfEnabled(16);
									bonusKind = 2;
									found = 0 + IdMapper.countInRange(0, 54, 17, 27) + IdMapper.countInRange(0, 0x36, 41, 51) + IdMapper.countInRange(0, 0x36, 53, 63);
								}
								final int slotsNeeded = 1 + found / 3;
								if (GameEngine.countItems(5) + Unit.sumBonusCounts(2) + slotsNeeded > Renderer.getCapacity())
								{
									if (GameEngine.countItems(5) < Renderer.getCapacity())
									{
										final String template = GameController.getText(476);
										final String message = MathUtil.replaceToken(template, "%slots", "" + slotsNeeded);
										GameState.showNotice(GameController.getText(475), message, 7, 0);
									}
									else
										Renderer.showMessage(471, 477, 7, 0);
									return true;
								}
								final int[] params = { 0, 0, 14 };
								final Unit bonus = Unit.create(47, 2, params);
								GameState.trackEvent(GameState.bonusItems[GameState.touchedObject.subtype], 1, 7);
								final int amount = (1 + MathUtil.random(0, 2) * (found / 3)) << 16;
								bonus.setEffect(GameState.touchedObject.posX, GameState.touchedObject.posY, 29, 1000, false, true, bonusKind | amount);
								GameState.touchedObject.bonusTaken = false;
								GameState.touchedObject.startTime = System.currentTimeMillis() / 1000L;
								GameState.touchedObject.unlinkPartner();
							}
							else
							{
								GameController.playIfEnabled(55);
								ScreenLogic.selectItem(true, GameState.touchedObject);
							}
							break;
						}
						else if (GameState.touchedObject.subtype == 13)
						{
							if (isTaskCompleted(GameState.keyTaskIds[1]))
							{
								GameController.playIfEnabled(59);
								GameController.pushState(39);
								return true;
							}
						}
						else if (GameState.touchedObject.subtype == 17 && GameState.touchedObject.hasFlags(512))
						{
							GameState.touchedObject.unlinkPartner();
							GameCommands.showMessage(GameController.getText(627), GameController.getText(628), 7, 0);
							return true;
						}
						break;
					case 0x34:
						GameState.touchedObject.tryDismiss();
						GameState.touchedObject.tryStartPhase();
						break;
					case 54:
						if (GameState.touchedObject.onTap())
							return true;
						break;
				}
			}
			if (GameState.draggedObject == null && GameState.playerUnit != null && GameState.playerUnit.handleClick())
				return true;
			if (GameState.inputBlocked)
				return true;
			GameState.camera.scrollWithMap();
		}
		if (eventMask == 2)
		{
			GameRules.updateGameFrame();
			if (GameState.tutorialActive)
				GameRules.updateStateMachine();
		}
		if (eventMask == 3)
		{
			if (GameState.tutorialStep == 1 && GameState.currentScreen == 0x23)
				return false;
			GameRules.drawFarmView();
			GameRules.drawHud(false);
			GameRules.handleInput();
		}
		if (eventMask == 4)
			Stages.openSelectionPanel(false, 0, GameState.toggleValue);
		if (eventMask == 5)
		{
			GameState.saveState();
			NodeEvents.dispatchEvents();
			GameState.camera = null;
			NodeLists.clearAll();
			Renderer.stopAnimation(1, 0x21);
		}
		return false;
	}

	static int addMissingIngredient(final int ingredient)
	{
		final int kind = GameState.homeOrders[GameState.selectedBuilding][ingredient * 3 + 0];
		final int id = GameState.homeOrders[GameState.selectedBuilding][ingredient * 3 + 1];
		switch (kind)
		{
			case 1:
			{
				final int max = GameEngine.getOwnedCount(0, id);
				GameState.addItem(0, id, GameState.homeOrders[GameState.selectedBuilding][ingredient * 3 + 2] - max);
				break;
			}
			case 2:
			{
				final int max = GameEngine.getOwnedCount(2, id);
				GameState.addItem(2, id, GameState.homeOrders[GameState.selectedBuilding][ingredient * 3 + 2] - max);
				break;
			}
			case 3:
				GameState.collectionCounts[id] = GameState.encode(GameState.decodeValue(GameState.collectionCounts[id]) + 1);
				break;
		}
		updateRecipePanel();
		return kind;
	}

	private static void loadCash()
	{
		GameState.cashItemCount = 0;
		GameState.cashVersion = GameState.getCashVersion();
		for (int i = 0; i < MathUtil.getRecordCount("Cash"); ++i)
		{
			GameState.cashPrices[i] = GameState.getCashPrice(i, "Cash");
			final String name = GameState.getCashName(i);
			final long value = MathUtil.getRecordLong(200L, i, "Cash");
			if (name != null && !name.trim().equals(""))
			{
				GameState.cashIndices[i] = i;
				GameState.cashNames[i] = name;
				GameState.cashValues[i] = value;
			}
			else
			{
				GameState.cashNames[i] = null;
				GameState.cashIndices[i] = -1;
			}
			++GameState.cashItemCount;
		}
	}

	static boolean onStatsEvent(final int eventMask) throws Exception
	{
		if (eventMask == 0)
		{
			GameSetup.releaseResourceBlock(0x11);
			updateRecipePanel();
			final int[] path = { 0x3, 0x5, 0x8 };
			GameState.produceState = 0;
			GameState.produceReady = false;
			GameState.produceCollected = false;
			GameCommands.setPathData(0, path, 3, 0);
			GameState.menuSelection = 0;
			MathUtil.resetInput();
			if (GameState.animalTimers[GameState.selectedBuilding][2] == 0L && !WorldController.isSlotActive(GameState.selectedBuilding))
				ScreenLogic.resetSlotTimers(GameState.selectedBuilding);
			GameRules.setActiveLayer(0x11);
			ScreenLogic.updateTimerLabels();
		}
		if (eventMask == 1)
		{
			ScreenLogic.updateLabelPosition();
			GameRules.setActiveLayer(0x11);
			GameState.selectionIndex = 0;
		}
		if (eventMask == 5)
			GameState.unloadLayer(0x11);
		if (eventMask == 2)
		{
			ScreenLogic.updateTimerLabels();
			GameController.tickSpriteLoading(0);
			GameState.highlightRange(17, 0xa, 0xb, GameState.selectionIndex, 3);
		}
		if (eventMask == 3)
		{
			if (GameRules.isTileActive(0x11, 0x3b))
				GameRules.setTileEnabled(0x11, 0x3c, false);
			else
				GameRules.setTileEnabled(0x11, 0x3c, true);
			GameSetup.refreshAllTiles(0x11);
			Renderer.drawLabel(GameController.getText(157), 0x11, 2, 0, 0);
			Renderer.drawLabel(GameController.getText(GameState.shopItemNames[GameState.selectedBuilding]), 0x11, 0xe, 0, 0);
			if (WorldController.isSlotActive(GameState.selectedBuilding))
			{
				if (GameState.produceState == 0)
					Renderer.drawLabel(GameController.getText(852), 0x11, 0x38, 0, 0);
				Renderer.drawLabel(GameController.getText(746 + GameState.selectedBuilding), 0x11, 0x14, 0, 0);
				Renderer.drawLabel(Integer.toString(GameState.xpReward), 0x11, 0x16, 0, 0);
				Renderer.drawLabel(Integer.toString(GameState.coinReward), 0x11, 0x18, 0, 0);
				if (GameState.homeOrders[GameState.selectedBuilding][0] != 0)
				{
					Renderer.drawLabel(GameController.getText(GameState.firstNameId) + " x" + GameState.homeOrders[GameState.selectedBuilding][2], 0x11, 0x1c, 0, 0);
					Renderer.drawLabel(Integer.toString(GameState.firstOwned) + "/" + GameState.homeOrders[GameState.selectedBuilding][2], 0x11, 0x1d, 0, 0);
					if (GameState.tileData[0x11][0x1f][10] >= 1)
						Renderer.drawLabel(Integer.toString(GameState.firstCost), 0x11, 0x20, 0, 0);
				}
				if (GameState.homeOrders[GameState.selectedBuilding][3] != 0)
				{
					Renderer.drawLabel(GameController.getText(GameState.secondNameId) + " x" + GameState.homeOrders[GameState.selectedBuilding][5], 0x11, 0x22, 0, 0);
					Renderer.drawLabel(Integer.toString(GameState.secondOwned) + "/" + GameState.homeOrders[GameState.selectedBuilding][5], 0x11, 0x23, 0, 0);
					if (GameState.tileData[0x11][0x25][10] >= 1)
						Renderer.drawLabel(Integer.toString(GameState.secondCost), 0x11, 0x26, 0, 0);
				}
				Renderer.drawLabel(GameController.getText(173), 0x11, 0x32, 0, 0);
				Renderer.drawLabel(GameController.getText(161), 0x11, 0x33, 0, 0);
			}
			else
			{
				Renderer.drawLabel(GameController.getText(GameState.animalMood), 0x11, 0x14, 0, 0);
				Renderer.drawLabel(GameController.getText(159), 0x11, 0x2e, 0, 0);
			}
		}
		return false;
	}

	public static void resetShop()
	{
		GameState.resetShop();
	}

	static boolean onNeighborFarmEvent(final int eventMask) throws Exception
	{
		if (eventMask == 0)
		{
			GameRules.playTrack(13, false);
			if (GameState.neighborIndex > 0 && GameState.neighborIndex <= 10 && GameState.animalTimers[GameState.neighborIndex - 1][5] == 0L)
			{
				GameState.animalTimers[GameState.neighborIndex - 1][5] = System.currentTimeMillis() / 1000L;
			}
			if (GameState.neighborIndex > 0 && GameState.neighborIndex <= 10)
			{
				ScreenLogic.refreshVisibility(true, true, false);
				ScreenLogic.updateInfoPanel(true);
			}
			else
				ScreenLogic.refreshVisibility(true, true, true);
			ScreenLogic.selectItem(false, null);
			ScreenLogic.applyMenuVisibility(false); // no tasks, catalogue or neighbours on a visit: nothing is placed here
			GameRules.setTileEnabled(1, 0x44, false);
			Renderer.setTouchable(1, 0x44, false);
			GameEngine.processLevelGains(0);
			ScreenLogic.adjustCurrentSlot(0);
			WorldController.redrawClearedLevels();
			WorldController.createLevelMarkers();
			GameEngine.clearBit(0);
			final Unit[] units = new Unit[50];
			final int count = Unit.collectSubtypeOdd(0, 0x36, 0, 63, units, 50);
			for (int i = 0; i < count; ++i)
				if (units[i] != null)
					units[i].showBubble(16);
		}
		if (eventMask == 1)
		{
			GameRules.setActiveLayer(1);
			if (GameState.selectedUnit != null)
			{
				if (GameState.selectedUnit.type != 54)
					ScreenLogic.setSpecialButton(true);
			}
			else
			{
				if (GameState.neighborIndex > 0 && GameState.neighborIndex <= 10)
				{
					ScreenLogic.refreshVisibility(true, true, false);
					GameState.choosingItem = false;
					GameState.placingItem = false;
					GameRules.changeMode(-1);
					ScreenLogic.updateInfoPanel(false);
				}
				else
				{
					ScreenLogic.refreshVisibility(true, true, true);
					ScreenLogic.updateInfoPanel(false);
				}
				ScreenLogic.setSpecialButton(false);
			}
		}
		if (eventMask == 8)
		{
			final int keyCode = MathUtil.getKeyCode();
			if (GameState.placingItem && GameState.dragCount == 0 && (keyCode == 11 || keyCode == 5 || keyCode == 19))
			{
				GameState.placingItem = false;
				GameState.clearHighlight(true);
				GameRules.changeMode(-1);
				GameState.touchedObject = null;
				GameController.playIfEnabled(56);
			}
			if (GameState.neighborIndex > 0 && GameState.neighborIndex <= 10)
			{
				if (GameState.toggleSide > -1 && MathUtil.isPointerReleased() && GameState.pressedNode == -1 && (GameState.touchedObject == null || (GameState.touchedObject.type != 49 && GameState.touchedObject.type != 52)) && GameState.getDragDistance() < 50)
					GameRules.changeMode(-1);
				if (GameState.touchedObject != null)
				{
					switch (GameState.touchedObject.type)
					{
						case 48:
							if (isTaskActive(12) || isTaskCompleted(GameState.keyTaskIds[12]))
							{
								GameEngine.enqueueAction(2, GameState.touchedObject);
								return true;
							}
							break;
						case 49:
							if (!GameState.choosingItem && !GameState.placingItem)
								GameState.touchedObject.tryLeave();
							if (GameState.placingItem)
								GameState.touchedObject.tryEnter();
							break;
						case 52:
							GameState.touchedObject.tryDismiss();
							GameState.touchedObject.tryStartPhase();
							break;
						case 54:
							if (GameState.touchedObject.onTap())
								return true;
							break;
					}
				}
			}
			if (GameState.draggedObject == null && GameState.playerUnit != null && GameState.playerUnit.handleClick())
				return true;
			GameState.camera.scrollWithMap();
		}
		if (eventMask == 2)
		{
			GameRules.updateGameFrame();
			GameEngine.updateActionQueue();
			GameRules.updateBannerPositions();
			if (GameState.neighborIndex <= 10 && GameState.animals[GameState.neighborIndex - 1][5] < 5 && System.currentTimeMillis() / 1000L - GameState.animalTimers[GameState.neighborIndex - 1][0] >= 86400L)
			{
				ScreenLogic.adjustCurrentSlot(5);
			}
			if (GameState.tutorialActive)
				GameRules.updateStateMachine();
		}
		if (eventMask == 3)
		{
			if (GameState.eventId == 169)
			{
				if (GameState.dialogText != null && GameState.dialogText != "" || !GameRules.isTileActive(1, 0x25))
					GameState.tileData[1][0xa][10] = 0;
				else if (GameState.tileData[1][0xa][10] == 0)
					GameState.tileData[1][0xa][10] = 1;
			}
			GameRules.drawFarmView();
			GameRules.drawHud(true);
			GameRules.handleInput();
		}
		if (eventMask == 5)
		{
			GameState.saveState();
			GameEngine.setBit(0);
			Unit.setZoom(100);
			NodeEvents.dispatchEvents();
			GameController.resetPending();
			NodeLists.clearAll();
			GameState.returningHome = true;
			GameState.homeLoaded = true;
		}
		return false;
	}

	private static void updateRecipePanel()
	{
		GameState.firstNameId = 0;
		GameState.firstOwned = 0;
		GameState.firstCost = 0;
		GameState.secondNameId = 0;
		GameState.secondOwned = 0;
		GameState.secondCost = 0;
		if (WorldController.isSlotActive(GameState.selectedBuilding))
		{
			final IntTable levelTable;
			GameState.xpReward = (levelTable = IntTable.load(18)).values[GameState.getLevel() - 1][17];
			GameState.coinReward = levelTable.values[GameState.getLevel() - 1][16];
			GameRules.setTileEnabled(0x11, 0x17, true);
			GameRules.setTileEnabled(0x11, 0x19, true);
			if (GameState.homeOrders[GameState.selectedBuilding][0] != 0)
			{
				GameState.firstNameId = getIngredientNameId(GameState.homeOrders[GameState.selectedBuilding][0], GameState.homeOrders[GameState.selectedBuilding][1]);
				GameState.firstOwned = getOwnedCount(GameState.homeOrders[GameState.selectedBuilding][0], GameState.homeOrders[GameState.selectedBuilding][1]);
				final int needed = GameState.homeOrders[GameState.selectedBuilding][2];
				if (GameState.firstOwned >= needed)
				{
					GameRules.setTileEnabled(0x11, 0x1e, true);
					GameRules.setTileEnabled(0x11, 0x1f, false);
					Renderer.setTouchable(0x11, 0x1f, false);
					GameRules.setTileEnabled(0x11, 0x21, false);
					GameState.firstCost = 0;
				}
				else
				{
					GameRules.setTileEnabled(0x11, 0x1e, false);
					GameRules.setTileEnabled(0x11, 0x1f, true);
					Renderer.setTouchable(0x11, 0x1f, true);
					GameRules.setTileEnabled(0x11, 0x21, true);
					GameState.firstCost = (needed - GameState.firstOwned) * ScreenLogic.lookupTableValue(GameState.homeOrders[GameState.selectedBuilding][0], GameState.homeOrders[GameState.selectedBuilding][1]);
				}
			}
			else
			{
				GameRules.setTileEnabled(0x11, 0x1e, false);
				GameRules.setTileEnabled(0x11, 0x1f, false);
				Renderer.setTouchable(0x11, 0x1f, false);
				GameRules.setTileEnabled(0x11, 0x21, false);
			}
			if (GameState.homeOrders[GameState.selectedBuilding][3] != 0)
			{
				GameState.secondNameId = getIngredientNameId(GameState.homeOrders[GameState.selectedBuilding][3], GameState.homeOrders[GameState.selectedBuilding][4]);
				GameState.secondOwned = getOwnedCount(GameState.homeOrders[GameState.selectedBuilding][3], GameState.homeOrders[GameState.selectedBuilding][4]);
				final int needed = GameState.homeOrders[GameState.selectedBuilding][5];
				if (GameState.secondOwned >= needed)
				{
					GameRules.setTileEnabled(0x11, 0x24, true);
					GameRules.setTileEnabled(0x11, 0x25, false);
					Renderer.setTouchable(0x11, 0x25, false);
					GameRules.setTileEnabled(0x11, 0x27, false);
					GameState.secondCost = 0;
				}
				else
				{
					GameRules.setTileEnabled(0x11, 0x24, false);
					GameRules.setTileEnabled(0x11, 0x25, true);
					Renderer.setTouchable(0x11, 0x25, true);
					GameRules.setTileEnabled(0x11, 0x27, true);
					GameState.secondCost = (needed - GameState.secondOwned) * ScreenLogic.lookupTableValue(GameState.homeOrders[GameState.selectedBuilding][3], GameState.homeOrders[GameState.selectedBuilding][4]);
				}
			}
			else
			{
				GameRules.setTileEnabled(0x11, 0x24, false);
				GameRules.setTileEnabled(0x11, 0x25, false);
				Renderer.setTouchable(0x11, 0x25, false);
				GameRules.setTileEnabled(0x11, 0x27, false);
			}
			GameRules.setTileEnabled(0x11, 0x30, true);
			Renderer.setTouchable(0x11, 0x30, true);
			GameRules.setTileEnabled(0x11, 0x31, true);
			if (GameState.firstOwned >= GameState.homeOrders[GameState.selectedBuilding][2] && GameState.secondOwned >= GameState.homeOrders[GameState.selectedBuilding][5])
			{
				GameState.tileData[0x11][0x31][6] = 0x30;
				Renderer.setTouchable(0x11, 0x31, true);
			}
			else
			{
				GameState.tileData[0x11][0x31][6] = 0x31;
				Renderer.setTouchable(0x11, 0x31, false);
			}
		}
		else
		{
			GameRules.setTileEnabled(0x11, 0x17, false);
			GameRules.setTileEnabled(0x11, 0x19, false);
			GameRules.setTileEnabled(0x11, 0x1e, false);
			GameRules.setTileEnabled(0x11, 0x1f, false);
			Renderer.setTouchable(0x11, 0x1f, false);
			GameRules.setTileEnabled(0x11, 0x21, false);
			GameRules.setTileEnabled(0x11, 0x24, false);
			GameRules.setTileEnabled(0x11, 0x25, false);
			Renderer.setTouchable(0x11, 0x25, false);
			GameRules.setTileEnabled(0x11, 0x27, false);
			GameRules.setTileEnabled(0x11, 0x30, false);
			GameRules.setTileEnabled(0x11, 0x31, false);
		}
		if (isTaskActive(2) && GameState.selectedBuilding == 0)
		{
			GameRules.setTileEnabled(0x11, 0x40, true);
			Renderer.setTouchable(0x11, 0x3, false);
			Renderer.setTouchable(0x11, 0x8, false);
		}
		else
		{
			GameRules.setTileEnabled(0x11, 0x40, false);
			Renderer.setTouchable(0x11, 0x3, true);
			Renderer.setTouchable(0x11, 0x8, true);
		}
		GameState.tileData[0x11][0x1a][5] = (short)GameState.shopItemIconSets[GameState.selectedBuilding];
		GameState.tileData[0x11][0x1a][6] = (short)GameState.shopItemIcons[GameState.selectedBuilding];
		ScreenLogic.updateLabelPosition();
		GameRules.setActiveLayer(0x11);
	}

	private static void drawBlinkingHint()
	{
		if ((System.currentTimeMillis() & 0x200L) != 0x0L)
			Renderer.drawLabel(GameController.getText(791), 8, 0xa1, 0, 0);
	}

	public static void undoDigit()
	{
		if (GameState.codeLength > 0)
		{
			--GameState.codeLength;
			GameState.codeDigits[GameState.codeLength] = -1;
		}
		else
		{
			GameState.errorCode = 9;
			GameController.pushState(42);
		}
	}

	static void setMenuFlags(final boolean enabled)
	{
		final int flag = enabled ? 1 : 0;
		if (GameState.tutorialStep != -1)
		{
			GameRules.setTileEnabled(1, 0x48, enabled);
			GameState.tileData[1][0x48][18] = (short)flag;
		}
		if (GameState.tutorialStep != 42 && GameState.tutorialStep != 0x34 && GameState.tutorialStep != 14)
		{
			GameState.tileData[1][0x49][10] = (short)flag;
			GameState.tileData[1][0x49][18] = (short)flag;
		}
	}

	static void openShopPanel()
	{
		GameController.playIfEnabled(60);
		Renderer.toggleRowDetails(2);
	}

	static void openOptionsPanel()
	{
		GameController.playIfEnabled(60);
		GameRules.refreshSlots(3);
	}

	static void selectFirstTab()
	{
		if (GameState.questTab != '\0')
			Stages.selectQuestTab('\0');
	}

	static void startPurchase()
	{
		GameState.purchaseProgress = 4;
		if (GameController.isPurchasePending())
		{
			GameState.errorCode = 6;
			GameController.pushState(42);
			return;
		}
		GameState.buyCash(GameState.cashIndices[3], "Cash");
		GameState.promptVisible = false;
		GameController.hideAllButtons();
	}

	static void dispatchKey(final int command)
	{
		switch (command)
		{
			case 589827:
				GameSetup.closeScreen();
				break;
			case 589836:
				Renderer.onRowOpen0();
				break;
			case 589838:
				GameCommands.onRowPrimary0();
				break;
			case 589839:
				GameCommands.onRowSecondary0();
				break;
			case 589847:
				GameCommands.onRowOpen1();
				break;
			case 589849:
				GameCommands.onRowPrimary1();
				break;
			case 589850:
				GameCommands.onRowSecondary1();
				break;
			case 589858:
				GameCommands.onRowOpen2();
				break;
			case 589860:
				GameCommands.onRowPrimary2();
				break;
			case 589861:
				GameCommands.onRowSecondary2();
				break;
			case 589869:
				GameCommands.onRowOpen3();
				break;
			case 589871:
				GameCommands.onRowPrimary3();
				break;
			case 589872:
				GameCommands.onRowSecondary3();
				break;
			case 589880:
				GameCommands.onRowOpen4();
				break;
			case 589882:
				GameCommands.onRowPrimary4();
				break;
			case 589883:
				GameCommands.onRowSecondary4();
				break;
			case 589898:
				GameSetup.closeScreen();
				break;
		}
	}

	// Leaves the party screen while its message is up: the message is dropped and the screen
	// closed, so the state queued in nextScreen follows.
	static void leaveParty()
	{
		GameState.bannerKind = 0;
		GameController.requestPop();
	}
}
