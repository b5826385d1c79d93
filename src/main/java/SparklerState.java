/*
 * Shows a full-screen loading screen for a chosen sparkler and loads its data on a background
 * thread, then hands over to SparklerScene. selectSparkler stores the index in a static field and
 * switches to this state. render draws an animated background and a line of cycling dots, and
 * starts the loader thread once per reset. run loads images, reads a path resource into
 * SparklerScene's static arrays, measures the path's extent and calls SparklerScene.showScene,
 * while the back key sets cancelled, frees the images and goes back.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class SparklerState extends GameState implements Runnable {

   /**
    * -2 until onCreate runs from the constructor; it then becomes the slot addState will use. Being
    * static, it holds the id of the last instance made.
    */
   public static int stateId;
   

   /**
    * loading stops render from starting a second thread until onReset clears it; cancelled is
    * written by the key handler and read by the loader thread.
    */
   private boolean loading;
   private boolean cancelled;

   /**
    * Index of the chosen sparkler; it picks images 32+2*index and 33+2*index and the resource
    * /path(index+1).bin.
    */
   private static int sparkler;


   /* STATIC CODE */
   static {
      stateId = -2;  
   }
   
   
   
   private static int drawText(Graphics g, String text, int x, int y) {
      return TextRenderer.drawText(g, text, x, y);
   }
   
   private static int getStringWidth(int stringId) {
      return TextRenderer.getStringWidth(stringId);
   }
   
   
   private static void setFontImage(int fontId, int imageSet) {
      TextRenderer.setFontImage(fontId, imageSet);
   }
   

   
   /**
    * rightSoftKey 8 is a string id shown as a label in the bottom bar, and titleId -1 gives no top
    * bar.
    */
   public final void onCreate() {
      stateId = StateManager.stateCount;
      titleId = -1;
      leftSoftKey = -1;
      rightSoftKey = 8;
      // StateManager passes through this state when going back instead of stopping on it.
      passThrough = true;
      setLayout(LAYOUT_FULLSCREEN);
   }

   /**
    * stateId must already hold this state's slot, so the state has to be registered first;
    * changeState does nothing if this state is already current.
    */
   public static void selectSparkler(int index) {
      sparkler = index;
      StateManager.changeState(stateId);
   }
   
   
   public final void run() {
      
      try {
         
         // Example: sparkler 1 loads images 34 and 35 after image 44.
         TextRenderer.loadImage(44);
         TextRenderer.loadImage(32 + 2 * sparkler);
         TextRenderer.loadImage(33 + 2 * sparkler);
         
         
         SparklerScene.sparkCount = 0;
         // Cancellation is checked between steps so the loader stops soon after the back key; after
         // an image load it frees the images again, as one may have landed after the key freed them.
         if (cancelled) { releaseImages(); return; }
         try {
            // Loads spark images 16 to 20 in turn; a null slot throws, the catch reports it
            // without aborting, and sparkCount ends as the number loaded before the first failure.
            for (int t = 0; t < 5; t++) {
               TextRenderer.loadImage(16 + SparklerScene.sparkCount);
               if (TextRenderer.images[16 + SparklerScene.sparkCount] == null) 
                  throw new Exception("could not load image");
               SparklerScene.sparkCount++;
               if (cancelled) { releaseImages(); return; }
            }
         } catch (Throwable xs) {
            // cant load sparkler images
            TextRenderer.showMessage("Cant load spark: " + xs);
         }
         TextRenderer.showMessage("Loaded " + SparklerScene.sparkCount + " sparks.");
         
         if (cancelled) { releaseImages(); return; }
         
         // загрузка пути!
         TextRenderer.showMessage("loading path...");
         SparklerScene.variant = sparkler;
         // Example: sparkler 0 reads /path1.bin.
         loadPath("/path" + (1 + sparkler) + ".bin");
         
         if (cancelled) return;
         
         // compute boundaries:
         int minTX = 10000, maxTX = -10000;
         int minTY = 10000, maxTY = -10000;
         // Coordinates are stored as bytes, and masking with 0xff reads them as 0 to 255; with no
         // points the extents stay 10000 and -10000, giving -20000 for width and height.
         for (int t = 0; t < SparklerScene.pointCount; t++) {
            if ((SparklerScene.coordsX[t] & 0xff) < minTX)
               minTX = SparklerScene.coordsX[t] & 0xff;
            if ((SparklerScene.coordsY[t] & 0xff) < minTY)
               minTY = SparklerScene.coordsY[t] & 0xff;

            if ((SparklerScene.coordsX[t] & 0xff) > maxTX)
               maxTX = SparklerScene.coordsX[t] & 0xff;
            if ((SparklerScene.coordsY[t] & 0xff) > maxTY)
               maxTY = SparklerScene.coordsY[t] & 0xff;
         } 
         
         if (cancelled) {
            return;
         }
         // Example: x values spanning 10 to 200 give pictureWidth 190.
         SparklerScene.pictureWidth = maxTX - minTX;
         SparklerScene.pictureHeight = maxTY - minTY;
         SparklerScene.showScene();
         
         return;
      } catch (Throwable zz) {
         // Any failure, including one rethrown from loadPath, ends on an error screen rather than
         // ending the thread silently.
         zz.printStackTrace();
         MainCanvas.dumpTrace();
         MessageScreen.showError("Error loading sparkler: " + zz);
         return;
      }
   }
   
   
   /**
    * Reads big-endian data: an unsigned 16-bit point count, one x byte and one y byte per point,
    * an unsigned 16-bit start count, a 16-bit index and a flag byte per start, then the top x and
    * y bytes. read() returns -1 at the end of the stream, which becomes 0xff as a byte, while
    * readUnsignedShort throws EOFException there.
    */
   private static void loadPath(String path) throws Throwable {
      DataInputStream dis = null;
      InputStream is = null;
      try {
         Class cl = new Object().getClass();
         is = cl.getResourceAsStream(path);
         dis = new DataInputStream(is);
         
         // load data
         int numPoints = dis.readUnsignedShort();
         TextRenderer.showMessage("numPoints = " + numPoints);
         SparklerScene.coordsX = new byte[numPoints];
         SparklerScene.coordsY = new byte[numPoints];
         SparklerScene.pointCount = numPoints;
         for (int t = 0; t < numPoints; t++) {
            SparklerScene.coordsX[t] = (byte) dis.read();
            SparklerScene.coordsY[t] = (byte) dis.read();
         }
         int numStartPoints = dis.readUnsignedShort();
         TextRenderer.showMessage("numStartPoints = " + numStartPoints);
         SparklerScene.startIndexes = new int[numStartPoints];
         SparklerScene.startFlags = new boolean[numStartPoints];
         for (int t = 0; t < numStartPoints; t++) {
            SparklerScene.startIndexes[t] = dis.readUnsignedShort();
            SparklerScene.startFlags[t] = dis.read() != 0;
         }
         SparklerScene.sparklerTopX = dis.read() & 0xff;
         SparklerScene.sparklerTopY = dis.read() & 0xff;
         
      } catch (Throwable z) {
         throw z;
      } finally {
         // Both streams are closed whether reading succeeds or fails.
         MainCanvas.closeQuietly(dis);
         MainCanvas.closeQuietly(is);
      }
   }

   /**
    * StateManager calls onReset only on forward changes, so entering this state again lets render
    * start a fresh load.
    */
   public final void onReset() {
      loading = false;
   }
   
   public final void render(Graphics g) {
      g.setClip(x, y, width, height);
      g.setColor(0x00000000);
      g.fillRect(x, y, width, height);
      drawBackground(g, 13, true);
      
      String text = TextRenderer.strings[10];
      // append status string:
      int phase = (int) (System.currentTimeMillis() / 500 % 3);
      char c[] = (phase == 0 ? new char[1] : (phase == 1 ? new char[2] : new char[3]));
      for (int t = 0; t < c.length; t++) c[t] = '.';
      setFontImage(0, 1);
      // Centring uses the width of string 10 alone, so the added dots don't shift the text.
      int w = getStringWidth(10);
      int x1 = x + (width - w) / 2;
      int y2 = y + height / 3;
      drawText(g, text + new String(c), x1, y2);
      
      // Marking dirty on every frame keeps the dots animating.
      StateManager.markDirty();
      
      // spawn loading thread:
      if (x != 0 || loading) return;
      loading = true;
      cancelled = false;
      new Thread(this).start();
   }

   public final void onEnter() {
   }
   
   /**
    * Nulls the slots run loads, using the current sparkler value, so the collector can reclaim
    * them and drawImageAt would load them again.
    */
   private static void releaseImages() {
      TextRenderer.images[44] = null;
      TextRenderer.images[32 + 2 * sparkler] = null;
      TextRenderer.images[33 + 2 * sparkler] = null;
      for (int t = 0; t < 5; t++) TextRenderer.images[16 + t] = null;
      System.gc();
   }
   
   /**
    * Key code 6 cancels; all other keys are ignored.
    */
   public final void keyPressed(int key) {
      switch (key) {
         case 6:
            // cancel loading and go back
            cancelled = true;
            releaseImages();
            StateManager.goBack();
            break;
         default:
            break;
      }
   }

   public final int getId() {
      return stateId; 
   }

   public final String toString() {
      return "" + this.getClass().getName() + " (id = " + stateId + ")";
   }
   
}
