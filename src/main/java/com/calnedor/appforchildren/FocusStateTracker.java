/*
 * Merges activity lifecycle events and window focus changes into one state. Callers feed each
 * event to onFocusEvent, which takes the first branch matching the event and the current state,
 * updates the state and logs the move. After a plain pause, a resume alone makes the tracker
 * running again. After a pause followed by a focus loss, it needs both the resume and the regained
 * focus, in either order.
 */
package com.calnedor.appforchildren;

import android.util.Log;

import java.lang.ref.WeakReference;

public class FocusStateTracker {
    // Combines onResume/onPause and window focus callbacks; the listener is notified
    // whenever the tracker enters the onresume_running state.
    public enum FocusState {
        /**
         * Values serve both as incoming events (the two window focus values, onresume_running and
         * pause) and as the tracker's states.
         */
        onWindowFocusChangedFocused, onWindowFocusChangedNotFocused, onresume_running, onresume_waiting_on_focus, pause, pause_with_lost_focus, focused_waiting_for_onresume;
    }

    /**
     * Starting in onresume_running means a first onresume_running event hits the
     * running-to-running branch and notifies the listener.
     */
    private FocusState state = FocusState.onresume_running;
    /**
     * Held weakly so the tracker does not keep its listener alive; once the listener is collected,
     * notifications are dropped.
     */
    private WeakReference<StateListener> listener;

    public FocusStateTracker(StateListener listener) {
        this.listener = new WeakReference<>(listener);
    }

    public void notifyListener() {
        StateListener actualListener = listener.get();
        if (actualListener != null) {
            actualListener.onPaused();
        }
    }

    /**
     * Only the two pause states count, so both waiting states return false.
     */
    public boolean isPaused() {
        return (state == FocusState.pause || state == FocusState.pause_with_lost_focus);
    }

    // returns true when the event moved the tracker into onresume_running
    public boolean onFocusEvent(FocusState event) {
        if (event == FocusState.onWindowFocusChangedNotFocused && state == FocusState.pause) {
            Log.d("stateofres", String.format("current %s, incomming %s, new state %s, return %b",
                    state, event, FocusState.pause_with_lost_focus, false));
            state = FocusState.pause_with_lost_focus;
            return false;
        } else if (event == FocusState.onresume_running && state == FocusState.focused_waiting_for_onresume) {
            Log.d("stateofres", String.format("current %s, incomming %s, new state %s, return %b",
                    state, event, FocusState.onresume_running, true));
            state = FocusState.onresume_running;
            notifyListener();
            return true;
        } else if (state == FocusState.onresume_waiting_on_focus && event == FocusState.pause) {
            Log.d("stateofres", String.format("current %s, incomming %s, new state %s, return %b",
                    state, event, FocusState.pause_with_lost_focus, false));
            state = FocusState.pause_with_lost_focus;
            return false;
        } else if (event == FocusState.pause) {
            Log.d("stateofres", String.format("current %s, incomming %s, new state %s, return %b",
                    state, event, FocusState.pause, false));
            state = FocusState.pause;
            return false;
        } else if (event == FocusState.onWindowFocusChangedFocused && state == FocusState.onresume_waiting_on_focus) {
            Log.d("stateofres", String.format("current %s, incomming %s, new state %s, return %b",
                    state, event, FocusState.onresume_running, true));
            state = FocusState.onresume_running;
            notifyListener();
            return true;
        } else if (event == FocusState.onresume_running && state == FocusState.pause_with_lost_focus) {
            Log.d("stateofres", String.format("current %s, incomming %s, new state %s, return %b",
                    state, event, FocusState.onresume_waiting_on_focus, false));
            state = FocusState.onresume_waiting_on_focus;
            return false;
        } else if (event == FocusState.onresume_running && state == FocusState.pause) {
            Log.d("stateofres", String.format("current %s, incomming %s, new state %s, return %b",
                    state, event, FocusState.onresume_running, true));
            state = FocusState.onresume_running;
            notifyListener();
            return true;
        } else if (event == FocusState.onresume_running && state == FocusState.onresume_running) {
            Log.d("stateofres", String.format("current %s, incomming %s, new state %s, return %b",
                    state, event, FocusState.onresume_running, true));
            state = FocusState.onresume_running;
            notifyListener();
            return true;
        } else if (event == FocusState.onWindowFocusChangedFocused && state == FocusState.pause_with_lost_focus) {
            Log.d("stateofres", String.format("current %s, incomming %s, new state %s, return %b",
                    state, event, FocusState.focused_waiting_for_onresume, false));
            state = FocusState.focused_waiting_for_onresume;
            return false;
        } else {
            Log.d("stateofres", String.format("nota founda state: current %s, incomming %s return %b", state, event, false));
            return false;
        }
    }

    public interface StateListener {
        void onPaused();
    }
}
