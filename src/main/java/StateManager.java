/*
 * Keeps a static registry of the game's screens and moves between them: init loads the bar images,
 * measures the bar heights and registers each GameState in a fixed slot order. The canvas forwards
 * rendering and input here, and they go to currentState. changeState moves forward and pushes the
 * state onto a 32-entry history with the newest at index 0; when the target is already in that
 * history, it goes back with goBackTo until the target is reached. setCurrentState does the switch
 * itself: it calls onLeave, calls onReset on forward moves, sets up a horizontal slide between two
 * standard-layout states, recomputes the bar heights and layout, and calls onEnter. render
 * advances the slide through updateTransition, and the bars are drawn again only after markDirty.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
* This module manages different states of the scene.
*/
public final class StateManager {

   /**
    * Margin taken from the bar height before centring text vertically; with 20-pixel bars the text
    * sits at y = 6.
    */
   public static byte[] barMargin = {8};

   /**
    * Indexed by registration order, with room for 20.
    */
   public static GameState states[];
   public static int stateCount;
   public static GameState currentState;
   /**
    * -1 before the first state is set, which makes previousState null on the first change.
    */
   public static int currentIndex;
   public static GameState previousState;
   public static int topBarHeight, bottomBarHeight;

   private static boolean topBarDirty, bottomBarDirty;
   private static boolean layoutDirty;
   /**
    * Current state at index 0, older ones at higher indexes; pushing a 33rd entry drops the
    * oldest.
    */
   public static GameState stateHistory[];
   /**
    * When set, state changes happen without the slide.
    */
   public static boolean skipTransitions;
   /**
    * Set when the target has forcesChange, so changeState skips the history search once; it is
    * cleared on the forward change.
    */
   public static boolean forceChange;
   /**
    * Copied from MainCanvas by resize; the bars are drawn with these values, while layouts read
    * MainCanvas directly.
    */
   public static int screenWidth, screenHeight;
   /**
    * transitioning makes render skip frames while a change is under way; changingState tells
    * setCurrentState to call onReset.
    */
   private static boolean transitioning, changingState;   

   
   
   /* STATIC CONSTRUCTOR */
   static {
      byte[] scratch = new byte[1];
      scratch[0] = (byte) -3; scratch[0] = 6;
      String imageNames[] = new String[45];
      imageNames[0] = "/0.png";
      imageNames[1] = "/1.png";
      imageNames[2] = "/2.png";
      imageNames[3] = "/3.png";
      imageNames[4] = "/4.png";
      imageNames[5] = "/5.png";
      imageNames[6] = "/6.png";
      imageNames[7] = "/7.png";
      imageNames[8] = "/8.png";
      imageNames[9] = "/9.png";
      imageNames[10] = "/10.png";
      imageNames[11] = "/11.png";
      imageNames[12] = "/12.png";
      imageNames[13] = "/13.png";
      imageNames[14] = "/14.png";
      imageNames[15] = "/15.png";
      imageNames[16] = "/16.png";
      imageNames[17] = "/17.png";
      imageNames[18] = "/18.png";
      imageNames[19] = "/19.png";
      imageNames[20] = "/20.png";
      imageNames[21] = "/21.png";
      imageNames[22] = "/22.png";
      imageNames[23] = "/23.png";
      imageNames[24] = "/24.png";
      imageNames[25] = "/25.png";
      imageNames[26] = "/26.png";
      imageNames[27] = "/27.png";
      imageNames[28] = "/28.png";
      imageNames[29] = "/29.png";
      imageNames[30] = "/30.png";
      imageNames[31] = "/31.png";
      imageNames[32] = "/32.png";
      imageNames[33] = "/33.png";
      imageNames[34] = "/34.png";
      imageNames[35] = "/35.png";
      imageNames[36] = "/36.png";
      imageNames[37] = "/37.png";
      imageNames[38] = "/38.png";
      imageNames[39] = "/39.png";
      imageNames[40] = "/40.png";
      imageNames[41] = "/41.png";
      imageNames[42] = "/42.png";
      imageNames[43] = "/43.png";
      imageNames[44] = "/44.png";
      currentIndex = -1;
      previousState = null;
      // These 20-pixel bar heights stay in effect if init fails to load the bar images.
      topBarHeight = 20;
      bottomBarHeight = 20;
      changingState = false;
   }
   
   
   private static int drawStringAt(Graphics g, int stringId, int x, int y) {
      return TextRenderer.drawStringAt(g, stringId, x, y);
   }
   
