/*
 * Keeps every part of a concept map in hashtables keyed by ObjectId: concepts, linking phrases,
 * connections, propositions, resource groups, generic entities and transient entities. Each table
 * is created on its first add, and every table except the transient one is then registered in the
 * inherited keyed store, so later edits reach the store without another put. updateTransients
 * reloads the fields from that store, and updateHashtable writes back the scalar fields.
 * Propositions are derived, not only stored: the proposition accessors call updatePropositionList
 * the first time, which walks connection paths from each concept through linking phrases and
 * reconciles the table with them. makeConsistent rebuilds back-references and each node's
 * connection lists from the tables.
 */
package nlk.base;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.exception.DuplicateElementXcp;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.InvalidParameterXcp;
import nlk.exception.ItemNotFoundXcp;
import nlk.exception.VersionMismatchXcp;
import nlk.util.EmptyEnumeration;

/**
 * ConceptMap is a Resource that holds a collection of Concepts, LinkingPhrases,
 * Connections, and Propositions.
 */
public class ConceptMap extends Resource implements java.lang.Cloneable {

    /**
     * Null until the first text is added; from then on the same vector object is also held in the
     * store under PREDEFINED_LINKING_PHRASE_TEXTS_KEY.
     */
    protected transient ExtVector _predefinedLinkingPhraseTexts;
    /**
     * Setting this field does not touch the store; updateHashtable copies it under
     * ROOT_CONCEPT_KEY, or removes that key when the field is null.
     */
    protected transient Concept _rootConcept;
    /**
     * Each table maps an entity's ObjectId to the entity and stays null until the first add of its
     * kind; every getter, count and contains method treats a null table as empty.
     */
    protected transient ExtHashtable _concepts;
    protected transient ExtHashtable _linkingPhrases;
    protected transient ExtHashtable _connections;
    protected transient ExtHashtable _propositions;
    protected transient ExtHashtable _resourceGroups;
    protected transient ExtHashtable _genericEntities;
    /**
     * The add method never puts this table into the store, so updateTransients does not reload it
     * and getDefaultKeys has no key for it.
     */
    protected transient ExtHashtable _transientEntities;
    /**
     * Header and footer texts reach the store only through updateHashtable, which puts them or
     * removes their keys depending on whether they are null.
     */
    protected transient String _headerText;
    protected transient String _footerText;

    /**
     * Guards the lazy reconciliation in the proposition accessors: while false, the next call to
     * getPropositionRef, getPropositionRefs or either containsPropositionRef runs
     * updatePropositionList and then sets it to true.
     */
    protected transient boolean _propositionListUpdated = false;

    /**
     * These initial capacities go to the ExtVector and ExtHashtable constructors when each
     * collection is first created.
     */
    private static final int DEFAULT_PREDEFINED_LINKING_PHRASE_TEXTS_VECTOR_SIZE = 6;

    private static final int DEFAULT_CONCEPTS_HASHTABLE_SIZE = 23;

    private static final int DEFAULT_LINKING_PHRASE_HASHTABLE_SIZE = 23;

    private static final int DEFAULT_CONNECTIONS_HASHTABLE_SIZE = 41;

    private static final int DEFAULT_PROPOSITIONS_HASHTABLE_SIZE = 19;

    private static final int DEFAULT_RESOURCE_GROUPS_HASHTABLE_SIZE = 17;

    private static final int DEFAULT_GENERIC_ENTITIES_HASHTABLE_SIZE = 5;

    private static final int DEFAULT_TRANSIENT_ENTITIES_HASHTABLE_SIZE = 5;

    /**
     * Names under which each field lives in the inherited store. updateTransients reads them back
     * with the same keys, so a renamed key stops existing data from loading.
     */
    protected static final String PREDEFINED_LINKING_PHRASE_TEXTS_KEY =
            "_predefinedLinkingPhraseTexts";
    protected static final String ROOT_CONCEPT_KEY = "_rootConcept";

    protected static final String CONCEPTS_KEY = "_concepts";

    protected static final String LINKING_PHRASES_KEY = "_linkingPhrases";

    protected static final String CONNECTIONS_KEY = "_connections";

    protected static final String PROPOSITIONS_KEY = "_propositions";

    protected static final String RESOURCE_GROUPS_KEY = "_resourceGroups";

    protected static final String GENERIC_ENTITIES_KEY = "_genericEntities";



    protected static final String HEADER_TEXT_KEY = "_headerTextKey";
    protected static final String FOOTER_TEXT_KEY = "_footerTextKey";

    /**
     * Passed to the superclass by both constructors.
     */
    private static final int TRANSIENT_VARIABLE_COUNT = 9;

    /** Constructor */
    public ConceptMap() {
        super(TRANSIENT_VARIABLE_COUNT);
    }

    /**
     * Constructor
     * @param id ObjectId
     */
    public ConceptMap(ObjectId id) {
        super(id, TRANSIENT_VARIABLE_COUNT);
    }

    /**
     * get Default Keys
     */
    public java.util.Vector getDefaultKeys() {
        // Adds this class's ten store keys to the parent's list. The literals repeat the key
        // constants above, so any change to a constant must be made here as well.
        java.util.Vector v = super.getDefaultKeys();
        v.add("_predefinedLinkingPhraseTexts");
        v.add("_rootConcept");
        v.add("_concepts");
        v.add("_linkingPhrases");
        v.add("_connections");
        v.add("_propositions");
        v.add("_resourceGroups");
        v.add("_genericEntities");
        v.add("_headerTextKey");
        v.add("_footerTextKey");
        return v;
    }

