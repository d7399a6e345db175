import javax.microedition.lcdui.Graphics;

/**
 * Visibility test of a rectangle against the current clip area.
 */

public final class ViewportCheck {

	static boolean isVisible(Graphics g, int x, int y, int w, int h) {

		int curClipX = MathUtil.clipX(g);
		int curClipY = MathUtil.clipY(g);

		int curClipW = MathUtil.clipWidth(g);
		int curClipH = MathUtil.clipHeight(g);

		// option 13 scales the size by percentages
		if (MathUtil.hasOption(13)) {

			// Integer division rounds down; for example w 10 at 130% gives 13.
			w = (w * MathUtil.scaleX()) / 100;
			h = (h * MathUtil.scaleY()) / 100;

		} else if (MathUtil.hasOption(15)) {
			// option 15 treats every rectangle as visible

			return true;
		}

		// check if the rectangle intersects the clip area
		if ((x + w >= curClipX && y + h >= curClipY && x < (curClipX + curClipW)
				&& y < (curClipY + curClipH))) {

			return true;
		}

		return false;

	}
}
