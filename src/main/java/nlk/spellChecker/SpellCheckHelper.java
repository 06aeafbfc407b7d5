package nlk.spellChecker;

import core.util.CoreOptionPane;
import core.util.SysUtils;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JOptionPane;

import org.dts.spell.SpellChecker;
import org.dts.spell.dictionary.OpenOfficeSpellDictionary;
import org.dts.spell.event.SpellCheckEvent;
import org.dts.spell.event.SpellCheckListener;

/**
 * Esta clase implementa la SpellCheckListener. Inicializa el
 * spel checker y propaga los eventos al cuadro de dialogo y demas componentes
 * para que puedan mostrar las palabras mal escritas y sugerencias, etc..
 */
public class SpellCheckHelper implements SpellCheckListener {

    private SpellCheckerMod _spChkMod;
    private SpellCheckable _spellCheckable;
    private SpellCheckerDialog _spDialog;

    /**
     * Creates a new instance of SpellCheckHelper
     */
    public SpellCheckHelper(SpellCheckerMod spChkerMod, SpellCheckable spCheckable) {
        _spChkMod = spChkerMod;
        _spellCheckable = spCheckable;

        // Localizamos el diccionario y luego creamos el SpellChecker
        Locale locale = spCheckable.getLocale();
        // A checkable with no locale falls back to the JVM default locale.
        if (locale == null) {
            locale = Locale.getDefault();
        }

        _dictioInfo = DictionaryManager.getDictionaryInfo(locale);
        // If there is no dictionary for the locale, the default dictionary is used instead.
        if (_dictioInfo == null) {
            _dictioInfo = DictionaryManager.getDefaultDictionaryInfo();
        }
        _dictio = DictionaryManager.getDictionary(_dictioInfo);
        _spellChecker = new SpellChecker(_dictio);
        applySpellingOptions(_spChkMod.getSpellingOptions());

    }

    /**
     * Establece el parent del SpellCheckerDialog
     *
     * @param parent
     */
    public void setDialogParent(Window parent) {
        _dialogParent = parent;
    }

    @Override
    public void beginChecking(SpellCheckEvent evt) {
        log("beginChecking.");
        // The dialog is built once on the first run and kept for later runs. A parent set after
        // this point has no effect on it.
        if (_spDialog == null) {
            // Java's dialog constructors take a Frame or a Dialog, so the parent is cast to
            // whichever it is. Any other window, or null, gets a dialog with no owner.
            if (_dialogParent instanceof Frame) {
                _spDialog = new SpellCheckerDialog(_spChkMod, this, (Frame) _dialogParent);
            } else if (_dialogParent instanceof Dialog) {
                _spDialog = new SpellCheckerDialog(_spChkMod, this, (Dialog) _dialogParent);
            } else {
                _spDialog = new SpellCheckerDialog(_spChkMod, this);
            }

            _spDialog.setDictionaries(DictionaryManager.getAvailableDictionaries());
            _spDialog.setSelectedDictionary(_dictioInfo);
        }
        _spellCheckable.startChecking();
    }

    @Override
    public void spellingError(final SpellCheckEvent evt) {
        _currentEvent = evt;
        String misspelledWord = evt.getCurrentWord().getText();
        log("spellingError :::::::: " + misspelledWord);

        _spellCheckable.highlightCurrent();
        Vector suggs = getSuggestions(misspelledWord);

        // With ignore-case on, a word whose suggestions hold the same text in another case counts
        // as correct. The method then returns without the dialog or the wait, and checking goes on
        // at once.
        if (_spellOpts.getIgnoreCase()) {
            Enumeration en = suggs.elements();
            String currWord = evt.getCurrentWord().getText();
            while (en.hasMoreElements()) {
                String aux = en.nextElement().toString();
                if (aux.equalsIgnoreCase(currWord)) {
                    return;
                }
            }
        }

        _spDialog.setSuggestions(suggs);
        _spDialog.setWordNotFound(misspelledWord, _spellCheckable.getCurrentWordContext());
        // Opens the modal dialog on its own thread, so the caller can go on to block in
        // waitForDialogAction until a dialog button calls back.
        showDialog();

        // Blocks the spell checker's thread until replace, replaceAll, ignore, ignoreAll, close,
        // addToDictio or a dictionary change calls notifyDialogAction; the checker only goes on to
        // the next word once this returns.
        waitForDialogAction();
    }

