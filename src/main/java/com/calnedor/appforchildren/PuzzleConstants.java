/*
 * Declares a final class that holds no fields, methods or constants.
 */
package com.calnedor.appforchildren;

public final class PuzzleConstants {
}
