/*
 * Runs a web metasearch for a query and returns the pages found as rows of strings. search builds
 * a ServiceRequest from the query, the query type and, when a CMapComponent is given, the encoded
 * concept map with the IDs of its selected entities. It then sends the request through a new
 * WebSearchClient and flattens the ServerReply into a table. The client is kept in a field only
 * while the request is in flight, and that is what lets cancelSearch reach it.
 */
package nlk.indexer.ws;

import java.util.Enumeration;
import java.util.Vector;

import nlk.base.ConceptMap;
import nlk.base.GraphicalEntity;
import nlk.util.CMapComponent;
import nlk.wsServer.client.WebSearchClient;
import nlk.xml.CXLExporter;

import us.quadenia.cmapsearch.common.WebPageInfo;
import us.quadenia.cmapsearch.wsServer.common.ServerReply;
import us.quadenia.cmapsearch.wsServer.common.ServiceRequest;

public class
WSv5Client
{


  //_____________________________
  public
  WSv5Client(CMapComponent cmc, String squery, String sqType)
  {
    _cmc = cmc;
    _squery = squery;
    _squeryType = sqType;
  }




  //_____________________
  public String[][]
  search()
  {
    return search(_squery);
  }




  //_______________________________________
  public String[][]
  search(String sQuery)
  {

    // Returns null when the server gives no reply, and otherwise an array with one row of four
    // strings per page.
    System.out.println("WSv5Client :: search.");

    // A new client is made for each call and stored in the field so that cancelSearch can reach it
    // during processRequest.
    _webSearchClient = new WebSearchClient();

    ServiceRequest servReq = prepareServiceRequest(sQuery);

    System.out.println("WSv5Client :: calling WebSearchClient.processRequest()");

    ServerReply servReply = _webSearchClient.processRequest(servReq);

    System.out.println("WSv5Client :: back from WebSearchClient.processRequest()");

    if (servReply == null) {
      System.out.println("WSv5Client :: received a null response from the wsServer.");
    }

    // Clearing the field here means that a later cancelSearch does nothing for a search that has
    // already finished.
    _webSearchClient = null;

    return processReply(servReply);
  }




  //____________________________
  public void
  cancelSearch()
  {
    // The client only exists while search is inside processRequest, so cancelling has an effect
    // only when called from another thread during that time.
    if (_webSearchClient != null) {
      _webSearchClient.cancelRequest();
    }
  }




  //________________________________________
  private ServiceRequest
  prepareServiceRequest(String sQuery)
  {


    String encMap = null;
    Vector vSelectedEntities = new Vector();


    if (_cmc != null) {

      // The map is encoded only when a component is present; with no component the request carries
      // an empty map and no selected entities.
      ConceptMap cm = _cmc.getGraphicalConceptMapRef().getConceptMapRef();

      encMap = CXLExporter.getEncodedMap(cm, true, false);


      //
      // getting the list of selected entities
      //

      Enumeration en = _cmc.getSelectedGraphicalEntitys();

      while (en.hasMoreElements()) {

        GraphicalEntity ge = (GraphicalEntity)en.nextElement();

        String entityID = ge.getEntityRef().getId().toString();

        // The same entity ID is added only once, even if several selected graphical entities point
        // to the same entity.
        if (!vSelectedEntities.contains(entityID)) {
          vSelectedEntities.add(entityID);
        }

      }

    }


    System.out.println("WSv5Client :: prepareServiceRequest >> " + 
                       "sQuery=\"" + sQuery + "\", " + 
                       "sMap " + 
                       ((encMap == null) ? "IS null" : "IS NOT null")+ ", "+
                       "sQueryType=\"" + _squeryType + "\"");


    //////////////////////////////////////////////////////////////////
    // Replacing "new lines" in the request fields with spaces
    //////////////////////////////////////////////////////////////////
    String cleanSquery = sQuery.replace('\n', ' ');
    // sQuery and the query type must not be null, because replace is called on them, but a null
    // encoded map becomes the empty string.
    String cleanSmap = ((encMap == null) ? "" : encMap.replace('\n', ' '));
    String cleanSqueryType = _squeryType.replace('\n', ' ');


    ServiceRequest servReq = new ServiceRequest();
    servReq.setEncMap(cleanSmap);
    servReq.setMetaSearchQuery(cleanSquery);
    servReq.setMetaSearchQueryType(cleanSqueryType);
    servReq.setSelectedEntities(vSelectedEntities);
    // Metasearch is always requested, whatever the query type.
    servReq.setDoMetasearch(true);

  
    return servReq;
  }




  //__________________________________________________
  private String[][]
  processReply(ServerReply servReply)
  {

    if (servReply == null) {
      return null;
    }

    Vector vAux = servReply.getPageInfosV();
    int size = vAux.size();

    // Each row holds the URL, title, rank and summary, in that order.
    String[][] result = new String[size][4];

    System.out.println("WSv5Client :: Received [" + size + "] pages from the server.");


    //
    // filling up the matrix: url, title, rank, summary
    //

    for (int i = 0; i < size; i++) {

      WebPageInfo wpi = (WebPageInfo)vAux.elementAt(i);

      result[i][0] = wpi.getURL().toExternalForm();
      result[i][1] = wpi.getTitle();
      // The rank is turned into text by concatenation, so a rank of 3 is stored as "3".
      result[i][2] = "" + wpi.getRank();
      result[i][3] = wpi.getSummary();
    }


    StringBuffer sb = new StringBuffer();

    sb.append("\n///////////////////////////////////////////////////////////\n");
    sb.append("WSv5Client :: The MetasearchQueries used >> \n");
    // Logs the metasearch query held by the request that the server echoes back in the reply, not
    // the local sQuery.
    sb.append(servReply.getServiceRequest().getMetaSearchQuery());
    sb.append("\n///////////////////////////////////////////////////////////\n");

    System.out.println(sb.toString());
    
    return result;
  }




  ////////////
  //  DATA  //
  ////////////

  private WebSearchClient _webSearchClient = null;

  private CMapComponent _cmc;
  private String _squery;
  private String _squeryType;



}