    /**
     * Accepts a container and entity pair only if each one that is a GraphicalConceptMap points at
     * this map or at no map at all. For example, a gc whose getConceptMapRef returns another map
     * with a different id throws IllegalArgumentException before anything is added.
     */
    public void addGraphicalRepRef(GraphicalContainer gc, GraphicalEntity ge)
            throws DuplicateElementXcp {
        // The same cmap variable is reused for both checks. The gc check applies only when gc is a
        // GraphicalConceptMap, while ge must be one or be null.
        ConceptMap cmap = null;
        ObjectId myId = getId();
        if (gc instanceof GraphicalConceptMap) {
            cmap = ((GraphicalConceptMap) gc).getConceptMapRef();
            if (cmap != null && !myId.equals(cmap.getId()))
                throw new IllegalArgumentException(
                        "gc represents a concept map other than this one");
        }
        if (ge instanceof GraphicalConceptMap) {
            cmap = ((GraphicalConceptMap) ge).getConceptMapRef();
            if (cmap != null && !myId.equals(cmap.getId())) {
                throw new IllegalArgumentException(
                        "ge represents a concept map other than this one");
            }
        } else if (ge != null) {
            throw new IllegalArgumentException(
                    "ge not a GraphicalConceptMap");
        }
        // The pair is handed to the inherited add only after both checks succeed.
        super.protectedAddGraphicalRepRef(gc, ge);
    }

    /**
     * Creates and registers the vector on first use; the duplicate check is skipped then because
     * the vector is empty. Equality is by String.equals, so adding "is" twice throws
     * DuplicateElementXcp on the second call.
     */
    public void addPredefinedLinkingPhraseText(String plpt)
            throws DuplicateElementXcp {
        if (null == plpt) {
            throw new NullPointerException("plpt");
        }
        if (null == _predefinedLinkingPhraseTexts) {
            _predefinedLinkingPhraseTexts = new
                    ExtVector(DEFAULT_PREDEFINED_LINKING_PHRASE_TEXTS_VECTOR_SIZE);
            put(PREDEFINED_LINKING_PHRASE_TEXTS_KEY,
                    _predefinedLinkingPhraseTexts);
        } else if (_predefinedLinkingPhraseTexts.contains(plpt)) {
            throw new DuplicateElementXcp(plpt);
        }
        _predefinedLinkingPhraseTexts.addElement(plpt);
    }

    /**
     * Adds a batch of texts. If any of them is already stored, none are added. The vector is
     * created and registered even when plpts is empty.
     */
    public void addPredefinedLinkingPhraseTexts(String[] plpts)
            throws DuplicateElementXcp {
        if (null == plpts) {
            throw new NullPointerException("plpts");
        }
        if (null == _predefinedLinkingPhraseTexts) {
            _predefinedLinkingPhraseTexts = new
                    ExtVector(DEFAULT_PREDEFINED_LINKING_PHRASE_TEXTS_VECTOR_SIZE);
            put(PREDEFINED_LINKING_PHRASE_TEXTS_KEY,
                    _predefinedLinkingPhraseTexts);
        }
        // This validation pass runs to completion before the add loop, so a clash at any index
        // leaves the stored texts unchanged. The message then reads, for example, "plpts[2] = is".
        for (int i = 0; i < plpts.length; i++) {
            if (_predefinedLinkingPhraseTexts.contains(plpts[i])) {
                throw new DuplicateElementXcp("plpts[" + i + "] = "
                        + plpts[i]);
            }
        }
        // Now, if we get here, we add them all.
        for (int i = 0; i < plpts.length; i++) {
            _predefinedLinkingPhraseTexts.addElement(plpts[i]);
        }
    }

    /**
     * Returns an enumeration over the live vector, not a copy.
     */
    public java.util.Enumeration getPredefinedLinkingPhraseTexts() {
        if (null == _predefinedLinkingPhraseTexts) {
            return EmptyEnumeration.ENUMERATION;
        } else {
            return _predefinedLinkingPhraseTexts.elements();
        }
    }

    public void removePredefinedLinkingPhraseText(String plpt)
            throws ItemNotFoundXcp {
        if (null == plpt) {
            throw new NullPointerException("plpt");
        }
        // removeElement returns false when the text is absent. That case and a never-created
        // vector both throw ItemNotFoundXcp.
        if (null == _predefinedLinkingPhraseTexts ||
                !_predefinedLinkingPhraseTexts.removeElement(plpt)) {
            throw new ItemNotFoundXcp(plpt);
        }
    }

    /**
     * getEntityRef
     * @param entityId ObjectId
     * @return Entity
     */
    public Entity getEntityRef(ObjectId entityId)
            throws ItemNotFoundXcp {
        if (null == entityId) {
            throw new NullPointerException("entityId");
        }
        Entity e = null;
        // Each nested condition both skips a missing table and assigns e from the lookup; only a
        // miss in all seven tables reaches the throw.
        if ((null == _concepts || null == (e = (Entity) _concepts.get(entityId)))) {
            if (null == _linkingPhrases ||
                    null == (e = (Entity) _linkingPhrases.get(entityId))) {
                if (null == _connections ||
                        null == (e = (Entity) _connections.get(entityId))) {
                    if (null == _genericEntities ||
                            null == (e = (Entity) _genericEntities.get(entityId))) {
                        if (null == _transientEntities ||
                                null == (e = (Entity) _transientEntities.get(entityId))) {
                            if (null == _propositions ||
                                    null == (e = (Entity) _propositions.get(entityId))) {
                                if (null == _resourceGroups ||
                                        null == (e = (Entity) _resourceGroups.get(entityId)))
                                    throw new ItemNotFoundXcp(entityId.toString());
                            }
                        }
                    }
                }
            }
        }
        return e;
    }

