package nlk.conceptSuggester;

import core.base.Core;

import java.util.Calendar;
import java.util.Date;

import nlk.cmap.CMapWnd;
import nlk.util.CMapComponent;

/**
 * This class is responsible for controlling the request for suggestions,
 * disabling the requests while processing one and returing the suggestions
 * when they become available
 */

public class ConceptSuggController
{
  /**
   * Together these set the minimum gap between requests to one minute.
   */
  private static final int TIME_BETWEEN_REQUESTS_UNIT = Calendar.MINUTE;
  private static final int TIME_BETWEEN_REQUESTS = 1;

  //------------------------------------------------------------------
  // Constructors and initialization vars
  //------------------------------------------------------------------

  /** Instantiates the ConceptSuggController
   * @param coreRef reference to the program core
   * @param  ownerWnd reference to the client requesting the suggestions **/
  public ConceptSuggController (Core coreRef, CMapWnd ownerWnd) {
    _ownerWnd = ownerWnd;
    init();
  }

  //------------------------------------------------------------------
  // Public methods
  //------------------------------------------------------------------
  
  /** Returns true if this controller allows Concept Suggestion requests **/
  public synchronized boolean canRequestSuggestions()
  {
    // Allowed only when idle, enabled, and more than one minute after the last request started.
    Calendar calAux = Calendar.getInstance();
    calAux.setTime(_tsLastRequestProcessed);
    calAux.add(TIME_BETWEEN_REQUESTS_UNIT, TIME_BETWEEN_REQUESTS);
    Date now = new Date();
    // check if time has elapsed between requests, too...
    boolean isTimeToRequest = now.after(calAux.getTime());
    return !_processingRequest &&
                         isTimeToRequest &&
                          _suggestionsEnabled;
  }
  /** If you use this method, you should call
   * canRequestSuggestions() first to see if 
   * a new request can start.
   * @return a collection of concept labels deemed related to the current
   * concept map.
   */
  public synchronized String[] getSuggestions()
  {
    return getSuggestions(false);
  }
  
  /** If you use this method, you should call
   * canRequestSuggestions() first to see if
   * a new request can start. If 'forSelection'
   * is 'true' the suggestion will be did with
   * the selected entities of the concept map.
   *否则(false) 以整个cmap为suggestion的context
   * @return a collection of concept labels deemed related to the current
   * concept map.
   */
  public synchronized String[] getSuggestions(boolean forSelection)
  {
      // The timestamp is taken when the request starts, so a slow request uses up part of the
      // wait.
      _processingRequest = true;
      _tsLastRequestProcessed = new Date();
      String[] res = requestSuggestions(forSelection);
      // Not reset if requestSuggestions throws. In that case _processingRequest stays true and
      // canRequestSuggestions returns false afterwards.
      _processingRequest = false;

      return res;
  }

  /** @return true if this controller is handling a request from the 
   *  concept suggestion server, false otherwise.*/
  public boolean isProcessingRequest() {
      // Unsynchronized, so another thread can see true while getSuggestions runs. The synchronized
      // methods would block instead.
      return _processingRequest;
  }
  
  /** Enables the controller to request suggestions
   * @param enabled true to enable suggestions, false otherwise
   * When the controller is enabled, 
   * it will respect a TIME_BETWEEN_REQUESTS_UNIT elapsed
   * between calls to server. **/
  public void setSuggestionsEnabled(boolean enabled) {
    // Only canRequestSuggestions checks this. getSuggestions runs whether or not suggestions are
    // enabled.
    _suggestionsEnabled = enabled;
  }

  /** @return true if this controller is allowed to make requests to
   * the WSServer for Concept Suggestion, false otherwise.
   * */
  public boolean suggestionsEnabled() {
      return _suggestionsEnabled;
  }


  /** Do the work... getting suggestions and returning them
   * @return array of suggestions as received from the server
   * @param selection if true define the suggestions context for the selection
   * otherwise it defines them for the wohle concept map
   *
   **/
  private String[] requestSuggestions(boolean selection)
  {
      if(! selection) {
        return requestSuggestions();
      } else {
        return requestSuggestionsForSelection();
      }
  }
  /** Do the work ...with all concpetMap as context - getting suggestions and returning them
   * @return array of suggestions as received from the server
   *
   **/
  private String[] requestSuggestions(){
    // The whole focused map is sent, together with the ids of its selected entities.
    CMapComponent cmc = _ownerWnd.getCMapComponentInFocus();

    String row = "========================================================" ;
    System.out.println(row);
    System.out.println ("ConceptSuggController:: looking for concept suggestions...\n");

             // Issue Request
               ConceptSuggestClient csc = new ConceptSuggestClient (cmc);
               // null means the server gave no reply. An empty array means a reply with no
               // suggestions.
               String[] sugg = csc.getSuggestions();

               // Print results for troubleshooting
               if (sugg != null)
               {
                  System.out.println ("Results from the suggestion: \n\n");
                   for (int i = 0; i < sugg.length; i++)
                   {
                        // Separates entries with ", " and ends the last one with " .".
                        System.out.print (sugg[i] + (i != sugg.length - 1 ?  ", ": " ."));
                   }

               System.out.println("");
               }
               else
               {
                  System.out.println ("ConceptSuggController :: No results were returned.\n");
               }
               System.out.println(row);

               // Return results
               return sugg;
  }
  /** Do the work... getting suggestions only for the selection - and returning them
   * @return array of suggestions as received from the server
   *
   **/
  private String[] requestSuggestionsForSelection(){
    CMapComponent cmc = _ownerWnd.getCMapComponentInFocus();

    String row = "========================================================" ;
    System.out.println(row);
    System.out.println ("ConceptSuggController:: looking for concept suggestions for the selection...\n");

             // Issue Request
               ConceptSuggHelper csh = new ConceptSuggHelper(cmc);
               // The selection is cut into a copied sub-map first. This constructor sends no
               // selected-entity ids.
               ConceptSuggestClient csc = new ConceptSuggestClient(csh.getSubMapFromSelection());
               String[] sugg = csc.getSuggestions();

               // Print results for troubleshooting
               if (sugg != null)
               {
                  System.out.println ("Results from the suggestion: \n");
                   for (int i = 0; i < sugg.length; i++)
                   {
                        System.out.print (sugg[i] + (i != sugg.length - 1 ?  ", ": " ."));
                   }

               System.out.println("");
               }
               else
               {
                  System.out.println ("ConceptSuggController :: No results were returned.\n");
               }
               System.out.println(row);

               // Return results
               return sugg;
  }

//------------------------------------------------------------------
  // private methods
  //------------------------------------------------------------------

  /** Population instance variables
   */
  private void init()
  {
     // initialize: disable timer limitations for the first request
    Calendar cal = Calendar.getInstance();
    cal.setTime(new Date());
    // Backdating by two minutes, more than the one-minute gap, lets the first request through at
    // once.
    cal.add(TIME_BETWEEN_REQUESTS_UNIT, -2);
    _tsLastRequestProcessed = cal.getTime();
  }

  //------------------------------------------------------------------
  // Private state
  //------------------------------------------------------------------
  
  private CMapWnd _ownerWnd;
  // disable suggestions by default
  private boolean _suggestionsEnabled = false;
  private boolean _processingRequest = false;
  /**
   * Overwritten in init with a backdated time.
   */
  private Date _tsLastRequestProcessed = new Date();
}
