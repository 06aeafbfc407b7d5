/*
 * Gives an editable combo box type-ahead completion. decorate makes the box editable and gives its
 * editor a document that, after each insertion, finds the first model item whose text starts with
 * the whole field text (ignoring case). It selects that item, replaces the field text with it and
 * highlights the completed tail. A key listener notes whether the last key was Backspace or Delete
 * so those edits are not completed again, and _selecting blocks re-entry while the document
 * rewrites itself.
 */
package nlk.SearchTab;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;

public class AutoCompleteDecorator
{
	public static void decorate(final JComboBox comboBox) 
	{
		if (comboBox == null) {
			return;
		}
		comboBox.setEditable(true);
		JTextComponent editor = (JTextComponent)comboBox.getEditor().getEditorComponent();
		editor.setDocument(new AutoCompleteDocument(comboBox));
	}

	private static class AutoCompleteDocument extends PlainDocument {

		private final JComboBox _comboBox;
		private final ComboBoxModel  _model;
		/**
		 * True only while insertString rewrites the text; remove and insertString then ignore
		 * other calls, such as the editor updating itself when _model.setSelectedItem changes the
		 * selection.
		 */
		private boolean _selecting=false;
		private boolean _hitBackspace=false;
		public AutoCompleteDocument(final JComboBox comboBox) {
			_comboBox = comboBox;
			_model = comboBox.getModel();
			JTextComponent editor = (JTextComponent)_comboBox.getEditor().getEditorComponent();
			editor.addKeyListener(new KeyAdapter() {
				@Override
				public void keyPressed(final KeyEvent e) {
					_hitBackspace=e.getKeyCode()==KeyEvent.VK_BACK_SPACE || e.getKeyCode()==KeyEvent.VK_DELETE;
				}
			});
		}

		@Override
		public void remove(final int offs, final int len) throws BadLocationException {
			if (_selecting) {
				return;
			}
			super.remove(offs, len);
		}
		@Override
		public void insertString(final int offs, final String text, final AttributeSet attributes) throws BadLocationException {
			if (_selecting) {
				return;
			}
			super.insertString(offs, text, attributes);

			String currentText = getText(0, getLength());
			if (!_hitBackspace && currentText!=null && !currentText.isEmpty()) {
				Object match = lookupItem(currentText);
				if (match!=null) {
					String matchString = match.toString();
					_selecting=true;
					_model.setSelectedItem(match);
					int currentLen=currentText.length();
					super.remove(0, getLength());
					super.insertString(0, matchString, attributes);
					JTextComponent editor = (JTextComponent)_comboBox.getEditor().getEditorComponent();
					// Example: typing "ana" with item "analogy" leaves "analogy" in the field with
					// "logy" selected, so the next typed character replaces the suggestion.
					editor.setSelectionStart(currentLen);
					editor.setSelectionEnd(matchString.length());
					_selecting=false;
				}
			}
		}

		private Object lookupItem(final String pattern) {
			String lowerPattern=pattern.toLowerCase();
			for(int i=0;i<_model.getSize();i++) {
				Object item=_model.getElementAt(i);
				if(item!=null) {
					if(item.toString().toLowerCase().startsWith(lowerPattern)) {
						return item;
					}
				}
			}

			return null;
		}
	}
}