    public Concept getRootConceptRef() {
        return _rootConcept;
    }
    /**
     * If no concept with cId is present in the map then ItemNotFoundXcp will be thrown.
     * @param cId ObjectId
     */
    public void setRootConceptRef(ObjectId cId) throws ItemNotFoundXcp {
        // getConceptRef throws for an unknown id and throws NullPointerException for a null one.
        // Because the assignment only happens on success, a failed call leaves the current root
        // and the modified flag unchanged.
        _rootConcept = getConceptRef(cId);
        setModified();
    }
    /** Sets the root concept to null (i.e. no root concept is selected) */
    public void clearRootConceptRef() {
        _rootConcept = null;
        setModified();
    }
    public String getHeaderText() {
        return _headerText;
    }
    public void setHeaderText(String text) {
        _headerText = text;
        setModified();
    }
    public String getFooterText() {
        return _footerText;
    }
    public void setFooterText(String text) {
        _footerText = text;
        setModified();
    }
    /**
     * Rejects duplicates by id, not by object equality. The map back-reference is set only after
     * the concept is in the table, so a rejected concept keeps whatever map it had.
     */
    public void addConceptRef(Concept concept) throws DuplicateElementXcp {
        if (null == concept) throw new NullPointerException("concept");
        if (null == _concepts) {
            _concepts = new ExtHashtable(DEFAULT_CONCEPTS_HASHTABLE_SIZE);
            put(CONCEPTS_KEY, _concepts);
        } else if (_concepts.containsKey(concept.getId()))
            throw new DuplicateElementXcp(concept.toString());
        _concepts.put(concept.getId(), concept);
        concept.setConceptMapRef(this);
    }
    /**
     * getConceptRef
     * @param conceptId ObjectId
     * @return Concept
     */
    public Concept getConceptRef(ObjectId conceptId) throws ItemNotFoundXcp {
        if (null == conceptId) throw new NullPointerException("conceptId");
        Concept c;
        // The assignment inside the condition runs only when the table exists; either a missing
        // table or a missing id throws ItemNotFoundXcp.
        if (null == _concepts || null == (c = (Concept) _concepts.get(conceptId)))
            throw new ItemNotFoundXcp(conceptId.toString());
        else
            return c;
    }
    /**
     * getConceptRefs
     * @return Enumeration
     */
    public Enumeration getConceptRefs() {
        // The enumeration is backed by the live table, so adding or removing concepts while
        // iterating it is unsafe.
        if (null == _concepts)
            return EmptyEnumeration.ENUMERATION;
        else
            return _concepts.elements();
    }
    /**
     * containsConceptRef
     * @param concId ObjectId
     * @return boolean
     */
    public boolean containsConceptRef(ObjectId concId) {
        if (concId != null && _concepts != null) {
            return _concepts.containsKey(concId);
        } else {
            return false;
        }
    }
    public int getNumConcepts() {
        return (_concepts == null) ? 0 : _concepts.size();
    }
    public int getNumLinkingPhrases() {
        return (_linkingPhrases == null) ? 0 : _linkingPhrases.size();
    }
    public int getNumPropositions() {
        return (_propositions == null) ? 0 : _propositions.size();
    }
    /**
     * removeConcept
     * @param conceptId ObjectId
     */
    public void removeConcept(ObjectId conceptId) throws ItemNotFoundXcp {
        if (null == conceptId) throw new NullPointerException("conceptId");
        if (null == _concepts || null == _concepts.remove(conceptId))
            throw new ItemNotFoundXcp(conceptId.toString());
    }

