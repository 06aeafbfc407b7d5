package nlk.cbr;

import core.base.Core;
import core.util.I18N;

import java.util.Hashtable;
import java.util.Vector;

import nlk.base.ConceptMap;
import nlk.cbr.services.CBRQuery;
import nlk.cbr.services.CBRQueryManager;
import nlk.cbr.services.category.dataModel.DocumentRep;
import nlk.cbr.services.category.dataModel.SimpleCMap;
import nlk.cbr.services.category.dataModel.TFIDFCMapRep;
import nlk.cmap.CMapWnd;
import nlk.suggestions.GenericSuggestionsPanelComponent;
import nlk.suggestions.Suggestion;

/**
 * Builds suggestion queries from selected concepts and routes results to the Suggestions Panel
 * registered for each CMap window. A window must be registered with addSuggestionPanelForWindow
 * before showSuggestions is called for it.
 */
public class CBRSuggester
{
  protected Core _core;
  protected core.base.Module _module;
  protected CBRQueryManager _cbrQueryManager;
  protected I18N _i18N;
  /**
   * Maps each CMapWnd to its MapSuggestions; keyed by window identity as the Hashtable sees it.
   */
  protected Hashtable _suggestionsForMaps;
  
  public CBRSuggester (Core core, core.base.Module module, CBRQueryManager cbrQueryManager)
  {
    _core = core;
    _module = module;
    _cbrQueryManager = cbrQueryManager;
    _i18N = new I18N("nlk.cbr.encodings.CBRMod");
    _suggestionsForMaps = new Hashtable();
  }  
  
  /**
   * Examines the concepts in selConcepts (on the CMap belonging to cmapWnd),
   * and displays information (i.e., suggestions or no-suggestions notice) on 
   * the Suggestions Panel of cmapWnd.
   * 
   * @param cmapWnd           the CMap whose Suggestions Panel is to be updated
   * @param conceptMap        the CMap document for the CMap
   * @param selConcepts       the concepts on conceptMap that have been selected
   *                          for consideration
   * @param withCategoryIndex whether the local query should use the category
   *                          index
   */
  public void showSuggestions (CMapWnd cmapWnd, ConceptMap conceptMap,
                               Vector selConcepts, boolean withCategoryIndex)
  {
    // An empty selection yields no keywords to query with, so nothing is shown and the panel keeps
    // its current contents.
    if (selConcepts.size() == 0)
    {
      System.err.println ("CBRSuggester::showSuggestions(): " +
                          "Unexpected parameter error!");
      return;
    }

    Vector keywords, localSuggestions, remoteSuggestions;

    // Get the keywords to form the query.
    keywords = Util.getKeywordsFromConcepts (selConcepts);

    // Construct a data model representation of the current CMap document, to
    // be used by the CBR querying logic.
    TFIDFCMapRep cmapRep = new TFIDFCMapRep (new SimpleCMap(conceptMap));

    // Locally retrieved suggestions replace any existing suggestions shown 
    // for this CMap, so update them if non-empty.
    localSuggestions = getLocalSuggestions(cmapRep, keywords, withCategoryIndex);
    // Null when the window was never registered or has been removed; the display calls below would
    // then fail.
    MapSuggestions mapSuggestions = 
      (MapSuggestions)_suggestionsForMaps.get (cmapWnd);
    // An empty local result leaves the previously shown suggestions in place rather than clearing
    // them.
    if (localSuggestions.size() > 0)
    {
      mapSuggestions.setSuggestions (localSuggestions);
      displaySuggestions (mapSuggestions);
    }

    // If neither local nor remote retrieval found anything, show the
    // no-suggestions notice.
    remoteSuggestions = getRemoteSuggestions (cmapRep, keywords);
		
    // The notice only appears when both sources are empty, so a nonempty local result is never
    // overwritten by it.
    if (localSuggestions.size() == 0 && remoteSuggestions.size() == 0)
      {
        displayNoSuggestionsNotice (mapSuggestions);
    }
  }
  
  /**
   * Associates cmapWnd with mapSuggestions.  This specifies the Suggestions 
   * Panel that should show suggestions for cmapWnd.
   * 
   * @param cmapWnd         CMap window which will show suggestions
   * @param mapSuggestions  Associated map suggestions (and corresp. Sugg. Panel)
   */
  public void addSuggestionPanelForWindow (CMapWnd cmapWnd, 
                                           MapSuggestions mapSuggestions)
  {
    // A second call for the same window replaces the earlier association.
    _suggestionsForMaps.put (cmapWnd, mapSuggestions);
  }
  
