/*
 * Declares a final class with no declared fields, methods or constructors.
 */
package com.calnedor.appforchildren;

public final class AppConstants {}
