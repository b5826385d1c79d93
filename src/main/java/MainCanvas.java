/*
 * Drives the game from a thread started by onStart, whose loop runs about every 30 ms. Each pass
 * applies pause and resume requests, updates frame timing and drains the key queue filled by
 * keyPressed and keyReleased. It then dispatches pointer events recorded by the pointer callbacks,
 * ticks the game and asks for a repaint. paint draws the title screen until the TextRenderer game
 * exists and the game after that, then a debug log overlay and a short-lived toast. Input crosses
 * threads through static fields: keys through a 16-slot ring buffer locked on keyQueue, and
 * pointer state through pending flags that the loop thread consumes. The updatingUi and painting
 * flags make paint skip drawing while tick runs or while another paint is in progress.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class MainCanvas extends Canvas implements Runnable {
	public static long totalElapsed;
	public static long lastFrameTime;
	public static int frameDelta;
	public static boolean logDisabled = false;
	public static long now;
	public static String[] logLines = null;
	public static int logStartRow = 3;
	/**
	 * Starts far out of range; the first visible overlay paint clamps it into [minY, 3].
	 */
	public static int logOffsetY = -99999;
	public static String toastText = "";
	public static long toastStartTime;
	public static boolean toastVisible;
	/**
	 * dumpTrace reads traceCounts at each traceCodes value, so codes must stay below 512.
	 */
	public static int[] traceCodes = new int[64];
	public static String[] traceNames = new String[64];
	public static int[] traceCounts = new int[256 * 2];
	public static int pointerX; 			
	public static int pointerY; 			
	public static int pointerStartX;		
	public static int pointerStartY;		
	public static int lastDragX;			
	public static int lastDragY;			
	public static boolean pointerDown; 		
	public static long pointerTime;		
	private static boolean pressPending; 		
	private static boolean releasePending; 	
	public static int screenWidth;
	public static int screenHeight;
	public static MainCanvas instance;
	public static TextRenderer game; 	
	public static boolean logVisible; 			
	public static boolean[] keyState;	
	public static boolean holdActive;	
	public static long holdStart;		
	public static long lastRepeat;		
	public static int frameCount = 0;
	public static boolean paused = false;
	private static boolean pauseRequested;
	private static boolean resumeRequested;
	private static boolean exitRequested;
	public static boolean clearNeeded = false;
	public static boolean painting = false;
	public static boolean updatingUi = false;
	public static int fps = 20;
	/**
	 * Holds at most 16 pending actions, written by the key callbacks and read by drainKeys, both
	 * under its lock; a set high bit marks a release.
	 */
	public static int[] keyQueue = new int[16];
	public static int queueHead;
	public static int queueCount;
	public static int stage = 0; 
	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException ex) {
		}
	}
	/**
	 * Caps the time since the previous frame at 200 ms, so the first call (lastFrameTime 0) or a
	 * long stall adds at most 200 ms to totalElapsed.
	 */
	private static void updateTiming() {
		now = System.currentTimeMillis();
		int delta = (int)(now - lastFrameTime);
		lastFrameTime = now;
		if (delta > 200) {
			delta = 200;
		}
		frameDelta = delta;
		totalElapsed += frameDelta;
	}
	public static void log(String value) {
		if (logDisabled) {
			return;
		}
		if (logLines == null) {
			logLines = new String[64];
		}
		// Shifts every entry down one slot and drops index 63, so index 0 holds the newest line.
		for (int i = logLines.length - 1; i != 0; i--) {
			logLines[i] = logLines[i - 1];
		}
		logLines[0] = value;
		if (logVisible) {
			instance.repaint();
		}
		System.out.println(value); 
	}
	private static void paintOverlay(Graphics g) {
		if (logVisible && logLines != null) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			int sp = TextRenderer.lineSpacing[0];
			// Lowest scroll position: half the screen minus the log height at sp + 2 per line.
			// Example: height 320, 64 lines and sp 12 give 160 - 896 - 3 = -739.
			int minY = screenHeight * 1 / 2 - logLines.length * (sp + 2) - 3;
			if (logOffsetY > 3) {
				logOffsetY = 3;
			}
			if (logOffsetY < minY) {
				logOffsetY = minY;
			}
			if (logStartRow > 3) {
				logStartRow = 3;
			}
			int x = logStartRow;
			int y = logOffsetY;
			// Draws from the oldest entry downward, so the newest ends at the bottom; off-screen
			// entries are not drawn but still advance y by their wrapped line count.
			for (int i = logLines.length - 1; i >= 0; i--) {
				String line = logLines[i] == null ? "<null>" : logLines[i];
				TextRenderer.setFontImage(0, 1);
				if (y > -sp && y < screenHeight) {
					TextRenderer.drawText(g, line, x, y);
				}
				int lines = TextRenderer.countLines(line);
				y += (sp + 3) * lines;
			}
		}
		final int toastMs = 1700;
		// The toast stays for 1700 ms after showToast; a start time of 0 means none was ever
		// shown.
		if (now - toastStartTime < toastMs && toastStartTime != 0) {
			TextRenderer.setFontImage(0, 1);
			int lines = TextRenderer.countLines(toastText);
			int tx = 10;
			int ty = 10;
			int tw = TextRenderer.measureWidth(toastText) + 4 * 2;
			// One line plus 4 px padding on each side, plus spacing and gap for every extra line,
			// less 1. Example: spacing 12, gap 2 and two lines give 12 + 8 + 14 - 1 = 33.
			int th = TextRenderer.lineSpacing[0] + 4 * 2 + (lines - 1) * (TextRenderer.lineSpacing[0] + TextRenderer.lineGaps[0]) - 1;
			g.setClip(tx, ty, tw, th);
			g.setColor(0xffffff);
			g.fillRect(tx, ty, tw, th);
			g.setColor(0x3079c6);
			g.drawRect(tx, ty, tw - 1, th - 1);
			TextRenderer.drawText(g, toastText, tx + 4, ty + 4);
			g.setClip(0, 0, screenWidth, screenHeight);
			toastVisible = true;
		} else {
			// When a toast expires, one refresh is requested so the screen under it is redrawn.
			if (toastVisible) {
				TextRenderer.refresh();
			}
			toastVisible = false;
		}
	}
	public static void showToast(String value) {
		TextRenderer.setFont(0);
		toastText = TextRenderer.wrapString(value, screenWidth - 12 * 2);
		// The start time is the loop's last frame time, not a fresh clock read.
		toastStartTime = now;
		TextRenderer.refresh();
	}
	public static void dumpTrace() {
		log("Trace:");
		for (int i = 0; i < traceCodes.length; i++) {
			log("     " + i + ": " + traceNames[i] + " (" + traceCounts[traceCodes[i]] + ")");
		}
	}
	public final static void closeQuietly(InputStream in) {
		try {
			if (in != null) {
				in.close();
			}
		} catch (Exception ex) {
		}
	}
	/**
	 * Lowercases Latin A–Z and Cyrillic А–Я by adding the case offset; other values come back
	 * unchanged.
	 */
	public static int toLowerChar(int value) {
		if (value >= 'A' && value <= 'Z') {
			return value + ('a' - 'A');
		}
		if (value >= 'А' && value <= 'Я') {
			return value + ('а' - 'А');
		}
		return value;
	}
	/**
	 * Returns a value in [min, max] inclusive from the shared TextRenderer.random. Example:
	 * randomInt(-40, 200) takes the absolute value modulo 241 and adds -40.
	 */
	public static int randomInt(int min, int max) {
		int value = TextRenderer.random.nextInt();
		if (value < 0) {
			value = -value;
		}
		return min + value % (max - min + 1);
	}
	public final void pointerPressed(int x, int y) {
		pointerX = x;
		pointerY = y;
		pointerStartX = pointerX;
		pointerStartY = pointerY;
		lastDragX = pointerX;
		lastDragY = pointerY;
		pointerDown = true;
		pointerTime = System.currentTimeMillis();
		pressPending = true;
	}
	/**
	 * Only flags the release, so it is dispatched with the last pressed or dragged coordinates.
	 */
	public final void pointerReleased(int x, int y) {
		pointerDown = false;
		releasePending = true;
	}
	public final void pointerDragged(int x, int y) {
		pointerTime = System.currentTimeMillis();
		pointerX = x;
		pointerY = y;
	}
	private static void dispatchPress() {
		pressPending = false;
		if (game != null) {
			game.cursorX = pointerX;
			game.cursorY = pointerY;
			game.startX = pointerStartX;
			game.startY = pointerStartY;
			game.press();
		}
	}
	private static void dispatchRelease() {
		releasePending = false;
		if (game != null) {
			game.cursorX = pointerX;
			game.cursorY = pointerY;
			game.startX = pointerStartX;
			game.startY = pointerStartY;
			game.release();
		}
	}
	private static void dispatchDrag(int dx, int dy) {
		if (game != null) {
			game.cursorX = pointerX;
			game.cursorY = pointerY;
			game.startX = pointerStartX;
			game.startY = pointerStartY;
			game.drag(dx, dy);
		}
	}
	/**
	 * A pointer held for over a second with no event is released and moved to -10000, so the
	 * release hits nothing. A press is dispatched before a release, so a tap that starts and ends
	 * between two frames still arrives in order. Drag deltas are measured from the last dispatched
	 * point.
	 */
	private void pollPointer() {
		if (pointerDown && pointerTime != 0 && System.currentTimeMillis() - pointerTime > 1000) {
			log("pointer auto-release");
			pointerX = -10000;
			pointerY = -10000;
			pointerReleased(0, 0);
		}
		if (pressPending) {
			dispatchPress();
		}
		if (releasePending) {
			dispatchRelease();
		}
		if (pointerDown) {
			if (pointerX != lastDragX || pointerY != lastDragY) {
				dispatchDrag(pointerX - lastDragX, pointerY - lastDragY);
				lastDragX = pointerX;
				lastDragY = pointerY;
			}
		}
	}
	public MainCanvas(MainMIDlet midlet, Display display) {
		instance = this;
		setFullScreenMode(true);
		screenWidth = getScreenWidth();
		screenHeight = getScreenHeight();
		// Sized for the action numbers up to 21 that keyToAction returns.
		keyState = new boolean[24];
	}
	public final void onStart() {
		log("onStart()");
		log("text header loaded");
		repaint();
		log("repaint called");
		new Thread(this).start();
		log("main loop started");
	}
	public static void resume() {
		resumeRequested = true;
		paused = false;
	}
	public static void pauseGame() {
		pauseRequested = true;
		paused = true;
	}
	public final void hideNotify() {
		pauseGame();
	}
	public final void showNotify() {
		setFullScreenMode(true);
		resume();
	}
	private static boolean inMenu;
	private static void enterMenu() throws IOException {
		clearKeys();
		pauseRequested = false;
		if (!inMenu) {
			inMenu = true;
		}
	}
	private static void exitMenu() throws IOException {
		clearKeys();
		resumeRequested = false;
		if (inMenu) {
			inMenu = false;
			if (TextRenderer.instance != null) {
				TextRenderer.instance.repaint();
			}
		}
	}
	/**
	 * Idles while the menu is open and nothing is requested, and pauses when the canvas is hidden.
	 * An exception is printed with the trace, and the loop goes on with the next frame.
	 */
	public final void run() {
		log("entering main run loop");
		while (!exitRequested) {
			// Paused adds a 30 ms sleep on top of the normal one.
			if (paused) {
				sleep(30);
			}
			if (inMenu && !resumeRequested && !pauseRequested) {
				sleep(30);
				continue;
			}
			if (!inMenu && !isShown()) {
				pauseGame();
			}
			try {
				if (pauseRequested) {
					// Entering the menu ends this pass, so no game update runs on the frame of the
					// pause.
					enterMenu();
					continue;
				}
				if (resumeRequested) {
					exitMenu();
				}
				updateTiming();
				drainKeys();
				pollPointer();
				updateGame();
				frameCount++;
			} catch (Exception ex) {
				ex.printStackTrace();
				dumpTrace();
			}
			sleep(30);
			Thread.yield();
		}
	}
	private int paintCounter = 0;
	private long lastFpsTime = 0;
	public final void paint(Graphics g) {
		// A width change seen here resets the renderer just as sizeChanged does.
		if (screenWidth != getWidth()) {
			screenWidth = getWidth();
			screenHeight = getHeight();
			if (TextRenderer.instance != null) {
				TextRenderer.reset();
			}
		}
		if (clearNeeded) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0xc88096);
			g.fillRect(0, 0, screenWidth, screenHeight);
			clearNeeded = false;
		}
		// Returns without drawing while updateGame runs tick on the loop thread.
		if (updatingUi) {
			return;
		}
		if (painting) {
			log("SKIP PAINT - OMG threads");
			return;
		} else {
			painting = true;
		}
		try {
			paintScene(g);
		} catch (Exception ex) {
			ex.printStackTrace();
			dumpTrace();
			log("(!) EXCEPTION IN PAINT! " + ex);
		}
		paintOverlay(g);
		paintCounter++;
		paintCounter %= 15;
		// Every 15 paints the rate becomes 15000 / elapsed ms. Example: 15 paints in 750 ms give
		// fps 20.
		if (paintCounter == 0) {
			long now;
			if ((now = System.currentTimeMillis()) - lastFpsTime != 0) {
				fps = 15000 / (int)(now - lastFpsTime);
			}
			lastFpsTime = now;
		}
		painting = false;
	}
	public final void sizeChanged(int width, int height) {
		screenWidth = width;
		screenHeight = height;
		if (TextRenderer.instance != null) {
			TextRenderer.reset();
		}
		repaint();
	}
	private static int getScreenWidth() {
		return instance.getWidth();
	}
	private static int getScreenHeight() {
		return instance.getHeight();
	}
	public static boolean suppressRepaint;
	public final void keyPressed(int keyCode) {
		// Key events are dropped while the menu is open, and clearKeys empties the queue on
		// entering and leaving it.
		if (inMenu) {
			return;
		}
		enqueueKey(keyToAction(keyCode));
	}
	public final void keyReleased(int keyCode) {
		if (inMenu) {
			return;
		}
		enqueueKey(keyToAction(keyCode) | 0x80000000);
	}
	private static void enqueueKey(int key) {
		synchronized (keyQueue) {
			// When 16 events are pending, new ones are discarded.
			if (queueCount < 16) {
				keyQueue[(queueHead + queueCount) % 16] = key;
				queueCount++;
			}
		}
	}
	public static void clearKeys() {
		int i;
		synchronized (keyQueue) {
			queueHead = 0;
			queueCount = 0;
			i = 0;
		}
		for (; i < keyState.length; i++) {
			keyState[i] = false;
		}
	}
	private static void drainKeys() throws IOException {
		while (true) {
			int key = 0;
			synchronized (keyQueue) {
				if (queueCount > 0) {
					key = keyQueue[queueHead];
					queueCount--;
					queueHead++;
					if (queueHead == 16) {
						queueHead = 0;
					}
				}
			}
			// An empty queue ends the drain, after each held key gets one repeatKey call for this
			// frame. A press of an unmapped key queues 0, which is read here as empty, so any
			// later events wait for the next frame.
			if (key == 0) {
				for (int i = 0; i < keyState.length; i++) {
					if (keyState[i]) {
						repeatKey(i);
					}
				}
				return;
			}
			// the high bit marks a key release
			if ((key & 0x80000000) == 0) {
				pressKey(key);
				continue;
			}
			releaseKey(key & 2147483647);
		}
	}
	/**
	 * Actions 6 and 7 are handled once and not kept as held, so they never repeat or restart the
	 * hold timer; other keys restart it and clear holdActive.
	 */
	private static void pressKey(int keyCode) throws IOException {
		int k = keyCode & 2147483647;
		keyState[k] = true;
		if (k != 6 && k != 7) {
			holdActive = false;
			holdStart = System.currentTimeMillis();
			lastRepeat = holdStart;
		}
		if (game != null) {
			game.handleKey(k);
		}
		if (k == 6 || k == 7) {
			keyState[k] = false;
		}
	}
	private static void releaseKey(int keyCode) throws IOException {
		keyState[keyCode & 2147483647] = false;
	}
	/**
	 * Scrolls by the held key every frame; the action itself is re-sent only while holdActive is
	 * set, after 300 ms of holding and at most every 120 ms.
	 */
	private static void repeatKey(int keyCode) throws IOException {
		if (game != null) {
			TextRenderer.scrollByKey(keyCode);
		}
		long now = System.currentTimeMillis();
		if (holdActive && now - holdStart > 300 && now - lastRepeat > 120) {
			if (game != null) {
				game.handleKey(keyCode);
			}
			lastRepeat = now;
		}
	}
	/**
	 * Maps device key codes, with several aliases per action, to action numbers 1–21: '0'–'9'
	 * become 10–19, '*' 20 and '#' 21, and unknown codes 0.
	 */
	private static int keyToAction(int keyCode) {
		switch (keyCode) {
			case -999243: case -4: return 4;
			case -999242: case -3: return 3;
			case -999241: case -1: return 1;
			case -999240: case -2: return 2;
			case -203: case -22: case -7: case 22: return 6;
			case -202: case -21: case -6: case 21: return 7;
			case -20: case -5: case 20: return 5;
			case -11: return 9;
			case -8: return 8;
			case 35: return 21;
			case 42: return 20;
			case 48: return 10;
			case 49: return 11;
			case 50: return 12;
			case 51: return 13;
			case 52: return 14;
			case 53: return 15;
			case 54: return 16;
			case 55: return 17;
			case 56: return 18;
			case 57: return 19;
		}
		return 0;
	}
	public static void exitApp() {
		MainMIDlet.instance.destroyApp(true);
		MainMIDlet.instance.notifyDestroyed();
		MainMIDlet.instance = null;
	}
	/**
	 * Creates the game on the first pass while stage is 0, so paint shows the title until then;
	 * tick runs with updatingUi set so paint returns early during it.
	 */
	private void updateGame() throws IOException {
		if (game != null) { 
			updatingUi = true;
			TextRenderer.tick();
			updatingUi = false;
		} else {
			if (stage == 0) {
				game = new TextRenderer(this);
			}
		}
		if (!painting && !suppressRepaint) {
			repaint();
		}
	}
	public static void paintTitle(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		// Creates an empty image array when none exists so indexing works before loading; a draw
		// of a still-null image throws, and the catch skips the remaining draws.
		if (TextRenderer.images == null) {
			int n = TextRenderer.imagePaths.length;
			if (TextRenderer.images == null) {
				TextRenderer.images = new Image[n];
			}
		}
		try {
			// fixed seed keeps the scattered background the same on every repaint
			TextRenderer.random = new Random(15);
			// Draws one scattered image per 4000 px², alternating indices 28 and 29, each placed
			// from -40 px to 40 px short of the far edge. Example: 240×320 gives 19 images. The
			// shared TextRenderer.random is replaced with this seeded one.
			for (int i = 0; i < screenWidth * screenHeight / 4000; i++) {
				int x = randomInt(-40, screenWidth - 40);
				int y = randomInt(-40, screenHeight - 40);
				g.drawImage(TextRenderer.images[16 + 12 + i % 2], x, y, 0);
			}
			int w = TextRenderer.images[5].getWidth();
			int h = TextRenderer.images[5].getHeight();
			g.drawImage(TextRenderer.images[5], (screenWidth - w) / 2, (screenHeight - h) / 2, 0);
			int fpWidth = TextRenderer.images[6].getWidth();
			g.drawImage(TextRenderer.images[6], (screenWidth - fpWidth) / 2, screenHeight * 1 / 50, 0);
			g.drawImage(TextRenderer.images[10], screenWidth * 8 / 10, screenHeight * 6 / 10, 0);
			g.drawImage(TextRenderer.images[11], screenWidth * 2 / 10, screenHeight * 85 / 100, 0);
			g.drawImage(TextRenderer.images[12], screenWidth * 4 / 100, screenHeight * 3 / 10, 0);
		} catch (Exception ex) {
		}
	}
	private static void paintScene(Graphics g) {
		if (game != null) {
			TextRenderer.render(g);
		} else {
			paintTitle(g);
		}
	}
}
