package jdev;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet MicroEmulator starts: it shows the game canvas and runs the game on its own thread.
 */
public final class CatMID extends MIDlet implements Runnable {
	static CatMID instance;
	/** The game's web address (the MIDlet-Info-URL property), opened from the options card. */
	static String url;
	ScreenUtil screenUtil;
	Game2 game;

	protected final void startApp() {
		instance = this;
		// startApp runs again after every pause. Only the first call builds the canvas and starts
		// the game thread; later calls just show the canvas again.
		if (screenUtil == null) {
			url = getAppProperty("MIDlet-Info-URL");
			screenUtil = new ScreenUtil();
			Display.getDisplay(this).setCurrent(screenUtil);
			game = new Game2(screenUtil);
			new Thread(this).start();
		} else {
			Display.getDisplay(this).setCurrent(screenUtil);
		}
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(boolean unconditional) {
	}

	/**
	 * The game thread's whole life is Game2.run, which loops for good, so this method never
	 * returns.
	 */
	public final void run() {
		game.run();
	}
}
