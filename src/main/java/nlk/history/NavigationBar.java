/*
 * Puts back, forward and go buttons on a window's toolbar and keeps their enabled state in step
 * with the module's shared history Context. The constructor takes the context, I18N bundle and
 * WindowOpener from the HistoryMod and registers this bar as a context listener. It then loads the
 * shared icons, builds the three actions and lays out the buttons. Back and forward move the
 * context's position and hand the new current entry to the WindowOpener; go opens a GoMenu popup
 * under the go button. contextTouched adjusts the enabled state on each history change, and
 * dispose unregisters the listener.
 */
package nlk.history;

import core.base.CoreWnd;
import core.util.I18N;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JToolBar;

import nlk.event.history.ContextTouchedEvt;

public class NavigationBar implements ContextListener {

    /**
     *  This class represents the area of the window used for
     *  navigating (back, forward, go menu) through concept map (collections).
     */

    public NavigationBar(HistoryMod module, CoreWnd cwnd) {
        _module = module;
        _cwnd = cwnd;
        _context = _module._context; 
        // Registering here makes the context call contextTouched on every history change until
        // dispose removes this bar.
        _context.addListener(this);
        _i18n = module._i18n;
        _windowOpener = _module._windowOpener;
        // Resource prefix from the bundle; each icon file name is appended to it and resolved
        // relative to this class.
        _path = _i18n.getString("icons");
        
        // The icons are static, so only the first bar constructed loads them and later bars reuse
        // the same instances; only _backIcon is tested.
        if( _backIcon == null ) {
            // Each button has three images: the plain one, a "lo" one used when pressed and a "hi"
            // one used on rollover.
            _backIcon = new ImageIcon(getClass().getResource(_path + "bk.gif") );
            _forwardIcon = new ImageIcon(getClass().getResource(_path + "fwd.gif") );
            _goIcon = new ImageIcon(getClass().getResource(_path + "go.gif") );
            _backLoIcon = new ImageIcon(getClass().getResource(_path + "bklo.gif") );
            _forwardLoIcon = new ImageIcon(getClass().getResource(_path + "fwdlo.gif") );
            _goLoIcon = new ImageIcon(getClass().getResource(_path + "golo.gif") );
            _backHiIcon = new ImageIcon(getClass().getResource(_path + "bkhi.gif") );
            _forwardHiIcon = new ImageIcon(getClass().getResource(_path + "fwdhi.gif") );
            _goHiIcon = new ImageIcon(getClass().getResource(_path + "gohi.gif") );
        }
        // The actions carry the label and plain icon; initComponents later clears the button text
        // so only the icon shows.
        _backAction = new BackAction(_i18n.getString("backLabel"),_backIcon );
        _forwardAction = new ForwardAction(_i18n.getString("forwardLabel"),_forwardIcon );
        _goAction = new GoAction(_i18n.getString("goLabel"),_goIcon );

        // Must run after the actions and icons are set, since the buttons are built from them.
        this.initComponents();
    }

    private void initComponents() {
        JButton tempButton;
        Dimension dSize;
        
        tempButton = new JButton(_backAction);
        tempButton.setToolTipText(_i18n.getString("backTip") );
        tempButton.setPressedIcon(_backLoIcon );
        tempButton.setRolloverIcon(_backHiIcon );
        tempButton.setRolloverEnabled(true );
        tempButton.setBorderPainted(false );
        tempButton.setFocusPainted(false );
        tempButton.setContentAreaFilled(false );

        // size the button to its icon
        dSize = new Dimension(_backIcon.getIconWidth(), _backIcon.getIconHeight() );
        // Minimum, maximum and preferred sizes all equal the icon size, so the toolbar layout
        // neither stretches nor shrinks the button.
        tempButton.setMinimumSize(dSize );
        tempButton.setMaximumSize(new Dimension(dSize ) );
        tempButton.setPreferredSize(new Dimension(dSize ) );
        // Drops the label taken from the action; the I18N tooltip is the only text the user sees.
        tempButton.setText(null );
        tempButton.setEnabled(true );
        _cwnd.addToolBarItem(tempButton, 100,-1 );

        // add a strut between the back and forward buttons
        _cwnd.addToolBarItem(Box.createHorizontalStrut(11),150,-1 );

        tempButton = new JButton(_forwardAction);
        tempButton.setToolTipText(_i18n.getString("forwardTip") );
        tempButton.setPressedIcon(_forwardLoIcon );
        tempButton.setRolloverIcon(_forwardHiIcon );
        tempButton.setRolloverEnabled(true );
        tempButton.setBorderPainted(false );
        tempButton.setFocusPainted(false );
        tempButton.setContentAreaFilled(false );

        dSize = new Dimension(_forwardIcon.getIconWidth(), _forwardIcon.getIconHeight() );
        tempButton.setMinimumSize(new Dimension(dSize ) );
        tempButton.setMaximumSize(new Dimension(dSize ) );
        tempButton.setPreferredSize(new Dimension(dSize ) );
        tempButton.setText(null );
        tempButton.setEnabled(false );
        _cwnd.addToolBarItem(tempButton, 200,-1 );

        // add a strut
        _cwnd.addToolBarItem(Box.createHorizontalStrut(13),299,-1 );

        // add a separator
        _cwnd.addToolBarItem(new JToolBar.Separator(), 300,-1 );

        // add a strut
        _cwnd.addToolBarItem(Box.createHorizontalStrut(12),301,-1 );

        // and finally the go button
        tempButton = new JButton(_goAction);
        tempButton.setToolTipText(_i18n.getString("goTip") );
        tempButton.setPressedIcon(_goLoIcon );
        tempButton.setRolloverIcon(_goHiIcon );
        tempButton.setRolloverEnabled(true );
        tempButton.setBorderPainted(false );
        tempButton.setFocusPainted(false );
        tempButton.setContentAreaFilled(false );

        dSize = new Dimension(_goIcon.getIconWidth(), _goIcon.getIconHeight() );
        tempButton.setMinimumSize(new Dimension(dSize ) );
        tempButton.setMaximumSize(new Dimension(dSize ) );
        tempButton.setPreferredSize(new Dimension(dSize ) );
        tempButton.setText(null );
        tempButton.setEnabled(true );
        _cwnd.addToolBarItem(tempButton, 400,-1 );
        // Kept so GoAction can anchor its popup to this button.
        _goButton = tempButton;

        // Enabling an action updates every button built from it and overrides the setEnabled calls
        // above. Back is enabled only past position 0, and forward only when the context has
        // entries ahead.
        _backAction.setEnabled(_context.getNow() > 0 );
        _forwardAction.setEnabled(!_context.noForward() );
        _goAction.setEnabled(true );
    }

