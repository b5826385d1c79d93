import javax.microedition.lcdui.Graphics;

public final class MessageScreen extends GameState {

	// screen that shows an error message
	
 	public static int screenId = -2;
	public static MessageScreen instance;
	public static String errorText;

	public final void onCreate() {
		// The id is taken from StateManager.stateCount when the screen is made. Error text starts
		// cleared.
		screenId = StateManager.stateCount;
		instance = this;
 		titleId = 12;
		leftSoftKey = -1;
  		rightSoftKey = 8;
  		
  		passThrough = true;
  		errorText = null;
  		
  		setLayout(LAYOUT_STANDARD);
	}
	
	public final void render(Graphics gfx) {
		if (scrollDirty) {
			scrollDirty = false;
			markDirty();
		}
  		
		if(dirty)
		{
			dirty = false;
	    	gfx.setClip(x, y, width, height);
	    	gfx.setColor(0x000000);
      		gfx.fillRect(x, y, width, height);
  			drawBackground(gfx, 15, false);
      		
      		if(errorText != null) {
      			setFontImage(0, 1);
  				// The text is centered on the screen width, a third of the way down.
  				drawText(gfx, errorText, x+width/2, y + height/3);
      		}
		}
	}


	/**
	 * Needs instance set by onCreate, since the wrap width is the screen width minus 10. errorId
	 * indexes the loaded strings, and 0 gives null.
	 */
	public static void showErrorId(int errorId) {
		errorText = TextRenderer.strings[errorId];
		errorText = wrapText(errorText, instance.width-10); 
		TextRenderer.showMessage("Error: "+errorText);
		StateManager.changeState(screenId);
	}
	
	private static int drawText(Graphics g, String str, int x, int y) {
		return TextRenderer.drawCenteredText(g, str, x, y);
	}

	private static String wrapText(String str, int wrapWidth) {
		return TextRenderer.wrapString(str, wrapWidth);
	}

	private static void setFontImage(int font, int image) {
		TextRenderer.setFontImage(font, image);
	}

	public static void showError(String text) {
		TextRenderer.showMessage("Error: "+text);
		errorText = text;
		errorText = wrapText(errorText, instance.width-10); 
		StateManager.changeState(screenId);
	}
	
	public final void keyPressed(int keyCode) {
		switch(keyCode) {
			case 6:
				ItemListScreen.refreshMenu();
				break;
		}
	}
	
	public final int getId() {
		return screenId;
	}
	
	public final String toString() {
		return "" + getClass().getName() + " (id = " + screenId + ")";
	}

}
