package nlk.indexer;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import nlk.base.ConceptMap;
import nlk.base.LinkingPhrase;
import nlk.base.MIMEType;
import nlk.base.Node;
import nlk.base.ObjectId;
import nlk.base.Proposition;
import nlk.base.ResourceInfo;
import nlk.exception.resio.ResioXcp;
import nlk.resio.PrivServer;
import nlk.resio.ProjectManager;
import nlk.resio.ResourceHelper;
import nlk.util.GeneralUtils;

import org.apache.lucene.document.DateTools;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.Term;

/**
 * The indexing job of one resource, run by a ThreadPool: reads the resource's information (and,
 * for a concept map, the map) from this server, builds its Lucene documents and puts them in the
 * CMIndex in place of the resource's old ones.
 * <p>
 * Fields of a resource document: rid, sid (':' written 'a'), pid, parents (every folder above),
 * folderPath, server, title, desc, keyword, author, creator, otherinfo, mimeType, a type flag
 * with value "x" (cmap, project, image, audio, movie, text, pdf, msword, soup,
 * discussionThread), doc:x, readStatus (visible/hidden), addtime and modified (DateTools,
 * minutes), words (all searchable text). A concept map adds concepts, links, idConcepts,
 * idPhrases ("{|label|id}" groups), out ("{|concept|id}{|phrase|id}{|concept|id}") and in
 * ("{|concept|id}{|phrase|id}"), and one document per proposition: cmProp:x plus the
 * proposition's text in cmProp, rid "&lt;map rid&gt;#&lt;n&gt;", origrid the map's rid.
 */
public class DocumentBuilder implements Runnable {

    public static final String CMAP_MIME = "x-cmap/x-storable";
    public static final String PROPOSITION_MIME = "x-cmap/x-proposition";
    private static final int MAX_ATTEMPTS = 3;

    private final String _rid;
    private final Runnable _notificationHandler;
    private String _name;
    private int _attempts = 0;

    public DocumentBuilder(String rid) {
        this(rid, null);
    }

    /**
     * @param rid id of the resource to index
     * @param notificationHandler run once the resource is in the index, or null
     */
    public DocumentBuilder(String rid, Runnable notificationHandler) {
        if (rid == null) {
            throw new NullPointerException("rid");
        }
        _rid = rid;
        _notificationHandler = notificationHandler;
        _name = rid;
    }

    /** @return the resource's name once known, its id before */
    public String getName() {
        return _name;
    }

    /** @return true when the job failed fewer than three times, so it may be queued again */
    public boolean attemptAgain() {
        return _attempts < MAX_ATTEMPTS;
    }

