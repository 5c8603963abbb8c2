package com.ixrirel;

import android.view.animation.Animation;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric steps view animations on one frame clock and never leaves an endlessly repeating one,
 * so under test an INFINITE repeat count runs twice instead.
 */
@Implements(Animation.class)
public class FiniteAnimationShadow {

    @RealObject
    private Animation realAnimation;

    @Implementation
    protected void setRepeatCount(int repeatCount) {
        ReflectionHelpers.setField(realAnimation, "mRepeatCount", repeatCount < 0 ? 2 : repeatCount);
    }
}
