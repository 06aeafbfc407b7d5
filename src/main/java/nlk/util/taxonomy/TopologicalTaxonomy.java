package nlk.util.taxonomy;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Pattern;

import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.Connection;
import nlk.base.LinkingPhrase;
import nlk.base.Node;
import nlk.exception.InvalidParameterXcp;
import nlk.util.CMapGraphUtils;

public class TopologicalTaxonomy {
  
  // FIELDS  =================================================================================================================================

  private static final boolean DEBUG = Boolean.parseBoolean(System.getProperty("debug.topological.taxonomy", "false"));
  
  /**
   * Matches a blank label, or a label that begins and ends with question marks around any text.
   */
  private static final Pattern EMPTY_LPHRASE_PATTERN = Pattern.compile("(\\s*\\?+.*\\?+\\s*)|(^\\s*$)", Pattern.DOTALL);
  
  private static final String CONCEPT_ALL_ANCESTORS_KEY = "CONCEPT_ALL_ANCESTORS";
  private static final String CONCEPT_DIRECT_ANCESTORS_KEY = "CONCEPT_DIRECT_ANCESTORS";
  
  private static final String CONCEPT_WORD_SEPARATORS = ".,;:- \t\n";

  // CONSTANTS   =============================================================================================================================
  
  public static final int MIN_NUM_CONCEPTS_FOR_CMAP = 4;
  public static final int MAX_CONCEPT_SIZE = 9999;
  
  // Level 0 constants
  public static final float LEVEL_0_LPHRASE_RATIO_THRESHOLD = 0.00f;

  // Level 1 constants
  public static final float LEVEL_1_LPHRASE_RATIO_THRESHOLD = 0.50f;
  public static final float LEVEL_1_CONCEPT_LABEL_SIZES_FACTOR = 0.50f;
  
  // Level 2 constants
  public static final float LEVEL_2_LPHRASE_RATIO_THRESHOLD = 0.50f;
  public static final int LEVEL_2_BRANCHING_THRESHOLD = 2;
  public static final int LEVEL_2_LOOP_LENGTH_THRESHOLD = 2;
  
  // Level 3 constants
  public static final float LEVEL_3_LPHRASE_RATIO_THRESHOLD = 1.00f;
  public static final int LEVEL_3_BRANCHING_THRESHOLD = 3;
  public static final int LEVEL_3_HIERARCHY_DEPTH_THRESHOLD = 3;
  public static final int LEVEL_3_LOOP_LENGTH_THRESHOLD = 3;
  
  // Level 4 constants
  public static final int LEVEL_4_BRANCHING_THRESHOLD = 5;
  public static final int LEVEL_4_HIERARCHY_DEPTH_THRESHOLD = 3;
  public static final int LEVEL_4_LOOP_LENGTH_THRESHOLD = 4;
  
  // Level 5 constants
  public static final int LEVEL_5_BRANCHING_THRESHOLD = 5;
  public static final int LEVEL_5_HIERARCHY_DEPTH_THRESHOLD = 3;
  public static final int LEVEL_5_CROSSLINKS_THRESHOLD = 1;
  public static final int LEVEL_5_LOOP_LENGTH_THRESHOLD = 5;
  
  // Level 6 constants
  public static final int LEVEL_6_BRANCHING_THRESHOLD = 7;
  public static final int LEVEL_6_HIERARCHY_DEPTH_THRESHOLD = 3;
  public static final int LEVEL_6_CROSSLINKS_THRESHOLD = 3;
  public static final int LEVEL_6_LOOP_LENGTH_THRESHOLD = 5;
  
  // Thresholds for variable checking  =======================================================================================================
  
  private static final int MAX_CHECK_HIERARCHY_DEPTH = 3;
  private static final int MAX_CHECK_CROSSLINK_COUNT = 3;
  private static final int MAX_CHECK_LOOP_LENGTH = 5;
  
  // Taxonomy versions =======================================================================================================================
  
