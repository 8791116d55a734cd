// Stand-in for Play services' wearable CapabilityApi: the phone node declares the capabilities listed in the app's
// android_wear_capabilities string array (as a phone app declares them); the watch node declares none.
package com.google.android.gms.wearable;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

public class CapabilityApi {

    public static final int FILTER_ALL = 0;

    public interface GetCapabilityResult extends Result {
        CapabilityInfo getCapability();
    }

    /**
     * nodeFilter is ignored in this stub; Play services applies it, so FILTER_REACHABLE keeps only
     * reachable nodes.
     */
    public PendingResult<GetCapabilityResult> getCapability(GoogleApiClient client, final String capability,
                                                            int nodeFilter) {
        Context context = client.getContext();
        int id = context.getResources().getIdentifier("android_wear_capabilities", "array", context.getPackageName());
        boolean declared = id != 0
                && Arrays.asList(context.getResources().getStringArray(id)).contains(capability);
        final Set<Node> nodes = declared ? Collections.singleton(MessageApi.PHONE) : Collections.<Node>emptySet();
        final CapabilityInfo info = new CapabilityInfo() {
            @Override
            public Set<Node> getNodes() {
                return nodes;
            }

            @Override
            public String toString() {
                return "CapabilityInfo{" + capability + ", nodes=" + nodes + "}";
            }
        };
        return new PendingResult<GetCapabilityResult>(new GetCapabilityResult() {
            @Override
            public CapabilityInfo getCapability() {
                return info;
            }

            @Override
            public Status getStatus() {
                return new Status(WearableStatusCodes.SUCCESS);
            }

            @Override
            public String toString() {
                return "GetCapabilityResult{" + info + "}";
            }
        });
    }
}
