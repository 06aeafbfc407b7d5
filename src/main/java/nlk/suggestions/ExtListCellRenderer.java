/*
 * Draws each list row with the default label, then restyles Suggestion values. A row gets the
 * unread icon in bold only when the suggestion is unread and its panel component shows unread
 * state. Every other row gets the read icon in plain type. Text and tooltip come from the
 * suggestion.
 */
package nlk.suggestions;

import java.awt.Component;
import java.awt.Font;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public class ExtListCellRenderer extends DefaultListCellRenderer {

	public Component getListCellRendererComponent(	JList list,
													Object value,
													int index,
													boolean isSelected,
													boolean cellHasFocus){
		Component result = null;
		super.getListCellRendererComponent(	list,
											value,
											index,
											isSelected,
											cellHasFocus);
		if( value instanceof Suggestion ){
			Suggestion s = (Suggestion)value;
			if( s.isSuggestionUnread() && s.getParentSuggestionsPanelComponent().displaysUnreadSuggestions() ){
				setIcon(s.getSuggestionUnreadIcon());
				setFont( new Font( getFont().getFontName(), Font.BOLD, getFont().getSize() ));
			}
			else{
				setIcon(s.getSuggestionReadIcon());
				setFont( new Font( getFont().getFontName(), Font.PLAIN, getFont().getSize() ));
			}
			setText(s.getSuggestionText());
			setToolTipText(s.getSuggestionDescription());
			result = s.getComponentToDisplay();
		}
		// A non-null component supplied by the suggestion is drawn instead of this label, so the
		// icon, font and text set above then go unused.
		result = (result == null)?this:result;
		return result;
	}
}
