// Stand-in for play-services-location's LocationSettingsRequest (com.google.android.gms.location): the check only needs some
// location provider to be on, so the requests added don't change it.
package com.google.android.gms.location;

public final class LocationSettingsRequest {
    private LocationSettingsRequest() {}

    public static final class Builder {
        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        /**
         * Has no effect here.
         */
        public Builder setAlwaysShow(boolean show) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
