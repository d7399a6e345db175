/**
 * Holds the static logic shared by the farm screens: level progress and balance changes, the 96x96
 * collision grid with its land regions and isometric tile conversion, a 64-entry ring-buffer
 * action queue, cutscene scripts read from a pack and stepped each tick, and the handlers for the
 * shop list, task board, loading, splash and restart states. The methods share nearly all of their
 * state through GameState fields rather than return values. enqueueAction fills the queue,
 * updateActionQueue walks the head entry through queueStep, and processActionQueue runs it and
 * calls dequeueAction. loadScripts must fill scriptCodes and scriptArgs before tickScript,
 * runScript or runScriptSteps index them, and unloadScripts nulls them again. The shop list is
 * loaded by enterMode or loadShopItems into parallel slot arrays, which updateSlotRow,
 * updateSelection, scrollList, purchaseItem and the list painter all index by listOffset plus row.
 */
public final class GameEngine {
    /**
     * Returns the step count needed for the next level from the level-gain table,
     * or 999999 from level 99 on.
     */
    static int getLevelStepGoal() {
        int goal = 999999;
        if (GameState.getLevel() < 99) {
            // Clamps the table value to at least 1, so a zero or negative row gives a goal of 1
            // and the loop in processLevelGains can always finish. The level < 99 guard keeps the
            // index inside the 99-entry array that initLevel allocates, and row L holds the goal
            // for leaving level L.
            goal = 1 > GameState.levelGains[GameState.getLevel()] ? 1 : GameState.levelGains[GameState.getLevel()];
        }
        return goal;
    }

    /**
     * Spends an amount from the given balance if it is available.
     */
    static boolean tryPay(int amount, int currency) {
        // An amount equal to the balance passes and leaves zero. The balance is lowered through
        // addBalance with the negated amount; a refused payment changes nothing and schedules
        // nothing.
        if (amount <= GameState.getItemCount(currency)) {
            GameState.addBalance(currency, -amount);
            // Only a successful change schedules the restart, the same pattern tryAddToStorage,
            // tryRemoveCoins and trySpendGems follow.
            WorldController.scheduleRestart();
            return true;
        }
        return false;
    }

    /**
     * Shows or hides one visible slot row and fills its icons, prices and bonus
     * values from the list arrays.
     */
    private static void updateSlotRow(int slot, boolean visible, boolean locked) {
        // Each view row owns 14 consecutive widgets on layer 2, the first at 33, and off is the
        // row's offset among them; view row 1 starts at 47 and view row 2 at 61. The view row is
        // slot minus scrollIndex, while the list entry is listOffset plus slot.
        int off = (slot - GameState.scrollIndex) * 14;
        int start = 33 + (slot - GameState.scrollIndex) * 14;
        int end = start + 14;
        // Turns all 14 widgets of the row on or off, from 33+off through 46+off, before the fields
        // of the visible ones are filled.
        for (; start < end; start++) {
            GameRules.setTileEnabled(2, start, visible);
        }
        if (visible) {
            // dst is the row's icon widget, 35+off; fields 5 and 6 of its tileData entry receive
            // the two icon values of the list entry.
            int dst = 35 + 14 * (slot - GameState.scrollIndex);
            GameState.tileData[2][dst][5] = (short) GameState.slotIconA[GameState.listOffset + slot];
            GameState.tileData[2][dst][6] = (short) GameState.slotIconB[GameState.listOffset + slot];
            // Widgets 45+off and 38+off are alternatives: a locked entry shows 45+off and hides
            // 38+off, an unlocked one the reverse. The state-3 painter in onListState draws the
            // stock text when 45+off is active and the price when 38+off is.
            if (GameState.slotLocked[GameState.listOffset + slot]) {
                GameRules.setTileEnabled(2, 45 + off, true);
                GameRules.setTileEnabled(2, 38 + off, false);
            } else {
                GameRules.setTileEnabled(2, 45 + off, false);
                GameRules.setTileEnabled(2, 38 + off, true);
            }
            // During tutorial step 14 only the row with slot 0 stays touchable, so the tutorial
            // can lead the player to that single entry.
            if (GameState.tutorialStep == 14 && slot != 0) {
                Renderer.setTouchable(2, 33 + off, false);
            } else {
                Renderer.setTouchable(2, 33 + off, true);
            }
            // List mode 0 copies the entry's bonus into field 8 and sets field 9 to 1; every other
            // mode sets field 9 to 0, and field 8 keeps whatever it held.
            if (GameState.listMode == 0) {
                GameState.tileData[2][dst][8] = (short) GameState.slotBonus[GameState.listOffset + slot];
                GameState.tileData[2][dst][9] = 1;
            } else {
                GameState.tileData[2][dst][9] = 0;
            }
            // locked is true when the rows come from enterMode or from scrollList on the top-level
            // mode-0 list; it zeroes field 10 of widgets 36, 37 and 38 of the row. Otherwise
            // widget 38+off takes frame 107 for an entry with a coin price and 106 when the coin
            // price is zero.
            if (locked) {
                GameState.tileData[2][36 + 14 * (slot - GameState.scrollIndex)][10] = 0;
                GameState.tileData[2][38 + 14 * (slot - GameState.scrollIndex)][10] = 0;
                GameState.tileData[2][37 + 14 * (slot - GameState.scrollIndex)][10] = 0;
            } else {
                int idx = 38 + 14 * (slot - GameState.scrollIndex);
                if (GameState.slotCostCoins[GameState.listOffset + slot] > 0) {
                    GameState.tileData[2][idx][6] = 107;
                } else {
                    GameState.tileData[2][idx][6] = 106;
                }
            }
            // The action widget 46+off stays enabled only for unlocked rows in modes 0 and 2;
            // onListState's key 6 handler checks field 10 of the same widget before it queues it.
            if (locked || (GameState.listMode != 2 && GameState.listMode != 0)) {
                GameRules.setTileEnabled(2, 46 + off, false);
            }
            // In mode 2 the first list entry also has widget 46 turned off.
            if (GameState.listMode == 2 && GameState.listOffset + slot == 0) {
                GameRules.setTileEnabled(2, 46, false);
            }
            // selectedSlot is set to this row before updateSelection is called, so updateSelection
            // sees no change, leaves select false and ends with selectedSlot -1. Filling a row
            // therefore clears the selection unless forceFocus is on, which scrollList uses to
            // keep the focused entry.
            GameState.selectedSlot = slot - GameState.scrollIndex;
            updateSelection(slot - GameState.scrollIndex);
        }
    }

    /**
     * Consumes an inventory item and either places it as a unit or applies it
     * immediately, depending on the unit type.
     */
    static void useItem(Unit itemUnit) {
        if (itemUnit != null) {
            // Maps the unit type to an inventory category: 50 gives 1, 52 gives 4, 20 gives 2 and
            // 54 gives 3; any other type keeps category 0. The unit's subtype is the index within
            // that category.
            int category = 0;
            int kind = itemUnit.subtype;
            switch (itemUnit.type) {
            case 50:
                category = 1;
                break;

            case 52:
                category = 4;
                break;

            case 20:
                category = 2;
                break;

            case 54:
                category = 3;
                break;
            }
            // The partner link is dropped on both paths, before the unit is returned or unlinked.
            itemUnit.unlinkPartner();
            // Type 54 units are passed to returnToInventory with count 1 and marked drawn again;
            // every other type adds one to the owned count of its category and is removed from the
            // node list through NodeSorter.unlink.
            if (itemUnit.type == 54) {
                Renderer.returnToInventory(category, kind, 1, itemUnit);
                Renderer.setUnitDrawn(itemUnit, true);
            } else {
                GameState.addItem(category, kind, 1);
                NodeSorter.unlink(itemUnit);
            }
        }
    }

    /**
     * Returns whether the player has enough coins for the given cost.
     */
    static boolean canAfford(int cost) {
        // A cost equal to the coins counts as affordable. Nothing is spent here; tryRemoveCoins
        // does the spending.
        if (cost <= GameState.getCoins()) {
            return true;
        }
        return false;
    }

    /**
     * Zeroes all 96*96 cells, then fillCollisionRegions blocks everything outside the starting
     * triangle. Afterwards only the cells with x < 48, y < 48 and x + y >= 48 are free; opened
     * land regions and unit footprints have to be applied again afterwards, as restoreOpenRegions
     * does.
     */
    static void resetCollisionMap() {
        for (int i = 0; i < 96 * 96; i++) {
            GameState.collisionMap[i] = 0;
        }
        fillCollisionRegions();
    }

    /**
     * Removes the active head of the queue, clears the corresponding unit state,
     * and advances the ring buffer to the next entry.
     */
    private static void dequeueAction() {
        // An empty queue is left untouched. The head unit loses the queued mark, the drawn state
        // and flag 65536 that enqueueAction set, so isQueued stops finding it and the same unit
        // can be queued again.
        if (GameState.actionQueueCount > 0) {
            GameState.queueUnit[GameState.queueHead].queued = false;
            GameState.queueUnit[GameState.queueHead].clearDrawn();
            GameState.queueUnit[GameState.queueHead].clearFlags(65536);
            GameState.queueKind[GameState.queueHead] = 0;
            GameState.queueUnit[GameState.queueHead] = null;
            GameState.actionQueueCount--;
            // The head moves one slot and wraps at 64, and queueStep returns to 0 so
            // updateActionQueue starts the next entry from its first step.
            GameState.queueHead++;
            GameState.queueStep = 0;
            if (GameState.queueHead >= 64) {
                GameState.queueHead = 0;
            }
        }
    }

    /**
     * Starts a new placement flow from an inventory item, prepares the pending
     * unit and switches to screen 50.
     */
    static void beginPlacement(int cellIdx) {
        // editorMode is 4 on entry and is set to 4 again on each path that finds or creates a
        // unit, so the mode does not depend on which branch ran.
        boolean placed = false;
        int kind = 4;
        GameState.editorMode = kind;

        // The three shop arrays are parallel and indexed by the same cell. The owned count of the
        // item drops by one before either branch runs, on both branches.
        int category = GameState.shopItemCategories[cellIdx];
        int itemIndex = GameState.shopItemIndexes[cellIdx];
        int tableId = GameState.shopItemTables[cellIdx];

        GameState.addItem(category, itemIndex, -1);
        // Table 0 items use a world unit: the tile sprite is loaded, collectByAction fills at most
        // one unit matching 54 and that tile, and the unit found is hidden while it becomes the
        // pending unit. If none is found, placed stays false and the move below is skipped.
        if (tableId == 0) {
            short tile = GameState.tileSprites[itemIndex];
            Renderer.loadTileImage(tile);
            Unit[] unitBuffer = new Unit[1];
            Unit.collectByAction(0, 54, tile, unitBuffer, 1);
            if (unitBuffer[0] != null) {
                Renderer.setUnitDrawn(unitBuffer[0], false);
                placed = true;
                GameState.editorMode = kind;
                GameState.pendingUnit = unitBuffer[0];
            }
        } else {
            // Any other table creates a new object from the table id and the item index.
            placed = true;
            GameState.editorMode = kind;
            GameState.pendingUnit = GameRules.createObject(tableId, itemIndex);
        }
        // When checkAtScreenCenter reports a position, the pending unit is moved there first; the
        // player then starts moving to the unit's position with 1000.
        if (GameState.pendingUnit != null && placed) {
            int[] screenPos = new int[2];
            if (Stages.checkAtScreenCenter(GameState.pendingUnit, screenPos)) {
                GameState.pendingUnit.posX = screenPos[0];
                GameState.pendingUnit.posY = screenPos[1];
            }
            GameState.playerUnit.startMove(GameState.pendingUnit.posX, GameState.pendingUnit.posY, 1000);
        }

        // The info panel refresh, the special button and playIfEnabled(50) run on every path,
        // including when no unit was found.
        ScreenLogic.updateInfoPanel(false);
        ScreenLogic.setSpecialButton(true);
        GameController.playIfEnabled(50);
    }

    /**
     * Promotes the player to the next level, refreshes stat growth from the level
     * table, and applies level-up bonuses.
     */
    static void advanceLevel() {
        // The new level is stored first, so every later getLevel() already returns it. The bonus
        // arrays below are therefore read at getLevel() - 1, which is nextLevel - 1.
        int nextLevel = GameState.getLevel() + 1;
        GameState.setCurrentLevel(nextLevel);
        // Past level 50 only the stored level changes. At exactly 50 all three caps become 100
        // instead of coming from the table.
        if (nextLevel <= 50) {
            if (nextLevel < 50) {
                // Table 27 is scanned for the row whose column 1 equals the new level; columns 2,
                // 3 and 4 give the machine, animal and building caps. When no row matches, all
                // three caps keep their old values and bonusCount is not written.
                IntTable tbl = IntTable.load(27);
                for (int i = 0; i < tbl.rowCount; i++) {
                    if (tbl.values[i][1] == nextLevel) {
                        int oldMachineCap = GameState.getMachineCap();

                        GameState.setMachineCap(tbl.values[i][2]);
                        // Records how much the machine cap grew.
                        GameState.bonusCount = GameState.getMachineCap() - oldMachineCap;

                        GameState.setAnimalCap(tbl.values[i][3]);
                        GameState.setBuildingCap(tbl.values[i][4]);
                        break;
                    }
                }
            } else {
                GameState.setMachineCap(100);
                GameState.setAnimalCap(100);
                GameState.setBuildingCap(100);
            }

            // The banner is shown only when findAvailableTask succeeds, and it uses the
            // selectedTask that call leaves in GameState.
            if (GameScreens.findAvailableTask()) {
                GameRules.showBanner(true, GameState.selectedTask, (char) 1);
            }

            if (nextLevel < 99) {
                // Reaching level N reads index N - 1 of the bonus arrays, which initLevel filled
                // from row N - 1 of table 5; reaching level 3 reads index 2.
                int levelBonusA = GameState.levelBonusA[GameState.getLevel() - 1];
                short levelBonusB = GameState.levelBonusB[GameState.getLevel() - 1];

                int worldPos[] = new int[2];
                int screenCenter[] = new int[2];
                // The screen centre is converted to local world coordinates so both reward effects
                // start in the middle of the view.
                screenCenter[0] = MathUtil.screenWidth() >> 1;
                screenCenter[1] = MathUtil.screenHeight() >> 1;

                GameRules.toLocalCoords(screenCenter, worldPos);
                int pos[] = {0, 0, 14};
                // Each positive bonus spawns a type 47 unit whose setEffect carries the amount as
                // its last argument: the first bonus with kind 9, the second with kind 2 and its
                // sixth argument true. A zero or negative bonus spawns nothing.
                if (levelBonusA > 0) {
                    Unit.create(47, 2, pos).setEffect(worldPos[0], worldPos[1], 9, 1000, false, false, levelBonusA);
                }
                if (levelBonusB > 0) {
                    Unit.create(47, 2, pos).setEffect(worldPos[0], worldPos[1], 2, 1000, false, true, levelBonusB);
                }
            }

            // Runs after the caps and rewards are settled: the level display is refreshed, state
            // 13 is pushed, the task tables are rebuilt and a restart is scheduled.
            GameState.refreshLevel();
            GameController.pushState(13);
            ScreenLogic.initTaskTables();
            WorldController.scheduleRestart();
        }
    }

    /**
     * Screen state handler: state 0 reads the IAP setting, state 2 handles the
     * back keys.
     */
    static boolean onScreenEvent(int id) throws Exception {
        // State 0 enables IAP only when the application property is exactly the string "1" and
        // isPurchaseAllowed agrees; a missing property leaves it off. The app is then marked
        // loaded and the platform reset.
        if (id == 0) {
            String iapSetting = GloftGF2M.instance.getAppProperty("IAP-EnableIAP");

            if (iapSetting != null && iapSetting.equals("1") && GameState.isPurchaseAllowed()) {
                GameState.iapEnabled = true;
            } else {
                GameState.iapEnabled = false;
            }
            GameState.setAppLoaded(true);
            MathUtil.resetPlatform();
        }
        if (id == 2) {
            int keyCode = MathUtil.getKeyCode();
            // In state 2, key codes 19 and 11 reset the input first; state 2 is pushed whatever
            // the key.
            if (keyCode == 19 || keyCode == 11) {
                MathUtil.resetInput();
            }
            GameController.pushState(2);
        }

        // Returns false for every id.
        return false;
    }

    /**
     * Stores the requested gameplay mode and pushes the corresponding entry screen.
     */
    static void setGameMode(int id) {
        GameState.gameMode = id;
        // Mode 19 also plays 42 before the push; state 35 is pushed for every mode. storeGameMode
        // sets the mode without either step.
        if (GameState.gameMode == 19) {
            GameController.playIfEnabled(42);
        }
        GameController.pushState(35);
    }

    /**
     * Takes a bit mask, not a bit index: clearFlag(4) clears bit 2, while clearBit(4) clears bit
     * 4.
     */
    static final void clearFlag(int flagId) {
        GameState.flags &= ~flagId;
    }

    /**
     * Appends one new job to the action queue and marks the target unit as queued.
     */
    static void enqueueAction(int actionId, Unit unit) {
        // Three guards must all hold: the 64-entry ring has room, the same action and unit pair is
        // not already queued, and the action's bit in GameState.flags is set, so
        // clearBit(actionId) turns an action kind off. If any guard fails, the call does nothing.
        if (GameState.actionQueueCount < 64 && !GameEngine.isQueued(actionId, unit) && GameEngine.isFlagSet(actionId)) {
            // The tail slot is head plus count, wrapped at 64; with head 62 and 3 entries queued,
            // the new entry goes to slot 1.
            int idx = (GameState.actionQueueCount + GameState.queueHead) % 64;
            GameState.queueKind[idx] = actionId;
            GameState.queueUnit[idx] = unit;
            GameState.actionQueueCount++;
            unit.queued = true;

            // Flag 65536 and the cleared drawn state are undone by dequeueAction when the entry
            // leaves the queue.
            unit.addFlags(65536);
            unit.clearDrawn();
        }
    }

    /**
     * Takes a bit index; with isFlagSet it disables one action kind for enqueueAction.
     */
    static final void clearBit(int bitIndex) {
        GameState.flags &= ~(1 << bitIndex);
    }

