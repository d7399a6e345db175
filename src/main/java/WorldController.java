/**
 * Runs the farm world's scripted tutorial, its animal-home order rolls, the land-level purchase
 * screen, the reward-slot purchases and list navigation, all through static fields in GameState.
 * runStateMachine is called repeatedly: each case runs its setup once while stepStarted is false,
 * then waits for stepDone, which either the case itself or outside handlers set, and advanceState
 * moves to the next step. updateTileInfo reads table 12 and the owned counts to light the purchase
 * screen's requirement tiles, and when all four checks pass buyLevel pays, calls enterMapMode and
 * then drawCurrentLevel, which paints the region and marks it in landRegionsBought. exitMapMode
 * undoes the HUD changes that enterMapMode saved. rollHomeOrders fills each home's two order slots
 * from tables 1, 4 or another helper within a per-level budget.
 */
public final class WorldController {
    /**
     * Each array is {x, y, width, height}, and edges count as inclusive, so rectangles that only
     * touch still overlap. Example: a = {0, 0, 10, 10} and b = {10, 5, 4, 4} give ar = 10 >= bl =
     * 10, al = 0 <= br = 14, ab = 10 >= bt = 5 and at = 0 <= bb = 9, so the result is true.
     */
    private static boolean rectsOverlap(final int[] a, final int[] b) {
        final int al = a[0];
        final int bl = b[0];
        final int ar = a[0] + a[2];
        final int br = b[0] + b[2];
        final int at = a[1];
        final int bt = b[1];
        final int ab = a[1] + a[3];
        final int bb = b[1] + b[3];
        // Each of the four comparisons rules out one side of separation: b wholly below a, wholly
        // above, wholly to the right, or wholly to the left. Only when none of them holds do the
        // rectangles share a point.
        return ab >= bt && at <= bb && ar >= bl && al <= br;
    }

    /**
     * Builds one frame in a fixed order: node refresh, the map animation, tracker sync, the
     * screen-1 tiles, the HUD and prompts, then the optional sprite overlays, with commitFrame
     * last. The overlays are issued after the HUD, and commitFrame has to stay at the end because
     * nothing drawn after it is part of this frame.
     */
    static void refreshScene() {
        NodeRefresh.refreshAll();
        updateMapView();
        GameRules.syncTracker();
        GameSetup.refreshAllTiles(1);
        GameRules.drawHud(false);
        GameRules.drawPrompts();
        // A single queued sprite, chosen by spriteIndex, is drawn at spriteX, spriteY and spriteZ
        // for as long as hasQueuedSprite stays set.
        if (GameState.hasQueuedSprite) {
            GameState.sprites[GameState.spriteIndex].drawFrame(MathUtil.graphics, GameState.spriteX, GameState.spriteY, GameState.spriteZ, 0);
        }
        // cameraVisible is maintained by updateCameraSweep, so the sweeping marker (sprite 17)
        // only appears during the visible phases of the sweep and never while cameraActive is off.
        if (GameState.cameraActive && GameState.cameraVisible) {
            GameState.sprites[17].drawFrame(MathUtil.graphics, 1, GameState.cameraX, GameState.cameraY, 0);
            // Mode 1 is the start, middle and end path in updateCameraSweep; only in that mode is
            // the overlay sprite drawn on top of the marker at the same camera coordinates.
            if (GameState.cameraMode == 1) {
                GameState.sprites[GameState.overlaySpriteIndex].drawFrame(MathUtil.graphics, GameState.overlayX, GameState.cameraX, GameState.cameraY, 0);
            }
        }
        GameState.commitFrame();
    }

    /**
     * Hides a fixed set of screen-2 layers and tiles. Layer 33 is re-shown only when called with
     * 41.
     */
    private static void prepareTutorialStep41(final int step) {
        // Elements 122, 46, 60, 74, 88 and 102 are both made untouchable and disabled; the others
        // only lose touch input and stay drawn. Layer 33 is switched off with the rest first, so
        // any caller other than step 41 is left with it off.
        Renderer.setTouchable(2, 31, false);
        Renderer.setTouchable(2, 122, false);
        GameRules.setTileEnabled(2, 122, false);
        Renderer.setTouchable(2, 3, false);
        Renderer.setTouchable(2, 7, false);
        Renderer.setTouchable(2, 23, false);
        Renderer.setTouchable(2, 24, false);
        Renderer.setTouchable(2, 25, false);
        Renderer.setTouchable(2, 26, false);
        Renderer.setTouchable(2, 27, false);
        Renderer.setTouchable(2, 33, false);
        Renderer.setTouchable(2, 47, false);
        Renderer.setTouchable(2, 61, false);
        Renderer.setTouchable(2, 75, false);
        Renderer.setTouchable(2, 89, false);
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
        // The only caller in this class is case 41, which passes tutorialStep, so this branch is
        // taken there.
        if (step == 41) {
            Renderer.setTouchable(2, 33, true);
        }
    }

    /**
     * The level row's column 11 is the total budget, and a value of -1 or below disables
     * orders. Columns 13 and 14 are percentage thresholds. For example, with 40 and 30, a roll
     * of 0..39 uses table 1, 40..69 uses table 4, and 70..99 uses the default filler. The roll is
     * taken once, so both slots draw from the same source.
     */
    static void rollHomeOrders(final int homeIndex) {
        // Table 18 has one row per level, read at getLevel() - 1, so level 1 reads row 0. Column
        // 11 is the budget and columns 13 and 14 are the roll thresholds.
        final IntTable table = IntTable.load(18);
        // Index 2 of this home's timers is restarted on every roll, even when the budget column
        // disables orders.
        GameState.animalTimers[homeIndex][2] = 0L;
        if (table.values[GameState.getLevel() - 1][11] > -1) {
            // Each home owns six ints: two slots of (kind, row, count). Kind 0 marks an empty
            // slot, which isSlotActive tests.
            for (int k = 0; k < 2; ++k) {
                // Both slots are cleared before the roll. A slot whose helper finds no candidate
                // is left untouched, so it keeps kind 0, row -1 and count 0 and reads as empty.
                GameState.homeOrders[homeIndex][k * 3 + 0] = 0;
                GameState.homeOrders[homeIndex][k * 3 + 1] = -1;
                GameState.homeOrders[homeIndex][k * 3 + 2] = 0;
            }
            final int roll = MathUtil.random(0, 100);
            int filled = 0;
            // The loop stops after two slots or once filled reaches the budget. Each helper gets
            // the budget left over and returns what it used. Example: budget 100, slot 0 uses 60,
            // so slot 1 is offered 40; if slot 0 had used 100 the second slot would not be tried.
            for (int slot = 0; slot < 2 && filled < table.values[GameState.getLevel() - 1][11]; ++slot) {
                if (roll < table.values[GameState.getLevel() - 1][13]) {
                    filled += assignSlotFromTable1(homeIndex, slot, table.values[GameState.getLevel() - 1][11] - filled);
                }
                else if (roll < table.values[GameState.getLevel() - 1][13] + table.values[GameState.getLevel() - 1][14]) {
                    filled += assignSlotFromTable4(homeIndex, slot, table.values[GameState.getLevel() - 1][11] - filled);
                }
                else {
                    filled += ScreenLogic.assignSlotFromTable16(homeIndex, slot, table.values[GameState.getLevel() - 1][11] - filled);
                }
            }
        }
    }

    /**
     * Switches off the screen-1 HUD tiles that the tutorial hides, and removes touch input from
     * 68, 52 and 67. setMenuVisibility is the counterpart that turns a subset back on. Used by
     * tutorial steps 1, 2 and 47 before they show their first prompt.
     */
    static void resetHudFlags() {
        GameRules.setTileEnabled(1, 16, false);
        GameRules.setTileEnabled(1, 13, false);
        GameRules.setTileEnabled(1, 18, false);
        GameRules.setTileEnabled(1, 25, false);
        GameRules.setTileEnabled(1, 21, false);
        GameRules.setTileEnabled(1, 30, false);
        GameRules.setTileEnabled(1, 52, false);
        ScreenLogic.applyMenuVisibility(false);
        GameRules.setTileEnabled(1, 67, false);
        GameRules.setTileEnabled(1, 41, false);
        GameRules.setTileEnabled(1, 34, false);
        GameRules.setTileEnabled(1, 68, false);
        Renderer.setTouchable(1, 68, false);
        GameRules.setTileEnabled(1, 19, false);
        GameRules.setTileEnabled(1, 15, false);
        GameRules.setTileEnabled(1, 14, false);
        GameRules.setTileEnabled(1, 20, false);
        GameRules.setTileEnabled(1, 28, false);
        GameRules.setTileEnabled(1, 23, false);
        GameRules.setTileEnabled(1, 24, false);
        GameRules.setTileEnabled(1, 29, false);
        GameRules.setTileEnabled(1, 32, false);
        GameRules.setTileEnabled(1, 33, false);
        Renderer.setTouchable(1, 52, false);
        Renderer.setTouchable(1, 67, false);
        // Scroll groups are rebuilt after every enable and touch change, so they are built from
        // the final set of tiles rather than an intermediate one.
        Renderer.rebuildScrollGroups(1);
    }

    /**
     * Screen 3 counterpart of prepareTutorialStep41: it locks tiles 129, 121, 120 and 5 and hides
     * 134, then reopens 121 and 134 only for step 56. It also makes layer 3 active and sets
     * GameRules flag (0, 1), as the step-41 and step-50 setups do.
     */
    private static void prepareTutorialStep56(final int step) {
        GameRules.setTileEnabled(3, 129, false);
        Renderer.setTouchable(3, 129, false);
        Renderer.setTouchable(3, 121, false);
        Renderer.setTouchable(3, 120, false);
        Renderer.setTouchable(3, 5, false);
        GameRules.setTileEnabled(3, 134, false);
        if (step == 56) {
            Renderer.setTouchable(3, 121, true);
            GameRules.setTileEnabled(3, 134, true);
        }
        GameRules.setActiveLayer(3);
        GameRules.setFlag(0, 1);
    }