    public void run() {
        String funcname = "ICS::DocumentBuilder::run:";
        // Counted before any work, so a run that throws still counts. After the third run
        // attemptAgain() returns false.
        _attempts++;
        ObjectId rid = new ObjectId(_rid);
        ResourceInfo ri;
        try {
            ri = ProjectManager.getResourceInfo(rid);
        } catch (ResioXcp xcp) {
            // A resource that cannot be read is dropped from the index, and the notification
            // handler is not run.
            GeneralUtils.log("Resource " + _rid + " not found, removing it from the index: " + xcp, funcname);
            CMIndex.delete(null, null, rid);
            return;
        }
        _name = ri.getResourceName();

        PrivServer ps = PrivServer.getPrivServer();
        String sid = "";
        if (ri.getCachedServerId() != null) {
            sid = ri.getCachedServerId().toString();
        } else if (ps != null && ps.getServerId() != null) {
            sid = ps.getServerId().toString();
        }
        String serverName = (ps != null) ? ps.getServerName() : "";

        // folders above the resource, nearest first
        Vector parents = new Vector();
        Vector parentNames = new Vector();
        String folderPath = "";
        try {
            Vector path = ProjectManager.getResourceInfoPathToResource(rid);
            // Element 0 is skipped. Each later name is put in front of the path, so a path [x, b,
            // a] gives parents [b, a] and folderPath "/a/b".
            for (int i = 1; i < path.size(); i++) {
                ResourceInfo fi = (ResourceInfo) path.elementAt(i);
                parents.add(fi.getResourceId().toString());
                parentNames.add(fi.getResourceName());
                folderPath = "/" + fi.getResourceName() + folderPath;
            }
        } catch (ResioXcp xcp) {
            GeneralUtils.log("No path to " + _rid + ": " + xcp, funcname);
        }
        ObjectId root = ProjectManager.getRootFolderId();
        // The root goes last unless it is the resource itself or already listed. Its name falls
        // back to its id, so parentNames keeps one entry per entry of parents.
        if (root != null && !root.equals(rid) && !parents.contains(root.toString())) {
            parents.add(root.toString());
            String rootName = root.toString();
            try {
                rootName = ProjectManager.getRootResourceInfo().getResourceName();
            } catch (ResioXcp xcp) {
                GeneralUtils.log("No root folder information: " + xcp, funcname);
            }
            parentNames.add(rootName);
        }
        // Without a cached project id, the nearest folder stands in, or "" when there is none.
        String pid = (ri.getCachedProjectId() != null) ? ri.getCachedProjectId().toString()
                : (parents.isEmpty() ? "" : (String) parents.firstElement());

        boolean visible = true;
        // With no master ACL or no pid, the resource is marked visible. The loop reads parentNames
        // by the same index as parents, so the two must grow together.
        if (CMIndex.masterAcl != null && pid.length() > 0) {
            // the access lists of the folders above, up to the root, that are not known yet
            for (int i = 0; i < parents.size(); i++) {
                ObjectId fid = new ObjectId((String) parents.elementAt(i));
                if (CMIndex.masterAcl.getACL(fid) == null) {
                    // The first parent whose ACL is missing reads parentNames at the same index.
                    CMIndex.masterAcl.addACL(fid, new ProjectACLLink(fid), (String) parentNames.elementAt(i));
                }
            }
            visible = CMIndex.masterAcl.everyoneCanRead(new ObjectId(pid));
        }

        ConceptMap cmap = null;
        MIMEType mt = ri.getResourceMIMETypeRef();
        if (mt != null && CMAP_MIME.equals(mt.toString())) {
            try {
                // On failure cmap stays null and only the resource's information is indexed.
                cmap = ResourceHelper.getCmap(rid);
            } catch (ResioXcp xcp) {
                GeneralUtils.log("Could not read the map " + _rid + ", indexing its information only: " + xcp, funcname);
            }
        }

        Vector docs = buildDocuments(ri, sid, pid, parents, folderPath, serverName, cmap, visible);

        // propositions of an earlier version of the map may be more than the new ones
        CMIndex.delete(new Term("origrid", _rid));
        CMIndex.addDocuments(docs);
        // Set only after the documents are added.
        CMIndex._lastUpdate = new Date();

        if (_notificationHandler != null) {
            _notificationHandler.run();
        }
    }

