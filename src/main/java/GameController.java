import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameController
{

    /**
     * Reads one type-20 record: subtype byte, x, y and layer as shorts, a 4-byte status word and
     * an action byte, 12 bytes in all after the type byte. The field order must match
     * writeSpriteBase, which writes the same layout.
     */
    private static int readEntity4(final byte[] array, int pos)
    {
        final byte subtype = Core.readByte(array, pos);
        pos++;
        final Unit gameObject;
        (gameObject = Ui.spawnUnit(4, subtype)).posX = Core.readShort(array, pos);
        pos += 2;
        gameObject.posY = Core.readShort(array, pos);
        pos += 2;
        gameObject.zLayer = Core.readShort(array, pos);
        pos += 2;
        gameObject.statusFlags = Core.readInt(array, pos);
        pos += 4;
        gameObject.action = Core.readByte(array, pos);
        pos++;
        // Units saved with flag 2 must reclaim their farm tiles on load, or other units could be
        // placed on top of them.
        if (gameObject.hasFlags(2)) {
            Farm.markOccupied(gameObject);
        }
        return pos;
    }

    /**
     * Maps the key pressed this frame to an action code for the current screen, or -1 when there
     * is none. Codes are packed as (screen << 16) | element, so screen 6 with element 0x22 gives
     * 0x60022.
     */
    public static int getPendingAction()
    {
        final int key = Core.readKey();
        int action = -1;
        switch (Game.currentScreen)
        {
        case 6:
            // Confirming is allowed only when neither option 10 nor option 15 is shown, and, at
            // tutorial step 27, only once no order is active.
            if (Game.screenElements[6][10][10] == 0 && Game.screenElements[6][15][10] == 0 && (Game.tutorialStep != 27 || Game.activeOrderCount == 0) && (key == 11 || key == 5)) {
                action = ((Game.currentScreen << 16) | 0x22);
            }
            // With both options shown, left/right keys toggle between 0 and 1. Any other key keeps
            // the current choice, but a choice of -1 becomes 0 so one option is always
            // highlighted.
            if (Game.screenElements[6][10][10] == 1 && Game.screenElements[6][15][10] == 1) {
                if (key != 4 && key != 12 && key != 3 && key != 10) {
                    if (Game.confirmChoice == -1) {
                        Game.confirmChoice = 0;
                    }
                }
                else {
                    Game.playUiSound(63);
                    Game.confirmChoice = ((Game.confirmChoice == 0) ? 1 : 0);
                }
            }
            else if (Game.screenElements[6][10][10] == 1) {
                Game.confirmChoice = 0;
            }
            else if (Game.screenElements[6][15][10] == 1) {
                Game.confirmChoice = 1;
            }
            else {
                Game.confirmChoice = -1;
            }
            // This runs after confirmChoice is settled so the highlight matches the choice used
            // below.
            Game.highlightRange(6, 3, 5, Game.confirmChoice, 2);
            if (key == 5 || key == 11) {
                if (Game.confirmChoice == 0) {
                    action = ((Game.currentScreen << 16) | 0xA);
                }
                else if (Game.confirmChoice == 1) {
                    action = ((Game.currentScreen << 16) | 0xF);
                }
            }
            if (key == 19 && Game.screenElements[6][39][10] == 1) {
                action = ((Game.currentScreen << 16) | 0x27);
            }
            break;
        case 8:
            // The popup for the pending target appears only while it differs from the list size,
            // is valid, and the online flow has started.
            if (Game.listSize != Game.menuTarget && Game.targetValid && Game.onlineState != -1) {
                Popups.show(Game.menuTarget, 2, 2);
            }
            // Elements 209 and 210 are hidden every frame; each online state below turns 209 back
            // on only when it applies.
            Ui.setVisible(Game.currentScreen, 209, false);
            Ui.setVisible(Game.currentScreen, 210, false);
            switch (Game.onlineState)
            {
            case -1:
                // The first frame in state -1 only shows the default popup and then leaves the
                // switch, so no list input is read on that frame.
                if (Game.onlineStarted == 0) {
                    Game.onlineStarted = 1;
                    Popups.show(Game.defaultTarget, 2, 2);
                    break;
                }
                if ((!Ui.isVisible(8, 209) && Game.onlineStarted != 0) || !Game.isConnected) {
                    Ui.setVisible(Game.currentScreen, 209, true);
                }
                Game.scrollList();
                Game.highlightRange(8, 220, 221, Game.cursorRow, 4);
                if (key == 5 || key == 11 || key == 18) {
                    // Operator precedence groups this as (screen << 16) | ((120 + 6 * row) &
                    // 0xFFFF). Rows are 6 elements apart, so absolute row 2 gives element 132.
                    action = Game.currentScreen << 16 | 120 + 6 * (Game.cursorRow + Game.listOffset) & 0xFFFF;
                }
                break;
            case 0:
                if (Game.requestDone) {
                    Ui.setVisible(Game.currentScreen, 209, true);
                    Game.highlightRange(8, 220, 221, -1, 4);
                    if (key == 11 || key == 5) {
                        Game.playUiSound(60);
                        action = ((Game.currentScreen << 16) | 0xD6);
                    }
                    break;
                }
                action = Game.handleOnlineInput();
                break;
            case 1:
            case 7:
            case 9:
            case 11:
            case 12:
                Game.highlightRange(8, 220, 221, -1, 4);
                Game.highlightRange(8, 224, 225, -1, 2);
                if (Game.onlineState == 7 && Game.requestFailed) {
                    Ui.setVisible(Game.currentScreen, 209, true);
                    if (key == 11 || key == 5) {
                        Game.playUiSound(60);
                        action = ((Game.currentScreen << 16) | 0xCA);
                    }
                }
                break;
            case 2:
            case 8:
                if (Game.connectionPhase == 4) {
                    Ui.setVisible(Game.currentScreen, 209, true);
                    action = Game.handleLoginInput();
                }
                else if (Game.connectionPhase == 3) {
                    action = Game.handleRegisterInput();
                    if (Game.retryCount >= 5) {
                        Ui.setVisible(Game.currentScreen, 209, true);
                    }
                }
                else if (Game.connectionPhase == 6) {
                    Ui.setVisible(Game.currentScreen, 209, true);
                    Game.highlightRange(8, 220, 221, -1, 4);
                    if (key == 11 || key == 5) {
                        Game.playUiSound(60);
                        action = ((Game.currentScreen << 16) | 0xD6);
                    }
                }
                else if (Game.connectionPhase == 2) {
                    if (Game.menuTarget > 0 && Game.targetValid) {
                        action = Game.handleOnlineInput();
                    }
                }
                else if (Game.requestFailed) {
                    Ui.setVisible(Game.currentScreen, 209, true);
                    Game.highlightRange(8, 220, 221, -1, 4);
                    Game.highlightRange(8, 224, 225, -1, 2);
                    if (key == 11 || key == 5) {
                        Game.playUiSound(60);
                        action = ((Game.currentScreen << 16) | 0xCA);
                    }
                }
                break;
            case 3:
                Ui.setVisible(Game.currentScreen, 209, true);
                Game.highlightRange(8, 220, 221, -1, 4);
                if (key == 11 || key == 5) {
                    Game.playUiSound(60);
                    action = ((Game.currentScreen << 16) | 0xD6);
                }
                break;
            case 6:
            case 10:
                if (Game.serverError) {
                    Ui.setVisible(Game.currentScreen, 209, true);
                    Game.highlightRange(8, 220, 221, -1, 4);
                    Game.highlightRange(8, 224, 225, -1, 2);
                    if (key == 11 || key == 5) {
                        Game.playUiSound(60);
                        // This returns at once, so the back-key check after the switch cannot
                        // replace this action.
                        return Game.currentScreen << 16 | 0xD3;
                    }
                }
                else if (Game.requestFailed) {
                    Ui.setVisible(Game.currentScreen, 209, true);
                    Game.highlightRange(8, 220, 221, -1, 4);
                    Game.highlightRange(8, 224, 225, -1, 2);
                    if (key == 11 || key == 5) {
                        Game.playUiSound(60);
                        action = ((Game.currentScreen << 16) | 0xCA);
                    }
                }
                else {
                    action = Game.handleOnlineInput();
                }
                // Element 209 is shown once the flow has started, unless an error made it visible
                // above.
                if (!Game.requestFailed && Game.onlineStarted == 1 && !Game.serverError) {
                    Ui.setVisible(Game.currentScreen, 209, true);
                }
                break;
            default:
                Game.highlightRange(8, 220, 221, -1, 4);
                Game.highlightRange(8, 224, 225, -1, 2);
                break;
            }
            // Back works in every online state except 1, and never while a server error is shown.
            if (key == 19 && Game.onlineState != 1 && !Game.serverError) {
                Game.playUiSound(56);
                action = ((Game.currentScreen << 16) | 0xD0);
            }
            break;
        case 12:
            // Scrolling up stops at 0. The sound plays only when the offset actually moved and no
            // animation is running.
            if (key == 3 || key == 10) {
                final int previousOffset = Game.scrollOffset;
                --Game.scrollOffset;
                if (Game.scrollOffset < 0) {
                    Game.scrollOffset = 0;
                }
                Menu.updateScrollbar();
                if (previousOffset != Game.scrollOffset && !Ui.isAnimating()) {
                    Game.playUiSound(63);
                }
            }
            else if (key == 4 || key == 12) {
                final int previousOffset = Game.scrollOffset;
                ++Game.scrollOffset;
                // Four lines fit on the screen, so the offset is capped at lineCount - 4. With
                // fewer than four lines this is negative, and the offset is then held at 0.
                if (Game.scrollOffset > Game.lineCount - 4) {
                    Game.scrollOffset = Game.lineCount - 4;
                    if (Game.scrollOffset < 0) {
                        Game.scrollOffset = 0;
                    }
                }
                Menu.updateScrollbar();
                if (previousOffset != Game.scrollOffset && !Ui.isAnimating()) {
                    Game.playUiSound(63);
                }
            }
            if (key == 5 || key == 11) {
                Game.nextAction = 786438;
                Ui.runAction(Game.nextAction);
            }
            break;
        case 16:
            // The previous and next page arrows are hidden on the first page (0) and the last page
            // (12).
            if (Game.pageIndex == 0) {
                Ui.setVisible(16, 99, false);
            }
            else {
                Ui.setVisible(16, 99, true);
            }
            if (Game.pageIndex == 12) {
                Ui.setVisible(16, 100, false);
            }
            else {
                Ui.setVisible(16, 100, true);
            }
            // Elements 95 and 96 are swapped based on column 6 of the selected entry. Entries are
            // 6 elements apart, starting at 63.
            if (Game.screenElements[16][63 + Game.selection * 6][6] == 48) {
                Ui.setVisible(16, 95, true);
                Ui.setVisible(16, 96, false);
            }
            else {
                Ui.setVisible(16, 95, false);
                Ui.setVisible(16, 96, true);
            }
            // Three entries are shown per page. Moving past entry 0 or entry 2 turns the page, and
            // the selection stays at the edge. The sound plays only when the page or the selection
            // actually changed.
            if (key == 1 || key == 8) {
                --Game.selection;
                if (Game.selection < 0) {
                    Game.selection = 0;
                    --Game.pageIndex;
                    if (Game.pageIndex < 0) {
                        Game.pageIndex = 0;
                    }
                    else {
                        Game.playUiSound(63);
                    }
                }
                else {
                    Game.playUiSound(63);
                }
                Orders.refreshPage();
            }
            else if (key == 2 || key == 14) {
                ++Game.selection;
                if (Game.selection >= 3) {
                    ++Game.pageIndex;
                    Game.selection = 2;
                    if (Game.pageIndex > 12) {
                        Game.pageIndex = 12;
                    }
                    else {
                        Game.playUiSound(63);
                    }
                }
                else {
                    Game.playUiSound(63);
                }
                Orders.refreshPage();
            }
            else if (key == 18 || key == 5 || key == 11) {
                // The entry is activated only when column 18 is 1. Its code is (16 << 16) | (63 +
                // 6 * selection).
                if (Game.screenElements[16][63 + Game.selection * 6][18] == 1) {
                    Game.nextAction = (0x100000 | 63 + Game.selection * 6 & 0xFFFF);
                    Ui.runAction(Game.nextAction);
                }
            }
            else if (key == 19) {
                Game.nextAction = 1048673;
                Ui.runAction(Game.nextAction);
            }
            Game.highlightRange(16, 4, 8, Game.selection, 3);
            break;
        case 17:
            // The column layout is rebuilt only when it is not already {3, ...} with length 3.
            // This avoids reallocating it every frame.
            if (Game.layoutCols[0] != 3 || Game.layoutCols.length != 3) {
                Popups.setColumns(0, new int[] { 3, 5, 8 }, 3, 0);
            }
            // panelStep runs a three-step flow. Step 0 is the main choice, step 1 picks between
            // two options, and step 2 is a yes/no confirm. Left/right or up/down keys move between
            // the steps.
            if (Game.panelStep == 0) {
                if (Ui.isVisible(17, 64)) {
                    Game.selection = 1;
                }
                else {
                    Hud.updateCursor();
                }
                Ui.setVisible(17, 59, true);
                // the option stays hidden for a day (86400 seconds) after its last use
                if (Game.selection == 2) {
                    final long now = System.currentTimeMillis() / 1000L;
                    if (now - Game.cooldownTimes[Game.profileIndex][1] < 86400L) {
                        Ui.setVisible(17, 59, false);
                    }
                }
                else if (Game.selection == 0 && System.currentTimeMillis() / 1000L - Game.cooldownTimes[Game.profileIndex][4] < 86400L) {
                    Ui.setVisible(17, 59, false);
                }
                if ((key == 12 || key == 4) && Ui.isVisible(17, 49)) {
                    Game.panelStep = 1;
                }
                else if (key == 11 || key == 5) {
                    if (Ui.isVisible(17, 64)) {
                        action = 1114117;
                    }
                    else if (Game.nextAction != -1) {
                        action = Game.nextAction;
                    }
                }
                Game.highlightRange(17, 52, 53, -1, 2);
                Game.highlightRange(17, 54, 55, -1, 2);
            }
            else if (Game.panelStep == 1) {
                if ((Game.secondOptionSelected && Ui.isVisible(17, 37)) || (Ui.isVisible(17, 31) && !Game.secondOptionSelected)) {
                    Ui.setVisible(17, 59, true);
                }
                else {
                    Ui.setVisible(17, 59, false);
                }
                Game.highlightRange(17, 54, 55, -1, 2);
                if ((key == 8 || key == 1) && Game.secondOptionSelected) {
                    Game.secondOptionSelected = false;
                }
                else if (key == 10 || key == 3) {
                    Game.panelStep = 0;
                }
                else if ((key == 14 || key == 2) && !Game.secondOptionSelected) {
                    Game.secondOptionSelected = true;
                    // When counter 3 of the current profile is 0, choosing the second option goes
                    // straight to the confirm step.
                    if (Game.profileCounters[Game.profileIndex][3] == 0) {
                        Game.panelStep = 2;
                    }
                }
                else if (key == 14 || key == 2) {
                    Game.panelStep = 2;
                }
                else if (key == 11 || key == 5) {
                    if (Game.secondOptionSelected && Ui.isVisible(17, 37)) {
                        action = ((Game.currentScreen << 16) | 0x25);
                    }
                    else if (Ui.isVisible(17, 31) && !Game.secondOptionSelected) {
                        action = ((Game.currentScreen << 16) | 0x1F);
                    }
                }
                if (!Game.secondOptionSelected) {
                    Game.highlightRange(17, 52, 53, 0, 2);
                }
                else {
                    Game.highlightRange(17, 52, 53, 1, 2);
                }
            }
            else {
                Ui.setVisible(17, 59, true);
                if (key == 10 || key == 12 || key == 3 || key == 4) {
                    Game.confirmToggle = !Game.confirmToggle;
                }
                if (key == 8 || key == 1) {
                    Game.panelStep = 1;
                }
                else if (key == 11 || key == 5) {
                    // Confirming "yes" needs element 49 to be enabled (column 18 == 1). "No"
                    // always goes through. Both paths return to step 0.
                    if (Game.confirmToggle && Game.screenElements[17][49][18] == 1) {
                        action = ((Game.currentScreen << 16) | 0x31);
                        Game.panelStep = 0;
                    }
                    else if (!Game.confirmToggle) {
                        action = ((Game.currentScreen << 16) | 0x30);
                        Game.panelStep = 0;
                    }
                }
                Game.highlightRange(17, 52, 53, -1, 2);
                if (!Game.confirmToggle) {
                    Game.highlightRange(17, 54, 55, 0, 2);
                }
                else {
                    Game.highlightRange(17, 54, 55, 1, 2);
                }
            }
            // Back resets the list offset before leaving, so the next visit starts from the top.
            if (key == 19) {
                Game.listOffset = 0;
                action = ((Game.currentScreen << 16) | 0x3F);
            }
            break;
        case 19:
            Hud.updateCursor();
            Game.highlightRange(19, 72, 73, Game.selection - Game.selectionOffset, 3);
            // An entry whose column 18 is 0 is disabled. Activating it only plays the refusal
            // sound.
            if (Game.screenElements[19][14 + 14 * (Game.selection - Game.selectionOffset)][18] == 0 && (key == 18 || key == 11 || key == 5)) {
                Game.playUiSound(55);
            }
            if (Game.screenElements[19][14 + 14 * (Game.selection - Game.selectionOffset)][18] == 1) {
                Ui.setVisible(19, 78, true);
                Ui.setVisible(19, 79, false);
                if (key == 18 || key == 11 || key == 5) {
                    Game.playUiSound(60);
                    Orders.selectProfile(Game.selection);
                }
            }
            else {
                Ui.setVisible(19, 78, false);
                Ui.setVisible(19, 79, true);
            }
            if (key == 19) {
                action = 1245261;
            }
            break;
        case 22:
            // The up arrow is hidden at offset 0. The down arrow is hidden once the three visible
            // rows reach the end of the list.
            if (Game.listOffset == 0) {
                Ui.setVisible(22, 94, false);
            }
            else {
                Ui.setVisible(22, 94, true);
            }
            if (Game.listOffset + 3 >= Game.listSize) {
                Ui.setVisible(22, 95, false);
            }
            else {
                Ui.setVisible(22, 95, true);
            }
            // Elements 185 and 186 swap depending on whether the lock marker (113 + 9 * buyIndex)
            // of the focused buy entry is shown.
            if (Ui.isVisible(22, 113 + 9 * Game.buyIndex)) {
                Ui.setVisible(22, 186, true);
                Ui.setVisible(22, 185, false);
            }
            else {
                Ui.setVisible(22, 186, false);
                Ui.setVisible(22, 185, true);
            }
            if (Game.buyMode || Game.shopMode) {
                // shopFocus 0 is the tab bar and 1 is the item list. State 27 always uses the
                // list.
                if (Game.shopFocus == 0 && currentState() != 27) {
                    Hud.updateCursor();
                    if (key == 4 || key == 3 || key == 10 || key == 12) {
                        Game.shopScroll = 0;
                        Game.buyIndex = 0;
                        action = Game.nextAction;
                    }
                    if (key == 14 || key == 2) {
                        Game.playUiSound(63);
                        Game.shopFocus = 1;
                    }
                    Game.highlightRange(22, 192, 193, -1, 4);
                }
                else {
                    // Focus returns to the tabs only from the first two list entries.
                    if (Game.buyIndex < 2 && (key == 8 || key == 1)) {
                        Game.playUiSound(63);
                        Game.shopFocus = 0;
                    }
                    // List scrolling is frozen during tutorial steps 24 to 34, so the tutorial
                    // target stays in place.
                    if (Game.tutorialStep < 24 || Game.tutorialStep > 34) {
                        Game.scrollShopList();
                    }
                    Game.highlightRange(22, 192, 193, Game.buyIndex, 4);
                }
                Game.highlightRange(22, 13, 29, -1, 4);
            }
            else {
                if (key == 16 && Game.screenElements[22][1][10] == 1) {
                    Game.playUiSound(60);
                    action = 1441801;
                }
                if (key == 17) {
                    // Rows are 16 elements apart, so the skip button of row 1 is element 41.
                    final int element = 25 + 16 * Game.cursorRow;
                    if (Ui.isVisible(22, element) && Menu.isEnabled(22, element)) {
                        action = (Game.currentScreen << 16) | (element & 0xFFFF);
                    }
                }
                if (Game.tutorialStep < 24 || Game.tutorialStep > 34) {
                    Game.scrollList();
                }
                Game.highlightRange(22, 13, 29, Game.cursorRow, 4);
                Game.highlightRange(22, 192, 193, -1, 4);
            }
            if (key == 5 || key == 11) {
                if (Game.buyMode || Game.shopMode) {
                    if (Game.shopFocus != 0 || currentState() == 27) {
                        action = ((Game.currentScreen << 16) | (106 + 9 * Game.buyIndex & 0xFFFF));
                    }
                }
                else if (Game.screenElements[22][20 + Game.cursorRow * 16][10] == 1) {
                    final int state;
                    // A finished entry (state 4) is claimed. Orders are checked in state 27 and
                    // machines in state 11.
                    if (((state = currentState()) == 27 && Game.orderStates[Game.cursorRow + Game.listOffset] == 4) || (state == 11 && Game.machineStates[Game.cursorRow + Game.listOffset] == 4)) {
                        Market.claimProduct(Game.cursorRow + Game.listOffset, state);
                    }
                }
                else if (Game.screenElements[22][16 + Game.cursorRow * 16][10] == 1) {
                    if (Game.tutorialTask == 171 || Game.tutorialTask == 28) {
                        Game.tutorialAdvance = true;
                    }
                    if (currentState() == 27) {
                        Market.skipMachine(Game.listOffset + Game.cursorRow);
                    }
                    else {
                        Menu.collectOrder(Game.listOffset + Game.cursorRow);
                    }
                }
                else if (Game.screenElements[22][22 + Game.cursorRow * 16][10] == 1) {
                    action = ((Game.currentScreen << 16) | (22 + 16 * Game.cursorRow & 0xFFFF));
                }
                else {
                    Game.playUiSound(60);
                    if ((currentState() == 27 && Game.orderStates[Game.cursorRow + Game.listOffset] == 4) || (currentState() == 11 && Game.machineStates[Game.cursorRow + Game.listOffset] == 4)) {
                        Market.claimProduct(Game.cursorRow + Game.listOffset, currentState());
                    }
                    else {
                        Orders.startOrder(Game.cursorRow + Game.listOffset);
                        if (Game.tutorialTask == 24) {
                            Game.tutorialAdvance = true;
                        }
                    }
                }
            }
            if (key == 19) {
                if (Game.buyMode || Game.shopMode) {
                    // Leaving the shop is blocked while tutorial task 25 is running. The break
                    // skips the element-96 check below.
                    if (Game.tutorialTask != 25) {
                        Game.playUiSound(56);
                        if (currentState() == 27) {
                            enterMode(false);
                        }
                        else {
                            Popups.closeShop(false);
                        }
                        Game.shopOpen = false;
                    }
                    break;
                }
                if (Ui.isVisible(22, 96)) {
                    action = ((Game.currentScreen << 16) | 0x60);
                }
            }
            break;
        case 23:
            Game.scrollList();
            Game.updateGrid();
            if (key == 6) {
                action = 1507357;
            }
            if (key == 11 || key == 5) {
                // Rows on this screen are 4 elements apart, starting at element 2.
                action = (0x170000 | 2 + Game.cursorRow * 4 & 0xFFFF);
            }
            if (key == 19) {
                action = 1507356;
            }
            break;
        case 24:
            if (Game.subPage == 0) {
                Hud.updateCursor();
                if (key == 11 || key == 5) {
                    // The code uses choiceIds[selection] as its element, masked to 16 bits.
                    Game.nextAction = (0x180000 | Game.choiceIds[Game.selection] & 0xFFFF);
                    Ui.runAction(Game.nextAction);
                }
                if (key == 19) {
                    Game.nextAction = 1572877;
                    Ui.runAction(Game.nextAction);
                }
            }
            else {
                Game.highlightRange(24, 34, 35, -1, 3);
            }
            break;
        }
        return action;
    }

    static boolean isMenuOpen()
        throws Exception
    {
        return isFlagSet(8);
    }

    static void resetGameState()
    {
        Game.stateTop = -1;
        Game.pendingOp = -1;
        Game.pendingState = -1;
        Game.frameCount = 0;
        Game.elapsedTime = 0;
        // Rebuilds an empty 15-entry stack and queues a push of state 1. The push only happens at
        // the next updateStateStack.
        Game.stateStack = new int[15];
        Game.stateFlags = new byte[6];
        // Every feature starts enabled except 19 and 42.
        for (int i = 0; i < 45; ++i) {
            Game.setFeatureEnabled(i, true);
        }
        Game.setFeatureEnabled(19, false);
        Game.setFeatureEnabled(42, false);
        Game.setSelectedItem(-1);
        pushState(1);
    }

    // pops states until the given one is on top
    static void queueAction(final int state)
    {
        Game.pendingState = state;
        Game.pendingOp = 4;
    }

    /**
     * The 11-byte header holds the version int in bytes 0-3, then language, default language,
     * sound, font mode, and vibration at byte 10. Bytes 8 and 9 stay 0. readHeader reads the same
     * offsets.
     */
    static void saveHeader()
    {
        final byte[] array = new byte[11];
        Core.writeInt(array, 0, Menu.saveVersion());
        array[4] = (byte)Game.language;
        array[5] = (byte)Game.defaultLanguage;
        array[6] = (byte)(Game.soundEnabled ? 1 : 0);
        array[7] = (byte)Text.fontMode;
        array[10] = (byte)(Game.vibrationEnabled ? 1 : 0);
        try {
            Core.saveRecord("RMSHeader", array);
        }
        catch (Exception ex) {
            Menu.showError(47, 48, 7, 0);
        }
    }

    static boolean isFlagSet(final int event)
    {
        return Game.sendStateEvent(event, Game.stateTop);
    }

    private static int writeEntity(final byte[] array, int pos, final Unit gameObject)
    {
        pos = Core.writeByte(array, pos, (byte)gameObject.type);
        pos = Core.writeByte(array, pos, (byte)gameObject.subtype);
        pos = Core.writeShort(array, pos, (short)gameObject.posX);
        pos = Core.writeShort(array, pos, (short)gameObject.posY);
        pos = Core.writeShort(array, pos, (short)gameObject.zLayer);
        pos = Core.writeInt(array, pos, gameObject.statusFlags);
        return Core.writeByte(array, pos, (byte)gameObject.action);
    }

    private static void persistHeader()
    {
        saveHeader();
    }

    static void queueStateOp(final int group)
    {
        Game.requestSprites(group, 3);
    }

    /**
     * Returns -1 when the stack is empty.
     */
    static int currentState()
    {
        if (Game.stateTop > -1) {
            return Game.stateStack[Game.stateTop];
        }
        return -1;
    }

    // applies the queued stack operation: 0 push, 1 pop, 2 reset, 3 replace, 4 pop until
    static void updateStateStack()
    {
        // Each operation clears pendingOp before it calls into screens. A screen that queues
        // another operation during these calls therefore keeps it for the next frame.
        if (Game.pendingOp != -1) {
            if (Game.pendingOp == 0) {
                Game.pendingOp = -1;
                // Event 4 is sent to the old top only when a state was already on the stack.
                if (Game.stateTop > -1) {
                    isFlagSet(4);
                }
                Game.stateStack[++Game.stateTop] = Game.pendingState;
                Game.pendingState = -1;
                // State 1 is pushed without entering a screen.
                if (Game.stateStack[Game.stateTop] != 1) {
                    ScreenManager.enterScreen(Game.stateStack[Game.stateTop]);
                }
                isFlagSet(0);
                isFlagSet(1);
            }
            else if (Game.pendingOp == 1) {
                Game.pendingOp = -1;
                isFlagSet(4);
                isFlagSet(5);
                ScreenManager.exitScreen(Game.stateStack[Game.stateTop]);
                if (--Game.stateTop > -1) {
                    ScreenManager.enterScreen(Game.stateStack[Game.stateTop]);
                    isFlagSet(1);
                }
            }
            else if (Game.pendingOp == 2) {
                Game.pendingOp = -1;
                // Op 2 empties the whole stack. It remembers the requested state in returnState
                // and pushes state 4 in its place.
                while (Game.stateTop >= 0) {
                    isFlagSet(5);
                    ScreenManager.exitScreen(Game.stateStack[Game.stateTop]);
                    --Game.stateTop;
                }
                Game.returnState = Game.pendingState;
                Game.stateStack[++Game.stateTop] = 4;
                ScreenManager.enterScreen(Game.stateStack[Game.stateTop]);
                isFlagSet(0);
                isFlagSet(1);
            }
            else if (Game.pendingOp == 3) {
                Game.pendingOp = -1;
                isFlagSet(4);
                isFlagSet(5);
                ScreenManager.exitScreen(Game.stateStack[Game.stateTop]);
                Game.stateStack[Game.stateTop] = Game.pendingState;
                Game.pendingState = -1;
                ScreenManager.enterScreen(Game.stateStack[Game.stateTop]);
                isFlagSet(0);
                isFlagSet(1);
            }
            else if (Game.pendingOp == 4) {
                Game.pendingOp = -1;
                isFlagSet(4);
                // Op 4 exits states from the top until the requested state is on top, then
                // re-enters it.
                while (Game.stateTop >= 0 && Game.stateStack[Game.stateTop] != Game.pendingState) {
                    isFlagSet(5);
                    ScreenManager.exitScreen(Game.stateStack[Game.stateTop]);
                    --Game.stateTop;
                }
                Game.stateStack[Game.stateTop] = Game.pendingState;
                Game.pendingState = -1;
                if (Game.stateTop > -1) {
                    ScreenManager.enterScreen(Game.stateStack[Game.stateTop]);
                    isFlagSet(1);
                }
            }
            // The HUD is shown only for states 17, 18 and 36. It is skipped when element 51 on
            // screen 1 is active. hudLock suppresses it for exactly one transition.
            if (Game.pendingOp != 2 && Game.stateTop != -1) {
                if (Game.stateStack[Game.stateTop] == 17 || Game.stateStack[Game.stateTop] == 18 || Game.stateStack[Game.stateTop] == 36) {
                    if (Game.screenElements[1][51][10] == 0) {
                        if (!Game.hudLock) {
                            Game.setHudVisible(true);
                        }
                        Game.hudLock = false;
                    }
                }
                else {
                    Game.setHudVisible(false);
                }
            }
            Fields.resetInput();
        }
    }

    /**
     * The push is queued only while stateTop is below 15. Otherwise the request is dropped
     * silently.
     */
    static void pushState(final int state)
    {
        if (Game.stateTop < 15) {
            Game.pendingState = state;
            Game.pendingOp = 0;
        }
    }

    /**
     * Updates pending slots of a group in index order. It stops at the first slot that reports a
     * change, so one call handles at most one load or unload. Returns true when it stopped early,
     * meaning more may still be pending.
     */
    private static boolean scanTiles(final int group)
    {
        int slot = Menu.nextPending(group, 0);
        boolean done = slot == -1;
        while (!done) {
            final boolean failed = !updateSlot(group, slot);
            slot = Menu.nextPending(group, slot + 1);
            done = failed || slot == -1;
        }
        if (slot < 0) {
            return false;
        }
        return true;
    }

    static boolean tryFinish()
    {
        // Once loading is finished, the loading state removes itself from the stack.
        if (Game.loading && Game.loadDone) {
            requestPop();
            return true;
        }
        return false;
    }

    private static void runCommand(final int command)
        throws Exception
    {
        // Each value in the load script names one step. Unknown values do nothing, so the script
        // simply moves on.
        switch (command) {
        case 0: {
            Core.closePack();
            break;
        }
        case 1: {
            Core.openPack("/2");
            Game.spriteGroup = 2;
            break;
        }
        case 2: {
            Core.openPack("/10");
            break;
        }
        case 6: {
            Core.openPack("/5");
            Game.spriteGroup = 0;
            break;
        }
        case 7: {
            Core.openPack("/7");
            Game.spriteGroup = 1;
            break;
        }
        case 9: {
            Fields.resetInput();
            for (int i = 0; i < 6; ++i) {
                if (Game.effectSprites[i] != null) {
                    Game.requestSprite(2, i, 65535, 1, 0);
                }
            }
            Game.requestSprites(2, 2);
            break;
        }
        case 20: {
            loadRowFlags(0);
            queueStateOp(0);
            break;
        }
        case 21: {
            Text.loadFont(0);
            Text.loadFont(1);
            break;
        }
        case 22: {
            World.clearAll();
            Game.playerUnit = null;
            Game.camera = null;
            break;
        }
        case 23: {
            Hud.init();
            break;
        }
        case 30: {
            // The system language is adopted only on first start, when the previous state is 1 and
            // the tutorial is still in progress.
            if (peekPrevState() == 1 && Game.tutorialStep != -1) {
                final int systemLanguage = Game.systemLanguage();
                Game.defaultLanguage = systemLanguage;
                Game.language = systemLanguage;
            }
            // Any language outside the supported set falls back to 0.
            if (Game.language != 2 && Game.language != 0 && Game.language != 1 && Game.language != 4 && Game.language != 3 && Game.language != 5 && Game.language != 10 && Game.language != 11 && Game.language != 16 && Game.language != 15) {
                Game.language = 0;
            }
            final String pack = "/" + Game.languagePack(0);
            for (int j = 0; j < 12; ++j) {
                Core.loadTextChunk(pack, j);
            }
            break;
        }
        case 31: {
            Game.loadStrings();
            break;
        }
        case 32: {
            Game.loadFonts();
            break;
        }
        case 34: {
            Option.init(GloftGF2M.instance, Core.displayHandle, Core.screenWidth(), Core.screenHeight());
            break;
        }
        case 36: {
            Game.soundEnabled = true;
            break;
        }
        case 37: {
            Core.loadPackRange("/1", 1, 0);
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
            ScreenManager.setScreenCached(1, true);
            ScreenManager.setScreenCached(2, true);
            ScreenManager.setScreenCached(3, true);
            ScreenManager.setScreenCached(4, true);
            ScreenManager.setScreenCached(5, true);
            ScreenManager.setScreenCached(7, true);
            ScreenManager.setScreenCached(6, true);
            ScreenManager.setScreenCached(8, true);
            ScreenManager.setScreenCached(9, true);
            ScreenManager.setScreenCached(10, true);
            ScreenManager.setScreenCached(11, true);
            ScreenManager.setScreenCached(12, true);
            ScreenManager.setScreenCached(13, true);
            ScreenManager.setScreenCached(15, true);
            ScreenManager.setScreenCached(14, true);
            ScreenManager.setScreenCached(17, true);
            ScreenManager.setScreenCached(16, true);
            ScreenManager.setScreenCached(20, true);
            ScreenManager.setScreenCached(21, true);
            ScreenManager.setScreenCached(22, true);
            ScreenManager.setScreenCached(23, true);
            ScreenManager.setScreenCached(24, true);
            ScreenManager.setScreenCached(19, true);
            ScreenManager.setScreenCached(25, true);
            ScreenManager.setScreenCached(18, true);
            ScreenManager.setScreenCached(26, true);
            ScreenManager.setScreenCached(27, true);
            break;
        }
        case 41: {
            Menu.preloadSprite(1, 44, 3, 24);
            break;
        }
        case 42: {
            Fields.loadPlots();
            break;
        }
        case 44: {
            if (Game.farmSlot == 0) {
                Game.lastVisitTime = -1L;
                Game.mapIndex = 0;
                Game.mapVariant = 0;
            }
            Game.loadGameplay(false);
            break;
        }
        case 45: {
            Menu.preloadSprite(0, 0, 1, 24);
            Menu.preloadSprite(0, 77, 1, 24);
            Menu.preloadSprite(0, 78, 1, 24);
            Menu.preloadSprite(0, 79, 1, 24);
            Menu.preloadSprite(0, 6, 1, 136);
            Menu.preloadSprite(0, 1, 1, 136);
            Menu.preloadSprite(0, 66, 1, 136);
            Menu.preloadSprite(0, 67, 1, 136);
            Menu.preloadSprite(0, 68, 1, 136);
            Menu.preloadSprite(0, 69, 1, 136);
            Menu.preloadSprite(0, 70, 1, 136);
            Menu.preloadSprite(0, 71, 1, 136);
            Menu.preloadSprite(0, 72, 1, 136);
            Menu.preloadSprite(0, 73, 1, 136);
            Menu.preloadSprite(0, 74, 1, 136);
            Menu.preloadSprite(0, 75, 1, 136);
            Menu.preloadSprite(0, 76, 1, 136);
            Menu.preloadSprite(0, 4, 1, 24);
            Menu.preloadSprite(0, 15, 1, 24);
            Menu.preloadSprite(0, 82, 1, 24);
            Menu.preloadSprite(0, 83, 1, 24);
            Menu.preloadSprite(0, 96, 1, 24);
            Menu.preloadSprite(0, 102, 1, 24);
            Menu.preloadSprite(0, 103, 1, 24);
            Menu.preloadSprite(0, 149, 1, 24);
            Menu.preloadSprite(0, 145, 1, 24);
            registerItems();
            Menu.preloadSprite(0, 2, 1, 24);
            Menu.preloadSprite(0, 8, 1, 136);
            Menu.preloadSprite(0, 7, 1, 136);
            Menu.preloadSprite(0, 18, 1, 136);
            Menu.preloadSprite(0, 19, 1, 136);
            Menu.preloadSprite(0, 20, 1, 136);
            Menu.preloadSprite(0, 5, 1, 136);
            Menu.preloadSprite(0, 17, 1, 136);
            Menu.preloadSprite(0, 30, 1, 24);
            Menu.preloadSprite(0, 31, 1, 24);
            Menu.preloadSprite(0, 32, 1, 24);
            Menu.preloadSprite(0, 33, 1, 24);
            Menu.preloadSprite(0, 34, 1, 24);
            Menu.preloadSprite(0, 35, 1, 24);
            Menu.preloadSprite(0, 36, 1, 24);
            Menu.preloadSprite(0, 115, 1, 24);
            Menu.preloadSprite(0, 116, 1, 24);
            Menu.preloadSprite(0, 117, 1, 24);
            Menu.preloadSprite(0, 118, 1, 24);
            Menu.preloadSprite(0, 119, 1, 24);
            Menu.preloadSprite(0, 120, 1, 24);
            Menu.preloadSprite(0, 37, 1, 24);
            Menu.preloadSprite(0, 104, 1, 24);
            Menu.preloadSprite(0, 105, 1, 24);
            Menu.preloadSprite(0, 106, 1, 24);
            Menu.preloadSprite(0, 12, 1, 24);
            Menu.preloadSprite(0, 38, 1, 24);
            Menu.preloadSprite(0, 39, 1, 24);
            Menu.preloadSprite(0, 40, 1, 24);
            Menu.preloadSprite(0, 107, 1, 24);
            Menu.preloadSprite(0, 41, 1, 24);
            Menu.preloadSprite(0, 42, 1, 24);
            Menu.preloadSprite(0, 108, 1, 24);
            Menu.preloadSprite(0, 109, 1, 24);
            Menu.preloadSprite(0, 45, 1, 24);
            Menu.preloadSprite(0, 43, 1, 24);
            Menu.preloadSprite(0, 44, 1, 24);
            Menu.preloadSprite(0, 46, 1, 24);
            Menu.preloadSprite(0, 47, 1, 24);
            Menu.preloadSprite(0, 146, 1, 24);
            Menu.preloadSprite(0, 48, 1, 24);
            Menu.preloadSprite(0, 49, 1, 24);
            Menu.preloadSprite(0, 110, 1, 24);
            Menu.preloadSprite(0, 111, 1, 24);
            Menu.preloadSprite(0, 50, 1, 24);
            Menu.preloadSprite(0, 51, 1, 24);
            Menu.preloadSprite(0, 52, 1, 24);
            Menu.preloadSprite(0, 53, 1, 24);
            Menu.preloadSprite(0, 112, 1, 24);
            Menu.preloadSprite(0, 54, 1, 24);
            Menu.preloadSprite(0, 55, 1, 24);
            Menu.preloadSprite(0, 56, 1, 24);
            Menu.preloadSprite(0, 57, 1, 24);
            Menu.preloadSprite(0, 58, 1, 24);
            Menu.preloadSprite(0, 59, 1, 24);
            Menu.preloadSprite(0, 60, 1, 24);
            Menu.preloadSprite(0, 61, 1, 24);
            Menu.preloadSprite(0, 121, 1, 24);
            Menu.preloadSprite(0, 122, 1, 24);
            Menu.preloadSprite(0, 62, 1, 24);
            Menu.preloadSprite(0, 123, 1, 24);
            Menu.preloadSprite(0, 124, 1, 24);
            Menu.preloadSprite(0, 125, 1, 24);
            Menu.preloadSprite(0, 126, 1, 24);
            Menu.preloadSprite(0, 113, 1, 24);
            Menu.preloadSprite(0, 114, 1, 24);
            Menu.preloadSprite(0, 63, 1, 24);
            Menu.preloadSprite(0, 140, 1, 24);
            Menu.preloadSprite(0, 64, 1, 24);
            Menu.preloadSprite(0, 65, 1, 24);
            Menu.preloadSprite(0, 142, 1, 24);
            Menu.preloadSprite(0, 84, 1, 136);
            Menu.preloadSprite(0, 21, 1, 136);
            Menu.preloadSprite(0, 11, 1, 136);
            Menu.preloadSprite(0, 27, 1, 136);
            Menu.preloadSprite(0, 25, 1, 136);
            Menu.preloadSprite(0, 29, 1, 136);
            Menu.preloadSprite(0, 26, 1, 136);
            Menu.preloadSprite(0, 23, 1, 136);
            Menu.preloadSprite(0, 22, 1, 136);
            Menu.preloadSprite(0, 28, 1, 136);
            Menu.preloadSprite(0, 24, 1, 136);
            Menu.preloadSprite(0, 3, 1, 24);
            Menu.preloadSprite(0, 10, 1, 24);
            Menu.preloadSprite(0, 13, 1, 24);
            Menu.preloadSprite(0, 14, 1, 24);
            Menu.preloadSprite(0, 16, 3, 24);
            Menu.preloadSprite(0, 144, 1, 24);
            Menu.preloadSprite(0, 138, 1, 24);
            Menu.preloadSprite(0, 147, 1, 24);
            Menu.preloadSprite(0, 148, 1, 24);
            Menu.preloadSprite(0, 159, 1, 24);
            Menu.preloadSprite(0, 80, 1, 24);
            Menu.preloadSprite(0, 9, 1, 136);
            Menu.preloadSprite(0, 139, 1, 136);
            Menu.preloadSprite(0, 155, 1, 24);
            Menu.preloadSprite(0, 98, 1, 24);
            Menu.preloadSprite(0, 156, 1, 24);
            Menu.preloadSprite(0, 141, 1, 24);
            Menu.preloadSprite(0, 152, 1, 24);
            Menu.preloadSprite(0, 153, 63, 24);
            Menu.preloadSprite(0, 154, 63, 24);
            break;
        }
        case 46: {
            Game.farmSlot = Game.selectedFarmSlot;
            renderIntro();
            break;
        }
        case 47: {
            Farm.clearOccupancy();
            Menu.setLoadingStage(3);
            // Slots above 10 load a saved farm. Slots 1-10, a new game, or a failed load start
            // from a cleared layer instead.
            if (Game.farmSlot > 10) {
                if (!trySaveOrLoad(true)) {
                    Game.showPopup(13);
                }
            }
            else if (Game.farmSlot > 0 || Game.newGame || !fetchFlag(false)) {
                Game.newGame = false;
                Menu.setLoadingStage(4 + Game.farmSlot);
                Unit.clearLayer(0);
            }
            Camera.recenter();
            Unit.create(10, 0, new int[] { 0, 0, 0 });
            // The camera is centered on the player: x = playerX - width/2. With a 240-wide screen
            // and the player at 500, that gives 380.
            if (Game.camera != null && Game.playerUnit != null) {
                Game.camera.posX = Game.playerUnit.posX - (Game.screenWidth() >> 1);
                Game.camera.posY = Game.playerUnit.posY - (Game.screenHeight() >> 1);
            }
            break;
        }
        case 49: {
            if (Game.farmSlot > 0 && Game.farmSlot <= 10) {
                Menu.preloadSprite(0, IntTable.load(8).values[Game.farmSlot - 1][3], 1, 24);
                final IntTable table = IntTable.load(18);
                // The recorded best for a farm is raised to the table value for the current level.
                // It is never lowered.
                final int best = table.values[Game.playerLevel() - 1][1 + Game.farmSlot - 1];
                if (best > Game.farmStats[Game.farmSlot - 1][0]) {
                    Game.farmStats[Game.farmSlot - 1][0] = best;
                }
            }
            break;
        }
        case 140: {
            // The total is counted once, when sprite loading starts. Later frames only continue
            // the scan.
            if (!Game.spritesLoading) {
                Game.spritesLoading = true;
                Game.spriteTotal = countFlagged(Game.spriteGroup);
                new StringBuffer().append("[0/").append(Game.spriteTotal).append("] - EXECUTE SPRITE REQUESTS").toString();
            }
            Game.spritesLoading = scanTiles(Game.spriteGroup);
            break;
        }
        case 125: {
            Orders.loadExtras();
            break;
        }
        case 126: {
            Orders.initExtras();
            break;
        }
        }
    }

    /**
     * Reads a type-42 record. Subtype -1 marks the player, which is created fresh and stored in
     * Game.playerUnit. There is no action byte, which matches writeSpriteSimple.
     */
    private static int readEntity8(final byte[] array, int pos)
    {
        final byte subtype = Core.readByte(array, pos);
        pos++;
        Unit gameObject;
        if (subtype == -1) {
            Game.playerUnit = (gameObject = EntityFactory.createEntity(42, new int[] { 0, 0, 12, 2 }));
        }
        else {
            gameObject = Ui.spawnUnit(8, subtype);
        }
        gameObject.posX = Core.readShort(array, pos);
        pos += 2;
        gameObject.posY = Core.readShort(array, pos);
        pos += 2;
        gameObject.zLayer = Core.readShort(array, pos);
        pos += 2;
        gameObject.statusFlags = Core.readInt(array, pos);
        pos += 4;
        return pos;
    }

    static void rewindStateStack()
        throws Exception
    {
        int top;
        // Walks down to the nearest root state, but never below index 0. It then sends event 3 to
        // every state from there up to the top.
        for (top = Game.stateTop; top > 0 && !Game.isRootState(Game.stateStack[top]); --top) {}
        for (int i = top; i <= Game.stateTop; ++i) {
            Game.sendStateEvent(3, i);
        }
        Ui.refreshAll();
    }

    /**
     * Missing text becomes "", so callers can concatenate without null checks.
     */
    static final String getText(final int id)
    {
        String text;
        if ((text = Core.text(id)) == null) {
            text = "";
        }
        return text;
    }

    static void loadLevelSprites(final int level)
    {
        switch (level) {
        case 0: {
            Game.requestSprite(0, 100, 65535, 1, 0);
            Game.requestSprite(0, 97, 65535, 1, 0);
            Game.requestSprite(0, 81, 65535, 1, 0);
            Game.requestSprite(0, 101, 65535, 1, 0);
            break;
        }
        case 1: {
            Game.requestSprite(0, 86, 65535, 1, 0);
            break;
        }
        case 2: {
            Game.requestSprite(0, 99, 65535, 1, 0);
            break;
        }
        }
        queueStateOp(0);
    }

    static void advanceFrame()
        throws Exception
    {
        isFlagSet(2);
        Game.frameCount++;
        Game.elapsedTime += Core.frameDelta;
        Game.playTime += Core.frameDelta;
    }

    static void saveGameplay()
    {
        // Only the own farm (slot 0, not visiting) is saved.
        if (Game.visitIndex == -1 && Game.farmSlot == 0) {
            final byte[] array = new byte[102400];
            final int pos = Core.writeInt(array, 0, Menu.saveVersion());
            short cropMask = 0;
            // Bit i of the mask is set for each highlighted crop i; crops 0 and 2 give 0b101.
            // Thirteen crops fit in the short.
            for (int i = 0; i < 13; ++i) {
                if (Game.cropHighlights[i]) {
                    cropMask |= 1 << i;
                }
            }
            // Layout: version int, crop-mask short, then the entity records. Only bytes up to end
            // are stored.
            final int end = readAllEntities(array, Core.writeShort(array, pos, cropMask));
            try {
                Core.saveRecordRange("save_farm" + Game.farmSlot, array, 0, end, null);
            }
            catch (Exception ex) {
                Menu.showError(47, 48, 7, 0);
            }
        }
    }

    private static boolean trySaveOrLoad(final boolean force)
    {
        boolean loaded = false;
        if (readHeader()) {
            if (!force) {
                loaded = isPendingSave();
            }
            // With force the pending check is skipped and the farm load is tried directly. After a
            // successful load, crops are re-planted from the restored plot data.
            if (loaded || force) {
                loaded = fetchFlag(force);
            }
            if (loaded) {
                for (int i = 0; i < Game.plotCount; ++i) {
                    if (Game.plotCrop[i] != -1) {
                        Fields.plantCrop(Game.plotCrop[i], i, false);
                    }
                }
                Hud.restoreCrops();
            }
        }
        return loaded;
    }

    private static void loadRowFlags(final int group)
    {
        for (int length = Game.slotFlags[group].length, i = 0; i < length; ++i) {
            // Slots with neither bit 0x4 nor bit 0x40 set are requested.
            if ((Game.slotFlags[group][i] & 0x44) == 0x0) {
                Game.requestSprite(group, i, 65535, 1, 0);
            }
        }
    }

    private static void renderIntro()
    {
        Core.openPack("/10");
        final int frameWidth = Game.tileSprites[0].frameWidth(0);
        final int frameHeight = Game.tileSprites[0].frameHeight(0);
        // The viewport is sized from frame 0 of the first tile sprite. The pack must stay open
        // until createFont has read its data.
        Text.setViewport(Core.screenWidth(), Core.screenHeight(), frameWidth, frameHeight);
        Text.resetFont(0);
        Text.createFont(0, Core.packData(2), Core.packData(0), Core.packData(1), Game.tileSprites[0], 0, 16, 2, 2, true);
        Core.closePack();
    }

    static void resetLoadState()
    {
        Game.loadDone = false;
        Game.loading = true;
        Game.scriptPos = 0;
        if (Game.loadScript != null) {
            Game.scriptLength = Game.loadScript.length;
        }
        else {
            Game.scriptLength = 0;
        }
        Game.spritesLoading = false;
        Game.newGame = false;
    }

    static void pushSubState(final int state)
    {
        Game.pendingState = state;
        Game.pendingOp = 2;
    }

    static void updateScript()
    {
        try {
            if (Game.scriptPos >= 0 && Game.loadScript != null && Game.loadScript.length > 0) {
                runCommand(Game.loadScript[Game.scriptPos]);
            }
        }
        catch (Exception ex) {}
        // The script advances one command per frame. While sprite loading runs, only waitFrames
        // counts up. Command 50 also holds the script until inputText is non-empty.
        if (!Game.loadDone) {
            // command 50 waits until some text has been entered
            if (Game.spritesLoading) {
                if (Game.loadScript[Game.scriptPos] != 50 || !Game.inputText.equals("")) {
                    ++Game.waitFrames;
                }
            }
            else if (Game.loadScript[Game.scriptPos] != 50 || !Game.inputText.equals("")) {
                ++Game.scriptPos;
                Game.waitFrames = 0;
                // loadDone is set once the last command has run.
                if (Game.scriptPos >= Game.scriptLength) {
                    Game.loadDone = true;
                }
            }
        }
    }

    private static int countFlagged(final int group)
    {
        int count = 0;
        for (int i = 0; i < Game.groupSizes[group]; ++i) {
            if ((Game.slotFlags[group][i] & 0x1) != 0x0) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Writes the whole progress record in a fixed field order. A reader must consume the fields in
     * exactly this order, and adding or reordering a field changes the format. Counts such as
     * machineCount and orderSlots are written as one byte each, so values above 127 would not
     * survive the byte cast.
     */
    static void saveAllState()
    {
        if (Game.visitIndex == -1) {
            final byte[] array = new byte[51200];
            int pos = Core.writeByte(array, 0, (byte)(Game.introShown ? 1 : 0));
            pos = Core.writeByte(array, pos, (byte)(Game.audioReady ? 1 : 0));
            pos = Core.writeByte(array, pos, (byte)(Game.musicMuted ? 1 : 0));
            pos = Core.writeByte(array, pos, (byte)(Game.tutorialDone ? 1 : 0));
            pos = Core.writeByte(array, pos, (byte)Game.tutorialStep);
            pos = Core.writeByte(array, pos, (byte)(Game.hintSeenField ? 1 : 0));
            pos = Core.writeByte(array, pos, (byte)(Game.hintSeenShop ? 1 : 0));
            pos = Core.writeByte(array, pos, (byte)(Game.hintSeenBarn ? 1 : 0));
            pos = Core.writeByte(array, pos, (byte)(Game.hintSeenOrders ? 1 : 0));
            pos = Core.writeByte(array, pos, (byte)(Game.hintSeenMarket ? 1 : 0));
            pos = Core.writeByte(array, pos, (byte)(Game.hintSeenFriends ? 1 : 0));
            pos = Core.writeInt(array, pos, Game.tutorialTask);
            for (int i = 0; i < Game.plotCount; ++i) {
                pos = Core.writeInt(array, pos, Game.plotCrop[i]);
                pos = Core.writeInt(array, pos, Game.plotTime[i]);
                pos = Core.writeInt(array, pos, Game.plotGrowth[i]);
                pos = Core.writeByte(array, pos, (byte)(Game.plotWatered[i] ? 1 : 0));
                pos = Core.writeInt(array, pos, Game.plotYield[i]);
                pos = Core.writeByte(array, pos, (byte)(Game.plotFertilized[i] ? 1 : 0));
                pos = Core.writeInt(array, pos, Game.plotHealth[i]);
                pos = Core.writeByte(array, pos, (byte)(Game.plotReady[i] ? 1 : 0));
            }
            for (int i = 0; i < Game.animalCount; ++i) {
                pos = Core.writeInt(array, pos, Game.animalData[i]);
            }
            pos = Core.writeInt(array, pos, Game.coins);
            pos = Core.writeInt(array, pos, Game.cash);
            pos = Core.writeLong(array, pos, Game.experience);
            pos = Core.writeInt(array, pos, Game.energy);
            pos = Core.writeShort(array, pos, (short)Game.daysPlayed);
            pos = Core.writeInt(array, pos, Game.harvestCount);
            pos = Core.writeShort(array, pos, (short)Game.dayCounter);
            pos = Core.writeInt(array, pos, Game.sellCount);
            pos = Core.writeInt(array, pos, Game.buyCount);
            pos = Core.writeInt(array, pos, Game.giftsSent);
            for (int i = 0; i < 6; ++i) {
                pos = Core.writeInt(array, pos, Game.toolLevels[i]);
            }
            for (int i = 0; i < 5; ++i) {
                for (int length = Game.inventory[i].length, j = 0; j < length; ++j) {
                    pos = Core.writeInt(array, pos, Game.inventory[i][j]);
                }
            }
            for (int i = 0; i < 10; ++i) {
                for (int j = 0; j < 6; ++j) {
                    pos = Core.writeInt(array, pos, Game.farmStats[i][j]);
                }
            }
            for (int i = 0; i < 10; ++i) {
                for (int j = 0; j < 6; ++j) {
                    pos = Core.writeLong(array, pos, Game.cooldownTimes[i][j]);
                }
            }
            for (int i = 0; i < 10; ++i) {
                for (int j = 0; j < 6; ++j) {
                    pos = Core.writeInt(array, pos, Game.profileCounters[i][j]);
                }
            }
            for (int i = 0; i < 20; ++i) {
                pos = Core.writeInt(array, pos, Game.questInfo[i][0]);
                pos = Core.writeInt(array, pos, Game.questInfo[i][1]);
                pos = Core.writeInt(array, pos, Game.questInfo[i][2]);
                for (int j = 0; j < 3; ++j) {
                    pos = Core.writeInt(array, pos, Game.questProgress[i][j * 2 + 0]);
                    pos = Core.writeInt(array, pos, Game.questProgress[i][j * 2 + 1]);
                }
            }
            pos = Core.writeInt(array, pos, Game.mapIndex);
            pos = Core.writeLong(array, pos, Game.mapVariant);
            for (int i = 0; i < 6; ++i) {
                pos = Core.writeLong(array, pos, Game.dailyRewards[i]);
            }
            pos = Core.writeByte(array, pos, (byte)Game.machineCount);
            for (int i = 0; i < Game.machineCount; ++i) {
                pos = Core.writeByte(array, pos, Game.machineStates[i]);
                pos = Core.writeLong(array, pos, Game.machineStartTimes[i]);
                pos = Core.writeInt(array, pos, Game.machineProducts[i]);
                pos = Core.writeInt(array, pos, Game.machineAmounts[i]);
                pos = Core.writeByte(array, pos, (byte)(Game.machineAuto[i] ? 1 : 0));
            }
            pos = Core.writeByte(array, pos, (byte)Game.orderSlots);
            for (int i = 0; i < Game.orderSlots; ++i) {
                pos = Core.writeByte(array, pos, Game.orderStates[i]);
                pos = Core.writeLong(array, pos, Game.orderStartTimes[i]);
                pos = Core.writeInt(array, pos, Game.orderDurations[i]);
                pos = Core.writeInt(array, pos, Game.orderIds[i]);
            }
            for (int i = 0; i < Game.decorCount; ++i) {
                pos = Core.writeInt(array, pos, Game.decorIds[i]);
                pos = Core.writeLong(array, pos, Game.decorTimes[i]);
                pos = Core.writeInt(array, pos, Game.decorPositions[i]);
                pos = Core.writeByte(array, pos, (byte)(Game.decorFlipped[i] ? 1 : 0));
                pos = Core.writeInt(array, pos, Game.decorRotation[i]);
            }
            for (int i = 0; i < 15; ++i) {
                pos = Core.writeByte(array, pos, (byte)(Game.achievementsDone[i] ? 1 : 0));
            }
            for (int i = 0; i < 10; ++i) {
                pos = Core.writeInt(array, pos, Game.achievementProgress[i]);
            }
            for (int i = 0; i < 64; ++i) {
                pos = Core.writeLong(array, pos, Game.friendVisitTimes[i]);
            }
            for (int i = 0; i < 60; ++i) {
                pos = Core.writeInt(array, pos, Game.collectionCounts[i]);
            }
            for (int i = 0; i < 13; ++i) {
                pos = Core.writeByte(array, pos, (byte)(Game.cropsUnlocked[i] ? 1 : 0));
            }
            for (int i = 0; i < 13; ++i) {
                pos = Core.writeByte(array, pos, (byte)(Game.cropsSeen[i] ? 1 : 0));
            }
            pos = Core.writeLong(array, pos, Game.lastVisitTime);
            pos = Core.writeLong(array, pos, Game.saveCounter);
            // The save time is taken at write time and stored in both the field and the record.
            Game.lastSaveTime = System.currentTimeMillis() / 1000L;
            pos = Core.writeLong(array, pos, Game.lastSaveTime);
            pos = Core.writeInt(array, pos, Game.giftCount);
            for (int i = 0; i < 100; ++i) {
                pos = Core.writeInt(array, pos, Game.giftIds[i]);
            }
            pos = Core.writeInt(array, pos, Game.totalCoinsEarned);
            pos = Core.writeLong(array, pos, Game.totalCashSpent);
            pos = Core.writeLong(array, pos, Game.sessionCount);
            pos = Core.writeInt(array, pos, Game.statsHarvested);
            pos = Core.writeInt(array, pos, Game.statsSold);
            pos = Core.writeInt(array, pos, Game.statsBought);
            pos = Core.writeInt(array, pos, Game.friendCount);
            Core.writeLong(array, pos, Game.lastDailyBonus);
            try {
                Core.saveRecord("save_gameplay", array);
            }
            catch (Exception ex) {
                Menu.showError(47, 48, 7, 0);
            }
        }
    }

    private static boolean readHeader()
    {
        final byte[] header = Core.loadRecord("RMSHeader");
        int version = 0;
        if (header != null) {
            version = Core.readInt(header, 0);
        }
        // The header is accepted only with at least 11 bytes and a matching version. Otherwise a
        // fresh header is written and false is returned.
        if (header != null && header.length >= 11 && version == Menu.saveVersion()) {
            Game.language = header[4];
            Game.defaultLanguage = header[5];
            // A stored language of -1 falls back to 0.
            if (Game.language == -1) {
                Game.language = 0;
            }
            Game.soundEnabled = (header[6] == 1);
            Game.vibrationEnabled = (header[10] == 1);
            return true;
        }
        persistHeader();
        return false;
    }

    static void deleteSaves()
    {
        Game.resetProgress(true);
        Game.progressReset = true;
        Game.newGame = true;
        // Deletes farm stores 0 to 10. A store that does not exist just raises an exception, which
        // is ignored.
        for (int i = 0; i <= 10; ++i) {
            try {
                RecordStore.deleteRecordStore("save_farm" + i);
            }
            catch (RecordStoreException ex) {}
        }
    }

    /**
     * Writes a type-50 record. Subtypes 11 and 12 also carry an 8-byte start time, and readSprite3
     * reads those extra bytes under the same condition.
     */
    private static int readEntityAux(final byte[] array, int pos, final Unit gameObject)
    {
        pos = Core.writeByte(array, pos, (byte)gameObject.type);
        pos = Core.writeByte(array, pos, (byte)gameObject.subtype);
        pos = Core.writeShort(array, pos, (short)gameObject.posX);
        pos = Core.writeShort(array, pos, (short)gameObject.posY);
        pos = Core.writeShort(array, pos, (short)gameObject.zLayer);
        pos = Core.writeInt(array, pos, gameObject.statusFlags);
        pos = Core.writeByte(array, pos, (byte)gameObject.action);
        if (gameObject.subtype == 12 || gameObject.subtype == 11) {
            pos = Core.writeLong(array, pos, gameObject.startTime);
        }
        return pos;
    }

    /**
     * Returns a 16-bit mask with bit i set when palette i of the sprite is present. An empty slot
     * gives 0.
     */
    static int getSlotMask(final int group, final int slot)
    {
        if (Game.spriteGroups[group][slot] == null) {
            return 0;
        }
        int mask = 0;
        for (int i = 0; i < 16; ++i) {
            if (Game.spriteGroups[group][slot].hasPalette(i)) {
                mask |= 1 << i;
            }
        }
        return mask;
    }

    // flag bits: 1 load, 2 unload, 4 pending
    static boolean updateSlot(final int group, final int slot)
    {
        boolean changed = false;
        // A load request creates the sprite only if the slot is empty. It then clears bits 1, 2
        // and 4 but keeps the option bits 0x8, 0x10, 0x80 and others.
        if ((Game.slotFlags[group][slot] & 0x1) != 0x0) {
            if (Game.spriteGroups[group][slot] == null) {
                Game.spriteGroups[group][slot] = Game.loadSprite(slot, Game.slotMasks[group][slot], (Game.slotFlags[group][slot] & 0x8) != 0x0, (Game.slotFlags[group][slot] & 0x10) != 0x0, (Game.slotFlags[group][slot] & 0x80) != 0x0, (byte)(Game.slotPalettes[group][slot] & 0xFF), (byte)(Game.slotPalettes[group][slot] >> 8 & 0xFF));
                Game.slotFlags[group][slot] &= ~7;
            }
        }
        else if ((Game.slotFlags[group][slot] & 0x2) != 0x0) {
            // A mask of 0xFFFF unloads the whole sprite. Any other mask drops only those palettes
            // that are both requested and present.
            if ((Game.slotMasks[group][slot] & 0xFFFF) == 0xFFFF) {
                Game.spriteGroups[group][slot].unload();
                Game.spriteGroups[group][slot] = null;
                Game.slotFlags[group][slot] = 0;
            }
            else {
                final int slotMask = getSlotMask(group, slot);
                for (int i = 0; i < 16; ++i) {
                    if ((slotMask & Game.slotMasks[group][slot] & 1 << i) != 0x0) {
                        Game.spriteGroups[group][slot].dropPalette(i, -1);
                    }
                }
                Game.slotFlags[group][slot] &= ~2;
            }
            Game.slotMasks[group][slot] = 0;
            // Clearing the slot's palettes with -256 leaves the low byte 0 and the high byte 0xFF.
            Game.slotPalettes[group][slot] = -256;
            changed = true;
        }
        else if ((Game.slotFlags[group][slot] & 0x4) != 0x0) {
            changed = true;
        }
        return changed;
    }

    static int peekPrevState()
    {
        if (Game.stateTop > 0) {
            return Game.stateStack[Game.stateTop - 1];
        }
        return -1;
    }

    static void pushStateDeferred(final int state)
    {
        if (Game.stateTop < 15) {
            Game.pendingState = state;
            Game.pendingOp = 3;
        }
    }

    /**
     * Reads the camera record: x and y as shorts, and the layer as a 4-byte int. This matches
     * writeSlotBase.
     */
    private static int readCameraPos(final byte[] array, int pos)
    {
        Game.camera = EntityFactory.createEntity(13, new int[] { 0, 0, 255 });
        Game.camera.posX = Core.readShort(array, pos);
        pos += 2;
        Game.camera.posY = Core.readShort(array, pos);
        pos += 2;
        Game.camera.zLayer = Core.readInt(array, pos);
        pos += 4;
        return pos;
    }

    /**
     * The camera record has no subtype, status or action fields.
     */
    private static int writeSlotBase(final byte[] array, int pos, final Unit unit)
    {
        pos = Core.writeByte(array, pos, (byte)unit.type);
        pos = Core.writeShort(array, pos, (short)unit.posX);
        pos = Core.writeShort(array, pos, (short)unit.posY);
        return Core.writeInt(array, pos, unit.zLayer);
    }

    private static int readSprite3(final byte[] array, int pos)
    {
        final byte subtype = Core.readByte(array, pos);
        pos++;
        final Unit gameObject = Ui.spawnUnit(3, subtype);
        gameObject.posX = Core.readShort(array, pos);
        pos += 2;
        gameObject.posY = Core.readShort(array, pos);
        pos += 2;
        gameObject.zLayer = Core.readShort(array, pos);
        pos += 2;
        gameObject.statusFlags = Core.readInt(array, pos);
        pos += 4;
        gameObject.action = Core.readByte(array, pos);
        pos++;
        // Subtypes 11 and 12 carry an extra 8-byte start time. This must stay in step with
        // readEntityAux.
        if (subtype == 12 || subtype == 11) {
            gameObject.startTime = Core.readLong(array, pos);
            pos += 8;
        }
        if (gameObject.hasFlags(2)) {
            Farm.markOccupied(gameObject);
        }
        return pos;
    }

    static void resetTimer()
    {
        Game.spriteTimer = 100;
    }

    /**
     * Group sizes are tiles 160, objects 122 and effects 6. Every per-slot array of a group must
     * have the same length.
     */
    static void initSlotArrays()
    {
        (Game.spriteGroups = new Sprite[3][])[0] = Game.tileSprites;
        Game.spriteGroups[1] = Game.objectSprites;
        Game.spriteGroups[2] = Game.effectSprites;
        (Game.groupSizes = new int[3])[0] = 160;
        Game.groupSizes[1] = 122;
        Game.groupSizes[2] = 6;
        (Game.slotFlags = new byte[3][])[0] = new byte[160];
        Game.slotFlags[1] = new byte[122];
        Game.slotFlags[2] = new byte[6];
        (Game.slotMasks = new short[3][])[0] = new short[160];
        Game.slotMasks[1] = new short[122];
        Game.slotMasks[2] = new short[6];
        (Game.slotPalettes = new short[3][])[0] = new short[160];
        Game.slotPalettes[1] = new short[122];
        Game.slotPalettes[2] = new short[6];
    }

    static final String formatDuration(final int totalSeconds)
    {
        // 90061 seconds splits into 1 day, 1 hour, 1 minute and 1 second. Minutes and seconds
        // below 10 get a leading 0, and zero parts are left out. So 3605 seconds shows as hours,
        // then "05" seconds, with no minutes.
        final int days = totalSeconds / 86400;
        final int dayRest = totalSeconds % 86400;
        final int hours = dayRest / 3600;
        final int hourRest = dayRest % 3600;
        final int minutes = hourRest / 60;
        final int seconds = hourRest % 60;
        String s = "";
        // Zero or negative durations show "-".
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

    private static boolean isPendingSave()
    {
        return Game.loadGameplay(false);
    }

    private static int readAllEntities(final byte[] array, int pos)
    {
        pos = writeSlotBase(array, pos, Game.camera);
        // Units are written in list order. Types without a case here are not saved.
        for (Unit unit = Unit.units[0]; unit != null; unit = unit.next) {
            switch (unit.type) {
            case 20: {
                pos = writeSpriteBase(array, pos, unit);
                break;
            }
            case 22: {
                pos = Game.writeBuilding(array, pos, unit);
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
                pos = Market.writeMachine(array, pos, unit);
                break;
            }
            case 50: {
                pos = readEntityAux(array, pos, unit);
                break;
            }
            case 52: {
                pos = Market.writePet(array, pos, unit);
                break;
            }
            case 54: {
                pos = Market.writeTree(array, pos, unit);
                break;
            }
            }
        }
        return pos;
    }

    static void applyMaskRange(final Sprite sprite, final int paletteMask, final int firstFrame, final int lastFrame)
    {
        System.currentTimeMillis();
        for (int count = sprite.paletteCount, i = 0; i < count; ++i) {
            System.currentTimeMillis();
            if ((paletteMask >> i & 0x1) != 0x0) {
                // A range of 0..-1 caches the whole palette. Any other range caches each frame
                // from first to last inclusive.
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

    private static void registerItems()
    {
        Menu.preloadSprite(0, 127, 1, 24);
        Menu.preloadSprite(0, 128, 1, 24);
        Menu.preloadSprite(0, 129, 1, 24);
        Menu.preloadSprite(0, 130, 1, 24);
        Menu.preloadSprite(0, 131, 1, 24);
        Menu.preloadSprite(0, 132, 1, 24);
        Menu.preloadSprite(0, 133, 1, 24);
        Menu.preloadSprite(0, 134, 1, 24);
        Menu.preloadSprite(0, 135, 1, 24);
        Menu.preloadSprite(0, 137, 1, 24);
        Menu.preloadSprite(0, 136, 1, 24);
    }

    private static int writeSpriteBase(final byte[] array, int pos, final Unit unit)
    {
        pos = Core.writeByte(array, pos, (byte)unit.type);
        pos = Core.writeByte(array, pos, (byte)unit.subtype);
        pos = Core.writeShort(array, pos, (short)unit.posX);
        pos = Core.writeShort(array, pos, (short)unit.posY);
        pos = Core.writeShort(array, pos, (short)unit.zLayer);
        pos = Core.writeInt(array, pos, unit.statusFlags);
        return Core.writeByte(array, pos, (byte)unit.action);
    }

    private static int writeSpriteSimple(final byte[] array, int pos, final Unit unit)
    {
        pos = Core.writeByte(array, pos, (byte)unit.type);
        pos = Core.writeByte(array, pos, (byte)unit.subtype);
        pos = Core.writeShort(array, pos, (short)unit.posX);
        pos = Core.writeShort(array, pos, (short)unit.posY);
        pos = Core.writeShort(array, pos, (short)unit.zLayer);
        return Core.writeInt(array, pos, unit.statusFlags);
    }

    private static boolean fetchFlag(final boolean force)
    {
        return Game.loadFarm(false);
    }

    static void tickAudio(final int group)
    {
        final int flagged;
        // Packs /5 and /7 stay open only while slots are flagged. The scan runs when the timer
        // runs out, and the timer then restarts at 1000.
        if ((flagged = countFlagged(group)) > 0) {
            if (group == 0) {
                if (Core.currentPack() != "/5") {
                    Core.openPack("/5");
                }
            }
            else if (Core.currentPack() != "/7") {
                Core.openPack("/7");
            }
            if (Game.spriteTimer <= 0) {
                scanTiles(group);
                Game.spriteTimer = 1000;
            }
            else {
                Game.spriteTimer -= Core.frameDelta;
            }
            // The pack is closed once at most one flagged slot is left.
            if (flagged <= 1) {
                Core.closePack();
            }
        }
    }

    /**
     * Reads records until end. Each record starts with a type byte, and an unknown type consumes
     * only that byte.
     */
    static int readEntities(final byte[] array, int pos, final int end)
    {
        while (pos < end) {
            final byte type = Core.readByte(array, pos);
            pos++;
            switch (type) {
            case 13: {
                pos = readCameraPos(array, pos);
                break;
            }
            case 20: {
                pos = readEntity4(array, pos);
                break;
            }
            case 22: {
                pos = Game.readBuilding(array, pos);
                break;
            }
            case 42: {
                pos = readEntity8(array, pos);
                break;
            }
            case 48: {
                pos = Game.readDecoration(array, pos);
                break;
            }
            case 49: {
                pos = Market.readMachine(array, pos);
                break;
            }
            case 50: {
                pos = readSprite3(array, pos);
                break;
            }
            case 52: {
                pos = Market.readPet(array, pos);
                break;
            }
            case 54: {
                pos = Market.readTree(array, pos);
                break;
            }
            }
        }
        return pos;
    }

    static void clearFlagged(final int group)
    {
        for (int i = 0; i < Game.groupSizes[group]; ++i) {
            if ((Game.slotFlags[group][i] & 0x20) != 0x0) {
                Game.requestSprite(group, i, 65535, 1, 0);
            }
        }
        queueStateOp(group);
    }

    static void showLevelBackground(final int level)
    {
        switch (level) {
        case 0:
        case 15: {
            Menu.preloadSprite(0, 100, 1, 24);
            Menu.preloadSprite(0, 97, 1, 24);
            Menu.preloadSprite(0, 81, 1, 24);
            Menu.preloadSprite(0, 101, 1, 24);
            break;
        }
        case 1:
        case 17: {
            Menu.preloadSprite(0, 86, 1, 24);
            break;
        }
        case 2:
        case 19: {
            Menu.preloadSprite(0, 99, 1, 24);
            break;
        }
        }
        // Pack /5 is open only for the duration of the queued requests.
        Core.openPack("/5");
        queueStateOp(0);
        Core.closePack();
    }

    static void requestPop()
    {
        Game.pendingOp = 1;
    }

    static void openHomeMenu()
    {
        Game.playUiSound(60);
        Menu.openHome(0);
    }

    static void openSettings()
    {
        Game.playUiSound(60);
        Ui.openOptions(2);
    }

    static void openCashShop()
    {
        Game.shopCategory = 4;
        // While a purchase is pending, state 42 opens with dialog 7 instead of the store.
        if (isPurchasePending()) {
            Game.pendingDialog = 7;
            pushState(42);
        }
        else {
            Game.openStore(Game.storeItems[4], "Cash");
            Game.storeVisible = false;
            Menu.closeStore();
        }
    }

    static void dispatchCommand(final int command)
    {
        switch (command) {
        case 983042: {
            Menu.openFarm();
            break;
        }
        case 983044: {
            Menu.openMarket();
            break;
        }
        case 983046: {
            Menu.openBarn();
            break;
        }
        case 983048: {
            Menu.openFriends();
            break;
        }
        case 983050: {
            ScreenManager.openTrade();
            break;
        }
        case 983052: {
            Popups.openMail();
            break;
        }
        case 983054: {
            openHelp();
            break;
        }
        case 983058: {
            Menu.openQuests();
            break;
        }
        case 983064: {
            Menu.openAchievements();
            break;
        }
        case 983068: {
            Menu.openInventory();
            break;
        }
        case 983080: {
            Menu.openHelpPage();
            break;
        }
        case 983083: {
            Menu.openCredits();
            break;
        }
        case 983086: {
            Menu.openAbout();
            break;
        }
        case 983088: {
            Menu.openLanguage();
            break;
        }
        case 983092: {
            Menu.openSound();
            break;
        }
        case 983093: {
            Menu.openSaveMenu();
            break;
        }
        case 983094: {
            Menu.openLoadMenu();
            break;
        }
        case 983095: {
            Menu.openStats();
            break;
        }
        case 983100: {
            ScreenManager.openOrdersBoard();
            break;
        }
        case 983105: {
            ScreenManager.openWorkshop();
            break;
        }
        case 983106: {
            addMaxMoney();
            break;
        }
        case 983108: {
            ScreenManager.openDecor();
            break;
        }
        case 983112: {
            ScreenManager.openPets();
            break;
        }
        case 983114: {
            ScreenManager.openExpansion();
            break;
        }
        case 983118: {
            ScreenManager.openWeather();
            break;
        }
        case 983120: {
            ScreenManager.openCalendar();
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
            ScreenManager.openBank();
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
            sellAll();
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
            fillAllSlots();
            break;
        }
        case 983149: {
            gotoMap9();
            break;
        }
        case 983152: {
            cycleDecorNext();
            break;
        }
        case 983153: {
            cycleDecorPrev();
            break;
        }
        case 983154: {
            raiseDecor();
            break;
        }
        case 983155: {
            lowerDecor();
            break;
        }
        case 983160: {
            openLeaderboard();
            break;
        }
        case 983163: {
            Game.debugAddCoins();
            break;
        }
        case 983164: {
            Game.debugAddCash();
            break;
        }
        case 983167: {
            Game.debugAddXp();
            break;
        }
        case 983170: {
            Game.debugLevelUp();
            break;
        }
        case 983173: {
            Game.debugGrowAll();
            break;
        }
        case 983176: {
            Game.debugResetTimers();
            break;
        }
        case 983180: {
            Menu.openNews();
            break;
        }
        case 983182: {
            Menu.openGifts();
            break;
        }
        case 983187: {
            Menu.refreshFarm();
            break;
        }
        case 983191: {
            Menu.openMoreGames();
            break;
        }
        case 983192: {
            Menu.openRating();
            break;
        }
        }
    }

    private static void incrementCounter()
    {
        Game.playUiSound(60);
        ++Game.dayCounter;
    }

    private static void resetCounter()
    {
        Game.playUiSound(60);
        Game.dayCounter = 0;
    }

    private static void addMaxMoney()
    {
        Game.playUiSound(60);
        Farm.addCoins(1000000);
    }

    private static void openMenuList()
    {
        Game.playUiSound(60);
        Farm.openDebugMenu();
    }

    private static void nextItem()
    {
        Game.playUiSound(60);
        // The item index wraps over 0..296 in both directions. A jump of 10 past either end lands
        // on the opposite end, not the matching offset.
        if (++Game.debugItem >= 297) {
            Game.debugItem = 0;
        }
        Game.debugItemName = getSlotText(Game.debugItem);
    }

    private static void skipItemForward()
    {
        Game.playUiSound(60);
        Game.debugItem += 10;
        if (Game.debugItem >= 297) {
            Game.debugItem = 0;
        }
        Game.debugItemName = getSlotText(Game.debugItem);
    }

    private static void prevItem()
    {
        Game.playUiSound(60);
        if (--Game.debugItem < 0) {
            Game.debugItem = 296;
        }
        Game.debugItemName = getSlotText(Game.debugItem);
    }

    private static void skipItemBack()
    {
        Game.playUiSound(60);
        Game.debugItem -= 10;
        if (Game.debugItem < 0) {
            Game.debugItem = 296;
        }
        Game.debugItemName = getSlotText(Game.debugItem);
    }

    private static void sellAll()
    {
        Game.playUiSound(60);
        // Plots are cleared from the last to the first. Afterwards the debug item is planted on
        // plot 0.
        for (int i = Game.plotCount - 1; i >= 0; --i) {
            if (Game.plotState[i] >= 0) {
                Game.selectedPlot = i;
                Fields.clearPlot(i, true);
                Fields.harvestPlot(i);
            }
        }
        Fields.plantCrop(Game.debugItem, 0, true);
        Menu.refreshFarm();
    }

    private static void selectTab0()
    {
        Game.playUiSound(60);
        Game.debugSelect(Game.debugPage * 4 + 0, Game.debugPage);
    }

    private static void selectTab1()
    {
        Game.playUiSound(60);
        Game.debugSelect(Game.debugPage * 4 + 1, Game.debugPage);
    }

    private static void selectTab2()
    {
        Game.playUiSound(60);
        Game.debugSelect(Game.debugPage * 4 + 2, Game.debugPage);
    }

    private static void selectTab3()
    {
        Game.playUiSound(60);
        Game.debugSelect(Game.debugPage * 4 + 3, Game.debugPage);
    }

    private static void nextPage()
    {
        Game.playUiSound(60);
        // Debug pages wrap over 0..14. Each page holds four entries, so entry index = page * 4 +
        // tab.
        if (Game.debugPage < 14) {
            ++Game.debugPage;
        }
        else {
            Game.debugPage = 0;
        }
        Menu.refreshDebugPage();
    }

    private static void prevPage()
    {
        Game.playUiSound(60);
        if (Game.debugPage > 0) {
            --Game.debugPage;
        }
        else {
            Game.debugPage = 14;
        }
        Menu.refreshDebugPage();
    }

    static void leaveLevel()
    {
        // Game modes 1 and 2 cannot leave the level. They only play the refusal sound.
        if (Game.gameMode == 1 || Game.gameMode == 2) {
            Game.playUiSound(55);
            return;
        }
        pushState(38);
        Game.playUiSound(60);
        Market.setFarmView(false);
    }

    static void showHint()
    {
        Game.playUiSound(56);
    }

    static void acknowledgeAction()
    {
        Game.playUiSound(60);
    }

    static void showPurchaseMessage(final int item)
    {
        Game.purchaseStarted = true;
        if (Game.isConnected) {
            Menu.setEnabled(8, 208, false);
            Menu.setEnabled(8, 214, false);
            Menu.hideWaiting();
            Game.purchaseBusy = true;
            Popups.showWaiting();
            pushState(34);
        }
        // The message shows the missing amount: price minus current cash. A price of 500 with 120
        // cash shows 380.
        final String message = Game.replaceToken(Game.isConnected ? getText(381) : getText(864), "%d", Ui.formatNumber(Game.itemPrices[item] - Game.currentCash()));
        Game.showMessage(getText(380), message, 7, 0);
    }

    static void showBuyMenu()
    {
        Game.playUiSound(60);
        Game.showPopup(20);
    }

    public static boolean isPurchasePending()
    {
        if (Game.pendingPurchases != 0) {
            return true;
        }
        return false;
    }

    public static void showSpecialButtons()
    {
        Ui.setVisible(8, 211, true);
        Menu.setEnabled(8, 211, true);
        Ui.setVisible(8, 213, true);
        setLabel(getText(Game.serverError ? 45 : 767), 8, 213);
        Ui.setVisible(8, 212, true);
    }

    public static void hideSpecialButtons()
    {
        Ui.setVisible(8, 211, false);
        Menu.setEnabled(8, 211, false);
        Ui.setVisible(8, 213, false);
        Ui.setVisible(8, 212, false);
    }

    public static void hideAllButtons()
    {
        Ui.setVisible(8, 19, false);
        Ui.setVisible(8, 27, false);
        Menu.setEnabled(8, 27, false);
        Ui.setVisible(8, 23, false);
        Ui.setVisible(8, 34, false);
        Ui.setVisible(8, 42, false);
        Menu.setEnabled(8, 42, false);
        Ui.setVisible(8, 38, false);
        Ui.setVisible(8, 49, false);
        Ui.setVisible(8, 57, false);
        Menu.setEnabled(8, 57, false);
        Ui.setVisible(8, 53, false);
        Ui.setVisible(8, 64, false);
        Ui.setVisible(8, 72, false);
        Menu.setEnabled(8, 72, false);
        Ui.setVisible(8, 68, false);
        Ui.setVisible(8, 79, false);
        Ui.setVisible(8, 87, false);
        Menu.setEnabled(8, 87, false);
        Ui.setVisible(8, 83, false);
        Ui.setVisible(8, 94, false);
        Ui.setVisible(8, 102, false);
        Menu.setEnabled(8, 102, false);
        Ui.setVisible(8, 98, false);
        Ui.setVisible(8, 28, false);
        Ui.setVisible(8, 43, false);
        Ui.setVisible(8, 58, false);
        Ui.setVisible(8, 73, false);
        Ui.setVisible(8, 88, false);
        Ui.setVisible(8, 103, false);
        Ui.setVisible(8, 114, false);
    }

    public static void refreshAndSave()
    {
        Popups.syncAccount();
        // The store is refreshed and saved only once an account name is set.
        if (Game.accountName != null && !Game.accountName.equals("")) {
            Menu.closeStore();
            Menu.refreshStore();
            Menu.saveStore();
        }
    }

    public static void hideCommonButtons()
    {
        Ui.setVisible(8, 13, false);
        Menu.setEnabled(8, 11, false);
        Ui.setVisible(8, 12, false);
        Ui.setVisible(8, 10, false);
    }

    private static void openHelp()
    {
        Game.playUiSound(60);
        Hud.refresh();
        Game.showPopup(1);
    }

    private static void fillAllSlots()
    {
        Game.playUiSound(60);
        Game.cropCursor = 1;
        // Crops 1 to 12 are unlocked. Crop 0 is left as it is.
        while (Game.cropCursor < 13) {
            Hud.unlockCrop();
            Hud.applyCrop(true);
            ++Game.cropCursor;
        }
        Menu.refreshFarm();
    }

    private static void gotoMap9()
    {
        Game.playUiSound(60);
        Game.mapIndex = 9;
        Camera.recenter();
    }

    private static void cycleDecorNext()
    {
        Game.playUiSound(60);
        // The selected entry in element 111 wraps over 0..9, one per farm.
        if (Game.screenElements[15][111][6] < 9) {
            Game.screenElements[15][111][6]++;
        }
        else {
            Game.screenElements[15][111][6] = 0;
        }
        Hud.setNumber(15, 116, Game.farmStats[Game.screenElements[15][111][6]][1]);
    }

    private static void cycleDecorPrev()
    {
        Game.playUiSound(60);
        if (Game.screenElements[15][111][6] > 0) {
            Game.screenElements[15][111][6]--;
        }
        else {
            Game.screenElements[15][111][6] = 9;
        }
        Hud.setNumber(15, 116, Game.farmStats[Game.screenElements[15][111][6]][1]);
    }

    private static void raiseDecor()
    {
        Game.playUiSound(60);
        // Each step adds or removes 100, clamped to the range 0 to maxValues[24].
        Game.farmStats[Game.screenElements[15][111][6]][1] = ((Game.farmStats[Game.screenElements[15][111][6]][1] + 100 < 0) ? 0 : ((Game.farmStats[Game.screenElements[15][111][6]][1] + 100 > Game.maxValues[24]) ? Game.maxValues[24] : (Game.farmStats[Game.screenElements[15][111][6]][1] + 100)));
        Hud.setNumber(15, 116, Game.farmStats[Game.screenElements[15][111][6]][1]);
    }

    private static void lowerDecor()
    {
        Game.playUiSound(60);
        Game.farmStats[Game.screenElements[15][111][6]][1] = ((Game.farmStats[Game.screenElements[15][111][6]][1] - 100 < 0) ? 0 : ((Game.farmStats[Game.screenElements[15][111][6]][1] - 100 > Game.maxValues[24]) ? Game.maxValues[24] : (Game.farmStats[Game.screenElements[15][111][6]][1] - 100)));
        Hud.setNumber(15, 116, Game.farmStats[Game.screenElements[15][111][6]][1]);
    }

    private static void openLeaderboard()
    {
        Game.playUiSound(60);
        Farm.addEnergy(60);
    }

    private static String getSlotText(final int item)
    {
        String s;
        // Out-of-range items, and items with name id -1, give an empty name.
        if (item < 0 || item >= 297 || Game.itemNameIds[item] == -1) {
            s = "";
        }
        else {
            s = getText(Game.itemNameIds[item]);
        }
        return s;
    }

    static final void setLabel(final String s, final int screen, final int element)
    {
        Game.elementLabels[screen][element] = s;
    }

    static void playIfEnabled(final int sound)
    {
        // Nothing plays before audio is loaded, while sound is off, or while the game is
        // interrupted.
        if (!Game.audioReady) {
            return;
        }
        if (Game.soundEnabled && !Game.interrupted) {
            Game.startSound(sound);
        }
    }

    // the first byte of each sound tells its format
    private static void loadAllAudio()
    {
        try {
            Core.openPack("/3");
            Game.soundTypes = new String[Game.soundCount];
            for (int i = 0; i < Game.soundCount; ++i) {
                byte[] data;
                if ((data = Core.packData(i)).length > 0) {
                    // The first byte picks the MIME type: 'M' for MIDI, 0xFF for MPEG, 'R' for WAV
                    // and '#' for AMR. Other formats get no type but still get a stream.
                    if (data[0] == 77) {
                        Game.soundTypes[i] = "audio/midi";
                    }
                    else if (data[0] == -1) {
                        Game.soundTypes[i] = "audio/mpeg";
                    }
                    else if (data[0] == 82) {
                        Game.soundTypes[i] = "audio/x-wav";
                    }
                    else if (data[0] == 35) {
                        Game.soundTypes[i] = "audio/amr";
                    }
                    Game.soundStreams[i] = new ByteArrayInputStream(data);
                }
            }
            Core.closePack();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    static void loadAudio(final int sound, final boolean openPack)
    {
        try {
            // Pass openPack = false when pack /3 is already open. The caller then keeps ownership
            // of opening and closing it.
            if (openPack) {
                Core.openPack("/3");
            }
            final byte[] data;
            if ((data = Core.packData(sound)).length > 0) {
                if (data[0] == 77) {
                    Game.soundTypes[sound] = "audio/midi";
                }
                else if (data[0] == -1) {
                    Game.soundTypes[sound] = "audio/mpeg";
                }
                else if (data[0] == 82) {
                    Game.soundTypes[sound] = "audio/x-wav";
                }
                else if (data[0] == 35) {
                    Game.soundTypes[sound] = "audio/amr";
                }
                Game.soundStreams[sound] = new ByteArrayInputStream(data);
            }
            if (openPack) {
                Core.closePack();
            }
        }
        catch (Exception ex) {}
    }

    static void releaseAudio(final int sound)
    {
        try {
            // The stream is closed and its slot is cleared, so a later loadAudio can refill it.
            if (Game.soundStreams[sound] != null) {
                Game.soundStreams[sound].close();
                Game.soundStreams[sound] = null;
            }
        }
        catch (Exception ex) {}
    }

    static boolean isPlayerReady()
    {
        // 400 is Player.STARTED
        if (Game.musicPlayer != null) {
            if (Game.musicPlayer.getState() == 400) {
                return true;
            }
            return false;
        }
        else {
            return false;
        }
    }

    static void resetPending()
    {
        Game.visitIndex = -1;
        Game.selectedUnit = null;
        Game.selectedTarget = null;
        Game.dragging = false;
        Game.dragX = -1;
        Game.dragY = -1;
        Game.dragTime = 0;
        Game.zoomLevel = 1;
        Game.toolMode = 0;
        Game.toolTarget = null;
    }

    // fills the three visible carousel entries, wrapping around the list
    static void copyTempSlots()
    {
        int element = 89;
        // Positions outside the list wrap by one list length. With carouselSize 10 and carouselPos
        // -1, the entries shown are 9, 0 and 1. Wrapping covers only one length, so carouselPos
        // must stay within -size .. size-1.
        for (int i = Game.carouselPos, end = Game.carouselPos + 3; i < end; ++i, ++element) {
            if (i < 0) {
                Game.screenElements[1][element][5] = (short)Game.carouselIcons[i + Game.carouselSize];
                Game.screenElements[1][element][6] = (short)Game.carouselFrames[i + Game.carouselSize];
            }
            else if (i >= Game.carouselSize) {
                Game.screenElements[1][element][5] = (short)Game.carouselIcons[i - Game.carouselSize];
                Game.screenElements[1][element][6] = (short)Game.carouselFrames[i - Game.carouselSize];
            }
            else {
                Game.screenElements[1][element][5] = (short)Game.carouselIcons[i];
                Game.screenElements[1][element][6] = (short)Game.carouselFrames[i];
            }
        }
    }

    static void handleSpecialTile()
    {
        // The centre carousel entry (element 90) decides the action by its frame. Only icon 1
        // frames 17, 36, 16, 25 and 37 do something, and anything else plays the refusal sound.
        if (Game.screenElements[1][90][5] == 1 && Game.screenElements[1][90][6] == 17) {
            if (Game.carouselOpen) {
                Market.selectItem(false, null);
            }
            Game.carouselOpen = false;
            Ui.runAction(65625);
        }
        else if (Game.screenElements[1][90][5] == 1 && Game.screenElements[1][90][6] == 36) {
            if (Game.carouselOpen) {
                Market.selectItem(false, null);
            }
            Game.carouselOpen = false;
            Game.playUiSound(40);
            Ui.runAction(65626);
        }
        else if (Game.screenElements[1][90][5] == 1 && Game.screenElements[1][90][6] == 16) {
            if (Game.carouselOpen) {
                Market.selectItem(false, null);
            }
            Game.carouselOpen = false;
            Ui.runAction(65627);
        }
        else if (Game.screenElements[1][90][5] == 1 && Game.screenElements[1][90][6] == 25) {
            if (Game.carouselOpen) {
                Market.selectItem(false, null);
            }
            Game.carouselOpen = false;
            Ui.runAction(65568);
            Game.heldUnit = null;
            Market.setFarmView(true);
            Market.resetView(true, false, false);
            Ui.showUnitInfo(false, Game.heldUnit);
            Game.setHudVisible(true);
        }
        else if (Game.screenElements[1][90][5] == 1 && Game.screenElements[1][90][6] == 37) {
            Game.lastHeldUnit = Game.heldUnit;
            Ui.runAction(65539);
            Game.heldUnit = null;
            Market.setFarmView(true);
            Market.resetView(true, false, false);
            Ui.showUnitInfo(false, Game.heldUnit);
            Game.setHudVisible(true);
        }
        else {
            Game.playUiSound(55);
        }
    }

    static void updateVisuals()
    {
        // When the selected unit has flag 2, up to 50 nearby type-54 units are moved to free spots
        // around their current positions.
        if (Game.selectedUnit.hasFlags(2)) {
            final Unit[] array = new Unit[50];
            for (int found = Unit.findNear(0, 54, array, 50, Game.selectedUnit), i = 0; i < found; ++i) {
                final int[] target = new int[2];
                Game.findFreeSpot(array[i], target, array[i].posX, array[i].posY);
                array[i].moveOrder(target[0], target[1]);
            }
        }
    }

    static void enterMode(final boolean hw)
    {
        // The panel's scroll position is saved here and restored at the end, because the relayout
        // below would reset it.
        int scroll = 0;
        if (Game.panelScroll != null && Game.panelScroll[0] != null) {
            scroll = Game.panelScroll[0][8];
        }
        if (hw && Game.tutorialStep == 24) {
            Game.tutorialAdvance = true;
        }
        Game.shopMode = hw;
        if (hw) {
            Game.shopTab = 1;
            Game.setShopMode(hw);
            if (Game.panelScroll[0] != null) {
                Ui.lockScroll(0, 1);
            }
            Ui.setVisible(22, 180, false);
            Ui.setVisible(22, 181, false);
            Game.screenElements[22][170][6] = 141;
            Ui.setVisible(22, 106, hw);
            Ui.setVisible(22, 115, hw);
            Ui.setVisible(22, 124, hw);
            Ui.setVisible(22, 133, hw);
            Ui.setVisible(22, 142, hw);
            Ui.setVisible(22, 151, hw);
            Menu.setEnabled(22, 106, hw);
            Menu.setEnabled(22, 115, hw);
            Menu.setEnabled(22, 124, hw);
            Menu.setEnabled(22, 133, hw);
            Menu.setEnabled(22, 142, hw);
            Menu.setEnabled(22, 151, hw);
            Ui.setVisible(22, 114, hw);
            Ui.setVisible(22, 123, hw);
            Ui.setVisible(22, 132, hw);
            Ui.setVisible(22, 141, hw);
            Ui.setVisible(22, 150, hw);
            Ui.setVisible(22, 159, hw);
            for (int i = 0; i < 6; ++i) {
                // A lock marker is shown for each recipe above the player's level.
                if (Game.playerLevel() >= Game.recipeLevels[Game.recipeScroll + i]) {
                    Ui.setVisible(22, 113 + i * 9, false);
                }
                else {
                    Ui.setVisible(22, 113 + i * 9, true);
                }
            }
        }
        else {
            Game.shopTab = 2;
            Game.setShopMode(hw);
            if (Game.panelScroll[0] != null) {
                Ui.unlockScroll(0, 1);
            }
            Ui.setVisible(22, 180, false);
            Ui.setVisible(22, 181, false);
            Game.screenElements[22][170][6] = 142;
        }
        Ui.setVisible(22, 104, true);
        Ui.setVisible(22, 160, false);
        Menu.setEnabled(22, 160, false);
        Ui.setVisible(22, 161, false);
        Menu.setEnabled(22, 161, false);
        Ui.setVisible(22, 162, false);
        Menu.setEnabled(22, 162, false);
        Ui.setVisible(22, 163, false);
        Ui.setVisible(22, 164, false);
        Ui.setVisible(22, 165, false);
        Ui.setVisible(22, 171, false);
        Ui.setVisible(22, 172, false);
        Ui.setVisible(22, 173, false);
        Ui.setVisible(22, 174, false);
        Ui.setVisible(22, 175, false);
        Ui.setVisible(22, 176, false);
        refreshSlotPanel();
        if (Game.panelScroll != null && Game.panelScroll[0] != null) {
            Game.panelScroll[0][8] = scroll;
        }
    }

    static void setSlotVisible(final int row, final boolean visible)
    {
        final int first = 106 + row * 9;
        for (int i = first; i < first + 9; ++i) {
            Ui.setVisible(22, i, visible);
        }
        if (visible) {
            // The icon comes from the recipe at recipeScroll + row + shopScroll. Both scroll
            // values must stay within the recipe arrays.
            final int icon = 114 + 9 * row;
            Game.screenElements[22][icon][5] = (short)Game.recipeIcons[Game.recipeScroll + row + Game.shopScroll];
            Game.screenElements[22][icon][6] = (short)Game.recipeFrames[Game.recipeScroll + row + Game.shopScroll];
            ScreenManager.preloadIcon(1, Game.screenElements[22][icon][5]);
        }
        if (visible && Game.playerLevel() < Game.recipeLevels[Game.recipeScroll + row + Game.shopScroll]) {
            Ui.setVisible(22, 113 + row * 9, true);
        }
        else {
            Ui.setVisible(22, 113 + row * 9, false);
        }
        Ui.setVisible(22, 112 + row * 9, false);
    }

    static void scrollSlots(final int delta)
    {
        if (Game.panelScroll[1] == null) {
            return;
        }
        Game.recipeScroll += delta;
        final int scroll = Game.panelScroll[1][8];
        for (int i = 0; i < 6; ++i) {
            setSlotVisible(i, true);
        }
        // One scroll step is the pixel gap between row 0 and row 1. With rows 40 pixels apart,
        // delta 1 moves the panel 40 pixels.
        Game.panelScroll[1][8] = scroll + (Game.screenElements[22][115][2] - Game.screenElements[22][106][2]) * delta;
        Ui.updateScroll(1);
    }

    static void initSlotTable()
    {
        Game.recipeCount = 0;
        Game.recipeScroll = 0;
        final IntTable recipes = IntTable.load(22);
        final IntTable items = IntTable.load(1);
        if (recipes != null) {
            Game.recipePrices = new int[recipes.rowCount];
            Game.recipeIds = new int[recipes.rowCount];
            Game.recipeValues = new int[recipes.rowCount];
            Game.recipeRewards = new int[recipes.rowCount];
            Game.recipeDurations = new int[recipes.rowCount];
            Game.recipeIcons = new int[recipes.rowCount];
            Game.recipeFrames = new int[recipes.rowCount];
            Game.recipeLevels = new byte[recipes.rowCount];
        }
        // Column 3 of each table row gives its slot index, and rows with -1 are skipped. Durations
        // are stored in minutes and converted to seconds: 5 becomes 300.
        for (int i = 0; i < recipes.rowCount; ++i) {
            final int index = recipes.values[i][3];
            if (index > -1) {
                Game.recipePrices[index] = recipes.values[i][2];
                Game.recipeIds[index] = recipes.values[i][0];
                // Only item ids below 117 index the item table. Anything else gets value 0 and
                // icon 0.
                if (recipes.values[i][15] != -1 && recipes.values[i][15] < 117) {
                    Game.recipeValues[index] = items.values[recipes.values[i][15]][7];
                }
                else {
                    Game.recipeValues[index] = 0;
                }
                Game.recipeRewards[index] = recipes.values[i][13];
                Game.recipeDurations[index] = recipes.values[i][11] * 60;
                final int item;
                if ((item = recipes.values[i][15]) != -1 && item < 117) {
                    Game.recipeIcons[index] = items.values[item][3];
                    Game.recipeFrames[index] = items.values[item][4];
                    // A frame of -1 means "no frame" and is stored as 0.
                    if (Game.recipeFrames[index] == -1) {
                        Game.recipeFrames[index] = 0;
                    }
                }
                else {
                    Game.recipeIcons[index] = 0;
                    Game.recipeFrames[index] = 0;
                }
                Game.recipeLevels[index] = (byte)recipes.values[i][4];
                ++Game.recipeCount;
            }
        }
    }

    static void buyItem(final int slot)
    {
        final IntTable recipes = IntTable.load(22);
        int row = 0;
        // The recipe row is searched among the first six rows only. When nothing matches, row 0 is
        // used.
        for (int i = 0; i < 6; ++i) {
            if (Game.orderIds[slot] == recipes.values[i][1]) {
                row = i;
                break;
            }
        }
        final int firstItem = recipes.values[row][5];
        final int firstAmount = recipes.values[row][6];
        final int secondItem = recipes.values[row][8];
        final int secondAmount = recipes.values[row][9];
        // Claiming is refused when both amounts together would fill the storage. In that case
        // warning 2 is shown and the stack returns to state 17.
        if (Menu.storageUsed(5) + Unit.sumBonusCounts(2) + firstAmount + secondAmount >= Menu.storageCapacity()) {
            Game.warningType = 2;
            queueAction(17);
        }
        else {
            Game.addItem(0, firstItem, firstAmount);
            Game.addItem(0, secondItem, secondAmount);
            resetTimestamp(slot);
            removeSlot(slot);
        }
    }

    private static void setSlotState(final boolean visible, final int row)
    {
        final int element = 25 + 16 * row;
        // During tutorial step 27 the skip button stays hidden and disabled whatever visible says.
        if (Game.tutorialStep == 28) {
            if (Ui.isVisible(22, element) || Menu.isEnabled(22, element)) {
                Ui.setVisible(22, element, false);
                Menu.setEnabled(22, element, false);
                Menu.invalidate(22);
            }
        }
        else if (Ui.isVisible(22, element) != visible || Menu.isEnabled(22, element) != visible) {
            Ui.setVisible(22, element, visible);
            Menu.setEnabled(22, element, visible);
            Menu.invalidate(22);
        }
    }

    private static void setSlotLabel(final boolean visible, final int row)
    {
        final int button = 16 + 16 * row;
        final int icon = 18 + 16 * row;
        // The panel scroll is saved and restored around the change, because showing or hiding
        // elements relayouts the panel.
        if (Ui.isVisible(22, button) != visible && Game.panelScroll != null && Game.panelScroll[0] != null) {
            final int scroll = Game.panelScroll[0][8];
            Ui.setVisible(22, button, visible);
            Menu.setEnabled(22, button, visible);
            Ui.setVisible(22, icon, visible);
            Ui.setVisible(22, 17 + 16 * row, visible);
            setLabel(Integer.toString(Game.orderSkipCosts[row + Game.orderScroll + Game.listOffset]), 22, 17 + 16 * row);
            Menu.invalidate(22);
            Game.panelScroll[0][8] = scroll;
        }
    }

    private static void setSlotBuy(final boolean visible, final int row)
    {
        final int icon = 20 + 16 * row;
        final int button = 19 + 16 * row;
        if (Ui.isVisible(22, button) != visible || Menu.isEnabled(22, button) != visible) {
            final int scroll = Game.panelScroll[0][8];
            Ui.setVisible(22, icon, visible);
            Ui.setVisible(22, button, visible);
            Menu.setEnabled(22, button, visible);
            Game.panelScroll[0][8] = scroll;
            Menu.invalidate(22);
        }
    }

    static void resetTimestamp(final int slot)
    {
        final long now = System.currentTimeMillis() / 1000L;
        Game.orderDurations[slot] = 0;
        Game.orderStartTimes[slot] = now;
    }

    /**
     * Later orders shift down by one to close the gap, and the last entry is reset to empty
     * values. The count never goes below 0.
     */
    static void removeSlot(final int slot)
    {
        for (int i = slot; i < Game.activeOrderCount - 1; ++i) {
            Game.orderIds[i] = Game.orderIds[i + 1];
            Game.orderNames[i] = Game.orderNames[i + 1];
            Game.orderDurations[i] = Game.orderDurations[i + 1];
            Game.orderStartTimes[i] = Game.orderStartTimes[i + 1];
            Game.orderWaits[i] = Game.orderWaits[i + 1];
            Game.orderIcons[i] = Game.orderIcons[i + 1];
            Game.orderFrames[i] = Game.orderFrames[i + 1];
            Game.orderSkipCosts[i] = Game.orderSkipCosts[i + 1];
            Game.orderTimeTexts[i] = Game.orderTimeTexts[i + 1];
            Game.orderStates[i] = Game.orderStates[i + 1];
        }
        if (Game.activeOrderCount > 0) {
            Game.orderIds[Game.activeOrderCount - 1] = 0;
            Game.orderNames[Game.activeOrderCount - 1] = 0;
            Game.orderDurations[Game.activeOrderCount - 1] = 0;
            Game.orderStartTimes[Game.activeOrderCount - 1] = 0L;
            Game.orderWaits[Game.activeOrderCount - 1] = 0;
            Game.orderIcons[Game.activeOrderCount - 1] = -1;
            Game.orderFrames[Game.activeOrderCount - 1] = 0;
            Game.orderSkipCosts[Game.activeOrderCount - 1] = 0;
            Game.orderTimeTexts[Game.activeOrderCount - 1] = "";
            Game.orderStates[Game.activeOrderCount - 1] = 0;
        }
        --Game.activeOrderCount;
        if (Game.activeOrderCount < 0) {
            Game.activeOrderCount = 0;
        }
        refreshSlotPanel();
        Menu.invalidate(22);
        Hud.refresh();
    }

    static void selectSlot(final int slot)
    {
        // A new claim is ignored while the previous order's icon is still falling.
        if (Game.orderFlying) {
            return;
        }
        final IntTable recipes = IntTable.load(22);
        int row = 0;
        for (int i = 0; i < 6; ++i) {
            if (Game.orderIds[slot] == recipes.values[i][1]) {
                row = i;
                break;
            }
        }
        // Nothing happens unless the cost can be paid.
        if (!Farm.spend(1, row)) {
            return;
        }
        final int reward = recipes.values[row][13];
        Farm.addXp(reward);
        Game.lastReward = reward;
        Popups.animateOrder(slot - Game.orderScroll - Game.listOffset);
        Game.spawnReward(Game.orderIds[slot], 1, 18);
        final int visibleRow = slot - Game.orderScroll - Game.listOffset;
        // The falling copy (element 26 + 16 * row) takes the icon of the order and replaces it on
        // screen. updateSlotTimers animates it.
        Game.screenElements[22][26 + visibleRow * 16][5] = Game.screenElements[22][27 + visibleRow * 16][5];
        Game.screenElements[22][26 + visibleRow * 16][6] = Game.screenElements[22][27 + visibleRow * 16][6];
        Ui.setVisible(22, 26 + visibleRow * 16, true);
        Ui.setVisible(22, 27 + visibleRow * 16, false);
        Game.orderFlying = true;
        Game.flyFrame = 0;
        Game.flyRow = visibleRow;
    }

    static void scrollPosition(final int delta)
    {
        Game.orderScroll += delta;
        final int scroll = Game.panelScroll[0][8];
        refreshSlotPanel();
        Game.panelScroll[0][8] = scroll + (Game.screenElements[22][28][2] - Game.screenElements[22][12][2]) * delta;
        Ui.updateScroll(0);
    }

    private static void showSlotEntry(final int row)
    {
        Ui.setVisible(22, 12 + row * 16, true);
        Menu.setEnabled(22, 12 + row * 16, true);
        Ui.setVisible(22, 21 + row * 16, true);
        Ui.setVisible(22, 22 + row * 16, true);
        if (!Game.shopMode && Game.tutorialTask == 160) {
            Menu.setEnabled(22, 22 + row * 16, true);
        }
        else {
            Menu.setEnabled(22, 22 + row * 16, false);
        }
        Ui.setVisible(22, 23 + row * 16, true);
        if (!Game.shopMode) {
            // The unlock price is placed on the row just after the last owned slot.
            Ui.setVisible(22, 24 + (Game.orderSlots - Game.orderScroll - Game.listOffset) * 16, true);
            setLabel(Integer.toString(Game.slotUnlockPrice(Game.orderSlots + 1)), 22, 24 + (Game.orderSlots - Game.orderScroll - Game.listOffset) * 16);
        }
    }

    private static void updateSlotView(final int row, final boolean visible)
    {
        final int first = 12 + row * 16;
        Ui.setVisible(22, 12 + row * 16, visible);
        Menu.setEnabled(22, 12 + row * 16, visible);
        Ui.setVisible(22, 27 + row * 16, visible);
        Ui.setVisible(22, 21 + row * 16, false);
        Ui.setVisible(22, 22 + row * 16, false);
        Menu.setEnabled(22, 22 + row * 16, false);
        Ui.setVisible(22, 23 + row * 16, false);
        Ui.setVisible(22, 14 + row * 16, false);
        Ui.setVisible(22, 15 + row * 16, false);
        Ui.setVisible(22, 24 + row * 16, false);
        // Rows with an active order show its name and timer. Unused but existing rows are marked
        // as empty (name 197, state 1).
        if (Game.orderScroll + row + Game.listOffset < Game.activeOrderCount) {
            Ui.setVisible(22, 14 + row * 16, false);
            Ui.setVisible(22, 15 + row * 16, visible);
            setLabel(getText(Game.orderNames[row + Game.orderScroll]), 22, 15 + row * 16);
            if (!Game.shopMode) {
                Ui.setVisible(22, 24 + row * 16, visible);
                setLabel(Game.orderTimeTexts[row + Game.orderScroll + Game.listOffset], 22, 24 + row * 16);
            }
        }
        else if (Game.orderScroll + row + Game.listOffset < Game.maxOrderSlots) {
            for (int i = first; i < first + 16; ++i) {
                Ui.setVisible(22, i, false);
            }
            Ui.setVisible(22, 12 + row * 16, visible);
            Menu.setEnabled(22, 12 + row * 16, visible);
            if (Game.orderScroll + row + Game.listOffset < Game.maxOrderSlots) {
                Game.orderNames[Game.orderScroll + row + Game.listOffset] = 197;
                Game.orderStates[Game.orderScroll + row + Game.listOffset] = 1;
            }
            if (!Game.shopMode && row + Game.orderScroll < Game.maxOrderSlots && row + Game.orderScroll < Game.orderSlots) {
                Ui.setVisible(22, 14 + row * 16, visible);
                setLabel(getText(Game.orderNames[row + Game.orderScroll + Game.listOffset]), 22, 14 + row * 16);
            }
        }
        if (visible && row < 5 && Game.orderScroll + row + Game.listOffset < Game.maxOrderSlots) {
            final int icon = 27 + 16 * row;
            final int flyingIcon = 26 + 16 * row;
            if (Game.orderIcons[Game.orderScroll + row] > 0) {
                Game.screenElements[22][icon][5] = (short)Game.orderIcons[Game.orderScroll + row + Game.listOffset];
                Game.screenElements[22][flyingIcon][5] = (short)Game.orderIcons[Game.orderScroll + row + Game.listOffset];
                Game.screenElements[22][icon][6] = (short)Game.orderFrames[Game.orderScroll + row + Game.listOffset];
                Game.screenElements[22][flyingIcon][6] = (short)Game.orderFrames[Game.orderScroll + row + Game.listOffset];
            }
            else {
                Game.screenElements[22][icon][10] = 0;
                Game.screenElements[22][flyingIcon][10] = 0;
            }
            ScreenManager.preloadIcon(1, Game.screenElements[22][icon][5]);
        }
        setSlotLabel(false, row);
    }

    static void refreshSlotPanel()
    {
        int visibleRows;
        if (Game.orderSlots == Game.maxOrderSlots) {
            // When all slots are owned, only owned rows are shown. Otherwise one extra row offers
            // the next slot. For example, with 4 of 6 slots and offset 0 there are 3 rows, and
            // with 2 of 6 there are (2 + 1) % 3 = 0 rows.
            visibleRows = Game.orderSlots - Game.listOffset >= 3 ? 3 : Game.orderSlots % 3;
        }
        else {
            visibleRows = Game.orderSlots + 1 - Game.listOffset >= 3 ? 3 : (Game.orderSlots + 1) % 3;
        }
        for (int i = 0; i < visibleRows; ++i) {
            updateSlotView(i, true);
        }
        for (int j = visibleRows; j < 3; ++j) {
            updateSlotView(j, false);
        }
        // The purchase entry appears on the first row past the owned slots, when that row is
        // visible.
        if (Game.orderSlots - Game.listOffset < 3 && Game.orderSlots < Game.maxOrderSlots) {
            showSlotEntry(Game.orderSlots - Game.listOffset);
        }
        Ui.layout(22);
    }

    static void nullSlotArrays()
    {
        Game.orderIds = null;
        Game.orderNames = null;
        Game.orderDurations = null;
        Game.orderStartTimes = null;
        Game.orderWaits = null;
        Game.orderIcons = null;
        Game.orderFrames = null;
        Game.orderSkipCosts = null;
        Game.orderTimeTexts = null;
        Game.orderStates = null;
    }

    static void allocSlotArrays()
    {
        Game.orderIds = new int[Game.maxOrderSlots];
        Game.orderNames = new int[Game.maxOrderSlots];
        Game.orderDurations = new int[Game.maxOrderSlots];
        Game.orderStartTimes = new long[Game.maxOrderSlots];
        Game.orderWaits = new int[Game.maxOrderSlots];
        Game.orderIcons = new int[Game.maxOrderSlots];
        Game.orderFrames = new int[Game.maxOrderSlots];
        Game.orderSkipCosts = new int[Game.maxOrderSlots];
        Game.orderTimeTexts = new String[Game.maxOrderSlots];
        Game.orderStates = new byte[Game.maxOrderSlots];
    }

    static void resetSlotState()
    {
        Game.orderSlots = 3;
        Game.activeOrderCount = 0;
        Game.orderScroll = 0;
        Game.orderIds = null;
        Game.orderNames = null;
        Game.orderDurations = null;
        Game.orderStartTimes = null;
        Game.orderWaits = null;
        Game.orderIcons = null;
        Game.orderFrames = null;
        Game.orderStates = null;
        Game.orderSkipCosts = null;
        Game.orderTimeTexts = null;
        Game.shopOpen = false;
        Game.recipeCount = 0;
        Game.recipeScroll = 0;
        Game.recipePrices = null;
        Game.recipeIds = null;
        Game.recipeValues = null;
        Game.recipeRewards = null;
        Game.recipeDurations = null;
        Game.recipeIcons = null;
        Game.recipeFrames = null;
        Game.recipeLevels = null;
        Game.shopMode = true;
        Game.shopSubTab = 0;
        Game.shopTab = 0;
    }

    // order states: 1 empty, 2 waiting, 3 running, 4 done
    static void updateSlotTimers()
    {
        for (int i = 0; i < 3; ++i) {
            Orders.setSkipButton(false, i);
            Orders.setCollectButton(false, i);
        }
        int rows = 0;
        // At most three rows are updated, one for each visible active order.
        if (Game.activeOrderCount - Game.listOffset > 0) {
            rows = Game.activeOrderCount - Game.listOffset >= 3 ? 3 : Game.activeOrderCount % 3;
        }
        for (int k = 0; k < rows; ++k) {
            if (Game.orderScroll + k + Game.listOffset < Game.activeOrderCount && k < 5) {
                if (!Game.shopMode && k + Game.orderScroll < Game.maxOrderSlots) {
                    setLabel(Game.orderTimeTexts[k + Game.orderScroll + Game.listOffset], 22, 24 + 16 * k);
                    if (Ui.isVisible(22, 16 + 16 * k)) {
                        setLabel(Integer.toString(Game.orderSkipCosts[k + Game.orderScroll + Game.listOffset]), 22, 17 + 16 * k);
                    }
                    Ui.setVisible(22, 14 + k * 16, false);
                }
            }
            else if (!Game.shopMode && k + Game.orderScroll < 3) {
                setLabel(getText(Game.orderNames[k + Game.orderScroll + Game.listOffset]), 22, 14 + 16 * k);
            }
            final long now = System.currentTimeMillis() / 1000L;
            final int index = k + Game.listOffset;
            // An order past its end time is done: collect is shown and skip is hidden. The ready
            // sound plays once, when the collect button first appears.
            if (now > Game.orderStartTimes[index] + Game.orderDurations[index]) {
                final int button = 19 + 16 * index;
                if ((!Ui.isVisible(22, button) || !Menu.isEnabled(22, button)) && Game.orderStates[index] == 3) {
                    Game.playUiSound(36);
                }
                setSlotBuy(true, k);
                setSlotLabel(false, k);
                setSlotState(false, k);
                Game.orderTimeTexts[index] = "";
                Game.orderSkipCosts[index] = 0;
                Game.orderStates[index] = 4;
                if (Game.tutorialStep == 28) {
                    Game.tutorialAdvance = true;
                }
            }
            else if (now > Game.orderStartTimes[index] && now < Game.orderStartTimes[index] + Game.orderDurations[index]) {
                setSlotBuy(false, k);
                setSlotLabel(true, k);
                setSlotState(true, k);
                final int remaining = Game.orderDurations[index] - (int)(now - Game.orderStartTimes[index]);
                Game.orderSkipCosts[index] = Menu.skipCost(remaining);
                Game.orderTimeTexts[index] = formatDuration(remaining);
                Game.orderStates[index] = 3;
            }
            else if (now < Game.orderStartTimes[index]) {
                setSlotBuy(false, k);
                setSlotLabel(false, k);
                setSlotState(true, k);
                Game.orderTimeTexts[index] = getText(189);
                Game.orderSkipCosts[index] = Game.orderWaits[index];
                Game.orderStates[index] = 2;
                Game.orderStartTimes[index] = now;
            }
        }
        if (Game.orderSlots - Game.listOffset < 3 && Game.orderSlots < Game.maxOrderSlots && !Game.shopMode) {
            setLabel(Integer.toString(Game.slotUnlockPrice(Game.orderSlots + 1)), 22, 24 + (Game.orderSlots - Game.listOffset) * 16);
        }
        // a finished order's icon falls off the screen before the slot is removed
        if (Game.orderFlying) {
            // Each frame the icon moves 4 pixels right and frame² pixels down. At frame 10 it is
            // 40 pixels right and 100 pixels down. The order is removed once the icon passes the
            // bottom of the screen.
            ++Game.flyFrame;
            Game.screenElements[22][26 + Game.flyRow * 16][2] = (short)(Game.screenElements[22][27 + Game.flyRow * 16][2] + 4 * Game.flyFrame);
            Game.screenElements[22][26 + Game.flyRow * 16][3] = (short)(Game.screenElements[22][27 + Game.flyRow * 16][3] + Game.flyFrame * Game.flyFrame);
            if (Game.screenElements[22][26 + Game.flyRow * 16][3] > Game.screenHeight()) {
                Ui.setVisible(22, 26 + Game.flyRow * 16, false);
                Game.orderFlying = false;
                Game.flyFrame = 0;
                removeSlot(Game.flyRow + Game.listOffset);
            }
        }
    }
}