  public static final float TOPOLOGICAL_TAXONOMY_VERSION_1 = 1.0f;
  
  // Taxonomy values  ========================================================================================================================
  
  public static final int NO_LEVEL = 0;
  
  // Keys for features in results table  =====================================================================================================

  public static final String TOPOLOGICAL_TAXONOMY_LEVEL_KEY = "topological.taxonomy.level.value";
  
  public static final String TOPOLOGICAL_TAXONOMY_ALGORITHM_VERSION_KEY = "topological.taxonomy.alg.version";
  
  public static final String CMAP_MAX_HIERARCHY_DEPTH_KEY = "cmap.max.hierarchy.depth";
  public static final String CMAP_MAX_LOOP_LENGTH_KEY = "cmap.max.loop.length";
  public static final String CMAP_BRANCHING_LEVEL_KEY = "cmap.branching.level";
  public static final String CMAP_CONVERGENCE_LEVEL_KEY = "cmap.convergence.level";
  public static final String CMAP_CROSSLINK_COUNT_KEY = "cmap.crosslink.count";
  
  
  // PUBLIC   ================================================================================================================================
  
  /**
   * Returns a hash table (token-value) containing the calculated features for the input concept map. In case of metrics 
   * over the hierarchical structure (branching, hierarchy depth, loops, etc.) the threshold for analysis is the one 
   * related with the maximum taxonomy level (6).
   * These features may be valuable for different purposes, not only for the task 
   * of measuring the topological taxonomy of a map. Classification of maps based on equivalence 
   * criteria and diagram retrieval are just two more uses.
   * @param cmap Input concept map to evaluate.
   * @return A hash table (token-value) containing the calculated features for the input concept map ranging the 
   * taxonomy scale from 0 to 6. Keys are predefined in this class as constants.
   */
  public static Hashtable<String, String> getFeatureTable(ConceptMap cmap) {
    Hashtable<String, String> res = new Hashtable<String, String>(10);
    
    // Obtain level (this will feed the hash map with useful variables)
    int topologicalLevel = getLevel(cmap, res);
    res.put(TOPOLOGICAL_TAXONOMY_LEVEL_KEY, Integer.toString(topologicalLevel));
    res.put(TOPOLOGICAL_TAXONOMY_ALGORITHM_VERSION_KEY, Float.toString(getVersion()));
    
    return res;
  }
  
  /**
   * Returns the highest taxonomy level that the evaluated concept map may be rated, according to the criteria established
   * for topological performance evaluation of concept maps.
   * @param cmap Input concept map to evaluate.
   * @return Integer value representing the evaluated level, between the scope 0 to 6.
   */
  public static int getLevel(ConceptMap cmap) {
    return getLevel(cmap, null);
  }
  
