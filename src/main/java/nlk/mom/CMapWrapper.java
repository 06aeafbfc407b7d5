/*
 * Turns a graph of resource links and linking labels into a V3 ConceptMap with its
 * GraphicalConceptMap, then serializes that map to a file. CMapWFromGraph first rebuilds the graph
 * with its vertices in SortableVertex key order and runs AutoLayout on it. It then reads each
 * vertex's hvInfo position and size to create a linking phrase or a concept, color-coded by where
 * its resource lives. Last, it turns each edge into a connection with bend points. Per-vertex
 * failures are only counted in two static counters shared by every call and reset at the start of
 * each build, so getXcpCount and getErrCount describe the most recent build only.
 */
package nlk.mom;

import edu.cyverix.ds.graph.AutoLayout;
import edu.cyverix.ds.graph.AutolayoutParameters;
import edu.cyverix.ds.graph.Edge;
import edu.cyverix.ds.graph.Graph;
import edu.cyverix.ds.graph.Vertex;
import edu.cyverix.ds.graph.hvInfo;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import nlk.autolayout.RestoreInfoEdge;
import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.Connection;
import nlk.base.ExtColor;
import nlk.base.ExtDate;
import nlk.base.ExtPoint;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalLinkingPhrase;
import nlk.base.GraphicalNode;
import nlk.base.GraphicalResourceGroup;
import nlk.base.GraphicalResourceLink;
import nlk.base.LinkingPhrase;
import nlk.base.MIMEType;
import nlk.base.Node;
import nlk.base.ObjectId;
import nlk.base.ResourceGroup;
import nlk.base.ResourceInfo;
import nlk.base.ResourceLink;
import nlk.base.ResourceReference;
import nlk.base.SerializingObjectFreezer;
import nlk.base.StyleSheet;
import nlk.util.MIMETypeFileInfoMapper;
import nlk.util.SortableVector;

/**
 * Wrapper class for the V3 object graph of a ConceptMap built from a laid-out graph.
 */
public class CMapWrapper
{
        /** Mime type for V3 map files **/
        public static final MIMEType V3CMAP_MT      = new MIMEType("x-cmap", "x-storable");

        /** Major part of V3CMap mime type: "x-cmap". **/
        public static final String   V3CMAP_MT_MAJOR= V3CMAP_MT.getMajorType();

        /** Default file extension associated with V3CMaps. **/
        public static final String   V3CMAP_EXT     = MIMETypeFileInfoMapper.getFileExtension(V3CMAP_MT);


        /** Mime type for V3 knowledge model files **/
        public static final MIMEType V3KMODEL        = new MIMEType("x-nlk-project", "x-nlk-knowledgemodel");

        /** Mime type for V3 project files **/
        public static final MIMEType V3PROJECT       = new MIMEType("x-nlk-project", "x-binary");


    /** Colors **/
    public static final Color COLOR_GLORIAS_DARK_GRAY = new Color( 128, 128, 128 );
    public static final Color COLOR_GLORIAS_YELLOW    = new Color( 255, 255, 160 );
    public static final Color COLOR_UNRESOLVED        = new Color( 160, 110, 110 );


    /** Map connections style-sheet settings **/
    public static final ExtColor CONN_COLOR  =  new ExtColor( COLOR_GLORIAS_DARK_GRAY );
    /**
     * Both values are stored unchanged under the graphicalconnection direction and line.style keys
     * of every connection's style sheet.
     */
    public static final Integer  CONN_DIR    =  5;
    public static final Integer  CONN_STL    =  4;


    /** Map nodes default font **/
    public static final String   NODES_FONT_NAME = "Arial";
    /**
     * Font name and size written into every concept's style sheet; the linking phrase pair below
     * is used the same way for linking phrases.
     */
    public static final Integer  NODES_FONT_SIZE = 12;


    /** Linking phrases default font **/
    public static final String   LINKP_FONT_NAME = "Arial";
    public static final Integer  LINKP_FONT_SIZE = 12;



