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
    public void setRotation(float rotation) {
        options.rotation = rotation;
    }

    public String getTitle() {
        return options.title;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public float getRotation() {
        return options.rotation;
    }

    /**
     * The SDK Marker has no such getter; this reads the options' icon.
     */
    public int getIconResource() {
        return options.icon.resourceId;
    }

    public String getSnippet() {
        return options.snippet;
    }
}
