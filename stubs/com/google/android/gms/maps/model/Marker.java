// Stand-in for the Google Maps SDK: a marker on the map.
package com.google.android.gms.maps.model;

public final class Marker {
    private final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public void setPosition(LatLng position) {
        options.position = position;
    }

    /** Rotation, in degrees. */
    public void c(float rotation) {
        options.rotation = rotation;
    }

    /** Title. */
    public String a() {
        return options.title;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public float getRotation() {
        return options.rotation;
    }

    public int getIconResource() {
        return options.icon.resourceId;
    }

    public String getSnippet() {
        return options.snippet;
    }
}