    /** Map nodes color-coding scheme depending on their type and location of the related resource **/
    public static final ExtColor COLOR_MAP_BKG = new ExtColor( Color.lightGray );

    /**
     * Background of the concept whose resource id equals the rootMapRef resource id, when that
     * resource is local to this project.
     */
    public static final ExtColor COLOR_ROOT_MAP_NODE = new ExtColor( COLOR_GLORIAS_YELLOW );

    /**
     * Border style for resources on server sid whose project id string is a key of
     * momDirSubFolders.
     */
    public static final ExtColor COLOR_LOCAL_THIS_PRJ = new ExtColor( COLOR_GLORIAS_DARK_GRAY );
    public static final Integer  BTYPE_LOCAL_THIS_PRJ =  2;
    public static final Integer  BSHAP_LOCAL_THIS_PRJ =  2;
    public static final Integer  BTHCK_LOCAL_THIS_PRJ =  4;

    /**
     * Replaces the local line color when the vertex flags carry any bit above the low seven (mask
     * ~0x7f).
     */
    public static final ExtColor COLOR_LOCAL_THIS_PRJ_UNRESOLVED = new ExtColor( COLOR_UNRESOLVED );

    /**
     * Border style for resources on server sid whose project id is not a key of momDirSubFolders.
     */
    public static final ExtColor COLOR_LOCAL_OTHER_PRJ = new ExtColor( COLOR_GLORIAS_DARK_GRAY );
    public static final Integer  BTYPE_LOCAL_OTHER_PRJ =  2;
    public static final Integer  BSHAP_LOCAL_OTHER_PRJ =  1;
    public static final Integer  BTHCK_LOCAL_OTHER_PRJ =  1;

    /**
     * Border style for resources whose server id differs from sid.
     */
    public static final ExtColor COLOR_REMOTE_RESOURCE = new ExtColor( COLOR_GLORIAS_DARK_GRAY );
    public static final Integer  BTYPE_REMOTE_RESOURCE =  4;
    public static final Integer  BSHAP_REMOTE_RESOURCE =  1;
    public static final Integer  BTHCK_REMOTE_RESOURCE =  1;




    /** Maximum number of characters for a concept's text per line **/
    public static final int      MAX_CONCEPT_TXT_LEN = 22;


    /**
     * Margins added around the laid-out nodes when placing them on the map.
     **/
    public static final int      MAP_MARGIN_TOP = 20;
    /**
     * Each margin is added to every node center and connection control point; the canvas height
     * adds the top margin twice, the width adds the left margin once.
     */
    public static final int      MAP_MARGIN_LEFT= 20;

    /**
     * Separator placed between folder path and file name in saveToDisk.
     */
    public static final String   FPS            = File.separator;







    /**
     * Static, so they are shared by all instances and threads; CMapWFromGraph sets both back to
     * zero before building.
     */
    private static int     _xcpCount = 0;
    private static int     _errCount = 0;



    /**
     * Set only by CMapWFromGraph; oid becomes both this id and the ResourceInfo's new resource id.
     */
    private ObjectId        _v3CMapId;      // Resource ID of the map
    private ConceptMap      _v3CMap;        // ConceptMap
    private GraphicalConceptMap _v3GCMap;   // GraphicalConceptMap







    /**
     * Pairs a vertex with a text key _s returned by toString; the key stays null when the vertex
     * has no hvInfo or its hvInfo holds no object.
     */
    private static class SortableVertex
    {
      Vertex _v;

      String _s;


      public String toString()
      { return _s; }

