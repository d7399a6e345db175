/**
 * Queries over the unit lists.
 */
public final class NodeQueries {

	// counts units of a type (-1 for any) with flag 0x200 set
	static int countMatching(int listId, int type) {

		int count = 0;
		for (Unit curr = Unit.units[listId]; curr != null; curr = curr.next) {
			if (type == -1 || curr.type == type) {
				if (curr.hasFlags(0x200)) {
					count++;
				}
			}
		}

		return count;
	}

	static Unit pickAny(int listId) {
		return Unit.pickUnit(listId, -1);
	}

	static int findByType(int listId, int type, Unit out[], int max) {
		return Unit.collectSubtype(listId, type, -1, out, max);
	}

}
