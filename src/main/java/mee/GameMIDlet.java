/*
 * Starts the game: the constructor registers itself as the static instance, builds and initializes
 * a full-screen GameScreen and shows it; pausing forwards to the screen's hideNotify, and
 * destroying only reports destruction.
 */
package mee;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;

public class GameMIDlet extends MIDlet
{
	public static GameMIDlet instance;
	public static Display display;
	public static GameScreen gameScreen;

	public GameMIDlet()
	{
		instance = this;
		gameScreen = new GameScreen();
		gameScreen.initialize(101, this);
		gameScreen.setFullScreenMode(true);
		display = Display.getDisplay(this);
		display.setCurrent(gameScreen);
	}

	public void startApp()
	{
	}

	public void pauseApp()
	{
		gameScreen.hideNotify();
	}

	public void destroyApp(boolean unconditional)
	{
		notifyDestroyed();
	}

}