      public SortableVertex(Vertex v) {
        if(v == null)
          throw new IllegalArgumentException("Null vertex creating sortableVertex" );
        _v = v;
        _s = null;
        hvInfo vi = (hvInfo) v.getObject();
        if(vi != null) {
          Object obj = vi.getObject();
          if(obj != null) {
            if(obj instanceof ResourceLink) {
              ResourceLink rl = (ResourceLink) obj;
              // For a resource link the key is "CC-" for a vertex with any edge, "DC-" for one
              // with none, followed by the MIME major type and the trimmed name; a connected link
              // to an "x-cmap" resource named "Plants " gives "CC-x-cmapPlants".
              _s =  (v.getInDegree() + v.getOutDegree() > 0 ? "CC-" : "DC-") +   // orphan nodes on the bottom
                    rl.getCachedResourceMIMEType().getMajorType().toString()+
                    rl.getResourceName().trim();
            }
            else {
              // Any other object, such as a linking phrase label, gets "CO-"; in ascending string
              // order this falls between "CC-" and "DC-", so isolated resource vertices come last.
              _s = "CO-" + obj.toString().trim();
            }
          }
        }
      }
    }






    /** CMapWrapper cmap = CMapWrapper.CMapWFromGraph( ... ); */
    public static CMapWrapper CMapWFromGraph(
        Graph                       g,
        final java.util.Hashtable   momDirSubFolders,
        final ObjectId              sid,        // V3 ID (MOM Server ID)
        final ObjectId              fid,        // V3 ID (project ID)
        final ObjectId              oid,        // V3 ID  (resource ID)
        final String                mapName,    // Map name
        final String                mapDesc,    // Map description
        final String                creator,    // creator name
        final String                owner,      // owner name
        ResourceReference           rootMapRef  // If not null, this is the root CMap in the project.
    ) throws Exception
    {

        // Every argument except rootMapRef is required; the message lists each value so the null
        // one can be spotted.
        if( g           == null ||
            sid         == null ||
            fid         == null ||
            oid         == null ||
            momDirSubFolders == null ||
            mapName     == null ||
            mapDesc     == null ||
            creator     == null ||
            owner       == null  )
        {
            throw new IllegalArgumentException(
                "CMapWrapper: Null parameter(s) not allowed in constructor:" +
                "\n  g       = " + g + "" +
                "\n  mDSubF  = " + momDirSubFolders + "" +
                "\n  SID     = " + sid   + "" +
                "\n  FID     = " + fid   + "" +
                "\n  OID\t   = " + oid   + "" +
                "\n  mapName = " + mapName   + "" +
                "\n  mapDesc = " + mapDesc   + "" +
                "\n  Creator = " + creator   + "" +
                "\n  Owner   = " + owner     + "\n"
            );
        }


        // Holds the label of the vertex currently being converted.
        String ctext = "";

        _xcpCount = 0;
        _errCount = 0;

	    // Sort the vertices by their label and rebuild the graph in that order

        int nv = g.getNumVertices();
        // One extra slot of capacity beyond the vertex count.
        SortableVector sv = new SortableVector(nv + 1);
        for(Vertex v = g.getFirstVertex(); v != null; v = v.getNextVertex() )
          sv.addElement(new SortableVertex(v));
        sv.sort();
        Graph gsorted = new Graph("Sorted_" + g.getName(), 0);
        // Indexed by the original vertex id, so original ids must fall in 0..nv; each entry
        // receives the vertex's position in sorted order.
        int vidMapping[] = new int[nv + 1];
        int maxChildren = 0;
        int maxParents = 0;
        for(int i = 0; i < nv; i++) {
          SortableVertex vv = (SortableVertex) sv.elementAt(i);
          Vertex v = vv._v;
          // The vertex's sorted position i becomes its id in the rebuilt graph, keeping its object
          // and flags.
          vidMapping[v.getId()] = i;
          gsorted.addVertex(i,v.getObject(), v.getFlags());
          // The largest in- and out-degree seen decide the layout direction below.
          if(v.getInDegree() > maxParents)
            maxParents = v.getInDegree();
          if(v.getOutDegree() > maxChildren)
            maxChildren = v.getOutDegree();
        }

        // We now clone the edges. As we do this, we map the original IDs to the new IDs
        Edge e;
        for(Enumeration edges = g.getEnumerationEdges(); edges.hasMoreElements(); ) {
          e = (Edge) edges.nextElement();
          // Edges are re-added with both endpoints translated to sorted ids; the edge object is
          // kept because its bend points are read when connections are built.
          gsorted.addEdge(vidMapping[e.getSource().getId()], vidMapping[e.getTarget().getId()], e.getEdgeObject());
        }
        // From here on g is the sorted graph, so every vertex id used below is a sorted position.
        g = gsorted;
        gsorted = null;
        vidMapping = null;
        sv = null;

        AutolayoutParameters ap = new AutolayoutParameters();
        // Horizontal hierarchy is chosen when any vertex has six or more children or parents; a
        // vertex with seven outgoing edges turns it on, while a maximum of five in and five out
        // leaves it off.
        ap._horizHierarchy = ((maxChildren >= 6) || (maxParents >= 6));
        ap._minSpacingX = 30;
        ap._minSpacingY = 30;


        ap._verbose = true;

        // Vertex coordinates are read from each vertex's hvInfo once this layout has been
        // constructed; the layout object itself supplies only the maximum extent.
        AutoLayout AL = new AutoLayout(g, ap);

        CMapWrapper       cw      = new CMapWrapper();
        ResourceInfo      v3ri    = new ResourceInfo( mapName, mapDesc, owner, creator, V3CMAP_MT );

        v3ri.cacheServerId( sid );
        v3ri.cacheProjectId( fid );
        v3ri.setNewResourceId( oid );

        // IDs for map, gmap and their resources
        cw._v3CMapId  = oid;   // Resource ID
        cw._v3CMap    = new ConceptMap( cw._v3CMapId );
        cw._v3CMap.setResourceInfoRef( v3ri );
        cw._v3GCMap   = new GraphicalConceptMap( cw._v3CMap );
        // With maxX 800 and maxY 600 the canvas is 820 wide and 640 high.
        Rectangle r   = new Rectangle( 0, 0, AL.getMaxX() + MAP_MARGIN_LEFT, AL.getMaxY() + (2*MAP_MARGIN_TOP) );

        StyleSheet gcmapSs = new StyleSheet();
        gcmapSs.put("nlk.base.graphicalconceptmap.background.color", CMapWrapper.COLOR_MAP_BKG );

        cw._v3GCMap.setCanvasHeight( r.height );
        cw._v3GCMap.setCanvasWidth( r.width );
        cw._v3GCMap.setStyleSheet( gcmapSs );

        // Nodes,resources,resource groups mapping
        AL = null;
        // Keyed by the sorted vertex id as a string; the edge loop looks up each endpoint's
        // LinkingPhrase or Concept here.
        Hashtable mapping = new Hashtable(13 + (int) (g.getNumVertices() * 1.5));

        // Element ids are baseId followed by "_" and a counter starting at 1000; each vertex
        // consumes two consecutive numbers, one for the model object and one for its graphical
        // rep.
        String    baseId = new nlk.base.ObjectId().toString();
        int       idIncrement = 1000;


        for(Vertex v = g.getFirstVertex(); v != null; v = v.getNextVertex() ) {
          // A failure on one vertex is printed and counted and the loop moves on, so that vertex
          // never enters mapping.
          try {

                hvInfo vi  = (hvInfo) v.getObject();
                Object obj = vi.getObject();        // label of a linking phrase, or the node's object
                // A vertex with the LINKING_VERTEX flag must hold a String label as its object.
                if( (v.getFlags() & Vertex.LINKING_VERTEX) != 0) {      // linking phrase vertex
                  ctext = (String) obj;
                  LinkingPhrase v3lp = new LinkingPhrase();
                  v3lp.setConceptMapRef( cw._v3CMap );
                  v3lp.setLabel( ctext );
                  v3lp.setIdToNewId( new ObjectId( baseId + "_" + idIncrement++ ) );
                  cw._v3CMap.addLinkingPhraseRef( v3lp );

                  GraphicalLinkingPhrase v3glp = new GraphicalLinkingPhrase( v3lp );
                  v3glp.setIdToNewId( new ObjectId( baseId + "_" + idIncrement++ ) );
                  v3glp.setGraphicalConceptMapRef( cw._v3GCMap );
                  // Positions are centers: layout x 100 with width 60 becomes 100 + 30 + 20 = 150.
                  v3glp.setX( vi.getX() + vi.getWidth() / 2 + MAP_MARGIN_LEFT );
                  v3glp.setY( vi.getY() + vi.getHeight() / 2  + MAP_MARGIN_TOP );

                  v3lp.addGraphicalRepRef( cw._v3GCMap, v3glp );

                  // An existing style sheet on the graphical phrase is extended rather than
                  // replaced.
                  StyleSheet ss = v3glp.getStyleSheet();
                        if(ss == null)
                          ss = new StyleSheet();

                        ss.put( "nlk.base.graphicallinkingphrase.text.font.name", LINKP_FONT_NAME  );
                        ss.put( "nlk.base.graphicallinkingphrase.text.font.size", LINKP_FONT_SIZE  );
                          // The laid-out width and height are kept as the phrase's size.
                          ss.put( "nlk.base.graphicallinkingphrase.width",  vi.getWidth() );
                          ss.put( "nlk.base.graphicallinkingphrase.height", vi.getHeight()  );
                        v3glp.setStyleSheet( ss );
                  // Registers the phrase so edges touching this vertex can attach to it.
                  mapping.put("" + v.getId(), v3lp);
                }
                else {
                  ResourceLink v3rl = null;
                  if(obj instanceof ResourceLink) {
                    v3rl  = (ResourceLink) obj;
                    // The cached resource name is trimmed and wrapped to at most
                    // MAX_CONCEPT_TXT_LEN characters per line; other objects use their toString
                    // unwrapped.
                    ctext = nlk.util.GeneralUtils.wrapText( v3rl.getCachedResourceName().trim(), MAX_CONCEPT_TXT_LEN );
                  }
                  else
                    ctext = obj.toString();

                  Concept v3concept = new Concept();
                  v3concept.setConceptMapRef( cw._v3CMap );
                  v3concept.setLabel( ctext );
                  v3concept.setIdToNewId( new ObjectId(baseId + "_" + idIncrement++)  );
                  cw._v3CMap.addConceptRef( v3concept );

                  // Graphical concept
                  GraphicalConcept v3gc = new GraphicalConcept( v3concept );
                  v3gc.setIdToNewId( new ObjectId(baseId + "_" + idIncrement++)   );
                  v3gc.setGraphicalConceptMapRef( cw._v3GCMap );
                  // Same centering as linking phrases: layout corner plus half the size plus the
                  // margins.
                  v3gc.setX( vi.getX() + vi.getWidth() / 2 + MAP_MARGIN_LEFT );
                  v3gc.setY( vi.getY() + vi.getHeight() / 2  + MAP_MARGIN_TOP );
                  v3concept.addGraphicalRepRef( cw._v3GCMap, v3gc );
                  // Registered as a Node so the connection loop treats concepts and linking
                  // phrases alike.
                  mapping.put("" + v.getId(), (Node) v3concept);
                  StyleSheet ss = new StyleSheet();

                  ss.put("nlk.base.graphicalconcept.width",  vi.getWidth()  );
                  ss.put("nlk.base.graphicalconcept.height", vi.getHeight()  );

                  ss.put("nlk.base.graphicalconcept.text.font.name", NODES_FONT_NAME );
                  ss.put("nlk.base.graphicalconcept.text.font.size", NODES_FONT_SIZE );



                  // Graphical resource links
                  if(v3rl != null) {
                    // The resource reference decides the border style: same server and a known
                    // project, same server and other project, or another server.
                    ResourceReference rr = v3rl.getResourceReferenceRef();
                    ExtColor c = null;
                    // Same server as the map being built.
                    if(rr.getServerId().equals(sid)) {
                      // momDirSubFolders is used only for its keys, which are project id strings.
                      if(momDirSubFolders.get( rr.getProjectId().toString() ) != null)
                      {
                        c = COLOR_LOCAL_THIS_PRJ;

                        // Any flag above the low 7 bits marks the resource as unresolved
                        if( (v.getFlags() & ~0x7f) != 0)
                          c = COLOR_LOCAL_THIS_PRJ_UNRESOLVED;

                        ss.put( "nlk.base.graphicalconcept.line.color", c );
                        ss.put( "nlk.base.graphicalconcept.line.type", BTYPE_LOCAL_THIS_PRJ );
                        ss.put( "nlk.base.graphicalconcept.border.shape", BSHAP_LOCAL_THIS_PRJ );
                        ss.put( "nlk.base.graphicalconcept.line.thickness", BTHCK_LOCAL_THIS_PRJ );


                        // Only a resource in this project can get the root-map background, since
                        // this check sits inside the local branch.
                        if(rootMapRef != null && rr.getResourceId().equals( rootMapRef.getResourceId() ) ) {
                          ss.put("nlk.base.graphicalconcept.background.color", COLOR_ROOT_MAP_NODE ); // Make this distinct from other local resources
                        }
                      } else {
                        c = COLOR_LOCAL_OTHER_PRJ;
                        ss.put( "nlk.base.graphicalconcept.line.color", c );
                        ss.put( "nlk.base.graphicalconcept.line.type", BTYPE_LOCAL_OTHER_PRJ );
                        ss.put( "nlk.base.graphicalconcept.border.shape", BSHAP_LOCAL_OTHER_PRJ );
                        ss.put( "nlk.base.graphicalconcept.line.thickness", BTHCK_LOCAL_OTHER_PRJ );
                      }

                    } else {
                      c = COLOR_REMOTE_RESOURCE;

                      ss.put( "nlk.base.graphicalconcept.line.color", c );
                      ss.put( "nlk.base.graphicalconcept.line.type", BTYPE_REMOTE_RESOURCE );
                      ss.put( "nlk.base.graphicalconcept.border.shape", BSHAP_REMOTE_RESOURCE );
                      ss.put( "nlk.base.graphicalconcept.line.thickness", BTHCK_REMOTE_RESOURCE );
                    }

                    // The cached MIME type chooses both the graphical link and the icon name.
                    MIMEType v3mt = v3rl.getCachedResourceMIMEType();
                    GraphicalResourceLink v3grlnk = new GraphicalResourceLink(v3rl, v3mt);

                    // Each resource-linked concept gets its own ResourceGroup, holding just this
                    // one link, drawn through a graphical group tied to the concept's graphical
                    // rep.
                    ResourceGroup v3rg = new ResourceGroup();
                    GraphicalResourceGroup v3grgrp = new GraphicalResourceGroup( v3rg, v3gc );
                    v3rg.addGraphicalRepRef( cw._v3GCMap, v3grgrp );
                    v3rg.setNodeRef( v3concept );
                    v3concept.addResourceGroupRef( v3rg );

                    // One icon key derived from the MIME type string is given to both the group
                    // and the link.
                    String iconName = nlk.util.IconMapper.getAssociatedResourceGroupKey( v3mt.toString() );
                    v3grgrp.setIconName( iconName );

                    // Attach the resource link to its group
                    v3rg.addResourceLinkRef( v3rl );
                    // Group and link reference each other, and the link's graphical rep points at
                    // the graphical group.
                    v3rl.setResourceGroupRef( v3rg );
                    v3rl.addGraphicalRepRef( cw._v3GCMap, v3grlnk );
                    v3grlnk.setGraphicalResourceGroupRef(v3grgrp);
                    v3grlnk.setIconName( iconName );
                  }
                  // Set last so the border and background entries added above are included.
                  v3gc.setStyleSheet( ss );
                }

          } catch (Exception xcp) { xcp.printStackTrace(); _xcpCount++; } catch(Error err) { err.printStackTrace(); _errCount++; }
        }

        // Connections
        for(Enumeration edges = g.getEnumerationEdges(); edges.hasMoreElements(); ) {
          e = (Edge) edges.nextElement();

          // Endpoints are looked up by sorted vertex id in the mapping filled above.
          Node n1 = (Node) mapping.get("" + e.getSource().getId());
          Node n2 = (Node) mapping.get("" + e.getTarget().getId());

          Connection v3conn = new Connection(n1, n2, cw._v3CMap);
          // Each connection is registered on its source as outgoing and its target as incoming,
          // then added to the map.
          n1.addOutgoingConnectionRef(v3conn);
          n2.addIncomingConnectionRef(v3conn);

          // Graphical connection
          GraphicalConnection v3gc = new GraphicalConnection(v3conn);

          v3conn.addGraphicalRepRef(cw._v3GCMap, v3gc);
          // The graphical endpoints are the selected graphical reps of the two nodes, which the
          // vertex loop attached to this graphical map.
          v3gc.setFirstGraphicalNodeRef((GraphicalNode) n1.getSelectedGraphicalRepRef());
          v3gc.setSecondGraphicalNodeRef((GraphicalNode) n2.getSelectedGraphicalRepRef());

          StyleSheet ss = new StyleSheet();
                     ss.put( "nlk.base.graphicalconnection.direction", CONN_DIR );
                     ss.put( "nlk.base.graphicalconnection.line.style", CONN_STL );
                     ss.put( "nlk.base.graphicalconnection.line.color", CONN_COLOR );
          v3gc.setStyleSheet( ss );

          cw._v3CMap.addConnectionRef(v3conn);

          // Bend points come from the edge object kept during re-sorting; each is shifted by the
          // same margins as the nodes, and a point that fails is skipped.
          RestoreInfoEdge geobj = (RestoreInfoEdge) e.getEdgeObject();
          if(geobj != null) {
            for(Enumeration epts = geobj.getPoints(); epts.hasMoreElements(); ) {
              java.awt.Point p = (java.awt.Point) epts.nextElement();
              try {
                v3gc.addControlPointRef(new ExtPoint(p.x + MAP_MARGIN_LEFT, p.y + MAP_MARGIN_TOP));
              } catch(Exception cpxcp) {}
            }
          }
        }


        mapping = null;

        // One timestamp serves as both the time added and the time modified.
        ExtDate now = new ExtDate();
		cw._v3CMap.getResourceInfoRef().setTimeResourceAddedRef( now );
		cw._v3CMap.getResourceInfoRef().setTimeResourceModifiedRef( now );


		return cw;
	}


