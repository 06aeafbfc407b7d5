package nlk.indexer;

import java.io.IOException;
import java.util.BitSet;
import java.util.Vector;

import nlk.IndexServer.index.ISIndex;
import nlk.base.ObjectId;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.Filter;

/**
 * <p>A filter for checking permissions/access control in a search.  This filter
 * restricts the indexer bucket to using only resources that the passed-in username
 * has access to.</p>
 * @see nlk.indexer.MasterACL
 */
public final class AccessControlFilter extends Filter {
    Vector _accountList = null;
    ISIndex _isi = null;
    MasterACL _macl = null;
/**
 * Constructor
 * @param accountList these are the group ids (sid=group id) that the user is in
 * @param isi the indexserver index
 * @param macl the local MasterACL when on a client, or null on a server
 */
    public AccessControlFilter(Vector accountList, ISIndex isi, MasterACL macl) {
	_accountList = accountList;
	_isi = isi;
        _macl = macl;
    }
/**
 * Checks the MasterACL for the permission of each group that was in the accountList for each resource,
 * or checks the local macl if on a client.  Only includes in the returned bitset those
 * resources that the users in the accountList are allowed to see.
 */
    public BitSet bits(IndexReader reader) throws IOException {
        MasterACL macl = null;
	BitSet bits = new BitSet(reader.maxDoc());
	for (int i = 0; i<reader.maxDoc(); i++) {
	    if(!reader.isDeleted(i)) {
		Document d = reader.document(i);
		String sidStr = d.get("sid");
		ObjectId pid = new ObjectId(d.get("pid"));
                // A client checks every document against its one local MasterACL; a server looks
                // up the MasterACL named by each document's "sid" field.
                if(_macl != null) {
                    System.out.println("MACL is not null, we're on a client");
                    macl = _macl;
                }
                else {
                    System.out.println("We're on a server, so get macl from " + sidStr);
                    macl = _isi.getMACL(sidStr);
                }
		// A document whose MasterACL cannot be found is excluded.
		if (macl != null && macl.checkPermissionRead(_accountList, pid))
		    bits.set(i);
	    }
	}
	return bits;
    }
}
