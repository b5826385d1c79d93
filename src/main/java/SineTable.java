/** Sine wave in whole degrees, scaled to -100..100, for the drifting background sprites. */
public final class SineTable {

   private static int table[];

   /* STATIC CONSTRUCTOR */
   static {
      table = new int[360];
      for (int t = 0; t < 360; t++) {
         table[t] = (int) Math.floor(Math.sin(Math.toRadians(t)) * 100 + 0.5);
      }
   }

   /** Returns the sine of the angle (any int, negative too) times 100. */
   public static int sinX(int angle) {
      angle %= 360;
      if (angle < 0) angle += 360;
      return table[angle];
   }

   /** The same wave a quarter turn on, so (sinX, sinY) runs round a circle. */
   public static int sinY(int angle) {
      return sinX(angle + 90);
   }
}
