/**
 * Sorted insertion, counting, clip counter reset and per-list drawing for the
 * unit lists.
 */
public final class NodeOps {

	/**
	 * Keeps the list in ascending key order. A new node goes after existing nodes with an equal
	 * key, because the scan moves on only while the key is strictly greater.
	 */
	static void insertSorted(Unit node, int listId) {
		node.targetIndex = listId;
		// The key is stored in storedSortKey so resortList can later see which nodes changed.
		node.storedSortKey = node.sortKey();

		Unit prev = null;
		Unit curr;

		for (curr = Unit.units[listId]; curr != null && node.storedSortKey > curr.sortKey(); curr = curr.next) {
			prev = curr;
		}

		node.prev = prev;
		node.next = curr;

		if (prev == null) {
			Unit.units[listId] = node;
		} else {
			prev.next = node;
		}

		if (curr != null) {
			curr.prev = node;
		}
	}

	// counts units of a type with odd subtype and flags 0x200 and 0x800 set
	static int countActive(int listId, int type) {

		int count = 0;
		for (Unit curr = Unit.units[listId]; curr != null; curr = curr.next) {
			if (curr.type == type) {

				if (curr.hasFlags(0x200)) {
					if ((curr.subtype % 2) == 1) {

						if (curr.hasFlags(0x800)) {
							count++;
						}
					}
				}
			}
		}

		return count;
	}

	static void resetCounter() {
		Unit.clipCount = 0;
	}

	/**
	 * Each pass covers the whole list before the next starts, so every effect is drawn below every
	 * background, unit and overlay of that list.
	 */
	static void drawList(int listId) {

		for (Unit curr = Unit.units[listId]; curr != null; curr = curr.next) {
			curr.drawEffects();
		}

		for (Unit curr = Unit.units[listId]; curr != null; curr = curr.next) {
			curr.drawBackground();
		}

		for (Unit curr = Unit.units[listId]; curr != null; curr = curr.next) {
			curr.drawUnit();
		}

		for (Unit curr = Unit.units[listId]; curr != null; curr = curr.next) {
			curr.drawOverlay();
		}

	}

}
