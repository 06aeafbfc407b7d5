package us.quadenia.slp;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A list of SLP scopes. Scopes compare without regard to case; an empty list stands for the
 * DEFAULT scope.
 */
public class Scopes implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    /** Parses a comma-separated list; null or blank gives the DEFAULT scope. */
    public Scopes(String list) {
        if (list != null) {
            StringTokenizer st = new StringTokenizer(list, ",");
            while (st.hasMoreTokens()) {
                String s = st.nextToken().trim();
                if (s.length() > 0 && !contains(s))
                    _scopes.addElement(s);
            }
        }
        if (_scopes.isEmpty())
            _scopes.addElement(SLPConfig.DEFAULT_SCOPE);
    }

    /** Scopes from a Vector of strings; null or empty gives the DEFAULT scope. */
    public Scopes(Vector scopes) {
        this(join(scopes));
    }

    /** A copy of the scopes, as Strings. */
    public Vector getScopeVector() {
        return new Vector(_scopes);
    }

    public boolean contains(String scope) {
        for (Enumeration e = _scopes.elements(); e.hasMoreElements();)
            if (((String) e.nextElement()).equalsIgnoreCase(scope.trim()))
                return true;
        return false;
    }

    /** Whether the two lists share a scope. */
    public boolean intersects(Scopes other) {
        for (Enumeration e = other._scopes.elements(); e.hasMoreElements();)
            if (contains((String) e.nextElement()))
                return true;
        return false;
    }

    /** The comma-separated list. */
    public String toString() {
        return join(_scopes);
    }

    private static String join(Vector v) {
        if (v == null)
            return null;
        StringBuffer sb = new StringBuffer();
        for (Enumeration e = v.elements(); e.hasMoreElements();) {
            sb.append(e.nextElement().toString().trim());
            if (e.hasMoreElements())
                sb.append(',');
        }
        return sb.toString();
    }

    private final Vector _scopes = new Vector();
}