  /**
   * Rates the map by climbing levels 0 to 6; each level needs the previous one, and the first
   * failed test returns the level reached so far. When metrics is not null it is filled with the
   * branching and convergence counts as a side effect.
   */
  public static int getLevel(ConceptMap cmap, Hashtable<String, String> metrics) {
    int level = 0;
    boolean res = false;
    
    float lpRatio = 0.0f;
    int branchingLevel = 0;
    int hierarchyLevel = 0;
    int numCrossLinks = 0;
    int loopLength = 0;
    
    Vector<Concept> rootConcepts = null;
    
    // Evaluate very empty map
    if (cmap.getNumConcepts() < MIN_NUM_CONCEPTS_FOR_CMAP) {
      return 0; // 0
    } else {
      lpRatio = getLinkingPhraseRatio(cmap);
      // LEVEL_0_LPHRASE_RATIO_THRESHOLD is 0.00, so this holds for any real ratio and only a NaN
      // ratio fails it.
      res = (lpRatio >= LEVEL_0_LPHRASE_RATIO_THRESHOLD);
      if (res) {
        // Level 1
        level = 0;
        
        // Get concept label sizes (in tokens) and calculate mid size
        int[] conceptLabelSizes = calculateConceptLabelSizes(cmap);
        // Index of the median label size in the sorted array; with 5 concepts, 5 * 0.50 = 2.5
        // truncates to index 2, the middle element. The array is never empty here because getLevel
        // requires at least MIN_NUM_CONCEPTS_FOR_CMAP concepts.
        int cmp_index = (int) (conceptLabelSizes.length * LEVEL_1_CONCEPT_LABEL_SIZES_FACTOR);
        
        // Level 1 needs a median label no larger than MAX_CONCEPT_SIZE tokens and at least half of
        // the connections carrying a non-empty linking phrase.
        res = conceptLabelSizes[cmp_index] <= MAX_CONCEPT_SIZE && lpRatio >= LEVEL_1_LPHRASE_RATIO_THRESHOLD;
        if (res) {
          // Level 2
          level++;
          
          // Compare with larger concept label size
          res = false;
          // The last element is the largest label size because calculateConceptLabelSizes sorts
          // ascending; one oversized label caps the map at level 1.
          if (conceptLabelSizes != null && conceptLabelSizes.length > 0 && conceptLabelSizes[conceptLabelSizes.length-1] > MAX_CONCEPT_SIZE) {
            return level; // 1
          }
          
          // Loop length is capped near MAX_CHECK_LOOP_LENGTH (5), so LEVEL_5 and LEVEL_6 loop
          // thresholds of 5 are the largest still reachable.
          loopLength = calculateLoopLength(cmap);
          branchingLevel = calculateBranchingLevel(cmap, metrics); // hash map useful
          res = (branchingLevel >= LEVEL_2_BRANCHING_THRESHOLD || loopLength >= LEVEL_2_LOOP_LENGTH_THRESHOLD) && lpRatio >= LEVEL_2_LPHRASE_RATIO_THRESHOLD;
          if (res) {
            // Level 3
            level++;
            res = true;
            
            // Compare with larger concept label size
            if (conceptLabelSizes != null && conceptLabelSizes.length > 0) {
              if (conceptLabelSizes[conceptLabelSizes.length-1] > MAX_CONCEPT_SIZE) {
                return level; // 2
              }
            } else {
              res = false;
            }
            
            // Check all linking phrases not empty
            if (res && lpRatio < LEVEL_3_LPHRASE_RATIO_THRESHOLD) {
              return level; // 2
            }
            
            rootConcepts = CMapGraphUtils.getRootConcepts(cmap);
            // The depth is capped at MAX_CHECK_HIERARCHY_DEPTH (3), so the depth thresholds for
            // levels 3 to 6, all equal to 3, are the highest values that can ever be met.
            hierarchyLevel = calculateHierarchyDepth(cmap, rootConcepts, metrics); // hash map useful
            res = (branchingLevel >= LEVEL_3_BRANCHING_THRESHOLD || loopLength >= LEVEL_3_LOOP_LENGTH_THRESHOLD) &&
                    hierarchyLevel >= LEVEL_3_HIERARCHY_DEPTH_THRESHOLD;
            if (res) {
              // Level 4
              level++;
              res = (branchingLevel >= LEVEL_4_BRANCHING_THRESHOLD || loopLength >= LEVEL_4_LOOP_LENGTH_THRESHOLD) && 
                      hierarchyLevel >= LEVEL_4_HIERARCHY_DEPTH_THRESHOLD;
              if (res) {
                // Level 5
                level++;
                // Passing true stops counting once the total reaches MAX_CHECK_CROSSLINK_COUNT *
                // 2, which is enough for the level 5 and 6 thresholds but makes the returned count
                // a capped value.
                numCrossLinks = countCrossLinksNew(cmap, metrics, true);
                res = (branchingLevel >= LEVEL_5_BRANCHING_THRESHOLD || loopLength >= LEVEL_5_LOOP_LENGTH_THRESHOLD) && 
                        (hierarchyLevel >= LEVEL_5_HIERARCHY_DEPTH_THRESHOLD) &&
                        (numCrossLinks >= LEVEL_5_CROSSLINKS_THRESHOLD);
                if (res) {
                  // Level 6
                  level++;
                  res = (branchingLevel >= LEVEL_6_BRANCHING_THRESHOLD || loopLength >= LEVEL_6_LOOP_LENGTH_THRESHOLD) && 
                          (hierarchyLevel >= LEVEL_6_HIERARCHY_DEPTH_THRESHOLD) &&
                          (numCrossLinks >= LEVEL_6_CROSSLINKS_THRESHOLD);
                  if (res) {
                    level++;
                  }
                  return level; // 5 or 6
                } else {
                  return level; // 4
                }
              } else {
                return level; // 3
              }
            } else {
              return level; // 2
            }
          } else {
            return level; // 1
          }
        } else {
          return level; // 0
        }
      }
    }
    return 0;
  }
  
