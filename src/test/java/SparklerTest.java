/*
 * Starts the MIDlet inside a headless emulator, then drives it from the test thread through
 * reflection: raw key and pointer calls on the canvas, host calls on the MIDlet, and reads of
 * static and instance fields. Each input helper waits until the canvas frame counter moves on, so
 * the game loop has taken the event before anything is asserted. A log appender can block
 * whichever thread logs "loading path", which lets one test stop a sparkler load halfway. Tests
 * share one running program and run in name order, and most of them finish by putting the menu
 * selection back on the top row for the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.log.Logger;

/**
 * Runs the real MIDlet in MicroEmulator's headless mode and drives it as a user and the host
 * would: raw key codes and pointer events into MainCanvas, host calls into MainMIDlet. The
 * program's classes are reached through the MIDlet's own class loader. Exit runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SparklerTest {
	/**
	 * Raw codes as passed to keyPressed; the negative ones are the direction, fire and soft keys
	 * that the tests send.
	 */
	static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	/**
	 * Values of StateManager.currentIndex, also used as positions in its states array.
	 */
	static final int LOADING = 0, MESSAGE = 1, SCENE = 2, SPARKLER = 3, MENU = 4;
	/**
	 * Set once in startMidlet; cls resolves every class name through it.
	 */
	static ClassLoader loader;
	static Object canvas, midlet;
	/** While set, the sparkler loader waits at its "loading path..." log line (the emulator logs it). */
	static volatile CountDownLatch hold;
	/**
	 * Set by the blocked logging thread and polled by the test thread, so it must be volatile.
	 */
	static volatile boolean held;

	@BeforeClass
	public static void startMidlet() throws Exception {
		// Runs on whatever thread logs; hold is read once into h so it cannot become null between
		// the check and the await.
		Logger.addAppender(event -> {
			CountDownLatch h = hold;
			if (h != null && String.valueOf(event.getMessage()).startsWith("loading path")) {
				held = true;
				try {
					// Blocks the logging thread until the test counts the latch down.
					h.await();
				} catch (InterruptedException e) {
				}
			}
		});
		// Runs the emulator on its own thread so this thread can poll for the MIDlet and go on.
		new Thread() {
			public void run() {
				Headless.main(new String[] {"--appclasspath", "target/classes", "MainMIDlet"});
			}
		}.start();
		long end = System.currentTimeMillis() + 20000;
		while (MIDletBridge.getCurrentMIDlet() == null && System.currentTimeMillis() < end) Thread.sleep(20);
		midlet = MIDletBridge.getCurrentMIDlet();
		// Classes loaded by the test's own loader would have separate static fields, so every
		// lookup must go through the MIDlet's loader.
		loader = midlet.getClass().getClassLoader();
		// The canvas is read only once the menu is showing.
		waitFor("menu after loading", () -> get("StateManager", "currentIndex").equals(MENU));
		canvas = get("MainCanvas", "instance");
	}

	// ---- helpers: reflection through the MIDlet's loader, keys, pointer, bounded waiting ----

	interface Condition { boolean holds() throws Exception; }

	/**
	 * Checks the condition before the first sleep, then every 10 ms for up to 30 s; an exception
	 * thrown by the condition ends the wait.
	 */
	static void waitFor(String what, Condition c) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(10);
		}
	}

	/**
	 * Walks up the superclass chain, so fields such as leftSoftKey are found on the class that
	 * declares them.
	 */
	static Field field(Class<?> cls, String name) throws Exception {
		for (Class<?> k = cls; k != null; k = k.getSuperclass()) {
			try {
				Field f = k.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	static Class<?> cls(String name) throws Exception {
		// Passing true runs static initialisers, so tables are built before they are read.
		return Class.forName(name, true, loader);
	}

	static Object get(String cls, String name) throws Exception {
		return field(cls(cls), name).get(null);
	}

	static Object get(Object obj, String name) throws Exception {
		return field(obj.getClass(), name).get(obj);
	}

	/**
	 * Matches by name and argument count only and takes the first match, searching from the
	 * subclass up; a Class target means a static call with a null receiver. Boxed ints unbox into
	 * int parameters.
	 */
	static Object call(Object target, String name, Object... args) throws Exception {
		Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
		for (; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					return m.invoke(target instanceof Class ? null : target, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	static Object state() throws Exception {
		return get("StateManager", "currentState");
	}

	static int index() throws Exception {
		return (Integer) get("StateManager", "currentIndex");
	}

	/**
	 * Takes the frame count now as the baseline and waits until the loop has drawn n more frames.
	 */
	static void frames(int n) throws Exception {
		final int start = (Integer) get("MainCanvas", "frameCount");
		waitFor(n + " frames", () -> (Integer) get("MainCanvas", "frameCount") >= start + n);
	}

	static void key(int raw) throws Exception {
		call(canvas, "keyPressed", raw);
		call(canvas, "keyReleased", raw);
		frames(3);
	}

	/**
	 * The two-frame gap lets the loop see the press on its own before the release arrives.
	 */
	static void tap(int x, int y) throws Exception {
		call(canvas, "pointerPressed", x, y);
		frames(2);
		call(canvas, "pointerReleased", x, y);
		frames(3);
	}

	static void drag(int x, int y, int x2, int y2) throws Exception {
		call(canvas, "pointerPressed", x, y);
		frames(2);
		call(canvas, "pointerDragged", x2, y2);
		frames(2);
		call(canvas, "pointerReleased", x2, y2);
		frames(3);
	}

	/** Runs the action on the host's event thread, the one that paints and notifies, and waits for it. */
	static void onHostThread(Condition action) throws Exception {
		// The runnable signals the latch even when the action throws, so await cannot hang on a
		// failure.
		CountDownLatch done = new CountDownLatch(1);
		Throwable[] failure = new Throwable[1];
		Display.getDisplay((MIDlet) midlet).callSerially(() -> {
			try {
				action.holds();
			} catch (Throwable e) {
				failure[0] = e;
			}
			done.countDown();
		});
		done.await();
		// Errors such as assertion failures are rethrown unchanged, so they report on the test
		// thread.
		if (failure[0] instanceof Error) throw (Error) failure[0];
		if (failure[0] != null) throw (Exception) failure[0];
	}

	/**
	 * The host shows the canvas through its event queue and queues a late hideNotify behind the
	 * showNotify: wait until both have run and the loop has taken them, so no key is cleared.
	 */
	static void hostSettled() throws Exception {
		// Two round trips through the host queue: the second no-op runs only after anything queued
		// ahead of it, the late hideNotify included.
		onHostThread(() -> true);
		onHostThread(() -> true);
		waitFor("running", () -> !(Boolean) get("MainCanvas", "inMenu")
				&& !(Boolean) get("MainCanvas", "pauseRequested") && !(Boolean) get("MainCanvas", "resumeRequested"));
	}

	static void awaitIndex(final int i) throws Exception {
		waitFor("state " + i, () -> index() == i);
	}

	static void backToMenu() throws Exception {
		// The right soft key acts as back from the states reached here.
		if (index() != MENU) key(RIGHT_SOFT);
		awaitIndex(MENU);
	}

	static String lastLog() throws Exception {
		// The newest log line is at index 0.
		return ((String[]) get("MainCanvas", "logLines"))[0];
	}

	// ---- one test a job ----

	@Test
	public void j01StartLoadsThenShowsMenu() throws Exception {
		// Index 1 holds the loading scene that came before the menu; index 0 is the current state.
		Object[] history = (Object[]) get("StateManager", "stateHistory");
		assertEquals("LoadingScene", history[1].getClass().getName());
		String[] strings = (String[]) get("TextRenderer", "strings");
		// The menu's titleId of 20 points at this string.
		assertEquals("Бенгальские огни", strings[20]);
		assertNotNull(((byte[][]) get("TextRenderer", "glyphData"))[0]);
		assertNotNull(((Object[]) get("TextRenderer", "images"))[22]);
		Object menu = state();
		assertEquals(20, get(menu, "titleId"));
		assertEquals(6, get(menu, "leftSoftKey"));
		assertEquals(7, get(menu, "rightSoftKey"));
	}

	@Test
	public void j02MenuRowsSelectionAndRepeat() throws Exception {
		Object menu = state();
		assertEquals(6, get(menu, "itemCount"));
		assertEquals(((String[]) get("TextRenderer", "strings"))[13], ((String[]) get(menu, "itemLabels"))[0]);
		key(UP);
		assertEquals(0, get(menu, "selectedIndex"));
		// Seven presses over six rows leave the selection at 5, so moving down stops at the last
		// row.
		for (int i = 0; i < 7; i++) key(DOWN);
		assertEquals(5, get(menu, "selectedIndex"));
		waitFor("scrolled to the last row", () -> (Integer) get(menu, "scrollOffset") > 0);
		assertEquals(11, get(menu, "scrollbarWidth"));
		call(canvas, "keyPressed", UP);
		// Holding UP for 900 ms without a release lets the repeat move the selection from 5 past
		// row 4.
		Thread.sleep(900);
		call(canvas, "keyReleased", UP);
		assertTrue("a held key repeats", (Integer) get(menu, "selectedIndex") < 4);
		for (int i = 0; i < 6; i++) key(UP);
		waitFor("scrolled back", () -> (Integer) get(menu, "scrollOffset") == 0);
	}

	@Test
	public void j03ChooseSparklerLoadsItsScene() throws Exception {
		key(DOWN);
		// Row 1 is selected, and the loaded scene reports variant 1.
		key(FIRE);
		awaitIndex(SCENE);
		assertEquals(1, get("SparklerScene", "variant"));
		assertEquals(5, get("SparklerScene", "sparkCount"));
		assertEquals(49, get("SparklerScene", "pointCount"));
		assertEquals(149, get("SparklerScene", "pictureWidth"));
		assertNotNull(((Object[]) get("TextRenderer", "images"))[35]);
		backToMenu();
		key(UP);
	}

	@Test
	public void j04ScenePauseContinueAgainAndBack() throws Exception {
		key(FIRE);
		awaitIndex(SCENE);
		Object scene = state();
		// The left soft key's label id changes with the scene: 22 while running, 21 when paused,
		// 23 when burnt out.
		assertEquals(22, get(scene, "leftSoftKey"));
		key(LEFT_SOFT);
		waitFor("paused", () -> get(scene, "leftSoftKey").equals(21));
		int at = (Integer) get(scene, "elapsedMs");
		frames(10);
		// While paused, elapsedMs stays the same across 10 frames.
		assertEquals(at, get(scene, "elapsedMs"));
		key(LEFT_SOFT);
		waitFor("burnt out", () -> get(scene, "leftSoftKey").equals(23));
		// With 49 points the last one is at (49 - 1) * 1000 = 48000 ms.
		int last = ((Integer) get("SparklerScene", "pointCount") - 1) * 1000;
		assertEquals(last, get(scene, "elapsedMs"));
		frames(5);
		assertEquals("pinned at the last point", last, get(scene, "elapsedMs"));
		key(LEFT_SOFT);
		waitFor("again", () -> get(scene, "leftSoftKey").equals(22));
		assertTrue((Integer) get(scene, "elapsedMs") < last);
		key(RIGHT_SOFT);
		awaitIndex(MENU);
		Object[] history = (Object[]) get("StateManager", "stateHistory");
		// Going back leaves the menu as the current entry, and image 44 is freed.
		assertEquals(state(), history[0]);
		assertNull(((Object[]) get("TextRenderer", "images"))[44]);
	}

	@Test
	public void j05CancelLoadingFreesImagesAndReturns() throws Exception {
		key(DOWN);
		key(DOWN);
		// Set before FIRE so the loader stops at its log line, and held turns true.
		hold = new CountDownLatch(1);
		key(FIRE);
		waitFor("loader half way", () -> held);
		Object loading = state();
		assertEquals(SPARKLER, index());
		// Press and release are sent straight to the canvas, with no wait for frames.
		call(canvas, "keyPressed", RIGHT_SOFT);
		call(canvas, "keyReleased", RIGHT_SOFT);
		waitFor("cancelled", () -> (Boolean) get(loading, "cancelled"));
		// The latch is released only after cancelled is true, so the loader resumes and finds the
		// cancel; hold is cleared so later loads do not block.
		hold.countDown();
		hold = null;
		awaitIndex(MENU);
		// The pause checks that the resumed loader does not switch state afterwards.
		Thread.sleep(500);
		assertEquals("the loader stopped", MENU, index());
		Object[] images = (Object[]) get("TextRenderer", "images");
		assertNull(images[44]);
		assertNull(images[36]);
		assertNull(images[37]);
		assertNull(images[16]);
		key(UP);
		key(UP);
	}

	@Test
	public void j06ErrorScreenWrapsTextAndGoesBack() throws Exception {
		String text = "The sparkler could not be lit because of a fault in the data";
		call(cls("MessageScreen"), "showError", text);
		awaitIndex(MESSAGE);
		String shown = (String) get("MessageScreen", "errorText");
		assertTrue(shown.indexOf('\u00a7') > 0);
		assertEquals(text, shown.replace('\u00a7', ' '));
		assertEquals(12, get(state(), "titleId"));
		key(RIGHT_SOFT);
		awaitIndex(MENU);
		key(FIRE);
		awaitIndex(SCENE);
		call(cls("MessageScreen"), "showErrorId", 11);
		awaitIndex(MESSAGE);
		String[] strings = (String[]) get("TextRenderer", "strings");
		assertEquals(strings[11], ((String) get("MessageScreen", "errorText")).replace('\u00a7', ' '));
		key(RIGHT_SOFT);
		awaitIndex(MENU);
	}

	@Test
	public void j08PauseIgnoresKeysAndResumeGoesOn() throws Exception {
		Object menu = state();
		call(midlet, "pauseApp");
		// After pauseApp the canvas is idle, so the DOWN below leaves the selection at 0.
		waitFor("idle", () -> (Boolean) get("MainCanvas", "inMenu"));
		call(canvas, "keyPressed", DOWN);
		call(canvas, "keyReleased", DOWN);
		Thread.sleep(300);
		assertEquals(0, get(menu, "selectedIndex"));
		call(midlet, "startApp");
		// After startApp, keys are sent only once the host's queued notifications have run.
		hostSettled();
		key(DOWN);
		assertEquals(1, get(menu, "selectedIndex"));
		call(canvas, "hideNotify");
		waitFor("idle", () -> (Boolean) get("MainCanvas", "inMenu"));
		call(canvas, "showNotify");
		waitFor("running", () -> !(Boolean) get("MainCanvas", "inMenu"));
		key(UP);
		assertEquals(0, get(menu, "selectedIndex"));
		assertEquals(MENU, index());
	}

	@Test
	public void j09TouchTapDragScrollbarAndSoftKeys() throws Exception {
		Object menu = state();
		int top = (Integer) get(menu, "y");
		// Dragging up 50 px in the list scrolls by exactly 50; the drag at x 170 below moves the
		// scroll further for the same 30 px, and a long drag down stops at 0.
		drag(60, top + 100, 60, top + 50);
		assertEquals(50, get(menu, "scrollOffset"));
		drag(170, top + 10, 170, top + 40);
		assertTrue((Integer) get(menu, "scrollOffset") > 50);
		drag(60, top + 10, 60, top + 300);
		assertEquals(0, get(menu, "scrollOffset"));
		// This tap lands on row 1, which both selects it and opens its scene.
		tap(60, top + 64 + 30);
		assertEquals(1, get(menu, "selectedIndex"));
		awaitIndex(SCENE);
		assertEquals(1, get("SparklerScene", "variant"));
		Object scene = state();
		int h = (Integer) get("MainCanvas", "screenHeight");
		// A tap near the bottom left pauses the scene, and one near the bottom right at x 170 goes
		// back.
		tap(10, h - 5);
		waitFor("paused by the left third", () -> get(scene, "state").equals(1));
		tap(170, h - 5);
		awaitIndex(MENU);
		key(UP);
	}

	@Test
	public void j10DebugCodeTogglesLogToastAndLogging() throws Exception {
		// MIDP numeric key codes equal the digit characters, so this is the key sequence 0 8 0 9
		// 0; the digit after it, 1, 2 or 4, chooses the action.
		int[] code = {48, 56, 48, 57, 48};
		for (int k : code) key(k);
		key(49);
		assertTrue((Boolean) get("MainCanvas", "logVisible"));
		int row = (Integer) get("MainCanvas", "logOffsetY");
		call(canvas, "keyPressed", UP);
		frames(3);
		call(canvas, "keyReleased", UP);
		assertTrue((Integer) get("MainCanvas", "logOffsetY") > row);
		// On its own a second 1 leaves the log showing; 1 pressed while 0 is held hides it.
		key(49);
		assertTrue("one use only", (Boolean) get("MainCanvas", "logVisible"));
		call(canvas, "keyPressed", 48);
		frames(2);
		key(49);
		call(canvas, "keyReleased", 48);
		frames(2);
		assertFalse((Boolean) get("MainCanvas", "logVisible"));
		for (int k : code) key(k);
		key(50);
		assertTrue(((String) get("MainCanvas", "toastText")).startsWith("free: "));
		for (int k : code) key(k);
		key(52);
		assertTrue((Boolean) get("MainCanvas", "logDisabled"));
		for (int k : code) key(k);
		key(52);
		assertFalse((Boolean) get("MainCanvas", "logDisabled"));
		key(UP);
	}

	@Test
	public void j11HostCommands() throws Exception {
		// Each host command is sent directly: the shot command opens a scene, gallery pauses it,
		// back returns to the menu, and cancel then ok leave the menu working again.
		call(midlet, "commandAction", get("MainMIDlet", "shotCommand"), canvas);
		awaitIndex(SCENE);
		Object scene = state();
		call(midlet, "commandAction", get("MainMIDlet", "galleryCommand"), canvas);
		waitFor("paused", () -> get(scene, "state").equals(1));
		call(midlet, "commandAction", get("MainMIDlet", "backCommand"), canvas);
		awaitIndex(MENU);
		call(midlet, "commandAction", get("MainMIDlet", "cancelCommand"), canvas);
		call(midlet, "commandAction", get("MainMIDlet", "okCommand"), canvas);
		hostSettled();
		key(DOWN);
		assertEquals(1, get(state(), "selectedIndex"));
		key(UP);
	}

	@Test
	public void j12SizeChangeLaysStatesOutAgain() throws Exception {
		Object[] states = (Object[]) get("StateManager", "states");
		int w = (Integer) get("MainCanvas", "screenWidth"), h = (Integer) get("MainCanvas", "screenHeight");
		// Run on the host thread so no paint can run between sizeChanged and the asserts; the menu
		// gets the height less 40, the scene the whole height.
		onHostThread(() -> {
			call(canvas, "sizeChanged", 200, 260);
			assertEquals(200, get("StateManager", "screenWidth"));
			assertEquals(200, get(states[MENU], "width"));
			assertEquals(260 - 40, get(states[MENU], "height"));
			assertEquals(260, get(states[SCENE], "height"));
			return true;
		});
		// The next paint puts the real screen size back.
		waitFor("paint sees the real width", () -> get(states[MENU], "width").equals(w));
		assertEquals(h, get(states[SCENE], "height"));
	}

	// ---- the rules the jobs rest on ----

	@Test
	public void r1TextWrappingMeasuringAndLines() throws Exception {
		Class<?> t = cls("TextRenderer");
		// Chooses the font that every width below is measured with.
		call(t, "setFontImage", 0, 1);
		// At width 12 the space becomes a break; at 30 both words fit; at 9 a single word does not
		// fit, so the text comes back unchanged and an error is logged.
		assertEquals("AB\u00a7CD", call(t, "wrapString", "AB CD", 12));
		assertEquals("AB CD", call(t, "wrapString", "AB CD", 30));
		assertEquals("a char with no glyph counts 6", "AB\u00a7\u00abC\u00bb", call(t, "wrapString", "AB \u00abC\u00bb", 20));
		assertEquals("AB CD", call(t, "wrapString", "AB CD", 9));
		assertTrue(lastLog().startsWith("Error: wrapWidth"));
		String longWord = (String) call(t, "wrapString", "ABCDEFGHIJKLMNOP", 40);
		// A word longer than the width is split by OR-ing 0x4000 into the char that starts each
		// new line, and countLines counts those marks.
		assertEquals("ABCDEF" + (char) ('G' | 0x4000) + "HIJKL" + (char) ('M' | 0x4000) + "NOP", longWord);
		assertEquals(3, call(t, "countLines", longWord));
		assertEquals(3 * 6 + 5, call(t, "measureWidth", "abcd"));
		// The char 233 has no glyph, so it measures like '?' and is logged.
		assertEquals(call(t, "measureWidth", "A?"), call(t, "measureWidth", "A\u00e9"));
		assertTrue(lastLog().startsWith("char not found - 233"));
		// "\r\n" counts as one break, and a null string counts as one line.
		assertEquals(3, call(t, "countLines", "A\r\nB\nC"));
		assertEquals(1, call(t, "countLines", (Object) null));
	}

	@Test
	public void r2StateHistory() throws Exception {
		Class<?> sm = cls("StateManager");
		Object menu = state();
		// Changing to the state already showing leaves the history as it was.
		call(sm, "changeState", MENU);
		assertEquals(menu, ((Object[]) get("StateManager", "stateHistory"))[0]);
		call(cls("MessageScreen"), "showError", "slide");
		awaitIndex(MESSAGE);
		Object message = state();
		// transitionDirection is back to 0 and x to 0 once the slide has finished.
		waitFor("slide ends", () -> get(message, "transitionDirection").equals(0));
		assertEquals(0, get(message, "x"));
		call(cls("ItemListScreen"), "refreshMenu");
		awaitIndex(MENU);
		Object[] history = (Object[]) get("StateManager", "stateHistory");
		assertEquals(menu, history[0]);
		assertEquals("LoadingScene", history[1].getClass().getName());
		// The message screen is not kept in the history after refreshMenu.
		assertNull(history[2]);
	}

	@Test
	public void r3KeyQueue() throws Exception {
		Object menu = state();
		Object queue = get("MainCanvas", "keyQueue");
		// Holding the queue's lock stops the loop from draining it; of 20 presses, 16 are held.
		synchronized (queue) {
			for (int i = 0; i < 20; i++) call(canvas, "keyPressed", 35);
			assertEquals(16, get("MainCanvas", "queueCount"));
		}
		waitFor("queue drained", () -> get("MainCanvas", "queueCount").equals(0));
		call(canvas, "keyReleased", 35);
		// An unknown key code leaves the selection alone, so DOWN then moves it by exactly one
		// row.
		key(12345);
		key(DOWN);
		assertEquals(1, get(menu, "selectedIndex"));
		key(UP);
	}

	@Test
	public void r4TapAgainstDrag() throws Exception {
		Object menu = state();
		int top = (Integer) get(menu, "y");
		// A 13 px move still counts as a tap and opens the scene; at 14 px it is a drag, and the
		// menu stays.
		drag(60, top + 20, 60, top + 33);
		awaitIndex(SCENE);
		backToMenu();
		drag(60, top + 20, 60, top + 34);
		frames(5);
		assertEquals(MENU, index());
	}

	@Test
	public void r5SparklerThatCannotLoadShowsError() throws Exception {
		// Variant 6 fails to load and shows an error, while the history keeps the loading scene at
		// index 1.
		call(cls("SparklerState"), "selectSparkler", 6);
		awaitIndex(MESSAGE);
		assertTrue(((String) get("MessageScreen", "errorText")).startsWith("Error"));
		key(RIGHT_SOFT);
		awaitIndex(MENU);
		Object[] history = (Object[]) get("StateManager", "stateHistory");
		assertEquals("LoadingScene", history[1].getClass().getName());
	}

	@Test
	public void r6SineTableNegativeAngles() throws Exception {
		Class<?> s = cls("SineTable");
		assertEquals(-100, call(s, "sinX", -90));
		// -750 % 360 is -30, plus 360 gives 330, whose entry is -50.
		assertEquals(-50, call(s, "sinX", -30 - 720));
		assertEquals(100, call(s, "sinY", 0));
		assertEquals(0, call(s, "sinY", -180 + 90));
		// Integer.MAX_VALUE + 90 overflows to a negative angle; the test checks only that the call
		// returns.
		call(s, "sinY", Integer.MAX_VALUE);
	}

	@Test
	public void z7ExitDestroysMidlet() throws Exception {
		// Named to sort after the r tests; the right soft key on the menu ends the MIDlet, which
		// clears MainMIDlet.instance.
		call(canvas, "keyPressed", RIGHT_SOFT);
		waitFor("destroyed", () -> get("MainMIDlet", "instance") == null);
	}
}
