/*
 * Stand-in for the Play services Wearable data layer: the served client cannot connect without the
 * Play services app. Here the app plays phone and watch in one process, so its one peer node is
 * the app itself, reached through the WearableListenerServices that are running.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class NodeApi {

    /**
     * While the client is connected: a node for each app, named by its package, whose listener
     * runs.
     */
    public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
        Set<String> ids = new LinkedHashSet<>();
        if (client.isConnected()) {
            for (WearableListenerService listener : WearableListenerService.RUNNING) {
                ids.add(listener.getPackageName());
            }
        }
        List<Node> nodes = new ArrayList<>();
        for (String id : ids) {
            nodes.add(new Node(id));
        }
        return new PendingResult<>(new GetConnectedNodesResult(nodes));
    }

    public static class GetConnectedNodesResult {
        private final List<Node> mNodes;

        GetConnectedNodesResult(List<Node> nodes) {
            mNodes = nodes;
        }

        public List<Node> getNodes() {
            return mNodes;
        }
    }
}
