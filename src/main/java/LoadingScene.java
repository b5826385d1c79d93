/*
 * Loads images, runs the three TextRenderer init steps and loads the /t_ru text on a background
 * thread, counting each step in progress and asking for a repaint. It then frees the title
 * pictures and rebuilds the item list menu. render only draws the title, so progress is not drawn
 * by this class.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Loading runs on its own thread, started from onEnter, while render keeps drawing the title.
 */
final public class LoadingScene extends GameState implements Runnable {
	public static int sceneId = -2;
	public final void onCreate() {
		sceneId = StateManager.stateCount;
		titleId = -1;
		leftSoftKey = -1;
		rightSoftKey = -1;
		setLayout(LAYOUT_STANDARD);
	}
	private int totalSteps = 40;
	private int progress;
	public final void run() {
		TextRenderer.loadImage(28);
		TextRenderer.loadImage(29);
		TextRenderer.loadImage(5);
		TextRenderer.loadImage(6);
		TextRenderer.loadImage(10);
		TextRenderer.loadImage(11);
		TextRenderer.loadImage(12);
		progress++;
		MainCanvas.instance.repaint();
		for (int i = 0; i < 3; i++) {
			TextRenderer.init(i);
			progress++;
			MainCanvas.instance.repaint();
		}
		TextRenderer.loadTextHeader("/t_ru");
		progress++;
		MainCanvas.instance.repaint();
		TextRenderer.instance.loadStrings("/t_ru");
		progress++;
		MainCanvas.instance.repaint();
		for (int i = 0; i < TextRenderer.imagePaths.length; i++) {
			// Skips indices 16–21 and 32–43, the same ranges SparklerScene frees when it is left.
			if (!((i >= 16 && i <= 16 + 5) || (i >= 16 + 16 && i <= 32 + 11))) {
				TextRenderer.loadImage(i);
				progress++;
				MainCanvas.sleep(3);
				MainCanvas.instance.repaint();
			}
		}
		progress++;
		// Pads progress up to totalSteps - 1 at one step per 100 ms, so a fast load still holds
		// the title for a while; if loading already passed that count, the loop is skipped.
		while (progress < totalSteps - 1) {
			progress++;
			MainCanvas.instance.repaint();
			MainCanvas.sleep(100);
		}
		unloadImages();
		StateManager.skipTransitions = true;
		ItemListScreen.refreshMenu();
		StateManager.skipTransitions = false;
	}
	public final void onEnter() {
		new Thread(this).start();
	}
	public final int getId() {
		return sceneId;
	}
	public final String toString() {
		return "" + getClass().getName() + " (id = " + sceneId + ")";
	}
	public final void render(Graphics g) {
		MainCanvas.paintTitle(g);
	}
	private static void unloadImages() {
		TextRenderer.images[5] = null;
		TextRenderer.images[6] = null;
		TextRenderer.images[10] = null;
		TextRenderer.images[11] = null;
		TextRenderer.images[12] = null;
		System.gc();
	}
}
