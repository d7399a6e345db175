/**
 * Counting by subtype range and mapping of event codes to unit types.
 */
public final class IdMapper {

	/**
	 * Counts only odd subtypes; the range bounds are inclusive.
	 */
	static int countInRange(int listId, int type, int minSub, int maxSub) {

		int count = 0;
		for (Unit curr = Unit.units[listId]; curr != null; curr = curr.next) {
			if (curr.type == type) {

				if (curr.hasFlags(0x200)) {

					if ((curr.subtype % 2) == 1) {
						if (curr.subtype >= minSub && curr.subtype <= maxSub) {
							count++;
						}
					}
				}
			}
		}

		return count;
	}

	// maps a code range to a unit type, -1 if the code is in no known range
	static int mapCode(int code) {

		// && binds tighter than ||, so this covers two separate ranges: 1000 to 1999 and 10000 to
		// 10999.
		if (code >= 1000 && code < 2000 || code >= 10000 && code < 11000) {
			return 50;
		} else if (code >= 2000 && code < 3000) {
			return 54;
		} else if (code >= 3000 && code < 4000) {
			return 49;
		} else if (code >= 7000 && code < 8000) {
			return 20;
		} else if (code >= 25000 && code < 26000) {
			return 48;
		}
		return -1;

	}
}