   private static int getStringWidth(int stringId) {
      return TextRenderer.getStringWidth(stringId);
   }
   
   private static void setFontImage(int fontId, int imageSet) {
      TextRenderer.setFontImage(fontId, imageSet);
   }
   
   
   /** Initializes state manager and registers all available states. */
   public static void init() {
      
      // load top/bottom bar images and measure their heights:      
      try {
         // The images go straight into TextRenderer's cache, so the bar drawing code can expect
         // slots 2 and 15 to be filled; a failure here is only reported.
         TextRenderer.images[2] = Image.createImage("/2.png");
         TextRenderer.images[15] = Image.createImage("/15.png");
         topBarHeight = TextRenderer.images[2].getHeight();
         bottomBarHeight = TextRenderer.images[15].getHeight();
      } catch (Exception e) {
         TextRenderer.showMessage("Exception: " + e);
      }
      
      log("loading states...");
      states = new GameState[20];
      stateHistory = new GameState[32];
      for (int i = 0; i < 32; i++) stateHistory[i] = null;
      // This order gives LoadingScene slot 0, MessageScreen 1, SparklerScene 2, SparklerState 3
      // and ItemListScreen 4; goBackTo finds states by getId, so each getId has to return its
      // slot.
      addState(new LoadingScene());
      addState(new MessageScreen());
      addState(new SparklerScene());
      addState(new SparklerState());
      addState(new ItemListScreen());
   }
   
   /** Adds a new state to the list of currently available states. */
   private static void addState(GameState state) {
      TextRenderer.showMessage("adding state " + state);
      // A state's slot here equals stateCount at the time it was constructed, which is the value
      // SparklerState records as its id in onCreate, so the order of addState calls fixes the ids.
      states[stateCount] = state;
      stateCount++;
   }
   
   
   /** Renders the current state onto the canvas. */
   public static void render(Graphics g) {
      // Frames are skipped while a change is in progress, since the history and current state may
      // be half updated.
      if (transitioning) return;
      try {
                  
         // A markDirty since the last frame flags both bars to be drawn again.
         if (layoutDirty) {
            layoutDirty = false;
            markLayoutDirty();
         }
         
         // During a slide the outgoing state is drawn first, so the incoming one lies over it.
         if (previousState != null && currentState != null) {
            if (currentState.transitionDirection != 0) {
               previousState.render(g);
            }
         }
         
         if (currentState != null) {
            currentState.render(g);
            // A string id of -1 means the state has no caption or soft key.
            if (currentState.titleId != -1) drawTopBar(g);
            if (currentState.leftSoftKey != -1 
                  || currentState.rightSoftKey != -1) drawBottomBar(g);
         }
         
         // The slide advances after drawing, so new positions show on the next frame.
         updateTransition();
      
      } catch (OutOfMemoryError o) {
         // On low memory it collects garbage, shows error string 11 and pauses 200 ms.
         o.printStackTrace();
         
         System.gc();
         MessageScreen.showErrorId(11);
         MainCanvas.sleep(200L);
      } catch (Exception e) {
         MainCanvas.dumpTrace();
         e.printStackTrace();
         MessageScreen.showError("" + e);
      }
   }

   /** Draws currently active state's caption. */
   private static void drawTopBar(Graphics g) {
      // Tiles image 2 across the width, then centres the caption; this happens once per markDirty.
      if (!topBarDirty) return;
      topBarDirty = false;
      
      int w = TextRenderer.images[2].getWidth();
      g.setClip(0, 0, screenWidth, topBarHeight);
      for (int t = 0; t < screenWidth; t += w) {
         g.drawImage(TextRenderer.images[2], t, 0, 0);
      }
      
      setFontImage(0, 1);
      int x = (screenWidth - getStringWidth(currentState.titleId)) / 2;
      int y = (topBarHeight -barMargin[0]) / 2;
      drawStringAt(g, currentState.titleId, x, y);
   }

   /** Draws currently active state's soft keys. */
   private static void drawBottomBar(Graphics g) {
   
      if (!bottomBarDirty) return;
      bottomBarDirty = false;
      
      int by = screenHeight - bottomBarHeight;
      // In fullscreen layout the bar background is skipped and only the labels are drawn over the
      // state.
      if (currentState.layoutType != GameState.LAYOUT_FULLSCREEN) {
         int w = TextRenderer.images[15].getWidth();
         g.setClip(0, by, screenWidth, bottomBarHeight);
         for (int t = 0; t < screenWidth; t += w) {
            g.drawImage(TextRenderer.images[15], t, by, 0);
         }
      }
      
      setFontImage(0, 1);
      int x = 0;
      int y, t;
      y = (bottomBarHeight -barMargin[0]) / 2;
      
      x = 8;
      drawStringAt(g, currentState.leftSoftKey, x, by + y);
      // The right label is right-aligned 8 pixels from the edge, and the left label starts 8
      // pixels in.
      t = getStringWidth(currentState.rightSoftKey);
      x = screenWidth - 8 - t;
      drawStringAt(g, currentState.rightSoftKey, x, by + y);
   }   
   
   

