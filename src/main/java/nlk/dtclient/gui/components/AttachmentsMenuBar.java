/*
 * Shows attached resource links as a bar of icon menus, one per resource-group key, each listing
 * its links as menu items. A key comes from a MIME type through IconMapper, or is
 * "x-unknown/x-unknown" when the MIME type is null. A group's menu is created with its icons when
 * the first link arrives, and every link added to it is also stored in that menu's ResourceGroup,
 * which getAttachments gathers by key. Choosing an item starts a thread that asks for a resource
 * reader through an EventSynchronizer and then posts an event to show the resource, or shows an
 * error dialog if no reader comes back.
 */
package nlk.dtclient.gui.components;

import core.base.Core;
import core.util.EventSynchronizer;
import core.util.I18N;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.border.EmptyBorder;

import nlk.base.MIMEType;
import nlk.base.ResourceGroup;
import nlk.base.ResourceLink;
import nlk.base.ResourceReference;
import nlk.event.resourceManager.GetResourceReaderEvt;
import nlk.event.resourceManager.GetResourceReaderRepEvt;
import nlk.event.resourceViewerFactory.ShowResourceInWnd_ResReaderEvt;
import nlk.util.IconMapper;

////////////////////////////////////////////////////////////////////////////////
/// class AttachmentsMenuBar
////////////////////////////////////////////////////////////////////////////////
public class AttachmentsMenuBar extends JMenuBar
{
    protected I18N _I18N;
    private Component _parent;
    protected Core _core;
    protected core.base.Module _module;
    protected Hashtable _resourceGroups; // resource group key => ResourceGroupMenu

    ////////////////////////////////////////////////////////////////////////////
    public AttachmentsMenuBar(Core core, core.base.Module module, Component parent)
    {
        _core = core;
        _module = module;
        _parent = parent;
        _resourceGroups = new Hashtable();

        // No initializer sets this field, so it is still null here and each instance loads its own
        // bundle.
        if (_I18N == null)
            _I18N = new I18N("nlk.dtclient.encodings.AttachmentsMenuBar");

        // Leaves the bar unbordered and transparent, so the parent shows through behind the icon
        // menus.
        setBorderPainted(false);
        setOpaque(false);
    }

    ////////////////////////////////////////////////////////////////////////////
    public void addResourceLink(MIMEType mime, ResourceLink link)
    {
        String resGroupKey = null;
        if (mime != null)
            resGroupKey = IconMapper.getAssociatedResourceGroupKey(mime.toString());
        else
            resGroupKey = "x-unknown/x-unknown";
            
        addResourceLink(resGroupKey, link);
    }

    ////////////////////////////////////////////////////////////////////////////
    public void addResourceLink(String resGroupKey, ResourceLink link)
    {
        // Menus are looked up by key, so all links that share a key go into one menu.
        ResourceGroupMenu groupMenu = (ResourceGroupMenu)_resourceGroups.get(resGroupKey);
        if (groupMenu == null)
        {
            ImageIcon icon = IconMapper.getAssociatedIcon(resGroupKey);
            ImageIcon rolloverIcon = null;
            if (resGroupKey.startsWith(IconMapper.RG_IDENT))
            {
                // Swaps the RG_IDENT prefix for RG_RO_IDENT; e.g. RG_IDENT + "image/png" becomes
                // RG_RO_IDENT + "image/png".
                String rolloverName = IconMapper.RG_RO_IDENT + resGroupKey.substring(IconMapper.RG_IDENT.length());
                rolloverIcon = IconMapper.getAssociatedIcon(rolloverName);
            }
            // When the key has no icon, both icons switch to the unknown group's, replacing any
            // rollover icon found above.
            if (icon == null)
            {
                icon = IconMapper.getAssociatedIcon(IconMapper.RG_IDENT+"x-unknown/x-unknown");
                rolloverIcon = IconMapper.getAssociatedIcon(IconMapper.RG_RO_IDENT+"x-unknown/x-unknown");
            }
            // ResourceGroupMenu reads the rollover icon's size, so it must not be null; using the
            // base icon gives zero padding.
            if (rolloverIcon == null) rolloverIcon = icon;
            groupMenu = new ResourceGroupMenu(resGroupKey, icon, rolloverIcon);
            add(groupMenu);
            // Marks the bar's layout as out of date, so the new menu gets a place in it on the
            // next layout pass.
            invalidate();

            _resourceGroups.put(resGroupKey, groupMenu);
        }

        // Runs for new and existing menus alike; the menu itself skips links it already holds.
        groupMenu.addResourceLink(link);
    }