    /**
     * Writes to folderPath, the separator, the map's resource name and the V3 map extension,
     * replacing any existing file, and returns the written file's length in bytes.
     */
    public long saveToDisk( final String folderPath ) throws Exception {
      String              rname = this._v3CMap.getResourceInfoRef().getResourceName();
      String              fullFName = folderPath + FPS + rname + V3CMAP_EXT;

      FileOutputStream    fos = null;
      fos = new FileOutputStream( fullFName, false );
      SerializingObjectFreezer sof = new SerializingObjectFreezer(fos);
      // Only the ConceptMap is passed to the freezer; the graphical map is reachable from it only
      // through references the model holds.
      sof.saveObjectAsNew( this._v3CMap );
      fos.close();

      return new File(fullFName).length();
    }


    /**
     * Counts from the latest CMapWFromGraph call in this JVM, whichever thread made it.
     */
    public static int getXcpCount() { return _xcpCount; }
    public static int getErrCount() { return _errCount; }


    public ResourceInfo getCMapResInfo()    { return this._v3CMap.getResourceInfoRef(); }
    public ConceptMap   getCMap()           { return this._v3CMap; }
    public GraphicalConceptMap getGraphicalCMap() { return this._v3GCMap; }



    /**
     * Private, so instances come only from CMapWFromGraph, which fills all three fields.
     */
    private CMapWrapper() {}


}
