/*
 * Models a document as a sparse vector of KeywordRep entries, expected in ascending keyword order,
 * where each entry has a raw weight and an adjusted weight. adjustInverseFreq turns raw weights
 * into tf-idf style adjusted weights using corpus counts from CBRIndexHelper. normalize, truncate,
 * weightedMerge and restoreWeights then rewrite the adjusted weights in place. similareTo and
 * getRelevance divide by a cached Euclidean norm, which is recomputed on demand whenever it is
 * zero or less. The merge and the dot product walk two vectors in step, so both rely on that
 * keyword order.
 */
package nlk.cbr.services.category.dataModel;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import nlk.cbr.services.category.CBRIndexHelper;

public class DocumentRep implements Serializable, Cloneable {
    // Data Members
    protected Vector _sparseVector;
    /**
     * Cached norm of the adjusted weights, where zero or less means not yet computed; being
     * transient, it reads back as 0 after deserialization, and similareTo and getRelevance then
     * recompute it.
     */
    protected transient float _norm = 0;
    protected DocumentInfo _documentInfo;

    // Constructor
    public DocumentRep() {
        _sparseVector = new Vector(50);
        _documentInfo = null;
    }

    // Methods
    public void adjustInverseFreq() throws Exception {
        // Each adjusted weight becomes weight * ln(corpusSize / docsWithKeyword); for example, a
        // weight of 2 with 100 documents, 10 of which hold the keyword, gives 2 * ln(10) ≈ 4.61.
        int corpusSize = CBRIndexHelper.getNumCmapsInCorpus();
        int numEntries = _sparseVector.size();
        for(int i = 0; i < numEntries; i++) {
            KeywordRep keywordRep = (KeywordRep)_sparseVector.elementAt(i);
            int numDocusWithTerm =
                CBRIndexHelper.getNumCmapsInCorpusWithKeyword(keywordRep.getKeyword());
            // The cast makes this a float division, so the ratio is not truncated to an integer.
            float adjWeight = keywordRep.getWeight() * (float)Math.log((float)corpusSize/
                numDocusWithTerm);
            keywordRep.setAdjWeight(adjWeight);
        }
    }

    /**
     * Scales the vector to unit length; for example, adjusted weights 3 and 4 give a norm of 5 and
     * become 0.6 and 0.8.
     */
    public void normalize() {
        _norm = computeNorm();
        int numElements = _sparseVector.size();
        for(int i = 0; i < numElements; i++) {
            KeywordRep keywordRep = (KeywordRep)_sparseVector.elementAt(i);
            keywordRep.setAdjWeight(keywordRep.getAdjWeight()/_norm);
        }
        // After the division the norm is 1 by construction, so it is stored directly rather than
        // recomputed.
        _norm = 1;
    }

    /**
     * Cosine similarity: the dot product of the adjusted weights divided by the product of both
     * norms, with either norm computed first if it is unset.
     */
    public float similareTo(DocumentRep docuRep) {
        // Update norm if not already updated
        if(_norm <= 0) _norm = computeNorm();
        // This may also store a freshly computed norm on the argument.
        if(docuRep._norm <= 0) docuRep._norm = docuRep.computeNorm();
        float dotProduct = computeDotProduct(docuRep);
        return dotProduct/(_norm * docuRep._norm);
    }

    /**
     * Drops every entry whose adjusted weight is below the threshold while keeping the remaining
     * order.
     */
    public void truncate(float minKeywordWeight) {
        int i = 0;
        int numEntries = _sparseVector.size();
        KeywordRep keywordRep;
        while (i < numEntries) {
            keywordRep = (KeywordRep)_sparseVector.elementAt(i);
            if(keywordRep.getAdjWeight() < minKeywordWeight) {
                // Removal shifts later entries left, so i stays put and only the bound shrinks.
                _sparseVector.removeElementAt(i);
                numEntries--;
            } else {
                i++;
            }
        }
    }

