package nlk.indexer;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;

/**
 * Serializable record of one index change; which constructor is used decides whether it carries an
 * ACL, a document or a search term.
 */
public class IndexChangeDocument  implements Serializable{
    Document _doc;
    String _operation;
    Date _time;
    Term _search;
    MasterACL _macl;
    boolean _isSearch;
    /**
     * -1 means no delete count was given; only the four-argument constructor sets it.
     */
    int _numDeleted = -1;

    /**
     * Fixed so that stored records stay readable after the class is recompiled.
     */
    static final long serialVersionUID = -233018000994201053L;

    /**
     * @return Returns the numDeleted.
     */
    public int getNumDeleted() {
        return _numDeleted;
    }
    /**
     * @param numDeleted The numDeleted to set.
     */
    public void setNumDeleted(int numDeleted) {
        this._numDeleted = numDeleted;
    }
    /**
     * @return Returns the search.
     */
    public Term getSearch() {
        return _search;
    }
    /**
     * @param search The search to set.
     */
    public void setSearch(Term search) {
        this._search = search;
    }
    /**
     * @return Returns the isSearch.
     */
    public boolean isSearch() {
        return _isSearch;
    }
    /**
     * @return Returns the doc.
     */
    public Document getDoc() {
        return _doc;
    }
    /**
     * @param doc The doc to set.
     */
    public void setDoc(Document doc) {
        this._doc = doc;
    }
    /**
     * @return Returns the operation.
     */
    public String getOperation() {
        return _operation;
    }
    /**
     * @param operation The operation to set.
     */
    public void setOperation(String operation) {
        this._operation = operation;
    }
    /**
     * @return Returns the time.
     */
    public Date getTime() {
        return _time;
    }
    /**
     * @param time The time to set.
     */
    public void setTime(Date time) {
        this._time = time;
    }

    IndexChangeDocument(String op,MasterACL macl, Date t) {
        this._doc=null;
        this._operation=op;
        this._time=t;
        this._macl=macl;
        this._search=null;
        this._isSearch=false;
    }

    IndexChangeDocument(String op,Document d, Date t) {
        this._doc=d;
        this._operation=op;
        this._time=t;
        // A document change still carries a Term on the words field with empty text, so _search is
        // never null for this kind.
        this._search=new Term("words",""); // "" is a dummy value
        this._isSearch=false;
    }
    
    /**
     * A search change gets an empty Document instead of null and is the only kind with isSearch
     * true.
     */
    IndexChangeDocument(String op,Term s, Date t) {
        this._doc=new Document();
        this._operation=op;
        this._time=t;
        this._search=s;
        this._isSearch=true;
    }

    IndexChangeDocument(String op,Term s, Date t, int numDeleted) {
        this(op,s,t);
        this._numDeleted=numDeleted;
    }

    public String toString() {
        String extra = "";
        if (isSearch())
            extra=" Term: "+getSearch()+" Deleted "+getNumDeleted()+" docs";
        // getTime must not be null here, because DateFormat.format would throw.
        return "Operation :"+getOperation()+"  Time: "+DateFormat.getDateTimeInstance().format(getTime())+extra;
    }

    public MasterACL getMACL() {
        return _macl;
    }
    
}
