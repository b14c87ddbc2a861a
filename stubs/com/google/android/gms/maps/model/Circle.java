// Stand-in for the Google Maps SDK: a circle on the map.
package com.google.android.gms.maps.model;

public final class Circle {
    private final CircleOptions options;

    public Circle(CircleOptions options) {
        this.options = options;
    }

    public void setCenter(LatLng center) {
        options.center = center;
    }

    /** Radius, in metres. */
    public void setRadius(double radius) {
        options.radius = radius;
    }

    public LatLng getCenter() {
        return options.center;
    }

    public double getRadius() {
        return options.radius;
    }
}
