// Stand-in for Play services' wearable CapabilityInfo: the nodes that declare a capability.
package com.google.android.gms.wearable;

import java.util.Set;

public interface CapabilityInfo {
    Set<Node> getNodes();
}
