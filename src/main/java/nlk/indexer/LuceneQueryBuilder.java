/*
 * Turns user search text and selections into Lucene query-syntax strings. fieldsFromCSV and
 * typeClausesFromCSV map comma-separated interface tokens to index fields and type terms through
 * two lookup tables. checkQuery tidies quotation marks and flags a leading wildcard. buildQuery
 * joins the text, fields, types and folder or server limits into required groups joined by AND.
 */
package nlk.indexer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Central place for constructing Lucene query strings used by the application.
 * Handles escaping, wildcard detection, and field mapping.
 */
public class LuceneQueryBuilder {

    public static final String DEFAULT_FIELD = "words";
    /**
     * A marker that checkQuery returns in place of a query; callers have to test for it with
     * equals.
     */
    public static final String PREFIX_WILDCARD = "!@#$PrefixWildcard!@#$";

    /**
     * Keys are the lowercase tokens; LinkedHashMap keeps the insertion order.
     */
    private static final Map<String, String> FIELD_TOKENS = new LinkedHashMap<>();
    private static final Map<String, String> TYPE_TOKENS = new LinkedHashMap<>();

    static {
        // The empty field for "all" is dropped by fieldsFromCSV, so "all" alone gives no fields
        // and buildQuery searches the text without a field prefix.
        FIELD_TOKENS.put("all", "");
        FIELD_TOKENS.put("title", "title");
        FIELD_TOKENS.put("description", "desc");
        FIELD_TOKENS.put("keyword", "keyword");
        FIELD_TOKENS.put("concept", "concepts");
        FIELD_TOKENS.put("linkingphrase", "links");
        FIELD_TOKENS.put("creator", "creator");
        FIELD_TOKENS.put("dispcomment", "dispComment");
        FIELD_TOKENS.put("hidcomment", "hidComment");

        // Each value is a field:value term; most type flags are fields holding "x", while clipart
        // matches a value of the otherinfo field.
        TYPE_TOKENS.put("cmap", "cmap:x");
        TYPE_TOKENS.put("image", "image:x");
        TYPE_TOKENS.put("audio", "audio:x");
        TYPE_TOKENS.put("movie", "movie:x");
        TYPE_TOKENS.put("text", "text:x");
        TYPE_TOKENS.put("project", "project:x");
        TYPE_TOKENS.put("mom", "mom:x");
        TYPE_TOKENS.put("soup", "soup:x");
        TYPE_TOKENS.put("knowledgemodel", "knowledgeModel:x");
        TYPE_TOKENS.put("discussion", "discussionThread:x");
        TYPE_TOKENS.put("clipart", "otherinfo:CLIP_ART");
    }

    public static String fieldForToken(String token) {
        if (token == null) {
            return null;
        }
        // Trimming and lowercasing let " Title" match; unknown tokens give null.
        return FIELD_TOKENS.get(token.trim().toLowerCase());
    }

    public static String typeClauseForToken(String token) {
        if (token == null) {
            return null;
        }
        return TYPE_TOKENS.get(token.trim().toLowerCase());
    }

    public static List<String> fieldsFromCSV(String csv) {
        List<String> out = new ArrayList<>();
        if (csv == null) {
            return out;
        }
        // Example: "title, Concept,bogus" gives [title, concepts]; unknown, empty and "all" tokens
        // are skipped.
        String[] tokens = csv.split(",");
        for (int i = 0; i < tokens.length; i++) {
            String field = fieldForToken(tokens[i]);
            if (field != null && field.length() > 0) {
                out.add(field);
            }
        }
        return out;
    }

    public static List<String> typeClausesFromCSV(String csv) {
        List<String> out = new ArrayList<>();
        if (csv == null) {
            return out;
        }
        String[] tokens = csv.split(",");
        for (int i = 0; i < tokens.length; i++) {
            String clause = typeClauseForToken(tokens[i]);
            // Unknown tokens are skipped; duplicates are kept.
            if (clause != null) {
                out.add(clause);
            }
        }
        return out;
    }

    public static String escapeSpecialCharacters(String query) {
        StringBuffer res = new StringBuffer();
        char[] specialChars = { '+', '-' };

        // A null query throws NullPointerException here.
        for (int j = 0; j < query.length(); j++) {
            for (int i = 0; i < specialChars.length; i++) {
                // Only a '+' or '-' joined to the previous character is escaped, e.g. "a-b"
                // becomes "a\-b", while " -b", "(-b" and a leading "-" keep their operator meaning.
                if (query.charAt(j) == specialChars[i] && j > 0 && query.charAt(j - 1) != ' '
                        && query.charAt(j - 1) != '(') {
                    res.append("\\");
                }
            }
            res.append(query.charAt(j));
        }

        return res.toString();
    }

