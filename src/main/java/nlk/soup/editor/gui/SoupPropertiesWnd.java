/*
 * Window that hosts a SoupPropertiesPanel and titles itself for creating or editing a soup.
 * setSoupPropertiesComponent stores the panel and adds it to the content pane, and setWndMode sets
 * the mode and title; getSoupPropertiesPanel returns null until a panel is attached.
 */
package nlk.soup.editor.gui;

import core.base.Core;
import core.util.I18N;

import nlk.resourceViewers.ResourceWnd;

public class SoupPropertiesWnd extends ResourceWnd {

    private SoupPropertiesPanel _propertiesComponent;
    private I18N _i18n = new I18N("nlk.soup.editor.gui.encodings.SoupPropertiesWnd");
    /**
     * Starts at 0, the CREATE_SOUP_WND value, until setWndMode stores a valid mode.
     */
    private int _wndMode;

    public static final int CREATE_SOUP_WND = 0;
    public static final int EDIT_SOUP_WND = 1;

    public static final String WND_TYPE = "SoupPropertiesWnd";

    private static final int DEFAULT_WND_WIDTH = 592;

    private static final int DEFAULT_WND_HEIGHT = 600;

    public SoupPropertiesWnd(Core core) {
        super(core);

        setSize(DEFAULT_WND_WIDTH, DEFAULT_WND_HEIGHT);
    }

    public void setWndMode(int wndMode, String soupName) {
        // Any other mode prints an error and returns, keeping the previous mode and title.
        if ((wndMode != CREATE_SOUP_WND) && (wndMode != EDIT_SOUP_WND)) {
            System.out.println("SoupPropertiesWnd::SoupPropertiesWnd:  ERROR - invalid wnd mode");

            return;
        }

        _wndMode = wndMode;

        if (_wndMode == CREATE_SOUP_WND) {
            setTitle(_i18n.getString("createWndTitle"));
        }
        else { // _wndMode == EDIT_SOUP_WND
            // soupName is used only here, appended after a space to the edit title.
            setTitle(_i18n.getString("editWndTitle") + " " + soupName);
        }
    }

    public void setSoupPropertiesComponent(SoupPropertiesPanel propertiesComponent) {
        if (propertiesComponent == null) {
            throw new NullPointerException("propertiesComponent");
        }

        _propertiesComponent = propertiesComponent;
        getContentPane().add(propertiesComponent);
    }

    public String getContainerType() {
        return WND_TYPE;
    }

    /**
     * Returns the same type string as getContainerType without needing an instance.
     */
    public static String getStaticWndType() {
        return WND_TYPE;
    }

    public SoupPropertiesPanel getSoupPropertiesPanel() {
        return _propertiesComponent;
    }
}