    /**
     * Merges source into target as a weighted average of the adjusted weights, in one ordered pass
     * over both vectors; source is not modified.
     */
    public static void weightedMerge(DocumentRep target, int wTarget, DocumentRep source,
        int wSource) {
        // Presumably both documents have adjWeight normalized
        int sizeTarget = target._sparseVector.size();
        int sizeSource = source._sparseVector.size();
        int i = 0, j = 0;
        KeywordRep keywordRepTarget, keywordRepSource, newKeywordRep;
        keywordRepTarget = sizeTarget > 0 ? (KeywordRep)target._sparseVector.elementAt(0) : null;
        keywordRepSource = sizeSource > 0 ? (KeywordRep)source._sparseVector.elementAt(0) : null;
        while(i < sizeTarget && j < sizeSource) {
            if(keywordRepTarget.getKeyword().compareTo(keywordRepSource.getKeyword()) < 0) {
                // Keyword in target comes before keyword in source
                float adjWeight = wTarget * keywordRepTarget.getAdjWeight()/(wTarget + wSource);
                keywordRepTarget.setAdjWeight(adjWeight);
                i++;
                if(i < sizeTarget)
                    keywordRepTarget = (KeywordRep) target._sparseVector.elementAt(i);
            } else if(keywordRepTarget.getKeyword().compareTo(keywordRepSource.getKeyword())
                == 0) {
                // Keyword in target the same keyword in source
                float adjWeight = (wTarget * keywordRepTarget.getAdjWeight() +
                    wSource * keywordRepSource.getAdjWeight())/(wTarget + wSource);
                keywordRepTarget.setAdjWeight(adjWeight);
                i++;
                if(i < sizeTarget)
                    keywordRepTarget = (KeywordRep) target._sparseVector.elementAt(i);
                j++;
                if(j < sizeSource)
                    keywordRepSource = (KeywordRep) source._sparseVector.elementAt(j);
            } else { // keywordRepTarget.compareTo(keywordRepSource) > 0
                // Keyword in source comes before keyword in target
                newKeywordRep = (KeywordRep)keywordRepSource.clone();
                float adjWeight = wSource * newKeywordRep.getAdjWeight()/(wTarget + wSource);
                newKeywordRep.setAdjWeight(adjWeight);
                target._sparseVector.insertElementAt(newKeywordRep,i);
                // The inserted entry occupies position i, so both the bound and the index move
                // past it.
                sizeTarget++;
                i++;
                j++;
                if(j < sizeSource)
                    keywordRepSource = (KeywordRep) source._sparseVector.elementAt(j);
            }
        }
        // Whatever remains in target had no counterpart in source.
        while(i < sizeTarget) {
            float adjWeight = wTarget * keywordRepTarget.getAdjWeight()/(wTarget + wSource);
            keywordRepTarget.setAdjWeight(adjWeight);
            i++;
            if(i < sizeTarget)
                keywordRepTarget = (KeywordRep) target._sparseVector.elementAt(i);
        }
        // Whatever remains in source sorts after every target keyword, so appending keeps the
        // order.
        while(j < sizeSource) {
            newKeywordRep = (KeywordRep)keywordRepSource.clone();
            float adjWeight = wSource * newKeywordRep.getAdjWeight()/(wTarget + wSource);
            newKeywordRep.setAdjWeight(adjWeight);
            target._sparseVector.addElement(newKeywordRep);
            j++;
            if(j < sizeSource)
                keywordRepSource = (KeywordRep) source._sparseVector.elementAt(j);
        }
        // Update norm for merged doc
        target._norm = target.computeNorm();
        // The merged vector carries no single document's info.
        target._documentInfo = null;
    }

    /**
     * Returns the keyword strings in vector order.
     */
    public Vector getKeywords() {
        int sizeVector = _sparseVector.size();
        Vector keywords = new Vector(sizeVector);
        for(int j = 0; j < sizeVector; j++) {
            KeywordRep keywordRep = (KeywordRep)_sparseVector.elementAt(j);
            keywords.addElement(keywordRep.getKeyword());
        }
        return keywords;
    }

