package nlk.soup.client.gui;

import core.exception.ImageNotFoundXcp;
import core.util.I18N;
import core.util.ImageLoader;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JList;

import nlk.soup.common.PublishedSoupClaim;
import nlk.soup.common.SoupInfo;
import nlk.soup.common.UserSoupClaim;
import nlk.soup.utils.SoupUtils;

/**
 * Cell renderer for my soup claims list.
 */
public class SoupClaimsListCellRenderer extends DefaultListCellRenderer {
    /** Information about soup. */
    private SoupInfo _info;
    /** Internationalization object. */
    private I18N _i18n;
    /** Published icon. */
    private ImageIcon _publishIcon;
    /** DT icon. */
    private ImageIcon _dtIcon;
    /** Empty icon (for spacing that aligns text). */
    private ImageIcon _emptyIcon;
    
    /**
     * Constructor.
     * @param module Module.
     * @param info SoupInfo about soup.
     */
    public SoupClaimsListCellRenderer(core.base.Module module, SoupInfo info) {
        super();
        
        if (module == null) {
            throw new NullPointerException("module");
        }
        
        if (info == null) {
            throw new NullPointerException("info");
        }
        
        _info = info;
        
        // The resource bundle supplies the label used in tooltips for published claims.
        _i18n = new I18N("nlk.soup.client.gui.encodings.SoupClaimsListCellRenderer");
        // If any image fails to load, the stack trace is printed and that icon and the ones after
        // it stay null, so affected rows show no icon.
        try {
            _publishIcon = ImageLoader.getImageAsImageIcon(this, "publish.gif");
            _dtIcon = ImageLoader.getImageAsImageIcon(this, "dt.gif");
            _emptyIcon = ImageLoader.getImageAsImageIcon(this, "empty.gif");
        } catch (ImageNotFoundXcp infx) {
            infx.printStackTrace();
        }
    }
    
    /**
     * Part of ListCellRenderer interface.
     * @return ListCellRenderer Component.
     * @param list List.
     * @param value List object.
     * @param index Index in list.
     * @param isSelected Whether list object is selected.
     * @param cellHasFocus Whether list cell has focus.
     */
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
        boolean cellHasFocus) {
        
        // The superclass call sets colours, borders and a default text; the branches below replace
        // the icon, text and font for claim values only.
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        
        if (value instanceof UserSoupClaim) {
            UserSoupClaim usc = (UserSoupClaim)value;
            if (usc.isClaimPublished()) {
                PublishedSoupClaim psc = usc.getPublishedClaim();
                // A published claim without a PublishedSoupClaim object falls back to the plain
                // published icon.
                if (psc != null && (psc.hasDTInfo() || psc.hasTmpDTInfo())) {
                    // Claim has DT info or tmp DT info, so show the DT icon.
                    setIcon(_dtIcon);
                } else {
                    setIcon(_publishIcon);
                }
            } else {
                setIcon(_emptyIcon);
            }
            // The icon slot is always set, to the empty icon for unpublished claims, so text lines
            // up across rows.
            setText(usc.toString());
            setFont(SoupUtils.LARGE_FONT);
        } else if (value instanceof PublishedSoupClaim) {
            PublishedSoupClaim psc = (PublishedSoupClaim)value;
            // A claim shown through PublishedSoupClaim never gets the published icon, only the DT
            // icon or the empty icon.
            if (!psc.hasDTInfo() && !psc.hasTmpDTInfo()) {
                setIcon(_emptyIcon);
            } else {
                // Claim has DT info or tmp DT info, so show the DT icon.
                setIcon(_dtIcon);
            }
            setText(psc.getProposition().toString());
            // The tooltip is set only in this branch. Because the renderer is reused, a later row
            // of another type may still show this text.
            setToolTipText(_i18n.getString("claimOwnersMessage") +
                " " + psc.convertClaimPublishersNamesToString(_info.allowAnonymousUserParticipation()));
            setFont(SoupUtils.LARGE_FONT);
        }
        
        return this;
    }
}
