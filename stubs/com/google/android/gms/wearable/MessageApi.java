/*
 * Stand-in for the Play services Wearable data layer: the served client cannot connect without the
 * Play services app. Here the app plays phone and watch in one process, so its one peer node is
 * the app itself, reached through the WearableListenerServices that are running.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class MessageApi {

    /**
     * Hands the message to every running listener of the node; it succeeds when one got it.
     */
    public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId,
            String path, byte[] data) {
        boolean sent = false;
        for (WearableListenerService listener : WearableListenerService.RUNNING) {
            if (client.isConnected() && listener.getPackageName().equals(nodeId)) {
                listener.onMessageReceived(new MessageEvent(path, data));
                sent = true;
            }
        }
        return new PendingResult<>(new SendMessageResult(new Status(sent)));
    }

    public static class SendMessageResult {
        private final Status mStatus;

        SendMessageResult(Status status) {
            mStatus = status;
        }

        public Status getStatus() {
            return mStatus;
        }
    }
}
