package com.pelvonix.airchat.routing.model;

/**
 * Object for breaking out the resolution of the destination
 * of a packet into hops from the originator to the recipient.
 *
 *           Node, Hops, Entity_Immedicate
 */
public class RoutingResolution {

    private String mDestination;
    private int    mCost;
    private String mViaNode;

    /**
     * hops is stored as the cost and read back through getCost. intermediate becomes the via node.
     */
    public RoutingResolution(String destination, int hops, String intermediate) {
        mDestination = destination;
        mCost = hops;
        mViaNode = intermediate;
    }

    public String getDestination() {
        return mDestination;
    }

    public void setDestination(String destination) {
        mDestination = destination;
    }

    public int getCost() {
        return mCost;
    }

    public void setCost(int cost) {
        mCost = cost;
    }

    public String getViaNode() {
        return mViaNode;
    }

    public void setViaNode(String viaNode) {
        mViaNode = viaNode;
    }
}