    /**
     * Advances the tutorial by one call. Each case runs its setup once while stepStarted is false,
     * then checks stepDone. Prompt steps such as 6, 9 and 16 set stepDone at the end of every
     * call: the first call shows the notice and leaves it true, so unless other code clears it in
     * between, the second call advances. Other steps clear stepDone in setup and wait for a
     * condition checked here or for outside code such as refreshShop to set it. Step -1, set by
     * step 59, matches no case, so calls then do nothing.
     */
    static void runStateMachine() {
        switch (GameState.tutorialStep) {
            // Step 1 sends every unit that findByType(0, 49) returns (up to 20) on visit 5, sets
            // the sweep end points used by updateCameraSweep mode 0, and locks 22/4 and 22/8. With
            // stepDone false on entry, the first call only does the setup and the second call
            // moves on.
            case 1: {
                if (!GameState.stepStarted) {
                    GameState.stepStarted = true;
                    GameEngine.clearFlag(255);
                    resetHudFlags();
                    final Unit[] units = new Unit[20];
                    final int count = NodeQueries.findByType(0, 49, units, 20);
                    for (int i = 0; i < count; ++i) {
                        units[i].beginVisit(5);
                    }
                    GameState.sweepX0 = 1296;
                    GameState.sweepY0 = 600;
                    GameState.sweepX1 = 1392;
                    GameState.sweepY1 = 648;
                    Renderer.setTouchable(22, 4, false);
                    Renderer.setTouchable(22, 8, false);
                }
                if (GameState.stepDone) {
                    advanceState();
                    // advanceState already yields 2 here, so the explicit assignment does not
                    // change the step.
                    GameState.tutorialStep = 2;
                }
                GameState.stepDone = true;
                break;
            }
            case 2: {
                // This step waits to start until the camera unit has stopped moving, and it clears
                // stepDone explicitly. The stepDone that step 1 left behind, or that a call while the
                // camera still moves leaves, counts only once the setup has run.
                if (!GameState.stepStarted && GameState.camera.action == 0) {
                    GameEngine.clearFlag(255);
                    resetHudFlags();
                    Renderer.showMessage(2, 3, 7, 0);
                    GameState.stepStarted = true;
                    GameState.stepDone = false;
                }
                if (GameState.stepStarted && GameState.stepDone) {
                    // Flag 8 is added to the player unit at the moment step 2 completes, before
                    // the step counter moves on.
                    GameState.playerUnit.addFlags(8);
                    advanceState();
                }
                GameState.stepDone = true;
                break;
            }
            // Step 3 shows text 4 after clearing engine bit 1 and showing the menu tiles for this
            // step, then behaves as a two-call prompt step.
            case 3: {
                if (!GameState.stepStarted) {
                    GameState.stepStarted = true;
                    GameState.stepDone = false;
                    GameEngine.clearBit(1);
                    setMenuVisibility(GameState.tutorialStep);
                    GameState.showNotice(GameController.getText(4), 7, 0);
                }
                if (GameState.stepDone) {
                    advanceState();
                    // This overwrites the 4 produced by advanceState, so step 3 goes straight to
                    // step 5 and step 4 is not reached from here.
                    GameState.tutorialStep = 5;
                }
                GameState.stepDone = true;
                break;
            }
            // Step 4 aims the pointer at the second unit from findByType(0, 49) and moves the
            // camera to it over 1000. It has no completion test of its own and advances only when
            // outside code sets stepDone, clearing the pointer on the way out.
            case 4: {
                if (!GameState.stepStarted) {
                    GameState.stepDone = false;
                    GameState.stepStarted = true;
                    final Unit[] units = new Unit[5];
                    NodeQueries.findByType(0, 49, units, 5);
                    if (units[1] != null) {
                        setPendingTarget(units[1], 35, -100);
                        GameState.camera.startMove(units[1].posX, units[1].posY, 1000);
                    }
                    GameEngine.clearBit(1);
                }
                if (GameState.stepDone) {
                    advanceState();
                    clearPendingTarget();
                    break;
                }
                break;
            }
            // Step 5 aims the pointer at the third found unit with engine bit 1 set.
            // selectionIndex is reset to 0 and then acts as a one-shot latch, so the 1/12
            // highlight is enabled only the first time guideProgress reaches 1.
            case 5: {
                if (!GameState.stepStarted) {
                    GameState.stepDone = false;
                    GameState.stepStarted = true;
                    GameEngine.setBit(1);
                    final Unit[] units = new Unit[3];
                    NodeQueries.findByType(0, 49, units, 3);
                    setPendingTarget(units[2], 0, -50);
                    GameState.selectionIndex = 0;
                }
                final Unit[] watched = new Unit[1];
                NodeQueries.findByType(2, 47, watched, 1);
                if (GameState.guideProgress >= 1 && GameState.selectionIndex == 0) {
                    GameRules.setTileEnabled(1, 12, true);
                    GameState.selectionIndex = 1;
                }
                // Whenever highlightEnabled is false the highlight tile is hidden again on every
                // call, which overrides the latch above.
                if (!GameState.highlightEnabled) {
                    GameRules.setTileEnabled(1, 12, false);
                }
                // Completion needs six progress points and no remaining unit from findByType(2,
                // 47). Example: guideProgress 6 while such a unit is still found keeps the step
                // waiting until it is gone.
                if (GameState.guideProgress >= 6 && watched[0] == null) {
                    GameState.stepDone = true;
                }
                if (GameState.stepDone) {
                    advanceState();
                    GameState.tutorialStep = 6;
                    GameState.guideProgress = 0;
                    GameEngine.clearBit(1);
                    clearPendingTarget();
                    GameRules.setTileEnabled(1, 12, false);
                    // return here ends the call just as break would, since nothing follows the
                    // switch. The progress counter is reset so step 6 and later steps start
                    // counting from 0.
                    return;
                }
                break;
            }
            case 6: {
                if (!GameState.stepStarted) {
                    GameState.stepStarted = true;
                    GameState.showNotice(GameController.getText(6), 7, 0);
                }
                if (GameState.stepDone) {
                    advanceState();
                }
                GameState.stepDone = true;
                break;
            }
            // Step 7 clears engine bit 0 and pendingBits, aims at the second found unit, and waits
            // for outside code to set stepDone.
            case 7: {
                if (!GameState.stepStarted) {
                    GameState.stepStarted = true;
                    GameState.stepDone = false;
                    final Unit[] units = new Unit[3];
                    NodeQueries.findByType(0, 49, units, 3);
                    if (units[1] != null) {
                        setPendingTarget(units[1], 0, -50);
                        GameState.camera.startMove(units[1].posX, units[1].posY, 1000);
                    }
                    GameEngine.clearBit(0);
                    GameState.pendingBits = 0;
                }
                if (GameState.stepDone) {
                    advanceState();
                    clearPendingTarget();
                    GameEngine.clearBit(0);
                    // Field 10 of element 11 on screen 1 is set to 0 on completion;
                    // toggleOrBuySlot flips the same field index between 0 and 1 on screen 13.
                    GameState.tileData[1][11][10] = 0;
                    break;
                }
                break;
            }
            // Step 8 follows the same pattern as step 5 but with engine bit 0 instead of 1. On
            // completion it opens the selection panel with the pendingBits that step 7 set to 0.
            case 8: {
                if (!GameState.stepStarted) {
                    GameState.stepStarted = true;
                    final Unit[] units = new Unit[3];
                    NodeQueries.findByType(0, 49, units, 3);
                    GameState.selectionIndex = 0;
                    GameEngine.setBit(0);
                }
                final Unit[] watched = new Unit[1];
                NodeQueries.findByType(2, 47, watched, 1);
                if (GameState.guideProgress >= 1 && GameState.selectionIndex == 0) {
                    GameRules.setTileEnabled(1, 12, true);
                    GameState.selectionIndex = 1;
                }
                if (!GameState.highlightEnabled) {
                    GameRules.setTileEnabled(1, 12, false);
                }
                if (GameState.guideProgress >= 6 && watched[0] == null) {
                    GameState.stepDone = true;
                }
                if (GameState.stepDone) {
                    Stages.openSelectionPanel(false, 0, GameState.pendingBits);
                    GameEngine.clearBit(0);
                    advanceState();
                    GameState.guideProgress = 0;
                    clearPendingTarget();
                    GameRules.setTileEnabled(1, 12, false);
                    return;
                }
                break;
            }
            case 9: {
                if (!GameState.stepStarted) {
                    GameState.stepStarted = true;
                    Renderer.showMessage(17, 18, 7, 0);
                }
                if (GameState.stepDone) {
                    advanceState();
                }
                GameState.stepDone = true;
                break;
            }
            // Step 10 calls checkForNewTask, then enables and unlocks 1/52 and shows 1/64 until
            // outside code sets stepDone; 1/64 is hidden again on the way out.
            case 10: {
                if (!GameState.stepStarted) {
                    GameState.stepStarted = true;
                    GameState.stepDone = false;
                    GameScreens.checkForNewTask();
                    GameRules.setTileEnabled(1, 64, true);
                    GameRules.setTileEnabled(1, 52, true);
                    Renderer.setTouchable(1, 52, true);
                    GameRules.setActiveLayer(1);
                }
                if (GameState.stepDone) {
                    GameRules.setTileEnabled(1, 64, false);
                    advanceState();
                    break;
                }
                break;
            }
            case 11: {
                if (!GameState.stepStarted) {
                    GameState.stepStarted = true;
                    GameRules.setTileEnabled(1, 65, true);
                }
                if (GameState.stepDone) {
                    GameRules.setTileEnabled(1, 65, false);
                    advanceState();
                    break;
                }
                break;
            }
            // Ends when the player is back on the farm (18) from the first task's detail.
            case 12: {
                if (!GameState.stepStarted) {
                    GameState.stepStarted = true;
                }
                // The advance is tested before stepDone is recomputed, so a move to state 18 is
                // seen on one call and acted on in the next.
                if (GameState.stepDone) {
                    advanceState();
                    break;
                }
                GameState.stepDone = GameController.currentState() == 18;
                break;
            }
            // Step 13 takes touch away from 1/52 and shows 1/69. If anything later makes 1/52
            // touchable again, the check below moves touch to 1/67 on that same call.
            case 13: {
                if (!GameState.stepStarted) {
                    Renderer.setTouchable(1, 52, false);
                    GameState.stepStarted = true;
                    clearPendingTarget();
                    GameRules.setTileEnabled(1, 69, true);
                    GameRules.setActiveLayer(1);
                }
                if (Renderer.isTouchable(1, 52)) {
                    Renderer.setTouchable(1, 52, false);
                    Renderer.setTouchable(1, 67, true);
                    GameRules.setActiveLayer(1);
                }
                if (GameState.stepDone) {
                    advanceState();
                    break;
                }
                break;
            }
            // Step 14 completes when the selected unit is of type 54 with subtype 16; any other
            // selection, or none, keeps it waiting.
            case 14: {
                if (!GameState.stepStarted) {
                    GameState.stepStarted = true;
                }
                if (GameState.selectedUnit != null && GameState.selectedUnit.type == 54 && GameState.selectedUnit.subtype == 16) {
                    GameState.stepDone = true;
                }
                if (GameState.stepDone) {
                    advanceState();
                    break;
                }
                break;
            }
            case 15: {
                if (!GameState.stepStarted) {
                    GameState.stepStarted = true;
                    GameEngine.clearBit(1);
                    // Tile (29, 34) is converted to screen coordinates, the held unit is placed
                    // there and the camera is moved to it. Input is unlocked for the drop and
                    // locked again when the step ends.
                    final int[] pos = new int[2];
                    final int[] src;
                    (src = new int[2])[0] = 29;
                    src[1] = 34;
                    GameEngine.tileToScreen(src, pos);
                    GameState.selectedUnit.posX = pos[0];
                    GameState.selectedUnit.posY = pos[1];
                    GameState.camera.startMove(GameState.selectedUnit.posX, GameState.selectedUnit.posY, 1000);
                    GameState.setInputLocked(false);
                    final Unit[] found = new Unit[1];
                    Unit.collectSubtype(0, 54, 16, found, 1);
                    setPendingTarget(found[0], -8, -40);
                    GameRules.setTileEnabled(1, 69, false);
                    GameRules.setTileEnabled(1, 71, false);
                    Renderer.setTouchable(1, 71, false);
                    Renderer.setTouchable(1, 52, false);
                    Renderer.setTouchable(1, 67, false);
                    Renderer.setTouchable(1, 53, false);
                    GameRules.setActiveLayer(1);
                }
                // The step ends when the held piece is put down (selectedUnit null). The setup
                // above dereferences it unconditionally: step 14 left it held.
                GameState.stepDone = (GameState.selectedUnit == null);
                if (GameState.stepDone) {
                    GameState.setInputLocked(true);
                    advanceState();
                    break;
                }
                break;
            }
            case 16: {
                if (!GameState.stepStarted) {
                    GameState.stepStarted = true;
                    GameState.showNotice(GameController.getText(5), 7, 0);
                }
                if (GameState.stepDone) {
                    advanceState();
                }
                GameState.stepDone = true;
                break;
            }
            // Step 17 aims at the same 54/16 unit as step 15, but with a vertical offset of -138
            // instead of -40. While it runs, 52, 53 and 67 are locked again whenever 52 becomes
            // touchable.
            case 17: {
                if (!GameState.stepStarted) {
                    GameState.stepStarted = true;
                    GameState.stepDone = false;
                    final Unit[] found = new Unit[1];
                    Unit.collectSubtype(0, 54, 16, found, 1);
                    setPendingTarget(found[0], -8, -138);
                }
                if (Renderer.isTouchable(1, 52)) {
                    Renderer.setTouchable(1, 52, false);
                    Renderer.setTouchable(1, 53, false);
                    Renderer.setTouchable(1, 67, false);
                }
                if (GameState.stepDone) {
                    advanceState();
                    clearPendingTarget();
                    break;
                }
                break;
            }
            // Step 18 selects the 54/16 unit, if one is found, and sets the follow offset (76,
            // -27); step 35 does the same for the 54/17 unit.
            case 18: {
                if (!GameState.stepStarted) {
                    GameState.stepStarted = true;
                    final Unit[] found = new Unit[1];
                    Unit.collectSubtype(0, 54, 16, found, 1);
                    if (found[0] != null) {
                        ScreenLogic.selectItem(true, found[0]);
                        ScreenLogic.setFollowTarget(0, 76, -27);
                    }
                }
                if (Renderer.isTouchable(1, 52)) {
                    Renderer.setTouchable(1, 52, false);
                    Renderer.setTouchable(1, 53, false);
                    Renderer.setTouchable(1, 67, false);
                    GameRules.setActiveLayer(1);
                }
                if (GameState.stepDone) {
                    advanceState();
                    clearPendingTarget();
                    break;
                }
                break;
            }
            case 19: {
                if (!GameState.stepStarted) {
                    GameState.stepStarted = true;
                    GameState.showNotice(GameController.getText(16), 7, 0);
                }
                if (GameState.stepDone) {
                    advanceState();
                }
                GameState.stepDone = true;
                break;
            }
            case 20: {
                if (!GameState.stepStarted) {
                    GameState.stepStarted = true;
                    GameState.showNotice(GameController.getText(20), 7, 0);
                }
                if (GameState.stepDone) {
                    advanceState();
                }
                GameState.stepDone = true;
                break;
            }
            // Step 21 hides the info panel and banner, clears all engine flags and sets flag 17,
            // then works as a two-call prompt step. autoPlay is switched off only when the step
            // advances.
            case 21: {
                if (!GameState.stepStarted) {
                    ScreenLogic.updateInfoPanel(false);
                    GameRules.showBanner(false, GameState.selectedTask, '\0');
                    GameEngine.clearFlag(255);
                    GameEngine.setFlag(17);
                    GameState.stepStarted = true;
                    GameState.stepDone = false;
                }
                if (GameState.stepDone) {
                    advanceState();
                    GameState.autoPlay = false;
                }
                GameState.stepDone = true;
                break;
            }
            // hideTopBar is cleared here and the pointer is aimed at the player unit 100 units
            // above it. Touch on 52 and 53 is removed whenever 52 becomes touchable.
            case 22: {
                if (!GameState.stepStarted) {
                    GameState.stepStarted = true;
                    GameState.showNotice(GameController.getText(22), 7, 0);
                    GameState.hideTopBar = false;
                    setPendingTarget(GameState.playerUnit, 0, -100);
                }
                if (Renderer.isTouchable(1, 52)) {
                    Renderer.setTouchable(1, 52, false);
                    Renderer.setTouchable(1, 53, false);
                }
                if (GameState.stepDone) {
                    advanceState();
                    clearPendingTarget();
                }
                GameState.stepDone = true;
                break;
            }
            // The 50/14 unit gets flag 512; drawCurrentLevel adds the same flag to units in a
            // newly bought region, and steps 47 and 49 clear and add it on the 50/10 unit.
            case 23: {
                if (!GameState.stepStarted) {
                    GameState.stepStarted = true;
                    GameState.stepDone = false;
                    final Unit[] found = new Unit[1];
                    Unit.collectSubtype(0, 50, 14, found, 1);
                    if (found[0] != null) {
                        setPendingTarget(found[0], 5, -75);
                        found[0].addFlags(512);
                    }
                }
                if (Renderer.isTouchable(1, 52)) {
                    Renderer.setTouchable(1, 52, false);
                    Renderer.setTouchable(1, 53, false);
                    Renderer.setTouchable(1, 67, false);
                    Renderer.rebuildScrollGroups(1);
                }
                if (GameState.stepDone) {
                    advanceState();
                    clearPendingTarget();
                    break;
                }
                break;
            }
            // Steps 24 through 30 walk through screen 22: each shows one hint tile (190, 191, 97,
            // 98, 188) at setup and hides it as the step completes.
            case 24: {
                if (!GameState.stepStarted) {
                    GameRules.setTileEnabled(22, 190, true);
                    GameState.stepStarted = true;
                    Renderer.setTouchable(22, 96, false);
                    GameRules.setTileEnabled(22, 96, false);
                    Renderer.rebuildScrollGroups(22);
                }
                if (GameState.stepDone) {
                    advanceState();
                    GameRules.setTileEnabled(22, 190, false);
                    break;
                }
                break;
            }
            case 25: {
                if (!GameState.stepStarted) {
                    GameRules.setTileEnabled(22, 191, true);
                    GameState.stepStarted = true;
                    GameRules.setFlag(1, 1);
                }
                if (GameState.stepDone) {
                    GameRules.clearFlag(1, 1);
                    Renderer.rebuildScrollGroups(22);
                    advanceState();
                    GameRules.setTileEnabled(22, 191, false);
                    break;
                }
                break;
            }
            case 26: {
                if (!GameState.stepStarted) {
                    GameState.stepStarted = true;
                    GameRules.setTileEnabled(6, 39, false);
                    Renderer.setTouchable(6, 39, false);
                    Renderer.rebuildScrollGroups(6);
                }
                // Hint 6/46 appears only once field 6 of element 34 on screen 6 equals 48, and it
                // is enabled just once because of the isTileActive test.
                if (!GameRules.isTileActive(6, 46) && GameState.tileData[6][34][6] == 48) {
                    GameRules.setTileEnabled(6, 46, true);
                }
                if (GameState.stepDone) {
                    GameRules.setTileEnabled(6, 46, false);
                    advanceState();
                    break;
                }
                break;
            }
            case 27: {
                if (!GameState.stepStarted) {
                    GameState.stepStarted = true;
                    GameRules.setTileEnabled(6, 46, false);
                    GameRules.setTileEnabled(6, 45, true);
                    GameRules.setTileEnabled(6, 39, true);
                    Renderer.setTouchable(6, 39, true);
                    Renderer.setTouchable(6, 34, false);
                    Renderer.setTouchable(6, 10, false);
                    Renderer.setTouchable(6, 15, false);
                    Renderer.rebuildScrollGroups(6);
                }
                if (GameState.stepDone) {
                    advanceState();
                    GameRules.setTileEnabled(6, 45, false);
                    break;
                }
                break;
            }
            case 28: {
                if (!GameState.stepStarted) {
                    GameState.stepStarted = true;
                    GameRules.setTileEnabled(6, 45, false);
                    GameRules.setTileEnabled(22, 97, true);
                    GameRules.setTileEnabled(22, 25, false);
                    Renderer.setTouchable(22, 25, false);
                    Renderer.setTouchable(22, 169, false);
                    GameState.hintTimer = 0;
                }
                // GameRules flag (0, 1) is set again whenever it is found cleared, with a scroll
                // rebuild each time. Steps 28 and 29 both do this; step 30 clears it in its setup.
                if (!GameRules.hasFlag(0, 1)) {
                    GameRules.setFlag(0, 1);
                    Renderer.rebuildScrollGroups(22);
                }
                if (GameState.stepDone) {
                    GameRules.setTileEnabled(22, 97, false);
                    advanceState();
                    break;
                }
                break;
            }
            case 29: {
                if (!GameState.stepStarted) {
                    GameState.stepStarted = true;
                    GameRules.setTileEnabled(22, 98, true);
                }
                if (!GameRules.hasFlag(0, 1)) {
                    GameRules.setFlag(0, 1);
                    Renderer.rebuildScrollGroups(22);
                }
                if (GameState.stepDone) {
                    GameRules.setTileEnabled(22, 98, false);
                    advanceState();
                    break;
                }
                break;
            }
            case 30: {
                if (!GameState.stepStarted) {
                    GameRules.setTileEnabled(22, 188, true);
                    GameRules.setTileEnabled(22, 96, true);
                    Renderer.setTouchable(22, 96, true);
                    GameState.stepStarted = true;
                    GameRules.clearFlag(0, 1);
                    Renderer.rebuildScrollGroups(22);
                }
                if (GameState.stepDone) {
                    GameRules.setTileEnabled(22, 188, false);
                    // Touch on 22/169, removed in step 28, is returned only when step 30
                    // completes.
                    Renderer.setTouchable(22, 169, true);
                    advanceState();
                    break;
                }
                break;
            }
            case 31: {
                if (!GameState.stepStarted) {
                    GameState.stepStarted = true;
                    Renderer.showMessage(27, 24, 7, 0);
                }
                if (GameState.stepDone) {
                    advanceState();
                }
                GameState.stepDone = true;
                break;
            }
            // This step has no advance of its own: the grown animal (54/17) tapped here sets step 33
            // when its animation (Unit, action 3) ends on the farm.
            case 32: {
                // Step 32 aims the pointer at the 54/17 unit, sets every engine flag and then
                // clears flag 1. Its stepDone branch does not call advanceState.
                if (!GameState.stepStarted) {
                    GameState.stepStarted = true;
                    GameState.stepDone = false;
                    final Unit[] found = new Unit[1];
                    Unit.collectSubtype(0, 54, 17, found, 1);
                    if (found[0] != null) {
                        setPendingTarget(found[0], -8, -75);
                    }
                    GameEngine.setFlag(255);
                    GameEngine.clearFlag(1);
                }
                if (GameState.stepDone) {
                    break;
                }
                break;
            }
            case 33: {
                if (!GameState.stepStarted) {
                    GameState.stepStarted = true;
                    clearPendingTarget();
                    GameState.showNotice(GameController.getText(23), 7, 0);
                }
                if (GameState.stepDone) {
                    advanceState();
                }
                GameState.stepDone = true;
                break;
            }
            // Step 34 resets the 54/17 unit's timers before aiming the pointer at it with the same
            // offset as step 32.
            case 34: {
                if (!GameState.stepStarted) {
                    GameState.stepStarted = true;
                    GameState.stepDone = false;
                    Renderer.setTouchable(1, 52, false);
                    Renderer.setTouchable(1, 53, false);
                    final Unit[] found = new Unit[1];
                    Unit.collectSubtype(0, 54, 17, found, 1);
                    if (found[0] != null) {
                        found[0].resetTimers();
                        setPendingTarget(found[0], -8, -75);
                    }
                }
                if (GameState.stepDone) {
                    advanceState();
                    clearPendingTarget();
                    break;
                }
                break;
            }
            case 35: {
                if (!GameState.stepStarted) {
                    GameState.stepStarted = true;
                    Renderer.setTouchable(1, 52, false);
                    Renderer.setTouchable(1, 53, false);
                    final Unit[] found = new Unit[1];
                    Unit.collectSubtype(0, 54, 17, found, 1);
                    // Selection and follow happen only when the 54/17 unit lacks flag 16; the
                    // found unit is used without a null test.
                    if (!found[0].hasFlags(16)) {
                        ScreenLogic.selectItem(true, found[0]);
                        ScreenLogic.setFollowTarget(0, 76, -27);
                    }
                }
                if (GameState.stepDone) {
                    advanceState();
                    clearPendingTarget();
                    break;
                }
                break;
            }
            case 36: {
                if (!GameState.stepStarted) {
                    GameState.stepStarted = true;
                }
                if (GameState.stepDone) {
                    advanceState();
                    break;
                }
                break;
            }
            case 37: {
                if (!GameState.stepStarted) {
                    GameState.stepStarted = true;
                    // Every unit that findByType(0, 49) returns, up to 40, is finished and cleared
                    // from drawing, after engine flag 1 is set. Text 12 is then shown as a
                    // two-call prompt.
                    final Unit[] units = new Unit[40];
                    final int usize = NodeQueries.findByType(0, 49, units, 40);
                    GameEngine.setFlag(1);
                    for (int j = 0; j < usize; ++j) {
                        units[j].onFinish();
                        units[j].clearDrawn();
                    }
                    GameState.showNotice(GameController.getText(12), 7, 0);
                }
                if (GameState.stepDone) {
                    advanceState();
                }
                GameState.stepDone = true;
                break;
            }
            case 38: {
                if (!GameState.stepStarted) {
                    GameState.stepStarted = true;
                    GameState.stepDone = false;
                    setMenuVisibility(GameState.tutorialStep);
                    GameEngine.clearBit(255);
                    GameEngine.setBit(1);
                    final Unit[] units = new Unit[1];
                    NodeQueries.findByType(0, 49, units, 1);
                    if (units[0] != null) {
                        setPendingTarget(units[0], 0, -50);
                        GameState.camera.startMove(units[0].posX, units[0].posY, 1000);
                    }
                    GameState.stepLatch = false;
                }
                // stepLatch is set so that the pending target is cleared only once, on the
                // first progress point.
                if (GameState.guideProgress > 0 && !GameState.stepLatch) {
                    GameState.stepLatch = true;
                    clearPendingTarget();
                }
                // Completion needs guideProgress of at least 6 and no unit from findByType(2, 47).
                // Engine bit 1, set at setup, is cleared on the way out.
                if (GameState.guideProgress >= 6) {
                    final Unit[] units = new Unit[1];
                    NodeQueries.findByType(2, 47, units, 1);
                    if (units[0] == null) {
                        GameState.stepDone = true;
                    }
                }
                if (GameState.stepDone) {
                    GameEngine.clearBit(1);
                    advanceState();
                    break;
                }
                break;
            }
            case 39: {
                if (!GameState.stepStarted) {
                    GameState.stepStarted = true;
                    setMenuVisibility(GameState.tutorialStep);
                    GameEngine.clearBit(0);
                    GameState.showNotice(GameController.getText(13), 7, 0);
                }
                if (GameState.stepDone) {
                    advanceState();
                }
                GameState.stepDone = true;
                break;
            }
            case 40: {
                if (!GameState.stepStarted) {
                    GameState.stepStarted = true;
                    GameState.stepDone = false;
                    GameRules.setTileEnabled(1, 69, true);
                    setMenuVisibility(GameState.tutorialStep);
                }
                if (GameState.stepDone) {
                    advanceState();
                    GameRules.setTileEnabled(1, 69, false);
                    break;
                }
                break;
            }
            // Variant 0 enables 2/132 through GameRules. Other variants instead write field 10
            // directly: 0 on element 132 and 1 on element 129, and element 129 is disabled when
            // the step ends.
            case 41: {
                if (!GameState.stepStarted) {
                    prepareTutorialStep41(GameState.tutorialStep);
                    if (GameState.stageVariant == 0) {
                        GameRules.setTileEnabled(2, 132, true);
                    }
                    else {
                        GameState.tileData[2][132][10] = 0;
                        GameState.tileData[2][129][10] = 1;
                    }
                    GameRules.setTileEnabled(2, 11, true);
                    Renderer.setTouchable(2, 11, true);
                    Renderer.setTouchable(2, 14, false);
                    Renderer.setTouchable(2, 15, false);
                    Renderer.setTouchable(2, 16, false);
                    Renderer.setTouchable(2, 17, false);
                    GameRules.setActiveLayer(2);
                    GameRules.setFlag(0, 1);
                    GameState.stepStarted = true;
                }
                if (GameState.stepDone) {
                    GameRules.setTileEnabled(2, 129, false);
                    advanceState();
                    break;
                }
                break;
            }
            case 42: {
                if (!GameState.stepStarted) {
                    GameState.stepStarted = true;
                    GameState.hideTopBar = false;
                    GameRules.setTileEnabled(1, 71, false);
                    Renderer.setTouchable(1, 71, false);
                    setMenuVisibility(GameState.tutorialStep);
                    GameEngine.setBit(5);
                    GameState.guideProgress = 0;
                    // The held unit, if any, is placed at (1440, 576) and the camera moves there.
                    // guideProgress is reset in setup and the step completes at 2.
                    if (GameState.selectedUnit != null) {
                        GameState.selectedUnit.posX = 1440;
                        GameState.selectedUnit.posY = 576;
                        GameState.camera.startMove(GameState.selectedUnit.posX, GameState.selectedUnit.posY, 1000);
                    }
                }
                if (GameState.guideProgress >= 2) {
                    GameState.stepDone = true;
                }
                // On completion 1/67 is shown and made touchable, the session is closed, the
                // special button is hidden, selectedIndex is reset to -1 and engine bit 5 is
                // cleared before the step advances.
                if (GameState.stepDone) {
                    GameRules.setTileEnabled(1, 67, true);
                    Renderer.setTouchable(1, 67, true);
                    GameRules.closeSession(false);
                    ScreenLogic.setSpecialButton(false);
                    GameState.selectedIndex = -1;
                    GameEngine.clearBit(5);
                    advanceState();
                    GameState.guideProgress = 0;
                    return;
                }
                break;
            }
            case 43: {
                if (!GameState.stepStarted) {
                    GameState.stepStarted = true;
                    setMenuVisibility(GameState.tutorialStep);
                    GameState.showNotice(GameController.getText(15), 7, 0);
                }
                if (GameState.stepDone) {
                    advanceState();
                }
                GameState.stepDone = true;
                break;
            }
            // Step 44 aims at the fifth found unit and sets pendingBits to 1, where step 7 set 0.
            // Steps 8 and 45 pass that value to openSelectionPanel.
            case 44: {
                if (!GameState.stepStarted) {
                    GameState.stepStarted = true;
                    GameState.stepDone = false;
                    final Unit[] units = new Unit[5];
                    NodeQueries.findByType(0, 49, units, 5);
                    setPendingTarget(units[4], 0, -50);
                    GameEngine.setBit(0);
                    GameState.pendingBits = 1;
                }
                if (GameState.stepDone) {
                    advanceState();
                    clearPendingTarget();
                    GameEngine.clearBit(0);
                    break;
                }
                break;
            }
            // Step 45 sets engine bit 0, resets the latch and changes mode to 0. The latch clears
            // the pointer on the first progress point, and the step completes at eight points.
            case 45: {
                if (!GameState.stepStarted) {
                    GameState.stepStarted = true;
                    GameEngine.setBit(0);
                    GameState.stepLatch = false;
                    GameRules.changeMode(0);
                }
                if (GameState.guideProgress > 0 && !GameState.stepLatch) {
                    GameState.stepLatch = true;
                    clearPendingTarget();
                }
                if (GameState.guideProgress >= 8) {
                    GameState.stepDone = true;
                }
                if (GameState.stepDone) {
                    advanceState();
                    GameEngine.clearBit(0);
                    Stages.openSelectionPanel(false, 0, GameState.pendingBits);
                    GameRules.clearFlag(3, 1);
                    break;
                }
                break;
            }
            case 46: {
                if (!GameState.stepStarted) {
                    GameState.stepStarted = true;
                    Renderer.showMessage(9, 10, 7, 0);
                }
                if (GameState.stepDone) {
                    advanceState();
                }
                GameState.stepDone = true;
                break;
            }
            // Step 47 strips the HUD the same way steps 1 and 2 do and removes flag 512 from the
            // 50/10 unit; step 49 adds it back.
            case 47: {
                if (!GameState.stepStarted) {
                    GameState.stepStarted = true;
                    GameState.stepDone = false;
                    GameEngine.clearFlag(255);
                    resetHudFlags();
                    final Unit[] found = new Unit[1];
                    Unit.collectSubtype(0, 50, 10, found, 1);
                    if (found[0] != null) {
                        found[0].clearFlags(512);
                    }
                }
                if (GameState.stepDone) {
                    advanceState();
                }
                GameState.stepDone = true;
                break;
            }
            case 48: {
                if (!GameState.stepStarted) {
                    GameState.stepDone = false;
                    GameState.stepStarted = true;
                    GameState.showNotice(GameController.getText(11), 7, 0);
                }
                // When the prompt is dismissed, the pointer is aimed at the 50/10 unit and the
                // camera moves to it in the same call, before the step advances.
                if (GameState.stepDone) {
                    final Unit[] found = new Unit[1];
                    Unit.collectSubtype(0, 50, 10, found, 1);
                    if (found[0] != null) {
                        setPendingTarget(found[0], 0, -100);
                        GameState.camera.startMove(found[0].posX, found[0].posY - 0, 1000);
                    }
                    advanceState();
                }
                GameState.stepDone = true;
                break;
            }
            case 49: {
                if (!GameState.stepStarted) {
                    GameState.stepDone = false;
                    GameState.stepStarted = true;
                    setMenuVisibility(GameState.tutorialStep);
                    final Unit[] found = new Unit[1];
                    Unit.collectSubtype(0, 50, 10, found, 1);
                    if (found[0] != null) {
                        found[0].addFlags(512);
                    }
                    // setWidgetFrame(1, 9, 1) is called on entry to step 49; the pointer set by
                    // step 48 stays until this step completes.
                    GameState.setWidgetFrame(1, 9, 1);
                }
                if (GameState.stepDone) {
                    clearPendingTarget();
                    advanceState();
                    break;
                }
                break;
            }
            // Steps 50 and 51 share prepareTutorialStep50, which shows 10/80 for step 50 and 10/79
            // for step 51. Each hides its own tile when it completes.
            case 50: {
                if (!GameState.stepStarted) {
                    prepareTutorialStep50(GameState.tutorialStep);
                    GameState.stepStarted = true;
                }
                if (GameState.stepDone) {
                    GameRules.setTileEnabled(10, 80, false);
                    advanceState();
                    break;
                }
                break;
            }
            case 51: {
                if (!GameState.stepStarted) {
                    prepareTutorialStep50(GameState.tutorialStep);
                    GameState.stepStarted = true;
                }
                if (GameState.stepDone) {
                    GameRules.setTileEnabled(10, 79, false);
                    advanceState();
                    break;
                }
                break;
            }
            case 52: {
                if (!GameState.stepStarted) {
                    // Step 52 follows the same pattern as step 15 with tile (30, 28): the held
                    // unit is moved there in setup without a null test, and the step completes
                    // once selectedUnit becomes null.
                    final int[] pos = new int[2];
                    final int[] src;
                    (src = new int[2])[0] = 30;
                    src[1] = 28;
                    GameEngine.tileToScreen(src, pos);
                    GameState.selectedUnit.posX = pos[0];
                    GameState.selectedUnit.posY = pos[1];
                    GameState.camera.startMove(pos[0], pos[1], 1000);
                    GameEngine.setBit(0);
                    Renderer.setTouchable(1, 70, true);
                    GameRules.setTileEnabled(1, 71, false);
                    Renderer.setTouchable(1, 71, false);
                    GameRules.setActiveLayer(1);
                    GameState.stepStarted = true;
                }
                GameState.stepDone = (GameState.selectedUnit == null);
                if (GameState.stepDone) {
                    advanceState();
                    GameEngine.clearBit(0);
                    break;
                }
                break;
            }
            case 53: {
                if (!GameState.stepStarted) {
                    GameState.stepStarted = true;
                    GameState.showNotice(GameController.getText(8), 7, 0);
                }
                if (GameState.stepDone) {
                    advanceState();
                }
                GameState.stepDone = true;
                break;
            }
            case 54: {
                if (!GameState.stepStarted) {
                    final Unit[] found = new Unit[1];
                    Unit.collectSubtype(0, 50, 9, found, 1);
                    if (found[0] != null) {
                        setPendingTarget(found[0], 0, -100);
                    }
                    setMenuVisibility(GameState.tutorialStep);
                    GameState.stepDone = false;
                    GameState.stepStarted = true;
                }
                if (GameState.stepDone) {
                    advanceState();
                    // advanceState gives 55, which is overwritten, so step 54 jumps straight to
                    // 56.
                    GameState.tutorialStep = 56;
                    clearPendingTarget();
                    break;
                }
                break;
            }
            case 55: {
                if (!GameState.stepStarted) {
                    GameState.stepStarted = true;
                }
                if (GameState.stepDone) {
                    advanceState();
                    break;
                }
                break;
            }
            case 56: {
                if (!GameState.stepStarted) {
                    GameState.stepStarted = true;
                    prepareTutorialStep56(GameState.tutorialStep);
                }
                if (GameState.stepDone) {
                    advanceState();
                    GameRules.setTileEnabled(3, 134, false);
                    break;
                }
                break;
            }
            // The latch records that a unit from findByType(2, 47) appeared at some point. The
            // step completes only when one has appeared and then gone. Example: absent, present,
            // absent gives done on the third call.
            case 57: {
                if (!GameState.stepStarted) {
                    GameState.stepStarted = true;
                    GameState.stepLatch = false;
                }
                final Unit[] found = new Unit[1];
                NodeQueries.findByType(2, 47, found, 1);
                if (found[0] != null) {
                    GameState.stepLatch = true;
                }
                if (GameState.stepLatch && found[0] == null) {
                    GameState.stepDone = true;
                }
                if (GameState.stepDone) {
                    advanceState();
                    return;
                }
                break;
            }
            case 58: {
                if (!GameState.stepStarted) {
                    GameState.stepStarted = true;
                    GameState.stepDone = false;
                    setMenuVisibility(GameState.tutorialStep);
                    GameEngine.setFlag(255);
                    Stages.openSelectionPanel(false, 0, GameState.pendingBits);
                    ScreenLogic.refreshVisibility(true, false, false);
                    ScreenLogic.updateInfoPanel(true);
                    ScreenLogic.selectItem(false, null);
                }
                // Reaching level 2 completes step 58 even if outside code never sets stepDone.
                if (GameState.getLevel() >= 2) {
                    GameState.stepDone = true;
                }
                if (GameState.stepDone) {
                    advanceState();
                    break;
                }
                break;
            }
            // The final step ends the tutorial inside its setup: tutorialStep becomes -1, which no
            // case matches, eventId is set to 160, lastWarp to 13, and requestPop is called.
            // stepStarted is left true, and the break inside the if ends the call.
            case 59: {
                if (!GameState.stepStarted) {
                    GameState.stepStarted = true;
                    GameScreens.checkForNewTask();
                    GameRules.setTileEnabled(1, 52, true);
                    Renderer.setTouchable(1, 52, true);
                    GameState.stepDone = false;
                    GameState.tutorialStep = -1;
                    GameState.eventId = 160;
                    GameState.menuOpen = true;
                    GameEngine.setFlag(255);
                    Stages.openSelectionPanel(false, 0, GameState.pendingBits);
                    GameState.lastWarp = 13;
                    GameController.requestPop();
                    break;
                }
                break;
            }
        }
    }

