import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextRenderer {

	// font files: glyphs_count, [(unicode, x, y, width, height, x_off, y_off, x_advance)]

	public static byte[] lineSpacing = new byte[]{8};
	/**
	 * Indexed by font and added to each glyph's own y offset in drawText.
	 */
	public static byte[] yOffsets = new byte[]{-3};
	/**
	 * lineSpacing plus lineGaps is the step between lines, 8 + 6 = 14 pixels for font 0.
	 */
	public static byte[] lineGaps = new byte[]{6};
	/**
	 * For each font, seven bytes per glyph in file order: atlas x, atlas y, width, height, x
	 * offset, y offset, advance.
	 */
	public static byte glyphData[][];
	/**
	 * For each font, maps a mapChar result (0..278) to a glyph number, and -1 (read as 255 after &
	 * 0xff) means there is no glyph.
	 */
	public static byte charIndex[][];
	/**
	 * The advance for a space, used instead of a glyph lookup.
	 */
	public static byte spaceWidths[] = {6};
	public static int currentFont;
	public static int currentImage;
	/**
	 * String k spans offsets k-1 to k of the decoded text, and entry 23 is the total character
	 * count.
	 */
	public static short textOffsets[];
	/**
	 * Slots 1..23 are filled by loadStrings, while slot 0 stays null.
	 */
	public static String strings[];
	
	public static final String[] imagePaths = new String[]{
		"/0.png",
		"/1.png",
		"/2.png",
		"/3.png",
		"/4.png",
		"/5.png",
		"/6.png",
		"/7.png",
		"/8.png",
		"/9.png",
		"/10.png",
		"/11.png",
		"/12.png",
		"/13.png",
		"/14.png",
		"/15.png",
		"/16.png",
		"/17.png",
		"/18.png",
		"/19.png",
		"/20.png",
		"/21.png",
		"/22.png",
		"/23.png",
		"/24.png",
		"/25.png",
		"/26.png",
		"/27.png",
		"/28.png",
		"/29.png",
		"/30.png",
		"/31.png",
		"/32.png",
		"/33.png",
		"/34.png",
		"/35.png",
		"/36.png",
		"/37.png",
		"/38.png",
		"/39.png",
		"/40.png",
		"/41.png",
		"/42.png",
		"/43.png",
		"/44.png",
	};

	/**
	 * Allocated by loadImage with one slot per path, and drawText needs images[currentImage] to be
	 * loaded.
	 */
	public static Image images[];

	public static Random random = new Random();

    // ----------------- Touch Buttons ---------------------

    // --------------------------------------------------
    // ------------------ Dragging ----------------------
    // --------------------------------------------------
    
    public final void press() {
        // Cleared so that isTap judges only this gesture.
        dragged = false;
        int index = findButton(cursorX, cursorY);
        if(index!=-1) {
            // Each button takes six ints in buttons: x, y, width, height, action and a pressed
            // flag.
            buttons[index*6+5] = 1; // mark as pressed
        	refresh();        
        } else {
            // A press outside every button goes to the state, and so does the release unless a
            // button or a bottom-bar tap handles it.
            StateManager.pointerPressed();
        }
        
    }
    
    public final void release() {
    	int index = findButton(cursorX, cursorY);
        if(index!=-1) {
            // Only a button marked pressed fires, so the press and the release must both land on a
            // button.
            int state = buttons[index*6+5];
            if(state==1) {
                // Each action number 0..7 becomes a key code, and other values fire nothing but
                // still reset the buttons.
                int action = buttons[index*6+4];
                switch(action) {
                    case 0: 
						StateManager.keyPressed(3); break;
		       		case 1: 
						StateManager.keyPressed(1); break;
		       		case 2: 
						StateManager.keyPressed(4); break;
		       		case 3: 
						StateManager.keyPressed(13); break;
		       		case 4: 
						StateManager.keyPressed(19); break;
		       		case 5: 
						StateManager.keyPressed(2); break;
		       		case 6: 
						StateManager.keyPressed(17); break;
		       		case 7: 
						StateManager.keyPressed(11); break;				        
                }
            	
                // Returning here keeps the release from also reaching the state as
                // pointerReleased.
                resetButtons();
            	return;
            }
        }
        resetButtons();
        // A tap in the left or right third of the bottom bar acts as key 7 or key 6. The middle
        // third falls through to the state.
        if(isTap()) {
	        if(inLeftArea()) {
	        	StateManager.keyPressed(7);
	        	return;
	        } else if(inRightArea()) {
	        	StateManager.keyPressed(6);
	        	return;
	        }
        }
        StateManager.pointerReleased();
    }
    
    /**
     * Every move is forwarded, and once the pointer leaves the tap box dragged stays true, so
     * moving back to the start does not count as a tap.
     */
    public final void drag(int dx, int dy) {
    	StateManager.pointerDragged(dx, dy);
    	if(!isTap())
        	dragged = true;      
    }
    
    private boolean inLeftArea() {
    	boolean left = false;
    	// With a 320-pixel screen and a 40-pixel bar, the bar covers y 280..319.
    	int top = MainCanvas.screenHeight - StateManager.bottomBarHeight - 0;
        if (cursorX >= 0 && cursorY >= top && 
        	cursorX < MainCanvas.screenWidth/3 && cursorY < MainCanvas.screenHeight)
            left = true;
        return left;
    }
    
    private boolean inRightArea() {
    	boolean right = false;
    	int top = MainCanvas.screenHeight - StateManager.bottomBarHeight - 0;
        // On a 240-pixel-wide screen, the right area starts at x = 160.
        if (cursorX >= MainCanvas.screenWidth*2/3 && cursorY >= top && 
    			cursorX < MainCanvas.screenWidth && cursorY < MainCanvas.screenHeight)
            right = true;
        return right;
    }
    
    // a movement of up to 13 pixels still counts as a tap
    public final boolean isTap() {
    	// Both axes must stay within ±13 inclusive, so a 13-pixel move is still a tap and a
    	// 14-pixel move is not.
    	if(dragged) return false;
    	if(cursorY-startY > 13) return false;
    	if(cursorY-startY < -13) return false;
    	if(cursorX-startX > 13) return false;
    	if(cursorX-startX < -13) return false;
    	return true;
    }
    
    public int cursorX, cursorY;
    public boolean dragged = false;
    public int startX, startY;
    public static int buttons[];
    public static int buttonCount;
    public static TextRenderer instance; 
    
    /**
     * Switches straight to LoadingScene with transitions turned off for that one change, then runs
     * reset so StateManager resizes.
     */
    public TextRenderer(MainCanvas canvas) {
    	instance = this;
    	StateManager.init();
    	StateManager.skipTransitions = true;
        StateManager.changeState(LoadingScene.sceneId);
        StateManager.skipTransitions = false;
    	TextRenderer.reset();
    }
	
	public static void setFontImage(int font, int image){
		TextRenderer.currentFont = font;
		TextRenderer.currentImage = image;
	}
	
	public static void setFont(int font){
		TextRenderer.currentFont = font;
	}

	
	public static void init(int mode) {
		switch(mode) {
			case 0:
				glyphData = new byte[1][];
				charIndex = new byte[1][];
				break;
			case 1:
				loadFontData(0, "/font_medium");
				setFont(0);
				break;
		}
	}
  	
	/**
	 * Packs Unicode codes into the 0..278 range of charIndex. Codes up to 191 stay the same,
	 * 1025..1105 shift down by 833 (1040 becomes 207), and six more codes take 273..278. Any other
	 * code is logged and shown as '?' (63).
	 */
	private static int mapChar(int code) {
		if(code<=191)
			return code;
		if(code>=1025 && code<=1105)
			return code-833;
		if(code==8211)
			return 273;
		if(code==8212)
			return 274;
		if(code==8220)
			return 275;
		if(code==8221)
			return 276;
		if(code==8222)
			return 277;
		if(code==8364)
			return 278;
		showMessage("char not found - " + code + " (" + (char)code + ")");		
		return 63;// return question mark
	}
  	
  	private static void loadFontData(int index, String name) {
		// 279 is the highest mapChar result, 278, plus one.
		charIndex[index] = new byte[279]; // update this if charIndex size will change in the future
		for(int k=0; k<charIndex[index].length; k++)
		  charIndex[index][k] = -1;

  		DataInputStream d = null;
  		InputStream is = null;
	    try {
          	is = new Object().getClass().getResourceAsStream(name+".bin");

			if(is!=null) { // if file found
		        d = new DataInputStream(is);
				// The file holds a glyph count followed by one record per glyph: an unsigned-short
				// code and then seven bytes.
				int c = d.readUnsignedShort();
				glyphData[index] = new byte[c*7];
				// loop to read all characters
				for(int k=0; k<c; k++) {
					int k1 = d.readUnsignedShort();
					int k2 = mapChar(k1);
					glyphData[index][k*7 + 0] = (byte)d.read();
					glyphData[index][k*7 + 1] = (byte)d.read();
					glyphData[index][k*7 + 2] = (byte)d.read();
					glyphData[index][k*7 + 3] = (byte)d.read();
					glyphData[index][k*7 + 4] = (byte)d.read();
					glyphData[index][k*7 + 5] = (byte)d.read();
					glyphData[index][k*7 + 6] = (byte)d.read();
					// Each glyph is also stored under the slot of MainCanvas.toLowerChar(code),
					// and a later record overwrites an earlier one in that slot.
					charIndex[index][k2] = (byte)k;
							
					int k3 = mapChar(MainCanvas.toLowerChar(k1));
				    charIndex[index][k3] = (byte)k;
				}
				MainCanvas.log("font loaded: "+name);
			}
		} catch (Exception e) {
			// A read error leaves whatever records were read before it in the tables.
			MainCanvas.log("Error reading font "+name+", "+e);
		} finally {
			MainCanvas.closeQuietly(d);
			MainCanvas.closeQuietly(is);
		}
	}
	
	public static void loadTextHeader(String file) {
		// Only format 0 is read, and an unknown format or a missing file leaves all offsets zero.
		textOffsets = new short[24];
		int format;
	
		DataInputStream d = null;
	    InputStream is = null;
		try {
			Object o = new Object();
			is = o.getClass().getResourceAsStream(file);
			if(is == null)
				return;
				
			d = new DataInputStream(is);
	        format = d.readUnsignedShort();
			if(format == 0) {
				for(int k=0; k<24; k++) {
					textOffsets[k] = (short) d.readUnsignedShort();
				}
			} else {
				MainCanvas.log("Unsupported file format: "+file);
			}
	      } catch (Exception e) {
	        MainCanvas.log("Error reading text header from file "+file);
		  } finally {
			MainCanvas.closeQuietly(d);
			MainCanvas.closeQuietly(is);
			MainCanvas.log("Done reading text header from file "+file);
		  }
	}

    private static char toChar(int b) {
    	if(b==253) return 167;
    	if(b>160)
    		return (char) (b+(1024-160));
    	return (char) b;
    }
    
	public final void loadStrings(String file) {
		showMessage("loading strings...");

		strings = new String[24];
		InputStream is = null;
		try {
			is = new Object().getClass().getResourceAsStream(file);
			
			if(is==null) {
				MainCanvas.log("Error reading resource from file "+file);
			} else {
				int k, b;
				char[] p;
				// 50 bytes is the 2-byte format plus 24 two-byte offsets written by the header.
				is.skip(50); // skip the text header (format + offsets)
				p = new char[textOffsets[23]]; // the last offset ends the text, whatever available() says
				k = 0;
				while(k < p.length && (b = is.read()) != -1) {					
					p[k] = toChar(b);
					k ++;
				}
				// If the stream ends early, the unread part of p stays '\0' and still goes into
				// the strings.
				for(k=1; k<24; k++) {			
					int offset = textOffsets[k-1];
				    int len = textOffsets[k] - textOffsets[k-1];
					strings[k] = new String(p, offset, len);
					if(k % 6 == 0) {
						MainCanvas.updatingUi = false;
					}
				}
				MainCanvas.log("Done reading strings from file "+file);
			}
		} catch (Exception e) {
			MainCanvas.log("Error reading strings from file "+file+": "+e);				
		} finally {
			MainCanvas.closeQuietly(is);
		}
	}
	

	/**
	 * Index 0 or below gives 0.
	 */
	public static int getStringWidth(int index) {
		if(index > 0)
			return measureWidth(strings[index]);
		return 0;
	}

  /**
   * Returns pixels for the current font, or -1 for a null string or an unloaded font. The width
   * resets at each break, and the widest completed line is kept. The last character adds its glyph
   * width instead of its advance, and a missing glyph counts as 6.
   */
  public static int measureWidth(String string) {
	if(string==null)
		return -1;
    if(glyphData==null)
        return -1;
    if(glyphData[currentFont]==null)
		return -1;
	int font = currentFont;
    int width = 0;
	int widthMax = 0;
	int stringLen = string.length();
	byte[] p_charIndex = charIndex[font];
	byte[] p_letterData = glyphData[font];
	for(int k=0; k<stringLen; k++) {
		int k1, k2;
		char c = string.charAt(k);
		
		if(c == ' ')
			width += spaceWidths[font];
		else if(c=='\u00a7') {
    		if(width>widthMax)
    			widthMax = width;
			width = 0;
		} else {
			// A flagged character ends the line before it and then counts on the new line.
			if((c & 0x4000) != 0) {
				if(width>widthMax)
					widthMax = width;
				width = 0;
				c = (char) (c & ~0x4000);
			}
			k2 = mapChar(c);
			k1 = p_charIndex[k2] & 0xff;
			if(k1==255) {
				width += 6;
			} else {
				if(k==stringLen-1)
					width += p_letterData[k1*7 + 2];
				else
 					width += p_letterData[k1*7 + 6];
			}
		}
	}
	if(widthMax != 0)
		width = widthMax;
	return width;
  }

  /**
   * Returns a copy with breaks marked, and the string passed in is left unchanged.
   */
  public static String wrapString(String string, int textWidth) {
	  return wrapStringFrom(string, textWidth, 0);
  }

  private static String wrapStringFrom(String string, int textWidth, int width) {
	if(string==null)
		return null;
	if(glyphData==null)
		return null;
	if(glyphData[currentFont]==null)
		return null;
	// A width under 10 returns the string unwrapped.
	if(textWidth<10) {
		showMessage("Error: wrapWidth = "+textWidth+" is too small!");
		return string;
	}
	// With the > test below, a line whose width plus word plus space equals the given width plus
	// one still fits.
	textWidth ++;

	try {
	int count = string.length();
	int wordWidth = 0;
	int currentFont = TextRenderer.currentFont;
	char text[] = string.toCharArray();
	byte[] p_charIndex = charIndex[currentFont];
	byte[] p_letterData = glyphData[currentFont];
	for(int k=0; k<count; k++) {
		if (text[k]=='\r') 
			continue;
		// At the start and at each space, newline, separator or flagged character, the next word
		// is measured up to the next space, newline or separator.
		if(text[k]==' ' || k==0 || text[k]=='\n' || text[k]=='\u00a7' || ((text[k] & 0x4000) != 0)) {
			int i=k+1;
 			wordWidth = 0;
			if(i<count) {
				do {
 					// measure the next word
	 				if(text[i]==' ' || text[i]=='\n' || text[i]=='\u00a7')
	 					break;
					// Measuring stops as soon as the word is too wide, so i is one past the
					// character that made it too wide.
					if(wordWidth>textWidth) // break too long lines immediately
						break;
					if(text[i]=='\r') 
						continue;
					int glyph = p_charIndex[mapChar(text[i])] & 0xff; // 255: no glyph, 6 pixels as in drawText
					wordWidth += (glyph==255 ? 6 : p_letterData[glyph*7 + 6]);
				} while((++i)<count);
			}
 			if((width + wordWidth + spaceWidths[currentFont]) > textWidth) {
				if(wordWidth>textWidth) { // word can't fit in one row, separate it into two lines
					// The flagged character opens a new line when drawn.
					text[i-2] |= 0x4000; // flag the character to break the line here
				}
				// A space where the line breaks becomes a separator, except a trailing space at
				// the end of the text.
				if(text[k]==' ' && k!=count-1)
					text[k] = '\u00a7';// replace space with a line separator
			} else {
				if(text[k]==' ')
					width += spaceWidths[currentFont];
			}
		}
		if(!(text[k]=='\n' || text[k]=='\u00a7' || text[k]==' ' || (text[k] & 0x4000) != 0)) {
			int glyph = p_charIndex[mapChar(text[k])] & 0xff;
			width += (glyph==255 ? 6 : p_letterData[glyph*7 + 6]);
		}
		// Each break starts the running line width again from zero.
		if(text[k]=='\n' || text[k]=='\u00a7' || ((text[k] & 0x4000) != 0))
			width = 0;
	}
	return new String(text);
	} catch(Exception e) {
		MainCanvas.log("wrapString exception: "+e);
		MainCanvas.log("Error: Could not wrap string "+string);
		return string;
	}
  }

  /**
   * Cuts the text at breaks and draws each line centred on x. It returns the number of lines, or 1
   * for null.
   */
  public static int drawCenteredText(Graphics g, String string, int x, int y) {
  	if(string==null) // prevents crashes
  		return 1;
  	int k;
	String str = "";
	int linesDrawn = 0;
  	int stringWidth, lineCount = string.length();
  	for(k=0; k<lineCount; k++) {

		char c = string.charAt(k);
		if(!(c=='\u00a7' || (c & 0x4000) != 0 || c=='\n') && k!=lineCount-1) {
			str += c;
			continue;
		}

		if(k==lineCount-1) str += c;
		// A flagged character is kept, unflagged, as the last character of the line it ends.
		if((c & 0x4000)!=0)
			str += (char)(string.charAt(k) & ~0x4000); // mask the break flag and add the last char
		
		linesDrawn ++;
		stringWidth = measureWidth(str);
		drawText(g, str, x-stringWidth/2, y);
		y += lineSpacing[currentFont]+lineGaps[currentFont];
		str = "";
  	}
	return linesDrawn;
  }

  public static int drawStringAt(Graphics g, int index, int x, int y)
  {
  	if(index > 0)
		return drawText(g, strings[index], x, y);
	return 0;
  }

  /**
   * Draws each glyph by clipping the atlas to the glyph rectangle and shifting the image so the
   * glyph lands at the pen. It returns the number of lines started, and the clip is left at the
   * last glyph drawn.
   */
  public static int drawText(Graphics g, String string, int x, int y) {
	if(string==null)
		return 0;
	
    int x2 = x;
	int linesDrawn = 1;
  	int strLen, tx, ty, tw, th, txOff, tyOff;
  	char c;
  	int font = currentFont;
	int currentImage = TextRenderer.currentImage;
  	strLen = string.length();
  	byte[] p_letterData = glyphData[font];
  	byte[] p_charIndex = charIndex[font];
	Image img = images[currentImage];
  	for(int i=0; i<strLen; i++) {
        int char_index;
  		c = string.charAt(i);
		if(c == '\r')
			continue;
  		if(c == ' ') {
  			x2 += spaceWidths[font];
	  		continue;
		}
	  	if(c == '\u00a7' || c == '\n' || (c & 0x4000)!=0) {
			x2 = x;
  			y += lineSpacing[font]+lineGaps[font];
			linesDrawn ++;
			// Drawing stops once a line starts below the screen.
			if(y>MainCanvas.screenHeight) { // break (we don't have to draw invisible text)
				return linesDrawn;
 			}
			if ((c & 0x4000)!=0)
				c = (char)(c & ~0x4000); // mask the break flag
			else
				continue;
  		}
  		// Characters on lines that end above the top of the screen are skipped.
  		if(y < -lineSpacing[font]) continue;
        char_index = p_charIndex[mapChar(c)] & 0xff;
		if(char_index==255) {
			x2 += 6;
			continue;
		}
        char_index *= 7;
  		// Atlas coordinates are read unsigned (0..255), while sizes and offsets are read signed.
  		tx = p_letterData[char_index + 0] & 0xff;
  		ty = p_letterData[char_index + 1] & 0xff;
  		tw = p_letterData[char_index + 2];
  		th = p_letterData[char_index + 3];
  		txOff = p_letterData[char_index + 4];
  		tyOff = p_letterData[char_index + 5] + yOffsets[font];
		g.setClip(x2+txOff, y+tyOff, tw, th);
		g.drawImage(img, x2-tx+txOff, y-ty+tyOff, 0);
  		x2 += p_letterData[char_index + 6];
	}
	return linesDrawn;
  }

	private int cheatIndex = 0;
	/**
	 * Pressing these key codes in order toggles cheatActive.
	 */
	private int[] cheatCode = new int[] {10, 18, 10, 19, 10}; // key sequence to activate cheat
	private boolean cheatActive = false;

	/**
	 * Counts one plus each break, so "a\r\nb" gives 2, because a '\n' right after a '\r' is not
	 * counted again.
	 */
	public static int countLines(String text) {
		if(text==null)
			return 1;
		char c;
		int lineNum = 1;
  		int count = text.length();
		for(int k=0; k<count; k++) {
			c = text.charAt(k);
			char prev = k>0 ? text.charAt(k-1) : 0;
			char next = k<(count-1) ? text.charAt(k+1) : 0;
			if(c=='\u00a7' || (c & 0x4000)!=0 || (c=='\n' && prev != '\r') || c=='\r')
				lineNum++;
		}
		return lineNum;
	}

	/**
	 * Images are cached, and a failed load, including OutOfMemoryError, leaves the slot null so a
	 * later call tries again.
	 */
	public static void loadImage(int index) {
		int count = imagePaths.length;
		if(images==null)
			images = new Image[count];
		try {
			if(images[index] == null) {
				// make sure all paths have '/' char at beginning
				images[index] = Image.createImage(imagePaths[index]);
				MainCanvas.log("Loaded image #" + index + ": " + imagePaths[index]);
			}
		} catch(Throwable th) { // catch OutOfMemoryError
			images[index] = null;
			MainCanvas.log("Error loading image #" + index + ": " + th);
		}
	}

	/**
	 * Returns the first button whose half-open rectangle holds the point.
	 */
	private static int findButton(int x, int y) {
        for(int k=0; k<buttonCount; k++) {
            int bx = buttons[k*6+0];
            int by = buttons[k*6+1];
            int bw = buttons[k*6+2];
            int bh = buttons[k*6+3];
            if(x>=bx && y>=by && x<bx+bw && y<by+bh)
                return k;
        }
        return -1;        
    }
    
    private void resetButtons() {
        for(int i=0; i<buttonCount; i++) {
            buttons[i*6+5]= 0;            
        }
        refresh();
    } 
	
	public static void reset() {
		StateManager.resize();
	}

	public static void tick() throws IOException {
		StateManager.onLoad();
	}

	public static void render(Graphics gfx) {
		StateManager.render(gfx);
	}

	/**
	 * A wrong key sets the sequence back to 0, even if it matches the first code, so 10, 10, 18
	 * does not advance. While key 10 is held or the cheat is on, keys 11..15 run debug actions and
	 * are not forwarded, and each of them turns the cheat off.
	 */
	public final void handleKey(int keyCode) throws IOException {
		try {
	  	if(keyCode == cheatCode[cheatIndex])
			cheatIndex ++;
		else
			cheatIndex = 0;
		if(cheatIndex == cheatCode.length) {
			cheatIndex = 0;
			cheatActive = !cheatActive;
			showMessage(cheatActive ? "Cheat activated" : "Cheat deactivated");
		}
		if((MainCanvas.keyState[10] || cheatActive) && keyCode==11)
		{
			MainCanvas.logVisible = !MainCanvas.logVisible;
			refresh();
			cheatActive = false;
			return;
		} else if((MainCanvas.keyState[10] || cheatActive) && keyCode==12)
		{
			Runtime r = Runtime.getRuntime();
			showMessage("free: "+r.freeMemory());
			showMessage("total: "+r.totalMemory());
			showDebug("free: "+r.freeMemory()+", total: "+r.totalMemory());
			cheatActive = false;
			return;
		} else if((MainCanvas.keyState[10] || cheatActive) && keyCode==13)
		{
			cheatActive = false;
			return;
		} else if((MainCanvas.keyState[10] || cheatActive) && keyCode==14)
		{
			MainCanvas.logDisabled = !MainCanvas.logDisabled;
			showDebug("stopLogging = "+MainCanvas.logDisabled);
			cheatActive = false;
			return;
		} else if((MainCanvas.keyState[10] || cheatActive) && keyCode==15)
		{
			cheatActive = false;
			return;
		}
			StateManager.keyPressed(keyCode);
		  } catch (Exception e) {
			 e.printStackTrace();
		 }
    }
    
    /**
     * Does something only while the log is shown, where each key moves the log's rows or offset by
     * 15.
     */
    public static void scrollByKey(int keyCode) throws IOException {
        if(MainCanvas.logVisible) { // scroll log
        	if(keyCode==14 || keyCode==3) {
        		MainCanvas.logStartRow += 15;
        	} else if(keyCode==16 || keyCode==4) {
            	MainCanvas.logStartRow -= 15;
        	} else if(keyCode==12 || keyCode==1) {
            	MainCanvas.logOffsetY += 15;
        	} else if(keyCode==18 || keyCode==2) {
            	MainCanvas.logOffsetY -= 15;
        	}
            return;
        }
    }

	public static void refresh() {
		StateManager.markDirty();
	}

	public final void repaint() throws IOException {
		refresh();
	}

	/**
	 * Only writes to the log.
	 */
	public static void showMessage(String text) {
		MainCanvas.log(text);
	}
	
    private static void showDebug(String text) {
		MainCanvas.showToast(text);
	}

}
