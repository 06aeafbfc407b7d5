/*
 * Holds one keyword with a raw weight and an adjusted weight that DocumentRep's vector operations
 * read and rewrite. Ordering, equality and hashing all depend only on the keyword string, so
 * entries with different weights still match. The adjusted weight starts at 0 until DocumentRep's
 * adjustInverseFreq or restoreWeights derives it from the raw weight.
 */
package nlk.cbr.services.category.dataModel;

import java.io.Serializable;

public class KeywordRep implements Comparable, Cloneable, Serializable {
    // Data Members
    private String _keyword;
    private float _adjWeight;
    private float _weight;

    // Constructors
    public KeywordRep(String keyword) {
        if (keyword == null) 
            throw new NullPointerException("keyword");
        _keyword = keyword;
        _weight = 0;
        _adjWeight = 0;
    }

    public KeywordRep(String keyword, float weight) {
        if (keyword == null) 
            throw new NullPointerException("keyword");
        // Only the constructors check for negative weights.
        if (weight < 0) 
            throw new IllegalArgumentException("weight");
        _keyword = keyword;
        _weight = weight;
        _adjWeight = 0;
    }

    // Methods
    public String getKeyword() {
        return _keyword;
    }

    public float getWeight() {
        return _weight;
    }

    public void setWeight(float newWeight) {
        _weight = newWeight;
    }

    public float getAdjWeight() {
        return _adjWeight;
    }

    public void setAdjWeight(float newWeight) {
        _adjWeight = newWeight;
    }

    /**
     * Case-sensitive String order, which is the order DocumentRep's sorted vectors and merge
     * comparisons rely on.
     */
    public int compareTo(Object o) {
        return _keyword.compareTo(((KeywordRep)o)._keyword);
    }

    public boolean equals(Object obj) {
        // Throws when obj is null or not a KeywordRep.
        return ((KeywordRep)obj)._keyword.equals(_keyword);
    }

    public int hashCode() {
        return _keyword.hashCode();
    }

    /**
     * The keyword is a String and is shared between the copies, while the weights are primitives
     * copied by value, so the two copies can be changed independently.
     */
    public Object clone() {
        try {
            KeywordRep clone = (KeywordRep)super.clone();
            clone._keyword = _keyword;
            clone._adjWeight = _adjWeight;
            clone._weight = _weight;
            return clone;
        } catch (CloneNotSupportedException xcp) {
            xcp.printStackTrace();
            return null;
        }
    }

    public void print() {
        System.out.println(">>> Keyword weight:    " + _adjWeight);
    }
         
}
