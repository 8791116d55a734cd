// Stand-in for Play services' wearable MessageEvent: a message delivered by the wearable stand-in (MessageApi).
package com.google.android.gms.wearable;

public interface MessageEvent {
    int getRequestId();

    String getPath();

    byte[] getData();

    String getSourceNodeId();
}
