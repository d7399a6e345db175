/**
 * Unlinking units from their list and re-sorting a list after sort keys have
 * changed.
 */
public final class NodeSorter {

	static void unlink(Unit node) {

		if (node.hasFlags(0x1000000)) {

			node.clearDrawn();
		}

		if (node.prev != null) {
			node.prev.next = node.next;
		} else {
			// A head node whose targetIndex is negative is not in any list, so no list head is
			// updated.
			if (node.targetIndex >= 0) {
				Unit.units[node.targetIndex] = node.next;
			}
		}

		if (node.next != null) {
			node.next.prev = node.prev;
		}

		// Marks the node as unlinked; a second unlink then leaves every list alone.
		node.targetIndex = -1;
		node.prev = node.next = null;
	}

	/**
	 * Only nodes whose key changed are moved. Nodes that stay keep their relative order, and the
	 * moved ones are inserted again one by one.
	 */
	static void resortList(int listId) {

		Unit pending = null;
		Unit curr = Unit.units[listId];

		while (curr != null) {
			Unit next = curr.next;

			int newKey = curr.sortKey();

			if (newKey != curr.storedSortKey) {
				curr.storedSortKey = newKey;

				// take the node out and collect it for reinsertion
				unlink(curr);
				// Reuses next, which unlink just cleared, as a link in the pending stack; the
				// list's own successor was saved beforehand.
				curr.next = pending;
				pending = curr;
			}

			curr = next;

		}

		while (pending != null) {
			Unit next = pending.next;

			// reinsert the node at its sorted position
			NodeOps.insertSorted(pending, listId);

			pending = next;

		}

	}

}
