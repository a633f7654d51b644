package strings;

/**
 * Stand-in for the app's hidden-string table. Each id gives a stable placeholder made from the id,
 * never the hidden text.
 */
public final class StringLookup {
  private StringLookup() {
  }

  public static String get(long id) {
    return "str" + Math.abs(id);
  }
}
