/*
 * A one-method callback that takes a single boolean result.
 */
package com.calnedor.appforchildren;

/**
 * Called once GameImageViewInterpolated.loadModelsAsync has loaded the models' bitmaps.
 */
public interface CompletionListener {
    void onComplete(boolean ok);
}