    /**
     * Forward and blind events only enable back and only disable forward. Back, jump and clear
     * events set the state as each branch shows.
     */
    public void contextTouched(ContextTouchedEvt cte) {
        if (!cte.isForward() && !cte.isBlind() ) {
            // Stepping back always leaves an entry ahead, so forward is enabled; for example,
            // going back from position 1 gives now 0, which disables back.
            if (cte.isBack() ) {
                _forwardAction.setEnabled(true );
                if (cte.getNow() == 0 )
                    _backAction.setEnabled(false );
            } else if (cte.isJumped() ) {
                // A jump can land anywhere, so both actions are recomputed from the event.
                if (cte.getNoForward() )
                    _forwardAction.setEnabled(false );
                else
                    _forwardAction.setEnabled(true );
                if (cte.getNow() == 0 )
                    _backAction.setEnabled(false );
                else
                    _backAction.setEnabled(true );
            } else if(cte.isClear() ) {
                // An empty history allows neither direction.
                _forwardAction.setEnabled(false );
                _backAction.setEnabled(false );
            }
        } else {
            // At position 1 or higher there is an earlier entry to return to.
            if (cte.getNow() >= 1 )
                _backAction.setEnabled(true );
            if (cte.getNoForward() )
                _forwardAction.setEnabled(false );
        }
    }

    public void dispose() {
        // Unregistering first stops the context from calling this bar once its references are
        // cleared.
        _context.removeListener(this);
        _cwnd = null;
        _windowOpener = null;
        _module = null;
        _context = null;
    }

///////////////////////
// Go Menu Operations
///////////////////////

    class GoAction extends AbstractAction {
        GoAction(String name, ImageIcon icon) {
            super(name, icon);
        }
        GoAction(String name) {
            super(name);
        }

        /**
         * Each click builds a fresh GoMenu, so the popup reflects the history at that moment.
         */
        public void actionPerformed(ActionEvent evt) {
            // create a go menu popup
            GoMenu _goMenu = new GoMenu(_module);

            // put up the popup relative to the go button
            _goMenu.createPopup(_goButton, new Point(0,23) );
        }
    }
    // back action

    class BackAction extends AbstractAction {
        BackAction(String name, ImageIcon icon) {
            super(name,icon);
        }

        public void actionPerformed(ActionEvent evt) {
            // The context moves back before current() is read, so the entry opened is the one just
            // moved to. WindowOpener.open ignores a null entry or one without an id or resource
            // info.
            _context.backIn();
            _windowOpener.open((ContextObject)_context.current() );
        }
    }

    // forward action

    class ForwardAction extends AbstractAction {
        ForwardAction(String name, ImageIcon icon) {
            super(name,icon);
        }

        public void actionPerformed(ActionEvent evt) {
            // As with back, the position moves first and the new current entry is opened.
            _context.forwardIn();
            _windowOpener.open((ContextObject)_context.current() );
        }
    }

    // class members
    private static ImageIcon _backIcon = null;
    private static ImageIcon _forwardIcon = null;
    private static ImageIcon _goIcon = null;

    private static ImageIcon _backLoIcon = null;
    private static ImageIcon _forwardLoIcon = null;
    private static ImageIcon _goLoIcon = null;

    private static ImageIcon _backHiIcon = null;
    private static ImageIcon _forwardHiIcon = null;
    private static ImageIcon _goHiIcon = null;

    // instance members
    private BackAction _backAction;
    private ForwardAction _forwardAction;
    private GoAction _goAction;
    private JButton _goButton;
    private String _path;

    private Context _context;
    private WindowOpener _windowOpener;

    private HistoryMod _module;
    private CoreWnd _cwnd;
    private static I18N _i18n;

    // general constants
    private static final Dimension _defaultButtonSize = new Dimension(24,24);
}
