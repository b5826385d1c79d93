/*
 * Provides the base for screens: it holds the rectangle (x, y, width, height) that setLayout
 * derives from the screen size and StateManager's bar heights, plus the flags and string ids
 * StateManager reads when it switches and draws screens. Subclasses override the empty lifecycle
 * and input hooks, and StateManager calls them. The drawing helpers clip to this rectangle and
 * draw images from TextRenderer's image cache, loading any missing image on first use. Since
 * setLayout reads StateManager.topBarHeight, a standard layout only matches new bar heights after
 * it is laid out again.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/** Represents abstract game state. */
public class GameState {

   /** Layout types. */
   public final static int LAYOUT_FULLSCREEN = 2;
   /**
    * LAYOUT_STANDARD fits the state between the top and bottom bars, and LAYOUT_FULLSCREEN covers
    * the whole screen; any other value leaves the rectangle unchanged in setLayout.
    */
   public final static int LAYOUT_STANDARD = 0;
   
   
   /**
    * Top-left corner of the drawing area; during a slide StateManager moves x from plus or minus
    * the screen width back to 0.
    */
   public int x, y;
   public int width, height;
   /**
    * String ids for the soft-key labels and the caption; -1 means none, and a full layout in
    * StateManager then gives that bar zero height.
    */
   public int leftSoftKey = -1, rightSoftKey = -1, titleId = -1;
   /**
    * Read by StateManager.changeState and goBackTo, which step over such a state rather than
    * settle on it.
    */
   public boolean passThrough;
   /**
    * When set on a target, changeState moves forward to it even if it is already in the history,
    * and going back skips it.
    */
   public boolean forcesChange;
   /**
    * 0 when still, 1 while sliding in from the right, 2 while sliding in from the left;
    * StateManager sets it on a change and clears it when the slide ends.
    */
   public int transitionDirection;
   
   /**
    * -1 until setLayout is called; relayout reuses whatever value is stored.
    */
   public int layoutType = -1;
   
   /**
    * dirty is set by markDirty, and scrollDirty by markScrolled, which StateManager calls on every
    * markDirty and on each frame of a slide.
    */
   public boolean dirty, scrollDirty;

      
   
   /**
    * Draws the image with the specified index at (x, y), loading it first if needed.
    * @param g            current graphics
    * @param imageIndex   index of the image
    * @param x            x-coordinate of the sprite
    * @param y            y-coordinate of the sprite
    */
   public static void drawImageAt(Graphics g, int imageIndex, int x, int y) {
      // A slot stays null until first drawn, so a slot freed by setting it to null is loaded again
      // on the next draw; anchor 0 is treated as top-left.
      if (TextRenderer.images[imageIndex] == null) TextRenderer.loadImage(imageIndex);
      g.drawImage(TextRenderer.images[imageIndex], x, y, 0);
   }
   

   
   
   /** Creates a new state. */
   public GameState() {
      // onCreate runs before the subclass field initializers, so any field it sets that also has an
      // initializer gets overwritten.
      onCreate();
   }


   /**
    * Example: on a 240x320 screen with both bars 20 high, standard gives (0, 20, 240, 280) and
    * fullscreen gives (0, 0, 240, 320).
    */
   public final void setLayout(int type) {
      layoutType = type;
      switch (layoutType) {
      
         case LAYOUT_STANDARD:
            this.x = 0;
            this.y = StateManager.topBarHeight;
            this.width = MainCanvas.screenWidth;
            this.height = MainCanvas.screenHeight
               - StateManager.topBarHeight - StateManager.bottomBarHeight;
            break;
         case LAYOUT_FULLSCREEN:
            this.x = 0;
            this.y = 0;
            this.width = MainCanvas.screenWidth;
            this.height = MainCanvas.screenHeight;
            break;
      } 
   }

   /**
    * StateManager.resize calls this for each registered state after the screen size changes.
    */
   public final void relayout() {
      setLayout(layoutType);
   }
   
   /**
    * Hook for subclasses to set their ids, flags and layout; the base version does nothing.
    */
   public void onCreate() {
   }
   
   public void render(Graphics g) {
   }
   
   public void onReset() {
   }
   
   public void onEnter() {
   }
   
   public void onLeave() {
   }

   /** Marks this state as dirty - to be redrawn. */
   public final void markDirty() {
      dirty = true;
   }
   
   /** Marks this state as scrolled - to be redrawn. */
   public final void markScrolled() {
      scrollDirty = true;
   }

   public void keyPressed(int key) {
   }

   public void pointerPressed() {
   }
   
   public void pointerReleased() {
   }
   
   public void pointerDragged(int dy) {
   }

   public String toString() {
      return "base state class";
   }

   /**
    * Subclasses return their slot in StateManager.states; goBackTo looks states up by this value,
    * and -1 is rejected by setCurrentState.
    */
   public int getId() {
      return -1;
   }


