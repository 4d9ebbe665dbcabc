package com.pelvonix.airchat.routing.model;

import com.google.common.annotations.VisibleForTesting;
import com.pelvonix.airchat.routing.Constants;
import com.pelvonix.airchat.routing.RoutingTableEvent;
import com.pelvonix.airchat.util.AirChatLogger;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Distance-vector table keyed by destination id. Each value holds routes by next-hop (via) node,
 * and the code treats index 0 as the lowest-cost route. Every path that empties a list also
 * removes its key, and the get(0) calls elsewhere rely on that.
 */
public class RoutingTable {

    /**
     * Routing table implementation based on the Distance Vector Routing protocol.
     * The Routing Table structure is: {@code { endId: { // the id of the destination node, for routing table
     *                                                                                      {terminalNodeNeighborId, cost}, // cost is the number of hops, i.e., 1 is a direct neighbor
     *                                                                                      {terminalNodeNeighborId, cost}
     *                                                                                      ...
     *                                                                                 ],
     *                                                 ...
     *                                              }
     *              }
     *
     */

    private volatile Map<String, RoutingEntryList<RoutingTableEntry>> mRoutingTable;
    // keeps a temporary list of subentry ids which should be ignored for subsequent update calls from a particular neighbor id
    // useful when we remove a subentry and we don't want the same subentry to come back for a set period of time
    private volatile List<String> mIgnoredNeighborIds;
    /**
     * Per neighbor, destination ids whose routes from that neighbor are not added back by
     * updateRoutingTableForNode. A timer task removes each id 10000 ms (10 s) after it was added.
     */
    private Map<String, List<String>> mIgnoredSubEntries;

    /**
     * One timer runs all delayed ignore removals. It is replaced by initTimer and stopped by
     * cleanupAndCancelTimer.
     */
    private Timer mTimer;

    /**
     * May be null; every notify helper checks it before calling.
     */
    private RoutingTableEvent mCallback;

    private String mCurrentNodeId;

    /**
     * Constructor
     * @param callback Callback to be called for routing table updates
     * @param currentNodeId The current node's ID
     */
    public RoutingTable(RoutingTableEvent callback, String currentNodeId) {
        mCallback = callback;
        mCurrentNodeId = currentNodeId;
        initTimer();
        mRoutingTable = new ConcurrentHashMap<String, RoutingEntryList<RoutingTableEntry>>();
        mIgnoredNeighborIds = new ArrayList<>();
        mIgnoredSubEntries = new ConcurrentHashMap<>();
    }

    /**
     * Add a {@code nodeId} neighbor
     */
    public void addNeighbor(String nodeId) {
        if (mRoutingTable.containsKey(nodeId)) {
            // we already have a subentry for this node, several escenarios are possible here:
            // node was somewhere in the table with more than 1 hop (and this could possible lead to a poor solution if other nodes joined after)
            // node was directly connected (probably a user just changed devices, or simply the user is getting connected again (e.g., phone app was killed)
            RoutingEntryList<RoutingTableEntry> routingList = mRoutingTable.get(nodeId);
            // Read before the add so that a notification goes out only when the direct route
            // changes the best cost.
            int bestCost = routingList.get(0).getCost();
            RoutingTableEntry newEntry = new RoutingTableEntry(nodeId, 1);
            routingList.add(newEntry); // will not insert if the nodeId is already present; if it's present and it has a new cost of 1,
            // we should update this entry
            int newBestCost = routingList.get(0).getCost(); // we could probably just set the cost to 1, since if this was already present
            // and it had a cost of 1, no update would be necessary; all other cases lead to the new cost of 1 to be the best possible choice
            if (newBestCost != bestCost) {
                notifyNodeBestCostChanged(nodeId, newBestCost);
            }
        } else {
            // this is a new node for this routing table
            mRoutingTable.put(nodeId,
                    new RoutingEntryList<RoutingTableEntry>(nodeId, RoutingTableEntry.COST_COMPARATOR));

            // The neighbor's own direct route is the one via itself, with cost 1.
            mRoutingTable.get(nodeId).add(new RoutingTableEntry(nodeId, 1));

            notifyNeighborConnected(nodeId);
        }
    }

