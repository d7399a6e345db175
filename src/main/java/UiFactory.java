/**
 * Creates units and records clip rectangles.
 */
public final class UiFactory {

	/**
	 * Stores the rectangle in the next row of clipRects. Once 500 rows are used, the counter goes
	 * back to 0, so new rectangles overwrite the earliest ones.
	 */
	static void addClipRect(int left, int top, int right, int bottom) {
		if (Unit.clipCount >= 500) {
			NodeOps.resetCounter();
		}

		Unit.clipRects[Unit.clipCount][0] = left;
		Unit.clipRects[Unit.clipCount][1] = top;
		Unit.clipRects[Unit.clipCount][2] = right;
		Unit.clipRects[Unit.clipCount][3] = bottom;

		Unit.clipCount++;
	}

	static Unit createEntity(int type, int args[]) {
		return Unit.create(type, 0, args);
	}

	static Unit createFireworks(int maxSpawns) {
		// One of the sounds 25..29 plays on every call.
		GameController.playIfEnabled(MathUtil.random(25, 29));

		// With -1 only spawnCount is set and spawnLimit keeps its old value. Any other value
		// restarts the count at 0 with the new limit.
		if (maxSpawns == -1) {
			Unit.spawnCount = -1;
		} else {
			Unit.spawnCount = 0;
			Unit.spawnLimit = maxSpawns;
		}

		// load image 85 if it is not loaded yet
		if (GameState.images[85] == null) {
			Renderer.preloadSprite(0, 85, 0x0f, 0x18);
			MathUtil.openPack("/5"); //$NON-NLS-1$
			GameController.processSpriteRequests(0);
			MathUtil.closePack();
		}

		// An existing type 21 unit in list 0 is reused with a new sprite, so no second one is
		// created.
		if (Unit.countType(0, 21) > 0) {
			Unit existing[] = new Unit[1];
			NodeQueries.findByType(0, 21, existing, 1);
			existing[0].sprite = new AudioControl(GameState.images[85], existing[0].posX, existing[0].posY);
			existing[0].sprite.play(0, 1);
			return existing[0];
		} else {
			int args[] = new int[3];
			// Screen centre in camera space, scaled by 100 / zoom. For example, posX 0, width 240
			// and zoom 200 give (0 + 120) * 100 / 200 = 60.
			args[0] = ((GameState.camera.posX + (MathUtil.screenWidth() >> 1)) * 100) / GameState.zoom;
			args[1] = ((GameState.camera.posY + (MathUtil.screenHeight() >> 1)) * 100) / GameState.zoom;
			args[2] = 255;

			Unit unit = UiFactory.createEntity(21, args);
			unit.sprite = new AudioControl(GameState.images[85], unit.posX, unit.posY);
			unit.sprite.play(0, 1);
			return unit;
		}
	}

}
