/*
 * Maps tail duration choices to short display labels and back, by ordinal and by label text.
 */
package app.areas;

public enum TailDuration {

  TAIL_NO_TAIL, TAIL_1M, TAIL_5M, TAIL_15M, TAIL_1H, TAIL_24H;

  static final String[] LABELS = {"-", "1m", "5m", "15m", "1h", "24h"};

  /**
   * Ordinals 1 to 5 give their own label; 0 and any value outside that range give "-".
   */
  public static String labelOf(int ordinal) {
    switch (ordinal) {

      case 1:
        return LABELS[1];
      case 2:
        return LABELS[2];
      case 3:
        return LABELS[3];
      case 4:
        return LABELS[4];
      case 5:
        return LABELS[5];
      default:
        return LABELS[0];
    }
  }

  /**
   * Unknown text falls back to TAIL_NO_TAIL; a null label throws NullPointerException.
   */
  public static TailDuration fromLabel(String label) {

    if (label.equals(LABELS[0])) {
      return TAIL_NO_TAIL;
    }

    if (label.equals(LABELS[1])) {
      return TAIL_1M;
    }
    if (label.equals(LABELS[2])) {
      return TAIL_5M;
    }
    if (label.equals(LABELS[3])) {
      return TAIL_15M;
    }
    if (label.equals(LABELS[4])) {
      return TAIL_1H;
    }
    if (label.equals(LABELS[5])) {
      return TAIL_24H;
    }
    return TAIL_NO_TAIL;
  }

  /**
   * Returns the same array that labelOf and fromLabel read.
   */
  public static String[] getLabels() {
    return LABELS;
  }
}
