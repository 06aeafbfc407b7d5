package nlk.spellChecker;

import java.util.Locale;

import org.dts.spell.finder.WordFinder;

/**
 * A text the spell checker walks word by word. Being a WordFinder, it is handed straight to the
 * SpellChecker; the SpellCheckHelper adds the calls around a check: startChecking and
 * endChecking, highlighting the misspelt word, its context for the dialog, and ignoring it once
 * or everywhere.
 */
public interface SpellCheckable extends WordFinder
{
   /** Prepares the walk from the first word. */
   public void startChecking();

   /** Ends the walk (also when the user cancels). */
   public void endChecking();

   /** Shows the user where the current word is. */
   public void highlightCurrent();

   /** @return the current word's text. */
   public String getCurrentWord();

   /** @return the text around the current word, shown in the spelling dialog. */
   public String getCurrentWordContext();

   /** The user chose to skip the current word once. */
   public void ignore();

   /** The user chose to skip the current word wherever it occurs. */
   public void ignoreAll();

   /** @return the language of the text, or null for the checker's default. */
   public Locale getLocale();
}
