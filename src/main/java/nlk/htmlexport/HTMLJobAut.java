/*
 * The constructor stores the concept map and component, takes the graphical map from the
 * component, and reads the description, name, resource id and cached server id from the map's
 * resource info. The remaining strings, the byte array and the settings stay null until a caller
 * fills them, and htmlViewerDisabled starts false.
 */
package nlk.htmlexport;

import nlk.base.ConceptMap;
import nlk.base.GraphicalConceptMap;
import nlk.base.ObjectId;
import nlk.util.CMapComponent;
import nlk.util.CMapSettings;

/**
 * Describes a 'job' which has all the information needed to construct a session for html
 */

public class HTMLJobAut {

	public ConceptMap cMapA;

	public CMapComponent cMapCompA;

	public GraphicalConceptMap gCMapA;

	public HTMLJobAut(ConceptMap cm, CMapComponent cmc) {
		
		cMapA = cm;
		
		// CMapComp
		cMapCompA = cmc;
		
		// GCM
		gCMapA = cMapCompA.getGraphicalConceptMapRef();

		// Takes the resource description, not the name.
		cmapFQ = cMapA.getResourceInfoRef().getResourceDescription();
		
		mapNameA = cMapA.getResourceInfoRef().getResourceName();
		
		// The resource id is kept as its string form, while the server id stays an ObjectId.
		cmaprId = cMapA.getResourceInfoRef().getResourceId().toString();

		cmapsId = cMapA.getResourceInfoRef().getCachedServerId();
		
		// The image name defaults to the map name; a caller wanting another name must overwrite
		// it.
		jpegNameA = mapNameA;
		
	} 


	//These are the variables for this cmap
	public String cmapFQ;
	public String mapNameA;
	public String jpegNameA;
	public String cmaprId;
	public ObjectId cmapsId;
	public String cmapURL;
	public String mapNameHtmlA;
	public String jpegNameHtmlA;
	public String fileNameA;
	public String listConceptsA;
	public String listPropositionsA;
	public byte[] baosA;
	public String imageMapA;
	public String imageMapNameA;
	public String divListA;
	public CMapSettings cmapSettingsA;

	public boolean htmlViewerDisabled = false;
}
