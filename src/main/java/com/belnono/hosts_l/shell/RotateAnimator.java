/*
 * Spins a view at constant speed from 0 to 180 degrees over time milliseconds per cycle.
 */
package com.belnono.hosts_l.shell;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class RotateAnimator {
    public static void spin(View v,int time,int repeat) {
        // Only an end value is given, so the start comes from the current rotation; resetting it
        // to 0 first makes every call turn a full half-turn.
        v.setRotation(0);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(v, PropertyValuesHolder.ofFloat(View.ROTATION, 180f));
        // Repeat counts extra cycles: 2 plays three half-turns.
        animator.setRepeatCount(repeat);
        animator.setDuration(time);
        animator.setInterpolator(new LinearInterpolator());
        animator.start();
    }
}
