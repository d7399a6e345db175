/**
 * Per-frame drawing of all unit lists, counting by card type and slot state
 * updates from the current level.
 */
public final class NodeRefresh {

	/**
	 * Draws lists 0 to 4 in that order, and only after all drawing clears refreshPending and sets
	 * clipCount back to 0, so the next frame's clip rectangles start again at row 0.
	 */
	static void refreshAll() {

		// draw all lists
		for (int i = 0; i < 5; i++) {
			NodeOps.drawList(i);
		}

		GameState.refreshPending = false;

		// reset clipRects
		NodeOps.resetCounter();

	}

	// counts units with the given card type and flag 0x200 set
	static int countByCard(int listId, int cardType) {

		int count = 0;
		// An empty list gives 0.
		for (Unit curr = Unit.units[listId]; curr != null; curr = curr.next) {
			if (curr.cardType == cardType) {

				if (curr.hasFlags(0x200)) {
					count++;
				}
			}
		}

		return count;
	}

	// updates the type 50 units of list 0 from the current level
	static void updateSlots() {

		Unit curr = Unit.units[0];

		int level;
		// Game mode 0 reads mainLevel and every other mode reads altLevel.
		if (GameState.gameMode == 0) {
			level = GameState.mainLevel;
		} else {
			level = GameState.altLevel;
		}

		while (curr != null) {
			if (curr.type == 50) {
				// Each subtype from 0 to 8 has its own level threshold, and units with other
				// subtypes are left as they are. For example, at level 3 subtype 3 gets flag 8
				// because 3 < 3 is false, while subtype 4 loses flag 8 because 3 < 5.
				switch (curr.subtype) {

				case 0:
					curr.clearDrawn();
					if (level < 2) {
						curr.clearFlags(8);
					} else {
						curr.addFlags(8);
					}
					break;

				// Subtypes 1 and 7 switch their model instead of flag 8. For example, at level 4
				// subtype 1 moves from model 128, frame 1 to model 130, frame 0.
				case 1:
					curr.clearDrawn();
					if (level < 4) {
						curr.modelId = 128;
						curr.modelFrame = 1;
					} else {
						curr.modelId = 130;
						curr.modelFrame = 0;
					}

					break;

				case 2:
					curr.clearDrawn();
					if (level < 1) {
						curr.clearFlags(8);
					} else {
						curr.addFlags(8);
					}

					break;

				case 3:
					curr.clearDrawn();
					if (level < 3) {
						curr.clearFlags(8);
					} else {
						curr.addFlags(8);
					}

					break;

				case 4:
					curr.clearDrawn();
					if (level < 5) {
						curr.clearFlags(8);
					} else {
						curr.addFlags(8);
					}

					break;

				case 5:
					curr.clearDrawn();
					if (level < 6) {
						curr.clearFlags(8);
					} else {
						curr.addFlags(8);
					}

					break;

				case 6:
					curr.clearDrawn();
					if (level < 7) {
						curr.clearFlags(8);
					} else {
						curr.addFlags(8);
					}

					break;

				case 7:
					curr.clearDrawn();
					if (level < 8) {
						curr.modelId = 128;
						curr.modelFrame = 2;
					} else {
						curr.modelId = 136;
						curr.modelFrame = 0;
					}

					break;

				case 8:
					curr.clearDrawn();
					if (level < 9) {
						curr.clearFlags(8);
					} else {
						curr.addFlags(8);
					}

					break;

				}
			}

			curr = curr.next;
		}

	}
}