    /**
     * Same pattern as addConceptRef: lazy creation and registration, duplicate check by id, then
     * the back-reference.
     */
    public void addLinkingPhraseRef(LinkingPhrase lp) throws DuplicateElementXcp {
        if (null == lp) throw new NullPointerException("lp");
        if (null == _linkingPhrases) {
            _linkingPhrases = new ExtHashtable(DEFAULT_LINKING_PHRASE_HASHTABLE_SIZE);
            put(LINKING_PHRASES_KEY, _linkingPhrases);
        } else if (_linkingPhrases.containsKey(lp.getId())) throw new DuplicateElementXcp(lp.toString());
        _linkingPhrases.put(lp.getId(), lp);
        lp.setConceptMapRef(this);
    }
    /**
     * getLinkingPhraseRef
     * @param lpId ObjectId
     * @return LinkingPhrase
     */
    public LinkingPhrase getLinkingPhraseRef(ObjectId lpId) throws ItemNotFoundXcp {
        if (null == lpId) throw new NullPointerException("lpId");
        LinkingPhrase lp;
        if (null == _linkingPhrases || null == (lp = (LinkingPhrase) _linkingPhrases.get(lpId)))
            throw new ItemNotFoundXcp(lpId.toString());
        else return lp;
    }
    /**
     * getLinkingPhraseRefs
     * @return Enumeration
     */
    public Enumeration getLinkingPhraseRefs() {
        if (null == _linkingPhrases) return EmptyEnumeration.ENUMERATION; else return _linkingPhrases.elements();
    }
    /**
     * containsLinkingPhraseRef
     * @param lpId ObjectId
     * @return boolean
     */
    public boolean containsLinkingPhraseRef(ObjectId lpId) {
        if (lpId != null && _linkingPhrases != null) {
            return _linkingPhrases.containsKey(lpId);
        } else {
            return false;
        }
    }
    /**
     * removeLinkingPhrase
     * Doesn't do anything with other Connections that would be affected.
     * @param lpId ObjectId
     */
    public void removeLinkingPhrase(ObjectId lpId) throws ItemNotFoundXcp {
        if (null == lpId) throw new NullPointerException("lpId");
        if (null == _linkingPhrases || null == _linkingPhrases.remove(lpId))
            throw new ItemNotFoundXcp(lpId.toString());
    }
    /**
     * getBigNodeRefs
     * Returns both Concepts and LinkingPhrases that have "isBigNode" set to TRUE
     * @return Enumeration
     */
    public Enumeration getBigNodeRefs() {
        // Builds a new vector, so the returned enumeration is a snapshot unaffected by later map
        // edits. Concepts come first, then linking phrases. The capacity is the total node count,
        // the most that can qualify.
        Vector bigNodes =
                new Vector(getNumConcepts() + getNumLinkingPhrases());
        Enumeration en = getConceptRefs();
        Node node;
        while (en.hasMoreElements()) {
            node = (Node) en.nextElement();
            if (node.isBigNode()) bigNodes.addElement(node);
        }
        en = getLinkingPhraseRefs();
        while (en.hasMoreElements()) {
            node = (Node) en.nextElement();
            if (node.isBigNode()) bigNodes.addElement(node);
        }
        return bigNodes.elements();
    }
    /**
     * addConnectionRef
     * @param c Connection
     */
    public void addConnectionRef(Connection c) throws DuplicateElementXcp {
        // Same pattern as addConceptRef, keyed by the connection's id.
        if (null == c) throw new NullPointerException("c");
        if (null == _connections) {
            _connections = new ExtHashtable(DEFAULT_CONNECTIONS_HASHTABLE_SIZE);
            put(CONNECTIONS_KEY, _connections);
        } else if (_connections.containsKey(c.getId())) throw new DuplicateElementXcp(c.toString());
        _connections.put(c.getId(), c);
        c.setConceptMapRef(this);
    }
    /**
     * getConnectionRef
     * @param cId ObjectId
     * @return Connection
     */
    public Connection getConnectionRef(ObjectId cId) throws ItemNotFoundXcp {
        if (null == cId) throw new NullPointerException("cId");
        Connection c;
        if (null == _connections || null == (c = (Connection) _connections.get(cId)))
            throw new ItemNotFoundXcp(cId.toString());
        else return c;
    }
    /**
     * getConnectionRefs
     * @return Enumeration
     */
    public Enumeration getConnectionRefs() {
        if (null == _connections) return EmptyEnumeration.ENUMERATION; else return _connections.elements();
    }
    /**
     * containsConnectionRef
     * @param connId ObjectId
     * @return boolean
     */
    public boolean containsConnectionRef(ObjectId connId) {
        if (connId != null && _connections != null) {
            return _connections.containsKey(connId);
        } else {
            return false;
        }
    }
    /**
     * removeConnection
     * @param connId ObjectId
     */
    public void removeConnection(ObjectId connId) throws ItemNotFoundXcp {
        if (null == connId) throw new NullPointerException("connId");
        if (null == _connections || null == _connections.remove(connId))
            throw new ItemNotFoundXcp(connId.toString());
    }
    /**
     * addPropositionRef
     * @param prop Proposition
     */
    public void addPropositionRef(Proposition prop)
            throws
            DuplicateElementXcp,
            InvalidParameterXcp {
        // Validation runs before the table is created, so a rejected proposition leaves the map
        // untouched.
        if (null == prop)
            throw new NullPointerException("prop");
        //make sure the proposition isn't empty and all the connections it
        //references are present in the map
        Enumeration en = prop.getConnectionRefs();
        // A proposition with no connections is rejected as empty.
        if (!en.hasMoreElements())
            throw new InvalidParameterXcp(
                    "Proposition is empty");
        Connection conn;
        String msg;
        while (en.hasMoreElements()) {
            conn = (Connection) en.nextElement();
            // Presence is checked by connection id only. On a miss, the message names the labels
            // of both ends, for example "Connection not present in map [Dog: Animal]".
            if (!containsConnectionRef(conn.getId())) {
                msg = "Connection not present in map ["
                        + conn.getFirstNodeRef().getLabel() +
                        ": "
                        + conn.getSecondNodeRef().getLabel()
                        + "]";
                throw new InvalidParameterXcp(msg);
            }
        }
        if (null == _propositions) {
            _propositions = new ExtHashtable(DEFAULT_PROPOSITIONS_HASHTABLE_SIZE);
            put(PROPOSITIONS_KEY, _propositions);
        } else if (_propositions.contains(prop) || _propositions.containsKey(prop.getId()))
            throw new
                    DuplicateElementXcp(prop.toString());
        _propositions.put(prop.getId(), prop);
        prop.setConceptMapRef(this);
    }
    /**
     * getPropositionRef
     * @param pId ObjectId
     * @return Proposition
     */
    public Proposition getPropositionRef(ObjectId pId) throws ItemNotFoundXcp {
        if (null == pId) throw new NullPointerException("pId");
        // update propositions before search, if needed
        if (!_propositionListUpdated) {
            updatePropositionList();
            _propositionListUpdated = true;
        }
        Proposition p;
        if (null == _propositions || null == (p = (Proposition) _propositions.get(pId)))
            throw new ItemNotFoundXcp(pId.toString());
        else return p;
    }
    /**
     * getPropositionRefs
     * @return Enumeration
     */
    public Enumeration getPropositionRefs() {
        if (!_propositionListUpdated) {
            updatePropositionList();
            _propositionListUpdated = true;
        }
        if (null == _propositions) return EmptyEnumeration.ENUMERATION; else return _propositions.elements();
    }
    /**
     * containsPropositionRef
     * @param propId ObjectId
     * @return boolean
     */
    public boolean containsPropositionRef(ObjectId propId) {
        // A null id returns false before any reconciliation is triggered.
        if (propId == null) return false;
        if (!_propositionListUpdated) {
            updatePropositionList();
            _propositionListUpdated = true;
        }
        if (_propositions != null && !_propositions.isEmpty()) {
            return _propositions.containsKey(propId);
        } else { return false; }
    }
    /*
     * containsPropositionRef
     * @param prop Proposition
     * @return boolean
     */
    public boolean containsPropositionRef(Proposition prop) {
        if (!_propositionListUpdated) {
            updatePropositionList();
            _propositionListUpdated = true;
        }
        if (_propositions != null && !_propositions.isEmpty()) {
            // Matches by value equality (equals) rather than by id.
            return _propositions.contains(prop);
        } else { return false; }
    }
    /**
     * removeProposition
     * @param propId ObjectId
     */
    public void removeProposition(ObjectId propId) throws ItemNotFoundXcp {
        if (null == propId) throw new NullPointerException("propId");
        // Removes without reconciling first, and does not touch any PROP_REF lists on the
        // proposition's connections.
        if (null == _propositions || null == _propositions.remove(propId))
            throw new ItemNotFoundXcp(propId.toString());
    }
    /**
     * addResourceGroupRef
     * @param rg ResourceGroup
     */
    public void addResourceGroupRef(ResourceGroup rg) throws DuplicateElementXcp {
        // Unlike the other add methods, duplicates are found by value equality (contains) rather
        // than by id, and no back-reference to this map is set on the group.
        if (null == rg) throw new NullPointerException("rg");
        if (null == _resourceGroups) {
            _resourceGroups = new ExtHashtable(DEFAULT_RESOURCE_GROUPS_HASHTABLE_SIZE);
            put(RESOURCE_GROUPS_KEY, _resourceGroups);
        } else if (_resourceGroups.contains(rg))
            throw new DuplicateElementXcp(rg.toString());
        _resourceGroups.put(rg.getId(), rg);
    }
    /**
     * getResourceGroupRef
     * @param rgId ObjectId
     * @return ResourceGroup
     */
    public ResourceGroup getResourceGroupRef(ObjectId rgId) throws ItemNotFoundXcp {
        if (null == rgId) throw new NullPointerException("rgId");
        ResourceGroup rg;
        if (null == _resourceGroups || null == (rg = (ResourceGroup) _resourceGroups.get(rgId)))
            throw new ItemNotFoundXcp(rgId.toString());
        else return rg;
    }
    /**
     * getResourceGroupRefs
     * @return Enumeration
     */
    public Enumeration getResourceGroupRefs() {
        if (null == _resourceGroups) return EmptyEnumeration.ENUMERATION; else return _resourceGroups.elements();
    }
    /**
     * removeResourceGroup
     * @param resourceGroupId ObjectId
     */
    public void removeResourceGroup(ObjectId resourceGroupId)
            throws ItemNotFoundXcp {
        if (null == resourceGroupId)
            throw new NullPointerException("resourceGroupId");
        if (null == _resourceGroups
                || null == _resourceGroups.remove(resourceGroupId))
            throw new ItemNotFoundXcp(resourceGroupId.toString());
    }
    public void addGenericEntityRef(Entity entity)
            throws DuplicateElementXcp {
        if (null == entity)
            throw new NullPointerException("entity");
        if (null == _genericEntities) {
            _genericEntities = new ExtHashtable(DEFAULT_GENERIC_ENTITIES_HASHTABLE_SIZE);
            put(GENERIC_ENTITIES_KEY, _genericEntities);
        } else if (_genericEntities.containsKey(entity.getId()))
            throw new DuplicateElementXcp(entity.toString());
        _genericEntities.put(entity.getId(), entity);
    }
    /**
     * Returns false for a null id or a missing table instead of throwing.
     */
    public boolean containsGenericEntityRef(ObjectId entityId) {
        if ((null != entityId)
                && (null != _genericEntities)
                && (null != _genericEntities.get(entityId))) {
            return true;
        } else {
            return false;
        }
    }
    public Entity getGenericEntityRef(ObjectId entityId) throws ItemNotFoundXcp {
        if (null == entityId)
            throw new NullPointerException("entityId");
        Entity e;
        if ((null == _genericEntities) ||
                (null == (e = (Entity) _genericEntities.get(entityId))))
            throw new ItemNotFoundXcp(entityId.toString());
        else
            return e;
    }
    public Enumeration getGenericEntityRefs() {
        if (null == _genericEntities)
            return EmptyEnumeration.ENUMERATION;
        else
            return _genericEntities.elements();
    }
    public int getNumGenericEntities() {
        return (_genericEntities == null) ? 0 : _genericEntities.size();
    }
    public void removeGenericEntity(ObjectId entityId) throws ItemNotFoundXcp {
        if (null == entityId)
            throw new NullPointerException("entityId");
        if ((null == _genericEntities)
                || (null == _genericEntities.remove(entityId)))
            throw new ItemNotFoundXcp(entityId.toString());
    }
    /**
     * The table is created on demand but never put into the store, so its entries exist only in
     * memory for this object.
     */
    public void addTransientEntityRef(Entity entity)
            throws DuplicateElementXcp {
        if (null == entity)
            throw new NullPointerException("entity");
        if (null == _transientEntities) {
            _transientEntities = new ExtHashtable(DEFAULT_TRANSIENT_ENTITIES_HASHTABLE_SIZE);
        } else if (_transientEntities.containsKey(entity.getId()))
            throw new DuplicateElementXcp(entity.toString());
        _transientEntities.put(entity.getId(), entity);
    }
    public boolean containsTransientEntityRef(ObjectId entityId) {
        if ((null != entityId)
                && (null != _transientEntities)
                && (null != _transientEntities.get(entityId))) {
            return true;
        } else {
            return false;
        }
    }
    public Entity getTransientEntityRef(ObjectId entityId) throws ItemNotFoundXcp {
        if (null == entityId)
            throw new NullPointerException("entityId");
        Entity e;
        if ((null == _transientEntities) ||
                (null == (e = (Entity) _transientEntities.get(entityId))))
            throw new ItemNotFoundXcp(entityId.toString());
        else
            return e;
    }
    public Enumeration getTransientEntityRefs() {
        if (null == _transientEntities)
            return EmptyEnumeration.ENUMERATION;
        else
            return _transientEntities.elements();
    }
    public int getNumTransientEntities() {
        return (_transientEntities == null) ? 0 : _transientEntities.size();
    }
    public void removeTransientEntity(ObjectId entityId) throws ItemNotFoundXcp {
        if (null == entityId)
            throw new NullPointerException("entityId");
        if ((null == _transientEntities)
                || (null == _transientEntities.remove(entityId)))
            throw new ItemNotFoundXcp(entityId.toString());
    }
    public void removeAllData() {
        // The parent's data is cleared first. The tables are then emptied in place rather than set
        // to null, so the same instances stay registered in the store. Predefined linking-phrase
        // texts and the header and footer texts are left as they are.
        super.removeAllData();
        _rootConcept = null;
        setModified();
        if (null != _concepts) _concepts.clear();
        if (null != _linkingPhrases) _linkingPhrases.clear();
        if (null != _connections) _connections.clear();
        if (null != _propositions) _propositions.clear();
        if (null != _resourceGroups) _resourceGroups.clear();
        if (null != _genericEntities) _genericEntities.clear();
        if (null != _transientEntities) _transientEntities.clear();
    }
    public void updateTransients()
            throws
            IncompatibleVersionXcp,
            EssentialFieldMissingXcp,
            VersionMismatchXcp {
        try {
            // The parent is restored first, then each field is re-read from the store. A stored
            // value of the wrong type causes a ClassCastException, which is reported as
            // IncompatibleVersionXcp. _transientEntities and _propositionListUpdated are not
            // touched here.
            super.updateTransients();
            _predefinedLinkingPhraseTexts = (ExtVector)
                    get(PREDEFINED_LINKING_PHRASE_TEXTS_KEY);
            _rootConcept = (Concept) get(ROOT_CONCEPT_KEY);
            _concepts = (ExtHashtable) get(CONCEPTS_KEY);
            _linkingPhrases = (ExtHashtable) get(LINKING_PHRASES_KEY);
            _connections = (ExtHashtable) get(CONNECTIONS_KEY);
            _propositions = (ExtHashtable) get(PROPOSITIONS_KEY);
            _resourceGroups = (ExtHashtable) get(RESOURCE_GROUPS_KEY);
            _genericEntities = (ExtHashtable) get(GENERIC_ENTITIES_KEY);

            _headerText = (String) get(HEADER_TEXT_KEY);
            _footerText = (String) get(FOOTER_TEXT_KEY);

        } catch (ClassCastException e) {
            throw new IncompatibleVersionXcp();
        }
    }
    /**
     * makeConsistent
     * Restores the back references of the graphical representations and
     * rebuilds the incoming and outgoing connection lists of all nodes.
     */
    public void makeConsistent() throws Exception {
        // Each graphical representation is cast to GraphicalConceptMap and pointed back at this
        // map.
        Enumeration enumGCMap = getGraphicalRepRefs();
        GraphicalConceptMap gCMap;
        while (enumGCMap.hasMoreElements()) {
            gCMap = (GraphicalConceptMap) enumGCMap.nextElement();
            gCMap.setConceptMapRef(this);
        }
        // Iterate through concepts, and for each concept's
        // GraphicalConcepts, call the GraphicalConcept's
        // setConceptRef method.
        Enumeration enumConcepts = getConceptRefs();
        Concept concept;
        // for each concept
        while (enumConcepts.hasMoreElements()) {
            concept = (Concept) enumConcepts.nextElement();
            // Every graphical concept is pointed back at its own Concept, and below, every
            // graphical linking phrase at its LinkingPhrase.
            Enumeration enumGConcepts = concept.getGraphicalRepRefs();
            GraphicalConcept gConcept;
            // for each concept's graphical concepts
            while (enumGConcepts.hasMoreElements()) {
                gConcept = (GraphicalConcept) enumGConcepts.nextElement();
                gConcept.setConceptRef(concept);
            }
        }
        Enumeration enumLinkingPhrases = getLinkingPhraseRefs();
        LinkingPhrase linkingPhrase;
        // for each LinkingPhrase
        while (enumLinkingPhrases.hasMoreElements()) {
            linkingPhrase = (LinkingPhrase) enumLinkingPhrases.nextElement();
            Enumeration enumGLinkingPhrases = linkingPhrase.getGraphicalRepRefs();
            GraphicalLinkingPhrase gLinkingPhrase;
            // for each LinkingPhrase's graphical linking phrases
            while (enumGLinkingPhrases.hasMoreElements()) {
                gLinkingPhrase =
                        (GraphicalLinkingPhrase) enumGLinkingPhrases.nextElement();
                gLinkingPhrase.setLinkingPhraseRef(linkingPhrase);
            }
        }
        // Iterate through concepts, and clear incoming
        // and outgoing connections.
        Enumeration en = getConceptRefs();
        Concept c;
        while (en.hasMoreElements()) {
            c = (Concept) en.nextElement();
            c.removeAllIncomingConnections();
            c.removeAllOutgoingConnections();
        }

        // Clear all incoming and outgoing connections from LinkingPhrases
        Enumeration en1 = getLinkingPhraseRefs();
        LinkingPhrase l;
        while (en1.hasMoreElements()) {
            l = (LinkingPhrase) en1.nextElement();
            l.removeAllIncomingConnections();
            l.removeAllOutgoingConnections();
        }
        // Each connection is added as outgoing on its first node and as incoming on its second.
        // For A -c-> B, c ends up in A's outgoing list and B's incoming list.
        Enumeration en2 = getConnectionRefs();
        Connection connection;
        Node n;
        while (en2.hasMoreElements()) {
            connection = (Connection) en2.nextElement();
            n = connection.getFirstNodeRef();
            try {
                n.addOutgoingConnectionRef(connection);
            } catch (DuplicateElementXcp xcp) {
                System.out.println("Didn't expect a DuplicateElementXcp while " +
                        "adding outgoing connection.");
                xcp.printStackTrace();
            } catch (Exception xcp) {
                xcp.printStackTrace();
                // re-throw
                throw xcp;
            }
            n = connection.getSecondNodeRef();
            try {
                n.addIncomingConnectionRef(connection);
            } catch (DuplicateElementXcp xcp) {
                System.out.println("Didn't expect a DuplicateElementXcp while " +
                        "adding incoming connection.");
                xcp.printStackTrace();
            } catch (Exception xcp) {
                xcp.printStackTrace();
                // re-throw
                throw xcp;
            }
        }
    }
    /**
     * updateHashtable
     */
    public void updateHashtable() {
        // Only the root concept and the header and footer texts are written here. The tables need
        // no put because each was registered when it was created and is edited in place. A null
        // field removes its key, so a stale value is not kept.
        super.updateHashtable();
        if (null != _rootConcept) put(ROOT_CONCEPT_KEY, _rootConcept);
        else remove(ROOT_CONCEPT_KEY);

        if (null != _headerText)
            put(HEADER_TEXT_KEY, _headerText);
        else
            remove(HEADER_TEXT_KEY);
        if (null != _footerText)
            put(FOOTER_TEXT_KEY, _footerText);
        else
            remove(FOOTER_TEXT_KEY);
    }
    /**
     * Produces "ConceptMap:<id>:<number of graphical reps>:" and a newline, then one tab-prefixed
     * line per concept, connection and proposition. Linking phrases are not listed. Because
     * getPropositionRefs is called, printing may trigger proposition reconciliation.
     */
    public String prettyPrint() {
        StringBuffer sb = new StringBuffer();
        sb.append("ConceptMap:");
        sb.append(getId().toString());
        sb.append(":");
        sb.append(getNumGraphicalReps());
        sb.append(":");
        sb.append("\n");
        Enumeration concepts = getConceptRefs();
        Concept con;
        while (concepts.hasMoreElements()) {
            con = (Concept) concepts.nextElement();
            sb.append("\t");
            sb.append(con.prettyPrint());
        }
        Enumeration connections = getConnectionRefs();
        Connection conn;
        while (connections.hasMoreElements()) {
            conn = (Connection) connections.nextElement();
            sb.append("\t");
            sb.append(conn.prettyPrint());
        }
        Enumeration propositions = getPropositionRefs();
        Proposition prop;
        while (propositions.hasMoreElements()) {
            prop = (Proposition) propositions.nextElement();
            sb.append("\t");
            sb.append(prop.prettyPrint());
        }
        sb.append("\n");
        return sb.toString();
    }

