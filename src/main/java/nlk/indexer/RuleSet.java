package nlk.indexer;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.util.UserInfo;

import org.apache.log4j.Logger;

/**
 * This class holds rules for a given user.
 *
 */

public class RuleSet implements Serializable
{
    public static Logger logger = Logger.getLogger(RuleSet.class);
    Vector allRules = new Vector();
    Hashtable _ridToRule = new Hashtable();
    Vector _pendingNotifications = new Vector();
    String _serverName = "My Cmaps";
    /**
     * This is static and not serialized, so the last RuleSet(String) constructed decides the file
     * that every instance's writeRules() uses.
     */
    static String _ruleStore = "";

    static final long serialVersionUID = -1030037341028253259L;
    /**
     * Initial empty ruleset constructor
     *
     */
    public RuleSet() {
    }

    /**
     * This constructor tries to read in an existing ruleset
     * from the file.  If none exists, you just get an empty list
     *
     */
    public RuleSet(String ruleStoreName)
    {
        this();
        // The path is recorded before reading, so a missing file still leaves a target for the
        // first write.
        _ruleStore = ruleStoreName;

        RuleSet rs = readRules(ruleStoreName);
        // A null result (missing or unreadable file) leaves an empty set.
        if (rs != null) {
            allRules = rs.allRules;
            _ridToRule = rs._ridToRule;
            _pendingNotifications = rs._pendingNotifications;
            _serverName = rs._serverName;
        }
    }

    /**
     * Clear this rule set of all rules. (JIC it's old)
     *
     */

    public void clearRules()
    {
        allRules.removeAllElements();
        _ridToRule.clear();
    }

    /**
     * Clear this rule set of all waiting notification rules
     * (JIC it's old).
     */
    private void clearWaitingRules()
    {
        _pendingNotifications.removeAllElements();
    }

    public int size()
    {
        return allRules.size();
    }

    /**
     * Returns all the rules stored for this server
     * for display to some user.
     *
     * @return Vector of rules
     */
    public Vector getAllRules()
    {
        return allRules;
    }

    public Enumeration elements()
    {
        return allRules.elements();
    }

    /**
     * Find the given rule in the values list.  Return it so that callers
     * can avoid putting duplicates in the ruleset.
     *
     * @param values Vector of rules of the same type
     * @param ruleCopy Rule to find in the Vector
     */
    public Rule findRule(Vector values, Rule ruleCopy)
    {
        logger.debug("Looking for rule " + ruleCopy);
        if (values != null) {
            Enumeration e = values.elements();

            while (e.hasMoreElements()) {
                Rule r = (Rule) e.nextElement();
                if (r.equals(ruleCopy)) {
                    logger.debug("Found rule");
                    return r;
                }
            }
        }
        logger.debug("Could not find rule");
        return null;
    }

    /**
     * Remove all rules this given user has put in the ruleset.
     *
     * @param userInfo User information, so we can find this user's rules
     * and delete them
     */
    public void clearRules(UserInfo userInfo)
    {
        // iterate over a copy, since rules are removed from allRules below
        Enumeration e = new Vector(allRules).elements();
        while (e.hasMoreElements()) {
            Rule r = (Rule) e.nextElement();
            // Ownership is decided by account plus password, the same test that
            // Rule.applies(String, String) uses.
            if (r.getAccount().equals(userInfo.getAccount()) &&
                    r.getPassword().equals(userInfo.getPassword())) {

                ObjectId rid = r.ri.getResourceId();
                Vector res = (Vector)_ridToRule.get(rid);
                if (res == null) {
                    logger.debug("We should have had some rules on this rid");
                }
                else if (res.remove(r)) {
                    logger.debug("Successfully deleted the rule");
                    _ridToRule.put(rid, res);
                } else {
                    logger.debug("Didn't find the rule to delete");
                }
                allRules.remove(r);
            }
        }
    }

    private boolean addRuleToHT(Rule r)
    {
        ResourceInfo ri = r.ri;
        ObjectId rid = ri.getResourceId();
        return addToRuleValues(rid, r);
    }

    /**
     * Add the given rule to the ResourceId to Rule hashtable.
     * Make sure duplicates are not stored.
     */
    private boolean addToRuleValues(ObjectId rid, Rule r)
    {
        Vector res = (Vector)_ridToRule.get(rid);
        if (res == null) {
            res = new Vector();
        }
        if (findRule(res, r) == null) {
            res.add(r);
            _ridToRule.put(rid, res);
            return true;
        }
        return false;
    }

    /**
     * This method is to be called when a user adds a notification
     * rule to the current system.
     *
     * @param r The rule to be added
     */
    public void addRule(Rule r)
    {
        if (addRuleToHT(r)) {
            allRules.add(r);
        }
        // The set is written even when the rule was a duplicate.
        this.writeRules();
    }

    /**
     * This goes through all the rules, and returns all the rules that should
     * fire based on the condition argument.
     *
     * @param condition Condition information
     * @param rj Justification for applying this rule
     * @return Vector of rules that could apply, based on the condition
     */
    public Vector applicableRulesForCondition(String condition, RuleJustification rj)
    {
        Vector results = new Vector();
        Enumeration e = allRules.elements();

        while (e.hasMoreElements()) {
            Rule r = (Rule)e.nextElement();
            if (r.applies(condition, rj)) {
                results.add(r);
            }
        }

        return results;
    }

