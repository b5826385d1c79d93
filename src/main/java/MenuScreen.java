/*
 * Shows a vertical, scrollable menu of icon-and-label rows and passes the chosen row to
 * SparklerState. loadItems fills fixed arrays through addItem, which wraps each label and reruns
 * layoutItems to place the rows. paintScreen redraws only when dirty: background, title, rows,
 * scrollbar, then one animation step of scrollOffset toward scrollTarget. Key and pointer handlers
 * change selectedIndex and scrollTarget and mark the screen dirty. updateScroll keeps marking it
 * dirty until the offset reaches the target.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuScreen extends GameState
{
	/**
	 * Starts at -2 from the static block; enter sets it to StateManager.stateCount, and
	 * notifyMenuChanged switches to that state.
	 */
	public static int menuId;
	
	public int[] itemIcons;
	public String[] itemLabels;
	private int[] itemX;
	private int[] itemY;
	private int[] itemWidth;
	private int[] itemHeight;
	private int selectedIndex;
	private int itemCount;
	private int scrollOffset;
	private int scrollTarget;
	private int contentHeight;
	/**
	 * Per-frame change of scrollOffset, set by scrollToSelected to a fifth of the distance, and at
	 * least ±1.
	 */
	private int scrollStep;
	/**
	 * Either 0 or 5, set by drawScrollbar; layoutItems subtracts whatever value it holds at layout
	 * time.
	 */
	private int scrollbarWidth;
	/**
	 * Used with lineSpacing to centre a label vertically: n lines take 9n + 6(n-1) pixels, so 2
	 * lines take 24 and sit (27-24)/2 = 1 pixel below the icon box top.
	 */
	public static byte[] lineHeight = {0x09};
	public static byte[] lineSpacing = {0x06};
	private int dragStartOffset;
	private boolean dragging;

	public MenuScreen()
	{
	}

	private static void drawIcon(Graphics g, int imageIndex, int x, int y)
	{
		if (TextRenderer.images[imageIndex] == null)
			TextRenderer.loadImage(imageIndex);
		g.drawImage(TextRenderer.images[imageIndex], x, y, 0);
	}

	private static int drawText(Graphics g, String text, int x, int y)
	{
		return TextRenderer.drawText(g, text, x, y);
	}

	// Number of text lines the label occupies.
	private static int measureText(String text)
	{
		return TextRenderer.countLines(text);
	}

	private static String wrapText(String text, int maxWidth)
	{
		return TextRenderer.wrapString(text, maxWidth);
	}

	private static void applyMode(int style, int variant)
	{
		TextRenderer.setFontImage(style, variant);
	}

	public final void enter()
	{
		menuId = StateManager.stateCount;
		setLayout(LAYOUT_STANDARD);
	}

	public final int getMenuId()
	{
		return menuId;
	}

	public final void loadItems()
	{
		// Capacity is 16 rows; this method adds six.
		itemIcons = new int[16];
		itemLabels = new String[16];
		itemX = new int[16];
		itemY = new int[16];
		itemWidth = new int[16];
		itemHeight = new int[16];
		itemCount = 0;
		// Row i uses image 22+i and string 13+i; unloadItemImages frees the same 22-based range.
		for (int i = 0; i < 6; i++)
			addItem(22 + i, TextRenderer.strings[13 + i]);

		// Snaps the offset to the target so a reload starts without a scroll animation.
		scrollOffset = scrollTarget;
	}

	public final void releaseAssets()
	{
		unloadItemImages();
	}

	public final String toString()
	{
		return new StringBuffer().append("").append(getClass().getName()).append(" (id = ").append(menuId).append(")").toString();
	}

	private void unloadItemImages()
	{
		for (int i = 0; i < itemCount; i++)
			TextRenderer.images[22 + i] = null;

		// Images 3 and 4 are the row frames, normal and selected.
		TextRenderer.images[4] = null;
		TextRenderer.images[3] = null;
	}

	public final void paintScreen(Graphics g)
	{
		if (scrollDirty)
		{
			scrollDirty = false;
			markDirty();
		}
		if (dirty)
		{
			dirty = false;
			g.setClip(x, y, width, height);
			g.setColor(0x000000);
			g.fillRect(x, y, width, height);
			drawBackground(g, 0x0c, false);
			drawTitle(g);
			drawItems(g, 0, 0);
			drawScrollbar(g);
			// Runs after drawing, so each frame shows the current offset and then advances it;
			// while it differs from the target, the dirty flag set here makes the next paint
			// repeat.
			updateScroll();
		}
	}

	public final void handleKey(int keyCode)
	{
		switch (keyCode)
		{
		default:
			break;

		case 1: // '\001'
			// Up and down clamp to 0..itemCount-1 without wrapping.
			if (selectedIndex > 0)
				selectedIndex--;
			scrollToSelected();
			StateManager.markDirty();
			MainCanvas.holdActive = true;
			break;

		case 2: // '\002'
			if (selectedIndex < itemCount - 1)
				selectedIndex++;
			scrollToSelected();
			StateManager.markDirty();
			MainCanvas.holdActive = true;
			break;

		// Codes 5 and 7 both select; pointerTapped also injects 5.
		case 5: // '\005'
		case 7: // '\007'
			SparklerState.selectSparkler(selectedIndex);
			break;

		case 6: // '\006'
			MainCanvas.exitApp();
			break;
		}
	}

	public static void notifyMenuChanged()
	{
		StateManager.changeState(menuId);
	}

	private void addItem(int iconIndex, String label)
	{
		itemIcons[itemCount] = iconIndex;
		// Text width is the row less the 27-pixel icon box, a 3-pixel gap and margins of 4 and 5;
		// for a width of 240 that gives 201.
		String wrapped = wrapText(label, width - 27 - 3 - 4 - 5);
		itemLabels[itemCount] = wrapped;
		itemCount++;
		TextRenderer.loadImage(iconIndex);
		layoutItems();
		StateManager.markDirty();
	}

	private void layoutItems()
	{
		int y = 2;
		for (int i = 0; i < itemCount; i++)
		{
			itemX[i] = 2;
			// Rows are 32 high with 2-pixel gaps from y = 2, so row i sits at 2 + 34i, and six
			// rows make contentHeight 206.
			itemWidth[i] = width - 4 - scrollbarWidth;
			itemHeight[i] = 32;
			itemY[i] = y;
			y += itemHeight[i] + 2;
		}

		contentHeight = y;
	}

	private void drawItems(Graphics g, int offsetX, int offsetY)
	{
		int drawOffset = offsetY - scrollOffset;
		for (int i = 0; i < itemCount; i++)
		{
			// Skips rows lying wholly above or below the visible area.
			if (itemY[i] - scrollOffset > height || itemY[i] - scrollOffset + itemHeight[i] < 0)
				continue;
			boolean selected = i == selectedIndex;
			g.setClip(x, y, width, height);
			// Centres the 27-pixel icon box in the 32-pixel row: (32-27)/2 = 2.
			int padLeft = (itemHeight[i] - 27) / 2;
			int padTop = (itemHeight[i] - 27) / 2;
			int lx = itemX[i] + padLeft;
			int ly = itemY[i] + padTop;
			g.setColor(selected ? 0xee0000 : 0x03bebf);
			drawIcon(g, selected ? 4 : 3, x + offsetX + (lx - 1), y + drawOffset + (ly - 1));
			// Clips to the 27×27 box, so a larger icon is cropped while (27-w)/2 centres it.
			g.setClip(x + offsetX + lx, y + drawOffset + ly, 27, 27);
			if (TextRenderer.images[itemIcons[i]] != null)
			{
				int iconW = TextRenderer.images[itemIcons[i]].getWidth();
				int iconH = TextRenderer.images[itemIcons[i]].getHeight();
				g.drawImage(TextRenderer.images[itemIcons[i]], x + offsetX + lx + (27 - iconW) / 2, y + drawOffset + ly + (27 - iconH) / 2, 0);
			}
			applyMode(0, selected ? 0 : 1);
			int lineCount = measureText(itemLabels[i]);
			int textX = lx + 27 + 3;
			int textY = ly + (27 - (lineHeight[0] * lineCount + lineSpacing[0] * (lineCount - 1))) / 2;
			drawText(g, itemLabels[i], x + offsetX + textX, y + drawOffset + textY);
		}

	}

	private void drawScrollbar(Graphics g)
	{
		// When every row fits, the bar is hidden and its width is set to 0.
		if (contentHeight <= height)
		{
			scrollbarWidth = 0;
			return;
		}
		scrollbarWidth = 5;
		int trackTop = 0;
		int trackHeight = height;
		// The thumb is proportional with a minimum of 25; for a height of 160 and content of 206,
		// (158*160)/206 = 122.
		int thumbHeight = (trackHeight - 2) * height / contentHeight;
		if (thumbHeight < 25)
			thumbHeight = 25;
		int bx = width - scrollbarWidth;
		int by = trackTop;
		// Maps the offset range 0..contentHeight-height onto the track; this line is reached only
		// when contentHeight exceeds height, so the divisor is positive.
		int thumbTop = trackTop + 1 + ((trackHeight - thumbHeight) * scrollOffset) / (contentHeight - trackHeight);
		// Shortens the thumb to keep a 1-pixel border at the bottom.
		if (thumbTop + thumbHeight > trackTop + trackHeight - 1)
			thumbHeight = trackTop + trackHeight - 1 - thumbTop;
		int absTrackY = y + by;
		int absThumbY = y + thumbTop;
		g.setClip(x, y, width, height);
		g.setColor(0x3D0A0F);
		g.fillRect(bx, absTrackY, scrollbarWidth, trackHeight);
		g.setColor(0x000000);
		g.fillRect(bx + 1, absTrackY + 1, scrollbarWidth - 2, trackHeight - 2);
		int imgH = TextRenderer.images[7].getHeight();
		g.setClip(bx, absThumbY, scrollbarWidth - 0, thumbHeight);
		// Tiles image 7 down the thumb, and the clip cuts off the last tile.
		for (int ty = absThumbY; ty < absThumbY + thumbHeight; ty += imgH)
			g.drawImage(TextRenderer.images[7], bx + 1, ty, 0);

	}

	private void updateScroll()
	{
		if (scrollOffset != scrollTarget)
			StateManager.markDirty();
		// Steps while the remaining distance is at least one step, then snaps; from 0 to 46 with a
		// step of 9 it goes 9, 18, 27, 36, 45, then 46.
		if (scrollStep > 0 && scrollTarget - scrollOffset >= scrollStep || scrollStep < 0 && scrollTarget - scrollOffset <= scrollStep)
			scrollOffset += scrollStep;
		else
			scrollOffset = scrollTarget;
	}

	private void scrollToSelected()
	{
		// The target moves only when the selected row, with its 2-pixel margin, is out of view
		// above or below.
		if (itemY[selectedIndex] - 2 - scrollOffset < 0)
			scrollTarget = itemY[selectedIndex] - 2;
		if ((itemY[selectedIndex] + itemHeight[selectedIndex] + 2) - scrollOffset > height)
			scrollTarget = (itemY[selectedIndex] + itemHeight[selectedIndex] + 2) - height;
		scrollStep = (scrollTarget - scrollOffset) / 5;
		if (scrollStep == 0 && scrollTarget > scrollOffset)
			scrollStep = 1;
		if (scrollStep == 0 && scrollTarget < scrollOffset)
			scrollStep = -1;
	}

	/**
	 * This keeps both the offset and the target within 0 to contentHeight - height, and at 0
	 * when the content fits.
	 */
	private void clampScroll()
	{
		if (contentHeight > height)
		{
			if (scrollOffset < 0)
				scrollOffset = 0;
			if (scrollOffset > contentHeight - height)
				scrollOffset = contentHeight - height;
			if (scrollTarget < 0)
				scrollTarget = 0;
			if (scrollTarget > contentHeight - height)
				scrollTarget = contentHeight - height;
		}
		else
		{
			scrollOffset = 0;
			scrollTarget = 0;
		}
	}

	public final void pointerPressed()
	{
		// Records the offset so a thumb drag can be measured from where it started.
		dragStartOffset = scrollOffset;
		// A press within 20px of the right edge drags the thumb.
		dragging = TextRenderer.instance.cursorX >= StateManager.screenWidth - 20;
		for (int i = 0; i < itemCount; i++)
		{
			// Rows whose itemX is -1 are left out of hit testing.
			if (itemX[i] == -1)
				continue;
			int ix = x + itemX[i];
			int iy = (y + itemY[i] - scrollOffset);
			int iw = itemWidth[i];
			int ih = itemHeight[i];
			if (TextRenderer.instance.cursorX >= ix && TextRenderer.instance.cursorX < ix + iw && TextRenderer.instance.cursorY >= iy && TextRenderer.instance.cursorY < iy + ih)
			{
				selectedIndex = i;
				scrollToSelected();
				StateManager.markDirty();
				break;
			}
		}

	}

	public final void pointerTapped()
	{
		if (!TextRenderer.instance.isTap())
			return;
		for (int i = 0; i < itemCount; i++)
		{
			if (itemX[i] == -1)
				continue;
			int ix = x + itemX[i];
			int iy = (y + itemY[i] - scrollOffset);
			int iw = itemWidth[i];
			int ih = itemHeight[i];
			if (TextRenderer.instance.cursorX >= ix && TextRenderer.instance.cursorX < ix + iw && TextRenderer.instance.cursorY >= iy && TextRenderer.instance.cursorY < iy + ih)
			{
				selectedIndex = i;
				scrollToSelected();
				StateManager.markDirty();
				// Injects key code 5, the code handleKey treats as select.
				StateManager.keyPressed(5);
				break;
			}
		}

	}

	public final void pointerDragged(int dragDy)
	{
		// A drag outside the 20-pixel right strip scrolls the content against the finger; the
		// target follows the offset so no animation runs.
		if (!TextRenderer.instance.isTap() && TextRenderer.instance.cursorX < StateManager.screenWidth - 20)
		{
			scrollOffset -= dragDy;
			scrollTarget = scrollOffset;
			clampScroll();
			StateManager.markDirty();
		}
		if (dragging)
		{
			int trackHeight = height;
			// This thumb height is height²/contentHeight, which differs from the formula used for
			// drawing.
			int thumbHeight = (trackHeight * trackHeight) / contentHeight;
			if (thumbHeight < 25)
				thumbHeight = 25;
			int dy = TextRenderer.instance.cursorY - TextRenderer.instance.startY;
			// Scales finger movement by the ratio of content range to free track; with content 206
			// and height 160 the thumb is 160, and since that is not below 25 it stays, so
			// trackHeight - thumbHeight is 0.
			scrollOffset = dragStartOffset + (dy * (contentHeight - trackHeight)) / (trackHeight - thumbHeight);
			scrollTarget = scrollOffset;
			clampScroll();
			StateManager.markDirty();
		}
	}

	static 
	{
		menuId = -2;
	}
}
