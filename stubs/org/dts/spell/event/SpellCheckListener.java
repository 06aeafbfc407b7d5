// Stand-in for the spell-checking library's listener (org.dts.spell.event.SpellCheckListener),
// written from its callers in this project.
package org.dts.spell.event;

public interface SpellCheckListener {

    void beginChecking(SpellCheckEvent evt);

    /** The current word is not in the dictionary. */
    void spellingError(SpellCheckEvent evt);

    /** The current word is in the dictionary only with other capitals. */
    void badCaseError(SpellCheckEvent evt);

    /** The current word repeats the one before it. */
    void repeatWordError(SpellCheckEvent evt);

    void endChecking(SpellCheckEvent evt);
}