    /**
     * Builds the documents of one resource: its own and, for a concept map, one per proposition.
     *
     * @param ri the resource's information
     * @param sid id of its server
     * @param pid id of the folder holding it
     * @param parents ids (String) of every folder above it
     * @param folderPath its folder as a path, "/a/b"
     * @param serverName name of its server
     * @param cmap the map, when the resource is a concept map that could be read, else null
     * @param visible false when guests may not read its folder
     * @return a Vector of Document, the resource's first
     */
    public static Vector buildDocuments(ResourceInfo ri, String sid, String pid, Vector parents, String folderPath,
                                        String serverName, ConceptMap cmap, boolean visible) {
        Vector docs = new Vector();
        String rid = ri.getResourceId().toString();
        // Searches on sid must apply the same ':' to 'a' replacement to match.
        String luceneSid = (sid == null) ? "" : sid.replace(':', 'a');
        MIMEType mt = ri.getResourceMIMETypeRef();
        String mime = (mt == null) ? "x-unknown/x-unknown" : mt.toString();
        String title = nz(ri.getResourceName());
        String desc = nz(ri.getResourceDescription());

        Document d = new Document();
        StringBuffer words = new StringBuffer();
        addCommon(d, rid, luceneSid, pid, parents, folderPath, serverName, title, visible);
        words.append(title);
        d.add(new Field("mimeType", mime, Field.Store.YES, Field.Index.NOT_ANALYZED));
        // stored even when empty: a search result carries it into the resource link it becomes
        d.add(new Field("desc", desc, Field.Store.YES, Field.Index.ANALYZED));
        if (desc.length() > 0) {
            words.append(' ').append(desc);
        }
        Vector keywords = ri.getKeywords();
        if (keywords != null) {
            for (int i = 0; i < keywords.size(); i++) {
                String k = String.valueOf(keywords.elementAt(i));
                d.add(new Field("keyword", k, Field.Store.YES, Field.Index.ANALYZED));
                words.append(' ').append(k);
            }
        }
        addText(d, "author", ri.getResourceAuthor());
        addText(d, "creator", ri.getResourceCreator());
        addText(d, "otherinfo", ri.getResourceOtherTypeInfo());
        String typeFlag = typeFlag(mt);
        if (typeFlag != null) {
            d.add(new Field(typeFlag, "x", Field.Store.YES, Field.Index.NOT_ANALYZED));
        }
        d.add(new Field("doc", "x", Field.Store.YES, Field.Index.NOT_ANALYZED));
        Date modified = ri.getTimeResourceModifiedRef();
        // A resource with no modification time is stamped with the indexing time.
        if (modified == null) {
            modified = new Date();
        }
        d.add(new Field("modified", DateTools.dateToString(modified, DateTools.Resolution.MINUTE),
                        Field.Store.YES, Field.Index.NOT_ANALYZED));

        if (cmap != null) {
            addMapContent(d, docs, cmap, rid, luceneSid, pid, parents, folderPath, serverName, title, visible, words);
        }
        // Added last because addMapContent appends every concept and phrase label to words.
        d.add(new Field("words", words.toString(), Field.Store.YES, Field.Index.ANALYZED));
        // Inserted at the front after the proposition documents were appended, so the resource's
        // own document is always element 0.
        docs.insertElementAt(d, 0);
        return docs;
    }

    /** Adds the concepts, phrases and propositions of cmap to d, and a document per proposition to docs. */
    private static void addMapContent(Document d, Vector docs, ConceptMap cmap, String rid, String luceneSid,
                                      String pid, Vector parents, String folderPath, String serverName,
                                      String title, boolean visible, StringBuffer words) {
        StringBuffer idConcepts = new StringBuffer();
        for (Enumeration e = cmap.getConceptRefs(); e.hasMoreElements();) {
            Node c = (Node) e.nextElement();
            String label = nz(c.getLabel());
            d.add(new Field("concepts", label, Field.Store.YES, Field.Index.ANALYZED));
            idConcepts.append(group(c));
            words.append(' ').append(label);
        }
        StringBuffer idPhrases = new StringBuffer();
        for (Enumeration e = cmap.getLinkingPhraseRefs(); e.hasMoreElements();) {
            LinkingPhrase lp = (LinkingPhrase) e.nextElement();
            String label = nz(lp.getLabel());
            d.add(new Field("links", label, Field.Store.YES, Field.Index.ANALYZED));
            idPhrases.append(group(lp));
            words.append(' ').append(label);
        }
        d.add(new Field("idConcepts", idConcepts.toString(), Field.Store.YES, Field.Index.NO));
        d.add(new Field("idPhrases", idPhrases.toString(), Field.Store.YES, Field.Index.NO));

        int n = 0;
        for (Enumeration e = cmap.getPropositionRefs(); e.hasMoreElements();) {
            Proposition p = (Proposition) e.nextElement();
            Node[] nodes = p.getNodes();
            // Propositions with fewer than three nodes are skipped without using a number, so
            // proposition rids run #1, #2, ... with no gaps.
            if (nodes.length < 3) {
                continue;
            }
            // Only the first three nodes go into out and in, while the text below uses every node.
            d.add(new Field("out", group(nodes[0]) + group(nodes[1]) + group(nodes[2]),
                            Field.Store.YES, Field.Index.NO));
            d.add(new Field("in", group(nodes[2]) + group(nodes[1]), Field.Store.YES, Field.Index.NO));

            StringBuffer text = new StringBuffer();
            for (int i = 0; i < nodes.length; i++) {
                if (i > 0) {
                    text.append(' ');
                }
                text.append(nz(nodes[i].getLabel()));
            }
            // Incremented before use, so the first proposition's rid is "<map rid>#1".
            n++;
            Document pd = new Document();
            addCommon(pd, rid + "#" + n, luceneSid, pid, parents, folderPath, serverName, title, visible);
            pd.add(new Field("origrid", rid, Field.Store.YES, Field.Index.NOT_ANALYZED));
            pd.add(new Field("mimeType", PROPOSITION_MIME, Field.Store.YES, Field.Index.NOT_ANALYZED));
            // The same field holds an unanalyzed "x" flag and the analyzed proposition text, so a
            // search for cmProp:x finds every proposition.
            pd.add(new Field("cmProp", "x", Field.Store.YES, Field.Index.NOT_ANALYZED));
            pd.add(new Field("cmProp", text.toString(), Field.Store.YES, Field.Index.ANALYZED));
            // Stored only, not indexed, so a result can show the proposition as its description.
            pd.add(new Field("desc", text.toString(), Field.Store.YES, Field.Index.NO));
            docs.add(pd);
        }
    }

