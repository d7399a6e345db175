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
				if(GameState.coinBonusA > 0)
					GameEngine.addCoins(GameState.coinBonusA);
				if(GameState.levelBonusA > 0)
					GameEngine.processLevelGains(GameState.levelBonusA);
			}
			if(GameController.currentState() == 8)
			{
				if(GameState.coinBonusB > 0)
					GameEngine.addCoins(GameState.coinBonusB);
				if(GameState.levelBonusB > 0)
					GameEngine.processLevelGains(GameState.levelBonusB);
			}
			if(GameController.currentState() == 27)
			{
				GameController.removeSlot(GameState.removedSlot + GameState.removedSlotOffset);
			}
			// The state is saved before release.
			GameState.saveState();
			GameState.release();
		}
	}
}
