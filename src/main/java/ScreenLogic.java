public final class ScreenLogic {

	static void refreshVisibility(boolean statusUp, boolean no_status, boolean hideText) {
		int vis = statusUp ? 1 : 0;
		if (countOwnedItems() > 0) {
			Renderer.setTouchable(1, 52, (!GameState.overlayActive && !GameState.popupActive && GameState.pendingUnit == null && GameState.selectedUnit == null) ? statusUp : false);
		}
		GameState.setHudEnabled(statusUp);
		Renderer.setTouchable(1, 67, statusUp);
		if (!hideText) {
			GameRules.setTileEnabled(1, 14, GameState.premiumMode ? false : statusUp);
			GameRules.setTileEnabled(1, 15, GameState.premiumMode ? false : statusUp);
			GameRules.setTileEnabled(1, 16, statusUp);
			GameRules.setTileEnabled(1, 13, statusUp);
			GameRules.setTileEnabled(1, 18, statusUp);
			GameRules.setTileEnabled(1, 19, (GameState.premiumMode ? statusUp : false));
			GameRules.setTileEnabled(1, 20, (GameState.premiumMode ? statusUp : false));
			GameRules.setTileEnabled(1, 21, statusUp);
			if (GameState.getLevel() < 50) {
				GameRules.setTileEnabled(1, 23, statusUp);
				GameRules.setTileEnabled(1, 24, statusUp);
			} else {
				GameRules.setTileEnabled(1, 23, false);
				GameRules.setTileEnabled(1, 24, false);
			}
			GameRules.setTileEnabled(1, 25, statusUp);
			GameState.tileData[1][38][10] = no_status ? (short) vis : (short) 0;
		} else {
			GameRules.setTileEnabled(1, 14, false);
			Renderer.setTouchable(1, 14, false);
			GameRules.setTileEnabled(1, 16, false);
			GameRules.setTileEnabled(1, 20, false);
			Renderer.setTouchable(1, 20, false);
			GameRules.setTileEnabled(1, 21, false);
			GameRules.setTileEnabled(1, 23, false);
			GameRules.setTileEnabled(1, 24, false);
			GameRules.setTileEnabled(1, 25, true);
			GameRules.setTileEnabled(1, 15, false);
			GameRules.setTileEnabled(1, 19, false);
		}
		GameRules.setTileEnabled(1, 28, false);
		GameRules.setTileEnabled(1, 29, false);
		GameRules.setTileEnabled(1, 30, false);
		if (GameScreens.isTaskActive(23) || GameScreens.isTaskCompleted(GameState.keyTaskIds[23])) {
			GameRules.setTileEnabled(1, 32, no_status ? false : statusUp);
			GameRules.setTileEnabled(1, 33, no_status ? false : statusUp);
		} else {
			GameRules.setTileEnabled(1, 32, false);
			GameRules.setTileEnabled(1, 33, false);
		}
		GameState.tileData[1][37][10] = no_status ? (short) vis : (short) 0;
		GameState.tileData[1][37][18] = no_status ? (short) vis : (short) 0;
	}

	static void resetScreen() {
		GameController.playIfEnabled(56);
		GameRules.closePopups();
	}

	static void closeMenu() {
		GameController.playIfEnabled(56);
		closeWindowState(false);
	}

	// Returns the command for the pressed key as (screen << 16) | widget, or -1.
	public static int resolveInputCommand() {
		int key = MathUtil.getKeyCode();
		int result = -1;
		switch (GameState.currentLayer) {
			case 1:
				if (GameState.stateTop == -1 || GameState.stateStack[GameState.stateTop] == 19) {
					break;
				}
				if (key == 18 && GameState.tileData[1][41][10] == 1) {
					GameState.sliderModeActive = false;
					result = (GameState.currentLayer << 16) | 41;
				}
				if (!GameState.overlayActive && !GameState.popupActive && GameState.pendingUnit == null && GameState.selectedUnit == null) {
					if (key == 19 && GameState.tileData[1][41][10] == 1) {
						GameState.sliderModeActive = false;
						result = (GameState.currentLayer << 16) | 41;
					}
					if (key == 17) {
						GameState.menuCursor = 0;
						GameState.slotCursor = 0;
						if (GameState.tileData[1][52][18] == 1) {
							result = 0x10034;
							GameRules.setTileEnabled(1, 84, true);
						}
						if (GameState.tileData[1][37][10] == 1) {
							result = (GameState.currentLayer << 16) | 37;
						}
					}
					if (key == 48 && GameState.tileData[1][67][18] == 1) {
						result = 0x10043;
					}
					if (key == 16) {
						if (GameState.tileData[1][20][10] == 1) {
							GameController.playIfEnabled(60);
							result = 0x10014;
						}
						if (GameState.tileData[1][14][10] == 1) {
							GameController.playIfEnabled(60);
							result = 0x1000E;
						}
					}
				}
				if (GameState.tileData[1][42][10] == 1) {
					if (key == 2 || key == 14) {
						GameState.slotCursor++;
						if (GameState.slotCursor >= GameState.slotCount) {
							GameState.slotCursor = 0;
						}
						if (GameState.slotCount > 1) {
							GameController.playIfEnabled(63);
						}
					}
					if (key == 1 || key == 8) {
						GameState.slotCursor--;
						if (GameState.slotCursor < 0) {
							GameState.slotCursor = GameState.slotCount - 1;
						}
						if (GameState.slotCount > 1) {
							GameController.playIfEnabled(63);
						}
					}
					if (key == 5 || key == 11) {
						result = (GameState.currentLayer << 16) | (GameState.slotCursor + 43 & 0xFFFF);
						GameState.selectedStats[0] = GameState.slotPrimary[GameState.slotCursor];
						GameState.selectedStats[1] = GameState.slotSecondary[GameState.slotCursor];
						GameState.selectedStats[2] = GameState.slotTertiary[GameState.slotCursor];
						GameState.lastCommand = result;
						GameState.pendingCommand = result;
						GameState.backCommand = -1;
						GameState.nextCommand = -1;
						GameState.commandHandled = false;
					}
					GameState.highlightRange(1, 47, 48, GameState.slotCursor, 4);
				} else {
					GameState.highlightRange(1, 47, 48, -1, 4);
				}
				break;
				
			case 3:
				if (GameState.activeEffect != null && GameState.activeEffect.isFinished()) {
					if (GameState.recipeMode) {
						result = (GameState.currentLayer << 16) | 121;
					} else {
						result = (GameState.currentLayer << 16) | 123;
					}
					GameState.activeEffect = null;
				}
				if (GameState.shopPage == 1 && GameState.recipeMode && !isOrderReady(GameState.slotIndex) || GameState.shopPage == 0 && GameState.fieldCount == 0
						|| GameState.shopPage == 1 && !GameState.recipeMode && GameState.taskTarget[GameState.slotIndex] == 0
						|| GameState.shopPage == 2 && !GameState.recipeMode && GameState.taskDone[GameState.slotIndex] == 0) {
					GameRules.setTileEnabled(3, 130, false);
					GameRules.setTileEnabled(3, 131, true);
				} else {
					GameRules.setTileEnabled(3, 130, true);
					GameRules.setTileEnabled(3, 131, false);
				}
				if (GameState.shopPage == 2) {
					GameRules.setTileEnabled(3, 95, true);
					GameRules.setTileEnabled(3, 130, true);
					GameRules.setTileEnabled(3, 131, false);
				} else {
					GameRules.setTileEnabled(3, 95, false);
				}
				if (GameState.shopPage == 1) {
					if (GameState.listOffset == 0) {
						GameRules.setTileEnabled(3, 127, false);
					} else {
						GameRules.setTileEnabled(3, 127, true);
					}
					if (GameState.listOffset + 6 >= GameState.listLength) {
						GameRules.setTileEnabled(3, 128, false);
					} else {
						GameRules.setTileEnabled(3, 128, true);
					}
				} else {
					GameRules.setTileEnabled(3, 127, false);
					GameRules.setTileEnabled(3, 128, false);
				}
				if ((key == 5 || key == 11) && (GameState.shopPage == 1 || GameState.shopPage == 2 || GameState.tutorialStep == 56)) {
					if (GameState.recipeMode) {
						if (isOrderReady(GameState.slotIndex)) {
							GameState.activeEffect = new AudioControl(GameState.images[3], MathUtil.screenWidth() >> 1, MathUtil.screenHeight() >> 1);
							GameState.activeEffect.play(6, 1);
						}
					} else if (GameState.shopPage == 2 && GameState.taskDone[GameState.slotIndex] > 0) {
						GameState.activeEffect = new AudioControl(GameState.images[3], MathUtil.screenWidth() >> 1, MathUtil.screenHeight() >> 1);
						GameState.activeEffect.play(6, 1);
					} else if (GameState.taskTarget[GameState.slotIndex] > 0) {
						GameState.shopPage = 2;
						GameController.playIfEnabled(60);
					}
				}
				if (GameState.shopPage == 2 && !GameState.recipeMode) {
					if (key == 10 || key == 3) {
						result = (GameState.currentLayer << 16) | 118;
					} else if (key == 12 || key == 4) {
						result = (GameState.currentLayer << 16) | 115;
					} else if (key == 1 || key == 8) {
						GameController.playIfEnabled(63);
						GameState.shopPage = 1;
					}
				} else if (GameState.tutorialStep != 56) {
					if (GameState.shopPage == 0) {
						if ((key == 2 || key == 14 || key == 11 || key == 5) && GameState.fieldCount != 0) {
							GameController.playIfEnabled(60);
							GameState.shopPage = 1;
						} else if (key == 10 || key == 12 || key == 3 || key == 4) {
							GameState.listOffset = 0;
							GameState.listCursor = 0;
							if (GameState.recipeMode) {
								result = (GameState.currentLayer << 16) | 5;
							} else {
								result = (GameState.currentLayer << 16) | 2;
							}
						}
					} else {
						if ((key == 1 || key == 8) && GameState.cursorRow < 2) {
							GameController.playIfEnabled(63);
							GameState.shopPage = 0;
						}
						if (GameState.shopPage != 0) {
							GameState.updateListCursor();
						}
						if (GameState.lastListCursor != GameState.cursorRow) {
							GameState.lastListCursor = GameState.cursorRow;
							result = (GameState.currentLayer << 16) | (GameState.cursorRow * 11 + 10 & 0xFFFF);
						}
					}
				}
				if (GameState.shopPage == 1 && key == 17 && GameState.recipeMode && GameState.tutorialStep != 56) {
					result = (GameState.currentLayer << 16) | 120;
				}
				if (key == 19 && GameState.tutorialStep != 56) {
					if (GameState.shopPage == 2 && !GameState.recipeMode) {
						GameController.playIfEnabled(63);
						GameState.shopPage = 1;
					} else {
						result = (GameState.currentLayer << 16) | 129;
					}
				}
				break;
			case 5:
				while (GameRules.isTileActive(5, 10 + GameState.menuCursor * 9)) {
					GameState.menuCursor++;
					if (GameState.menuCursor >= GameState.menuCount) {
						GameState.menuCursor = 0;
					}
				}
				if (GameState.tileData[5][62][10] == 1) {
					if (key == 5 || key == 11) {
						result = (GameState.currentLayer << 16) | 62;
					}
				} else {
					if ((key == 2 || key == 14) && !GameRules.isTileActive(5, 63)) {
						int prev = GameState.menuCursor;
						GameState.menuCursor++;
						if (GameState.menuCursor >= GameState.menuCount) {
							GameState.menuCursor = 0;
						}
						while (GameRules.isTileActive(5, 10 + GameState.menuCursor * 9)) {
							GameState.menuCursor++;
							if (GameState.menuCursor >= GameState.menuCount) {
								GameState.menuCursor = 0;
							}
						}
						if (GameState.menuCursor >= GameState.menuCount) {
							GameState.menuCursor = 0;
						}
						if (prev != GameState.menuCursor) {
							GameController.playIfEnabled(63);
						}
					}
					if ((key == 1 || key == 8) && !GameRules.isTileActive(5, 63)) {
						int prev = GameState.menuCursor;
						GameState.menuCursor--;
						if (GameState.menuCursor < 0) {
							GameState.menuCursor = GameState.menuCount - 1;
						}
						while (GameRules.isTileActive(5, 10 + GameState.menuCursor * 9)) {
							GameState.menuCursor--;
							if (GameState.menuCursor < 0) {
								GameState.menuCursor = GameState.menuCount - 1;
							}
						}
						if (GameState.menuCursor < 0) {
							GameState.menuCursor = GameState.menuCount - 1;
						}
						if (prev != GameState.menuCursor) {
							GameController.playIfEnabled(63);
						}
					}
					GameState.selectedMenuEntry = GameState.menuCursor;
					GameState.tileData[5][7][10] = 0;
					GameState.tileData[5][16][10] = 0;
					GameState.tileData[5][25][10] = 0;
					GameState.tileData[5][7 + GameState.menuCursor * 9][10] = 1;
					if (key == 6) {
						GameController.playIfEnabled(48);
						if (GameState.tileData[5][11 + GameState.selectedMenuEntry * 9][10] == 1) {
							result = 0x50000 | (11 + GameState.selectedMenuEntry * 9 & 0xFFFF);
							GameState.menuCursor++;
							if (GameState.menuCursor >= GameState.menuCount) {
								GameState.menuCursor = 0;
							}
							while (GameRules.isTileActive(5, 10 + GameState.menuCursor * 9)) {
								GameState.menuCursor++;
								if (GameState.menuCursor >= GameState.menuCount) {
									GameState.menuCursor = 0;
								}
							}
							if (GameState.menuCursor >= GameState.menuCount) {
								GameState.menuCursor = 0;
							}
						}
					}
					if (key == 5 || key == 11) {
						result = (GameState.currentLayer << 16) | (5 + GameState.menuCursor * 9 & 0xFFFF);
					}
					if (GameRules.isTileActive(GameState.currentLayer, 60) && key == 19) {
						result = (GameState.currentLayer << 16) | 60;
					}
				}
				break;
				
			case 9:
				if (GameState.getLevel() < GameState.shopItemPrices[GameState.slotPage + GameState.cursorRow + GameState.scrollIndex]) {
					GameRules.setTileEnabled(9, 73, true);
					GameRules.setTileEnabled(9, 72, false);
				} else {
					GameRules.setTileEnabled(9, 72, true);
					GameRules.setTileEnabled(9, 73, false);
				}
				if (key == 5 || key == 11) {
					tryBuyBuilding(GameState.cursorRow);
				}
				if (key == 6 && GameRules.isTileActive(GameState.currentLayer, 14 + 11 * GameState.cursorRow)) {
					result = (GameState.currentLayer << 16) | (14 + 11 * GameState.cursorRow & 0xFFFF);
				}
				if (key == 17 && GameRules.isTileActive(GameState.currentLayer, 15 + 11 * GameState.cursorRow)) {
					result = (GameState.currentLayer << 16) | (15 + 11 * GameState.cursorRow & 0xFFFF);
				}
				if (key == 19) {
					result = (GameState.currentLayer << 16) | 74;
				}
				break;
				
			case 10:
				if (GameState.stateStack[GameState.stateTop] == 28) {
					if (GameState.shopFocus == 0) {
						if (GameState.tutorialStep != 50 && GameState.tutorialStep != 51) {
							WorldController.updateSlotHighlights();
						}
						if ((key == 2 || key == 14 || key == 11 || key == 5) && GameState.shopItemCount > 0) {
							GameController.playIfEnabled(63);
							GameState.shopFocus = 1;
							if (GameState.tutorialStep == 50) {
								GameState.stepDone = true;
							}
						} else if (key == 4 || key == 3 || key == 10 || key == 12) {
							GameState.listOffset = 0;
							GameState.cursorRow = 0;
							result = GameState.backCommand;
						}
					} else if (GameState.shopFocus == 1) {
						if (GameState.tutorialStep != 51) {
							if ((key == 1 || key == 8) && (GameState.cursorRow == 0 || GameState.cursorRow == 1)) {
								GameController.playIfEnabled(63);
								GameState.shopFocus = 0;
							} else {
								GameState.updateListCursor();
							}
						}
						if ((key == 5 || key == 11) && GameState.tileData[10][13 + 8 * GameState.cursorRow][18] == 1) {
							result = (GameState.currentLayer << 16) | (13 + 8 * GameState.cursorRow & 0xFFFF);
						}
					}
				}
				if (GameState.stateStack[GameState.stateTop] == 15) {
					if (key != 1 && key != 8 || GameState.cursorRow != 0 && GameState.cursorRow != 1) {
						GameState.updateListCursor();
					}
					if ((key == 5 || key == 11 || key == 18) && GameState.tileData[10][13 + 8 * GameState.cursorRow][18] == 1) {
						result = (GameState.currentLayer << 16) | (13 + 8 * GameState.cursorRow & 0xFFFF);
					}
				}
				if (GameState.stateStack[GameState.stateTop] == 16) {
					if (GameState.newOfferCount == 0) {
						GameRules.setTileEnabled(10, 65, false);
					} else {
						GameRules.setTileEnabled(10, 65, true);
					}
					if (key != 1 && key != 8 || GameState.cursorRow != 0 && GameState.cursorRow != 1) {
						GameState.updateListCursor();
					}
					if ((key == 5 || key == 11 || key == 18) && GameState.tileData[10][13 + 8 * GameState.cursorRow][18] == 1) {
						result = (GameState.currentLayer << 16) | (13 + 8 * GameState.cursorRow & 0xFFFF);
					}
					if (key == 19) {
						result = (GameState.currentLayer << 16) | 46;
					}
				}
				if (key == 19 && GameState.tutorialStep != 50 && GameState.tutorialStep != 51 && GameState.tutorialStep < 1) {
					result = (GameState.currentLayer << 16) | 64;
				}
				if (key == 6 && GameState.tutorialStep != 50 && GameState.tutorialStep != 51) {
					result = (GameState.currentLayer << 16) | 74;
				}
				break;
				
			case 13:
				if (key == 3 || key == 10) {
					if (GameState.selectedStage < GameState.unlockedStages && GameState.selectedStage < 8) {
						GameState.selectedStage++;
						GameController.playIfEnabled(63);
					}
				} else if (key == 4 || key == 12) {
					if (GameState.selectedStage > 0) {
						GameState.selectedStage--;
						GameController.playIfEnabled(63);
					}
				} else if (key == 19) {
					result = (GameState.currentLayer << 16) | 44;
				} else if (key == 11 || key == 5) {
					result = (GameState.currentLayer << 16) | (8 + 1 * GameState.selectedStage & 0xFFFF);
				}
				break;
			case 15:
				if (GameState.stateStack[GameState.stateTop] == 14) {
					if (GameState.listModeActive) {
						GameState.optionMode = 0;
						GameRules.setTileEnabled(15, 147, true);
					} else if (GameState.sliderModeActive) {
						GameState.optionMode = 2;
					} else if (GameState.catalogModeActive) {
						GameState.optionMode = 1;
					} else if (GameState.iconModeActive) {
						GameState.optionMode = 3;
					} else if (GameState.volumeModeActive){
						GameState.optionMode = 4;
					} else if (GameState.toggleModeActive){
						GameState.optionMode = 5;
					}
					if (GameState.optionMode != GameState.lastOptionMode) {
						GameState.lastOptionMode = GameState.optionMode;
						switch (GameState.optionMode) {
							case 1: 
								GameState.initListScroll(0, 0, GameState.settingsItems.length, 5, 0);
								break;
							case 3: 
								GameCommands.setPathData(0, new int[] { 72, 65, 78, 88, 90, 91, 92, 93, 94, 95, 112, 113, 114, 115, 74, 68, 107, 109 }, 10, 0);
								break;
							default:
								break;
						}
						GameState.selectionIndex = 0;
					}
					switch (GameState.optionMode) {
						case 0:
							WorldController.navigateList();
							if (key == 17) {
								GameState.clearSelection();
								GameController.playIfEnabled(60);
							}
							if (key == 5 || key == 11) {
								GameState.openListEntry(GameState.selectionIndex);
							}
							break;
						case 1:
							WorldController.navigateList();
							if (key == 5 || key == 11) {
								GameState.openListEntry(GameState.selectionIndex);
							}
							break;
						case 2:
							if (key == 4 || key == 12) {
								result = (GameState.currentLayer << 16) | 55;
							}
							if (key == 3 || key == 10) {
								result = (GameState.currentLayer << 16) | 54;
							}
							if (MathUtil.isKeyDown(14) || MathUtil.isKeyDown(2)) {
								result = (GameState.currentLayer << 16) | 53;
								if (MathUtil.isKeyPressed(14) || MathUtil.isKeyPressed(2)) {
									GameController.playIfEnabled(63);
								}
							}
							if (MathUtil.isKeyDown(8) || MathUtil.isKeyDown(1)) {
								result = (GameState.currentLayer << 16) | 52;
								if (MathUtil.isKeyPressed(8) || MathUtil.isKeyPressed(1)) {
									GameController.playIfEnabled(63);
								}
							}
							break;
						case 3:
							WorldController.updateSlotHighlights();
							if (key == 5 || key == 11) {
								result = GameState.backCommand;
							}
							break;
						case 4:
							if (MathUtil.isKeyDown(14) || MathUtil.isKeyDown(2)) {
								GameState.volume -= 5;
								if (MathUtil.isKeyPressed(14) || MathUtil.isKeyPressed(2)) {
									GameController.playIfEnabled(63);
								}
							}
							if (MathUtil.isKeyDown(8) || MathUtil.isKeyDown(1)) {
								GameState.volume += 5;
								if (MathUtil.isKeyPressed(8) || MathUtil.isKeyPressed(1)) {
									GameController.playIfEnabled(63);
								}
							}
							break;
						case 5:
							if (key == 1 || key == 14 || key == 8 || key == 2) {
								GameState.optionToggle = !GameState.optionToggle;
								GameController.playIfEnabled(63);
							}
							if (key == 5 || key == 11) {
								if (GameState.optionToggle) {
									result = (GameState.currentLayer << 16) | 140;
								} else {
									result = (GameState.currentLayer << 16) | 142;
								}
							}
							break;
					}
					if (key == 19) {
						if (GameState.sliderModeActive) {
							result = (GameState.currentLayer << 16) | 48;
						} else if (GameState.volumeModeActive) {
							if (GameRules.isMusicPlaying() && AudioControl.getState(0) == AudioControl.SOUND_PLAYING) {
								GameState.pauseMusic();
							}
							GameController.playIfEnabled(56);
							GameSetup.closeMenuSection();
							GameController.saveHeader();
						} else if (GameState.toggleModeActive) {
							result = (GameState.currentLayer << 16) | 142;
						} else if (GameState.catalogModeActive) {
							result = (GameState.currentLayer << 16) | 151;
						} else if (GameState.creditsPanel) {
							result = (GameState.currentLayer << 16) | 18; // the credits' back button
						} else if (!GameState.toggleModeActive) {
							result = (GameState.currentLayer << 16) | 147;
						}
					}
				}
				break;
				
			case 20:
				if (key == 5 || key == 11) {
					result = (GameState.currentLayer << 16) | 4;
					GameRules.setTileEnabled(24, 27, true);
				}
				break;

		}
		return result;
	}

	static void applyMenuVisibility(boolean enabled) {
		GameRules.setTileEnabled(1, 52, ((!GameState.overlayActive && !GameState.popupActive && GameState.pendingUnit == null && GameState.selectedUnit == null) ? enabled : false));
		GameRules.setTileEnabled(1, 67, enabled);
		if (countOwnedItems() > 0) {
			Renderer.setTouchable(1, 52, ((!GameState.overlayActive && !GameState.popupActive && GameState.pendingUnit == null && GameState.selectedUnit == null) ? enabled : false));
		}
		Renderer.setTouchable(1, 67, enabled);
		if (GameScreens.isTaskActive(2) || GameScreens.isTaskCompleted(GameState.keyTaskIds[2])) {
			GameRules.setTileEnabled(1, 68, enabled);
			Renderer.setTouchable(1, 68, enabled);
		}
		GameState.setHudEnabled(enabled);
		if (!enabled) {
			setInventoryGrid(false);
		} else {
			GameRules.setActiveLayer(1);
		}
	}

	static void selectDestination1() {
		if (GameState.tileData[1][77][5] == 20) {
			GameController.playIfEnabled(55);
		} else {
			GameController.playIfEnabled(60);
		}
		if (GameState.travelMode == 0) {
			if (GameState.tutorialStep == 45) {
				GameState.targetIndex = 1;
			} else {
				GameState.targetIndex = (GameState.destinationOffset + 1 + GameState.destinationCount) % GameState.destinationCount;
			}
			GameRules.focusOn(GameState.destinationIds[GameState.targetIndex]);
			GameState.choosingItem = false;
			GameState.placingItem = true;
		} else {
			GameState.travelTarget = GameState.destinationIds[1];
		}
		if (GameState.firstDestinationIcon == 20 && GameState.firstDestinationFrame == 126) {
			GameState.overlayActive = false;
			GameState.popupActive = false;
			GameState.setHudEnabled(true);
			GameRules.changeMode(-1);
		}
	}

	static void openTask1() {
		GameScreens.selectTask(1);
		if (GameState.taskStates[GameState.selectedTask] == 1) {
			GameState.nextScreen = 26;
		} else {
			GameController.playIfEnabled(59);
			GameController.pushState(26);
		}
		setInventoryGrid(false);
	}

	static void enterLevelMap() {
		if (GameState.unlockedStages > 1) {
			GameController.playIfEnabled(56);
			Stages.setRewardPanel(false, -1);
			GameController.pushState(31);
		} else {
			GameController.playIfEnabled(55);
		}
	}

	static void toggleMenuState() {
		if (GameState.tutorialStep == 13) {
			return;
		}
		if (GameState.tutorialStep == 10) {
			GameState.stepDone = true;
		}
		if (GameState.tutorialStep == 11 && GameRules.isTileActive(1, 42)) {
			return;
		}
		if (!GameRules.isTileActive(1, 42)) {
			GameController.playIfEnabled(58);
		} else {
			GameController.playIfEnabled(56);
		}
		GameRules.changeMode(-1);
		GameRules.closePopups();
		setInventoryGrid(!GameRules.isTileActive(1, 42));
		GameRules.showBanner(false, GameState.selectedTask, '\0');
		GameState.setHudEnabled(GameState.tileData[1][42][10] != 1);
	}

	static void dismissMenu() {
		GameController.playIfEnabled(56);
		closeWindowState(false);
	}

	static void selectTab(int tab_idx) {
		GameState.tabIndex = tab_idx;
		for (int col = 18; col <= 22; col++) {
			GameRules.setTileEnabled(2, col, false);
		}
		GameState.selectionIndex = GameState.tabIndex;
		if (GameState.selectionIndex != GameState.lastTab) {
			int scroll_delta = GameState.selectionIndex - GameState.lastTab;
			GameState.lastTab = GameState.selectionIndex;
			if (scroll_delta == 4) {
				GameState.tabColumn = 4;
				GameState.tabScroll = 0;
			} else if (scroll_delta == -4) {
				GameState.tabColumn = 0;
				GameState.tabScroll = 0;
			} else if (GameState.tabColumn + scroll_delta > 4) {
				GameState.tabScroll++;
			} else if (GameState.tabColumn + scroll_delta == -1) {
				GameState.tabColumn = 0;
				GameState.tabScroll--;
			} else {
				GameState.tabColumn += scroll_delta;
			}
			GameState.refreshTabs();
		}
		GameState.tileData[2][GameState.tabColumn + 18][10] = 1;
		GameRules.moveChain(0);
	}

	static void completeTradeItem() {
		GameState.editorMode = 3;
		GameRules.setLevelFlags(false, GameState.pendingUnit);
		GameRules.openObjectMenu(GameState.pendingUnit, true);
		GameState.pendingUnit = null;
		if (GameEngine.countItems(5) + Unit.sumBonusCounts(2) >= Renderer.getCapacity()) {
			GameRules.closePopups();
			Renderer.showMessage(471, 477, 7, 0);
			return;
		}
		GameController.playIfEnabled(49);
		if (GameState.selectedUnit != null && GameState.selectedUnit.type == 54) {
			GameState.selectedUnit.unlinkPartner();
		}
		int type = GameState.selectedUnit.cardType;
		GameEngine.useItem(GameState.selectedUnit);
		if (type < GameState.plantIds[0] || type > GameState.plantIds[63] || type % 2 == 1) {
			updateInfoPanel(true);
			GameState.trackCardCount(type);
		}
		closeWindowState(false);
	}

	static void purchaseSlot2() {
		if (GameState.tabIndex == 1 && GameState.tabMode == 0 && GameState.listSub == -1) {
			GameController.playIfEnabled(60);
			GameEngine.loadShopItems(0, 2 + GameState.scrollIndex);
		} else {
			GameEngine.purchaseItem(2 + GameState.scrollIndex);
		}
	}

	static boolean isTitleVisible() {
		return GameState.tileData[1][0][10] == 1;
	}

	static int lookupPageIndex(int key) {
		IntTable tab = IntTable.load(2);
		return tab.values[key][5] - 1;
	}

	static void goHome() {
		if (GameRules.isMusicPlaying()) {
			GameRules.stopMusic(0);
		}
		if (Unit.countBuildings(2) == 0) {
			GameController.playIfEnabled(60);
			// home: load step 46 takes the own farm's slot 0
			GameState.selectedFarmSlot = 0;
			GameController.resetStackTo(17);
			GameState.encounterState = 0;
			if (GameState.eventId == 169) {
				GameState.stepDone = true;
			}
		} else {
			GameController.playIfEnabled(55);
		}
	}

	static void selectDestination4() {
		if (GameState.tileData[1][80][5] == 20) {
			GameController.playIfEnabled(55);
		} else {
			GameController.playIfEnabled(60);
		}
		if (GameState.travelMode == 0) {
			if (GameState.tutorialStep == 45) {
				GameState.targetIndex = 1;
			} else {
				GameState.targetIndex = (GameState.destinationOffset + 4 + GameState.destinationCount) % GameState.destinationCount;
			}
			GameRules.focusOn(GameState.destinationIds[GameState.targetIndex]);
			GameState.choosingItem = false;
			GameState.placingItem = true;
		} else {
			GameState.travelTarget = GameState.destinationIds[4];
		}
	}

	static void returnToMainMenu() {
		GameController.playIfEnabled(59);
		GameState.openShop(2, -1, 0, true);
		if (GameState.tutorialStep == 40) {
			GameState.stepDone = true;
		} else if (GameState.tutorialStep == -1 && GameState.eventId == 13) {
			GameState.stepDone = true;
		}
	}

	static void selectDestination2() {
		if (GameState.tileData[1][78][5] == 20) {
			GameController.playIfEnabled(55);
		} else {
			GameController.playIfEnabled(60);
		}
		if (GameState.travelMode == 0) {
			if (GameState.tutorialStep == 45) {
				GameState.targetIndex = 1;
			} else {
				GameState.targetIndex = (GameState.destinationOffset + 2 + GameState.destinationCount) % GameState.destinationCount;
			}
			GameRules.focusOn(GameState.destinationIds[GameState.targetIndex]);
			GameState.choosingItem = false;
			GameState.placingItem = true;
		} else {
			GameState.travelTarget = GameState.destinationIds[2];
		}
	}

	static void setInventoryGrid(boolean enable) {
		if (GameRules.isTileActive(1, 42) == enable) {
			return;
		}
		int count;
		GameState.slotCount = count = countOwnedItems();
		if (count > 0) {
			for (int i = 42; i <= 62; i++) {
				WorldController.resetWidget(1, i);
			}
			GameState.baseNodes[1][42][6] = (short)(2 + count - 1);
			GameState.tileData[1][42][6] = (short)(2 + count - 1);
			int y = 172 - (count - 1) * 49 - 24;
			if (y < 0) {
				y = 0;
			}
			GameState.baseNodes[1][42][3] = (short)(y + 97);
			GameState.baseNodes[1][51][3] = (short)(y + 73);
			GameRules.setTileEnabled(1, 42, enable);
			GameRules.setTileEnabled(1, 51, enable);
			Renderer.setTouchable(1, 42, enable);
			Renderer.setTouchable(1, 43, enable);
			Renderer.setTouchable(1, 44, enable);
			Renderer.setTouchable(1, 45, enable);
			Renderer.setTouchable(1, 46, enable);
			GameState.tileData[1][47][18] = 0;
			GameState.tileData[1][48][18] = 0;
			GameState.tileData[1][49][18] = 0;
			GameState.tileData[1][50][18] = 0;
			y += 27;
			if (enable) {
				for (int i = 0; i < count; i++) {
					int item_type;
					if ((item_type = GameScreens.getTaskImageIndex(i)) != -1) {
						GameState.tileData[1][43 + i][6] = (short)item_type;
						GameRules.setTileEnabled(1, 43 + i, true);
						GameState.baseNodes[1][47 + i][3] = (short)(y + 95);
						GameState.baseNodes[1][43 + i][3] = (short)(y + 95);
					}
					if (GameState.taskStates[i] == 1) {
						GameState.arrowMask |= 1 << i;
						GameState.tileData[1][55 + i][3] = (short)(y + 24);
					} else {
						GameRules.setTileEnabled(1, 55 + i, false);
					}
					y += 46;
				}
				GameRules.setActiveLayer(1);
			} else {
				GameRules.setTileEnabled(1, 43, false);
				GameRules.setTileEnabled(1, 44, false);
				GameRules.setTileEnabled(1, 45, false);
				GameRules.setTileEnabled(1, 46, false);
				GameRules.setTileEnabled(1, 55, false);
				GameRules.setTileEnabled(1, 56, false);
				GameRules.setTileEnabled(1, 57, false);
				GameRules.setTileEnabled(1, 58, false);
				GameState.tileData[1][47][10] = 0;
				GameState.tileData[1][48][10] = 0;
				GameState.tileData[1][49][10] = 0;
				GameState.tileData[1][50][10] = 0;
				GameState.readyShown = false;
				GameState.arrowMask = 0;
				GameRules.setActiveLayer(1);
			}
			GameState.slideHandle = (char)GameRules.addEffect(65578, 65587, 0, enable ? GameState.baseNodes[1][42][3] : 0, 0, enable ? 0 : GameState.baseNodes[1][42][3], 500);
			if (!enable) {
				GameState.slideHandle = 255;
			}
		} else {
			GameRules.setActiveLayer(1);
		}
	}

	static void openPremiumShop() {
		GameController.playIfEnabled(59);
		if (GameState.getLevel() >= 3) {
			GameController.playIfEnabled(59);
			GameCommands.showMessageOverlay();
			GameController.pushState(34);
		} else {
			GameController.playIfEnabled(55);
		}
	}

	static void purchaseSlot1() {
		if (GameState.tabIndex == 1 && GameState.tabMode == 0 && GameState.listSub == -1) {
			GameController.playIfEnabled(60);
			GameEngine.loadShopItems(0, 1 + GameState.scrollIndex);
		} else {
			GameEngine.purchaseItem(1 + GameState.scrollIndex);
		}
	}

	static int saveEntityFull(byte[] buf, int off, Unit unit) {
		off = MathUtil.writeByte(buf, off, (byte)unit.type);
		off = MathUtil.writeByte(buf, off, (byte)unit.subtype);
		off = MathUtil.writeShort(buf, off, (short)unit.posX);
		off = MathUtil.writeShort(buf, off, (short)unit.posY);
		off = MathUtil.writeShort(buf, off, (short)unit.zLayer);
		off = MathUtil.writeInt(buf, off, unit.statusFlags);
		off = MathUtil.writeByte(buf, off, (byte)unit.action);
		off = MathUtil.writeInt(buf, off, unit.countdownSec);
		off = MathUtil.writeByte(buf, off, (byte)unit.stageCount);
		off = MathUtil.writeByte(buf, off, (byte)unit.level);
		off = MathUtil.writeLong(buf, off, unit.startTime);
		off = MathUtil.writeLong(buf, off, unit.countdownStart);
		return off;
	}

	static void openBannerTask() {
		GameController.playIfEnabled(60);
		if (GameState.bannerKind == 1) {
			GameScreens.leaveParty();
			GameState.nextScreen = 26;
		} else {
			GameController.pushState(26);
		}
		GameRules.showBanner(false, GameState.selectedTask, '\0');
	}

	static void closeToMainMap() {
		selectItem(false, null);
		GameController.pushState(14);
	}

	static void payItemCost() {
		if (GameState.selectedItem != null) {
			int pay_gold = 0;
			switch (GameState.selectedItem.type) {
				case 49: case 50: case 52: case 54:
					pay_gold = GameState.selectedItem.price;
					break;
			}
			if (!GameEngine.trySpendGems(pay_gold)) {
				GameController.playIfEnabled(55);
				if (pay_gold > 0) {
					GameState.messageText = MathUtil.replaceToken(GameController.getText(381), "%d", GameRules.formatNumber(pay_gold - GameState.getGems()));
					GameState.pendingNotice = 19;
					GameState.messageIsGems = true;
					GameState.messageVisible = true;
					GameController.pushState(34);
				}
			} else {
				GameController.playIfEnabled(48);
				GameState.selectedItem.onFinish();
				if (GameState.tutorialStep == 18) {
					WorldController.refreshShop();
				}
			}
		}
		selectItem(false, null);
	}

	static void flushPendingMessage() {
		if (GameState.bannerOn) {
			GameState.bannerOn = false;
			GameRules.showBanner(true, GameState.selectedTask, GameState.bannerKind);
		}
	}

	static int loadEntityFull(byte[] buf, int off) {
		Unit unit;
		byte unit_type = MathUtil.readByte(buf, off++);
		(unit = GameRules.createObject(0, unit_type)).subtype = unit_type;
		unit.posX = MathUtil.readShort(buf, off);
		off += 2;
		unit.posY = MathUtil.readShort(buf, off);
		off += 2;
		unit.zLayer = MathUtil.readShort(buf, off);
		off += 2;
		unit.statusFlags = MathUtil.readInt(buf, off);
		off += 4;
		unit.action = MathUtil.readByte(buf, off++);
		unit.setAnimation(unit.action);
		unit.updateScreenPos();
		unit.countdownSec = MathUtil.readInt(buf, off);
		off += 4;
		unit.stageCount = MathUtil.readByte(buf, off++);
		unit.level = MathUtil.readByte(buf, off++);
		unit.startTime = MathUtil.readLong(buf, off);
		off += 8;
		unit.countdownStart = MathUtil.readLong(buf, off);
		off += 8;
		return off;
	}

	static void openTab4() {
		if (GameState.tutorialStep == 41 || GameState.tutorialStep == 13 || GameState.tutorialStep == 14) {
			return;
		}
		GameState.resetTabs();
		selectTab(4);
	}

	static void openTask2() {
		GameScreens.selectTask(2);
		if (GameState.taskStates[GameState.selectedTask] == 1) {
			GameState.nextScreen = 26;
		} else {
			GameController.playIfEnabled(59);
			GameController.pushState(26);
		}
		setInventoryGrid(false);
	}

	static int loadEntityCore(byte[] buf, int off) {
		Unit unit;
		byte unit_type = MathUtil.readByte(buf, off++);
		(unit = GameRules.createAtCenter(49, 0, false)).subtype = unit_type;
		unit.posX = MathUtil.readShort(buf, off);
		off += 2;
		unit.posY = MathUtil.readShort(buf, off);
		off += 2;
		unit.zLayer = MathUtil.readShort(buf, off);
		off += 2;
		unit.statusFlags = MathUtil.readInt(buf, off);
		off += 4;
		byte unit_index;
		unit.setState(unit_index = MathUtil.readByte(buf, off++));
		// a plot put down whose plowing was still queued (8; the queue is not saved) is loaded plowed, as
		// the queue's action 5 leaves it (GameEngine.processActionQueue)
		if (unit_index == 8) {
			unit.setState(1);
		}
		if (unit_type > 0) {
			GameRules.focusOn(unit_type);
			unit.beginVisit(unit_type);
		} else {
			unit.cardType = GameState.buildingIds[0];
		}
		unit.buildStart = MathUtil.readLong(buf, off);
		off += 8;
		if (unit.hasFlags(2)) {
			GameEngine.markOccupied(unit);
		}
		return off;
	}

	static void buyCurrentLandRegion() {
		if (GameEngine.canExpand()) {
			GameEngine.expand(19);
		}
	}

	static void purchaseSlot3Cost() {
		if (GameState.tabIndex == 1 && GameState.tabMode == 0 && GameState.listSub == -1) {
			GameController.playIfEnabled(60);
			GameEngine.loadShopItems(0, 3 + GameState.listOffset);
		} else {
			GameEngine.purchaseItem(3 + GameState.listOffset);
		}
	}

	static void selectItem(boolean show_panel, Unit inv_item) {
		if (GameState.neighborIndex != 0) {
			return;
		}
		if (show_panel) {
			GameRules.changeMode(-1);
		}
		GameState.selectedItem = inv_item;
		GameRules.setTileEnabled(1, 0, show_panel);
		GameRules.setTileEnabled(1, 3, show_panel);
		GameRules.setTileEnabled(1, 1, show_panel);
		GameRules.setTileEnabled(1, 2, show_panel);
		GameRules.setTileEnabled(1, 4, show_panel);
		GameRules.setTileEnabled(1, 5, show_panel);
		GameRules.setTileEnabled(1, 6, show_panel);
		GameRules.setTileEnabled(1, 7, show_panel);
		Renderer.relayout(1);
		if (GameState.selectedItem != null) {
			if (GameState.selectedItem.type == 54 && GameState.selectedItem.hasFlags(32)) {
				GameController.setLabel(GameController.getText(464), 1, 6);
			} else {
				GameController.setLabel(GameController.getText(463), 1, 6);
			}
			GameController.setLabel(GameState.selectedUnitName, 1, 7);
			GameController.setLabel(Integer.toString(GameState.selectedItem.price), 1, 5);
		}
		if (GameState.selectedItem != null && (GameState.selectedItem.type == 49 || GameState.selectedItem.type == 20)) {
			applyMenuVisibility(false);
			GameState.pendingUnit = inv_item;
			GameState.itemPanelOpen = true;
			GameRules.setLevelFlags(true, GameState.pendingUnit);
			GameState.setSelectedItem(-1);
			GameState.setHudEnabled(false);
		}
	}

	static void closeWindowState(boolean reset_transit) {
		setSpecialButton(false);
		GameRules.closeSession(reset_transit);
		GameRules.resetDialog();
		if (GameState.editorMode == 0 || GameState.editorMode == 1 || GameState.editorMode == 4) {
			GameState.editorMode = -1;
			applyMenuVisibility(true);
		}
		flushPendingMessage();
	}

	static void purchaseSlot4() {
		if (GameState.tabIndex == 1 && GameState.tabMode == 0 && GameState.listSub == -1) {
			GameController.playIfEnabled(60);
			GameEngine.loadShopItems(0, 4 + GameState.listOffset);
		} else {
			GameEngine.purchaseItem(4 + GameState.listOffset);
		}
	}

	static void confirmSellUnit() {
		GameState.editorMode = 3;
		GameRules.setLevelFlags(false, GameState.pendingUnit);
		GameRules.openObjectMenu(GameState.pendingUnit, true);
		GameState.pendingUnit = null;
		int owned = NodeQueries.countMatching(0, 49);
		if (GameState.selectedUnit.subtype == 0 && owned <= GameState.settings[22]) {
			Renderer.showMessage(485, 486, 7, 0);
		} else {
			GameScreens.openDialog(GameController.getText(441), GameController.getText(442), 7, 0, GameState.selectedUnit);
			if (GameState.selectedUnit != null && GameState.selectedUnit.type == 54) {
				GameState.selectedUnit.unlinkPartner();
			}
		}
		GameRules.closePopups();
	}

	// unit menu action 36 (1/90): lifts the held unit to move it (edit mode 3); OK (1/70) puts it
	// down, a cancel (closeSession) puts it back where it was
	static void moveHeldUnit() {
		Unit unit = GameState.pendingUnit;
		GameState.editorMode = 3;
		GameRules.setLevelFlags(false, unit);
		GameState.pendingUnit = null;
		GameRules.openObjectMenu(unit, true);
	}

	static void openTab0() {
		if (GameState.tutorialStep == 41 || GameState.tutorialStep == 13 || GameState.tutorialStep == 14) {
			return;
		}
		GameEngine.loadShopItems(2, -1);
		selectTab(0);
	}

	static void openTask3() {
		GameScreens.selectTask(3);
		if (GameState.taskStates[GameState.selectedTask] == 1) {
			GameState.nextScreen = 26;
		} else {
			GameController.playIfEnabled(59);
			GameController.pushState(26);
		}
		setInventoryGrid(false);
	}

	static void openTab3() {
		if (GameState.tutorialStep == 41 || GameState.tutorialStep == 13 || GameState.tutorialStep == 14) {
			return;
		}
		GameEngine.loadShopItems(4, -1);
		selectTab(3);
	}

	static void selectDestination0() {
		if (GameState.tileData[1][76][5] == 20) {
			GameController.playIfEnabled(55);
		} else {
			GameController.playIfEnabled(60);
		}
		if (GameState.travelMode == 0) {
			if (GameState.tutorialStep == 45) {
				GameState.targetIndex = 1;
			} else {
				GameState.targetIndex = (GameState.destinationOffset + 0 + GameState.destinationCount) % GameState.destinationCount;
			}
			GameRules.focusOn(GameState.destinationIds[GameState.targetIndex]);
			// a tapped seed is taken as fire takes it: tapped plots are sown with it
			GameState.choosingItem = false;
			GameState.placingItem = true;
		} else {
			GameState.travelTarget = GameState.destinationIds[0];
		}
	}

	static void purchaseSlot0() {
		if (GameState.tabIndex == 1 && GameState.tabMode == 0 && GameState.listSub == -1) {
			GameController.playIfEnabled(60);
			GameEngine.loadShopItems(0, 0 + GameState.scrollIndex);
		} else {
			if (GameState.tabMode == 2 && GameState.scrollIndex == 0 && GameState.listCursor == 0) {
				if (NodeQueries.countMatching(0, 49) >= GameState.getMachineCap()) {
					GameController.playIfEnabled(55);
					Renderer.showMessage(487, 488, 7, 0);
					return;
				}
			}
			GameEngine.purchaseItem(0 + GameState.scrollIndex);
			if (GameState.tutorialStep == 41) {
				GameState.stepDone = true;
			}
		}
	}

	static int saveEntityCore(byte[] buf, int off, Unit unit) {
		off = MathUtil.writeByte(buf, off, (byte)unit.type);
		off = MathUtil.writeByte(buf, off, (byte)unit.subtype);
		off = MathUtil.writeShort(buf, off, (short)unit.posX);
		off = MathUtil.writeShort(buf, off, (short)unit.posY);
		off = MathUtil.writeShort(buf, off, (short)unit.zLayer);
		off = MathUtil.writeInt(buf, off, unit.statusFlags);
		off = MathUtil.writeByte(buf, off, (byte)unit.action);
		off = MathUtil.writeLong(buf, off, unit.buildStart);
		return off;
	}

	static void selectDestination5() {
		if (GameState.tileData[1][81][5] == 20) {
			GameController.playIfEnabled(55);
		} else {
			GameController.playIfEnabled(60);
		}
		if (GameState.travelMode == 0) {
			if (GameState.tutorialStep == 45) {
				GameState.targetIndex = 1;
			} else {
				GameState.targetIndex = (GameState.destinationOffset + 5 + GameState.destinationCount) % GameState.destinationCount;
			}
			GameRules.focusOn(GameState.destinationIds[GameState.targetIndex]);
			GameState.choosingItem = false;
			GameState.placingItem = true;
		} else {
			GameState.travelTarget = GameState.destinationIds[5];
		}
	}

	static void closeOptionsScreen() {
		GameState.selectionIndex = 0;
		GameController.playIfEnabled(56);
		GameController.requestPop();
	}

	static void setSpecialButton(boolean enabled) {
		if (GameState.tutorialStep == -1 && GameState.eventId == 160) {
			GameRules.setTileEnabled(1, 73, enabled);
		}
	}

	static void openTab1() {
		if (GameState.tutorialStep == 41) {
			return;
		}
		GameEngine.enterMode(0);
		selectTab(1);
	}

	static void refreshVisibleSlots() {
		int widget_idx = 76;
		int start = 0;
		int end = GameState.destinationCount;
		if (GameState.destinationCount > 6) {
			start = GameState.destinationOffset;
			end = GameState.destinationOffset + 6;
		}
		for (int i = start; i < end; i++, widget_idx++) {
			GameRules.setTileEnabled(1, widget_idx, true);
			if (i < 0) {
				if (i + GameState.destinationCount >= 0 && GameState.tileData[1][widget_idx] != null && GameState.destinationIcons != null && GameState.destinationFrames != null) {
					GameState.tileData[1][widget_idx][5] = (short)GameState.destinationIcons[GameState.destinationCount + i];
					GameState.tileData[1][widget_idx][6] = (short)GameState.destinationFrames[GameState.destinationCount + i];
				}
			} else if (i >= GameState.destinationCount) {
				if (i - GameState.destinationCount >= 0) {
					GameState.tileData[1][widget_idx][5] = (short)GameState.destinationIcons[i - GameState.destinationCount];
					GameState.tileData[1][widget_idx][6] = (short)GameState.destinationFrames[i - GameState.destinationCount];
				}
			} else if (GameState.tileData[1][widget_idx] != null && GameState.destinationIcons != null && GameState.destinationFrames != null && i >= 0) {
				GameState.tileData[1][widget_idx][5] = (short)GameState.destinationIcons[i];
				GameState.tileData[1][widget_idx][6] = (short)GameState.destinationFrames[i];
			}
			if (widget_idx == 77) {
				GameState.firstDestinationIcon = GameState.tileData[1][widget_idx][5];
				GameState.firstDestinationFrame = GameState.tileData[1][widget_idx][6];
			}
		}
		for (int i = widget_idx; i <= 81; i++) {
			GameRules.setTileEnabled(1, i, false);
		}
	}

	static void resolveDialog() {
		if (Stages.isAreaBlocked(GameState.selectedUnit)) {
			return;
		}
		if (GameState.editorMode == 0) {
			GameRules.putDownUnit();
			GameRules.closeSession(false);
			setSpecialButton(false);
			applyMenuVisibility(true);
			GameState.editorMode = -1;
		} else if (GameState.editorMode == 1 && GameState.selectedUnit != null) {
			switch (GameState.selectedUnit.type) {
				case 49:
					if (GameState.selectedUnit.variant == 0 && ((GameState.requiredCoins > 0 && GameEngine.tryRemoveCoins(GameState.requiredCoins)) || (GameState.requiredEnergy > 0 && GameEngine.trySpendGems(GameState.requiredEnergy)))) {
						GameState.selectedUnit.setState(8);
						GameEngine.enqueueAction(5, GameState.selectedUnit);
						GameRules.putDownUnit();
					} else if ((GameState.coinPrice > 0 && GameEngine.tryRemoveCoins(GameState.coinPrice)) || (GameState.gemPrice > 0 && GameEngine.trySpendGems(GameState.gemPrice))) {
						GameState.selectedUnit.setState(8);
						GameEngine.enqueueAction(5, GameState.selectedUnit);
						GameRules.putDownUnit();
					} else {
						GameState.pendingNotice = -1;
						if (GameState.requiredCoins > 0) {
							GameState.messageText = MathUtil.replaceToken(GameController.getText(379), "%d", GameRules.formatNumber(GameState.requiredCoins - GameState.getCoins()));
							GameState.pendingNotice = 18;
							GameState.messageIsGems = false;
							GameState.messageVisible = true;
						} else if (GameState.requiredEnergy > 0) {
							GameState.messageText = MathUtil.replaceToken(GameController.getText(381), "%d", GameRules.formatNumber(GameState.requiredEnergy - GameState.getGems()));
							GameState.pendingNotice = 19;
							GameState.messageIsGems = true;
							GameState.messageVisible = true;
						}
						closeWindowState(false);
						if (GameState.pendingNotice != -1) {
							GameController.pushState(34);
						}
					}
					break;
				case 20:
					if ((GameState.requiredCoins > 0 && GameEngine.tryRemoveCoins(GameState.requiredCoins)) || (GameState.requiredEnergy > 0 && GameEngine.trySpendGems(GameState.requiredEnergy))) {
						GameRules.putDownUnit();
					} else {
						GameState.pendingNotice = -1;
						if (GameState.requiredCoins > 0) {
							GameState.messageText = MathUtil.replaceToken(GameController.getText(379), "%d", GameRules.formatNumber(GameState.requiredCoins - GameState.getCoins()));
							GameState.pendingNotice = 18;
							GameState.messageIsGems = false;
							GameState.messageVisible = true;
						} else if (GameState.requiredEnergy > 0) {
							GameState.messageText = MathUtil.replaceToken(GameController.getText(381), "%d", GameRules.formatNumber(GameState.requiredEnergy - GameState.getGems()));
							GameState.pendingNotice = 19;
							GameState.messageIsGems = true;
							GameState.messageVisible = true;
						}
						closeWindowState(false);
						if (GameState.pendingNotice != -1) {
							GameController.pushState(34);
						}
					}
					break;
				default:
					break;
			}
		} else if (GameState.editorMode == 4 && GameState.selectedUnit != null) {
			if (GameState.tutorialStep == 52) {
				GameState.stepDone = true;
			}
			GameRules.putDownUnit();
			closeWindowState(false);
		} else {
			GameRules.putDownUnit();
			GameRules.closeSession(false);
			setSpecialButton(false);
		}
		flushPendingMessage();
	}

	static void selectDestination3() {
		if (GameState.tileData[1][79][5] == 20) {
			GameController.playIfEnabled(55);
		} else {
			GameController.playIfEnabled(60);
		}
		if (GameState.travelMode == 0) {
			if (GameState.tutorialStep == 45) {
				GameState.targetIndex = 1;
			} else {
				GameState.targetIndex = (GameState.destinationOffset + 3 + GameState.destinationCount) % GameState.destinationCount;
			}
			GameRules.focusOn(GameState.destinationIds[GameState.targetIndex]);
			GameState.choosingItem = false;
			GameState.placingItem = true;
		} else {
			GameState.travelTarget = GameState.destinationIds[3];
		}
	}

	static void openTask0() {
		GameScreens.selectTask(0);
		if (GameState.taskStates[GameState.selectedTask] == 1) {
			GameState.nextScreen = 26;
		} else {
			GameController.playIfEnabled(59);
			GameController.pushState(26);
		}
		setInventoryGrid(false);
	}

	static void openTab2() {
		if (GameState.tutorialStep == 41 || GameState.tutorialStep == 13 || GameState.tutorialStep == 14) {
			return;
		}
		GameEngine.loadShopItems(3, -1);
		selectTab(2);
	}

	static int loadEntityCompact(byte[] buf, int off) {
		Unit unit;
		byte unit_type = MathUtil.readByte(buf, off++);
		(unit = GameRules.createObject(2, unit_type)).subtype = unit_type;
		unit.posX = MathUtil.readShort(buf, off);
		off += 2;
		unit.posY = MathUtil.readShort(buf, off);
		off += 2;
		unit.zLayer = MathUtil.readShort(buf, off);
		off += 2;
		unit.statusFlags = MathUtil.readInt(buf, off);
		off += 4;
		byte unit_index;
		unit.setWaitState(unit_index = MathUtil.readByte(buf, off++));
		unit.waitStart = MathUtil.readLong(buf, off);
		off += 8;
		if (unit.hasFlags(2)) {
			GameEngine.markOccupied(unit);
		}
		return off;
	}

	static void openPremiumShopWhenPremium() {
		if (!GameState.premiumMode) {
			return;
		}
		if (GameState.getLevel() >= 3) {
			GameController.playIfEnabled(59);
			GameCommands.showMessageOverlay();
			GameController.pushState(34);
		} else {
			GameController.playIfEnabled(55);
		}
	}

	static int saveEntityCompact(byte[] buf, int off, Unit unit) {
		off = MathUtil.writeByte(buf, off, (byte)unit.type);
		off = MathUtil.writeByte(buf, off, (byte)unit.subtype);
		off = MathUtil.writeShort(buf, off, (short)unit.posX);
		off = MathUtil.writeShort(buf, off, (short)unit.posY);
		off = MathUtil.writeShort(buf, off, (short)unit.zLayer);
		off = MathUtil.writeInt(buf, off, unit.statusFlags);
		off = MathUtil.writeByte(buf, off, (byte)unit.action);
		off = MathUtil.writeLong(buf, off, unit.waitStart);
		return off;
	}

	static void refreshPartyDisplay() {
		int i;
		for (i = 0; i < GameState.rewardCount; i++) {
			GameState.tileData[20][10 + i][10] = 1;
			GameState.tileData[20][10 + i][5] = (short)GameState.rewardIcons[i];
			GameState.tileData[20][10 + i][6] = (short)GameState.rewardFrames[i];
			GameState.tileData[20][10 + i][8] = (short)GameState.rewardBadges[i];
		}
		for (int j = i; j < 3; j++) {
			GameState.tileData[20][10 + j][10] = 0;
		}
		GameRules.setTileEnabled(20, 4, true);
		Renderer.setTouchable(20, 4, true);
		GameRules.setActiveLayer(20);
		GameState.missionPhase = 2;
	}

	private static void buildLootList() {
		GameState.lootWeights = new int[50];
		GameState.lootKinds = new int[50];
		GameState.lootItems = new int[50];
		GameState.lootAmounts = new int[50];
		int total_weight = 0;
		int idx = 0;
		IntTable loot_tab = IntTable.load(19);
		int j;
		for (j = 0; j < loot_tab.rowCount; j++) {
			switch (GameState.missionMode) {
			case 0:
				if (loot_tab.values[j][6] > 0) {
					GameState.lootKinds[idx] = loot_tab.values[j][4];
					GameState.lootItems[idx] = loot_tab.values[j][3];
					GameState.lootAmounts[idx] = loot_tab.values[j][5];
					GameState.lootWeights[idx] = loot_tab.values[j][6];
					total_weight += GameState.lootWeights[idx];
					idx++;
				}
				break;
			case 1:
				if (loot_tab.values[j][7] > 0) {
					GameState.lootKinds[idx] = loot_tab.values[j][4];
					GameState.lootItems[idx] = loot_tab.values[j][3];
					GameState.lootAmounts[idx] = loot_tab.values[j][5];
					GameState.lootWeights[idx] = loot_tab.values[j][7];
					total_weight += GameState.lootWeights[idx];
					idx++;
				}
				break;
			case 2:
				if (loot_tab.values[j][8] > 0) {
					GameState.lootKinds[idx] = loot_tab.values[j][4];
					GameState.lootItems[idx] = loot_tab.values[j][3];
					GameState.lootAmounts[idx] = loot_tab.values[j][5];
					GameState.lootWeights[idx] = loot_tab.values[j][8];
					total_weight += GameState.lootWeights[idx];
					idx++;
				}
				break;
			}
		}
		GameState.lootTotalWeight = total_weight;
		GameState.lootEntryCount = idx;
	}

	private static void startRefreshTimer() {
		IntTable timer_tab;
		if ((timer_tab = IntTable.load(33)) != null) {
			long refresh_ms;
			if ((refresh_ms = timer_tab.values[0][1] * 1000) == 0) {
				refresh_ms = 86400000;
			}
			GameState.refreshTime = System.currentTimeMillis() + refresh_ms;
			WorldController.scheduleRestart();
		}
	}

	static void buildSummaryText() {
		String label;
		label = GameController.getText(403);
		GameSetup.refreshAllTiles(20);
		Renderer.drawLabel(GameController.getText(399), 20, 5, 0, 0);
		Renderer.drawLabel(label, 20, 7, 0, 0);
		if (GameRules.isTileActive(20, 4)) {
			Renderer.drawLabel(GameController.getText(398), 20, 6, 0, 0);
		}
		for (int i = 0; i < GameState.rewardCount; i++) {
			if (GameState.rewardAmounts[i] > 0) {
				Renderer.drawLabel(GameRules.formatNumber(GameState.rewardAmounts[i]), 20, 13 + i, 0, 0);
			}
		}
	}

	// Picks a weighted random loot entry for the opened chest and grants it.
	static void applyRewardSlot(int entry_idx) {
		String nmsg = "";
		int rand_val = MathUtil.random(0, GameState.lootTotalWeight);
		int pick = 0;
		int cumulative = 0;
		for (pick = 0; pick < GameState.lootEntryCount; pick++) {
			cumulative += GameState.lootWeights[pick];
			if (rand_val < cumulative) {
				break;
			}
		}
		if (GameState.rewardCount < 3 && GameState.lootKinds[pick] != 0) {
			GameController.playIfEnabled(45);
			GameState.chests[entry_idx].play(1, 1);
			short ax = 0;
			short ay = 0;
			if (GameState.missionMode == 0) {
				ax = GameState.tileData[24][14][2];
				ay = GameState.tileData[24][14][3];
			} else if (GameState.missionMode == 1) {
				ax = GameState.tileData[24][17][2];
				ay = GameState.tileData[24][17][3];
			} else if (GameState.missionMode == 2) {
				ax = GameState.tileData[24][15][2];
				ay = GameState.tileData[24][15][3];
			}
			GameState.tileData[24][29 + GameState.rewardCount][2] = (short)GameState.chestX[entry_idx];
			GameState.tileData[24][29 + GameState.rewardCount][3] = (short)(GameState.chestY[entry_idx] - 50);
			int dest_idx;
			GameRules.addEffect(dest_idx = (24 << 16) | (29 + GameState.rewardCount) & 0xFFFF, dest_idx, GameState.chestX[entry_idx], GameState.chestY[entry_idx] - 50, ax - 50, ay + 50, 500);
			GameState.rewardPicks[GameState.rewardCount] = pick;
			int reward_tab = 0;
			int reward_idx = 0;
			int reward_icon = 0;
			switch (GameState.lootKinds[pick]) {
				case 1: {
					IntTable goods_tab = IntTable.load(1);
					for (int j = 0; j < goods_tab.rowCount; j++) {
						if (goods_tab.values[j][1] == GameState.lootItems[pick]) {
							reward_tab = goods_tab.values[j][3];
							reward_idx = goods_tab.values[j][4];
							nmsg = GameController.getText(goods_tab.values[j][2]);
							if (j == 110) {
								GameState.addTickets(GameState.lootAmounts[pick]);
								Stages.updateAchievements(GameState.lootItems[pick], GameState.lootAmounts[pick], 34);
								GameState.trackEvent(GameState.lootItems[pick], GameState.lootAmounts[pick], 34);
							} else if (j == 5) {
								GameEngine.advanceTimer(GameState.lootAmounts[pick]);
							} else if (j >= 111 && j <= 116) {
								GameEngine.addPart(GameState.lootAmounts[pick], j - 111);
							} else {
								GameState.addItem(0, j, GameState.lootAmounts[pick]);
							}
						}
					}
					break;
				}
				case 2: {
					reward_tab = 1;
					reward_idx = 9;
					nmsg = GameController.getText(385);
					GameEngine.addSeeds(GameState.lootAmounts[pick]);
					GameState.wonSeeds += GameState.lootAmounts[pick];
					break;
				}
				case 3: {
					reward_tab = 1;
					reward_idx = 10;
					nmsg = GameController.getText(386);
					GameEngine.addFood(GameState.lootAmounts[pick]);
					GameState.wonFood += GameState.lootAmounts[pick];
					break;
				}
				case 4: {
					reward_tab = 1;
					reward_idx = 2;
					nmsg = GameController.getText(256);
					GameState.addGems(GameState.lootAmounts[pick]);
					GameState.wonCurrency += GameState.lootAmounts[pick];
					break;
				}
				case 5: {
					IntTable decoration_tab = IntTable.load(4);
					for (int j = 0; j < decoration_tab.rowCount; j++) {
						if (decoration_tab.values[j][1] == GameState.lootItems[pick]) {
							reward_tab = decoration_tab.values[j][3];
							reward_idx = decoration_tab.values[j][4];
							nmsg = GameController.getText(decoration_tab.values[j][2]);
							GameState.addItem(2, j, GameState.lootAmounts[pick]);
						}
					}
					break;
				}
				case 6: {
					IntTable item_tab = IntTable.load(0);
					for (int j = 0; j < item_tab.rowCount; j++) {
						if (item_tab.values[j][1] == GameState.lootItems[pick]) {
							reward_tab = item_tab.values[j][3];
							reward_idx = item_tab.values[j][4];
							reward_icon = item_tab.values[j][32];
							nmsg = GameController.getText(item_tab.values[j][2]);
							Unit npc;
							GameEngine.useItem(npc = GameRules.createObject(0, j));
						}
					}
					break;
				}
				case 7: {
					IntTable plant_tab = IntTable.load(2);
					for (int j = 0; j < plant_tab.rowCount; j++) {
						if (plant_tab.values[j][1] == GameState.lootItems[pick]) {
							reward_tab = plant_tab.values[j][3];
							reward_idx = plant_tab.values[j][4];
							nmsg = GameController.getText(plant_tab.values[j][2]);
							GameState.addItem(4, j, GameState.lootAmounts[pick]);
						}
					}
					break;
				}
			}
			GameRules.setTileEnabled(24, 29 + GameState.rewardCount, true);
			GameState.tileData[24][29 + GameState.rewardCount][5] = (short)reward_tab;
			GameState.tileData[24][29 + GameState.rewardCount][6] = (short)reward_idx;
			GameState.tileData[24][29 + GameState.rewardCount][8] = (short)reward_icon;
			GameState.rewardIcons[GameState.rewardCount] = reward_tab;
			GameState.rewardFrames[GameState.rewardCount] = reward_idx;
			GameState.rewardBadges[GameState.rewardCount] = reward_icon;
			GameState.rewardAmounts[GameState.rewardCount] = GameState.lootAmounts[pick];
			GameState.rewardNames[GameState.rewardCount] = nmsg;
			GameSetup.queueSpriteLoad(1, reward_tab);
			GameState.rewardCount++;
		} else {
			GameController.playIfEnabled(45);
			GameState.chests[entry_idx].play(2, 1);
		}
		GameState.openedChests[GameState.openedCount] = entry_idx;
		GameState.openedCount++;
	}

	static void initRandomPlacements() {
		for (GameState.chestIndex = 0; GameState.chestIndex < 3; GameState.chestIndex++) {
			GameState.chestX[GameState.chestIndex] = MathUtil.random(140, 360);
			GameState.chestY[GameState.chestIndex] = MathUtil.random(85, 180);
			GameState.chests[GameState.chestIndex].setAnimation(0, -1, true);
			GameState.chests[GameState.chestIndex].setPosition(GameState.chestX[GameState.chestIndex], GameState.chestY[GameState.chestIndex]);
			GameState.chests[GameState.chestIndex].draw();
			GameState.chests[GameState.chestIndex].restart();
		}
		GameState.missionTimer = 40;
		// draws three distinct numbers, retrying on duplicates
		for (int j = 0; j < 3; j++) {
			GameState.chestNumbers[j] = MathUtil.random(1, 10);
			int b_ok = 1;
			for (int k = 0; k < j; k++) {
				if (GameState.chestNumbers[k] == GameState.chestNumbers[j]) {
					b_ok = 0;
				}
			}
			if (b_ok == 0) {
				j--;
			}
		}
	}

	static boolean startMission(int mode) {
		if (GameEngine.countItems(5) + Unit.sumBonusCounts(2) > Renderer.getCapacity() - 15) {
			if (mode == 1) {
				GameState.addGems(GameState.secondModeCost);
			} else if (mode == 2) {
				GameState.addGems(GameState.thirdModeCost);
			}
			GameRules.setTileEnabled(4, 37, true);
			GameState.dialogKind = 1;
			GameRules.setTileEnabled(4, 5, true);
			GameRules.setTileEnabled(4, 6, true);
			GameRules.setTileEnabled(4, 12, true);
			Renderer.setTouchable(4, 12, true);
			GameCommands.setTileState(7, 0, 11);
			GameState.dialogTitle = GameController.getText(401);
			GameState.dialogBody = GameController.getText(402);
			GameController.pushState(19);
			return false;
		}
		GameRules.setTileEnabled(24, 19, false);
		GameRules.setTileEnabled(24, 14, false);
		GameRules.setTileEnabled(24, 16, false);
		GameRules.setTileEnabled(24, 18, false);
		GameRules.setTileEnabled(24, 20, false);
		GameRules.setTileEnabled(24, 22, false);
		GameRules.setTileEnabled(24, 24, false);
		GameRules.setTileEnabled(24, 8, false);
		GameRules.setTileEnabled(24, 10, false);
		GameRules.setTileEnabled(24, 12, false);
		GameRules.setTileEnabled(24, 15, false);
		GameRules.setTileEnabled(24, 17, false);
		GameRules.setTileEnabled(24, 32, false);
		Renderer.setTouchable(24, 20, false);
		Renderer.setTouchable(24, 22, false);
		Renderer.setTouchable(24, 24, false);
		switch (mode) {
			case 0:
				GameState.missionMode = 0;
				GameRules.setTileEnabled(24, 14, true);
				GameRules.setTileEnabled(24, 8, true);
				startRefreshTimer();
				break;
			case 1:
				GameState.missionMode = 1;
				GameRules.setTileEnabled(24, 17, true);
				GameRules.setTileEnabled(24, 12, true);
				break;
			case 2:
				GameState.missionMode = 2;
				GameRules.setTileEnabled(24, 15, true);
				GameRules.setTileEnabled(24, 10, true);
				break;
		}
		for (int i = 0; i < 3; i++) {
			GameState.chests[i].play(-1, 1);
		}
		GameRules.setTileEnabled(24, 7, false);
		GameRules.setTileEnabled(24, 9, false);
		GameRules.setTileEnabled(24, 11, false);
		GameRules.setTileEnabled(24, 13, false);
		Renderer.setTouchable(24, 13, false);
		GameState.chestIndex = 0;
		GameState.openedCount = 0;
		GameState.rewardCount = 0;
		GameState.chestX = new int[3];
		GameState.chestY = new int[3];
		GameState.chestNumbers = new int[3];
		GameRules.setTileEnabled(24, 28, false);
		GameRules.setTileEnabled(24, 27, false);
		GameState.missionTimer = 0;
		GameState.hoveredChest = -1;
		GameState.missionFinished = false;
		GameState.rewardIcons = new int[50];
		GameState.rewardFrames = new int[50];
		GameState.rewardBadges = new int[50];
		GameState.rewardAmounts = new int[50];
		GameState.rewardNames = new String[50];
		GameState.missionPhase = 1;
		buildLootList();
		GameRules.setActiveLayer(24);
		return true;
	}

	static void resetMissionState() {
		GameState.openedCount = 0;
		GameState.missionPhase = 0;
		GameState.rewardPicks = new int[5];
		GameState.openedChests = new int[5];
		GameRules.setTileEnabled(24, 19, true);
		GameRules.setTileEnabled(24, 14, true);
		GameRules.setTileEnabled(24, 16, true);
		GameRules.setTileEnabled(24, 18, true);
		GameRules.setTileEnabled(24, 20, true);
		GameRules.setTileEnabled(24, 22, true);
		GameRules.setTileEnabled(24, 24, true);
		GameRules.setTileEnabled(24, 8, true);
		GameRules.setTileEnabled(24, 10, true);
		GameRules.setTileEnabled(24, 12, true);
		GameRules.setTileEnabled(24, 15, true);
		GameRules.setTileEnabled(24, 17, true);
		Renderer.setTouchable(24, 22, true);
		Renderer.setTouchable(24, 24, true);
		GameRules.setTileEnabled(24, 28, true);
		GameRules.setTileEnabled(24, 7, true);
		GameRules.setTileEnabled(24, 9, true);
		GameRules.setTileEnabled(24, 11, true);
		GameRules.setTileEnabled(24, 13, true);
		Renderer.setTouchable(24, 13, true);
		GameRules.setTileEnabled(24, 29, false);
		GameRules.setTileEnabled(24, 30, false);
		GameRules.setTileEnabled(24, 31, false);
		GameState.chests[0].play(3, -1);
		GameState.chests[1].play(4, -1);
		GameState.chests[2].play(5, -1);
		GameState.missionStartTime = System.currentTimeMillis();
		Renderer.setTouchable(24, 20, true);
		if (GameState.missionStartTime > GameState.refreshTime) {
			GameState.tileData[24][20][6] = 8;
		} else {
			GameState.tileData[24][20][6] = 9;
		}
		GameRules.setTileEnabled(24, 32, false);
		GameRules.setTileEnabled(20, 18, false);
		GameRules.setTileEnabled(20, 17, false);
		GameRules.setTileEnabled(20, 16, false);
		Renderer.setTouchable(20, 16, false);
		GameRules.setActiveLayer(24);
		GameState.wonCurrency = 0;
		GameState.wonSeeds = 0;
		GameState.wonFood = 0;
		GameState.chestIndex = 0;
		GameState.openedCount = 0;
		GameState.rewardCount = 0;
		GameState.chestX = new int[3];
		GameState.chestY = new int[3];
		GameState.missionTimer = 30;
		GameState.hoveredChest = -1;
		GameState.missionFinished = false;
		// the three games, picked with left/right and fire through the screen's key map
		GameCommands.setPathData(0, new int[] { 20, 22, 24 }, 3, 1);
	}

	// Places of the three chests of the choice screen, by mode (the fly targets of applyRewardSlot).
	private static final int[] CHEST_SPOTS = { 14, 17, 15 };

	/**
	 * State 25, the chest game. missionPhase 0: choice of the game (24/20, 24/22, 24/24 start
	 * modes 0-2, 24/13 back); 1: three chests to open, each with a reward or nothing; 2: the
	 * rewards on layer 20, whose OK (20/4) goes back to the choice.
	 */
	static boolean onChestEvent(int event) throws Exception {
		if (event == 0) {
			GameState.missionPhase = 0;
			GameState.hoveredChest = -1;
		}
		if (event == 1 && GameState.missionPhase == 0) {
			resetMissionState();
		}
		if (event == 2) {
			GameController.tickSpriteLoading(1);
			int key = MathUtil.getKeyCode();
			for (int i = 0; i < 3; i++) {
				GameState.chests[i].update(MathUtil.frameTime);
			}
			if (key == 3 || key == 10) {
				GameState.hoveredChest = GameState.hoveredChest <= 0 ? 2 : GameState.hoveredChest - 1;
			}
			if (key == 4 || key == 12) {
				GameState.hoveredChest = GameState.hoveredChest == 2 ? 0 : GameState.hoveredChest + 1;
			}
			if (GameState.missionPhase == 0) {
				for (int i = 0; i < 3; i++) {
					GameState.chests[i].setPosition(GameState.tileData[24][CHEST_SPOTS[i]][2], GameState.tileData[24][CHEST_SPOTS[i]][3]);
				}
				GameState.highlightRange(24, 34, 35, GameState.selectionIndex, 3);
			} else if (GameState.missionPhase == 1) {
				GameState.highlightRange(24, 34, 35, -1, 3);
				if (GameState.chestIndex == 0) {
					// startMission leaves the chests unplaced
					initRandomPlacements();
				} else if (GameState.missionTimer > 0) {
					GameState.missionTimer--;
				} else if (GameState.missionFinished) {
					refreshPartyDisplay();
				} else if ((key == 5 || key == 11) && GameState.hoveredChest != -1) {
					openChest(GameState.hoveredChest);
				}
			} else if (key == 5 || key == 11 || key == 19) {
				GameRules.dispatchCommand(1310724);
			}
		}
		if (event == 3) {
			GameSetup.refreshAllTiles(24);
			for (int i = 0; i < 3; i++) {
				GameState.chests[i].draw();
			}
			if (GameState.missionPhase == 2) {
				buildSummaryText();
			}
		}
		if (event == 5) {
			GameState.missionPhase = 0;
			GameState.unloadLayer(20);
			GameState.unloadLayer(24);
		}
		if (event == 8 && GameState.missionPhase == 1 && GameState.missionTimer == 0 && !GameState.missionFinished && MathUtil.isPointerReleased()) {
			int[] box = new int[4];
			for (int i = 0; i < 3; i++) {
				AudioControl chest = GameState.chests[i];
				if (chest.animation >= 0) {
					chest.image.getAnimationBounds(box, chest.animation, chest.frame, chest.posX, chest.posY, 0);
					if (MathUtil.getPointerX() >= box[0] && MathUtil.getPointerX() < box[2] && MathUtil.getPointerY() >= box[1] && MathUtil.getPointerY() < box[3]) {
						openChest(i);
						return true;
					}
				}
			}
		}
		return false;
	}

	// Opens chest i unless it is open already; the rewards follow the third one.
	private static void openChest(int i) {
		for (int k = 0; k < GameState.openedCount; k++) {
			if (GameState.openedChests[k] == i) {
				return;
			}
		}
		applyRewardSlot(i);
		if (GameState.openedCount == 3) {
			GameState.missionFinished = true;
			GameState.missionTimer = 30;
		}
	}

	static void restoreZoom() {
		GameState.zoom = GameState.savedZoom;
	}

	static void saveZoom() {
		GameState.savedZoom = GameState.zoom;
	}

	static int countOwnedItems() {
		int cnt = 0;
		for (int i = 0; i < GameState.taskSlots; i++) {
			if (GameScreens.hasTask(i)) {
				cnt++;
			}
		}
		return cnt;
	}

	static boolean allSlotsFilled() {
		boolean success = true;
		for (int slot_idx = 0; slot_idx < GameState.taskCount; slot_idx++) {
			if (GameState.completedTasks[slot_idx] == -1) {
				success = false;
				break;
			}
		}
		return success;
	}

	public static void showIntroText() {
		Renderer.drawLabel(GameController.getText(794), 8, 162, 0, 0);
	}

	private static void assignRandomBuilding(int home_idx, int rent) {
		IntTable btab = IntTable.load(1);
		int eligible = 0;
		int[] candidates = new int[117];
		for (int row = 0; row < 117; row++) {
			if (btab.values[row][11] <= rent && btab.values[row][11] >= 0 && btab.values[row][12] >= 1) {
				if (btab.values[row][11] > 0) {
					eligible = 0;
				}
				candidates[eligible++] = row;
			}
		}
		if (eligible > 0) {
			GameState.animals[home_idx][3] = candidates[MathUtil.random(0, eligible)];
			GameState.trackEvent(GameState.animalHomeIds[0] + home_idx, 1, 31);
			Stages.updateAchievements(GameState.animalHomeIds[0] + home_idx, 1, 31);
		}
	}

	private static void refreshBuildingLevel(int home_idx) {
		int lvl;
		lvl = GameState.animals[home_idx][1] / GameState.settings[25] / 3;
		GameState.trackEvent(GameState.animalHomeIds[0] + home_idx, lvl, 29);
		Stages.updateAchievements(GameState.animalHomeIds[0] + home_idx, lvl, 29);
		Stages.updateAchievements(GameState.animalHomeIds[0] + home_idx, lvl, 42);
	}

	static void adjustCare(int home_idx, int delta) {
		GameState.animals[home_idx][1] = (GameState.animals[home_idx][1] + delta) < 0 ? 0 : (GameState.animals[home_idx][1] + delta) > GameState.settings[24] ? GameState.settings[24] : GameState.animals[home_idx][1] + delta;
	}

	static void resetSlotTimers(int home_idx) {
		if (GameState.homeOrders[home_idx] != null) {
			for (int i = 0; i < 2; i++) {
				GameState.homeOrders[home_idx][(i * 3) + 0] = 0;
			}
		}
		GameState.animalTimers[home_idx][2] = System.currentTimeMillis() / 1000;
	}

	static int assignSlotFromTable16(int home_idx, int slot, int remaining) {
		IntTable tab = IntTable.load(16);
		int eligible = 0;
		int[] candidates = new int[15];
		for (int row = 0; row < 15; row++) {
			if (!(GameState.homeOrders[home_idx][0] == 3 && GameState.homeOrders[home_idx][1] / 4 == row) && tab.values[row][4] <= GameState.getLevel() && tab.values[row][5] < remaining) {
				candidates[eligible] = row;
				eligible++;
			}
		}
		int cost = 0;
		if (eligible > 0) {
			GameState.homeOrders[home_idx][(slot * 3) + 0] = 3;
			int picked = candidates[MathUtil.random(0, eligible)];
			GameState.homeOrders[home_idx][(slot * 3) + 1] = (picked * 4) + MathUtil.random(0, 3);
			cost = tab.values[picked][5];
			GameState.homeOrders[home_idx][(slot * 3) + 2] = 1;
			cost *= GameState.homeOrders[home_idx][(slot * 3) + 2];
		}
		return cost;
	}

	// Applies the elapsed decay periods to every animal; returns true if any has something pending.
	static boolean tickSlotTimers() {
		long seconds_elapsed = System.currentTimeMillis() / 1000;
		IntTable home_tab = IntTable.load(8);
		IntTable level_tab = IntTable.load(18);
		IntTable care_tab = IntTable.load(24);
		boolean dirty = false;
		for (int i = 0; i < 10; i++) {
			if (GameState.animalTimers[i][3] > 0) {
				long prod_elapsed;
				if ((prod_elapsed = seconds_elapsed - GameState.animalTimers[i][3]) >= GameState.decayIntervals[GameState.animals[i][1] / GameState.settings[25]]) {
					for (; prod_elapsed >= GameState.decayIntervals[GameState.animals[i][1] / GameState.settings[25]]; prod_elapsed = seconds_elapsed - GameState.animalTimers[i][3]) {
						GameState.animalTimers[i][3] += GameState.decayIntervals[GameState.animals[i][1] / GameState.settings[25]];
						if ((GameState.animals[i][2] & 16) != 16) {
							adjustCare(i, -care_tab.values[GameState.animals[i][1] / GameState.settings[25]][8]);
						}
						GameState.animals[i][2] = 0;
					}
				}
			}
			if (GameState.animalTimers[i][4] > 0) {
				if (GameState.animalTimers[i][4] + 24 * 3600 - seconds_elapsed <= 0) {
					GameState.animalTimers[i][4] = 0;
				}
				long prod_elapsed;
				if (GameState.animalTimers[i][4] > 0 && (prod_elapsed = seconds_elapsed - GameState.animalTimers[i][4]) >= GameState.decayIntervals[GameState.animals[i][1] / GameState.settings[25]]) {
					while (prod_elapsed >= GameState.decayIntervals[GameState.animals[i][1] / GameState.settings[25]]) {
						GameState.animalTimers[i][4] += GameState.decayIntervals[GameState.animals[i][1] / GameState.settings[25]];
						if ((GameState.animals[i][2] & 1) != 1) {
							adjustCare(i, -care_tab.values[GameState.animals[i][1] / GameState.settings[25]][9]);
						}
						GameState.animals[i][2] = 0;
						prod_elapsed = seconds_elapsed - GameState.animalTimers[i][4];
					}
				}
			}
			if (GameState.animalTimers[i][2] > 0 && seconds_elapsed - GameState.animalTimers[i][2] >= 24 * 3600) {
				WorldController.rollHomeOrders(i);
			}
			if (GameState.animalTimers[i][5] > 0 && seconds_elapsed - GameState.animalTimers[i][5] >= 24 * 3600) {
				if (home_tab.values[i][10] <= GameState.animals[i][1] && MathUtil.random(0, 100) < home_tab.values[i][9]) {
					int max_row = level_tab.rowCount - 1;
					while (max_row > 0 && level_tab.values[max_row][12] > GameState.animals[i][1]) {
						max_row--;
					}
					assignRandomBuilding(i, GameState.getLevel() < (GameState.animals[i][0] < max_row ? GameState.animals[i][0] : max_row) ? GameState.getLevel() : GameState.animals[i][0] < max_row ? GameState.animals[i][0] : max_row);
				}
				GameState.animalTimers[i][5] = seconds_elapsed;
			}
			if (WorldController.isSlotActive(i) || GameState.animals[i][3] != -1 || GameState.animals[i][4] != -1) {
				dirty = true;
			}
		}
		return dirty;
	}

	static void updateTimerLabels() {
		long seconds_elapsed = System.currentTimeMillis() / 1000;
		long tm_left;
		if ((tm_left = GameState.animalTimers[GameState.selectedBuilding][4] + 24 * 3600 - seconds_elapsed) <= 0) {
			GameState.tileData[17][3][6] = 1;
			GameRules.setTileEnabled(17, 4, false);
			GameState.setWidgetFrame(17, 3, 1);
			GameState.animalTimers[GameState.selectedBuilding][4] = 0;
		} else {
			GameState.tileData[17][3][6] = 4;
			GameController.setLabel(GameController.formatDuration((int)(tm_left < 0 ? 0 : (tm_left > Integer.MAX_VALUE ? Integer.MAX_VALUE : tm_left))), 17, 4);
			GameRules.setTileEnabled(17, 4, true);
			GameState.setWidgetFrame(17, 3, 0);
		}
		long time_left = GameState.animalTimers[GameState.selectedBuilding][0] + 24 * 3600 - seconds_elapsed;
		if (GameState.animals[GameState.selectedBuilding][5] > 0) {
			GameRules.setTileEnabled(17, 7, false);
			GameRules.setTileEnabled(17, 6, true);
		} else {
			GameRules.setTileEnabled(17, 6, false);
			GameController.setLabel(GameController.formatDuration((int)(time_left < 0 ? 0 : (time_left > Integer.MAX_VALUE ? Integer.MAX_VALUE : time_left))), 17, 7);
			GameRules.setTileEnabled(17, 7, true);
			if (time_left <= 0) {
				GameState.animals[GameState.selectedBuilding][5] = 5;
			}
		}
		if ((tm_left = GameState.animalTimers[GameState.selectedBuilding][1] + 24 * 3600 - seconds_elapsed) <= 0) {
			GameState.tileData[17][8][6] = 0;
			GameRules.setTileEnabled(17, 9, false);
			GameState.setWidgetFrame(17, 8, 1);
		} else {
			GameState.tileData[17][8][6] = 3;
			GameController.setLabel(GameController.formatDuration((int)(tm_left < 0 ? 0 : (tm_left > Integer.MAX_VALUE ? Integer.MAX_VALUE : tm_left))), 17, 9);
			GameRules.setTileEnabled(17, 9, true);
			GameState.setWidgetFrame(17, 8, 0);
		}
	}

	// 17/3: a gift for the neighbour, picked from the craft list (state 16, applyCraftItem); once a day (timer 17/4)
	static void openGiftList() {
		if (GameState.animalTimers[GameState.selectedBuilding][4] + 24 * 3600 > System.currentTimeMillis() / 1000) {
			GameController.playIfEnabled(55);
			return;
		}
		GameController.playIfEnabled(60);
		GameController.pushState(16);
	}

	// 17/5: visits the neighbour's farm; the load script takes its slot (step 46) and runs state 36
	static void visitNeighbour() {
		GameController.playIfEnabled(60);
		GameState.selectedFarmSlot = GameState.selectedBuilding + 1;
		GameController.resetStackTo(36);
	}

	// 17/8: asks the neighbour for an item from the item list (state 15, useSelectedItem); once a day (timer 17/9)
	static void openRequestList() {
		if (GameState.animalTimers[GameState.selectedBuilding][1] + 24 * 3600 > System.currentTimeMillis() / 1000) {
			GameController.playIfEnabled(55);
			return;
		}
		GameController.playIfEnabled(60);
		GameController.pushState(15);
	}

	static int lookupTableValue(int table_id, int field) {
		int result = 0;
		IntTable tab;
		switch (table_id) {
			case 1:
				result = (tab = IntTable.load(1)).values[field][15];
				break;
			case 0:
				break;
		}
		return result;
	}

	static void updateLabelPosition() {
		int eff_level;
		WorldController.showHappiness(17, 15, GameState.animals[GameState.selectedBuilding][1]);
		eff_level = (4 - ((GameState.animals[GameState.selectedBuilding][1] / GameState.settings[25] / 3) < 0 ? 0 : (GameState.animals[GameState.selectedBuilding][1] / GameState.settings[25] / 3) > 4 ? 4 : GameState.animals[GameState.selectedBuilding][1] / GameState.settings[25] / 3));
		GameState.animalMood = 696 + eff_level + (GameState.selectedBuilding * 5);
	}

	static void tryBuyBuilding(int slot_param) {
		if (GameState.getLevel() < GameState.shopItemPrices[GameState.slotPage + slot_param + GameState.scrollIndex]) {
			GameController.playIfEnabled(55);
			return;
		}
		GameController.playIfEnabled(60);
		GameController.pushState(37);
		GameState.selectedBuilding = slot_param + GameState.slotPage + GameState.scrollIndex;
	}

	private static void showSlotEntry(int slot, int facility_id, boolean bReturn) {
		IntTable ftab = IntTable.load(1);
		GameState.flyingWidget = slot;
		GameState.tileData[9][67][5] = (short)ftab.values[facility_id][3];
		GameState.tileData[9][67][6] = (short)ftab.values[facility_id][4];
		GameRules.setTileEnabled(9, 67, true);
		GameRules.setTileEnabled(9, slot, false);
		GameRules.setFlag(0, 1);
		GameState.flyingActive = true;
		GameState.flyingTimer = 0;
		GameState.tileData[9][67][2] = GameState.tileData[9][GameState.flyingWidget][2];
		GameState.tileData[9][67][3] = GameState.tileData[9][GameState.flyingWidget][3];
		if (bReturn) {
			GameRules.setTileEnabled(9, slot, true);
			GameState.tileData[9][slot][5] = 1013;
			GameState.tileData[9][slot][6] = 0;
			Renderer.startAnimation(9, slot, 1, 1);
		}
	}

	static void removeSecondaryBuilding(int home_idx) {
		if (GameEngine.countItems(5) + Unit.sumBonusCounts(2) + 1 > Renderer.getCapacity()) {
			Renderer.showMessage(471, 477, 7, 0);
			return;
		}
		if (GameState.addItem(0, GameState.animals[home_idx + GameState.slotPage + GameState.scrollIndex][4], 1)) {
			showSlotEntry(14 + home_idx * 11, GameState.animals[home_idx + GameState.slotPage + GameState.scrollIndex][4], false);
			showSlotEntry(14 + home_idx * 11, GameState.animals[home_idx + GameState.slotPage + GameState.scrollIndex][4], false);
			GameController.playIfEnabled(47);
			GameState.animals[home_idx + GameState.slotPage + GameState.scrollIndex][4] = -1;
			GameState.trackEvent(GameState.animalHomeIds[0] + home_idx + GameState.slotPage + GameState.scrollIndex, 1, 30);
			Stages.updateAchievements(GameState.animalHomeIds[0] + home_idx + GameState.slotPage + GameState.scrollIndex, 1, 31);
		}
	}

	static void collectBuildingIncome(int home_idx) {
		if (GameEngine.countItems(5) + Unit.sumBonusCounts(2) + 1 > Renderer.getCapacity()) {
			Renderer.showMessage(471, 477, 7, 0);
			return;
		}
		if (GameState.addItem(0, GameState.animals[home_idx + GameState.slotPage + GameState.scrollIndex][3], 1)) {
			showSlotEntry(15 + home_idx * 11, GameState.animals[home_idx + GameState.slotPage + GameState.scrollIndex][3], true);
			GameController.playIfEnabled(47);
			GameState.animals[home_idx + GameState.slotPage + GameState.scrollIndex][3] = -1;
			GameState.animalTimers[home_idx + GameState.slotPage + GameState.scrollIndex][5] = System.currentTimeMillis() / 1000;
			GameState.trackEvent(GameState.animalHomeIds[0] + home_idx + GameState.slotPage + GameState.scrollIndex, 1, 37);
			IntTable care_tab = IntTable.load(24);
			int eff_level = GameState.animals[home_idx + GameState.slotPage + GameState.scrollIndex][1] / GameState.settings[25];
			adjustCare(home_idx + GameState.slotPage + GameState.scrollIndex, care_tab.values[eff_level][5]);
		}
	}

	static void setSlotPanel(int home_idx, boolean rent_ready) {
		int lock_tile, icon_tile;
		lock_tile = 21 + (11 * home_idx);
		icon_tile = 16 + (11 * home_idx);
		if (rent_ready) {
			GameRules.setTileEnabled(9, 12 + (11 * home_idx), true);
			GameRules.setTileEnabled(9, 17 + (11 * home_idx), true);
			GameRules.setTileEnabled(9, 18 + (11 * home_idx), true);
			GameRules.setTileEnabled(9, 19 + (11 * home_idx), true);
			GameRules.setTileEnabled(9, 20 + (11 * home_idx), true);
			GameRules.setTileEnabled(9, 16 + (11 * home_idx), true);
			GameState.tileData[9][icon_tile][5] = (short)GameState.shopItemIconSets[GameState.slotPage + home_idx + GameState.scrollIndex];
			GameState.tileData[9][icon_tile][6] = (short)GameState.shopItemIcons[GameState.slotPage + home_idx + GameState.scrollIndex];
			boolean low_funds = GameState.getLevel() < GameState.shopItemPrices[GameState.slotPage + home_idx + GameState.scrollIndex];
			for (int i = 17 + (11 * home_idx); i <= 20 + (11 * home_idx); i++) {
				GameRules.setTileEnabled(9, i, !low_funds);
			}
			if (low_funds) {
				GameRules.setTileEnabled(9, lock_tile, true);
				GameRules.setTileEnabled(9, 22 + (11 * home_idx), true);
				GameController.setLabel(new StringBuffer().append(GameController.getText(447)).append(Integer.toString(GameState.shopItemPrices[GameState.slotPage + home_idx + GameState.scrollIndex])).toString(), 9, 22 + (11 * home_idx));
				GameState.tileData[9][icon_tile][8] = 1;
				GameState.tileData[9][icon_tile][9] = 1;
				Renderer.setTouchable(9, 12 + (11 * home_idx), true);
			} else {
				GameRules.setTileEnabled(9, lock_tile, false);
				GameRules.setTileEnabled(9, 22 + (11 * home_idx), false);
				GameState.tileData[9][icon_tile][8] = 0;
				GameState.tileData[9][icon_tile][9] = 1;
				Renderer.setTouchable(9, 12 + (11 * home_idx), true);
			}
			GameRules.setTileEnabled(9, 15 + (11 * home_idx), GameState.animals[home_idx + GameState.slotPage + GameState.scrollIndex][3] != -1);
			GameRules.setTileEnabled(9, 79 + home_idx, GameState.animals[home_idx + GameState.slotPage + GameState.scrollIndex][3] != -1);
			GameState.tileData[9][15 + (11 * home_idx)][5] = 28;
			GameState.tileData[9][15 + (11 * home_idx)][6] = 1;
			GameRules.setTileEnabled(9, 14 + (11 * home_idx), GameState.animals[home_idx + GameState.slotPage + GameState.scrollIndex][4] != -1);
			GameRules.setTileEnabled(9, 83 + home_idx, GameState.animals[home_idx + GameState.slotPage + GameState.scrollIndex][4] != -1);
			if (GameRules.isTileActive(9, 14 + (11 * home_idx))) {
				IntTable ftab = IntTable.load(1);
				GameState.tileData[9][14 + (11 * home_idx)][5] = (short)ftab.values[GameState.animals[home_idx + GameState.slotPage + GameState.scrollIndex][4]][3];
				GameState.tileData[9][14 + (11 * home_idx)][6] = (short)ftab.values[GameState.animals[home_idx + GameState.slotPage + GameState.scrollIndex][4]][4];
				if (GameState.tileData[9][14 + (11 * home_idx)][5] < 1000) {
					GameSetup.queueSpriteLoad(1, GameState.tileData[9][14 + (11 * home_idx)][5]);
				}
			}
			refreshBuildingLevel(GameState.slotPage + home_idx + GameState.scrollIndex);
			WorldController.showHappiness(9, 17 + (11 * home_idx), GameState.animals[GameState.slotPage + home_idx + GameState.scrollIndex][1]);
		} else {
			GameRules.setTileEnabled(9, 12 + (11 * home_idx), false);
			GameRules.setTileEnabled(9, 17 + (11 * home_idx), false);
			GameRules.setTileEnabled(9, 18 + (11 * home_idx), false);
			GameRules.setTileEnabled(9, 19 + (11 * home_idx), false);
			GameRules.setTileEnabled(9, 20 + (11 * home_idx), false);
			GameRules.setTileEnabled(9, 16 + (11 * home_idx), false);
			GameRules.setTileEnabled(9, 22 + (11 * home_idx), false);
			GameRules.setTileEnabled(9, 14 + (11 * home_idx), false);
			GameRules.setTileEnabled(9, 15 + (11 * home_idx), false);
			GameRules.setTileEnabled(9, 83 + home_idx, false);
			GameRules.setTileEnabled(9, 79 + home_idx, false);
			GameRules.setTileEnabled(9, lock_tile, false);
			GameRules.setTileEnabled(9, 22 + (11 * home_idx), false);
			GameState.tileData[9][icon_tile][8] = 0;
			GameState.tileData[9][icon_tile][9] = 1;
		}
	}

	static void adjustCurrentSlot(int lAdd) {
		if (GameState.neighborIndex <= 10) {
			if (GameState.animals[GameState.neighborIndex - 1][5] == 5) {
				GameState.animalTimers[GameState.neighborIndex - 1][0] = System.currentTimeMillis() / 1000;
			}
			GameState.animals[GameState.neighborIndex - 1][5] = ((GameState.animals[GameState.neighborIndex - 1][5] + lAdd) < 0 ? 0 : ((GameState.animals[GameState.neighborIndex - 1][5] + lAdd) > 5 ? 5 : GameState.animals[GameState.neighborIndex - 1][5] + lAdd));
			GameState.tileData[1][38][6] = (short)GameState.animals[GameState.neighborIndex - 1][5];
			if (GameState.animals[GameState.neighborIndex - 1][5] == 0) {
				GameState.animalTimers[GameState.neighborIndex - 1][3] = System.currentTimeMillis() / 1000;
				GameState.animals[GameState.neighborIndex - 1][2] |= 16;
				IntTable care_tab = IntTable.load(24);
				int eff_level = GameState.animals[GameState.neighborIndex - 1][1] / GameState.settings[25];
				adjustCare(GameState.neighborIndex - 1, care_tab.values[eff_level][4]);
				if (GameScreens.isTaskActive(2)) {
					GameState.tutorialActive = true;
					GameState.eventId = 169;
					GameState.stepDone = false;
					GameState.tutorialBlocked = false;
				}
			}
		}
	}

	static void showMenuPanel() {
		GameController.playIfEnabled(60);
		Renderer.toggleRowDetails(1);
	}

	static void hideMenuPanel() {
		GameController.playIfEnabled(60);
		GameRules.refreshSlots(1);
	}

	static void resetBoardState() {
		if (GameState.area != 1) {
			Stages.selectQuestTab((char)1);
		}
	}

	static void showCashPurchase() {
		GameState.purchaseSource = 4;
		if (GameController.isPurchasePending()) {
			GameState.errorCode = 8;
			GameController.pushState(42);
		} else {
			GameState.buyCash(GameState.productIds[5], "Cash");
			GameState.purchasePending = false;
			GameController.hideAllButtons();
		}
	}

	static void clearScreenLayers() {
		GameRules.clearImageCache();
	}

	static void runAmbientEvent() {
		GameSetup.removeOneFromSale();
	}

	static void endCurrentScreen() {
		if (GameState.tutorialStep == 56) {
			GameState.stepDone = true;
		}
		GameRules.deliverOrder();
	}

	static void harvestField() {
		if (GameSetup.sellPendingGoods()) {
			GameState.taskTarget[GameState.slotIndex] -= GameState.taskDone[GameState.slotIndex];
			GameState.taskDone[GameState.slotIndex] = 0;
			GameState.harvestTime = 0;
			GameState.shopPage = 1;
		} else {
			GameController.playIfEnabled(55);
		}
	}

	static void resetOverlay() {
		GameRules.replaceOrder();
	}

	static void openCraftMenu() {
		GameController.playIfEnabled(60);
		GameState.openShop(3, -1, 2, false);
	}

	static void applyPendingResult() {
		boolean mission_done = false;
		if (GameState.dialogKind == 2 || GameState.dialogKind == 3 || GameState.dialogKind == 4) {
			// these dialog kinds need no follow-up
		} else {
			if (GameState.dialogTitle.equals(GameController.getText(292))) {
				IntTable oTable = IntTable.load(3);
				int row = Renderer.getStageRow(GameState.unlockedStages);
				int idx = oTable.values[row][1];
				if (GameState.unlockedStages == 1) {
					Stages.updateAchievements(idx, 1, 27);
				} else if (GameState.unlockedStages == 9) {
					Stages.updateAchievements(idx, 1, 27);
				}
				GameState.trackEvent(idx, 1, 27);
				if (GameState.unlockedStages >= 9) {
					GameState.pendingNotice = 7;
				}
				mission_done = true;
			}
			if (GameState.dialogTitle.equals(GameController.getText(300))) {
				if (GameState.pendingInvite != -1) {
					GameRules.showBanner(true, GameState.pendingInvite, '\u0002');
				}
				GameState.pendingInvite = -1;
				if (allTutorialsDone()) {
					GameState.pendingNotice = 6;
				}
				mission_done = true;
			}
			if (GameState.nextScreen == 26) {
				GameController.playIfEnabled(59);
			} else {
				GameController.playIfEnabled(60);
			}
			if (mission_done) {
				GameController.queueAction(17);
			} else {
				GameController.requestPop();
			}
			if (GameState.pendingRemoval != null) {
				if (GameState.pendingRemoval.cardType != -1) {
					int state = GameState.trackEvent(GameState.pendingRemoval.cardType, 1, 1);
					GameState.pendingRemoval.removeFromMap();
					if (state == 1) {
						Unit[] mUnit = new Unit[30];
						int iNum = NodeQueries.findByType(0, 22, mUnit, 30);
						for (int i = 0; i < iNum; i++) {
							mUnit[i].removeFromMap();
						}
					}
				} else {
					GameState.pendingRemoval.removeFromMap();
				}
				GameState.pendingRemoval = null;
			}
		}
	}

	static void dispatchClick(int from_id, int item_id) {
		if (from_id == 12) {
			if (item_id - GameState.buildingIds[0] < 12) {
				GameController.requestPop();
				GameState.targetIndex = lookupPageIndex((item_id - GameState.buildingIds[0]));
				GameState.travelState = 0;
			} else {
				GameController.playIfEnabled(60);
				GameState.openShop(2, -1, 0, false);
			}
		} else {
			if (from_id == 14) {
				GameController.requestPop();
			} else if (from_id == 16 || from_id == 33 || from_id == 11) {
				Unit[] mUnit = new Unit[1];
				Unit.collectSubtype(0, 50, 9, mUnit, 1);
				if (mUnit[0] != null) {
					GameController.pushState(8);
				}
			} else {
				if (from_id == 6) {
					GameController.requestPop();
					if (item_id == GameState.bonusItems[14]) {
						Unit[] mUnit = new Unit[1];
						Unit.collectSubtype(0, 50, 14, mUnit, 1);
						if (mUnit[0] != null) {
							GameState.camera.startMove(mUnit[0].posX, mUnit[0].posY, 1000);
						}
					}
				} else if (from_id == 9) {
					if (item_id >= GameState.animalIds[0] && item_id <= GameState.animalIds[62]) {
						GameController.playIfEnabled(60);
						GameState.openShop(4, -1, 3, false);
					}
				} else if (from_id == 17 || from_id == 38 || from_id == 21) {
					int iSpinType = 0;
					int iSpinIndex = 0;
					if (item_id >= GameState.plantIds[0] && item_id <= GameState.plantIds[63] || item_id == 2998 || item_id == 2999 || item_id == 2994 || item_id == 2995 || item_id == 2996) {
						if (item_id >= GameState.plantIds[0] && item_id <= GameState.plantIds[3]) {
							iSpinType = 4;
						} else {
							iSpinType = 1;
						}
						iSpinIndex = 0;
						GameState.trackCardCount(item_id);
					} else {
						if (item_id >= GameState.buildingIds[0] && item_id <= GameState.buildingIds[21]) {
							iSpinIndex = 2;
							iSpinType = 0;
						} else if (item_id >= GameState.animalIds[0] && item_id <= GameState.animalIds[62]) {
							iSpinIndex = 4;
							iSpinType = 3;
						}
						else
						{
							iSpinIndex = 2;
							iSpinType = 0;
						}
					}
					GameState.openShop(iSpinIndex, -1, iSpinType, false);
				} else if (from_id == 25) {
					if (item_id >= GameState.landIds[0] && item_id <= GameState.landIds[56]) {
						if (GameState.unlockedStages > 0) {
							GameController.pushState(11);
						}
					} else if (item_id >= GameState.expansionIds[0] && item_id <= GameState.expansionIds[5]) {
						Unit[] mUnit = new Unit[1];
						Unit.collectSubtype(0, 50, 14, mUnit, 1);
						if (mUnit[0] != null) {
							GameController.pushState(27);
						}
					} else if (GameState.unlockedStages > 0) {
						GameController.pushState(11);
					}
				} else if (from_id == 18) {
					Unit[] mUnit = new Unit[1];
					Unit.collectSubtype(0, 50, 14, mUnit, 1);
					if (mUnit[0] != null) {
						GameController.pushState(27);
					} else {
						GameController.requestPop();
					}
				} else if (from_id == 27) {
					int iLand;
					iLand = Renderer.stageForItem(item_id);
					GameController.requestPop();
					if (iLand <= GameState.unlockedStages) {
						Renderer.showMessage(292, 293, 15, 0, 1);
					} else {
						Unit[] mUnit = new Unit[1];
						Unit.collectSubtype(0, 50, 18, mUnit, 1);
						if (mUnit[0] != null) {
							GameState.camera.startMove(mUnit[0].posX, mUnit[0].posY, 1000);
						}
					}
				} else if (from_id == 10) {
					GameController.requestPop();
					IntTable oTable = IntTable.load(11);
					int iWind = 0;
					int iFlower = 0;
					if (oTable != null) {
						iWind = oTable.values[0][1];
						iFlower = oTable.values[1][1];
					}
					if (item_id == iWind) {
						Unit[] mUnit = new Unit[1];
						Unit.collectSubtype(0, 48, 0, mUnit, 1);
						if (mUnit[0] != null) {
							GameState.camera.startMove(mUnit[0].posX, mUnit[0].posY, 1000);
						}
					} else if (item_id == iFlower) {
						Unit[] mUnit = new Unit[1];
						Unit.collectSubtype(0, 48, 1, mUnit, 1);
						if (mUnit[0] != null) {
							GameState.camera.startMove(mUnit[0].posX, mUnit[0].posY, 1000);
						}
					}
				} else if (from_id == 22) {
					GameController.requestPop();
					if (item_id == GameState.itemCards[2]) {
						Unit[] mUnit = new Unit[1];
						Unit.collectSubtypeOdd(0, 54, 17, 27, mUnit, 1);
						if (mUnit[0] != null) {
							GameState.camera.startMove(mUnit[0].posX, mUnit[0].posY, 1000);
						} else {
							Unit.collectSubtypeOdd(0, 54, 41, 63, mUnit, 1);
							if (mUnit[0] != null) {
								GameState.camera.startMove(mUnit[0].posX, mUnit[0].posY, 1000);
							}
						}
					} else if (item_id == GameState.itemCards[1]) {
						Unit[] mUnit = new Unit[1];
						Unit.collectSubtypeOdd(0, 54, 5, 15, mUnit, 1);
						if (mUnit[0] != null) {
							GameState.camera.startMove(mUnit[0].posX, mUnit[0].posY, 1000);
						}
					}
				} else if (from_id == 19 || from_id == 41) {
					GameController.requestPop();
					Unit[] mUnit = new Unit[1];
					if (item_id >= GameState.plantIds[1] && item_id <= GameState.plantIds[63]) {
						Unit.collectByAction(0, 54, item_id, mUnit, 1);
					} else if (item_id == 2999) {
						Unit.collectActiveOddRange(0, 54, GameState.plantIds[1], GameState.plantIds[63], mUnit, 1);
					} else if (item_id == 2998) {
						Unit.collectActiveOddRange(0, 54, GameState.plantIds[5], GameState.plantIds[15], mUnit, 1);
					} else if (item_id == 2997) {
						Unit.collectActiveOddRange(0, 54, GameState.plantIds[17], GameState.plantIds[27], mUnit, 1);
					} else if (item_id == 2996) {
						Unit.collectActiveOddRange(0, 54, GameState.plantIds[29], GameState.plantIds[39], mUnit, 1);
					} else if (item_id == 2995) {
						Unit.collectActiveOddRange(0, 54, GameState.plantIds[41], GameState.plantIds[51], mUnit, 1);
					} else if (item_id == 2994) {
						Unit.collectActiveOddRange(0, 54, GameState.plantIds[53], GameState.plantIds[63], mUnit, 1);
					}
					if (mUnit[0] != null) {
						GameState.camera.startMove(mUnit[0].posX, mUnit[0].posY, 1000);
					}
				} else if (from_id == 39) {
					if (item_id >= GameState.animalIds[0] && item_id <= GameState.animalIds[30]) {
						GameState.filterMode = 2;
					}
					GameController.pushState(28);
					return;
				} else if (from_id == 8) {
					if (GameState.landRegionsBought[item_id]) {
						GameController.requestPop();
						GameState.trackEvent(item_id, 1, 8);
					} else {
						GameState.currentLevelIndex = item_id;
						GameController.pushState(12);
					}
				} else if (from_id == 23 || from_id == 24 || from_id == 28 || from_id == 29 || from_id == 30 || from_id == 26) {
					GameController.requestPop();
					Unit[] mUnit = new Unit[1];
					Unit.collectSubtype(0, 50, 15, mUnit, 1);
					if (mUnit[0] != null) {
						GameState.camera.startMove(mUnit[0].posX, mUnit[0].posY, 1000);
					}
				} else if (from_id == 7) {
					if (item_id == GameState.bonusItems[12]) {
						GameController.requestPop();
						Unit[] mUnit = new Unit[1];
						Unit.collectSubtype(0, 50, 12, mUnit, 1);
						if (mUnit[0] != null) {
							GameState.camera.startMove(mUnit[0].posX, mUnit[0].posY, 1000);
						}
					} else if (item_id >= GameState.bonusItems[0] && item_id <= GameState.bonusItems[8]) {
						GameController.requestPop();
						Unit[] mUnit = new Unit[1];
						Unit.collectSubtype(0, 50, 18, mUnit, 1);
						if (mUnit[0] != null) {
							GameState.camera.startMove(mUnit[0].posX, mUnit[0].posY, 1000);
						}
					}
				} else if (from_id == 3) {
					GameController.requestPop();
					Unit[] mUnit = new Unit[1];
					Unit.collectSubtype(0, 50, 17, mUnit, 1);
					if (mUnit[0] != null) {
						GameState.camera.startMove(mUnit[0].posX, mUnit[0].posY, 1000);
					}
				} else if (from_id == 4 || from_id == 5) {
					GameController.pushState(31);
				} else if (from_id == 34 && item_id == GameState.itemCards[110]) {
					GameState.openShop(0, -1, 4, false);
				} else {
					GameController.requestPop();
				}
			}
		}
	}

	private static int findItemNameId(int item_type) {
		int item_name = 0;
		IntTable item_tab = IntTable.load(11);
		for (int row = 0; row < 67; row++) {
			if (item_type == item_tab.values[row][1]) {
				item_name = item_tab.values[row][2];
				break;
			}
		}
		return item_name;
	}

	// Each reward block is followed by as many decoy entries; all of them are then placed on the land tiles.
	static void processKeySequence(int key) {
		boolean b_unlock = false;
		for (int i = 0; i < 22; i++) {
			if (key == GameState.secretKeys[i] && GameState.lastSecretKey != i + 1) {
				GameState.secretFound[i] = true;
				GameState.lastSecretKey = (short)(i + 1);
				b_unlock = true;
				break;
			}
		}
		if (b_unlock) {
			int first_count = GameState.decodeValue(GameState.firstRewardCount[GameState.selectedTask]);
			int second_count = GameState.decodeValue(GameState.secondRewardCount[GameState.selectedTask]);
			int third_count = GameState.decodeValue(GameState.thirdRewardCount[GameState.selectedTask]);
			int utype_len = first_count + second_count + third_count;
			int[] items_random = new int[2 * utype_len];
			int[] items_type = new int[2 * utype_len];
			int[] items_index = new int[2 * utype_len];
			IntTable item_tab = IntTable.load(11);
			for (int i = 0; i < first_count; i++) {
				items_type[i] = GameState.firstRewardItem[GameState.selectedTask];
				items_random[i] = findItemNameId(GameState.firstRewardItem[GameState.selectedTask]);
				for (int j = 0; j < 67; j++) {
					if (items_type[i] == item_tab.values[j][1]) {
						items_index[i] = j;
						break;
					}
				}
			}
			int base = first_count;
			for (int i = 0; i < first_count; i++) {
				items_random[base + i] = MathUtil.random(8412, 8511);
				items_type[base + i] = -1;
				items_index[base + i] = -1;
			}
			base = 2 * first_count;
			for (int i = 0; i < second_count; i++) {
				items_type[base + i] = GameState.secondRewardItem[GameState.selectedTask];
				items_random[base + i] = findItemNameId(GameState.secondRewardItem[GameState.selectedTask]);
				for (int j = 0; j < 67; j++) {
					if (items_type[base + i] == item_tab.values[j][1]) {
						items_index[base + i] = j;
						break;
					}
				}
			}
			base = 2 * first_count + second_count;
			for (int i = 0; i < second_count; i++) {
				items_random[base + i] = MathUtil.random(8412, 8511);
				items_type[base + i] = -1;
				items_index[base + i] = -1;
			}
			base = 2 * first_count + 2 * second_count;
			for (int i = 0; i < third_count; i++) {
				items_type[base + i] = GameState.thirdRewardItem[GameState.selectedTask];
				items_random[base + i] = findItemNameId(GameState.thirdRewardItem[GameState.selectedTask]);
				for (int j = 0; j < 67; j++) {
					if (items_type[base + i] == item_tab.values[j][1]) {
						items_index[base + i] = j;
						break;
					}
				}
			}
			base = 2 * first_count + 2 * second_count + third_count;
			for (int i = 0; i < third_count; i++) {
				items_random[base + i] = MathUtil.random(8412, 8511);
				items_type[base + i] = -1;
				items_index[base + i] = -1;
			}
			int[] screen_pos = new int[2];
			int[] tile_pos = new int[2];
			int[] world_pos = new int[4];
			int placed = 0;
			// keeps scanning the land tiles until every entry has been placed
			while (placed < 2 * utype_len) {
				for (int j = 0; j <= GameState.landIndex; j++) {
					Stages.getZoneBounds(j, world_pos);
					Stages.pickRandomPoint(world_pos, tile_pos);
					GameEngine.tileToScreen(tile_pos, screen_pos);
					Unit inv_item;
					if ((inv_item = GameState.createUnit(22, 0, screen_pos[0], screen_pos[1], false)) != null) {
						inv_item.resetPosition();
						inv_item.extraValue = items_random[placed];
						inv_item.cardType = items_type[placed];
						inv_item.subtype = items_index[placed];
						placed++;
						if (placed >= 2 * utype_len) {
							break;
						}
					}
				}
			}
		}
	}

	static void openSettingsScreen() {
		GameController.playIfEnabled(56);
		GameState.settingsVisible = true;
		GameController.requestPop();
		if (GameState.tutorialStep == 27) {
			GameState.stepDone = true;
			GameState.settingsVisible = false;
		}
	}

	static void cancelPlacement() {
		GameRules.abortSession();
	}

	static void buyPrimaryUpgrade() {
		if (GameEngine.trySpendGems(GameState.orderMatOneCost)) {
			if (GameEngine.countItems(5) + Unit.sumBonusCounts(2) + GameState.orderMatOneRequired - GameState.orderMatOneOwned > Renderer.getCapacity()) {
				GameController.playIfEnabled(55);
				GameState.addGems(GameState.orderMatOneCost);
				GameState.pendingNotice = 2;
				GameController.queueAction(17);
				return;
			}
			GameState.addItem(0, GameState.orderMatOneId, GameState.orderMatOneRequired - GameState.orderMatOneOwned);
			Stages.refreshOrderStats();
			GameController.playIfEnabled(48);
		} else {
			GameController.playIfEnabled(55);
			if (GameState.orderMatOneCost > 0) {
				GameState.messageText = MathUtil.replaceToken(GameController.getText(381), "%d", GameRules.formatNumber(GameState.orderMatOneCost - GameState.getGems()));
				GameState.pendingNotice = 19;
				GameState.messageIsGems = true;
				GameState.messageVisible = true;
				GameController.pushState(34);
			}
		}
	}

	static void buySecondaryUpgrade() {
		if (GameEngine.trySpendGems(GameState.orderMatTwoCost)) {
			if (GameEngine.countItems(5) + Unit.sumBonusCounts(2) + GameState.orderMatTwoRequired - GameState.orderMatTwoOwned > Renderer.getCapacity()) {
				GameController.playIfEnabled(55);
				GameState.addGems(GameState.orderMatTwoCost);
				GameState.pendingNotice = 2;
				GameController.queueAction(17);
				return;
			}
			GameState.addItem(0, GameState.orderMatTwoId, GameState.orderMatTwoRequired - GameState.orderMatTwoOwned);
			Stages.refreshOrderStats();
			GameController.playIfEnabled(48);
		} else {
			GameController.playIfEnabled(55);
			if (GameState.orderMatTwoCost > 0) {
				GameState.messageText = MathUtil.replaceToken(GameController.getText(381), "%d", GameRules.formatNumber(GameState.orderMatTwoCost - GameState.getGems()));
				GameState.pendingNotice = 19;
				GameState.messageIsGems = true;
				GameState.messageVisible = true;
				GameController.pushState(34);
			}
		}
	}

	static void closeSettingsScreen() {
		if (GameState.tutorialStep == 27) {
			GameState.stepDone = false;
			GameState.tutorialBlocked = false;
			GameState.tutorialStep = 28;
		}
		GameController.playIfEnabled(56);
		GameState.settingsVisible = false;
		GameController.requestPop();
	}

	static void switchAreaForLevel(int current_level) {
		char old_area = GameState.area;
		int old_town = GameState.town;
		boolean b_setting = false;
		IntTable wtable = IntTable.load(7);
		for (int row = 0; row < wtable.rowCount; row++) {
			if (wtable.values[row][18] == current_level && GameState.getLevel() >= wtable.values[row][5]) {
				b_setting = true;
				GameState.previousArea = GameState.area;
				GameState.previousTown = GameState.town;
				GameState.town = wtable.values[row][3];
				GameState.area = (char)(wtable.values[row][4] - 1);
				break;
			}
		}
		if (!b_setting) {
			GameState.area = old_area;
			GameState.town = old_town;
			return;
		}
		GameRules.setTileEnabled(7, 46, true);
		Renderer.setTouchable(7, 46, true);
		Stages.loadStageData();
		GameState.areaLoaded = false;
		GameState.areaReady = false;
		GameController.playIfEnabled(60);
	}

	static void openEntry(int index, int state) {
		if (state == 27) {
			if (GameState.questListLocked) {
				return;
			}
			GameController.playIfEnabled(60);
			if (GameState.tutorialStep == 29) {
				GameState.stepDone = true;
			}
			GameController.claimOrder(index + GameState.orderScroll + GameState.scrollIndex);
		} else if (state == 11) {
			if (GameState.shopListLocked) {
				return;
			}
			GameController.playIfEnabled(60);
			if (GameState.eventId == 172) {
				GameState.stepDone = true;
			}
			Stages.claimQueueEntry(index + GameState.scrollIndex);
		}
	}

	static void openEntry0() {
		int state;
		if (((state = GameController.currentState()) == 27 && GameState.orderStates[GameState.orderScroll + GameState.scrollIndex + 0] == 4)
				|| (state == 11 && GameState.timerState[GameState.scrollIndex + 0] == 4)) {
			openEntry(0, state);
		}
	}

	static void openEntry1() {
		int state;
		if (((state = GameController.currentState()) == 27 && GameState.orderStates[GameState.orderScroll + GameState.scrollIndex + 1] == 4)
				|| (state == 11 && GameState.timerState[GameState.scrollIndex + 1] == 4)) {
			openEntry(1, state);
		}
	}

	static void openEntry2() {
		int state;
		if (((state = GameController.currentState()) == 27 && GameState.orderStates[GameState.orderScroll + GameState.scrollIndex + 2] == 4)
				|| (state == 11 && GameState.timerState[GameState.scrollIndex + 2] == 4)) {
			openEntry(2, state);
		}
	}

	static void skipOrderTimer(int index) {
		if (GameEngine.trySpendGems(GameState.orderSkipCosts[index])) {
			GameController.playIfEnabled(48);
			GameController.resetTimestamp(index);
		} else {
			GameController.playIfEnabled(55);
			if (GameState.orderSkipCosts[index] > 0) {
				GameState.messageText = MathUtil.replaceToken(GameController.getText(381), "%d", GameRules.formatNumber(GameState.orderSkipCosts[index] - GameState.getGems()));
				GameState.pendingNotice = 19;
				GameState.messageVisible = true;
				GameState.messageIsGems = true;
				GameController.pushState(34);
			}
		}
	}

	static void hideDialogWidgets() {
		GameRules.setTileEnabled(4, 1, false);
		GameRules.setTileEnabled(4, 3, false);
		GameRules.setTileEnabled(4, 4, false);
		Renderer.setTouchable(4, 4, false);
		GameRules.setTileEnabled(4, 5, false);
		GameRules.setTileEnabled(4, 6, false);
		GameRules.setTileEnabled(4, 7, false);
		GameRules.setTileEnabled(4, 11, false);
		GameRules.setTileEnabled(4, 12, false);
		Renderer.setTouchable(4, 12, false);
		GameRules.setTileEnabled(4, 13, false);
		GameRules.setTileEnabled(4, 14, false);
		GameRules.setTileEnabled(4, 16, false);
		GameRules.setTileEnabled(4, 17, false);
		GameRules.setTileEnabled(4, 37, false);
	}

	static void finishDialog() {
		int resume_cmd;
		GameController.resetTimer();
		GameState.dialogTimer = 0;
		GameRules.setActiveLayer(4);
		GameState.dialogScroll = 0;
		resume_cmd = 11;
		if ("".equals(GameState.dialogTitle)) {
			resume_cmd = 3;
		}
		if (GameState.tileData[4][resume_cmd][5] > -1 && GameState.sprites[GameState.tileData[4][resume_cmd][5]] == null) {
			Renderer.preloadSprite(1, GameState.tileData[4][resume_cmd][5], 1, 24);
			MathUtil.openPack("/7");
			GameController.processSpriteRequests(1);
			MathUtil.closePack();
		}
		switch (GameState.dialogKind) {
			case 0:
				if (GameState.storyChapter == 15 && GameState.storyStep == 2) {
					GameController.playIfEnabled(59);
				} else {
					GameController.playIfEnabled(57);
				}
				break;
			case 1:
			case 2:
			case 3:
			case 4:
			case 6:
				GameController.playIfEnabled(57);
				break;
		}
		GameCommands.setPathData(0, new int[] { 16, 17 }, 2, 1);
		GameState.selectionIndex = 1;
		GameState.popupActive = false;
		GameState.pendingObj = null;
		GameRules.changeMode(-1);
		int prev_state;
		GameRules.setTileEnabled(4, 0, ((prev_state = GameController.peekPrevState()) != 17 && prev_state != 17 && prev_state != 18 && prev_state != 35 && prev_state != 36));
		GameRules.setTileEnabled(1, 53, false);
		GameRules.setTileEnabled(1, 54, false);
	}

	static void updateTotalValue() {
		int new_total = GameState.spaceFactor * NodeRefresh.countByCard(0, 1005);
		GameState.totalValue = GameState.encode(new_total);
		GameRules.setActiveLayer(23);
	}

	static void resetBonus() {
		GameState.bonusStep = 0;
		GameState.bonusTime = 0;
		GameState.bonusActive = false;
		GameRules.setTileEnabled(1, 104, false);
		GameRules.setTileEnabled(1, 106, false);
		Renderer.setTouchable(1, 104, false);
		GameRules.setActiveLayer(1);
	}

	static void clearRanking() {
		GameController.clearFlagged(1);
		for (int i = 0; i < 5; i++) {
			GameRules.setTileEnabled(19, 2 + 14 * i, false);
			GameRules.setTileEnabled(19, 15 + 14 * i, false);
			GameRules.setTileEnabled(19, 8 + 14 * i, false);
			GameRules.setTileEnabled(19, 11 + 14 * i, false);
			GameRules.setTileEnabled(19, 12 + 14 * i, false);
			GameRules.setTileEnabled(19, 13 + 14 * i, false);
			GameRules.setTileEnabled(19, 14 + 14 * i, false);
		}
		GameState.bonusEntries = null;
	}

	static void resetBonusCounters() {
		GameState.bonusTime = 0;
		GameState.bonusCount = 0;
		GameState.bonusStep = 0;
		GameState.bonusRound = 0;
		GameState.bonusActive = false;
	}

	static void updateInfoPanel(boolean silent) {
		int task_index = -1;
		for (int idx = 0; idx < GameState.achievementCount; idx++) {
			if (GameState.achievementClaimIds[idx] == -1 && GameState.achievementStates[idx] != 1 && !GameState.achievementDone[idx] && GameState.achievementTargetIds[idx] == 38) {
				task_index = -1;
				if (GameState.achievementTypes[idx] == GameState.animalIds[29]) {
					int new_amt = NodeRefresh.countByCard(0, GameState.achievementTypes[idx]);
					GameState.achievementProgress[idx] = GameState.encode(new_amt);
					if (GameState.decodeValue(GameState.achievementProgress[idx]) >= GameState.decodeValue(GameState.achievementTargets[idx])) {
						GameState.achievementProgress[idx] = GameState.achievementTargets[idx];
						task_index = idx;
					}
				} else if (GameState.achievementTypes[idx] == 3999) {
					int mCount = NodeLists.countByType(0, 52);
					GameState.achievementProgress[idx] = GameState.encode(mCount);
					if (GameState.decodeValue(GameState.achievementProgress[idx]) >= GameState.decodeValue(GameState.achievementTargets[idx])) {
						GameState.achievementProgress[idx] = GameState.achievementTargets[idx];
						task_index = idx;
					}
				} else if (GameState.achievementTypes[idx] == 2999) {
					int mCount = IdMapper.countInRange(0, 54, 0, 63);
					GameState.achievementProgress[idx] = GameState.encode(mCount);
					if (GameState.decodeValue(GameState.achievementProgress[idx]) >= GameState.decodeValue(GameState.achievementTargets[idx])) {
						GameState.achievementProgress[idx] = GameState.achievementTargets[idx];
						task_index = idx;
					}
				} else if (GameState.achievementTypes[idx] == 2991) {
					int mCount;
					mCount = countRolledItems();
					GameState.achievementProgress[idx] = GameState.encode(mCount);
					if (GameState.decodeValue(GameState.achievementProgress[idx]) >= GameState.decodeValue(GameState.achievementTargets[idx])) {
						GameState.achievementProgress[idx] = GameState.achievementTargets[idx];
						task_index = idx;
					}
				}
				if (task_index != -1) {
					GameState.achievementDone[task_index] = true;
					Stages.unlockAchievement(task_index);
					if (silent) {
						GameScreens.setTimedEffect(true, task_index);
					}
				}
			}
		}
	}

	static int countRolledItems() {
		int kinds = 0;
		for (int i = 0; i < 64; i++) {
			GameState.plantCounts[i] = 0;
		}
		for (int i = 0; i < 64; i++) {
			if (i % 2 != 0) {
				GameState.plantCounts[i] = (short) IdMapper.countInRange(0, 54, i, i);
			}
		}
		for (int i = 0; i < 64; i++) {
			if (GameState.plantCounts[i] > 0) {
				kinds++;
			}
		}
		return kinds;
	}

	static boolean hasAnyActiveTask() {
		for (int i = 0; i < GameState.orderLimits[GameState.getLevel() - 1]; i++) {
			if (isOrderReady(i)) {
				return true;
			}
		}
		return false;
	}

	static boolean isOrderReady(final int order_idx) {
		if (!GameState.ordersReady) {
			return false;
		}
		boolean resolved = true;
		boolean completed = false;
		for (int i = 0; i < 3 && resolved; i++) {
			if (GameState.orderItems[order_idx] != null) {
				if (GameState.orderItems[order_idx][(i * 2) + 0] > -1 && GameState.orderItems[order_idx][(i * 2) + 0] < 117) {
					completed = GameState.orderItems[order_idx][(i * 2) + 1] <= GameEngine.getOwnedCount(0, GameState.orderItems[order_idx][(i * 2) + 0]);
				} else {
					// entries without an item are skipped
					continue;
				}
			} else {
				completed = false;
			}
			resolved = completed;
		}
		return resolved;
	}

	private static boolean matchesTaskTarget(int order_idx, int node_type) {
		if (GameState.orderItems[order_idx][0] != node_type && GameState.orderItems[order_idx][2] != node_type) {
			return false;
		}
		return true;
	}

	private static int assignRandomTask(int order_idx, int task_idx, int rand_val, int max_task) {
		IntTable btab = IntTable.load(1);
		int eligible = 0;
		int[] candidates = new int[117];
		for (int row = 0; row < 117; row++) {
			if (!matchesTaskTarget(order_idx, row) && btab.values[row][5] < rand_val && btab.values[row][11] <= GameState.getLevel() && btab.values[row][12] >= 1) {
				candidates[eligible] = row;
				eligible++;
			}
		}
		int cap = 0;
		if (eligible > 0) {
			GameState.orderItems[order_idx][(task_idx * 2) + 0] = candidates[MathUtil.random(0, eligible)];
			int tasks = rand_val / btab.values[GameState.orderItems[order_idx][(task_idx * 2) + 0]][5];
			GameState.orderItems[order_idx][(task_idx * 2) + 1] = MathUtil.random(1, tasks < max_task ? tasks : max_task);
			cap = GameState.orderItems[order_idx][(task_idx * 2) + 1] * btab.values[GameState.orderItems[order_idx][(task_idx * 2) + 0]][5];
		}
		return cap;
	}

	static void rollOrder(int order_idx, IntTable oTable) {
		if (oTable == null) {
			oTable = IntTable.load(23);
		}
		clearOrder(order_idx);
		if (order_idx < oTable.values[GameState.getLevel() - 1][6]) {
			// while the tutorial runs the first order is fixed
			if (order_idx == 0 && GameState.tutorialStep != -1) {
				GameState.orderItems[order_idx][0] = 9;
				GameState.orderItems[order_idx][1] = 6;
				GameState.orderRewards[order_idx][0] = GameState.encode(200);
				GameState.orderRewards[order_idx][1] = GameState.encode(10);
				GameState.orderRewards[order_idx][2] = MathUtil.random(409, 438);
			} else {
				int rand_val = MathUtil.random(oTable.values[GameState.getLevel() - 1][1], oTable.values[GameState.getLevel() - 1][2]);
				int earned = 0;
				int task_idx = 0;
				for (task_idx = 0; task_idx < 3 && earned < rand_val; task_idx++) {
					earned += assignRandomTask(order_idx, task_idx, rand_val - earned, oTable.values[GameState.getLevel() - 1][4]);
				}
				GameState.orderRewards[order_idx][0] = GameState.encode(earned);
				GameState.orderRewards[order_idx][1] = GameState.encode(oTable.values[GameState.getLevel() - 1][5]);
				GameState.orderRewards[order_idx][2] = MathUtil.random(409, 438);
			}
		}
	}

	static void initTaskTables() {
		IntTable oTable = IntTable.load(23);
		for (int i = 0; i < oTable.values[GameState.getLevel() - 1][6]; i++) {
			if (GameState.decodeValue(GameState.orderRewards[i][0]) == 0) {
				rollOrder(i, oTable);
			}
		}
	}

	private static void clearOrder(int order_idx) {
		GameState.orderRewards[order_idx][0] = GameState.encode(0);
		GameState.orderRewards[order_idx][1] = GameState.encode(0);
		GameState.orderRewards[order_idx][2] = 0;
		for (int i = 0; i < 3; i++) {
			GameState.orderItems[order_idx][(i * 2) + 0] = -1;
			GameState.orderItems[order_idx][(i * 2) + 1] = 0;
		}
	}

	static void initOrders() {
		GameState.orderItems = new int[20][];
		GameState.orderRewards = new int[20][];
		IntTable oTable;
		GameState.orderLimits = new int[(oTable = IntTable.load(23)).rowCount];
		for (int i = 0; i < oTable.rowCount; i++) {
			GameState.orderLimits[i] = oTable.values[i][6];
		}
		for (int i = 0; i < 20; i++) {
			GameState.orderRewards[i] = new int[3];
			GameState.orderItems[i] = new int[6];
			rollOrder(i, oTable);
		}
		GameState.ordersReady = true;
	}

	private static boolean allTutorialsDone() {
		for (int i = 0; i < 13; i++) {
			if (!GameState.landRegionsBought[i]) {
				return false;
			}
		}
		return true;
	}

	static int countCompletedTutorials() {
		int i;
		for (i = 1; i < 13 && GameState.landRegionsBought[i]; i++) {
		}
		return i - 1;
	}

	static void setFollowTarget(int sibling, int off_x, int off_y) {
		GameState.followUnit = null;
		GameState.followWidget = sibling;
		GameState.followOffsetX = off_x;
		GameState.followOffsetY = off_y;
		GameRules.setTileEnabled(1, 9, true);
		Renderer.startAnimation(1, 9, 1, -1);
	}

	static void updateFollowTarget() {
		int new_ox;
		int new_oy;
		if (GameState.followUnit != null) {
			new_ox = GameState.followUnit.posX + GameState.followOffsetX;
			new_oy = GameState.followUnit.posY + GameState.followOffsetY;
			new_ox = new_ox * GameState.zoom / 100;
			new_oy = new_oy * GameState.zoom / 100;
			GameState.tileData[1][9][2] = (short)(new_ox - GameState.camera.posX);
			GameState.tileData[1][9][3] = (short)(new_oy - GameState.camera.posY);
		} else if (GameState.tileData[1][GameState.followWidget] != null) {
			new_ox = GameState.tileData[1][GameState.followWidget][2] + GameState.followOffsetX;
			new_oy = GameState.tileData[1][GameState.followWidget][3] + GameState.followOffsetY;
			GameState.tileData[1][9][2] = (short)new_ox;
			GameState.tileData[1][9][3] = (short)new_oy;
		}
	}

	// overlay state saved by setOverlayMode, put back by restoreOverlay
	private static boolean savedOverlay;

	static void setOverlayMode(boolean active) {
		savedOverlay = GameState.overlayActive;
		GameState.overlayActive = active;
	}

	static void restoreOverlay() {
		GameState.overlayActive = savedOverlay;
	}

	static void setTaskPanelOpen(boolean open) {
		GameState.taskPanelOpen = open;
	}

	static boolean isTaskListEmpty() {
		return countOwnedItems() == 0;
	}

	// HUD 1/95: opens the collection book (state 31) on the page of the panel and hides the panel
	// unit menu action 25: pays the stored feed to finish the held building at once
	static void refreshShopIfNeeded() {
		if (GameState.pendingUnit != null && GameState.storedFeed >= GameState.feedCost) {
			GameState.storedFeed -= GameState.feedCost;
			GameState.pendingUnit.onFinish();
		}
	}

	// shows where the missing item can be had, as a click on it from the current state would
	static void openGoldOffer(int item) {
		GameController.playIfEnabled(60);
		dispatchClick(GameController.currentState(), item);
	}
}
