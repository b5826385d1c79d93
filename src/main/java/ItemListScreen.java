/*
 * Shows a scrollable vertical list of rows, each a 50-pixel picture in a highlight frame beside a
 * wrapped label, and passes the chosen row index to SparklerState.selectSparkler. onEnter builds
 * six rows through addItem, which wraps the label, loads the picture and calls layoutItems to
 * recompute row positions and total content height. render repaints only when dirty, then calls
 * updateScroll to move scrollOffset one step toward scrollTarget. Keys and taps change
 * selectedIndex and call scrollToSelection to set the target and step, while drags set the offset
 * directly and clamp it.
 */
import javax.microedition.lcdui.Graphics;

public final class ItemListScreen extends GameState {

	/**
	 * Per-line text height and spacing, in pixels, used to centre a label's lines beside its
	 * picture.
	 */
	public static byte[] lineHeight = { 8 };
	public static byte[] lineGap = { 6 };

	/**
	 * State index taken from StateManager in onCreate and used by getId and refreshMenu; it stays
	 * -2 until onCreate runs.
	 */
	public static int menuId;
	public int[] itemImageIds;
	public String[] itemLabels;
	private int[] itemX;
	private int[] itemY;
	private int[] itemWidth;
	private int[] itemHeight;
	private int selectedIndex;
	private int itemCount;
	/**
	 * Pixel distance the list is scrolled up; it moves toward scrollTarget by scrollStep once per
	 * repaint.
	 */
	private int scrollOffset;
	private int scrollTarget;
	private int contentHeight;
	private int scrollStep;
	private int scrollbarWidth;
	private int dragStartScroll;
	private boolean isScrollDrag;

	static {
		menuId = -2;
	}

	public final int getId() {
		return menuId;
	}

	public final String toString() {
		return "" + this.getClass().getName() + " (id = " + menuId + ")";
	}

	private static void drawCachedImage(Graphics g, int type, int x, int y) {
		if (TextRenderer.images[type] == null) {
			TextRenderer.loadImage(type);
		}
		g.drawImage(TextRenderer.images[type], x, y, 0);
	}

	private static int drawText(Graphics g, String text, int x, int y) {
		return TextRenderer.drawText(g, text, x, y);
	}

	private static int countLines(String text) {
		return TextRenderer.countLines(text);
	}

	private static String wrapText(String text, int width) {
		return TextRenderer.wrapString(text, width);
	}

	private static void setFontImage(int font, int image) {
		TextRenderer.setFontImage(font, image);
	}

	public static void refreshMenu() {
		StateManager.changeState(menuId);
	}

	public final void onCreate() {
		// Takes the current state count as this state's index.
		menuId = StateManager.stateCount;
		super.titleId = 20;
		super.leftSoftKey = 6;
		super.rightSoftKey = 7;
		setLayout(LAYOUT_STANDARD);
	}

	public final void onEnter() {
		this.itemImageIds = new int[16];
		this.itemLabels = new String[16];
		this.itemX = new int[16];
		this.itemY = new int[16];
		this.itemWidth = new int[16];
		this.itemHeight = new int[16];

		itemCount = 0;

		// Rows use image ids 22 to 27 and strings 13 to 18; the arrays hold at most 16 rows.
		int numItems = 6;
		for (int i = 0; i < numItems; i++) {
			addItem(22 + i, TextRenderer.strings[13 + i]);
		}

		// Starting at the target means the list appears at its resting position, with no scroll
		// animation on entry.
		this.scrollOffset = this.scrollTarget;
	}

	public final void onLeave() {
		releaseImages();
	}

	public final void render(Graphics g) {
		if (super.scrollDirty) {
			super.scrollDirty = false;
			markDirty();
		}

		if (super.dirty) {
			super.dirty = false;
			g.setClip(super.x, super.y, super.width, super.height);
			g.setColor(0);
			g.fillRect(super.x, super.y, super.width, super.height);

			drawBackground(g, 12, false);
			drawTitle(g);
			drawItems(g, 0, 0);
			drawScrollbar(g);
			// Runs after drawing, so the frame shows the old offset; while offset and target
			// differ it marks the screen dirty again, so render keeps repeating until the target
			// is reached.
			updateScroll();
		}
	}

