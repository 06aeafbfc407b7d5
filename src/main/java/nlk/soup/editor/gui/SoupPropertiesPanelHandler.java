/*
 * Declares the callbacks a SoupPropertiesPanel uses to hand off creating or editing a soup, adding
 * or opening a discussion thread, and sending a service request; adding a thread and sending a
 * request can fail with GenericXcp.
 */
package nlk.soup.editor.gui;

import edu.cyverix.exception.GenericXcp;

import nlk.event.serviceRequest.ServiceRequestEvt;
import nlk.event.soup.SoupServiceRepEvt;
import nlk.soup.common.SoupDTInfo;
import nlk.soup.common.SoupLocationInfo;

public interface SoupPropertiesPanelHandler {
    public void handleCreateSoup(SoupPropertiesPanel panel);

    public void handleEditSoup(SoupPropertiesPanel panel);

    public SoupDTInfo handleAddDiscussionThread(String authorId, SoupLocationInfo locationInfo) throws
        GenericXcp;

    public void handleOpenDiscussionThread(SoupDTInfo dtInfo);

    public SoupServiceRepEvt sendRequestToService(ServiceRequestEvt requestEvent) throws GenericXcp;
}
