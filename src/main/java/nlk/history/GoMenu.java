/*
 * Builds a popup menu of visited resources from the Context and Go Vectors shared by a HistoryMod.
 * When the Go list is empty it shows one disabled placeholder; otherwise it inserts at index 0, in
 * turn, two clear actions, a separator and one check item per resource, so resources appear newest
 * first above the separator and the clear actions sit at the bottom. Each resource item maps
 * through a Hashtable to a fresh ContextObject, and choosing it asks the module's WindowOpener to
 * open that object. Both clear actions confirm through a modal dialog before trimming the shared
 * lists.
 */
package nlk.history;

import core.util.I18N;

import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

import nlk.base.ResourceInfo;

/**
 * Defines the Go Menu, which stores a JMenuItem representing every
 * resource in the Go list. Clicking on any of these MenuItems opens
 * that resource.
 */
public class GoMenu extends JPopupMenu
{

// Constructor

    /**
     * Constructor. Constructs GoMenu by creating a JMenuItem for each
     * resource in the Go list, assigning these JMenuItems to a hashtable
     * and registering a listener with each JMenuItem for action events.
     * @param module the HistoryMod holding the Context and Go list
     */
    public GoMenu (HistoryMod module)
    {
        super(_menuName);
        _module = module;
        // These are shared references, so the clear actions below change the same Context and
        // Vectors that HistoryMod reads.
        _context = module._context;
        _i18n = module._i18n;
        _goMenuIds = module._goMenuIds;
        _goMenuItems = module._goMenuItems;
        _windowOpener = _module._windowOpener;

        getAccessibleContext().setAccessibleDescription(_i18n.getString("goContext"));

        _menuName = _i18n.getString("goLabel");
        
        _empty = new JMenuItem(_i18n.getString("emptyItem"));
        
        // _menuListener is static, so each new GoMenu replaces it; the anonymous class reads the
        // creating menu's _menuItem2contextObject.
        _menuListener = new ActionListener()
        {
            public void actionPerformed (ActionEvent evt)
            {
                JMenuItem menuItem = (JMenuItem)evt.getSource();
                ContextObject contextObject = (ContextObject)_menuItem2contextObject.get(menuItem);
                _windowOpener.open(contextObject);
            }
        };
        
        // _empty is static and shared by all menus; disabled, it only signals that the Go list
        // holds nothing.
        if ( _goMenuItems.isEmpty() ) 
        {
            _empty.setEnabled(false);
            _empty.setFont (new Font ("Dialog", Font.PLAIN, 10));
            add(_empty);
            _isEmpty = true;
        }
        else
        {
            JCheckBoxMenuItem menuItem;

            menuItem = new JCheckBoxMenuItem( _i18n.getString("clearHistoryLabel") );
            menuItem.setFont(new Font("SanSerif", Font.PLAIN, 10));
            insert( menuItem, 0 );

            menuItem.addActionListener( 
                new ActionListener()
                {
                    public void actionPerformed( ActionEvent evt )
                    {
                        // Confirm before clearing
                        Frame f = JOptionPane.getFrameForComponent( null );
                        // The dialog is modal, so setVisible blocks until the user answers; only
                        // Integer 0, the Yes option, goes on to clear, while No or closing the
                        // dialog leaves everything as it was.
                        JOptionPane pane = new JOptionPane( _i18n.getString("clearHistoryWarning"), JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION );
                        JDialog dialog = pane.createDialog( f, _i18n.getString("clearHistoryWarningTitle") );
                        dialog.setModal( true );
                        dialog.setResizable( false );
                        dialog.setVisible( true );
                        Object selectedValue = pane.getValue();
                        boolean okToClear =  ( selectedValue instanceof Integer && 0 == ((Integer)selectedValue ).intValue() );
                        if ( okToClear )
                        {
                            // The current object is taken before clearContext empties the Context,
                            // then pushed back as its only entry, and both Go lists are rebuilt to
                            // hold just it; e.g. history A, B, C with B current ends as B alone.
                            ContextObject contextObject = (ContextObject)_context.current();
                            _context.clearContext();
                            _context.forwardIn(contextObject);
                            _goMenuItems.removeAllElements();
                            _goMenuIds.removeAllElements();
                            _goMenuItems.addElement(contextObject.getResourceInfo());
                            _goMenuIds.addElement(contextObject.getId());

                        }
                    }
                }
            );

            menuItem = new JCheckBoxMenuItem( _i18n.getString("clearGoLabel") );
            menuItem.setFont(new Font("SanSerif", Font.PLAIN, 10));
            insert( menuItem, 0 );
            menuItem.addActionListener( 
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent evt)
                    {
                        // Confirm before clearing
                        Frame f = JOptionPane.getFrameForComponent( null );
                        JOptionPane pane = new JOptionPane( _i18n.getString("clearGoWarning"), JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION );
                        JDialog dialog = pane.createDialog( f, _i18n.getString("clearGoWarningTitle") );
                        dialog.setModal( true );
                        dialog.setResizable( false );
                        dialog.setVisible( true );
                        Object selectedValue = pane.getValue();
                        boolean okToClear =  ( selectedValue instanceof Integer && 0 == ((Integer)selectedValue ).intValue() );
                        if ( okToClear )
                        {
                            // Unlike the history action, this leaves the Context untouched and
                            // trims only the Go lists; the menu on screen keeps its items until a
                            // new GoMenu is built.
                            ContextObject contextObject = (ContextObject)_context.current();
                            _goMenuItems.removeAllElements();
                            _goMenuIds.removeAllElements();
                            _goMenuItems.addElement(contextObject.getResourceInfo());
                            _goMenuIds.addElement(contextObject.getId());
                        }
                    }
                }
            );

