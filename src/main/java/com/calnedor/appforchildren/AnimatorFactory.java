/*
 * Builds a FrameLoop for an animation callback and context and returns it as a ViewRegistry.
 */
package com.calnedor.appforchildren;

import android.content.Context;

public abstract class AnimatorFactory {

    public static ViewRegistry create(AnimationCallback gameObject, Context context) {

        return new FrameLoop(gameObject, context);

    }

}