    /**
     * Validates affordability/unlock state for the selected shop row, prepares a
     * pending build/upgrade target, and routes the player forward.
     */
    static void purchaseItem(int slot) {
        // cellIdx turns the view slot into an index into the full list. A zero coin price makes
        // the row a gem purchase.
        int cellIdx = slot + GameState.listOffset;
        boolean isGems = GameState.slotCostCoins[cellIdx] == 0;
        // Proceeds only for an unlocked row whose price is covered: coins for a coin row, gems for
        // a gem row. No balance changes here; only requiredCoins or requiredEnergy is recorded for
        // a later step.
        if (!GameState.slotLocked[cellIdx] && (!isGems && GameState.slotCostCoins[cellIdx] <= GameState.getCoins() || isGems && GameState.slotCostGems[cellIdx] <= GameState.getGems())) {
            boolean isNew = false;
            if (GameState.slotCostCoins[cellIdx] > 0) {
                GameState.requiredCoins = GameState.slotCostCoins[cellIdx];
            } else {
                GameState.requiredEnergy = GameState.slotCostGems[cellIdx];
            }
            switch (GameState.listMode) {
            case 2:
                // Mode 2 item 0 looks for the type-49 unit nearest the player. Squared distances
                // are enough for the comparison, so no square root is taken. The new unit is
                // created at that unit's position, or at the screen centre when there is none, and
                // it takes actionCards[0].
                if (GameState.slotItemIds[cellIdx] == 0) {
                    Unit unitBuffer[] = new Unit[50];
                    int found = Unit.collectSubtype(0, 49, -1, unitBuffer, 50);
                    int nearestIdx = -1;
                    int minDist = Integer.MAX_VALUE;
                    for (int i = 0; i < found; i++) {
                        int dx = unitBuffer[i].posX - GameState.playerUnit.posX;
                        int dz = unitBuffer[i].posY - GameState.playerUnit.posY;
                        int distSquare = dx * dx + dz * dz;
                        if (distSquare < minDist) {
                            minDist = distSquare;
                            nearestIdx = i;
                        }
                    }
                    // isNew stays false on this path, so the snapping and the player move below
                    // are skipped and the copy keeps the position it was given.
                    GameState.editorMode = 1;
                    Unit unit;
                    if (nearestIdx != -1) {
                        unit = GameState.createUnit(49, 0, unitBuffer[nearestIdx].posX,
                                unitBuffer[nearestIdx].posY, true);
                    } else {
                        unit = GameRules.createAtCenter(49, 0, true);
                    }
                    unit.cardType = GameState.actionCards[0];
                    GameState.pendingUnit = unit;
                    break;
                }
                // Mode 2 items 1 to 11 open a page instead of creating anything. Both price fields
                // are reset, so nothing is charged, and pageTimer restarts at 0.
                if (GameState.slotItemIds[cellIdx] <= 11) {
                    GameState.requiredEnergy = 0;
                    GameState.requiredCoins = 0;
                    GameState.pageIndex = ScreenLogic.lookupPageIndex(GameState.slotItemIds[cellIdx]);
                    GameState.pageChanged = true;
                    GameState.pageTimer = 0;
                    break;
                }
                // Any other mode 2 item is refused once the count of type-52 units reaches
                // getUnitCap. The prices are reset, 55 plays and message 491/492 shows; the return
                // skips the queued action and the tutorial redraw at the end.
                if (NodeQueries.countMatching(0, 52) >= GameState.getUnitCap()) {
                    GameState.requiredEnergy = 0;
                    GameState.requiredCoins = 0;
                    GameController.playIfEnabled(55);
                    Renderer.showMessage(491, 492, 7, 0);
                    return;
                }
                isNew = true;
                GameState.editorMode = 0;
                GameState.pendingUnit = GameRules.createObject(GameState.listMode, GameState.slotItemIds[cellIdx]);
                break;

            case 4:
                // Mode 4 always creates the object. The listed item ids switch editorMode to 1,
                // and every other id keeps 0.
                isNew = true;
                GameState.editorMode = 0;
                if (GameState.slotItemIds[cellIdx] >= 1 && GameState.slotItemIds[cellIdx] <= 4
                        || GameState.slotItemIds[cellIdx] >= 7 && GameState.slotItemIds[cellIdx] <= 12
                        || GameState.slotItemIds[cellIdx] == 40 || GameState.slotItemIds[cellIdx] == 41
                        || GameState.slotItemIds[cellIdx] == 45 || GameState.slotItemIds[cellIdx] == 47
                        || GameState.slotItemIds[cellIdx] >= 48 && GameState.slotItemIds[cellIdx] <= 50 || GameState.slotItemIds[cellIdx] == 54 || GameState.slotItemIds[cellIdx] == 55) {
                    GameState.editorMode = 1;
                }
                GameState.pendingUnit = GameRules.createObject(GameState.listMode, GameState.slotItemIds[cellIdx]);
                break;

            default:
                // Mode 0 is refused once type-54 units reach the building cap, with message
                // 489/490, and the method returns as the mode 2 refusal does. Other modes reach
                // the creation directly.
                if (GameState.listMode == 0
                        && NodeQueries.countMatching(0, 54) >= GameState.getBuildingCap()) {
                    GameState.requiredEnergy = 0;
                    GameState.requiredCoins = 0;
                    GameController.playIfEnabled(55);
                    Renderer.showMessage(489, 490, 7, 0);
                    return;
                }
                isNew = true;
                GameState.editorMode = 0;
                GameState.pendingUnit = GameRules.createObject(GameState.listMode, GameState.slotItemIds[cellIdx]);
                // Mode 0 objects also get the row's slotValue in extraShort.
                if (GameState.listMode == 0) {
                    GameState.pendingUnit.extraShort = (short) GameState.slotValue[cellIdx];
                }
                break;
            }
            // Only newly created objects are snapped to the screen-centre position and approached
            // by the player with 1000.
            if (GameState.pendingUnit != null && isNew) {
                int[] pos = new int[2];
                if (Stages.checkAtScreenCenter(GameState.pendingUnit, pos)) {
                    GameState.pendingUnit.posX = pos[0];
                    GameState.pendingUnit.posY = pos[1];
                }
                GameState.playerUnit.startMove(GameState.pendingUnit.posX, GameState.pendingUnit.posY, 1000);
            }
            // queueAction(17) runs for every accepted purchase, including the page items. The
            // sound is 48 for mode 2 items 1 to 11 and 60 for every other purchase.
            GameController.queueAction(17);
            if (GameState.listMode != 2 || GameState.slotItemIds[cellIdx] < 1
                    || GameState.slotItemIds[cellIdx] > 11) {
                GameController.playIfEnabled(60);
            } else {
                GameController.playIfEnabled(48);
            }

        } else if (GameState.slotLocked[cellIdx]) {
            GameController.playIfEnabled(55);
        } else {
            GameController.playIfEnabled(55);
            // An unaffordable row shows its shortfall in the banner: a 500-coin row with 320 coins
            // shows 180. Gem rows use text 381, kind 19 and bannerBuy true; coin rows use text
            // 379, kind 18 and bannerBuy false. Both then push state 34.
            if (isGems) {
                if (GameState.slotCostGems[cellIdx] > 0) {
                    GameState.bannerText = MathUtil.replaceToken(GameController.getText(381), "%d",
                            GameRules.formatNumber(GameState.slotCostGems[cellIdx] - GameState.getGems()));
                    GameState.bannerKind = 19;
                    GameState.bannerOn = true;
                    GameState.bannerBuy = true;
                    GameController.pushState(34);
                }
            } else if (GameState.slotCostCoins[cellIdx] > 0) {
                GameState.bannerText = MathUtil.replaceToken(GameController.getText(379), "%d", GameRules.formatNumber(GameState.slotCostCoins[cellIdx] - GameState.getCoins()));
                GameState.bannerKind = 18;
                GameState.bannerOn = true;
                GameState.bannerBuy = false;
                GameController.pushState(34);
            }
        }
        // Tutorial step 14 asks for a redraw on every path except the two refusals that return
        // early.
        if(GameState.tutorialStep == 14) {
            GameState.needsRedraw = true;
        }
    }

    /**
     * Both count tables get the same per-category sizes, 117, 20, 63, 64 and 10. countItems and
     * the initCell loop below use the same lengths, so a size change has to be made in all three
     * places.
     */
    static void allocItemCounts() {
        GameState.ownedCounts = new int[5][];
        GameState.ownedCounts[0] = new int[117];
        GameState.ownedCounts[1] = new int[20];
        GameState.ownedCounts[2] = new int[63];
        GameState.ownedCounts[3] = new int[64];
        GameState.ownedCounts[4] = new int[10];
        // actionData holds up to 100 values, and actionDataCount starts at 0.
        GameState.actionData = new int[100];
        GameState.actionDataCount = 0;
        GameState.limitCounts = new int[5][];
        GameState.limitCounts[0] = new int[117];
        GameState.limitCounts[1] = new int[20];
        GameState.limitCounts[2] = new int[63];
        GameState.limitCounts[3] = new int[64];
        GameState.limitCounts[4] = new int[10];
        // Calls initCell with 0 for every category and index, using lengths that match the arrays
        // above.
        for (int k = 0; k < 5; k++) {
            int len = 0;
            switch (k) {
            case 0:
                len = 117;
                break;

            case 1:
                len = 20;
                break;

            case 2:
                len = 63;
                break;

            case 3:
                len = 64;
                break;

            case 4:
                len = 10;
                break;
            }
            for (int j = 0; j < len; j++) {
                Renderer.initCell(k, j, 0);
            }
        }
    }