  /**
   * Removes cmapWnd's suggestions panel, if it has one.
   * 
   * @param cmapWnd    CMap window
   */
  public void removeSuggestionPanelForWindow (CMapWnd cmapWnd)
  {
    _suggestionsForMaps.remove (cmapWnd);
  }
  
  /**
   * Retrieves and returns any locally available suggestions that match
   * keywords.  Returns an empty vector if the query fails.
   * 
   * @param documentRep       representation of the current CMap document
   * @param keywords          keywords to query with
   * @param withCategoryIndex whether to query the category index
   */
  protected synchronized Vector getLocalSuggestions (
    DocumentRep documentRep, Vector keywords, boolean withCategoryIndex)
  {
    // Any exception from either query is caught and turned into an empty result, which the caller
    // treats as "no local suggestions".
    CBRQuery cbrQuery = new CBRQuery (documentRep, keywords);
    try {
      Vector suggestions;
      if (withCategoryIndex)
	suggestions = _cbrQueryManager.queryIndex (cbrQuery);
      else
	suggestions = _cbrQueryManager.queryIndexWithoutCategory (cbrQuery);
      return suggestions;
    } catch (Exception xcp) {
      xcp.printStackTrace();
      return new Vector(0);
    }
  }
  
  /**
   * Remote retrieval is not performed; always returns an empty vector.
   * 
   * @param documentRep  representation of the current CMap document
   * @param keywords     keywords to query with
   */
  protected synchronized Vector getRemoteSuggestions (
    DocumentRep  documentRep, Vector keywords)
  {
    return new Vector();
  }
  
  /**
   * Replaces the existing suggestions on the panel component of
   * mapSuggestions with the suggestions held by mapSuggestions.
   *  
   * @param mapSuggestions   the suggestions to display, together with the
   *                         panel component that displays them
   */
  protected void displaySuggestions (MapSuggestions mapSuggestions)
  {
    // Clearing first makes this a full replacement, never an append.
    GenericSuggestionsPanelComponent suggestionsPanelComponent =
      mapSuggestions.getSuggestionsPanelComponent();
    suggestionsPanelComponent.removeAllSuggestionsFromList();
    Vector suggestions = mapSuggestions.getSuggestions();
    Vector suggestionsInPanel = new Vector(suggestions.size());
    int numSuggestions = suggestions.size();
    // Every element must be a CBRSuggestion; any other type makes the cast throw partway through,
    // after the panel was already cleared.
    for (int i = 0; i < numSuggestions; i++) {

      CBRSuggestion cbrSuggestion = (CBRSuggestion)suggestions.elementAt (i);
      Suggestion suggestion = 
        new Suggestion(suggestionsPanelComponent, 
                       CBRModHelper.CBR_SUGGESTIONS_PANEL, 
                       cbrSuggestion.getLabel(), "");
      // Keeps the original CBRSuggestion reachable from the panel entry so selection handlers can
      // recover resource and server ids.
      suggestion.setSuggestionObject (cbrSuggestion);
	  
      suggestionsInPanel.addElement (suggestion);
    }
    // All entries are added in one call after the loop, in the order the query returned them.
    suggestionsPanelComponent.addVectorOfSuggestionsToList (
      suggestionsInPanel);
  }
  
  /**
   * Replaces the existing suggestions on the panel component of
   * mapSuggestions with a "no suggestions found" string.
   *  
   * @param mapSuggestions   holds the panel component whose list is replaced
   */
  protected void displayNoSuggestionsNotice (MapSuggestions mapSuggestions)
  {
    GenericSuggestionsPanelComponent suggestionsPanelComponent =
      mapSuggestions.getSuggestionsPanelComponent();  
    suggestionsPanelComponent.removeAllSuggestionsFromList();
    // A single placeholder entry with no suggestion object attached, unlike the entries built by
    // displaySuggestions.
    Suggestion suggestion = 
      new Suggestion (suggestionsPanelComponent,
                      CBRModHelper.CBR_SUGGESTIONS_PANEL,
                      _i18N.getString ("noSuggestions"), "");
    suggestionsPanelComponent.addSuggestionToList (suggestion);
  }
  
}
