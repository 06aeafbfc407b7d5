package nlk.event.suggestions;

import core.base.Module;

import nlk.cmap.CMapWnd;
import nlk.suggestions.Suggestion;

/**
 * Event reporting that a suggestion was removed; adds nothing to SuggestionEvt.
 */
public class SuggestionRemovedEvt extends SuggestionEvt
{
	/**
	 * Relies on SuggestionEvt's no-argument constructor, so both fields stay null.
	 */
	public SuggestionRemovedEvt()
	{
	}

	public SuggestionRemovedEvt(Module modulePtr, CMapWnd ownerCMapWnd,
	Suggestion suggestion)
	{
		super(modulePtr, ownerCMapWnd, suggestion);
	}
} // end of SuggestionRemovedEvt