    /**
     * Selects up to numKeywords keywords by descending adjusted weight, using repeated maximum
     * scans; for example, weights 0.2, 0.5 and 0.3 with numKeywords 2 yield the 0.5 keyword, then
     * the 0.3 keyword.
     */
    public Vector getKeywords(int numKeywords) {
        // The adjWeight of each selected entry is temporarily stored with a negative sign
        int sizeVector = _sparseVector.size();
        int numEntries = Math.min(numKeywords, sizeVector);
        Vector keywords = new Vector(numEntries);
        // Vector to restore original adjWeight later
        Vector accessedEntries = new Vector(numEntries);
        for(int i = 0; i < numEntries; i++) {
            float maxWeight = 0;
            KeywordRep targetKeywordRep = null;
            for(int j = 0; j < sizeVector; j++) {
                KeywordRep keywordRep = (KeywordRep)_sparseVector.elementAt(j);
                float adjWeight = keywordRep.getAdjWeight();
                // Only strictly positive weights qualify, and ties go to the earlier entry; if
                // fewer entries are positive than requested, fewer keywords are returned.
                if(adjWeight > maxWeight) {
                    maxWeight = adjWeight;
                    targetKeywordRep = keywordRep;
                }
            }
            if(targetKeywordRep != null) {
                // Negating the chosen weight keeps it out of later scans without removing it from
                // the vector.
                float adjWeight = targetKeywordRep.getAdjWeight() * (-1);
                targetKeywordRep.setAdjWeight(adjWeight);
                keywords.addElement(targetKeywordRep.getKeyword());
                accessedEntries.addElement(targetKeywordRep);
            }
        }
        // Restore original weights for accessed elements in sparse vector
        int size = accessedEntries.size();
        // Every negated entry is flipped back, so the vector ends unchanged.
        for(int i = 0; i < size; i++) {
            KeywordRep keywordRep = (KeywordRep)accessedEntries.elementAt(i);
            float adjWeight = keywordRep.getAdjWeight() * (-1);
            keywordRep.setAdjWeight(adjWeight);
        }
        return keywords;
    }