    @Override
    public void badCaseError(SpellCheckEvent evt) {
        log("badCaseError :::::::: " + evt.getCurrentWord().getText());
    }

    @Override
    public void repeatWordError(SpellCheckEvent evt) {
        log("repeatWordError :::::::: " + evt.getCurrentWord().getText());
    }

    @Override
    public void endChecking(SpellCheckEvent evt) {
        log("endChecking.");
        // The dialog is hidden before the "done" message, so the message is not covered by a modal
        // dialog.
        hideDialog();
        if (!_closeInvoked) {
            showDoneDialog();
        }
        _closeInvoked = false;
        _spellCheckable.endChecking();

    }

    // delegar las acciones catpturadas a _spellchecker
    /**
     * suministra al manejador de la ventana el objeto de verificacion
     *
     * Este modulo actua como un servidor con dos clientes el objeto de
     * spellCheck el cual accede a la lista de proveedores de servicios de correccion
     * ortografica y el manejador de la ventana encargado de presentarle y desplegar
     * la lista de posibilidades en su diccionario
     *
     * Con esto tambien manejamos el modelo MVC (Model-Vie-Controler) separando las
     * capas en los modulos respectivos.
     *
     */
    public void check() {
        _spellChecker.check(_spellCheckable, this);
    }

    /**
     * Start the check process. This can be called again as the results of closing
     * the spell checker diaolg.
     *
     * @param bShowFinishedDialog if a dialog should be shown after finishing checking.
     */
    public void check(boolean bShowFinishedDialog) {
        // Passing false marks the run as closed up front, so endChecking shows no "done" message
        // for this run.
        _closeInvoked = !bShowFinishedDialog;
        check();
    }

    /**
     * realiza el cambio de acuerdo a la orden del controlador
     *
     * @param newText
     * @param fromSuggestions
     */
    public void replace(String newText, boolean fromSuggestions) {
        _spellCheckable.replace(newText);
        notifyDialogAction();
    }

    /**
     * * realiza el cambio de todas las palabris encontradas de acuerdo a la orden
     * del controlador
     *
     * @param newText
     * @param fromSuggestions
     */
    public void replaceAll(String newText, boolean fromSuggestions) {
        _spellCheckable.replace(newText);
        // The pair is also recorded on the checker, so later matches of the same word are replaced
        // as well as the current one.
        _spellChecker.addReplace(_spellCheckable.getCurrentWord(), newText);
        notifyDialogAction();
    }

    /**
     * ignora la palabra de acuerdo a la orden del controlador
     */
    public void ignore() {
        _spellCheckable.ignore();
        notifyDialogAction();
    }

    /**
     * ignora todas las palabras de acuerdo a la orden del controlador
     */
    public void ignoreAll() {
        _spellCheckable.ignoreAll();
        // Recorded on the checker as well, so later matches of the word are skipped too.
        _spellChecker.addIgnore(_spellCheckable.getCurrentWord());
        notifyDialogAction();
    }

    /**
     * cierra la ventana de correccion ortografica
     *
     * No se si al final deberiamos cerrar informacion que ya fue visitada, es decir
     * no cerrar toda la informacion sino solamente la que se ha recorrido. Por lo
     * pronto cerrara toda la informacion; es decir regresara al punto de partida
     */
    public void close() {
        // Cancels the event being handled so the checker stops, and the wakeup below then lets
        // spellingError return. It needs a spellingError to have run first, since _currentEvent is
        // null before that.
        _currentEvent.cancel();
        _spellCheckable.endChecking();
        // Set after endChecking on the checkable so that endChecking(evt) skips the "done" message
        // when the user closed the dialog. That method then clears the flag.
        _closeInvoked = true;
        notifyDialogAction();
    }