  /**
   * Returns a float number representing the version of the topological evaluation algorithm used for the 
   * correction (integers represent major and fractions minor versions).
   * @return Float number representing the version of the topological evaluation algorithm.
   */
  public static float getVersion() {
    return TOPOLOGICAL_TAXONOMY_VERSION_1;
  }
  
  
  // TOPOLOGY METRICS ========================================================================================================================
  
  /**
   * Returns an integer number representing the hierarchy depth (level) of the input concept map.
   * @param cmap Input concept map to evaluate.
   * @return Integer number representing the hierarchy depth (level) of the input concept map.
   */
  public static int calculateHierarchyDepth(ConceptMap cmap, Hashtable<String, String> metrics) {
    Vector<Concept> rootConcepts = CMapGraphUtils.getRootConcepts(cmap);
    return calculateHierarchyDepth(cmap, rootConcepts, metrics);
  }
  
  /**
   * Returns a number representing the number of significant cross links (expressed as non-hierarchical relationships).
   * The result count will filter equivalent (symmetric) relationships, in a way that 2 relationships (1 and its counterpart 2)
   *  will be taken as only 1.
   * @param cmap Input concept map to evaluate.
   * @return Number of cross links found.
   */
  public static int countCrossLinks(ConceptMap cmap, Hashtable<String, String> metrics) {
    Vector<Concept> rootConcepts = CMapGraphUtils.getRootConcepts(cmap);
    return countCrossLinks(cmap, rootConcepts, metrics); // hash map useful
  }
  
  /**
   * Returns a number representing the number of significant cross links (expressed as non-hierarchical relationships).
   * The result count will filter equivalent (symmetric) relationships, in a way that 2 relationships (1 and its counterpart 2)
   *  will be taken as only 1.
   * @param cmap Input concept map to evaluate.
   * @return Number of cross links found.
   */
  public static int countCrossLinksNew(ConceptMap cmap, Hashtable<String, String> metrics) {
    return countCrossLinksNew(cmap, metrics, false);
  }


  // PRIVATE  ================================================================================================================================
  
  private static int countCrossLinks(ConceptMap cmap, Vector<Concept> roots, Hashtable<String, String> metrics) {
    boolean isCrossLink = false;
    int count = 0;

    // Update ancestor list for node
    updateConceptAncestorsList(cmap, roots);
    Enumeration<Concept> en = cmap.getConceptRefs();
    while (en.hasMoreElements()) {
      Concept conc = en.nextElement();
      Vector<Concept> children =  CMapGraphUtils.getChildConcepts(conc);
      for (Concept child : children) {
        // Check if different paths exist to child from its ancestors
        isCrossLink = isCrossLink(conc, child, roots);
        if (isCrossLink) {
          count++;
        }
        // Crosslinks are found in both directions here
        if (count >= MAX_CHECK_CROSSLINK_COUNT * 2) {
          break;
        }
      }
      if (count >= MAX_CHECK_CROSSLINK_COUNT * 2) {
        break;
      }
    }
    clearConceptAncestorsList(cmap);

    // Divide by 2 because we have crosslinks in two directions
    count = (int) Math.ceil(count / 2.0);
    
    if (DEBUG) System.out.println("countCrossLinks :: " + count);
    return count;
  }
  
