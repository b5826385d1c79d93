/*
 * Plays a full-screen animation over a picture chosen by variant. A sparkle image sits at
 * sparklerTopX/Y, and patches of an overlay picture are drawn at points of the coordsX/coordsY
 * path, one point per second of elapsedMs. While the state is applying, each render advances time
 * and draws a cycling sprite at the current point. At the end of the path it holds at the last
 * point. Keys pause, resume or restart the animation, or go back. Leaving the scene frees its
 * images.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class SparklerScene extends GameState {
	public static int sceneId = -2;
	public final void onCreate() {
		// The id is taken from StateManager.stateCount when the scene is made.
		sceneId = StateManager.stateCount;
		titleId = -1;
		leftSoftKey = 22;
		rightSoftKey = 8;
		setLayout(LAYOUT_FULLSCREEN);
	}
	public static void showScene() {
		StateManager.changeState(sceneId);
	}
	public final void onLeave() {
		unloadImages();
	}
	private int frame, elapsedMs;
	public final void onReset() {
		frame = 0;
		elapsedMs = 0;
		state = STATE_APPLYING;
	}
	public final void onEnter() {
	}
	public static byte[] coordsX;
	public static byte[] coordsY;
	public static int pointCount;
	public static int[] startIndexes;
	public static boolean[] startFlags;
	public static int sparklerTopX;
	public static int sparklerTopY;
	public static int pictureWidth;
	public static int pictureHeight;
	public static int variant;
	public static int sparkCount;
	public static final int[] bounceOffsets = {
			55, 47, 27, 31, 66, 51
	}; 
	public static final int STATE_APPLYING = 0;
	public static final int STATE_STOP = 1;
	public static final int STATE_STOPPING = 2;
	public int state;
	public final int getId() {
		return sceneId;
	}
	public final String toString() {
		return "" + getClass().getName() + " (id = " + sceneId + ")";
	}
	public final void render(Graphics g) {
		try {
			g.setClip(x, y, width, height);
			g.setColor(0);
			g.fillRect(x, y, width, height);
			int sparkleW = TextRenderer.images[32 + 12].getWidth();
			int sparkleH = TextRenderer.images[32 + 12].getHeight();
			// Centres the picture horizontally; vertically it centres picture plus sparkle height,
			// falling back to 4 px when that leaves no room.
			int left = (width - pictureWidth) / 2;
			int top;
			if ((top = (height - pictureHeight - sparkleH) / 2) < 0) {
				top = 4;
			}
			// Path coordinates are stored as bytes and read unsigned as 0–255, one point per 1000
			// ms of elapsedMs.
			int ofsX = coordsX[elapsedMs / 1000] & 0xFF;
			int ofsY = coordsY[elapsedMs / 1000] & 0xFF;
			drawBackground(g, 15 + variant, true);
			g.drawImage(TextRenderer.images[32 + 12], left + sparklerTopX - sparkleW / 2, top + sparklerTopY, 0);
			g.setClip(x, y, width, height);
			g.drawImage(TextRenderer.images[32 + variant * 2], left, top, 0);
			drawSparks(g, 32 + variant * 2 + 1, 0, elapsedMs, left, top, false);
			if (state == STATE_APPLYING) {
				g.setClip(x, y, width, height);
				// The sprite and its bounce offset cycle together. bounceOffsets has 6 entries, so
				// sparkCount must not exceed 6.
				g.drawImage(TextRenderer.images[16 + frame % sparkCount], left + ofsX - 120, top + ofsY - 150 + bounceOffsets[frame % sparkCount], 0);
			}
			frame++;
			// Time advances only while applying, 333 ms per render, so the path moves one point
			// about every three frames.
			if (state == STATE_APPLYING) {
				elapsedMs += 333;
			}
			// Past the last point, elapsedMs is held at that point and the state becomes
			// STATE_STOPPING. Example: pointCount 5 and elapsedMs 5328 give index 5, so elapsedMs
			// is set to 4000.
			if (elapsedMs / 1000 >= pointCount) {
				state = STATE_STOPPING;
				elapsedMs = (pointCount - 1) * 1000;
			}
			if (state == STATE_APPLYING) {
				leftSoftKey = 22;
			}
			if (state == STATE_STOP) {
				leftSoftKey = 21;
			}
			if (state == STATE_STOPPING) {
				leftSoftKey = 23;
			}
			StateManager.markDirty();
		} catch (Throwable ex) {
			TextRenderer.showMessage("Error in sparkler paint: " + ex);
		}
	}
	/**
	 * Actions 5 and 7 toggle between applying and stopped; after the end they restart from the
	 * first point. Action 6 returns to the previous state.
	 */
	public final void keyPressed(int keyCode) {
		switch (keyCode) {
			case 5:
			case 7:
				if (state == STATE_APPLYING) {
					state = STATE_STOP;
				} else {
					if (state == STATE_STOP) {
						state = STATE_APPLYING;
					} else {
						if (state == STATE_STOPPING) {
							frame = 0;
							elapsedMs = 0;
							state = STATE_APPLYING;
						}
					}
				}
				break;
			case 6:
				StateManager.goBack();
				break;
			default:
				break;
		}
	}
	/**
	 * Frees indices 16–21 and 32–43, the ranges LoadingScene skips, plus the sparkle image at 44.
	 */
	private static void unloadImages() {
		for (int i = 0; i < TextRenderer.imagePaths.length; i++) {
			if ((i >= 16 && i <= 16 + 5) || (i >= 16 + 16 && i <= 32 + 11)) {
				TextRenderer.images[i] = null;
			}
		}
		TextRenderer.images[32 + 12] = null; 
		System.gc();
	}
	/**
	 * Each draw clips to a box around a path point and, unless asText is set, draws the whole
	 * image at px, py, so only the part near that point shows. The first loop steps by maxFrame -
	 * frame - 1: for frame 0 and maxFrame 333 it visits s = 0 and 332.
	 */
	private static void drawSparks(Graphics g, int index, int frame, int maxFrame, int px, int py, boolean asText) {
		int delay = 23000; 
		Image img = TextRenderer.images[index];
		for (int s = frame; s < maxFrame; s += maxFrame - frame - 1) {
			int sparkleW = 10;
			int sparkleH = 10;
			int sparkleX = px + (coordsX[s / 1000] & 0xFF);
			int sparkleY = py + (coordsY[s / 1000] & 0xFF);
			g.setClip(sparkleX - sparkleW, sparkleY - sparkleH, sparkleW * 2, sparkleH * 2);
			if (asText) {
				g.drawImage(img, sparkleX - img.getWidth() / 2, sparkleY - img.getHeight() / 2, 0);
			} else {
				g.drawImage(img, px, py, 0);
			}
		}
		// Larger 36 px boxes fall at each multiple of 23000 ms between start and end. Example:
		// frame 0 and maxFrame 50000 give start 0 and end 69000, so points 23 and 46 are drawn.
		int start = (frame + 11500) / delay * delay; 
		int end = (maxFrame + delay) / delay * delay; 
		for (int s = start + delay; s < end; s += delay) {
			int sparkleW = 18;
			int sparkleH = 18;
			int sparkleX = px + (coordsX[s / 1000] & 0xFF);
			int sparkleY = py + (coordsY[s / 1000] & 0xFF);
			g.setClip(sparkleX - sparkleW, sparkleY - sparkleH, sparkleW * 2, sparkleH * 2);
			if (asText) {
				g.drawImage(img, sparkleX - img.getWidth() / 2, sparkleY - img.getHeight() / 2, 0);
			} else {
				g.drawImage(img, px, py, 0);
			}
		}
	}
}
