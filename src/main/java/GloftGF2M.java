import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftGF2M extends MIDlet 
{
	public static GloftGF2M instance;
	public static GameState gameController;

	public GloftGF2M(){
		instance = this;
	}

	public void startApp()
	{
		if (gameController != null)
			return;
		
		// The background canvas is painted synchronously before GameState is built, so something
		// is on screen while loading runs.
		BackgroundCanvas screen = new BackgroundCanvas();
		screen.setFullScreenMode(true); 
		Display.getDisplay(this).setCurrent(screen);
		
		screen.repaint();
		screen.serviceRepaints();

		gameController = new GameState(this, Display.getDisplay(this));
		gameController.start();
	}

	public void pauseApp()
	{
		gameController.pause();
	}

	public void destroyApp(boolean unconditional)
	{
		if (gameController != null)
		{
			// A pending bonus of the current state is credited before saving, so quitting
			// mid-screen does not lose it.
			if(GameController.currentState() == 31)
			{
				if(GameState.pendingCoins > 0)
					GameEngine.addCoins(GameState.pendingCoins);
				if(GameState.pendingExp > 0)
					GameEngine.processLevelGains(GameState.pendingExp);
			}
			if(GameController.currentState() == 8)
			{
				if(GameState.bonusAmount > 0)
					GameEngine.addCoins(GameState.bonusAmount);
				if(GameState.rewardAmount > 0)
					GameEngine.processLevelGains(GameState.rewardAmount);
			}
			if(GameController.currentState() == 27)
			{
				GameController.removeSlot(GameState.removingIndex + GameState.listOffset);
			}
			// The state is saved before release.
			GameState.saveState();
			GameState.release();
		}
	}
}
