/*
 * Builds a keyword index over the concepts of one concept map and can save it or print it. process
 * walks every concept, gathers its outgoing and incoming link hops through linking phrases and its
 * resource groups, wraps them in a ConceptEntry, and files that entry under each keyword of its
 * label. The index maps keywords to vectors of entries and is the state that get, dump and the
 * enumerators read. store writes the whole object with Java serialization to a file named after
 * the resource id.
 */
package nlk.indexer.cbr;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.Connection;
import nlk.base.LinkingPhrase;
import nlk.base.ObjectId;

public class MapEntries implements Serializable
{
    /**
     * Maps each keyword, lowercased by ConceptEntry.getKeywords, to a Vector of ConceptEntry; one
     * entry object sits in the vector of every keyword its label contains.
     */
    private Hashtable _entries;

    private String    _sid;
    private String    _pid;
    private String    _rid;

    // number of keyword entries added
    private int       _numEntries;

    /**
     * Leaves the index empty; entries appear only after process runs.
     */
    public MapEntries(String s, String p, String r)
    {
        _sid = s;
        _pid = p;
        _rid = r;
        _entries = new Hashtable();
    }

    /**
     * The id r is used only in the stored resource-id string; process reads the resource id from
     * the map itself and uses s and p as the server and project ids.
     */
    public MapEntries(ObjectId s, ObjectId p, ObjectId r, ConceptMap cm)
    {
        this(s.toString(), p.toString(), r.toString());

        process(cm, s, p);
    }