  /**
   * For each concept, counts the distinct source concepts that reach it through a linking phrase,
   * minus one; the first such linking phrase is treated as the ordinary hierarchical link, and
   * only extra sources count as cross links.
   */
  private static int countCrossLinksNew(ConceptMap cmap, Hashtable<String, String> metrics, boolean stopAtMaxForTaxonomyScoring) {
    int count = 0;
    Enumeration<Concept> en = cmap.getConceptRefs();
    while (en.hasMoreElements()) {
      Concept conc = en.nextElement();
      // are there any traversals from this concept back to the same concept 
      // going outward, through a linking phrase connector and then back to the same concept?
      // case 1: linking phrases where two concepts are connected as one direction
      // case 2: "-> add to set
      // case 3: "<- same as 2, but min of one added to count
      // logic not suitably generic to address X <-lp-> Y and X -lp-> Y case
      // So this case is NOT counted!
      int crosslinkCountForConcept = -1;
      Enumeration e = conc.getIncomingConnectionRefs();
      HashSet<Concept> connectedConcepts = new HashSet<Concept>();
      while (e.hasMoreElements()) {
        Connection c = (Connection) e.nextElement();
        try {
          Node otherNode = c.getOtherNodeRef(conc);
          if (otherNode instanceof LinkingPhrase) {
            LinkingPhrase linkingPhrase = (LinkingPhrase) otherNode;
            if (linkingPhrase.isLinkedToConcept()) {
              Enumeration e2 = linkingPhrase.getIncomingConnectionRefs();
              boolean isCrosslink = false;
              while (e2.hasMoreElements()) {
                Connection c2 = (Connection) e2.nextElement();
                Node otherNode2 = c2.getOtherNodeRef(linkingPhrase);
                if (otherNode2 instanceof Concept) {
                  Concept otherConcept = (Concept)otherNode2;
                  // connectedConcepts is per target concept, so a source concept reached again
                  // through another linking phrase is not counted twice.
                  if (!connectedConcepts.contains(otherConcept)) {
                    connectedConcepts.add(otherConcept);
                    // Each linking phrase raises the count at most once, however many new source
                    // concepts feed into it.
                    if (!isCrosslink) {
                      isCrosslink = true;
                      crosslinkCountForConcept++;
                    }
                    // only want to count one
                    // first case: X->lp<-Y
                    // second case: X->lp<-Y<-lp<-X
                    // NOT_: X<-lp->Y
                    // will not be counted. Similarly X->lp<-Y and Y<-lp-X later on
                    // will not be counted.
                  }
                }
              }
            }
          }
        } catch (InvalidParameterXcp xcp) {
          xcp.printStackTrace();
        }
      }
      if (crosslinkCountForConcept > 0) {
        count += crosslinkCountForConcept;
      }
      
      if (stopAtMaxForTaxonomyScoring) {
        if (count >= MAX_CHECK_CROSSLINK_COUNT * 2) {
          break;
        }
      }
    }
    if (DEBUG) System.out.println("countCrossLinksNew :: " + count);
    return count;
  }
  
  private static boolean isCrossLink(Concept source, Concept target, Vector<Concept> roots) {
    // Clone to not alter ancestor cache list
    Vector<Concept> targetAncestors = (Vector<Concept>) target.getTrans(CONCEPT_DIRECT_ANCESTORS_KEY);
    // The cached list is cloned so that removing source below does not change the ancestors stored
    // for target.
    targetAncestors = (Vector<Concept>) targetAncestors.clone();
    Vector<Concept> sourceAncestors = (Vector<Concept>) source.getTrans(CONCEPT_DIRECT_ANCESTORS_KEY);
    
    // Remove existing link
    targetAncestors.remove(source);
    
    // When source is the only direct ancestor of target, the link is the sole path into target and
    // is not a cross link.
    if (targetAncestors.isEmpty()) {
      // This is not a cross link, it doesn't exist!
      return false;
    } else if ((roots.contains(source) || roots.contains(target))) {
      // This is not a cross link (it's a regular link), it was unique
      return false;
    } else {
      boolean isCrossLink = false;
      
      // A cross link needs another direct ancestor of target that is neither shared with source
      // nor a root.
      for (Concept targetAncestor : targetAncestors) {
        if (sourceAncestors.contains(targetAncestor)) {
          return false; // not counted
        } else if (roots.contains(targetAncestor)) {
          return false; // not counted
        }
      }
      
      isCrossLink = true;
      
      return isCrossLink;
    }
  }
  
