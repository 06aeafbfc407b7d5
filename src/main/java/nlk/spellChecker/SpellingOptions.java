/*
 * Holds four spell-check flags, all false until set, passed between SpellCheckerMod's settings
 * methods and the options panel.
 */
package nlk.spellChecker;

public class SpellingOptions {
	private boolean _ignoreCase;
	private boolean _ignoreNumbers;
	private boolean _ignoreUppercase;
	private boolean _checkOnSave;
	
	public void setIgnoreCase(boolean ignore){
		_ignoreCase = ignore;
	}
	
	public boolean getIgnoreCase(){
		return _ignoreCase;
	}

	public void setIgnoreNumbers(boolean ignore){
		_ignoreNumbers = ignore;
	}
	
	public boolean getIgnoreNumbers(){
		return _ignoreNumbers;
	}

	public void setIgnoreUppercase(boolean ignore){
		_ignoreUppercase = ignore;
	}
	
	public boolean getIgnoreUppercase(){
		return _ignoreUppercase;
	}
	
	public void setCheckOnSave(boolean check){
		_checkOnSave = check;
	}
	
	public boolean getCheckOnSave(){
		return _checkOnSave;
	}
}
