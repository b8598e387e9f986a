import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
	
	/**
	 * Variable Declaration
	 */
	static byte[][][] animData;
	static byte[] animCounters;
	static byte[] buffer = new byte[6 * 42];
	static short[] shortTable;
	static int screenId, currentIndex;
	static boolean needsRedraw, menuReset;
	
	public static String carrierUrl = "Vodafone-Url";
	public static String pendingUrl = null;
	static Sprite[] actors;
	static Character[] characters;
	static Sprite[] effects;
	static String infoUrl, infoText;
	static byte saveSlot = 0;
	public static boolean quickStart = false;
	static int menuCursor = -1;
	public static boolean autoPlay = false;
	static Graphics graphics;
	private long frameStartTime;
	static byte[] keyStates, keyStates2;
	static boolean hidden, pausedByHide;
	static long frameTime;
	private boolean started = false;
	static long animTimer;
	static long deltaTime;
	private static long lastFrameTime;
	public static Font font;
	static int fontSize;
	static boolean actionPending;
	public static boolean inputLocked;

	private static void vibrate2(int duration) {
		if (saveSlot == 1) {
			try {
				Display.getDisplay(GloftMMN.midlet).vibrate(duration);
			} catch (Exception e) {
				// Ignore
			}
		}
	}

	GameCanvas() {
		super();

		setFullScreenMode(true);

		keyStates = new byte[15];
		keyStates2 = new byte[15];

		setScreen(1);
	}

	public final void hideNotify() {
		if (infoUrl != null) {
			infoUrl = infoUrl.replace('?', '-');
			infoText = infoUrl;
		}
		hidden = true;
		// No release events arrive while hidden, so held keys would otherwise stay pressed.
		clearKeyStates();

		// Stop the current sound while the canvas is hidden
		if (GloftMMN.currentSound >= 0 && GloftMMN.isSoundPlaying(GloftMMN.currentSound)) {
			GloftMMN.stopSound(GloftMMN.currentSound);
			pausedByHide = true;
		}
	}

	public final void showNotify() {
		boolean noLoops = false;
		try {
			noLoops = GloftMMN.soundLoops != null && GloftMMN.currentSound >= 0
					&& GloftMMN.soundLoops[GloftMMN.currentSound] < 1;
		} catch (Exception e) {
		}

		// Resume the sound stopped in hideNotify on these screens
		if (pausedByHide && (screenId == 8 || screenId == 7 || screenId == 22 || screenId == 23
				|| screenId == 24 || screenId == 21 || screenId == 10 && noLoops)) {
			pausedByHide = false;
			GloftMMN.prepareSound(GloftMMN.currentSound);
			GloftMMN.playSound(GloftMMN.currentSound);
		}
		needsRedraw = true;
		quickStart = true;
		hidden = false;
		menuReset = true;
		// Resets the frame clock so the first deltaTime after showing does not include the hidden
		// time.
		lastFrameTime = System.currentTimeMillis();
	}

	static void quit() {
		screenId = -1;
	}

	/**
	 * Main game loop
	 */
	@Override
	public final void run() {
		// Read saved menu selection
		menuCursor = readSaveValue(2) - 1;
		// A stored value of 0 or less turns on autoPlay with the cursor at 0.
		if (menuCursor < 0) {
			autoPlay = true;
			menuCursor = 0;
		}

		// Get carrier URL from manifest
		carrierUrl = ((MIDlet) GloftMMN.midlet).getAppProperty(carrierUrl);

		started = true;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

		// Main loop
		while (screenId >= 0) {
			frameStartTime = System.currentTimeMillis();

			if (!hidden) {
				if (pendingUrl != null) {
					if (GloftMMN.soundEnabled)
						GloftMMN.stopAllSounds();
					openUrl(pendingUrl);
					pendingUrl = null;
				}
				repaint();
				serviceRepaints();
			}

			// Frame rate control (15 FPS)
			long elapsed;
			// A negative elapsed time (clock moved back) or one of a second or more skips the
			// wait. Otherwise it busy-yields until 1000 / 15 = 66 ms have passed.
			if ((elapsed = System.currentTimeMillis() - frameStartTime) < 1000L && elapsed >= 0L) {
				for (; System.currentTimeMillis() - frameStartTime < (1000 / 15); Thread.yield())
					;
			}
		}

		if (GloftMMN.soundEnabled) {
			GloftMMN.releaseSounds();
			GloftMMN.updateSounds();
			GloftMMN.shutdownSound();
		}

		GloftMMN.midlet.destroyApp(true);
	}

	@Override
	public final void paint(Graphics g) {
		paintFrame(g);
	}

	private void paintFrame(Graphics g) {
		if (!started) {
			return;
		}
		if (hidden) {
			return;
		}

		// Calculate delta time
		frameTime = System.currentTimeMillis();
		deltaTime = frameTime - lastFrameTime;
		lastFrameTime = frameTime;

		animTimer++;

		try {
			graphics = g;
			paintScreen();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Keys age only after paintScreen has read this frame's snapshot. The catch above lets
		// this still run if the screen throws.
		updateKeyStates();
		GloftMMN.updateSounds();

		needsRedraw = menuReset = false;
	}

	@Override
	protected final void keyPressed(int k) {
		int key = keyCodeToIndex(k);
		// keyStates2 holds a positive count while a key is held, a negative value once it is
		// released, and 0 when idle. Repeats while held are ignored.
		if (keyStates2[key] > 0) {
			return;
		}
		if (keyStates2[key] < 0) {
			keyStates2[key] = 0;
		}
		if (keyStates2[key] < 126) {
			keyStates2[key]++;
		}
	}

	@Override
	protected final void keyReleased(int k) {
		int key = keyCodeToIndex(k);
		if (keyStates2[key] > 0) {
			// A release while the count is still 1 stores this key index in fontSize.
			if (keyStates2[key] == 1) {
				fontSize = key;
			}

			keyStates2[key] *= -1;
		}
	}

	/**
	 * Maps a device key code to an index 0..14, with 0 for any unknown key. inputLocked ends up
	 * true only when the raw code is ±1..±5.
	 */
	private static byte keyCodeToIndex(int keyCode) {
		inputLocked = false;

		// Direct key mapping
		if (keyCode == -6 || keyCode == -21 || keyCode == 21) {
			return 14; // left soft key
		}
		if (keyCode == -7 || keyCode == -22 || keyCode == 22) {
			return 13; // right soft key
		}
		// Checked before Math.abs so key code 53 reaches index 5 without setting inputLocked.
		if (keyCode == 53) {
			return 5;
		}

		int normalized = Math.abs(keyCode);
		if (normalized == 1) {
			inputLocked = true;
			return 1;
		} else if (normalized == 3) {
			inputLocked = true;
			return 3;
		} else if (normalized == 4) {
			inputLocked = true;
			return 4;
		} else if (normalized == 2) {
			inputLocked = true;
			return 2;
		} else if (normalized == 5) {
			inputLocked = true;
			return 5;
		}
		if (normalized == 35)
			return 12;
		if (normalized == 42)
			return 11;
		if (normalized == 48)
			return 6;
		if (normalized == 49)
			return 7;
		if (normalized == 50)
			return 1;
		if (normalized == 51)
			return 8;
		if (normalized == 52)
			return 3;
		if (normalized == 54)
			return 4;
		if (normalized == 55)
			return 9;
		if (normalized == 56)
			return 2;
		if (normalized == 57)
			return 10;

		return 0;
	}

	/**
	 * Snapshots keyStates2 into keyStates, then ages it: released keys go to 0 and held counts
	 * grow up to 126, within byte range.
	 */
	private static void updateKeyStates() {
		for (int i = 0; i < 15; i++) {
			keyStates[i] = keyStates2[i];

			if (i == 5) {
				actionPending = false;
				// Set only on the first held frame (1) or after a tap released at count 1 (-1).
				if (keyStates2[i] == 1 || keyStates2[i] == -1) {
					actionPending = true;
				}
			}

			if (keyStates2[i] == 0)
				continue;

			if (keyStates2[i] < 0) {
				keyStates2[i] = 0;
			} else if (keyStates2[i] < 126) {
				keyStates2[i]++;
				// Soft keys 13 and 14 turn negative after one frame, so holding them acts as a
				// single tap: 1, then -2, then 0.
				if (i >= 13) {
					keyStates2[i] *= -1;
				}
			}
		}
	}

	private static void clearKeyStates() {
		for (int i = 0; i < 15; i++) {
			keyStates[i] = keyStates2[i] = 0;
		}
	}

	private static void drawCursor(Graphics g, int x, int y) {
		effects[0x11].animation.drawFrame(g, 0x56, 0, x, y, 0, 0, 0);

		Sprite cursor = actors[0];
		cursor.posX = x << 8;
		cursor.posY = y << 8;
		cursor.animation.variant = characters[0].attributes[15];
		cursor.draw(g);
		cursor.update();

		// Cycle through the animation sequence once the current one ends
		if (cursor.isFinished()) {
			animCounters[0]++;
			// animCounters[0] indexes the list from animCounters[1]. With length 4 it cycles 0, 1,
			// 2.
			animCounters[0] %= animCounters.length - 1;
			cursor.setAnimation(animCounters[animCounters[0] + 1]);
		}
	}

}
