package layout.sizing;

/**
 * Holds the switch that the loops of the label placement steps test; it stays false, so no loop
 * is cut short.
 */
class Const {
  static boolean skipLoopBreaks = false;
}
