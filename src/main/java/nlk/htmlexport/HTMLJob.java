/*
 * Holds the data for exporting one concept map to HTML. The constructor derives the graphical map,
 * concept map, map name and a SimpleCMapComp from the given component. The other fields start
 * null; HTMLExportMgr sets defaultExportDirectory and passes the job to the module's JPEG, image
 * map, meta tag and HTML writers.
 */
package nlk.htmlexport;

import nlk.base.ConceptMap;
import nlk.base.GraphicalConceptMap;
import nlk.util.CMapComponent;
import nlk.util.CMapSettings;
import nlk.util.SimpleCMapComp;

public class HTMLJob {

	public ConceptMap cMap;

	public CMapComponent cMapComp;

	public GraphicalConceptMap gCMap;

	public SimpleCMapComp scmc = null;

	/**
	 * The component must have a graphical map whose concept map has resource info; otherwise the
	 * chain of calls throws NullPointerException.
	 */
	public HTMLJob(CMapComponent c) {

		// CMapComp
		cMapComp = c;
		// GCM
		gCMap = cMapComp.getGraphicalConceptMapRef();

		// CMap
		cMap = gCMap.getConceptMapRef();

		// MapName
		mapName = cMap.getResourceInfoRef().getResourceName();

        // SimpleCMapComp
        scmc = new SimpleCMapComp(c.getGraphicalConceptMapRef() );

		} // Constructor


	//These are the variables for this cmap
	public String mapName;

	public String jpegName;

	public String mapNameHtml;

	public String jpegNameHtml;

	public String fileName;

	public String listConcepts;

	public String listPropositions;

	public String defaultExportDirectory;

	public String lastKnownDirectory;

	public String imageMap;

	public String imageMapName;

	public String divList;

	public CMapSettings cmapSettings;

}
