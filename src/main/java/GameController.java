/*
 * Drives the game's state stack, the per-frame key handling of the menu screens, the scripted
 * loading sequence, sprite-slot loading and the save records, all through static fields kept in
 * GameState. Key input reaches getPendingAction, which returns a packed action (currentLayer in
 * the high 16 bits, an element in the low 16) or -1. Stack changes are only queued in pendingOp
 * and pendingState; updateStateStack applies them later and sends numbered events to the states
 * involved. The load script advances one runCommand per updateScript call, and sprite slots load
 * one per step through updatePendingSlots and updateSlot. Farm entities are written by
 * writeAllEntities and read back by readEntities as typed records whose writer and reader layouts
 * must stay paired.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameController
{

    /**
     * Reads the body of a type-20 record after readEntities has taken its type byte: a subtype
     * byte, posX, posY and zLayer as shorts, a statusFlags int and an action byte, 12 bytes in
     * all, the layout writeSpriteBase emits after the type. The object comes from
     * GameRules.createObject(4, subtype), and one whose flags include 2 is registered with
     * GameEngine.markOccupied. Returns the position just past the record, so a record starting at
     * 40 returns 52.
     */
    private static int readSpriteBase(final byte[] array, int pos)
    {
        final byte subtype = MathUtil.readByte(array, pos);
        pos++;
        final Unit gameObject;
        (gameObject = GameRules.createObject(4, subtype)).posX = MathUtil.readShort(array, pos);
        pos += 2;
        gameObject.posY = MathUtil.readShort(array, pos);
        pos += 2;
        gameObject.zLayer = MathUtil.readShort(array, pos);
        pos += 2;
        gameObject.statusFlags = MathUtil.readInt(array, pos);
        pos += 4;
        gameObject.action = MathUtil.readByte(array, pos);
        pos++;
        if (gameObject.hasFlags(2)) {
            GameEngine.markOccupied(gameObject);
        }
        return pos;
    }

    /**
     * Reads the key once and handles the current layer's navigation and highlighting for this
     * frame, returning a packed action or -1 when nothing was chosen. Actions are built as
     * currentLayer << 16 | element, so element 0x22 on layer 6 gives 0x60022. Some layers dispatch
     * their command straight through GameRules.dispatchCommand and still return -1. Where several
     * checks in a case assign the action, the last one that matches wins. Layers without a case
     * return -1.
     */
    public static int getPendingAction()
    {
        final int key = MathUtil.getKeyCode();
        int action = -1;
        switch (GameState.currentLayer)
        {
        case 6:
            // When field 10 of tiles 10 and 15 is 0 for both, the keys 5 and 11 give element 0x22,
            // except during tutorial step 27 while any order is still active.
            if (GameState.tileData[6][10][10] == 0 && GameState.tileData[6][15][10] == 0 && (GameState.tutorialStep != 27 || GameState.activeOrderCount == 0) && (key == 11 || key == 5)) {
                action = ((GameState.currentLayer << 16) | 0x22);
            }
            // With both tiles set, keys 4, 12, 3 and 10 flip confirmChoice between 0 and 1 with
            // sound 63, and any other key only turns a -1 into 0. With just one tile set the
            // choice is forced to that tile; with neither it is -1, so the confirm block below
            // returns nothing.
            if (GameState.tileData[6][10][10] == 1 && GameState.tileData[6][15][10] == 1) {
                if (key != 4 && key != 12 && key != 3 && key != 10) {
                    if (GameState.confirmChoice == -1) {
                        GameState.confirmChoice = 0;
                    }
                }
                else {
                    GameController.playIfEnabled(63);
                    GameState.confirmChoice = ((GameState.confirmChoice == 0) ? 1 : 0);
                }
            }
            else if (GameState.tileData[6][10][10] == 1) {
                GameState.confirmChoice = 0;
            }
            else if (GameState.tileData[6][15][10] == 1) {
                GameState.confirmChoice = 1;
            }
            else {
                GameState.confirmChoice = -1;
            }
            GameState.highlightRange(6, 3, 5, GameState.confirmChoice, 2);
            // The returned element equals the tile of the chosen option: choice 0 gives 0xA (tile
            // 10) and choice 1 gives 0xF (tile 15).
            if (key == 5 || key == 11) {
                if (GameState.confirmChoice == 0) {
                    action = ((GameState.currentLayer << 16) | 0xA);
                }
                else if (GameState.confirmChoice == 1) {
                    action = ((GameState.currentLayer << 16) | 0xF);
                }
            }
            // Key 19 returns element 0x27, the same number as the tile 39 it requires.
            if (key == 19 && GameState.tileData[6][39][10] == 1) {
                action = ((GameState.currentLayer << 16) | 0x27);
            }
            break;
        case 8:
            // Rebuilds the grid for menuTarget whenever the list size no longer matches it, as
            // long as the target is valid and onlineState is not -1.
            if (GameState.listSize != GameState.menuTarget && GameState.targetValid && GameState.onlineState != -1) {
                GameCommands.initGrid(GameState.menuTarget, 2, 2);
            }
            // Tiles 209 and 210 are switched off every frame. Each onlineState branch below turns
            // 209 back on when its own condition holds, so the tile reflects only the current
            // frame's state.
            GameRules.setTileEnabled(GameState.currentLayer, 209, false);
            GameRules.setTileEnabled(GameState.currentLayer, 210, false);
            switch (GameState.onlineState)
            {
            case -1:
                // The first pass in state -1 only sets onlineStarted and builds the grid for
                // defaultTarget, leaving the list handling to the next frame.
                if (GameState.onlineStarted == 0) {
                    GameState.onlineStarted = 1;
                    GameCommands.initGrid(GameState.defaultTarget, 2, 2);
                    break;
                }
                if ((!GameRules.isTileActive(8, 209) && GameState.onlineStarted != 0) || !GameState.isConnected) {
                    GameRules.setTileEnabled(GameState.currentLayer, 209, true);
                }
                GameState.updateListCursor();
                GameState.highlightRange(8, 220, 221, GameState.cursorRow, 4);
                if (key == 5 || key == 11 || key == 18) {
                    // The element is 120 + 6 × (cursorRow + scrollIndex), masked to 16 bits. Row 1
                    // with scrollIndex 2 gives 138, so the action is 8 << 16 | 138.
                    action = GameState.currentLayer << 16 | 120 + 6 * (GameState.cursorRow + GameState.scrollIndex) & 0xFFFF;
                }
                break;
            case 0:
                // Once requestDone is set, this state shows only tile 209 and answers the keys 11
                // and 5 with element 0xD6; before that the input goes to
                // GameState.handleOnlineInput.
                if (GameState.requestDone) {
                    GameRules.setTileEnabled(GameState.currentLayer, 209, true);
                    GameState.highlightRange(8, 220, 221, -1, 4);
                    if (key == 11 || key == 5) {
                        GameController.playIfEnabled(60);
                        action = ((GameState.currentLayer << 16) | 0xD6);
                    }
                    break;
                }
                action = GameState.handleOnlineInput();
                break;
            case 1:
            case 7:
            case 9:
            case 11:
            case 12:
                // These states clear both highlight ranges. Only state 1 reads input, and state 7
                // after a failed request offers element 0xCA.
                GameState.highlightRange(8, 220, 221, -1, 4);
                GameState.highlightRange(8, 224, 225, -1, 2);
                if (GameState.onlineState == 1) {
                    action = GameState.handleOnlineInput(); // the coin offers, as the online list
                }
                if (GameState.onlineState == 7 && GameState.requestFailed) {
                    GameRules.setTileEnabled(GameState.currentLayer, 209, true);
                    if (key == 11 || key == 5) {
                        GameController.playIfEnabled(60);
                        action = ((GameState.currentLayer << 16) | 0xCA);
                    }
                }
                break;
            case 2:
            case 8:
                // connectionPhase picks the handler: 4 uses handleLoginInput, 3 uses
                // handleRegisterInput with tile 209 returning after five retries, 6 offers element
                // 0xD6, 2 uses the online input once a positive, valid menuTarget exists, and any
                // other phase offers 0xCA after a failed request.
                if (GameState.connectionPhase == 4) {
                    GameRules.setTileEnabled(GameState.currentLayer, 209, true);
                    action = GameState.handleLoginInput();
                }
                else if (GameState.connectionPhase == 3) {
                    action = GameState.handleRegisterInput();
                    if (GameState.retryCount >= 5) {
                        GameRules.setTileEnabled(GameState.currentLayer, 209, true);
                    }
                }
                else if (GameState.connectionPhase == 6) {
                    GameRules.setTileEnabled(GameState.currentLayer, 209, true);
                    GameState.highlightRange(8, 220, 221, -1, 4);
                    if (key == 11 || key == 5) {
                        GameController.playIfEnabled(60);
                        action = ((GameState.currentLayer << 16) | 0xD6);
                    }
                }
                else if (GameState.connectionPhase == 2) {
                    if (GameState.menuTarget > 0 && GameState.targetValid) {
                        action = GameState.handleOnlineInput();
                    }
                }
                else if (GameState.requestFailed) {
                    GameRules.setTileEnabled(GameState.currentLayer, 209, true);
                    GameState.highlightRange(8, 220, 221, -1, 4);
                    GameState.highlightRange(8, 224, 225, -1, 2);
                    if (key == 11 || key == 5) {
                        GameController.playIfEnabled(60);
                        action = ((GameState.currentLayer << 16) | 0xCA);
                    }
                }
                break;
            case 3:
                GameRules.setTileEnabled(GameState.currentLayer, 209, true);
                GameState.highlightRange(8, 220, 221, -1, 4);
                if (key == 11 || key == 5) {
                    GameController.playIfEnabled(60);
                    action = ((GameState.currentLayer << 16) | 0xD6);
                }
                break;
            case 6:
            case 10:
                // A server error takes precedence over a failed request. Its confirm returns 0xD3
                // at once, so the key-19 check at the end of the case is skipped.
                if (GameState.serverError) {
                    GameRules.setTileEnabled(GameState.currentLayer, 209, true);
                    GameState.highlightRange(8, 220, 221, -1, 4);
                    GameState.highlightRange(8, 224, 225, -1, 2);
                    if (key == 11 || key == 5) {
                        GameController.playIfEnabled(60);
                        return GameState.currentLayer << 16 | 0xD3;
                    }
                }
                else if (GameState.requestFailed) {
                    GameRules.setTileEnabled(GameState.currentLayer, 209, true);
                    GameState.highlightRange(8, 220, 221, -1, 4);
                    GameState.highlightRange(8, 224, 225, -1, 2);
                    if (key == 11 || key == 5) {
                        GameController.playIfEnabled(60);
                        action = ((GameState.currentLayer << 16) | 0xCA);
                    }
                }
                else {
                    action = GameState.handleOnlineInput();
                }
                // Tile 209 also comes back while nothing has failed, no server error is shown and
                // onlineStarted is 1.
                if (!GameState.requestFailed && GameState.onlineStarted == 1 && !GameState.serverError) {
                    GameRules.setTileEnabled(GameState.currentLayer, 209, true);
                }
                break;
            default:
                GameState.highlightRange(8, 220, 221, -1, 4);
                GameState.highlightRange(8, 224, 225, -1, 2);
                break;
            }
            // Key 19 overrides whatever the state branch chose with element 0xD0, except in
            // onlineState 1 and while a server error is shown.
            if (key == 19 && GameState.onlineState != 1 && !GameState.serverError) {
                GameController.playIfEnabled(56);
                action = ((GameState.currentLayer << 16) | 0xD0);
            }
            break;
        case 12:
            if (key == 3 || key == 10) {
                // Keys 3 and 10 scroll the rows up one step, stopping at 0. Sound 63 plays only
                // when the offset really moved and no animation is running.
                final int previousOffset = GameState.shopRowScroll;
                --GameState.shopRowScroll;
                if (GameState.shopRowScroll < 0) {
                    GameState.shopRowScroll = 0;
                }
                Renderer.initShopRows();
                if (previousOffset != GameState.shopRowScroll && !GameRules.isAnimating()) {
                    GameController.playIfEnabled(63);
                }
            }
            else if (key == 4 || key == 12) {
                final int previousOffset = GameState.shopRowScroll;
                ++GameState.shopRowScroll;
                // Four lines fit on the screen, so the offset is capped at shopRowCount - 4. With
                // fewer than four lines this is negative, and the offset is then held at 0.
                if (GameState.shopRowScroll > GameState.shopRowCount - 4) {
                    GameState.shopRowScroll = GameState.shopRowCount - 4;
                    if (GameState.shopRowScroll < 0) {
                        GameState.shopRowScroll = 0;
                    }
                }
                Renderer.initShopRows();
                if (previousOffset != GameState.shopRowScroll && !GameRules.isAnimating()) {
                    GameController.playIfEnabled(63);
                }
            }
            // Keys 5, 11 and 19 all dispatch 786438, which is 12 << 16 | 6, directly, so this
            // layer never returns an action.
            if (key == 5 || key == 11 || key == 19) {
                GameState.pendingCommand = 786438;
                GameRules.dispatchCommand(GameState.pendingCommand);
            }
            break;
        case 16:
            // Button 99 is hidden on page 0 and button 100 on page 12, so each shows only where
            // paging in its direction is possible.
            if (GameState.partyPage == 0) {
                GameRules.setTileEnabled(16, 99, false);
            }
            else {
                GameRules.setTileEnabled(16, 99, true);
            }
            if (GameState.partyPage == 12) {
                GameRules.setTileEnabled(16, 100, false);
            }
            else {
                GameRules.setTileEnabled(16, 100, true);
            }
            // Field 6 of the selected row's first tile (63 + selection × 6) decides between
            // buttons 95 and 96: the value 48 shows 95, anything else shows 96.
            if (GameState.tileData[16][63 + GameState.selection * 6][6] == 48) {
                GameRules.setTileEnabled(16, 95, true);
                GameRules.setTileEnabled(16, 96, false);
            }
            else {
                GameRules.setTileEnabled(16, 95, false);
                GameRules.setTileEnabled(16, 96, true);
            }
            // Keys 1 and 8 move the selection up. Above row 0 it stays at 0 and the page goes back
            // one, clamped at 0. From page 3, row 0, this gives page 2 with sound 63; on page 0
            // nothing moves and no sound plays. In both cases the rows are reset through
            // Stages.resetRowsLevel.
            if (key == 1 || key == 8) {
                --GameState.selection;
                if (GameState.selection < 0) {
                    GameState.selection = 0;
                    --GameState.partyPage;
                    if (GameState.partyPage < 0) {
                        GameState.partyPage = 0;
                    }
                    else {
                        GameController.playIfEnabled(63);
                    }
                }
                else {
                    GameController.playIfEnabled(63);
                }
                Stages.resetRowsLevel();
            }
            else if (key == 2 || key == 14) {
                // Keys 2 and 14 move down. Past row 2 the page advances with the selection held at
                // 2, up to page 12, beyond which nothing changes and no sound plays.
                ++GameState.selection;
                if (GameState.selection >= 3) {
                    ++GameState.partyPage;
                    GameState.selection = 2;
                    if (GameState.partyPage > 12) {
                        GameState.partyPage = 12;
                    }
                    else {
                        GameController.playIfEnabled(63);
                    }
                }
                else {
                    GameController.playIfEnabled(63);
                }
                Stages.resetRowsLevel();
            }
            else if (key == 18 || key == 5 || key == 11) {
                // The selected row is dispatched only when field 18 of its tile is 1. Selection 2
                // gives element 63 + 12 = 75, dispatched as 0x100000 | 75.
                if (GameState.tileData[16][63 + GameState.selection * 6][18] == 1) {
                    GameState.pendingCommand = (0x100000 | 63 + GameState.selection * 6 & 0xFFFF);
                    GameRules.dispatchCommand(GameState.pendingCommand);
                }
            }
            else if (key == 19) {
                // 1048673 is 16 << 16 | 97.
                GameState.pendingCommand = 1048673;
                GameRules.dispatchCommand(GameState.pendingCommand);
            }
            GameState.highlightRange(16, 4, 8, GameState.selection, 3);
            break;
        case 17:
            // The list is reset to the three entries 3, 5 and 8 whenever it holds anything else.
            if (GameState.listEntries[0] != 3 || GameState.listEntries.length != 3) {
                GameCommands.setPathData(0, new int[] { 3, 5, 8 }, 3, 0);
            }
            // panelStep runs a three-step panel: 0 is the list, 1 a choice between two options, 2
            // a two-way toggle. Each step sets tile 59 and its own highlights every frame.
            if (GameState.panelStep == 0) {
                if (GameRules.isTileActive(17, 64)) {
                    GameState.selectionIndex = 1;
                }
                else {
                    WorldController.navigateList();
                }
                GameRules.setTileEnabled(17, 59, true);
                // the option stays hidden for a day (86400 seconds) after its last use
                if (GameState.selectionIndex == 2) {
                    final long now = System.currentTimeMillis() / 1000L;
                    if (now - GameState.animalTimers[GameState.selectedBuilding][1] < 86400L) {
                        GameRules.setTileEnabled(17, 59, false);
                    }
                }
                else if (GameState.selectionIndex == 0 && System.currentTimeMillis() / 1000L - GameState.animalTimers[GameState.selectedBuilding][4] < 86400L) {
                    GameRules.setTileEnabled(17, 59, false);
                }
                // In step 0, keys 12 and 4 open step 1 only while tile 49 is active. The keys 11
                // and 5 return 1114117 (17 << 16 | 5) when tile 64 is active, or selectedCommand
                // when it is not -1.
                if ((key == 12 || key == 4) && GameRules.isTileActive(17, 49)) {
                    GameState.panelStep = 1;
                }
                else if (key == 11 || key == 5) {
                    if (GameRules.isTileActive(17, 64)) {
                        action = 1114117;
                    }
                    else if (GameState.selectedCommand != -1) {
                        action = GameState.selectedCommand;
                    }
                }
                GameState.highlightRange(17, 52, 53, -1, 2);
                GameState.highlightRange(17, 54, 55, -1, 2);
            }
            else if (GameState.panelStep == 1) {
                // Tile 59 follows whether the highlighted option can be taken: tile 37 for the
                // second option, tile 31 for the first.
                if ((GameState.secondOptionSelected && GameRules.isTileActive(17, 37)) || (GameRules.isTileActive(17, 31) && !GameState.secondOptionSelected)) {
                    GameRules.setTileEnabled(17, 59, true);
                }
                else {
                    GameRules.setTileEnabled(17, 59, false);
                }
                GameState.highlightRange(17, 54, 55, -1, 2);
                // Keys 8 and 1 pick the first option, and keys 10 and 3 go back to step 0. Keys 14
                // and 2 first pick the second option, entering step 2 at once when
                // profileCounters[selectedBuilding][3] is 0. Pressing them again from the second
                // option also enters step 2.
                if ((key == 8 || key == 1) && GameState.secondOptionSelected) {
                    GameState.secondOptionSelected = false;
                }
                else if (key == 10 || key == 3) {
                    GameState.panelStep = 0;
                }
                else if ((key == 14 || key == 2) && !GameState.secondOptionSelected) {
                    GameState.secondOptionSelected = true;
                    if (GameState.profileCounters[GameState.selectedBuilding][3] == 0) {
                        GameState.panelStep = 2;
                    }
                }
                else if (key == 14 || key == 2) {
                    GameState.panelStep = 2;
                }
                else if (key == 11 || key == 5) {
                    if (GameState.secondOptionSelected && GameRules.isTileActive(17, 37)) {
                        action = ((GameState.currentLayer << 16) | 0x25);
                    }
                    else if (GameRules.isTileActive(17, 31) && !GameState.secondOptionSelected) {
                        action = ((GameState.currentLayer << 16) | 0x1F);
                    }
                }
                if (!GameState.secondOptionSelected) {
                    GameState.highlightRange(17, 52, 53, 0, 2);
                }
                else {
                    GameState.highlightRange(17, 52, 53, 1, 2);
                }
            }
            else {
                GameRules.setTileEnabled(17, 59, true);
                // In step 2, any of keys 10, 12, 3 and 4 flips confirmToggle, and keys 8 and 1 go
                // back to step 1. Confirming with the toggle set returns 0x31 only when field 18
                // of tile 49 is 1; with it clear, confirming returns 0x30. Both go back to step 0,
                // while a refused confirm leaves the step unchanged.
                if (key == 10 || key == 12 || key == 3 || key == 4) {
                    GameState.confirmToggle = !GameState.confirmToggle;
                }
                if (key == 8 || key == 1) {
                    GameState.panelStep = 1;
                }
                else if (key == 11 || key == 5) {
                    if (GameState.confirmToggle && GameState.tileData[17][49][18] == 1) {
                        action = ((GameState.currentLayer << 16) | 0x31);
                        GameState.panelStep = 0;
                    }
                    else if (!GameState.confirmToggle) {
                        action = ((GameState.currentLayer << 16) | 0x30);
                        GameState.panelStep = 0;
                    }
                }
                GameState.highlightRange(17, 52, 53, -1, 2);
                if (!GameState.confirmToggle) {
                    GameState.highlightRange(17, 54, 55, 0, 2);
                }
                else {
                    GameState.highlightRange(17, 54, 55, 1, 2);
                }
            }
            // Key 19 leaves from any step, resetting listOffset and returning element 0x3F.
            if (key == 19) {
                GameState.listOffset = 0;
                action = ((GameState.currentLayer << 16) | 0x3F);
            }
            break;
        case 19:
            // A key move brings the rows to the cursor: they show from scrollOffset, the group at rest
            // (-10 once scrolled: above it handleAchievementScreen turns the list back a row).
            if (WorldController.navigateList()) {
                GameState.achievementScroll = GameState.scrollOffset;
                GameState.scrollGroups[0][9] = GameState.scrollOffset > 0 ? -10 : 0;
                GameRules.moveChain(0);
            }
            // The visible row is selectionIndex - scrollOffset, and each row's tile is 14 + 14 ×
            // row, so selection 5 with offset 3 is row 2, tile 42.
            GameState.highlightRange(19, 72, 73, GameState.selectionIndex - GameState.scrollOffset, 3);
            // Confirming a row whose field 18 is 0 only plays sound 55. A row with field 18 at 1
            // shows button 78 instead of 79 and is claimed on confirm.
            if (GameState.tileData[19][14 + 14 * (GameState.selectionIndex - GameState.scrollOffset)][18] == 0 && (key == 18 || key == 11 || key == 5)) {
                GameController.playIfEnabled(55);
            }
            if (GameState.tileData[19][14 + 14 * (GameState.selectionIndex - GameState.scrollOffset)][18] == 1) {
                GameRules.setTileEnabled(19, 78, true);
                GameRules.setTileEnabled(19, 79, false);
                if (key == 18 || key == 11 || key == 5) {
                    GameState.claimAchievementRow(GameState.selectionIndex - GameState.scrollOffset); // as its tap claims it
                }
            }
            else {
                GameRules.setTileEnabled(19, 78, false);
                GameRules.setTileEnabled(19, 79, true);
            }
            if (key == 19) {
                // 1245261 is 19 << 16 | 77.
                action = 1245261;
            }
            break;
        case 22:
            // Arrow 94 is hidden on the first page, and arrow 95 once the three visible rows reach
            // the end. listSize 5 with listOffset 2 gives 2 + 3 >= 5, so 95 is hidden.
            if (GameState.listOffset == 0) {
                GameRules.setTileEnabled(22, 94, false);
            }
            else {
                GameRules.setTileEnabled(22, 94, true);
            }
            if (GameState.listOffset + 3 >= GameState.listSize) {
                GameRules.setTileEnabled(22, 95, false);
            }
            else {
                GameRules.setTileEnabled(22, 95, true);
            }
            // Tile 113 + 9 × buyIndex decides between buttons 186 and 185; buyIndex 1 tests tile
            // 122.
            if (GameRules.isTileActive(22, 113 + 9 * GameState.buyIndex)) {
                GameRules.setTileEnabled(22, 186, true);
                GameRules.setTileEnabled(22, 185, false);
            }
            else {
                GameRules.setTileEnabled(22, 186, false);
                GameRules.setTileEnabled(22, 185, true);
            }
            // In quest or order mode, shopFocus 0 is the list and 1 is the buyIndex column. On the
            // list, outside state 27, keys 4, 3, 10 and 12 reset shopScroll and buyIndex and
            // return selectedCommand, and keys 14 and 2 move the focus to the column.
            if (GameState.questMode || GameState.orderMode) {
                if (GameState.shopFocus == 0 && currentState() != 27) {
                    WorldController.navigateList();
                    if (key == 4 || key == 3 || key == 10 || key == 12) {
                        GameState.shopScroll = 0;
                        GameState.buyIndex = 0;
                        action = GameState.selectedCommand;
                    }
                    if (key == 14 || key == 2) {
                        GameController.playIfEnabled(63);
                        GameState.shopFocus = 1;
                    }
                    GameState.highlightRange(22, 192, 193, -1, 4);
                }
                else {
                    // Keys 8 and 1 return the focus to the list only from buyIndex 0 or 1.
                    // Scrolling is frozen during tutorial steps 24 to 34, here and in the list
                    // branch below.
                    if (GameState.buyIndex < 2 && (key == 8 || key == 1)) {
                        GameController.playIfEnabled(63);
                        GameState.shopFocus = 0;
                    }
                    if (GameState.tutorialStep < 24 || GameState.tutorialStep > 34) {
                        GameState.scrollShopList();
                    }
                    GameState.highlightRange(22, 192, 193, GameState.buyIndex, 4);
                }
                GameState.highlightRange(22, 13, 29, -1, 4);
            }
            else {
                // Outside those modes, key 16 returns 1441801 (22 << 16 | 9) when field 10 of tile
                // 1 is 1. Key 17 acts on the row's tile 25 + 16 × cursorRow when it is both active
                // and touchable, so row 1 gives element 41.
                if (key == 16 && GameState.tileData[22][1][10] == 1) {
                    GameController.playIfEnabled(60);
                    action = 1441801;
                }
                if (key == 17) {
                    final int element = 25 + 16 * GameState.cursorRow;
                    if (GameRules.isTileActive(22, element) && Renderer.isTouchable(22, element)) {
                        action = (GameState.currentLayer << 16) | (element & 0xFFFF);
                    }
                }
                if (GameState.tutorialStep < 24 || GameState.tutorialStep > 34) {
                    GameState.updateListCursor();
                }
                GameState.highlightRange(22, 13, 29, GameState.cursorRow, 4);
                GameState.highlightRange(22, 192, 193, -1, 4);
            }
            // In a mode, once the focus is on the buyIndex column or the state is 27, the keys 5
            // and 11 return element 106 + 9 × buyIndex. Otherwise the first shown tile of the
            // cursor row decides, in this order: 20 + 16 × row claims a finished entry, 16 + 16 ×
            // row skips its timer, 22 + 16 × row returns its own element, and failing all three a
            // finished entry is claimed or the row's list is toggled.
            if (key == 5 || key == 11) {
                if (GameState.questMode || GameState.orderMode) {
                    if (GameState.shopFocus != 0 || currentState() == 27) {
                        action = ((GameState.currentLayer << 16) | (106 + 9 * GameState.buyIndex & 0xFFFF));
                    }
                }
                else if (GameState.tileData[22][20 + GameState.cursorRow * 16][10] == 1) {
                    final int state;
                    // An entry counts as finished at state 4. orderStates is indexed with
                    // orderScroll added and timerState without it, and claimProduct adds
                    // orderScroll back for orders.
                    if (((state = currentState()) == 27 && GameState.orderStates[GameState.orderScroll + GameState.cursorRow + GameState.scrollIndex] == 4) || (state == 11 && GameState.timerState[GameState.cursorRow + GameState.scrollIndex] == 4)) {
                        GameController.claimProduct(GameState.cursorRow + GameState.scrollIndex, state);
                    }
                }
                else if (GameState.tileData[22][16 + GameState.cursorRow * 16][10] == 1) {
                    // This skip completes event 171 and tutorial step 28.
                    if (GameState.eventId == 171 || GameState.tutorialStep == 28) {
                        GameState.stepDone = true;
                    }
                    if (currentState() == 27) {
                        ScreenLogic.skipOrderTimer(GameState.orderScroll + GameState.scrollIndex + GameState.cursorRow);
                    }
                    else {
                        Renderer.skipQueueEntry(GameState.scrollIndex + GameState.cursorRow);
                    }
                }
                else if (GameState.tileData[22][22 + GameState.cursorRow * 16][10] == 1) {
                    action = ((GameState.currentLayer << 16) | (22 + 16 * GameState.cursorRow & 0xFFFF));
                }
                else {
                    GameController.playIfEnabled(60);
                    if ((currentState() == 27 && GameState.orderStates[GameState.orderScroll + GameState.cursorRow + GameState.scrollIndex] == 4) || (currentState() == 11 && GameState.timerState[GameState.cursorRow + GameState.scrollIndex] == 4)) {
                        GameController.claimProduct(GameState.cursorRow + GameState.scrollIndex, currentState());
                    }
                    else {
                        // Toggling a row's list completes tutorial step 24.
                        Stages.toggleEntryList(GameState.cursorRow + GameState.scrollIndex);
                        if (GameState.tutorialStep == 24) {
                            GameState.stepDone = true;
                        }
                    }
                }
            }
            if (key == 19) {
                // In a mode, key 19 leaves it except during tutorial step 25: state 27 goes
                // through enterMode(false), other states through setLockedMode(false), and
                // shopOpen is cleared. The break skips the tile-96 check below.
                if (GameState.questMode || GameState.orderMode) {
                    if (GameState.tutorialStep != 25) {
                        GameController.playIfEnabled(56);
                        if (currentState() == 27) {
                            enterMode(false);
                        }
                        else {
                            GameCommands.setLockedMode(false);
                        }
                        GameState.shopOpen = false;
                    }
                    break;
                }
                if (GameRules.isTileActive(22, 96)) {
                    action = ((GameState.currentLayer << 16) | 0x60);
                }
            }
            break;
        case 23:
            // The cursor and grid scroll update every frame. Key 6 returns 1507357 (23 << 16 |
            // 29), key 19 returns 1507356 (element 28), and confirming returns element 2 + 4 ×
            // cursorRow, so row 3 gives 14.
            GameState.updateListCursor();
            GameState.updateGridScroll();
            if (key == 6) {
                action = 1507357;
            }
            if (key == 11 || key == 5) {
                action = (0x170000 | 2 + GameState.cursorRow * 4 & 0xFFFF);
            }
            if (key == 19) {
                action = 1507356;
            }
            break;
        case 24:
            // Only missionPhase 0 takes input; later phases just clear the highlight. Key 19
            // dispatches 1572877, which is 24 << 16 | 13.
            if (GameState.missionPhase == 0) {
                WorldController.navigateList();
                if (key == 11 || key == 5) {
                    // The code uses listEntries[selectionIndex] as its element, masked to 16 bits.
                    GameState.pendingCommand = (0x180000 | GameState.listEntries[GameState.selectionIndex] & 0xFFFF);
                    GameRules.dispatchCommand(GameState.pendingCommand);
                }
                if (key == 19) {
                    GameState.pendingCommand = 1572877;
                    GameRules.dispatchCommand(GameState.pendingCommand);
                }
            }
            else {
                GameState.highlightRange(24, 34, 35, -1, 3);
            }
            break;
        }
        return action;
    }

    /**
     * Sends event 8 to the top state and returns its answer.
     */
    static boolean sendInputEvent()
        throws Exception
    {
        return sendTopStateEvent(8);
    }

    /**
     * Empties the stack with a fresh 15-entry array and six state flags, enables features 0 to 44
     * except 19 and 42, clears the selected item and queues a push of state 1. The push takes
     * effect only at the next updateStateStack, where state 1 is the one state a push does not
     * hand to GameSetup.setupScene.
     */
    static void resetGameState()
    {
        GameState.stateTop = -1;
        GameState.pendingOp = -1;
        GameState.pendingState = -1;
        GameState.frameCounter = 0;
        GameState.elapsedTime = 0;
        GameState.stateStack = new int[15];
        GameState.stateFlags = new byte[6];
        for (int i = 0; i < 45; ++i) {
            GameState.setFeatureEnabled(i, true);
        }
        GameState.setFeatureEnabled(19, false);
        GameState.setFeatureEnabled(42, false);
        GameState.setSelectedItem(-1);
        pushState(1);
    }

    // pops states until the given one is on top
    static void queueAction(final int state)
    {
        GameState.pendingState = state;
        // This is operation 4 of updateStateStack. Because there is a single pendingOp slot, any
        // queued operation replaces one still waiting.
        GameState.pendingOp = 4;
    }

    /**
     * Version of the save format, written first into RMSHeader and save_farm. A store written
     * with another version is not read back: readHeader rewrites the header instead.
     */
    static int saveVersion()
    {
        return 1;
    }

    /**
     * Writes the 11-byte settings record: the version int at bytes 0 to 3, language at 4, default
     * language at 5, the sound flag at 6, fontMode at 7, bytes 8 and 9 left at 0, and the
     * vibration flag at 10. readHeader reads the same offsets, so moving a byte here needs the
     * same change there. A failed save only shows message 47/48.
     */
    static void saveHeader()
    {
        final byte[] array = new byte[11];
        MathUtil.writeInt(array, 0, GameController.saveVersion());
        array[4] = (byte)GameState.language;
        array[5] = (byte)GameState.defaultLanguage;
        array[6] = (byte)(GameState.soundEnabled ? 1 : 0);
        array[7] = (byte)AudioControl.fontMode;
        array[10] = (byte)(GameState.vibrationEnabled ? 1 : 0);
        try {
            MathUtil.saveRecord("RMSHeader", array);
        }
        catch (Exception ex) {
            Renderer.showMessage(47, 48, 7, 0);
        }
    }

    /**
     * Forwards the event to GameState.sendStateEvent with the top index; with an empty stack the
     * index passed is -1.
     */
    static boolean sendTopStateEvent(final int event)
    {
        return GameState.sendStateEvent(event, GameState.stateTop);
    }

    /**
     * Writes the 13-byte record used for types 22 and 48: type and subtype bytes, posX, posY and
     * zLayer as shorts, a statusFlags int and an action byte. Positions are cut to 16 bits, so
     * values outside -32768 to 32767 do not come back. readEntities passes these two types to
     * GameState.readDecoration.
     */
    private static int writeEntity(final byte[] array, int pos, final Unit gameObject)
    {
        pos = MathUtil.writeByte(array, pos, (byte)gameObject.type);
        pos = MathUtil.writeByte(array, pos, (byte)gameObject.subtype);
        pos = MathUtil.writeShort(array, pos, (short)gameObject.posX);
        pos = MathUtil.writeShort(array, pos, (short)gameObject.posY);
        pos = MathUtil.writeShort(array, pos, (short)gameObject.zLayer);
        pos = MathUtil.writeInt(array, pos, gameObject.statusFlags);
        return MathUtil.writeByte(array, pos, (byte)gameObject.action);
    }

    /**
     * readHeader calls this when no usable header exists, so the current settings are written out
     * as a fresh header.
     */
    private static void persistHeader()
    {
        saveHeader();
    }

    /**
     * Callers such as releaseLevelSprites, clearFlagged and command 20 first queue releaseImage or
     * preloadSprite requests, then call this to run GameState.processImageQueue for the group with
     * mode 3.
     */
    static void processSpriteRequests(final int group)
    {
        GameState.processImageQueue(group, 3);
    }

    /**
     * Returns the state on top of the stack, or -1 when it is empty. Queued operations show here
     * only after updateStateStack has run.
     */
    static int currentState()
    {
        if (GameState.stateTop > -1) {
            return GameState.stateStack[GameState.stateTop];
        }
        return -1;
    }

    // applies the queued stack operation: 0 push, 1 pop, 2 reset, 3 replace, 4 pop until
    static void updateStateStack()
    {
        // Nothing happens without a queued operation. Each branch clears pendingOp before acting,
        // so an operation is applied once, and MathUtil.resetInput runs after any applied
        // operation.
        if (GameState.pendingOp != -1) {
            if (GameState.pendingOp == 0) {
                GameState.pendingOp = -1;
                // A push sends event 4 to the old top, stores the new state, sets up its scene
                // (except for state 1) and sends it events 0 and 1.
                if (GameState.stateTop > -1) {
                    sendTopStateEvent(4);
                }
                GameState.stateStack[++GameState.stateTop] = GameState.pendingState;
                GameState.pendingState = -1;
                if (GameState.stateStack[GameState.stateTop] != 1) {
                    GameSetup.setupScene(GameState.stateStack[GameState.stateTop]);
                }
                sendTopStateEvent(0);
                sendTopStateEvent(1);
            }
            else if (GameState.pendingOp == 1) {
                // A pop sends events 4 and 5 to the top and applies its stage effects before
                // removing it. The state that becomes the top gets its scene again and event 1,
                // but not event 0.
                GameState.pendingOp = -1;
                sendTopStateEvent(4);
                sendTopStateEvent(5);
                GameSetup.applyStageEffects(GameState.stateStack[GameState.stateTop]);
                if (--GameState.stateTop > -1) {
                    GameSetup.setupScene(GameState.stateStack[GameState.stateTop]);
                    sendTopStateEvent(1);
                }
            }
            else if (GameState.pendingOp == 2) {
                GameState.pendingOp = -1;
                // A reset sends event 5 to every state from the top down and applies its stage
                // effects. It stores the requested state in returnState instead of pushing it,
                // then pushes state 4, so resetStackTo(17) leaves [4] with returnState 17.
                while (GameState.stateTop >= 0) {
                    sendTopStateEvent(5);
                    GameSetup.applyStageEffects(GameState.stateStack[GameState.stateTop]);
                    --GameState.stateTop;
                }
                GameState.returnState = GameState.pendingState;
                GameState.stateStack[++GameState.stateTop] = 4;
                GameSetup.setupScene(GameState.stateStack[GameState.stateTop]);
                sendTopStateEvent(0);
                sendTopStateEvent(1);
            }
            else if (GameState.pendingOp == 3) {
                // A replace treats the old top like a pop and the new state like a push, leaving
                // the depth unchanged.
                GameState.pendingOp = -1;
                sendTopStateEvent(4);
                sendTopStateEvent(5);
                GameSetup.applyStageEffects(GameState.stateStack[GameState.stateTop]);
                GameState.stateStack[GameState.stateTop] = GameState.pendingState;
                GameState.pendingState = -1;
                GameSetup.setupScene(GameState.stateStack[GameState.stateTop]);
                sendTopStateEvent(0);
                sendTopStateEvent(1);
            }
            else if (GameState.pendingOp == 4) {
                GameState.pendingOp = -1;
                // Pop-until sends event 4 to the top once. Every state above the first one equal
                // to pendingState then gets event 5 and its stage effects. From [1, 17, 22, 30]
                // with target 17 the stack becomes [1, 17], and 17 gets its scene and event 1.
                sendTopStateEvent(4);
                while (GameState.stateTop >= 0 && GameState.stateStack[GameState.stateTop] != GameState.pendingState) {
                    sendTopStateEvent(5);
                    GameSetup.applyStageEffects(GameState.stateStack[GameState.stateTop]);
                    --GameState.stateTop;
                }
                GameState.stateStack[GameState.stateTop] = GameState.pendingState;
                GameState.pendingState = -1;
                if (GameState.stateTop > -1) {
                    GameSetup.setupScene(GameState.stateStack[GameState.stateTop]);
                    sendTopStateEvent(1);
                }
            }
            // The HUD is on only when the top state is 17, 18 or 36 and field 10 of layer-1 tile
            // 51 is 0. A set hudLock suppresses that one switch-on and is then consumed. Any other
            // top state turns the HUD off.
            if (GameState.pendingOp != 2 && GameState.stateTop != -1) {
                if (GameState.stateStack[GameState.stateTop] == 17 || GameState.stateStack[GameState.stateTop] == 18 || GameState.stateStack[GameState.stateTop] == 36) {
                    if (GameState.tileData[1][51][10] == 0) {
                        if (!GameState.hudLock) {
                            GameState.setHudEnabled(true);
                        }
                        GameState.hudLock = false;
                    }
                }
                else {
                    GameState.setHudEnabled(false);
                }
            }
            MathUtil.resetInput();
        }
    }

    /**
     * Queues a push that takes effect at the next updateStateStack; it is ignored when stateTop is
     * 15 or more.
     */
    static void pushState(final int state)
    {
        if (GameState.stateTop < 15) {
            GameState.pendingState = state;
            GameState.pendingOp = 0;
        }
    }

    static int nextPending(final int group, final int from)
    {
        // The first slot from the given one on that still has a load, unload or pending bit, or
        // -1 when none is left.
        for (int i = from; i < GameState.groupSizes[group]; ++i) {
            if ((GameState.slotFlags[group][i] & 0x7) != 0x0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Walks the pending slots from slot 0 and stops at the first one whose updateSlot returns
     * false. A load returns false, so each call loads at most one sprite, while unloads and
     * pending-only slots are passed in the same call. Returns true when a pending slot remains
     * after where it stopped. With loads queued on slots 3 and 7, the first call loads 3 and
     * returns true, and the second loads 7 and returns false.
     */
    private static boolean updatePendingSlots(final int group)
    {
        int slot = GameController.nextPending(group, 0);
        boolean done = slot == -1;
        while (!done) {
            final boolean failed = !updateSlot(group, slot);
            slot = GameController.nextPending(group, slot + 1);
            done = failed || slot == -1;
        }
        if (slot < 0) {
            return false;
        }
        return true;
    }

    /**
     * Once a load script has run to its end, queues a pop of the top state and returns true;
     * otherwise nothing is queued.
     */
    static boolean tryFinish()
    {
        if (GameState.loading && GameState.loadDone) {
            requestPop();
            return true;
        }
        return false;
    }

    /**
     * Executes one command of the load script; updateScript calls it once per frame for the
     * command at scriptPos. A number without a case does nothing, and an exception thrown here is
     * swallowed by updateScript, which still moves on. Commands 1, 6 and 7 open a pack and set
     * spriteGroup to 2, 0 and 1, which command 140 then loads from.
     */
    private static void runCommand(final int command)
        throws Exception
    {
        switch (command) {
        case 0: {
            MathUtil.closePack();
            break;
        }
        case 1: {
            MathUtil.openPack("/2");
            GameState.spriteGroup = 2;
            break;
        }
        case 2: {
            MathUtil.openPack("/10");
            break;
        }
        case 6: {
            MathUtil.openPack("/5");
            GameState.spriteGroup = 0;
            break;
        }
        case 7: {
            MathUtil.openPack("/7");
            GameState.spriteGroup = 1;
            break;
        }
        case 9: {
            // Command 9 releases every loaded slot of group 2, the six effect sprites, and
            // processes group 2's queue.
            MathUtil.resetInput();
            for (int i = 0; i < 6; ++i) {
                if (GameState.effectSprites[i] != null) {
                    GameState.releaseImage(2, i, 65535, 1, 0);
                }
            }
            GameState.processImageQueue(2, 2);
            break;
        }
        case 20: {
            // Command 20 releases group 0's slots that have neither bit 0x4 nor 0x40 and processes
            // the requests at once.
            queueSpriteUnloads(0);
            processSpriteRequests(0);
            break;
        }
        case 21: {
            AudioControl.clearLayer(0);
            AudioControl.clearLayer(1);
            break;
        }
        case 22: {
            NodeLists.clearAll();
            GameState.playerUnit = null;
            GameState.camera = null;
            break;
        }
        case 23: {
            GameSetup.initResourceTables();
            break;
        }
        case 30: {
            // The language is taken from the system only when the state below the top is 1 and
            // tutorialStep is not -1. A language outside 0 to 5, 10, 11, 15 and 16 then falls back
            // to 0, before twelve text chunks are read from that language's pack.
            if (peekPrevState() == 1 && GameState.tutorialStep != -1) {
                final int systemLanguage = GameState.systemLanguage();
                GameState.defaultLanguage = systemLanguage;
                GameState.language = systemLanguage;
            }
            if (GameState.language != 2 && GameState.language != 0 && GameState.language != 1 && GameState.language != 4 && GameState.language != 3 && GameState.language != 5 && GameState.language != 10 && GameState.language != 11 && GameState.language != 16 && GameState.language != 15) {
                GameState.language = 0;
            }
            final String pack = "/" + GameState.languagePack(0);
            for (int j = 0; j < 12; ++j) {
                MathUtil.loadTextChunk(pack, j);
            }
            break;
        }
        case 31: {
            GameState.loadStrings();
            break;
        }
        case 32: {
            GameState.loadFonts();
            break;
        }
        case 34: {
            GameSetup.initMoreGames(GloftGF2M.instance, MathUtil.displayHandle, MathUtil.screenWidth(), MathUtil.screenHeight());
            break;
        }
        case 36: {
            GameState.soundEnabled = true;
            break;
        }
        case 37: {
            MathUtil.loadPackRange("/1", 1, 0);
            break;
        }
        case 38: {
            readHeader();
            break;
        }
        case 39: {
            loadAllAudio();
            break;
        }
        case 40: {
            // Command 40 calls ensureLoaded for every id from 1 to 27, in the order written.
            GameSetup.ensureLoaded(1, true);
            GameSetup.ensureLoaded(2, true);
            GameSetup.ensureLoaded(3, true);
            GameSetup.ensureLoaded(4, true);
            GameSetup.ensureLoaded(5, true);
            GameSetup.ensureLoaded(7, true);
            GameSetup.ensureLoaded(6, true);
            GameSetup.ensureLoaded(8, true);
            GameSetup.ensureLoaded(9, true);
            GameSetup.ensureLoaded(10, true);
            GameSetup.ensureLoaded(11, true);
            GameSetup.ensureLoaded(12, true);
            GameSetup.ensureLoaded(13, true);
            GameSetup.ensureLoaded(15, true);
            GameSetup.ensureLoaded(14, true);
            GameSetup.ensureLoaded(17, true);
            GameSetup.ensureLoaded(16, true);
            GameSetup.ensureLoaded(20, true);
            GameSetup.ensureLoaded(21, true);
            GameSetup.ensureLoaded(22, true);
            GameSetup.ensureLoaded(23, true);
            GameSetup.ensureLoaded(24, true);
            GameSetup.ensureLoaded(19, true);
            GameSetup.ensureLoaded(25, true);
            GameSetup.ensureLoaded(18, true);
            GameSetup.ensureLoaded(26, true);
            GameSetup.ensureLoaded(27, true);
            break;
        }
        case 41: {
            Renderer.preloadSprite(1, 44, 3, 24);
            break;
        }
        case 42: {
            GameController.loadPlots();
            break;
        }
        case 44: {
            // Command 44 clears the visit time and the map choice only when neighborIndex is 0,
            // then loads achievements, gameplay and orders in that order.
            if (GameState.neighborIndex == 0) {
                GameState.lastVisitTime = -1L;
                GameState.mapIndex = 0;
                GameState.mapVariant = 0;
            }
            Stages.loadAchievementData();
            GameState.loadGameplay(false);
            ScreenLogic.initOrders();
            break;
        }
        case 45: {
            // Command 45 preloads a fixed list of group-0 sprites, with preloadItemSprites
            // covering ids 127 to 137 partway through.
            Renderer.preloadSprite(0, 0, 1, 24);
            Renderer.preloadSprite(0, 77, 1, 24);
            Renderer.preloadSprite(0, 78, 1, 24);
            Renderer.preloadSprite(0, 79, 1, 24);
            Renderer.preloadSprite(0, 6, 1, 136);
            Renderer.preloadSprite(0, 1, 1, 136);
            Renderer.preloadSprite(0, 66, 1, 136);
            Renderer.preloadSprite(0, 67, 1, 136);
            Renderer.preloadSprite(0, 68, 1, 136);
            Renderer.preloadSprite(0, 69, 1, 136);
            Renderer.preloadSprite(0, 70, 1, 136);
            Renderer.preloadSprite(0, 71, 1, 136);
            Renderer.preloadSprite(0, 72, 1, 136);
            Renderer.preloadSprite(0, 73, 1, 136);
            Renderer.preloadSprite(0, 74, 1, 136);
            Renderer.preloadSprite(0, 75, 1, 136);
            Renderer.preloadSprite(0, 76, 1, 136);
            Renderer.preloadSprite(0, 4, 1, 24);
            Renderer.preloadSprite(0, 15, 1, 24);
            Renderer.preloadSprite(0, 82, 1, 24);
            Renderer.preloadSprite(0, 83, 1, 24);
            Renderer.preloadSprite(0, 96, 1, 24);
            Renderer.preloadSprite(0, 102, 1, 24);
            Renderer.preloadSprite(0, 103, 1, 24);
            Renderer.preloadSprite(0, 149, 1, 24);
            Renderer.preloadSprite(0, 145, 1, 24);
            preloadItemSprites();
            Renderer.preloadSprite(0, 2, 1, 24);
            Renderer.preloadSprite(0, 8, 1, 136);
            Renderer.preloadSprite(0, 7, 1, 136);
            Renderer.preloadSprite(0, 18, 1, 136);
            Renderer.preloadSprite(0, 19, 1, 136);
            Renderer.preloadSprite(0, 20, 1, 136);
            Renderer.preloadSprite(0, 5, 1, 136);
            Renderer.preloadSprite(0, 17, 1, 136);
            Renderer.preloadSprite(0, 30, 1, 24);
            Renderer.preloadSprite(0, 31, 1, 24);
            Renderer.preloadSprite(0, 32, 1, 24);
            Renderer.preloadSprite(0, 33, 1, 24);
            Renderer.preloadSprite(0, 34, 1, 24);
            Renderer.preloadSprite(0, 35, 1, 24);
            Renderer.preloadSprite(0, 36, 1, 24);
            Renderer.preloadSprite(0, 115, 1, 24);
            Renderer.preloadSprite(0, 116, 1, 24);
            Renderer.preloadSprite(0, 117, 1, 24);
            Renderer.preloadSprite(0, 118, 1, 24);
            Renderer.preloadSprite(0, 119, 1, 24);
            Renderer.preloadSprite(0, 120, 1, 24);
            Renderer.preloadSprite(0, 37, 1, 24);
            Renderer.preloadSprite(0, 104, 1, 24);
            Renderer.preloadSprite(0, 105, 1, 24);
            Renderer.preloadSprite(0, 106, 1, 24);
            Renderer.preloadSprite(0, 12, 1, 24);
            Renderer.preloadSprite(0, 38, 1, 24);
            Renderer.preloadSprite(0, 39, 1, 24);
            Renderer.preloadSprite(0, 40, 1, 24);
            Renderer.preloadSprite(0, 107, 1, 24);
            Renderer.preloadSprite(0, 41, 1, 24);
            Renderer.preloadSprite(0, 42, 1, 24);
            Renderer.preloadSprite(0, 108, 1, 24);
            Renderer.preloadSprite(0, 109, 1, 24);
            Renderer.preloadSprite(0, 45, 1, 24);
            Renderer.preloadSprite(0, 43, 1, 24);
            Renderer.preloadSprite(0, 44, 1, 24);
            Renderer.preloadSprite(0, 46, 1, 24);
            Renderer.preloadSprite(0, 47, 1, 24);
            Renderer.preloadSprite(0, 146, 1, 24);
            Renderer.preloadSprite(0, 48, 1, 24);
            Renderer.preloadSprite(0, 49, 1, 24);
            Renderer.preloadSprite(0, 110, 1, 24);
            Renderer.preloadSprite(0, 111, 1, 24);
            Renderer.preloadSprite(0, 50, 1, 24);
            Renderer.preloadSprite(0, 51, 1, 24);
            Renderer.preloadSprite(0, 52, 1, 24);
            Renderer.preloadSprite(0, 53, 1, 24);
            Renderer.preloadSprite(0, 112, 1, 24);
            Renderer.preloadSprite(0, 54, 1, 24);
            Renderer.preloadSprite(0, 55, 1, 24);
            Renderer.preloadSprite(0, 56, 1, 24);
            Renderer.preloadSprite(0, 57, 1, 24);
            Renderer.preloadSprite(0, 58, 1, 24);
            Renderer.preloadSprite(0, 59, 1, 24);
            Renderer.preloadSprite(0, 60, 1, 24);
            Renderer.preloadSprite(0, 61, 1, 24);
            Renderer.preloadSprite(0, 121, 1, 24);
            Renderer.preloadSprite(0, 122, 1, 24);
            Renderer.preloadSprite(0, 62, 1, 24);
            Renderer.preloadSprite(0, 123, 1, 24);
            Renderer.preloadSprite(0, 124, 1, 24);
            Renderer.preloadSprite(0, 125, 1, 24);
            Renderer.preloadSprite(0, 126, 1, 24);
            Renderer.preloadSprite(0, 113, 1, 24);
            Renderer.preloadSprite(0, 114, 1, 24);
            Renderer.preloadSprite(0, 63, 1, 24);
            Renderer.preloadSprite(0, 140, 1, 24);
            Renderer.preloadSprite(0, 64, 1, 24);
            Renderer.preloadSprite(0, 65, 1, 24);
            Renderer.preloadSprite(0, 142, 1, 24);
            Renderer.preloadSprite(0, 84, 1, 136);
            Renderer.preloadSprite(0, 21, 1, 136);
            Renderer.preloadSprite(0, 11, 1, 136);
            Renderer.preloadSprite(0, 27, 1, 136);
            Renderer.preloadSprite(0, 25, 1, 136);
            Renderer.preloadSprite(0, 29, 1, 136);
            Renderer.preloadSprite(0, 26, 1, 136);
            Renderer.preloadSprite(0, 23, 1, 136);
            Renderer.preloadSprite(0, 22, 1, 136);
            Renderer.preloadSprite(0, 28, 1, 136);
            Renderer.preloadSprite(0, 24, 1, 136);
            Renderer.preloadSprite(0, 3, 1, 24);
            Renderer.preloadSprite(0, 10, 1, 24);
            Renderer.preloadSprite(0, 13, 1, 24);
            Renderer.preloadSprite(0, 14, 1, 24);
            Renderer.preloadSprite(0, 16, 3, 24);
            Renderer.preloadSprite(0, 144, 1, 24);
            Renderer.preloadSprite(0, 138, 1, 24);
            Renderer.preloadSprite(0, 147, 1, 24);
            Renderer.preloadSprite(0, 148, 1, 24);
            Renderer.preloadSprite(0, 159, 1, 24);
            Renderer.preloadSprite(0, 80, 1, 24);
            Renderer.preloadSprite(0, 9, 1, 136);
            Renderer.preloadSprite(0, 139, 1, 136);
            Renderer.preloadSprite(0, 155, 1, 24);
            Renderer.preloadSprite(0, 98, 1, 24);
            Renderer.preloadSprite(0, 156, 1, 24);
            Renderer.preloadSprite(0, 141, 1, 24);
            Renderer.preloadSprite(0, 152, 1, 24);
            Renderer.preloadSprite(0, 153, 63, 24);
            Renderer.preloadSprite(0, 154, 63, 24);
            break;
        }
        case 46: {
            // Command 46 copies the chosen farm slot into neighborIndex before building the view,
            // so the later commands read which farm to show from it.
            GameState.neighborIndex = GameState.selectedFarmSlot;
            initViewAndFont();
            break;
        }
        case 47: {
            GameEngine.resetCollisionMap();
            GameRules.loadLevelData(3);
            // Command 47: a neighborIndex above 10 loads the saved game with force and opens panel
            // 13 when that fails. Otherwise a neighbour's farm, a new game or a missing own-farm
            // save builds the farm from the pack. Because of short-circuiting, loadFarmSave is
            // tried only for neighborIndex 0 without newGame.
            if (GameState.neighborIndex > 10) {
                if (!loadSavedGame(true)) {
                    GameRules.openPanel(13);
                }
            }
            else if (GameState.neighborIndex > 0 || GameState.newGame || !loadFarmSave(false)) {
                GameState.newGame = false;
                GameRules.loadLevelData(4 + GameState.neighborIndex);
                NodeLists.drainList(0);
                // the farm's starting layout: entry 4 + slot of pack /1, in the saved farm's records;
                // objects are made relative to the camera
                GameController.recenterCamera();
                final byte[] farm = MathUtil.packRange[4 + GameState.neighborIndex];
                readEntities(farm, 0, farm.length);
            }
            GameController.recenterCamera();
            // After the farm is in place, Unit.create(10, ...) runs and the camera is centred on
            // the player. A player at (400, 300) on a 240 × 320 screen puts the camera at (280,
            // 140).
            Unit.create(10, 0, new int[] { 0, 0, 0 });
            if (GameState.camera != null && GameState.playerUnit != null) {
                GameState.camera.posX = GameState.playerUnit.posX - (MathUtil.screenWidth() >> 1);
                GameState.camera.posY = GameState.playerUnit.posY - (MathUtil.screenHeight() >> 1);
            }
            break;
        }
        case 49: {
            // For neighbours 1 to 10, preloads the sprite named in column 3 of the neighbour's row
            // in table 8. It also raises animals[neighbour - 1][0] to the table-18 value at row
            // level - 1, column neighbour, when that value is higher. Neighbour 3 at level 5 reads
            // table 18 at row 4, column 3.
            if (GameState.neighborIndex > 0 && GameState.neighborIndex <= 10) {
                Renderer.preloadSprite(0, IntTable.load(8).values[GameState.neighborIndex - 1][3], 1, 24);
                final IntTable table = IntTable.load(18);
                final int best = table.values[GameState.getLevel() - 1][1 + GameState.neighborIndex - 1];
                if (best > GameState.animals[GameState.neighborIndex - 1][0]) {
                    GameState.animals[GameState.neighborIndex - 1][0] = best;
                }
            }
            break;
        }
        case 140: {
            // Command 140 counts the load-flagged slots of spriteGroup on its first run, then
            // loads one sprite per frame. spritesLoading stays true while slots remain, which
            // holds updateScript on this command.
            if (!GameState.spritesLoading) {
                GameState.spritesLoading = true;
                GameState.spriteTotal = countFlagged(GameState.spriteGroup);
                new StringBuffer().append("[0/").append(GameState.spriteTotal).append("] - EXECUTE SPRITE REQUESTS").toString();
            }
            GameState.spritesLoading = updatePendingSlots(GameState.spriteGroup);
            break;
        }
        case 125: {
            GameController.initSlotTable();
            break;
        }
        case 126: {
            GameController.allocSlotArrays();
            break;
        }
        }
    }

    /**
     * Reads a type-42 record. Subtype -1 marks the player, which is created fresh and stored in
     * GameState.playerUnit. There is no action byte, which matches writeSpriteSimple.
     */
    private static int readSpriteSimple(final byte[] array, int pos)
    {
        final byte subtype = MathUtil.readByte(array, pos);
        pos++;
        Unit gameObject;
        if (subtype == -1) {
            GameState.playerUnit = (gameObject = UiFactory.createEntity(42, new int[] { 0, 0, 12, 2 }));
        }
        else {
            gameObject = GameRules.createObject(8, subtype);
        }
        gameObject.posX = MathUtil.readShort(array, pos);
        pos += 2;
        gameObject.posY = MathUtil.readShort(array, pos);
        pos += 2;
        gameObject.zLayer = MathUtil.readShort(array, pos);
        pos += 2;
        gameObject.statusFlags = MathUtil.readInt(array, pos);
        pos += 4;
        return pos;
    }

    static void rewindStateStack()
        throws Exception
    {
        int top;
        // Walks down from the top to the nearest state GameState.isRootState accepts, stopping at
        // index 0 if none is found. It then sends event 3 to that state and to each one above it,
        // bottom first, and clears the image cache.
        for (top = GameState.stateTop; top > 0 && !GameState.isRootState(GameState.stateStack[top]); --top) {}
        for (int i = top; i <= GameState.stateTop; ++i) {
            GameState.sendStateEvent(3, i);
        }
        GameRules.clearImageCache();
    }

    /**
     * A missing text id yields an empty string, so callers can concatenate the result without a
     * null check.
     */
    static final String getText(final int id)
    {
        String text;
        if ((text = MathUtil.text(id)) == null) {
            text = "";
        }
        return text;
    }

    /**
     * Releases the group-0 sprites that showLevelBackground loads for level 0, 1 or 2, then
     * processes the queue; any other level only processes it. Unlike showLevelBackground, it does
     * not open pack /5 itself.
     */
    static void releaseLevelSprites(final int level)
    {
        switch (level) {
        case 0: {
            GameState.releaseImage(0, 100, 65535, 1, 0);
            GameState.releaseImage(0, 97, 65535, 1, 0);
            GameState.releaseImage(0, 81, 65535, 1, 0);
            GameState.releaseImage(0, 101, 65535, 1, 0);
            break;
        }
        case 1: {
            GameState.releaseImage(0, 86, 65535, 1, 0);
            break;
        }
        case 2: {
            GameState.releaseImage(0, 99, 65535, 1, 0);
            break;
        }
        }
        processSpriteRequests(0);
    }

    /**
     * Sends event 2 to the top state, then counts the frame and adds the frame time to elapsedTime
     * and playTime. resetGameState clears the first two but not playTime.
     */
    static void advanceFrame()
        throws Exception
    {
        sendTopStateEvent(2);
        GameState.frameCounter++;
        GameState.elapsedTime += MathUtil.frameTime;
        GameState.playTime += MathUtil.frameTime;
    }

    /**
     * Writes the farm's entities to "save_farm" plus neighborIndex, but only while visitIndex is
     * -1 and neighborIndex is 0, so the store is always save_farm0. A write failure shows message
     * 47/48.
     */
    static void saveGameplay()
    {
        if (GameState.visitIndex == -1 && GameState.neighborIndex == 0) {
            final byte[] array = new byte[102400];
            final int pos = MathUtil.writeInt(array, 0, GameController.saveVersion());
            short regionMask = 0;
            // Bit i of the mask is set for each open land region i; regions 0 and 2 give 0b101.
            // Thirteen regions fit in the short.
            for (int i = 0; i < 13; ++i) {
                if (GameState.openLandRegions[i]) {
                    regionMask |= 1 << i;
                }
            }
            // Layout: version int, region-mask short, then the entity records. Only bytes up to end
            // are stored.
            final int end = writeAllEntities(array, MathUtil.writeShort(array, pos, regionMask));
            try {
                MathUtil.saveRecordRange("save_farm" + GameState.neighborIndex, array, 0, end, null);
            }
            catch (Exception ex) {
                Renderer.showMessage(47, 48, 7, 0);
            }
        }
    }

    /**
     * Returns false without loading when the settings header is missing or of another version; in
     * that case readHeader has already written a fresh header.
     */
    private static boolean loadSavedGame(final boolean force)
    {
        boolean loaded = false;
        if (readHeader()) {
            if (!force) {
                loaded = loadGameplaySave();
            }
            // With force the gameplay load is skipped and the farm load is tried directly. After a
            // successful load, crops are re-planted from the restored plot data.
            if (loaded || force) {
                loaded = loadFarmSave(force);
            }
            if (loaded) {
                for (int i = 0; i < GameState.plotCount; ++i) {
                    if (GameState.plotCrop[i] != -1) {
                        GameController.plantCrop(GameState.plotCrop[i], i, false);
                    }
                }
                GameEngine.restoreOpenRegions();
            }
        }
        return loaded;
    }

    /**
     * Load step 42, before the progress record is read: the plot arrays that saveAllState writes,
     * one entry per plot. The count is taken once per run, so a record always reads back with the
     * count it was written with. plotCrop -1 is an empty plot; plotState -1 empty, 0 growing,
     * 1 ready.
     */
    static void loadPlots()
    {
        // A second call keeps the arrays from the first, contents included.
        if (GameState.plotCrop != null) {
            return;
        }
        final int count = GameState.getMachineCap();
        GameState.plotCount = count;
        GameState.plotCrop = new int[count];
        GameState.plotTime = new int[count];
        GameState.plotGrowth = new int[count];
        GameState.plotWatered = new boolean[count];
        GameState.plotYield = new int[count];
        GameState.plotFertilized = new boolean[count];
        GameState.plotHealth = new int[count];
        GameState.plotReady = new boolean[count];
        GameState.plotState = new int[count];
        for (int i = 0; i < count; ++i) {
            GameState.plotCrop[i] = -1;
            GameState.plotState[i] = -1;
        }
    }

    /**
     * Puts a crop on a plot. A fresh planting starts its time now and clears the care flags; a
     * crop restored from a save keeps the times and flags that were read back.
     */
    static void plantCrop(final int crop, final int plot, final boolean fresh)
    {
        GameState.plotCrop[plot] = crop;
        // The state is read from plotReady before a fresh planting clears it, so a ripe crop
        // restored from a save comes back as state 1.
        GameState.plotState[plot] = GameState.plotReady[plot] ? 1 : 0;
        if (fresh) {
            GameState.plotTime[plot] = (int)(System.currentTimeMillis() / 1000L);
            GameState.plotGrowth[plot] = 0;
            GameState.plotWatered[plot] = false;
            GameState.plotFertilized[plot] = false;
            GameState.plotReady[plot] = false;
            GameState.plotState[plot] = 0;
        }
    }

    /**
     * Ends the growth of a plot's crop: forced, or once plotGrowth seconds have passed since it
     * was planted.
     */
    static void ripenPlot(final int plot, final boolean force)
    {
        if (GameState.plotCrop[plot] == -1) {
            return;
        }
        // With plotTime 1000 and plotGrowth 300, a check at second 1299 leaves the crop growing
        // and one at 1300 ripens it. A fresh plantCrop leaves plotGrowth at 0, so its first check
        // ripens the crop at once unless a growth time is set in between.
        if (force || System.currentTimeMillis() / 1000L - GameState.plotTime[plot] >= GameState.plotGrowth[plot]) {
            GameState.plotReady[plot] = true;
            GameState.plotState[plot] = 1;
        }
    }

    // takes a ripe crop off its plot, which is then empty again
    static void harvestPlot(final int plot)
    {
        // Only a ripe, planted plot changes, so this can be called for any plot.
        if (GameState.plotCrop[plot] == -1 || !GameState.plotReady[plot]) {
            return;
        }
        // plotYield keeps counting per plot across harvests, while plotGrowth is reset for the
        // next crop.
        ++GameState.plotYield[plot];
        ++GameState.harvestCount;
        GameState.plotCrop[plot] = -1;
        GameState.plotState[plot] = -1;
        GameState.plotReady[plot] = false;
        GameState.plotGrowth[plot] = 0;
    }

    /**
     * The releases are only queued here; command 20 processes them right after.
     */
    private static void queueSpriteUnloads(final int group)
    {
        for (int length = GameState.slotFlags[group].length, i = 0; i < length; ++i) {
            // Slots with neither bit 0x4 nor bit 0x40 set get an unload request.
            if ((GameState.slotFlags[group][i] & 0x44) == 0x0) {
                GameState.releaseImage(group, i, 65535, 1, 0);
            }
        }
    }

    /**
     * Builds tile layer 0 from entries 2, 0 and 1 of pack /10 and the first image set.
     */
    private static void initViewAndFont()
    {
        MathUtil.openPack("/10");
        final int frameWidth = GameState.images[0].frameWidth(0);
        final int frameHeight = GameState.images[0].frameHeight(0);
        // The viewport is sized from frame 0 of the first tile sprite. The pack must stay open
        // until createLayer has read its data.
        AudioControl.setViewport(MathUtil.screenWidth(), MathUtil.screenHeight(), frameWidth, frameHeight);
        AudioControl.clearLayer(0);
        AudioControl.createLayer(0, MathUtil.packData(2), MathUtil.packData(0), MathUtil.packData(1), GameState.images[0], 0, 16, 2, 2, true);
        MathUtil.closePack();
    }

    /**
     * Prepares a run of loadScript from its first command. totalTicks is the script length, and a
     * null script gives 0. updateScript sets loadDone after the last command, and tryFinish turns
     * that into a pop.
     */
    static void resetLoadState()
    {
        GameState.loadDone = false;
        GameState.loading = true;
        GameState.scriptPos = 0;
        if (GameState.loadScript != null) {
            GameState.totalTicks = GameState.loadScript.length;
        }
        else {
            GameState.totalTicks = 0;
        }
        GameState.spritesLoading = false;
        GameState.newGame = false;
    }

    /**
     * Queues operation 2. At the next updateStateStack every state is closed, state 4 is pushed,
     * and the given state is kept in returnState rather than pushed.
     */
    static void resetStackTo(final int state)
    {
        GameState.pendingState = state;
        GameState.pendingOp = 2;
    }

    /**
     * Runs the command at scriptPos once per call, then decides whether to advance. Any exception
     * from the command is dropped, so a failing command counts as done.
     */
    static void updateScript()
    {
        try {
            if (GameState.scriptPos >= 0 && GameState.loadScript != null && GameState.loadScript.length > 0) {
                runCommand(GameState.loadScript[GameState.scriptPos]);
            }
        }
        catch (Exception ex) {}
        if (!GameState.loadDone) {
            // command 50 waits until some text has been entered
            if (GameState.spritesLoading) {
                // While sprites are loading, scriptPos stays put and the same command runs again
                // next frame; waitFrames only counts those frames.
                if (GameState.loadScript[GameState.scriptPos] != 50 || !GameState.inputText.equals("")) {
                    ++GameState.waitFrames;
                }
            }
            else if (GameState.loadScript[GameState.scriptPos] != 50 || !GameState.inputText.equals("")) {
                // Advancing resets waitFrames. With a 10-command script, loadDone is set when
                // scriptPos reaches 10.
                ++GameState.scriptPos;
                GameState.waitFrames = 0;
                if (GameState.scriptPos >= GameState.totalTicks) {
                    GameState.loadDone = true;
                }
            }
        }
    }

    /**
     * Counts the slots of a group with the load bit 0x1 set. Command 140 uses the count as its
     * total, and tickSpriteLoading uses it as the work left.
     */
    private static int countFlagged(final int group)
    {
        int count = 0;
        for (int i = 0; i < GameState.groupSizes[group]; ++i) {
            if ((GameState.slotFlags[group][i] & 0x1) != 0x0) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Writes the whole progress record in a fixed field order. A reader must consume the fields in
     * exactly this order, and adding or reordering a field changes the format. Counts such as
     * unlockedSlots and orderSlots are written as one byte each, so values above 127 would not
     * survive the byte cast.
     */
    static void saveAllState()
    {
        // Nothing is saved while a visit is active, that is, while visitIndex is not -1.
        if (GameState.visitIndex == -1) {
            final byte[] array = new byte[51200];
            int pos = MathUtil.writeByte(array, 0, (byte)(GameState.introShown ? 1 : 0));
            pos = MathUtil.writeByte(array, pos, (byte)(GameState.audioReady ? 1 : 0));
            pos = MathUtil.writeByte(array, pos, (byte)(GameState.musicMuted ? 1 : 0));
            pos = MathUtil.writeByte(array, pos, (byte)(GameState.tutorialDone ? 1 : 0));
            pos = MathUtil.writeByte(array, pos, (byte)GameState.tutorialStep);
            pos = MathUtil.writeByte(array, pos, (byte)(GameState.hintSeenField ? 1 : 0));
            pos = MathUtil.writeByte(array, pos, (byte)(GameState.hintSeenShop ? 1 : 0));
            pos = MathUtil.writeByte(array, pos, (byte)(GameState.hintSeenBarn ? 1 : 0));
            pos = MathUtil.writeByte(array, pos, (byte)(GameState.hintSeenOrders ? 1 : 0));
            pos = MathUtil.writeByte(array, pos, (byte)(GameState.hintSeenMarket ? 1 : 0));
            pos = MathUtil.writeByte(array, pos, (byte)(GameState.hintSeenFriends ? 1 : 0));
            pos = MathUtil.writeInt(array, pos, GameState.eventId);
            // Each plot takes 23 bytes (five ints and three flag bytes), so 20 plots take 460. The
            // count is plotCount, which loadPlots fixes for the whole run.
            for (int i = 0; i < GameState.plotCount; ++i) {
                pos = MathUtil.writeInt(array, pos, GameState.plotCrop[i]);
                pos = MathUtil.writeInt(array, pos, GameState.plotTime[i]);
                pos = MathUtil.writeInt(array, pos, GameState.plotGrowth[i]);
                pos = MathUtil.writeByte(array, pos, (byte)(GameState.plotWatered[i] ? 1 : 0));
                pos = MathUtil.writeInt(array, pos, GameState.plotYield[i]);
                pos = MathUtil.writeByte(array, pos, (byte)(GameState.plotFertilized[i] ? 1 : 0));
                pos = MathUtil.writeInt(array, pos, GameState.plotHealth[i]);
                pos = MathUtil.writeByte(array, pos, (byte)(GameState.plotReady[i] ? 1 : 0));
            }
            for (int i = 0; i < GameState.animalCount; ++i) {
                pos = MathUtil.writeInt(array, pos, GameState.animalData[i]);
            }
            pos = MathUtil.writeInt(array, pos, GameState.coins);
            pos = MathUtil.writeInt(array, pos, GameState.cash);
            pos = MathUtil.writeLong(array, pos, GameState.experience);
            pos = MathUtil.writeInt(array, pos, GameState.energy);
            pos = MathUtil.writeShort(array, pos, (short)GameState.daysPlayed);
            pos = MathUtil.writeInt(array, pos, GameState.harvestCount);
            pos = MathUtil.writeShort(array, pos, (short)GameState.dayCounter);
            pos = MathUtil.writeInt(array, pos, GameState.sellCount);
            pos = MathUtil.writeInt(array, pos, GameState.buyCount);
            pos = MathUtil.writeInt(array, pos, GameState.giftsSent);
            for (int i = 0; i < 6; ++i) {
                pos = MathUtil.writeInt(array, pos, GameState.toolLevels[i]);
            }
            for (int i = 0; i < 5; ++i) {
                for (int length = GameState.ownedCounts[i].length, j = 0; j < length; ++j) {
                    pos = MathUtil.writeInt(array, pos, GameState.ownedCounts[i][j]);
                }
            }
            // The three 10 × 6 tables take 240, 480 and 240 bytes, since animalTimers holds longs.
            for (int i = 0; i < 10; ++i) {
                for (int j = 0; j < 6; ++j) {
                    pos = MathUtil.writeInt(array, pos, GameState.animals[i][j]);
                }
            }
            for (int i = 0; i < 10; ++i) {
                for (int j = 0; j < 6; ++j) {
                    pos = MathUtil.writeLong(array, pos, GameState.animalTimers[i][j]);
                }
            }
            for (int i = 0; i < 10; ++i) {
                for (int j = 0; j < 6; ++j) {
                    pos = MathUtil.writeInt(array, pos, GameState.profileCounters[i][j]);
                }
            }
            // Each of the 20 quests stores three info ints and three pairs of progress ints, 36
            // bytes per quest.
            for (int i = 0; i < 20; ++i) {
                pos = MathUtil.writeInt(array, pos, GameState.questInfo[i][0]);
                pos = MathUtil.writeInt(array, pos, GameState.questInfo[i][1]);
                pos = MathUtil.writeInt(array, pos, GameState.questInfo[i][2]);
                for (int j = 0; j < 3; ++j) {
                    pos = MathUtil.writeInt(array, pos, GameState.questProgress[i][j * 2 + 0]);
                    pos = MathUtil.writeInt(array, pos, GameState.questProgress[i][j * 2 + 1]);
                }
            }
            // the task slots (task row, state, objective progress) and the task ids completed per task row
            for (int i = 0; i < GameState.taskSlots; ++i) {
                pos = MathUtil.writeInt(array, pos, GameState.taskRows[i]);
                pos = MathUtil.writeInt(array, pos, GameState.taskStates[i]);
                pos = MathUtil.writeInt(array, pos, GameState.obj1Progress[i]);
                pos = MathUtil.writeByte(array, pos, (byte)(GameState.obj1Done[i] ? 1 : 0));
                pos = MathUtil.writeInt(array, pos, GameState.obj2Progress[i]);
                pos = MathUtil.writeByte(array, pos, (byte)(GameState.obj2Done[i] ? 1 : 0));
                pos = MathUtil.writeInt(array, pos, GameState.obj3Progress[i]);
                pos = MathUtil.writeByte(array, pos, (byte)(GameState.obj3Done[i] ? 1 : 0));
            }
            for (int i = 0; i < GameState.taskCount; ++i) {
                pos = MathUtil.writeInt(array, pos, GameState.completedTasks[i]);
            }
            pos = MathUtil.writeInt(array, pos, GameState.unlockedStages);
            pos = MathUtil.writeLong(array, pos, GameState.stageStartTime);
            for (int i = 0; i < 6; ++i) {
                pos = MathUtil.writeLong(array, pos, GameState.dailyRewards[i]);
            }
            // A count byte comes before the timer rows and before the order rows, so a reader
            // learns how many follow. Plots, tasks and decorations carry no count, so their reader
            // must already know plotCount, taskSlots, taskCount and decorCount.
            pos = MathUtil.writeByte(array, pos, (byte)GameState.unlockedSlots);
            for (int i = 0; i < GameState.unlockedSlots; ++i) {
                pos = MathUtil.writeByte(array, pos, GameState.timerState[i]);
                pos = MathUtil.writeLong(array, pos, GameState.timerStart[i]);
                pos = MathUtil.writeInt(array, pos, GameState.queueIds[i]);
                pos = MathUtil.writeInt(array, pos, GameState.queueDurations[i]);
                pos = MathUtil.writeByte(array, pos, (byte)(GameState.queueBoosted[i] ? 1 : 0));
            }
            pos = MathUtil.writeByte(array, pos, (byte)GameState.orderSlots);
            for (int i = 0; i < GameState.orderSlots; ++i) {
                pos = MathUtil.writeByte(array, pos, GameState.orderStates[i]);
                pos = MathUtil.writeLong(array, pos, GameState.orderStartTimes[i]);
                pos = MathUtil.writeInt(array, pos, GameState.orderDurations[i]);
                pos = MathUtil.writeInt(array, pos, GameState.orderIds[i]);
            }
            for (int i = 0; i < GameState.decorCount; ++i) {
                pos = MathUtil.writeInt(array, pos, GameState.decorIds[i]);
                pos = MathUtil.writeLong(array, pos, GameState.decorTimes[i]);
                pos = MathUtil.writeInt(array, pos, GameState.decorPositions[i]);
                pos = MathUtil.writeByte(array, pos, (byte)(GameState.decorFlipped[i] ? 1 : 0));
                pos = MathUtil.writeInt(array, pos, GameState.decorRotation[i]);
            }
            for (int i = 0; i < 15; ++i) {
                pos = MathUtil.writeByte(array, pos, (byte)(GameState.achievementDone[i] ? 1 : 0));
            }
            for (int i = 0; i < 10; ++i) {
                pos = MathUtil.writeInt(array, pos, GameState.achievementProgress[i]);
            }
            for (int i = 0; i < 64; ++i) {
                pos = MathUtil.writeLong(array, pos, GameState.friendVisitTimes[i]);
            }
            for (int i = 0; i < 60; ++i) {
                pos = MathUtil.writeInt(array, pos, GameState.collectionCounts[i]);
            }
            for (int i = 0; i < 13; ++i) {
                pos = MathUtil.writeByte(array, pos, (byte)(GameState.landRegionsBought[i] ? 1 : 0));
            }
            for (int i = 0; i < 13; ++i) {
                pos = MathUtil.writeByte(array, pos, (byte)(GameState.cropsSeen[i] ? 1 : 0));
            }
            pos = MathUtil.writeLong(array, pos, GameState.lastVisitTime);
            pos = MathUtil.writeLong(array, pos, GameState.saveCounter);
            // lastSaveTime is stamped with the current second as it is written, so the record
            // holds the moment of saving.
            GameState.lastSaveTime = System.currentTimeMillis() / 1000L;
            pos = MathUtil.writeLong(array, pos, GameState.lastSaveTime);
            pos = MathUtil.writeInt(array, pos, GameState.giftCount);
            for (int i = 0; i < 100; ++i) {
                pos = MathUtil.writeInt(array, pos, GameState.giftIds[i]);
            }
            pos = MathUtil.writeInt(array, pos, GameState.totalCoinsEarned);
            pos = MathUtil.writeLong(array, pos, GameState.totalCashSpent);
            pos = MathUtil.writeLong(array, pos, GameState.sessionCount);
            pos = MathUtil.writeInt(array, pos, GameState.statsHarvested);
            pos = MathUtil.writeInt(array, pos, GameState.statsSold);
            pos = MathUtil.writeInt(array, pos, GameState.statsBought);
            pos = MathUtil.writeInt(array, pos, GameState.friendCount);
            // the landmark's stage state, before lastDailyBonus (nothing sets it): an older save reads 0 for both
            pos = MathUtil.writeByte(array, pos, (byte)GameState.stageState);
            // the hall's rows: their states (1 ready, 2 claimed) and the progress of rows 10-14; an older save reads 0
            for (int i = 0; i < GameState.achievementCount; ++i) {
                pos = MathUtil.writeByte(array, pos, GameState.achievementStates[i]);
            }
            for (int i = 10; i < GameState.achievementCount; ++i) {
                pos = MathUtil.writeInt(array, pos, GameState.achievementProgress[i]);
            }
            // the tutorial's count of harvests, sowings or plots put down in its step; an older save reads 0
            pos = MathUtil.writeByte(array, pos, (byte)GameState.guideProgress);
            // The end position of the last field is not kept, because the whole buffer is passed
            // to saveRecord.
            MathUtil.writeLong(array, pos, GameState.lastDailyBonus);
            try {
                MathUtil.saveRecord("save_gameplay", array);
            }
            catch (Exception ex) {
                Renderer.showMessage(47, 48, 7, 0);
            }
        }
    }

    /**
     * Accepts the header only when it exists, is at least 11 bytes long and starts with the
     * current saveVersion; a stored language of -1 is read as 0. Any other header is replaced by
     * one written from the current settings, and the false result stops loadSavedGame from
     * loading.
     */
    private static boolean readHeader()
    {
        final byte[] header = MathUtil.loadRecord("RMSHeader");
        int version = 0;
        if (header != null) {
            version = MathUtil.readInt(header, 0);
        }
        if (header != null && header.length >= 11 && version == GameController.saveVersion()) {
            GameState.language = header[4];
            GameState.defaultLanguage = header[5];
            if (GameState.language == -1) {
                GameState.language = 0;
            }
            GameState.soundEnabled = (header[6] == 1);
            AudioControl.fontMode = header[7];
            GameState.vibrationEnabled = (header[10] == 1);
            return true;
        }
        persistHeader();
        return false;
    }

    /**
     * Resets progress in memory first and flags the game as new. The settings store RMSHeader is
     * kept.
     */
    static void deleteSaves()
    {
        GameState.resetProgress(true);
        GameState.progressReset = true;
        GameState.newGame = true;
        // Deletes the progress record and farm stores 0 to 10. A store that does not exist just
        // raises an exception, which is ignored.
        try {
            RecordStore.deleteRecordStore("save_gameplay");
        }
        catch (RecordStoreException ex) {}
        for (int i = 0; i <= 10; ++i) {
            try {
                RecordStore.deleteRecordStore("save_farm" + i);
            }
            catch (RecordStoreException ex) {}
        }
    }

    /**
     * Writes a type-50 record. Subtypes 11 and 12 also carry an 8-byte start time, and readSpriteTimed
     * reads those extra bytes under the same condition.
     */
    private static int writeSpriteTimed(final byte[] array, int pos, final Unit gameObject)
    {
        pos = MathUtil.writeByte(array, pos, (byte)gameObject.type);
        pos = MathUtil.writeByte(array, pos, (byte)gameObject.subtype);
        pos = MathUtil.writeShort(array, pos, (short)gameObject.posX);
        pos = MathUtil.writeShort(array, pos, (short)gameObject.posY);
        pos = MathUtil.writeShort(array, pos, (short)gameObject.zLayer);
        pos = MathUtil.writeInt(array, pos, gameObject.statusFlags);
        pos = MathUtil.writeByte(array, pos, (byte)gameObject.action);
        if (gameObject.subtype == 12 || gameObject.subtype == 11) {
            pos = MathUtil.writeLong(array, pos, gameObject.startTime);
        }
        return pos;
    }

    /**
     * Builds a bit set of the palettes the slot's sprite holds over palettes 0 to 15, bit i for
     * palette i, so palettes 0 and 3 give 9. An empty slot gives 0.
     */
    static int getSlotMask(final int group, final int slot)
    {
        if (GameState.spriteGroups[group][slot] == null) {
            return 0;
        }
        int mask = 0;
        for (int i = 0; i < 16; ++i) {
            if (GameState.spriteGroups[group][slot].hasPalette(i)) {
                mask |= 1 << i;
            }
        }
        return mask;
    }

    // flag bits: 1 load, 2 unload, 4 pending
    static boolean updateSlot(final int group, final int slot)
    {
        // Returns true after an unload or for a pending-only slot, and false after a load or when
        // no bit is set; updatePendingSlots stops at a false result.
        boolean changed = false;
        // A load request wins over an unload. The sprite is built with slotMasks, with flag bits
        // 0x8, 0x10 and 0x80 as switches, and with slotPalettes split into its low and high byte,
        // so 0x0203 passes 3 and 2. The request bits are cleared only when the slot was empty.
        if ((GameState.slotFlags[group][slot] & 0x1) != 0x0) {
            if (GameState.spriteGroups[group][slot] == null) {
                GameState.spriteGroups[group][slot] = GameState.loadSprite(slot, GameState.slotMasks[group][slot], (GameState.slotFlags[group][slot] & 0x8) != 0x0, (GameState.slotFlags[group][slot] & 0x10) != 0x0, (GameState.slotFlags[group][slot] & 0x80) != 0x0, (byte)(GameState.slotPalettes[group][slot] & 0xFF), (byte)(GameState.slotPalettes[group][slot] >> 8 & 0xFF));
                GameState.slotFlags[group][slot] &= ~7;
            }
        }
        else if ((GameState.slotFlags[group][slot] & 0x2) != 0x0) {
            // A mask covering all 16 palettes frees the whole sprite and clears every flag. A
            // partial mask drops just the palettes that are both loaded and requested and clears
            // only the unload bit.
            if ((GameState.slotMasks[group][slot] & 0xFFFF) == 0xFFFF) {
                GameState.spriteGroups[group][slot].unload();
                GameState.spriteGroups[group][slot] = null;
                GameState.slotFlags[group][slot] = 0;
            }
            else {
                final int slotMask = getSlotMask(group, slot);
                for (int i = 0; i < 16; ++i) {
                    if ((slotMask & GameState.slotMasks[group][slot] & 1 << i) != 0x0) {
                        GameState.spriteGroups[group][slot].dropPalette(i, -1);
                    }
                }
                GameState.slotFlags[group][slot] &= ~2;
            }
            // After either kind of unload the mask is cleared and the palette word is reset to
            // -256, whose low byte is 0 and high byte 0xFF.
            GameState.slotMasks[group][slot] = 0;
            GameState.slotPalettes[group][slot] = -256;
            changed = true;
        }
        else if ((GameState.slotFlags[group][slot] & 0x4) != 0x0) {
            changed = true;
        }
        return changed;
    }

    /**
     * Returns the state just below the top, or -1 when fewer than two states are on the stack;
     * command 30 of runCommand compares it with 1.
     */
    static int peekPrevState()
    {
        if (GameState.stateTop > 0) {
            return GameState.stateStack[GameState.stateTop - 1];
        }
        return -1;
    }

    /**
     * Queues operation 3, which swaps the top state for the given one. Like pushState, it is
     * ignored when stateTop is 15 or more.
     */
    static void replaceTopState(final int state)
    {
        if (GameState.stateTop < 15) {
            GameState.pendingState = state;
            GameState.pendingOp = 3;
        }
    }

    /**
     * Reads the type-13 camera record: posX and posY as shorts and zLayer as a full int, 8 bytes
     * after the type, matching writeSlotBase. Each call creates a new camera entity that replaces
     * the previous one.
     */
    private static int readCameraPos(final byte[] array, int pos)
    {
        GameState.camera = UiFactory.createEntity(13, new int[] { 0, 0, 255 });
        GameState.camera.posX = MathUtil.readShort(array, pos);
        pos += 2;
        GameState.camera.posY = MathUtil.readShort(array, pos);
        pos += 2;
        GameState.camera.zLayer = MathUtil.readInt(array, pos);
        pos += 4;
        return pos;
    }

    /**
     * Puts the farm camera on the map loaded now. A farm that came without a camera record (a new
     * game, a neighbour's farm) gets one at the map origin. The camera is then clamped to the map,
     * and the tile layer's view origin follows it.
     */
    static void recenterCamera()
    {
        if (GameState.camera == null) {
            GameState.camera = UiFactory.createEntity(13, new int[] { 0, 0, 255 });
        }
        GameState.camera.clampOrWalk();
    }

    /**
     * Writes the camera record: a type byte, posX and posY as shorts and zLayer as an int, 9 bytes
     * with no subtype. readEntities expects that type byte to be 13.
     */
    private static int writeSlotBase(final byte[] array, int pos, final Unit unit)
    {
        pos = MathUtil.writeByte(array, pos, (byte)unit.type);
        pos = MathUtil.writeShort(array, pos, (short)unit.posX);
        pos = MathUtil.writeShort(array, pos, (short)unit.posY);
        return MathUtil.writeInt(array, pos, unit.zLayer);
    }

    /**
     * Reads a type-50 record after its type byte through GameRules.createObject(3, subtype). The
     * body is the same 12 bytes as readSpriteBase's, plus the optional start time.
     */
    private static int readSpriteTimed(final byte[] array, int pos)
    {
        final byte subtype = MathUtil.readByte(array, pos);
        pos++;
        final Unit gameObject = GameRules.createObject(3, subtype);
        gameObject.posX = MathUtil.readShort(array, pos);
        pos += 2;
        gameObject.posY = MathUtil.readShort(array, pos);
        pos += 2;
        gameObject.zLayer = MathUtil.readShort(array, pos);
        pos += 2;
        gameObject.statusFlags = MathUtil.readInt(array, pos);
        pos += 4;
        gameObject.action = MathUtil.readByte(array, pos);
        pos++;
        // Subtypes 11 and 12 carry an extra 8-byte start time. This must stay in step with
        // writeSpriteTimed.
        if (subtype == 12 || subtype == 11) {
            gameObject.startTime = MathUtil.readLong(array, pos);
            pos += 8;
        }
        if (gameObject.hasFlags(2)) {
            GameEngine.markOccupied(gameObject);
        }
        return pos;
    }

    /**
     * Sets the countdown before tickSpriteLoading's next load step to 100 frame-time units; after
     * each step it restarts at 1000.
     */
    static void resetTimer()
    {
        GameState.spriteTimer = 100;
    }

    /**
     * Sets up three sprite groups, with groupSizes 160, 122 and 6, backed by GameState.images,
     * sprites and effectSprites. These are the same array objects, so a sprite loaded into
     * spriteGroups[0][i] is GameState.images[i]. Each slot also gets a flag byte, a palette-mask
     * short and a palette short.
     */
    static void initSlotArrays()
    {
        (GameState.spriteGroups = new ImageScaler[3][])[0] = GameState.images;
        GameState.spriteGroups[1] = GameState.sprites;
        GameState.spriteGroups[2] = GameState.effectSprites;
        (GameState.groupSizes = new int[3])[0] = 160;
        GameState.groupSizes[1] = 122;
        GameState.groupSizes[2] = 6;
        (GameState.slotFlags = new byte[3][])[0] = new byte[160];
        GameState.slotFlags[1] = new byte[122];
        GameState.slotFlags[2] = new byte[6];
        (GameState.slotMasks = new short[3][])[0] = new short[160];
        GameState.slotMasks[1] = new short[122];
        GameState.slotMasks[2] = new short[6];
        (GameState.slotPalettes = new short[3][])[0] = new short[160];
        GameState.slotPalettes[1] = new short[122];
        GameState.slotPalettes[2] = new short[6];
    }

    /**
     * Splits seconds into days, hours, minutes and seconds and joins each non-zero part with its
     * unit text, ids 193 to 196; minutes and seconds below 10 get a leading 0, hours do not. 3725
     * gives "1" + text 194 + " 02" + text 195 + " 05" + text 196. 3600 gives only the hour part
     * with a trailing space, and 0 or less gives "-".
     */
    static final String formatDuration(final int totalSeconds)
    {
        final int days = totalSeconds / 86400;
        final int dayRest = totalSeconds % 86400;
        final int hours = dayRest / 3600;
        final int hourRest = dayRest % 3600;
        final int minutes = hourRest / 60;
        final int seconds = hourRest % 60;
        String s = "";
        if (totalSeconds > 0) {
            if (days > 0) {
                s = s + days + getText(193) + " ";
            }
            if (hours > 0) {
                s = s + hours + getText(194) + " ";
            }
            if (minutes > 0) {
                if (minutes / 10 < 1) {
                    s += "0";
                }
                s = s + minutes + getText(195) + " ";
            }
            if (seconds > 0) {
                if (seconds / 10 < 1) {
                    s += "0";
                }
                s = s + seconds + getText(196);
            }
        }
        else {
            s = "-";
        }
        return s;
    }

    /**
     * Reads the progress record through GameState.loadGameplay with false.
     */
    private static boolean loadGameplaySave()
    {
        return GameState.loadGameplay(false);
    }

    /**
     * Writes the camera record first, then walks unit list 0 and writes each unit whose type has a
     * writer; units of any other type are not saved. Each type written here needs a matching case
     * in readEntities: 20, 42 and 50 are read in this class, 22 and 48 by
     * GameState.readDecoration, and 49, 52 and 54 by the ScreenLogic loaders.
     */
    private static int writeAllEntities(final byte[] array, int pos)
    {
        pos = writeSlotBase(array, pos, GameState.camera);
        for (Unit unit = Unit.units[0]; unit != null; unit = unit.next) {
            switch (unit.type) {
            case 20: {
                pos = writeSpriteBase(array, pos, unit);
                break;
            }
            case 22: {
                pos = writeEntity(array, pos, unit);
                break;
            }
            case 42: {
                pos = writeSpriteSimple(array, pos, unit);
                break;
            }
            case 48: {
                pos = writeEntity(array, pos, unit);
                break;
            }
            case 49: {
                pos = ScreenLogic.saveEntityCore(array, pos, unit);
                break;
            }
            case 50: {
                pos = writeSpriteTimed(array, pos, unit);
                break;
            }
            case 52: {
                pos = ScreenLogic.saveEntityCompact(array, pos, unit);
                break;
            }
            case 54: {
                pos = ScreenLogic.saveEntityFull(array, pos, unit);
                break;
            }
            }
        }
        return pos;
    }

    /**
     * For each palette whose bit is set in paletteMask, caches either the whole palette, when the
     * range is 0 to -1, or each frame from firstFrame to lastFrame inclusive. A mask of 5 touches
     * palettes 0 and 2, and bits at or above paletteCount are never checked.
     */
    static void applyMaskRange(final ImageScaler sprite, final int paletteMask, final int firstFrame, final int lastFrame)
    {
        System.currentTimeMillis();
        for (int count = sprite.paletteCount, i = 0; i < count; ++i) {
            System.currentTimeMillis();
            if ((paletteMask >> i & 0x1) != 0x0) {
                if (firstFrame == 0 && lastFrame == -1) {
                    sprite.cachePalette(i, 0, -1, -1);
                }
                else {
                    for (int j = firstFrame; j <= lastFrame; ++j) {
                        sprite.cacheFrame(i, j);
                    }
                }
            }
        }
    }

    /**
     * Preloads group-0 sprites 127 to 137, with 137 before 136; command 45 calls it.
     */
    private static void preloadItemSprites()
    {
        Renderer.preloadSprite(0, 127, 1, 24);
        Renderer.preloadSprite(0, 128, 1, 24);
        Renderer.preloadSprite(0, 129, 1, 24);
        Renderer.preloadSprite(0, 130, 1, 24);
        Renderer.preloadSprite(0, 131, 1, 24);
        Renderer.preloadSprite(0, 132, 1, 24);
        Renderer.preloadSprite(0, 133, 1, 24);
        Renderer.preloadSprite(0, 134, 1, 24);
        Renderer.preloadSprite(0, 135, 1, 24);
        Renderer.preloadSprite(0, 137, 1, 24);
        Renderer.preloadSprite(0, 136, 1, 24);
    }

    /**
     * Writes a type-20 record with the same 13-byte layout as writeEntity; readSpriteBase reads it
     * back after the type byte.
     */
    private static int writeSpriteBase(final byte[] array, int pos, final Unit unit)
    {
        pos = MathUtil.writeByte(array, pos, (byte)unit.type);
        pos = MathUtil.writeByte(array, pos, (byte)unit.subtype);
        pos = MathUtil.writeShort(array, pos, (short)unit.posX);
        pos = MathUtil.writeShort(array, pos, (short)unit.posY);
        pos = MathUtil.writeShort(array, pos, (short)unit.zLayer);
        pos = MathUtil.writeInt(array, pos, unit.statusFlags);
        return MathUtil.writeByte(array, pos, (byte)unit.action);
    }

    /**
     * Writes a type-42 record: the writeSpriteBase layout without the action byte, 12 bytes.
     */
    private static int writeSpriteSimple(final byte[] array, int pos, final Unit unit)
    {
        pos = MathUtil.writeByte(array, pos, (byte)unit.type);
        pos = MathUtil.writeByte(array, pos, (byte)unit.subtype);
        pos = MathUtil.writeShort(array, pos, (short)unit.posX);
        pos = MathUtil.writeShort(array, pos, (short)unit.posY);
        pos = MathUtil.writeShort(array, pos, (short)unit.zLayer);
        return MathUtil.writeInt(array, pos, unit.statusFlags);
    }

    private static boolean loadFarmSave(final boolean force)
    {
        // force is not passed on: a farm record of another version is never read.
        return GameState.loadFarm(false);
    }

    /**
     * Loads a group's flagged sprites gradually during play, group 0 from pack /5 and any other
     * group from /7. One load step runs when the countdown reaches 0, then the countdown restarts
     * at 1000 units of frame time. A call that began with at most one flagged slot closes the pack
     * at its end, whether or not a step ran. Nothing happens when no slot is flagged.
     */
    static void tickSpriteLoading(final int group)
    {
        final int flagged;
        if ((flagged = countFlagged(group)) > 0) {
            if (group == 0) {
                if (MathUtil.currentPack() != "/5") {
                    MathUtil.openPack("/5");
                }
            }
            else if (MathUtil.currentPack() != "/7") {
                MathUtil.openPack("/7");
            }
            if (GameState.spriteTimer <= 0) {
                updatePendingSlots(group);
                GameState.spriteTimer = 1000;
            }
            else {
                GameState.spriteTimer -= MathUtil.frameTime;
            }
            if (flagged <= 1) {
                MathUtil.closePack();
            }
        }
    }

    /**
     * Reads typed records from pos until end, dispatching on each type byte to the reader for that
     * body. A type byte with no case consumes only itself, and reading goes on from the next byte.
     * Returns the position reached, which passes end if the last record runs over.
     */
    static int readEntities(final byte[] array, int pos, final int end)
    {
        while (pos < end) {
            final byte type = MathUtil.readByte(array, pos);
            pos++;
            switch (type) {
            case 13: {
                pos = readCameraPos(array, pos);
                break;
            }
            case 20: {
                pos = readSpriteBase(array, pos);
                break;
            }
            case 22: {
                pos = GameState.readDecoration(array, pos);
                break;
            }
            case 42: {
                pos = readSpriteSimple(array, pos);
                break;
            }
            case 48: {
                pos = GameState.readDecoration(array, pos);
                break;
            }
            case 49: {
                pos = ScreenLogic.loadEntityCore(array, pos);
                break;
            }
            case 50: {
                pos = readSpriteTimed(array, pos);
                break;
            }
            case 52: {
                pos = ScreenLogic.loadEntityCompact(array, pos);
                break;
            }
            case 54: {
                pos = ScreenLogic.loadEntityFull(array, pos);
                break;
            }
            }
        }
        return pos;
    }

    /**
     * Releases every slot of the group that carries bit 0x20 and processes the requests at once.
     */
    static void clearFlagged(final int group)
    {
        for (int i = 0; i < GameState.groupSizes[group]; ++i) {
            if ((GameState.slotFlags[group][i] & 0x20) != 0x0) {
                GameState.releaseImage(group, i, 65535, 1, 0);
            }
        }
        processSpriteRequests(group);
    }

    /**
     * Preloads the group-0 background sprites of a level: levels 0 and 15 share four sprites, 1
     * and 17 share one, and 2 and 19 share another. Pack /5 is opened around the processing and
     * closed afterwards.
     */
    static void showLevelBackground(final int level)
    {
        switch (level) {
        case 0:
        case 15: {
            Renderer.preloadSprite(0, 100, 1, 24);
            Renderer.preloadSprite(0, 97, 1, 24);
            Renderer.preloadSprite(0, 81, 1, 24);
            Renderer.preloadSprite(0, 101, 1, 24);
            break;
        }
        case 1:
        case 17: {
            Renderer.preloadSprite(0, 86, 1, 24);
            break;
        }
        case 2:
        case 19: {
            Renderer.preloadSprite(0, 99, 1, 24);
            break;
        }
        }
        MathUtil.openPack("/5");
        processSpriteRequests(0);
        MathUtil.closePack();
    }

    /**
     * Queues operation 1; the pop itself happens in updateStateStack.
     */
    static void requestPop()
    {
        GameState.pendingOp = 1;
    }

    /**
     * Plays sound 60 and toggles the details of row 0.
     */
    static void openHomeMenu()
    {
        GameController.playIfEnabled(60);
        Renderer.toggleRowDetails(0);
    }

    static void openSettings()
    {
        GameController.playIfEnabled(60);
        GameRules.refreshSlots(2);
    }

    /**
     * Sets purchaseProgress to 4. While an earlier purchase is still pending, it reports error 7
     * by pushing state 42. Otherwise it starts buying the pack at cashIndices[4] and hides the
     * prompt and the layer-8 buttons.
     */
    static void openCashShop()
    {
        GameState.purchaseProgress = 4;
        if (isPurchasePending()) {
            GameState.errorCode = 7;
            pushState(42);
        }
        else {
            GameState.buyCash(GameState.cashIndices[4], "Cash");
            GameState.promptVisible = false;
            GameController.hideAllButtons();
        }
    }

    /**
     * Routes commands whose upper 16 bits are 15 to their handlers; 983042 is 15 << 16 | 2.
     * Several codes share a handler, such as 983112 and 983163, which both call
     * GameSetup.addDebugCoins. A code with no case does nothing.
     */
    static void dispatchCommand(final int command)
    {
        switch (command) {
        case 983042: {
            GameSetup.openOptionRow0();
            break;
        }
        case 983044: {
            GameSetup.openOptionRow1();
            break;
        }
        case 983046: {
            GameSetup.openOptionRow2();
            break;
        }
        case 983048: {
            GameSetup.openOptionRow3();
            break;
        }
        case 983050: {
            GameSetup.openOptionRow4();
            break;
        }
        case 983052: {
            GameCommands.toggleFastMode();
            break;
        }
        case 983054: {
            openHelp();
            break;
        }
        case 983058: {
            GameSetup.closeMenuSection();
            break;
        }
        case 983064: {
            GameSetup.openSettingsRow0();
            break;
        }
        case 983066: {
            GameSetup.openSettingsRow1();
            break;
        }
        case 983068: {
            GameSetup.openSettingsRow2();
            break;
        }
        case 983080: {
            Stages.toggleOptionOne();
            break;
        }
        case 983083: {
            Stages.toggleOptionTwo();
            break;
        }
        case 983086: {
            GameSetup.closeMenuSection();
            break;
        }
        case 983088: {
            GameSetup.closeMenuSection();
            break;
        }
        case 983092: {
            Stages.scrollTipDown();
            break;
        }
        case 983093: {
            Stages.scrollTipUp();
            break;
        }
        case 983094: {
            Stages.previousTip();
            break;
        }
        case 983095: {
            Stages.nextTip();
            break;
        }
        case 983100: {
            GameSetup.returnToOptionList();
            break;
        }
        case 983105: {
            GameSetup.addDebugExp();
            break;
        }
        case 983106: {
            addMaxMoney();
            break;
        }
        case 983108: {
            GameSetup.finishDebugTimers();
            break;
        }
        case 983112: {
            GameSetup.addDebugCoins();
            break;
        }
        case 983114: {
            GameSetup.finishDebugCooldowns();
            break;
        }
        case 983118: {
            GameSetup.addDebugGems();
            break;
        }
        case 983120: {
            GameSetup.endDebugTutorial();
            break;
        }
        case 983124: {
            incrementCounter();
            break;
        }
        case 983126: {
            resetCounter();
            break;
        }
        case 983128: {
            GameSetup.addDebugLevel();
            break;
        }
        case 983130: {
            openMenuList();
            break;
        }
        case 983131: {
            nextItem();
            break;
        }
        case 983132: {
            prevItem();
            break;
        }
        case 983133: {
            skipItemForward();
            break;
        }
        case 983134: {
            skipItemBack();
            break;
        }
        case 983135: {
            harvestAllPlots();
            break;
        }
        case 983139: {
            selectTab0();
            break;
        }
        case 983140: {
            selectTab1();
            break;
        }
        case 983141: {
            selectTab2();
            break;
        }
        case 983142: {
            selectTab3();
            break;
        }
        case 983143: {
            nextPage();
            break;
        }
        case 983144: {
            prevPage();
            break;
        }
        case 983147: {
            unlockAllLandRegions();
            break;
        }
        case 983149: {
            gotoMap9();
            break;
        }
        case 983152: {
            selectNextAnimalHome();
            break;
        }
        case 983153: {
            selectPreviousAnimalHome();
            break;
        }
        case 983154: {
            raiseAnimalCare();
            break;
        }
        case 983155: {
            lowerAnimalCare();
            break;
        }
        case 983160: {
            addDebugEnergy();
            break;
        }
        case 983163: {
            GameSetup.addDebugCoins();
            break;
        }
        case 983164: {
            GameSetup.addDebugGems();
            break;
        }
        case 983167: {
            GameSetup.addDebugExp();
            break;
        }
        case 983170: {
            GameSetup.addDebugLevel();
            break;
        }
        case 983173: {
            GameSetup.finishDebugTimers();
            break;
        }
        case 983176: {
            GameSetup.finishDebugCooldowns();
            break;
        }
        case 983180: {
            GameSetup.enablePushNotices();
            break;
        }
        case 983182: {
            GameSetup.disablePushNotices();
            break;
        }
        case 983187: {
            GameSetup.resetMenuState();
            break;
        }
        case 983191: {
            GameSetup.menuBack();
            break;
        }
        case 983192: {
            Stages.openPrivacyLink();
            break;
        }
        }
    }

    /**
     * Plays sound 60 and adds one to dayCounter; resetCounter sets it back to 0.
     */
    private static void incrementCounter()
    {
        GameController.playIfEnabled(60);
        ++GameState.dayCounter;
    }

    private static void resetCounter()
    {
        GameController.playIfEnabled(60);
        GameState.dayCounter = 0;
    }

    /**
     * Plays sound 60 and adds 1000000 coins through GameEngine.addCoins.
     */
    private static void addMaxMoney()
    {
        GameController.playIfEnabled(60);
        GameEngine.addCoins(1000000);
    }

    private static void openMenuList()
    {
        GameController.playIfEnabled(60);
        GameSetup.showDebugPanel();
    }

    /**
     * Steps debugItem through the 297 ids 0 to 296, wrapping to 0 past the end, and refreshes its
     * name.
     */
    private static void nextItem()
    {
        GameController.playIfEnabled(60);
        if (++GameState.debugItem >= 297) {
            GameState.debugItem = 0;
        }
        GameState.debugItemName = getItemName(GameState.debugItem);
    }

    /**
     * Jumps ten ids ahead. Past the end it restarts at 0 instead of wrapping the remainder, so 290
     * becomes 0, not 3.
     */
    private static void skipItemForward()
    {
        GameController.playIfEnabled(60);
        GameState.debugItem += 10;
        if (GameState.debugItem >= 297) {
            GameState.debugItem = 0;
        }
        GameState.debugItemName = getItemName(GameState.debugItem);
    }

    /**
     * Steps back one id, wrapping from 0 to 296.
     */
    private static void prevItem()
    {
        GameController.playIfEnabled(60);
        if (--GameState.debugItem < 0) {
            GameState.debugItem = 296;
        }
        GameState.debugItemName = getItemName(GameState.debugItem);
    }

    /**
     * Jumps ten ids back. Below 0 it goes to 296 instead of wrapping the remainder, so 5 becomes
     * 296.
     */
    private static void skipItemBack()
    {
        GameController.playIfEnabled(60);
        GameState.debugItem -= 10;
        if (GameState.debugItem < 0) {
            GameState.debugItem = 296;
        }
        GameState.debugItemName = getItemName(GameState.debugItem);
    }

    /**
     * Walks the plots from the last one down, forcing each plot with a state of 0 or more ripe and
     * harvesting it, so each adds to harvestCount and ends empty. It then plants debugItem fresh
     * on plot 0 and resets the menu state.
     */
    private static void harvestAllPlots()
    {
        GameController.playIfEnabled(60);
        for (int i = GameState.plotCount - 1; i >= 0; --i) {
            if (GameState.plotState[i] >= 0) {
                GameState.selectedPlot = i;
                GameController.ripenPlot(i, true);
                GameController.harvestPlot(i);
            }
        }
        GameController.plantCrop(GameState.debugItem, 0, true);
        GameSetup.resetMenuState();
    }

    /**
     * Adds collection piece debugPage × 4 + 0 for page debugPage. The four tab handlers differ
     * only in that offset, so page 3, tab 2 adds piece 14.
     */
    private static void selectTab0()
    {
        GameController.playIfEnabled(60);
        GameState.addCollectionPiece(GameState.debugPage * 4 + 0, GameState.debugPage);
    }

    private static void selectTab1()
    {
        GameController.playIfEnabled(60);
        GameState.addCollectionPiece(GameState.debugPage * 4 + 1, GameState.debugPage);
    }

    private static void selectTab2()
    {
        GameController.playIfEnabled(60);
        GameState.addCollectionPiece(GameState.debugPage * 4 + 2, GameState.debugPage);
    }

    private static void selectTab3()
    {
        GameController.playIfEnabled(60);
        GameState.addCollectionPiece(GameState.debugPage * 4 + 3, GameState.debugPage);
    }

    /**
     * Advances debugPage through 0 to 14, wrapping to 0, and redraws the page.
     */
    private static void nextPage()
    {
        GameController.playIfEnabled(60);
        if (GameState.debugPage < 14) {
            ++GameState.debugPage;
        }
        else {
            GameState.debugPage = 0;
        }
        GameSetup.refreshDebugPage();
    }

    /**
     * Steps debugPage back, wrapping from 0 to 14, and redraws the page.
     */
    private static void prevPage()
    {
        GameController.playIfEnabled(60);
        if (GameState.debugPage > 0) {
            --GameState.debugPage;
        }
        else {
            GameState.debugPage = 14;
        }
        GameSetup.refreshDebugPage();
    }

    /**
     * In game modes 1 and 2 this is refused with sound 55. Otherwise it queues a push of state 38
     * and hides the menu.
     */
    static void leaveLevel()
    {
        if (GameState.gameMode == 1 || GameState.gameMode == 2) {
            GameController.playIfEnabled(55);
            return;
        }
        pushState(38);
        GameController.playIfEnabled(60);
        ScreenLogic.applyMenuVisibility(false);
    }

    static void showHint()
    {
        GameController.playIfEnabled(56);
    }

    static void acknowledgeAction()
    {
        GameController.playIfEnabled(60);
    }

    /**
     * Marks a purchase in progress and shows notice 380 with the shortfall, the price minus
     * current gems, in place of %d; a price of 50 with 20 gems shows 30. When connected, tiles 208
     * and 214 stop taking touches, code entry closes, the wait icon shows, state 34 is queued and
     * text 381 is used. Offline, text 864 is used.
     */
    static void showPurchaseMessage(final int item)
    {
        GameState.purchaseInProgress = true;
        if (GameState.isConnected) {
            Renderer.setTouchable(8, 208, false);
            Renderer.setTouchable(8, 214, false);
            Renderer.closeCodeEntry();
            GameState.purchaseBusy = true;
            Renderer.showWaitIcon();
            pushState(34);
        }
        final String message = MathUtil.replaceToken(GameState.isConnected ? getText(381) : getText(864), "%d", GameRules.formatNumber(GameState.offerPrices[item] - GameState.getGems()));
        GameState.showNotice(getText(380), message, 7, 0);
    }

    static void showBuyMenu()
    {
        GameController.playIfEnabled(60);
        GameRules.openPanel(20);
    }

    /**
     * True while pendingPurchases is non-zero, whatever its sign.
     */
    public static boolean isPurchasePending()
    {
        if (GameState.pendingPurchases != 0) {
            return true;
        }
        return false;
    }

    /**
     * Shows elements 211, 212 and 213 of layer 8, labelling 213 with text 45 after a server error
     * and text 767 otherwise. hideSpecialButtons undoes exactly these changes.
     */
    public static void showSpecialButtons()
    {
        GameRules.setTileEnabled(8, 211, true);
        Renderer.setTouchable(8, 211, true);
        GameRules.setTileEnabled(8, 213, true);
        setLabel(getText(GameState.serverError ? 45 : 767), 8, 213);
        GameRules.setTileEnabled(8, 212, true);
    }

    public static void hideSpecialButtons()
    {
        GameRules.setTileEnabled(8, 211, false);
        Renderer.setTouchable(8, 211, false);
        GameRules.setTileEnabled(8, 213, false);
        GameRules.setTileEnabled(8, 212, false);
    }

    /**
     * Hides six layer-8 rows laid out 15 elements apart. These are elements 19, 23, 27 and 28 and
     * the same four plus 15, 30, 45, 60 and 75. The third element of each row (27, 42 and so on)
     * is also made untouchable, and element 114 is hidden as well.
     */
    public static void hideAllButtons()
    {
        GameRules.setTileEnabled(8, 19, false);
        GameRules.setTileEnabled(8, 27, false);
        Renderer.setTouchable(8, 27, false);
        GameRules.setTileEnabled(8, 23, false);
        GameRules.setTileEnabled(8, 34, false);
        GameRules.setTileEnabled(8, 42, false);
        Renderer.setTouchable(8, 42, false);
        GameRules.setTileEnabled(8, 38, false);
        GameRules.setTileEnabled(8, 49, false);
        GameRules.setTileEnabled(8, 57, false);
        Renderer.setTouchable(8, 57, false);
        GameRules.setTileEnabled(8, 53, false);
        GameRules.setTileEnabled(8, 64, false);
        GameRules.setTileEnabled(8, 72, false);
        Renderer.setTouchable(8, 72, false);
        GameRules.setTileEnabled(8, 68, false);
        GameRules.setTileEnabled(8, 79, false);
        GameRules.setTileEnabled(8, 87, false);
        Renderer.setTouchable(8, 87, false);
        GameRules.setTileEnabled(8, 83, false);
        GameRules.setTileEnabled(8, 94, false);
        GameRules.setTileEnabled(8, 102, false);
        Renderer.setTouchable(8, 102, false);
        GameRules.setTileEnabled(8, 98, false);
        GameRules.setTileEnabled(8, 28, false);
        GameRules.setTileEnabled(8, 43, false);
        GameRules.setTileEnabled(8, 58, false);
        GameRules.setTileEnabled(8, 73, false);
        GameRules.setTileEnabled(8, 88, false);
        GameRules.setTileEnabled(8, 103, false);
        GameRules.setTileEnabled(8, 114, false);
    }

    // reads the premium balance again from the billing layer and shows it on the shop (8/7)
    static void refreshBalance()
    {
        GameState.setGems((int)GameState.fetchBalance(200L));
        setLabel(Integer.toString(GameState.getGems()), 8, 7);
    }

    /**
     * Refreshes the name buttons every time, but hides the buttons, refreshes the balance and
     * saves progress only once playerName is non-empty.
     */
    public static void refreshAndSave()
    {
        GameCommands.updateNameButtons();
        if (GameState.playerName != null && !GameState.playerName.equals("")) {
            GameController.hideAllButtons();
            GameController.refreshBalance();
            GameController.saveAllState();
        }
    }

    /**
     * Hides elements 10, 12 and 13 of layer 8 and makes element 11 untouchable.
     */
    public static void hideCommonButtons()
    {
        GameRules.setTileEnabled(8, 13, false);
        Renderer.setTouchable(8, 11, false);
        GameRules.setTileEnabled(8, 12, false);
        GameRules.setTileEnabled(8, 10, false);
    }

    /**
     * Plays sound 60, refreshes the HUD and opens panel 1.
     */
    private static void openHelp()
    {
        GameController.playIfEnabled(60);
        GameCommands.refreshHud();
        GameRules.openPanel(1);
    }

    private static void unlockAllLandRegions()
    {
        GameController.playIfEnabled(60);
        GameState.currentLandRegion = 1;
        // Land regions 1 to 12 are unlocked. Region 0 is left as it is.
        while (GameState.currentLandRegion < 13) {
            GameEngine.unlockLandRegion();
            GameEngine.setLandRegionOpen(true);
            ++GameState.currentLandRegion;
        }
        GameSetup.resetMenuState();
    }

    /**
     * Switches mapIndex to 9, then recenterCamera clamps the camera to the new map.
     */
    private static void gotoMap9()
    {
        GameController.playIfEnabled(60);
        GameState.mapIndex = 9;
        GameController.recenterCamera();
    }

    /**
     * Field 6 of layer-15 tile 111 holds the selected index 0 to 9, wrapping past 9 to 0. Element
     * 116 then shows that entry's animals[...][1].
     */
    private static void selectNextAnimalHome()
    {
        GameController.playIfEnabled(60);
        if (GameState.tileData[15][111][6] < 9) {
            GameState.tileData[15][111][6]++;
        }
        else {
            GameState.tileData[15][111][6] = 0;
        }
        GameController.setNumber(15, 116, GameState.animals[GameState.tileData[15][111][6]][1]);
    }

    /**
     * The backward step, wrapping from 0 to 9 and refreshing element 116.
     */
    private static void selectPreviousAnimalHome()
    {
        GameController.playIfEnabled(60);
        if (GameState.tileData[15][111][6] > 0) {
            GameState.tileData[15][111][6]--;
        }
        else {
            GameState.tileData[15][111][6] = 9;
        }
        GameController.setNumber(15, 116, GameState.animals[GameState.tileData[15][111][6]][1]);
    }

    /**
     * Adds 100 to the selected entry's animals[...][1], clamped between 0 and settings[24], so 950
     * with a cap of 1000 becomes 1000.
     */
    private static void raiseAnimalCare()
    {
        GameController.playIfEnabled(60);
        GameState.animals[GameState.tileData[15][111][6]][1] = ((GameState.animals[GameState.tileData[15][111][6]][1] + 100 < 0) ? 0 : ((GameState.animals[GameState.tileData[15][111][6]][1] + 100 > GameState.settings[24]) ? GameState.settings[24] : (GameState.animals[GameState.tileData[15][111][6]][1] + 100)));
        GameController.setNumber(15, 116, GameState.animals[GameState.tileData[15][111][6]][1]);
    }

    /**
     * Subtracts 100 with the same clamp, so 60 becomes 0.
     */
    private static void lowerAnimalCare()
    {
        GameController.playIfEnabled(60);
        GameState.animals[GameState.tileData[15][111][6]][1] = ((GameState.animals[GameState.tileData[15][111][6]][1] - 100 < 0) ? 0 : ((GameState.animals[GameState.tileData[15][111][6]][1] - 100 > GameState.settings[24]) ? GameState.settings[24] : (GameState.animals[GameState.tileData[15][111][6]][1] - 100)));
        GameController.setNumber(15, 116, GameState.animals[GameState.tileData[15][111][6]][1]);
    }

    private static void addDebugEnergy()
    {
        GameController.playIfEnabled(60);
        GameState.addEnergy(60);
    }

    /**
     * Returns an empty name for ids outside 0 to 296 and for items whose name id is -1.
     */
    private static String getItemName(final int item)
    {
        String s;
        if (item < 0 || item >= 297 || GameState.itemNameIds[item] == -1) {
            s = "";
        }
        else {
            s = getText(GameState.itemNameIds[item]);
        }
        return s;
    }

    /**
     * Stores the text an element of a screen shows; setNumber passes a number through as its
     * decimal string.
     */
    static final void setLabel(final String s, final int screen, final int element)
    {
        GameState.elementTexts[screen][element] = s;
    }

    static final void setNumber(final int screen, final int element, final int value)
    {
        setLabel(Integer.toString(value), screen, element);
    }

    /**
     * Plays only after the sounds have loaded, with sound switched on and the game not
     * interrupted.
     */
    static void playIfEnabled(final int sound)
    {
        if (!GameState.audioReady) {
            return;
        }
        if (GameState.soundEnabled && !GameState.interrupted) {
            GameState.startSound(sound);
        }
    }

    // the first byte of each sound tells its format
    private static void loadAllAudio()
    {
        try {
            MathUtil.openPack("/3");
            // soundTypes is sized by soundCount. An empty entry gets no stream, and an entry whose
            // first byte matches none of the four formats keeps its stream with a null type.
            GameState.soundTypes = new String[GameState.soundCount];
            for (int i = 0; i < GameState.soundCount; ++i) {
                byte[] data;
                if ((data = MathUtil.packData(i)).length > 0) {
                    if (data[0] == 77) {
                        GameState.soundTypes[i] = "audio/midi";
                    }
                    else if (data[0] == -1) {
                        GameState.soundTypes[i] = "audio/mpeg";
                    }
                    else if (data[0] == 82) {
                        GameState.soundTypes[i] = "audio/x-wav";
                    }
                    else if (data[0] == 35) {
                        GameState.soundTypes[i] = "audio/amr";
                    }
                    GameState.soundStreams[i] = new ByteArrayInputStream(data);
                }
            }
            MathUtil.closePack();
            // the sounds are loaded: from now on they play (a saved game keeps its own answer)
            GameState.audioReady = true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads a single sound the same way loadAllAudio does. Passing openPack false lets a caller
     * that already has pack /3 open load several sounds without reopening it. Errors are dropped.
     */
    static void loadAudio(final int sound, final boolean openPack)
    {
        try {
            if (openPack) {
                MathUtil.openPack("/3");
            }
            final byte[] data;
            if ((data = MathUtil.packData(sound)).length > 0) {
                if (data[0] == 77) {
                    GameState.soundTypes[sound] = "audio/midi";
                }
                else if (data[0] == -1) {
                    GameState.soundTypes[sound] = "audio/mpeg";
                }
                else if (data[0] == 82) {
                    GameState.soundTypes[sound] = "audio/x-wav";
                }
                else if (data[0] == 35) {
                    GameState.soundTypes[sound] = "audio/amr";
                }
                GameState.soundStreams[sound] = new ByteArrayInputStream(data);
            }
            if (openPack) {
                MathUtil.closePack();
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Closes and forgets one sound's stream. If closing throws, the error is ignored and the
     * stream stays in its slot.
     */
    static void releaseAudio(final int sound)
    {
        try {
            if (GameState.soundStreams[sound] != null) {
                GameState.soundStreams[sound].close();
                GameState.soundStreams[sound] = null;
            }
        }
        catch (Exception ex) {}
    }

    /**
     * True only when a music player exists and is in the STARTED state.
     */
    static boolean isPlayerReady()
    {
        if (GameState.musicPlayer != null) {
            if (GameState.musicPlayer.getState() == javax.microedition.media.Player.STARTED) {
                return true;
            }
            return false;
        }
        else {
            return false;
        }
    }

    /**
     * Ends any visit and clears selection, drag, zoom and tool state. visitIndex -1 is the value
     * that saveGameplay and saveAllState require before they write.
     */
    static void resetPending()
    {
        GameState.visitIndex = -1;
        GameState.selectedUnit = null;
        GameState.selectedTarget = null;
        GameState.dragging = false;
        GameState.dragX = -1;
        GameState.dragY = -1;
        GameState.dragTime = 0;
        GameState.zoomLevel = 1;
        GameState.toolMode = 0;
        GameState.toolTarget = null;
    }

    // fills the three visible carousel entries, wrapping around the list
    static void fillCarouselEntries()
    {
        // Elements 89, 90 and 91 of layer 1 receive the icon in field 5 and the action in field 6;
        // activateCarouselEntry reads the middle one, 90.
        int element = 89;
        // Positions outside the list wrap by one list length. With menuCount 10 and menuSelection
        // -1, the entries shown are 9, 0 and 1. Wrapping covers only one length, so menuSelection
        // must stay within -size .. size-1.
        for (int i = GameState.menuSelection, end = GameState.menuSelection + 3; i < end; ++i, ++element) {
            if (i < 0) {
                GameState.tileData[1][element][5] = (short)GameState.menuIcons[i + GameState.menuCount];
                GameState.tileData[1][element][6] = (short)GameState.menuActions[i + GameState.menuCount];
            }
            else if (i >= GameState.menuCount) {
                GameState.tileData[1][element][5] = (short)GameState.menuIcons[i - GameState.menuCount];
                GameState.tileData[1][element][6] = (short)GameState.menuActions[i - GameState.menuCount];
            }
            else {
                GameState.tileData[1][element][5] = (short)GameState.menuIcons[i];
                GameState.tileData[1][element][6] = (short)GameState.menuActions[i];
            }
        }
    }

    /**
     * Acts on the middle carousel entry only when its field 5 is 1, choosing by its field 6: 17,
     * 36, 16, 25 or 37. Any other entry plays sound 55. The first four close an open item panel
     * first. 25 and 37 also clear pendingUnit, show the menu and turn the HUD on.
     */
    static void activateCarouselEntry()
    {
        if (GameState.tileData[1][90][5] == 1 && GameState.tileData[1][90][6] == 17) {
            if (GameState.itemPanelOpen) {
                ScreenLogic.selectItem(false, null);
            }
            GameState.itemPanelOpen = false;
            GameRules.dispatchCommand(65625);
        }
        else if (GameState.tileData[1][90][5] == 1 && GameState.tileData[1][90][6] == 36) {
            if (GameState.itemPanelOpen) {
                ScreenLogic.selectItem(false, null);
            }
            GameState.itemPanelOpen = false;
            GameController.playIfEnabled(40);
            GameRules.dispatchCommand(65626);
        }
        else if (GameState.tileData[1][90][5] == 1 && GameState.tileData[1][90][6] == 16) {
            if (GameState.itemPanelOpen) {
                ScreenLogic.selectItem(false, null);
            }
            GameState.itemPanelOpen = false;
            GameRules.dispatchCommand(65627);
        }
        else if (GameState.tileData[1][90][5] == 1 && GameState.tileData[1][90][6] == 25) {
            if (GameState.itemPanelOpen) {
                ScreenLogic.selectItem(false, null);
            }
            GameState.itemPanelOpen = false;
            GameRules.dispatchCommand(65568);
            GameState.pendingUnit = null;
            ScreenLogic.applyMenuVisibility(true);
            ScreenLogic.refreshVisibility(true, false, false);
            ScreenLogic.selectItem(false, GameState.pendingUnit);
            GameState.setHudEnabled(true);
        }
        else if (GameState.tileData[1][90][5] == 1 && GameState.tileData[1][90][6] == 37) {
            // The held unit is remembered in lastHeldUnit before pendingUnit is cleared.
            GameState.lastHeldUnit = GameState.pendingUnit;
            GameRules.dispatchCommand(65539);
            GameState.pendingUnit = null;
            ScreenLogic.applyMenuVisibility(true);
            ScreenLogic.refreshVisibility(true, false, false);
            ScreenLogic.selectItem(false, GameState.pendingUnit);
            GameState.setHudEnabled(true);
        }
        else {
            GameController.playIfEnabled(55);
        }
    }

    /**
     * When the selected unit has flag 2, each of up to 50 units that Unit.collectNear finds around
     * it gets the spot canPlaceAt writes into a two-element target, and is ordered to move there.
     */
    static void moveNearbyUnitsToFreeSpots()
    {
        if (GameState.selectedUnit.hasFlags(2)) {
            final Unit[] array = new Unit[50];
            for (int found = Unit.collectNear(0, 54, array, 50, GameState.selectedUnit), i = 0; i < found; ++i) {
                final int[] target = new int[2];
                GameState.canPlaceAt(array[i], target, array[i].posX, array[i].posY);
                array[i].moveOrder(target[0], target[1]);
            }
        }
    }

    /**
     * Switches screen 22 between order mode (shopTab 1) and the other list (shopTab 2), rebuilding
     * the tiles and the slot panel. The first scroll group's offset is saved at the start and
     * restored at the end, so the list stays where it was. Entering order mode completes tutorial
     * step 24.
     */
    static void enterMode(final boolean orderMode)
    {
        int scroll = 0;
        if (GameState.scrollGroups != null && GameState.scrollGroups[0] != null) {
            scroll = GameState.scrollGroups[0][8];
        }
        if (orderMode && GameState.tutorialStep == 24) {
            GameState.stepDone = true;
        }
        GameState.orderMode = orderMode;
        if (orderMode) {
            GameState.shopTab = 1;
            GameState.setListLocked(orderMode);
            if (GameState.scrollGroups[0] != null) {
                GameRules.setFlag(0, 1);
            }
            GameRules.setTileEnabled(22, 180, false);
            GameRules.setTileEnabled(22, 181, false);
            GameState.tileData[22][170][6] = 141;
            GameRules.setTileEnabled(22, 106, orderMode);
            GameRules.setTileEnabled(22, 115, orderMode);
            GameRules.setTileEnabled(22, 124, orderMode);
            GameRules.setTileEnabled(22, 133, orderMode);
            GameRules.setTileEnabled(22, 142, orderMode);
            GameRules.setTileEnabled(22, 151, orderMode);
            Renderer.setTouchable(22, 106, orderMode);
            Renderer.setTouchable(22, 115, orderMode);
            Renderer.setTouchable(22, 124, orderMode);
            Renderer.setTouchable(22, 133, orderMode);
            Renderer.setTouchable(22, 142, orderMode);
            Renderer.setTouchable(22, 151, orderMode);
            GameRules.setTileEnabled(22, 114, orderMode);
            GameRules.setTileEnabled(22, 123, orderMode);
            GameRules.setTileEnabled(22, 132, orderMode);
            GameRules.setTileEnabled(22, 141, orderMode);
            GameRules.setTileEnabled(22, 150, orderMode);
            GameRules.setTileEnabled(22, 159, orderMode);
            // Recipe row i shows lock tile 113 + 9 × i while the player's level is below the
            // recipe's level. With recipeScroll 0, row 2 checks recipeLevels[2] and tile 131.
            for (int i = 0; i < 6; ++i) {
                if (GameState.getLevel() >= GameState.recipeLevels[GameState.recipeScroll + i]) {
                    GameRules.setTileEnabled(22, 113 + i * 9, false);
                }
                else {
                    GameRules.setTileEnabled(22, 113 + i * 9, true);
                }
            }
        }
        else {
            GameState.shopTab = 2;
            GameState.setListLocked(orderMode);
            if (GameState.scrollGroups[0] != null) {
                GameRules.clearFlag(0, 1);
            }
            GameRules.setTileEnabled(22, 180, false);
            GameRules.setTileEnabled(22, 181, false);
            GameState.tileData[22][170][6] = 142;
        }
        GameRules.setTileEnabled(22, 104, true);
        GameRules.setTileEnabled(22, 160, false);
        Renderer.setTouchable(22, 160, false);
        GameRules.setTileEnabled(22, 161, false);
        Renderer.setTouchable(22, 161, false);
        GameRules.setTileEnabled(22, 162, false);
        Renderer.setTouchable(22, 162, false);
        GameRules.setTileEnabled(22, 163, false);
        GameRules.setTileEnabled(22, 164, false);
        GameRules.setTileEnabled(22, 165, false);
        GameRules.setTileEnabled(22, 171, false);
        GameRules.setTileEnabled(22, 172, false);
        GameRules.setTileEnabled(22, 173, false);
        GameRules.setTileEnabled(22, 174, false);
        GameRules.setTileEnabled(22, 175, false);
        GameRules.setTileEnabled(22, 176, false);
        refreshSlotPanel();
        if (GameState.scrollGroups != null && GameState.scrollGroups[0] != null) {
            GameState.scrollGroups[0][8] = scroll;
        }
    }

    /**
     * Shows or hides the nine tiles of a recipe row starting at 106 + 9 × row; row 2 covers 124 to
     * 132. A shown row takes its icon tile, 114 + 9 × row, from the recipe and queues that sprite
     * in group 1. The lock tile 113 + 9 × row stays on only for a shown recipe above the player's
     * level, and tile 112 + 9 × row is always hidden.
     */
    static void setSlotVisible(final int row, final boolean visible)
    {
        final int first = 106 + row * 9;
        for (int i = first; i < first + 9; ++i) {
            GameRules.setTileEnabled(22, i, visible);
        }
        if (visible) {
            // The icon comes from the recipe at recipeScroll + row + listScroll. Both scroll
            // values must stay within the recipe arrays.
            final int icon = 114 + 9 * row;
            GameState.tileData[22][icon][5] = (short)GameState.recipeIcons[GameState.recipeScroll + row + GameState.listScroll];
            GameState.tileData[22][icon][6] = (short)GameState.recipeFrames[GameState.recipeScroll + row + GameState.listScroll];
            GameSetup.queueSpriteLoad(1, GameState.tileData[22][icon][5]);
        }
        if (visible && GameState.getLevel() < GameState.recipeLevels[GameState.recipeScroll + row + GameState.listScroll]) {
            GameRules.setTileEnabled(22, 113 + row * 9, true);
        }
        else {
            GameRules.setTileEnabled(22, 113 + row * 9, false);
        }
        GameRules.setTileEnabled(22, 112 + row * 9, false);
    }

    /**
     * Moves the recipe list by delta rows and fills the six rows again. Group 1's scroll offset
     * moves by the row pitch (the field-2 distance between tiles 106 and 115) times delta, so a
     * pitch of 40 with delta 1 adds 40. Nothing happens before that group exists.
     */
    static void scrollSlots(final int delta)
    {
        if (GameState.scrollGroups[1] == null) {
            return;
        }
        GameState.recipeScroll += delta;
        final int scroll = GameState.scrollGroups[1][8];
        for (int i = 0; i < 6; ++i) {
            setSlotVisible(i, true);
        }
        GameState.scrollGroups[1][8] = scroll + (GameState.tileData[22][115][2] - GameState.tileData[22][106][2]) * delta;
        GameRules.moveChain(1);
    }

    /**
     * Fills the recipe arrays from table 22, placing each row at the index in its column 3 and
     * skipping rows where that is -1. Prices come from column 2, ids from 0, rewards from 13,
     * levels from 4, and durations from column 11 times 60, so 5 becomes 300. Column 15 names an
     * item: below 117, value, icon and frame come from table 1's columns 7, 3 and 4 (frame -1
     * becomes 0); otherwise they are 0.
     */
    static void initSlotTable()
    {
        GameState.recipeCount = 0;
        GameState.recipeScroll = 0;
        final IntTable recipes = IntTable.load(22);
        final IntTable items = IntTable.load(1);
        if (recipes != null) {
            GameState.recipePrices = new int[recipes.rowCount];
            GameState.recipeIds = new int[recipes.rowCount];
            GameState.recipeValues = new int[recipes.rowCount];
            GameState.recipeRewards = new int[recipes.rowCount];
            GameState.recipeDurations = new int[recipes.rowCount];
            GameState.recipeIcons = new int[recipes.rowCount];
            GameState.recipeFrames = new int[recipes.rowCount];
            GameState.recipeLevels = new byte[recipes.rowCount];
        }
        for (int i = 0; i < recipes.rowCount; ++i) {
            final int index = recipes.values[i][3];
            if (index > -1) {
                GameState.recipePrices[index] = recipes.values[i][2];
                GameState.recipeIds[index] = recipes.values[i][0];
                if (recipes.values[i][15] != -1 && recipes.values[i][15] < 117) {
                    GameState.recipeValues[index] = items.values[recipes.values[i][15]][7];
                }
                else {
                    GameState.recipeValues[index] = 0;
                }
                GameState.recipeRewards[index] = recipes.values[i][13];
                GameState.recipeDurations[index] = recipes.values[i][11] * 60;
                final int item;
                if ((item = recipes.values[i][15]) != -1 && item < 117) {
                    GameState.recipeIcons[index] = items.values[item][3];
                    GameState.recipeFrames[index] = items.values[item][4];
                    if (GameState.recipeFrames[index] == -1) {
                        GameState.recipeFrames[index] = 0;
                    }
                }
                else {
                    GameState.recipeIcons[index] = 0;
                    GameState.recipeFrames[index] = 0;
                }
                GameState.recipeLevels[index] = (byte)recipes.values[i][4];
                ++GameState.recipeCount;
            }
        }
    }

    /**
     * Finds the order's recipe among the first six rows of table 22 by column 1, falling back to
     * row 0 when none matches. It gives back the two materials in columns 5/6 and 8/9, then frees
     * the slot.
     */
    static void cancelOrder(final int slot)
    {
        final IntTable recipes = IntTable.load(22);
        int row = 0;
        for (int i = 0; i < 6; ++i) {
            if (GameState.orderIds[slot] == recipes.values[i][1]) {
                row = i;
                break;
            }
        }
        final int firstItem = recipes.values[row][5];
        final int firstAmount = recipes.values[row][6];
        final int secondItem = recipes.values[row][8];
        final int secondAmount = recipes.values[row][9];
        // Cancelling is refused when both material amounts given back would fill the storage. In
        // that case warning 2 is shown and the stack returns to state 17.
        if (GameEngine.countItems(5) + Unit.sumBonusCounts(2) + firstAmount + secondAmount >= Renderer.getCapacity()) {
            // With 90 stored, 2 in bonuses, amounts 3 and 5 and a capacity of 100, the total is
            // exactly 100 and is already refused, whereas storeOrderProduct accepts a total equal
            // to the capacity.
            GameState.pendingMessage = 2;
            queueAction(17);
        }
        else {
            GameState.addItem(0, firstItem, firstAmount);
            GameState.addItem(0, secondItem, secondAmount);
            resetTimestamp(slot);
            removeSlot(slot);
        }
    }

    /**
     * Stores count of recipe row's product (column 15 of table 22, an item below 117) when it
     * still fits in storage. Otherwise warning 2 is shown back on the farm, as cancelOrder does, and
     * nothing is stored.
     */
    static boolean storeOrderProduct(final int count, final int row)
    {
        if (GameEngine.countItems(5) + Unit.sumBonusCounts(2) + count > Renderer.getCapacity()) {
            GameState.pendingMessage = 2;
            queueAction(17);
            return false;
        }
        final int item = IntTable.load(22).values[row][15];
        if (item != -1 && item < 117) {
            GameState.addItem(0, item, count);
        }
        return true;
    }

    /**
     * Shows or hides the row's tile 25 + 16 × row. The tile and the scroll groups change only when
     * its state differs, so calls that change nothing rebuild nothing.
     */
    private static void setSlotState(final boolean visible, final int row)
    {
        final int element = 25 + 16 * row;
        // During tutorial step 28 the skip button stays hidden and disabled whatever visible says.
        if (GameState.tutorialStep == 28) {
            if (GameRules.isTileActive(22, element) || Renderer.isTouchable(22, element)) {
                GameRules.setTileEnabled(22, element, false);
                Renderer.setTouchable(22, element, false);
                Renderer.rebuildScrollGroups(22);
            }
        }
        else if (GameRules.isTileActive(22, element) != visible || Renderer.isTouchable(22, element) != visible) {
            GameRules.setTileEnabled(22, element, visible);
            Renderer.setTouchable(22, element, visible);
            Renderer.rebuildScrollGroups(22);
        }
    }

    /**
     * Shows or hides the row's tile 16 + 16 × row together with tiles 17 and 18 beside it, writing
     * the order's skip cost into 17. It acts only when tile 16 changes state and the first scroll
     * group exists, and keeps that group's offset across the rebuild.
     */
    private static void setSlotLabel(final boolean visible, final int row)
    {
        final int button = 16 + 16 * row;
        final int icon = 18 + 16 * row;
        if (GameRules.isTileActive(22, button) != visible && GameState.scrollGroups != null && GameState.scrollGroups[0] != null) {
            final int scroll = GameState.scrollGroups[0][8];
            GameRules.setTileEnabled(22, button, visible);
            Renderer.setTouchable(22, button, visible);
            GameRules.setTileEnabled(22, icon, visible);
            GameRules.setTileEnabled(22, 17 + 16 * row, visible);
            setLabel(Integer.toString(GameState.orderSkipCosts[row + GameState.orderScroll + GameState.scrollIndex]), 22, 17 + 16 * row);
            Renderer.rebuildScrollGroups(22);
            GameState.scrollGroups[0][8] = scroll;
        }
    }

    /**
     * Shows or hides the row's tiles 19 and 20 (+ 16 × row), the tile getPendingAction's tile-20
     * check claims through. It acts only when tile 19's state differs and keeps the first scroll
     * group's offset.
     */
    private static void setSlotBuy(final boolean visible, final int row)
    {
        final int icon = 20 + 16 * row;
        final int button = 19 + 16 * row;
        if (GameRules.isTileActive(22, button) != visible || Renderer.isTouchable(22, button) != visible) {
            final int scroll = GameState.scrollGroups[0][8];
            GameRules.setTileEnabled(22, icon, visible);
            GameRules.setTileEnabled(22, button, visible);
            Renderer.setTouchable(22, button, visible);
            GameState.scrollGroups[0][8] = scroll;
            Renderer.rebuildScrollGroups(22);
        }
    }

    /**
     * Sets the slot's timer to start now with no duration.
     */
    static void resetTimestamp(final int slot)
    {
        final long now = System.currentTimeMillis() / 1000L;
        GameState.orderDurations[slot] = 0;
        GameState.orderStartTimes[slot] = now;
    }

    /**
     * Deletes a slot by shifting every later active entry down one and blanking the last active
     * one, then lowers activeOrderCount (never below 0) and redraws. With three active orders,
     * removing 0 moves entries 1 and 2 to 0 and 1 and clears 2.
     */
    static void removeSlot(final int slot)
    {
        for (int i = slot; i < GameState.activeOrderCount - 1; ++i) {
            GameState.orderIds[i] = GameState.orderIds[i + 1];
            GameState.orderNames[i] = GameState.orderNames[i + 1];
            GameState.orderDurations[i] = GameState.orderDurations[i + 1];
            GameState.orderStartTimes[i] = GameState.orderStartTimes[i + 1];
            GameState.orderWaits[i] = GameState.orderWaits[i + 1];
            GameState.orderIcons[i] = GameState.orderIcons[i + 1];
            GameState.orderFrames[i] = GameState.orderFrames[i + 1];
            GameState.orderSkipCosts[i] = GameState.orderSkipCosts[i + 1];
            GameState.orderTimeTexts[i] = GameState.orderTimeTexts[i + 1];
            GameState.orderStates[i] = GameState.orderStates[i + 1];
        }
        if (GameState.activeOrderCount > 0) {
            GameState.orderIds[GameState.activeOrderCount - 1] = 0;
            GameState.orderNames[GameState.activeOrderCount - 1] = 0;
            GameState.orderDurations[GameState.activeOrderCount - 1] = 0;
            GameState.orderStartTimes[GameState.activeOrderCount - 1] = 0L;
            GameState.orderWaits[GameState.activeOrderCount - 1] = 0;
            GameState.orderIcons[GameState.activeOrderCount - 1] = -1;
            GameState.orderFrames[GameState.activeOrderCount - 1] = 0;
            GameState.orderSkipCosts[GameState.activeOrderCount - 1] = 0;
            GameState.orderTimeTexts[GameState.activeOrderCount - 1] = "";
            GameState.orderStates[GameState.activeOrderCount - 1] = 0;
        }
        --GameState.activeOrderCount;
        if (GameState.activeOrderCount < 0) {
            GameState.activeOrderCount = 0;
        }
        refreshSlotPanel();
        Renderer.rebuildScrollGroups(22);
        GameCommands.refreshHud();
    }

    /**
     * Claims the finished entry of a screen-22 list: an order in state 27 (claimOrder), a product
     * of the production queue in state 11 (Stages.claimQueueEntry). The index already includes
     * the list's page; an order's also takes the cards' drag (orderScroll), as its row does.
     */
    static void claimProduct(final int index, final int state)
    {
        if (state == 27) {
            claimOrder(GameState.orderScroll + index);
        }
        else {
            Stages.claimQueueEntry(index);
        }
    }

    /**
     * Does nothing while an earlier claim is still animating, or when storeOrderProduct finds no
     * room. Otherwise the recipe row is found as in cancelOrder, and its column-13 reward goes to
     * processLevelGains. The row's icon is then copied to the falling tile 26 + 16 × row and the
     * removal animation starts. updateSlotTimers removes the slot once the icon has left the
     * screen.
     */
    static void claimOrder(final int slot)
    {
        if (GameState.entryRemoving) {
            return;
        }
        final IntTable recipes = IntTable.load(22);
        int row = 0;
        for (int i = 0; i < 6; ++i) {
            if (GameState.orderIds[slot] == recipes.values[i][1]) {
                row = i;
                break;
            }
        }
        if (!GameController.storeOrderProduct(1, row)) {
            return;
        }
        final int reward = recipes.values[row][13];
        GameEngine.processLevelGains(reward);
        // the coins the order's detail shows (+col 12)
        GameEngine.addCoins(recipes.values[row][12]);
        GameState.lastReward = reward;
        GameCommands.scrollToSlot(slot - GameState.orderScroll - GameState.scrollIndex);
        GameState.trackEvent(GameState.orderIds[slot], 1, 18);
        final int visibleRow = slot - GameState.orderScroll - GameState.scrollIndex;
        GameState.tileData[22][26 + visibleRow * 16][5] = GameState.tileData[22][27 + visibleRow * 16][5];
        GameState.tileData[22][26 + visibleRow * 16][6] = GameState.tileData[22][27 + visibleRow * 16][6];
        GameRules.setTileEnabled(22, 26 + visibleRow * 16, true);
        GameRules.setTileEnabled(22, 27 + visibleRow * 16, false);
        GameState.entryRemoving = true;
        GameState.removeFrame = 0;
        GameState.removingIndex = visibleRow;
    }

    /**
     * Moves the order list by delta rows and shifts group 0's scroll offset by the row pitch, the
     * field-2 distance between tiles 12 and 28, times delta.
     */
    static void scrollPosition(final int delta)
    {
        GameState.orderScroll += delta;
        final int scroll = GameState.scrollGroups[0][8];
        refreshSlotPanel();
        GameState.scrollGroups[0][8] = scroll + (GameState.tileData[22][28][2] - GameState.tileData[22][12][2]) * delta;
        GameRules.moveChain(0);
    }

    /**
     * Shows the entry row after the bought slots. Its tile 22 takes touches only outside order
     * mode during event 160. Outside order mode, the row at orderSlots - orderScroll - scrollIndex
     * also shows the price of slot orderSlots + 1.
     */
    private static void showSlotEntry(final int row)
    {
        GameRules.setTileEnabled(22, 12 + row * 16, true);
        Renderer.setTouchable(22, 12 + row * 16, true);
        GameRules.setTileEnabled(22, 21 + row * 16, true);
        GameRules.setTileEnabled(22, 22 + row * 16, true);
        if (!GameState.orderMode && GameState.eventId == 160) {
            Renderer.setTouchable(22, 22 + row * 16, true);
        }
        else {
            Renderer.setTouchable(22, 22 + row * 16, false);
        }
        GameRules.setTileEnabled(22, 23 + row * 16, true);
        if (!GameState.orderMode) {
            GameRules.setTileEnabled(22, 24 + (GameState.orderSlots - GameState.orderScroll - GameState.scrollIndex) * 16, true);
            setLabel(Integer.toString(GameState.slotPrice(GameState.orderSlots + 1)), 22, 24 + (GameState.orderSlots - GameState.orderScroll - GameState.scrollIndex) * 16);
        }
    }

    /**
     * Redraws one row of the order panel. An index below activeOrderCount shows the order's name
     * and, outside order mode, its time text. An index past the active orders but below queueMax
     * becomes an empty slot (name 197, state 1), named only outside order mode and below
     * orderSlots. Rows 0 to 4 of a shown entry take the order's icon, or have field 10 of both
     * icon tiles cleared when it has none.
     */
    private static void updateSlotView(final int row, final boolean visible)
    {
        final int first = 12 + row * 16;
        GameRules.setTileEnabled(22, 12 + row * 16, visible);
        Renderer.setTouchable(22, 12 + row * 16, visible);
        GameRules.setTileEnabled(22, 27 + row * 16, visible);
        GameRules.setTileEnabled(22, 21 + row * 16, false);
        GameRules.setTileEnabled(22, 22 + row * 16, false);
        Renderer.setTouchable(22, 22 + row * 16, false);
        GameRules.setTileEnabled(22, 23 + row * 16, false);
        GameRules.setTileEnabled(22, 14 + row * 16, false);
        GameRules.setTileEnabled(22, 15 + row * 16, false);
        GameRules.setTileEnabled(22, 24 + row * 16, false);
        if (GameState.orderScroll + row + GameState.scrollIndex < GameState.activeOrderCount) {
            GameRules.setTileEnabled(22, 14 + row * 16, false);
            GameRules.setTileEnabled(22, 15 + row * 16, visible);
            setLabel(getText(GameState.orderNames[row + GameState.orderScroll + GameState.scrollIndex]), 22, 15 + row * 16);
            if (!GameState.orderMode) {
                GameRules.setTileEnabled(22, 24 + row * 16, visible);
                setLabel(GameState.orderTimeTexts[row + GameState.orderScroll + GameState.scrollIndex], 22, 24 + row * 16);
            }
        }
        else if (GameState.orderScroll + row + GameState.scrollIndex < GameState.queueMax) {
            for (int i = first; i < first + 16; ++i) {
                GameRules.setTileEnabled(22, i, false);
            }
            GameRules.setTileEnabled(22, 12 + row * 16, visible);
            Renderer.setTouchable(22, 12 + row * 16, visible);
            if (GameState.orderScroll + row + GameState.scrollIndex < GameState.queueMax) {
                GameState.orderNames[GameState.orderScroll + row + GameState.scrollIndex] = 197;
                GameState.orderStates[GameState.orderScroll + row + GameState.scrollIndex] = 1;
            }
            if (!GameState.orderMode && row + GameState.orderScroll + GameState.scrollIndex < GameState.queueMax && row + GameState.orderScroll + GameState.scrollIndex < GameState.orderSlots) {
                GameRules.setTileEnabled(22, 14 + row * 16, visible);
                setLabel(getText(GameState.orderNames[row + GameState.orderScroll + GameState.scrollIndex]), 22, 14 + row * 16);
            }
        }
        if (visible && row < 5 && GameState.orderScroll + row + GameState.scrollIndex < GameState.queueMax) {
            final int icon = 27 + 16 * row;
            final int flyingIcon = 26 + 16 * row;
            if (GameState.orderIcons[GameState.orderScroll + row + GameState.scrollIndex] > 0) {
                GameState.tileData[22][icon][5] = (short)GameState.orderIcons[GameState.orderScroll + row + GameState.scrollIndex];
                GameState.tileData[22][flyingIcon][5] = (short)GameState.orderIcons[GameState.orderScroll + row + GameState.scrollIndex];
                GameState.tileData[22][icon][6] = (short)GameState.orderFrames[GameState.orderScroll + row + GameState.scrollIndex];
                GameState.tileData[22][flyingIcon][6] = (short)GameState.orderFrames[GameState.orderScroll + row + GameState.scrollIndex];
            }
            else {
                GameState.tileData[22][icon][10] = 0;
                GameState.tileData[22][flyingIcon][10] = 0;
            }
            GameSetup.queueSpriteLoad(1, GameState.tileData[22][icon][5]);
        }
        setSlotLabel(false, row);
    }

    /**
     * Decides how many of the three rows to show and redraws them. With every slot bought the rows
     * cover orderSlots; otherwise they cover one more, for the buy row. With 4 of 6 slots and
     * scrollIndex 3, 5 - 3 = 2 is below 3, so (4 + 1) % 3 = 2 rows show. The buy row is added when
     * it falls within the visible three.
     */
    static void refreshSlotPanel()
    {
        int visibleRows;
        if (GameState.orderSlots == GameState.queueMax) {
            visibleRows = GameState.orderSlots - GameState.scrollIndex >= 3 ? 3 : GameState.orderSlots % 3;
        }
        else {
            visibleRows = GameState.orderSlots + 1 - GameState.scrollIndex >= 3 ? 3 : (GameState.orderSlots + 1) % 3;
        }
        for (int i = 0; i < visibleRows; ++i) {
            updateSlotView(i, true);
        }
        for (int j = visibleRows; j < 3; ++j) {
            updateSlotView(j, false);
        }
        if (GameState.orderSlots - GameState.scrollIndex < 3 && GameState.orderSlots < GameState.queueMax) {
            showSlotEntry(GameState.orderSlots - GameState.scrollIndex);
        }
        GameRules.setActiveLayer(22);
    }

    static void nullSlotArrays()
    {
        GameState.orderIds = null;
        GameState.orderNames = null;
        GameState.orderDurations = null;
        GameState.orderStartTimes = null;
        GameState.orderWaits = null;
        GameState.orderIcons = null;
        GameState.orderFrames = null;
        GameState.orderSkipCosts = null;
        GameState.orderTimeTexts = null;
        GameState.orderStates = null;
    }

    /**
     * Allocates every order array at queueMax entries, orderFlags included; command 126 calls it.
     * nullSlotArrays and resetSlotState release all of them except orderFlags.
     */
    static void allocSlotArrays()
    {
        GameState.orderIds = new int[GameState.queueMax];
        GameState.orderNames = new int[GameState.queueMax];
        GameState.orderDurations = new int[GameState.queueMax];
        GameState.orderStartTimes = new long[GameState.queueMax];
        GameState.orderWaits = new int[GameState.queueMax];
        GameState.orderIcons = new int[GameState.queueMax];
        GameState.orderFrames = new int[GameState.queueMax];
        GameState.orderSkipCosts = new int[GameState.queueMax];
        GameState.orderTimeTexts = new String[GameState.queueMax];
        GameState.orderStates = new byte[GameState.queueMax];
        GameState.orderFlags = new int[GameState.queueMax];
    }

    /**
     * Returns the order screen to three slots, no active orders, order mode and tab 0, and drops
     * all order and recipe arrays. initSlotTable and allocSlotArrays must run again before the
     * panel reads them.
     */
    static void resetSlotState()
    {
        GameState.orderSlots = 3;
        GameState.activeOrderCount = 0;
        GameState.orderScroll = 0;
        GameState.orderIds = null;
        GameState.orderNames = null;
        GameState.orderDurations = null;
        GameState.orderStartTimes = null;
        GameState.orderWaits = null;
        GameState.orderIcons = null;
        GameState.orderFrames = null;
        GameState.orderStates = null;
        GameState.orderSkipCosts = null;
        GameState.orderTimeTexts = null;
        GameState.shopOpen = false;
        GameState.recipeCount = 0;
        GameState.recipeScroll = 0;
        GameState.recipePrices = null;
        GameState.recipeIds = null;
        GameState.recipeValues = null;
        GameState.recipeRewards = null;
        GameState.recipeDurations = null;
        GameState.recipeIcons = null;
        GameState.recipeFrames = null;
        GameState.recipeLevels = null;
        GameState.orderMode = true;
        GameState.shopSubTab = 0;
        GameState.shopTab = 0;
    }

    // order states: 1 empty, 2 waiting, 3 running, 4 done
    static void updateSlotTimers()
    {
        // Each call first hides the tiles 19, 20 and 16 to 18 of all three rows; the timer checks
        // below bring back the ones each row needs.
        for (int i = 0; i < 3; ++i) {
            GameController.setSlotBuy(false, i);
            GameController.setSlotLabel(false, i);
        }
        int rows = 0;
        // The rows with an active order: 3 when enough remain, otherwise (activeOrderCount -
        // orderScroll) % 3, so 5 active with scrollIndex 3 gives 2.
        if (GameState.activeOrderCount - GameState.orderScroll - GameState.scrollIndex > 0) {
            rows = GameState.activeOrderCount - GameState.orderScroll - GameState.scrollIndex >= 3 ? 3 : (GameState.activeOrderCount - GameState.orderScroll) % 3;
        }
        for (int k = 0; k < rows; ++k) {
            if (GameState.orderScroll + k + GameState.scrollIndex < GameState.activeOrderCount && k < 5) {
                if (!GameState.orderMode && k + GameState.orderScroll < GameState.queueMax) {
                    setLabel(GameState.orderTimeTexts[k + GameState.orderScroll + GameState.scrollIndex], 22, 24 + 16 * k);
                    if (GameRules.isTileActive(22, 16 + 16 * k)) {
                        setLabel(Integer.toString(GameState.orderSkipCosts[k + GameState.orderScroll + GameState.scrollIndex]), 22, 17 + 16 * k);
                    }
                    GameRules.setTileEnabled(22, 14 + k * 16, false);
                }
            }
            else if (!GameState.orderMode && k + GameState.orderScroll < 3) {
                setLabel(getText(GameState.orderNames[k + GameState.orderScroll + GameState.scrollIndex]), 22, 14 + 16 * k);
            }
            final long now = System.currentTimeMillis() / 1000L;
            final int index = k + GameState.orderScroll + GameState.scrollIndex;
            // With start 1000 and duration 600, second 1300 is running (300 left, shown as "05"
            // plus text 195) and second 1601 is done. At exactly 1000 or 1600 no branch runs and
            // the row keeps what it had.
            if (now > GameState.orderStartTimes[index] + GameState.orderDurations[index]) {
                final int button = 19 + 16 * k;
                if ((!GameRules.isTileActive(22, button) || !Renderer.isTouchable(22, button)) && GameState.orderStates[index] == 3) {
                    // Sound 36 plays once, on the pass where a running order first shows its claim
                    // tile.
                    GameController.playIfEnabled(36);
                }
                setSlotBuy(true, k);
                setSlotLabel(false, k);
                setSlotState(false, k);
                GameState.orderTimeTexts[index] = "";
                GameState.orderSkipCosts[index] = 0;
                GameState.orderStates[index] = 4;
                if (GameState.tutorialStep == 28) {
                    GameState.stepDone = true;
                }
            }
            else if (now > GameState.orderStartTimes[index] && now < GameState.orderStartTimes[index] + GameState.orderDurations[index]) {
                setSlotBuy(false, k);
                setSlotLabel(true, k);
                setSlotState(true, k);
                final int remaining = GameState.orderDurations[index] - (int)(now - GameState.orderStartTimes[index]);
                GameState.orderSkipCosts[index] = Renderer.getSkipCost(remaining);
                GameState.orderTimeTexts[index] = formatDuration(remaining);
                GameState.orderStates[index] = 3;
            }
            else if (now < GameState.orderStartTimes[index]) {
                setSlotBuy(false, k);
                setSlotLabel(false, k);
                setSlotState(true, k);
                GameState.orderTimeTexts[index] = getText(189);
                GameState.orderSkipCosts[index] = GameState.orderWaits[index];
                GameState.orderStates[index] = 2;
                GameState.orderStartTimes[index] = now;
            }
        }
        if (GameState.orderSlots - GameState.scrollIndex < 3 && GameState.orderSlots < GameState.queueMax && !GameState.orderMode) {
            setLabel(Integer.toString(GameState.slotPrice(GameState.orderSlots + 1)), 22, 24 + (GameState.orderSlots - GameState.scrollIndex) * 16);
        }
        // a finished order's icon falls off the screen before the slot is removed
        if (GameState.entryRemoving) {
            // The icon moves 4 units per frame in field 2 and frame² in field 3, so at frame 10 it
            // sits 40 and 100 from its row. Once field 3 passes the screen height, the slot is
            // removed.
            ++GameState.removeFrame;
            GameState.tileData[22][26 + GameState.removingIndex * 16][2] = (short)(GameState.tileData[22][27 + GameState.removingIndex * 16][2] + 4 * GameState.removeFrame);
            GameState.tileData[22][26 + GameState.removingIndex * 16][3] = (short)(GameState.tileData[22][27 + GameState.removingIndex * 16][3] + GameState.removeFrame * GameState.removeFrame);
            if (GameState.tileData[22][26 + GameState.removingIndex * 16][3] > MathUtil.screenHeight()) {
                GameRules.setTileEnabled(22, 26 + GameState.removingIndex * 16, false);
                GameState.entryRemoving = false;
                GameState.removeFrame = 0;
                removeSlot(GameState.removingIndex + GameState.orderScroll + GameState.scrollIndex);
            }
        }
    }

    static void disableFeature(final int id)
    {
        GameState.setFeatureEnabled(id, false);
    }
}
