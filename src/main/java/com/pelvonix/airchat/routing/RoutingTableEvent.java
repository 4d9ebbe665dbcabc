package com.pelvonix.airchat.routing;

/**
 * Event interface for any subscribers to receive events on Node
 * and Neighbor connections.
 * - Each call passes the nodeId of any nodes changed
 */
public interface RoutingTableEvent {
    void neighborConnected(String nodeId);
    void nodeConnected(String nodeId);
    void neighborDisconnected(String nodeId);
    void nodeDisconnected(String nodeId);
    /**
     * This is the only event that also carries the cost change.
     */
    void nodeBestCostChanged(String nodeId, int costChange);
}