	public final void keyPressed(int keyCode) {
		switch (keyCode) {
		// Code 2 selects the next row and code 1 the previous one, with no wrap at either end.
		case 2:
			if (this.selectedIndex < this.itemCount - 1) {
				this.selectedIndex++;
			}
			scrollToSelection();
			StateManager.markDirty();
			MainCanvas.holdActive = true;
			break;

		case 1:
			if (this.selectedIndex > 0) {
				this.selectedIndex--;
			}
			scrollToSelection();
			StateManager.markDirty();
			MainCanvas.holdActive = true;
			break;

		case 5:
		case 7:
			SparklerState.selectSparkler(this.selectedIndex);
			break;

		case 6:
			MainCanvas.exitApp();
			break;
		}
	}

	/**
	 * Frees each row picture plus the two frame images, so they are loaded again on the next
	 * visit.
	 */
	private void releaseImages() {
		for (int i = 0; i < itemCount; i++) {
			TextRenderer.images[22 + i] = null;
		}
		TextRenderer.images[4] = null;
		TextRenderer.images[3] = null;
	}

	private void addItem(int imageId, String label) {
		this.itemImageIds[this.itemCount] = imageId;
		// The wrap width leaves room for the 50-pixel picture, two 4-pixel gaps and the 11-pixel
		// scrollbar.
		label = wrapText(label, super.width - 50 - 4 - 4 - 11);
		this.itemLabels[this.itemCount] = label;
		this.itemCount++;

		TextRenderer.loadImage(imageId);
		layoutItems();
		StateManager.markDirty();
	}

	private void drawItems(Graphics g, int x, int y) {
		y -= this.scrollOffset;
		for (int i = 0; i < this.itemCount; i++) {
			// skip rows that are scrolled out of view
			if (this.itemY[i] - this.scrollOffset > super.height || this.itemY[i] - this.scrollOffset + this.itemHeight[i] < 0) {
				continue;
			}

			boolean playItem = i == this.selectedIndex;
			g.setClip(super.x, super.y, super.width, super.height);

			// Centres the 50-pixel square in the 60-pixel row: (60 - 50) / 2 = 5, so the picture
			// sits 5 pixels in from the row's left and top.
			int imgX = this.itemX[i] + ((this.itemHeight[i] - 50) / 2);
			int imgY = this.itemY[i] + ((this.itemHeight[i] - 50) / 2);

			g.setColor(playItem ? 0xEE0000 : 0x03BEBF);
			// The frame is drawn one pixel up and left of the picture: image 4 for the selected
			// row, image 3 for the others.
			drawCachedImage(g, playItem ? 4 : 3, super.x + x + imgX - 1, super.y + y + imgY - 1);

			// Clips to the 50x50 square, so a larger picture is cropped, not drawn over its
			// neighbours.
			g.setClip(super.x + x + imgX, super.y + y + imgY, 50, 50);

			if (TextRenderer.images[this.itemImageIds[i]] != null) {
				int w = TextRenderer.images[this.itemImageIds[i]].getWidth();
				int h = TextRenderer.images[this.itemImageIds[i]].getHeight();

				g.drawImage(TextRenderer.images[this.itemImageIds[i]], super.x + x + imgX + ((50 - w) / 2), super.y + y + imgY + ((50 - h) / 2),
						0);
			}

			setFontImage(0, playItem ? 0 : 1);
			int lineCnt = countLines(this.itemLabels[i]);
			// For two lines: 8*2 + 6*1 = 22, and (50 - 22) / 2 = 14, so the text starts 14 pixels
			// below the picture's top.
			int txtY = imgY + ((50 - (lineHeight[0] * lineCnt) - (lineGap[0] * (lineCnt - 1))) / 2);
			drawText(g, this.itemLabels[i], super.x + x + imgX + 50 + 4, super.y + y + txtY);
		}
	}

