package nlk.compare.textCompare;

public class TextUtils {
  
  /** Converts whitespace in input string into single blank spaces. */
  public static String normalizeWhiteSpace(String inStr) {
      // Trims first, then turns tabs and line breaks into spaces and collapses runs of spaces. For
      // example, " a\t\tb " becomes "a b".
      inStr = inStr.trim();
      inStr = inStr.replaceAll("[\t\n\f\r]", " ");
      inStr = inStr.replaceAll(" {2,}", " ");
      return inStr;
  }
}