    /**
     * Remove a {@code nodeId} neighbor
     */
    public void removeNeighbor(String nodeId) {
        if (mRoutingTable.containsKey(nodeId)) {
            // the routing table contains the neighbor we want to remove
            // first remove from its own registry
            RoutingEntryList<RoutingTableEntry> routingList = mRoutingTable.get(nodeId);
            // Equality compares only the via id, so this removes the direct entry via nodeId
            // whatever cost it has stored.
            routingList.remove(new RoutingTableEntry(nodeId, 1));
            if (routingList.isEmpty()) {
                // easy, the neighbor is gone
                mRoutingTable.remove(nodeId);
                notifyNeighborDisconnected(nodeId);
            } else {
                // it still has other entries, but its cost changed
                notifyNodeBestCostChanged(nodeId, routingList.get(0).getCost());
            }

            // now check if we have other subentries that were forwarded by this node

            // lets iterate through the current routing table
            Iterator iter = mRoutingTable.keySet().iterator();
            String key;
            RoutingEntryList<RoutingTableEntry> routeList;
            while (iter.hasNext()) {
                key = (String) iter.next();
                routeList = mRoutingTable.get(key);
                for (int i = 0; i < routeList.size(); i++) {
                    RoutingTableEntry entry = routeList.get(i);
                    if (entry.getViaNodeId().equals(nodeId)) {
                        // this node has an entry forwarded by the node being removed, remove it too
                        int currentBestCost = routeList.get(0).getCost();
                        routeList.remove(i);
                        if (routeList.isEmpty()) {
                            // again, easy
                            mRoutingTable.remove(key);
                            notifyNodeDisconnected(key);
                        } else {
                            // the best route may have changed, since it just removed a subentry
                            int newBestCost = routeList.get(0).getCost();
                            if (newBestCost != currentBestCost) {
                                notifyNodeBestCostChanged(key, newBestCost);
                            }
                        }
                        // Only the first entry via nodeId in each list is removed. Stopping here
                        // also keeps the loop off indices that shifted after the removal.
                        break;
                    }
                }
            }

            // Updates from nodeId are dropped for the next 10 s, so its old table cannot restore
            // the routes just removed.
            ignoreNeighborIdAndScheduleRemovalTask(nodeId);

        }
    }

    /**
     * Gets a list of {@code String} with the immediate (maximum cost of 1) neighbor nodeIds from the current node
     * @return List of {@code nodeId} with all nodes immediately adjacent to the node
     */
    public List<String> getAllNeighbors() {
        List<String> res = new ArrayList<>();
        String key;
        Iterator iter = mRoutingTable.keySet().iterator();
        while (iter.hasNext()) {
            key = (String) iter.next();
            // A key counts as a neighbor only when its best route goes via the key itself, meaning
            // the direct entry sits at index 0.
            if (mRoutingTable.get(key).get(0).getViaNodeId().equals(key)) {
                res.add(key);
            }
        }
        return res;
    }

