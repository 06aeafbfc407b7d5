/*
 * Pairs one suggestions panel component, required non-null at construction, with the latest
 * suggestion Vector for it; the Vector is null until setSuggestions runs, and setSuggestions keeps
 * the given reference rather than a copy.
 */
package nlk.cbr;

import java.util.Vector;

import nlk.suggestions.GenericSuggestionsPanelComponent;

  public class MapSuggestions
  {
    private Vector _suggestions;
    private GenericSuggestionsPanelComponent _suggestionsPanelComponent;
    
    public MapSuggestions (
      GenericSuggestionsPanelComponent suggestionsPanelComponent)
    {
      if (suggestionsPanelComponent == null)
	throw new NullPointerException ("suggestionsPanelComponent");
        
      _suggestionsPanelComponent = suggestionsPanelComponent;
      _suggestions = null;
    }
    
    public GenericSuggestionsPanelComponent getSuggestionsPanelComponent ()
    {
      return _suggestionsPanelComponent;
    }
    
    public void setSuggestions (Vector newSuggestions)
    {
      _suggestions = newSuggestions;
    }
  
    public Vector getSuggestions ()
    {
      return _suggestions;
    }
    
  }
