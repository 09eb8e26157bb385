/*
 * Builds one of six train wagons by index, each with its own default, interior and open drawables
 * and with wagonIndex set to match. Wagons 0 to 3 have an interior. Wagons 4 and 5 do not, and
 * they pass their default drawable for all three images, so their open look and default look are
 * the same.
 */
package com.calnedor.appforchildren;

import android.content.Context;

class WagonFactory {

    private static TrainWagon createWagon0(Context context) {
        TrainWagon tv3 = new TrainWagon(context, true);
        tv3.setImages(
                R.drawable.train_wagon_0_default,
                R.drawable.train_wagon_0_interior,
                R.drawable.train_wagon_0_open
        );
        // Set after setImages; the value matches the switch case in createWagon that chose this
        // builder.
        tv3.wagonIndex = 0;
        return tv3;
    }

    private static TrainWagon createWagon1(Context context) {
        // Wagons 1 to 3 differ from wagon 0 only in their drawables and wagonIndex.
        TrainWagon tv3 = new TrainWagon(context, true);
        tv3.setImages(
                R.drawable.train_wagon_1_default,
                R.drawable.train_wagon_1_interior,
                R.drawable.train_wagon_1_open
        );
        tv3.wagonIndex = 1;
        return tv3;
    }

    private static TrainWagon createWagon2(Context context) {
        TrainWagon tv3 = new TrainWagon(context, true);
        tv3.setImages(
                R.drawable.train_wagon_2_default,
                R.drawable.train_wagon_2_interior,
                R.drawable.train_wagon_2_open
        );
        tv3.wagonIndex = 2;
        return tv3;
    }

    private static TrainWagon createWagon3(Context context) {
        TrainWagon tv3 = new TrainWagon(context, true);
        tv3.setImages(
                R.drawable.train_wagon_3_default,
                R.drawable.train_wagon_3_interior,
                R.drawable.train_wagon_3_open
        );
        tv3.wagonIndex = 3;
        return tv3;
    }

    private static TrainWagon createWagon4(Context context) {
        // No interior here: the default drawable also sizes the wagon and serves as its interior
        // background.
        TrainWagon tv3 = new TrainWagon(context, false);
        tv3.setImages(
                R.drawable.train_wagon_4_default,
                R.drawable.train_wagon_4_default,
                R.drawable.train_wagon_4_default
        );
        tv3.wagonIndex = 4;
        return tv3;
    }

    private static TrainWagon createWagon5(Context context) {
        // Same layout as wagon 4, using wagon 5's drawable.
        TrainWagon tv3 = new TrainWagon(context, false);
        tv3.setImages(
                R.drawable.train_wagon_5_default,
                R.drawable.train_wagon_5_default,
                R.drawable.train_wagon_5_default
        );
        tv3.wagonIndex = 5;
        return tv3;
    }

    static TrainWagon createWagon(
            int index,
            Context context
    ) {
        // Indices outside 1 to 5, e.g. -1 or 7, fall through to wagon 0, so every int yields a
        // wagon.
        switch (index) {
            case 1:
                return WagonFactory.createWagon1(context);
            case 2:
                return WagonFactory.createWagon2(context);
            case 3:
                return WagonFactory.createWagon3(context);
            case 4:
                return WagonFactory.createWagon4(context);
            case 5:
                return WagonFactory.createWagon5(context);
            case 0:
            default:
                return WagonFactory.createWagon0(context);
        }
    }
}