    ////////////////////////////////////////////////////////////////////////////
    public void addResourceGroup(MIMEType mime, ResourceGroup group)
    {
        String resGroupKey = null;
        if (mime != null)
            resGroupKey = IconMapper.getAssociatedResourceGroupKey(mime.toString());
        else
            resGroupKey = "x-unknown/x-unknown";
        addResourceGroup(resGroupKey, group);
    }

    ////////////////////////////////////////////////////////////////////////////
    public void addResourceGroup(String resGroupKey, ResourceGroup group)
    {
        // Every link goes under the single given key, so the whole group lands in one menu
        // whatever the types of its links.
        Enumeration resLinks = group.getResourceLinkRefs();
        while (resLinks.hasMoreElements())
            addResourceLink(resGroupKey, (ResourceLink)resLinks.nextElement());
    }

    ////////////////////////////////////////////////////////////////////////////
    public Hashtable getAttachments()
    {
        // Maps each group key to the ResourceGroup held by its menu; the group objects are handed
        // out directly.
        Hashtable attachments = new Hashtable();
        Enumeration resGroupKeys = _resourceGroups.keys();

        while (resGroupKeys.hasMoreElements())
        {
            Object type = resGroupKeys.nextElement();
            ResourceGroupMenu groupMenu = (ResourceGroupMenu)_resourceGroups.get(type);
            attachments.put(type, groupMenu.getResourceGroup());
        }

        // No resources attached ==> return null
        if (attachments.size() == 0)
            attachments = null;

        return attachments;
    }

    ////////////////////////////////////////////////////////////////////////////
    public void removeAll()
    {
        // Resetting the map makes later additions build fresh menus instead of adding to ones no
        // longer shown.
        _resourceGroups = new Hashtable();
        super.removeAll();
    }

    ////////////////////////////////////////////////////////////////////////////
    /// private class ResourceGroupMenu
    ////////////////////////////////////////////////////////////////////////////
    private class ResourceGroupMenu extends JMenu implements MouseListener
    {
        private final Color _panelColor = new Color(224, 223, 227);

        private Hashtable _resourceLinks;
        private ResourceGroup _group;
        private String _resGroupKey;
        private ImageIcon _icon, _rolloverIcon;

        ////////////////////////////////////////////////////////////////////////
        public ResourceGroupMenu(String resGroupKey, ImageIcon icon, ImageIcon rolloverIcon)
        {
            _resGroupKey = resGroupKey;
            _icon = icon;
            _rolloverIcon = rolloverIcon;

            _group = new ResourceGroup();
            _resourceLinks = new Hashtable();

            setIcon(_icon);
            // Pads the base icon to the rollover icon's size so the menu does not change size on
            // hover; the division is on ints before Math.ceil, so heights 21 and 16 give (5/2)=2,
            // and a smaller rollover icon gives negative padding.
            int topBottom = (int)Math.ceil( (_rolloverIcon.getIconHeight() - _icon.getIconHeight()) / 2 );
            int rightLeft = (int)Math.ceil( (_rolloverIcon.getIconWidth() - _icon.getIconWidth()) / 2 );
            setBorder(new EmptyBorder(topBottom, rightLeft, topBottom, rightLeft));
            setOpaque(false);

            addMouseListener(this);
            setBackground(_panelColor);
        }
    
        ////////////////////////////////////////////////////////////////////////
        public void mouseEntered(MouseEvent evt)
        {
            // Hovering shows the rollover icon and leaving restores the base icon; the other mouse
            // callbacks do nothing.
            setIcon(_rolloverIcon);
        }
            
        ////////////////////////////////////////////////////////////////////////
        public void mouseExited(MouseEvent evt)
        {
            setIcon(_icon);
        }

        ////////////////////////////////////////////////////////////////////////
        public void mouseReleased(MouseEvent mouseEvent) { /* do nothing */ }
        public void mousePressed(MouseEvent mouseEvent)  { /* do nothing */ }
        public void mouseClicked(MouseEvent mouseEvent)  { /* do nothing */ }

