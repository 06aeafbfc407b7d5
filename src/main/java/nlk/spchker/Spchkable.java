package nlk.spchker;

import java.util.Vector;

/**
 * An object whose text the Spchker can check. The text is split into numbered strings; the
 * Spchker reads each with getString, reports every token it has dealt with through checked (with
 * one of the Spchker's action codes and the word used) and writes a corrected string back with
 * setString.
 */
public interface Spchkable
{
   /** @return the number of strings to check. */
   public int getNumStrings();

   /** @return string number ns, from 0 to getNumStrings()-1. */
   public String getString(int ns);

   /**
    * Called for each token of string ns once the Spchker has dealt with it.
    * @param ns the number of the string being checked.
    * @param vtokens the tokens of that string.
    * @param ntoken the number of the token concerned.
    * @param action the Spchker's action code (found, ignored, changed, ...).
    * @param newWord the word used for the token.
    */
   public void checked(int ns, Vector vtokens, int ntoken, char action, String newWord);

   /** Replaces string ns with its corrected text. */
   public void setString(int ns, String newText);
}
