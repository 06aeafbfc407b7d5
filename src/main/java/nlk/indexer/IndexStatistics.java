package nlk.indexer;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.StringTokenizer;

import nlk.resio.PrivServer;
import nlk.util.GeneralUtils;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;

/**
 * Stores the basic information about how many concept maps, images, text docs
 * there are in a particular index. Also has a method to go throuh and re-calc
 * all of the info for an index. IndexStatistics can be summed together to get
 * statistics for a group of indecies.
 */
public class IndexStatistics implements Serializable {
    private double _avgCMSize;
    private int _numTextDocs, _numImages, _numConceptMaps, _numThumbnails, _numTotalDocs = 0, _numPropositions,
            _numPDF, _numWord, _numProjects;
    private boolean _completed;
    private String _indexPath;
    private int _numSoupDocs;

    private IndexStatistics() {
        _numConceptMaps = 0;
        _numThumbnails = 0;
        _numPropositions = 0;
        _numImages = 0;
        _numTextDocs = 0;
        _numPDF = 0;
        _numWord = 0;
        _numProjects = 0;
        _avgCMSize = 0;
        _indexPath = "";
        _numSoupDocs = 0;
        _completed = false;
    }

    /**
     * Used to combine the IndexStatistics for several indecies together
     * 
     * @param is
     */
    public void add(IndexStatistics is) {
        // Sums are taken field by field, so the same index added twice is counted twice.
        _numTotalDocs += is._numTotalDocs;
        _numConceptMaps += is._numConceptMaps;
        _numThumbnails += is._numThumbnails;
        _numPropositions += is._numPropositions;
        _numImages += is._numImages;
        _numTextDocs += is._numTextDocs;
        _numPDF += is._numPDF;
        _numWord += is._numWord;
        _numProjects += is._numProjects;
        _numSoupDocs += is._numSoupDocs;
        // This is the mean of the two averages, not weighted by map count; e.g. averages 10 over 1
        // map and 2 over 99 maps give 6, not 2.08.
        _avgCMSize = (_avgCMSize + is._avgCMSize) / 2;
    }

    /**
     * @param sindexDir
     */
    public IndexStatistics(String sindexDir) {
        this();
        _indexPath = sindexDir;
    }

    /**
     * @return a string coord report of the statistics
     */
    public String report() {
        return ("total docs = " + _numTotalDocs + "\nICS:: concept maps = " + _numConceptMaps
                + "\nICS:: average cm size = " + _avgCMSize + "\nICS:: thumbnails = " + _numThumbnails
                + "\nICS:: propositions = " + _numPropositions + "\nICS:: images = " + _numImages
                + "\nICS:: text docs = " + _numTextDocs + "\nICS:: PDF docs = " + _numPDF + "\nICS:: word docs = "
                + _numWord + "\nICS:: soup docs = " + _numSoupDocs + "\nICS:: projects = " + _numProjects);
    }

    /**
     * @return a string coord report of the statistics (each number seperated by a
     *         space)
     */
    public String shortReport() {
        // Field order here is fixed, and anything parsing this line depends on it: total, maps,
        // avg size, thumbnails, propositions, images, text, PDF, Word, soup, projects.
        return (_numTotalDocs + " " + _numConceptMaps + " " + _avgCMSize + " " + _numThumbnails + " "
                + _numPropositions + " " + _numImages + " " + _numTextDocs + " " + _numPDF + " " + _numWord + " "
                + _numSoupDocs + " " + _numProjects);
    }

    /**
     * @return true if this statistics gathering process has completed
     */
    public boolean hasCompleted() {
        return _completed;
    }

