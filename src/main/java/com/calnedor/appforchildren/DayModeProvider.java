/*
 * A one-method boolean query answered by whoever implements it.
 */
package com.calnedor.appforchildren;

/**
 * Tells the sceneries whether the scene shows day or night art.
 */
public interface DayModeProvider {
    boolean isDay();
}