    /**
     * Fills the level-purchase screen (screen 11) for currentLevelIndex: prices and requirements
     * from table 12, requirement images and owned counts, then enables the met or unmet tile sets
     * and the summary button. Numbers are stored through GameState.encode and compared only after
     * decodeValue.
     */
    static void updateTileInfo() {
        GameState.hudVisible = false;
        GameState.exitA = false;
        GameState.exitB = false;
        GameState.mapModeFlag = 0;
        final IntTable table = IntTable.load(12);
        int passedChecks = 0;
        int row = 0;
        boolean found = false;
        // Find the table row for the current level, falling back to row 0
        while (!found) {
            if (table.values[row][1] == GameState.currentLevelIndex) {
                found = true;
            }
            else if (row < table.rowCount - 1) {
                ++row;
            }
            else {
                row = 0;
                found = true;
            }
        }
        final int effectType = table.values[row][3];
        final int effectId = table.values[row][4];
        final int effectTypeB = table.values[row][7];
        final int effectIdB = table.values[row][8];
        GameState.levelPrice = GameState.encode(table.values[row][2]);
        GameState.levelNeedA = GameState.encode(table.values[row][5]);
        GameState.levelNeedB = GameState.encode(table.values[row][9]);
        GameState.levelSkipCostA = GameState.encode(table.values[row][6]);
        GameState.levelSkipCostB = GameState.encode(table.values[row][10]);
        // The displayed cash is clamped to the stage requirement levelPrice. The equality test
        // further down therefore means "the player has at least the required amount".
        GameState.levelCoinsShown = GameState.encode(GameState.getCoins());
        if (GameState.decodeValue(GameState.levelCoinsShown) > GameState.decodeValue(GameState.levelPrice)) {
            GameState.levelCoinsShown = GameState.levelPrice;
        }
        // Side 0 is requirement A (columns 3 and 4) and side 1 is requirement B (columns 7 and 8).
        // Each side writes image fields 5, 6 and 8 of element 33 + side and one owned count. A
        // type other than 1, 2 or 3 writes nothing for that side, so its fields keep earlier
        // values.
        for (int side = 0; side < 2; ++side) {
            int contextType;
            if (side == 0) {
                contextType = effectType;
            }
            else {
                contextType = effectTypeB;
            }
            switch (contextType) {
                // Type 1 looks the id up in table 0. If no row matches, the image stays at default
                // 1008 and the name is not written. The owned count adds countByCard to
                // getOwnedCount(3, id - 2000); for example, id 2005 reads index 5.
                case 1: {
                    final IntTable effectTable = IntTable.load(0);
                    int imgA = 1008;
                    int imgB = 0;
                    int imgC = 0;
                    for (int len = effectTable.rowCount, ii = 0; ii < len; ++ii) {
                        int ref;
                        if (side == 0) {
                            ref = effectId;
                        }
                        else {
                            ref = effectIdB;
                        }
                        if (ref == effectTable.values[ii][1]) {
                            imgA = effectTable.values[ii][3];
                            imgB = effectTable.values[ii][4];
                            imgC = effectTable.values[ii][32];
                            if (side == 0) {
                                GameState.levelNeedNameA = (short)effectTable.values[ii][2];
                                break;
                            }
                            GameState.levelNeedNameB = (short)effectTable.values[ii][2];
                            break;
                        }
                    }
                    GameState.tileData[11][33 + side][5] = (short)imgA;
                    GameState.tileData[11][33 + side][6] = (short)imgB;
                    GameState.tileData[11][33 + side][8] = (short)imgC;
                    if (side == 0) {
                        GameState.levelOwnedA = NodeRefresh.countByCard(0, effectId);
                        GameState.levelOwnedA += GameEngine.getOwnedCount(3, effectId - 2000);
                        GameState.levelOwnedA = GameState.encode(GameState.levelOwnedA);
                        break;
                    }
                    GameState.levelOwnedB = NodeRefresh.countByCard(0, effectIdB);
                    GameState.levelOwnedB += GameEngine.getOwnedCount(3, effectIdB - 2000);
                    GameState.levelOwnedB = GameState.encode(GameState.levelOwnedB);
                    break;
                }
                // Type 2 uses table 2 with default image 9, clears field 8 and queues the image
                // for loading. The owned index subtracts 3012, so id 3015 reads getOwnedCount(4,
                // 3).
                case 2: {
                    final IntTable effectTable = IntTable.load(2);
                    int imgA = 9;
                    int imgB = 0;
                    for (int len = effectTable.rowCount, ii = 0; ii < len; ++ii) {
                        int ref;
                        if (side == 0) {
                            ref = effectId;
                        }
                        else {
                            ref = effectIdB;
                        }
                        if (ref == effectTable.values[ii][1]) {
                            imgA = effectTable.values[ii][3];
                            imgB = effectTable.values[ii][4];
                            if (side == 0) {
                                GameState.levelNeedNameA = (short)effectTable.values[ii][2];
                                break;
                            }
                            GameState.levelNeedNameB = (short)effectTable.values[ii][2];
                            break;
                        }
                    }
                    GameState.tileData[11][33 + side][5] = (short)imgA;
                    GameState.tileData[11][33 + side][6] = (short)imgB;
                    GameState.tileData[11][33 + side][8] = 0;
                    GameSetup.queueSpriteLoad(1, GameState.tileData[11][33 + side][5]);
                    if (side == 0) {
                        GameState.levelOwnedA = NodeRefresh.countByCard(0, effectId);
                        GameState.levelOwnedA += GameEngine.getOwnedCount(4, effectId - 3000 - 12);
                        GameState.levelOwnedA = GameState.encode(GameState.levelOwnedA);
                        break;
                    }
                    GameState.levelOwnedB = NodeRefresh.countByCard(0, effectIdB);
                    GameState.levelOwnedB += GameEngine.getOwnedCount(4, effectIdB - 3000 - 12);
                    GameState.levelOwnedB = GameState.encode(GameState.levelOwnedB);
                    break;
                }
                // Type 3 uses table 1 with default image 2. As with type 2, field 8 is cleared and
                // the sprite is queued for loading.
                case 3: {
                    final IntTable effectTable = IntTable.load(1);
                    int imgA = 2;
                    int imgB = 0;
                    for (int len = effectTable.rowCount, ii = 0; ii < len; ++ii) {
                        int ref;
                        if (side == 0) {
                            ref = effectId;
                        }
                        else {
                            ref = effectIdB;
                        }
                        if (ref == effectTable.values[ii][1]) {
                            imgA = effectTable.values[ii][3];
                            imgB = effectTable.values[ii][4];
                            if (side == 0) {
                                GameState.levelNeedNameA = (short)effectTable.values[ii][2];
                                break;
                            }
                            GameState.levelNeedNameB = (short)effectTable.values[ii][2];
                            break;
                        }
                    }
                    GameState.tileData[11][33 + side][5] = (short)imgA;
                    GameState.tileData[11][33 + side][6] = (short)imgB;
                    GameState.tileData[11][33 + side][8] = 0;
                    GameSetup.queueSpriteLoad(1, GameState.tileData[11][33 + side][5]);
                    if (side == 0) {
                        // Type-3 effect ids are offset by 4000. Unlike the other two types, no
                        // extra offset term is added.
                        GameState.levelOwnedA = GameEngine.getOwnedCount(0, effectId - 4000);
                        GameState.levelOwnedA = GameState.encode(GameState.levelOwnedA);
                        break;
                    }
                    GameState.levelOwnedB = GameEngine.getOwnedCount(0, effectIdB - 4000);
                    GameState.levelOwnedB = GameState.encode(GameState.levelOwnedB);
                    break;
                }
            }
        }
        // Tiles 23, 20, 31 and 27 belong to requirement A, tiles 24, 21, 32 and 28 to requirement
        // B, and tiles 25 and 22 to the previous-level check. With no active region task all of
        // them are hidden, and none of these checks counts.
        if (!GameSetup.isRegionTaskActive()) {
            GameRules.setTileEnabled(11, 23, false);
            GameRules.setTileEnabled(11, 20, false);
            GameRules.setTileEnabled(11, 31, false);
            GameRules.setTileEnabled(11, 27, false);
            GameRules.setTileEnabled(11, 24, false);
            GameRules.setTileEnabled(11, 21, false);
            GameRules.setTileEnabled(11, 32, false);
            GameRules.setTileEnabled(11, 28, false);
            GameRules.setTileEnabled(11, 25, false);
            GameRules.setTileEnabled(11, 22, false);
        }
        else {
            // Requirement A counts as met when it was bought with gems (itemDone) or the owned
            // amount reaches the need. Met shows 23 and 20; unmet shows 31 and 27 instead, and 27
            // is the gem-purchase tile.
            if (GameState.itemDone[GameState.currentLevelIndex] || GameState.decodeValue(GameState.levelOwnedA) >= GameState.decodeValue(GameState.levelNeedA)) {
                ++passedChecks;
                GameRules.setTileEnabled(11, 23, true);
                GameRules.setTileEnabled(11, 20, true);
                GameRules.setTileEnabled(11, 31, false);
                GameRules.setTileEnabled(11, 27, false);
            }
            else {
                GameRules.setTileEnabled(11, 23, false);
                GameRules.setTileEnabled(11, 20, false);
                GameRules.setTileEnabled(11, 31, true);
                GameRules.setTileEnabled(11, 27, true);
            }
            if (GameState.itemDoneB[GameState.currentLevelIndex] || GameState.decodeValue(GameState.levelOwnedB) >= GameState.decodeValue(GameState.levelNeedB)) {
                ++passedChecks;
                GameRules.setTileEnabled(11, 24, true);
                GameRules.setTileEnabled(11, 21, true);
                GameRules.setTileEnabled(11, 32, false);
                GameRules.setTileEnabled(11, 28, false);
            }
            else {
                GameRules.setTileEnabled(11, 24, false);
                GameRules.setTileEnabled(11, 21, false);
                GameRules.setTileEnabled(11, 32, true);
                GameRules.setTileEnabled(11, 28, true);
            }
            // This relies on currentLevelIndex being at least 1; landRegionsBought[0] is the
            // always-true sentinel from initLevelFlags.
            if (GameState.landRegionsBought[GameState.currentLevelIndex - 1]) {
                ++passedChecks;
                GameRules.setTileEnabled(11, 25, true);
                GameRules.setTileEnabled(11, 22, true);
            }
            else {
                GameRules.setTileEnabled(11, 25, false);
                GameRules.setTileEnabled(11, 22, false);
            }
        }
        // Element 35's image depends only on the level when the index is 1 (10 and 10 either way).
        // Later levels use image 1141 with frame 0 once the previous level is bought and frame 1
        // before that.
        if (GameState.landRegionsBought[GameState.currentLevelIndex - 1]) {
            if (GameState.currentLevelIndex == 1) {
                GameState.tileData[11][35][5] = 10;
                GameState.tileData[11][35][6] = 10;
            }
            else {
                GameState.tileData[11][35][5] = 1141;
                GameState.tileData[11][35][6] = 0;
            }
        }
        else if (GameState.currentLevelIndex == 1) {
            GameState.tileData[11][35][5] = 10;
            GameState.tileData[11][35][6] = 10;
        }
        else {
            GameState.tileData[11][35][5] = 1141;
            GameState.tileData[11][35][6] = 1;
        }
        if (GameState.decodeValue(GameState.levelCoinsShown) == GameState.decodeValue(GameState.levelPrice)) {
            ++passedChecks;
            GameRules.setTileEnabled(11, 26, true);
        }
        else {
            GameRules.setTileEnabled(11, 26, false);
        }
        // passedChecks counts four independent checks: slot A reached, slot B reached, previous
        // level cleared, and cash at the cap. Only when all four pass does the summary tile turn on.
        // When the stage cannot be afforded, at most the cash check can add a point, so the
        // summary stays off.
        if (passedChecks == 4) {
            // Besides lighting 11/8, allLit is recorded and field 10 of element 9 is set to 1; the
            // else branch resets all three.
            GameState.allLit = true;
            GameRules.setTileEnabled(11, 8, true);
            Renderer.setTouchable(11, 8, true);
            GameState.tileData[11][9][10] = 1;
        }
        else {
            GameState.allLit = false;
            GameRules.setTileEnabled(11, 8, false);
            Renderer.setTouchable(11, 8, false);
            GameState.tileData[11][9][10] = 0;
        }
    }

