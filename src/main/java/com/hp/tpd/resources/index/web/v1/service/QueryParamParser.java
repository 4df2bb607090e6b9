/*
 * Parses a Lucene-style query string into a list of groups joined by AND, each holding key/value
 * terms joined by OR, and renders that structure back as Lucene text or as a BQL expression. The
 * constructor runs parse, which strips one outer double-quote pair and splits on " AND ". Each
 * piece that contains ':' goes to an AndGroup, which strips one outer parenthesis pair, splits on
 * " OR " and splits each term at its first ':'. Callers can then look up keys and values, append
 * or drop groups, and render with toBql or toLucene. Both renderers walk the same group list
 * through toString(OutputStyle).
 */
package com.hp.tpd.resources.index.web.v1.service;

import com.google.common.collect.LinkedHashMultimap;
import com.hp.tpd.share.BaseException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class QueryParamParser {

    /**
     * Connectives and grouping marks serve both for splitting the input and for joining the
     * output; the split finds them only in upper case with single spaces on both sides.
     */
    static final String AND = "AND";
    static final String OR = "OR";
    static final String GROUP_START = "(";
    static final String GROUP_END = ")";
    /**
     * Operators a value can start with once its quotes are stripped; AndGroup.toString maps each
     * to a BQL keyword, and ':' means plain equality on the raw value.
     */
    static final String LUCENE_EQ = ":";
    static final String LUCENE_LIKE = "~";
    static final String LUCENE_GT = ">";
    static final String LUCENE_GE = ">=";
    static final String LUCENE_LT = "<";
    static final String LUCENE_LE = "<=";
    static final String LUCENE_NUMERIC_EQ = "=";
    static final String BQL_EQ = "EQ";
    static final String BQL_LT = "LT";
    static final String BQL_LE = "LE";
    static final String BQL_GT = "GT";
    static final String BQL_GE = "GE";
    static final String SPACE = " ";
    static final String DBL_QUOTE = "\"";
    static final String BQL_LIKE = "LIKE";
    static final String BQL_CONTAINSIGNORECASE = "CONTAINSIGNORECASE";
    static final String BQL_ZERO_MORE = ".*";
    static final String START_ESCAPE = "\\Q";
    static final String END_ESCAPE = "\\E";

    static final String SNGL_QUOTE = "'";

    private enum OutputStyle {
        BQL,
        LUCENE
    }

    /**
     * Groups keep the order in which they were parsed or added; rendering joins them with AND, and
     * each group joins its own terms with OR.
     */
    private List<AndGroup> andGroupList = new ArrayList<AndGroup>();

    QueryParamParser(String luceneQuery) {
        parse(luceneQuery);
    }

    /**
     * True if any group holds at least one value for the key. Keys match exactly as parsed, so
     * "key :v" inside a query is stored under "key " with its trailing space.
     */
    boolean containsKey(String key) {
        for (AndGroup andGroup : andGroupList) {
            if (andGroup.key2values.containsKey(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts groups rather than rendered terms. A list holding only empty groups, or groups keyed
     * only by _uri, is not empty here yet renders as null.
     */
    boolean isEmpty() {
        return andGroupList.isEmpty();
    }

    /**
     * Appends one group whose values all sit under one key, each wrapped in single quotes, so they
     * render as alternatives: addGroup("state", "a", "b") gives (state EQ 'a' OR state EQ 'b') in
     * BQL. Repeated values collapse, since the multimap holds each pair once. With no values, the
     * group is empty and rendering skips it.
     */
    void addGroup(String key, String... values) {
        AndGroup andGroup = new AndGroup();
        for (String value : values) {
            andGroup.key2values.put(key, SNGL_QUOTE + value + SNGL_QUOTE);
        }
        andGroupList.add(andGroup);
    }

    /**
     * Drops the group appended last, whether it came from parse or addGroup; on an empty list the
     * index is -1 and ArrayList throws IndexOutOfBoundsException.
     */
    void removeLastGroup() {
        andGroupList.remove(andGroupList.size() - 1);
    }

    Set<String> getValues(String key) {
        return getValues(key, false); //by default do not strip quotes
    }

    /**
     * Merges the key's values from every group into one set, so order is lost and a value found in
     * several groups appears once. With stripQuotes, one single quote is removed from each end
     * where present; otherwise values keep any quotes they were parsed with.
     */
    Set<String> getValues(String key, boolean stripQuotes) {
        Set<String> values = new HashSet<String>();
        for (AndGroup andGroup : andGroupList) {
            final Set<String> groupValues = andGroup.key2values.get(key);
            if (groupValues != null && !groupValues.isEmpty()) {
                if (stripQuotes) {
                    for (String groupValue : groupValues) {
                        values.add(strip(groupValue, SNGL_QUOTE));
                    }
                } else {
                    values.addAll(groupValues);
                }
            }
        }
        return values;
    }

    String toBql() {
        return toString(OutputStyle.BQL);
    }

    /**
     * Wraps the rendered text in double quotes, the same outer pair that parse strips; null passes
     * through when nothing renders.
     */
    String toLucene() {
        String query = toString(OutputStyle.LUCENE);
        if (query != null) {
            query = DBL_QUOTE + query + DBL_QUOTE;
        }
        return query;
    }

    private String toString(OutputStyle style) {
        // Groups that render to null are skipped without leaving a dangling AND, so the result is
        // null both for an empty list and when every group is skipped.
        if (isEmpty()) { return null; }

        StringBuilder buf = new StringBuilder();

        for (AndGroup andGroup : andGroupList) {
            String andToken = andGroup.toString(style);
            if (andToken == null) {
                continue;
            }
            if (buf.length() > 0) {
                buf.append(SPACE).append(AND).append(SPACE);
            }
            buf.append(andToken);
        }

        if (buf.length() > 0) {
            return buf.toString();
        }
        return null;
    }

    private class AndGroup {

        /**
         * A set-valued multimap in insertion order: one key may hold several values, but each
         * key/value pair is stored at most once.
         */
        private LinkedHashMultimap<String, String> key2values;

        AndGroup() {
            this.key2values = LinkedHashMultimap.<String, String> create();
        }

        AndGroup(String group) {
            this.key2values = LinkedHashMultimap.<String, String> create();

            // At most one leading '(' and one trailing ')' are removed, so "(a:1 OR b:2)" yields
            // the terms "a:1" and "b:2".
            String[] orGroup = splitOnToken(strip(group.trim(), GROUP_START, GROUP_END), OR);
            for (String orToken : orGroup) {
                orToken = orToken.trim();
                // Each term is split at its first ':', so the value may itself hold colons:
                // "uri:/a:b" gives key "uri" and value "/a:b". Terms without ':' are ignored.
                int index = orToken.indexOf(LUCENE_EQ);
                if (index < 0) { continue; }
                String left = orToken.substring(0, index);
                String right = orToken.substring(index + LUCENE_EQ.length());
                key2values.put(left, right);
            }
        }

        /**
         * The operator is read from the value after one single-quote pair and then one
         * double-quote pair are stripped. The Lucene form and the BQL equality and contains forms
         * still write the stored value with its quotes.
         */
        String toString(OutputStyle style) {
            StringBuilder buf = new StringBuilder();
            int count = 0;
            for (Map.Entry<String, String> entry : key2values.entries()) {
                //entries keyed by _uri are left out of the query
                if (entry.getKey().equals("_uri")) { continue; }
                if (buf.length() > 0) {
                    buf.append(SPACE).append(OR).append(SPACE);
                }
                String strippedRHS = strip(strip(entry.getValue(), SNGL_QUOTE), DBL_QUOTE);
                String operator = LUCENE_EQ;
                //look for ~, then >=, >, <=, < and finally =
                if (strippedRHS.startsWith(LUCENE_LIKE)) {
                    operator = LUCENE_LIKE;
                } else if (strippedRHS.startsWith(LUCENE_GE)) {
                    operator = LUCENE_GE;
                } else if (strippedRHS.startsWith(LUCENE_GT)) {
                    operator = LUCENE_GT;
                } else if (strippedRHS.startsWith(LUCENE_LE)) {
                    operator = LUCENE_LE;
                } else if (strippedRHS.startsWith(LUCENE_LT)) {
                    operator = LUCENE_LT;
                } else if (strippedRHS.startsWith(LUCENE_NUMERIC_EQ)) {
                    operator = LUCENE_NUMERIC_EQ;
                }
                if ((style.equals(OutputStyle.BQL)) && (operator.equals(LUCENE_LIKE))) {
                    // Only the first '~' of the stored value is removed: name with value '~abc'
                    // renders as name CONTAINSIGNORECASE 'abc'.
                    buf.append(entry.getKey()).append(SPACE).append(BQL_CONTAINSIGNORECASE).append(SPACE).append(entry.getValue().replaceFirst(LUCENE_LIKE, ""));
                } else if ((style.equals(OutputStyle.BQL)) && (operator.equals(LUCENE_EQ))) {
                    buf.append(entry.getKey()).append(SPACE).append(BQL_EQ).append(SPACE).append(entry.getValue());
                } else if ((style.equals(OutputStyle.BQL))
                        && (operator.equals(LUCENE_GT))) {
                    // Comparison forms drop both the quotes and the operator, so the BQL value is
                    // unquoted: '<5' becomes LT 5.
                    buf.append(entry.getKey()).append(SPACE).append(BQL_GT).append(SPACE).append(strippedRHS.substring(operator.length()));
                } else if ((style.equals(OutputStyle.BQL))
                        && (operator.equals(LUCENE_GE))) {
                    buf.append(entry.getKey()).append(SPACE).append(BQL_GE).append(SPACE).append(strippedRHS.substring(operator.length()));
                } else if ((style.equals(OutputStyle.BQL))
                        && (operator.equals(LUCENE_LT))) {
                    buf.append(entry.getKey()).append(SPACE).append(BQL_LT).append(SPACE).append(strippedRHS.substring(operator.length()));
                } else if ((style.equals(OutputStyle.BQL))
                        && (operator.equals(LUCENE_LE))) {
                    buf.append(entry.getKey()).append(SPACE).append(BQL_LE).append(SPACE).append(strippedRHS.substring(operator.length()));
                } else if ((style.equals(OutputStyle.BQL))
                        && (operator.equals(LUCENE_NUMERIC_EQ))) {
                    // '=' marks numeric equality: '=3' becomes EQ 3 without quotes, unlike the ':'
                    // case, which keeps the quoted value.
                    buf.append(entry.getKey()).append(SPACE).append(BQL_EQ).append(SPACE).append(strippedRHS.substring(operator.length()));
                } else {
                    // Lucene output for every operator: the key, ':' and the value exactly as
                    // stored.
                    buf.append(entry.getKey()).append(LUCENE_EQ).append(entry.getValue());

                }
                count++;
            }
            if (count == 0) { return null; }

            // For a listed property rendered as "key EQ value", each of its terms is rewritten as
            // "key contains value".
            String[] split = buf.toString().split(SPACE);

            // Only the first token and the one after it are checked, so the rewrite happens when
            // the group's first term has a listed key and BQL equality. The replace then covers
            // every term of that key in the group.
            if ((PROPERTY_NAMES_TO_USE_LIKE.contains(split[0])) && (split[1].equals(BQL_EQ))) {
                buf = new StringBuilder(buf.toString().replace(split[0] + SPACE + BQL_EQ + SPACE, split[0] + " contains "));
            }

            // Only groups with several terms get parentheses, so their OR binds inside the group
            // once groups are joined by AND.
            if (count > 1) {
                return GROUP_START + buf.toString() + GROUP_END;
            } else {
                return buf.toString();
            }
        }

    }

    private void parse(String luceneQuery) {
        // A null or empty query leaves the list empty; pieces without ':' never become groups.
        if (luceneQuery == null || luceneQuery.isEmpty()) { return; }

        String[] andGroups = splitOnToken(strip(luceneQuery, DBL_QUOTE), AND);
        for (String andGroup : andGroups) {
            if (andGroup.contains(LUCENE_EQ)) {
                andGroupList.add(new AndGroup(andGroup.trim()));
            }
        }
    }

    private static String strip(String original, String stripText) {
        return strip(original, stripText, stripText);
    }

    /**
     * Removes at most one occurrence from each end, with each side checked on its own: "'abc"
     * becomes "abc", and "abc" comes back unchanged.
     */
    private static String strip(String original, String stripStartChar, String stripEndChar) {
        int beginIndex = 0, endIndex = original.length();
        if (original.startsWith(stripStartChar)) {
            beginIndex++;
        }
        if (original.endsWith(stripEndChar)) {
            endIndex--;
        }
        return original.substring(beginIndex, endIndex);
    }

    private static String[] splitOnToken(String text, String token) {
        // String.split takes a regular expression; the spaced words hold no special characters, so
        // they match literally and case-sensitively.
        return text.split(SPACE + token + SPACE);
    }

    /**
     * Builds "name CONTAINSIGNORECASE 'value'" with single quotes in the value doubled, then
     * form-encodes it as UTF-8. Name with O'Brien gives name CONTAINSIGNORECASE 'O''Brien',
     * encoded as name+CONTAINSIGNORECASE+%27O%27%27Brien%27. Double quotes are stripped only when
     * the value starts with one and is longer than one character.
     */
    public static String makeBqlLike(String propName, String propValue)
            throws BaseException {
        String strippedValue = propValue;
        if (propValue.length() > 1 && propValue.startsWith(DBL_QUOTE)) {
            strippedValue = strip(propValue, DBL_QUOTE);
        }
        StringBuilder buffer = new StringBuilder();
        buffer.append(propName).append(SPACE).append(BQL_CONTAINSIGNORECASE).append(SPACE);

        //escape quotes
        strippedValue = strippedValue.replace(SNGL_QUOTE, SNGL_QUOTE + SNGL_QUOTE);

        buffer.append(SNGL_QUOTE).append(strippedValue).append(SNGL_QUOTE);
        try {
            // Every Java platform must support UTF-8, so the catch is not expected to run; it maps
            // the checked exception to a 500 BaseException.
            return URLEncoder.encode(buffer.toString(), "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            throw new BaseException(500, ex).setExtendedErrorMessage("SharedUtil .0027");
        }
    }

    /**
     * Keys whose equality terms AndGroup.toString rewrites to contains. The set is filled by an
     * instance initializer of an anonymous HashSet subclass, which is why it declares its own
     * serialVersionUID.
     */
    static HashSet<String> PROPERTY_NAMES_TO_USE_LIKE = new HashSet<String>() {
        private static final long serialVersionUID = -3241597999930217694L;

        {
            add("delimitedSetUIDs");
            add("delimitedExportedToHostUids");
            add("delimitedExportedToHostSetUids");
        }
    };

}