        ////////////////////////////////////////////////////////////////////////
        public void addResourceLink(ResourceLink link)
        {
            // Links are keyed by the ResourceLink itself, so a link already added is skipped and
            // appears once in both the menu and the group.
            ResourceLinkMenuItem linkMenuItem = (ResourceLinkMenuItem)_resourceLinks.get(link);
            if (linkMenuItem == null)
            {
                linkMenuItem = new ResourceLinkMenuItem(_resGroupKey, link);
                add(linkMenuItem);

                _resourceLinks.put(link, linkMenuItem);
                
                // If adding to the group throws, the error is dropped, while the menu item is
                // already added.
                try {
                    _group.addResourceLinkRef(link);
                } catch(Exception e) {
                    // Do nada
                }
            }
        }

        ////////////////////////////////////////////////////////////////////////
        public ResourceGroup getResourceGroup()
        {
            return _group;
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    /// private class ResourceLinkMenuItem
    ////////////////////////////////////////////////////////////////////////////
    private class ResourceLinkMenuItem extends JMenuItem implements ActionListener
    {
        private boolean _enabled = true;
        private ResourceLink _link;
        private String _resGroupKey;

        ////////////////////////////////////////////////////////////////////////
        public ResourceLinkMenuItem(String resGroupKey, ResourceLink link)
        {
            _resGroupKey = resGroupKey;
            _link = link;
            
            addActionListener(this);
            // The item's label is the linked resource's name.
            setText(link.getResourceName());
        }
        
        ////////////////////////////////////////////////////////////////////////
        public void actionPerformed(ActionEvent actionEvent)
        {
            // Opening runs on a new thread so the synchronous request does not block the Swing
            // thread that delivers this action.
            new ShowResourceLinkThread(_link).start();
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    /// private class ShowResourceLinkThread
    ////////////////////////////////////////////////////////////////////////////
    private class ShowResourceLinkThread extends Thread
    {
        private ResourceLink _link;

        ////////////////////////////////////////////////////////////////////////
        public ShowResourceLinkThread(ResourceLink link)
        {
            _link = link;
        }
        
        ////////////////////////////////////////////////////////////////////////
        public void run() 
        {
            try
            {
                ResourceReference reference = _link.getResourceReferenceRef();
                // Asks for a reader for the referenced server, project and resource ids, using
                // fixed "guest" credential strings.
                GetResourceReaderEvt getReaderEvt = new GetResourceReaderEvt(_module, reference.getServerId(), reference.getProjectId(), reference.getResourceId(), "guest", "guest", null);
                EventSynchronizer sync = new EventSynchronizer(_core, _module);
                sync.reset();
                sync.addEventToPost(getReaderEvt);
                sync.addExpectedReplyEvent(new GetResourceReaderRepEvt());
                sync.setNrExpectedReplies(1);
                sync.setTimeout(-1);

                // EXEC_SYNC on this worker thread means the single expected reply is read right
                // after go returns.
                sync.go(0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

                // Response event received
                GetResourceReaderRepEvt repEvt = (GetResourceReaderRepEvt)sync.getReplyEvent();

                // A missing reader or a reported exception brings up an error dialog with the name
                // in quotes as its one argument, e.g. "'report.pdf'", then throws the reply's
                // exception into the catch below, so no show event is posted.
                if ((repEvt._resourceReader == null) || (repEvt._exception != null))
                {
                    System.out.println("&&& EXCEPTION! " + repEvt._exception.getErrorMsg());
                    String[] args = new String[1];
                    args[0] = "'"+_link.getResourceName()+"'";
                    JOptionPane.showMessageDialog(_parent, _I18N.getString("missingResource", args),
                                                  _I18N.getString("missingResourceTitle"), JOptionPane.ERROR_MESSAGE);
                    throw repEvt._exception;
                }
                
                // On success the reader is put into a show event and posted through the core.
                ShowResourceInWnd_ResReaderEvt showResEvt = new ShowResourceInWnd_ResReaderEvt(_module);
                showResEvt.resReader = repEvt._resourceReader;
                _core.postModuleEvt(showResEvt);
            }
            catch (Exception xcp)
            {
                xcp.printStackTrace();
            }
        }
    }

}