    /**
     * Screen 10 counterpart of the other step setups: tiles 64 and 74 are hidden and locked, 3, 4
     * and 5 lose touch, then step 51 shows 79 while step 50 shows 80 and reopens 5. Any other step
     * value leaves only the locks.
     */
    private static void prepareTutorialStep50(final int step) {
        GameRules.setTileEnabled(10, 64, false);
        Renderer.setTouchable(10, 64, false);
        GameRules.setTileEnabled(10, 74, false);
        Renderer.setTouchable(10, 74, false);
        Renderer.setTouchable(10, 3, false);
        Renderer.setTouchable(10, 4, false);
        Renderer.setTouchable(10, 5, false);
        if (step == 51) {
            GameRules.setTileEnabled(10, 79, true);
        }
        else if (step == 50) {
            Renderer.setTouchable(10, 5, true);
            GameRules.setTileEnabled(10, 80, true);
        }
        GameRules.setActiveLayer(10);
        GameRules.setFlag(0, 1);
    }

    /**
     * Picks an order of kind 2 from the first 63 rows of table 4. A row qualifies when column 8 is
     * at or below the level, column 16 is at least 1, column 7 is 0, its getCost is below the
     * remaining budget, and it is not the row already held by slot 0. The count cap is
     * min(remaining / unit, 5), and the return value is count * unit. Example: remaining 100 and
     * unit 30 give a cap of 3. With no candidate it returns 0 and writes nothing.
     */
    private static int assignSlotFromTable4(final int homeIndex, final int slot, final int remaining) {
        final IntTable table = IntTable.load(4);
        int added = 0;
        final int[] candidates = new int[63];
        for (int row = 0; row < 63; ++row) {
            if (!isSlotAssigned(homeIndex, 2, row) && table.values[row][8] <= GameState.getLevel() && table.values[row][16] >= 1 && table.values[row][7] == 0 && GameState.getCost(table.values[row][6], table.values[row][7]) < remaining) {
                candidates[added++] = row;
            }
        }
        int filled = 0;
        if (added > 0) {
            // isSlotAssigned only inspects slot 0, so when slot 0 is filled (just reset to kind 0)
            // nothing is excluded, and when slot 1 is filled the row slot 0 took is skipped, which
            // keeps the two orders different.
            GameState.homeOrders[homeIndex][slot * 3 + 0] = 2;
            GameState.homeOrders[homeIndex][slot * 3 + 1] = candidates[MathUtil.random(0, added)];
            final int unit = GameState.getCost(table.values[GameState.homeOrders[homeIndex][slot * 3 + 1]][6], table.values[GameState.homeOrders[homeIndex][slot * 3 + 1]][7]);
            // The upper bound passed to MathUtil.random is the count cap. If unit could be 0 this
            // division would throw, but the strict "< remaining" filter above only admits rows
            // whose cost is below a positive budget.
            GameState.homeOrders[homeIndex][slot * 3 + 2] = MathUtil.random(1, (remaining / unit < 5) ? (remaining / unit) : 5);
            filled = GameState.homeOrders[homeIndex][slot * 3 + 2] * unit;
        }
        return filled;
    }

