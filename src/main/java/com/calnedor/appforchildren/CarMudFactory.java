/*
 * Maps an index from 0 to 5 to a new PieceView, passing that index and that index's own pair of
 * car_mud drawables to the PieceView constructor, so each call builds a fresh view.
 */
package com.calnedor.appforchildren;

import android.content.Context;

public class CarMudFactory {

    private static PieceView createVariant0(Context context) {
        return new PieceView(context, 0, R.drawable.car_mud_0_0, R.drawable.car_mud_0_1);
    }

    private static PieceView createVariant1(Context context) {
        return new PieceView(context, 1, R.drawable.car_mud_1_0, R.drawable.car_mud_1_1);
    }

    private static PieceView createVariant2(Context context) {
        return new PieceView(context, 2, R.drawable.car_mud_2_0, R.drawable.car_mud_2_1);
    }

    private static PieceView createVariant3(Context context) {
        return new PieceView(context, 3, R.drawable.car_mud_3_0, R.drawable.car_mud_3_1);
    }

    private static PieceView createVariant4(Context context) {
        return new PieceView(context, 4, R.drawable.car_mud_4_0, R.drawable.car_mud_4_1);
    }

    private static PieceView createVariant5(Context context) {
        return new PieceView(context, 5, R.drawable.car_mud_5_0, R.drawable.car_mud_5_1);
    }

    /**
     * Any index outside 0 to 5, for example -1 or 6, takes the default branch and gets variant 0,
     * the same as index 0, instead of failing.
     */
    public static PieceView forIndex(int index, Context context) {
        switch (index) {
            case 0:
                return createVariant0(context);
            case 1:
                return createVariant1(context);
            case 2:
                return createVariant2(context);
            case 3:
                return createVariant3(context);
            case 4:
                return createVariant4(context);
            case 5:
                return createVariant5(context);
            default:
                return createVariant0(context);
        }
    }
}
