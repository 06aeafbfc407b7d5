/*
 * Lets files, folder entries or plain text be dropped onto a text component of a
 * message-composition window, choosing the allowed drag action from the data flavors on offer. The
 * same acceptance test runs in dragEnter, dragOver, dropActionChanged and drop, so feedback during
 * the drag matches what drop finally accepts. Folder entries and file lists become a Vector of
 * entries, which a background thread sends as one AddResourcesEvt; it waits for a single
 * AddResourcesRepEvt and attaches each returned resource identity to the window. Plain text is
 * read whole and put in place of the component's selection.
 */
package nlk.dtclient.gui;

import core.base.Core;
import core.util.EventSynchronizer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.io.Reader;
import java.util.List;
import java.util.Vector;

import javax.swing.text.JTextComponent;

import nlk.dtclient.gui.windows.ComposeMessageWnd;
import nlk.event.importResource.AddResourcesEvt;
import nlk.event.importResource.AddResourcesRepEvt;
import nlk.util.IconMapper;
import nlk.util.MIMETypeFileInfoMapper;
import nlk.util.resourceChoosers.FileSystemEntry;
import nlk.util.resourceChoosers.FolderEntry;
import nlk.util.resourceChoosers.ResourceIdentity;

public class DTDropTargetListener implements DropTargetListener
{
    private Core _core;
    private core.base.Module _module;
    private JTextComponent _component;
    private ComposeMessageWnd _msgWnd;

    public DTDropTargetListener(Core core, core.base.Module module, JTextComponent comp, ComposeMessageWnd msgWnd)
    {
        _core = core;
        _module = module;
        _component = comp;
        _msgWnd = msgWnd;

        // The DropTarget constructor registers itself on the component, so no reference needs to
        // be kept for drops to reach this listener.
        new DropTarget(_component, this);
    }

    public void dragEnter(DropTargetDragEvent dropTargetDragEvent)
    {
        int acceptType = getAcceptType(dropTargetDragEvent);
        
        // Rejects when no flavor is usable or when the source supports none of the allowed
        // actions; e.g. a file list allows only ACTION_COPY, so a source offering only ACTION_MOVE
        // is rejected.
        if (acceptType == DnDConstants.ACTION_NONE || (acceptType & dropTargetDragEvent.getSourceActions()) == 0)
            dropTargetDragEvent.rejectDrag();
        else
            dropTargetDragEvent.acceptDrag(acceptType);
    }

    public void dragExit(DropTargetEvent dropTargetEvent)
    {
    }

    public void dragOver(DropTargetDragEvent dropTargetDragEvent)
    {
        int acceptType = getAcceptType(dropTargetDragEvent);
        if (acceptType == DnDConstants.ACTION_NONE || (acceptType & dropTargetDragEvent.getSourceActions()) == 0)
            dropTargetDragEvent.rejectDrag();
        else
            dropTargetDragEvent.acceptDrag(acceptType);
    }

    public void drop(DropTargetDropEvent dropTargetDropEvent)
    {
        int acceptType = getAcceptType(dropTargetDropEvent);
        if (acceptType == DnDConstants.ACTION_NONE || (acceptType & dropTargetDropEvent.getSourceActions()) == 0)
        {
            dropTargetDropEvent.rejectDrop();
        }
        else
        {
            // Accepting first is what permits the transfer data to be read below.
            dropTargetDropEvent.acceptDrop(acceptType);
            // Stays false unless text was inserted or a non-empty entry list was handed off, and
            // that outcome is reported through dropComplete further down.
            boolean dropComplete = false;

            java.util.List fileList;
            Vector folderEntries = null;
            Transferable transferable = dropTargetDropEvent.getTransferable();
            try
            {
                // Flavors are tried in the same priority as getAcceptType: folder entries, then a
                // file list, then the first text/plain flavor.
                if (transferable.isDataFlavorSupported(FolderEntry.FOLDER_ENTRIES_FLAVOR))
                {
                    folderEntries = (Vector)transferable.getTransferData(FolderEntry.FOLDER_ENTRIES_FLAVOR);
                }
                else if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
                {
                    fileList = (java.util.List)transferable.getTransferData(DataFlavor.javaFileListFlavor);

                    folderEntries = new Vector(fileList.size());
                    for (int i=0; i<fileList.size(); i++)
                    {
                        File file = (File)fileList.get(i);
                        // Each File is wrapped with an icon looked up from its MIME type, so the
                        // Vector holds entries like the folder-entries flavor does.
                        folderEntries.addElement(new FileSystemEntry(file,
                                                                     IconMapper.getAssociatedIcon(MIMETypeFileInfoMapper.getMIMEType(file))));
                    }
                }
                else
                {
                    DataFlavor dataFlavor = null;
                    DataFlavor[] flavors = transferable.getTransferDataFlavors();
                    for (int i=0; i<flavors.length; i++)
                    {
                        // A substring match, so a MIME type that carries parameters after
                        // "text/plain" still qualifies.
                        if (flavors[i].getMimeType().indexOf("text/plain") > -1)
                        {
                            dataFlavor = flavors[i];
                            break;
                        }
                    }
                    if (dataFlavor != null)
                    {
                        Reader reader = dataFlavor.getReaderForText(transferable);
                        int c;
                        String url = new String();
                        // Reading stops at end of stream (-1), and also at a zero character,
                        // because the loop needs a result above 0.
                        while ((c = reader.read()) > 0)
                            url += (char)c;

                        // With no selection this inserts at the caret; otherwise the selected text
                        // is replaced.
                        _component.replaceSelection(url);
                        dropComplete = true;
                        
                        // The "://" test only picks the log label; both branches insert the same
                        // text.
                        if (url.indexOf("://") > 0)
                            System.out.println("URL=" + url);
                        else
                            System.out.println("TEXT=" + url);
                    }
                }
                
                if (folderEntries != null && folderEntries.size() > 0)
                {
                    // Importing runs on its own thread because it waits for a reply event, which
                    // would otherwise hold up the drop callback.
                    new AddLinksThread(folderEntries).start();
                    dropComplete = true;
                }

                dropTargetDropEvent.dropComplete(dropComplete);
            }
            catch (Exception xcp)
            {
                xcp.printStackTrace();
            }
        }
    }