    /**
     * Retrieve the routing table at a certain nodeId, but excluding any routes that go through this node
     * i.e. it will not add this node as a best cost route for another.
     * @param nodeId If null, does not exclude any raw nodes
     * @return New routing table for nodeId
     */
    public Map<String, Integer> getRoutingTableWithNodeExclusion(String nodeId) {
        Map<String, Integer> routingUpdate = new Hashtable<>();
        String key;
        Iterator iter = mRoutingTable.keySet().iterator();
        RoutingEntryList<RoutingTableEntry> routeList;
        RoutingTableEntry entry;
        while (iter.hasNext()) {
            key = (String) iter.next();
            // nodeId's own entry is never sent back to it. With a null nodeId neither equals check
            // matches, so nothing is excluded.
            if (!key.equals(nodeId)) {
                routeList = mRoutingTable.get(key);
                entry = routeList.get(0);
                if (entry.getViaNodeId().equals(nodeId)) {
                    // so we have the node we are interested getting a list for as being the best route for this key
                    // this key should be ignored unless we have another route here we can go thru (use it, if it exists, then, e.g.: routeList.get(1) )
                    if (routeList.size() > 1) {
                        // Costs are sent as stored, and the receiver adds its own hop. Example: X
                        // holds [via N cost 2, via M cost 4] and nodeId is N, so N receives X:4.
                        entry = routeList.get(1);
                    } else {
                        // we can't go through this route, let's ignore this key since it's the only option available
                        continue;
                    }
                }
                routingUpdate.put(key, entry.getCost());
            }
        }

        return routingUpdate;
    }

