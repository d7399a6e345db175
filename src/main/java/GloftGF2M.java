import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftGF2M extends MIDlet 
{
	public static GloftGF2M instance;
	public static GameState canvas;

	public GloftGF2M(){
		instance = this;
	}

	public void startApp()
	{
		if (canvas != null)
			return;
		
		// The background canvas is painted synchronously before GameState is built, so something
		// is on screen while loading runs.
		BackgroundCanvas screen = new BackgroundCanvas();
		screen.setFullScreenMode(true); 
		Display.getDisplay(this).setCurrent(screen);
		
		screen.repaint();
		screen.serviceRepaints();

		canvas = new GameState(this, Display.getDisplay(this));
		canvas.start();
	}

	public void pauseApp()
	{
		canvas.pause();
	}

	public void destroyApp(boolean unconditional)
	{
		if (canvas != null)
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
			// A collected row still falling is removed from its list (orders 27, queue 11), also
			// under the level-up screen (13) that its reward opened.
			int list = GameController.currentState() == 13 ? GameController.peekPrevState() : GameController.currentState();
			if(list == 27 && GameState.entryRemoving)
			{
				GameController.removeSlot(GameState.removingIndex + GameState.orderScroll + GameState.scrollIndex);
			}
			if(list == 11 && GameState.entryRemoving)
			{
				Stages.removeQueuedEntry(GameState.removingIndex + GameState.listScroll + GameState.scrollIndex);
			}
			// A piece still held is given up as the back key gives it up (GameRules.handleInput): a
			// copy not yet paid is not kept, a stored one goes back into the storage, a moved one back
			// where it stood.
			if(GameState.selectedUnit != null)
			{
				if(GameState.editorMode == 4)
					Renderer.returnToInventory(GameState.selectedUnit.typeCode(), GameState.selectedUnit.subtype, 1, GameState.selectedUnit);
				GameRules.closeSession(false);
			}
			// Rewards still flying to the HUD (a level's, an order's) are credited as their arrival credits
			// them (Unit.updateMotion); the second pass takes the rewards of a level that the first reached.
			Unit[] drops = new Unit[64];
			for(int pass = 0; pass < 2; pass++)
			{
				for(int i = NodeQueries.findByType(2, 47, drops, 64) - 1; i >= 0; i--)
				{
					drops[i].bounceDone = true;
					drops[i].animTick = drops[i].animDuration + 1;
					drops[i].updateMotion();
				}
			}
			// The state is saved before release.
			GameState.saveState();
			GameState.release();
		}
	}
}