    /**
     * Each element of the result is one path: a Vector of Connections ordered from node toward a
     * concept downstream. Each call starts with a fresh visited list.
     */
    public static Enumeration getOutgoingConnectionsTree(Node node) {
        Vector vAux = getConnectionsTree(node, new Vector(), true);
        return vAux.elements();
    }

    public static Vector getOutgoingConnectionsTreeVector(Node node) {
        return getConnectionsTree(node, new Vector(), true);
    }

    /**
     * Upstream variant: each path ends with the connection entering node, so it reads from the
     * source concept to node.
     */
    public static Enumeration getIncomingConnectionsTree(Node node) {
        Vector vAux = getConnectionsTree(node, new Vector(), false);
        return vAux.elements();
    }

    public static Vector getIncomingConnectionsTreeVector(Node node) {
        return getConnectionsTree(node, new Vector(), false);
    }
    /**
     * Maps each entity's selected graphical representation id to the entity's id, both as strings.
     * Connections found both in the table and through a node's lists simply overwrite the same
     * entry. Returns null rather than an empty table when nothing was added.
     */
    public Hashtable getGraphicalEntityMapping() {
        Hashtable ht = new Hashtable();
        Enumeration en = getConceptRefs();
        while (en.hasMoreElements()) {
            addNodeObjectsToGraphicalEntityMapping((Entity) en.nextElement(), ht);
        }
        en = getLinkingPhraseRefs();
        while (en.hasMoreElements()) {
            addNodeObjectsToGraphicalEntityMapping((Entity) en.nextElement(), ht);
        }
        en = getConnectionRefs();
        while (en.hasMoreElements()) {
            addNodeObjectsToGraphicalEntityMapping((Entity) en.nextElement(), ht);
        }
        en = getGenericEntityRefs();
        while (en.hasMoreElements()) {
            addNodeObjectsToGraphicalEntityMapping((Entity) en.nextElement(), ht);
        }
        en = getTransientEntityRefs();
        while (en.hasMoreElements()) {
            addNodeObjectsToGraphicalEntityMapping((Entity) en.nextElement(), ht);
        }
        if (ht.isEmpty()) {
            return null;
        } else {
            return ht;
        }
    }
    /**
     * Adds the entry for e and then recurses. A Node contributes its resource groups, transient
     * resource groups, and incoming and outgoing connections; a ResourceGroup contributes its
     * resource links and transient resource links. A null entity or table is ignored.
     */
    protected void addNodeObjectsToGraphicalEntityMapping(Entity e, Hashtable ht) {
        if ((e != null) && (ht != null)) {
            GraphicalEntity ge = e.getSelectedGraphicalRepRef();
            String geId = ge.getId().toString();
            String eId = e.getId().toString();
            // here is where we add to the hash table
            ht.put(geId, eId);
            // now we have to analyze nodes and resource groups
            if (e instanceof Node) {
                Node n = (Node) e;
                Enumeration en = n.getResourceGroupRefs();
                while (en.hasMoreElements()) {
                    addNodeObjectsToGraphicalEntityMapping((Entity) en.nextElement(), ht);
                }
                en = n.getTransientResourceGroupRefs();
                while (en.hasMoreElements()) {
                    addNodeObjectsToGraphicalEntityMapping((Entity) en.nextElement(), ht);
                }
                en = n.getIncomingConnectionRefs();
                while (en.hasMoreElements()) {
                    addNodeObjectsToGraphicalEntityMapping((Entity) en.nextElement(), ht);
                }
                en = n.getOutgoingConnectionRefs();
                while (en.hasMoreElements()) {
                    addNodeObjectsToGraphicalEntityMapping((Entity) en.nextElement(), ht);
                }
            } else if (e instanceof ResourceGroup) {
                ResourceGroup rg = (ResourceGroup) e;
                Enumeration erl = rg.getResourceLinkRefs();
                while (erl.hasMoreElements()) {
                    addNodeObjectsToGraphicalEntityMapping((Entity) erl.nextElement(), ht);
                }
                erl = rg.getTransientResourceLinkRefs();
                while (erl.hasMoreElements()) {
                    addNodeObjectsToGraphicalEntityMapping((Entity) erl.nextElement(), ht);
                }
            }
        }
    }

