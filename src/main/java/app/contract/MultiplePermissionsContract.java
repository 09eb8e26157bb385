package app.contract;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import f0.g_2;
import f0.w_2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import p0.e_2;

/**
 * Parses the permission request result into a map from each requested permission to whether it was
 * granted.
 */
public final class MultiplePermissionsContract
        extends b.a_2<String[], Map<String /* permission */, Boolean /* isGranted */>> {

    public static final Companion Companion = new Companion(null);

    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Boolean> a(int resultCode, final Intent intent) {
        // A cancelled or failed request yields an empty map rather than null, as does a missing
        // intent or missing extras.
        if ((resultCode != Activity.RESULT_OK)) {
            return w_2.d();
        }

        if (intent == null) {
            return w_2.d();
        }

        final String[] stringArrayExtra = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
        final int[] intArrayExtra = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");

        if ((intArrayExtra == null) || (stringArrayExtra == null)) {
            return w_2.d();
        }

        final Collection collection = new ArrayList(intArrayExtra.length);

        for (final int res : intArrayExtra) {
            // Any result other than PERMISSION_GRANTED, including denied, counts as false.
            collection.add(res == PackageManager.PERMISSION_GRANTED);
        }

        // Names and results are paired by position, so both arrays are expected to have equal
        // length.
        return w_2.g(
                g_2.m(
                        f0.a_2.d(stringArrayExtra),
                        collection
                )
        );
    }

    public static final class Companion {

        private Companion() {
        }

        public Companion(final e_2 marker) {
            this();
        }
    }
}