    /**
     * Update the routing table for a nodeId provided a new version of it's routing table.
     * The costs in the new table are as seen by the neighbor, so each one is incremented by the neighbor's cost before being stored.
     * Thus when a node makes the following update: {@code { node1: {cost: 1}. node2: {cost: 1}, node3: {cost: 2}, node4: {cost: 3} }}
     * for its cost calculation we add it's neighbor's cost (1) to the value provided by the node (node1, for instance, +1 so that it becomes 2)
     * Entries whose resulting cost is above 20 hops are dropped.
     */
    public void updateRoutingTableForNode(String nodeId, Map<String, Integer> updateRoutingTable) {
        // A neighbor removed in the last 10 s is ignored completely, including its direct entry.
        if (!mIgnoredNeighborIds.contains(nodeId)) {
            int cost;
            // Also serves as a lookup key: equality uses only the via id, so it finds nodeId's
            // entry at any cost.
            RoutingTableEntry neighborEntry = new RoutingTableEntry(nodeId, 1);

            // for the neighbor entries, it doesn't matter what we have in the update table
            if (!mRoutingTable.containsKey(nodeId)) {
                // Receiving an update means nodeId is a direct neighbor, so it gets a cost-1 route
                // even without an earlier addNeighbor.
                mRoutingTable.put(nodeId,
                        new RoutingEntryList<RoutingTableEntry>(nodeId, RoutingTableEntry.COST_COMPARATOR));
                mRoutingTable.get(nodeId).add(new RoutingTableEntry(nodeId, 1));
                notifyNeighborConnected(nodeId);
            }

            // now, update keys that already exist, including this neighbor
            Iterator iter = mRoutingTable.keySet().iterator();
            String key;
            RoutingEntryList<RoutingTableEntry> routeList;
            while (iter.hasNext()) {
                key = (String) iter.next();
                if (key.equals(nodeId)) {
                    // this is the neighbor, special case: make sure its direct route with a cost of 1 is the best one
                    RoutingEntryList<RoutingTableEntry> entryList = mRoutingTable.get(key);
                    if (entryList.size() > 0) {
                        // check that the best cost for the neighbor is 1, otherwise we should replace the primary entry with a new entry with cost of 1
                        if (entryList.get(0).getCost() > 1) {
                            // so this here means the main entry (neighbor) was not the best choice for this node; replace the neighbor entry
                            // if it's already present, otherwise add it
                            int index = entryList.indexOf(neighborEntry);
                            if (index > -1) {
                                entryList.set(index, neighborEntry);
                            } else {
                                entryList.add(neighborEntry);
                            }
                            notifyNodeBestCostChanged(key, 1);
                        }
                    }
                } else {
                    // this node might have other subentries besides the neighbor node we are currently updating
                    routeList = mRoutingTable.get(key);
                    if (routeList.contains(neighborEntry)) {
                        int index = routeList.indexOf(neighborEntry);
                        // Best cost read before the change so that only a real change is notified.
                        int bestCost = routeList.get(0).getCost();
                        // check if the neighbor still reports this key in its update
                        if (!updateRoutingTable.containsKey(key)) {
                            // this has to be a stale entry (might happen sometimes when the neighbor is still connected but doesn't maintain that given subentry anymore (or at least it didn't in this update)
                            routeList.remove(neighborEntry);
                        } else {
                            // the subentry from this update is already present (probably with a new route)
                            // now we'll update the cost, since this key already should exist and we don't update the neighbor's cost
                            int bestCostFromUpdate = updateRoutingTable.get(key) + 1; // include greater best cost for the subentry based on the update
                            // verify that this cost isn't above the limit now
                            if (bestCostFromUpdate <= Constants.NODE_DISTANCE_LIMIT) {
                                routeList.set(index, new RoutingTableEntry(nodeId, bestCostFromUpdate));
                            } else {
                                // node is now beyond the range to reach - consider this an eraser
                                routeList.remove(index);
                            }
                        }

                        if (routeList.isEmpty()) {
                            // easy
                            mRoutingTable.remove(key);
                            notifyNodeDisconnected(key);
                        } else {
                            // the best route may have changed, since it just updated or removed a subentry
                            int bestCostAfterUpdate = routeList.get(0).getCost();
                            if (bestCostAfterUpdate != bestCost) {
                                notifyNodeBestCostChanged(key, bestCostAfterUpdate);
                            }
                        }

                        // Leaves only keys with no route via nodeId for the add loop below. This
                        // changes the caller's map.
                        updateRoutingTable.remove(key);
                    }
                }
            }

            // lets add the new keys if any
            iter = updateRoutingTable.keySet().iterator();
            while (iter.hasNext()) {
                key = (String) iter.next();
                // Destinations removed through removeSubEntry for this neighbor within the last 10
                // s are not added back.
                if (!shouldIgnoreSubEntry(nodeId, key)) {
                    if (mRoutingTable.containsKey(key)) {
                        routeList = mRoutingTable.get(key);
                        int bestCost = routeList.get(0).getCost();
                        // Example: a reported cost of 3 becomes 4. A result over
                        // NODE_DISTANCE_LIMIT is skipped and the existing routes stay as they are.
                        cost = updateRoutingTable.get(key) + 1; // include greater best cost for the subentry based on the update
                        if (cost <= Constants.NODE_DISTANCE_LIMIT) {
                            routeList.add(new RoutingTableEntry(nodeId, cost));
                            int newBestCost = routeList.get(0).getCost();
                            if (newBestCost != bestCost) {
                                // new best choice!
                                notifyNodeBestCostChanged(key, newBestCost);
                            }
                        }
                    } else {
                        cost = updateRoutingTable.get(key) + 1; // include greater best cost for the subentry based on the update
                        // A new destination is created only within the limit, so no empty list is
                        // ever stored.
                        if (cost <= Constants.NODE_DISTANCE_LIMIT) {
                            mRoutingTable.put(key,
                                    new RoutingEntryList<RoutingTableEntry>(key, RoutingTableEntry.COST_COMPARATOR));
                            mRoutingTable.get(key).add(new RoutingTableEntry(nodeId, cost));
                            notifyNodeConnected(key);
                        }
                    }
                }
            }
        }
    }

    /**
     * Drops the route to subEntryId via nodeId and stops updates from nodeId from re-adding it for
     * 10 s. The ignore is recorded even when no route to subEntryId exists.
     */
    public void removeSubEntry(String nodeId, String subEntryId) {
        // remove the route to subEntryId that goes through nodeId
        RoutingEntryList<RoutingTableEntry> routeList = mRoutingTable.get(subEntryId);
        if (routeList != null) {
            int bestCost = routeList.get(0).getCost();
            // The cost plays no part in matching; equality uses the via id alone.
            routeList.remove(new RoutingTableEntry(nodeId, 0));
            if (routeList.isEmpty()) {
                mRoutingTable.remove(subEntryId);
                notifyNodeDisconnected(subEntryId);
            } else if (routeList.get(0).getCost() != bestCost) {
                notifyNodeBestCostChanged(subEntryId, routeList.get(0).getCost());
            }
        }
        // add it as an ignored subentry so that updates from this neighbor don't bring it back for a while
        ignoreSubentryForNeighborAndScheduleRemovalTask(nodeId, subEntryId);
    }

