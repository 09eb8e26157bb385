/*
 * Final class with no members, holding no constants or behavior.
 */
package com.calnedor.appforchildren;

public final class AppConstants3 {
}
