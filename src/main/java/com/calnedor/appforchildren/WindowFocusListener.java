/*
 * Callback told when a window gains or loses focus.
 */
package com.calnedor.appforchildren;

public interface WindowFocusListener {
    void onWindowFocusChanged(boolean hasFocus);
}