  private static void updateConceptAncestorsList(ConceptMap cmap, Vector<Concept> roots) {
    Enumeration<Concept> en = cmap.getConceptRefs();
    while (en.hasMoreElements()) {
      Concept conc = en.nextElement();
      Vector<Concept> ancestors = new Vector<Concept>();
      getConceptAncestors(roots, conc, ancestors, true);
      conc.putTrans(CONCEPT_DIRECT_ANCESTORS_KEY, ancestors);
      ancestors = new Vector<Concept>();
      getConceptAncestors(roots, conc, ancestors, false);
      conc.putTrans(CONCEPT_ALL_ANCESTORS_KEY, ancestors);
    }
  }
  
  private static void clearConceptAncestorsList(ConceptMap cmap) {
    Enumeration<Concept> en = cmap.getConceptRefs();
    while (en.hasMoreElements()) {
      Concept conc = en.nextElement();
      conc.removeTrans(CONCEPT_DIRECT_ANCESTORS_KEY);
      conc.removeTrans(CONCEPT_ALL_ANCESTORS_KEY);
    }
  }
  
  /**
   * Collects concept ancestors through incoming connections and passes through linking phrases
   * without adding them. When direct is true only the nearest concepts are kept; otherwise the
   * search goes upward but stops at roots. The contains check keeps a cycle from recursing
   * forever.
   */
  private static void getConceptAncestors(Vector<Concept> roots, Node node, Vector<Concept> ancestors, boolean direct) {
    Enumeration<Connection> conns = node.getIncomingConnectionRefs();
    while (conns.hasMoreElements()) {
      Connection conn = conns.nextElement();
      Node ancestor = conn.getFirstNodeRef();
      
      if (ancestors.contains(ancestor)) {
        continue;
      }
      
      if (ancestor instanceof Concept) {
        // Include and add recursively
        ancestors.add((Concept) ancestor);
        
        if (direct) {
          continue;
        }
        
        // If root we don't search for ancestors of ancestors
        if (!roots.contains(ancestor)) {
          getConceptAncestors(roots, ancestor, ancestors, direct);
        }
      } else {
        getConceptAncestors(roots, ancestor, ancestors, direct);
      }
    }
  }
  
  private static int calculateBranchingLevel(ConceptMap cmap, Hashtable<String, String> metrics) {
    int total = 0;
    int convergencePoints = 0;
    int branchingPoints = 0;
    Enumeration<Concept> en = cmap.getConceptRefs();
    while(en.hasMoreElements()) {
      Concept conc = en.nextElement();
      
      // A concept with more than one ancestor concept counts as a convergence point and one with
      // more than one child as a branching point; the returned level is their sum.
      if (CMapGraphUtils.countAncestorConcepts(conc) > 1) {
        convergencePoints++;
      }
      if (CMapGraphUtils.countChildConcepts(conc) > 1) {
        branchingPoints++;
      }
    }
    // Optionally save important info to external hash map
    if (metrics != null) {
      metrics.put(CMAP_BRANCHING_LEVEL_KEY, Integer.toString(branchingPoints));
      metrics.put(CMAP_CONVERGENCE_LEVEL_KEY, Integer.toString(convergencePoints));
    }
    total = convergencePoints + branchingPoints;
    if (DEBUG) System.out.println("calculateBranchingLevel::: " + total + " (convergence pts: " + convergencePoints + ", branching pts: " + branchingPoints);
    
    return total;
  }
  
  
  private static int calculateHierarchyDepth(ConceptMap cmap, Vector<Concept> roots, Hashtable<String, String> metrics) {

    int res = 0;
    if (roots != null) {
      int aux;
      for (Concept rootNode: roots) {
        aux = calculateNodeDepth(rootNode, new Vector<Node>(), 1);
        res = Math.max(res, aux);
        // The depth never exceeds MAX_CHECK_HIERARCHY_DEPTH, since higher values do not change any
        // level decision.
        if (res >= MAX_CHECK_HIERARCHY_DEPTH) {
          res = MAX_CHECK_HIERARCHY_DEPTH;
        }
      }
    }
    
    if (DEBUG) System.out.println("calculateHierarchyDepth ::: " + res);
    return res;
  }
  
