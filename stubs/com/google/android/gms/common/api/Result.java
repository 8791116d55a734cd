// Stand-in for Play services' Result: anything a stand-in API call answers with carries a Status.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
