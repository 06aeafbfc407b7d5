/*
 * Holds one notification rule tied to a single resource: the resource, a condition string, an
 * action string, a search query and the owner's identity and credentials. The constructors fill
 * these from a ResourceInfo and UserInfo, or copy them from another rule, optionally onto a
 * different resource. applies(String, RuleJustification) decides whether a reported change fires
 * the rule. An exact condition match fires it. An ONCONCEPT rule instead runs a local index search
 * and looks for the changed resource among the hits. applies(String, String) matches a pending
 * notification to its owner by account and password.
 */
package nlk.indexer;

import java.io.Serializable;
import java.util.Date;
import java.util.Vector;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.util.ServerList;
import nlk.util.UserInfo;

public class Rule implements Serializable
{
    /**
     * Fixed serialization id, so rule objects written with Java serialization can still be read
     * back while the class stays compatible.
     */
    static final long serialVersionUID = -3516531635292986765L;
    private String serverName;
    private String resourceName;
    public static final String EMAIL="email";
    public static final String MESSAGE="message";
    public static final String NOTICE="notice";
    public static final String MOVED="moved";
    /**
     * MOVEDOUT and MOVEDIN contain a space, so any condition or reason compared with them must
     * include the space exactly.
     */
    public static final String MOVEDOUT="moved out";
    public static final String MOVEDIN="moved in";

    public static final String COPIED="copied";
    public static final String LINKEDTO="linkedto";
    public static final String DELETED="deleted";
    public static final String MODIFIED="modified";
    public static final String ANNOTATED="annotated";
    public static final String ADDED="added";
    /**
     * An ONCONCEPT rule fires through a search in applies. ONPROPOSITION only changes the text
     * that toString builds.
     */
    public static final String ONCONCEPT = "onconcept";
    public static final String ONPROPOSITION = "onproposition";
    public static final String REPLACED="replaced";
    public static final String RESINFO="resinfochanged";

    public static final String MYCMAPS = "mycmaps";
    public static final String MYPLACES = "myplaces";
    public static final String ALLPLACES = "allplaces";
    public static final String BOTHPLACES = "bothplaces";

    /**
     * Every constructor except the copy constructor, and equals, applies and toString, dereference
     * this, so it must be non-null.
     */
    public ResourceInfo ri = null;

    //copy, link, delete, modify.
    public String condition = "";

    public String[] modifyUser = null;

    /**
     * For ONCONCEPT rules this holds the words to search for. equals calls query.equals, so it
     * must not be null.
     */
    public String query = "";
    /**
     * Replaced by each ONCONCEPT evaluation in applies, so it reflects only the latest search.
     */
    public Vector queryResults = null;

    //i.e. actual email address to send to.
    public String action = "";

    private String userName;
    private String userOrg;
    private String userEmail;

    //uname and password for use in searching and for notification

    private String account;
    private String password;
    /**
     * Stays null until a caller sets it; equals ignores it.
     */
    private Date executionTime = null;

