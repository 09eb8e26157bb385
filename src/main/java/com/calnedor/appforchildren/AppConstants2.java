/*
 * Declares an empty final class with no fields or methods.
 */
package com.calnedor.appforchildren;

public final class AppConstants2 {
}
