// Stand-in for the Google Maps SDK: what a new circle is made of.
package com.google.android.gms.maps.model;

public final class CircleOptions {
    LatLng center;
    double radius;
    int strokeColor;
    int fillColor;
    float strokeWidth;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    /** Radius, in metres. */
    public CircleOptions o(double radius) {
        this.radius = radius;
        return this;
    }

    /** Stroke colour. */
    public CircleOptions p(int color) {
        this.strokeColor = color;
        return this;
    }

    /** Fill colour. */
    public CircleOptions e(int color) {
        this.fillColor = color;
        return this;
    }

    /** Stroke width. */
    public CircleOptions q(float width) {
        this.strokeWidth = width;
        return this;
    }
}