    /**
     * Not carried over by either copying constructor, so each copy starts with no justification.
     */
    private RuleJustification justification = null;

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getResourceName() {
        return resourceName;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public Date getExecutionTime() {
        return executionTime;
    }

    public void setExecutionTime(Date executionTime) {
        this.executionTime = executionTime;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public Vector getQueryResults() {
        return queryResults;
    }

    public void setQueryResults(Vector queryResults) {
        this.queryResults = queryResults;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }
    public String getUserOrg() {
        return userOrg;
    }
    public void setUserOrg(String userOrg) {
        this.userOrg = userOrg;
    }

    /**
     * Constructor for building a rule based on a search
     * @param riin
     * @param cond
     * @param act
     * @param ruleData
     * @param userInfo user that this rule is associated with
     */
    public Rule(ResourceInfo riin, String cond, String act,  String ruleData, UserInfo userInfo) {
        // The query must be set after delegating, because the four-argument constructor resets
        // query to "".
        this(riin, cond, act, userInfo);
        query = ruleData;
    }

    /**
     * Rule for general user actions
     * @param riin
     * @param cond
     * @param act
     * @param userInfo user on which this rule applies
     */
    public Rule(ResourceInfo riin, String cond, String act, UserInfo userInfo) {
        this.ri = riin;
        this.resourceName = ri.getResourceName();
        // The server name here is the cached server id as text, whereas the ResourceInfo-and-Rule
        // constructor looks up a real server name.
        this.serverName = ri.getCachedServerId().toString();

        this.condition = cond;
        this.action = act;
        this.account = userInfo.getAccount();
        this.password = userInfo.getPassword();
        this.query = "";
        this.queryResults = null;
        this.userName = userInfo.getName();
        this.userOrg = userInfo.getOrganization();
        this.userEmail = userInfo.getEmail();
    }

    /**
     * Shallow copy: the new rule shares the same ResourceInfo and queryResults Vector as r.
     */
    public Rule(Rule r) {
        this.ri = r.ri;
        this.resourceName = r.resourceName;
        this.serverName = r.serverName;
        this.condition = r.condition;
        this.action = r.action;
        this.account = r.getAccount();
        this.password = r.getPassword();
        this.query = r.getQuery();
        this.queryResults = r.getQueryResults();
        this.userName = r.getUserName();
        this.userOrg = r.getUserOrg();
        this.userEmail = r.getUserEmail();
        this.executionTime = r.getExecutionTime();
    }

    //Create rule from another rule, but on a different resource.
    public Rule(ResourceInfo newRi, Rule r) {
        this.ri = newRi;
        this.resourceName = newRi.getResourceName();
        // Unlike the other constructors, the server name comes from looking up the resource's
        // cached server id in the shared ServerList.
        ServerList sl = ServerList.getServerList();
        ServerInfo si = sl.getServerInfo(newRi.getCachedServerId());
        this.serverName = si.getServerName();
        this.condition = r.condition;
        this.action = r.action;
        this.account = r.getAccount();
        this.password = r.getPassword();
        this.query = r.getQuery();
        this.queryResults = r.getQueryResults();
        this.userName = r.getUserName();
        this.userOrg = r.getUserOrg();
        this.userEmail = r.getUserEmail();
        this.executionTime = r.getExecutionTime();
    }


    /**
     * Compares two rules.  Note that executionTime is not part of the rule.
     * @param r Rule to check against this
     * @return true is rules are the same, false if they are different
     */
    public boolean equals(Rule r) {
        // Two rules are equal when resource id, condition, query, action, account and password all
        // match. This overloads rather than overrides equals(Object), so Vector.remove and
        // contains still compare rules by identity. A null account or password on this rule throws
        // here.
        if(this.ri.getResourceId().equals(r.ri.getResourceId()) &&
                this.condition.equals(r.condition) &&
                this.query.equals(r.query) &&
                this.action.equals(r.action) &&
                this.account.equals(r.getAccount()) &&
                this.password.equals(r.getPassword())) {
                return true;
        }else {
                return false;
        }
    }

    public ObjectId getServerId() {
        return (this.ri.getCachedServerId());
    }

    public boolean applies(String conditionNotified, RuleJustification rj) {

        // An exact condition match fires for any rule, including an ONCONCEPT rule notified with
        // "onconcept" itself.
        if (conditionNotified.equals(this.condition)) {
            return true;
        } else if (this.condition.equals(ONCONCEPT)) {
            //we need to look up the query.

            if (rj.getReason().equals(Rule.DELETED) || rj.getReason().equals(Rule.MOVEDOUT)){
                return false;
            }
            else{
                // Both clauses are required. For example, query "water" on a resource with id R
                // builds "+words:water +parents:R", which finds resources containing that word
                // with R as parent.
                String builtUpQuery = "+words:" + this.query + " +parents:"+this.ri.getResourceId().toString();
                System.out.println("Query is " + builtUpQuery);
                // This stores the search hits on the rule, so evaluating a rule changes its state.
                this.queryResults = CMQuery.submitLocal(builtUpQuery);
                System.out.println("Found " +queryResults.size() + " matches.");
                if (queryResults.size()>0){
                    for (int i=0; i < queryResults.size(); i++) {
                        ResourceSearchResult rsr = (ResourceSearchResult) queryResults.elementAt(i);
                        // Compares the hit's resource id string with the changed resource's id as
                        // text. The first match ends the scan.
                        if (rsr.getRid().equals(rj.getResId().toString())){
                            System.out.println("Search rule matched.");
                            return true;
                        }
                    }
                    System.out.println("No Search rule matched.");
                    return false;
                }
                else {
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    public boolean applies(String uaccount, String upassword) {
        // Matching is case-sensitive on both values. A null stored account or password gives
        // false, not an exception.
        if (uaccount.equals(this.account) && upassword.equals(this.password)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        String ret = null;
        if (this.condition.equals(ONCONCEPT)) {
            // For example, a resource named "Plants" with query "water" gives "Plants has concept
            // water at time null" until an execution time is set.
            ret = this.ri.getResourceName() + " has concept " + this.query + " at time " + this.executionTime;
        }
        else if (this.condition.equals(ONPROPOSITION)) {
                ret = this.ri.getResourceName() + " has proposition " + this.query + " at time " + this.executionTime;
            }
        else {
                ret = this.ri.getResourceName() + " has been "+ this.condition + " at time " + this.executionTime;
        }
        return ret;

    }

    /**
     * Get the justification for this rule.
     *
     * @return RuleJustification which describes the justification for this
     * rule to have been triggered.
     */
    public RuleJustification getJustification()
    {
        return justification;
    }

    /**
     * Set the justification for this rule.
     *
     * @param rj RuleJustification describing the justification
     * for this rule to have been triggered.
     */
    public void setJustification(RuleJustification rj)
    {
        justification = rj;
    }

}