    /**
     * Exact, case-sensitive linear match, unlike getRelevance, which ignores case.
     */
    public boolean containsKeyword(String keyword) {
        int sizeVector = _sparseVector.size();
        for(int j = 0; j < sizeVector; j++) {
            KeywordRep keywordRep = (KeywordRep)_sparseVector.elementAt(j);
            if(keywordRep.getKeyword().compareTo(keyword) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resets each adjusted weight to its raw weight, which discards inverse-frequency,
     * normalization and merge scaling, then recomputes the norm.
     */
    public void restoreWeights() {
        int numEntries = _sparseVector.size();
        for(int i = 0; i < numEntries; i++) {
            KeywordRep keywordRep = (KeywordRep)_sparseVector.elementAt(i);
            keywordRep.setAdjWeight(keywordRep.getWeight());
        }
        _norm = computeNorm();
    }

    /**
     * Returns the first case-insensitive match's adjusted weight divided by the norm, or 0 when
     * the keyword is absent.
     */
    public float getRelevance(String keyword) {
        // Update norm if not already updated
        if(_norm <= 0) _norm = computeNorm();
        int numEntries = _sparseVector.size();
        for (int i = 0; i < numEntries; i++) {
            KeywordRep keywordRep = (KeywordRep)_sparseVector.elementAt(i);
            if(keywordRep.getKeyword().equalsIgnoreCase(keyword)) 
                return keywordRep.getAdjWeight()/_norm;
        }
        return 0;
    }

    public DocumentInfo getDocumentInfo() {
        return _documentInfo;
    }

    /**
     * Deep copy: the vector, each KeywordRep in it and the document info are cloned, so later
     * weight changes on the copy do not reach this object.
     */
    public Object clone() {
        try {
            DocumentRep clone = (DocumentRep)super.clone();
            clone._sparseVector = new Vector(_sparseVector.size());
            if(_documentInfo != null) {
                clone._documentInfo = (DocumentInfo)_documentInfo.clone();
            }
            Enumeration en = _sparseVector.elements();
            while(en.hasMoreElements()) {
                KeywordRep keywordRep = (KeywordRep)en.nextElement();
                KeywordRep newKeywordRep = (KeywordRep)keywordRep.clone();
                clone._sparseVector.addElement(newKeywordRep);
            }
            clone._norm = _norm;
            return clone;
        } catch (CloneNotSupportedException xcp) {
            xcp.printStackTrace();
            return null;
        }
    }

    public void print() {
        Enumeration enumTerms = _sparseVector.elements();

        while(enumTerms.hasMoreElements()) {
            KeywordRep keywordRep = (KeywordRep)enumTerms.nextElement();
            System.out.println(keywordRep.getKeyword() + "\t" + keywordRep.getAdjWeight());
        }
        System.out.println();
        System.out.println("Norm: " + _norm);
    }

    /**
     * Iterates the shorter vector and uses advance to move a cursor forward through the longer
     * one, so each keyword pair is compared at most in a single sweep; this depends on both
     * vectors being sorted.
     */
    protected float computeDotProduct(DocumentRep docuRep) {
        float dotProduct = 0.0F;
        int sizeThis = _sparseVector.size();
        int sizeOther = docuRep._sparseVector.size();
        int i, j;
        KeywordRep keywordRep;
        KeywordRep otherKeywordRep;
        if(sizeThis < sizeOther) {
            j = 0;
            for(i = 0; i < sizeThis; i++) {
                keywordRep = (KeywordRep)_sparseVector.elementAt(i);
                // The cursor never moves back, since later keywords in the shorter vector sort
                // after earlier ones.
                j = advance(keywordRep.getKeyword(), docuRep._sparseVector, j);
                otherKeywordRep = (KeywordRep)docuRep._sparseVector.elementAt(j);
                // advance may stop on a larger keyword or on the last entry, so equality is
                // checked before multiplying.
                if(keywordRep.compareTo(otherKeywordRep) == 0) {
                    dotProduct += (keywordRep.getAdjWeight()*otherKeywordRep.getAdjWeight());
                }
            }
        } else {
            j = 0;
            for(i = 0; i < sizeOther; i++) {
                keywordRep = (KeywordRep)docuRep._sparseVector.elementAt(i);
                j = advance(keywordRep.getKeyword(), _sparseVector, j);
                otherKeywordRep = (KeywordRep)_sparseVector.elementAt(j);
                if(keywordRep.compareTo(otherKeywordRep) == 0) {
                    dotProduct += (keywordRep.getAdjWeight()*otherKeywordRep.getAdjWeight());
                }
            }
        }
        return dotProduct;
    }

    /**
     * Euclidean length of the adjusted weights.
     */
    protected float computeNorm() {
        float sum = 0;
        int numElements = _sparseVector.size();
        for(int i = 0; i < numElements; i++) {
            KeywordRep keywordRep = (KeywordRep)_sparseVector.elementAt(i);
            float adjWeight = keywordRep.getAdjWeight();
            sum += adjWeight * adjWeight;

        }
        return (float)Math.sqrt((double)sum);
    }

    // Returns the position of the first keyword, starting at vectorPosition, that is not
    // less than term, or the last position if there is none.
    private int advance(String term, Vector sparseVector, int vectorPosition) {
        // Reads the starting entry before checking the size, so sparseVector must have an entry at
        // vectorPosition.
        KeywordRep keywordRep = (KeywordRep)sparseVector.elementAt(vectorPosition++);
        int sizeVector = sparseVector.size();
        while(term.compareTo(keywordRep.getKeyword()) > 0 && vectorPosition < sizeVector) {
            keywordRep = (KeywordRep)sparseVector.elementAt(vectorPosition++);
        }
        // The loop leaves the index one past the entry it stopped on; for example, in [a, c, e]
        // from 0, term d returns 2 (e), and term f also returns 2.
        return vectorPosition-1;
    }

    // Scales the adjusted weight of the given keyword by (1 - 1/k).
    private void adjustWeightForKeyword(String keyword, int k) {
        int numElements = _sparseVector.size();
        for(int i = 0; i < numElements; i++) {
            KeywordRep keywordRep = (KeywordRep)_sparseVector.elementAt(i);
            if(keywordRep.getKeyword().equals(keyword)) {
                // Dividing by a double avoids integer division, which would make 1/k zero for any
                // k above 1; for example, k = 4 scales by 0.75, and k = 1 scales to 0.
                float adjWeight = keywordRep.getAdjWeight() * (float)(1 - 1/(double)k);
                keywordRep.setAdjWeight(adjWeight);
                return;
            }
        }
    }

}
