/*
 * Draws cells of the claims table. A SoupProposition value gets its text plus an icon showing
 * whether its published claim carries DT info, and every cell of a row added by the editor is
 * drawn in bold. The row flag is read through a cast to SoupClaimsTableModel, so the renderer
 * works only on tables backed by that model.
 */
package nlk.soup.editor.gui;

import core.exception.ImageNotFoundXcp;
import core.util.ImageLoader;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import nlk.soup.common.PublishedSoupClaim;
import nlk.soup.common.SoupInfo;
import nlk.soup.common.SoupProposition;
import nlk.soup.utils.SoupUtils;

public class SoupClaimsTableCellRenderer extends DefaultTableCellRenderer {

    private SoupInfo _info;
    private ImageIcon _dtIcon;
    private ImageIcon _emptyIcon;

    public SoupClaimsTableCellRenderer(SoupInfo info) {
        super();

        if (info == null) {
            throw new NullPointerException("info");
        }

        _info = info;

        // If an image is missing, the stack trace is printed and construction still completes:
        // both fields stay null if dt.gif fails, only _emptyIcon if empty.gif fails.
        try {
            _dtIcon = ImageLoader.getImageAsImageIcon(this, "dt.gif");
            _emptyIcon = ImageLoader.getImageAsImageIcon(this, "empty.gif");
        }
        catch (ImageNotFoundXcp infx) {
            infx.printStackTrace();
        }
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean cellHasFocus,
                                                   int row,
                                                   int column) {
        super.getTableCellRendererComponent(table, value, isSelected, cellHasFocus, row, column);

        if (value instanceof SoupProposition) {
            SoupProposition prop = (SoupProposition)value;
            PublishedSoupClaim psc = _info.getPublishedSoupClaim(prop);

            // Either stored or temporary DT info earns the dt icon; a proposition with no
            // PublishedSoupClaim in _info gets the empty icon.
            if ((psc != null) && (psc.hasDTInfo() || psc.hasTmpDTInfo())) {
                setIcon(_dtIcon);
            }
            else {
                setIcon(_emptyIcon);
            }

            setText(prop.toString());
        }

        // The font is set on every call, in both branches, because DefaultTableCellRenderer reuses
        // one label for all cells and would otherwise keep the last font set.
        if (((SoupClaimsTableModel)table
            .getModel())
            .getRowAt(row)
            .addedByEditor()) {
            setFont(SoupUtils.BOLD_LARGE_FONT);
        }
        else {
            setFont(SoupUtils.LARGE_FONT);
        }

        return this;
    }
}
