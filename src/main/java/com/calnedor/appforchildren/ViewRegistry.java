/*
 * Lets UpdateListener visitors be added and removed, and passes a CarAction with a
 * FocusStateTracker to handleCommand, which answers with a boolean.
 */
package com.calnedor.appforchildren;

/**
 * Where animated views are registered and loop commands are sent; FrameLoop implements it.
 */
public interface ViewRegistry {
    void addVisitor(UpdateListener visitor);

    void removeVisitor(UpdateListener visitor);

    boolean handleCommand(CarAction cmd, FocusStateTracker focusStateTracker);
}