    private static void addCommon(Document d, String rid, String luceneSid, String pid, Vector parents,
                                  String folderPath, String serverName, String title, boolean visible) {
        d.add(new Field("rid", rid, Field.Store.YES, Field.Index.NOT_ANALYZED));
        d.add(new Field("sid", luceneSid, Field.Store.YES, Field.Index.NOT_ANALYZED));
        d.add(new Field("pid", nz(pid), Field.Store.YES, Field.Index.NOT_ANALYZED));
        if (parents != null) {
            for (int i = 0; i < parents.size(); i++) {
                d.add(new Field("parents", (String) parents.elementAt(i), Field.Store.YES, Field.Index.NOT_ANALYZED));
            }
        }
        d.add(new Field("folderPath", nz(folderPath), Field.Store.YES, Field.Index.NO));
        d.add(new Field("server", nz(serverName), Field.Store.YES, Field.Index.NO));
        d.add(new Field("title", title, Field.Store.YES, Field.Index.ANALYZED));
        d.add(new Field("readStatus", visible ? "visible" : "hidden", Field.Store.YES, Field.Index.NOT_ANALYZED));
        // Always the time of this build, so re-indexing a resource resets its addtime.
        d.add(new Field("addtime", DateTools.dateToString(new Date(), DateTools.Resolution.MINUTE),
                        Field.Store.YES, Field.Index.NOT_ANALYZED));
    }

    private static void addText(Document d, String field, String value) {
        if (value != null && value.length() > 0) {
            d.add(new Field(field, value, Field.Store.YES, Field.Index.ANALYZED));
        }
    }

    /** @return the type field searches use for resources of type mt ("cmap:x", "image:x", ...) */
    static String typeFlag(MIMEType mt) {
        if (mt == null) {
            return null;
        }
        // Both parts are lower-cased, so matching ignores case. The first test that matches wins,
        // so text/pdf is flagged "text", not "pdf".
        String major = nz(mt.getMajorType()).toLowerCase();
        String minor = nz(mt.getMinorType()).toLowerCase();
        if (major.equals("x-cmap") && minor.equals("x-storable")) {
            return "cmap";
        }
        if (major.equals("x-nlk-project")) {
            return "project";
        }
        // Checked before the "soup" test, so a major type matching both is a discussion thread.
        if (major.startsWith("x-cdt")) {
            return "discussionThread";
        }
        if (major.contains("soup")) {
            return "soup";
        }
        if (major.equals("image")) {
            return "image";
        }
        if (major.equals("audio")) {
            return "audio";
        }
        if (major.equals("video")) {
            return "movie";
        }
        if (major.equals("text")) {
            return "text";
        }
        if (minor.equals("pdf")) {
            return "pdf";
        }
        if (minor.equals("msword")) {
            return "msword";
        }
        return null;
    }

    private static String group(Node n) {
        // '|' and '}' in the label become spaces so the groups can be split on them. A label
        // "a|b}" with id 7 gives "{|a b |7}". The id is not escaped.
        return "{|" + nz(n.getLabel()).replace('|', ' ').replace('}', ' ') + "|" + n.getId() + "}";
    }

    private static String nz(String s) {
        return (s == null) ? "" : s;
    }
}