    /**
     * adiciona la palabra al diccionario
     */
    public void addToDictio() {
        try {
            _dictio.addWord(_currentEvent.getCurrentWord().getText());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The wakeup runs even when adding the word fails, so the checking thread is never left
        // waiting.
        notifyDialogAction();
    }

    /**
     * Cambia el diccionario del SpellChecker segun parametro dictInfo.
     * 
     * @param dictInfo un DictionaryInfo no null.
     */
    public void changeDictionary(DictionaryInfo dictInfo) {
        _dictioInfo = dictInfo;
        OpenOfficeSpellDictionary ooDict = DictionaryManager.getDictionary(dictInfo);
        _spellChecker.setDictionary(ooDict);
        this._dictio = ooDict;

        /* 
         * Si la palabra actual esta como malformada segun el nuevo dicionario
         * seguimos en el mismo evento
         * tenemos que notificar al dialogo de las nuevas sugerencias.
         */
        String currString = _spellCheckable.getCurrentWord();
        // If the word is still wrong under the new dictionary, only the suggestions change and the
        // checker stays blocked on the same word. Otherwise the wakeup lets it go on.
        if (!_dictio.isCorrect(currString)) {
            Vector suggs = getSuggestions(currString);
            _spDialog.setSuggestions(suggs);
        } else {
            notifyDialogAction();
        }

    }

    /**
     * Aplica las opciones.
     */
    private void applySpellingOptions(SpellingOptions opts) {
        // Case-sensitive is the inverse of the ignore-case option; for example, ignore-case true
        // gives case-sensitive false.
        _spellChecker.setCaseSensitive(!opts.getIgnoreCase());
        _spellChecker.setIgnoreUpperCaseWords(opts.getIgnoreUppercase());
        _spellChecker.setSkipNumbers(opts.getIgnoreNumbers());

        // Kept because spellingError reads the ignore-case flag from it on each error.
        _spellOpts = opts;
    }  

    /**
     * Muestra el dialogo modal en su propio thread, si no esta visible ya.
     * 
     */
    private void showDialog() {
        // The dialog is shown only once while visible; later errors just update its contents.
        if (_spDialog.isVisible()) {
            return;
        }
        /* El dialogo modal se muestra en su propio thread para que este
         * thread pueda seguir y esperar la accion del dialogo.
         */
        Thread t = new Thread() {
            @Override
            public void run() {
                _spDialog.setModal(true);
                SysUtils.centerDialog(_spDialog);
                _spDialog.setVisible(true);
            }
        };
        t.setName("CMapSpellChecker-ShowDialogThread-[" + t.getName() + "]");
        t.start();
    }

    /**
     * Cierra el dialogo
     * 
     */
    private void hideDialog() {
        _spDialog.setVisible(false);

    }

    /**
     * Espera hasta que se ejecute una accion en el dialogo.
     * NO usar desde el dialog ActionPerformed, puesto que se queda al/durmiendo al un thrad
     *  de la GUI evitando que esta sea repintada y respondiendo a otros eventos de usuario.
     * 
     */
    private void waitForDialogAction() {
        // The wait has no condition or loop, so a notify sent before this wait begins is lost. A
        // spurious wakeup would also let checking go on with no user action.
        synchronized (_dialogActionLock) {
            try {
                _dialogActionLock.wait();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Ejecuta una acción pendiente en el dialogo. esto despierta al thread que esta
     * esperando (al hilo principal)
     *
     * El propósito de este método es permitir la ejecución de otro evento detectado por el
     * dialog. 
     */
    private void notifyDialogAction() {
        synchronized (_dialogActionLock) {
            try {
                // notifyAll wakes every thread waiting on the lock; here that is the single
                // checking thread blocked in spellingError.
                _dialogActionLock.notifyAll();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Muestra un mensaje que indica que el chequeo ha terminado.
     */
    private void showDoneDialog() {
        String message = _spChkMod._i18n.getString("SpChkCompDlg_Msg");
        CoreOptionPane.showMessage("CmapTools", message, JOptionPane.WARNING_MESSAGE);
    }

    /**
     * obtiene una lista de posiblidades para la palabra mal escrita
     * 
     * @return el objeto Vector con las palabras sugeridas
     */
    private Vector getSuggestions(String word) {
        // The dictionary's List is copied into a Vector, which the dialog's setSuggestions takes.
        Vector vAux = new Vector();
        List suggs = _dictio.getSuggestions(word);
        Iterator it = suggs.iterator();
        while (it.hasNext()) {
            vAux.add(it.next());
        }
        return vAux;
    }

    private void log(String msg) {
        System.out.println("[SpellCheckHelper] " + msg);
    }
    private SpellingOptions _spellOpts = null;
    private boolean _closeInvoked = false;
    private OpenOfficeSpellDictionary _dictio;          // diccionario usado
    private DictionaryInfo _dictioInfo;   // la info del diccionario usado.
    private SpellChecker _spellChecker; // la mano derecha de este helper.
    private Object _dialogActionLock = new Object(); // el lock para los controles de mensajes.
    private SpellCheckEvent _currentEvent;   // evento actual.
    private Window _dialogParent = null;
}