	/**
	 * Rows are 60 pixels high with 2-pixel gaps, starting at y = 2; six rows give a contentHeight
	 * of 2 + 6*62 = 374. The width subtracts whatever scrollbarWidth the last drawScrollbar set,
	 * which is 0 before the first draw.
	 */
	private void layoutItems() {
		int startY = 0 + 2;

		for (int i = 0; i < this.itemCount; i++) {
			this.itemX[i] = 0 + 2;
			this.itemY[i] = startY;
			this.itemWidth[i] = super.width - 4;
			this.itemHeight[i] = 60;

			this.itemWidth[i] -= this.scrollbarWidth;
			startY += this.itemHeight[i] + 2;
		}

		this.contentHeight = startY;
	}

	private void drawScrollbar(Graphics g) {
		if (this.contentHeight <= super.height) {
			this.scrollbarWidth = 0;
		} else {
			this.scrollbarWidth = 11;
			int trackHeight = super.height;

			// The bar is proportional to the visible fraction, with a floor of 25: a height of 200
			// and content of 374 give 198*200/374 = 105.
			int barHeight = (trackHeight - 2) * super.height / this.contentHeight;
			if (barHeight < 25) {
				barHeight = 25;
			}

			int barX = 0 + super.width - this.scrollbarWidth;
			int barY = 0 + ((super.height - trackHeight) / 2);
			// This branch runs only when contentHeight exceeds height, so the divisor is positive.
			// With the numbers above, offset 0 gives 1 and the maximum offset of 174 gives 1 + 95
			// = 96.
			int progressY = barY + 1 + ((trackHeight - barHeight) * this.scrollOffset / (this.contentHeight - trackHeight));

			// Shortens the bar so it ends one pixel above the track's bottom: 96 + 105 = 201
			// exceeds 199, so the bar becomes 103.
			if (progressY + barHeight > barY + trackHeight - 1) {
				barHeight -= (progressY + barHeight - (barY + trackHeight - 1));
			}

			barY += super.y;
			int pY = super.y + progressY;

			g.setClip(super.x, super.y, super.width, super.height);
			g.setColor(0x3D0A0F);

			g.fillRect(barX, barY, this.scrollbarWidth, trackHeight);
			g.setColor(0);
			g.fillRect(barX + 1, barY + 1, this.scrollbarWidth - 2, trackHeight - 2);

			// Image 7 is tiled down the clipped bar; it is used directly here, so it must already
			// be loaded.
			int tH = TextRenderer.images[7].getHeight();
			g.setClip(barX, pY, this.scrollbarWidth - 0, barHeight);

			for (int y = pY; y < pY + barHeight; y += tH) {
				g.drawImage(TextRenderer.images[7], barX + 1, y, 0);
			}
		}
	}

	private void updateScroll() {
		if (this.scrollOffset != this.scrollTarget) {
			StateManager.markDirty();
		}

		// The offset moves by a full step while at least one step remains, then snaps: with a
		// target of 62 and a step of 12 it goes 0, 12, 24, 36, 48, 60, 62.
		if ((this.scrollStep > 0 && this.scrollTarget - this.scrollOffset >= this.scrollStep)
				|| (this.scrollStep < 0 && this.scrollTarget - this.scrollOffset <= this.scrollStep)) {
			this.scrollOffset += this.scrollStep;
		} else {
			this.scrollOffset = this.scrollTarget;
		}
	}

	/**
	 * Sets the target only when the selected row plus its 2-pixel margin is off screen. With a
	 * height of 200, the row at y = 188 ends at 250, so the target becomes 50 and the step (50 -
	 * 0) / 5 = 10. Distances under 5 get a step of ±1, so movement never stalls.
	 */
	private void scrollToSelection() {
		if (this.itemY[this.selectedIndex] - 2 - this.scrollOffset < 0) {
			this.scrollTarget = this.itemY[this.selectedIndex] - 2;
		}

		if (this.itemY[this.selectedIndex] + this.itemHeight[this.selectedIndex] + 2 - this.scrollOffset > super.height) {
			this.scrollTarget = this.itemY[this.selectedIndex] + this.itemHeight[this.selectedIndex] + 2 - super.height;
		}

		this.scrollStep = (this.scrollTarget - this.scrollOffset) / 5;

		if (this.scrollStep == 0 && this.scrollTarget > this.scrollOffset) {
			this.scrollStep = 1;
		}

		if (this.scrollStep == 0 && this.scrollTarget < this.scrollOffset) {
			this.scrollStep = -1;
		}
	}