    /**
     * Sized for 10 homes, and each home has six values per array. Slot counts start with table
     * 8's columns 7 and 8, followed by fixed defaults; -1 marks an unset entry.
     */
    static void initAnimalHomes() {
        // Rows 0 to 9 of table 8 seed the slot counts. homeOrders rows start as six zeros, so
        // isSlotActive reports every home empty until rollHomeOrders runs. animalTimers start at
        // 0.
        GameState.animals = new int[10][];
        GameState.homeOrders = new int[10][];
        GameState.animalTimers = new long[10][];
        final IntTable table = IntTable.load(8);
        for (int i = 0; i < 10; ++i) {
            GameState.animals[i] = new int[6];
            GameState.animals[i][0] = table.values[i][7];
            GameState.animals[i][1] = table.values[i][8];
            GameState.animals[i][2] = 0;
            GameState.animals[i][3] = -1;
            GameState.animals[i][4] = -1;
            GameState.animals[i][5] = 5;
            GameState.homeOrders[i] = new int[6];
        }
        final IntTable rowTable;
        // Table 24 sets the length of both per-row arrays: levelRequestFlags takes column 7 and
        // decayIntervals takes column 1 of each row.
        GameState.levelRequestFlags = new int[(rowTable = IntTable.load(24)).rowCount];
        GameState.decayIntervals = new int[rowTable.rowCount];
        for (int j = 0; j < rowTable.rowCount; ++j) {
            GameState.levelRequestFlags[j] = rowTable.values[j][7];
            GameState.decayIntervals[j] = rowTable.values[j][1];
        }
        for (int k = 0; k < 10; ++k) {
            GameState.animalTimers[k] = new long[6];
        }
    }

    /**
     * Compares the given kind and row against the first slot only (indices 0 and 1); the second
     * slot's triple at indices 3 and 4 is not examined.
     */
    static boolean isSlotAssigned(final int homeIndex, final int kind, final int row) {
        return GameState.homeOrders[homeIndex][0] == kind && GameState.homeOrders[homeIndex][1] == row;
    }

    /**
     * Paints the region of currentLevelIndex onto map layer 0 and marks it bought. Border tiles
     * default to 31 (left), 30 (top), 34 (bottom) and 33 (right), and the switch replaces some of
     * them with 5 per level. With animate set and gameMode 0, the purchase is also tracked and the
     * region's animals restart. Indices outside 1 to 12 only load the bounds.
     */
    static void drawCurrentLevel(final boolean animate) {
        int borderLeft = 31;
        int borderTop = 30;
        int borderBottom = 34;
        int borderRight = 33;
        int interiorTile = 0;
        final int[] src = new int[2];
        final int[] dst = new int[2];
        loadLevelBounds();
        switch (GameState.currentLevelIndex) {
            case 1: {
                borderTop = (borderLeft = 5);
                break;
            }
            case 2: {
                borderTop = (borderLeft = 5);
                break;
            }
            case 3: {
                borderLeft = 5;
                break;
            }
            case 4: {
                borderLeft = 5;
                borderBottom = 5;
                break;
            }
            case 5: {
                borderBottom = (borderTop = (borderLeft = 5));
                break;
            }
            case 6: {
                borderBottom = (borderTop = (borderLeft = 5));
                break;
            }
            case 7: {
                borderBottom = (borderTop = (borderLeft = 5));
                break;
            }
            case 8: {
                borderBottom = (borderTop = (borderLeft = 5));
                break;
            }
            case 9: {
                borderRight = (borderBottom = (borderLeft = 5));
                break;
            }
            case 10: {
                borderRight = (borderBottom = (borderLeft = 5));
                break;
            }
            case 11: {
                borderRight = (borderBottom = (borderLeft = 5));
                break;
            }
            case 12: {
                borderRight = (borderTop = (borderBottom = (borderLeft = 5)));
                break;
            }
        }
        if (GameState.currentLevelIndex > 0 && GameState.currentLevelIndex < 13) {
            // The loop steps two tiles at a time: x stops before boundsRight and y includes
            // boundsBottom. Each tile maps to a map cell at screen x / 48 and screen y / 24.
            for (int x = GameState.boundsLeft; x < GameState.boundsRight; x += 2) {
                for (int y = GameState.boundsTop; y <= GameState.boundsBottom; y += 2) {
                    src[0] = x;
                    src[1] = y;
                    GameEngine.tileToScreen(src, dst);
                    final int tx = dst[0] / 48;
                    final int ty = dst[1] / 24;
                    // Border precedence is left column, then top row, then bottom row, then the
                    // right column (x == boundsRight - 2). Only rows with y % 4 == 2 of the right
                    // column get borderRight; its other rows keep their remapped interior tile.
                    if (x == GameState.boundsLeft) {
                        interiorTile = borderLeft;
                    }
                    else if (y == GameState.boundsTop) {
                        interiorTile = borderTop;
                    }
                    else if (y == GameState.boundsBottom) {
                        interiorTile = borderBottom;
                    }
                    else if (x == GameState.boundsRight - 2) {
                        if (y % 4 == 2) {
                            interiorTile = borderRight;
                        }
                        else {
                            interiorTile = AudioControl.getTileValue(0, tx, ty);
                            if (interiorTile >= 15) {
                                final int v = interiorTile - 15;
                                interiorTile = ((v < 0) ? 0 : ((v > 14) ? 14 : v));
                            }
                        }
                    }
                    else {
                        interiorTile = AudioControl.getTileValue(0, tx, ty);
                        // Existing values of 15 and above are shifted down by 15 and clamped to 0
                        // to 14, and smaller values stay as they are. Example: 20 becomes 5, and
                        // 40 becomes 14.
                        if (interiorTile >= 15) {
                            final int v = interiorTile - 15;
                            interiorTile = ((v < 0) ? 0 : ((v > 14) ? 14 : v));
                        }
                    }
                    AudioControl.setTile(0, dst[0], dst[1], interiorTile, 0);
                }
            }
            // The region's marker unit created by createLevelMarkers is retired by setting its
            // type to -1, and the next level's marker has modelFrame set to 0.
            if (GameState.levelUnits[GameState.currentLevelIndex] != null) {
                GameState.levelUnits[GameState.currentLevelIndex].type = -1;
            }
            AudioControl.refreshTiles(0);
            GameEngine.clearRegion(GameState.boundsLeft, GameState.boundsTop, GameState.boundsRight, GameState.boundsBottom);
            // This is the flag that updateTileInfo, createLevelMarkers and redrawClearedLevels
            // read as bought or cleared.
            GameState.landRegionsBought[GameState.currentLevelIndex] = true;
            if (GameState.currentLevelIndex < 12 && GameState.levelUnits[GameState.currentLevelIndex + 1] != null) {
                GameState.levelUnits[GameState.currentLevelIndex + 1].modelFrame = 0;
            }
            if (GameState.gameMode == 0 && animate) {
                GameState.trackEvent(GameState.currentLevelIndex, 1, 8);
                Stages.updateAchievements(GameState.currentLevelIndex, 1, 8);
            }
            final Unit[] units = new Unit[100];
            final int unitCount = Unit.collectInRect(0, -1, GameState.boundsLeft, GameState.boundsRight, GameState.boundsTop, GameState.boundsBottom, units, 100);
            for (int i = 0; i < unitCount; ++i) {
                // Units with flag 4096 are skipped entirely. The rest get flag 512, units with
                // flag 2 are re-marked as occupied, and type-54 units without flag 32 lose flags
                // 4, 16 and 256 and restart with animation 2, but only when animated.
                if (!units[i].hasFlags(4096)) {
                    units[i].addFlags(512);
                    if (units[i].type == 54 && animate && !units[i].hasFlags(32)) {
                        units[i].clearFlags(4);
                        units[i].clearFlags(16);
                        units[i].clearFlags(256);
                        units[i].resetTimers();
                        units[i].setAnimation(2);
                    }
                    if (units[i].hasFlags(2)) {
                        GameEngine.markOccupied(units[i]);
                    }
                    int cardType;
                    // The card id is assigned inside the condition only when the editor and
                    // animate checks pass. The event fires for ids outside
                    // plantIds[0]..plantIds[63] or for odd ids.
                    if (GameState.gameMode == 0 && animate && ((cardType = units[i].cardType) < GameState.plantIds[0] || cardType > GameState.plantIds[63] || cardType % 2 == 1)) {
                        ScreenLogic.updateInfoPanel(true);
                        GameState.trackCardCount(cardType);
                    }
                }
            }
            GameRules.markViewDirty();
        }
    }

