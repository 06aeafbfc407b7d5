package nlk.spellChecker;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import org.dts.spell.dictionary.OpenOfficeSpellDictionary;

/**
 * The singleton <b>Dictionary Manager</b> will handle dictionary loading
 * and listing.
 *
 * This class can be initialized and used even without the usage of
 * the spell-checker module to get information about the installed/available
 * dictionaries in the spell-checker module.
 */
public class DictionaryManager
{
    private DictionaryManager() {}

    public static final String PERSONAL_DICT_FILENAME = "personal_dict.txt";

    /**
     * Clears both lists first, so a second call rescans from scratch and drops every dictionary
     * loaded before.
     */
    public static void initialize(String appDictsDir, String userDictsDir)
    {
        _dictios.clear();
        _activeDicts.clear();
        
        // found dictionaries are added to the list
        
        File dir = null;
        File[] files = null;
        // Returns null when the directory is missing or unreadable, which is why the loop is
        // guarded.
        if (appDictsDir != null)
        {
            dir = new File(appDictsDir);
            files = dir.listFiles(new DictFileFilter());
        }
        if (files!=null)
        {
            for (int i = 0; i < files.length; i++)
            {
                File fileAux = files[i];
                String filename = fileAux.getName();
                // The locale comes from the name up to the first dot, e.g. "es_ES.zip" gives
                // language "es" and country "ES"; a third "_" part is ignored.
                String dictName = filename.substring(0, filename.indexOf("."));
                // A bad file name is logged and skipped so one broken entry does not stop the rest
                // from loading.
                try
                {
                    StringTokenizer st = new StringTokenizer(dictName, "_");
                    String langName = st.nextToken();
                    String countryName = st.hasMoreTokens() ? st.nextToken() : null;
                    Locale loc = null;
                    if (countryName!=null) loc = new Locale(langName, countryName);
                    else loc = new Locale(langName);
                    DictionaryInfo dictInfo = new DictionaryInfo(loc, fileAux);
                    _dictios.add(dictInfo);
                } catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }
                 
        // and the same for possible installed (extra) dictionaries:
        
        if (userDictsDir!=null)
        {
            //- first lets try to get the personal dictionary file:
            
            String aux = userDictsDir + File.separator + PERSONAL_DICT_FILENAME;
            File f = new File(aux);
            // An existing personal file is used as is; a new one is created empty, and if creation
            // fails the field keeps whatever value it had.
            if (! f.exists())
            {
                try
                {
                    boolean bCreated = f.createNewFile();
                    if (bCreated) _personalDictioFile = f;
                    else _personalDictioFile = null;
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                
            } else
            {
                _personalDictioFile = f;
            }
            
            //- and now lets try to get all other dictionaries:
            
            dir = new File(userDictsDir);
            // User dictionaries are appended after the application ones, so for an equal locale
            // the lookup below prefers the later one.
            files = dir.listFiles(new DictFileFilter());
            if (files!=null)
            {
                for (int i = 0; i < files.length; i++)
                {
                    File fileAux = files[i];
                    String filename = fileAux.getName();
                    String dictName = filename.substring(0, filename.indexOf("."));
                    try
                    {
                        StringTokenizer st = new StringTokenizer(dictName, "_");
                        String langName = st.nextToken();
                        String countryName = st.hasMoreTokens() ? st.nextToken() : null;
                        Locale loc = null;
                        if (countryName!=null) loc = new Locale(langName, countryName);
                        else loc = new Locale(langName);
                        DictionaryInfo dictInfo = new DictionaryInfo(loc, fileAux);
                        _dictios.add(dictInfo);
                    } catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }
        }

        Enumeration en = _dictios.elements();
        while (en.hasMoreElements())
        {
            DictionaryInfo di = (DictionaryInfo) en.nextElement();
            log("found dictio: "+di.getLocale().getDisplayName());
        }
    }

    /**
     * Obtain the list of {@link nlk.spellChecker.DictionaryInfo} objects representing the dictionaries found
     * on the app and user dictionary directories
     *
     * @return the list of dictionaries found
     */
    public static Vector getAvailableDictionaries()
    {
        // Returns a copy so callers cannot change the internal list.
        return new Vector(_dictios);
    }

    /**
     * Get the dictionary file used to save the 'personal dictionary' (where
     * words are added by users so they are not ignored).
     * @return the dictionary file where the personal dictionary is located
     */
    public static File getPersonalDictonary()
    {
        return _personalDictioFile;
    }

    /**
     * Return the OpenOffice spell dictionary represented by
     * the passed dictionary info object.
     *
     * This method will return an already loaded dictionary if it's already loaded,
     * and if it's not, the dictionary will be loaded...
     *
     * @param dictInfo the requested {@link nlk.spellChecker.DictionaryInfo}
     * @return the dictionary described by dictInfo, or <code>null</code> if it can't be loaded
     */
    public static OpenOfficeSpellDictionary getDictionary(DictionaryInfo dictInfo)
    {
        if (dictInfo == null)
        {
            return null;
        }
        // Loaded dictionaries are cached by their info object; a failed load is not cached, so it
        // is retried on the next call.
        OpenOfficeSpellDictionary ooDict = (OpenOfficeSpellDictionary) _activeDicts.get(dictInfo);
        if (ooDict != null)
        {
            return ooDict;
        }
        try
        {
            log("loading the dictionary [" + dictInfo.getLocale().getDisplayName() + "]");
            FileInputStream fis = new FileInputStream(dictInfo.getDictionaryFile());
            File personalDict = getPersonalDictonary();
            // Every dictionary shares the same personal dictionary file, which may be null if it
            // could not be created.
            ooDict = new OpenOfficeSpellDictionary(fis, personalDict, false);
            _activeDicts.put(dictInfo, ooDict);
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
        // Null when loading threw, matching the documented contract.
        return ooDict;
    }

    /**
     * Returns the {@link nlk.spellChecker.DictionaryInfo} corresponding to the system's default locale
     *
     * @return the {@link nlk.spellChecker.DictionaryInfo} corresponding to the system's default locale, or to english if there is none
     */
    public static DictionaryInfo getDefaultDictionaryInfo()
    {
        DictionaryInfo di = null;

        // lets first try to load the default dictionary defined in the system

        Locale defLocale = Locale.getDefault();
        DictionaryInfo defDictInfo = getDictionaryInfo(defLocale);
        di = defDictInfo;
        // Falls back to any English dictionary; may still return null when none exists.
        if (di == null)
        {
            // if no default is loaded, we'll default to english

            Locale locAux = new Locale("en");
            di = getDictionaryInfo(locAux);
        }
        return di;
    }

    /**
     * Returns the {@link org.dts.spell.dictionary.OpenOfficeSpellDictionary} corresponding to the system's default locale
     *
     * @return the {@link org.dts.spell.dictionary.OpenOfficeSpellDictionary} corresponding to the system's default locale
     */
    public static OpenOfficeSpellDictionary getDefaultDictionary()
    {
        return getDictionary(getDefaultDictionaryInfo());
    }

    /**
     * Returns information about particular dictionary for the given Locale
     *
     * @param locale the {@link java.util.Locale} of the dictionary to be retrieved
     * @return the information about the dictionary for the requested locale
     */
    public static DictionaryInfo getDictionaryInfo(Locale locale)
    {
        DictionaryInfo candidate = null;

        // lets try to get it from the set of available dictionaries

        Enumeration en = _dictios.elements();
        while (en.hasMoreElements())
        {
            DictionaryInfo di = (DictionaryInfo) en.nextElement();
            Locale locAux = di.getLocale();
            // Matching is by language first; without an exact country match, the last dictionary
            // seen with that language wins.
            if (locAux.getLanguage().equals(locale.getLanguage()))
            {
                // a dictionary of the same language is a candidate;
                // one matching the country too is returned at once

                candidate = di;
                // getCountry() never returns null, so this test always passes; an empty country
                // only matches a locale with no country.
                if (locAux.getCountry() != null)
                {
                    if (locAux.getCountry().equals(locale.getCountry()))
                    {
                        return candidate;
                    }
                }
            }
            
        }
        return candidate;
    }

    /**
     * Returns the dictionary for the given Locale
     *
     * @param locale the {@link java.util.Locale} of the dictionary to be retrieved
     * @return the Open Office spell dictionary for the requested locale
     */
    public static OpenOfficeSpellDictionary getDictionary(Locale locale)
    {
        DictionaryInfo di = getDictionaryInfo(locale);
        if (di!=null) return getDictionary(di);
        return null;
    }

    /** Private **/
    private static Vector _dictios = new Vector();
    private static Hashtable _activeDicts = new Hashtable();
    private static File _personalDictioFile = null;

    private static class DictFileFilter implements FileFilter
    {
        public boolean accept(File f)
        {
            // Only plain files ending in ".zip" are treated as dictionaries.
            return (f.isFile() && f.getName().endsWith(".zip"));
        }
    }
    
    private static void log(String msg)
    {
        System.out.println("[DictionaryManager] " + msg);
    }
}
