/*
 * Lists the app's screens, and createScreen builds a new fragment for the given screen on each
 * call, so no instance is reused.
 */
package com.calnedor.appforchildren;

public enum Screen {
    SPLASH,
    MENU,
    PUZZLE_1,
    PUZZLE_2,
    PUZZLE_3,
    PUZZLE_4,
    PUZZLE_5,
    PUZZLE_6,
    PUZZLE_7,
    PUZZLE_8;

    public static BaseFragment createScreen(Screen screen) {
        // A null screen makes this switch throw NullPointerException instead of reaching default.
        return switch (screen) {
            case SPLASH -> new SplashFragment();
            case MENU -> new MenuFragment();
            case PUZZLE_1 -> new PoliceCarFragment();
            case PUZZLE_2 -> new BoatScene();
            case PUZZLE_3 -> new TrainFragment();
            case PUZZLE_4 -> new PoliceCarFragment2();
            case PUZZLE_5 -> new AirplaneFragment();
            case PUZZLE_6 -> new FireTruckFragment();
            case PUZZLE_7 -> new IceCreamTruckScene2();
            case PUZZLE_8 -> new TruckLevelFragment();
            default -> new SplashFragment();
        };
    }
}
