/*
 * Runs the app under Robolectric with native graphics and replays steps read from the steps system
 * property; the default is a single one-second wait. Each step is split on whitespace, and its
 * first word picks the AppHost call. After the start and after each step, it prints the class of
 * the shown fragment and renders the window's decor view to a PNG under target. An unknown verb
 * stops the run with an exception.
 */
package com.calnedor.appforchildren;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: starts the app and plays the steps given in -Dsteps, for instance
 * "wait 4000; tap 568 320; drag 100 100 500 300; leave 2000". After each step it prints the
 * screen shown and saves target/launcher-N.png. Left out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1136dp-h640dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    private AppHost host;

    @Test
    public void run() throws Exception {
        host = new AppHost();
        show(0, "start");
        // Splitting on ";" gives one entry per step; an empty property value gives one empty step,
        // which reaches the default branch and throws.
        String[] steps = System.getProperty("steps", "wait 1000").split(";");
        for (int i = 0; i < steps.length; i++) {
            // A step with too few words throws ArrayIndexOutOfBoundsException, and a bad number
            // throws NumberFormatException, ending the run.
            String[] w = steps[i].trim().split("\\s+");
            switch (w[0]) {
                case "wait": host.idle(Long.parseLong(w[1])); break;
                case "tap": host.tap(Float.parseFloat(w[1]), Float.parseFloat(w[2])); break;
                case "drag":
                    host.drag(Float.parseFloat(w[1]), Float.parseFloat(w[2]),
                            Float.parseFloat(w[3]), Float.parseFloat(w[4]), 10);
                    break;
                case "leave": host.leave(Long.parseLong(w[1])); break;
                default: throw new IllegalArgumentException("unknown step: " + steps[i]);
            }
            show(i + 1, steps[i].trim());
        }
    }

    private void show(int n, String step) throws Exception {
        Fragment shown = host.shown();
        System.out.println("step " + n + " (" + step + "): "
                + (shown == null ? "no screen" : shown.getClass().getSimpleName()));
        View root = host.activity().getWindow().getDecorView();
        // Math.max(1, ...) keeps the bitmap at least 1 by 1, since createBitmap rejects a zero
        // width or height, as a view has before layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // File n is the screen after step n, with 0 for the start screen; each run overwrites the
        // files of the last one, and the target directory must already exist.
        try (FileOutputStream out = new FileOutputStream("target/launcher-" + n + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
