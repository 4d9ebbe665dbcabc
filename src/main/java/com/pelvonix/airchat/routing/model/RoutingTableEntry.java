/*
 * Represents one route option to a destination: the neighbor a message leaves through and its hop
 * count. RoutingTable keeps these in cost-ordered lists, and because equality looks only at the
 * neighbor, its indexOf, contains and remove calls find an entry by neighbor alone.
 */
package com.pelvonix.airchat.routing.model;

import java.util.Comparator;

public class RoutingTableEntry {

    private String mViaNodeId;

    private int mCost;

    // orders entries by ascending cost
    public static final Comparator<RoutingTableEntry> COST_COMPARATOR = new Comparator<RoutingTableEntry>() {
        @Override
        public int compare(RoutingTableEntry table1, RoutingTableEntry table2) {
            // A negative result puts the lower cost first, e.g. costs 2 and 5 give -3.
            return table1.getCost() - table2.getCost();
        }
    };

    public RoutingTableEntry() {}

    public RoutingTableEntry(String nodeId, int cost) {
        mViaNodeId = nodeId;
        mCost = cost;
    }

    public String getViaNodeId() {
        return mViaNodeId;
    }

    public void setViaNodeId(String nodeId) {
        mViaNodeId = nodeId;
    }

    public int getCost() {
        return mCost;
    }

    public void setCost(int cost) {
        mCost = cost;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RoutingTableEntry that = (RoutingTableEntry) o;

        return mViaNodeId.equals(that.mViaNodeId);
    }

    @Override
    public int hashCode() {
        return mViaNodeId.hashCode();
    }
}