    /**
     * Iterates through the docs of the index, compiling statistics along the way.
     * NO SEARCH IS DONE
     * 
     * @param removeHidden whether hidden docs should be left out of the counts
     */
    public void gatherStatisticsNoSearch(boolean removeHidden) throws IndexCorruptEvt {
        String funcname = "ICS::IndexStatistics::GatherStatistics:";
        GeneralUtils.log("Computing statistics " + _indexPath + " " + removeHidden, funcname);
        IndexReader ir = null;

        try {
            ir = IndexReader.open(_indexPath);

            // The total starts at maxDoc(), which includes deleted slots, and is decremented for
            // deleted, hidden-and-removed, proposition and soup docs, so it ends as the count of
            // countable docs.
            _numTotalDocs = ir.maxDoc();

            GeneralUtils.log("Starting out with " + _numTotalDocs + " documents.", funcname);

            int numDocs = _numTotalDocs, totalSize = 0;

            // The loop bound is maxDoc(), so every doc id, deleted or not, is visited.
            for (int i = 0; i < numDocs; i++) {
                if (!ir.isDeleted(i)) {
                    Document d = ir.document(i);

                    String readStatus = d.get("readStatus");
                    boolean isDocHidden = (readStatus != null && readStatus.equals("hidden")) ? true : false;

                    if (removeHidden && isDocHidden) { // don't count hidden docs if they are to be
                                                       // filtered out
                        _numTotalDocs--;
                    } else {
                        // A doc with no mimeType gives null here and the NullPointerException is
                        // reported as IndexCorruptEvt.
                        String type = d.get("mimeType");

                        // Order matters: a type is counted only under the first branch it matches,
                        // so e.g. a mime type containing both "text" and "pdf" is counted as text.
                        if (type.equals("x-cmap/x-storable")) {
                            _numConceptMaps++;

                            String cList = d.get("idConcepts");

                            if (cList != null) {
                                totalSize += getNumConceptsFromString(cList);
                            }
                        } else if (type.contains("hasThumbnail")) {
                            _numThumbnails++;
                        } else if (type.contains("text")) {
                            _numTextDocs++;
                        } else if (type.contains("pdf")) {
                            _numPDF++;
                        } else if (type.contains("msword")) {
                            _numWord++;
                        } else if (type.contains("project")) {
                            _numProjects++;
                        } else if (type.contains("proposition")) {
                            _numPropositions++;
                            // Propositions and soup docs are counted on their own but taken out of
                            // the total.
                            _numTotalDocs--;
                        } else if (type.contains("soup")) {
                            _numTotalDocs--;
                            _numSoupDocs++;
                        } else if (type.contains("image")) {
                            _numImages++;
                        }
                    }
                } else {
                    _numTotalDocs--;
                }
            }

            if (_numConceptMaps > 0) {
                // Only maps with an idConcepts field add to totalSize, but every map counts in the
                // divisor.
                _avgCMSize = (double) totalSize / _numConceptMaps;
            } else {
                _avgCMSize = 0;
            }

            _completed = true;

            GeneralUtils.log("    Stats are " + shortReport(), funcname);

        } catch (Exception e) {
            GeneralUtils.log(">>>>>>>>>>>>>Error processing " + _indexPath, funcname);
            e.printStackTrace();

            GeneralUtils.log("Throwing indexcorruptevt", funcname);

            throw new IndexCorruptEvt(_indexPath);
        } finally {
            if (ir != null) {
                try {
                    GeneralUtils.log("Closing IR for gatherStatistics", funcname);
                    ir.close();
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Counts the docs of each type in the index with one search per type.
     * 
     * @param removeHidden only logged; the searches always count visible docs
     *                     only
     */
    public void gatherStatistics(boolean removeHidden) throws IndexCorruptEvt {
        String funcname = "ICS::IndexStatistics::gatherStatistics:";
        GeneralUtils.log("Computing statistics " + _indexPath + " " + removeHidden, funcname);
        IndexSearcher is = null;

        try {
            is = new IndexSearcher(_indexPath);
            is.setSimilarity(new CMapSimilarity());

            // Later replaced by the count of docs with the "doc" field, so this value only feeds
            // the log line below.
            _numTotalDocs = is.getIndexReader().numDocs();

            GeneralUtils.log("Starting out with " + _numTotalDocs + " documents.", funcname);

            int numDocs = _numTotalDocs, totalSize = 0;

            _numConceptMaps = getDocsOfType(is, "cmap");
            _numThumbnails = getDocsOfType(is, "hasThumbnail");

            _numTextDocs = getDocsOfType(is, "text");
            _numImages = getDocsOfType(is, "image");

            _numPDF = getDocsOfType(is, "pdf");
            _numWord = getDocsOfType(is, "msword");

            _numProjects = getDocsOfType(is, "project");

            // Unlike gatherStatisticsNoSearch, propositions and soup docs are not counted here and
            // keep their earlier values.
            _numTotalDocs = getDocsOfType(is, "doc");

            // the average concept map size is not computed by this method
            _avgCMSize = 0;

            _completed = true;

            GeneralUtils.log("    Stats are " + shortReport(), funcname);

        } catch (Exception e) {
            System.out.println(">>>>>>>>>>>>>Error processing " + _indexPath);
            e.printStackTrace();

            System.out.println("Throwing indexcorruptevt");

            throw new IndexCorruptEvt(_indexPath);
        } finally {
            if (is != null) {
                try {
                    GeneralUtils.log("Closing input stream.", funcname);

                    is.close();
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Counts the visible docs that carry the given type field, restricted to this
     * server's docs when the server is remote.
     * 
     * @param is
     * @param type
     * @throws java.io.IOException
     */
    private int getDocsOfType(IndexSearcher is, String type) throws java.io.IOException {
        // All clauses are MUST, so a hit needs the type field, readStatus "visible" and, on a
        // remote server, the matching sid.
        BooleanQuery documentType = new BooleanQuery();

        PrivServer privServer = PrivServer.getPrivServer();
        if (privServer != null && privServer.isRemote()) {
            String sn = privServer.getServerId().toString();

            // Colons are replaced with 'a' so the id is a single term; buildQuery maps sid values
            // the same way and the two must match.
            sn = sn.replace(':', 'a'); // Make the server ID string lucene friendly
            BooleanClause sidClause = new BooleanClause(new TermQuery(new Term("sid", sn)),
                    BooleanClause.Occur.MUST);
            documentType.add(sidClause);
        }

        BooleanClause typeClause = new BooleanClause(new TermQuery(new Term(type, "x")), BooleanClause.Occur.MUST);

        documentType.add(typeClause);

        BooleanClause hiddenClause = new BooleanClause(new TermQuery(new Term("readStatus", "visible")),
                BooleanClause.Occur.MUST);

        documentType.add(hiddenClause);

        // Only 20 hits are fetched, but totalHits still gives the full match count.
        TopDocs td = is.search(documentType, 20);

        return td.totalHits;
    }

    private int getNumConceptsFromString(String conceptList) {
        // the number of concepts is one less than the number of '}'-separated tokens
        int res = 0;

        // Empty tokens are skipped, e.g. "{a}{b}" gives tokens "{a" and "{b" and so a result of 1.
        StringTokenizer st = new StringTokenizer(conceptList, "}");

        while (st.hasMoreTokens()) {
            st.nextToken();

            res++;
        }

        if (res == 0) {
            return res; // don't subtract 1 from a 0
        }

        return res - 1;
    }

    public static void main(String[] args) {
        IndexStatistics global = new IndexStatistics("global");

        File startingDirectory = new File(args[0]);

        // Get a list of indices to process

        File[] index = startingDirectory.listFiles();

        // listFiles returns null when args[0] is not a readable directory, which fails here.
        for (int i = 0; i < index.length; i++) {
            File file = index[i];

            if (!file.getName().equals("tmp") && file.isDirectory()) {

                // Each subdirectory except "tmp" is expected to hold its index in "cmindex.luc".
                IndexStatistics is = new IndexStatistics(file.getAbsolutePath() + File.separator + "cmindex.luc");

                try {
                    is.gatherStatistics(false);
                } catch (IndexCorruptEvt e) {
                    e.printStackTrace();
                }

                // Added even when gathering failed, so its partial or zero counts are included.
                global.add(is);
            }
        }

        System.out.println(global.report());
    }
}
