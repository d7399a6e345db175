/**
 * Dispatches the effects of the type 47 units in list 2 and ticks all unit
 * lists.
 */
public final class NodeEvents {

	static void dispatchEvents() {
		Unit curr = Unit.units[2];

		while (curr != null) {
			if (curr.type == 47) {

				if (curr != null && curr.effectType == 10) {
					GameEngine.processLevelGains(curr.itemCode);
				} else if (curr.effectType == 9) {
					GameEngine.addCoins(curr.itemCode);
				} else if (curr.effectType == 2) {
					GameState.addEnergy(curr.itemCode);
				} else if (curr.effectType == 29) {
					// low 16 bits select the effect, high 16 bits carry its
					// value
					int lowParam = curr.itemCode & 0xFFFF;
					// The mask keeps the high bits and the shift is signed, so for values of
					// 0x8000 and above the result is negative.
					int highParam = (curr.itemCode & 0xFFFF0000) >> 16;

					if (lowParam == 110) {

						GameState.addTickets(highParam);
					} else if (lowParam == 5) {
						GameEngine.advanceTimer(highParam);

					} else if (lowParam < 111 || lowParam > 116) {
						if (lowParam >= 1 && lowParam <= 26) {
							GameState.addItem(0, lowParam, highParam);
						}
					}
				}
			}

			curr = curr.next;
		}

	}

	private static void tickList(int listId) {
		Unit curr = Unit.units[listId];

		while (curr != null) {
			// next is saved first because updateByType may unlink the current unit.
			Unit next = curr.next;

			curr.updateByType();
			curr = next;

		}
	}

	static void tickAll() {
		for (int i = 0; i < 5; i++) {
			tickList(i);
		}
	}

}
