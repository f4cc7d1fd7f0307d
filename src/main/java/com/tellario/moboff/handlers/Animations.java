/*
 * Builds once, then hands out, one endless spinning animation.
 */
package com.tellario.moboff.handlers;

import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

public class Animations {

    private static RotateAnimation rotate;

    /**
     * Every caller gets the same instance, so views animated with it share its state.
     */
    public static RotateAnimation getRotateAnimation() {
        if (rotate == null) {
            // Turns 0 to 350 degrees about the view's centre, linearly, one turn per 1000 ms,
            // repeated forever (-1).
            rotate = new RotateAnimation(0, 350,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setInterpolator(new LinearInterpolator());
            rotate.setRepeatCount(-1);
            rotate.setDuration(1000);
        }
        return rotate;
    }

}