    /**
     * Return the rules that the resourceid (rid) maps to.  These rules would fire
     * based on the condition and justification passed in.
     */
    public Vector getApplicableRules(ObjectId rid, String condition, RuleJustification rj)
    {
        Vector results = new Vector();
        Vector values = (Vector)_ridToRule.get(rid);


        if (values != null) {
            Enumeration e = values.elements();
            while (e.hasMoreElements()) {
                Rule r = (Rule)e.nextElement();

                if (r.applies(condition, rj)) {
                    results.add(r);
                }
            }
        }
        return results;
    }

    /**
     * Go find rules that apply on the given resourceid (rid).
     * If a rule applies, add it to the pendingNotifications.
     *
     * @param rid Resource id to apply rules against
     * @param condition Condition information to apply rules against
     * @param rj Justification for applying the rule
     * @return boolean True if any rules applied and false if no
     * rules applied
     */
    public boolean applyRules(ObjectId rid, String condition, RuleJustification rj)
    {
        boolean updated = false;

        // get the rules which apply
        Vector v = getApplicableRules(rid, condition, rj);
        Enumeration e = v.elements();
        // loop through applicable rules
        while (e.hasMoreElements()) {
            Rule r = (Rule)e.nextElement();
            // The queued entry is a copy, so stamping time, justification and server name does not
            // alter the registered rule. The copy does share ri and queryResults with it.
            Rule r2 = new Rule(r);
            r2.setExecutionTime(new Date());
            r2.setJustification(rj);
            r2.setServerName(_serverName);
            logger.info("Adding " + r2 + " to pendingNotifications");
            // The queue is not written here. Callers must save it, or pending notifications are
            // lost on restart.
            _pendingNotifications.addElement(r2);
            updated = true;
        }
        return updated;
    }

    /**
     * Get notifications for a specific user
     * @param ui user information
     * @return Vector of notifications
     */
    public Vector getNotifications(UserInfo ui)
    {
        Vector res = new Vector();

        // Now go and look at notification queue.  Move applicable elements from queue
        // into result.  This is done in a copy of the vector, and removal of elements
        // from the pending rules is done using the copy as the base
        Vector cp = new Vector(_pendingNotifications);
        if (cp.size() > 0) {
            Enumeration e = cp.elements();
            while (e.hasMoreElements()) {
                Rule r = (Rule)e.nextElement();
                if (r.applies(ui.getAccount(), ui.getPassword())) {
                    // contains uses equals(Object), which is reference equality, so this drops
                    // only the exact same queued object.
                    if (!res.contains(r)) {
                        res.add(r);
                    }
                    _pendingNotifications.remove(r);
                }
            }

            // The store is rewritten only when the queue was non-empty.
            writeRules();
        }

        return res;
    }
    /**
     * remove a rule from the hashtable and the persistent store
     *
     * @param ruleToDelete to be deleted
     */
    public void removeRule(Rule ruleToDelete) {

        Vector values = (Vector)_ridToRule.get(ruleToDelete.ri.getResourceId());

        // findRule returns the stored instance equal to the argument. Removal then works by
        // reference on that instance. If no rule is stored for the resource, values is null and
        // the remove call throws.
        Rule origRule = findRule(values, ruleToDelete);
        if (values.remove(origRule)) {
            System.out.println("Found the rule to delete");
            _ridToRule.put(ruleToDelete.ri.getResourceId(), values);
        }
        else {
            System.out.println("could not find the rule to delete");
        }

        allRules.remove(origRule);

        this.writeRules();
    }

    public String getServerName() {
        return _serverName;
    }

    public void setServerName(String serverName) {
        _serverName = serverName;
    }

    public void writeRules()
    {
        writeRules(_ruleStore);
    }

    /**
     * Any IOException is only printed, so callers cannot tell that the rules were not saved.
     */
    public void writeRules(String rulefile) {
        try {
            ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(rulefile));
            oos.writeObject(this);
            oos.close();
        } catch (IOException ioe) {
            System.out.println("Could not write new rules to " + rulefile);
            System.out.println(ioe);
        }
    }


    public RuleSet readRules() {
        return readRules(_ruleStore);
    }

    /**
     * Returns null on a missing file, an I/O error or a class mismatch, which constructors treat
     * as an empty set.
     */
    public RuleSet readRules(String rulefile)
    {
        RuleSet rs = null;

        try {
            ObjectInputStream ois = new ObjectInputStream(new FileInputStream(rulefile));
            rs = (RuleSet) ois.readObject();
            ois.close();
        } catch (FileNotFoundException fnfe) {
            System.out.println("Rule file does not exist, so create it.");
        } catch (IOException ioe) {
            System.out.println("Could not read ruleset from " + rulefile);
            System.out.println(ioe);
        } catch (ClassNotFoundException cnfe) {
            System.out.println("Could not read ruleset from " + rulefile);
            System.out.println("RuleSet class not found.");
            System.out.println(cnfe);

        }
        return rs;
    }
    
}