    /**
     * Places the map animation over the centre of the current bounds relative to the layer-0 view.
     * Unlike enterMapMode, no scalePercent factor is applied.
     */
    static void centerCameraOnLevel() {
        GameState.mapView.update(MathUtil.frameTick);
        final int[] center = new int[2];
        final int[] screen = new int[2];
        final int[] offset = new int[2];
        // Shift binds more loosely than +, so this is the midpoint (left + right) / 2. Example: 10
        // and 30 give 20.
        center[0] = GameState.boundsLeft + GameState.boundsRight >> 1;
        center[1] = GameState.boundsTop + GameState.boundsBottom >> 1;
        GameEngine.tileToScreen(center, screen);
        offset[0] = screen[0] - AudioControl.getViewX(0);
        offset[1] = screen[1] - AudioControl.getViewY(0);
        GameState.mapView.setPosition(offset[0], offset[1]);
    }

    /**
     * Tests a 15 by 15 box centred on (x, y), from x - 7 to x + 8 once rectsOverlap's inclusive
     * edges are counted, against the given rectangle. A zero or negative width or height returns
     * false before anything is written. The shared arrays rectA and rectB are overwritten on each
     * call.
     */
    static boolean checkRectOverlap(final int x, final int y, final int rectX, final int rectY, final int rectW, final int rectH) {
        if (rectW <= 0 || rectH <= 0) {
            return false;
        }
        GameState.rectA[0] = x - 7;
        GameState.rectA[1] = y - 7;
        GameState.rectA[3] = 15;
        GameState.rectA[2] = 15;
        GameState.rectB[0] = rectX;
        GameState.rectB[1] = rectY;
        GameState.rectB[2] = rectW;
        GameState.rectB[3] = rectH;
        return rectsOverlap(GameState.rectA, GameState.rectB);
    }

    /**
     * Index 0 of landRegionsBought is preset to true so that level 1 can read
     * landRegionsBought[currentLevelIndex - 1] as its "previous level cleared" check. levelUnits is
     * only allocated outside editor mode, so every levelUnits access elsewhere must tolerate a
     * null array or be guarded by editorMode == 0.
     */
    static void initLevelFlags() {
        GameState.landRegionsBought = new boolean[13];
        for (int i = 0; i < 13; ++i) {
            GameState.landRegionsBought[i] = false;
        }
        GameState.landRegionsBought[0] = true;
        if (GameState.gameMode == 0) {
            GameState.levelUnits = new Unit[13];
        }
        GameState.itemDone = new boolean[13];
        GameState.itemDoneB = new boolean[13];
        for (int i = 0; i < 13; ++i) {
            GameState.itemDone[i] = false;
            GameState.itemDoneB[i] = false;
        }
    }

    /**
     * The bounds array is filled as left, right, top, bottom and not as x, y, width, height, which
     * is why index 1 is copied to boundsRight.
     */
    static void loadLevelBounds() {
        final int[] bounds = new int[4];
        Stages.getZoneBounds(GameState.currentLevelIndex, bounds);
        GameState.boundsLeft = bounds[0];
        GameState.boundsRight = bounds[1];
        GameState.boundsTop = bounds[2];
        GameState.boundsBottom = bounds[3];
    }

    /**
     * Kind 1 counterpart of assignSlotFromTable4 over the first 117 rows of table 1. Column 5 is
     * the unit cost and must be below the remaining budget, column 11 is the level gate, and
     * column 14 must be at least 1. Example: remaining 50 and cost 12 give a cap of min(50 / 12,
     * 5) = 4, and the return value is count * 12.
     */
    private static int assignSlotFromTable1(final int homeIndex, final int slot, final int remaining) {
        final IntTable table = IntTable.load(1);
        int added = 0;
        final int[] candidates = new int[117];
        for (int row = 0; row < 117; ++row) {
            if (!isSlotAssigned(homeIndex, 1, row) && table.values[row][5] < remaining && table.values[row][11] <= GameState.getLevel() && table.values[row][14] >= 1) {
                candidates[added++] = row;
            }
        }
        int filled = 0;
        if (added > 0) {
            GameState.homeOrders[homeIndex][slot * 3 + 0] = 1;
            GameState.homeOrders[homeIndex][slot * 3 + 1] = candidates[MathUtil.random(0, added)];
            GameState.homeOrders[homeIndex][slot * 3 + 2] = MathUtil.random(1, (remaining / table.values[GameState.homeOrders[homeIndex][slot * 3 + 1]][5] < 5) ? (remaining / table.values[GameState.homeOrders[homeIndex][slot * 3 + 1]][5]) : 5);
            filled = GameState.homeOrders[homeIndex][slot * 3 + 2] * table.values[GameState.homeOrders[homeIndex][slot * 3 + 1]][5];
        }
        return filled;
    }

    /**
     * The only place in this class that steps the tutorial forward by one. Clearing both flags
     * makes the next runStateMachine call run the new step's setup.
     */
    private static void advanceState() {
        ++GameState.tutorialStep;
        GameState.stepDone = false;
        GameState.stepStarted = false;
    }

    /**
     * Reverses setPendingTarget and also resets pendingIndex, so finishFrameDraw stops following.
     * Tile 1/84, which setPendingTarget enables, is not hidden here.
     */
    static void clearPendingTarget() {
        GameState.pendingTarget = null;
        GameState.pendingIndex = -1;
        GameState.pendingOffsetY = 0;
        GameState.pendingOffsetX = 0;
        GameRules.setTileEnabled(1, 9, false);
        Renderer.stopAnimation(1, 9);
    }

    /**
     * Fills field 6 of four consecutive rows as a gauge. Each row takes 3 from budget = depth /
     * unitSizes[25], full rows get 31, and the first short row gets 31 plus the negative
     * remainder. Example: budget 7 gives 31, 31, 29 (7 - 9 = -2), then 28, since budget is reset
     * to 0 and the last row goes to -3.
     */
    static void fillRowDepth(final int screen, final int startRow, final int depth) {
        final int rowEnd = startRow + 4;
        int budget = depth / GameState.unitSizes[25];
        for (int row = startRow; row < rowEnd; ++row) {
            budget -= 3;
            if (budget >= 0) {
                GameState.tileData[screen][row][6] = 31;
            }
            else {
                GameState.tileData[screen][row][6] = (short)(31 + budget);
                budget = 0;
            }
        }
    }

    /**
     * pendingIndex is left unchanged here. The pointer tile 1/9 loops its animation (count -1)
     * until clearPendingTarget stops it.
     */
    static void setPendingTarget(final Unit target, final int offsetX, final int offsetY) {
        GameState.pendingTarget = target;
        GameState.pendingOffsetX = offsetX;
        GameState.pendingOffsetY = offsetY;
        GameRules.setTileEnabled(1, 9, true);
        GameRules.setTileEnabled(1, 84, true);
        Renderer.startAnimation(1, 9, 1, -1);
    }

    /**
     * A home is active when the first slot's kind is non-zero; rollHomeOrders writes kind 0 to
     * mark an empty slot.
     */
    static final boolean isSlotActive(final int homeIndex) {
        return GameState.homeOrders[homeIndex][0] != 0;
    }

    /**
     * Restores the menu tiles that resetHudFlags hid. Tiles 14/20 and 19/15 show one of each pair
     * depending on premiumMode, level 50 and above hides 23 and 24, and only steps 13 and 40
     * reopen 1/67. Several tiles are shown but left untouchable.
     */
    static void setMenuVisibility(final int stepIndex) {
        GameRules.setTileEnabled(1, 16, true);
        GameRules.setTileEnabled(1, 13, true);
        GameRules.setTileEnabled(1, 18, true);
        GameRules.setTileEnabled(1, 25, true);
        GameRules.setTileEnabled(1, 21, true);
        GameRules.setTileEnabled(1, 30, false);
        GameRules.setTileEnabled(1, 52, false);
        ScreenLogic.applyMenuVisibility(false);
        GameRules.setTileEnabled(1, 67, false);
        GameRules.setTileEnabled(1, 14, !GameState.premiumMode);
        GameRules.setTileEnabled(1, 20, GameState.premiumMode);
        GameRules.setTileEnabled(1, 28, false);
        if (GameState.getLevel() >= 50) {
            GameRules.setTileEnabled(1, 23, false);
            GameRules.setTileEnabled(1, 24, false);
        }
        else {
            GameRules.setTileEnabled(1, 23, true);
            GameRules.setTileEnabled(1, 24, true);
        }
        GameRules.setTileEnabled(1, 29, false);
        GameRules.setTileEnabled(1, 32, false);
        GameRules.setTileEnabled(1, 33, false);
        Renderer.setTouchable(1, 52, false);
        Renderer.setTouchable(1, 67, false);
        Renderer.setTouchable(1, 71, false);
        Renderer.setTouchable(1, 14, false);
        Renderer.setTouchable(1, 20, false);
        GameRules.setTileEnabled(1, 19, GameState.premiumMode);
        GameRules.setTileEnabled(1, 15, !GameState.premiumMode);
        if (stepIndex == 40 || stepIndex == 13) {
            GameRules.setTileEnabled(1, 67, true);
            Renderer.setTouchable(1, 67, true);
        }
        Renderer.rebuildScrollGroups(1);
    }

    /**
     * Cleared levels are replayed in order from level 1 and the loop stops at the first level that
     * is not cleared, so a gap hides every later cleared level. The loop leaves currentLevelIndex
     * one past the last level it redrew, and callers see that value afterwards. A null
     * landRegionsBought array skips the loop entirely.
     */
    static void redrawClearedLevels() {
        // The bound 13 matches the length of landRegionsBought set in initLevelFlags. Indices 1..12 are
        // real levels, and index 0 is a sentinel that is always true.
        for (GameState.currentLevelIndex = 1; GameState.currentLevelIndex < 13 && GameState.landRegionsBought != null && GameState.landRegionsBought[GameState.currentLevelIndex]; ++GameState.currentLevelIndex) {
            loadLevelBounds();
            drawCurrentLevel(false);
        }
    }

    static void copyCameraPosition() {
        GameState.cameraTargetX = GameState.cameraX2;
        GameState.cameraTargetY = GameState.cameraY2;
    }

    /**
     * Draws the map animation only while it exists and is unfinished, so once it finishes this
     * does nothing until enterMapMode creates a new one.
     */
    static void updateMapView() {
        if (GameState.mapView != null && !GameState.mapView.isFinished()) {
            GameState.mapView.scale = GameState.scalePercent;
            GameState.mapView.draw();
        }
    }

    /**
     * Runs after each frame: the follow target is updated only while a pending target or index is
     * set, the camera sweep runs only while cameraActive, and updateAutoPlay is called every time.
     */
    static void finishFrameDraw() {
        if (GameState.pendingTarget != null || GameState.pendingIndex != -1) {
            if (GameState.mapSprite != null) {
                GameState.mapSprite.setPosition(GameState.mapScrollX, GameState.mapScrollY);
            }
            ScreenLogic.updateFollowTarget();
        }
        if (GameState.cameraActive) {
            updateCameraSweep();
        }
        GameRules.updateAutoPlay();
    }

    /**
     * Creates the map animation from image 13, moves the camera to the unscaled region centre and
     * hides the HUD. It records whether options tile 1/41 and button 1/32 were active so that
     * exitMapMode can restore exactly those.
     */
    static void enterMapMode() {
        loadLevelBounds();
        final int[] center = new int[2];
        final int[] screen = new int[2];
        final int[] offset = new int[2];
        center[0] = GameState.boundsLeft + GameState.boundsRight >> 1;
        center[1] = GameState.boundsTop + GameState.boundsBottom >> 1;
        GameEngine.tileToScreen(center, screen);
        offset[0] = screen[0] * GameState.scalePercent / 100 - AudioControl.getViewX(0);
        offset[1] = screen[1] * GameState.scalePercent / 100 - AudioControl.getViewY(0);
        (GameState.mapView = new AudioControl(GameState.images[13], 0, 0)).play(2, 2);
        // mapModeFlag 1 marks map mode; exitMapMode sets -1 and updateTileInfo resets it to 0.
        GameState.mapModeFlag = 1;
        GameState.camera.startMove(screen[0], screen[1], 1000);
        GameController.playIfEnabled(54);
        GameState.setHudEnabled(false);
        if (GameRules.isTileActive(1, 41)) {
            GameState.optionsButtonWasShown = true;
            GameRules.setTileEnabled(1, 41, false);
            Renderer.setTouchable(1, 41, false);
        }
        else {
            GameState.optionsButtonWasShown = false;
        }
        if (GameRules.isTileActive(1, 32)) {
            GameState.button32WasShown = true;
            GameRules.setTileEnabled(1, 32, false);
            Renderer.setTouchable(1, 32, false);
            GameRules.setTileEnabled(1, 33, false);
        }
        else {
            GameState.button32WasShown = false;
        }
        ScreenLogic.updateInfoPanel(false);
    }

    /**
     * Ends map mode by dropping the animation. The HUD and the saved buttons come back only when
     * hudVisible is set, which buyLevel does and updateTileInfo clears.
     */
    static void exitMapMode() {
        GameState.mapModeFlag = -1;
        GameState.mapView = null;
        GameController.clearFlagged(1);
        if (GameState.hudVisible) {
            GameState.setHudEnabled(true);
            ScreenLogic.updateInfoPanel(true);
            if (GameState.optionsButtonWasShown) {
                GameRules.setTileEnabled(1, 41, true);
                Renderer.setTouchable(1, 41, true);
            }
            if (GameState.button32WasShown) {
                GameRules.setTileEnabled(1, 32, true);
                Renderer.setTouchable(1, 32, true);
                GameRules.setTileEnabled(1, 33, true);
            }
        }
        // exitA takes priority over exitB, and both are cleared afterwards, so each message
        // appears at most once per exit.
        if (GameState.exitA) {
            Renderer.showMessage(493, 494, 26, 0);
        }
        else if (GameState.exitB) {
            Renderer.showMessage(493, 495, 26, 0);
        }
        GameState.exitB = false;
        GameState.exitA = false;
    }

    /**
     * Upgrade button 11/8, enabled by updateTileInfo once all four checks pass: pays the coins
     * (levelPrice), opens the level and plays the map animation; the HUD comes back on exit.
     */
    static void buyLevel() {
        // If tryRemoveCoins refuses, sound 55 plays and nothing else changes. On success
        // hudVisible is set before enterMapMode so that exitMapMode later restores the HUD, and
        // drawCurrentLevel(true) runs tracking and the unit animations.
        if (!GameEngine.tryRemoveCoins(GameState.decodeValue(GameState.levelPrice))) {
            GameController.playIfEnabled(55);
            return;
        }
        GameState.hudVisible = true;
        enterMapMode();
        drawCurrentLevel(true);
    }