    /**
     * Finds the best route from the routing table to forward.  Should return {@code null} if we
     * should not forward the message:
     * 1) The {@code originNodeId} or {@code senderNodeId} is the only route (we don't forward any messages back to them)
     * 2) The only routes left are in {@code sentNodeIds}, i.e. we already forwarded this packet through them
     * @return {@code RoutingResolution} with the next choice, or null if we should not forward the message to anyone
     */
    public RoutingResolution findBestRouteToForward(String senderNodeId, String originNodeId, String destinationNodeId, List<String> sentNodeIds) {
        // don't forward anything to senderNodeId or originNodeId
        RoutingResolution resolution = null;
        if (mRoutingTable.containsKey(destinationNodeId)) {
            RoutingEntryList<RoutingTableEntry> routeList = mRoutingTable.get(destinationNodeId);
            // Walks the routes in list order, which the code treats as ascending cost, so the
            // first acceptable one is the cheapest allowed.
            Iterator iter = routeList.iterator();
            String viaNode;
            RoutingTableEntry entry;
            while (iter.hasNext()) {
                entry = (RoutingTableEntry) iter.next();
                viaNode = entry.getViaNodeId();
                if (!viaNode.equals(originNodeId) && !viaNode.equals(senderNodeId)) {
                    // A null sentNodeIds excludes nothing.
                    if (sentNodeIds == null || !sentNodeIds.contains(viaNode)) {
                        // we have a route candidate - good, since it's the best route available and it's not the sender, origin or a previous attempted route
                        resolution = new RoutingResolution(destinationNodeId, entry.getCost(), entry.getViaNodeId());
                        break;
                    }
                }
            }
        }

        return resolution;
    }

    /**
     * Finds the best route from the Routing Table to send something.
     * Returns {@code null} if nowhere to be found.
     */
    public RoutingResolution findBestRouteToSend(String destinationNodeId) {
        RoutingResolution resolution = null;
        if (mRoutingTable.containsKey(destinationNodeId)) {
            // Unlike forwarding, no node is excluded here; the index-0 route is always returned.
            RoutingTableEntry entry = mRoutingTable.get(destinationNodeId).get(0);
            resolution = new RoutingResolution(destinationNodeId, entry.getCost(), entry.getViaNodeId());
        }

        return resolution;
    }

    /**
     * Tries to update the cost for an entry, but may fail if the new entry has a greater cost
     */
    public void tryUpdateSubEntryCost(String senderNodeId, String subEntryId, int accruedCost) {
        if (mRoutingTable.containsKey(subEntryId)) {
            RoutingEntryList<RoutingTableEntry> routeList = mRoutingTable.get(subEntryId);
            // put a new entry if it's shorter than the existing OR if it doesn't exist
            RoutingTableEntry newEntry = new RoutingTableEntry(senderNodeId, accruedCost);
            int bestCost, currentBestCost;

            // With an empty list, 0 acts as the previous best, so adding a route with a positive
            // cost is reported.
            if (routeList.isEmpty()) {
                // sanity check; not supposed to happen
                currentBestCost = 0;
            } else {
                currentBestCost = routeList.get(0).getCost();
            }

            // Matches by via id only, so this finds senderNodeId's route whatever its cost.
            int index = routeList.indexOf(newEntry);

            if (index > -1) {
                // node exists
                if (accruedCost < routeList.get(index).getCost()) {
                    // we have found a shorter path to this node (replace it the top if it needs to be)
                    routeList.set(index, new RoutingTableEntry(senderNodeId, accruedCost));

                    // now let's check if this entry has become the best cost
                    bestCost = routeList.get(0).getCost();
                    if (bestCost != currentBestCost) {
                        // so the new entry became the best entry for this key
                        notifyNodeBestCostChanged(subEntryId, bestCost);
                    }
                }
            } else {
                // we were not tracking this subentry
                routeList.add(new RoutingTableEntry(senderNodeId, accruedCost));

                if (routeList.get(0).getCost() != currentBestCost) {
                    // we have a shorter route than the currentBestChoice
                    notifyNodeBestCostChanged(subEntryId, routeList.get(0).getCost());
                }
            }
        } else {
            // nodeId not being tracked, simply add it
            mRoutingTable.put(subEntryId,
                    new RoutingEntryList<RoutingTableEntry>(subEntryId, RoutingTableEntry.COST_COMPARATOR));
            mRoutingTable.get(subEntryId).add(new RoutingTableEntry(senderNodeId, accruedCost));
            notifyNodeConnected(subEntryId);
        }
    }