    public void store(String path)
    {
        try
        {
            // The file name is path, a separator, the resource id and .dat; for example, path data
            // with rid r7 gives data/r7.dat on Unix.
            String filename = path + File.separator + _rid + ".dat";
            ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(filename));
            // Writing this serializes every object reachable from the index; failures are printed
            // and not reported to the caller.
            oos.writeObject(this);
            oos.flush();
            oos.close();
        }
        catch (IOException ioe)
        {
            System.err.println("MapEntries.store: Error writing file to " + path + _rid + ".dat : " + ioe);
            ioe.printStackTrace();
        }
    }

    public void process(ConceptMap cmap, ObjectId serverId, ObjectId projectId)
    {
        ObjectId resourceId = cmap.getResourceInfoRef().getResourceId();

        Enumeration allConcepts = cmap.getConceptRefs();
        while (allConcepts.hasMoreElements())
        {
            Concept concept = (Concept) allConcepts.nextElement();

            ObjectId conceptId = concept.getId();
            // Line breaks in the label become spaces, so each label takes one line when dump
            // writes its line-oriented files.
            String conceptLabel = concept.getLabel().replace('\r', ' ').replace('\n', ' ');

            HashSet outLinks = getOutLinks(concept);
            HashSet inLinks = getInLinks(concept);

            // Check for all ResourceGroups that are linked to this Concept
            HashSet resourceGroups = new HashSet();
            Enumeration rge = concept.getResourceGroupRefs();
            while (rge.hasMoreElements())
                resourceGroups.add(rge.nextElement());

            // Make a key
            String conceptKey = conceptId.toString() + resourceId.toString() + serverId.toString();

            ConceptEntry ce = new ConceptEntry(conceptId, conceptLabel, serverId, projectId, resourceId, outLinks, inLinks, resourceGroups);
            // stash the entry under each keyword in the label
            HashSet hs = ConceptEntry.getKeywords(conceptLabel);
            for (Iterator iterator = hs.iterator(); iterator.hasNext();)
            {
                String keyword = (String) iterator.next();
                addEntry(keyword, ce);
                _numEntries++;
            }
        }
    }

    /**
     * Fetches or creates the keyword's vector and appends without a duplicate check, so processing
     * the same map twice lists each entry twice.
     */
    private void addEntry(String keyword, ConceptEntry conceptEntry)
    {
        Vector entriesPerKeyword = (Vector) _entries.get(keyword);
        if (entriesPerKeyword == null)
        {
            entriesPerKeyword = new Vector();
        }
        entriesPerKeyword.add(conceptEntry);
        _entries.put(keyword, entriesPerKeyword);
    }

    /**
     * The elements are the per-keyword Vectors, not single ConceptEntry objects.
     */
    public Enumeration getEntries()
    {
        return _entries.elements();
    }

    public Iterator getEntryIterator()
    {
        return _entries.values().iterator();
    }

    /**
     * Lookups are exact and case-sensitive against lowercased keys, so Water finds nothing where
     * water does; an unknown keyword returns null.
     */
    public Vector get(String keyword)
    {
        System.out.println("In MapEntries.get " + keyword);
        if (_entries == null)
        {
            System.out.println("Entries are null");
            return null;
        }

        Vector entriesPerKeyword = (Vector) _entries.get(keyword);
        if (entriesPerKeyword != null)
        {
            System.out.println("Entries are not null with " + entriesPerKeyword.size() + " elements.");
        }
        return entriesPerKeyword;
    }

    public int getNumEntries()
    {
        return _numEntries;
    }

    public Enumeration getKeys()
    {
        return _entries.keys();
    }

    /**
     * Colons in the server id become the letter a before the three ids are joined; for example,
     * host:80, p1 and r7 give hosta80p1r7.
     */
    public String getKey()
    {
        return _sid.replace(':', 'a') + _pid + _rid;
    }

    /**
     * Walks two hops, from concept to linking phrase to concept, producing one LinkAndConcept per
     * phrase-target pair. For example, A links by causes to B and C, which gives two items. The
     * casts require these nodes to be a LinkingPhrase and then a Concept; anything else throws
     * ClassCastException.
     */
    private static HashSet getOutLinks(Concept c)
    {
        HashSet outLinks = new HashSet();
        Enumeration outgoingConnectionsCL = c.getOutgoingConnectionRefs();
        while (outgoingConnectionsCL.hasMoreElements())
        {
            Connection connectionCL = (Connection) outgoingConnectionsCL.nextElement();
            LinkingPhrase linkingPhrase = (LinkingPhrase) connectionCL.getSecondNodeRef();
            ObjectId linkingPhraseId = linkingPhrase.getId();
            String linkingPhraseLabel = linkingPhrase.getLabel().replace('\r', ' ').replace('\n', ' ');
            Enumeration outgoingConnectionsLC = linkingPhrase.getOutgoingConnectionRefs();
            while (outgoingConnectionsLC.hasMoreElements())
            {
                Connection connectionLC = (Connection) outgoingConnectionsLC.nextElement();
                Concept concept = (Concept) connectionLC.getSecondNodeRef();
                ObjectId conceptId = concept.getId();
                String conceptLabel = concept.getLabel().replace('\r', ' ').replace('\n', ' ');
                LinkAndConcept linkAndConcept = new LinkAndConcept(linkingPhraseId, conceptId, linkingPhraseLabel, conceptLabel);
                outLinks.add(linkAndConcept);
            }
        }
        return outLinks;
    }

    /**
     * Mirrors getOutLinks against the direction of the arrows, taking the first node of each
     * incoming connection to reach the phrase and then the source concept.
     */
    private static HashSet getInLinks(Concept c)
    {
        HashSet inLinks = new HashSet();
        Enumeration incomingConnectionsLC = c.getIncomingConnectionRefs();
        while (incomingConnectionsLC.hasMoreElements())
        {
            Connection connectionLC = (Connection) incomingConnectionsLC.nextElement();
            LinkingPhrase linkingPhrase = (LinkingPhrase) connectionLC.getFirstNodeRef();
            ObjectId linkingPhraseId = linkingPhrase.getId();
            String linkingPhraseLabel = linkingPhrase.getLabel().replace('\r', ' ').replace('\n', ' ');
            Enumeration incomingConnectionsCL = linkingPhrase.getIncomingConnectionRefs();
            while (incomingConnectionsCL.hasMoreElements())
            {
                Connection connectionCL = (Connection) incomingConnectionsCL.nextElement();
                Concept concept = (Concept) connectionCL.getFirstNodeRef();
                ObjectId conceptId = concept.getId();
                String conceptLabel = concept.getLabel().replace('\r', ' ').replace('\n', ' ');
                LinkAndConcept linkAndConcept = new LinkAndConcept(linkingPhraseId, conceptId, linkingPhraseLabel, conceptLabel);
                inLinks.add(linkAndConcept);
            }
        }
        return inLinks;
    }

    /**
     * Goes through the index by keyword, so an entry filed under k keywords is written k times to
     * each file.
     */
    public void dump(BufferedWriter conceptFile, BufferedWriter linkFile, BufferedWriter propFile) throws IOException
    {
        boolean printed = false;

        Enumeration e = _entries.elements();
        while (e.hasMoreElements())
        {
            Object obj = e.nextElement();
            try
            {
                Vector ceVec = (Vector) obj;
                for (int i = 0; i < ceVec.size(); i++)
                {
                    ConceptEntry ce = (ConceptEntry) ceVec.get(i);
                    ce.dump(conceptFile, linkFile, propFile);
                }
            }
            catch (ClassCastException cce)
            {
                System.out.println("MapEntries::dump ClassCastException " + cce);
                // The message prints for every bad vector, but the stack trace is printed only for
                // the first one.
                if (!printed)
                {
                    cce.printStackTrace();
                    printed = true;
                }
            }
        }
    }
}
