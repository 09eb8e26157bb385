/*
 * Groups store-related errors; its one nested type is a checked exception that carries only a
 * message, so callers must catch or declare it.
 */
package com.calnedor.appforchildren;

/**
 * Errors about the store the app was built for.
 */
public class StoreErrors {
    /**
     * Thrown when no rate prompt exists for the current store.
     */
    public static class UnsupportedStoreException extends Exception {
        public UnsupportedStoreException(String message) {
            super(message);
        }
    }
}
