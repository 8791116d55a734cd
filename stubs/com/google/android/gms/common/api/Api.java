// Stand-in for Play services' Api: one stand-in API (location, activity recognition, places, wearable) added to a
// GoogleApiClient.
package com.google.android.gms.common.api;

public final class Api {
}
