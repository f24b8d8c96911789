/*
 * Stand-in for the Play services Wearable data layer: the served client cannot connect without the
 * Play services app. Here the app plays phone and watch in one process, so its one peer node is
 * the app itself, reached through the WearableListenerServices that are running.
 */
package com.google.android.gms.wearable;

public class MessageEvent {
    private final String mPath;
    private final byte[] mData;

    MessageEvent(String path, byte[] data) {
        mPath = path;
        mData = data;
    }

    public String getPath() {
        return mPath;
    }

    public byte[] getData() {
        return mData;
    }
}