   /**
    * Draws four layers of images 28 to 31 whose counts scale with the area, e.g. 240x320 = 76800
    * gives 5, 7, 1 and 2 images; a levelNumber other than -1 reseeds TextRenderer.random with it.
    */
   public final void drawBackground(Graphics g, int levelNumber, boolean animation) {
      g.setClip(x, y, width, height);
      
      if (levelNumber != -1) TextRenderer.random = new Random(levelNumber);
      // time advances once every 200 ms, and with animation off it stays 0, so the sine offsets
      // stay fixed.
      int time = (int) System.currentTimeMillis() / 200;
      if (!animation) time = 0;
      
      int index = 0;
      
      int xs, ys;
      for (int t = 0; t < (width * height / 15000); t++) {
         // Each image gets a random base position plus a sine offset whose phase shifts by
         // index*30, so the images sway out of step.
         xs = MainCanvas.randomInt(-32, width - 32)
               + (SineTable.sinX(time + index * 30) / 10);
         ys = MainCanvas.randomInt(-32, height - 32)
               + (SineTable.sinY(time + index * 30) / 8);
         
         // A position past one edge wraps to the other side by the width or height plus 40.
         if ((x + xs) < 0) xs += (width + 2 * 20);
         if ((y + ys) < 0) ys += (height + 2 * 20);
         if ((x + xs) > width) xs -= (width + 2 * 20);
         if ((y + ys) > height) ys -= (height + 2 * 20);
         
         drawImageAt(g, 28, x + xs, y + ys);
         index++;
      }
      // This layer uses half the time rate, so it sways more slowly than the first.
      for (int t = 0; t < (width * height / 10000); t++) {
         xs = MainCanvas.randomInt(-40, width - 40)
               + (SineTable.sinX(time / 2 + index * 30) / 7);
         ys = MainCanvas.randomInt(-40, height - 40)
               + (SineTable.sinY(time / 2 + index * 30) / 6);
         
         if ((x + xs) < 0) xs += (width + 2 * 20);
         if ((y + ys) < 0) ys += (height + 2 * 20);
         if ((x + xs) > width) xs -= (width + 2 * 20);
         if ((y + ys) > height) ys -= (height + 2 * 20);
         
         drawImageAt(g, 29, x + xs, y + ys);
         index++;
      }
      
      // The last two layers use a third of the time rate and base positions that start at 0 rather
      // than below it.
      for (int t = 0; t < (width * height / 50000); t++) {
         xs = MainCanvas.randomInt(0, width - 16)
               + (SineTable.sinX(time / 3 + index * 30) / 10);
         ys = MainCanvas.randomInt(0, height - 16)
               + (SineTable.sinY(time / 3 + index * 30) / 10);
         
         if ((x + xs) < 0) xs += (width + 2 * 20);
         if ((y + ys) < 0) ys += (height + 2 * 20);
         if ((x + xs) > width) xs -= (width + 2 * 20);
         if ((y + ys) > height) ys -= (height + 2 * 20);
         
         drawImageAt(g, 30, x + xs, y + ys);
         index++;
      }
      
      for (int t = 0; t < (width * height / 35000); t++) {
         xs = MainCanvas.randomInt(0, width - 16)
                  + (SineTable.sinX(time / 3 + index * 30) / 8);
         ys = MainCanvas.randomInt(0, height - 16)
                  + (SineTable.sinY(time / 3 + index * 30) / 10);
         
         if ((x + xs) < 0) xs += (width + 2 * 20);
         if ((y + ys) < 0) ys += (height + 2 * 20);
         if ((x + xs) > width) xs -= (width + 2 * 20);
         if ((y + ys) > height) ys -= (height + 2 * 20);
         
         drawImageAt(g, 31, x + xs, y + ys);
         index++;
      }

         
   }
   
   /** Draws title logo. */
   public final void drawTitle(Graphics g) {
      // Positions are fractions of the whole screen, not of the state's rectangle; e.g. image 13
      // on a 240x320 screen lands at (81, 22).
      g.setClip(x, y, width, height);
      
      
      drawImageAt(g, 8,
         (MainCanvas.screenWidth * 0 / 100), 
         (MainCanvas.screenHeight * 65 / 100));
      drawImageAt(g, 9, 
         (MainCanvas.screenWidth * 7 / 10), 
         (MainCanvas.screenHeight * 85 / 100));
      
      
      drawImageAt(g, 13,
         (MainCanvas.screenWidth * 34 / 100), 
         (MainCanvas.screenHeight * 7 / 100));
      drawImageAt(g, 14, 
         (MainCanvas.screenWidth * 8 / 10), 
         (MainCanvas.screenHeight * 5 / 10));
         
   }
}