    // 11/27 and 11/28: the missing first or second requirement, bought for its price in gems
    // (labels 11/29, 11/30); updateTileInfo then counts it as met.
    private static void buyLevelRequirement(final boolean second) {
        // On a shortfall, text 381 has %d replaced by the missing amount, then the gem notice (19)
        // is pushed as state 34. Example: price 12 and 5 gems give 7.
        final int price = GameState.decodeValue(second ? GameState.levelSkipCostB : GameState.levelSkipCostA);
        if (GameEngine.trySpendGems(price)) {
            GameController.playIfEnabled(48);
            if (second) {
                GameState.itemDoneB[GameState.currentLevelIndex] = true;
            }
            else {
                GameState.itemDone[GameState.currentLevelIndex] = true;
            }
            updateTileInfo();
        }
        else {
            GameController.playIfEnabled(55);
            GameState.messageText = MathUtil.replaceToken(GameController.getText(381), "%d", GameRules.formatNumber(price - GameState.getGems()));
            GameState.pendingNotice = 19;
            GameState.messageIsGems = true;
            GameState.messageVisible = true;
            GameController.pushState(34);
        }
    }

    static void buyFirstRequirement() {
        buyLevelRequirement(false);
    }

    static void buySecondRequirement() {
        buyLevelRequirement(true);
    }

    /**
     * Moves the camera marker once per call. The first call only records the clock, and elapsed
     * milliseconds build up in cameraAccum, with one step taken once more than 50 have gathered.
     * The accumulator is reset to 0 rather than reduced, so at most one step is taken per call.
     */
    private static void updateCameraSweep() {
        final long now = System.currentTimeMillis();
        if (GameState.cameraLastTime == 0L) {
            GameState.cameraLastTime = now;
            return;
        }
        final long elapsed = now - GameState.cameraLastTime;
        GameState.cameraAccum += (int)elapsed;
        final int x0 = GameState.sweepX0;
        final int y0 = GameState.sweepY0;
        final int x2 = GameState.sweepX1;
        final int y2 = GameState.sweepY1;
        final int mx = GameState.sweepXMid;
        final int my = GameState.sweepYMid;
        if (GameState.cameraMode == 0) {
            // Oscillate between the two sweep end points
            if (GameState.cameraAccum > 50) {
                // Mode 0 advances the angle by 8 per step. The marker is visible only while sin is
                // non-negative, which is half of each swing.
                GameState.cameraStep += 8;
                GameState.cameraAccum = 0;
            }
            final int angle = MathUtil.cos(GameState.cameraStep);
            // cos is scaled by 256. A value of 256 gives x0, and -256 gives x2.
            final int newX = (x0 + x2) / 2 - (x2 - x0) / 2 * angle / 256;
            final int newY = (y0 + y2) / 2 - (y2 - y0) / 2 * angle / 256;
            // Sweep coordinates are in unscaled world space, so they are scaled by scalePercent
            // and then made relative to the camera position.
            GameState.cameraX = newX * GameState.scalePercent / 100 - GameState.camera.posX;
            GameState.cameraY = newY * GameState.scalePercent / 100 - GameState.camera.posY;
            if (MathUtil.sin(GameState.cameraStep) < 0) {
                GameState.cameraVisible = false;
            }
            else {
                GameState.cameraVisible = true;
            }
        }
        else if (GameState.cameraMode == 1) {
            // Move start -> middle -> end, then stay hidden before restarting
            if (GameState.cameraAccum > 50) {
                ++GameState.cameraStep;
                GameState.cameraAccum = 0;
            }
            // Mode 1 takes ten steps from start to middle and ten from middle to end, stays hidden
            // for ten, then restarts. Example: step 5 gives x0 + (mx - x0) * 5 / 10, halfway to
            // the middle point.
            if (GameState.cameraStep < 10) {
                GameState.cameraVisible = true;
                final int newX = x0 + (mx - x0) * GameState.cameraStep / 10;
                final int newY = y0 + (my - y0) * GameState.cameraStep / 10;
                GameState.cameraX = newX * GameState.scalePercent / 100 - GameState.camera.posX;
                GameState.cameraY = newY * GameState.scalePercent / 100 - GameState.camera.posY;
            }
            else if (GameState.cameraStep < 20) {
                GameState.cameraVisible = true;
                final int newX = mx + (x2 - mx) * (GameState.cameraStep - 10) / 10;
                final int newY = my + (y2 - my) * (GameState.cameraStep - 10) / 10;
                GameState.cameraX = newX * GameState.scalePercent / 100 - GameState.camera.posX;
                GameState.cameraY = newY * GameState.scalePercent / 100 - GameState.camera.posY;
            }
            else if (GameState.cameraStep < 30) {
                GameState.cameraVisible = false;
            }
            else {
                GameState.cameraStep = 0;
                GameState.cameraVisible = false;
            }
        }
        GameState.cameraLastTime = now;
    }

    /**
     * Creates a marker unit at (left + 12, top + 12) of every unbought level 1 to 12. It leaves
     * currentLevelIndex and the bounds at the last level it looked at. Units are created only in
     * gameMode 0, where levelUnits exists.
     */
    static void createLevelMarkers() {
        final int[] sprite = new int[9];
        final int[] src = new int[2];
        final int[] dst = new int[2];
        for (int level = 1; level < 13; ++level) {
            GameState.currentLevelIndex = level;
            if (!GameState.landRegionsBought[level]) {
                loadLevelBounds();
                src[0] = GameState.boundsLeft + 12;
                src[1] = GameState.boundsTop + 12;
                GameEngine.tileToScreen(src, dst);
                sprite[0] = dst[0];
                sprite[1] = dst[1];
                sprite[2] = 12;
                sprite[3] = 141;
                // Frame 0 marks the next level to buy: the previous level is bought and this is
                // level 12 or the next one is not bought; other unbought levels use frame 1. level
                // == 12 is tested first, so landRegionsBought[13], past the 13-entry array, is not
                // read. When the previous level is not bought, the second clause stops at its
                // first operand.
                if ((GameState.landRegionsBought[level - 1] && level == 12) || (GameState.landRegionsBought[level - 1] && !GameState.landRegionsBought[level + 1])) {
                    sprite[4] = 0;
                }
                else {
                    sprite[4] = 1;
                }
                sprite[5] = 0;
                sprite[6] = -1;
                sprite[7] = -1;
                sprite[8] = 0;
                if (GameState.gameMode == 0) {
                    GameState.levelUnits[level] = Unit.create(32, 0, sprite);
                    GameState.levelUnits[level].addFlags(16777216);
                }
            }
        }
    }

    /**
     * Updates three badges on screen 13 (elements 8, 9 and 10, field 6) with their uiFlags. Each
     * is gated by playerLevel 1, 2 or 3. Below a gate the has-flag stays false, and neither the
     * badge nor its uiFlag is touched.
     */
    static void updateUnlockFlags() {
        GameState.hasPendingWarp = false;
        int i = 0;
        if (GameState.playerLevel >= 1) {
            GameState.hasPendingWarp = GameCommands.anyTimerExpired();
            if (GameState.hasPendingWarp) {
                GameState.tileData[13][8][6] = 6;
                GameState.uiFlags[0] = false;
            }
            else {
                GameState.tileData[13][8][6] = 2;
                GameState.uiFlags[0] = true;
            }
        }
        GameState.hasAllSlots = false;
        if (GameState.playerLevel >= 2) {
            for (i = 0; i < 15 && !GameState.hasAllSlots; ++i) {
                // collectionCounts holds 15 groups of four. The flag turns on when any single
                // group has all four counts above zero, and the loop stops at the first such
                // group.
                GameState.hasAllSlots = (GameState.decodeValue(GameState.collectionCounts[i * 4 + 0]) > 0 && GameState.decodeValue(GameState.collectionCounts[i * 4 + 1]) > 0 && GameState.decodeValue(GameState.collectionCounts[i * 4 + 2]) > 0 && GameState.decodeValue(GameState.collectionCounts[i * 4 + 3]) > 0);
            }
            if (GameState.hasAllSlots) {
                GameState.tileData[13][9][6] = 7;
                GameState.uiFlags[1] = false;
            }
            else {
                GameState.tileData[13][9][6] = 3;
                GameState.uiFlags[1] = true;
            }
        }
        GameState.hasDoneItems = false;
        if (GameState.playerLevel >= 3) {
            for (i = 0; i < GameState.achievementCount && !GameState.hasDoneItems; ++i) {
                GameState.hasDoneItems = (GameState.achievementStates[i] == 1);
            }
            if (GameState.hasDoneItems) {
                GameState.tileData[13][10][6] = 4;
                GameState.uiFlags[2] = false;
            }
            else {
                GameState.tileData[13][10][6] = 0;
                GameState.uiFlags[2] = true;
            }
        }
    }

    /**
     * Maps a reward slot to the id searched for in column 0 of table 3: slot 0 to 1, slot 1 to 4,
     * slot 5 to 8, and any other slot to 9.
     */
    private static int rewardRowId(final int slot) {
        int result = 9;
        switch (slot) {
            case 0: {
                result = 1;
                break;
            }
            case 1: {
                result = 4;
                break;
            }
            case 5: {
                result = 8;
                break;
            }
        }
        return result;
    }

    /**
     * Effect route for the table-3 slots: slot 0 uses 2 unless premiumMode, which keeps 9; slot 1
     * uses 29, slot 5 uses 2 and any other slot uses 9.
     */
    private static int routeForSlot(final int slot) {
        int result = 9;
        switch (slot) {
            case 0: {
                result = 9;
                if (!GameState.premiumMode) {
                    result = 2;
                    break;
                }
                break;
            }
            case 1: {
                result = 29;
                break;
            }
            case 5: {
                result = 2;
                break;
            }
        }
        return result;
    }

    /**
     * Table-1 tier searched for in column 16: slots 2, 3 and 4 map to tiers 1, 2 and 3, and any
     * other slot falls back to 1.
     */
    private static int tierForSlot(final int slot) {
        int result = 1;
        switch (slot) {
            case 2: {
                result = 1;
                break;
            }
            case 3: {
                result = 2;
                break;
            }
            case 4: {
                result = 3;
                break;
            }
        }
        return result;
    }

    /**
     * Slot i uses elements 11 + i and 50 + i on screen 13. While its animation is finished and its
     * cooldown is still running, a tap toggles the selection. Once the animation is unfinished and
     * the cooldown has passed, a tap claims a reward and starts a 24-hour cooldown. Other
     * combinations do nothing, and the method returns true only after a claim.
     */
    static boolean toggleOrBuySlot(final int slotIndex) {
        boolean result = false;
        if (GameState.slotAccounts[slotIndex].isFinished() && GameState.slotTimes[slotIndex] >= System.currentTimeMillis()) {
            // The selection acts like a radio group: every other slot's field 10 is cleared, then
            // this slot's is flipped, so a second tap deselects it.
            for (int i = 0; i < 6; ++i) {
                if (i != slotIndex) {
                    GameState.tileData[13][50 + i][10] = 0;
                }
            }
            if (GameState.tileData[13][50 + slotIndex][10] == 1) {
                GameState.tileData[13][50 + slotIndex][10] = 0;
            }
            else {
                GameState.tileData[13][50 + slotIndex][10] = 1;
            }
            GameController.playIfEnabled(55);
        }
        else if (!GameState.slotAccounts[slotIndex].isFinished() && GameState.slotTimes[slotIndex] < System.currentTimeMillis()) {
            switch (slotIndex) {
                case 2:
                case 3: {
                    // Slots 2 and 3 are refused when items of kind 5 plus bonus counts of kind 2
                    // reach the capacity. lastWarp is set to 2, action 17 is queued, and no
                    // cooldown starts.
                    if (GameEngine.countItems(5) + Unit.sumBonusCounts(2) >= Renderer.getCapacity()) {
                        GameController.playIfEnabled(55);
                        GameState.lastWarp = 2;
                        GameController.queueAction(17);
                        return false;
                    }
                    break;
                }
                case 4: {
                    // Slot 4 is refused when coins are at least warpCoinCost times the number of
                    // card 1005 on the map, and then lastWarp 1 is set and action 17 queued.
                    if (GameState.getCoins() >= GameState.warpCoinCost * NodeRefresh.countByCard(0, 1005)) {
                        GameController.playIfEnabled(55);
                        GameState.lastWarp = 1;
                        GameController.queueAction(17);
                        return false;
                    }
                    break;
                }
            }
            GameController.playIfEnabled(60);
            // 86400000 ms is 24 hours; the cooldown starts before the reward is chosen, and the
            // effect starts 50 below the slot element's position.
            GameState.slotTimes[slotIndex] = System.currentTimeMillis() + 86400000L;
            GameState.slotAccounts[slotIndex].play(-1, 1);
            int kind = 0;
            final short posX = GameState.tileData[13][11 + slotIndex][2];
            final int posY = GameState.tileData[13][11 + slotIndex][3] + 50;
            int route = 9;
            int detail = 0;
            final int[] args = { 0, 0, 14 };
            switch (slotIndex) {
                case 2:
                case 3:
                case 4: {
                    route = 29;
                    final IntTable table = IntTable.load(1);
                    final int[] matches = new int[99];
                    int j = 0;
                    for (int row = 0; row < table.rowCount; ++row) {
                        // Slots 2 to 4 draw a random table-1 row whose column 16 equals the slot's
                        // tier. matches holds 99 entries.
                        if (table.values[row][16] != 0 && tierForSlot(slotIndex) == table.values[row][16]) {
                            matches[j] = row;
                            ++j;
                        }
                    }
                    // MathUtil.random(0, j - 1) is used here, while the other call sites pass the
                    // exclusive-looking count. Matches at most 99 rows.
                    final int id = MathUtil.random(0, j - 1);
                    final int imageId = table.values[matches[id]][3];
                    // Low 16 bits: item id, high bits: extra value from column 17
                    detail = (table.values[matches[id]][1] - 4000 | table.values[matches[id]][17] << 16);
                    Renderer.preloadSprite(1, imageId, 1, 24);
                    MathUtil.openPack("/7");
                    GameController.showPurchaseMessage(1);
                    MathUtil.closePack();
                    break;
                }
                case 0:
                case 1:
                case 5: {
                    route = routeForSlot(slotIndex);
                    final IntTable table = IntTable.load(3);
                    kind = rewardRowId(slotIndex);
                    int row = 0;
                    // The search expects a matching row to exist. If none matches, row equals
                    // rowCount and the read below goes past the table.
                    while (row < table.rowCount && kind != table.values[row][0]) {
                        ++row;
                    }
                    // Slot 1 packs 5 into the low 16 bits and the table value into the high bits.
                    // Example: column 13 = 20 gives 5 | 20 << 16 = 1310725. Slots 0 and 5 pass the
                    // value unchanged.
                    detail = table.values[row][13];
                    if (slotIndex == 1) {
                        detail = 5 | detail << 16;
                        break;
                    }
                    break;
                }
            }
            // The effect unit is launched from the camera position plus the slot element's
            // position, using the route and packed detail chosen above. Slot 1 then reports to
            // trackEvent and slot 0 to updateAchievements.
            GameState.slotViews[slotIndex] = Unit.create(47, 2, args);
            GameState.slotViews[slotIndex].setEffect(GameState.camera.posX + posX, GameState.camera.posY + posY, route, 1000, false, true, detail);
            result = true;
            if (slotIndex == 1) {
                GameState.trackEvent(GameState.bonusItems[4], 1, 7);
            }
            else if (slotIndex == 0) {
                Stages.updateAchievements(GameState.bonusItems[1], 1, 7);
            }
            GameState.tileData[13][11 + slotIndex][6] = 9;
        }
        return result;
    }

