/*
 * View animation that spins its target one full turn around the vertical axis through its center,
 * using a Camera to build a 3D matrix each frame.
 */
package com.obrevo.shop.view;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

public class ThreeDRotateAnimation extends Animation {
    Camera camera;
    int centerX;
    int centerY;

    public ThreeDRotateAnimation() {
        camera = new Camera();
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        centerX = width / 2;
        centerY = height / 2;
        // Duration and interpolator are set here, so any values set before initialize are
        // replaced.
        setDuration(500);
        setInterpolator(new LinearInterpolator());
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        Matrix matrix = t.getMatrix();
        camera.save();
        // Angle is linear in time; for example, 0.25 gives 90 degrees. The translations move the
        // pivot to the view center.
        camera.rotateY(360 * interpolatedTime);
        camera.getMatrix(matrix);
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
        camera.restore();
    }
}
