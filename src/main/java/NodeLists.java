/**
 * Counting and clearing of the five unit lists. Units are linked through
 * their prev and next pointers and kept in lists indexed by list id.
 */
public final class NodeLists {

	/**
	 * Counts units of the given type in one list that have flag 0x200 set.
	 */
	static int countByType(int listId, int type) {

		int count = 0;

		for (Unit node = Unit.units[listId]; node != null; node = node.next) {

			if (node.type == type) {
				if (node.hasFlags(0x200)) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * unlink() replaces the list head with its successor, so the loop ends once the list is empty.
	 */
	static void drainList(int listId) {
		while (Unit.units[listId] != null) {
			NodeSorter.unlink(Unit.units[listId]);
		}
	}

	static void clearAll() {
		for (int i = 0; i < 5; i++) {
			drainList(i);
		}
	}

}
