/**
 * Loads integer tables from the packed game data. Each table has a row count,
 * a column count and a byte width per column; selected tables are cached.
 */

public final class IntTable {

	public int rowCount;

	public int columnCount;

	public int values[][];

	public static IntTable[] cache = new IntTable[34];

	// whether loading opens pack /9 before and closes it after
	public static boolean opensPack = true;

	public static int[] cachedIds = { 8, 18, 24, 2, 0, 3, 11, 4, 15, 9 };

	/**
	 * Uses the static opensPack flag to decide whether the pack is opened and closed around the load.
	 */
	public static IntTable load(int index) {

		return loadTable(index, opensPack);

	}

	private static IntTable loadTable(int index, boolean opensPack) {

		// return the cached table if present
		if (cache[index] != null) {
			// No bounds check is made; index must be below 34.
			return cache[index];
		}

		// fetch the data and allocate the object fields
		if (opensPack) {
			MathUtil.openPack("/9"); //$NON-NLS-1$
		}

		IntTable data = new IntTable();
		byte[] rawData = MathUtil.packData(index);

		int offset = 0;
		data.rowCount = MathUtil.readInt(rawData, offset);

		offset += 4;
		data.columnCount = MathUtil.readInt(rawData, offset);

		offset += 4;

		// If either count is 0 or less, values stays null and the table still gets cached.
		if (data.rowCount > 0 && data.columnCount > 0) {

			// read the byte width of each column
			byte[] columnWidths = new byte[data.columnCount];

			for (int i = 0; i < data.columnCount; i++) {
				columnWidths[i] = rawData[offset];
				offset++;
			}

			// allocate memory for data value array
			data.values = new int[data.rowCount][data.columnCount];

			for (int i = 0; i < data.rowCount; i++) {
				for (int j = 0; j < data.columnCount; j++) {
					switch (columnWidths[j]) {
					case 0x01:
						// if byte, assign 1 byte
						data.values[i][j] = rawData[offset];
						break;

					case 0x02:
						// assign a short
						data.values[i][j] = MathUtil.readShort(rawData, offset);
						break;

					case 0x04:
						// assign an integer
						data.values[i][j] = MathUtil.readInt(rawData, offset);
						break;

					// An unknown width stores 0 and still advances offset by that width, so a
					// width of 3, for example, skips 3 bytes.
					default:
						break;
					}

					// offset moves by the width byte even for the 1-byte case, so each row uses
					// the sum of the column widths.
					offset += columnWidths[j];

				}

				// per-table column corrections, applied row by row
				if (!GameState.skipPatches) {
					// Runs after each row is fully read, so column j+1 already holds its value
					// when it is copied.
					patchRow(index, i, data);

				}

			}

		}
		if (opensPack) {
			MathUtil.closePack();
		}

		// cache the object for future use if necessary
		if (isCached(index)) {
			// Only ids listed in cachedIds are stored; other tables are parsed again on every
			// load.
			cache[index] = data;
		}

		// return the parsed data
		return data;

	}

	// copies columns from their right neighbour for specific tables
	private static void patchRow(int index, int i, IntTable data) {

		switch (index) {

		case 0:
			data.values[i][15] = data.values[i][15 + 1];
			break;

		case 1:
		{
			data.values[i][5] = data.values[i][5 + 1];
			data.values[i][7] = data.values[i][7 + 1];
		}

			break;

		// The second line repeats the first and changes nothing.
		case 2:
			data.values[i][12] = data.values[i][12 + 1];
			data.values[i][12] = data.values[i][12 + 1];

			break;

		case 3:
			data.values[i][15] = data.values[i][15 + 1];
			data.values[i][31] = data.values[i][31 + 1];
			data.values[i][13] = data.values[i][13 + 1];
			break;

		case 4:
			data.values[i][19] = data.values[i][19 + 1];
			break;

		case 6:
			data.values[i][8] = data.values[i][8 + 1];
			data.values[i][10] = data.values[i][10 + 1];

			break;

		case 7:
			data.values[i][16] = data.values[i][16 + 1];
			break;

		case 12:
			break;

		case 20:
			data.values[i][1] = data.values[i][1 + 1];
			break;

		case 22:
			data.values[i][13] = data.values[i][13 + 1];
			break;

		default:
			break;

		}
	}

	// helper method to check if data table must be cached or not
	private static boolean isCached(int tableIndex) {
		for (int i = 0; i < cachedIds.length; i++) {
			if (tableIndex == cachedIds[i]) {
				return true;
			}
		}
		return false;
	}

}