   public static void onLoad() {
   }
   
   /** Called when key is pressed; passes event to the current state
   * for processing.
   */
   public static void keyPressed(int key) {
      if (currentState != null) currentState.keyPressed(key);
   }
   
   public static void pointerPressed() {
      if (currentState != null) currentState.pointerPressed();
   }
   
   public static void pointerReleased() {
      if (currentState != null) currentState.pointerReleased();
   }

   public static void pointerDragged(int dx, int dy) {
      // dx is dropped; states only receive the vertical drag.
      if (currentState != null) currentState.pointerDragged(dy);
   }
   
   
   /**
    * Example: with history [C, B, A] and target A found at t = 2, steps is 2, less one if B has
    * forcesChange or passThrough, since goBackTo skips such states itself. So one goBackTo(false)
    * and one goBackTo(true) run.
    */
   public static void changeState(int index) {
      // Choosing the state that is already current does nothing.
      if (currentIndex == index) return;
      
      transitioning = true;
      
      log("changeState(" + index + ")");
      
      // check whether the target state forces a change:
      if (states[index].forcesChange) forceChange = true;
      
      // A forced change, or a target not found in the history, goes forward.
      if (!forceChange) {
         for (int t = 0; t < 32; t++) {
            if (stateHistory[t] != null && stateHistory[t] == states[index]) {
               
               // A pass-through target in the history is first left via the entry older than it
               // and then chosen again, which now pushes it forward as a fresh state.
               if (states[index].passThrough) {
                  // pass through the state in between, then change again
                  changeState(stateHistory[t + 1].getId());
                  changeState(index);
                  return;
               }
               
               // this is a previously activated state - go back!
               int steps = t;
               for (int y = 1; y < t; y++) {
                  if (stateHistory[y].forcesChange || stateHistory[y].passThrough) steps--;
               }
               transitioning = true;
               // Intermediate steps skip the layout; only the final goBackTo(true) recomputes bar
               // heights and calls onEnter.
               for (int y = 0; y < steps - 1; y++) { 
                  goBackTo(false);
               }
               goBackTo(true);
               transitioning = false;
               return;
            }
         }
      }
      forceChange = false;
      // Tells setCurrentState to call onReset on the target, which happens only for forward
      // changes.
      changingState = true;
      
      int oldState = currentIndex;
      log("Changing state to " + index + " (old state - " + oldState + ")");
      setCurrentState(index, false, true);
      // Shifts the history one place toward older entries, dropping index 31, and puts the new
      // current state at 0.
      for (int t = 31; t != 0; t--) {
         stateHistory[t] = stateHistory[t - 1];
      }
      stateHistory[0] = currentState;
      
      log("currentState = " + currentState);
      transitioning = false;
   }

   /** Goes back to the previous state. */
   public static void goBack() {
      goBackTo(true);
   }

   /**
    * Pops the top entry and shows the one below it with a reverse slide; e.g. [C, B, A] becomes
    * [B, A] and B is shown.
    */
   private static void goBackTo(boolean fullLayout) {
      log("Going back to " + stateHistory[1] + " (old state - " + stateHistory[0] + ")");
      
      for (int t = 0; t < 31; t++) {
         stateHistory[t] = stateHistory[t + 1];
      }
      setCurrentState(stateHistory[0].getId(), true, fullLayout);
      
      // Going back never stops on a forcesChange or passThrough state; it keeps recursing until one
      // with neither.
      if (currentState.forcesChange || currentState.passThrough) {
         // pass through
         log("Skipping state...");
         goBackTo(fullLayout);
      }
   }




