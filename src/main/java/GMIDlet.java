/*
 * Creates the game screen as soon as the MIDlet is constructed and shows it at once, keeping
 * static references so quit() and other code can reach this MIDlet and that screen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GMIDlet extends MIDlet{
    public static GMIDlet instance;
    public static GameScreen gameScreen;

	public GMIDlet() {
		instance = this;
        gameScreen = new GameScreen();
        Display.getDisplay(this).setCurrent(gameScreen);
	}
	public void startApp() {
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

	public static void quit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}
}
