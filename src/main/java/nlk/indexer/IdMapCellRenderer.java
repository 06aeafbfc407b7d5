/*
 * Shows a result's styled text in a text pane with the result's icon replacing the first
 * character, and keeps the SearchResult the cell represents.
 */
package nlk.indexer;

import javax.swing.Icon;
import javax.swing.JTextPane;
import javax.swing.text.DefaultStyledDocument;

public class IdMapCellRenderer extends JTextPane {
    SearchResult _sr = null;
    
    public IdMapCellRenderer () {
    }
    
    public IdMapCellRenderer (DefaultStyledDocument dsd,Icon icon,SearchResult sr) {
	super(dsd);
	_sr = sr;
	setCaretPosition(0);
	// Selects the first character, which insertIcon then replaces with the icon, so the document
	// must hold at least one character.
	moveCaretPosition(1);
	insertIcon(icon);
    }
    
    public SearchResult getSearchResult() {
	return _sr;
    }
    
}
