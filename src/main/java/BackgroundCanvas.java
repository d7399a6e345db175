import javax.microedition.lcdui.Graphics;

/** Fills the screen with black. */
final class BackgroundCanvas extends BaseCanvas {
	@Override
	public final void renderFrame(Graphics g) {
		// Called for every frame.
		g.setColor(0x000000);
		// width and height are swapped when Config.swapScreenSize is set
		if (Config.swapScreenSize)
			g.fillRect(0, 0, MathUtil.screenHeight(), MathUtil.screenWidth());
		else
			g.fillRect(0, 0, MathUtil.screenWidth(), MathUtil.screenHeight());
	}
}