    public void dropActionChanged(DropTargetDragEvent dropTargetDragEvent)
    {
        int acceptType = getAcceptType(dropTargetDragEvent);
        if (acceptType == DnDConstants.ACTION_NONE || (acceptType & dropTargetDragEvent.getSourceActions()) == 0)
            dropTargetDragEvent.rejectDrag();
        else
            dropTargetDragEvent.acceptDrag(acceptType);
    }

    private int getAcceptType(DropTargetDragEvent e)
    {
        return getAcceptType(e.getCurrentDataFlavorsAsList());
    }

    private int getAcceptType(DropTargetDropEvent e)
    {
        return getAcceptType(e.getCurrentDataFlavorsAsList());
    }

    /**
     * Maps the offered flavors to an action mask: folder entries give LINK, a file list gives
     * COPY, any text/plain flavor gives LINK plus COPY_OR_MOVE, and anything else gives NONE; a
     * transfer offering both folder entries and a file list therefore gets LINK.
     */
    private int getAcceptType(List flavors)
    {
        if (flavors.contains(FolderEntry.FOLDER_ENTRIES_FLAVOR))
            return DnDConstants.ACTION_LINK;

        if (flavors.contains(DataFlavor.javaFileListFlavor))
            return DnDConstants.ACTION_COPY;

        for (int i=0; i<flavors.size(); i++)
        {
            DataFlavor flavor = (DataFlavor)flavors.get(i);
            if (flavor.getMimeType().indexOf("text/plain") > -1)
                return DnDConstants.ACTION_LINK | DnDConstants.ACTION_COPY_OR_MOVE;
        }

        return DnDConstants.ACTION_NONE;
    }

    private class AddLinksThread extends Thread
    {
        private Vector _folderEntries;

        public AddLinksThread(Vector folderEntries)
        {
            _folderEntries = folderEntries;
        }

        public void run()
        {
            try
            {
                AddResourcesEvt are = new AddResourcesEvt(_module,
                                                          _folderEntries,
                                                          _msgWnd.getServerId(),
                                                          _msgWnd.getProjectId(),
                                                          false, true, false, _msgWnd); 
                // Posts the import event, expects exactly one AddResourcesRepEvt and runs go with
                // EXEC_SYNC on this non-Swing thread, so the reply is read as soon as go returns.
                EventSynchronizer eventSync = new EventSynchronizer(_core, _module);
                eventSync.reset();
                eventSync.addEventToPost(are);
                eventSync.addExpectedReplyEvent(new AddResourcesRepEvt());
                eventSync.setNrExpectedReplies(1);
                eventSync.setTimeout(-1);
                eventSync.go(0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
                
                AddResourcesRepEvt repEvt = (AddResourcesRepEvt)eventSync.getReplyEvent();

                System.out.println("Response");

                // With no identities in the reply nothing is attached, but validateFrame still
                // runs.
                if (repEvt._resourceIdentities != null)
                {
                    Vector selectedResources = repEvt._resourceIdentities;

                    // attach each imported resource to the message window
                    int nroLinks = selectedResources.size();

                    if (nroLinks > 0)
                    {
                        for (int i=0; i<nroLinks; i++)
                            _msgWnd.addResourceIdentity((ResourceIdentity)selectedResources.elementAt(i));
                    }
                }
                _msgWnd.validateFrame();
            }
            catch (Exception xcp)
            {
                xcp.printStackTrace();
            }
        }
   }
}