  /**
   * Returns the number of concepts on the longest downward path from node; linking phrases are
   * passed through without being counted. The visited list is copied for each branch, so it holds
   * only the current path, and a node reached on two paths is explored for each one.
   */
  private static int calculateNodeDepth(Node node, Vector<Node> visitedNodes, int currentDepth) {
    int res = 0;
    // For the moment counts only concept nodes (problems with LPhrases in the middle may have more problems)
    boolean isConcept = node instanceof Concept;
    
    // A concept at the cap depth counts as one and is not expanded, which bounds the recursion.
    if (isConcept && currentDepth >= MAX_CHECK_HIERARCHY_DEPTH) {
      return 1;
    }

    int depthAux;
    int aux;
    Enumeration<Connection> en = node.getOutgoingConnectionRefs();
    while (en.hasMoreElements()) {
      Connection conn = en.nextElement();
      Node nodeAux = conn.getSecondNodeRef();
      
      // Do not traverse already visited nodes
      // These are not considered loops in this context
      if (!visitedNodes.contains(nodeAux)) {
        Vector<Node> visitedNodesAux = (Vector<Node>) visitedNodes.clone();
        visitedNodesAux.add(node);
        
        depthAux = currentDepth + (isConcept ? 1 : 0);
        aux = calculateNodeDepth(nodeAux, visitedNodesAux, depthAux);
        res = Math.max(res, aux);
      }
    }
    if (isConcept) {
      res ++;
    }
    return res;
  }
  
  private static int calculateLoopLength(ConceptMap cmap) {
    int res = 0;
    Enumeration<Concept> concepts = cmap.getConceptRefs();
    while (concepts.hasMoreElements()) {
      int resAux;
      Concept conc = concepts.nextElement();
      
      // Do not consider start and end loops
      if (conc.getIncomingConnectionRefs().hasMoreElements() && conc.getOutgoingConnectionRefs().hasMoreElements()) {
        Enumeration<Connection> conns = conc.getOutgoingConnectionRefs();
        while (conns.hasMoreElements()) {
          Connection conn = conns.nextElement();
          Node nodeAux = conn.getSecondNodeRef();
          resAux = calculateLoopLengthAux(conc, nodeAux, new HashSet<Node>(), 0);
          res = Math.max(res, resAux);
          if (res >= MAX_CHECK_LOOP_LENGTH) {
            break;
          }
        }
      }
      if (res >= MAX_CHECK_LOOP_LENGTH) {
        break;
      }
    }
    
    if (DEBUG) System.out.println("calculateLoopLenght ::: " + res);
    return res;
  }
  