    /**
     * Every cooldown starts at 0, which is already in the past, so every slot can be claimed once
     * its animation allows it.
     */
    static void resetSlotTimes() {
        GameState.slotTimes = new long[6];
        for (int i = 0; i < 6; ++i) {
            GameState.slotTimes[i] = 0L;
        }
    }

    static void clearPendingFlag() {
        GameState.pendingFlag = false;
    }

    /**
     * Writes the same 0 or 1 into fields 10 and 18 of element 37 and shows and unlocks 1/66 to
     * match.
     */
    static void setWarpFlag(final boolean enabled) {
        final int value = (enabled ? 1 : 0);
        GameState.tileData[1][37][10] = (short)value;
        GameState.tileData[1][37][18] = (short)value;
        GameRules.setTileEnabled(1, 66, enabled);
        Renderer.setTouchable(1, 66, enabled);
    }

    static void confirmSelection() {
        GameController.playIfEnabled(60);
        Renderer.toggleRowDetails(5);
    }

    /**
     * The two list screens use different scroll and limit pairs: state 11 uses queueScroll with
     * unlockedSlots and state 27 uses orderScroll with orderSlots. Example: queueScroll 3,
     * scrollIndex 1 and unlockedSlots 7 give 6 < 7, so entry 3 is toggled. Any other state does
     * nothing.
     */
    static void stepBackIfPossible() {
        switch (GameController.currentState()) {
            case 11: {
                if (GameState.queueScroll + GameState.scrollIndex + 2 < GameState.unlockedSlots) {
                    Stages.toggleEntryList(GameState.scrollIndex + 2);
                    return;
                }
                break;
            }
            case 27: {
                if (GameState.orderScroll + GameState.scrollIndex + 2 < GameState.orderSlots) {
                    Stages.toggleEntryList(GameState.scrollIndex + 2);
                    break;
                }
                break;
            }
        }
    }

    static void flushRenderer() {
        GameSetup.flushFrame();
    }

    /**
     * State 27 checks a recipe and any other state checks a quest entry. Each index adds 5 to the
     * scroll values, and the entry opens state 9 or 10 only when the player's level meets its
     * requirement; otherwise sound 55 plays.
     */
    static void checkUpgradeRequirement() {
        if (GameController.currentState() == 27) {
            GameState.orderSelection = GameState.recipeScroll + 5 + GameState.listScroll;
            if (GameState.getLevel() >= GameState.recipeLevels[GameState.orderSelection]) {
                GameController.playIfEnabled(60);
                GameController.pushState(9);
            }
            else {
                GameController.playIfEnabled(55);
            }
        }
        else {
            GameState.selectedEntry = GameState.tabStart[GameState.questTab] + 5 + GameState.scrollOffset;
            if (GameState.getLevel() >= GameState.entryLevelReq[GameState.questTab][GameState.selectedEntry]) {
                GameController.playIfEnabled(60);
                GameController.pushState(10);
            }
            else {
                GameController.playIfEnabled(55);
            }
        }
    }

    static void showTutorialHint() {
        GameEngine.showTutorialHint();
    }

    /**
     * purchaseProgress is set to 4 before the pending test, so it is changed even when the request
     * is refused with errorCode 3 and state 42.
     */
    static void openCashShop() {
        GameState.purchaseProgress = 4;
        if (GameController.isPurchasePending()) {
            GameState.errorCode = 3;
            GameController.pushState(42);
        }
        else {
            GameState.buyCash(GameState.cashIndices[0], "Cash");
            GameState.promptVisible = false;
            GameController.hideAllButtons();
        }
    }

    /**
     * Offer 4 trades gems for coins, and both labels on screen 8 are refreshed from the new
     * totals. On refusal the calling thread sleeps 200 ms between the two sounds, and an
     * interruption during the sleep is ignored.
     */
    static void buyCoinsWithGems() {
        if (GameEngine.trySpendGems(GameState.offerPrices[4])) {
            GameEngine.addCoins(GameState.offerAmounts[4]);
            GameController.setLabel(GameRules.formatNumber(GameState.getGems()), 8, 7);
            GameController.setLabel(GameRules.formatNumber(GameState.getCoins()), 8, 4);
        }
        else {
            GameController.playIfEnabled(55);
            try {
                Thread.sleep(200L);
            }
            catch (Exception ex) {}
            GameController.showPurchaseMessage(4);
            GameController.playIfEnabled(57);
        }
    }

    /**
     * Only one branch runs, in this order: a pending online reset wins over a pending return,
     * which wins over the online mode being on; with none of these, the message overlay is shown
     * as state 34.
     */
    static void handleDialogClose() {
        MathUtil.resetInput();
        GameState.messageShown = false;
        if (GameState.pendingOnlineReset) {
            GameState.pendingOnlineReset = false;
            GameCommands.resetState();
            GameCommands.disableOnlineMode(true);
            Renderer.redrawAll();
        }
        else if (GameState.pendingReturn) {
            GameController.requestPop();
            GameState.pendingReturn = false;
            GameState.reloadSession();
        }
        else if (GameState.onlineEnabled) {
            GameCommands.enableOnlineMode(true);
            Renderer.redrawAll();
        }
        else {
            GameCommands.showMessageOverlay();
            GameController.pushState(34);
        }
    }

    /**
     * The new length is the header plus the record size for the type stored in field 0 of the
     * template. The row is replaced by a fresh array, so values past that length are gone. The
     * template row must be at least that long.
     */
    static void copyTemplateRow(final int screen, final int element) {
        final int size = GameSetup.recordHeaderSize() + GameSetup.recordSizeForType(GameState.baseNodes[screen][element][0]);
        GameState.tileData[screen][element] = new short[size];
        for (int i = size - 1; i >= 0; --i) {
            GameState.tileData[screen][element][i] = GameState.baseNodes[screen][element][i];
        }
    }

    static final void scheduleRestart() {
        GameState.requestRestart = true;
    }

    /**
     * selectionIndex is forced to 0, so the checks below act only when listSize is negative or
     * windowSize is 0 or less. Example: windowSize 0 gives scrollOffset 0 - (0 - 1) = 1.
     */
    static void setScrollWindow(final int windowSize) {
        GameState.scrollOffset = 0;
        GameState.visibleRows = windowSize;
        GameState.selectionIndex = 0;
        if (GameState.selectionIndex > GameState.listSize) {
            GameState.selectionIndex = 0;
        }
        if (GameState.selectionIndex > GameState.visibleRows - 1) {
            GameState.scrollOffset = GameState.selectionIndex - (GameState.visibleRows - 1);
        }
    }

    static boolean navigateList() {
        boolean moved = false;
        final int key;
        // Entries with the sign bit set are skipped while moving
        if (((key = MathUtil.getKeyCode()) == 1 || key == 8) && GameState.listOrientation == 0) {
            GameController.playIfEnabled(63);
            do {
                // Moving up from index 0 wraps to the last entry and scrolls so that the last page
                // is shown. Example: listSize 10 and visibleRows 4 give scrollOffset 6, and a list
                // shorter than the window gives 0.
                --GameState.selectionIndex;
                if (GameState.selectionIndex < GameState.scrollOffset) {
                    --GameState.scrollOffset;
                }
                if (GameState.selectionIndex < 0) {
                    GameState.selectionIndex = GameState.listSize - 1;
                    GameState.scrollOffset = ((0 > GameState.listSize - GameState.visibleRows) ? 0 : (GameState.listSize - GameState.visibleRows));
                }
            } while ((GameState.listEntries[GameState.selectionIndex] & Integer.MIN_VALUE) == Integer.MIN_VALUE);
            moved = true;
        }
        if ((key == 3 || key == 10) && GameState.listOrientation == 1) {
            GameController.playIfEnabled(63);
            do {
                --GameState.selectionIndex;
                if (GameState.selectionIndex < GameState.scrollOffset) {
                    --GameState.scrollOffset;
                }
                if (GameState.selectionIndex < 0) {
                    GameState.selectionIndex = GameState.listSize - 1;
                    GameState.scrollOffset = ((0 > GameState.listSize - GameState.visibleRows) ? 0 : (GameState.listSize - GameState.visibleRows));
                }
            } while ((GameState.listEntries[GameState.selectionIndex] & Integer.MIN_VALUE) == Integer.MIN_VALUE);
            moved = true;
        }
        if ((key == 2 || key == 14) && GameState.listOrientation == 0) {
            GameController.playIfEnabled(63);
            do {
                // Moving down past the last entry wraps to index 0 and scrolls back to the top.
                // The scroll moves only when the selection leaves the visible window.
                ++GameState.selectionIndex;
                if (GameState.selectionIndex > GameState.scrollOffset + GameState.visibleRows - 1) {
                    ++GameState.scrollOffset;
                }
                if (GameState.selectionIndex == GameState.listSize) {
                    GameState.selectionIndex = 0;
                    GameState.scrollOffset = 0;
                }
            } while ((GameState.listEntries[GameState.selectionIndex] & Integer.MIN_VALUE) == Integer.MIN_VALUE);
            moved = true;
        }
        if ((key == 4 || key == 12) && GameState.listOrientation == 1) {
            GameController.playIfEnabled(63);
            do {
                ++GameState.selectionIndex;
                if (GameState.selectionIndex > GameState.scrollOffset + GameState.visibleRows - 1) {
                    ++GameState.scrollOffset;
                }
                if (GameState.selectionIndex == GameState.listSize) {
                    GameState.selectionIndex = 0;
                    GameState.scrollOffset = 0;
                }
            } while ((GameState.listEntries[GameState.selectionIndex] & Integer.MIN_VALUE) == Integer.MIN_VALUE);
            moved = true;
        }
        // Any key press other than -1 rebuilds selectedCommand from the current entry, even when
        // the key did not move the selection. Example: layer 3 and entry 10 give 196618, which
        // dispatchCommand maps to refreshFirstSlot.
        if (key != -1) {
            if (GameState.stateStack[GameState.stateTop] != 19) {
                // The command id is the screen's layer in the high 16 bits and the entry id (its
                // element) in the low bits, as a tap's. Screen 19 forces group 4 (262144 = 4 << 16).
                GameState.selectedCommand = (GameState.currentLayer << 16 | (GameState.listEntries[GameState.selectionIndex] & 0xFFFF));
            }
            else {
                GameState.selectedCommand = (262144 | (GameState.listEntries[GameState.selectionIndex] & 0xFFFF));
            }
        }
        return moved;
    }

    /**
     * Lights the four rows of the current page from listStart and dims the rest. A full page is 4
     * rows; otherwise listLength % 4 is used, which equals the remaining count when listStart is a
     * multiple of 4. Example: listLength 10 and listStart 8 light rows 8 and 9 and dim rows 10 and
     * 11.
     */
    public static void updateSlotHighlights() {
        int endSlot = 0;
        if (GameState.listLength - GameState.listStart >= 4) {
            endSlot = 4;
        }
        else {
            endSlot = GameState.listLength % 4;
        }
        for (int i = GameState.listStart; i < GameState.listStart + endSlot; ++i) {
            Stages.setListRowState(i, true);
        }
        for (int i = GameState.listStart + endSlot; i < GameState.listStart + 4; ++i) {
            Stages.setListRowState(i, false);
        }
    }

    /**
     * Each cursor position has its own test: cursor 0 needs more of material one than is owned,
     * cursor 1 needs tile 7/13 or 7/26 active, and cursor 2 needs tile 7/18. Any other cursor
     * returns false.
     */
    public static boolean checkUnlockCondition() {
        final boolean ret = (GameState.stageCursor == 0 && GameState.materialOneRequired > GameState.materialOneOwned) || (GameState.stageCursor == 1 && (GameRules.isTileActive(7, 13) || GameRules.isTileActive(7, 26))) || (GameState.stageCursor == 2 && GameRules.isTileActive(7, 18));
        return ret;
    }

    static void dispatchCommand(final int command) {
        switch (command) {
            // These are layer 3 commands: 196608 + id, matching the layer << 16 packing of taps
            // and navigateList.
            case 196610: {
                GameSetup.showOrdersTab();
                break;
            }
            case 196618: {
                GameCommands.refreshFirstSlot();
                break;
            }
            case 196613: {
                GameRules.showGoodsTab();
                GameCommands.initGrid(GameState.fieldCount, 2, 3);
                break;
            }
            case 196629: {
                ScreenLogic.hideMenuPanel();
                break;
            }
            case 196651: {
                GameScreens.openOptionsPanel();
                break;
            }
            case 196662: {
                Stages.selectOptionFour();
                break;
            }
            case 196673: {
                GameEngine.selectTaskRow5();
                break;
            }
            case 196723: {
                GameRules.addOneForSale();
                break;
            }
            case 196726: {
                ScreenLogic.runAmbientEvent();
                break;
            }
            case 196728: {
                ScreenLogic.resetOverlay();
                break;
            }
            case 196729: {
                ScreenLogic.endCurrentScreen();
                break;
            }
            case 196731: {
                ScreenLogic.harvestField();
                break;
            }
            case 196737: {
                GameRules.resetToMenu();
                break;
            }
            case 196640: {
                GameController.openSettings();
                break;
            }
        }
    }

    // Tutorial step 18 waits for the player to buy with gems: the step may go on.
    static void refreshShop() {
        GameState.stepDone = true;
    }

    // Puts a layout element back to the image and frame it was loaded with.
    static void resetWidget(final int screen, final int element) {
        GameState.tileData[screen][element][5] = GameState.baseNodes[screen][element][5];
        GameState.tileData[screen][element][6] = GameState.baseNodes[screen][element][6];
    }

    // Mood meter of an animal home: frame 0 (happy) .. 4, from its care value.
    static void showHappiness(final int screen, final int element, final int care) {
        // Care is divided by settings[25] and then by 3, clamped to 0 to 4, and inverted into a
        // frame. Example: settings[25] = 10 and care 75 give 7 / 3 = 2, so frame 2; care of 150 or
        // more gives frame 0.
        int level = care / GameState.settings[25] / 3;
        if (level < 0) {
            level = 0;
        }
        else if (level > 4) {
            level = 4;
        }
        GameState.tileData[screen][element][6] = (short)(4 - level);
        GameRules.setTileEnabled(screen, element, true);
    }

    // Paint of the map state: the farm view, then the HUD.
    static void drawScene() {
        GameRules.drawFarmView();
        GameRules.drawHud(false);
    }
}