    /**
     * Reconciles the stored propositions with those derived from the current connections, and
     * returns true if any were added or removed. For example, with A -c1-> "is" -c2-> B and an
     * empty table, the derived path [c1, c2] becomes one proposition, it is added, and both c1 and
     * c2 get that proposition in their PROP_REF list.
     */
    protected boolean updatePropositionList() {
        Vector currentMapProps = listPropositions();
        Vector storedMapProps = new Vector(getNumPropositions());
        Vector userAddedProps = new Vector();
        boolean modified = false;

        // If old propositions are present we see if they are still
        // present (valid) on the map and if there are new ones.
        if ((_propositions != null) && !_propositions.isEmpty()) {
            Enumeration en = _propositions.elements();
            Proposition prop;
            while (en.hasMoreElements()) {
                prop = (Proposition) en.nextElement();
                // A proposition without a "USER_CREATED" entry is treated as derived and is judged
                // against the path list. One with the entry is kept as long as its connections
                // still exist.
                if (prop.get("USER_CREATED") == null) {
                    storedMapProps.add(prop);
                } else {
                    userAddedProps.add(prop);
                }
            }

            // we identify if we have props that doesn't belong anymore
            // to the map, if so we remove them.
            // If any user created prop gets invalid we delete it.
            if (!storedMapProps.isEmpty()) {
                // The clone keeps storedMapProps intact; after removeAll (by equals), vAux holds
                // only derived propositions that no longer match any current path, and those are
                // dropped.
                Vector vAux = (Vector) storedMapProps.clone();
                vAux.removeAll(currentMapProps);
                if (!vAux.isEmpty()) {
                    Enumeration en1 = vAux.elements();
                    while (en1.hasMoreElements()) {
                        prop = (Proposition) en1.nextElement();
                        _propositions.remove(prop.getId());
                        modified = true;
                    }
                }
            }

            // some new propositions are added.
            en = currentMapProps.elements();
            while (en.hasMoreElements()) {
                prop = (Proposition) en.nextElement();
                // Value equality keeps the stored instance, so a stored proposition equal to a
                // freshly built one is retained and the new object is discarded. Failures from
                // addPropositionRef are printed and skipped.
                if (!_propositions.contains(prop)) {
                    try {
                        addPropositionRef(prop);
                        modified = true;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } else { // first time this map is getting propositions.
            // all current propositions are added to this map.
            Enumeration en = currentMapProps.elements();
            // Two equal paths would make addPropositionRef throw DuplicateElementXcp on the second
            // one; that error is printed and the loop goes on.
            Proposition prop;
            while (en.hasMoreElements()) {
                prop = (Proposition) en.nextElement();
                try {
                    addPropositionRef(prop);
                    modified = true;
                } catch (DuplicateElementXcp ex) {
                    ex.printStackTrace();
                } catch (InvalidParameterXcp ipex) {
                    ipex.printStackTrace();
                }
            }
        }

        // now we verify if our user props are still valid.
        if (!userAddedProps.isEmpty()) {
            Enumeration en = userAddedProps.elements();
            Proposition prop;
            while (en.hasMoreElements()) {
                prop = (Proposition) en.nextElement();
                // A user-created proposition survives only while every one of its connections is
                // still in the map.
                if (!isPropositionValid(prop)) {
                    try {
                        removeProposition(prop.getId());
                        modified = true;
                    } catch (ItemNotFoundXcp ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        // finally, all propositions backpointers are updated
        String key = "PROP_REF";
        if (_propositions != null) {
            Enumeration props = _propositions.elements();
            Proposition prop;
            Enumeration en;
            Connection conn;
            while (props.hasMoreElements()) {
                prop = (Proposition) props.nextElement();
                en = prop.getConnectionRefs();
                while (en.hasMoreElements()) {
                    conn = (Connection) en.nextElement();
                    Vector vAux = (Vector) conn.getTrans(key);
                    if (vAux == null) {
                        vAux = new Vector();
                        conn.putTrans(key, vAux);
                    }
                    if (!vAux.contains(prop)) vAux.add(prop);
                }
            }
        }

        return modified;
    }

    /**
     * Collects every path from node to a concept in the given direction, passing only through
     * linking phrases. A connection ending at a concept becomes a one-element path. A connection
     * ending at a linking phrase not yet visited is marked visited, and the paths found beyond it
     * are each extended by it. Ends of other kinds, and connections already visited, add nothing,
     * which stops cycles among linking phrases.
     */
    private static Vector getConnectionsTree(Node node,
                                             Vector visitedConns,
                                             boolean downstream) {
        Vector connections = new Vector();
        Connection conn;
        Node nodeAux;
        Enumeration en = downstream ?
                node.getOutgoingConnectionRefs() : node.getIncomingConnectionRefs();
        while (en.hasMoreElements()) {
            conn = (Connection) en.nextElement();
            nodeAux = downstream ?
                    conn.getSecondNodeRef() : conn.getFirstNodeRef();
            if (nodeAux instanceof Concept) {
                Vector connPath = new Vector(1);
                connPath.add(conn);
                connections.add(connPath);
            } else if (nodeAux instanceof LinkingPhrase &&
                    !visitedConns.contains(conn)) {
                // The connection is marked on the caller's vector, so later siblings at this level
                // see it. The clone passed down keeps marks made deeper in this branch from
                // leaking back into sibling branches.
                visitedConns.add(conn);
                Vector moreConns =
                        getConnectionsTree(nodeAux,
                                (Vector) visitedConns.clone(),
                                downstream);
                for (int i = 0; i < moreConns.size(); i++) {
                    Vector vAux = (Vector) moreConns.elementAt(i);
                    if (!vAux.isEmpty()) {
                        Vector connPath = new Vector(vAux.size() + 1);
                        // Downstream, conn goes first. Example: with A -c1-> lp, lp -c2-> B and lp
                        // -c3-> C, starting at A gives [[c1, c2], [c1, c3]]. Upstream from B, c1
                        // is placed before c2, giving [[c1, c2]].
                        if (downstream) {
                            connPath.add(conn);
                            connPath.addAll(vAux);
                        } else {
                            connPath.addAll(vAux);
                            connPath.add(conn);
                        }
                        connections.add(connPath);
                    }
                }
            }
        }
        return connections;
    }
    /**
     * Turns every downstream path from every concept into a new Proposition. A path the
     * Proposition constructor rejects is printed and skipped. The vector starts at the
     * linking-phrase count and grows by 10.
     */
    private Vector listPropositions() {
        Vector props = new Vector(getNumLinkingPhrases(), 10);
        Enumeration concepts = getConceptRefs();
        Vector v;
        Concept conc;
        Proposition prop;
        while (concepts.hasMoreElements()) {
            conc = (Concept) concepts.nextElement();
            Enumeration conns = getOutgoingConnectionsTree(conc);
            while (conns.hasMoreElements()) {
                v = (Vector) conns.nextElement();
                try {
                    prop = new Proposition(v);
                    props.add(prop);
                } catch (InvalidParameterXcp ex) {
                    ex.printStackTrace();
                }
            }
        }
        return props;
    }
    /**
     * Returns true only if every connection id of prop is still in the connections table, and
     * stops at the first missing one. A proposition with no connections counts as valid.
     */
    private boolean isPropositionValid(Proposition prop) {
        boolean valid = true;
        Connection conn;
        Enumeration en = prop.getConnectionRefs();
        while (en.hasMoreElements() && valid) {
            conn = (Connection) en.nextElement();
            valid = valid && containsConnectionRef(conn.getId());
        }
        return valid;

    }
    private static final long serialVersionUID = -7411283880825996798L;
}
