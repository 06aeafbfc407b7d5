/*
 * Hosts the search panel in a window and can show a restrict panel beside it inside a split pane.
 * The constructor builds both panels. startApp hands showApp to the event thread from a new
 * thread, and showApp sizes, places and shows the window and connects the listeners. showClicked
 * and refreshSearchPanel are callbacks from the search panel. The static numWindows counts open
 * windows and offsets each new one.
 */
package nlk.indexer;

import core.base.Core;
import core.base.CoreWnd;
import core.util.I18N;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JComponent;
import javax.swing.JSplitPane;
import javax.swing.border.EmptyBorder;

public class SearchWnd extends CoreWnd
        implements SearchPanelListener {
    Core _core;
    core.base.Module _module;
    I18N _i18n;
    SearchWnd _thisWnd;
    int _spWidth = 578, _spHeight = 410, _rpWidth = 260;
    /**
     * This count is shared by all instances. It is incremented when a window is shown, decremented
     * on close, and used to cascade new windows by 10 pixels each.
     */
    static int numWindows = 0;

    SearchPanelGUI _sp;
    RestrictPanel _rp;
    /**
     * The split pane is built while _rp and _sp are still null; showClicked sets its real left and
     * right components.
     */
    JSplitPane _jsp = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, _rp, _sp);
    EmptyBorder _empty1 = new EmptyBorder(0, 0, 0, 0);

    public SearchWnd(core.base.Core core) {
        super(core);
        _core = core;
        _module = (SearchMod) SearchMod.getModule();
        _i18n = (((SearchMod) SearchMod.getModule())).getI18N();
        _thisWnd = this;

        _rp = new RestrictPanel(this, _core, _module);
        // The restrict panel starts with all three of these checkboxes selected.
        _rp._cmapCheckBox.setSelected(true);
        _rp._placesCheckBox.setSelected(true);
        _rp._webCheckBox.setSelected(true);
        _sp = new SearchPanelGUI(_core, _module, _rp);

        // make the app menu invisible
        _menuBar.setVisible(false);
        _menuBar.setEnabled(false);
    }

    public void showApp(SearchPanelGUI sp) {

        Toolkit t = Toolkit.getDefaultToolkit();
        Dimension d = t.getScreenSize();

        _sp = sp;
        // The listener is attached before notifySearchChanged runs, so the panel passed in is
        // among the listeners notified.
        _rp.addListener(_sp);
        _rp.notifySearchChanged();

        // Centres the window on screen, shifted by 10 pixels per window already open. On a
        // 1920x1080 screen with one window open, it lands at (681, 345).
        setLocation(d.width / 2 - _spWidth / 2 + 10 * numWindows,
                d.height / 2 - _spHeight / 2 + 10 * numWindows);

        setSize(_spWidth, _spHeight);

        setTitle(_i18n.getString("Search"));

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add("Center", _sp);

        _sp.addListener(this);

        setVisible(true);
        numWindows++;
    }

    @Override
    public void refreshSearchPanel() {
        repaintContentPane();
    }

    @Override
    public void closeClicked() {
        numWindows--;

        try {
            _core.destroyWnd(this);
        } catch (Exception xcp) {
            xcp.printStackTrace();
        }
    }

    @Override
    public void showClicked(final boolean nowShowing) {

        // Showing widens the window by the restrict panel's 260 pixels and moves it left by 270,
        // clamped at 0, so the search panel stays roughly where it was.
        if (nowShowing) {

            getContentPane().remove(_sp);
            Dimension d = getSize();
            setSize(d.width + _rpWidth, d.height);
            Point p = getLocation();
            int newX;
            newX = p.x - _rpWidth - 10;
            if (newX < 0) {
                newX = 0;
            }
            setLocation(newX, p.y);
            _rp.setBorder(_empty1);
            _rp.setBorder(_empty1);
            _jsp.setLeftComponent(_rp);
            _jsp.setRightComponent(_sp);
            _jsp.setBorder(_empty1);
            getContentPane().add("Center", _jsp);
            _jsp.setResizeWeight(0);

            _jsp.setContinuousLayout(true);
            // On each resize, the split is reset to 35% and 65% of the window width; at 838 pixels
            // that is 293 and 544. Each show adds another such listener to the split pane.
            _jsp.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    JSplitPane splitPane = (JSplitPane) e.getComponent();
                    if (nowShowing) {
                        ((JComponent) splitPane.getLeftComponent()).setPreferredSize(new Dimension((int) (getSize().width * 0.35), getSize().height));
                        ((JComponent) splitPane.getRightComponent()).setPreferredSize(new Dimension((int) (getSize().width * 0.65), getSize().height));
                        splitPane.resetToPreferredSizes();
                    }
                }

            });

            _jsp.setVisible(true);
            _sp.setVisible(true);
            _rp.setVisible(true);
            _jsp.validate();
            refreshSearchPanel();

        } else {

            // Hiding restores the search panel alone. The window is sized from the panel's current
            // width plus a fixed margin and shifted right by about the width removed.
            Dimension od = getSize();
            getContentPane().remove(_jsp);
            Dimension d = _sp.getSize();
            Point p = getLocation();
            int newX = p.x - 6 + (od.width - d.width);
            setLocation(newX, p.y);
            setSize(d.width + 23, od.height);
            getContentPane().add("Center", _sp);
            _jsp.setVisible(false);
            _sp.setVisible(true);
            _rp.setVisible(false);
            refreshSearchPanel();
        }
    }

    public void startApp() {
        // The panel is captured now. The extra thread only posts showApp to the event queue, so
        // the window itself is built on the event dispatch thread.
        final SearchPanelGUI gui = _sp;
        Runnable doShowApp = new Runnable() {
            @Override
            public void run() {
                showApp(gui);
            }
        };

        Runnable doInitGUI = new Runnable() {
            @Override
            public void run() {
                EventQueue.invokeLater(doShowApp);
            }
        };

        new Thread(doInitGUI, "Initialize search GUI").start();
    }

    private static final String WND_TYPE = "SearchWnd";

    /**
     * Gives the same type name as getContainerType, without needing an instance.
     */
    public static String getStaticWndType() {
        return WND_TYPE;
    }

    @Override
    public String getContainerType() {
        return WND_TYPE;
    }
}
