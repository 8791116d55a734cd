// Stand-in for Play services' wearable Node: one of the two devices (phone and watch) that the wearable stand-in
// joins in this process.
package com.google.android.gms.wearable;

public interface Node {
    String getId();

    boolean isNearby();
}
