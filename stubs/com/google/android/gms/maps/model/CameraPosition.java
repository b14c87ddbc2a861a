// Stand-in for the Google Maps SDK: where the camera looks.
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;
    public final float bearing;
    public final float tilt;

    /**
     * Tilt and bearing are stored as given, unlike the SDK, which checks tilt and wraps bearing.
     */
    CameraPosition(LatLng target, float zoom, float bearing, float tilt) {
        this.target = target;
        this.zoom = zoom;
        this.bearing = bearing;
        this.tilt = tilt;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        /**
         * Starts at 0,0, unlike the SDK, whose build() needs a target.
         */
        private LatLng target = new LatLng(0, 0);
        private float zoom;
        private float bearing;
        private float tilt;

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        /** Bearing, in degrees. */
        public Builder bearing(float bearing) {
            this.bearing = bearing;
            return this;
        }

        /** Tilt, in degrees. */
        public Builder tilt(float tilt) {
            this.tilt = tilt;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(target, zoom, bearing, tilt);
        }
    }
}