    /**
     * Returns PREFIX_WILDCARD for queries with a leading wildcard, otherwise the
     * query with balanced quotation marks and empty quoted parts removed.
     */
    public static String checkQuery(String query) {
        // Empty "" pairs go first, so they neither count as quotes nor form an empty phrase.
        query = query.replaceAll("\"\"", "");

        // indexOf(...) > 0 catches a wildcard starting any later word, e.g. "foo *bar" returns the
        // marker.
        if (query.startsWith("?") || query.startsWith("*") || query.indexOf(" *") > 0 || query.indexOf(" ?") > 0) {
            return PREFIX_WILDCARD;
        }

        if (oddNumberOfQuotationMarks(query)) {
            // One closing quote is appended, which makes the count even, so the recursion ends;
            // e.g. "foo bar without a closing quote becomes "foo bar", then goes through the
            // quoted branch.
            return checkQuery(query + "\"");
        } else if (!query.equals("") && query.charAt(0) == '"' && query.charAt(query.length() - 1) == '"') {
            // The inner text is trimmed and checked again, so " hi " in quotes becomes "hi" in
            // quotes and a phrase of only spaces becomes "".
            String inquotes = query.substring(1, query.length() - 1);
            String leftOver = checkQuery(inquotes.trim());

            if (leftOver.equals("") || leftOver.equals("\"\"")) {
                return "";
            }
            return "\"" + leftOver + "\"";
        }

        return query;
    }

    public static boolean oddNumberOfQuotationMarks(String query) {
        int j = 0;
        for (int i = 0; i < query.length(); i++) {
            if (query.charAt(i) == '"') {
                j++;
            }
        }
        // True when the count of '"' characters is odd.
        return j % 2 == 0 ? false : true;
    }

    /**
     * Builds the complete Lucene query string.
     */
    public static String buildQuery(String queryText, List<String> fields, List<String> typeClauses,
            List<String> folderIds, List<String> serverIds) {
        if (queryText == null) {
            return "";
        }

        queryText = queryText.trim();
        if (queryText.length() == 0) {
            return "";
        }

        // A lone "*" means no text clause, only the type and folder limits.
        boolean allTypes = queryText.equals("*");

        // The brackets let one field prefix cover the whole text: "a b" with field title gives
        // +(title:(a b)). A fully quoted phrase is left as it is.
        if (!allTypes && !(queryText.charAt(0) == '"' && queryText.charAt(queryText.length() - 1) == '"')) {
            queryText = "(" + queryText + ")";
        }

        // Escaping happens after the brackets are added, so a leading '-' follows '(' and keeps
        // its operator meaning.
        String qf = escapeSpecialCharacters(queryText);
        StringBuffer qRes = new StringBuffer();

        if (!allTypes) {
            qRes.append("+(");
            // Example: "x-y" with fields [title, desc] gives +(title:(x\-y) OR desc:(x\-y)).
            if (fields != null && fields.size() > 0) {
                for (int i = 0; i < fields.size(); i++) {
                    if (i > 0) {
                        qRes.append(" OR ");
                    }
                    qRes.append(fields.get(i)).append(":").append(qf);
                }
            } else {
                qRes.append(qf);
            }
            qRes.append(")");
        } else if (fields != null && fields.size() > 0) {
            return "";
        }

        if (typeClauses != null && typeClauses.size() > 0) {
            // For "*" the type group is the first part, e.g. types [cmap:x, image:x] give +(cmap:x
            // OR image:x).
            if (allTypes) {
                // no additional separator needed
            } else {
                qRes.append(" AND ");
            }
            qRes.append("+(");
            for (int i = 0; i < typeClauses.size(); i++) {
                if (i > 0) {
                    qRes.append(" OR ");
                }
                qRes.append(typeClauses.get(i));
            }
            qRes.append(")");
        }

        if (folderIds != null && folderIds.size() > 0) {
            // Joined with " AND " only when something was appended before it, which is not so
            // for "*" with no types.
            if (qRes.length() > 0) {
                qRes.append(" AND ");
            }
            qRes.append("+(");
            for (int i = 0; i < folderIds.size(); i++) {
                String folder = folderIds.get(i);
                // Servers pair with folders by position; a folder with no matching entry is
                // limited by parents only.
                String server = serverIds != null && i < serverIds.size() ? serverIds.get(i) : null;
                if (i > 0) {
                    qRes.append(" OR ");
                }
                qRes.append("(");
                if (folder != null && folder.length() > 0) {
                    qRes.append("parents:").append(folder);
                    if (server != null && server.length() > 0) {
                        qRes.append(" AND ");
                    }
                }
                if (server != null && server.length() > 0) {
                    // Each ':' becomes 'a', the same change applied to "sid" terms elsewhere, e.g.
                    // a server "h:1" becomes sid:ha1; an empty folder and server leave an empty
                    // "()" group.
                    qRes.append("sid:").append(server.replace(':', 'a'));
                }
                qRes.append(")");
            }
            qRes.append(")");
        }

        return qRes.toString();
    }
}
