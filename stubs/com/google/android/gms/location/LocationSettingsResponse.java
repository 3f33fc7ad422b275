// Stand-in for play-services-location's LocationSettingsResponse (com.google.android.gms.location): a passed settings check.
package com.google.android.gms.location;

public class LocationSettingsResponse {
    LocationSettingsResponse() {}
}
