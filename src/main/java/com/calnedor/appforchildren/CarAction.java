/*
 * Six constants with no fields or methods; code elsewhere gives them meaning.
 */
package com.calnedor.appforchildren;

public enum CarAction {
    CREATE,
    STOP_AND_FULL_RELEASE,
    STOP_AND_SOFT_RELEASE,
    PAUSE,
    START,
    UNPAUSE
}
