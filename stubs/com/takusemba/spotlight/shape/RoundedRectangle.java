// Stand-in for the Spotlight library (com.takusemba.spotlight): a rounded-rectangle highlight.
package com.takusemba.spotlight.shape;

import android.graphics.Path;
import android.graphics.RectF;

public class RoundedRectangle {
    private final float height, width, radius;

    public RoundedRectangle(float height, float width, float radius) {
        this.height = height;
        this.width = width;
        this.radius = radius;
    }

    public void addTo(Path path, float x, float y) {
        path.addRoundRect(new RectF(x - width / 2, y - height / 2, x + width / 2, y + height / 2), radius, radius, Path.Direction.CW);
    }
}