   /** Changes index of the current state (also changes current state). */
   private static void setCurrentState(int index, boolean reverse, boolean fullLayout) {
      // A negative id, such as the base getId's -1, leaves everything unchanged.
      if (index < 0) {
         log("WARNING! Trying to set invalid current state");
         return;
      }
      
      // deactivate current state:
      if (currentState != null) {
         currentState.onLeave();
      }
      
      // prepare the new state:
      if (changingState) {
         states[index].onReset();
      }
      changingState = false;

      // Pending keys are cleared and frameCount restarts at 0 for the new state.
      MainCanvas.clearKeys();
      MainCanvas.frameCount = 0;
      // The outgoing state is read from currentIndex before it changes.
      previousState = (currentIndex < 0 ? null : states[currentIndex]);
      
      currentIndex = index;
      currentState = states[index];
      
      // Slides only between two standard-layout states: forward starts the new state one screen to
      // the right, and back starts it one screen to the left.
      if (!skipTransitions && currentState != null && previousState != null
            && currentState.layoutType == GameState.LAYOUT_STANDARD
            && previousState.layoutType == GameState.LAYOUT_STANDARD) {
         
         // setup transition:
         if (!reverse) {
            currentState.transitionDirection = 1;
            currentState.x = MainCanvas.screenWidth;
         } else {
            currentState.transitionDirection = 2;
            currentState.x = -MainCanvas.screenWidth;
         }
            
            if (previousState.transitionDirection != 0) previousState.x = 0;
      }
      
      // A state with no caption or soft keys gets zero bar heights, so setLayout hands it that
      // space; e.g. no title and only a right soft key gives y = 0 and height = screen minus 20.
      if (fullLayout) {
         topBarHeight = (currentState.titleId == -1 ? 0 : 
            TextRenderer.images[2].getHeight());
         bottomBarHeight = (currentState.leftSoftKey == -1 
                           && currentState.rightSoftKey == -1 ? 0 : 
                           TextRenderer.images[15].getHeight());
         currentState.setLayout(currentState.layoutType);
         
         // enter state:
         currentState.onEnter();
      }
      markDirty();
   }
   
   /** Updates transition animation.*/
   private static void updateTransition() {
      // Moves eight screen widths per second over fps frames; a step above two thirds of the width
      // jumps the full width, and none is under 30. E.g. width 240 at 20 fps gives 96 pixels a
      // frame, so the slide takes 3 frames, and fps <= 0 gives a one-frame jump.
      int step = MainCanvas.screenWidth * 8 / (MainCanvas.fps <= 0 ? 1 : MainCanvas.fps);
      if (step > MainCanvas.screenWidth * 2 / 3) step = MainCanvas.screenWidth;
      if (step < 30) step = 30;
      
      if (currentState == null || previousState == null) return;
      
      if (currentState.layoutType != GameState.LAYOUT_STANDARD
            || previousState.layoutType != GameState.LAYOUT_STANDARD) return;
      
      if (currentState.transitionDirection == 1) {
         // Both states move left together; once the new one reaches 0, both snap to 0 and the
         // direction clears, ending the slide.
         if (currentState.x > 0) {
            currentState.x -= step;
            previousState.x -= step;
         }
         
         if (currentState.x <= 0) {
            currentState.x = 0;
            previousState.x = 0;
            currentState.transitionDirection = 0;
            previousState.transitionDirection = 0;
         }
         markDirty();
         previousState.markScrolled();
      }
      if (currentState.transitionDirection == 2) {
         if (currentState.x < 0) {
            currentState.x += step;
            previousState.x += step;
         }
         
         if (currentState.x >= 0) {
            currentState.x = 0;
            previousState.x = 0;
            currentState.transitionDirection = 0;
            previousState.transitionDirection = 0;
         }
         markDirty();
         previousState.markScrolled();
      }
      // A state left off its rest position with no slide running is snapped back to 0.
      if (currentState.transitionDirection == 0 && currentState.x != 0) {
         currentState.x = 0;
         previousState.x = 0;
         markDirty();
      }
   }

   /** Sets the "dirty" flag and marks the current state as scrolled. */
   public static void markDirty() {
      // render picks up layoutDirty on the next frame and then flags both bars.
      layoutDirty = true;
      if (currentState != null) currentState.markScrolled();
   }
   
   /** Marks the top and bottom bars to be redrawn. */
   private static void markLayoutDirty() {
      topBarDirty = true;
      bottomBarDirty = true;
   }
   
   /** Called after the display size has changed. */
   public static void resize() {
      // Every registered state recomputes its rectangle from the new size.
      screenWidth = MainCanvas.screenWidth;
      screenHeight = MainCanvas.screenHeight;
      for (int t = 0; t < stateCount; t++) {
         states[t].relayout();
      }
   }
   
   
   private static void log(String message) {
      TextRenderer.showMessage(message);
   }
   
}