  /**
   * Returns the number of concepts in the longest cycle from currNode back to headNode, or 0 if
   * none is found; linking phrases add nothing. Paths stop once count reaches
   * MAX_CHECK_LOOP_LENGTH.
   */
  private static int calculateLoopLengthAux(Node headNode, Node currNode, HashSet<Node> visitedNodes, int count) {
    if (headNode.equals(currNode)) {
      return count; // recursion end, a loop is found
    } else if (!currNode.hasOutgoingConnections()) {
      return 0; // end branch
    } else if (count >= MAX_CHECK_LOOP_LENGTH) {
      return 0; // exit because the expected critical threshold was reached
    } else { 
      int longestSubloopLength = 0;
      int countAux;
      int resAux;
      HashSet<Node> vAux;
      
      // first go through each actual node for evaluation
      HashSet<Node> uniqueBranchNodes = new HashSet<Node>();
      Enumeration<Connection> conns = currNode.getOutgoingConnectionRefs();
      while (conns.hasMoreElements()) {
        Connection conn = conns.nextElement();
        Node nodeAux = conn.getSecondNodeRef();
        uniqueBranchNodes.add(nodeAux);
      }
      
      for (Node nodeAux: uniqueBranchNodes) {
        // exclude visited nodes to avoid cycles
        if (!visitedNodes.contains(nodeAux) && nodeAux.hasOutgoingConnections()) {
          // then count each node > 1 (no link phrases) in th current loop
          countAux = (nodeAux instanceof Concept ? count + 1 : count); 
          
          // Clone to add deeper nodes
          vAux = (HashSet<Node>) visitedNodes.clone();
          vAux.add(currNode);
          vAux.add(nodeAux);
          
          resAux = calculateLoopLengthAux(headNode, nodeAux, vAux, countAux);
          longestSubloopLength = Math.max(longestSubloopLength, resAux);
          
          if (longestSubloopLength >= MAX_CHECK_LOOP_LENGTH) {
            break;
          }
        }
      }
      return longestSubloopLength;
    }
  }
  
  private static float getLinkingPhraseRatio(ConceptMap cmap) {
    int numConns = 0;
    int numConnsNoLP = 0;
    float lpRatio = 0;
    Enumeration<Connection> en = cmap.getConnectionRefs();
    while (en.hasMoreElements()) {
      Connection conn = en.nextElement();
      
      numConns++;
      
      // If there's a direct connection between 2 concepts (no lphrase), or it's empty
      if (conn.getFirstNodeRef() instanceof LinkingPhrase) {
        if (isLinkingPhraseEmpty((LinkingPhrase) conn.getFirstNodeRef())) {
          numConnsNoLP++;
        }
      } else if (conn.getSecondNodeRef() instanceof LinkingPhrase) {
        if (isLinkingPhraseEmpty((LinkingPhrase) conn.getSecondNodeRef())) {
          numConnsNoLP++;
        }
      } else {
        numConnsNoLP++;
      }
    }
    // With no connections numConns is 0, so this divides by zero in float arithmetic and yields
    // NaN (0/0); NaN fails every >= comparison in getLevel, so such a map stays at level 0.
    lpRatio = (float) (numConns - numConnsNoLP) / (float) numConns;
    if (DEBUG) System.out.println("calculateLinkingPhraseRatio ::: " + lpRatio);
    return lpRatio;
  }
  
  private static boolean isLinkingPhraseEmpty(LinkingPhrase lp) {
    return EMPTY_LPHRASE_PATTERN.matcher(lp.getLabel()).matches();
  }
  
  private static int[] calculateConceptLabelSizes(ConceptMap cmap) {
    int len = cmap.getNumConcepts();
    int[] res = new int[len];
    Enumeration<Concept> en = cmap.getConceptRefs();
    for (int i = 0; i < len && en.hasMoreElements(); i++) {
      Concept concept = en.nextElement();
      String lbl = concept.getLabel();
      // Label size is the token count after splitting on whitespace and the punctuation listed in
      // CONCEPT_WORD_SEPARATORS; "part-of, whole" gives 3.
      StringTokenizer st = new StringTokenizer(lbl, CONCEPT_WORD_SEPARATORS);
      res [i] = st.countTokens();
    }
    // Sorted ascending so that the median and the largest size can be read by index in getLevel.
    Arrays.sort(res);
    return res;
  }
}