            insert( new JPopupMenu.Separator(), 0 );

            int i = 0;
            Enumeration enumeration = _goMenuItems.elements();
            while (enumeration.hasMoreElements())
            {
                ResourceInfo resourceInfo = (ResourceInfo)enumeration.nextElement();

                // Each insert at index 0 pushes earlier items down, so the last element of
                // _goMenuItems ends up first in the popup.
                menuItem = new JCheckBoxMenuItem( resourceInfo.getResourceName() );
                menuItem.setFont(new Font("SanSerif", Font.PLAIN, 10));
                insert(menuItem,0);

                // A new ContextObject takes its id and name from the ResourceInfo; keyed by the
                // menu item, it is what the listener looks up.
                ContextObject contextObject = new ContextObject(resourceInfo);

                _menuItem2contextObject.put(menuItem,contextObject);

                menuItem.addActionListener(_menuListener);
                
                // Check the item of the current context object
                menuItem.setSelected(resourceInfo.getResourceId().equals( ((ContextObject)_context.current()).getId() ) );

            }
            
        }
    }

// Methods

    /**
     * Creates Popup Menu and displays it at given point relative to the given component.
     * @param thing component the popup is shown relative to
     * @param point position where popup is to be displayed
     */
    public void createPopup (Component thing, Point point)
    {
        // show places the popup at point's coordinates within thing's coordinate space.
        show(thing, point.x, point.y);
    }

// Data Members
    private HistoryMod _module;
    private I18N _i18n;
    private Context _context;
    private WindowOpener _windowOpener;
    private Vector _goMenuItems;
    private Vector _goMenuIds;
    private boolean _isEmpty = false; 
    private static String _menuName = "Go"; 
    private static JMenuItem _empty = new JMenuItem("Empty");
    private static ActionListener _menuListener; /** ActionListener for each JMenuItem */
    /**
     * Capacity 25 with load factor 0.5 means the table rehashes once it holds about 12 entries.
     */
    private Hashtable _menuItem2contextObject = new Hashtable(25,0.5f);

}
