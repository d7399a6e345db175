/**
 * Allocates the frame tables of ImageScaler.
 */
public final class ArrayInit {

	// allocate the frame arrays of one slot, frame ids start as -1
	static void initSlot(int slot, int frameCount) {

		// Every frame id starts as -1, and loadedCounts is left unchanged.
		ImageScaler.frameCounts[slot] = frameCount;
		ImageScaler.frameIds[slot] = new short[frameCount];
		ImageScaler.frames[slot] = new ImageScaler[frameCount];
		for (int i = 0; i < ImageScaler.frameIds[slot].length; i++) {
			ImageScaler.frameIds[slot][i] = -1;
		}
	}

	/**
	 * initSlot must then run for each slot before it is used; until then the slot rows are null.
	 */
	static void initArrays(int totalArrays) {
		ImageScaler.frameIds = new short[totalArrays][];
		ImageScaler.frames = new ImageScaler[totalArrays][];
		ImageScaler.loadedCounts = new int[totalArrays];
		ImageScaler.frameCounts = new int[totalArrays];
	}

}