	/**
	 * Keeps the offset and target within 0 to contentHeight - height, or pins both to 0 when the
	 * content fits on screen.
	 */
	private void clampScroll() {
		if (this.contentHeight > super.height) {
			if (this.scrollOffset < 0) {
				this.scrollOffset = 0;
			}

			if (this.scrollOffset > this.contentHeight - super.height) {
				this.scrollOffset = this.contentHeight - super.height;
			}

			if (this.scrollTarget < 0) {
				this.scrollTarget = 0;
			}

			if (this.scrollTarget > this.contentHeight - super.height) {
				this.scrollTarget = this.contentHeight - super.height;
			}
		} else {
			this.scrollOffset = this.scrollTarget = 0;
		}
	}

	public final void pointerPressed() {
		// The offset at press time is the base for scrollbar dragging.
		this.dragStartScroll = this.scrollOffset;
		// a press near the right edge drags the scrollbar
		this.isScrollDrag = TextRenderer.instance.cursorX >= StateManager.screenWidth - 20;

		for (int i = 0; i < this.itemCount; i++) {
			if (this.itemX[i] == -1) {
				continue;
			}

			int itemX = super.x + this.itemX[i];
			int itemY = super.y + this.itemY[i] - this.scrollOffset;
			int itemWidth = this.itemWidth[i];
			int itemHeight = this.itemHeight[i];

			if (TextRenderer.instance.cursorX >= itemX && TextRenderer.instance.cursorX < itemX + itemWidth && TextRenderer.instance.cursorY >= itemY
					&& TextRenderer.instance.cursorY < itemY + itemHeight) {

				this.selectedIndex = i;
				scrollToSelection();
				StateManager.markDirty();
				break;
			}
		}
	}

	public final void pointerReleased() {
		// Only a tap selects a row. It then sends key code 5 through StateManager, the same code
		// keyPressed treats as choosing the row.
		if (TextRenderer.instance.isTap()) {
			for (int i = 0; i < this.itemCount; i++) {
				if (this.itemX[i] == -1) {
					continue;
				}

				int itemX = super.x + this.itemX[i];
				int itemY = super.y + this.itemY[i] - this.scrollOffset;
				int itemWidth = this.itemWidth[i];
				int itemHeight = this.itemHeight[i];

				if (TextRenderer.instance.cursorX >= itemX && TextRenderer.instance.cursorX < itemX + itemWidth && TextRenderer.instance.cursorY >= itemY
						&& TextRenderer.instance.cursorY < itemY + itemHeight) {

					this.selectedIndex = i;
					scrollToSelection();
					StateManager.markDirty();
					StateManager.keyPressed(5);
					return;
				}
			}
		}
	}

	public final void pointerDragged(int dy) {
		// A drag over the list scrolls by dy pixels at once. The target is set equal to the
		// offset, so no animation follows.
		if (!TextRenderer.instance.isTap() && TextRenderer.instance.cursorX < StateManager.screenWidth - 20) {
			this.scrollOffset -= dy;
			this.scrollTarget = this.scrollOffset;
			clampScroll();
			StateManager.markDirty();
		}

		if (this.isScrollDrag) {
			int barHeight = super.height * super.height / this.contentHeight;

			if (barHeight < 25) {
				barHeight = 25;
			}

			// Maps cursor travel onto the scroll range: with bar 106, range 174 and track slack
			// 94, moving 47 pixels scrolls 47*174/94 = 87.
			this.scrollOffset = this.dragStartScroll
					+ ((TextRenderer.instance.cursorY - TextRenderer.instance.startY) * (this.contentHeight - super.height) / (super.height - barHeight));
			this.scrollTarget = this.scrollOffset;
			clampScroll();
			StateManager.markDirty();
		}
	}
}
