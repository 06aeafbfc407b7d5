package nlk.conceptSuggester;

import java.util.Enumeration;
import java.util.Vector;

import nlk.base.ConceptMap;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalEntity;
import nlk.util.CMapComponent;
import nlk.wsServer.client.WebSearchClient;
import nlk.wsServer.metasearch.MetasearchQueryBuilder;
import nlk.xml.CXLExporter;

import us.quadenia.cmapsearch.common.SuggestedConceptInfo;
import us.quadenia.cmapsearch.wsServer.common.ServerReply;
import us.quadenia.cmapsearch.wsServer.common.ServiceRequest;

/**
 * The ConcepSuggestClient class is the user interface to the Concept Suggest Service. 
 * The ConceptSuggestClient provides a means to interact with WebSearchServer and obtain
 * list of suggested concepts to be included in the map that it is passed during constructing.
 * 
 * <p>
 * After the ConceptSuggestClient is instantiated, there should be a suggestion obtained 
 * with the getSuggestions() and a String[] array will contain the concept labels returned
 * from the server.
*/
public class ConceptSuggestClient {

    /**Constructs an ConceptSuggestClient object. The concept map of the provided component is
    * encoded in CXL and the ids of its selected GraphicalEntitys are sent along with the request.
    * @param cmc <tt>CMapComponent</tt> used to extract the encoded CXL
    * and the selected entities.
    */
    public ConceptSuggestClient(CMapComponent cmc){
       GraphicalConceptMap gcm = cmc.getGraphicalConceptMapRef();
       ConceptMap cmap = gcm.getConceptMapRef();
       // Encoded once here. The query and the request both reuse this CXL text.
       _encodedMap = CXLExporter.getEncodedMap (cmap, true, false);
       _selectedEntities = new Vector();
       for(Enumeration e = cmc.getSelectedGraphicalEntitys(); e.hasMoreElements();)
       {
         GraphicalEntity ge=(GraphicalEntity)e.nextElement();
         String entityID=ge.getEntityRef().getId().toString();
         // Ids are kept as strings, without duplicates, in selection order.
         if(!_selectedEntities.contains(entityID))
           _selectedEntities.add(entityID);
       }
    }
    /**Constructs an ConceptSuggestClient object. The provided ConceptMap is encoded in cxl.
    * @param cmap <tt>ConceptMap</tt> used to extract the encoded CXL.
    */
   public ConceptSuggestClient(ConceptMap cmap){
      // _selectedEntities stays null here, so the request carries a null selection.
      _encodedMap = CXLExporter.getEncodedMap (cmap, true, false);

   }
    

    /**Requests concept suggestions from the server.
    * @return concept label suggestions as strings, or null if there was no reply
    */
    public String[] getSuggestions(){
       System.out.println("ConceptSuggestClient :: getSuggestions()");
       // create request object    
        ServiceRequest servReq = prepareServiceRequest();
        WebSearchClient wsc = new WebSearchClient ();
        // request for concept suggestions to the server
        ServerReply servReply = wsc.processRequest(servReq);
	      // A null reply gives null, and a reply without a suggestion list gives an empty array.
	      return extractResults(servReply);
    }  
    
    
     /** gets the last query submitted to the Concept Server */
    public String getLastMSQuery() {return _lastMSQuery;}

    /** building the ServiceRequest object with relevant info
     *  to the metasearch query, selection and encoded map
     */
    private ServiceRequest prepareServiceRequest()
    {
      ServiceRequest servReq = new ServiceRequest();
      String msQuery = getMetasearchQuery();
      // Stored before sending, so getLastMSQuery returns it even when no reply comes back.
      _lastMSQuery = msQuery; // keep this for reference and debug purposes
      servReq.setEncMap(_encodedMap);
      servReq.setSelectedEntities(_selectedEntities);
      servReq.setMetaSearchQuery(msQuery);
      servReq.setMetaSearchQueryType("Concept Search");
      // Requests at most 15 concepts.
      servReq.setMaxConceptCount(15);

      servReq.setRequestConcepts(true);
      
      return servReq;
    }


    /** Obtain formatted query
    * @return the metasearch query as String
    */
    private String getMetasearchQuery(){
        // The query is built from the encoded map alone, not from the selection.
        MetasearchQueryBuilder queryBuilder = new MetasearchQueryBuilder(_encodedMap);
        return queryBuilder.getMetasearchQuery();
    }

    /** Obtain the suggested concept labels from the server reply
     * @return an array of the suggested concept texts, null if there is no reply
     */
    private String[] extractResults(ServerReply servReply)
    {
      if(servReply==null) return null;
      Vector vAux= servReply.getSuggConceptInfosV();
      // An empty array rather than null, so callers can tell a reply without suggestions from no
      // reply at all.
      if(vAux==null) return new String[0];
      String[] results = new String[vAux.size()];
      for(int i=0;i<results.length;i++)
      {
        SuggestedConceptInfo sci= (SuggestedConceptInfo)vAux.elementAt(i);
        // Keeps the server's order, one label per SuggestedConceptInfo.
        results[i]= sci.getConceptText();
      }
      return results;
    }

    
    // PRIVATE FIELDS
    private String _encodedMap ="";
    private Vector _selectedEntities = null;
    /** Stores the last query submitted to the Concept Server */
    private String _lastMSQuery = "";

}
