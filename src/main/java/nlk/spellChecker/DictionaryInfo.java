package nlk.spellChecker;

import java.io.File;
import java.util.Locale;

/**
 * Class to encapsulate information about a particular dictionary, to be used by the {@link nlk.spellChecker.DictionaryManager} class.
 */
public class DictionaryInfo
{
    public DictionaryInfo(Locale loc, File dictFile)
    {
        _locale = loc;
        _dictFile = dictFile;
    }

    public Locale getLocale()
    {
        return _locale;
    }

    public File getDictionaryFile()
    {
        return _dictFile;
    }    
    
    @Override
    public String toString()
    {
        // Uses the locale's own language for its name, so the combo shows each dictionary in its
        // native form.
        String aux = _locale.getDisplayName(_locale);
        // Guarded because a locale with an empty language yields an empty display name, and
        // substring(0, 1) would then throw.
        if (aux.length()>0) aux = aux.substring(0, 1).toUpperCase() + aux.substring(1); //displays first letter in uppercase
        return aux;
    }

    /** Private **/
    private Locale _locale;
    private File _dictFile;
}
