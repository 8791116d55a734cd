// Stand-in for Play services' WearableStatusCodes: the status codes the wearable stand-in answers with.
package com.google.android.gms.wearable;

public final class WearableStatusCodes {

    public static final int SUCCESS = 0;
    public static final int TARGET_NODE_NOT_CONNECTED = 4000;

    private WearableStatusCodes() {
    }
}