    /**
     * Coordinates outside the grid count as blocked. Inside, only bit 0 of the cell decides, and
     * both fillRegion and markOccupied set that bit.
     */
    static boolean isWalkable(int x, int y) {
        if (GameEngine.isInBounds(x, y)) {
            if ((GameState.collisionMap[y * 96 + x] & 1) == 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Steps the head entry once per call. Step 0 goes straight to step 3 for kinds 0 and 1, and
     * when a neighbour is set whose animals entry 5 is not positive; otherwise it sends the player
     * to a point 24 left of and 12 above the unit and moves to step 1. Step 1 waits for the walk
     * to end, sets action 2 and moves to step 2, which this switch does not handle. Step 3 calls
     * processActionQueue, which removes the entry and resets queueStep to 0.
     */
    static void updateActionQueue() {
        if (GameState.actionQueueCount > 0) {
            switch (GameState.queueStep) {
            case 0:
                if (GameState.queueKind[GameState.queueHead] == 0 || GameState.queueKind[GameState.queueHead] == 1
                        || GameState.neighborIndex != 0 && GameState.animals[GameState.neighborIndex - 1][5] <= 0) {
                    GameState.queueStep = 3;
                    return;
                }
                GameState.playerUnit.moveTowardPoint(GameState.queueUnit[GameState.queueHead].posX - 24,
                        GameState.queueUnit[GameState.queueHead].posY - 12);
                GameState.queueStep = 1;
                return;

            case 1:
                if (!GameState.playerUnit.isMoving()) {
                    GameState.playerUnit.setAction(2);
                    GameState.queueStep = 2;
                    return;
                }
                break;

            case 3:
                processActionQueue();
                break;
            }
        }
    }

    /**
     * Converts the unit's screen position to a tile, moves to the footprint's corner by half the
     * width and height, and sets bit 0 on every cell that lies inside the grid. A 3x2 unit at tile
     * (10,10) covers x 9 to 11 and y 9 to 10. clearOccupied undoes it cell by cell.
     */
    static void markOccupied(Unit unit) {
        int worldPos[] = new int[2];
        int tilePos[] = new int[2];
        worldPos[0] = unit.posX;
        worldPos[1] = unit.posY;
        screenToTile(worldPos, tilePos);
        tilePos[0] -= unit.width >> 1;
        tilePos[1] -= unit.height >> 1;
        for (int i = 0; i < unit.width; i++) {
            for (int k = 0; k < unit.height; k++) {
                if (isInBounds(tilePos[0] + i, tilePos[1] + k)) {
                    int idx = (tilePos[1] + k) * 96 + tilePos[0] + i;
                    GameState.collisionMap[idx] |= 1;
                }
            }
        }
    }

    /**
     * Shows or hides one shop task/item row and fills the corresponding labels
     * and icons from the row table.
     */
    static void updateShopRow(int row, boolean visible) {
        // Each task row owns 11 widgets on layer 3 starting at 10 + 11*row, so row 2 covers
        // widgets 32 to 42.
        int base = 11 * row;
        // Recipe mode shows widgets 12, 14 and 17, and task mode shows 19; a hidden row turns all
        // four off.
        GameRules.setTileEnabled(3, 12 + base, GameState.recipeMode && visible);
        GameRules.setTileEnabled(3, 14 + base, GameState.recipeMode && visible);
        GameRules.setTileEnabled(3, 17 + base, GameState.recipeMode && visible);
        GameRules.setTileEnabled(3, 19 + base, !GameState.recipeMode && visible);
        if (visible) {
            // For a visible row, widget 17 is decided again by whether the order at row +
            // partyOffset + scrollIndex is ready; both branches below decide it once more.
            GameRules.setTileEnabled(3, 17 + base, GameState.recipeMode && ScreenLogic.isOrderReady(row + GameState.partyOffset + GameState.scrollIndex));
            Renderer.setTouchable(3, 10 + base, true);
            GameRules.setTileEnabled(3, 10 + base, true);
            if (!GameState.recipeMode) {
                // Task mode: the icon fields come from the task arrays and the icon sprite is
                // queued for loading. Widget 20 shows a fixed icon (1138, 12) when taskFlag is 1.
                GameState.tileData[3][19 + base][5] = GameState.taskIconA[row + GameState.partyOffset + GameState.scrollIndex];
                GameState.tileData[3][19 + base][6] = GameState.taskIconB[row + GameState.partyOffset + GameState.scrollIndex];
                GameSetup.queueSpriteLoad(1, GameState.tileData[3][19 + base][5]);
                GameRules.setTileEnabled(3, 20 + base, GameState.taskFlag[row + GameState.partyOffset + GameState.scrollIndex] == 1);
                GameState.tileData[3][20 + base][5] = 1138;
                GameState.tileData[3][20 + base][6] = 12;
                // Widget 18 shows the remaining count as "x N", N being target minus done: a
                // target of 5 with 2 done shows "x 3".
                GameController.setLabel((new StringBuffer())
                        .append("x ").append(Integer
                                .toString(GameState.taskTarget[row + GameState.scrollIndex] - GameState.taskDone[row + GameState.scrollIndex]))
                        .toString(), 3, 18 + base);
                GameRules.setTileEnabled(3, 18 + base, true);
                GameRules.setTileEnabled(3, 13 + base, false);
                GameRules.setTileEnabled(3, 11 + base, false);
            } else {
                // Recipe mode: widget 17 follows the readiness of the row's recipe, the count and
                // flag widgets are hidden, and widgets 98, 102 and 106 are enabled for the
                // ingredient labels that state 3 of onTaskBoardState paints. The decoded coin and
                // cash costs go into widgets 13 and 11.
                GameRules.setTileEnabled(3, 17 + base, ScreenLogic.isOrderReady(GameState.slotRecipes[row + GameState.partyOffset + GameState.scrollIndex]));
                GameRules.setTileEnabled(3, 18 + base, false);
                GameRules.setTileEnabled(3, 20 + base, false);
                GameRules.setTileEnabled(3, 98, true);
                GameRules.setTileEnabled(3, 102, true);
                GameRules.setTileEnabled(3, 106, true);
                GameController.setLabel(GameRules.formatNumber(GameState.decodeValue(GameState.slotCoinCosts[GameState.partyOffset + row + GameState.scrollIndex])), 3, 13 + base);
                GameController.setLabel(GameRules.formatNumber(GameState.decodeValue(GameState.slotCashCosts[GameState.partyOffset + row + GameState.scrollIndex])), 3, 11 + base);
                GameRules.setTileEnabled(3, 13 + base, true);
                GameRules.setTileEnabled(3, 11 + base, true);
            }

            GameRules.setTileEnabled(3, 16 + base, false);
        } else {
            // A hidden row can't be touched and shows text 197 in widget 16. Its widget 10 stays
            // visible in task mode and in recipe mode for rows below 9.
            GameRules.setTileEnabled(3, 17 + base, false);
            GameRules.setTileEnabled(3, 10 + base, !GameState.recipeMode || row < 9);
            Renderer.setTouchable(3, 10 + base, false);
            GameRules.setTileEnabled(3, 20 + base, false);
            GameRules.setTileEnabled(3, 16 + base, true);
            GameController.setLabel(GameController.getText(197), 3, 16 + base);
            GameRules.setTileEnabled(3, 18 + base, false);
            GameRules.setTileEnabled(3, 13 + base, false);
            GameRules.setTileEnabled(3, 11 + base, false);
        }
    }

    static final boolean isFlagSet(int bitIndex) {
        // True only when bit bitIndex of GameState.flags is set; initActionQueue sets flags to -1,
        // so every bit starts set. Java masks the shift count, so an index of 32 tests bit 0.
        if ((GameState.flags & 1 << bitIndex) == 1 << bitIndex) {
            return true;
        }
        return false;
    }

    /**
     * One byte per cell, row by row: cell (x, y) is at index y*96 + x, the layout every collision
     * method uses.
     */
    static void allocCollisionMap() {
        GameState.collisionMap = new byte[96 * 96];
    }

    /**
     * Moves the list window by delta entries, refills the three view rows and shifts the scroll
     * group by delta row heights. onListState calls it with 0 to refresh the rows in place.
     */
    private static void scrollList(int delta) {
        GameState.listOffset += delta;
        int px = GameState.scrollGroups[0][8];
        // count is the number of view rows that hold an entry. It is 3 while at least 3 entries
        // remain past scrollIndex and listCount % 3 otherwise; with listCount 7 and scrollIndex 0
        // it is 3.
        int count = GameState.listCount - GameState.scrollIndex >= 3 ? 3 : GameState.listCount % 3;
        for (int i = GameState.scrollIndex; i < count + GameState.scrollIndex; i++) {
            // Rows are filled as locked only for the top-level mode-0 category list outside tab 4,
            // the same case in which enterMode passes locked.
            updateSlotRow(i, true, GameState.listMode == 0 && GameState.listSub == -1 && GameState.tabMode != 4);
        }
        for (int i = count + GameState.scrollIndex; i < 3 + GameState.scrollIndex; i++) {
            updateSlotRow(i, false, false);
        }
        // Filling the rows cleared the selection, so when the focused entry is inside the view,
        // forceFocus makes updateSelection select it again.
        if (GameState.focusSlot != -1 && GameState.focusSlot - GameState.scrollIndex >= 0
                && GameState.focusSlot - GameState.scrollIndex < 3) {
            GameState.forceFocus = true;
            updateSelection(GameState.focusSlot - GameState.scrollIndex);
            GameState.forceFocus = false;
        }
        GameRules.setActiveLayer(2);
        // Field 8 of the group was read before the rows changed. It is moved by delta times the
        // distance between widgets 47 and 33, one row height. A drag past -scrollLimit that
        // advances one entry is pulled back by one row, so the content appears to stay in place.
        GameState.scrollGroups[0][8] = px + (GameState.tileData[2][47][2] - GameState.tileData[2][33][2]) * delta;
        GameRules.moveChain(0);
    }

    /**
     * Undoes tileToScreen in 8.8 fixed point. After subtracting the origin (1392, 144), i =
     * 256*(sx−1392)/24 and j = 256*(sy−144)/12, then tile x = (i+j)>>8 and tile y = (j−i)>>8.
     * Screen (1416, 156) gives i = 256 and j = 256, so tile (2, 0); the divisions round toward
     * zero, so points between tiles fall to one of them.
     */
    static void screenToTile(int sx[], int[] out) {
        int i = (sx[0] - 1392 << 8) / 24;
        int j = (sx[1] - 144 << 8) / 12;
        out[0] = i + j >> 8;
        out[1] = j - i >> 8;
    }

    /** Top-left grid cell of land regions 1..12, each a 24x24 square (see getRegionIndex). */
    private static final int[] REGION_X = { 0, 0, 24, 48, 48, 48, 0, 24, 48, 72, 72, 72, 72 };

    /**
     * Top-left grid row of each region, paired with REGION_X by index. Region 4 starts at (48,
     * 24), which matches getRegionIndex's 48 <= x < 72, 24 <= y < 48.
     */
    private static final int[] REGION_Y = { 0, 48, 48, 48, 24, 0, 72, 72, 72, 72, 48, 24, 0 };

    // marks land region currentLandRegion as bought
    static void unlockLandRegion() {
        // canExpand and isUnlocked read this array. The region's cells are not opened here; expand
        // calls setLandRegionOpen next.
        GameState.landRegionsBought[GameState.currentLandRegion] = true;
    }

    /**
     * Opens (or closes) land region currentLandRegion on this farm: its cells become free (or blocked,
     * as resetCollisionMap leaves every region but 0). openLandRegions keeps the open regions and
     * is saved with the farm.
     */
    static void setLandRegionOpen(boolean open) {
        int region = GameState.currentLandRegion;
        GameState.openLandRegions[region] = open;
        // Works on the square from (REGION_X, REGION_Y) to 24 beyond it; region 10 covers x 72 to
        // 95 and y 48 to 71. Both directions overwrite whole cells, so footprints marked by
        // markOccupied inside the square are lost either way.
        if (open) {
            clearRegion(REGION_X[region], REGION_Y[region], REGION_X[region] + 24, REGION_Y[region] + 24);
        } else {
            fillRegion(REGION_X[region], REGION_Y[region], REGION_X[region] + 24, REGION_Y[region] + 24);
        }
    }

    /**
     * After a farm load: opens again the regions the farm had open, then marks the footprints of
     * the units standing there, which the opening cleared.
     */
    static void restoreOpenRegions() {
        // Region 0 is skipped because resetCollisionMap leaves it free. Every region flagged in
        // openLandRegions is cleared again.
        for (int region = 1; region < 13; region++) {
            if (GameState.openLandRegions[region]) {
                clearRegion(REGION_X[region], REGION_Y[region], REGION_X[region] + 24, REGION_Y[region] + 24);
            }
        }
        // Walks the unit list from Unit.units[0] through next and marks the footprint of each unit
        // with flag 2. This pass must come after the clearing, or the clearing would erase the
        // marks.
        for (Unit unit = Unit.units[0]; unit != null; unit = unit.next) {
            if (unit.hasFlags(2)) {
                markOccupied(unit);
            }
        }
    }

    /**
     * Finds the region slot of a grid coordinate, or -1 outside all regions.
     */
    static int getRegionIndex(int x, int y) {
        // Region 0 is the triangle x + y > 48 inside the top-left 48x48 block, so cells on or
        // before that diagonal return -1. The other twelve regions are 24x24 squares; (50, 30)
        // returns 4, and anything outside the grid returns -1.
        if (x >= 0 && x < 48 && y >= 0 && y < 48 && x + y > 48) {
            return 0;
        }
        if (x >= 0 && x < 24 && y >= 48 && y < 72) {
            return 1;
        }
        if (x >= 24 && x < 48 && y >= 48 && y < 72) {
            return 2;
        }
        if (x >= 48 && x < 72 && y >= 48 && y < 72) {
            return 3;
        }
        if (x >= 48 && x < 72 && y >= 24 && y < 48) {
            return 4;
        }
        if (x >= 48 && x < 72 && y >= 0 && y < 24) {
            return 5;
        }
        if (x >= 0 && x < 24 && y >= 72 && y < 96) {
            return 6;
        }
        if (x >= 24 && x < 48 && y >= 72 && y < 96) {
            return 7;
        }
        if (x >= 48 && x < 72 && y >= 72 && y < 96) {
            return 8;
        }
        if (x >= 72 && x < 96 && y >= 72 && y < 96) {
            return 9;
        }
        if (x >= 72 && x < 96 && y >= 48 && y < 72) {
            return 10;
        }
        if (x >= 72 && x < 96 && y >= 24 && y < 48) {
            return 11;
        }
        if (x >= 72 && x < 96 && y >= 0 && y < 24) {
            return 12;
        }
        return -1;
    }

    /**
     * Converts tile coordinates into screen/view coordinates using the isometric
     * tile math.
     */
    static void tileToScreen(int tpos[], int out[]) {
        // In fixed point, i = (x−y)*128 and j = (x+y)*128, which works out to screen x = 1392 +
        // 12*(x−y) and screen y = 144 + 6*(x+y). Tile (1, 1) gives (1392, 156) and tile (2, 0)
        // gives (1416, 156).
        int i = tpos[0] - tpos[1] << 8 >> 1;
        int j = (tpos[1] << 8) + i;
        out[0] = i * 24 >> 8;
        out[1] = j * 12 >> 8;
        out[0] += 1392;
        out[1] += 144;
    }

    /**
     * The loop blocks row z = i for x < 48 − i, that is every cell of the top-left block with x +
     * y < 48. The two calls after it block the lower-left 48x48 block and the whole right half,
     * leaving free the cells with x + y >= 48 in the top-left block.
     */
    private static void fillCollisionRegions() {
        for (int i = 0, k = 48; i < 48; i++, k--) {
            fillRegion(0, i, k, i + 1);
        }
        fillRegion(0, 48, 48, 96);
        fillRegion(48, 0, 96, 96);
    }

    /**
     * Clears the loaded cutscene scripts and resets the game mode.
     */
    static void unloadScripts() {
        // Each script array is emptied entry by entry and then nulled, so loadScripts must run
        // again before tickScript, runScript or runScriptSteps index them. The game mode returns
        // to 0, and the script counters and wait restart at 0.
        GameState.scriptIndex = 0;
        GameState.scriptIdMax = 0;
        for (int i = 0; i < GameState.scriptCodes.length; i++) {
            GameState.scriptCodes[i] = null;
        }
        GameState.scriptCodes = null;
        for (int i = 0; i < GameState.scriptArgs.length; i++) {
            GameState.scriptArgs[i] = null;
        }
        GameState.scriptArgs = null;
        GameState.gameMode = 0;
        GameState.scriptCount = 0;
        GameState.scriptWait = 0;
        // Releases image group 0 and then processes the sprite requests of group 0.
        GameState.releaseImage(0, 101, 65535, 1, 0);
        GameController.processSpriteRequests(0);
    }

    /**
     * Takes a bit mask, not a bit index; setBit is the bit-index form.
     */
    static final void setFlag(int flagId) {
        GameState.flags |= flagId;
    }

    /**
     * Applies the current list/detail selection state after scrolling or mode
     * changes and refreshes the highlighted row.
     */
    private static void updateSelection(int slot) {
        // select starts true only when slot differs from the current selection, so calling it
        // again with the selected row turns it off. A negative slot never selects, and forceFocus
        // always selects.
        boolean select = GameState.selectedSlot != slot;
        if (slot <= -1) {
            select = false;
        }
        if (GameState.forceFocus) {
            select = true;
        }
        // The previously selected row goes back to its plain look first: widget 35 shown, and 39,
        // 41 and 43 hidden.
        if (GameState.selectedSlot >= 0 && GameState.selectedSlot < 6) {
            int i = 14 * GameState.selectedSlot;
            GameRules.setTileEnabled(2, i + 35, true);
            GameRules.setTileEnabled(2, i + 39, false);
            GameRules.setTileEnabled(2, i + 41, false);
            GameRules.setTileEnabled(2, i + 43, false);
        }
        if (select) {
            GameState.selectedSlot = slot;
        }
        // The detail widgets are switched only while focusSlot is set. When select is true they
        // show and 35 hides; with focusSlot at -1 the row stays as just reset.
        if (GameState.focusSlot >= 0 && GameState.selectedSlot >= 0 && GameState.selectedSlot < 6) {
            int i = 14 * GameState.selectedSlot;
            GameRules.setTileEnabled(2, i + 35, !select);
            GameRules.setTileEnabled(2, i + 39, select);
            GameRules.setTileEnabled(2, i + 41, select);
            GameRules.setTileEnabled(2, i + 43, select);
        }
        // A deselect leaves selectedSlot at -1, the value the painter in onListState checks before
        // drawing the detail labels.
        if (!select) {
            GameState.selectedSlot = -1;
        }
        // In tutorial step 14, widgets 133 and 127 are hidden, and widget 129 or 131 shows
        // depending on listSub, before layer flag 1 is set again.
        if (GameState.tutorialStep == 14) {
            GameRules.setTileEnabled(2, 133, false);
            GameRules.setTileEnabled(2, 127, false);
            if (GameState.listSub == 1) {
                GameRules.setTileEnabled(2, 131, false);
                GameRules.setTileEnabled(2, 129, true);
            } else {
                GameRules.setTileEnabled(2, 129, false);
                GameRules.setTileEnabled(2, 131, true);
            }
            GameRules.setFlag(0, 1);
        }
    }

    /**
     * Allocates the action-queue rings and sets all capability/permission flag
     * bits.
     */
    static void initActionQueue() {
        // Allocates the three 64-slot ring arrays; the head and the count are not reset here.
        GameState.queueKind = new int[64];
        GameState.queueTimerDelta = new int[64];
        GameState.queueUnit = new Unit[64];
        // -1 sets every bit, so isFlagSet passes for every action id until clearBit turns one off.
        GameState.flags = -1;
        GameEngine.allocItemCounts();
        // Each slot's timer delta starts at 1; processActionQueue passes the head's delta to
        // advanceTimer after running it.
        for (int i = 0; i < 64; i++) {
            GameState.queueTimerDelta[i] = 1;
        }
    }

    /**
     * Rebuilds the task list from table 1 and fills the visible rows.
     */
    static void refreshShop() {
        // Hides widgets 96 to 108 and shows 109 to 119; widgets 124 and 123 are shown and 121 and
        // 120 hidden.
        for (int i = 0x60; i <= 0x6c; i++) {
            GameRules.setTileEnabled(3, i, false);
        }
        for (int i = 0x6d; i <= 0x77; i++) {
            GameRules.setTileEnabled(3, i, true);
        }
        GameRules.setTileEnabled(3, 0x7c, true);
        GameRules.setTileEnabled(3, 0x7b, true);
        GameRules.setTileEnabled(3, 0x79, false);
        GameRules.setTileEnabled(3, 0x78, false);
        int j = 0;
        GameState.fieldCount = 0;
        GameSetup.setScrollOffset(0);
        // the counts of the rows listed now only: none of an earlier list is left to sell
        GameState.taskTarget = new short[GameState.taskTarget.length];
        // Lists each table 1 row whose owned count is positive and whose column 12 is positive.
        // The entry records the table row, name, icons, level and flag, takes the owned count as
        // its target, and starts with zero done.
        IntTable tbl = IntTable.load(1);
        int rows = tbl.rowCount;
        for (int i = 0; i < rows; i++) {
            if (getOwnedCount(0, i) > 0) {
                if (tbl.values[i][12] <= 0) {
                    continue;
                }
                GameState.taskNameIds[GameState.fieldCount] = tbl.values[i][2];
                GameState.taskRowIndex[GameState.fieldCount] = i;
                GameState.taskProgressA[GameState.fieldCount] = 0;
                GameState.taskNeedA[GameState.fieldCount] = tbl.values[i][7];
                GameState.taskTarget[GameState.fieldCount] = (short) getOwnedCount(0, i);
                GameState.taskIconA[GameState.fieldCount] = (short) tbl.values[i][3];
                GameState.taskIconB[GameState.fieldCount] = (short) tbl.values[i][4];
                GameState.taskDone[GameState.fieldCount] = 0;
                GameState.taskLevel[GameState.fieldCount] = (short) tbl.values[i][1];
                GameState.taskFlag[GameState.fieldCount] = (byte) tbl.values[i][9];
                GameState.fieldCount++;
                // Only the first 6 listed entries are drawn here, while fieldCount keeps counting
                // them all; the remaining view rows up to 6 are cleared below.
                if (j < 6) {
                    updateShopRow(j, true);
                    j++;
                }
            }
        }

        for (int i = j; i < 6; i++) {
            updateShopRow(i, false);
        }

        // Widget 123 takes frame 70 and widget frame 1 when the scroll offset is positive, and 72
        // and frame 0 otherwise.
        if (GameSetup.currentScrollOffset() > 0) {
            GameState.tileData[3][123][6] = 70;
            GameState.setWidgetFrame(3, 123, 1);
        } else {
            GameState.tileData[3][123][6] = 72;
            GameState.setWidgetFrame(3, 123, 0);
        }
        GameRules.setActiveLayer(3);
    }

    /**
     * Executes the opcodes of the current cutscene script.
     */
    static void runScript() {
        // Runs each opcode of the current script once, in order. Opcode i keeps its arguments at
        // scriptArgs[i*6] onward, and which slots hold values depends on how loadScripts parsed
        // that opcode. Opcodes 102 and 116 have no case here and do nothing when run.
        for (int i = 0; i < GameState.scriptCodes[GameState.scriptIndex].length; i++) {
            switch (GameState.scriptCodes[GameState.scriptIndex][i]) {
            case 11: // 0B
                // Puts the player at the stored point and sets the target to the same point, so no
                // walk follows.
                GameState.playerUnit.posX = GameState.scriptArgs[GameState.scriptIndex][i * 6];
                GameState.playerUnit.posY = GameState.scriptArgs[GameState.scriptIndex][i * 6 + 1];
                GameState.playerUnit.targetX = GameState.playerUnit.posX;
                GameState.playerUnit.targetY = GameState.playerUnit.posY;
                break;

            case 12: // 0C
                // Starts a player move to the stored point with 1500; tickScript counts the opcode
                // as finished from the player's position and target.
                GameState.playerUnit.startMove(GameState.scriptArgs[GameState.scriptIndex][i * 6],
                        GameState.scriptArgs[GameState.scriptIndex][i * 6 + 1], 1500);
                break;

            case 21: // 15
            {
                // Arg 0 is the map id that loadScripts stored for this entry; the unit found is
                // placed at args 1 and 2 with its target set equal, so it stays put.
                Unit unit = Unit.findByUid(0, GameState.scriptArgs[GameState.scriptIndex][i * 6]);
                unit.posX = GameState.scriptArgs[GameState.scriptIndex][i * 6 + 1];
                unit.posY = GameState.scriptArgs[GameState.scriptIndex][i * 6 + 2];
                unit.targetX = unit.posX;
                unit.targetY = unit.posY;
                break;
            }
            case 22: // 16
            {
                Unit unit = Unit.findByUid(0, GameState.scriptArgs[GameState.scriptIndex][i * 6]);
                // The unit's sprite is created from its model image on first use. Animation arg 1
                // is played with -1 when arg 2 is non-zero and with 1 otherwise; tickScript waits
                // for loopsLeft to reach zero.
                if (unit.sprite == null) {
                    unit.sprite = new AudioControl(GameState.images[unit.modelId], unit.screenX, unit.screenY);
                }
                unit.sprite.play(GameState.scriptArgs[GameState.scriptIndex][i * 6 + 1],
                        GameState.scriptArgs[GameState.scriptIndex][i * 6 + 2] != 0 ? -1 : 1);
                break;
            }
            case 103: // 67
            {
                // Creates the object of table arg 0, item arg 1, at the player's position offset
                // by args 2 and 3.
                Unit unit = GameRules.createObject(GameState.scriptArgs[GameState.scriptIndex][i * 6],
                        GameState.scriptArgs[GameState.scriptIndex][i * 6 + 1]);
                unit.posX = GameState.playerUnit.posX + GameState.scriptArgs[GameState.scriptIndex][i * 6 + 2];
                unit.posY = GameState.playerUnit.posY + GameState.scriptArgs[GameState.scriptIndex][i * 6 + 3];
                unit.targetX = unit.posX;
                unit.targetY = unit.posY;
                break;
            }

            case 104: // 68
            {
                Unit units[] = new Unit[2];
                // Collects at most one unit matching args 0 and 1 and sends it to the point in
                // args 2 and 3 through moveUnitTo, which picks the movement by unit type.
                Unit.collectSubtype(0, GameState.scriptArgs[GameState.scriptIndex][i * 6],
                        GameState.scriptArgs[GameState.scriptIndex][i * 6 + 1], units, 1);
                moveUnitTo(units[0], GameState.scriptArgs[GameState.scriptIndex][i * 6 + 2],
                        GameState.scriptArgs[GameState.scriptIndex][i * 6 + 3]);
                break;
            }
            case 105: // 69
            {
                Unit units[] = new Unit[2];
                Unit.collectSubtype(0, GameState.scriptArgs[GameState.scriptIndex][i * 6],
                        GameState.scriptArgs[GameState.scriptIndex][i * 6 + 1], units, 1);
                // Like opcode 22, but the unit is found by the match in args 0 and 1, and
                // animation arg 2 is played with arg 3 passed as the second value.
                if (units[0].sprite == null) {
                    units[0].sprite = new AudioControl(GameState.images[units[0].modelId], units[0].screenX, units[0].screenY);
                }
                units[0].sprite.play(GameState.scriptArgs[GameState.scriptIndex][i * 6 + 2],
                        GameState.scriptArgs[GameState.scriptIndex][i * 6 + 3]);
                break;
            }
            case 106: // 6A
            {
                Unit units[] = new Unit[2];
                Unit.collectSubtype(0, GameState.scriptArgs[GameState.scriptIndex][i * 6],
                        GameState.scriptArgs[GameState.scriptIndex][i * 6 + 1], units, 1);
                // Removes the first unit matching args 0 and 1 from the node list.
                NodeSorter.unlink(units[0]);
                break;
            }

            case 107: // 6B
                // Releases the level sprites named by arg 0.
                GameController.releaseLevelSprites(GameState.scriptArgs[GameState.scriptIndex][i * 6]);
                break;

            case 108: // 6C
            {
                // Like opcode 103, but args 2 and 3 are an absolute position instead of an offset
                // from the player.
                Unit unit = GameRules.createObject(GameState.scriptArgs[GameState.scriptIndex][i * 6],
                        GameState.scriptArgs[GameState.scriptIndex][i * 6 + 1]);
                unit.posX = GameState.scriptArgs[GameState.scriptIndex][i * 6 + 2];
                unit.posY = GameState.scriptArgs[GameState.scriptIndex][i * 6 + 3];
                unit.targetX = unit.posX;
                unit.targetY = unit.posY;
                break;
            }
            case 109: // 6D
            {
                Unit units[] = new Unit[2];
                // Runs as opcode 104 does here; the two differ only in how loadScripts and the
                // skip path treat them.
                Unit.collectSubtype(0, GameState.scriptArgs[GameState.scriptIndex][i * 6],
                        GameState.scriptArgs[GameState.scriptIndex][i * 6 + 1], units, 1);
                moveUnitTo(units[0], GameState.scriptArgs[GameState.scriptIndex][i * 6 + 2],
                        GameState.scriptArgs[GameState.scriptIndex][i * 6 + 3]);
                break;
            }

            case 110: // 6E
            {
                // Shows text arg 0 as the label of layer arg 1, widget arg 2.
                GameController.setLabel(GameController.getText(GameState.scriptArgs[GameState.scriptIndex][i * 6]),
                        GameState.scriptArgs[GameState.scriptIndex][i * 6 + 1],
                        GameState.scriptArgs[GameState.scriptIndex][i * 6 + 2]);
                break;
            }
            case 111: // 6F
            {
                Unit unit = Unit.findByUid(0, GameState.scriptArgs[GameState.scriptIndex][i * 6]);
                moveUnitTo(unit, GameState.scriptArgs[GameState.scriptIndex][i * 6 + 1],
                        GameState.scriptArgs[GameState.scriptIndex][i * 6 + 2]);
                break;
            }
            case 112: // 70
            {
                Unit unit = Unit.findByUid(0, GameState.scriptArgs[GameState.scriptIndex][i * 6]);
                // Arg 1 is a bit index: with arg 2 zero the flag 1 << arg 1 is cleared, otherwise
                // it is set.
                if (GameState.scriptArgs[GameState.scriptIndex][i * 6 + 2] == 0) {
                    unit.clearFlags(1 << GameState.scriptArgs[GameState.scriptIndex][i * 6 + 1]);
                } else {
                    unit.addFlags(1 << GameState.scriptArgs[GameState.scriptIndex][i * 6 + 1]);
                }
                break;
            }
            case 113: // 71
            {
                Unit unit = Unit.findByUid(0, GameState.scriptArgs[GameState.scriptIndex][i * 6]);
                // Removes the unit with the stored map id from the node list.
                NodeSorter.unlink(unit);
                break;
            }
            case 114: // 72
            {
                Unit unit = Unit.findByUid(0, GameState.scriptArgs[GameState.scriptIndex][i * 6]);
                // Places the unit relative to the player by args 1 and 2 with no walk; game mode
                // 19 also plays 42.
                unit.posX = GameState.playerUnit.posX + GameState.scriptArgs[GameState.scriptIndex][i * 6 + 1];
                unit.posY = GameState.playerUnit.posY + GameState.scriptArgs[GameState.scriptIndex][i * 6 + 2];
                unit.targetX = unit.posX;
                unit.targetY = unit.posY;
                if (GameState.gameMode == 19) {
                    GameController.playIfEnabled(42);
                }

                break;
            }

            case 115: // 73
            {
                Unit unit = Unit.findByUid(0, GameState.scriptArgs[GameState.scriptIndex][i * 6]);
                // Moves the unit relative to the player through moveUnit, which, unlike opcode
                // 111, adds the player's position to the offsets.
                moveUnit(unit, GameState.scriptArgs[GameState.scriptIndex][i * 6 + 1],
                        GameState.scriptArgs[GameState.scriptIndex][i * 6 + 2]);
                break;
            }

            }
        }
    }

    /**
     * Runs the job at the head of the action queue and removes it from the queue.
     */
    private static void processActionQueue() {
        // Runs the head entry only when neighborIndex is 0 or that neighbour's animals entry 5 is
        // positive. Otherwise the else branch empties the whole queue and plays 55.
        if (GameState.neighborIndex == 0 || GameState.animals[GameState.neighborIndex - 1][5] > 0) {
            switch (GameState.queueKind[GameState.queueHead]) {
            default:
                break;

            case 0:
                // Kind 0 plays 46 and calls tryCommit on the unit.
                GameController.playIfEnabled(46);
                GameState.queueUnit[GameState.queueHead].tryCommit();

                break;

            case 1:
                // Once cancelQueue is set, every later kind-1 entry is dropped at once and, unlike
                // other entries, does not reach advanceTimer.
                if (GameState.cancelQueue) {
                    dequeueAction();
                    return;
                }
                GameController.playIfEnabled(39);
                // Type 49 units need 1 free slot, all others 3, plus one more when the unit has
                // flag 1024. With neighborIndex 0 the entry is refused when the distinct items
                // held plus either sumBonusCounts(2) or slotCount plus that need exceeds capacity.
                // With capacity 50, 46 items held, a bonus count of 2 and the flag set, 46 + 2 + 1
                // + 1 = 50 still fits.
                if (GameState.queueUnit[GameState.queueHead].type == 49) {
                    int extraSlot = (GameState.queueUnit[GameState.queueHead]).hasFlags(1024) ? 1 : 0;
                    if (GameState.neighborIndex == 0
                            && GameEngine.countItems(5) + Unit.sumBonusCounts(2) + 1
                                    + extraSlot > Renderer.getCapacity()
                            || GameState.neighborIndex == 0
                                    && GameEngine.countItems(5) + GameState.slotCount + 1 + extraSlot > Renderer.getCapacity()) {
                        // A refusal sets cancelQueue, opens the selection panel and names the
                        // missing slot count in the notice, or shows message 471/477 when storage
                        // is already full. The entry still gets its timer step and is removed
                        // below.
                        GameState.cancelQueue = true;
                        Stages.openSelectionPanel(false, 1, GameState.pageIndex);

                        if (GameEngine.countItems(5) < Renderer.getCapacity()) {
                            GameState.showNotice(GameController.getText(475),
                                    MathUtil.replaceToken(GameController.getText(476), "%slots",
                                            (new StringBuffer()).append("").append(GameRules.formatNumber(extraSlot + 1)).toString()),
                                    7, 0);
                        } else {
                            Renderer.showMessage(471, 477, 7, 0);
                        }
                    } else {
                        // Reserves the one slot before the harvest runs.
                        Renderer.reserveSlots(1);
                        GameState.queueUnit[GameState.queueHead].harvest();
                    }
                } else {
                    // Same test and notices as the type 49 branch, with 3 slots instead of 1.
                    int extraSlot = (GameState.queueUnit[GameState.queueHead]).hasFlags(1024) ? 1 : 0;
                    if (GameState.neighborIndex == 0
                            && GameEngine.countItems(5) + Unit.sumBonusCounts(2) + 3
                                    + extraSlot > Renderer.getCapacity()
                            || GameState.neighborIndex == 0
                                    && GameEngine.countItems(5) + GameState.slotCount + 3 + extraSlot > Renderer.getCapacity()) {
                        GameState.cancelQueue = true;
                        Stages.openSelectionPanel(false, 1, GameState.pageIndex);
                        if (GameEngine.countItems(5) < Renderer.getCapacity()) {
                            GameState.showNotice(GameController.getText(475),
                                    MathUtil.replaceToken(GameController.getText(476), "%slots",
                                            (new StringBuffer()).append("").append(GameRules.formatNumber(extraSlot + 3)).toString()),
                                    7, 0);
                        } else {
                            Renderer.showMessage(471, 477, 7, 0);
                        }
                    } else {
                        // Reserves the three slots before finishWait runs.
                        Renderer.reserveSlots(3);
                        GameState.queueUnit[GameState.queueHead].finishWait();
                    }
                }
                break;

            case 4:
                // Kind 4 collects and kind 5 sets the unit to state 1, with no capacity check.
                GameState.queueUnit[GameState.queueHead].collect();
                break;

            case 5:
                GameState.queueUnit[GameState.queueHead].setState(1);
                break;

            case 2:
                // Kind 2 finishes the build and tracks event 10 for the unit's card type.
                GameState.queueUnit[GameState.queueHead].finishBuild();
                GameState.trackEvent(GameState.queueUnit[GameState.queueHead].cardType, 1, 10);
                break;

            case 6:
                // Kind 6 clears the unit's drawn state and collision footprint, spawns a type 47
                // effect at its position, and sets action 9 with model id and frame -1.
                Unit unit = GameState.queueUnit[GameState.queueHead];
                unit.clearDrawn();
                clearOccupied(unit);
                Unit effect = Unit.create(47, 2, new int[]{0, 0, 14});
                effect.setEffect(unit.posX, unit.posY, 10, 1000, false, false, 1);
                unit.action = 9;
                unit.modelId = -1;
                unit.modelFrame = -1;
                break;

            case 7:
                // Each non-zero drop count needs one extra slot when the unit is delivered; 2
                // primary and 0 secondary drops on a delivered unit need 3 slots. When
                // neighborIndex is non-zero the capacity check is skipped.
                int primarySlots = GameState.queueUnit[GameState.queueHead].primaryDrops;
                int secondarySlots = GameState.queueUnit[GameState.queueHead].secondaryDrops;
                if (GameState.queueUnit[GameState.queueHead].delivered) {
                    if (primarySlots > 0) {
                        primarySlots++;
                    }
                    if (secondarySlots > 0) {
                        secondarySlots++;
                    }
                }
                if (GameState.neighborIndex == 0 && GameEngine.countItems(5) + primarySlots + secondarySlots <= Renderer.getCapacity()
                        || GameState.neighborIndex != 0) {
                    GameState.queueUnit[GameState.queueHead].startCollect();
                } else if (GameEngine.countItems(5) < Renderer.getCapacity()) {
                    GameState.showNotice(GameController.getText(475),
                            MathUtil.replaceToken(GameController.getText(476), "%slots",
                                    (new StringBuffer()).append("").append(GameRules.formatNumber(primarySlots + secondarySlots)).toString()),
                            7, 0);
                } else {
                    Renderer.showMessage(471, 477, 7, 0);
                }

                break;
            }

            // With a neighbour set, every entry that runs lowers the current slot by 1 and tracks
            // event 24, keyed by slotBaseIds[0] + neighborIndex − 1.
            if (GameState.neighborIndex != 0) {
                ScreenLogic.adjustCurrentSlot(-1);
                if (GameState.neighborIndex >= 1) {
                    GameState.trackEvent(GameState.slotBaseIds[0] + GameState.neighborIndex - 1, 1, 24);
                }
            }

            // The head's timer delta goes to advanceTimer before the entry is removed, and kind 1
            // and 7 refusals reach this point as well.
            advanceTimer(GameState.queueTimerDelta[GameState.queueHead]);
            dequeueAction();
        } else {
            while (GameState.actionQueueCount > 0) {
                dequeueAction();
            }
            GameController.playIfEnabled(55);
        }
    }

    /**
     * Reads the cutscene scripts of the current game mode from resource /10.
     */
    static final void loadScripts() {
        // Reads entry gameMode of pack /10. The data starts with a group count byte; each group
        // skips 2 bytes, then holds a count byte and that many entries. Each entry starts with a
        // type byte: types 0 and 1 skip one byte, and type 2 skips one byte and reads a short map
        // id that the unit opcodes after it store as arg 0.
        GameController.showLevelBackground(GameState.gameMode);
        MathUtil.openPack("/10");
        // The pack is closed right after packData returns, and parsing then works on the byte
        // array alone.
        byte storage[] = MathUtil.packData(GameState.gameMode);
        MathUtil.closePack();
        int i = 0;
        int groupCount = MathUtil.readByte(storage, 0);
        i++;
        for (int k = 0; k < groupCount; k++) {
            i += 2;
            int entryCount = MathUtil.readByte(storage, i);
            i++;
            for (int entry = 0; entry < entryCount; entry++) {
                int entryType = MathUtil.readByte(storage, i);
                i++;

                short mapId = 0;
                switch (entryType) {
                default:
                    break;

                case 0:
                case 1:
                    i++;
                    break;

                case 2:
                    i++;
                    mapId = MathUtil.readShort(storage, i);
                    i += 2;
                    break;
                }

                // Each entry carries a short script count. The script arrays are allocated at the
                // first entry of a group and sized by that entry's count.
                GameState.scriptCount = MathUtil.readShort(storage, i);
                i += 2;
                if (entry == 0) {
                    GameState.scriptCodes = new short[GameState.scriptCount][];
                    GameState.scriptArgs = new int[GameState.scriptCount][];
                    GameState.scriptIds = new short[GameState.scriptCount];
                }
                for (int n = 0; n < GameState.scriptCount; n++) {
                    short scriptId = MathUtil.readShort(storage, i);
                    i += 2;
                    // scriptSlot maps the id to its array position, and scriptIdMax ends one past
                    // the largest id read.
                    int pos = GameState.scriptSlot(scriptId);
                    GameState.scriptIds[pos] = scriptId;
                    if (GameState.scriptIdMax < GameState.scriptIds[pos] + 1) {
                        GameState.scriptIdMax = (short) (GameState.scriptIds[pos] + 1);
                    }
                    // The opcode count is a single byte. A new slot gets that many opcodes; a slot
                    // seen before is grown by resizeScript.
                    int opCount = MathUtil.readByte(storage, i);
                    i++;
                    if (GameState.scriptCodes[pos] == null) {
                        GameState.scriptCodes[pos] = new short[opCount];
                        // Every opcode reserves 6 argument ints at index op*6, whatever the number
                        // of operands it actually reads.
                        GameState.scriptArgs[pos] = new int[opCount * 6];
                    } else {
                        GameState.resizeScript(pos, opCount);
                    }
                    // When a script id shows up again, its arrays are grown by opCount and the new
                    // opcodes fill only the tail starting at firstOp.
                    int firstOp = GameState.scriptCodes[pos].length - opCount;
                    int opEnd = GameState.scriptCodes[pos].length;
                    for (int op = firstOp; op < opEnd; op++) {
                        short opcode = MathUtil.readByte(storage, i);
                        i++;
                        GameState.scriptCodes[pos][op] = opcode;
                        // Each opcode reads its own operand layout, and i must advance by exactly
                        // the bytes it uses. Opcodes 21, 22 and 111 to 116 take the entry's map id
                        // as arg 0 instead of reading it; an opcode with no case reads no
                        // operands.
                        switch (opcode) {
                        default:
                            break;

                        case 11: // 0B
                            GameState.scriptArgs[pos][op * 6] = MathUtil.readShort(storage, i);
                            i += 2;
                            GameState.scriptArgs[pos][op * 6 + 1] = MathUtil.readShort(storage, i);
                            i += 2;
                            break;

                        case 12: // 0C
                            GameState.scriptArgs[pos][op * 6] = MathUtil.readShort(storage, i);
                            i += 2;
                            GameState.scriptArgs[pos][op * 6 + 1] = MathUtil.readShort(storage, i);
                            i += 2;
                            break;

                        case 107: // 6B
                        case 102: // 66
                            GameState.scriptArgs[pos][op * 6] = MathUtil.readShort(storage, i);
                            i += 2;
                            break;

                        case 21: // 15
                            GameState.scriptArgs[pos][op * 6] = mapId;
                            GameState.scriptArgs[pos][op * 6 + 1] = MathUtil.readShort(storage, i);
                            i += 2;
                            GameState.scriptArgs[pos][op * 6 + 2] = MathUtil.readShort(storage, i);
                            i += 2;
                            break;

                        case 22: // 16
                            GameState.scriptArgs[pos][op * 6] = mapId;
                            // Opcode 22 reads two single bytes, the animation and the repeat
                            // switch that runScript uses.
                            GameState.scriptArgs[pos][op * 6 + 1] = MathUtil.readByte(storage, i);
                            i++;
                            GameState.scriptArgs[pos][op * 6 + 2] = MathUtil.readByte(storage, i);
                            i++;
                            break;

                        case 103: // 67
                        case 104: // 68
                        case 105: // 69
                        case 108: // 6C
                        case 109: // 6D
                            GameState.scriptArgs[pos][op * 6] = MathUtil.readShort(storage, i);
                            i += 2;
                            GameState.scriptArgs[pos][op * 6 + 1] = MathUtil.readShort(storage, i);
                            i += 2;
                            GameState.scriptArgs[pos][op * 6 + 2] = MathUtil.readShort(storage, i);
                            i += 2;
                            GameState.scriptArgs[pos][op * 6 + 3] = MathUtil.readShort(storage, i);
                            i += 2;
                            break;

                        case 106: // 6A
                            GameState.scriptArgs[pos][op * 6] = MathUtil.readShort(storage, i);
                            i += 2;
                            GameState.scriptArgs[pos][op * 6 + 1] = MathUtil.readShort(storage, i);
                            i += 2;
                            break;

                        case 110: // 6E
                            GameState.scriptArgs[pos][op * 6] = MathUtil.readShort(storage, i);
                            i += 2;
                            GameState.scriptArgs[pos][op * 6 + 1] = MathUtil.readShort(storage, i);
                            i += 2;
                            GameState.scriptArgs[pos][op * 6 + 2] = MathUtil.readShort(storage, i);
                            i += 2;
                            break;

                        case 113: // 71
                            GameState.scriptArgs[pos][op * 6] = mapId;
                            break;

                        case 111: // 6F
                            GameState.scriptArgs[pos][op * 6] = mapId;
                            GameState.scriptArgs[pos][op * 6 + 1] = MathUtil.readShort(storage, i);
                            i += 2;
                            GameState.scriptArgs[pos][op * 6 + 2] = MathUtil.readShort(storage, i);
                            i += 2;
                            break;

                        case 115: // 73
                            GameState.scriptArgs[pos][op * 6] = mapId;
                            GameState.scriptArgs[pos][op * 6 + 1] = MathUtil.readShort(storage, i);
                            i += 2;
                            GameState.scriptArgs[pos][op * 6 + 2] = MathUtil.readShort(storage, i);
                            i += 2;
                            break;

                        case 112: // 70
                            GameState.scriptArgs[pos][op * 6] = mapId;
                            GameState.scriptArgs[pos][op * 6 + 1] = MathUtil.readShort(storage, i);
                            i += 2;
                            GameState.scriptArgs[pos][op * 6 + 2] = MathUtil.readShort(storage, i);
                            i += 2;
                            break;

                        case 114: // 72
                            GameState.scriptArgs[pos][op * 6] = mapId;
                            GameState.scriptArgs[pos][op * 6 + 1] = MathUtil.readShort(storage, i);
                            i += 2;
                            GameState.scriptArgs[pos][op * 6 + 2] = MathUtil.readShort(storage, i);
                            i += 2;
                            break;

                        case 116: // 74
                            GameState.scriptArgs[pos][op * 6] = mapId;
                            break;
                        }
                    }

                }

            }

        }

        // After parsing, scriptCount becomes the length of the id array, which tickScript and
        // runScriptSteps use as the script total.
        GameState.scriptCount = GameState.scriptIds.length;

        // Releases audio gameMode + 1, then reloads sprite 81 from pack /5 on every platform
        // except 7.
        GameController.releaseAudio(GameState.gameMode + 1);
        MathUtil.openPack("/5");
        if (GameState.platformId != 7) {
            GameState.images[81] = GameState.loadSprite(81, 1, true, false);
        }
        MathUtil.closePack();
    }

    static void runScriptSteps() {
        // Skips the rest of the scenes. For each script from scriptIndex on, the movement opcodes
        // jump to their end positions, then nextScript advances and already starts the next script
        // through runScript, whose moves are snapped on the next pass. After the last script,
        // nextScript has requested the pop and the loop ends.
        while (GameState.scriptIndex < GameState.scriptCount) {
            for (int i = 0; i < GameState.scriptCodes[GameState.scriptIndex].length; i++) {
                switch (GameState.scriptCodes[GameState.scriptIndex][i]) {
                default:
                    break;

                case 11: // 0B
                    GameState.playerUnit.posX = GameState.scriptArgs[GameState.scriptIndex][i * 6];
                    GameState.playerUnit.posY = GameState.scriptArgs[GameState.scriptIndex][i * 6 + 1];
                    break;

                case 12: // 0C
                    // Sets the player's position to its target minus half the screen, the same
                    // relation tickScript tests to count opcode 12 as finished.
                    GameState.playerUnit.posX = GameState.playerUnit.targetX - (MathUtil.screenWidth() >> 1);
                    GameState.playerUnit.posY = GameState.playerUnit.targetY - (MathUtil.screenHeight() >> 1);
                    break;

                case 109: // 6D
                case 104: // 68
                {
                    Unit units[] = new Unit[2];
                    Unit.collectSubtype(0, GameState.scriptArgs[GameState.scriptIndex][i * 6],
                            GameState.scriptArgs[GameState.scriptIndex][i * 6 + 1], units, 1);
                    // Type 13 units get the same half-screen offset through setPosition; other
                    // units copy their target into their position.
                    switch (units[0].type) {
                    case 13:
                        units[0].setPosition(units[0].targetX - (MathUtil.screenWidth() >> 1), units[0].targetY - (MathUtil.screenHeight() >> 1));
                        break;

                    default:
                        units[0].posX = units[0].targetX;
                        units[0].posY = units[0].targetY;
                        break;
                    }
                    break;
                }
                case 115: // 73
                case 111: // 6F
                {
                    Unit unit = Unit.findByUid(0, GameState.scriptArgs[GameState.scriptIndex][i * 6]);
                    // Opcodes 111 and 115 finish by copying the target into the position.
                    unit.posX = unit.targetX;
                    unit.posY = unit.targetY;

                    break;
                }

                case 114: // 72
                {
                    Unit unit = Unit.findByUid(0, GameState.scriptArgs[GameState.scriptIndex][i * 6]);
                    // Opcode 114 applies the offset from the player again.
                    unit.posX = GameState.playerUnit.posX + GameState.scriptArgs[GameState.scriptIndex][i * 6 + 1];
                    unit.posY = GameState.playerUnit.posY + GameState.scriptArgs[GameState.scriptIndex][i * 6 + 2];
                    break;
                }
                }

            }

            nextScript();
        }
    }

    /**
     * Tests whether an x/y pair is inside the 96x96 tile grid.
     */
    static boolean isInBounds(int x, int y) {
        // Both ranges are half-open, so valid coordinates run from 0 to 95 on each axis.
        if (x >= 0 && x < 96 && y >= 0 && y < 96) {
            return true;
        }
        return false;
    }

    /**
     * Adds an amount to the given balance if it still fits under the storage
     * limit; otherwise shows the storage-full banner.
     */
    static boolean tryAddToStorage(int amount, int currency) {
        // The limit is spaceFactor times the number of card 1005 units; with a factor of 25 and 2
        // such units it is 50, so 48 used plus 3 is refused. A refusal sets bannerKind 1, queues
        // action 17 and leaves the balance unchanged.
        int usedSpace = GameState.getUsedSpace();
        if (usedSpace + amount > GameState.spaceFactor * NodeRefresh.countByCard(0, 1005)) {
            GameState.bannerKind = 1;
            GameController.queueAction(17);
            return false;
        }
        GameState.addBalance(currency, amount);
        WorldController.scheduleRestart();
        return true;
    }

    static void addCoins(int delta) {
        // Clamps the new balance into 0 to maxCoins; 900 coins with maxCoins 1000 and a delta of
        // 250 give 1000. Only positive deltas are tracked, and the event gets the requested delta
        // rather than the amount actually added.
        GameState.setCoins((GameState.getCoins() + delta < 0)
                ? 0
                : (GameState.getCoins() + delta > GameState.maxCoins ? GameState.maxCoins : GameState.getCoins() + delta));
        WorldController.scheduleRestart();
        if (delta > 0) {
            GameState.trackEvent(0, delta, 11);
        }
    }

    /**
     * Resets the timer once it has reached its maximum and updates the timer
     * widget.
     */
    static boolean checkTimer() {
        // A full timer goes back to 0, field 7 of widget 33 on layer 1 is set to -1 and its
        // animation stops, undoing what advanceTimer started when the timer filled.
        if (GameState.timer >= GameState.timerMax) {
            GameState.timer = 0;
            GameState.tileData[1][33][7] = -1;
            Renderer.stopAnimation(1, 33);
            WorldController.scheduleRestart();
            return true;
        }
        return false;
    }

    /**
     * Initializes the level stats from table 5 and sets up the per-level step
     * thresholds and rewards.
     */
    static void initLevel(boolean startFunds) {
        // Starts at level 1 with zero steps. Only with startFunds are coins and gems taken from
        // startBalance and the one category-2 item added.
        GameState.setCurrentLevel(1);
        GameState.setLevelSteps(0);
        if (startFunds) {
            GameState.setCoins(GameState.startBalance[0]);
            GameState.setGems(GameState.startBalance[1]);
            GameState.addItem(2, 0, 1); // a stored decoration, taken out at tutorial steps 50-52
        }
        // Copies columns 1 to 3 of the first 99 rows of table 5. Row L gives the goal that
        // getLevelStepGoal returns at level L and the bonuses advanceLevel reads when the player
        // reaches level L + 1.
        GameState.levelGains = new int[99];
        GameState.levelBonusA = new int[99];
        GameState.levelBonusB = new short[99];
        IntTable levelsTable = IntTable.load(5);
        for (int i = 0; i < 99; i++) {
            GameState.levelGains[i] = levelsTable.values[i][1];
            GameState.levelBonusA[i] = levelsTable.values[i][2];
            GameState.levelBonusB[i] = (short) levelsTable.values[i][3];
        }

        // All three caps start at 10; advanceLevel raises them from table 27 and sets them to 100
        // at level 50.
        GameState.setMachineCap(10);
        GameState.setAnimalCap(10);
        GameState.setBuildingCap(10);
        // Six hero counters and six levels; addPart adds into heroCounts by part index.
        GameState.heroCounts = new int[6];
        GameState.heroLevels = new int[6];
        for (int i = 0; i < 6; i++) {
            GameState.setHeroSlot(i, 0);
        }
    }

    /**
     * Checks whether a progression-gated item or action has been unlocked for the
     * player.
     */
    static boolean isUnlocked(int idx) {
        // A negative index returns false without touching the array; otherwise the bought flag of
        // that land region decides.
        if (idx > -1) {
            return GameState.landRegionsBought[idx];
        }
        return false;
    }

    /**
     * Accumulates generated steps into the level bar and consumes the next-level
     * threshold, advancing as many levels as the gain total allows.
     */
    static void processLevelGains(int count) {
        // From level 50 on the gain is dropped before it is stored, so steps stop growing at that
        // level.
        int levelSteps = GameState.getLevelSteps();
        if (GameState.getLevel() >= 50) {
            return;
        }
        levelSteps += count;
        GameState.setLevelSteps(levelSteps);
        GameState.refreshLevel();
        int maxStep = getLevelStepGoal();
        // The loop works on the steps read back from GameState after refreshLevel. With 80 stored,
        // a gain of 250 and goals of 100 and 150 for the next two levels, two level-ups leave 80.
        levelSteps = GameState.getLevelSteps();
        // Consumes thresholds in a loop so one large gain can advance several levels. The maxStep
        // > 0 check stops an endless loop on a zero threshold, although getLevelStepGoal never
        // returns less than 1.
        while (maxStep > 0 && levelSteps >= maxStep) {
            GameState.setLevelSteps(levelSteps -= maxStep);
            GameEngine.advanceLevel();
            maxStep = getLevelStepGoal();
        }
        WorldController.scheduleRestart();
    }

    /**
     * Loads the category list from table 13 for the given mode, resets the list
     * viewport and shows its rows.
     */
    static void enterMode(int mode) {
        // Clears the selection first, then loads table 13 as the category list. Only names and
        // icons are filled, and item ids and prices are nulled; the state-3 painter in onListState
        // skips prices for exactly this list (mode 0, sub -1, tab other than 4).
        updateSelection(-1);
        GameState.listMode = mode;
        GameState.listSub = -1;
        GameState.listCount = 0;
        GameState.listOffset = 0;
        IntTable tbl = IntTable.load(13);

        int rows = tbl.rowCount;
        // In panel mode 0 the navigation grid is sized to the table's row count.
        if (GameState.panelMode == 0) {
            GameCommands.initGrid(rows, 3, 1);
        }
        if (tbl != null) {
            GameState.slotNameIds = new int[rows];
            GameState.slotItemIds = null;
            GameState.slotCountA = new int[rows];
            GameState.slotDuration = new int[rows];
            GameState.slotValue = new int[rows];
            GameState.slotCostCoins = null;
            GameState.slotCostGems = null;
            GameState.slotIconA = new int[rows];
            GameState.slotIconB = new int[rows];
            GameState.slotBonus = new int[rows];
            GameState.slotAux = new int[rows];
            GameState.slotStock = new int[rows];
            GameState.slotLocked = new boolean[rows];
        }

        for (int i = 0; i < rows; i++) {

            GameState.slotIconA[i] = tbl.values[i][2];
            GameState.slotIconB[i] = tbl.values[i][3];
            GameState.slotNameIds[i] = tbl.values[i][1];
            // Only entries inside the 3-row window at scrollIndex are drawn, as locked rows, while
            // listCount counts every row.
            if (i >= GameState.scrollIndex && i < 3 + GameState.scrollIndex) {
                updateSlotRow(i, true, true);
            }
            GameState.listCount++;
        }
        // Tutorial steps 13 and 14 both continue at 14. Widget 122 is disabled; in mode 0 only the
        // second view row (widget 47) and widget 14 stay touchable, and every action widget 46,
        // 60, 74, 88 and 102 is turned off.
        if (GameState.tutorialStep == 13 || GameState.tutorialStep == 14) {
            GameState.tutorialStep = 14;
            Renderer.setTouchable(2, 122, false);
            GameRules.setTileEnabled(2, 122, false);
            if (mode == 0) {
                // panelMode decides whether widget 133 or widget 127 shows.
                if (GameState.panelMode == 0) {
                    GameRules.setTileEnabled(2, 126, false);
                    GameRules.setTileEnabled(2, 127, false);
                    GameRules.setTileEnabled(2, 131, false);
                    GameRules.setTileEnabled(2, 133, true);
                } else {
                    GameRules.setTileEnabled(2, 133, false);
                    GameRules.setTileEnabled(2, 126, false);
                    GameRules.setTileEnabled(2, 127, true);
                    GameRules.setTileEnabled(2, 131, false);
                }
                Renderer.setTouchable(2, 33, false);
                Renderer.setTouchable(2, 47, true);
                Renderer.setTouchable(2, 61, false);
                Renderer.setTouchable(2, 75, false);
                Renderer.setTouchable(2, 89, false);
                GameRules.setTileEnabled(2, 14, true);
                Renderer.setTouchable(2, 11, false);
                Renderer.setTouchable(2, 14, true);
                Renderer.setTouchable(2, 15, false);
                Renderer.setTouchable(2, 16, false);
                Renderer.setTouchable(2, 17, false);
                Renderer.setTouchable(2, 46, false);
                Renderer.setTouchable(2, 60, false);
                Renderer.setTouchable(2, 74, false);
                Renderer.setTouchable(2, 88, false);
                Renderer.setTouchable(2, 102, false);

                GameRules.setTileEnabled(2, 46, false);
                GameRules.setTileEnabled(2, 60, false);
                GameRules.setTileEnabled(2, 74, false);
                GameRules.setTileEnabled(2, 88, false);
                GameRules.setTileEnabled(2, 102, false);
            }
        }
        // Layer flag 1 is set in tutorial step 14 and not cleared otherwise; loadShopItems clears
        // it outside the tutorial.
        GameRules.setActiveLayer(2);
        if (GameState.tutorialStep == 14) {
            GameRules.setFlag(0, 1);
        }

    }

    /**
     * Both counts are stored encoded. When the decoded owned and limit values differ the limit is
     * returned, so in both branches the result equals the decoded limit.
     */
    static int getOwnedCount(int category, int key) {
        int decOwned = GameState.decodeValue(GameState.ownedCounts[category][key]);
        int decLimit = GameState.decodeValue(GameState.limitCounts[category][key]);
        if (decOwned != decLimit) {
            return decLimit;
        } else {
            return decOwned;
        }
    }

    /**
     * State handler for the shop list screen: initialization, list loading,
     * key handling, scrolling and painting.
     */
    static boolean onListState(int state) throws Exception {
        if (state == 0) {
            // State 0 resets paging, focus and the pending command, drops the slot arrays and
            // labels widget 1 with text 121; the list itself is loaded in state 1.
            GameState.panelMode = 0;
            // Path ids 11 and 14 to 17 define the panel-0 navigation path; state 2 restores the
            // same path when pathCopy[0] is no longer 11.
            int pathIds[] = {0x0b, 0x0e, 0x0f, 0x10, 0x11};
            GameState.slotTotal = 0;
            GameState.scrollIndex = 0;
            GameCommands.setPathData(0, pathIds, 5, 1);
            GameState.pageRow = 0;
            GameState.pageStep = 0;
            GameState.prevSlotTotal = 0;
            GameState.focusSlot = -1;
            GameState.pendingCommand = -1;
            GameRules.clearImageCache();
            GameSetup.releaseResourceBlock(2);
            GameRules.setActiveLayer(2);
            GameState.slotNameIds = null;
            GameState.slotItemIds = null;
            GameState.slotCountA = null;
            GameState.slotDuration = null;
            GameState.slotValue = null;
            GameState.slotCostCoins = null;
            GameState.slotCostGems = null;
            GameState.slotIconA = null;
            GameState.slotIconB = null;
            GameState.slotBonus = null;
            GameState.slotAux = null;
            GameState.slotStock = null;
            GameState.slotLocked = null;
            GameController.setLabel(GameController.getText(121), 2, 1);

            // Field 18 of widget 122 set to 1 is what the key-19 handler in state 2 checks before
            // going back or queueing widget 122.
            GameState.tileData[2][122][18] = 1;
        }
        if (state == 1) {
            // Mode 0 shows the item list for tab 4, with sub -1, or the category list otherwise.
            // Other modes load their table with the current listSub, which loadShopItems uses for
            // filtering only in mode 0.
            if (GameState.listMode == 0) {
                if (GameState.tabMode == 4) {
                    loadShopItems(GameState.listMode, -1);
                } else {
                    enterMode(0);
                }
            } else {
                loadShopItems(GameState.listMode, GameState.listSub);
            }

            ScreenLogic.selectTab(GameState.tabMode);
            GameState.selectedSlot = -1;
            GameState.pendingCommand = -1;
            GameState.focusSlot = -1;
            GameState.listOffset = 0;
            // The number of type-49 units is kept for the count label that state 3 paints over the
            // first mode-2 entry.
            GameState.ownedUnitCount = NodeQueries.countMatching(0, 49);
            // Widgets 8 and 9 follow iapEnabled only for event 160 outside the tutorial; otherwise
            // widget 4 can't be touched and 8 and 9 are hidden.
            if (GameState.tutorialStep == -1 && GameState.eventId == 160) {
                GameRules.setTileEnabled(2, 9, GameState.iapEnabled);
                GameRules.setTileEnabled(2, 8, GameState.iapEnabled);
            } else {
                Renderer.setTouchable(2, 4, false);
                GameRules.setTileEnabled(2, 9, false);
                GameRules.setTileEnabled(2, 8, false);
            }
            Renderer.rebuildScrollGroups(2);
        }

        if (state == 5) {
            // State 5 clears the selection and drops the slot arrays except the two icon arrays,
            // clears layer flag 1 and unloads layer 2.
            updateSelection(-1);
            GameState.slotNameIds = null;
            GameState.slotItemIds = null;
            GameState.slotCountA = null;
            GameState.slotDuration = null;
            GameState.slotValue = null;
            GameState.slotCostCoins = null;
            GameState.slotCostGems = null;
            GameState.slotBonus = null;
            GameState.slotAux = null;
            GameState.slotStock = null;
            GameState.slotLocked = null;
            GameRules.clearFlag(0, 1);
            GameState.unloadLayer(2);
        }

        if (state == 2) {
            // With no pending message, the navigation path is restored if something replaced it,
            // and slotTotal is recomputed as pageRow plus pageStep.
            if ((GameState.lastMessage == "" || GameState.lastMessage == null) && GameState.pathCopy[0] != 11) {
                GameCommands.setPathData(0, new int[]{0x0b, 0x0e, 0x0f, 0x10, 0x11}, 5, 1);
                GameState.slotTotal = GameState.pageRow + GameState.pageStep;
            }

            // The grid is resized whenever the list length differs from gridColumn, which covers
            // lists reloaded while the screen is open.
            if (GameState.listCount != GameState.gridColumn) {
                GameCommands.initGrid(GameState.listCount, 3, 1);
            }

            if (GameState.tutorialStep == 41) {
                GameState.pendingCommand = -1;
            }

            int input = MathUtil.getKeyCode();
            // Key 16 queues widget 9 of layer 2 (0x20009) when that widget is active.
            if (input == 16 && GameRules.isTileActive(2, 9)) {
                GameController.playIfEnabled(60);
                GameState.pendingCommand = 0x20009;
            }

            if (GameState.panelMode == 0) {

                // Widgets 12 and 13 show only while pageRow is not 0; the list scroll arrows 29
                // and 30 are hidden in this panel.
                if (GameState.pageRow != 0) {
                    GameRules.setTileEnabled(2, 12, true);
                } else {
                    GameRules.setTileEnabled(2, 12, false);
                }
                if (GameState.pageRow != 0) {
                    GameRules.setTileEnabled(2, 13, true);
                } else {
                    GameRules.setTileEnabled(2, 13, false);
                }
                GameRules.setTileEnabled(2, 29, false);
                GameRules.setTileEnabled(2, 30, false);
                // Keys 3 and 10 move back unless slotTotal is 0, and keys 4 and 12 move forward
                // unless it is 4; tutorial steps 41 and 14 block both.
                if (GameState.tutorialStep != 41
                        && GameState.tutorialStep != 14
                        && ((input == 3 || input == 10) && GameState.slotTotal != 0
                                || (input == 4 || input == 12) && GameState.slotTotal != 4)) {
                    WorldController.navigateList();
                }
                // pageStep runs from 0 to 4 within a page, and pageRow counts the pages moved. A
                // jump of 4 goes to one end of the page. Step 3 plus 1 becomes 4, step 4 plus 1
                // raises pageRow, and step 0 minus 1 lowers it.
                if (GameState.slotTotal != GameState.prevSlotTotal) {
                    int slotDelta = GameState.slotTotal - GameState.prevSlotTotal;
                    GameState.prevSlotTotal = GameState.slotTotal;
                    if (slotDelta == 4) {
                        GameState.pageStep = 4;
                        GameState.pageRow = 0;
                    } else if (slotDelta == -4) {
                        GameState.pageStep = 0;
                        GameState.pageRow = 0;
                    } else if (GameState.pageStep + slotDelta > 4) {
                        GameState.pageRow++;
                    } else if (GameState.pageStep + slotDelta == -1) {
                        GameState.pageStep = 0;
                        GameState.pageRow--;
                    } else {
                        GameState.pageStep += slotDelta;
                    }
                    GameState.updateDisplayedSlots();
                }

                // Keys 2, 14, 11 and 5 switch to panel 1, the list rows, unless tutorial step 14
                // is not on tab 0. Setting input to -1 consumes the key and also keeps this
                // frame's pending command from being dispatched.
                if (input == 2 || input == 14 || input == 11 || input == 5) {
                    if (GameState.tutorialStep != 14 || GameState.tabMode != 0) {
                        GameController.playIfEnabled(63);
                        GameState.panelMode = 1;
                        if (GameState.tutorialStep == 14) {
                            GameRules.setTileEnabled(2, 127, true);
                            GameRules.setTileEnabled(2, 133, false);
                            GameState.cursorRow = 1;
                        }
                    }
                    if (GameState.tutorialStep == 41) {
                        GameState.cardVisible = false;
                    }

                    input = -1;
                }

            } else if (GameState.panelMode == 1) {
                if (GameState.tutorialStep == 14) {
                    if (GameState.listSub == 1) {
                        GameState.cursorRow = 0;
                    } else {
                        GameState.cursorRow = 1;
                    }
                }

                GameRules.setTileEnabled(2, 12, false);
                GameRules.setTileEnabled(2, 13, false);
                // The scroll arrows show only when there are more than 3 entries: 29 once the list
                // is scrolled, and 30 while entries remain below the window.
                if (GameState.listCount <= 3) {
                    GameRules.setTileEnabled(2, 30, false);
                    GameRules.setTileEnabled(2, 29, false);
                } else {
                    if (GameState.scrollIndex != 0) {
                        GameRules.setTileEnabled(2, 29, true);
                    } else {
                        GameRules.setTileEnabled(2, 29, false);
                    }
                    if (GameState.listCount > GameState.scrollIndex + 3) {
                        GameRules.setTileEnabled(2, 30, true);
                    } else {
                        GameRules.setTileEnabled(2, 30, false);
                    }
                }

                // Keys 1 and 8 return to panel 0 and drop the focus, except in tutorial steps 41,
                // 14 and 13; any other input goes to updateListCursor outside those steps.
                if ((input == 1 || input == 8) && GameState.cursorRow < 3) {
                    if (GameState.tutorialStep != 41
                            && GameState.tutorialStep != 14
                            && GameState.tutorialStep != 13) {
                        GameController.playIfEnabled(63);
                        GameState.selectedSlot = -1;
                        GameState.focusSlot = -1;
                        GameState.panelMode = 0;
                    }
                } else {
                    if (GameState.tutorialStep != 41
                            && GameState.tutorialStep != 14
                            && GameState.tutorialStep != 13) {
                        GameState.updateListCursor();
                    }
                }

                if (input == 5 || input == 11) {
                    // Keys 5 and 11 queue the row's main widget 33 + 14*row when its field 18 is
                    // 1, and play 55 otherwise.
                    if (GameState.tileData[2][33 + 14 * GameState.cursorRow][18] == 1) {
                        // The command packs the layer in the high 16 bits and the widget index in
                        // the low 16 bits, the same layout dispatchCommand's case ids use.
                        GameState.pendingCommand = 33 + 14 * GameState.cursorRow & 0xffff | GameState.currentLayer << 16;
                    } else {
                        GameController.playIfEnabled(55);
                    }
                }

                if (input == 6) {
                    // Key 6 queues the row's action widget 46 + 14*row when its field 10 is 1, the
                    // field updateSlotRow leaves set only where buying is possible.
                    if (GameState.tileData[2][46 + 14 * GameState.cursorRow][10] == 1) {
                        GameState.pendingCommand = 46 + 14 * GameState.cursorRow & 0xffff | GameState.currentLayer << 16;
                        GameController.playIfEnabled(60);
                    }

                }

                // scrollList(0) refills the rows without moving them, except in tutorial step 14,
                // which keeps its fixed rows.
                if (GameState.tutorialStep != 14) {
                    scrollList(0);
                }

            }

            // Key 19 inside a mode-0 subcategory returns to the category list on tab 1 in panel 1;
            // anywhere else it queues widget 122 (0x7a). Both need field 18 of widget 122 to be 1.
            if (input == 19) {
                if (GameState.listMode == 0 && GameState.listSub != -1
                        && GameState.tileData[2][122][18] == 1) {
                    GameController.playIfEnabled(56);
                    GameState.focusSlot = -1;
                    enterMode(0);
                    ScreenLogic.selectTab(1);
                    GameState.panelMode = 1;
                } else if (GameState.tileData[2][122][18] == 1) {
                    GameState.pendingCommand = 0x7a | GameState.currentLayer << 16;
                    GameController.playIfEnabled(56);
                }
            }

            // A queued command is dispatched once and cleared; when the key was consumed this
            // frame it waits for the next frame.
            if (GameState.pendingCommand != -1 && input != -1) {
                GameRules.dispatchCommand(GameState.pendingCommand);
                GameState.pendingCommand = -1;
            }
            if (GameState.panelMode == 0) {
                GameState.highlightRange(2, 117, 118, -1, 3);
            } else {
                GameState.highlightRange(2, 117, 118, GameState.cursorRow, 3);
            }

            if (GameState.tutorialStep > 0) {
                WorldController.runStateMachine();
            }
            // Drag scrolling: past -scrollLimit the list advances one entry while listOffset is
            // below listCount − 6, and past -10 it moves back while listOffset is positive. Layer
            // flag 1, set during the tutorial, blocks both.
            if (GameState.scrollGroups[0] != null && !GameRules.hasFlag(0, 1)) {
                if (GameState.scrollGroups[0][8] < -GameState.scrollLimit && GameState.listOffset < GameState.listCount - 6) {
                    scrollList(1);
                } else if (GameState.scrollGroups[0][8] > -10 && GameState.listOffset > 0) {
                    scrollList(-1);
                }
            }

        }

        if (state == 3) {
            // Widget 124 is hidden when panel 1's cursor row shows its stock widget 45.
            if (GameState.panelMode != 0 && GameRules.isTileActive(2, 45 + 14 * GameState.cursorRow)) {
                GameRules.setTileEnabled(2, 124, false);
            } else {
                GameRules.setTileEnabled(2, 124, true);
            }
            GameSetup.refreshAllTiles(2);

            Renderer.drawLabel(GameRules.formatNumber(GameState.getCoins()), 2, 5, 0, 0);
            Renderer.drawLabel(GameRules.formatNumber(GameState.getGems()), 2, 10, 0, 0);

            // Drawing is clipped to the frame rectangle of widget 31's sprite while the rows are
            // drawn, and the clip is reset to the full screen at the end.
            int[] bounds = new int[4];
            GameState.sprites[GameState.tileData[2][31][5]].getFrameBounds(GameState.tileData[2][31][6], 0, bounds, 0);
            MathUtil.setClip(GameState.tileData[2][31][2] + bounds[0], GameState.tileData[2][31][3] + bounds[1], bounds[2], bounds[3]);

            // count is 3 while at least 3 entries remain past scrollIndex, and the exact remainder
            // otherwise.
            int count = GameState.listCount - GameState.scrollIndex >= 3 ? 3 : GameState.listCount - GameState.scrollIndex;
            for (int z = 0; z < count; z++) {
                Renderer.drawLabel(GameController.getText(GameState.slotNameIds[z + GameState.listOffset + GameState.scrollIndex]), 2,
                        34 + 14 * z, 0, 0);
                // Prices and stock are drawn only for lists that have them: any mode other than
                // the top-level category list, or tab 4.
                if (GameState.listMode != 0 || GameState.listSub != -1
                        || GameState.tabMode == 4 && GameState.listMode == 0 && GameState.listSub == -1) {
                    if (GameRules.isTileActive(2, 38 + 14 * z)) {
                        // Widget 37 shows the coin price when there is one, otherwise a positive
                        // gem price; a row with neither shows no price.
                        if (GameState.slotCostCoins[z + GameState.listOffset + GameState.scrollIndex] > 0) {
                            Renderer.drawLabel((new StringBuffer())
                                    .append("").append(GameState.slotCostCoins[z + GameState.listOffset + GameState.scrollIndex])
                                    .toString(), 2, 37 + 14 * z, 0, 0);
                        } else if (GameState.slotCostGems[z + GameState.listOffset + GameState.scrollIndex] > 0) {
                            Renderer.drawLabel((new StringBuffer())
                                    .append("").append(GameState.slotCostGems[z + GameState.listOffset + GameState.scrollIndex])
                                    .toString(), 2, 37 + 14 * z, 0, 0);
                        }
                    }

                    // Rows with the stock widget active draw text 447 followed by the stock value
                    // into the same widget 37.
                    if (GameRules.isTileActive(2, 45 + 14 * z)) {
                        Renderer.drawLabel((new StringBuffer())
                                .append(GameController.getText(447))
                                .append(Integer.toString(GameState.slotStock[z + GameState.listOffset + GameState.scrollIndex]))
                                .toString(), 2, 37 + 14 * z, 0, 0);
                    }

                }
            }

            // For the selected row, the value, duration and count go into widgets 44, 42 and 40 of
            // that row.
            if (GameState.selectedSlot != -1) {
                Renderer.drawLabel(Integer.toString(GameState.slotValue[GameState.selectedSlot + GameState.listOffset + GameState.scrollIndex]), 2,
                        44 + 14 * GameState.selectedSlot, 0, 0);
                Renderer.drawLabel(GameController.formatDuration(GameState.slotDuration[GameState.selectedSlot + GameState.listOffset + GameState.scrollIndex]), 2,
                        42 + 14 * GameState.selectedSlot, 0, 0);
                Renderer.drawLabel(Integer.toString(GameState.slotCountA[GameState.selectedSlot + GameState.listOffset + GameState.scrollIndex]), 2,
                        40 + 14 * GameState.selectedSlot, 0, 0);
            }

            if (GameState.panelMode != 0 && GameRules.isTileActive(2, 46 + 14 * GameState.cursorRow)) {
                Renderer.drawLabel(GameController.getText(847), 2, 125, 0, 0);
            }

            // Mode 2's first entry at the top of the list shows owned units over the machine cap
            // in widget 32 while the cursor is on row 0.
            if (GameState.selectedSlot != 0) {
                if (GameState.listMode == 2 && GameState.listOffset == 0 && GameState.scrollIndex == 0
                        && GameState.cursorRow == 0) {
                    Renderer.drawLabel((new StringBuffer())
                            .append(Integer.toString(GameState.ownedUnitCount))
                            .append("/")
                            .append(GameState.getMachineCap())
                            .toString(), 2, 32, 0, 0);
                }

            }

            MathUtil.setClip(0, 0, MathUtil.screenWidth(), MathUtil.screenHeight());
        }

        return false;
    }

    /**
     * Scans the queued entries from the head, wrapping with & 63, which equals % 64 for these
     * non-negative indexes. It stops at the first entry with the same kind and the same unit
     * object.
     */
    private static boolean isQueued(int actionId, Unit unit) {
        int i = 0;
        boolean found = false;
        for (int idx = GameState.queueHead; i < GameState.actionQueueCount && !found; idx = ++i + GameState.queueHead & 63) {
            found = GameState.queueKind[idx] == actionId && GameState.queueUnit[idx] == unit;
        }

        return found;
    }

    /**
     * Writes 0 to every cell of the half-open rectangle without a bounds check, so callers pass
     * corners inside the grid. Footprint marks inside it are erased as well.
     */
    static void clearRegion(int startX, int startZ, int endX, int endZ) {
        for (int x = startX; x < endX; x++) {
            for (int z = startZ; z < endZ; z++) {
                GameState.collisionMap[z * 96 + x] = 0;
            }
        }
    }

    /**
     * Sets one capability/permission flag bit.
     */
    static final void setBit(int bitIndex) {
        // Together with isFlagSet it re-enables action kind bitIndex for enqueueAction.
        GameState.flags |= 1 << bitIndex;
    }

    /**
     * State 5, the restart: reached through the loading, which ran the boot script again for it
     * (return state 5), or from GameScreens.onHelpScreenEvent. It shows the loading background
     * (image 33) and goes on to the farm through the loading, as the splash does.
     */
    static boolean onRestartState(int state) throws Exception {
        if (state == 2) {
            // Each update in state 2 resets the state stack to 17.
            GameController.resetStackTo(17);
        }
        if (state == 3) {
            GameState.sprites[33].drawFrame(MathUtil.graphics, 0, 0, 0, 0);
        }
        return false;
    }

    /**
     * Splash screen state handler: reads the platform properties on start, waits
     * before loading, draws the splash image and closes pending resources on exit.
     */
    static boolean onAppState(int appState) throws Exception {
        if (appState == 0) {
            // State 0 marks the first run, selects the startup load script, resets the load state
            // and turns sound on.
            GameState.firstRun = true;
            System.getProperty("microedition.configuration");
            System.getProperty("microedition.profiles");
            System.getProperty("microedition.platform");
            System.getProperty("microedition.encoding");
            System.getProperty("microedition.locale");

            GameState.loadScript = GameState.startupLoadScript;
            GameController.resetLoadState();
            MathUtil.setSoundState(1);
        }
        if (appState == 2) {
            // After more than 8000 ms the stack is reset to 17, and music 21 starts only on the
            // first run; before that, the load script advances each update.
            if (GameState.elapsedTime > 8000) {
                GameController.resetStackTo(17);
                if (GameState.firstRun) {
                    GameState.playMusic(21);
                    GameState.firstRun = false;
                } else {
                    GameController.resetStackTo(17);
                }
            } else {
                GameController.updateScript();
            }
        }
        if (appState == 3) {
            GameState.sprites[19].drawFrame(MathUtil.graphics, 0, 0, 0, 0);
        }
        if (appState == 5) {
            // On exit sound is turned off and the open pack is remembered in pendingResource,
            // which onLoadingState opens again in its state 0.
            MathUtil.setSoundState(-1);
            GameState.pendingResource = MathUtil.currentPack();
            if (GameState.pendingResource != "") {
                MathUtil.closePack();
            }
        }
        return false;
    }

    /**
     * Spends coins directly if the current balance can afford the requested cost.
     */
    static boolean tryRemoveCoins(int cost) {
        // The check keeps addCoins from clamping at 0. A negative delta is not tracked, and
        // addCoins schedules a restart too.
        if (cost <= GameState.getCoins()) {
            addCoins(-cost);
            WorldController.scheduleRestart();
            return true;
        }
        return false;
    }

    /**
     * Counts distinct entries with a positive count, not quantities: owning 3 of one item and 1 of
     * another gives 2. Category 5 counts all five categories, and a category above 5 counts
     * nothing.
     */
    static int countItems(int category) {
        int count = 0;
        for (int i = 0; i < 5; i++) {
            int len = 0;
            switch (i) {
            case 0:
                if (category == 5 || category == i) {
                    len = 117;
                }
                break;

            case 1:
                if (category == 5 || category == i) {
                    len = 20;
                }
                break;

            case 2:
                if (category == 5 || category == i) {
                    len = 63;
                }
                break;

            case 3:
                if (category == 5 || category == i) {
                    len = 64;
                }
                break;

            case 4:
                if (category == 5 || category == i) {
                    len = 10;
                }
                break;
            }

            for (int j = 0; j < len; j++) {
                if (getOwnedCount(i, j) > 0) {
                    count++;
                }
            }

        }

        return count;
    }

    /**
     * Adds to the timer, clamped to its maximum, and marks the timer widget once
     * it is full.
     */
    static void advanceTimer(int delta) {
        // Clamps into 0 to timerMax. Once full, field 7 of widget 33 on layer 1 is set to 0 and
        // its animation started, unless one is already playing; checkTimer undoes both.
        GameState.timer = GameState.timer + delta < 0
                ? 0
                : (GameState.timer + delta > GameState.timerMax ? GameState.timerMax : GameState.timer + delta);
        WorldController.scheduleRestart();
        if (GameState.timer >= GameState.timerMax && !Renderer.isAnimationPlaying(1, 33)) {
            GameState.tileData[1][33][7] = 0;
            Renderer.startAnimation(1, 33, 0, -1);
        }
        // The event is tracked on every call that leaves the timer at its maximum, not only on the
        // first.
        if (GameState.timer == GameState.timerMax) {
            GameState.trackEvent(0, 1, 35);
        }
    }

    /**
     * Loads the rows of the table for the given mode, filtered by sub-category in
     * mode 0, into the list arrays and shows the visible rows.
     */
    static void loadShopItems(int mode, int sub) {
        // Loads table mode as the purchasable list. Column 5 gives each row's list position, so
        // table order does not decide the display order, and rows with -1 there are left out. In
        // mode 0 only rows whose column 9 equals sub are taken.
        updateSelection(-1);
        GameState.listMode = mode;
        GameState.listSub = sub;
        GameState.listCount = 0;
        GameState.listOffset = 0;
        int shown = 0;
        IntTable tbl = IntTable.load(mode);
        int rows = tbl.rowCount;
        if (GameState.panelMode == 0) {
            GameCommands.initGrid(rows, 3, 1);
        }
        if (tbl != null) {
            GameState.slotNameIds = new int[rows];
            GameState.slotItemIds = new int[rows];
            GameState.slotCountA = new int[rows];
            GameState.slotDuration = new int[rows];
            GameState.slotValue = new int[rows];
            GameState.slotCostCoins = new int[rows];
            GameState.slotCostGems = new int[rows];
            GameState.slotIconA = new int[rows];
            GameState.slotIconB = new int[rows];
            GameState.slotBonus = new int[rows];
            GameState.slotAux = new int[rows];
            GameState.slotStock = new int[rows];
            GameState.slotLocked = new boolean[rows];
        }
        // row keeps its last value for entries whose mode has no case below
        int row = -1;
        for (int i = 0; i < rows; i++) {
            if (GameState.listMode != 0 || GameState.listSub == tbl.values[i][9]) {
                switch (GameState.listMode) {
                case 0:
                    // Mode 0: a row is locked when its level column 8 exceeds the player's level.
                    // Its duration is column 13 times 60 when column 34 is 1, and column 25 times
                    // 60 otherwise.
                    if ((row = tbl.values[i][5]) > -1) {
                        GameState.slotItemIds[row] = tbl.values[i][0];
                        GameState.slotNameIds[row] = tbl.values[i][2];
                        GameState.slotCostCoins[row] = tbl.values[i][6];
                        GameState.slotCostGems[row] = tbl.values[i][7];
                        GameState.slotAux[row] = tbl.values[i][1];
                        GameState.slotIconA[row] = tbl.values[i][3];
                        GameState.slotIconB[row] = tbl.values[i][4];
                        GameState.slotStock[row] = tbl.values[i][8];
                        GameState.slotLocked[row] = tbl.values[i][8] > GameState.getLevel();
                        GameState.slotBonus[row] = tbl.values[i][32];
                        GameState.slotCountA[row] = tbl.values[i][10];
                        if (tbl.values[i][34] == 1) {
                            GameState.slotDuration[row] = tbl.values[i][13] * 60;
                        } else {
                            GameState.slotDuration[row] = tbl.values[i][25] * 60;
                        }
                        GameState.slotValue[row] = tbl.values[i][15];
                    }
                    break;

                case 2:
                    // Mode 2 uses the same ids, prices and lock as mode 0, with count, duration
                    // and value from columns 16, 11 and 12.
                    if ((row = tbl.values[i][5]) > -1) {
                        GameState.slotItemIds[row] = tbl.values[i][0];
                        GameState.slotNameIds[row] = tbl.values[i][2];
                        GameState.slotCostCoins[row] = tbl.values[i][6];
                        GameState.slotCostGems[row] = tbl.values[i][7];
                        GameState.slotAux[row] = tbl.values[i][1];
                        GameState.slotIconA[row] = tbl.values[i][3];
                        GameState.slotIconB[row] = tbl.values[i][4];
                        GameState.slotStock[row] = tbl.values[i][8];
                        GameState.slotLocked[row] = tbl.values[i][8] > GameState.getLevel();
                        GameState.slotCountA[row] = tbl.values[i][16];
                        GameState.slotDuration[row] = tbl.values[i][11];
                        GameState.slotValue[row] = tbl.values[i][12];
                    }
                    break;

                case 3:
                    // Mode 3: when column 7 is positive, the coin price steps through columns 6 to
                    // 9 by how many units with card column 1 exist. Zero or one owned uses column
                    // 6, two use 7, three use 8, and four or more use 9. The gem price is column
                    // 10, and column 11 is both stock and lock level.
                    if ((row = tbl.values[i][5]) > -1) {
                        GameState.slotItemIds[row] = tbl.values[i][0];
                        GameState.slotNameIds[row] = tbl.values[i][2];
                        if (tbl.values[i][7] > 0) {
                            int owned = NodeRefresh.countByCard(0, tbl.values[i][1]);
                            GameState.slotCostCoins[row] = tbl.values[i][6 + (owned - 1 < 0 ? 0 : owned - 1 > 3 ? 3 : owned - 1)];
                        } else {
                            GameState.slotCostCoins[row] = tbl.values[i][6];
                        }
                        GameState.slotCostGems[row] = tbl.values[i][10];
                        GameState.slotAux[row] = tbl.values[i][1];
                        GameState.slotIconA[row] = tbl.values[i][3];
                        GameState.slotIconB[row] = tbl.values[i][4];
                        GameState.slotStock[row] = tbl.values[i][11];
                        GameState.slotLocked[row] = tbl.values[i][11] > GameState.getLevel();
                    }
                    break;

                case 4:
                    // Mode 4 fills only ids, names, prices, icons, stock and lock; duration, value
                    // and count stay 0.
                    if ((row = tbl.values[i][5]) > -1) {
                        GameState.slotItemIds[row] = tbl.values[i][0];
                        GameState.slotNameIds[row] = tbl.values[i][2];
                        GameState.slotCostCoins[row] = tbl.values[i][6];
                        GameState.slotCostGems[row] = tbl.values[i][7];
                        GameState.slotAux[row] = tbl.values[i][1];
                        GameState.slotIconA[row] = tbl.values[i][3];
                        GameState.slotIconB[row] = tbl.values[i][4];
                        GameState.slotStock[row] = tbl.values[i][8];
                        GameState.slotLocked[row] = tbl.values[i][8] > GameState.getLevel();
                    }
                    break;

                default:
                    break;
                }
                // An entry is drawn only when its list position is inside the 3-row window and
                // below 6, and listCount counts every placed row. shown counts the drawn rows, and
                // the clearing loop below starts after them.
                if (row >= GameState.scrollIndex && row < 3 + GameState.scrollIndex) {
                    if (row < 6) {
                        updateSlotRow(row, true, false);
                        shown++;
                    }
                    GameState.listCount++;
                } else if (row > -1) {
                    GameState.listCount++;
                }
            }
        }
        for (int i = shown + GameState.scrollIndex; i < 6 + GameState.scrollIndex; i++) {
            updateSlotRow(i, false, false);
        }
        // Tutorial steps 13 and 14 disable widget 122. For a mode other than 0, widget 126 shows
        // in place of 127 and 131, and no list row or action widget stays touchable.
        if (GameState.tutorialStep == 13 || GameState.tutorialStep == 14) {
            Renderer.setTouchable(2, 122, false);
            GameRules.setTileEnabled(2, 122, false);
            if (mode != 0) {
                GameRules.setTileEnabled(2, 127, false);
                GameRules.setTileEnabled(2, 131, false);
                GameRules.setTileEnabled(2, 126, true);
                Renderer.setTouchable(2, 33, false);
                Renderer.setTouchable(2, 47, false);
                Renderer.setTouchable(2, 61, false);
                Renderer.setTouchable(2, 75, false);
                Renderer.setTouchable(2, 89, false);
                GameRules.setTileEnabled(2, 14, true);
                Renderer.setTouchable(2, 11, false);
                Renderer.setTouchable(2, 14, true);
                Renderer.setTouchable(2, 15, false);
                Renderer.setTouchable(2, 16, false);
                Renderer.setTouchable(2, 17, false);
                Renderer.setTouchable(2, 46, false);
                Renderer.setTouchable(2, 60, false);
                Renderer.setTouchable(2, 74, false);
                Renderer.setTouchable(2, 88, false);
                Renderer.setTouchable(2, 102, false);

                GameRules.setTileEnabled(2, 46, false);
                GameRules.setTileEnabled(2, 60, false);
                GameRules.setTileEnabled(2, 74, false);
                GameRules.setTileEnabled(2, 88, false);
                GameRules.setTileEnabled(2, 102, false);
            }
        }
        GameRules.setActiveLayer(2);
        // Layer flag 1 is set only during tutorial steps 13 and 14 and cleared otherwise;
        // onListState's drag scrolling checks it.
        if (GameState.tutorialStep != 13 && GameState.tutorialStep != 14) {
            GameRules.clearFlag(0, 1);
            return;
        }
        GameRules.setFlag(0, 1);
    }

    /**
     * Writes 1 to every cell of the half-open rectangle. Bit 0 is what isWalkable tests, so the
     * cells become blocked; like clearRegion it has no bounds check.
     */
    private static void fillRegion(int startX, int startZ, int endX, int endZ) {
        for (int x = startX; x < endX; x++) {
            for (int z = startZ; z < endZ; z++) {
                GameState.collisionMap[z * 96 + x] = 1;
            }
        }
    }

    /**
     * Spends gems if the requested amount is available.
     */
    static boolean trySpendGems(int cost) {
        // An amount equal to the gems passes and leaves 0; a refusal changes nothing.
        if (cost <= GameState.getGems()) {
            GameState.addGems(-cost);
            WorldController.scheduleRestart();
            return true;
        }
        return false;
    }

    /**
     * Ticks the current intro/cutscene script while it still has work to execute.
     */
    static void tickScript() {
        // Each call decides whether the current script is finished. When the next script's id is
        // more than one higher and the current one does not start with opcode 116, the script is a
        // wait: scriptWait counts calls until it reaches the id gap, so ids 4 and 7 finish after 3
        // calls. Otherwise the opcodes that have finished are counted.
        if (GameState.scriptIndex < GameState.scriptCount) {

            int finishedOps = 0;
            if (GameState.scriptIndex + 1 < GameState.scriptCount
                    && GameState.scriptIds[GameState.scriptIndex + 1]
                            - GameState.scriptIds[GameState.scriptIndex] > 1
                    && GameState.scriptCodes[GameState.scriptIndex][0] != 116) {
                GameState.scriptWait++;
                if (GameState.scriptIds[GameState.scriptIndex + 1]
                        - GameState.scriptIds[GameState.scriptIndex] <= GameState.scriptWait) {
                    // MAX_VALUE makes the length test below pass, whatever the script's opcode
                    // count.
                    finishedOps = Integer.MAX_VALUE;
                }
            } else {
                for (int i = 0; i < GameState.scriptCodes[GameState.scriptIndex].length; i++) {
                    switch (GameState.scriptCodes[GameState.scriptIndex][i]) {
                    // Placement, creation, removal, label and flag opcodes count as finished as
                    // soon as they have run.
                    case 11:
                    case 21:
                    case 102:
                    case 103:
                    case 106:
                    case 107:
                    case 108:
                    case 110:
                    case 112:
                    case 113:
                    case 114:
                        finishedOps++;
                        break;

                    case 12:
                        // Opcode 12 is finished when the player's position plus half the screen
                        // equals its target, the relation runScriptSteps sets when it skips.
                        if (GameState.playerUnit.posX + (MathUtil.screenWidth() >> 1) == GameState.playerUnit.targetX
                                && GameState.playerUnit.posY + (MathUtil.screenHeight() >> 1) == GameState.playerUnit.targetY) {
                            finishedOps++;
                        }
                        break;

                    case 105: {
                        Unit units[] = new Unit[2];
                        Unit.collectSubtype(0, GameState.scriptArgs[GameState.scriptIndex][i * 6],
                                GameState.scriptArgs[GameState.scriptIndex][i * 6 + 1], units, 1);
                        // Animation opcodes are finished when their sprite has no loops left.
                        if (units[0].sprite.loopsLeft <= 0) {
                            finishedOps++;
                        }
                        break;
                    }
                    case 22: {
                        Unit unit = Unit.findByUid(0, GameState.scriptArgs[GameState.scriptIndex][i * 6]);
                        if (unit.sprite.loopsLeft <= 0) {
                            finishedOps++;
                        }
                        break;
                    }
                    case 109:
                    // Movement of type 13 units is measured with the same half-screen offset;
                    // other units are finished when their position equals their target.
                    case 104: {
                        Unit units[] = new Unit[2];
                        Unit.collectSubtype(0, GameState.scriptArgs[GameState.scriptIndex][i * 6],
                                GameState.scriptArgs[GameState.scriptIndex][i * 6 + 1], units, 1);
                        switch (units[0].type) {
                        case 13:
                            if (units[0].posX + (MathUtil.screenWidth() >> 1) == units[0].targetX && units[0].posY + (MathUtil.screenHeight() >> 1) == units[0].targetY) {
                                finishedOps++;
                            }
                            break;

                        default:
                            if (units[0].posX == units[0].targetX && units[0].posY == units[0].targetY) {
                                finishedOps++;
                            }
                            break;
                        }
                        break;
                    }
                    case 111:
                    case 115: {
                        Unit unit = Unit.findByUid(0, GameState.scriptArgs[GameState.scriptIndex][i * 6]);
                        if (unit.posX == unit.targetX && unit.posY == unit.targetY) {
                            finishedOps++;
                        }
                        break;
                    }
                    case 116: {
                        // Opcode 116 is finished when the unit's sprite reports it is done, and
                        // flag 8 is then cleared from the unit.
                        Unit unit = Unit.findByUid(0, GameState.scriptArgs[GameState.scriptIndex][i * 6]);
                        if (unit.sprite.isFinished()) {
                            unit.clearFlags(8);
                            finishedOps++;
                        }
                        break;
                    }
                    default:
                        break;
                    }
                }
            }
            // The script ends only when every opcode has counted; nextScript then runs the next
            // script's opcodes at once. updateAutoPlay runs on each call while scripts remain.
            if (finishedOps >= GameState.scriptCodes[GameState.scriptIndex].length) {
                nextScript();
            }
            GameRules.updateAutoPlay();
        }
    }

    /**
     * Loading screen state handler; state 3 draws the loading progress bar.
     */
    static boolean onLoadingState(int state) throws Exception {
        if (state == 0) {
            // State 0 loads resource block 0, sets widget 1's field 5 to 49 except on platform 7,
            // and turns sound on.
            GameSetup.ensureLoaded(0, true);

            if (GameState.platformId != 7) {
                GameState.tileData[0][1][5] = 49;
            }
            MathUtil.setSoundState(1);
            // When the running state is the load script, the return state picks the next script: 5
            // the startup one, 17 the return one, and 36 the resume one only when pendingName is
            // not empty.
            if (GameState.loadScript == GameState.runningState) {
                switch (GameState.returnState) {
                case 5:
                    GameState.loadScript = GameState.startupLoadScript;
                    break;

                case 17:
                    GameState.loadScript = GameState.returnLoadScript;
                    break;

                case 36:
                    if (GameState.pendingName.equals("")) {
                        GameState.loadScript = GameState.returnLoadScript;
                    } else {
                        GameState.loadScript = GameState.resumeLoadScript;
                    }
                    break;

                default:
                    break;
                }
                GameController.resetLoadState();
            } else {
                // Otherwise a pack remembered at app exit is opened again and the remembered name
                // is cleared.
                if (GameState.pendingResource != null && GameState.pendingResource != "") {
                    MathUtil.openPack(GameState.pendingResource);
                    GameState.pendingResource = "";
                }
            }
            GameState.layerId = -1;

            GameRules.setTileEnabled(0, 4, true);
        }

        if (state == 1) {
            // A pending reset drops the return state and the pending action and resets the stack
            // to 17.
            if (GameState.pendingReset) {
                GameState.returnState = -1;
                GameState.pendingAction = 0;
                GameState.pendingReset = false;
                GameController.resetStackTo(17);
            }
        }

        // State 5 sets the load script back to the running state, the value checked above, pushes
        // returnState unless it is -1, and clears it.
        if (state == 5) {
            MathUtil.setSoundState(-1);
            GameState.loadScript = GameState.runningState;
            if (GameState.returnState != -1) {
                GameController.pushState(GameState.returnState);
            }
            GameState.loadingActive = false;
            GameState.returnState = -1;
        }

        if (state == 2) {
            GameController.setLabel(GameController.getText(46), 0, 4);
            GameController.updateScript();
            GameController.tryFinish();
        }

        if (state == 3) {
            GameSetup.refreshAllTiles(0);
            int barWidth = 0;
            // The bar is at most 277 px wide and is full when there are no ticks. While sprites
            // load, one step's share is added by the fraction of sprites done, capped at the next
            // step. With totalTicks 10 and scriptPos 3 the bar is 110 px, 123 at half the sprites,
            // never above 138.
            if (GameState.totalTicks == 0) {
                barWidth = 277;
            } else if (GameState.spritesLoading && GameState.spriteTotal > 0) {
                int maxWidth = 277 * (GameState.scriptPos + 2 < GameState.totalTicks ? GameState.scriptPos + 2 : GameState.totalTicks) / GameState.totalTicks;
                barWidth = 277 * (GameState.scriptPos + 1) / GameState.totalTicks + 277 / GameState.totalTicks * GameState.ticks / GameState.spriteTotal;
                if (barWidth > maxWidth) {
                    barWidth = maxWidth;
                }
            } else {
                barWidth = 277 * (GameState.scriptPos + 1) / GameState.totalTicks;
            }
            if (barWidth > 277) {
                barWidth = 277;
            }
            MathUtil.setColor(26856);
            MathUtil.fillRect(GameState.tileData[0][3][2], GameState.tileData[0][3][3], barWidth, 14);

        }

        return false;
    }

    /**
     * State handler for the task screen: builds the task list, hands out the
     * collected rewards on exit, and paints the task details.
     */
    static boolean onTaskBoardState(int state) throws Exception {
        if (state == 0) {
            GameState.scrollIndex = 0;
            GameRules.clearImageCache();

        }

        if (state == 1) {
            // The task arrays are sized by countItems(0), the distinct owned category-0 items, and
            // only when that is positive. fieldCount then returns to 0; refreshShop fills the
            // arrays and counts the rows again.
            GameSetup.releaseResourceBlock(3);
            GameState.rewardAmount = 0;
            GameState.bonusAmount = 0;
            GameState.partyOffset = 0;
            GameState.fieldCount = countItems(0);

            GameSetup.setScrollOffset(0);
            if (GameState.fieldCount > 0) {
                GameState.taskNameIds = new int[GameState.fieldCount];
                GameState.taskRowIndex = new int[GameState.fieldCount];
                GameState.taskProgressA = new int[GameState.fieldCount];
                GameState.taskNeedA = new int[GameState.fieldCount];
                GameState.taskTarget = new short[GameState.fieldCount];
                GameState.taskIconA = new short[GameState.fieldCount];
                GameState.taskIconB = new short[GameState.fieldCount];
                GameState.taskDone = new short[GameState.fieldCount];
                GameState.taskLevel = new short[GameState.fieldCount];
                GameState.taskFlag = new byte[GameState.fieldCount];
            }
            GameState.fieldCount = 0;
            GameRules.showGoodsTab();
            GameController.playIfEnabled(59);
            GameRules.setActiveLayer(3);

            GameController.setLabel(GameController.getText(840), 3, 132);

            // Path ids 2 and 5 set up this screen's navigation path; the grid is initialised with
            // fieldCount, which is 0 at this point.
            int pathIds[] = {0x2, 0x5};
            GameCommands.setPathData(0, pathIds, 2, 1);
            GameState.gridStyle = 1;
            GameCommands.initGrid(GameState.fieldCount, 2, 3);
            GameState.gridCursor = 0;
            GameRules.clearImageCache();
            // Widgets 99, 103, 107 and 111 get the same fixed icon values (1138, 12) that
            // updateShopRow gives widget 20.
            GameState.tileData[3][99][5] = 1138;
            GameState.tileData[3][99][6] = 12;
            GameState.tileData[3][103][5] = 1138;
            GameState.tileData[3][103][6] = 12;
            GameState.tileData[3][107][5] = 1138;
            GameState.tileData[3][107][6] = 12;
            GameState.tileData[3][111][5] = 1138;
            GameState.tileData[3][111][6] = 12;

            GameController.setLabel(GameController.getText(460), 3, 119);
        }

        if (state == 5) {
            // Rewards left on exit fly from the first unit of type 50 and subtype 9. The tracked
            // event gets the reward amount only, not the bonus.
            if (GameState.rewardAmount > 0 || GameState.bonusAmount > 0) {
                int bt = GameState.rewardAmount;

                Unit units[] = new Unit[2];
                Unit.collectSubtype(0, 50, 9, units, 2);
                if (units[0] != null) {
                    Renderer.flyReward(false, GameState.rewardAmount, units[0].posX, units[0].posY);
                    if (GameState.bonusAmount > 0) {
                        Renderer.flyReward(true, GameState.bonusAmount, units[0].posX, units[0].posY);
                    }
                } else {
                    // With no board on the map the rewards fly from the screen's centre.
                    int midX = GameState.camera.posX + (MathUtil.screenWidth() >> 1);
                    int midY = GameState.camera.posY + (MathUtil.screenHeight() >> 1);
                    Renderer.flyReward(false, GameState.rewardAmount, midX, midY);
                    Renderer.flyReward(true, GameState.bonusAmount, midX, midY);
                }
                GameState.trackEvent(0, bt, 33);
            }

            GameController.clearFlagged(1);
            GameState.unloadLayer(3);
        }

        if (state == 2) {
            // Shows at most 6 rows. Once fewer remain, fieldCount % 6 is used.
            int count = GameState.fieldCount - GameState.scrollIndex >= 6 ? 6 : GameState.fieldCount % 6;
            // Rows past count are cleared every frame, so a list that shrinks leaves no stale
            // rows.
            for (int i = 0; i < count; i++) {
                updateShopRow(i, true);
            }
            for (int i = count; i < 6; i++) {
                updateShopRow(i, false);
            }
            GameRules.refreshButtons();

            if (GameState.tutorialStep != -1) {
                WorldController.runStateMachine();
            }
            GameController.tickSpriteLoading(1);
            GameSetup.updateSlotIcons();
        }

        if (state == 3) {
            // Widget 132 is shown only in recipe mode.
            if (GameState.recipeMode) {
                GameRules.setTileEnabled(3, 132, true);
            } else {
                GameRules.setTileEnabled(3, 132, false);
            }
            GameSetup.refreshAllTiles(3);

            Renderer.drawLabel(GameController.getText(404), 3, 8, 0, 0);

            // Recipe mode draws the reward text and, for each of the three ingredient lines with
            // an item set, stock over amount at widgets 98, 102 and 106.
            if (GameState.recipeMode) {
                Renderer.drawLabel(GameController.getText(GameState.orderRewards[GameState.slotIndex][2]), 3, 96, 0, 0);
                for (int i = 0; i < 3; i++) {
                    if (GameState.orderItems[GameState.slotIndex] != null
                            && GameState.orderItems[GameState.slotIndex][i * 2 + 0] > -1) {
                        Renderer.drawLabel((new StringBuffer())
                                .append(Integer.toString(GameState.ingredientStock[i]))
                                .append("/")
                                .append(GameState.ingredientAmounts[i])
                                .toString(), 3, 98 + 4 * i, 0, 0);
                    }
                }
            } else if (GameState.fieldCount > 0) {
                // Task mode draws the entry at slotIndex only when there is at least one entry, so
                // the task arrays are never read empty.
                Renderer.drawLabel(GameController.getText(GameState.taskNameIds[GameState.slotIndex]), 3, 109, 0, 0);
                Renderer.drawLabel(GameRules.formatNumber(GameState.taskNeedA[GameState.slotIndex]), 3, 112, 0, 0);
                Renderer.drawLabel((new StringBuffer()).append("").append(GameState.taskDone[GameState.slotIndex]).toString(), 3, 114, 0, 0);
                Renderer.drawLabel(GameRules.formatNumber(GameSetup.currentScrollOffset()), 3, 122, 0, 0);
            }
            // A running effect is drawn and then advanced by the frame time.
            if (GameState.activeEffect != null) {
                GameState.activeEffect.draw();
                GameState.activeEffect.update(MathUtil.frameTime);
            }
        }

        return false;
    }

    /**
     * The same footprint as markOccupied, but it clears only bit 0 and leaves the other bits of
     * each cell.
     */
    static void clearOccupied(Unit unit) {
        int worldPos[] = new int[2];
        int tilePos[] = new int[2];
        worldPos[0] = unit.posX;
        worldPos[1] = unit.posY;
        screenToTile(worldPos, tilePos);
        tilePos[0] -= unit.width >> 1;
        tilePos[1] -= unit.height >> 1;
        for (int i = 0; i < unit.width; i++) {
            for (int k = 0; k < unit.height; k++) {
                if (isInBounds(tilePos[0] + i, tilePos[1] + k)) {
                    int idx = (tilePos[1] + k) * 96 + tilePos[0] + i;
                    GameState.collisionMap[idx] &= ~1;
                }
            }
        }
    }

    /**
     * Advances to the next intro/cutscene script, or requests exit handling when
     * the list has been exhausted.
     */
    private static void nextScript() {
        // scriptWait starts again at 0, so tickScript's wait count is fresh for the next script.
        // The next script's opcodes run at once; past the last one a pop of the state is
        // requested.
        GameState.scriptIndex++;
        GameState.scriptWait = 0;
        if (GameState.scriptIndex < GameState.scriptCount) {
            runScript();
        } else {
            GameController.requestPop();
        }
    }

    /**
     * Moves relative to the player: types 42 and 51 walk, type 13 uses startMove with 1500, and
     * type 32 only gets a new target. Any other type ignores the request.
     */
    private static void moveUnit(Unit unit, int dx, int dy) {
        switch (unit.type) {
        case 42:
            unit.walkTo(GameState.playerUnit.posX + dx, GameState.playerUnit.posY + dy);

            break;

        case 13:
            unit.startMove(GameState.playerUnit.posX + dx, GameState.playerUnit.posY + dy, 1500);

            break;
        case 51:
            unit.walkTo(GameState.playerUnit.posX + dx, GameState.playerUnit.posY + dy);
            break;
        case 32:
            unit.targetX = GameState.playerUnit.posX + dx;
            unit.targetY = GameState.playerUnit.posY + dy;
            break;
        default:
            return;
        }
    }

    /**
     * The absolute form of moveUnit; a type 51 unit in game mode 17 also plays 51 before walking.
     */
    private static void moveUnitTo(Unit unit, int x, int y) {
        switch (unit.type) {
        case 42:
            unit.walkTo(x, y);

            break;

        case 13:
            unit.startMove(x, y, 1500);

            break;
        case 51:
            if (GameState.gameMode == 17) {
                GameController.playIfEnabled(51);
            }
            unit.walkTo(x, y);
            break;
        case 32:
            unit.targetX = x;
            unit.targetY = y;
            break;
        default:
            return;
        }
    }

    /**
     * Positions the focus panel next to the focused map unit and updates its
     * labels.
     */
    static void updateSelectionPanel() {
        // Places widgets 0 to 7 of layer 1 at the selected unit's view position plus the
        // iconOffsets pairs, x at index 2i and y at 2i + 1.
        if (GameState.selectedItem != null) {
            short oldX = GameState.tileData[1][0][2];
            short oldY = GameState.tileData[1][0][3];
            int world[] = new int[2];
            int view[] = new int[2];

            world[0] = (GameState.selectedItem).posX;
            world[1] = (GameState.selectedItem).posY;
            GameRules.toViewCoords(world, view);
            for (int i = 0; i <= 7; i++) {
                GameState.tileData[1][0 + i][2] = (short) (view[0] + GameState.iconOffsets[i << 1]);
                GameState.tileData[1][0 + i][3] = (short) (view[1] + GameState.iconOffsets[(i << 1) + 1]);
            }
            // scrollPx is clamped to 0 to 100 before it scales the panel segment.
            GameState.scrollPx = GameState.scrollPx < 0 ? 0 : (GameState.scrollPx > 100 ? 100 : GameState.scrollPx);
            GameRules.scaleSegment(1, 1, 0, GameState.scrollPx);
            // The scroll groups are rebuilt only when widget 0's position changed.
            if (oldX != GameState.tileData[1][0][2] || oldY != GameState.tileData[1][0][3]) {
                Renderer.rebuildScrollGroups(1);
            }
            GameController.setLabel(GameState.selectedUnitName, 1, 7);
            GameController.setLabel(Integer.toString((GameState.selectedItem).timeRemaining), 1, 5);
        }
    }

    static void toggleRow4Details() {
        GameController.playIfEnabled(60);

        Renderer.toggleRowDetails(4);
    }

    static void selectTaskRow5() {
        GameController.playIfEnabled(60);

        GameRules.refreshSlots(5);
    }

    /**
     * In states 11 and 27 the next entry's list is toggled only when another entry lies beyond the
     * current one. With unlockedSlots 3, queueScroll 0 and scrollIndex 1, 0 + 1 + 1 = 2 < 3, so
     * entry 2 toggles.
     */
    private static void handleSoftKey() {
        int state = GameController.currentState();
        switch (state) {
        case 11:
            if (GameState.queueScroll + GameState.scrollIndex + 1 < GameState.unlockedSlots) {
                Stages.toggleEntryList(GameState.scrollIndex + 1);
            }
            break;

        case 27:
            if (GameState.orderScroll + GameState.scrollIndex + 1 < GameState.orderSlots) {
                Stages.toggleEntryList(GameState.scrollIndex + 1);
                return;
            }
            break;
        }
    }

    static void showTutorialHint() {
        // Acts only for event 160 outside the tutorial, the same case in which onListState shows
        // the IAP widgets.
        if (GameState.tutorialStep == -1 && GameState.eventId == 160) {
            GameState.bannerOn = true;
            GameState.bannerBuy = true;
            GameController.pushState(34);
        }
    }

    static void startPurchase() {
        // purchaseProgress is 4 on both paths. A purchase already pending shows state 42 with
        // error 4 instead of buying again.
        GameState.purchaseProgress = 4;
        if (GameController.isPurchasePending()) {
            GameState.errorCode = 4;
            GameController.pushState(42);
            return;
        }
        GameState.buyCash(GameState.cashIndices[1], "Cash");
        GameState.promptVisible = false;
        GameController.hideAllButtons();

    }

    static void buyLastCoinPack() {
        // Offer 5: its gem price is spent and its coin amount added, and the balances are written
        // to widgets 7 and 4 of layer 8. A refusal plays 55, blocks the calling thread for 200 ms,
        // shows purchase message 5 and plays 57.
        if (trySpendGems(GameState.offerPrices[5])) {
            addCoins(GameState.offerAmounts[5]);
            GameController.setLabel(GameRules.formatNumber(GameState.getGems()), 8, 7);
            GameController.setLabel(GameRules.formatNumber(GameState.getCoins()), 8, 4);
        } else {
            GameController.playIfEnabled(55);
            try {
                Thread.sleep(200L);
            } catch (Exception e) {
            }
            GameController.showPurchaseMessage(5);
            GameController.playIfEnabled(57);
        }
    }

    /**
     * Routes command ids (layer in the high half, widget index in the low half)
     * to the handler of the pressed widget.
     */
    static void dispatchCommand(int id) {
        // Case ids pack the layer in the high 16 bits and the widget in the low 16 bits: 1441796
        // is 22*65536 + 4, layer 22 widget 4. An id with no case does nothing.
        switch (id) {
        case 1441796:
            GameRules.openPremiumShopOnEvent160();
            return;
        case 1441797:
            GameRules.openPremiumShopOnEvent160();
            return;
        case 1441800:
            showTutorialHint();
            return;
        case 1441801:
            WorldController.showTutorialHint();
            return;
        case 1441804:
            Stages.openFirstEntry();
            return;
        case 1441808:
            GameCommands.skipRowTimer0();
            return;
        case 1441811:
            ScreenLogic.openEntry0();
            return;
        case 1441814:
            Stages.buyNextSlot();
            return;
        case 1441817:
            GameCommands.cancelFirstListEntry();
            return;
        case 1441820:
            handleSoftKey();
            return;
        case 1441824:
            GameCommands.skipRowTimer1();
            return;
        case 1441827:
            ScreenLogic.openEntry1();
            return;
        case 1441830:
            Stages.buyNextSlot();
            return;
        case 1441833:
            Renderer.handleButton41();
            return;
        case 1441836:
            WorldController.stepBackIfPossible();
            break;
        case 1441840:
            GameCommands.skipRowTimer2();
            return;
        case 1441843:
            ScreenLogic.openEntry2();
            return;
        case 1441846:
            Stages.buyNextSlot();
            return;
        case 1441849:
            GameSetup.cancelThirdListEntry();
            return;
        case 1441888:
            GameCommands.handlePendingDialog();
            return;
        case 1441898:
            GameCommands.checkEntryLevel();
            return;
        case 1441907:
            Renderer.handleButton115();
            return;
        case 1441916:
            GameSetup.openRow2IfUnlocked();
            return;
        case 1441925:
            GameRules.openRow3IfUnlocked();
            return;
        case 1441943:
            WorldController.checkUpgradeRequirement();
            return;
        case 1441952:
            GameScreens.selectFirstTab();
            return;
        case 1441953:
            ScreenLogic.resetBoardState();
            return;
        case 1441954:
            GameCommands.selectThirdTab();
            return;
        case 1441961:
            GameCommands.handlePendingDialog();
            return;
        default:
            break;
        }
    }

    /**
     * Counts the timer slots whose id is not -1 among the first timerCount.
     */
    static int countActive() {
        int n = 0;
        for (int i = 0; i < GameState.timerCount; i++) {
            if (GameState.timerIds[i] != -1) {
                n++;
            }
        }
        return n;
    }

    /**
     * Matches completion events against every active task condition line and marks
     * task progress or completion when all lines are satisfied.
     */
    static int updateTaskObjectives(int code, int count, int subCode, boolean flag) {
        // Only tasks in state 2 are checked. Each of the three objective lines is classified by
        // classifyMatch: results 1 and 3 add count to the decoded progress, cap it at the goal
        // once reached and floor it at 0. Result 2 takes count as an absolute value: with a goal
        // of 10, a count of 7 stores 7 and 12 completes the line. Progress and goals are stored
        // encoded and always go through decodeValue and encode.
        int result = 0;
        for (int i = 0; i < GameState.taskSlots; i++) {
            if (GameState.taskStates[i] == 2) {
                int done = -1;
                int match = GameCommands.classifyMatch(GameState.obj1Done[i], GameState.obj1Flags[i], code, GameState.obj1Types[i], subCode, flag);
                switch (match) {
                case 3:
                case 1:
                    GameState.obj1Progress[i] = GameState.encode(GameState.decodeValue(GameState.obj1Progress[i]) + count);
                    if (GameState.decodeValue(GameState.obj1Progress[i]) >= GameState.decodeValue(GameState.obj1Goal[i])) {
                        done = i;
                        GameState.obj1Progress[i] = GameState.obj1Goal[i];
                        GameState.obj1Done[i] = true;
                    }
                    if (GameState.decodeValue(GameState.obj1Progress[i]) < 0) {
                        GameState.obj1Progress[i] = 0;
                    }
                    break;

                case 2:
                    if (count >= GameState.decodeValue(GameState.obj1Goal[i])) {
                        done = i;
                        GameState.obj1Progress[i] = GameState.obj1Goal[i];
                        GameState.obj1Done[i] = true;
                    } else {
                        GameState.obj1Progress[i] = GameState.encode(count);
                    }
                }
                match = GameCommands.classifyMatch(GameState.obj2Done[i], GameState.obj2Flags[i], code, GameState.obj2Types[i], subCode, flag);
                switch (match) {
                case 3:
                case 1:
                    GameState.obj2Progress[i] = GameState.encode(GameState.decodeValue(GameState.obj2Progress[i]) + count);
                    if (GameState.decodeValue(GameState.obj2Progress[i]) >= GameState.decodeValue(GameState.obj2Goal[i])) {
                        done = i;
                        GameState.obj2Progress[i] = GameState.obj2Goal[i];
                        GameState.obj2Done[i] = true;
                    }
                    if (GameState.decodeValue(GameState.obj2Progress[i]) < 0) {
                        GameState.obj2Progress[i] = GameState.encode(0);
                    }
                    break;

                case 2:
                    if (count >= GameState.decodeValue(GameState.obj2Goal[i])) {
                        done = i;
                        GameState.obj2Progress[i] = GameState.obj2Goal[i];
                        GameState.obj2Done[i] = true;
                    } else {
                        GameState.obj2Progress[i] = GameState.encode(count);
                    }
                }
                match = GameCommands.classifyMatch(GameState.obj3Done[i], GameState.obj3Flags[i], code, GameState.obj3Types[i], subCode, flag);
                switch (match) {
                case 3:
                case 1:
                    GameState.obj3Progress[i] = GameState.encode(GameState.decodeValue(GameState.obj3Progress[i]) + count);
                    if (GameState.decodeValue(GameState.obj3Progress[i]) >= GameState.decodeValue(GameState.obj3Goal[i])) {
                        done = i;
                        GameState.obj3Progress[i] = GameState.obj3Goal[i];
                        GameState.obj3Done[i] = true;
                    }
                    if (GameState.decodeValue(GameState.obj3Progress[i]) < 0) {
                        GameState.obj3Progress[i] = GameState.encode(0);
                    }
                    break;

                case 2:
                    if (count >= GameState.decodeValue(GameState.obj3Goal[i])) {
                        done = i;
                        GameState.obj3Progress[i] = GameState.obj3Goal[i];
                        GameState.obj3Done[i] = true;
                    } else {
                        GameState.obj3Progress[i] = GameState.encode(count);
                    }
                }
                // done is the task index when any of its lines completed in this call;
                // lastTimerDone keeps it, and clearPending resets it to -1.
                if (done != -1) {
                    GameState.lastTimerDone = done;
                    // Outside the tutorial there is a 700 ms pause on the calling thread before
                    // the sound.
                    if (GameState.tutorialStep == -1) {
                        try {
                            Thread.sleep(700);
                        } catch (Exception e) {
                        }
                    }
                    GameController.playIfEnabled(38);
                    // The task completes when every line with a non-zero goal is done, and the
                    // result becomes 1 when any task completed.
                    if ((GameState.decodeValue(GameState.obj1Goal[done]) == 0 || GameState.obj1Done[done])
                            && (GameState.decodeValue(GameState.obj2Goal[done]) == 0 || GameState.obj2Done[done])
                            && (GameState.decodeValue(GameState.obj3Goal[done]) == 0 || GameState.obj3Done[done])) {
                        GameScreens.completeTask(done, false);
                        result = 1;
                    }
                    // Subcode 8 leaves the banner as a pending dialog instead of showing it now.
                    if (subCode != 8) {
                        GameRules.showBanner(true, done, '\002');
                    } else {
                        GameState.dialogPending = true;
                        GameState.dialogChar = 2;
                    }
                }
            }
        }

        return result;
    }

    static void enableFlags() {
        GameState.pendingFlagA = true;
        GameState.pendingFlagB = true;
    }

    static void clearPending() {
        // Drops the pending object, payload, count and flag; lastTimerDone returns to -1.
        GameState.pendingObj = null;
        GameState.pendingPayload = null;
        GameState.pendingCount = 0;
        GameState.pendingFlag = false;
        GameState.lastTimerDone = -1;
    }

    /**
     * Parts are items 111..116, kept apart from the storage as six counters (index 0..5).
     */
    static void addPart(int count, int part) {
        // part must be 0 to 5, the size initLevel gives heroCounts; no storage limit applies.
        GameState.heroCounts[part] += count;
        WorldController.scheduleRestart();
    }

    // Seeds and food won in the chest game go to the storage as items 9 and 10.
    static void addSeeds(int count) {
        tryAddToStorage(count, 9);
    }

    static void addFood(int count) {
        // Like addSeeds, limited by storage: a refused amount is not added, and tryAddToStorage
        // shows the storage-full banner.
        tryAddToStorage(count, 10);
    }

    /**
     * Unloads the preview image the shop loaded for its focused entry.
     */
    static void releasePreview(int image) {
        GameState.releaseImage(1, image, 65535, 1, 0);
        GameController.processSpriteRequests(1);
    }

    /**
     * Sets the gameplay mode without pushing its entry screen (see setGameMode).
     */
    static void storeGameMode(int mode) {
        GameState.gameMode = mode;
    }

    /**
     * True while the current land region is still to be bought.
     */
    static boolean canExpand() {
        return !GameState.landRegionsBought[GameState.currentLandRegion];
    }

    /**
     * Buys the current land region for the given gems and opens it.
     */
    static void expand(int gems) {
        // The region is marked bought and opened only after the gems are spent; a refusal changes
        // nothing and plays 55.
        if (trySpendGems(gems)) {
            unlockLandRegion();
            setLandRegionOpen(true);
            GameController.playIfEnabled(48);
        } else {
            GameController.playIfEnabled(55);
        }
    }
}
