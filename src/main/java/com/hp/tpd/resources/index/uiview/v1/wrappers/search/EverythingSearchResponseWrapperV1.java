/*
 * Holds one page of everything-search results for serialising: the start defaults to zero, the two
 * totals are kept as given, and the count is read from the member list each time it is asked for.
 */
package com.hp.tpd.resources.index.uiview.v1.wrappers.search;

import java.util.List;
import java.util.Map;

/**
 * The everything search as a collection: the page's start, the number of members on it, the
 * totals and the members.
 */
public class EverythingSearchResponseWrapperV1 {
    private final int start;
    private final int total;
    private final int unfilteredTotal;
    private final List<Map<String, Object>> members;

    /**
     * The count asked for only bounds the search; the count answered is the number of members.
     */
    public EverythingSearchResponseWrapperV1(Integer start, String requestedCount, int total, int unfilteredTotal,
            List<Map<String, Object>> members) {
        // requestedCount is not stored, so nothing here caps or checks the member list against it.
        this.start = (start == null) ? 0 : start;
        this.total = total;
        this.unfilteredTotal = unfilteredTotal;
        this.members = members;
    }

    public int getStart() {
        return start;
    }

    public int getCount() {
        // For example, a request for 20 that finds 7 members answers 7; a null member list makes
        // this throw.
        return members.size();
    }

    public int getTotal() {
        return total;
    }

    public int getUnfilteredTotal() {
        return unfilteredTotal;
    }

    public List<Map<String, Object>> getMembers() {
        return members;
    }
}
