/*
 * Stand-in for the management server's collection body: members with their start, total and
 * unfiltered total.
 */
package com.hp.tpd.share.collections;

import java.util.ArrayList;
import java.util.List;

public class BaseCollection {
    private int start;
    private int total;
    private Integer unfilteredTotal;
    private List<?> members = new ArrayList<>();

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public Integer getUnfilteredTotal() {
        return unfilteredTotal;
    }

    public void setUnfilteredTotal(int unfilteredTotal) {
        this.unfilteredTotal = unfilteredTotal;
    }

    public int getCount() {
        return members.size();
    }

    public List<?> getMembers() {
        return members;
    }

    public void setMembers(List<?> members) {
        this.members = members;
    }
}