    /**
     * Get all connected nodes
     */
    public Set<String> getAllConnectedNodes() {
        // A live view of the keys, so later table changes show through it.
        return mRoutingTable.keySet();
    }

    /**
     * Returns the live map itself; edits made through it send no notifications.
     */
    public Map<String, RoutingEntryList<RoutingTableEntry>> getmRoutingTable() {
        return mRoutingTable;
    }

    public int getBestCostForNode(String nodeId) {
        // -1 means there is no route to nodeId.
        return mRoutingTable.containsKey(nodeId) ? mRoutingTable.get(nodeId).get(0).getCost() : -1;
    }

    private void notifyNeighborConnected(String nodeId) {
        if (mCallback != null) {
            mCallback.neighborConnected(nodeId);
        }
    }

    private void notifyNeighborDisconnected(String nodeId) {
        if (mCallback != null) {
            mCallback.neighborDisconnected(nodeId);
        }
    }

    private void notifyNodeConnected(String nodeId) {
        if (mCallback != null) {
            mCallback.nodeConnected(nodeId);
        }
    }
    private void notifyNodeDisconnected(String nodeId) {
        if (mCallback != null) {
            mCallback.nodeDisconnected(nodeId);
        }
    }

    private void notifyNodeBestCostChanged(String nodeId, int bestCost) {
        if (mCallback != null) {
            mCallback.nodeBestCostChanged(nodeId, bestCost);
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        Map.Entry subEntry;
        builder.append("Node: " + mCurrentNodeId +"\n");
        synchronized (mRoutingTable) {
            Iterator iterator = mRoutingTable.entrySet().iterator();
            while (iterator.hasNext()) {
                subEntry = (Map.Entry) iterator.next();
                builder.append(subEntry.getKey() + ": {");
                for (int i = 0; i < ((RoutingEntryList<RoutingTableEntry>) subEntry.getValue()).size(); i++) {
                    builder.append(" " + ((RoutingEntryList<RoutingTableEntry>) subEntry.getValue()).get(i).getViaNodeId() + ":" + ((RoutingEntryList<RoutingTableEntry>) subEntry.getValue()).get(i).getCost() + ",");
                }
                builder.append("}\n");
            }
        }
        return builder.toString();
    }

    @VisibleForTesting
    public Map<String, Integer> getRoutesThroughNeighbor(String neighborId) {
        Map<String, Integer> routes = new Hashtable<>();
        RoutingEntryList<RoutingTableEntry> routeList;
        Iterator iterator = mRoutingTable.keySet().iterator();
        String key;
        while (iterator.hasNext()) {
            key = (String) iterator.next();
            routeList = mRoutingTable.get(key);
            // indexOf matches by via id, so the entry via neighborId is found at any cost.
            RoutingTableEntry neighborEntry = new RoutingTableEntry(neighborId, 0);
            int index = routeList.indexOf(neighborEntry);
            if (index != -1) {
                RoutingTableEntry entryFound = routeList.get(index);
                if (!entryFound.getViaNodeId().equals(key)) {
                    // this node has a subentry forwarded by the neighborId that isn't the neighbor's own direct route
                    routes.put(key, entryFound.getCost());
                }
            }
        }

        return routes;
    }

    private void ignoreNeighborIdAndScheduleRemovalTask(String neighborId) {
        mIgnoredNeighborIds.add(neighborId);
        RemoveIgnoredNeighborTask task = new RemoveIgnoredNeighborTask(neighborId);
        // 10000 ms means the neighbor is ignored for 10 s.
        mTimer.schedule(task, 10000L);
    }

    /**
     * Repeated calls add duplicate ids. Each task removes one copy, so the id stays ignored until
     * the last 10 s window ends.
     */
    private void ignoreSubentryForNeighborAndScheduleRemovalTask(String neighborId, String subEntryId) {
        if (!mIgnoredSubEntries.containsKey(neighborId)) {
            mIgnoredSubEntries.put(neighborId, new ArrayList<String>());
        }
        mIgnoredSubEntries.get(neighborId).add(subEntryId);
        RemoveIgnoredSubentryTask task = new RemoveIgnoredSubentryTask(neighborId, subEntryId);
        mTimer.schedule(task, 10000L);
    }

    private boolean shouldIgnoreSubEntry(String nodeId, String subEntryId) {
        return (mIgnoredSubEntries.containsKey(nodeId)
                && mIgnoredSubEntries.get(nodeId).contains(subEntryId));
    }

    /**
     * Cancels pending removal tasks before clearing, so none runs on the cleared lists. The
     * cancelled timer takes no new tasks until initTimer is called.
     */
    public void cleanupAndCancelTimer() {
        mTimer.cancel();
        mTimer.purge();

        mRoutingTable.clear();
        mIgnoredNeighborIds.clear();
        mIgnoredSubEntries.clear();
    }

    /**
     * Ends one ignore window for a subentry. The neighbor's list stays in the map even once empty.
     */
    class RemoveIgnoredSubentryTask extends TimerTask {

        private final String TAG = RemoveIgnoredSubentryTask.class.getSimpleName();
        private String mIgnoredNodeId;
        private String mIgnoredSubEntryId;

        public RemoveIgnoredSubentryTask(String nodeId, String subEntryId) {
            mIgnoredNodeId = nodeId;
            mIgnoredSubEntryId = subEntryId;
        }

        @Override
        public void run() {
            if (mIgnoredSubEntries.containsKey(mIgnoredNodeId)) {
                mIgnoredSubEntries.get(mIgnoredNodeId).remove(mIgnoredSubEntryId);
                AirChatLogger.d(TAG, "Stopped ignoring subentry: " + mIgnoredSubEntryId + " for neighbor: " + mIgnoredNodeId);
            }
        }
    }

    /**
     * Removes one occurrence of the id. A neighbor ignored twice stays ignored until the later
     * task runs.
     */
    class RemoveIgnoredNeighborTask extends TimerTask {

        private final String TAG = RemoveIgnoredNeighborTask.class.getSimpleName();
        private String mIgnoredNeighborId;

        public RemoveIgnoredNeighborTask(String ignoredNeighborId) {
            mIgnoredNeighborId = ignoredNeighborId;
        }

        @Override
        public void run() {
            mIgnoredNeighborIds.remove(mIgnoredNeighborId);
            AirChatLogger.d(TAG, "Stopped ignoring subentries for neighbor: " + mIgnoredNeighborId);
        }
    }

    /**
     * Cancelling the earlier timer drops its pending tasks, and the ids they would have removed
     * stay in the ignore lists.
     */
    public void initTimer() {
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = new Timer();
    }
}
