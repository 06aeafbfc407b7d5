/*
 * Scores a document by blending a vector-space similarity with an optional proximity bonus. score
 * parses the stored "vm-weights" field into keyword weights and the query into lowercase terms
 * with phrase-based weights. It sums the weight products over keyword and term substring matches,
 * then divides by the document weight norm. When the distance share is above zero,
 * calculateDistanceScore adds a bonus for each pair of query terms, taken from the stored
 * "distances" matrix. reset must run before each new document is scored, because the weight norm
 * only accumulates.
 */
package nlk.indexer;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;

    /**
     * Class CMVectorModelScore - returns a cmapdoc's score that is based on similarity of
     * the cmapdoc's vm weights to the query's vm
     *
     */
    //WARNING - query may only contain single words to be found, separated
    //by whitespace
    public class CMVectorModelScore extends CMScore
    {
        //set up the document / other searching context for the impl class
        public CMVectorModelScore() {
            // With no argument the distance share is zero, so only the similarity counts.
            this(0F);
        }

        public CMVectorModelScore(float distp) {
            // This is the share of the final score that the distance bonus takes, and the
            // similarity gets the rest, so a value from 0 to 1 gives a weighted blend.
            _distp = distp;
        }
        
        public Document getDoc() {
            return _doc;
        }

        public void setDoc(Document doc) {
            _doc = doc;
        }

        /**
         * score the document
         * @return score of the document
         */
        @Override
        protected float score(float oldScore)
        {
            String vmWeights = getAllValues("vm-weights");
            // A document indexed without weights is scored by CMDocScore on the same document and
            // query instead.
            if (vmWeights == null) {
                //if no vm weights, use docscore's algorithm
                CMDocScore cms = new CMDocScore();
                cms.setDoc(_doc);
                cms.setQuery(_query);
                return cms.score(oldScore);
            }
            
            double sim = 0D;
            int nterms = 0;
            
            if (vmWeights != null) {
                System.out.println("Map is: " + getAllValues("title"));
                // Parsing also adds the square of each weight into _normd, which the normalization
                // below uses.
                Hashtable weights = parseWeights(vmWeights);
                String[] terms = parseQuery(_query);
                float[] qw = calculateQueryWeights(terms);
                
                Enumeration e = weights.keys(); 
                while (e.hasMoreElements()) {
                    String keyword = (String) e.nextElement();
                    nterms = 0;
                    for (int i = 0; i < terms.length; i++) {
                        String t = terms[i];
                        nterms++;
                        // The match is a substring test, so the term "map" matches the keyword
                        // "concept map", and one keyword can match several terms, each adding its
                        // own product.
                        if (keyword.indexOf(t) >= 0) {
                            sim += qw[i] * (Double) weights.get(keyword);
                        }
                    }
                }
                
                // nterms ends equal to the number of query terms, so this divides whenever the
                // query has terms and the document has weights; for example, _normd 4 with one
                // term divides by 2.
                if (nterms > 0) {
                    sim /= Math.sqrt(_normd * terms.length);
                }
                else {
                    sim = 0D;
                }
            }
            double bonus = 0D;
            float score = 0;
            
            if (_distp > 0) {
                bonus = calculateDistanceScore();
            }
            
            // For example, _distp 0.25, sim 0.8 and bonus 0.4 give 0.8*0.75 + 0.4*0.25 = 0.7.
            score = (float) (sim * (1F - _distp) + bonus * _distp);
            System.out.println("++++++++ SIM IS: " + sim);
            System.out.println("++++++++ DISTANCE'S SCORE IS: " + bonus);
            System.out.println("======== DOC'S SCORE IS: " + score);
            return score;
        } 
        
        @Override
        protected String getAllValues(String field)
        {
            return _doc.get(field);
        }
        
        @Override
        protected void reset(Document d,  String query)
        {
            _query = query;
            _score = -1F;
            // parseWeights adds to _normd on every call, so without this zeroing the previous
            // document's norm would shrink this document's similarity.
            _normd = 0D;
            setDoc(d);
        }
        
        /**
         * Averages 1/sqrt(d+1) over every pair of query terms, where d is the shortest distance
         * between two different nodes whose keywords contain the pair's first and second term; d
         * of 0 adds 1 and d of 3 adds 0.5. It returns 0 when the document has no distances or the
         * query has fewer than two terms.
         */
        private double calculateDistanceScore() {
            double bonus = 0; 
            Vector v = parseDistances();
            
            if (v != null) {
                String[] keywords = (String[]) v.get(0);
                float[][] distances = (float[][]) v.get(1);
                
                Object[] pairs = transformQuery();
                
                if (pairs != null) {
                    int n = pairs.length;
                    for (int i=0; i < pairs.length; i++) {
                        String[] p = (String[]) pairs[i];
                        // Float.MAX_VALUE means no matching nodes were found; it is larger than
                        // Integer.MAX_VALUE, so such a pair fails the test below and adds nothing,
                        // though it still counts in n.
                        float d = Float.MAX_VALUE;
                        
                        //find the smallest distance between nodes matching both terms of the pair
                        for (int j=0; j < keywords.length; j++) {
                            String kA = keywords[j];
                            if (kA.indexOf(p[0]) >= 0) {
                                for (int k=0; k < keywords.length; k++) {
                                    if (j != k) {
                                        String kB = keywords[k];
                                        if (kB.indexOf(p[1]) >= 0) {
                                           // Distances are read from keyword j's row and keyword
                                           // k's column, so the matrix must follow the keyword
                                           // order of the header row.
                                           if (distances[j][k] < d) {
                                               d = distances[j][k];
                                           }
                                        }
                                    }
                                }
                            }
                        }
                        
                        if (d < Integer.MAX_VALUE) {
                            bonus += 1/Math.sqrt(d+1);
                        }
                    }
                    bonus /= n;
                }
            }
            
            return bonus;
        }
        
        /**
         * Builds every unordered pair of terms with i<j, so three terms give three pairs; fewer
         * than two terms give null.
         */
        private Object[] transformQuery() {
            Vector v = new Vector();
            String[] terms = parseQuery(_query);
            
            if (terms.length > 1) {
                for (int i=0; i < terms.length; i++) {
                    for(int j=i+1; j < terms.length; j++) {
                        v.add(new String[] {terms[i], terms[j]});
                    }
                }
                
                return v.toArray();
            }

            return null;
        }
        
        /**
         * Splits on spaces, parentheses, plus and minus, so hyphenated words also split. It drops
         * empty pieces, "or", "and" and field:value terms, then strips one leading and one
         * trailing quote. For example, "Concept map" -title:x gives [concept, map].
         */
        private String[] parseQuery(String q) {
            Vector v = new Vector();
            String[] terms = q.split("[ \\(\\)+-]");
            for (int i=0; i < terms.length; i++) {
                String t = terms[i].trim().toLowerCase();
                if (t.length() == 0) continue;
                if (t.equals("or") || t.equals("and")) continue;
                if (t.indexOf(":") >= 0) continue;    //is it an advanced search term?
                if (t.startsWith("\"")) t = t.substring(1, t.length());
                if (t.endsWith("\"")) t = t.substring(0, t.length()-1);
                v.add(t);
            }
            
            return (String[]) v.toArray(new String[v.size()]);
        }
        
        /**
         * Gives each term the size of a phrase that contains it, divided by the term count; a
         * later matching phrase overwrites an earlier one. For the query "concept map" learning,
         * the phrases are [concept, map] and [learning], so concept and map get 2/3 and learning
         * gets 1/3.
         */
        private float[] calculateQueryWeights(String[] terms) {
            String[][] phrases = parsePhrases();
            int n = terms.length;
            float[] qw = new float[n];
            
            for (int i=0; i < qw.length; i++) {
                for (int j=0; j < phrases.length; j++) {
                    for (int k=0; k < phrases[j].length; k++) {
                        if (phrases[j][k].indexOf(terms[i]) >= 0) {
                            qw[i] = (float) phrases[j].length / n;
                        }
                    }
                }
            }
            
            for (int i=0; i < terms.length; i++) {
                System.out.println("QUERY TERM: " + terms[i] + ", weight = " + qw[i]);
            }
            return qw;
        }
        
        private String[][] parsePhrases() {
            Vector v = new Vector();
            // Splitting on quotes makes the pieces alternate between text outside and inside
            // quotes, so unquoted words between two quoted phrases form one phrase.
            String[] p = _query.split("\"");
            
            for (int i=0; i < p.length; i++) {
                if (p[i].length() > 0) {
                    System.out.println("adding " + p[i]);
                    String[] pterms = parseQuery(p[i]);
                    if (pterms.length > 0) {
                        v.add(pterms);
                    }
                }
            }
            
            return (String[][]) v.toArray(new String[0][0]);
        }
        
        /**
         * The field holds keyword:weight pairs separated by "|", and each weight is multiplied by
         * the keyword's document frequency in "words", at least 1, when a searcher is set. A pair
         * without ":" throws ArrayIndexOutOfBoundsException.
         */
        private Hashtable parseWeights(String weights) {
            Hashtable keywords = new Hashtable();
            String[] pairs = weights.split("\\|");
            
            for (int i=0; i < pairs.length; i++) {
                String[] tmp = pairs[i].split(":");
                String keyword = tmp[0];
                int idf = 0;
                if (_indexSearcher != null) {
                    try {idf = _indexSearcher.docFreq(new Term("words", keyword));}
                    catch(IOException ioXcp) {
                        ioXcp.printStackTrace();
                    }
                }
                Double w = Double.parseDouble(tmp[1]) * Math.max(1, idf);
                keywords.put(tmp[0], w);
                _normd += w * w;
            }
            return keywords;
        }
        
        /**
         * The first "|" row holds the comma-separated keywords and each later row holds
         * comma-separated distances; the matrix is square with one row per later row. It returns
         * [keywords, distances], or null when the field is absent.
         */
        private Vector parseDistances() {
            Vector result = new Vector();
            String rowsValue = getAllValues("distances");
            if (rowsValue == null) return null;
            
            String[] rows = rowsValue.split("\\|");
            String[] keywords = rows[0].split(",");
            int size = rows.length-1;
            float[][] distances = new float[size][size];
            
            for (int i=1; i < rows.length; i++) {
                String[] dists = rows[i].split(",");
                for (int j=0; j < dists.length; j++) {
                    distances[i-1][j] = Float.parseFloat(dists[j]);
                }
            }
            
            result.add(keywords);
            result.add(distances);
            
            return result;
        }

        /**
         * This is the sum of the squared document weights, used as the document vector's norm.
         */
        private double _normd = 0D;
        private Document _doc;
        private float _distp; 
    }
